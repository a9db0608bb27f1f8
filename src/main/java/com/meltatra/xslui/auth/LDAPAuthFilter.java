package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

/**
 * This class extends the XSLAuthFilter to provide Authentication
 * against the Directory against any valid entry's userPassword
 * attribute. <br>
 * Parameters:
 * <dl>
 * <dt><i>(inherits parameters from XSLAuthFilter)</i></dt>
 *
 * <dt><code>ldapauth.ldaphost</code></dt>
 * <dd>Name of LDAP host</dd>
 * <dt><code>ldapauth.ldapport</code></dt>
 * <dd>LDAP Port</dd>
 * <dt><code>ldapauth.ldappoolmin</code></dt>
 * <dd>Minimum number of connections in connection pool</dd>
 * <dt><code>ldapauth.ldappoolmax</code></dt>
 * <dd>Maximum number of connections in connection pool</dd>
 * <dt><code>ldapauth.ldapbinddn</code></dt>
 * <dd>DN to which to bind to for the connections in the pool</dd>
 * <dt><code>ldapauth.ldapbindcred</code></dt>
 * <dd>Bindcred to use for the connections in the pool</dd>
 *
 * <dt><code>defaultdomain</code></dt>
 * <dd>domain to choose as default if none given at login</dd>
 *
 * </dl>
 */

public class LDAPAuthFilter extends XSLAuthFilter {

    /**
     * Filename of the property file for this module
     */
    public static final String CONFIG_FILENAME = "xslauth.properties";

    /**
     * Name of the property holding the default domain name
     */
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";

    public static final String LDAPAUTHCONFIGPREFIX= "ldapauth.";

    /**
     * Off by default. When on, the verified password is kept on the LDAPUserSession that is stored
     * in the HTTP session.
     */
    private static final String CONFIG_STOREPASSWORD =
        LDAPAUTHCONFIGPREFIX + "storepasswordinsession";

    /**
     * Name of the property holding the list of users
     * allowed to authenticate on behalf of others (proxyauth)
     */
    public static final String CONFIG_PROXYUSERS =
        LDAPAUTHCONFIGPREFIX + "admins";

    /**
     * Name of the property holding the request path of the authSDK
     */
    private static final String CONFIG_AUTHSDKPATH = "authsdkpath";

    /**
     * Name of the property which indicates whether
     * ip checking should take place.
     */
    private static final String CONFIG_IPSECURITY = "ipsecurity";

    /*
     * Current version of LDAP
     */
    public static final int LDAPVERSION = 3;


    /**
     * Initialization
     *
     * @param filterConfig initial parameters
     * @exception ServletException
     */
    public void init(FilterConfig filterConfig)
        throws ServletException {
        // The inherited file name is assigned before super.init() runs, so it is in place for the
        // parent's setup.
        _config_filename = CONFIG_FILENAME;
        super.init(filterConfig);
        PropertyReader propertyReader = super.getPropertyReader();


        // read default settings
        _defaultDomain = propertyReader.getStringProperty(
            CONFIG_DEFAULTDOMAIN, "meltatra.com");
        // Entries are later compared, trimmed and case-insensitively, against the authenticated
        // "uid@domain".
        _proxyUsers =
            propertyReader.getStringArrayProperty(CONFIG_PROXYUSERS, "");
	_authSDKPath = propertyReader.getStringProperty(
	    CONFIG_AUTHSDKPATH,"/authSDK");
	_ipSecurity =
	    propertyReader.getBooleanProperty(CONFIG_IPSECURITY,"false");
        _storePassword =
            propertyReader.getBooleanProperty(CONFIG_STOREPASSWORD, "false");

        // A pool failure aborts init with ServletException, so the container does not put the
        // filter into service.
        try {
            _ldapPool = com.meltatra.xslui.tools.LDAPConfigReader.getLDAPPool(
                propertyReader, LDAPAUTHCONFIGPREFIX);
        } catch (LDAPException le) {
            throw new ServletException("LDAPAuthFilter: Cant get LDAP pool: " +
                le.getMessage());
        }

        // get user session information
        _userFactory = new LDAPUserSessionFactory();
        // The session factory is initialised from the same config file this filter just read.
        boolean init = _userFactory.init(propertyReader.getConfigFile());
        if (!init) {
            throw new ServletException("LDAPAuthFilter: Cant init LDAPUserSessionFactory");
        }

    }

    /**
     * Parent class depends on this implementation to check if client is
     * Authenticated.
     */
    public void doFilter(ServletRequest req, ServletResponse response,
        FilterChain chain)
        throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        // Creates the session if needed, since all login state is kept in its attributes.
        HttpSession session = request.getSession(true);
        // check if valid usersession object already exists
        UserSession userSession = (UserSession)session.getAttribute(
                "com.meltatra.xslui.ui.usersession");

        // A stored UserSession means an earlier request completed login, so only the IP check, the
        // chain and optional invalidation run.
        if (userSession != null) {
	    // The check result is only recorded as "validClientIP". The request is passed on either
	    // way.
	    if (_ipSecurity) {
		String clientIP = (String)session.getAttribute("com.meltatra.xslui.ui.clientIP");
		// compare with the address the request really comes from
		String requestClientIP = request.getRemoteAddr();
		if (clientIP.equals(requestClientIP)) {
		    req.setAttribute("validClientIP", "true");
		} else {
		    req.setAttribute("validClientIP", "false");
		}
	    }
            chain.doFilter(req, response);
            // Invalidated after the chain, so downstream code still sees the session during this
            // request.
            if (invalidateSession(request)) {
                session.invalidate();
            }
            return;
        }

        String uid = null;
        String domain = null;

        // Take the username and domainname from the session if it exists,
        // if the username exists

        uid = (String)session.getAttribute("uid");
        domain = (String)session.getAttribute("domainname");

        // if the domainname doesnt exist, set it to the default domain.
        if (domain == null || domain.length() <= 0) {
            // The default is written to the session, but the local domain stays null. That keeps
            // the no-password shortcut below from being taken on this request.
            session.setAttribute(
                "domainname", _defaultDomain);
        }

        // boolean indicating whether user needs to be authenticated
        boolean needAuth = true;

        // uid and domainname in the session without a UserSession object rebuild the object
        // without a password check. Both values must be non-empty.
        if (uid != null && uid.length() > 0 &&
            domain != null && domain.length() > 0) {

            // Since we already have a session ID and a username,
            // skip authentication.
            needAuth = false;
            Logging.trace(Logging.AUTH,
                "LDAPAuthFilter: user already authenticated: " +
                uid + "@" + domain);
        } else {
            // must authenticate the user before creating a session
            String login = getUserFromRequest(request);
            // With no login in the request, it continues without a user session.
            if (login == null) {
                chain.doFilter(req, response);
                return;
            }

            // check if user@domain
            int sep = login.lastIndexOf("@");
            if (sep != -1)  {
                uid = login.substring(0, sep);
                domain = login.substring(sep + 1);
            } else {
                // uses default domain
                uid = login;
                domain = _defaultDomain;
            }
        }

        Logging.trace(Logging.AUTH,
            "LDAPAuthFilter: login from " + uid);

        // Null means the user could not be resolved, and the request continues unauthenticated.
        userSession = _userFactory.newUserSession(uid, domain);
        if (userSession == null) {
            Logging.trace(Logging.AUTH,
                "couldnt create user " + uid +
                "(domain " + domain + ")");
            chain.doFilter(req, response);
            return;
        }

        if (needAuth) {
            // get the user's DN
            String userDN = userSession.getDN();

            Logging.trace(Logging.AUTH,
                "LDAPAuthFilter: Authenticating " + userDN);

            // get the password from the request
            String userPassword = getPasswordFromRequest(request);

            // Empty passwords are refused before binding. An LDAP simple bind with a DN and an
            // empty password is an unauthenticated bind and can succeed.
            if (userPassword == null || userPassword.equals("")) {
                Logging.trace(Logging.AUTH,
                    "no password provided for " + userDN);
                chain.doFilter(req, response);
                return;
            }

            LDAPConnection lc = null;
            try {
            	lc = _ldapPool.getConnection();
            	// A null result means the pool handed out no connection.
            	if (lc == null) {
            		Logging.error(Logging.AUTH,
            				"couldnt log in DN=" + userDN +
            				" : couldn't get conn from the pool");
            		chain.doFilter(req, response);
            		return;
            	}
            	// Binding as the user's DN with the supplied password is the credential check. Any
            	// rejection arrives as LDAPException.
            	lc.authenticate(LDAPVERSION, userDN, userPassword);
            } catch (LDAPException le) {
                Logging.trace(Logging.AUTH,
                    "couldnt log in DN=" + userDN + " : " +
                    le.errorCodeToString() + " : " +
                    le.getLDAPErrorMessage() + " : " +
                    le.getLDAPResultCode());
                // The connection goes back to the pool on failure as well as on success.
                _ldapPool.close(lc);
                chain.doFilter(req, response);
                return;
            }
            // close this connection
            _ldapPool.close(lc);

            // Get the User Session for the authenticated user.
            String proxyauth = request.getParameter("proxyauth");
            String fullUserId = uid + "@" + domain;
            boolean isProxy = false;
            // On the authSDK path the client address comes from the "clientIP" parameter instead
            // of the socket, and it may be null.
            String clientIP = request.getRemoteAddr();
	    if (request.getRequestURI().equals(_authSDKPath)) { 
                clientIP = request.getParameter("clientIP");
            }
            // Proxy login is allowed only if the authenticated uid@domain is in the configured
            // admins list.
            if (_proxyUsers != null && proxyauth != null) {
                for (int proxyCount = 0;
                     proxyCount < _proxyUsers.length; proxyCount++) {
                    if (fullUserId.trim().equalsIgnoreCase(
                        _proxyUsers[proxyCount].trim()
                    )) {
                        isProxy = true;
                        break;
                    }
                }
            }

            // A listed proxy user who sends a non-empty proxyauth gets a session for the named
            // user. Only the proxying user's password was checked.
            if (proxyauth != null &&
                proxyauth.length() != 0 &&
                isProxy) {
                userSession = null;
                int sep1 = proxyauth.lastIndexOf("@");
                if (sep1 != -1)  {
                    uid = proxyauth.substring(0, sep1);
                    domain = proxyauth.substring(sep1 + 1);
                } else {
                    // use default domain
                    uid = proxyauth;
                    domain = _defaultDomain;
                }

                userSession = _userFactory.newUserSession(uid, domain);

                // clientIP can be null only on the authSDK path when the parameter is missing. A
                // proxy login is refused in that case.
                if (userSession == null || clientIP == null) {
                    userSession = null;
                    Logging.trace(Logging.AUTH,
                        "couldnt create user [ for proxyauth ] " + uid +
                        "(domain " + domain +
                        ")");
                    chain.doFilter(req, response);
                    return;
                }
            }

	    // Save the source IP address
	    if (_ipSecurity) {
            	// Falls back to the socket address when no clientIP parameter was given.
            	session.setAttribute("com.meltatra.xslui.ui.clientIP",
                    clientIP != null ? clientIP : request.getRemoteAddr());
		req.setAttribute("validClientIP", "true");
	    }
            // Save the user id and domain to the session
            session.setAttribute("uid", uid);
            session.setAttribute("domainname", domain);
            // On a proxy login the password belongs to the proxying user, so it is stored only for
            // direct logins.
            if (!isProxy && _storePassword && 
                (userSession instanceof LDAPUserSession)) {
                LDAPUserSession ldapUserSession = (LDAPUserSession)userSession;
                ldapUserSession.setPassword(userPassword);
            }
            Logging.trace(Logging.AUTH,
                "LDAPAuthFilter: user " + uid + "@" + domain +
                " authenticated");
        }

        // set the language preference info in the session
        String lang = userSession.getPreferredLanguage();
        session.setAttribute("userlang", lang);

        // Storing the object makes later requests take the early path at the top of doFilter.
        session.setAttribute("com.meltatra.xslui.ui.usersession",
            userSession);

        Logging.trace(Logging.AUTH,
            "LDAPAuthFilter: user " + uid + "@" + domain +
                " session created");

        chain.doFilter(req, response);

        // The inherited invalidateSession decides per request whether the session ends after
        // processing.
        if (invalidateSession(request)) {
            session.invalidate();
        }
    }

    public void destroy() {
        // nothing to do
    }

    private UserSessionFactory _userFactory = null;
    private String _defaultDomain = null;
    private LDAPPool _ldapPool = null;
    private String[] _proxyUsers = null;
    private String _authSDKPath = null;
    private boolean _ipSecurity = false;
    private boolean _storePassword = false;
}
