package org.eclipse.ercp.xml.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Une liste de noeuds remplie par ajouts successifs.
 */
public class NodeListImpl implements NodeList
{
	private final Vector nodes = new Vector();

	/**
	 * Ajoute un noeud à la fin de la liste
	 * @param node le noeud
	 */
	public void addNode(Node node)
	{
		nodes.addElement(node);
	}

	public Node item(int index)
	{
		return index < 0 || index >= nodes.size() ? null : (Node) nodes.elementAt(index);
	}

	public int getLength()
	{
		return nodes.size();
	}
}
