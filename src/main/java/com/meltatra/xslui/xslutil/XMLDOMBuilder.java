/*
 * Wraps one JAXP DocumentBuilder for parsing files and making empty documents, and copies DOM
 * trees node by node so a caller can edit elements as they are copied. Parsing and document
 * creation share the builder, so those methods are synchronized; copying and writing don't touch
 * it. copyNode recurses through the tree: it imports each node shallowly, appends its recursively
 * copied children and calls the content handler around each element. dumpNode is static and writes
 * any node through an identity transformer.
 */
package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses, creates, copies and writes DOM documents (namespace-aware).
 */
public class XMLDOMBuilder {

    public XMLDOMBuilder(XSLXMLLogHandler logHandler)
        throws XMLProcessingException {
        _logHandler = logHandler;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness, parsed elements keep their namespace URI and local name
        // instead of only a qualified name.
        factory.setNamespaceAware(true);
        try {
            _builder = factory.newDocumentBuilder();
        } catch (Exception ex) {
            // Any configuration failure is turned into an XMLProcessingException, so callers catch
            // a single exception type.
            throw new XMLProcessingException(
                "XMLDOMBuilder: can't create a parser: " + ex.getMessage());
        }
    }

    /**
     * @return the document of the file
     */
    public synchronized Document parse(File file) throws XMLProcessingException {
        // Synchronized because JAXP makes no thread-safety promise for a DocumentBuilder, and this
        // one builder is shared.
        try {
            return _builder.parse(file);
        } catch (Exception ex) {
            // The failure is logged when a log handler was given, and then thrown with the same
            // message.
            if (_logHandler != null) {
                _logHandler.error("XMLDOMBuilder: can't parse " + file +
                                  " : " + ex.getMessage());
            }
            throw new XMLProcessingException("XMLDOMBuilder: can't parse " +
                                             file + " : " + ex.getMessage());
        }
    }

    public synchronized Document newDocument() {
        return _builder.newDocument();
    }

    /**
     * @return a copy of the whole document, processing instructions included
     */
    public Document newDocument(Document doc) throws XMLProcessingException {
        Document copy = newDocument();
        for (Node child = doc.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Doctype nodes are skipped because DOM importNode does not support them. The copy
            // therefore has no doctype, but comments and processing instructions around the root
            // are kept.
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                copy.appendChild(copyNode(child, copy));
            }
        }
        return copy;
    }

    /**
     * @return a deep copy of node, owned by doc
     */
    public Node copyNode(Node node, Document doc) throws XMLProcessingException {
        // The default content handler does nothing, so this is a plain deep copy.
        return copyNode(node, doc, new XMLDOMContentHandler());
    }

    /**
     * Copies node deeply into doc. The handler's preElementHandler is called
     * on each copied element before its children are copied, and its
     * elementHandler after.
     * @return the copy
     */
    public Node copyNode(Node node, Document doc, XMLDOMContentHandler handler)
        throws XMLProcessingException {
        Node copy;
        try {
            // A shallow import copies the node itself, and for an element its attributes, but no
            // children. The loop below copies the children one at a time so the handler sees every
            // element. A Document node can't be imported this way, which is why whole documents go
            // through newDocument(Document).
            copy = doc.importNode(node, false);
        } catch (org.w3c.dom.DOMException de) {
            throw new XMLProcessingException("XMLDOMBuilder: can't copy " +
                                             node.getNodeName() + " : " +
                                             de.getMessage());
        }
        boolean isElement = (copy.getNodeType() == Node.ELEMENT_NODE);
        if (isElement) {
            // Runs before any child exists on the copy, so the handler can change the element
            // before its content is added.
            handler.preElementHandler((Element) copy, doc);
        }
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            copy.appendChild(copyNode(child, doc, handler));
        }
        if (isElement) {
            // Runs once the whole subtree is in place; for <a><b/></a> the calls go pre(a),
            // pre(b), post(b), post(a).
            handler.elementHandler((Element) copy, doc);
        }
        return copy;
    }

    /**
     * Writes node as XML (UTF-8) to out.
     */
    public static void dumpNode(Node node, OutputStream out)
        throws XMLProcessingException {
        try {
            Transformer transformer =
                TransformerFactory.newInstance().newTransformer();
            // A transformer made without a stylesheet writes the node unchanged; only the output
            // encoding is set.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(node), new StreamResult(out));
        } catch (Exception ex) {
            throw new XMLProcessingException("XMLDOMBuilder: can't write " +
                                             node.getNodeName() + " : " +
                                             ex.getMessage());
        }
    }

    private DocumentBuilder _builder = null;
    private XSLXMLLogHandler _logHandler = null;
}
