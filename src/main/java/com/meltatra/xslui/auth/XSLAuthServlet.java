package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.XSLServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Extend XSLServlet to provide user authentication
 *	(possibly session restoration and such)
 * if the session is not properly authenticated
 * 	it can either stand pat or
 *  reformulate the xmlUrl
 *
 */
public class XSLAuthServlet extends XSLServlet {

    public static final String CONFIG_FILENAME = "xslauth.properties";

    public static final String CONFIG_USERSESSION_PREFIX = "usersession";

    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";

    /**
     * Assigned before super.init(config) so the parent initialisation runs with this servlet's
     * file name.
     */
    public void init( ServletConfig config ) throws ServletException {
	_config_filename = CONFIG_FILENAME;
	super.init(config);

	PropertyReader propertyReader = super.getPropertyReader();
	// Every login uses this single domain, which is "domain.example" when defaultdomain is not
	// set.
	_defaultDomain =
	    propertyReader.getStringProperty(CONFIG_DEFAULTDOMAIN,
						 "domain.example");

	// A failure is only logged. _userFactory then stays null, and doGet never builds a
	// UserSession.
	try {
	    _userFactory =
		(UserSessionFactory) propertyReader.getObjectProperty(CONFIG_USERSESSION_PREFIX,true);
	} catch (Exception ex) {
	    Logging.error(Logging.XSLT,
			  "Exception thrown while creating UserFactory");
	    Logging.errorPrintStackTrace(ex);
	}
    }

    /**
     * Does nothing for a session that already holds a UserSession. Any failed step simply returns
     * and writes no response.
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                // Get the session object
                HttpSession session = request.getSession(true);

                UserSession userSession =
                        (UserSession)
                        session.getAttribute("com.meltatra.xslui.ui.usersession");

                if (userSession != null) {
                        // session is already authenticated
                        return;
                }

		session.setAttribute("domainname", _defaultDomain);

                log("brand new session");

		// Check username and password, and give up
		// if that fails.
                String uid = request.getParameter("login");
		if (uid == null) {
			return;
		}
		Logging.trace( Logging.SERVLET,
				"login from " + uid );
		// the anonymous user skips the password check
		if (!uid.equals("anonymous")) {
			// ok, we have to be someone real, check the password
			String passwd = request.getParameter("password");
			if (passwd == null || !passwd.equals("PASSWORD_PLACEHOLDER")) {
				return;
			}
		}

                userSession = _userFactory == null ? null
                        : _userFactory.newUserSession(uid, _defaultDomain);

                if ( userSession == null ) {
			Logging.trace( Logging.SERVLET,
                                        "couldnt create user "+uid+"(domain " + _defaultDomain +")");
                        return;
                }

                String lang = userSession.getPreferredLanguage();

                session.setAttribute("userlang", lang);
                // This attribute is what the check at the top of doGet treats as an authenticated
                // session on later requests.
                session.setAttribute("com.meltatra.xslui.ui.usersession",
                                userSession);
	}


        private UserSessionFactory _userFactory = null;
	private String _defaultDomain = null;

}
