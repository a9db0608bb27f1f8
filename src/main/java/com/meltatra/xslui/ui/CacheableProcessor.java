package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLIncludeResolver;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import org.w3c.dom.Document;

/**
  CacheableProcessor
  <P>
*/
public class CacheableProcessor extends CacheableObject
    implements XSLIncludeResolver {

    public CacheableProcessor(XSLXMLLogHandler errorHandler) {
	super(errorHandler);
    }

    /**
     * Wraps the cached XSL document of fileName in a processor pool and registers this object as
     * its include resolver. Throws if the cache has no entry.
     */
    public CacheableProcessor(String fileName, String dictionaryName,
		String[] pathList, XSLXMLCache cache,
		XSLXMLLogHandler errorHandler, String id)
	throws XMLProcessingException {
	super(errorHandler);
	_fileName = fileName;
	_dictionaryName = dictionaryName;
	_pathList = pathList;
	_cache = cache;
	CacheableXML cacheEntry =
	    cache.findCacheableXML(_fileName, _dictionaryName, _pathList,true);
	if ( cacheEntry == null )
	    throw new XMLProcessingException(
		"CacheableProcessor: Couldn't find " + _pathList[0] + _fileName +
		    "." + _dictionaryName);
	Document xmlDoc = (Document)cacheEntry.getObject();
	XSLProcessorPool processorPool = new XSLProcessorPool();
	processorPool.setXSLDoc(xmlDoc);
	processorPool.setCacheHandler(this);
	processorPool.setErrorHandler(_errorHandler);
	processorPool.setId(id);
	super.setObject(processorPool);
	// The main XSL document becomes the first dependence, so editing it makes this processor
	// outdated.
	super.dependsOn(cacheEntry);
    }

    /**
	Resolves a request from the XSL Processor to include a file.
	@param includeFileName the location of the XSLInclude element
	@return a Document object of the XML file to be included
	@exception XSLProcessingException
		which should trigger a regeneration of the XSLProcessor
		Pool including this file with the new include added.
		The exception can also be thrown for other reasons.
	 */
    public Document getXSLInclude(String includeFileName)
	throws XSLProcessingException {
	// Each resolved include is added as another dependence, so editing an included file also
	// outdates this processor. The same include is added again each time it resolves.
	CacheableXML cacheEntry = null;
	try {
	    cacheEntry = _cache.findCacheableXML
		(includeFileName, _dictionaryName, _pathList,true);
	} catch (XMLProcessingException xe) {
            throw new XSLProcessingException(
		"CacheableProcessor: Can't find cache for " + _pathList[0] +
		    includeFileName + "." + _dictionaryName + " : " + xe.getMessage());
	}

	if ( cacheEntry == null )
	    throw new XSLProcessingException(
		"CacheableProcessor: Couldn't find " + _pathList[0] +
		    includeFileName + "." + _dictionaryName);
	Document xmlDoc = (Document)cacheEntry.getObject();
	super.dependsOn(cacheEntry);
	return(xmlDoc);
    }

    /**
     * The full constructor always adds a dependence, so modifiedSince takes the non-leaf branch
     * and never reaches this.
     */
    public boolean checkReloadLeaf()
	throws XMLProcessingException {
	throw new XMLProcessingException("CacheableProcessor: checkReloadLeaf() "
		+ "method should never be called from here.");
    }

    private String _fileName = null;
    private String _dictionaryName = null;
    private String[] _pathList = null;
    private XSLXMLCache _cache = null;

}
