package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The default locator: for the request path /abs/search.xml below the
 * context, the template is search.xml, looked up in &lt;root&gt;/abs/ then
 * in &lt;root&gt;/, and translated with dictionary_&lt;lang&gt;.xml, lang being
 * the session's "userlang" (en without one).
 * <dl>
 * <dt><code>defaultxsluilocatorhandler.rootpath</code></dt>
 * <dd>the ui folder, relative to the configuration folder</dd>
 * <dt><code>defaultxsluilocatorhandler.clientxsl</code></dt>
 * <dd>true when the browser applies the stylesheets (false by default)</dd>
 * </dl>
 */
public class DefaultXSLUILocatorHandler extends XSLUILocatorHandler {

    public static final String CONFIG_CLIENTXSL =
        "defaultxsluilocatorhandler.clientxsl";

    public boolean init(File configPath,
                        Properties configProperties,
                        XSLXMLLogHandler logHandler) {
        super.init(configPath, configProperties, logHandler);
        String rootPath = configProperties.getProperty(
            XSLUIEngine.CONFIG_ROOTPATH, "../ui").trim();
        // Relative to the configuration folder: with configPath /etc/app and the default "../ui",
        // the root is /etc/app/../ui, absolute but not normalised.
        _rootPath = new File(configPath, rootPath).getAbsolutePath();
        _clientXSL = Boolean.valueOf(configProperties.getProperty(
            CONFIG_CLIENTXSL, "false").trim()).booleanValue();
        return true;
    }

    public XSLUILocator getLocator(HttpServletRequest request)
        throws IOException {
        // Path info is appended so that a servlet mapped by prefix still sees the full path below
        // the context.
        String path = request.getServletPath();
        if (request.getPathInfo() != null) {
            path += request.getPathInfo();
        }
        // For "/abs/search.xml", slash is 4 and the template is "search.xml"; for "/abs/" the
        // template is empty and becomes null.
        int slash = path.lastIndexOf('/');
        String template = path.substring(slash + 1);
        if (template.length() == 0) {
            template = null;
        }

        String root = _rootPath + File.separator;
        String[] pathList;
        // A slash at index 0 means no subfolder, so only the root is searched; otherwise the
        // subfolder comes first, ahead of the root.
        if (slash > 0) {
            pathList = new String[] {
                root + path.substring(1, slash + 1).replace('/', File.separatorChar),
                root };
        } else {
            pathList = new String[] { root };
        }

        String lang = null;
        // false: looking up the language never creates a session.
        HttpSession session = request.getSession(false);
        if (session != null) {
            lang = (String) session.getAttribute(SessionConstants.LANG);
        }
        // Without a session or a userlang the English dictionary, dictionary_en.xml, is used.
        if (lang == null || lang.length() == 0) {
            lang = "en";
        }
        return new XSLUILocator(template, "dictionary_" + lang + ".xml",
                                pathList, _clientXSL);
    }

    private String _rootPath = null;
    private boolean _clientXSL = false;
}
