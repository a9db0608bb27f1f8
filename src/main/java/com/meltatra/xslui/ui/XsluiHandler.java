package com.meltatra.xslui.ui;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * The <xslui> expander.
 */
public class XsluiHandler extends ElementHandler {
    /**
     * Constructs a XsluiHandler object.
     */
    public XsluiHandler() {
    }

    /**
     * Expands the element.
     * @param request the request.
     * @param xmlElt the element.
     * @param errorRootElt the root for error elements.
     */
    public void expand(
        HttpServletRequest request, Element xmlElt, Element errorRootElt) {

        // Get query string from request and set it as attribute
        String queryString = request.getQueryString();

        // checks if queryString is not null or zero length,
        // then sets an attribute value
        if ((queryString != null) && (queryString.length()>0)) {
            // The attribute is omitted rather than left empty when there is no query string.
            // getQueryString returns the string undecoded, so the value keeps its URL encoding.
            xmlElt.setAttribute("querystring", queryString);
        }

        // Get request URI from request and set it as attribute
        String requestURI = request.getRequestURI();

        // checks if requestURI is not null or zero length,
        // then sets an attribute value
        if ((requestURI != null) && (requestURI.length()>0)) {
            // getRequestURI excludes the query string and is not decoded, so both attributes are
            // needed to rebuild the full request.
            xmlElt.setAttribute("requestURI", requestURI);
        }
    }
}
