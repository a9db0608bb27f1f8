/*
 * Base servlet filter that finds a configuration directory, loads the properties file named by
 * _config_filename, and sets up logging from it during init. Its static helpers read credentials
 * from an HTTP Basic Authorization header, falling back to the user and password request
 * parameters, and detect a logout request.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;
import com.meltatra.xslui.ui.Logging;

import java.io.File;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class XSLAuthFilter implements Filter {

    /**
     * Resolved inside the configuration directory that init selects; subclasses can replace it
     * before init runs.
     */
    protected String _config_filename = "xsl.properties";

    // properties
    public static final String CONFIG_LOGFILE = "log.file";
    public static final String CONFIG_LOGLEVEL = "log.level";
    public static final String CONFIG_LOGCOMPONENTS = "log.components";
    public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String LOGOUT = "logout";
    private PropertyReader _propertyReader;

    public void init(FilterConfig config) throws ServletException {

	String configPathRoot = config.getInitParameter("configPath");
	ServletContext ctx = config.getServletContext();

	if (configPathRoot == null) {
	    // getRealPath returns null when the web application is not unpacked on disk.
	    configPathRoot = ctx.getRealPath("/");
	    // no real path available: fall back to the current directory
	    if (configPathRoot == null) {
		configPathRoot = "./";
	    }
	}

	// For a root of /srv/app, /srv/app/local-conf/config is tried first and
	// /srv/app/WEB-INF/config second.
	File configPath = new File(new File(configPathRoot, "local-conf"), "config");
	if (! configPath.isDirectory()) {
	    configPath = new File(configPathRoot, "WEB-INF/config");
	    if (! configPath.isDirectory()) {
		// The message names the last directory tried, the WEB-INF one.
		throw new ServletException("XSLAuthFilter: can't open "
					   + "configuration dir "
					   + configPath.toString());
	    }
	}

	try {
	    _propertyReader = new PropertyReader(configPath,
						 _config_filename);
	} catch (Exception ex) {
	    throw new ServletException("XSLAuthFilter: can't open "
				       + "configuration file "
				       + _config_filename + " in "
				       + configPath.toString()
				       + " : " + ex.getMessage());
	}
	// An empty log.file value means no file and selects the servlet-context log below.
	String sFile = _propertyReader.getStringProperty(CONFIG_LOGFILE,"");
	int logLevel = _propertyReader.getIntProperty(CONFIG_LOGLEVEL,
						      Logging.STATE_ERROR);
	int logComponents = _propertyReader.getIntProperty(CONFIG_LOGCOMPONENTS,
							   Logging.XSLT);

	Logging logHandler = null;

	if (sFile.length() > 0) {
	    File logFile = new File(sFile);
	    logHandler = new Logging(logFile);
	} else {
	    logHandler = new Logging(ctx);
	}

	// Level and components are applied through static setters, not through the handler built
	// above.
	Logging.setState( logLevel );
	Logging.setPackage( logComponents );
    }

    public PropertyReader getPropertyReader() {
	return _propertyReader;
    }


    public static String getUserFromRequest(HttpServletRequest request) {
	String user = null;
	String b64Auth = request.getHeader("Authorization");
	// The scheme match ignores case, so "basic " also passes; the 6 is the length of "Basic ".
	if (b64Auth != null && b64Auth.regionMatches(true, 0, "Basic ", 0, 6)) {
	    b64Auth = b64Auth.substring(6).trim();
	    String auth = StringUtils.b64Decode(b64Auth);
	    int index = auth.indexOf(":");
	    // The name stops at the first colon; "jo:pw" gives "jo", while a leading colon or no colon
	    // falls back to the user parameter.
	    if (index > 0) {
		user = auth.substring(0, index);
	    }
	}
	if (user == null) {
	    user = request.getParameter(USER);
	}
	return user;
    }

    public static String getPasswordFromRequest(HttpServletRequest request)
    {
	String pass = null;
	String b64Auth = request.getHeader("Authorization");
	if (b64Auth != null && b64Auth.regionMatches(true, 0, "Basic ", 0, 6)) {
	    b64Auth = b64Auth.substring(6).trim();
	    String auth = StringUtils.b64Decode(b64Auth);
	    int index = auth.indexOf(":");
	    if (index > 0) {
		// Everything after the first colon is the password, so "jo:a:b" yields "a:b".
		pass = auth.substring(index+1);
	    }
	}
	if (pass == null) {
	    pass = request.getParameter(PASSWORD);
	}
	return pass;
    }

    public static boolean invalidateSession(HttpServletRequest request)
    {
	String logout = request.getParameter(LOGOUT);
	// a servlet down the chain may have ended the session already
	if (logout != null && request.getSession(false) != null) {
	    return true;
	}
	return false;
    }

}
