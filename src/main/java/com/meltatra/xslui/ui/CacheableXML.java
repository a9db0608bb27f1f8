package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;

/**
  CacheableXML
  <P>
  checks a filename for modification or creation, reparses it
  whenever necessary, in a way transparent to users.
*/
public class CacheableXML extends CacheableObject {

    public CacheableXML(XSLXMLLogHandler errorHandler) {
	super(errorHandler);
    }

    public CacheableXML(File xmlFile, XSLXMLLogHandler errorHandler)
	throws XMLProcessingException {
	super(errorHandler);
	_xmlFile = xmlFile;
	// Parses at once, so a missing or broken file fails construction rather than the first read.
	checkReloadLeaf();
	super.setLastLoaded();
    }

    /**
	@return the bytes of the document
     */
    public byte[] getXMLContent() throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try {
	    XMLDOMBuilder.dumpNode((Node)getObject(), out);
	} catch (XMLProcessingException xpe) {
	    throw new IOException(xpe.getMessage());
	}
	return(out.toByteArray());
    }

    /**
	Implements CacheableObject.checkReloadLeaf: reparses the
	document when the file has changed since the last load.

	@return true if the file was reloaded, false otherwise
	@exception XMLProcessingException is thrown if the check fails or
		if the document isn't created
	 */
    protected synchronized boolean checkReloadLeaf()
	throws XMLProcessingException {
	if ( _xmlFile == null )
	    throw new XMLProcessingException(
		"xmlFile is null");
	if ( !_xmlFile.exists() )
	    throw new XMLProcessingException(
		"CacheableXML.checkReloadLeaf: xmlFile (" +
		_xmlFile.toString() + ") doesn't exist");
	long lastModified = _xmlFile.lastModified();
	// Reloads only on a newer timestamp; a file replaced by one with an older modification time
	// keeps the cached document.
	if (_lastModified >= lastModified)
	    return(false);
	// If parsing throws, _lastModified keeps its old value, so the next check tries again and the
	// previous document stays cached.
	super.setObject(new XMLDOMBuilder(_errorHandler).parse(_xmlFile));
	super.setLastLoaded();
	_lastModified = lastModified;
	return(true);
    }

    private File _xmlFile = null;
    private long _lastModified = 0;
}
