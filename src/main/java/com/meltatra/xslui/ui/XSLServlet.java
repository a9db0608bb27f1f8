package com.meltatra.xslui.ui;

import com.meltatra.xslui.tools.MultipartHttpServletRequest;
import com.meltatra.xslui.tools.PropertyReader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Servlet template for XSL servlets
 *
 */
public abstract class XSLServlet extends HttpServlet 
{
    /*
     *  The servlet configuration file name
     */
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
     * The maximum size of client-submitted body
     */
    public static final String CONFIG_MAXPOSTCONTENTLENGTH = 
	    "maxpostcontentlength";


    /**
     *  Suffix of name-based configuration path properties
     */
    public static final String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

    /**
     * Name of the system property holding the path of the
     * precompiled translets.
     */
    private static final String TRANSLETS_LIBPATH_PROPERTY =
    "com.sun.iabs.translets.libPath";

    /**
     * Initialize. Called by the servlet container at servlet start-up.
     */
    public void init(ServletConfig config) throws ServletException 
    {
	String libPath = null;
	super.init(config);
   
        String configPathRoot = config.getInitParameter("configPath");
	if (configPathRoot == null) 
	{ 
            //Fall back to the context's real root path
	    ServletContext ctx = config.getServletContext();
	    configPathRoot = ctx.getRealPath("/");
            if (configPathRoot == null) {
                configPathRoot = "./";
            }
        }

	//Add WEB-INF/lib to libPath for translets
        Properties props = System.getProperties();
        // Builds <root>/WEB-INF/lib; canonicalizing resolves a relative root such as "./" against
        // the working directory.
        libPath = configPathRoot + File.separator+
                "WEB-INF" + File.separator + "lib";

        //See if we have an absolute path, otherwise we find out the
        //current directory before prefixing the libPath property
        try 
	{
            libPath = (new File(libPath)).getCanonicalPath();
        } 
	catch(IOException ioe) 
	{
            ioe.printStackTrace();
            throw new ServletException("XSLServlet.init(): " +
                    "Trouble getting the canonical path of : " +
                    libPath);
        }

        // Sets a JVM-wide system property, so every servlet in the same JVM shares the last value
        // written.
        props.setProperty(TRANSLETS_LIBPATH_PROPERTY, libPath);

        File configPath = new File(new File(configPathRoot, "local-conf"), 
        	"config");
        if (!configPath.isDirectory()) 
	{ 
            //Fall back to WEB-INF/config under the root path
            configPath = new File(configPathRoot, "WEB-INF/config");
            if (!configPath.isDirectory()) 
	    {
                throw new ServletException("XSLServlet: can't open configuration dir " +
                        configPath.toString());
            }
        }

        try 
	{
            _propertyReader =
                new PropertyReader(configPath, _config_filename);
        }
	catch (Exception ex) 
	{
            throw new ServletException("XSLServlet: can't open configuration file " + _config_filename + " in " + configPath.toString()
                    + " : " + ex.getMessage());
        }

        String sFile =
                _propertyReader.getStringProperty(CONFIG_LOGFILE, "");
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
            //Write to the servlet context log
            logHandler = new Logging(getServletContext());
        }

        Logging.setState(logLevel);
        Logging.setPackage(logComponents);
	// -1 means no limit on multipart upload size.
	_maxPostContentLength =
		_propertyReader.getIntProperty(CONFIG_MAXPOSTCONTENTLENGTH, 
		-1);
    }

    public void doPost(HttpServletRequest request, 
	    HttpServletResponse response)
	    throws ServletException, IOException
    {
	String contentType = request.getContentType();
	
	//Multipart upload
	if (contentType != null && contentType
		.toLowerCase().startsWith("multipart/form-data"))
	{
	    //If limit set for the content size, then check
	    //the size of the request and reject if bigger than 
	    //configured.
	    if(_maxPostContentLength != -1)
	    {
		int size = request.getContentLength();
		// The size must be strictly below the limit; an unknown length (-1) is rejected, so
		// chunked uploads fail whenever a limit is set.
		if((size < _maxPostContentLength) && (size >= 0))
		{
		    //Size of the file is within the limit of the upload
		    MultipartHttpServletRequest multiRequest = 
			    new MultipartHttpServletRequest(request);
		    // Both multipart and plain POSTs are handled by doGet; multipart is wrapped first so
		    // parameters can be read from the body.
		    doGet(multiRequest, response);
		}
		else
		{
		    //Reject as too large.
		    response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
			    "Sorry, the file submitted is too large.");
		}
	    }
	    else
	    {
		//No limit configured
		doGet(new MultipartHttpServletRequest(request), response);
	    }
	}
	else //Normal request
	{
	    doGet(request, response);
	}
	
    }

    /**
     * Returns a short description of this servlet.
     *
     */
    public String getServletInfo() 
    {
        return "XSL Servlet: " + this.getClass().getName();
    }

    public PropertyReader getPropertyReader() 
    {
        return _propertyReader;
    }

    /*
     * Property reader to get the configuration properties.
     */
    private PropertyReader _propertyReader;

    /*
     * Sets the limit on the size of the client-submitted 
     * files.
     */
    private int _maxPostContentLength = -1;
}
