package com.meltatra.xslui.ui;

/**
 *  Constants to access specific parts of the XML documents.
 */
public interface XMLConstants 
{
    /**
     * name of the top-level element
     */
    public static final String ELT_XSLUI = "xslui";

    /**
     * name of the child beneath the top level element
     * containing the error messages.
     */
    public static final String ELT_ERRORMESSAGES =
	    "errormessages";

    /**
     * name of the OutputProperty used in the navigation instructions
     * to control whether output can be cached at the browser.
     */
    public static final String ATTR_CACHE_CONTROL =
	    "cache-control";

    /**
     * name of the OutputProperty used in the navigation instructions
     * to specify the content type.
     */
    public static final String ATTR_CONTENT_TYPE =
	    "content-type";
    
    /**
     * name of the OutputProperty used in the navigation instructions
     * to specify the character set.
     */
    public static final String ATTR_CHARSET =
	    "charset";

    /**
     * name of element attribute containing HTTP query string.
     */
    public static final String ATTR_QUERYSTRING =
	    "querystring";

    /**
     * name of element attribute containing HTTP Request URI.
     */
    public static final String ATTR_REQUEST_URI =
	    "requestURI";

    /**
     * name of element attribute containing HTTP session string.
     */
    public static final String ATTR_SESSIONSTRING =
            "sessionstring";

    /**
     * name of element attribute containing uiaction value.
     */
    public static final String ATTR_ACTION =
	    "uiaction";

    /**
     * name of element attribute containing contexturi value.
     */
    public static final String ATTR_CONTEXT_URI =
	    "contexturi";

    /**
     * name of the element attribute containing the user id.
     */
    public static final String ATTR_UID = "uid";

    /**
     * name of the element attribute containing the user's displayable
     * name.
     */
    public static final String ATTR_DISPLAYNAME = "displayname";

    /**
     * name of the element attribute containing the user's domain
     */
    public static final String ATTR_DOMAIN = "domain";

    /**
     * name of the element attribute containing the user's location
     * within the data tree (DN).
     */
    public static final String ATTR_DN = "dn";
    
    /**
     * name of the element attribute containing the Integration Flag.
     */
    public static final String ATTR_INTEGRATION = "integration";
    
    /**
     * name of the login form entry element attribute containing form prefix.
     */
    public static final String ATTR_FORMENTRYPREFIX = "formentryprefix";

    /**
     * name of the login form entry element containing form name.
     */
    public static final String ATTR_FORMENTRYNAME = "formentryname";

    /**
     * name of the uiparams tabid attribute
     */
    public static final String ATTR_TABID = "tabid";

    /**
     * name of the uiparams mail.service.enabled attribute
     */
    public static final String ATTR_MAIL_ENABLED = "mailenabled";

    /**
     * name of the uiparams calendar.service.enabled attribute
     */
    public static final String ATTR_CALENDAR_ENABLED = "calendarenabled";
        
    /**
     * name of the top level mail.url attribute
     */
    public static final String ATTR_MAIL_URL = "mailurl";
}
