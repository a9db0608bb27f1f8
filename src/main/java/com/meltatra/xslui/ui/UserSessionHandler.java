/*
 * Fills a given element's attributes from the current session's UserSession. expand checks the
 * element, its owner document, an existing session and the UserSession. If any of them is missing,
 * it logs an error and changes nothing. It then rewrites each non-empty attribute value, either as
 * a quoted literal or through a user attribute lookup. Last, it adds fixed identity attributes
 * and, when integration is on, the service flags and the mail URL.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 * <p>This handler fills the attributes of an element with values
 * from the current user session.
 *
 */
public class UserSessionHandler extends ElementHandler {

    /**
     * Expand the request XML element with values which are appropriate
     * to the current user
     * 
     * @param request the HTTP request used in this Presentation
     * @param xmlElt the  XML Element being expanded.
     * @param errorRootElt the element collecting error messages.
     */
    public void expand(HttpServletRequest request, 
            Element xmlElt, 
            Element errorRootElt) 
    {
        // Passing false means no session is created, so a request without one ends below with a
        // "null session" error.
        HttpSession session = request.getSession(false);

        if (xmlElt == null) {
            _logHandler.error("UserSessionHandler.expand: null XML Element");
            return;
        }
        Document xmlDoc = xmlElt.getOwnerDocument();

        if (xmlDoc == null) {
            _logHandler.error("UserSessionHandler.expand: null XML Doc");
            return;
        }

        if (session == null) {
	    _logHandler.error("UserSessionHandler.expand: null session");
	    return;
	}

	// The UserSession must have been stored in the session under the USERSESSION key.
	UserSession user = (UserSession)session.getAttribute(
		SessionConstants.USERSESSION);

	if(user == null)
	{
	    _logHandler.error("UserSessionHandler.expand: null UserSession");
	    return;
	}

	//Expand user Session attributes, since there's a request to
	//expand them.
	if(xmlElt.hasAttributes() )
	{
	    NamedNodeMap nodeMap = xmlElt.getAttributes();
	    if(nodeMap != null && nodeMap.getLength() > 0)
	    {
		String sVal    = null;
		String tmpValue = null;
		Node tmpNode   = null;
		// Each setAttribute call reuses an existing attribute name, so the live map keeps its
		// length while the loop runs.
		for(int i=0; i < nodeMap.getLength(); i++ )
		{
		    tmpNode = nodeMap.item(i);
		    tmpValue = tmpNode.getNodeValue();
		    // Empty values are left as they are.
		    if(tmpValue != null && tmpValue.length() > 0)
		    {
			//Get the value for the attribute
			try
			{
			    // A value wrapped in single quotes is a literal: "'abc'" becomes abc.
			    if(tmpValue.length() > 1 && tmpValue.startsWith("'")
				    && tmpValue.endsWith("'"))
			    {
				xmlElt.setAttribute(tmpNode.getNodeName(),
					tmpValue.substring(1, 
					tmpValue.length() - 1));
			    }
			    else
			    {
				// Any other value is a lookup key. For x="foo", x becomes getUserAttrib("foo"), or
				// "" when that returns null.
				sVal = user.getUserAttrib(tmpValue);
				if(sVal != null)
				{
				    xmlElt.setAttribute(tmpNode.getNodeName(),
					    sVal);
				}
				else
				{
				    xmlElt.setAttribute(tmpNode.getNodeName(), 
					    "");
				}
			    }
			}
			catch(DOMException de)
			{
			    // A failure on one attribute is logged and the loop goes on with the next.
			    _logHandler.error("UserSessionHandler.expand : "
				    + "Error while expanding attribute "
				    + tmpNode.getNodeName()
				    + ": " + de.getMessage());
			}
		    }
		}
	    }
        }

        // These are set after the loop, so they overwrite any same-named attribute expanded above;
        // a null or empty value leaves the attribute untouched.
        String value = user.getUserId();
	if (value != null && value.length() > 0) {
            xmlElt.setAttribute(XMLConstants.ATTR_UID,
                    value);
        }

        value = (String)session.getAttribute(SessionConstants.USER_NAME);
	if (value != null && value.length() > 0) {
            xmlElt.setAttribute(XMLConstants.ATTR_DISPLAYNAME,
                    value);
        }

        value = user.getDomain();
	if (value != null && value.length() > 0) {
            xmlElt.setAttribute(XMLConstants.ATTR_DOMAIN,
                    value);
        }

        value = user.getDN();
	if (value != null && value.length() > 0) {
            xmlElt.setAttribute(XMLConstants.ATTR_DN,
                    value);
        }

	// Only the exact string "true" counts. Any other value leaves integration unset and skips the
	// block below.
	value = (String) session.getAttribute(SessionConstants.INTEGRATION);
	boolean isIntegrated = false;
	if (value != null && value.equals("true")) 
	{
	    isIntegrated = true;
	    xmlElt.setAttribute(XMLConstants.ATTR_INTEGRATION,
                    "true");
        }

	// When integrated, both flags are always written, as "true" or "false".
	if (isIntegrated) {
	    value = (String) session.getAttribute(
		    SessionConstants.MAIL_SERVICE_ENABLED);
	    if (value != null && value.equals("true")) {
		xmlElt.setAttribute(XMLConstants.ATTR_MAIL_ENABLED,
			"true");
	    }
	    else {
		xmlElt.setAttribute(XMLConstants.ATTR_MAIL_ENABLED,
			"false");
	    }
	    value = (String) session.getAttribute(
		    SessionConstants.CALENDAR_SERVICE_ENABLED);
	    if (value != null && value.equals("true")) {
		xmlElt.setAttribute(XMLConstants.ATTR_CALENDAR_ENABLED,
			"true");
	    }
	    else {
		xmlElt.setAttribute(XMLConstants.ATTR_CALENDAR_ENABLED,
			"false");
	    }
	    

	    // The mail URL is left out when the servlet returns null.
	    value = XSLUIEngineServlet.getMailURL();
	    if (value != null) {
		xmlElt.setAttribute(XMLConstants.ATTR_MAIL_URL,
			value);
	    }
        }
    }
}
