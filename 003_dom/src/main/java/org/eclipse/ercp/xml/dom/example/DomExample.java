/*
 * Builds a library element holding two namespaced book elements, each with id and year attributes
 * and a title split over two text nodes. It normalizes the tree, finds the books by namespace and
 * local name, prints each book's fields, then prints the count of all elements.
 */
package org.eclipse.ercp.xml.dom.example;

import org.eclipse.ercp.xml.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a small document with the DOM library and prints what it finds there.
 */
public class DomExample
{
	public static void main(String[] args)
	{
		Document doc = new DocumentImpl();
		// appendChild returns the node it added, so the cast gives the new root element.
		Element library = (Element) doc.appendChild(doc.createElement("library"));
		String[][] books = { { "b1", "Dune", "1965" }, { "b2", "Solaris", "1961" } };
		for (String[] b : books)
		{
			Element book = (Element) library.appendChild(doc.createElementNS("urn:books", "bk:book"));
			book.setAttribute("id", b[0]);
			book.setAttribute("year", b[2]);
			Element title = (Element) book.appendChild(doc.createElement("title"));
			// "Dune" becomes "Du" and "ne", giving normalize() two adjacent text nodes to merge.
			title.appendChild(doc.createTextNode(b[1].substring(0, 2)));
			title.appendChild(doc.createTextNode(b[1].substring(2)));
		}
		library.normalize();

		// Matching uses the namespace URI and the local name, not the qualified name "bk:book".
		NodeList found = doc.getElementsByTagNameNS("urn:books", "book");
		System.out.println("books: " + found.getLength());
		for (int i = 0; i < found.getLength(); i++)
		{
			Element book = (Element) found.item(i);
			Element title = (Element) book.getElementsByTagName("title").item(0);
			System.out.println(book.getPrefix() + ":" + book.getLocalName() + " id=" + book.getAttribute("id")
					+ " year=" + book.getAttribute("year") + " title=" + title.getFirstChild().getNodeValue()
					+ " (" + title.getChildNodes().getLength() + " text node)");
		}
		// "*" matches the document element too: library, two books and two titles give 5.
		System.out.println("elements: " + doc.getElementsByTagName("*").getLength());
	}
}
