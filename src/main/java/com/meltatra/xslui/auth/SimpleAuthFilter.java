package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SimpleAuthFilter extends XSLAuthFilter {
    public static final String CONFIG_FILENAME = "xslauth.properties";
    public static final String CONFIG_USERSESSION_PREFIX = "usersession";
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";

    /**
       Empty constructor.
    */
    public SimpleAuthFilter(){
        super();
    }

    ////////////////////////AuthFilter Interface///////////////////////
    public void init(FilterConfig config) throws ServletException {
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        PropertyReader propertyReader = super.getPropertyReader();

        _defaultDomain = propertyReader.getStringProperty(CONFIG_DEFAULTDOMAIN, "mail.example");

        try {
            // The usersession property names the factory class. Any failure here makes init throw,
            // so the filter is not put in service.
            _userFactory = (UserSessionFactory) propertyReader.getObjectProperty(CONFIG_USERSESSION_PREFIX, true);
        }
        catch (Exception ex) {
            throw new ServletException("Cant initialize UserSessionFactory:" + ex.getMessage());
        }
    }

    /**
       The filter method checks the session to look for an authenticated
       request. If one is found the chain is forwarded to the next object.
       Otherwise it takes the user from the session or the request, checks
       the password and creates the user session. The request is passed
       down the chain in any case.
    */

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
    throws java.io.IOException, ServletException{
        HttpServletRequest request = (HttpServletRequest) req;
        HttpSession session = request.getSession(true);
        UserSession userSession;

        userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");
        // already authenticated request, lets carry on.
        if(userSession != null){
            chain.doFilter(req, response);
            // The session is invalidated only after the chain has finished with this request.
            if(invalidateSession(request))
               session.invalidate();
            return;
        }

        // validate the user if we can find it, and we need to create a usersession object for this guy
        // first, check if we have a uid, domain in the session already.

        String uid = (String)session.getAttribute("uid");
        String domain = (String)session.getAttribute("domainname");
        // The default domain is written to the session, but the local domain stays null. This
        // request therefore still takes the login path below.
        if (domain == null || domain.length() <=0)
            session.setAttribute("domainname", _defaultDomain);
        
        boolean needAuth = true;
        //we have uid, domain already, no need to look further
        if(uid != null && uid.length() > 0 && domain != null && domain.length() > 0){
            needAuth = false;
        }
        else {
            String login = getUserFromRequest(request);
            // not authenticated, and no user passed in, pass the request on
            if(login == null){
                chain.doFilter(req, response);
                return;
            }

            int sep = login.lastIndexOf("@");
            if(sep!=-1){
                // fully qualified name
                uid = login.substring(0,sep);
                domain = login.substring(sep+1);
            }
            else {
                uid = login;
                domain = _defaultDomain;
            }
        }
        
        // so by now, we should have a valid uid and domain... get this guy's password and get him going
        userSession = _userFactory.newUserSession(uid,domain);

        if(userSession == null){
            Logging.trace(Logging.SERVLET,"couldnt create user " + uid + "(domain " + domain + ")");
            chain.doFilter(req,response);
            return;
        }

        String passwd = null;
        // The user "anonymous" skips the password check and leaves uid and domainname unset in the
        // session.
        if(needAuth && !uid.equals("anonymous")){
            String passwdParam = getPasswordFromRequest(request);
            passwd = userSession.getUserAttrib("password");
            // a user without a password is accepted only if no password was given
            if((passwd != null && !passwd.equals(passwdParam)) || (passwd == null && passwdParam !=null)){
                // password doesnt match, get out
                chain.doFilter(req, response);
                return;
            }


            session.setAttribute("uid", uid);
            session.setAttribute("domainname", domain);
            Logging.trace(Logging.AUTH, "SimpleAuthFilter: user " + uid + "@" + domain + " authenticated");
        }


       session.setAttribute("com.meltatra.xslui.ui.clientIP", request.getRemoteAddr());
       String lang = userSession.getPreferredLanguage();
       session.setAttribute("userlang", lang);

       // The usersession attribute is set last. Its presence is what marks the session as
       // authenticated on later requests.
       session.setAttribute("com.meltatra.xslui.ui.usersession",userSession); 
    
       Logging.trace(Logging.AUTH, "SimpleAuthFilter: user " + uid + "@" + domain + " session created");
       chain.doFilter(req, response);

       if(invalidateSession(request))
          session.invalidate();
     
       return;
    }

    public void destroy() {
      /*
       *do nothing.
       */
    }
    
    private UserSessionFactory  _userFactory = null;
    private String  _defaultDomain = null;
}
