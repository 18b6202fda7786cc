/*
 * Replacement for AQuery's XmlDom (the served AQuery versions lack members this project calls).
 * It wraps one element of a DOM that the JDK's own parser builds.
 */
package com.androidquery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDom {

    private final Element root;

    public XmlDom(Element element) {
        root = element;
    }

    public XmlDom(String xml) throws SAXException {
        this(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public XmlDom(InputStream in) throws SAXException {
        this(parse(in));
    }

    private static Element parse(InputStream in) throws SAXException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException | ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public Element getElement() {
        return root;
    }

    /** The first direct child element with this tag, or null. */
    public XmlDom child(String tag) {
        List<XmlDom> list = children(tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The direct child elements with this tag, in a list the caller may change. */
    public List<XmlDom> children(String tag) {
        List<XmlDom> result = new ArrayList<XmlDom>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag))
                result.add(new XmlDom((Element) n));
        }
        return result;
    }

    /** The first element below this one with this tag, or null. */
    public XmlDom tag(String tag) {
        Node n = root.getElementsByTagName(tag).item(0);
        return n == null ? null : new XmlDom((Element) n);
    }

    /** Every element below this one with this tag. */
    public List<XmlDom> tags(String tag) {
        return tags(tag, null, null);
    }

    /** Every element below this one with this tag whose attribute has the value. */
    public List<XmlDom> tags(String tag, String attr, String value) {
        List<XmlDom> result = new ArrayList<XmlDom>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (attr == null || e.getAttribute(attr).equals(value))
                result.add(new XmlDom(e));
        }
        return result;
    }

    public String text() {
        return root.getTextContent();
    }

    /** The text of the first direct child with this tag, or null. */
    public String text(String tag) {
        XmlDom child = child(tag);
        return child == null ? null : child.text();
    }

    /** The attribute's value, "" when it is absent (as the DOM gives it). */
    public String attr(String name) {
        return root.getAttribute(name);
    }

    @Override
    public String toString() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(root), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
