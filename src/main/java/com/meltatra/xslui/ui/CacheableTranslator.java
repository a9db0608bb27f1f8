package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XMLTranslator;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;

/**
  CacheableTranslator
  <P>
  checks a filename for modification or creation, reloads it
  whenever necessary, in a way transparent to users.
*/
public class CacheableTranslator extends CacheableObject {

    public CacheableTranslator(XSLXMLLogHandler errorHandler) {
	super(errorHandler);
    }

    /**
     * Loads the translator at once; a missing or null file throws here.
     */
    public CacheableTranslator(File xmlFile, XSLXMLLogHandler errorHandler)
	throws XMLProcessingException {
	super(errorHandler);
	_xmlFile = xmlFile;
	checkReloadLeaf();
	super.setLastLoaded();
    }

    /**
	Implements CacheableObject.checkReloadLeaf: rebuilds the
	translator when the file has changed since the last load.

	@return true if the file was reloaded, false otherwise
	@exception XMLProcessingException is thrown if the check fails or
		if the object (xml, translator or compiled xsl) isn't created
	 */
    protected synchronized boolean checkReloadLeaf()
	throws XMLProcessingException {
	if ( _xmlFile == null )
	    throw new XMLProcessingException(
		"xmlFile is null");
	if ( !_xmlFile.exists() )
	    throw new XMLProcessingException(
		"CacheableTranslator.checkReloadLeaf: xmlFile (" +
		_xmlFile.toString() + ") doesn't exist");
	long lastModified = _xmlFile.lastModified();
	// Reloads only when the file time is newer than the stored one. A stored 1000 and a file time
	// of 1000 keep the current translator.
	if (_lastModified >= lastModified)
	    return(false);
	// If construction throws, nothing below runs. The previous translator and times stay in place,
	// and the next check retries.
	XMLTranslator translator = new XMLTranslator(_xmlFile,_errorHandler);
	super.setObject(translator);
	super.setLastLoaded();
	_lastModified = lastModified;
	return(true);
    }

    private File _xmlFile = null;
    private long _lastModified = 0;
}
