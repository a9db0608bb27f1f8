package com.meltatra.xslui.ui;

/**
 *  Constants for accessing session data.
 */
public interface SessionConstants 
{
    /**
     * UserSession object
     */
    public static final String USERSESSION = 
	    "com.meltatra.xslui.ui.usersession";

    /**
     * User ID
     */
    public static final String UID = "uid";

    /**
     * User displayable name
     */
    public static final String USER_NAME = "username";

    /**
     * User domain name
     */
    public static final String DOMAIN = "domainname";

    /**
     * User DN
     */
    public static final String USER_DN = "userdn";

    /**
     * User Domain DN
     */
    public static final String DOMAIN_DN = "domaindn";

    /**
     * User locale
     */
    public static final String LANG = "userlang";

    /**
     * Integration setting, on or off
     */
    public static final String INTEGRATION = "integration";

    /**
     * Mail service enabled setting
     */
    public static final String MAIL_SERVICE_ENABLED = "mail.service.enabled";

    /**
     * Calendar service enabled setting
     */
    public static final String CALENDAR_SERVICE_ENABLED = 
	"calendar.service.enabled";

    /**
     * User IP address
     */
    public static final String CLIENTIP = 
	    "com.meltatra.xslui.ui.clientIP";

    /**
     * Indicate fresh login(same session)
     */
    public static final String FRESHLOGIN = 
	    "com.meltatra.xslui.ui.freshlogin";

    /**
     * Next uri
     */
    public static final String GOTO_URI = "gotoUri";

}
