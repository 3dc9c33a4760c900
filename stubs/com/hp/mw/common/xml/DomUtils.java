// Stand-in for HP's common library: DOM helpers on JAXP.
package com.hp.mw.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DomUtils
{
    private DomUtils()
    {
    }

    /** Parses in (then closes it), not validating and never loading an external DTD. */
    public static Document parseDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        try (InputStream input = in)
        {
            return newBuilder().parse(input);
        }
    }

    public static Document parseString(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static void writeDocument(Document document, Writer writer) throws IOException
    {
        try
        {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
            throw new IOException(e);
        }
    }

    /** The document as indented XML text that declares encoding. */
    public static String writeDocument(Document document, String encoding, int indent) throws IOException
    {
        StringWriter writer = new StringWriter();
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
            throw new IOException(e);
        }
        return writer.toString();
    }

    /** A copy of node owned by target. */
    public static Node cloneNode(Document target, Node node, boolean deep)
    {
        return target.importNode(node, deep);
    }

    /** The attribute's value, or null if node is no element or lacks it. */
    public static String getAttributeValue(Node node, String name)
    {
        if (node instanceof Element && ((Element)node).hasAttribute(name))
        {
            return ((Element)node).getAttribute(name);
        }
        return null;
    }

    /** The first child element of element named tag, or null. */
    public static Element getFirstChildElementByTagName(Element element, String tag)
    {
        Enumeration children = getChildrenWithTagName(element, tag);
        return children.hasMoreElements() ? (Element)children.nextElement() : null;
    }

    /** The child elements of element named tag. */
    public static Enumeration getChildrenWithTagName(Element element, String tag)
    {
        Vector<Element> children = new Vector<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && child.getNodeName().equals(tag))
            {
                children.add((Element)child);
            }
        }
        return children.elements();
    }

    /** The trimmed text of the first child element of element named tag, or null. */
    public static String getTextFromTagName(Element element, String tag)
    {
        Element child = getFirstChildElementByTagName(element, tag);
        return child != null ? getNodeText(child) : null;
    }

    /** The text and CDATA children of node, joined and trimmed. */
    public static String getNodeText(Node node)
    {
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(child.getNodeValue());
            }
        }
        return text.toString().trim();
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }
}
