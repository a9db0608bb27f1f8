package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * <p>Base class of the expanders of template elements; XSLUIEngine loads
 * one per <code>xmlhandler.&lt;element&gt;.class</code> setting.
 */
public abstract class ElementHandler
{
    /**
     *  initialize
     */
    public boolean init(PropertyReader propertyReader,
	    XSLXMLLogHandler logHandler)
    {
	// Subclasses that override init should call it so that _logHandler is set.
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

    /**
     *  Called before the element's children are expanded.
     */
    public void preExpand(HttpServletRequest request,
	    Element xmlElt,
	    Element errorRootElt)
    {
    }

    /**
     *  Expand the element, after its children.
     */
    public abstract void expand(HttpServletRequest request,
	    Element xmlElt,
	    Element errorRootElt);

    /**
     * The log handler.
     */
    protected XSLXMLLogHandler _logHandler = null;

    /**
     *  database translator
     */
    protected DbTranslation _dbTranslation = null;
}
