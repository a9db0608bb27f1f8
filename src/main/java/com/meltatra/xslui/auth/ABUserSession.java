package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.ui.SessionObjectFactory;
import com.meltatra.xslui.ui.XSLUIEngineServlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * UserSession backed by the attributes of an HttpSession.
 */
public class ABUserSession implements UserSession {

	/**
	 * Wraps the given HttpSession. Every getter reads the session attributes at call time, so
	 * values written later with setAttribute are seen.
	 */
	public ABUserSession(HttpSession session) {
		_session = session;
	}

	/**
	 * @see com.meltatra.xslui.auth.UserSession#getUserId()
	 */
	public String getUserId() {
		return getUserAttrib(UID);
	}

    /**
     *
     * @return the user's DN
     *   (uses the attribute "userdn" from the session object)
     */
	public String getUserDN() {
			return getUserAttrib(USERDN);
    }
	
	/**
	 * @see com.meltatra.xslui.auth.UserSession#getDomain()
	 */
	public String getDomain() {
		// Reads the "domainname" attribute that LDAPAuthFilter writes at login. It is null until
		// something stores it.
		return (String)_session.getAttribute("domainname");
	}

	/**
	 * @see com.meltatra.xslui.auth.UserSession#getPreferredLanguage()
	 */
	public String getPreferredLanguage() {
		// Falls back to "en" only when "userlang" is absent. An empty string stored there is
		// returned unchanged.
		String lang = getUserAttrib(USER_LANG);
		if (lang == null) {
			lang = DEFAULTLANGUAGE;
		}
		return lang;
	}

    /**
     *
     * @return the domain DN stored in the session
     */
	public String getDN() {
			return (String)_session.getAttribute("domaindn");
    }
	
	/**
	 * @see com.meltatra.xslui.auth.UserSession#getUserAttrib(java.lang.String)
	 */
	public String getUserAttrib(String attribName) {
		// Returns null for a null name instead of passing it to getAttribute.
		if (attribName == null) {
			return null;
		}
		// Throws ClassCastException if the attribute holds something other than a String.
		return (String)_session.getAttribute(attribName);
	}

    /**
     *
     * @param password
     *   Sets the user's password for this UserSession
     */
    public void setPassword(String password) {
        _password = password;
    }

    /**
     * @return the password.
     * @see com.meltatra.xslui.auth.UserSession#getPassword()
     */
    public String getPassword() {
        return _password;
    }

    /**
     * The factory is cached in a static field shared by every instance. Once it is non-null, the
     * servlet's table is not read again.
     */
    private SessionObjectFactory getSessionObjFactory() {
		if (_sessionFactory != null) {
			return _sessionFactory;
		}
		
		Hashtable sessionObjTable = XSLUIEngineServlet.getSessionObjectTable();
		if (sessionObjTable != null) {
			String sessionID;
			for (Enumeration enumeration = sessionObjTable.keys();
				 enumeration.hasMoreElements(); ) {
				sessionID = (String)enumeration.nextElement();
				_sessionFactory = (SessionObjectFactory)
					sessionObjTable.get(sessionID);
			}
		}
		return _sessionFactory;
    }
    
    /**
     * 
     * @param session
     * @return a new ABUserSession for the given HttpSession
     */
    public static ABUserSession createUserSession(HttpSession session) {
        ABUserSessionFactory userFactory = new ABUserSessionFactory();
		ABUserSession userSession = null;
		if (userFactory != null) {
   	        userSession =
	            (ABUserSession)userFactory.newUserSession(session);
		}
		Logging.trace(Logging.PSTORE, "Got UserSession");
		
		// Returns the instance built by ABUserSessionFactory, which wraps the given session.
		return userSession;
    }
    

    // public static final fields

    /**
     * Constant strings containing the session attributes from which this
     * class will get UserSession information
     */
    public static final String UID = "uid";
    public static final String USERDN = "userdn";
    public static final String USER_LANG = "userlang";
    public static final String DEFAULTLANGUAGE = "en";
    public static final String PSROOT_ATTR_NAME = "psRoot";
    
    // private fields
    private HttpSession _session = null;
    private Domain _domain = null;
	private String _password = null;
    private static SessionObjectFactory _sessionFactory = null;

}
