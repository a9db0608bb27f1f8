package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * <p>Base class of the form actions; XSLUIEngine loads one per
 * <code>formhandler.&lt;action&gt;.class</code> setting and runs it for
 * requests whose action parameter names it.
 */
public abstract class FormHandler
{
    /**
     *  initialize
     */
    public boolean init(String key, PropertyReader propertyReader,
	    XSLXMLLogHandler logHandler)
    {
	// Overrides should call this so that _logHandler is set; key and propertyReader are left to
	// subclasses.
	_logHandler = logHandler;
	return true;
    }

    /*
     *  accept translation object
     */
    public void setTranslator(DbTranslation translator)
    {
        // _dbTranslation stays null until this is called, so subclasses must allow for a missing
        // translator.
        _dbTranslation = translator;
    }

    public void setNextView(String nextView)
    {
	// A plain view name; getNextView returns null until one is set.
	_nextView = nextView;
    }

    public String getNextView()
    {
	return _nextView;
    }

    public void setErrorView(String errorView)
    {
	// A plain view name; getErrorView returns null until one is set.
	_errorView = errorView;
    }

    public String getErrorView()
    {
	return _errorView;
    }

    /**
     *  Process the form; errors go under errorRootElt.
     *  @return true on success (next view), false on failure (error view)
     */
    public abstract boolean process(HttpServletRequest request,
	    Element errorRootElt);

    /**
     * The log handler.
     */
    protected XSLXMLLogHandler _logHandler = null;

    /**
     *  database translator
     */
    protected DbTranslation _dbTranslation = null;

    private String _nextView = null;
    private String _errorView = null;
}
