package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The XSLUILocatorHandler allows the integrator
 * to implement his or her own method of locating the
 * appropriate xslui components.  By not modifying the servlets'
 * default behavior, the XSLUI engine will be able to 
 * load modular components from specified directories.
 *
 * This part of the XSLUI engine allows the developer
 * to load components from various directories, again
 * allowing modularity and customization of the overall
 * user interface.
 *
 */
public abstract class XSLUILocatorHandler {
    /**
     * Can be implmented to initialize the XSLUILocator object.
     * 
     * @param configPath
     * @param configProperties
     * @param logHandler
     * @return true or false
     */
    public boolean init(File configPath,
                        Properties configProperties,
                        XSLXMLLogHandler logHandler) {
        // A subclass overriding init must call super.init or set _logHandler itself. Otherwise
        // _logHandler stays null.
        _logHandler = logHandler;
        return true;
    }
    
    /**
     * abstraction of the getLocator function.
     * @param request
     * @return XSLUILocator
     * @throws IOException
     */
    public abstract XSLUILocator getLocator(HttpServletRequest request) throws IOException;
    
    /**
     * Stays null until init has run.
     */
    protected XSLXMLLogHandler _logHandler = null;
}
