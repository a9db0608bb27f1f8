/*
 * Servlet filter that tries to sign in a visitor from another application's SSO cookie, and every
 * path ends in chain.doFilter. For a session with no user session object it issues this
 * application's SSO cookie, records the client IP and asks MessagingSSO to verify the other
 * cookies. On a reply of the form "fquid=uid@domain", it stores uid and domainname in the session.
 * SimpleAuthFilter reads those two attributes and then builds the user session without asking for
 * a password.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagingSSOAuthFilter extends XSLAuthFilter {
    public static final String CONFIG_FILENAME = "xslauth.properties";
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    
    /**
       Empty constructor.
        */
    public MessagingSSOAuthFilter(){
        super();
    }
    
    ////////////////////////AuthFilter Interface///////////////////////
    public void init(FilterConfig config) throws ServletException {
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        PropertyReader propertyReader = super.getPropertyReader();
       
        _defaultDomain = propertyReader.getStringProperty(CONFIG_DEFAULTDOMAIN, "mail.example");
        
        _messagingSSO = new MessagingSSO(propertyReader);
        
        _enabled = _messagingSSO.isEnabled();
    }
    
    /**
       The filter method checks the session to look for an authenticated
       request. If none is found it sets the SSO cookie, verifies the SSO
       cookies of the request and, on success, stores the user id and
       domain in the session. The request is always passed down the chain.
    */
    
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
        throws java.io.IOException, ServletException{
        // When SSO is disabled in the configuration, every request passes straight through.
        if(_enabled == false) {
            chain.doFilter(req, response);
            return;
        }
        
        HttpServletRequest request = (HttpServletRequest) req;
        // Creating the session here gives getSSOCookie an id to put into the cookie.
        HttpSession session = request.getSession(true);
        
        
        UserSession userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        // already authenticated request, lets carry on.
        if(userSession != null){
            chain.doFilter(req, response);
            return;
        }
        
        // Issued on each request that is not yet authenticated, so the cookie holds the current
        // session id.
        Cookie cookie = _messagingSSO.getSSOCookie(session);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.addCookie(cookie);
        
        String clientIP = req.getRemoteAddr();
        // The verify servlet later compares the client parameter of a verify call against this
        // value.
        session.setAttribute("com.meltatra.xslui.ui.clientIP", clientIP);
        
        Cookie[] cookies = request.getCookies();
        if ((cookies == null) || (cookies.length == 0)) {
            chain.doFilter(req, response);
            return;
        }
        
        // ignoreSelf is true, so this application's own cookie is not sent out and only other
        // applications' cookies are verified.
        Vector userCred = _messagingSSO.verifySSO(cookies, clientIP, true);
        if (userCred == null || userCred.size() < 2) {
            chain.doFilter(req, response);
            return;
        }
        
        String fquidStr = (String) userCred.elementAt(0);
        String typeStr = (String) userCred.elementAt(1);
        int sep = fquidStr.indexOf("=");
        // Trace: "fquid=u1@d1" gives sep 5 and fquid "u1@d1". A line with no =, or with = first or
        // last, is rejected.
        if ((sep <= 0) || (sep == (fquidStr.length() - 1))) {
            chain.doFilter(req, response);
            return;
        }
        
        String fquid = fquidStr.substring(sep + 1);
        // Using lastIndexOf lets the user id itself contain @. "u1@d1" splits at 2 into uid "u1"
        // and domain "d1", and @ first or last is rejected.
        sep = fquid.lastIndexOf("@");
        if ((sep <= 0) || (sep == (fquid.length() - 1))) {
            chain.doFilter(req, response);
            return;
        }
        
        String uid = fquid.substring(0, sep);
        String domain = fquid.substring(sep + 1);
        
        Logging.trace(Logging.AUTH,
                      "MessagingSSOAuth: login from " +
                      uid);
        
        session.setAttribute("uid", uid);
        session.setAttribute("domainname", domain);
        
        Logging.trace(Logging.AUTH,
                      "MessagingSSOAuthFilter: user " + uid + "@" + domain +
                      " authenticated");       
        chain.doFilter(req, response);
        return;
        
               
    }

    public void destroy() {
      /*
       *do nothing.
       */
    } 
    private String _defaultDomain = null;
    private boolean _enabled = true;
    private MessagingSSO _messagingSSO = null;
}
