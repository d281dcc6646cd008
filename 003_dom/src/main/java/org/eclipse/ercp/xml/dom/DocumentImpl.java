/*
 * The document node: the root of the tree and the factory for its nodes. Each create method builds
 * the node with this document as owner, and getDocumentElement scans the document's own children
 * for the first element. A number of members return null, and many throw NOT_SUPPORTED_ERR through
 * notSupported(), whose exception carries no message.
 */
package org.eclipse.ercp.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Cette classe représente le document : la racine de l'arbre et la fabrique de ses noeuds. Its own
 * owner document is null.
 */
public class DocumentImpl extends TreeNode implements Document
{
	/**
	 * Constructeur de la classe DocumentImpl
	 */
	public DocumentImpl()
	{
		// A null owner makes getOwnerDocument() on the document itself return null, as the tests
		// assert.
		super(null);
	}

	public short getNodeType()
	{
		return Node.DOCUMENT_NODE;
	}

	public String getNodeName()
	{
		return "#document";//$NON-NLS-1$
	}

	public Node cloneNode(boolean deep)
	{
		// Cloning the whole document is refused, although elements can be cloned shallow or deep.
		throw notSupported();
	}

	public DocumentType getDoctype()
	{
		// No document type node is ever kept.
		return null;
	}

	public DOMImplementation getImplementation()
	{
		throw notSupported();
	}

	/**
	 * @see org.w3c.dom.Document#getDocumentElement()
	 */
	public Element getDocumentElement()
	{
		// The walk goes from firstChild along nextSibling and returns the first element it meets,
		// so text or processing instructions placed before it are skipped; with no element child
		// the result is null.
		for (TreeNode n = firstChild; n != null; n = n.nextSibling)
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element) n;
			}
		}
		return null;
	}

	public Element createElement(String tagName) throws DOMException
	{
		// The element is owned by this document but sits in no tree until a caller appends or
		// inserts it.
		return new ElementImpl(this, tagName);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		// The qualified name is split, e.g. "p:local" gives prefix "p" and local name "local";
		// without a colon the prefix is null.
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}

	public Text createTextNode(String data)
	{
		return new TextImpl(this, data);
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
	{
		return new ProcessingInstructionImpl(this, target, data);
	}

	public Attr createAttribute(String name) throws DOMException
	{
		// An attribute cannot become a child (HIERARCHY_REQUEST_ERR); it attaches to an element
		// through setAttributeNode.
		return new AttrImpl(this, name);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		return new AttrImpl(this, namespaceURI, qualifiedName);
	}

	public Element getElementById(String elementId)
	{
		// no attribute is declared of type ID
		return null;
	}

	public DocumentFragment createDocumentFragment()
	{
		// Fragments, comments, CDATA, entity references, import, adopt and the level 3 document
		// members below all fail the same way, so callers get a DOMException with code
		// NOT_SUPPORTED_ERR and a null message.
		throw notSupported();
	}

	public Comment createComment(String data)
	{
		throw notSupported();
	}

	public CDATASection createCDATASection(String data) throws DOMException
	{
		throw notSupported();
	}

	public EntityReference createEntityReference(String name) throws DOMException
	{
		throw notSupported();
	}

	public Node importNode(Node importedNode, boolean deep) throws DOMException
	{
		throw notSupported();
	}

	public String getInputEncoding()
	{
		throw notSupported();
	}

	public String getXmlEncoding()
	{
		throw notSupported();
	}

	public boolean getXmlStandalone()
	{
		throw notSupported();
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException
	{
		throw notSupported();
	}

	public String getXmlVersion()
	{
		throw notSupported();
	}

	public void setXmlVersion(String xmlVersion) throws DOMException
	{
		throw notSupported();
	}

	public boolean getStrictErrorChecking()
	{
		throw notSupported();
	}

	public void setStrictErrorChecking(boolean strictErrorChecking)
	{
		throw notSupported();
	}

	public String getDocumentURI()
	{
		throw notSupported();
	}

	public void setDocumentURI(String documentURI)
	{
		throw notSupported();
	}

	public Node adoptNode(Node source) throws DOMException
	{
		throw notSupported();
	}

	public DOMConfiguration getDomConfig()
	{
		throw notSupported();
	}

	public void normalizeDocument()
	{
		throw notSupported();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException
	{
		throw notSupported();
	}
}
