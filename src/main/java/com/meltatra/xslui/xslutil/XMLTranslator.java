/*
 * Loads a dictionary of key-to-text entries once, then fills placeholders in copies of other
 * documents. translate clones the document and walks it recursively, passing every text, CDATA and
 * attribute value through translateString, which splices in the dictionary text.
 */
package com.meltatra.xslui.xslutil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translates documents with a dictionary file:
 * <pre>
 * &lt;dictionary&gt;&lt;entry key="K"&gt;text&lt;/entry&gt;...&lt;/dictionary&gt;
 * </pre>
 * Every {{K}} in text and attribute values becomes the entry's text.
 */
public class XMLTranslator {

    public XMLTranslator(File dictionaryFile, XSLXMLLogHandler logHandler)
        throws XMLProcessingException {
        Document dictionary = new XMLDOMBuilder(logHandler).parse(dictionaryFile);
        NodeList entries = dictionary.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // Entries are found at any depth. A key listed twice keeps its last text, and the
            // value is the entry's full text content, including the text of nested elements.
            _entries.put(entry.getAttribute("key"), entry.getTextContent());
        }
    }

    /**
     * @return a translated copy of doc; doc itself stays as it is
     */
    public Document translate(Document doc) {
        Document copy = (Document) doc.cloneNode(true);
        translateNode(copy);
        return copy;
    }

    private void translateNode(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE
            || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            node.setNodeValue(translateString(node.getNodeValue()));
        }
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // Attributes aren't children in DOM, so they are translated here rather than by
                // the loop below.
                attribute.setNodeValue(translateString(attribute.getNodeValue()));
            }
        }
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            translateNode(child);
        }
    }

    private String translateString(String value) {
        int begin = value.indexOf("{{");
        if (begin == -1) {
            return value;
        }
        StringBuffer result = new StringBuffer();
        int done = 0;
        while (begin != -1) {
            int end = value.indexOf("}}", begin + 2);
            // An opening {{ with no closing }} ends the scan, and the rest of the string is kept
            // as it is.
            if (end == -1) {
                break;
            }
            String text = (String) _entries.get(value.substring(begin + 2, end));
            // An unknown key isn't replaced: done stays put, so the whole {{K}} is copied later
            // along with the text around it.
            if (text != null) {
                result.append(value, done, begin).append(text);
                done = end + 2;
            }
            // The search resumes after the closing braces in the original string, so dictionary
            // text that itself contains {{K}} is never expanded.
            begin = value.indexOf("{{", end + 2);
        }
        // With name mapped to Bob and no entry for x, "Hi {{name}}, {{x}}!" first gives "Hi Bob"
        // (done becomes 11). The scan then skips {{x}} and appends ", {{x}}!", giving "Hi Bob,
        // {{x}}!".
        return result.append(value.substring(done)).toString();
    }

    private Map _entries = new HashMap();
}
