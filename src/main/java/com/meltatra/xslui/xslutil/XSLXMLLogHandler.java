package com.meltatra.xslui.xslutil;

/**
 * Where the XML and XSL classes write their messages.
 */
public interface XSLXMLLogHandler {

    /**
     * Messages for failures.
     */
    void error(String msg);

    void debug(String msg);

    /**
     * Whether logging is switched on.
     */
    boolean isLogEnabled();
}
