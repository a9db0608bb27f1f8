/*
 * An abstract base for request processors. init stores the log handler and builds an XMLDOMBuilder
 * with it, setTranslator stores a DbTranslation, and subclasses implement process on the request,
 * a DOM document and an output stream. The protected fields are what subclasses use inside
 * process, so init has to run first or _domBuilder stays null.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * <p>This is the base class & should not be directly instantiated
 */
public abstract class ProcessingHandler
{
    /**
     *  initialize
     */
    public boolean init(PropertyReader propertyReader, 
	    XSLXMLLogHandler logHandler)
    {
	// Stored before the builder is made, so the handler is kept even when init later returns
	// false.
	_logHandler = logHandler;

	try
	{
            _domBuilder = new XMLDOMBuilder(logHandler);
	}
	catch(XMLProcessingException xpe)
	{
	    // The handler may be null, and then the failure is reported only by the return value.
	    if(logHandler != null)
	    {
		logHandler.error("Couldn't create XMLDOMBuilder: " + 
			xpe.getMessage());
	    }
	    // On failure _domBuilder stays null.
	    return false;
	}

	return true;
    }

    /*
     *  accept translation object
     */
    public void setTranslator(DbTranslation translator) 
    {
        _dbTranslation = translator;
    }

    /**
     *  Process the request. 
     */
    public abstract void process(HttpServletRequest request, 
	    Document xmlDoc, 
	    OutputStream outputStream);

    /**
     * The log handler.
     */
    protected XSLXMLLogHandler _logHandler = null;

    /** 
     * The builder of XML Documents.
     */
    protected XMLDOMBuilder _domBuilder = null;

    /**
     *  database translator
     */
    protected DbTranslation _dbTranslation = null;
}
