/*
 * Answers the verify calls that MessagingSSO.verifySSO makes, writing line-based replies. A
 * request carrying this application's session cookie is answered from the local session, after its
 * client parameter is matched against the IP the filter stored. Any other request is passed on to
 * the other applications' verify URLs, and their reply is copied back.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.XSLServlet;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessagingVerifySSOServlet extends XSLServlet {
    public static final String CONFIG_FILENAME = "xslauth.properties";
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";

    /**
       Empty constructor.
        */
    public MessagingVerifySSOServlet() {
        super();
    }

    ////////////////////////AuthFilter Interface///////////////////////
    public void init(ServletConfig config) throws ServletException {
        _config_filename = CONFIG_FILENAME;
        super.init(config);
        PropertyReader propertyReader = super.getPropertyReader();

        _messagingSSO = new MessagingSSO(propertyReader);
        _enabled = _messagingSSO.isEnabled();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException {
        ServletOutputStream output = response.getOutputStream();

        // Every failure is reported as an Error= line, which isCredValid on the calling side
        // rejects.
        if (_enabled == false) {
            _messagingSSO.sendError(output, "SSO disabled");
            return;
        }

        Cookie[] cookies = request.getCookies();
        if ((cookies == null) || (cookies.length == 0)) {
            _messagingSSO.sendError(output, "No cookie in request");
            return;
        }

        // The client parameter is the address the calling side appended to the verify URL.
        String ipFromRequest = request.getParameter(MessagingSSO.CLIENTIP);
        // verifySSO sends this application's own SSO cookie under the session cookie name, so its
        // presence means the call concerns one of this server's sessions.
        if (_messagingSSO.hasSessionCookie(cookies) == true) {
            // this is a cookie from one of us, verify and send back.
            HttpSession session = request.getSession(true);
            String ipFromSession = (String)session.getAttribute("com.meltatra.xslui.ui.clientIP");

            // Both addresses must be present. Only the stored one is trimmed, and the comparison
            // ignores case.
            if ((ipFromRequest != null) && (ipFromSession != null) &&
                    (ipFromSession.trim().equalsIgnoreCase(ipFromRequest))) {
                UserSession userSession = (UserSession)session.getAttribute("com.meltatra.xslui.ui.usersession");

                // The session exists but no login was completed in it.
                if (userSession == null) {
                    _messagingSSO.sendError(output, "No valid cookie");
                    return;
                }

                String fquid = userSession.getUserId() + "@" +
                               userSession.getDomain();
                _messagingSSO.sendSuccess(output, fquid, "plaintext");
                return;
            } else {
                _messagingSSO.sendError(output, "IP addresses dont match");
                return;
            }
        }

        // this request has no session cookie, send it to other ValidateSSOURLs as
        // appropriate.
        Vector userCred = _messagingSSO.verifySSO(cookies, ipFromRequest, false);
        // Here ignoreSelf is false. A null result covers no mapped cookie, failed calls and
        // replies containing an error.
        if (userCred == null) {
            _messagingSSO.sendError(output, "Remote Server sent an error");
            return;
        }

        _messagingSSO.relaySuccess(output, userCred);
        return;
    }

    private boolean _enabled = true;
    private MessagingSSO _messagingSSO = null;
}
