package com.meltatra.xslui.xslutil;

import org.w3c.dom.Document;

/**
 * Gives XSLProcessorPool the documents of xsl:include and xsl:import.
 */
public interface XSLIncludeResolver {

    /**
     * href arrives as written in the stylesheet; no base URI is passed.
     */
    Document getXSLInclude(String href) throws XSLProcessingException;
}
