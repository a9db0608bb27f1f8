package com.meltatra.xslui.ui;

import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.tools.LDAPConfigReader;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * This is the XSLUI servlet that a html/JSP file can call. It will instantiates
 * an object for session management and an object for invoking XSL processing.
 */
public class XSLUIEngineServlet extends XSLServlet {

    public static final String CONFIG_FILENAME = "uwcconfig.properties";

	public static final String CONFIG_LOGINPAGETEMPLATE = "loginpagetemplate";

	public static final String CONFIG_UWCLOGINPATH = "uwcloginpath";	

	public static final String CONFIG_MAIL_HOST = "webmail.host";

	public static final String CONFIG_MAIL_PORT = "webmail.port";

	public static final String CONFIG_SSL_ENABLED = "uwcauth.ssl.enabled";

	public static final String CONFIG_SESSIONOBJ_PREFIX =
        "sessionobjfactory.";

	public static final String CONFIG_SESSIONID_SUFFIX =
        ".sessionid";

    private static final String ERROR_TEMPLATE = "error.xml";
    
    private XSLUIEngine _xslUIHandler = null;
    private static Hashtable _sessionObjTable = null;
    private String _loginPage;
    private String _uwcloginPath;
    private static String _mailURL;

	/**
	 * Reads uwcconfig.properties through the superclass, builds the XSL engine, registers the
	 * session object factories and derives the mail URL. A failure while creating the engine or
	 * any factory throws ServletException, so the servlet is not put into service.
	 */
	public void init(ServletConfig config) throws ServletException {

        // Must be assigned before super.init(config), because that call reads the property file
        // named here.
        _config_filename = CONFIG_FILENAME;

        // call super's init, so that the property file is read
		super.init(config);
		PropertyReader propertyReader = super.getPropertyReader();
        if (propertyReader == null) {
            throw new ServletException("Couldn't get config from " + CONFIG_FILENAME);
        }

        try {
            // the XSLUI Engine does everything - parse the XML/XSL/Dictionaries,
            // fill in templates, and return the string
            _xslUIHandler = new XSLUIEngine(propertyReader.getConfigPath(), Logging.getLogHandler());
        }

        // this should not happen
        catch (Exception ioe) {
            Logging.error(Logging.XSLT,
                          "Couldn't create XSLUIEngine: " + ioe + ioe.getMessage());
            throw new ServletException("Couldn't create XSLUIEngine: " + ioe +
                                       ioe.getMessage());
        }

        // get the module-specific handlers. These will be pushed on the current
		// session
		_sessionObjTable = new Hashtable();
		// Each returned name is prefixed again to form the factory key, and its session ID is read
		// from key + ".sessionid". For a name "mail" these are "sessionobjfactory.mail" and
		// "sessionobjfactory.mail.sessionid".
		Enumeration keyProperty =
			propertyReader.getKeyProperty(CONFIG_SESSIONOBJ_PREFIX, ".class");

		// need to initialize the session objects early on
		// they will be only created after the first successful login
		if (keyProperty != null) {
			while (keyProperty.hasMoreElements()) {
                String key = CONFIG_SESSIONOBJ_PREFIX +
                    (String) keyProperty.nextElement();

				String sessionID = propertyReader.getStringProperty(
                    key + CONFIG_SESSIONID_SUFFIX, null);

				Object factory = null;

				try {
					// An exception from any single factory aborts init for the whole servlet.
					factory = propertyReader.getObjectProperty(key, true);
                } 
                catch (Exception ex) {
                    Logging.error(Logging.XSLT,
                                  "Exception thrown while creating Factory for: " +
                                  key);
                    Logging.errorPrintStackTrace(ex);
					throw new ServletException("Exception thrown while creating Factory for: " + key);
				}
				// A key without a session ID is only logged and skipped. A key with a session ID
				// but a null factory fails init. The session ID becomes the HttpSession attribute
				// name used in doGet.
				if ((sessionID != null) && (sessionID.length() > 0)) {
					if (factory != null)
						_sessionObjTable.put(sessionID, factory);
                    else {
                        Logging.error(Logging.XSLT,
                                      "Couldn't create Factory for: " + key);
                        throw new ServletException("error while creating Factory for: " + key);
                    }
                }
                else
                    Logging.error(Logging.XSLT,
                                  "No sessionid for: " + key);
            }
        }
        else
            Logging.error(Logging.XSLT,
                          "No sessionObject defined");

        _loginPage = propertyReader.getStringProperty(CONFIG_LOGINPAGETEMPLATE,
                                                      "login.xml");
        _uwcloginPath = propertyReader.getStringProperty(CONFIG_UWCLOGINPATH,
        												"/base/UWCMain"); 
        // need to find out mail host and port
        String mailHost = propertyReader.getStringProperty(CONFIG_MAIL_HOST, null);
        String mailPort = propertyReader.getStringProperty(CONFIG_MAIL_PORT, null);
		// The SSL flag comes from a servlet context attribute, not from the property file. Only a
		// case-insensitive "true" selects https.
		String sProtocol = (String) config.getServletContext().getAttribute(CONFIG_SSL_ENABLED);
		Logging.trace(Logging.XSLT,"SSL -> " + sProtocol);
		String protocolString = "http";
		if (sProtocol != null && sProtocol.equalsIgnoreCase("true")) {
			protocolString = "https";
		}

        if (mailHost != null)
            _mailURL = protocolString + "://" + mailHost;

        if (mailHost != null && mailPort != null)
            _mailURL += ":" + mailPort;

    }

    /**
	 * The Servlet container calls this method after receiving a HTTP Get.
	 * Requests without a valid user session are sent to the login page,
	 * otherwise the session objects are created and the request is processed.
	 * 
	 * @param request
	 *            the incoming Servlet request.
	 * @param response
	 *            the outgoing Servlet response.
	 * @exception ServletException
	 *                if there was an error processing the request.
	 * @exception IOException
	 *                if there was an error processing the request.
	 */
	public void doGet(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException {

		HttpSession session = null;
		String xmlTemplate = null;
        boolean freshLogin = false;
        boolean doLogin = false;

		// Passing false means no session is created here, so a first request without one is sent
		// to login.
		session = request.getSession(false);
		UserSession userSession=null;
        String integration = null;
        boolean gotError = false;
		if (session != null) {
			userSession = (UserSession) session.getAttribute("com.meltatra.xslui.ui.usersession");
			integration = (String) session.getAttribute("integration");
		}
		// This is a request attribute set before this servlet runs. Only the exact value "false"
		// forces a new login; null or any other value passes.
		String validClientIP = (String) request.getAttribute("validClientIP");
		
    	String uri = request.getRequestURI();
		if (session == null || userSession == null) {
			doLogin = true;
			Logging.trace(Logging.XSLT,"<--- Usersession not created yet ---->");
		} else if (validClientIP != null && (validClientIP.equals("false"))) {
		    doLogin = true;
		    Logging.error(Logging.XSLT,"<--- Client IP conflict --->");
		}
        if (doLogin) {
        	// An "integration" value stored in the session takes precedence over the request
        	// attribute.
        	if (integration == null) {
        		integration = (String) request.getAttribute("integration");
			}
			// Integrated login is forwarded to the configured login path with gotoUri set to the
			// original request URI, so the login can return there. The URI is appended as is.
			if (integration != null) {
				StringBuffer uwcUri = new StringBuffer(_uwcloginPath);		
				uwcUri.append("?");
				uwcUri.append("gotoUri");	
				uwcUri.append("=");
				uwcUri.append(uri);
				Logging.trace(Logging.XSLT,"Forwarding to -> " + new String( uwcUri));
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(new String(uwcUri));
				dispatcher.forward(request, response);								
				return;
			} else if (! uri.endsWith("xsl")) {
                xmlTemplate = _loginPage;
             }
		} else {
            // Session objects are created lazily, once per session and per registered ID. Only IDs
            // missing from the session are built, so freshLogin is true just for the request that
            // created them.
            Enumeration enumeration = _sessionObjTable.keys();
            while (enumeration.hasMoreElements()) {
                String sessionID = (String) enumeration.nextElement();
                Object sessionObj = session.getAttribute(sessionID);
                if (sessionObj == null) {
                    SessionObjectFactory sessionObjFactory =
                        (SessionObjectFactory) _sessionObjTable.get(sessionID);
                    String domain = (String) session.getAttribute("domainname");
                    sessionObj =
                        sessionObjFactory.newSessionObject(userSession,domain);
                    if (sessionObj != null)
                        session.setAttribute(sessionID, sessionObj);
                    else {
                        Logging.error(Logging.XSLT,
                                      "Can't create SessionObject: "+
                                      sessionID + " for user " +
                                      userSession.getUserId());
                        // A failed object switches the response to the error template. The loop
                        // still goes on with the remaining IDs.
                        xmlTemplate=ERROR_TEMPLATE;
                    }
                freshLogin = true;
                }
            }
        }

        if (!gotError) {
            // The flag is rewritten on every request, so it reads "true" only on the request that
            // built session objects.
            if (freshLogin)
                session.setAttribute("com.meltatra.xslui.ui.freshlogin", "true");
            else if (session != null)
                session.setAttribute("com.meltatra.xslui.ui.freshlogin", "false");

			/* Added to support JSP files. */
			if(uri.endsWith("jsp")) {
				// The URI must contain a second '/'. Otherwise indexOf returns -1 and substring
				// throws. Example: "/mail/page.jsp" gives secondSlash 5 and the forward target
				// "/mailjsp/page.jsp".
				int secondSlash = uri.indexOf("/",1);
				// JSP requests are forwarded to the first path segment with "jsp" appended
				String newUri = uri.substring(0,secondSlash);
				newUri = newUri.concat("jsp");
				//the uri after the second / is used to derive the location
				newUri = newUri.concat(uri.substring(secondSlash));
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(newUri);
				dispatcher.forward(request, response );
			} else 
				_xslUIHandler.process(request, response, xmlTemplate);
        }
    }

    /**
     * Releases the LDAP pool of the address book.
     */
    public void destroy() {
        Logging.trace(Logging.XSLT, "Destroying LDAPPool for Address Book");
        // Releases the address book pool through a static call when the container takes the
        // servlet out of service.
        LDAPConfigReader.destroyPool();
    }
    
    /**
     * Static and shared by all instances. It holds whatever the last init derived, and null if no
     * mail host was configured.
     */
    public  static String getMailURL() {
        return _mailURL;
    }
    
    /**
     * Keys are HttpSession attribute names and values are the factory objects. The table is
     * rebuilt by each init.
     */
    public static Hashtable getSessionObjectTable() {
        return _sessionObjTable;
    }

}
