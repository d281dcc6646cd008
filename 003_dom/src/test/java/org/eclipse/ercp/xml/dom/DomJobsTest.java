/*
 * Drives the DOM through the org.w3c.dom interfaces alone. Each test starts from a new document
 * that holds a single "root" element. assertDomError checks an exception's code and, when a
 * message number is given, its text against EXmlMsg. names() renders a node list as one string so
 * that order can be checked in a single assertion.
 */
package org.eclipse.ercp.xml.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ercp.xml.parser.EXmlMsg;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** The DOM jobs, through the org.w3c.dom interfaces as a caller uses them. */
class DomJobsTest
{
	/**
	 * JUnit Jupiter creates a new instance for each test method by default, so these fields are
	 * rebuilt for every test.
	 */
	private final Document doc = new DocumentImpl();

	private final Element root = (Element) doc.appendChild(doc.createElement("root"));

	/**
	 * Pass null as message for exceptions built without text, such as NOT_SUPPORTED_ERR,
	 * INDEX_SIZE_ERR and NAMESPACE_ERR here.
	 */
	private static void assertDomError(short code, Integer message, Executable call)
	{
		DOMException e = assertThrows(DOMException.class, call);
		assertEquals(code, e.code);
		if (message != null)
		{
			assertNotNull(e.getMessage());
			assertEquals(EXmlMsg.getDefault().getString(message), e.getMessage());
		}
	}

	private static String names(NodeList list)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node n = list.item(i);
			// Text nodes show their data and other nodes their name; a processing instruction's
			// name is its target.
			b.append(n.getNodeType() == Node.TEXT_NODE ? n.getNodeValue() : n.getNodeName()).append(' ');
		}
		// trim() drops the trailing space, and an empty list gives "".
		return b.toString().trim();
	}

	@Test
	void buildsTreeInOrderAndRefusesBadInserts()
	{
		Element a = doc.createElement("a");
		Node pi = doc.createProcessingInstruction("target", "data");
		root.appendChild(a);
		root.appendChild(pi);
		root.insertBefore(doc.createTextNode("t"), pi);
		Element b = (Element) root.insertBefore(doc.createElement("b"), a);
		assertSame(root, doc.getDocumentElement());
		// Traced: a gives [a], pi gives [a pi], the text before pi gives [a t pi], b before a
		// gives [b a t pi].
		assertEquals("b a t target", names(root.getChildNodes()));
		assertSame(root, a.getParentNode());
		assertSame(doc, a.getOwnerDocument());
		assertNull(doc.getOwnerDocument());

		// A node cannot be its own child.
		assertDomError(DOMException.HIERARCHY_REQUEST_ERR, 59, () -> root.appendChild(root));
		// a is already root's child, so putting root under a would make a cycle.
		assertDomError(DOMException.HIERARCHY_REQUEST_ERR, 59, () -> a.appendChild(root));
		assertDomError(DOMException.HIERARCHY_REQUEST_ERR, 59, () -> a.appendChild(doc.createAttribute("x")));
		// A node from another document is refused rather than adopted.
		assertDomError(DOMException.WRONG_DOCUMENT_ERR, 30, () -> root.appendChild(new DocumentImpl().createElement("x")));
		// b is root's child, not a's, so it is no valid reference.
		assertDomError(DOMException.NOT_FOUND_ERR, 32, () -> a.insertBefore(doc.createElement("x"), b));
		assertDomError(DOMException.NOT_SUPPORTED_ERR, null, () -> doc.createComment("c"));
		assertDomError(DOMException.NOT_SUPPORTED_ERR, null, () -> a.getTextContent());
		// The refused calls left all four children in place.
		assertEquals(4, root.getChildNodes().getLength());
	}

	@Test
	void removesAndReplacesChildren()
	{
		Node a = root.appendChild(doc.createElement("a"));
		Node b = root.appendChild(doc.createElement("b"));
		Node c = root.appendChild(doc.createElement("c"));

		// removeChild returns the node and relinks its neighbours, so a and c now point at each
		// other.
		assertSame(b, root.removeChild(b));
		assertNull(b.getParentNode());
		assertSame(c, a.getNextSibling());
		assertSame(a, c.getPreviousSibling());
		assertEquals(2, root.getChildNodes().getLength());

		root.removeChild(a);
		assertSame(c, root.getFirstChild());
		assertNull(c.getPreviousSibling());

		Node d = doc.createElement("d");
		// replaceChild returns the child it replaced.
		assertSame(c, root.replaceChild(d, c));
		assertSame(d, root.getFirstChild());
		assertSame(d, root.getLastChild());
		assertEquals("d", names(root.getChildNodes()));

		// a removed node goes elsewhere without dragging its old siblings along
		d.appendChild(b);
		// a and b were removed earlier, so each arrives alone.
		d.appendChild(a);
		assertEquals("b a", names(d.getChildNodes()));
		assertNull(a.getNextSibling());
		assertEquals(1, root.getChildNodes().getLength());
		root.removeChild(d);
		assertFalse(root.hasChildNodes());
		assertNull(root.getLastChild());

		// a node still in a tree leaves its old place when it is appended or inserted elsewhere
		Node e = root.appendChild(doc.createElement("e"));
		Node f = root.appendChild(doc.createElement("f"));
		// f leaves root as it moves into e.
		e.appendChild(f);
		assertEquals("e", names(root.getChildNodes()));
		assertNull(e.getNextSibling());
		assertSame(e, f.getParentNode());
		// f leaves e again and goes in front of it.
		root.insertBefore(f, e);
		assertEquals("f e", names(root.getChildNodes()));
		assertFalse(e.hasChildNodes());
	}

	@Test
	void setsGetsAndRemovesAttributes()
	{
		root.setAttribute("id", "1");
		// The second call overwrites, so only one "id" remains.
		root.setAttribute("id", "2");
		root.setAttributeNS("urn:x", "x:lang", "fr");
		assertEquals("2", root.getAttribute("id"));
		// A missing attribute reads as "", not null.
		assertEquals("", root.getAttribute("missing"));
		assertEquals("fr", root.getAttributeNS("urn:x", "lang"));
		assertEquals("", root.getAttributeNS("urn:y", "lang"));
		assertTrue(root.hasAttribute("id"));
		assertTrue(root.hasAttributeNS("urn:x", "lang"));
		assertSame(root, root.getAttributeNode("id").getOwnerElement());
		assertEquals(2, root.getAttributes().getLength());

		root.removeAttribute("id");
		// Removing an absent attribute does not throw.
		root.removeAttribute("missing");
		root.removeAttributeNS("urn:x", "lang");
		assertFalse(root.hasAttribute("id"));
		assertFalse(root.hasAttributeNS("urn:x", "lang"));
		assertFalse(root.hasAttributes());

		Attr attr = doc.createAttribute("node");
		attr.setValue("v");
		root.setAttributeNode(attr);
		assertEquals("v", root.getAttribute("node"));
		assertSame(attr, root.removeAttributeNode(attr));
		// A removed attribute no longer has an owner element.
		assertNull(attr.getOwnerElement());
	}

	@Test
	void findsElementsInDocumentOrder()
	{
		Element a = (Element) root.appendChild(doc.createElementNS("urn:x", "x:item"));
		a.appendChild(doc.createElement("item"));
		a.appendChild(doc.createTextNode("text"));
		root.appendChild(doc.createElementNS("urn:y", "y:item"));
		root.appendChild(doc.createElement("other"));

		// Depth-first document order: root, x:item, its child item, then y:item and other; the
		// text node is not listed.
		assertEquals("root x:item item y:item other", names(doc.getElementsByTagName("*")));
		// The plain name must equal the whole tag name, so "x:item" and "y:item" do not match.
		assertEquals("item", names(doc.getElementsByTagName("item")));
		assertEquals("x:item", names(doc.getElementsByTagNameNS("urn:x", "item")));
		assertEquals("x:item y:item", names(doc.getElementsByTagNameNS("*", "item")));
		// Elements from createElement have a null local name (see root below), so the plain item
		// is not found.
		assertEquals(0, doc.getElementsByTagNameNS(null, "item").getLength());
	}

	@Test
	void elementListsHoldDescendantsOnly()
	{
		Element outer = (Element) root.appendChild(doc.createElementNS("urn:b", "b:item"));
		outer.appendChild(doc.createElementNS("urn:c", "c:item"));

		// An element is not in its own list: "*" starts at its first child, and "root" finds
		// nothing.
		assertEquals("b:item c:item", names(root.getElementsByTagName("*")));
		assertEquals(0, root.getElementsByTagName("root").getLength());
		assertEquals("c:item", names(outer.getElementsByTagNameNS("*", "item")));
	}

	@Test
	void normalizesAndSplitsText()
	{
		root.appendChild(doc.createTextNode("a"));
		root.appendChild(doc.createTextNode(""));
		root.appendChild(doc.createTextNode("b"));
		Element e = (Element) root.appendChild(doc.createElement("e"));
		e.appendChild(doc.createTextNode("1"));
		e.appendChild(doc.createTextNode("2"));
		root.appendChild(doc.createTextNode("c"));
		root.normalize();
		// "a", "" and "b" merge into "ab", and the merge reaches e's "1" and "2" too.
		assertEquals("ab e c", names(root.getChildNodes()));
		assertEquals("12", names(e.getChildNodes()));

		Text ab = (Text) root.getFirstChild();
		// The node keeps "a", and the returned node "b" is placed right after it.
		Text b = ab.splitText(1);
		assertEquals("a b e c", names(root.getChildNodes()));
		assertSame(b, ab.getNextSibling());
		// An offset equal to the length is allowed and yields an empty node placed before e.
		Text empty = b.splitText(1);
		assertEquals("", empty.getData());
		assertSame(e, empty.getNextSibling());
		// b now holds one character, so offset 2 is out of range.
		assertDomError(DOMException.INDEX_SIZE_ERR, null, () -> b.splitText(2));
		Text detached = doc.createTextNode("xy");
		// A node with no parent can be split too; the tail holds "y".
		assertEquals("y", detached.splitText(1).getData());
		assertNull(detached.getParentNode());
	}

	@Test
	void clonesShallowAndDeep()
	{
		root.setAttribute("id", "1");
		root.appendChild(doc.createElement("child")).appendChild(doc.createTextNode("t"));

		// A shallow clone copies attributes but not children, and it has no parent.
		Element shallow = (Element) root.cloneNode(false);
		assertEquals("1", shallow.getAttribute("id"));
		assertFalse(shallow.hasChildNodes());
		assertNull(shallow.getParentNode());

		Element deep = (Element) root.cloneNode(true);
		assertEquals("child", names(deep.getChildNodes()));
		assertEquals("t", names(deep.getFirstChild().getChildNodes()));
		// The deep clone owns attribute copies of its own, so changing them leaves root unchanged.
		assertSame(deep, deep.getAttributeNode("id").getOwnerElement());
		deep.setAttribute("id", "2");
		assertEquals("1", root.getAttribute("id"));
		assertFalse(deep.getFirstChild() == root.getFirstChild());
	}

	@Test
	void splitsQualifiedNamesAndChecksPrefixes()
	{
		Element ns = doc.createElementNS("urn:x", "p:local");
		assertEquals("p", ns.getPrefix());
		assertEquals("local", ns.getLocalName());
		assertEquals("urn:x", ns.getNamespaceURI());
		Element plain = doc.createElementNS("urn:x", "plain");
		assertNull(plain.getPrefix());
		assertEquals("plain", plain.getLocalName());
		// root was made by createElement, so it has no local name.
		assertNull(root.getLocalName());

		ns.setPrefix("q");
		assertEquals("q", ns.getPrefix());
		// The tag name follows the new prefix.
		assertEquals("q:local", ns.getTagName());
		root.setAttributeNS("urn:x", "x:lang", "fr");
		Attr lang = root.getAttributeNodeNS("urn:x", "lang");
		lang.setPrefix("y");
		assertEquals("y:lang", lang.getName());
		// After renaming, the attribute is found under its new qualified name.
		assertSame(lang, root.getAttributeNode("y:lang"));
		assertSame(lang, root.removeAttributeNode(lang));
		// root has no namespace, so it cannot take a prefix.
		assertDomError(DOMException.NAMESPACE_ERR, null, () -> root.setPrefix("p"));
		// "xml" is refused with urn:x but accepted just below with the XML namespace URI.
		assertDomError(DOMException.NAMESPACE_ERR, null, () -> ns.setPrefix("xml"));
		Element xml = doc.createElementNS("http://www.w3.org/XML/1998/namespace", "a");
		xml.setPrefix("xml");
		assertEquals("xml", xml.getPrefix());

		Attr xmlnsAttr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "a");
		xmlnsAttr.setPrefix("xmlns");
		assertEquals("xmlns", xmlnsAttr.getPrefix());
		Attr other = doc.createAttributeNS("urn:x", "a");
		// "xmlns" is refused outside the xmlns namespace.
		assertDomError(DOMException.NAMESPACE_ERR, null, () -> other.setPrefix("xmlns"));
		Attr named = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
		// An attribute named "xmlns" in that namespace cannot take a prefix.
		assertDomError(DOMException.NAMESPACE_ERR, null, () -> named.setPrefix("p"));
	}
}
