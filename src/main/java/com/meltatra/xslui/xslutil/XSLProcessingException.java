package com.meltatra.xslui.xslutil;

/**
 * Thrown when a stylesheet or an XPath expression can't be compiled or applied.
 */
public class XSLProcessingException extends Exception {

    /**
     * Carries a message only; callers fold the underlying error's message into it.
     */
    public XSLProcessingException(String message) {
        super(message);
    }
}
