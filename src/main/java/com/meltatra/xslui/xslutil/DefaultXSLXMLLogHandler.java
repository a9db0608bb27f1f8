/*
 * Prints each message as one line on the standard error stream, prefixed with its level, and
 * reports logging as enabled.
 */
package com.meltatra.xslui.xslutil;

/**
 * Writes the messages to standard error.
 */
public class DefaultXSLXMLLogHandler implements XSLXMLLogHandler {

    public void error(String msg) {
        System.err.println("ERROR " + msg);
    }

    public void debug(String msg) {
        System.err.println("DEBUG " + msg);
    }

    public boolean isLogEnabled() {
        return true;
    }
}
