package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.util.Enumeration;
import java.util.Vector;

/**
  Base class for all files that the UI needs to load and cache.
  <P>
  Simple cacheable object: an XML file loaded from disk, or an
  XSL processor (made up from an XSL file and all the XSLInclude directives
  referenced by it). Files are watched for modification so only the recent ones
  are reloaded. <BR>
  Cacheable proxies can be created (for things like extracting an XSL template
  from an XSL file).
  They are all indexed by pathname.xml-or-xsl.dictionary.locale<BR>
  <P>
*/
public abstract class CacheableObject {

    public static final int LEAF = 1;
    public static final int COMPOSITE = 2;
    public static final int LINK = 3;

    public CacheableObject(XSLXMLLogHandler errorHandler) {
	_lastLoaded = 0;
	_parent = null;
	_object = null;
	_dependenceVector = new Vector();
	_errorHandler = errorHandler;
    }

    /**
      Set the object data for this item
    */
    public void setObject(Object object) {
	_object = object;
    }

    public Object getObject() {
        if(_parent != null)
            return(_parent.getObject());
	return(_object);
    }

    public long getLastLoaded() {
	return(_lastLoaded);
    }

    public void setLastLoaded() {
	_lastLoaded = System.currentTimeMillis();
    }

    /**
     * A link takes its parent's load time and depends on it, so both getObject and staleness
     * follow the parent.
     */
    public void setParent(CacheableObject parent) {
	_parent = parent;
	_lastLoaded = parent.getLastLoaded();
	dependsOn(parent);
    }

    /**
     * _lastLoaded becomes the newest load time among this object and its dependences. For example,
     * 100 and a dependence loaded at 250 give 250.
     */
    public void dependsOn(CacheableObject dependence) {
	_dependenceVector.add(dependence);
	long dependenceLastLoaded = dependence.getLastLoaded();
	if (dependenceLastLoaded > _lastLoaded)
	    _lastLoaded = dependenceLastLoaded;
    }

    /**
     * A leaf never reports true here, because it reloads itself inside modifiedSince. Only objects
     * with dependences report outdated, and their caller must rebuild them.
     */
    public boolean isOutdated() throws XMLProcessingException {
	boolean modified = modifiedSince(_lastLoaded);
	if ( !modified )
	    return(false);
  	if (_dependenceVector.isEmpty())
	    return(false);
	return(true);
    }

    /**
     * A leaf reloads if its file changed and then compares times. Otherwise every dependence is
     * visited, with no early exit, so each leaf below gets its chance to reload.
     */
    public boolean modifiedSince(long lastLoaded)
	throws XMLProcessingException {
	boolean modified = false;
  	if (_dependenceVector.isEmpty()) {
	    boolean reloaded = checkReloadLeaf();
	    if (reloaded) {
		setLastLoaded();
	    }
	    if (lastLoaded < _lastLoaded)
		modified = true;
	} else {
 	    Enumeration e = _dependenceVector.elements();
	    while (e.hasMoreElements()) {
		CacheableObject dependence =
		    (CacheableObject)e.nextElement();
		if (dependence.modifiedSince(lastLoaded) == true)
		    modified = true;
	    }
	}
	return(modified);
    }

    /**
     * The parent check comes first, so a link reports LINK even though setParent gave it a
     * dependence.
     */
    public int getType() {
	if (_parent != null)
	    return(LINK);
	if (_dependenceVector.isEmpty())
	    return(LEAF);
	return(COMPOSITE);
    }

    public CacheableObject getParent() {
	return(_parent);
    }

    /**
	Determines if the file is to be reloaded (only works for leaves).
	<P>
	The method should be able to handle and trace any
	kind of problems like I/O problems.
	<P>
	@return true if the file was reloaded, false otherwise
	@exception XMLProcessingException is thrown if the check fails or
		if the object (xml, translator or compiled xsl) isn't created
	 */
    protected abstract boolean checkReloadLeaf()
	throws XMLProcessingException;

    private long _lastLoaded = 0;
    private CacheableObject _parent = null;
    private Object _object = null;
    private Vector _dependenceVector = null;
    protected XSLXMLLogHandler _errorHandler = null;

}
