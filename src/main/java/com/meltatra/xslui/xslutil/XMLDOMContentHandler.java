package com.meltatra.xslui.xslutil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Called by XMLDOMBuilder.copyNode for each element it copies: before the
 * element's children are copied, and after. Does nothing by default.
 */
public class XMLDOMContentHandler {

    /**
     * Both hooks do nothing, so copyNode with this class gives a plain deep copy.
     */
    public void preElementHandler(Element element, Document doc) {
    }

    public void elementHandler(Element element, Document doc) {
    }
}
