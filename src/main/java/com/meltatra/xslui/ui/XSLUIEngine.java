/*
 * Turns an HTTP request into a response built from an XML template. The constructor reads one
 * properties file and fills three handler tables: element handlers keyed by tag name, form
 * handlers keyed by action value, and processing hooks keyed by a stylesheet href. It also loads a
 * locator handler that maps each request to a template, a search path list and an optional
 * dictionary. process runs any form action first, then loads the template from the cache. If the
 * template has no processing instruction, it is sent as is, with Last-Modified support. Otherwise
 * the template is expanded through the element handlers, and the result is dumped raw, left for
 * the client's XSL, passed to a hook, or transformed with a pooled XSL processor.
 */
package com.meltatra.xslui.ui;

import com.meltatra.xslui.dbtrans.DbTransException;
import com.meltatra.xslui.dbtrans.DbTranslation;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLDOMContentHandler;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessingException;
import com.meltatra.xslui.xslutil.XSLProcessorPool;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Holds no per-request state in fields. The tables, cache, locator and builder are set once in the
 * constructor and read by every call to process.
 */
public class XSLUIEngine
{
  /**
   * Name of the properties file, resolved against the configPath given to the constructor.
   */
  public static final String CONFIG_FILENAME                   = "xsluiengine.properties";

  public static final String CONFIG_RELOADONCHANGE             = "reloadonchange";
  public static final String CONFIG_USETRANSLETS               = "useTranslets";
  /**
   * Each handler family is configured by a key prefix plus a handler key. For example, an element
   * handler keyed "xlate" is read from properties starting with "xmlhandler.xlate".
   */
  public static final String CONFIG_XMLHANDLER_PREFIX          = "xmlhandler.";

  /**
   * Suffix appended to a handler prefix and key to name the translation config file. For example,
   * "formhandler.login" becomes "formhandler.login.xlatepath".
   */
  public static final String CONFIG_HANDLER_XLATEPATH          = ".xlatepath";

  // XSLUILocatorHandler init values
  public static final String CONFIG_XSLUILOCATORHANDLER        = "xsluilocatorhandler";

  public static final String CONFIG_FORMHANDLER_PREFIX         = "formhandler.";
  /**
   * A top-level key, not a suffix: its value is the request parameter name that carries the form
   * action.
   */
  public static final String CONFIG_FORMHANDLER_ACTION         = "actionattributename";
  /**
   * Suffixes naming the views a form handler gives after a successful or a failed process call.
   */
  public static final String CONFIG_FORMHANDLER_NEXTVIEW       = ".nextview";
  public static final String CONFIG_FORMHANDLER_ERRORVIEW      = ".errorview";

  public static final String CONFIG_PROCHANDLER_PREFIX         = "prochandler.";


  /**
   * Read as a path relative to configPath, so the default "../ui" points to a sibling of the
   * configuration folder.
   */
  public static final String CONFIG_ROOTPATH                   = "defaultxsluilocatorhandler.rootpath";

  /* Properties
    CONFIG_RELOADONCHANGE:
      True if the files should be reloaded if modified

    CONFIG_XMLHANDLER_PREFIX:
      The list of XML Handler keys is obtained from PropertyReader.getKeyProperty(CONFIG_XMLHANDLER_PREFIX, ".class")
      as the list of keys of the properties that have the prefix CONFIG_XMLHANDLER_PREFIX and
      the suffix ".class" in the file CONFIG_FILENAME
        i.e.: for the key 'xlate', this property contains the class name of the handler:
          xmlhandler.xlate.class=TranslatorElementHandler

    CONFIG_XSLUILOCATORHANDLER:
      The class of the locator handler

    CONFIG_ROOTPATH:
      The root path of the ui folder
  */

  public XSLUIEngine(File configPath,
                     XSLXMLLogHandler logHandler) throws IOException
  {
    // Setup runs in a fixed order. The log handler is stored first because every loader logs
    // through it. Each handler table is created just before its loading loop, because the load
    // methods put entries into it. Any failure to read the file, load or initialize the locator,
    // or create the DOM builder is thrown as an IOException.
    String tmpPath = null;

    _logHandler = logHandler;

    PropertyReader propertyReader = null;
    try
    {
      propertyReader = new PropertyReader(configPath, CONFIG_FILENAME);
    }
    catch(Exception ex)
    {
      throw new IOException("XSLUIEngine: can't open configuration file at "+configPath.toString()+ " : "+ex.getMessage() );
    }

    // CONFIG_RELOADONCHANGE
    boolean reload = propertyReader.getBooleanProperty(CONFIG_RELOADONCHANGE, "false");

    // CONFIG_ROOTPATH
    tmpPath = propertyReader.getStringProperty(CONFIG_ROOTPATH, "../ui");
    // File(parent, child) joins without normalizing. With configPath "/app/conf" and the default,
    // the root becomes "/app/conf/../ui".
    _uiRootPath =  (new File(configPath, tmpPath)).getAbsolutePath();

    // The cache receives the reload flag and the UI root, and later serves both templates and XSL
    // processor pools.
    _xslxmlCache = new XSLXMLCache(reload, _logHandler, _uiRootPath);

    // CONFIG_USETRANSLETS
    _useTranslets = propertyReader.getBooleanProperty(CONFIG_USETRANSLETS, "false");

    // CONFIG_FORMHANDLER_ACTION
    _formActionAttribute = propertyReader.getStringProperty(CONFIG_FORMHANDLER_ACTION, "myaction");

    // Handler keys come from properties that have the given prefix and the ".class" suffix. A
    // handler that fails to load or initialize is logged and left out, so the constructor still
    // succeeds without it.
    _elementHandlerTable = new HashMap();
    Enumeration keyProperty = propertyReader.getKeyProperty(CONFIG_XMLHANDLER_PREFIX, ".class");
    while(keyProperty.hasMoreElements())
    {
      String key = (String)keyProperty.nextElement();
      loadXMLHandler(propertyReader, key);
    }

    _formHandlerTable = new HashMap();
    keyProperty = propertyReader.getKeyProperty(CONFIG_FORMHANDLER_PREFIX, ".class");
    while(keyProperty.hasMoreElements())
    {
      String key = (String)keyProperty.nextElement();
      loadFormHandler(propertyReader, key);
    }

    _procHandlerTable = new HashMap();
    keyProperty = propertyReader.getKeyProperty(CONFIG_PROCHANDLER_PREFIX, ".class");
    while(keyProperty.hasMoreElements())
    {
      String key = (String)keyProperty.nextElement();
      loadProcHandler(propertyReader, key);
    }

    try
    {
      // The locator is loaded only after all handler tables are filled. A missing locator class or
      // a failed init aborts construction, unlike a failed handler.
      _locatorHandler = (XSLUILocatorHandler)propertyReader.getObjectProperty(CONFIG_XSLUILOCATORHANDLER,false);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw new IOException("XSLUIEngine: couldn't load locator: "+ ex.getMessage());
    }
    if (_locatorHandler==null)
      throw new IOException("XSLUIEngine: couldn't load locator: "+CONFIG_XSLUILOCATORHANDLER);

    // The locator gets the complete property set, so it can read its own keys, such as the root
    // path, from the same file.
    boolean initialized = _locatorHandler.init(configPath, propertyReader.getProperties(), _logHandler);
    if (initialized == false)
      throw new IOException("XSLUIEngine: couldn't initialize locator");

    // Get the XMLDOMBuilder
    try
    {
      _xmlBuilder = new XMLDOMBuilder(_logHandler);
    }
    catch (XMLProcessingException xpe)
    {
      throw new IOException("XSLUIEngine.process: Couldn't create XMLDOMBuilder: "+xpe.getMessage());
    }
  }

  /**
   * Handles one request. When xmlTemplate is null, the template comes from a form action or from
   * the locator. Every exit either sends an error status, sends a 304, or writes a body and closes
   * the output stream. A missing locator, template name or path list gives 404 before the stream
   * is opened.
   */
  public void process(HttpServletRequest req, HttpServletResponse resp, String xmlTemplate) throws IOException
  {
    OutputStream out = null;

    Date tBegining = new Date();

    XSLUILocator locator = _locatorHandler.getLocator(req);

    if ( locator == null )
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "XSLUIEngine.process: couldn't find locator");
      return;
    }

    // The error document and its root element collect messages that form and element handlers add.
    // The root is copied into the expanded page only when it has children.
    Document errorDoc = null;
    Element errorRootElt = null;

    // Get the Document
    errorDoc = _xmlBuilder.newDocument();

    // Create the root Element of errors
    try
    {
      errorRootElt = errorDoc.createElement("errormessages");
    }
    catch (DOMException e)
    {
      if (_logHandler.isLogEnabled())
        _logHandler.error("XSLUIEngine.process: Could not create errorRootElt: "+e.getMessage());
    }

    String action = null;
    String next_view = null;


    //Form Handler
    next_view = req.getParameter("nextview");
    // An action is taken only when the parameter occurs exactly once with a non-empty value. Two
    // values are logged and ignored, and so is an unknown action. In both cases xmlTemplate stays
    // as passed in.
    String[] actionTable = req.getParameterValues(_formActionAttribute);
    if ( actionTable != null )
    {
      if ( actionTable.length == 1 )
      {
        if (actionTable[0].length() > 0 )
        {
          action = actionTable[0];
          FormHandler formHandler = (FormHandler)_formHandlerTable.get(action);
          if ( formHandler != null )
          {
            boolean success = formHandler.process(req, errorRootElt);
            if ( success )
            {
              // A requested nextview is used only if it is non-empty and has no ".." path segment.
              // Otherwise the handler's configured next view is used, which may be null and then
              // falls through to the locator's template.
              if ( next_view != null && next_view.length() > 0 && isRelativeTemplateName(next_view) )
              {
                xmlTemplate = next_view;
              }
              else
              {
                xmlTemplate = formHandler.getNextView();
              }
            }
            else
              xmlTemplate = formHandler.getErrorView();
          }
          else
          {
            if (_logHandler.isLogEnabled())
              _logHandler.error("XSLUIEngine.process: unrecognized action: "+ action);
          }
        }
      }
      else
      {
        if (_logHandler.isLogEnabled())
          _logHandler.error("XSLUIEngine.process: more than one action: "+ actionTable.length);
      }
    }

    if (xmlTemplate == null)
    {
      xmlTemplate = locator.getXMLTemplate();
      if ( xmlTemplate== null)
      {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "XSLUIEngine.process: Couldn't find template name");
        return;
      }
    }

    // Make sure that we use the XML file of the screen to be expanded.
    if (xmlTemplate.endsWith(".xml") || xmlTemplate.endsWith(".xsl"))
    {
    }
    else
    {
      // Any other extension is swapped for ".xml", so the XML screen is always loaded.
      // "orders.htm" becomes "orders.xml" and "orders" becomes "orders.xml". ".profile" has its
      // dot at index 0, is not cut, and becomes ".profile.xml".
      int separator = xmlTemplate.lastIndexOf(".");
      if (separator > 0)
        xmlTemplate = xmlTemplate.substring(0, separator)+".xml";
      else
        xmlTemplate = xmlTemplate+".xml";
    }

    String[] pathList = locator.getPathList();
    if ( pathList == null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "XSLUIEngine.process: Couldn't find path list");
      return;
    }

    String dictionaryName = locator.getDictionaryName();
    // The output stream is fetched before loading, so the later error exits close it themselves.
    out = resp.getOutputStream();

    // Get the Document to be expanded
    CacheableXML cachedXMLDoc = null;
    Document xmlDoc = null;
    try
    {
      cachedXMLDoc = _xslxmlCache.getXMLTemplateCacheable(xmlTemplate, pathList);
    }
    catch (XMLProcessingException xe)
    {
      // Exceptions from the cache are logged and answered with an HTTP error status.
      _logHandler.error("XSLUIEngine.process: "+xe.getMessage());
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "XSLUIEngine.process: couldn't load "+xmlTemplate);
      return;
    }

    if ( cachedXMLDoc == null )
    {
      // sendError comes before the stream is closed, as a closed stream commits the response.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "XSLUIEngine.process: couldn't find template Document "+xmlTemplate);
      out.close();
      return;
    }

    // Get the XML Document to be expanded
    xmlDoc = (Document) cachedXMLDoc.getObject();
    if ( xmlDoc == null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "XSLUIEngine.process: couldn't find XML Document "+xmlTemplate);
      out.close();
      return;
    }

    // Look for a ProcessingInstruction
    ProcInstruction procInstruction = new ProcInstruction(xmlDoc);
    // Without an href from a processing instruction in the prolog, the cached XML bytes are sent
    // directly and no element handler runs.
    String processingTemplateName = procInstruction.getHRef();
    if ( processingTemplateName == null )   // no processing instruction: the XML is sent as is
    {
      // Get the translated Document
      if ( dictionaryName != null )
      {
        try
        {
          // With a dictionary, the three-argument lookup fetches the translated variant of the
          // same template. Its cache entry supplies both the bytes and the load time used below.
          cachedXMLDoc = _xslxmlCache.getXMLTemplateCacheable(xmlTemplate, dictionaryName, pathList);
        }
        catch (XMLProcessingException xe)
        {
          _logHandler.error("XSLUIEngine.process: "+xe.getMessage());
          resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "XSLUIEngine.process: couldn't load "+xmlTemplate);
          return;
        }

        if ( cachedXMLDoc == null )
          throw new IOException("XSLUIEngine.process: Couldn't find translated template Document");

        // Get the translated XML Document
        xmlDoc = (Document) cachedXMLDoc.getObject();
        if ( xmlDoc == null)
          throw new IOException("XSLUIEngine.process: Couldn't find XML translated Document "+xmlTemplate);
      }

      //Check if the client has the updated file
      long lCacheDateServerSide =  cachedXMLDoc.getLastLoaded();
      Date dCacheDateServerSide = new Date(lCacheDateServerSide);
      long lCacheDateClientSide = req.getDateHeader("If-Modified-Since");

      // getDateHeader returns -1 when If-Modified-Since is absent, which forces a send. HTTP dates
      // carry whole seconds, so a gap under 1000 ms counts as up to date. For example, a server
      // time of 10,500 ms and a client time of 10,000 ms give a 304, while a client time of 9,000
      // ms resends.
      if (lCacheDateClientSide < 0 || (lCacheDateServerSide - lCacheDateClientSide)>=1000)
      {
        // Need to send the file
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // A GMT calendar is used so the weekday matches the GMT date text from toGMTString.
        // DAY_OF_WEEK runs from 1 for Sunday, hence the minus one.
        c.setTime(dCacheDateServerSide);

        String dow_CacheDateServerSide = _weekday[c.get(Calendar.DAY_OF_WEEK) - 1];
        byte[] xml2return = cachedXMLDoc.getXMLContent();
        resp.setContentType("text/xml");
        resp.setHeader("Last-Modified", dow_CacheDateServerSide + ", " + dCacheDateServerSide.toGMTString());
        resp.setHeader("Content-Length", String.valueOf(xml2return.length));
        out.write(xml2return);
      }
      else
      {
        if ( _logHandler.isLogEnabled() )
        {
          _logHandler.debug("XSLUIEngine.process GET request for file : "+
                            xmlTemplate+". Client cached file up to date. Returning status "+
                            HttpServletResponse.SC_NOT_MODIFIED+'.');
        }
        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      }

      out.close();

      return;
    }

    // Expand the tree
    Date tBeforeExpand = new Date();

    // The expander calls the element handlers for each element as the template root is copied.
    // Each request gets its own expander, because it holds this request and its error root.
    XMLExpandHandler expander = new XMLExpandHandler(this, req, _elementHandlerTable, errorDoc, errorRootElt);

    Document expandedDoc = null;
    try
    {
      // The template's root element in the new document is replaced by the expanded copy, so the
      // cached template itself is never modified by the handlers.
      expandedDoc = _xmlBuilder.newDocument(xmlDoc);
      expandedDoc.removeChild(expandedDoc.getDocumentElement());
      expandedDoc.appendChild(_xmlBuilder.copyNode(xmlDoc.getDocumentElement(), expandedDoc, expander));
      if(errorRootElt.hasChildNodes())
        expandedDoc.getDocumentElement().appendChild(_xmlBuilder.copyNode(errorRootElt, expandedDoc));
    }
    catch (XMLProcessingException xpe)
    {
      throw new IOException("XSLUIEngine.process: Error while expanding tree: "+xpe.getMessage());
    }

    Date tAfterExpand = new Date();

    // encodeURL("/") adds any session rewrite to "/", and dropping the leading slash leaves only
    // that suffix. Without URL rewriting this is the empty string.
    String encodedURL = resp.encodeURL("/").substring(1);

    Element rootElement = expandedDoc.getDocumentElement();
    rootElement.setAttribute("sessionstring", encodedURL);

    String contextURI = req.getContextPath();
    // A blank context path is stored as an empty string, so stylesheets always find the contexturi
    // attribute.
    if ( contextURI == null || (contextURI != null && contextURI.trim().length() == 0))
    {
      contextURI = "";
    }
    rootElement.setAttribute("contexturi", contextURI);

    if ( action != null ) // from form
    {
      rootElement.setAttribute("uiaction", action);
    }

    // nextview is emptied when it is absent or already names the template being shown, compared
    // without case. Only a nextview that was not followed is passed on.
    if ( xmlTemplate.equalsIgnoreCase(next_view) || next_view == null )
    {
      rootElement.setAttribute("nextview", "");
    }
    else
    {
      rootElement.setAttribute("nextview", next_view);
    }






    // Should the XML be dumped-out (for debugging purposes) ?
    String dumpXML = req.getParameter("dumpXML");
    // The request parameter wins over the template's dumpXML attribute. getAttribute on DOM
    // returns an empty string when the attribute is unset, so only the value "1" turns dumping on.
    if (dumpXML == null)
      dumpXML = rootElement.getAttribute("dumpXML");
    if ( dumpXML != null && dumpXML.equals("1") )
    {
      Date tBeforeDumping = new Date();

      resp.setContentType("text/xml");
      // Dump the browser specific tree
      try
      {
        // remove the PI to prevent XSL processing
        Node child = expandedDoc.getFirstChild();
        // The next sibling is read before removal, because a removed node no longer links to its
        // former siblings. Without the processing instructions the client shows the expanded XML
        // instead of styling it.
        while (child != null)
        {
          Node next = child.getNextSibling();
          if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
          {
             expandedDoc.removeChild(child);
          }
          child = next;
        }

        XMLDOMBuilder.dumpNode(expandedDoc, out);
      }
      catch (XMLProcessingException xpe)
      {
        throw new IOException("XSLUIEngine.process: Couldn't dump expanded XML"+xmlTemplate+" : "+xpe.getMessage());
      }

      out.close();

      if(_logHandler.isLogEnabled())
      {
        Date tAfterDumping = new Date();
        Date tEnd = new Date();
        // Phase times are differences between the Date stamps taken along the way. For example,
        // with a total of 200 ms and an expansion of 50 ms, the expansion percentage is
        // (50*100)/200 = 25, in integer arithmetic.
        long tTotal   = Math.max(tEnd.getTime()-tBegining.getTime(), 1);
        long tPreproc =(tBeforeExpand.getTime()-tBegining.getTime());
        long tExpand  = (tAfterExpand.getTime()-tBeforeExpand.getTime());
        long tInter   = (tBeforeDumping.getTime()-tAfterExpand.getTime());
        long tDumping = (tAfterDumping.getTime()-tBeforeDumping.getTime());
        long tFinal   = (tEnd.getTime()-tAfterDumping.getTime());

        _logHandler.debug("Total       time: "+tTotal);

        // These percentages divide by tTotal, counted as 1 ms for a request that completes within
        // the same millisecond.
        _logHandler.debug("Preprocess  time: "+tPreproc+" ("+((tPreproc * 100)/tTotal)+"%)");
        _logHandler.debug("Expand      time: "+tExpand+" ("+((tExpand * 100)/tTotal)+"%)");
        _logHandler.debug("Inter proc  time: "+tInter+" ("+((tInter * 100)/tTotal)+"%)");
        _logHandler.debug("Dumping     time: "+tDumping+" ("+((tDumping * 100)/tTotal)+"%)");
      }

      return;
    }

    // Expansion is done

    boolean isXSLProcessing = procInstruction.isTypeXSL();

    // If XSLT processing and can be done client side, just dump
    if ( isXSLProcessing && locator.supportClientXSLProcessing() )
    {
      // The stylesheet instruction stays in the dumped document, so the client performs the XSL
      // step.
      Date tBeforeDumping = new Date();

      resp.setContentType("text/xml");
      try
      {
        XMLDOMBuilder.dumpNode(expandedDoc, out);
      }
      catch (XMLProcessingException xpe)
      {
        throw new IOException("XSLUIEngine.process: Couldn't dump expanded XML"+xmlTemplate+" : "+xpe.getMessage());
      }

      Date tAfterDumping = new Date();

      out.close();

      Date tEnd = new Date();
      long tTotal   = Math.max(tEnd.getTime()-tBegining.getTime(), 1);
      long tPreproc =(tBeforeExpand.getTime()-tBegining.getTime());
      long tExpand  = (tAfterExpand.getTime()-tBeforeExpand.getTime());
      long tInter   = (tBeforeDumping.getTime()-tAfterExpand.getTime());
      long tDumping = (tAfterDumping.getTime()-tBeforeDumping.getTime());
      long tFinal   = (tEnd.getTime()-tAfterDumping.getTime());

      _logHandler.debug("Total       time: "+tTotal);

      _logHandler.debug("Preprocess  time: "+tPreproc+" ("+((tPreproc * 100)/tTotal)+"%)");
      _logHandler.debug("Expand      time: "+tExpand+" ("+((tExpand * 100)/tTotal)+"%)");
      _logHandler.debug("Inter proc  time: "+tInter+" ("+((tInter * 100)/tTotal)+"%)");
      _logHandler.debug("Dumping     time: "+tDumping+" ("+((tDumping * 100)/tTotal)+"%)");

      return;
    }
    else
    {
      //use the defaults
      String contentTypeString = null;
      // content-type and charset attributes on the expanded root set the response type. Without
      // content-type it is "text/html", so a root with neither gives "text/html; charset=UTF-8".
      String ctype = rootElement.getAttribute("content-type");
      if (ctype == null || ctype.length() <= 0)
        ctype = "text/html";

      String cset = rootElement.getAttribute("charset");
      // Without a charset attribute, the response charset is UTF-8.
      if (cset == null || cset.length() <= 0) {
         cset = "UTF-8";
      }
      contentTypeString = ctype + "; " + "charset" + "=" + cset;
      resp.setContentType(contentTypeString);
    }

    if (!isXSLProcessing)
    {
        //it is a hook for processing via custom servlet
        ProcessingHandler hook = (ProcessingHandler) _procHandlerTable.get(processingTemplateName);
        // Non-XSL instructions use their href as the key into the hook table. A missing hook is
        // logged, and the href is then handed to the XSL processor pool lookup below.
        if (hook != null)
        {
            try
            {
                hook.process(req, expandedDoc, out);
            }
            catch (Exception e)
            {
                _logHandler.error("ProcessingHandler hook: Error while processing: "+ e.getClass()+ ": "+e.getMessage());
                e.printStackTrace();
                // An error status is sent only if the hook has not yet committed the response,
                // since headers cannot change after that.
                if (!resp.isCommitted())
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ProcessingHandler hook: Error while processing");
            }
            out.close();
            return;
        }
        else
        {
            _logHandler.error("ProcessingHandler hook: hook not found: "+ processingTemplateName);
        }
    }

    // Get the XSLProcessor
    XSLProcessorPool xslProcessorPool = null;
    try
    {
      // The pool is looked up by href, dictionary and search path, so each dictionary gets its own
      // translated stylesheet pool.
      xslProcessorPool = _xslxmlCache.getXSLProcessorPool(processingTemplateName, dictionaryName, pathList);
    }
    catch (XMLProcessingException xe)
    {
      _logHandler.error("XSLUIEngine.process: "+xe.getMessage());
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "XSLUIEngine.process: couldn't load "+processingTemplateName);
      return;
    }

    if ( xslProcessorPool == null )
      throw new IOException("XSLUIEngine.process: Couldn't find XSLProcessorPool: "+processingTemplateName);

    // Process the final XML
    Date tBeforeProcessing = new Date();

    try
    {
      // _useTranslets is passed through from configuration and decides how the pool runs the
      // transformation.
      xslProcessorPool.process(expandedDoc, out, _useTranslets);
    }
    catch (XSLProcessingException xpe)
    {
      _logHandler.error("Error while processing "+processingTemplateName+": "+xpe.getMessage());
      if (!resp.isCommitted())
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error while processing "+processingTemplateName);
      return;
    }

    Date tAfterProcessing = new Date();

    out.close();

    Date tEnd = new Date();
    long tTotal   = Math.max(tEnd.getTime()-tBegining.getTime(), 1);
    long tPreproc =(tBeforeExpand.getTime()-tBegining.getTime());
    long tExpand  = (tAfterExpand.getTime()-tBeforeExpand.getTime());
    long tInter   = (tBeforeProcessing.getTime()-tAfterExpand.getTime());
    long tProcessing = (tAfterProcessing.getTime()-tBeforeProcessing.getTime());
    long tFinal   = (tEnd.getTime()-tAfterProcessing.getTime());

    _logHandler.debug("Total       time: "+tTotal);

    _logHandler.debug("Preprocess  time: "+tPreproc+" ("+((tPreproc * 100)/tTotal)+"%)");
    _logHandler.debug("Expand      time: "+tExpand+" ("+((tExpand * 100)/tTotal)+"%)");
    _logHandler.debug("Inter proc  time: "+tInter+" ("+((tInter * 100)/tTotal)+"%)");
    _logHandler.debug("Process     time: "+tProcessing+" ("+((tProcessing * 100)/tTotal)+"%)");
    _logHandler.debug("Final       time: "+tFinal+" ("+((tFinal * 100)/tTotal)+"%)");
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private Data Members
  private HashMap                   _elementHandlerTable = null;
  /**
   * Maps a form action value to its FormHandler, filled in the constructor and only read in
   * process.
   */
  private HashMap                   _formHandlerTable = null;
  /**
   * Maps a processing instruction href to a ProcessingHandler hook.
   */
  private HashMap                   _procHandlerTable = null;

  /**
   * Serves both parsed templates and XSL processor pools, and is built with the reload flag and
   * the UI root.
   */
  private XSLXMLCache               _xslxmlCache = null;

  private XSLUILocatorHandler       _locatorHandler = null;
  private XSLXMLLogHandler          _logHandler = null;
  private XMLDOMBuilder             _xmlBuilder = null;
  private boolean                   _useGzip = false;
  private boolean                   _useTranslets = false;
  /**
   * Name of the request parameter whose single value selects a form handler. It defaults to
   * "myaction".
   */
  private String                    _formActionAttribute = null;
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, for the Last-Modified header.
   */
  private String[]                  _weekday = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
  /**
   * Absolute UI root, built from configPath and the configured relative path.
   */
  private String                    _uiRootPath = null;

  /**
   * Splits on forward and back slashes and rejects a name if any segment is exactly "..".
   * "../admin/x" gives false, while "forms/next" and "a..b" give true.
   */
  private static boolean isRelativeTemplateName(String name)
  {
    String[] segments = name.split("[/\\\\]");
    for (int i = 0; i < segments.length; i++)
    {
      if (segments[i].equals(".."))
        return false;
    }
    return true;
  }

  /**
   * Registers an element handler under its key only after init succeeds. If a translation path is
   * configured and the translator cannot be built, the handler is left out.
   */
  private void loadXMLHandler(PropertyReader propertyReader, String key)
  {
    ElementHandler handler = null;

    try
    {
     handler = (ElementHandler)propertyReader.getObjectProperty(CONFIG_XMLHANDLER_PREFIX+key, false);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      _logHandler.error("XSLUIEngine: couldn't load "+key+" : "+ ex.getMessage());
      return;
    }

    boolean initialized = handler.init(propertyReader, _logHandler);

    if ( initialized == true )
    {

      // With an empty default, this returns null when no xlatepath property exists, and the
      // translator step is then skipped.
      File xlateConfigPath = propertyReader.getFileProperty(
        CONFIG_XMLHANDLER_PREFIX+key+CONFIG_HANDLER_XLATEPATH, "");

      if ( xlateConfigPath!= null )
      {
        DbTranslation translator = null;
        try
        {
          translator = new DbTranslation(xlateConfigPath);
        }
        catch(java.lang.Exception dte)
        {
          _logHandler.error("XSLUIEngine: couldn't load xlator for "+key+" : "+dte+" : "+dte.getMessage());
          return;
        }
        handler.setTranslator(translator);
      }

      //else Error translator not created

      _elementHandlerTable.put(key, handler);
      // The key registered here is matched against element tag names during expansion.
      _logHandler.debug("XSLUIEngine.loadElementHandler: adding a handler for element "+key);
    }
    else
    {
      _logHandler.error("XSLUIEngine: couldn't initialize "+key);
    }
  }

  /**
   * Registers a form handler under its action key. The next and error views are read as plain
   * strings and may be null.
   */
  private void loadFormHandler(PropertyReader propertyReader, String key)
  {
    // check if exists
    FormHandler handler = null;
    // A key already in the table is not loaded a second time.
    handler = (FormHandler)_formHandlerTable.get(key);
    if (handler != null)
      return;

    try
    {
      handler = (FormHandler)propertyReader.getObjectProperty(CONFIG_FORMHANDLER_PREFIX+key, false);
    }
    catch( Exception ex)
    {
      _logHandler.error("XSLUIEngine.loadFormHandler: couldn't load "+ key+" : "+ ex.getMessage());
      ex.printStackTrace();
      return;
    }

    boolean initialized = handler.init(key, propertyReader, _logHandler);
    if (initialized==false)
      _logHandler.error( "XSLUIEngine.loadFormHandler: couldn't initialize "+key);

    String view = propertyReader.getStringProperty(CONFIG_FORMHANDLER_PREFIX+key+CONFIG_FORMHANDLER_NEXTVIEW, null);
    handler.setNextView(view);
    view = propertyReader.getStringProperty(CONFIG_FORMHANDLER_PREFIX+key+CONFIG_FORMHANDLER_ERRORVIEW, null);
    handler.setErrorView(view);

    File xlateConfigPath = propertyReader.getFileProperty(
      CONFIG_FORMHANDLER_PREFIX+key+CONFIG_HANDLER_XLATEPATH, "");

    if ( xlateConfigPath!= null )
    {
      DbTranslation translator = null;
      try
      {
        // Only DbTransException is caught here. A translator failure drops this form handler from
        // the table.
        translator = new DbTranslation(xlateConfigPath);
      }
      catch(DbTransException dte)
      {
        _logHandler.error("XSLUIEngine: couldn't load xlator"+key+" : "+dte.getMessage());
        return;
      }

      handler.setTranslator(translator);
     }

     // else Error translator not created


     _formHandlerTable.put(key, handler);
    _logHandler.debug("XSLUIEngine.loadFormHandler: adding a handler for action "+key);
  }

  /**
   * Registers a processing hook under the key that process later looks up by href. The rules match
   * the element handler loader: registration happens only after init succeeds and, if a
   * translation path is configured, after the translator loads.
   */
  private void loadProcHandler(PropertyReader propertyReader, String key)
  {
    ProcessingHandler handler = null;

    try
    {
     handler = (ProcessingHandler)propertyReader.getObjectProperty(CONFIG_PROCHANDLER_PREFIX+key, false);
    }
    catch (Exception ex)
   {
      ex.printStackTrace();
      _logHandler.error("XSLUIEngine: couldn't load "+key+" : "+ ex.getMessage());
      return;
    }

    boolean initialized = handler.init(propertyReader, _logHandler);

    if ( initialized == true )
   {
      File xlateConfigPath = propertyReader.getFileProperty(
        CONFIG_PROCHANDLER_PREFIX+key+CONFIG_HANDLER_XLATEPATH, "");

      if ( xlateConfigPath!= null )
      {
        DbTranslation translator = null;
        try
        {
          translator = new DbTranslation(xlateConfigPath);
        }
        catch(java.lang.Exception dte)
        {
          _logHandler.error("XSLUIEngine: couldn't load xlator for "+key+" : "+dte+" : "+dte.getMessage());
          return;
        }
        handler.setTranslator(translator);
      }
      //else Error translator not created
      _procHandlerTable.put(key, handler);
      _logHandler.debug("XSLUIEngine.loadProcHandler: adding a handler for element "+key);
    }
    else
    {
      _logHandler.error("XSLUIEngine: couldn't initialize "+key);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private classes
  private class ProcInstruction
  {
    /**
     * Scans only the nodes before the root element. Each processing instruction with a type, a
     * closing quote and an href overwrites the previous values, so the last complete one wins.
     */
    public ProcInstruction(Document doc)
    {
      for(Node child = doc.getFirstChild(); child!=null && (child.getNodeType() != Node.ELEMENT_NODE); child = child.getNextSibling())
      {
        if(child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
        {
          ProcessingInstruction pi = (ProcessingInstruction)child;
          String piContent = pi.getData();
          if (piContent != null)
          {
            // skip the attribute name, '=' and the opening quote
            int beginType = piContent.indexOf("type");
            // The +6 step skips the six characters of type=" or href=", so the layout must be
            // exact. For data type="text/xsl" href="main.xsl", type starts at index 6 and ends at
            // the quote at 14, giving "text/xsl", and href runs from 22 to 30, giving "main.xsl".
            if (beginType != -1)
            {
              beginType += 6;
              int endType = piContent.indexOf("\"", beginType);
              if (endType != -1)
              {
                int beginHref = piContent.indexOf("href");
                if (beginHref != -1)
                {
                  beginHref += 6;
                  int endHref = piContent.indexOf("\"", beginHref);
                  if (endHref != -1)
                  {
                    _type = piContent.substring(beginType, endType);
                    _href = piContent.substring(beginHref, endHref);
                  }
                }
              }
            }
          }
        }
      }
    }

    public String getType()
    {
      return _type;
    }

    public String getHRef()
    {
      return _href;
    }

    /**
     * Only the exact type "text/xsl" selects the XSL path. Any other type sends process to the
     * hook table first.
     */
    public boolean isTypeXSL()
    {
      if ( _type != null && _type.equals("text/xsl"))
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    private String _type = null;
    private String _href = null;
  }

  /**
   * A DOM copy callback that routes each copied element by tag name to its ElementHandler.
   * preElementHandler calls preExpand and elementHandler calls expand, and elements with no
   * handler are copied unchanged.
   */
  private static class XMLExpandHandler extends XMLDOMContentHandler
  {
    public XMLExpandHandler(XSLUIEngine engine, HttpServletRequest httpRequest, HashMap elementHandlerTable, Document errorDoc, Element errorRootElt)
    {
      this.engine = engine;
      _elementHandlerTable = elementHandlerTable;
      _httpRequest = httpRequest;
      _errorDoc = errorDoc;
      _errorRootElt = errorRootElt;
    }

    public void preElementHandler(Element element, Document doc)
    {
      ElementHandler elementHandler = (ElementHandler)_elementHandlerTable.get(element.getTagName());
      if(elementHandler == null)
        return;

      try
      {
        // Exceptions from a handler are logged and swallowed, so one failing element does not stop
        // the expansion of the rest of the tree.
        elementHandler.preExpand(_httpRequest, element, _errorRootElt);
      }
      catch(Exception e)
      {
        engine._logHandler.error("XMLExpandHandler.preElementHandler: Error while pre-processing <"+
        element.getTagName()+">: "+ e.getClass()+ ": "+e.getMessage());
      }

    }

    public void elementHandler(Element element, Document doc)
    {
      ElementHandler elementHandler = (ElementHandler)_elementHandlerTable.get(element.getTagName());
      if(elementHandler == null)
        return;

      try
      {
        elementHandler.expand(_httpRequest, element, _errorRootElt);
      }
      catch(Exception e)
      {
        engine._logHandler.error("XMLExpandHandler.elementHandler: Error while processing <"+
        element.getTagName()+">: "+ e.getClass()+ ": "+e.getMessage());
      }

    }
    /**
     * Used only to reach the engine's log handler. The nested class is static, so the engine must
     * be passed in explicitly.
     */
    private final XSLUIEngine engine;

    private HashMap _elementHandlerTable = null;
    private HttpServletRequest _httpRequest = null;
    private Document _errorDoc = null;
    /**
     * Error root of the current request, where handlers append their messages.
     */
    private Element _errorRootElt = null;
  }
}
