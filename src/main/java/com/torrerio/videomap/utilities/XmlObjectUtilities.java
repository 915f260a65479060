/*
 * Converts between XML text and DOM documents, and picks the direct child elements of an element
 * in document order, optionally by tag name. Parse and serialise failures return null or an empty
 * string rather than throwing. A null parent gives an empty array. getEmptyDocument is the only
 * method that raises, wrapping a configuration failure in IllegalStateException.
 */
package com.torrerio.videomap.utilities;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 辅助方法：文本与 DOM 文档互转，按顺序取子元素。
 * 文档不按命名空间解析，节点名即标签名（例如 "Desktop"）。
 */
public class XmlObjectUtilities {

	private XmlObjectUtilities() {
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness a prefixed tag keeps its prefix in getNodeName, so
		// "ns:Desktop" would not match the name "Desktop".
		factory.setNamespaceAware(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * 解析 XML 文本，文本为空或格式错误时返回 null
	 */
	public static Document stringToDocument(String xml) {
		if (xml == null || xml.trim().isEmpty()) {
			return null;
		}
		try {
			// Any parse or configuration exception is swallowed, so malformed text and blank text
			// both give null and callers cannot tell them apart.
			return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 元素及其子孙序列化为文本，不带 XML 声明
	 */
	public static String nodeToString(Element element) {
		if (element == null) {
			return "";
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Omitting the declaration gives just the element's markup; the output is written as
			// characters to a StringWriter, so no bytes are encoded here.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			return "";
		}
	}

	public static Document getEmptyDocument() {
		try {
			return newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 按文档顺序返回直接子元素，父元素为 null 时返回空数组
	 */
	public static Element[] getChildElementNodes(Element parent) {
		ArrayList<Element> elements = new ArrayList<>();
		if (parent != null) {
			NodeList childNodes = parent.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				// Text, comment and other non-element nodes, including the whitespace between
				// tags, are skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					elements.add((Element) node);
				}
			}
		}
		return elements.toArray(new Element[0]);
	}

	/**
	 * 第一个名为 name 的直接子元素，没有时返回 null
	 */
	public static Element getChildElementNodeByName(Element parent, String name) {
		Element[] elements = getChildElementNodesByName(parent, name);
		// Only the first match is returned; later elements with the same name are ignored.
		return elements.length > 0 ? elements[0] : null;
	}

	public static Element[] getChildElementNodesByName(Element parent, String name) {
		ArrayList<Element> elements = new ArrayList<>();
		for (Element element : getChildElementNodes(parent)) {
			// Names are compared exactly and case-sensitively.
			if (element.getNodeName().equals(name)) {
				elements.add(element);
			}
		}
		return elements.toArray(new Element[0]);
	}
}
