/*
 * Stand-in for the outside maynstall client library, written from its callers in this plug-in:
 * DOM helpers for request and response data.
 */
package org.eclipse.maynstall.common.util;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for the XML elements of requests and responses. Only direct children are
 * searched.
 */
public class MaynstallElements {

	private MaynstallElements() {
	}

	/**
	 * Creates an element named name in the parent's document and appends it to the parent.
	 */
	public static Element createElement(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * The first child element named name, or null.
	 */
	public static Element findFirstChild(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName()))
				return (Element) node;
		}
		return null;
	}

	/**
	 * All child elements named name, in document order; empty when there are none.
	 */
	public static List<Element> findChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		if (parent == null)
			return children;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName()))
				children.add((Element) node);
		}
		return children;
	}

	/**
	 * The element and its content as XML text, without an XML declaration.
	 */
	public static String getElementAsString(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not write element " + element.getTagName(), e); //$NON-NLS-1$
		}
	}
}
