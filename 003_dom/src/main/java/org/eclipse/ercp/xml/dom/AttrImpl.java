package org.eclipse.ercp.xml.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Cette classe représente un attribut. It is not part of the tree: it hangs on its owner element
 * through an AttributeMap.
 */
public class AttrImpl extends NSNodeImpl implements Attr
{
	/**
	 * L'élément portant cet attribut, null s'il n'est porté par aucun
	 */
	protected ElementImpl ownerElement;

	/**
	 * La valeur de l'attribut
	 */
	protected String value = "";//$NON-NLS-1$

	/**
	 * Constructeur d'un attribut sans espace de nommage
	 * @param ownerDocument le document possédeur
	 * @param name le nom de l'attribut
	 */
	public AttrImpl(DocumentImpl ownerDocument, String name)
	{
		super(ownerDocument, name);
	}

	/**
	 * Constructeur d'un attribut avec espace de nommage
	 * @param ownerDocument le document possédeur
	 * @param namespaceURI l'espace de nommage
	 * @param qualifiedName le nom qualifié
	 */
	public AttrImpl(DocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
	{
		super(ownerDocument, namespaceURI, qualifiedName);
	}

	public short getNodeType()
	{
		return Node.ATTRIBUTE_NODE;
	}

	public String getName()
	{
		return getNodeName();
	}

	public boolean getSpecified()
	{
		return true;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value) throws DOMException
	{
		this.value = value;
	}

	public String getNodeValue()
	{
		return value;
	}

	public void setNodeValue(String nodeValue)
	{
		setValue(nodeValue);
	}

	public Element getOwnerElement()
	{
		return ownerElement;
	}

	/**
	 * The owner element's map, which holds its attributes by node name, holds this one under the
	 * new name.
	 */
	public void setPrefix(String prefix) throws DOMException
	{
		String name = getNodeName();
		super.setPrefix(prefix);
		if (ownerElement != null)
		{
			ownerElement.attributes.attributes.remove(name);
			ownerElement.attributes.setNamedItem(this);
		}
	}

	/**
	 * The copy has the same name and value and no owner element.
	 */
	public Node cloneNode(boolean deep)
	{
		AttrImpl copy = new AttrImpl(ownerDocument, namespaceURI, qualifiedName);
		copy.prefix = prefix;
		copy.localName = localName;
		copy.value = value;
		return copy;
	}

	public TypeInfo getSchemaTypeInfo()
	{
		throw notSupported();
	}

	public boolean isId()
	{
		throw notSupported();
	}
}
