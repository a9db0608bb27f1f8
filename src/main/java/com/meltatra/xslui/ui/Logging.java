package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.DefaultXSLXMLLogHandler;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletContext;

/**
 * Static state is shared by every instance; each constructor repoints the shared context or
 * writer, so the last one built decides where all output goes.
 */
public class Logging implements XSLXMLLogHandler
{

    //State of output OFF
    public static final int STATE_OFF   = 0;

    //Include messages for tracing method usage
    public static final int STATE_TRACE = 1;

    //Potentially error message
    public static final int STATE_ERROR = 2;

    //ALL messages to be written to stream
    public static final int STATE_ALL   = 3;

    //Package Specific -bit mask
    //Database
    public static final int DATABASE	= 1;

    //XSL Engine
    public static final int XSLT	= 2;

    //Utilities
    public static final int UTIL	= 4;

    //Servlet components
    public static final int SERVLET	= 8;

    //Database Translation
    public static final int DBTRANS = 16;

    //Personal Store
    public static final int PSTORE	= 32;

    //Authorization components
    public static final int AUTH	= 64;

    //WABP
    public static final int WABP	= 128;

    //LDAP
    public static final int LDAP	= 256;

    //Record for NO package logging
    public static final int PACKAGE_NONE = 0;

    //Record for ALL  package logging
    public static final int PACKAGE_ALL = DATABASE | XSLT | UTIL | SERVLET
	| DBTRANS | PSTORE | AUTH | WABP;

    public Logging(ServletContext servletContext)
    {
	_servletContext = servletContext;
	_logHandler = this;
    }

    public Logging(File aFile)
    {
	try
	{
	    FileWriter fw = new FileWriter(aFile.getAbsolutePath(), true);
	    _printWriter = new PrintWriter(fw);
	    _servletContext = null;
	}
	catch(Exception ex)
	{
	    System.err.println("Debug:"+ex);
	    ex.printStackTrace();
	}

	_logHandler = this;
    }

    /**
     * Logs only when the trace bit is set in the level and every bit of packageMask is enabled; a
     * mask of 0 passes the package test.
     */
    public static void trace(int packageMask, String msg)
    {
	if((_state & STATE_TRACE) == STATE_TRACE)
	{
	    //Check to see if the package bit is ON
	    if( (_package & packageMask) == packageMask)
	    {
		if(_servletContext == null)
		{
		    Date date = new Date();
		    // With no servlet context, lines get a timestamp and go to the file writer, or to
		    // standard error if no writer exists.
		    writeToFile("TRACE [" +date.toString()+"] "+msg);
		}
		else
		{
		    _servletContext.log("TRACE "+msg);
		}
	    }
	}
    }

    public static void error(int packageMask, String msg)
    {
	// Errors check only the level bit, not the package mask, so package filtering never hides
	// them.
	if((_state & STATE_ERROR) == STATE_ERROR )
	{
	    if(_servletContext == null)
	    {
		Date date = new Date();
		writeToFile("ERROR ["+date.toString()+"] "+msg);
	    }
	    else
	    {
		_servletContext.log("ERROR "+msg);
	    }
	}
    }

    public static synchronized XSLXMLLogHandler getLogHandler()
    {
	if(_logHandler == null)
	{
	    _logHandler = new DefaultXSLXMLLogHandler();
	}
	return _logHandler;
    }

    public void error(String msg)
    {
	error(Logging.XSLT, msg);
    }
    public void debug(String msg)
    {
	trace(Logging.XSLT, msg);
    }

    /**
     * OFF and ALL replace the level outright; any other value is ORed in, so TRACE then ERROR
     * gives 3 and a level can never be cleared one bit at a time.
     */
    public static void setState(int toState)
    {
	if( (toState == STATE_OFF) || (toState == STATE_ALL) )
	{
	    _state = 0;
	    _state = toState;
	}
	else
	{
	    _state |= toState;
	}
    }

    public static int getState()
    {
	return _state;
    }

    public boolean isLogEnabled()
    {
	if(_state > 0)
	{
	    return true;
	}

	return false;
    }

    //Sets logging for package
    public static void setPackage(int packageMask)
    {
	// NONE and ALL replace the mask; other values are ORed into it. LDAP (256) is not part of
	// PACKAGE_ALL, so setting it adds to the mask.
	if( (packageMask == PACKAGE_NONE) || (packageMask == PACKAGE_ALL))
	{
	    _package = 0;
	    _package = packageMask;
	}
	else
	{
	    _package |= packageMask;
	}
    }

    //Get current package being logged
    public static int getPackage()
    {
	return _package;
    }

    public static void errorPrintStackTrace(java.lang.Exception ex)
    {
	if(_servletContext == null)
	{
	    if(_printWriter == null)
	    {
		ex.printStackTrace();
	    }
	    else
	    {
		ex.printStackTrace(_printWriter);
		_printWriter.flush();
	    }
	}
	else
	{
	    _servletContext.log("Exception",ex);
	}
    }
    /**
     * Synchronized so that concurrent callers do not interleave println and flush on the shared
     * writer.
     */
    private static synchronized void writeToFile(String msg)
    {
	if(_printWriter == null)
	{
	    System.err.println(msg);
	}
	else
	{
	    _printWriter.println(msg);
	    _printWriter.flush();
	}
    }
    private static int _state = STATE_ERROR;
    private static int _package = PACKAGE_ALL;
    private static PrintWriter _printWriter = null;
    private static ServletContext _servletContext = null;
    private static XSLXMLLogHandler _logHandler = null;
}
