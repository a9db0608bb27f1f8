package com.meltatra.xslui.ui;

/**
 * This class is used to pass information to XSLServlet, which
 * passes the information to the XSLUI engine for processing.
 *
 * The XSLServlet creates a XSLUILocator object after invoking
 * an XSLUILocatorHandler.  With the resulting XSLUILocator,
 * the XSLServlet can pass information to the XSLUI engine, without
 * having to know the layout of the ui directory.
 * 
 * The XSLUILocatorHandler will create a XSLUILocator based on
 * information in the HttpServletRequest, allowing the integrator
 * to customize how the UI directory is navigated and accessed.
 * 
 */
public class XSLUILocator {

    /**
     * Constructs an xsl ui locator.
     * 
     * @param xmlTemplate
     * @param dictionaryName
     * @param pathList
     * @param supportClientXSL
     */
    public XSLUILocator(String xmlTemplate,
                        String dictionaryName,
                        String[] pathList,
                        boolean supportClientXSL) {

            // The path array is stored by reference, so later changes by the caller show through
            // getPathList.
            _xmlTemplate = xmlTemplate;
            _dictionaryName = dictionaryName;
            _pathList = pathList;
            _supportClientXSL = supportClientXSL;
    }
    
    /**
     * getXMLTemplate
     * @return a string containing the xml template 
     */
    public String getXMLTemplate() {
        return _xmlTemplate;
    }

    /**
     * getDictionaryName
     * @return a string containing the dictionary name
     */
    public String getDictionaryName() {
        return _dictionaryName;
    }
    
    /**
     * getPathList
     * @return an array of  strings 
     */
    public String[] getPathList() {
        // Returns the stored array itself, not a copy.
        return _pathList;
    }

    /**
     * supportClientXSLProcessing
     * @return a boolean 
     */
    public boolean supportClientXSLProcessing() {
        // Only carries the flag given to the constructor.
        return _supportClientXSL;
    }
    
    private String _xmlTemplate = null;
    private String _xslTemplate = null;
    private String _dictionaryName = null;
    private String[] _pathList = null;
    private boolean _supportClientXSL = false;
}
