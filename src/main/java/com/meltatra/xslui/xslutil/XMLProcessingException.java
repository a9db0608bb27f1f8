package com.meltatra.xslui.xslutil;

/**
 * Thrown when an XML document can't be parsed, built or written.
 */
public class XMLProcessingException extends Exception {

    /**
     * Carries a message only; callers fold any underlying exception's message into it.
     */
    public XMLProcessingException(String message) {
        super(message);
    }
}
