package com.meltatra.xslui.xslutil;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * XPath lookups in DOM trees.
 */
public class XPathTools {

    /**
     * @return the first node that xpath selects from node, null when none
     */
    public static Node getFirstNodeByXPath(Node node, String xpath)
        throws XSLProcessingException {
        try {
            // A new XPath is made on each call, since XPath objects aren't thread-safe; NODE
            // yields the first match in document order.
            return (Node) XPathFactory.newInstance().newXPath()
                .evaluate(xpath, node, XPathConstants.NODE);
        } catch (XPathExpressionException xee) {
            throw new XSLProcessingException("XPathTools: can't evaluate " +
                                             xpath + " : " + xee.getMessage());
        }
    }

    /**
     * @return the text of the first node that xpath selects from node,
     *         null when none
     */
    public static String getValueByXPath(Node node, String xpath)
        throws XSLProcessingException {
        Node found = getFirstNodeByXPath(node, xpath);
        // getTextContent joins the text of all descendants, so an element gives its whole text.
        return (found == null) ? null : found.getTextContent();
    }
}
