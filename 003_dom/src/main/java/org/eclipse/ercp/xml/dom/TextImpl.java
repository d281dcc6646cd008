package org.eclipse.ercp.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Cette classe représente un noeud texte dans le document
 * C'est à dire un noeud sans nom ne pouvant avoir de fils.
 */
public class TextImpl extends CharacterDataImpl implements Text
{
	/**
	 * Constructeur de la classe TextImpl
	 * @param ownerDocument le document ayant ce noeud texte
	 * @param data la donnée de ce noeud texte
	 */
	public TextImpl(DocumentImpl ownerDocument, String data)
	{
		super(ownerDocument, data);
	}

	/**
	 * @see org.w3c.dom.Text#splitText(int)
	 */
	public Text splitText(int offset) throws DOMException
	{
		String d;
		d = getData();
		// The offset must lie between 0 and length. For "abcd", offsets 0 to 4 are accepted and
		// 5 is rejected; splitting at 4 leaves the new node empty.
		if (offset < 0 || offset > d.length())
		{
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}

		// Split at 1, "abcd" leaves "a" in this node and puts "bcd" in the new one.
		TextImpl newTxt = (TextImpl) ownerDocument.createTextNode(d.substring(offset));
		setData(d.substring(0, offset));
		Node parentNode = getParentNode();
		// A detached node returns the new text unattached. Otherwise the new text goes right after
		// this node, or at the end when there is no next sibling.
		if (parentNode != null)
		{
			parentNode.insertBefore(newTxt, getNextSibling());
		}
		return newTxt;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	public short getNodeType()
	{
		return Node.TEXT_NODE;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName()
	{
		return "#text";//$NON-NLS-1$
	}

	/**
	 * @see org.w3c.dom.Node#cloneNode(boolean)
	 */
	public Node cloneNode(boolean deep)
	{
		return new TextImpl(ownerDocument, data);
	}

	public boolean isElementContentWhitespace()
	{
		throw notSupported();
	}

	public String getWholeText()
	{
		throw notSupported();
	}

	public Text replaceWholeText(String content) throws DOMException
	{
		throw notSupported();
	}
}
