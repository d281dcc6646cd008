package org.eclipse.ercp.xml.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Cette classe représente tous les noeuds à espace de nommage 
 */
public abstract class NSNodeImpl extends NodeImpl
{
	/**
	 * le prefix du namespace du Noeud
	 */
	protected String prefix;

	/**
	 * Le nom local du noeud
	 */
	protected String localName;

	/**
	 * L'URI full du namespace du noeud.
	 */
	protected String namespaceURI;

	/**
	 * le nom complet du noeud
	 */
	protected String qualifiedName;

	/**
	 * Constructeur de la classe NSNodeImpl
	 * @param ownerDocument le document qui contient ce noeud
	 */
	public NSNodeImpl(DocumentImpl ownerDocument)
	{
		this(ownerDocument, null, null);
	}

	/**
	 * Constructeur de la classe NSNodeImpl
	 * @param ownerDocument le document qui contient ce noeud
	 * @param qualifiedName le nom 
	 */
	public NSNodeImpl(DocumentImpl ownerDocument, String qualifiedName)
	{
		this(ownerDocument, null, qualifiedName);
	}

	/**
	 * Constructeur de la classe NSNodeImpl
	 * @param ownerDocument le document qui contient ce noeud
	 * @param namespaceURI l'URI full du namespace de ce noeud
	 * @param qualifiedName le nom de ce noeud
	 */
	public NSNodeImpl(DocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
	{
		super(ownerDocument);
		// Prefix and local name are split out only when a namespace URI is given. In that case
		// qualifiedName must not be null, because indexOf would throw.
		if (namespaceURI != null)
		{
			int i = 0;
			/* Cherche le ":" dans le nom complet du noeud */
			i = qualifiedName.indexOf(':');
			// The split is at the first colon. "svg:rect" gives prefix "svg" and local name
			// "rect", while "rect" gives a null prefix and local name "rect".
			if (i == -1)
			{
				/* 
				 * Si pas trouvé alors le nom local est
				 * égal au nom du noeud
				 */
				prefix = null;
				localName = qualifiedName;
			}
			else
			{
				/* Sinon on sépare le nom local et le préfix */
				prefix = qualifiedName.substring(0, i);
				localName = qualifiedName.substring(i + 1);
			}
		}
		else
		{
			/* 
			 * Si pas d'espace de nommage alors le nom 
			 * local et le préfix sont nuls
			 */
			prefix = null;
			// Without a namespace, both the prefix and the local name stay null, and getLocalName
			// returns null.
			localName = null;
		}
		this.namespaceURI = namespaceURI;
		this.qualifiedName = qualifiedName;
	}

	/**
	 * @see org.w3c.dom.Node#getPrefix()
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * @see org.w3c.dom.Node#setPrefix(String)
	 */
	public void setPrefix(String prefix) throws DOMException
	{
		/* 
		 * Est-ce que ce noeud est lié à un espace de nommage ?
		 * Sinon DOMException
		 */

		if (namespaceURI == null)
		{
			// A prefix can be set only on a node created with a namespace URI.
			throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
		}

		/*
		 * Est-ce que le préfix est un préfixe réservé 
		 * "xml" est réservé si le namespace est 
		 * http://www.w3.org/XML/1998/namespace
		 * Sinon DOMException
		 */

		if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
		{
			// The "xml" prefix is accepted only with the XML namespace URI.
			throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
		}

		/*
		 * Est-ce que prefix est un préfix réservé ?
		 * "xmlns" est un préfixe réservé
		 * Sinon DOMException
		 */

		if (getNodeType() == Node.ATTRIBUTE_NODE && "xmlns".equals(prefix) && !"http://www.w3.org/2000/xmlns/".equals(namespaceURI))
		{
			throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
		}

		// An attribute named exactly "xmlns" cannot take a prefix.
		if (getNodeType() == Node.ATTRIBUTE_NODE && "xmlns".equals(qualifiedName))
		{
			throw new DOMException(DOMException.NAMESPACE_ERR, prefix);
		}

		// The qualified name, which getNodeName returns, follows the new prefix.
		this.prefix = prefix;
		qualifiedName = (prefix == null) ? localName : prefix + ":" + localName; //$NON-NLS-1$
	}

	/**
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName()
	{
		return qualifiedName;
	}

	/**
	 * @see org.w3c.dom.Node#getLocalName()
	 */
	public String getLocalName()
	{
		return localName;
	}

	/**
	 * @see org.w3c.dom.Node#getNamespaceURI()
	 */
	public String getNamespaceURI()
	{
		return namespaceURI;
	}
}
