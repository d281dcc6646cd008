package org.eclipse.ercp.xml.dom;

import org.eclipse.ercp.xml.parser.EXmlMsg;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Base de tous les noeuds : le document possédeur et les valeurs par défaut des membres de Node.
 * A node outside the tree (an attribute) has no parent, siblings or children. Members of DOM
 * level 3 are not supported.
 */
public abstract class NodeImpl implements Node
{
	/**
	 * Le document possédeur, null pour le document lui-même
	 */
	protected DocumentImpl ownerDocument;

	/**
	 * Constructeur de la classe NodeImpl
	 * @param ownerDocument le document possédeur
	 */
	public NodeImpl(DocumentImpl ownerDocument)
	{
		this.ownerDocument = ownerDocument;
	}

	/**
	 * Adopte ce noeud dans le document s'il n'en a pas encore.
	 * @param doc le nouveau document possédeur
	 */
	public void setOwnerDocument(DocumentImpl doc)
	{
		if (ownerDocument == null)
		{
			spreadOwnerDocument(doc);
		}
	}

	/**
	 * Propage le document possédeur à ce noeud.
	 * @param doc le nouveau document possédeur
	 */
	protected void spreadOwnerDocument(DocumentImpl doc)
	{
		ownerDocument = doc;
	}

	/**
	 * The one place that refuses what this DOM does not implement.
	 */
	static DOMException notSupported()
	{
		return new DOMException(DOMException.NOT_SUPPORTED_ERR, null);
	}

	public Document getOwnerDocument()
	{
		return ownerDocument;
	}

	public String getNodeValue() throws DOMException
	{
		return null;
	}

	public void setNodeValue(String nodeValue) throws DOMException
	{
		// no value for this kind of node
	}

	public Node getParentNode()
	{
		return null;
	}

	public NodeList getChildNodes()
	{
		return new NodeListImpl();
	}

	public Node getFirstChild()
	{
		return null;
	}

	public Node getLastChild()
	{
		return null;
	}

	public Node getPreviousSibling()
	{
		return null;
	}

	public Node getNextSibling()
	{
		return null;
	}

	public NamedNodeMap getAttributes()
	{
		return null;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, EXmlMsg.getDefault().getString(59));
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		return insertBefore(newChild, oldChild);
	}

	public Node removeChild(Node oldChild) throws DOMException
	{
		throw new DOMException(DOMException.NOT_FOUND_ERR, EXmlMsg.getDefault().getString(32));
	}

	public Node appendChild(Node newChild) throws DOMException
	{
		return insertBefore(newChild, null);
	}

	public boolean hasChildNodes()
	{
		return false;
	}

	public void normalize()
	{
		// no children
	}

	public boolean isSupported(String feature, String version)
	{
		return false;
	}

	public boolean hasAttributes()
	{
		return false;
	}

	public String getBaseURI()
	{
		throw notSupported();
	}

	public short compareDocumentPosition(Node other) throws DOMException
	{
		throw notSupported();
	}

	public String getTextContent() throws DOMException
	{
		throw notSupported();
	}

	public void setTextContent(String textContent) throws DOMException
	{
		throw notSupported();
	}

	public boolean isSameNode(Node other)
	{
		throw notSupported();
	}

	public String lookupPrefix(String namespaceURI)
	{
		throw notSupported();
	}

	public boolean isDefaultNamespace(String namespaceURI)
	{
		throw notSupported();
	}

	public String lookupNamespaceURI(String prefix)
	{
		throw notSupported();
	}

	public boolean isEqualNode(Node arg)
	{
		throw notSupported();
	}

	public Object getFeature(String feature, String version)
	{
		throw notSupported();
	}

	public Object setUserData(String key, Object data, UserDataHandler handler)
	{
		throw notSupported();
	}

	public Object getUserData(String key)
	{
		throw notSupported();
	}
}
