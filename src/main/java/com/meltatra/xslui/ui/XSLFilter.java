package com.meltatra.xslui.ui;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.tools.StringUtils;

import java.io.File;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 *  Filter template for XSL filters
 *
 */
public abstract class XSLFilter 
	implements Filter
{
    protected String _config_filename = "xsl.properties";

    /**
     *  Logging Config property - path to file
     */
    public static final String CONFIG_LOGFILE = "log.file";

    /**
     * Logging Config property - logging level
     */
    public static final String CONFIG_LOGLEVEL = "log.level";

    /** 
     * Logging Config property - logging components
     */
    public static final String CONFIG_LOGCOMPONENTS = "log.components";

    /**
     *  Suffix of name-based configuration path properties
     */
    public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

    /**
     *initialize the filter.
     *Called by the servlet container at start-up.
     */
    public void init( FilterConfig config ) 
	throws ServletException
    {
	// Config lookup order: the configPath init parameter, then the context real path, then "./"
	// when the webapp is not exploded.
	String configPathRoot = config.getInitParameter("configPath");
	ServletContext ctx = config.getServletContext();
	if (configPathRoot == null) 
	{
	    //Fall back to the context's real root path
	    configPathRoot = ctx.getRealPath("/");
	    if (configPathRoot == null) {
		configPathRoot = "./";
	    }
	}
	// local-conf/config takes priority over WEB-INF/config; startup fails when neither is a
	// directory.
	File configPath = new File(new File(configPathRoot, "local-conf"), 
		"config");
	if (!configPath.isDirectory()) 
	{
	    //Fall back to WEB-INF/config under the root path
	    configPath = new File(configPathRoot, "WEB-INF/config");
	    if (!configPath.isDirectory()) 
	    {
		throw new ServletException
		("XSLFilter: can't open configuration dir " +
				configPath.toString());
	    }
	}

	try 
	{
	    _propertyReader =
		    new PropertyReader(configPath, _config_filename);
	}
	catch (Exception ex) {
	    throw new ServletException
	    ("XSLFilter: can't open configuration file " + _config_filename +
			    " in " + configPath.toString() + " : " +
			    ex.getMessage());
	}

	String sFile = 
		_propertyReader.getStringProperty(CONFIG_LOGFILE, "");
	// Defaults give level ERROR (2), and the components default is also 2, which is the XSLT bit.
	int logLevel = _propertyReader.getIntProperty(CONFIG_LOGLEVEL,
		Logging.STATE_ERROR);

	int logComponents =
		_propertyReader.getIntProperty(CONFIG_LOGCOMPONENTS,
			Logging.XSLT);

	Logging logHandler = null;
	if(sFile.length() > 0)
	{
	    File logFile = new File(sFile);
	    logHandler = new Logging(logFile);
	}
	else
	{
	    logHandler = new Logging(ctx);
	}
	
	// Level and components are static, so these calls change logging for the whole process.
	logHandler.setState(logLevel);
	logHandler.setPackage(logComponents);
    }
    public PropertyReader getPropertyReader()
    {
	return _propertyReader;
    }

    /**
     * Get the user from the request.  Looks at
     * the authorization HTTP header first, then
     * looks for the "user" parameter.
     *
     * @param request The HTTP request.
     * @return User name that being performed for, or null if none.
     */
    public static String 	getUserFromRequest(HttpServletRequest request)
    {
	String user = null;
	String b64Auth = request.getHeader("Authorization");

	if (b64Auth != null && b64Auth.regionMatches(true, 0, "Basic ", 0, 6)) 
	{
	    // Skips the 6-character "Basic " prefix
	    b64Auth = b64Auth.substring(6).trim();
	    String auth = StringUtils.b64Decode(b64Auth);
	    int index = auth.indexOf(":");
	    // A colon at index 0 means an empty user, which is treated as absent, so the "user"
	    // parameter is used.
	    if (index > 0) 
	    {
		user = auth.substring(0, index);
	    }
	}
	
	if (user == null)
	{
	    user = request.getParameter("user");
	}
	return user;
    }

    /**
     * Get the password from the request.  Looks at
     * the authorization HTTP header first, then
     * looks for the "password" parameter.
     *
     * @param request The HTTP request.
     * @return Password used.
     */
    public static String getPasswordFromRequest(HttpServletRequest request)
    {
	String pass = null;
	String b64Auth = request.getHeader("Authorization");

	if (b64Auth != null && b64Auth.regionMatches(true, 0, "Basic ", 0, 6))
	{
	    b64Auth = b64Auth.substring(6).trim();
	    String auth = StringUtils.b64Decode(b64Auth);
	    int index = auth.indexOf(":");
	    if (index > 0)
	    {
		// Takes everything after the first colon, so a password may itself contain colons.
		pass = auth.substring(index + 1);
	    }
	}

	if (pass == null)
	{
	    pass = request.getParameter("password");
	}
	return pass;
    }
    private PropertyReader _propertyReader;
}
