package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XMLTranslator;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 * Used to retrieve XML, XSLT, Translator objects from a cache.
 *
 * Parses and creates a hierarchy of simple cache elements.
 * 
 */
public class XSLXMLCache {

    /**
     * Constructs an XSLXMLCache object.
     * @param reloadOnChange
     * @param uiRootPath
     */
    public XSLXMLCache(boolean reloadOnChange, XSLXMLLogHandler logHandler, String uiRootPath) {
        // Only this constructor sets a UI root path. Without one, processor cache keys remain
        // plain file paths.
        _reloadOnChange = reloadOnChange;
        _xmlHashtable = new Hashtable();
        _transHashtable = new Hashtable();
        _xslHashtable = new Hashtable();
        _logHandler = logHandler;
        _uiRootPath = uiRootPath;
    }

    /**
     * Constructs an XSLXMLCache object.
     * @param reloadOnChange
     */
    public XSLXMLCache(boolean reloadOnChange, XSLXMLLogHandler logHandler) {
        _reloadOnChange = reloadOnChange;
        _xmlHashtable = new Hashtable();
        _transHashtable = new Hashtable();
        _xslHashtable = new Hashtable();
        _logHandler = logHandler;
    }
    
    /**
     * getXMLTemplateDocument
     * @param fileName
     * @param pathList
     * @return a Document for the specified XML template.
     */
    public Document getXMLTemplateDocument(String fileName, String[] pathList) throws XMLProcessingException {
        return getXMLTemplateDocument(fileName, null, pathList);
    }
    
    /**
     * getXMLTemplateCacheable
     * @param fileName
     * @param pathList
     * return a CacheableXML object
     */
    public CacheableXML getXMLTemplateCacheable(String fileName, String[] pathList) throws XMLProcessingException {
        return getXMLTemplateCacheable(fileName, null, pathList);
    } 
    
    /**
     * Looks through a list of paths, returns the first XML Document
     * template it finds that matches the given path and file name.
     * Looks in the cache, if this is not found, it asks the file
     * system. If the doc is not found, it returns null.
     * @param fileName
     * @param dictionaryName
     * @param pathList
     * @return Document
     */
    public Document getXMLTemplateDocument(String fileName,
                                           String dictionaryName,
                                           String[] pathList) throws XMLProcessingException {

        CacheableXML cacheEntry = getXMLTemplateCacheable(fileName, dictionaryName, pathList); 
        if (cacheEntry == null) {
            return null;
        }
        return (Document) cacheEntry.getObject();
    }

    /**
     * Returns a CacheableXML object to be used in the XSLUI engine.
     * @param fileName
     * @param dictionaryName
     * @param pathList
     * @return a CacheableXML object 
     */
    public CacheableXML getXMLTemplateCacheable(String fileName,
                                        String dictionaryName,
                                        String[] pathList) throws XMLProcessingException {
        
        CacheableXML cacheEntry=null;

        // try cache lookup of the document with the dictionary first
        String id;
        if( dictionaryName != null ) {
            // Keys join the first path and the file name with no separator, so path entries need a
            // trailing separator. Example: "/ui/en/" + "main.xml" + ".de" gives
            // "/ui/en/main.xml.de". pathList must have at least one element.
            id = pathList[0]+fileName + "." + dictionaryName;
        } else {
            id = pathList[0]+fileName;
        }
        
        // This lookup is outside the synchronized search. A miss falls through to
        // findCacheableXML, which checks the table again under the lock.
        cacheEntry = (CacheableXML) _xmlHashtable.get(id);
            
        if (cacheEntry != null) {
            boolean isOutdated=false;
            // With reloadOnChange false, entries are never compared with their files and stay
            // until clear().
            if (_reloadOnChange )
                isOutdated = cacheEntry.isOutdated();
            if (!isOutdated) {
                return cacheEntry;
            } else {
                // remove outdated entry from cache and parse file again
                _xmlHashtable.remove(id);
            }
        }
        
        cacheEntry = findCacheableXML(fileName, dictionaryName, pathList, true);
        if (cacheEntry == null) {
            return null;
        }
        return cacheEntry; 
    }

    /*
     * findCacheableXML
     * @param fileName
     * @param dictionaryName
     * @param pathList
     * @param loopThroughList
     */
    protected synchronized CacheableXML findCacheableXML(String fileName,
                                String dictionaryName,
                                String[] pathList,
                                boolean loopThroughList)
                                throws XMLProcessingException {

        CacheableXML cacheEntry = null;
        CacheableXML currentCacheEntry = null;
        
        String filePath = pathList[0]+fileName;

        // try cache lookup of the document with the dictionary first
        String id;
        if( dictionaryName != null ) {
            id = filePath + "." + dictionaryName;
        } else {
            id = filePath;
        }
        cacheEntry = (CacheableXML) _xmlHashtable.get(id);
            
        if (cacheEntry != null) {
            boolean isOutdated=false;
            if (_reloadOnChange )
                isOutdated = cacheEntry.isOutdated();
            if (!isOutdated) {
                return cacheEntry;
            } else {
                // remove outdated entry from cache and parse file again
                _xmlHashtable.remove(id);
            }
        }
            
        // without a dictionary, load the file from the first path
        if (dictionaryName == null) {
            // Only the first path is tried here. Later paths are reached by the recursion on the
            // remaining list below.
            File xmlDocFile = new File(filePath);
            // just check whether the file exists. If not return null
            // and continue searching
            if (xmlDocFile.isFile()) {
                cacheEntry = new CacheableXML(xmlDocFile, _logHandler);
                _xmlHashtable.put(id, cacheEntry);
                return cacheEntry;
            }
            
        } 
        else { // dictionary is not null
            // look up the untranslated document in the first path only
            currentCacheEntry = findCacheableXML(fileName, null, pathList, false );
            // The lookup above used loopThroughList false, so only the first path was searched for
            // the untranslated document.
            if (currentCacheEntry != null) {
                // we have an ui-framework file, without dictionary inside. Now
                // look for the correct corresponding translator
                if (currentCacheEntry.getType() == CacheableObject.LEAF) {
                    CacheableTranslator cacheableTranslator = findCacheableTranslator(dictionaryName, pathList, false);
                    if (cacheableTranslator != null) {
                        XMLTranslator translator = (XMLTranslator) cacheableTranslator.getObject();
                        Document origDoc = (Document) currentCacheEntry.getObject();

                        Document newDoc=null;
                        // The translated copy is cached under the dictionary key, while the source
                        // document stays cached under its own key.
                        newDoc = translator.translate(origDoc);
                        cacheEntry = new CacheableXML(_logHandler);
                        cacheEntry.setObject(newDoc);
                        cacheEntry.dependsOn(currentCacheEntry);
                        cacheEntry.dependsOn(cacheableTranslator);
                        // put it in the hashtable
                        _xmlHashtable.put(id, cacheEntry);
                        return cacheEntry;
                    } else {
                        // no translator: use the untranslated document as parent entry
                        cacheEntry = new CacheableXML(_logHandler);
                        cacheEntry.setParent(currentCacheEntry);
                        _xmlHashtable.put(id, cacheEntry);
                        return cacheEntry;
                    }
                }
            }
        }

        // otherwise continue with the remaining paths
        if (!loopThroughList) {
            return null;
        }
        // A single remaining path that held nothing ends the search with null.
        if (pathList.length <=1 ) {
            return null;
        }
        // copy only the remaining paths
        String[] newPathList = new String[pathList.length -1];
        // Recurses on the tail of the list. For example ["a/","b/","c/"] becomes ["b/","c/"], so
        // the recursion depth equals the number of paths.
        System.arraycopy(pathList, 1, newPathList, 0, pathList.length -1);

        currentCacheEntry = findCacheableXML( fileName, dictionaryName, newPathList, true );
        if (currentCacheEntry != null) {
            // The hit from a later path is wrapped under the first path's key. The next lookup
            // with the same list is then served directly from the table, and each recursion level
            // stores its own wrapper.
            cacheEntry = new CacheableXML(_logHandler);
            cacheEntry.setParent(currentCacheEntry);
            _xmlHashtable.put(id, cacheEntry);
            return cacheEntry;
        }
        return null;
    }
    
    /**
     * getXMLTranslator
     * @param dictionaryName
     * @param pathList
     * @return a XMLTranslator object
     */
    public XMLTranslator getXMLTranslator(String dictionaryName,
                                          String[] pathList)
                                          throws XMLProcessingException {
        CacheableTranslator cacheEntry= null;

        // try cache lookup of the document with the dictionary first
        String id;
        // The translator key is the first path plus the dictionary name, with no separator.
        id = pathList[0]+dictionaryName;

        cacheEntry = (CacheableTranslator) _transHashtable.get(id);
            
        if (cacheEntry != null) {
            boolean isOutdated=false;
            if (_reloadOnChange )
                isOutdated = cacheEntry.isOutdated();
            if (!isOutdated) {
                return (XMLTranslator) cacheEntry.getObject();
            } else {
                // remove outdated entry from cache and parse file again
                _transHashtable.remove(id);
            }
        }
        
        // Only the first path is searched here, because loopThroughList is false.
        cacheEntry = findCacheableTranslator(dictionaryName, pathList, false);
        if (cacheEntry == null) {
            return null;
        }
        return (XMLTranslator) cacheEntry.getObject();
    }

    /**
     * getXSLProcessorPool
     * @param fileName
     * @param dictionaryName
     * @param pathList
     * @return a XSLProcessorPool object
     */
    public XSLProcessorPool getXSLProcessorPool(String fileName,
                                                String dictionaryName,
                                                String[] pathList)
                                                throws XMLProcessingException {
        CacheableProcessor cacheEntry= null;

        // try cache lookup of the document with the dictionary first
        String id;
        if( dictionaryName != null ) {
            id = pathList[0]+fileName + "." + dictionaryName;
        } else {
            id = pathList[0]+fileName;
        }
        
        cacheEntry = (CacheableProcessor) _xslHashtable.get(id);
            
        if (cacheEntry != null) {
            boolean isOutdated=false;
            if (_reloadOnChange )
                isOutdated = cacheEntry.isOutdated();
            if (!isOutdated) {
                return (XSLProcessorPool) cacheEntry.getObject();
            } else {
                // remove outdated entry from cache and parse file again
                _xslHashtable.remove(id);
            }
        }
        cacheEntry = findCacheableProcessor(fileName, dictionaryName, pathList, true);
        if (cacheEntry == null) {
            return null;
        }
        return (XSLProcessorPool) cacheEntry.getObject();
    }

    /**
     * Clear the hashtable - the next get will
     * cause a re-read from the appropriate file system
     */
    public void clear() {
        _xmlHashtable.clear();
        _transHashtable.clear();
        _xslHashtable.clear();
    }    

    /*
     * findCacheableTranslator
     * @param dictionaryName
     * @param pathList
     * @param loopThroughList
     * @return a CacheableTranslator object
     */
    private synchronized CacheableTranslator findCacheableTranslator(String dictionaryName,
                                                        String[] pathList,
                                                        boolean loopThroughList) {
        CacheableTranslator cacheEntry = null;
        CacheableTranslator currentCacheEntry = null;

        // cache key
        String id = pathList[0]+dictionaryName;

        // Without loopThroughList only pathList[0] is examined.
        int end=1;
        if (loopThroughList) {
            end=pathList.length;
        }

        String filePath;
        for (int i=0; i< end; i++) {
            filePath = pathList[i]+dictionaryName;

            currentCacheEntry = (CacheableTranslator) _transHashtable.get(filePath);

            if (currentCacheEntry != null) {
                boolean isOutdated=false;
                if (_reloadOnChange ) {
                    try {
                        // A failing outdated check is only logged, and the entry is then treated
                        // as current.
                        isOutdated = currentCacheEntry.isOutdated();
                    } catch (XMLProcessingException xpe) {
                        _logHandler.error("XSLXMLCache.findCacheableTranslator: got " + xpe.getMessage() +
                                                      " while processing " + filePath);
                    }
                }
                if (!isOutdated) {
                    if (i!=0) {
                        // found in a later path: register it as parent under the first path's key
                        cacheEntry = new CacheableTranslator(_logHandler);
                        cacheEntry.setParent(currentCacheEntry);
                        _transHashtable.put(id, cacheEntry);
                        return cacheEntry;
                    } else {
                        return currentCacheEntry;
                    }
                } else {
                    // remove outdated entry from cache and parse file again
                    _transHashtable.remove(filePath);
                }
            }
            File xmlDocFile = new File(filePath);
            if (!xmlDocFile.isFile()) {
                // A missing file moves on to the next path, which only exists when looping.
                continue;
            }
            try {
                currentCacheEntry = new CacheableTranslator(xmlDocFile, _logHandler);
            } catch (XMLProcessingException xe) {
                _logHandler.error(
                    "XSLXMLCache.findCacheableTranslator: Couldn't parse " + filePath +
                    " : " + xe.getMessage()
                );
                // A parse error ends the search at once, and later paths are not tried.
                return null;
            }
            
            // Entries are keyed by their own file path, so the same translator file is shared by
            // all path lists that contain it. For i == 0 this key equals id.
            _transHashtable.put(filePath, currentCacheEntry);
            if (i!=0) {
                // found in a later path: register it as parent under the first path's key
                cacheEntry = new CacheableTranslator(_logHandler);
                cacheEntry.setParent(currentCacheEntry);
                _transHashtable.put(id, cacheEntry);
                return cacheEntry;
            } 
            return currentCacheEntry;
        }
        // did not find any entry
        return null;
    }

    /*
     * findCacheableProcessor
     * @param fileName
     * @param dictionaryName
     * @param pathList
     * @param loopThroughList
     * @return a CacheableProcessor object
     */
    private synchronized CacheableProcessor findCacheableProcessor(
            String fileName,
            String dictionaryName,
            String[] pathList,
            boolean loopThroughList)
            throws XMLProcessingException {
        CacheableProcessor cacheEntry = null;
        CacheableProcessor currentCacheEntry = null;
        
        String filePath = pathList[0]+fileName;

        // try cache lookup of the document with the dictionary first
        String id;
        if( dictionaryName != null ) {
            id = filePath + "." + dictionaryName;
        } else {
            id = filePath;
        }
        
        /* id will be the absolute path and the uiRootPath will also be absolute */
		if (_uiRootPath != null) {
		   // The key is made relative to the UI root. Both are canonicalized, the root is stripped
		   // and '.', '-' and '/' become '_'. Example: root "/ui" and file "/ui/en/main.xsl" give
		   // "_en_main_xsl". The canonical id must start with the canonical root. _uiRootPath is
		   // replaced by its canonical form on each call.
		   try {
		   	   File fl = new File(id);
		   	   id = fl.getCanonicalPath();
			   fl = new File(_uiRootPath);
			   _uiRootPath = fl.getAbsoluteFile().getCanonicalPath();
		   } catch (IOException e) {
			   e.printStackTrace();
			   throw new XMLProcessingException("findCacheableProcessor:" +
			   			" Trouble getting the canonical path of either: " +
						id + " or " + _uiRootPath);
		   }
		   id = id.substring(_uiRootPath.length());
		   id = id.replace('.','_');
		   id = id.replace('-','_');
		   id = id.replace('/','_');
		}
        cacheEntry = (CacheableProcessor) _xslHashtable.get(id);

        if (cacheEntry != null) {
            boolean isOutdated=false;
            if (_reloadOnChange )
                isOutdated = cacheEntry.isOutdated();
            if (!isOutdated) { 
                return cacheEntry;
            } else {
                // remove outdated entry from cache and parse file again
                _xslHashtable.remove(id);
            }
        }

        // check, whether the first path is an existing directory
        File dirPointer = new File(pathList[0]);
        // An entry is created as soon as the first path is an existing directory, and the file
        // itself is not checked here. The full path list and the key are handed to
        // CacheableProcessor.
        if( dirPointer.isDirectory() ) {
            // create a new cacheable XSL Entry, with a xslDocument, and pass along the fileName
            cacheEntry = new CacheableProcessor(fileName, dictionaryName, pathList, this, _logHandler, id);
            _xslHashtable.put(id, cacheEntry);
            return cacheEntry;      
        }
        else {
            // no path left to try
            if (pathList.length <= 1) {
                return null;
            }
            // copy only the remaining paths
            String[] newPathList = new String[pathList.length -1];
            System.arraycopy(pathList,1,newPathList,0,pathList.length -1);
            
            currentCacheEntry = findCacheableProcessor(fileName, dictionaryName, newPathList, true);
            // The hit from a later directory is wrapped under the first path's key, as in
            // findCacheableXML.
            if (currentCacheEntry != null) {
                cacheEntry = new CacheableProcessor(_logHandler);
                cacheEntry.setParent(currentCacheEntry);
                _xslHashtable.put(id, cacheEntry);
                return cacheEntry;
            }
        }
        return null;
    }

    private boolean _reloadOnChange = false;
    private Hashtable _xmlHashtable = null;
    private Hashtable _transHashtable = null;
    private Hashtable _xslHashtable = null;
    private XSLXMLLogHandler _logHandler = null;
    private String _uiRootPath = null;
}
