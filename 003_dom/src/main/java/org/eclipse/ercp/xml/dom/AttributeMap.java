package org.eclipse.ercp.xml.dom;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Les attributs d'un élément, rangés par nom qualifié.
 */
public class AttributeMap implements NamedNodeMap
{
	/**
	 * Les attributs (AttrImpl) par nom qualifié
	 */
	Hashtable attributes = new Hashtable();

	/**
	 * L'élément possédant ces attributs
	 */
	private final ElementImpl element;

	/**
	 * Constructeur de la classe AttributeMap
	 * @param element l'élément possédant ces attributs
	 */
	public AttributeMap(ElementImpl element)
	{
		this.element = element;
	}

	/**
	 * Donne la valeur d'un attribut, créé s'il n'existe pas encore.
	 * @param name le nom de l'attribut
	 * @param value la valeur
	 */
	public void setNamedItem(String name, String value)
	{
		AttrImpl a = (AttrImpl) attributes.get(name);
		if (a == null)
		{
			a = new AttrImpl(element.ownerDocument, name);
			setNamedItem(a);
		}
		a.setValue(value);
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#setNamedItem(org.w3c.dom.Node)
	 */
	public Node setNamedItem(Node arg) throws DOMException
	{
		AttrImpl a = (AttrImpl) arg;
		a.ownerElement = element;
		return detach((AttrImpl) attributes.put(a.getNodeName(), a));
	}

	public Node getNamedItem(String name)
	{
		return (Node) attributes.get(name);
	}

	/**
	 * A missing name removes nothing and returns null.
	 */
	public Node removeNamedItem(String name) throws DOMException
	{
		return detach((AttrImpl) attributes.remove(name));
	}

	/**
	 * Retire cet attribut précis.
	 * @param attr l'attribut
	 * @return l'attribut retiré, null s'il n'était pas là
	 */
	public Node removeItem(Attr attr)
	{
		if (attributes.get(attr.getNodeName()) != attr)
		{
			return null;
		}
		return removeNamedItem(attr.getNodeName());
	}

	/**
	 * Donne la valeur d'un attribut à espace de nommage, créé s'il n'existe pas encore.
	 * @param namespaceURI l'espace de nommage
	 * @param qualifiedName le nom qualifié
	 * @param value la valeur
	 */
	public void setNamedItemNS(String namespaceURI, String qualifiedName, String value)
	{
		AttrImpl a = new AttrImpl(element.ownerDocument, namespaceURI, qualifiedName);
		AttrImpl old = (AttrImpl) getNamedItemNS(namespaceURI, a.getLocalName());
		if (old != null)
		{
			removeItem(old);
		}
		a.setValue(value);
		setNamedItem(a);
	}

	public Node setNamedItemNS(Node arg) throws DOMException
	{
		return setNamedItem(arg);
	}

	public Node getNamedItemNS(String namespaceURI, String localName)
	{
		Enumeration e = attributes.elements();
		while (e.hasMoreElements())
		{
			AttrImpl a = (AttrImpl) e.nextElement();
			if ((namespaceURI == null ? a.getNamespaceURI() == null : namespaceURI.equals(a.getNamespaceURI()))
					&& localName != null && localName.equals(a.getLocalName()))
			{
				return a;
			}
		}
		return null;
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
		Node a = getNamedItemNS(namespaceURI, localName);
		return a == null ? null : removeItem((AttrImpl) a);
	}

	public Node item(int index)
	{
		Enumeration e = attributes.elements();
		for (int i = 0; e.hasMoreElements(); i++)
		{
			Object a = e.nextElement();
			if (i == index)
			{
				return (Node) a;
			}
		}
		return null;
	}

	public int getLength()
	{
		return attributes.size();
	}

	private static Node detach(AttrImpl a)
	{
		if (a != null)
		{
			a.ownerElement = null;
		}
		return a;
	}
}
