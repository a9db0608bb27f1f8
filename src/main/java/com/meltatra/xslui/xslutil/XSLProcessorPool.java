package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A stylesheet, compiled once and applied for every request. Its
 * xsl:include and xsl:import documents come from the cache handler.
 * With translets, the JDK's XSLTC compiles the document that it is given and
 * writes the compiled stylesheet as a class in a folder named after the pool's
 * id, below the folder of the system property com.sun.iabs.translets.libPath.
 * A stored class is never loaded in place of the document, so edits show.
 */
public class XSLProcessorPool implements URIResolver {

    public static final String TRANSLETS_LIBPATH_PROPERTY =
        "com.sun.iabs.translets.libPath";

    /**
     * Set the document and id before the first process: the compiled stylesheet is kept and later
     * changes aren't seen.
     */
    public void setXSLDoc(Document xslDoc) {
        _xslDoc = xslDoc;
    }

    public void setCacheHandler(XSLIncludeResolver cacheHandler) {
        _cacheHandler = cacheHandler;
    }

    public void setErrorHandler(XSLXMLLogHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * Applies the stylesheet to xmlDoc and writes the result to out.
     */
    public void process(Document xmlDoc, OutputStream out, boolean useTranslets)
        throws XSLProcessingException {
        try {
            // A new Transformer per call: the Templates may be shared across threads, but a
            // Transformer may not.
            getTemplates(useTranslets).newTransformer()
                .transform(new DOMSource(xmlDoc), new StreamResult(out));
        } catch (TransformerException te) {
            throw new XSLProcessingException("XSLProcessorPool " + _id + ": " +
                                             te.getMessageAndLocation());
        }
    }

    /**
     * Resolves xsl:include and xsl:import through the cache handler.
     */
    public Source resolve(String href, String base) throws TransformerException {
        // base is ignored, so includes are looked up by href alone and equal hrefs from different
        // stylesheets give the same document.
        try {
            return new DOMSource(_cacheHandler.getXSLInclude(href));
        } catch (XSLProcessingException xpe) {
            throw new TransformerException(xpe.getMessage());
        }
    }

    private synchronized Templates getTemplates(boolean useTranslets)
        throws TransformerException {
        // Compiled once, so useTranslets only counts on the first call; a failed compile leaves
        // _templates null and the next request tries again.
        if (_templates != null) {
            return _templates;
        }
        // The JDK's own factory is needed because translet-name and the other attributes are
        // XSLTC's, and another provider could reject them.
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        factory.setURIResolver(this);
        String libPath = System.getProperty(TRANSLETS_LIBPATH_PROPERTY);
        // Translets are written only when asked for, when the property is set and when the pool
        // has an id.
        if (useTranslets && libPath != null && _id != null) {
            // The JDK's XSLTC names every translet that it writes
            // die.verwandlung.die_verwandlung, whatever name it is given, so
            // each pool keeps its translet in a folder named after its id.
            factory.setAttribute("translet-name", "die_verwandlung");
            // For libPath "translets" and id "search" the folder is translets/search, with the
            // platform's separator.
            factory.setAttribute("destination-directory",
                                 new File(libPath, _id).getPath());
            factory.setAttribute("generate-translet", Boolean.TRUE);
        }
        try {
            _templates = factory.newTemplates(new DOMSource(_xslDoc));
        } catch (TransformerException te) {
            if (_errorHandler != null) {
                _errorHandler.error("XSLProcessorPool " + _id +
                                    ": can't compile: " + te.getMessage());
            }
            // Logged, then rethrown so that process also reports it as an XSLProcessingException.
            throw te;
        }
        return _templates;
    }

    private Document _xslDoc = null;
    private XSLIncludeResolver _cacheHandler = null;
    private XSLXMLLogHandler _errorHandler = null;
    private String _id = null;
    private Templates _templates = null;
}
