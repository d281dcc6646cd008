package org.eclipse.ercp.xml.dom;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Element node whose attributes live in an AttributeMap and whose children are kept in the linked
 * list inherited from TreeNode.
 */
public class ElementImpl extends TreeNode implements Element
{

	/**
	 * Each element owns its own attribute map, created with this element as its owner.
	 */
	AttributeMap attributes = new AttributeMap(this);

	/**
	 * Constructor de la classe ElementImpl sans espace de nommage
	 * @param doc le document possédeur
	 * @param tagName le nom de l'element
	 */
	public ElementImpl(DocumentImpl doc, String tagName)
	{
		super(doc, tagName);
	}

	/**
	 * Constructeur de la classe ElementImpl avec espace de nommage
	 * @param doc le document possédeur
	 * @param namespaceURI l'espace de noomage
	 * @param qualifiedName l'element qualifié
	 */
	public ElementImpl(DocumentImpl doc, String namespaceURI, String qualifiedName)
	{
		super(doc, namespaceURI, qualifiedName);
	}

	/**
	 * @see org.w3c.dom.Element#getTagName()
	 */
	public String getTagName()
	{
		return getNodeName();
	}

	/**
	 * @see org.w3c.dom.Element#getAttribute(java.lang.String)
	 */
	public String getAttribute(String name)
	{
		Attr attr = getAttributeNode(name);
		// A missing attribute yields the empty string, never null, so callers cannot tell an
		// absent attribute from an empty one.
		return (attr == null ? "" : attr.getValue()); //$NON-NLS-1$
	}

	/**
	 * @see org.w3c.dom.Element#setAttribute(java.lang.String, java.lang.String)
	 */
	public void setAttribute(String name, String value) throws DOMException
	{
		attributes.setNamedItem(name, value);
	}

	/**
	 * @see org.w3c.dom.Element#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) throws DOMException
	{
		attributes.removeNamedItem(name);
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNode(java.lang.String)
	 */
	public Attr getAttributeNode(String name)
	{
		return (Attr) attributes.getNamedItem(name);
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNode(org.w3c.dom.Attr)
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException
	{
		return (Attr) attributes.setNamedItem(newAttr);
	}

	/**
	 * @see org.w3c.dom.Element#removeAttributeNode(Attr)
	 */
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException
	{
		return (Attr) attributes.removeItem(oldAttr);
	}

	/**
	 * Adds this element if it matches, then its matching descendants (see
	 * TreeNode#getElementByTagName, which walks the children only).
	 */
	protected void addElementsByTagName(String name, NodeListImpl nl)
	{
		// "*" matches any tag. The element adds itself before visiting its children, so matches
		// come out in document order.
		if ("*".equals(name) || getTagName().equals(name)) //$NON-NLS-1$
		{
			nl.addNode(this);
		}
		// The inherited walk visits only element children, so text and other nodes are never
		// tested.
		super.getElementByTagName(name, nl);
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNS(java.lang.String, java.lang.String)
	 */
	public String getAttributeNS(String namespaceURI, String localName)
	{
		Attr attr = getAttributeNodeNS(namespaceURI, localName);

		return (attr == null ? "" : attr.getValue()); //$NON-NLS-1$
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNS(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
	{
		attributes.setNamedItemNS(namespaceURI, qualifiedName, value);
	}

	/**
	 * @see org.w3c.dom.Element#removeAttributeNS(java.lang.String, java.lang.String)
	 */
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException
	{
		attributes.removeNamedItemNS(namespaceURI, localName);
	}

	/**
	 * @see org.w3c.dom.Element#getAttributeNodeNS(java.lang.String, java.lang.String)
	 */
	public Attr getAttributeNodeNS(String namespaceURI, String localName)
	{
		return (Attr) attributes.getNamedItemNS(namespaceURI, localName);
	}

	/**
	 * @see org.w3c.dom.Element#setAttributeNodeNS(org.w3c.dom.Attr)
	 */
	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException
	{
		// The node is stored through the same path as setAttributeNode. No separate namespace
		// handling happens here.
		return setAttributeNode(newAttr);
	}

	/**
	 * Adds this element if it matches, then its matching descendants (see
	 * TreeNode#getElementsByTagNameNS, which walks the children only).
	 */
	void addElementsByTagNameNS(String namespaceURI, String localName, NodeListImpl nl)
	{
		// A null namespaceURI matches only elements without a namespace. A null localName never
		// matches. "*" matches anything in either position.
		if (("*".equals(namespaceURI) || (namespaceURI == null ? getNamespaceURI() == null : namespaceURI.equals(getNamespaceURI())))
				&& ("*".equals(localName) || (localName != null && localName.equals(getLocalName()))))
		{
			nl.addNode(this);
		}
		super.getElementsByTagNameNS(namespaceURI, localName, nl);
	}

	/**
	 * @see org.w3c.dom.Element#hasAttribute(java.lang.String)
	 */
	public boolean hasAttribute(String name)
	{
		if (getAttributeNode(name) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * @see org.w3c.dom.Element#hasAttributeNS(java.lang.String, java.lang.String)
	 */
	public boolean hasAttributeNS(String namespaceURI, String localName)
	{
		if (getAttributeNodeNS(namespaceURI, localName) != null)
		{
			return true;
		}
		return false;
	}

	public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	public NamedNodeMap getAttributes()
	{
		return attributes;
	}

	/**
	 * @see org.w3c.dom.Node#hasAttributes()
	 */
	public boolean hasAttributes()
	{
		if (attributes.getLength() != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * @see org.w3c.dom.Node#cloneNode(boolean)
	 */
	public Node cloneNode(boolean deep)
	{
		ElementImpl copy;

		// The copy keeps the owner document, namespace and qualified name but has no parent or
		// siblings.
		copy = new ElementImpl(ownerDocument, namespaceURI, qualifiedName);
		Hashtable attr = attributes.attributes;
		Enumeration e = attr.keys();
		AttrImpl a;
		AttrImpl clonedA;
		while (e.hasMoreElements())
		{
			a = (AttrImpl) attr.get(e.nextElement());
			// Attributes are copied even when deep is false. Each clone is pointed at the copy
			// before it is added, so no copied attribute refers back to this element.
			clonedA = (AttrImpl) a.cloneNode(deep);
			clonedA.ownerElement = copy;
			copy.setAttributeNode(clonedA);
		}

		// Children are copied only for a deep clone, and each child is itself cloned deep.
		if (deep == true)
		{
			// The count is read once. Appending to the copy does not change this element's length.
			int length = getLength();

			for (int i = 0; i < length; i++)
			{
				copy.appendChild(item(i).cloneNode(deep));
			}
		}
		return copy;
	}

	/**
	 * @see NodeImpl#spreadOwnerDocument(org.eclipse.ercp.xml.dom.DocumentImpl)
	 */
	protected void spreadOwnerDocument(DocumentImpl doc)
	{
		if (ownerDocument.ownerDocument == doc)
			return;
		// The new document is pushed to this node first, then to every attribute, then recursively
		// to every child.
		super.spreadOwnerDocument(doc);
		Hashtable attr = attributes.attributes;
		Enumeration e = attr.keys();
		while (e.hasMoreElements())
			((AttrImpl) attr.get(e.nextElement())).spreadOwnerDocument(doc);
		int len = getLength();
		for (int i = 0; i < len; i++)
			((NodeImpl) item(i)).spreadOwnerDocument(doc);
	}

	public TypeInfo getSchemaTypeInfo()
	{
		throw notSupported();
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException
	{
		throw notSupported();
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException
	{
		throw notSupported();
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException
	{
		throw notSupported();
	}
}
