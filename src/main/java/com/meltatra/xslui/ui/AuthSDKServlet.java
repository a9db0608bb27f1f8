/*
 * Servlet that, after a user session exists, attaches extra per-session objects and then either
 * logs out or redirects. init reads the deployed path and builds a table from session attribute
 * names to factory objects described by sessionobjfactory.* properties. Each GET requires a
 * UserSession already stored in the HTTP session and rejects requests marked with a conflicting
 * client IP. It creates any missing session objects through their factories, then invalidates the
 * session when the query mentions logout or otherwise answers with a redirect to search.xml
 * carrying the session id.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Extend XSLServlet to provide user authentication
 *  (possibly session restoration and such)
 * if the session is not properly authenticated
 *  it can either stand pat or
 *  reformulate the xmlUrl
 */
public class AuthSDKServlet extends XSLServlet {

    public static final String CONFIG_FILENAME = "xslui.properties";

    public static final String CONFIG_LOGINPAGETEMPLATE =
	"loginpagetemplate.";

    public static final String CONFIG_SESSIONOBJ_PREFIX = "sessionobjfactory.";

    public static final String CONFIG_SESSIONID_SUFFIX = ".sessionid";

    public static final String CONFIG_DEPLOYED_PATH = "deployedpath";

    public void init( ServletConfig config ) throws ServletException {
	// Assigned before super.init so the value is already in place when the base init runs.
	_config_filename = CONFIG_FILENAME;
	super.init(config);

	PropertyReader propertyReader = super.getPropertyReader();
	if (propertyReader == null) {
	    throw new ServletException("Couldn't " +
				       "get config from "
				       + CONFIG_FILENAME);
	}

	deployedPath = propertyReader.getStringProperty(CONFIG_DEPLOYED_PATH ,
						   "/abs");

	_sessionObjTable = new Hashtable();

	// For an element "cart" the key becomes "sessionobjfactory.cart" and its attribute name is
	// read from "sessionobjfactory.cart.sessionid".
	Enumeration keyProperty =
	    propertyReader.getKeyProperty(CONFIG_SESSIONOBJ_PREFIX,
						   ".class");
	String key, sessionID;
	Object factory = null;

	if (keyProperty != null) { 
	    while ( keyProperty.hasMoreElements() ) {
		key = CONFIG_SESSIONOBJ_PREFIX+
		    (String) keyProperty.nextElement();

		sessionID = propertyReader.getStringProperty(key + CONFIG_SESSIONID_SUFFIX,
							     null);

		factory = null;

		try {
		    factory =
			propertyReader.getObjectProperty(key,true);
		} catch (Exception ex) {
		    Logging.error(Logging.AUTH,
				  "Exception thrown while creating Factory for: "
				  + key);
		    Logging.errorPrintStackTrace(ex);
		    // A factory that throws while being built aborts the whole servlet init.
		    throw new ServletException("Exception thrown while creating Factory for: "
					       + key);
		}

		// The inner else belongs to the factory test: a missing session id only logs and skips the
		// entry, while a null factory for a named id fails init.
		if (sessionID != null && sessionID.length() > 0)
		    if (factory != null)
			_sessionObjTable.put(sessionID, factory);
		    else {
			Logging.error(Logging.AUTH,
				      "Couldn't create Factory for: "
				      + key);
			throw new ServletException("error while creating Factory for: "
						   + key);
		    }
		else {
		    Logging.error(Logging.AUTH,
				  "No sessionid for: "
				  + key);
		}
	    }
	} else {
	    // With no factories configured, doGet creates no session objects but still redirects or
	    // logs out.
	    Logging.error(Logging.AUTH,
			  "No sessionObject defined");
	}

    }

    public void doGet (HttpServletRequest request, HttpServletResponse
		       response) throws ServletException, IOException {

	HttpSession session = request.getSession(true);

	UserSession userSession =
	    (UserSession)
	    session.getAttribute("com.meltatra.xslui.ui.usersession");

	// Only the exact string "false" blocks the request; an absent attribute lets it through.
	String validClientIP = (String)request.getAttribute("validClientIP");

	if (userSession == null) {
	    Logging.error(Logging.AUTH, "No usersession");
	    // Both early returns leave the response empty.
	    return;
	}

	if (validClientIP != null && validClientIP.equals("false")) {
		Logging.error(Logging.AUTH, "Client IP Conflict");
		return;
	}

	Enumeration keys = _sessionObjTable.keys();
	String sessionID;
	SessionObjectFactory sessionObjFactory ;

	// Objects already in the session are kept; one whose factory returns null stays unset and is
	// tried again on the next request.
	while ( keys.hasMoreElements() ) {
	    sessionID = (String) keys.nextElement();
	    Object sessionObj =
		session.getAttribute(sessionID);
	    if (sessionObj == null) {

		sessionObjFactory =
		    (SessionObjectFactory) _sessionObjTable.get(sessionID);

		sessionObj =
		    sessionObjFactory.newSessionObject(userSession,
							   userSession.getDomain());
		if (sessionObj == null) {
		    Logging.error(Logging.AUTH,
				  "Can't create SessionObject: "
				  + sessionID
				  + " for user "
				  + userSession.getUserId());
		} else {
		    session.setAttribute(sessionID, sessionObj);
		}
	    }
	}

	String queryString = request.getQueryString();

	// Any query containing the substring, such as "action=logout", takes this branch.
	if (queryString != null && queryString.indexOf("logout") != -1) {

	    // logout
	    if (queryString.indexOf("logout") != -1)
	    {
		// The session made by getSession(true) above still exists here, so getSession(false)
		// returns it.
		request.getSession(false).invalidate();
	    }

	} else {

	    // login
	    PrintWriter out = null;
	    String locationString = null;

	    response.setContentType("text/plain");

	    // look to see if this thing should be doing url rewriting
	    String encodedURL = response.encodeURL("/");

	    // Dropping the leading slash leaves only the rewrite suffix: "/;jsessionid=X" becomes
	    // ";jsessionid=X", while plain "/" becomes empty and the id is appended below.
	    encodedURL = encodedURL.substring(1);

	    if (encodedURL == null || encodedURL.equals("")) {
		encodedURL = ";jsessionid=" + request.getSession(false).getId();
	    }

	    locationString = 
		request.getScheme() + "://" + request.getServerName()
		+	    ":";
	    locationString += new Integer(request.getServerPort()).toString()
		+ deployedPath 
		+ "/search.xml";
	    locationString += encodedURL;

	    out = response.getWriter();
	    // A 302 status with the Location header, and an empty text/plain body.
	    response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	    response.setHeader("Location", locationString );

	    out.close();
	}
    }

    /**
     * Maps a session attribute name to its factory; filled only by init and read by doGet.
     */
    private Hashtable _sessionObjTable = null;
    private String deployedPath = null;
}
