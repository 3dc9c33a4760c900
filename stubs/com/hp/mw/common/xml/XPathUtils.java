// Stand-in for HP's common library: XPath selection on JAXP.
package com.hp.mw.common.xml;

import java.util.HashSet;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public final class XPathUtils
{
    private XPathUtils()
    {
    }

    /** The nodes that xpath selects from context, in document order. */
    public static NodeIterator getNodes(Node context, String xpath) throws XPathExpressionException
    {
        NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
        Set<Node> selected = new HashSet<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            selected.add(nodes.item(i));
        }
        Document document = context instanceof Document ? (Document)context : context.getOwnerDocument();
        return ((DocumentTraversal)document).createNodeIterator(document, NodeFilter.SHOW_ALL,
            node -> selected.contains(node) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_SKIP, true);
    }
}
