package org.eclipse.ercp.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

/**
 * Cette classe représente les noeuds portant des données texte (texte, instruction de
 * construction). Such a node has no children.
 */
public abstract class CharacterDataImpl extends TreeNode
{
	/**
	 * Les données du noeud
	 */
	protected String data;

	/**
	 * Constructeur de la classe CharacterDataImpl
	 * @param ownerDocument le document possédeur
	 * @param data les données du noeud
	 */
	public CharacterDataImpl(DocumentImpl ownerDocument, String data)
	{
		super(ownerDocument);
		this.data = data;
	}

	public String getData() throws DOMException
	{
		return data;
	}

	public void setData(String data) throws DOMException
	{
		this.data = data;
	}

	public String getNodeValue() throws DOMException
	{
		return data;
	}

	public void setNodeValue(String nodeValue) throws DOMException
	{
		setData(nodeValue);
	}

	public NodeList getChildNodes()
	{
		return new NodeListImpl();
	}

	/**
	 * The length of the data, not a number of children.
	 */
	public int getLength()
	{
		return data.length();
	}

	public String substringData(int offset, int count) throws DOMException
	{
		checkOffset(offset);
		return data.substring(offset, Math.min(data.length(), offset + count));
	}

	public void appendData(String arg) throws DOMException
	{
		setData(data + arg);
	}

	public void insertData(int offset, String arg) throws DOMException
	{
		checkOffset(offset);
		setData(data.substring(0, offset) + arg + data.substring(offset));
	}

	public void deleteData(int offset, int count) throws DOMException
	{
		replaceData(offset, count, "");//$NON-NLS-1$
	}

	public void replaceData(int offset, int count, String arg) throws DOMException
	{
		checkOffset(offset);
		setData(data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count)));
	}

	private void checkOffset(int offset)
	{
		if (offset < 0 || offset > data.length())
		{
			throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
		}
	}
}
