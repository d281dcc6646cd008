package org.eclipse.ercp.xml.dom;

import org.eclipse.ercp.xml.parser.EXmlMsg;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Cette classe représente les noeuds de l'arbre de la DOM.
 */
public abstract class TreeNode extends NSNodeImpl implements NodeList
{
	/**
	 * Le frère suivant
	 */
	protected TreeNode nextSibling = null;

	/**
	 * Le frère précédent
	 */
	protected TreeNode previousSibling = null;

	/**
	 * Le parent de ce noeud
	 */
	protected TreeNode parentNode = null;

	/**
	 * Le premier fils
	 */
	protected TreeNode firstChild = null;

	/**
	 * Le dernier fils
	 */
	protected TreeNode lastChild = null;

	/**
	 * La taille de la liste des fils
	 */
	protected int length = 0;

	/**
	 * Constructeur de la classe TreeNode
	 * @param ownerDocument le document contenant le noeud
	 */
	public TreeNode(DocumentImpl ownerDocument)
	{
		super(ownerDocument);
	}

	/**
	 * Constructeur de la classe TreeNode
	 * @param ownerDocument le document contenant le noeud
	 * @param localName le nom du noeud
	 */
	public TreeNode(DocumentImpl ownerDocument, String localName)
	{
		super(ownerDocument, localName);
	}

	/**
	 * Constructeur de la classe TreeNode
	 * @param ownerDocument le document contenant le noeud
	 * @param namespaceURI l'URI de l'espace de nommage complet 
	 * @param qualifiedName le nom du noeud
	 */
	public TreeNode(DocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
	{
		super(ownerDocument, namespaceURI, qualifiedName);

	}

	/**
	 * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
	 */
	public Node insertBefore(Node newChild, Node refChildBefore) throws DOMException
	{
		try
		{
			TreeNode refChild;
			if (newChild == null)
			{
				return null;
			}

			// The hierarchy check runs first. It guarantees a TreeNode, which the owner-document
			// check and the cast below rely on.
			checkHierarchy(newChild);

			checkOwnerDocument(newChild);

			TreeNode nc = (TreeNode) newChild;
			// A null reference means the child is appended at the end of the list.
			if (refChildBefore == null)
			{
				// A node that is already in a tree leaves its old place first.
				if (nc.parentNode != null)
				{
					nc.parentNode.removeChild(nc);
				}
				// Place le noeud à la fin de la liste des enfants 
				if (firstChild == null)
				{
					lastChild = nc;
					firstChild = nc;
				}
				else
				{
					lastChild.nextSibling = nc;
					nc.previousSibling = lastChild;
					lastChild = nc;
				}
				nc.parentNode = this;
			}
			else
			{
				// Cherche le noeud refChild dans la liste des enfants
				if (refChildBefore.getParentNode() != this)
				{
					// The reference node must be a direct child of this node.
					throw new DOMException(DOMException.NOT_FOUND_ERR, EXmlMsg.getDefault().getString(32));
				}
				refChild = (TreeNode) refChildBefore;
				if (nc.parentNode != null)
				{
					nc.parentNode.removeChild(nc);
				}
				// nc sera avant refChild
				nc.previousSibling = refChild.previousSibling;
				if (nc.previousSibling != null)
				{
					nc.previousSibling.nextSibling = nc;
				}
				nc.nextSibling = refChild;
				refChild.previousSibling = nc;
				nc.parentNode = this;
				if (firstChild == refChild)
				{
					firstChild = nc;
				}
			}
			// Both insertion paths go through here, so every insert increments length by one.
			length++;
			return newChild;
		}
		catch (ClassCastException e)
		{
			// A cast failure anywhere in the insertion is reported as a hierarchy error.
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, EXmlMsg.getDefault().getString(59));
		}
	}

	/**
	 * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
	 */
	public Node removeChild(Node oldChild) throws DOMException
	{
		// Casting vers TreeNode
		TreeNode oc = (TreeNode) oldChild;

		// Met a jour le lien precendent
		if (oc.previousSibling != null)
		{
			oc.previousSibling.nextSibling = oc.nextSibling;
		}
		// Met a jour le lien suivant
		if (oc.nextSibling != null)
		{
			oc.nextSibling.previousSibling = oc.previousSibling;
		}

		// The first and last links are updated through the child's own parent field, while length
		// is decremented on this node.
		if (oc.parentNode.firstChild == oldChild)
		{
			oc.parentNode.firstChild = oc.nextSibling;
		}

		if (oc.parentNode.lastChild == oldChild)
		{
			oc.parentNode.lastChild = oc.previousSibling;
		}

		length--;
		oc.parentNode = null;
		oc.previousSibling = null;
		oc.nextSibling = null;
		return oldChild;
	}

	/**
	 * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
	 */
	public Node appendChild(Node newChild) throws DOMException
	{
		return insertBefore(newChild, null);
	}

	/**
	 * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
	 */
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		// The insert must come first, because insertBefore needs oldChild still in the list to
		// find its position.
		insertBefore(newChild, oldChild);
		removeChild(oldChild);
		return oldChild;
	}

	/**
	 * @see org.w3c.dom.Node#getFirstChild()
	 */
	public Node getFirstChild()
	{
		return firstChild;
	}

	/**
	 * @see org.w3c.dom.Node#getLastChild()
	 */
	public Node getLastChild()
	{
		return lastChild;
	}

	/**
	 * @see org.w3c.dom.Node#getPreviousSibling()
	 */
	public Node getPreviousSibling()
	{
		return previousSibling;
	}

	/**
	 * @see org.w3c.dom.Node#getNextSibling()
	 */
	public Node getNextSibling()
	{
		return nextSibling;
	}

	/**
	 * @see org.w3c.dom.Node#hasChildNodes()
	 */
	public boolean hasChildNodes()
	{
		if (firstChild != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * @see org.w3c.dom.Node#getChildNodes()
	 */
	public NodeList getChildNodes()
	{
		return this;
	}

	/**
	 * @see org.w3c.dom.NodeList#getLength()
	 */
	public int getLength()
	{
		return length;
	}

	public Node getParentNode()
	{
		return parentNode;
	}

	/**
	 * @see org.w3c.dom.NodeList#item(int)
	 */
	public Node item(int index)
	{
		// Access walks from the first child, so it costs time proportional to index. An index past
		// the end returns null.
		TreeNode currentNode = firstChild;
		int i = 0;
		while (i < index && currentNode != null)
		{
			currentNode = currentNode.nextSibling;
			i++;
		}
		return currentNode;
	}

	/**
	 * @see org.w3c.dom.Document#getElementsByTagName(java.lang.String)
	 */
	public NodeList getElementsByTagName(String tagname)
	{
		NodeListImpl nl = new NodeListImpl();
		getElementByTagName(tagname, nl);
		return nl;
	}

	/**
	 * Met à jour la liste des fils ayant pour balise tagName
	 * @param tagName le nom des balises recherchées
	 * @param nl le résultat
	 */
	protected void getElementByTagName(String tagName, NodeListImpl nl)
	{
		TreeNode currentNode = firstChild;
		while (currentNode != null)
		{
			// The cast assumes every element node in the tree is an ElementImpl.
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				((ElementImpl) currentNode).addElementsByTagName(tagName, nl);
			}
			currentNode = currentNode.nextSibling;
		}
	}

	/**
	 * @see org.w3c.dom.Document#getElementsByTagNameNS(java.lang.String, java.lang.String)
	 */
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
		NodeListImpl nl = new NodeListImpl();
		getElementsByTagNameNS(namespaceURI, localName, nl);
		return nl;
	}

	/**
	 * Met à jour la liste des fils ayant pour nom le nom local
	 * @param namespaceURI l'URI de l'espace de nommage des noeuds recherchés
	 * @param localName le nom local des noeuds recherchés 
	 * @param nl le résultat
	 */
	void getElementsByTagNameNS(String namespaceURI, String localName, NodeListImpl nl)
	{
		TreeNode currentNode = firstChild;
		while (currentNode != null)
		{
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				((ElementImpl) currentNode).addElementsByTagNameNS(namespaceURI, localName, nl);
			}
			currentNode = currentNode.nextSibling;
		}
	}

	/**
	 * @see org.w3c.dom.Node#normalize()
	 */
	public void normalize()
	{
		Node current;
		Node next;
		current = this.getFirstChild();
		Text firsttext = null;
		while (current != null)
		{
			// next is read before current may be removed, so the walk survives removals.
			next = current.getNextSibling();
			// Only adjacent text nodes are merged: any other node ends the run.
			if (current.getNodeType() != Node.TEXT_NODE)
			{
				firsttext = null;
			}
			switch (current.getNodeType())
			{
				case Node.ELEMENT_NODE:
					current.normalize();
					break;

				case Node.TEXT_NODE:
					// Empty text nodes are dropped.
					if (current.getNodeValue().length() == 0)
					{
						this.removeChild(current);
						break;
					}
					else
					{
						// The first non-empty text node of a run collects the data of the text nodes
						// that follow it, and those nodes are then removed.
						if (firsttext == null)
						{
							firsttext = (Text) current;
						}
						else
						{
							String dataToAppend = current.getNodeValue();
							firsttext.appendData(dataToAppend);
							this.removeChild(current);
						}
						break;
					}
				default :
					break;
			}
			current = next;
		}

	}

	/**
	 * Vérification du document possédeur
	 * @param newChild le nouvel enfant
	 */
	private void checkOwnerDocument(Node newChild) throws DOMException
	{
		Document nc = newChild.getOwnerDocument();
		Document ch = this.getOwnerDocument();
		// A document has no owner document, so when this node is the document, it acts as the
		// owner itself.
		if (ch == null && this instanceof DocumentImpl)
		{
			ch = (DocumentImpl) this;
		}

		// A child with no owner document is adopted into this node's document.
		if (nc == null)
		{
			((NodeImpl) newChild).setOwnerDocument((DocumentImpl) ch);
			return ;
		}
		// A child that already has an owner document must share it with this node.
		if (nc != ch)
		{
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, EXmlMsg.getDefault().getString(30));
		}
	}

	/**
	 * Vérification de la hiérarchie
	 * @param newChild le nouvel enfant
	 */
	private void checkHierarchy(Node newChild)
	{
		// Only TreeNode instances can be linked as children.
		if (!(newChild instanceof TreeNode))
		{
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, EXmlMsg.getDefault().getString(59));
		}
		Node n;
		n = this;
		// The walk covers this node and all its ancestors. Inserting a node into itself or into
		// one of its descendants would make a cycle.
		while (n != null)
		{
			if (n == newChild)
			{
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, EXmlMsg.getDefault().getString(59));
			}
			n = n.getParentNode();
		}
	}
}
