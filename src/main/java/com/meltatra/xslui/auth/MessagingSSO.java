/*
 * Shares logins between cooperating web applications through cookies. Each application issues a
 * cookie named from a group prefix and its own id, and that cookie holds its session id. Each
 * instance also keeps a map from every such cookie name to a verify URL. verifySSO sends a
 * request's mapped cookies to their URLs by HTTP GET and accepts the first reply of two or more
 * lines that contains no error. sendSuccess and sendError write the same line format that
 * verifyOneSSO reads back, so one class serves both the asking and the answering side.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

public class MessagingSSO {
    public static final String CONFIG_SSO_PREFIX = "messagingsso.";
    public static final String CONFIG_ENABLE = "enable";
    public static final String CONFIG_SESSIONCOOKIE = "sessioncookie";
    public static final String CONFIG_APPPREFIX = "appprefix";
    public static final String CONFIG_APPID = "appid";
    public static final String CONFIG_COOKIEDOMAIN = "cookiedomain";
    public static final String CONFIG_COOKIEPATH = "cookiepath";
    public static final String CONFIG_URL = ".url";
    public static final String CONFIG_DEFAULTDOMAIN = "defaultdomain";
    public static final String CLIENTIP = "client";

    public MessagingSSO(PropertyReader propertyReader) {
        // Each setting is read under the messagingsso. prefix, for example messagingsso.enable,
        // and the given default is used when the key is absent.
        _enabled = propertyReader.getBooleanProperty(CONFIG_SSO_PREFIX + CONFIG_ENABLE,
                                                     "true");
        _sessionCookieName = propertyReader.getStringProperty(CONFIG_SSO_PREFIX +
                                                              CONFIG_SESSIONCOOKIE,
                                                              "JSESSIONID");
        _appPrefix = propertyReader.getStringProperty(CONFIG_SSO_PREFIX +
                                                      CONFIG_APPPREFIX, "ssogrp1");
        _appID = propertyReader.getStringProperty(CONFIG_SSO_PREFIX + CONFIG_APPID,
                                                  "iabs");
        // With the defaults this is "ssogrp1-iabs". It is both the name of the cookie this
        // application issues and the key verifySSO treats as its own.
        _mySSOCookieName = _appPrefix + "-" + _appID;
        String cookieDomain = propertyReader.getStringProperty(CONFIG_SSO_PREFIX
                                                               + CONFIG_COOKIEDOMAIN,
                                                               "mail.example");
        String cookiePath = propertyReader.getStringProperty(CONFIG_SSO_PREFIX +
                                                             CONFIG_COOKIEPATH, "/");
        // Template cookie whose value stays empty here; getSSOCookie fills in a clone for each
        // session.
        _ssoCookie = new Cookie(_mySSOCookieName, "");
        _ssoCookie.setDomain(cookieDomain);
        _ssoCookie.setPath(cookiePath);
        _verifySSOMap = new HashMap();
        // map each "<prefix>-<appid>" cookie name to its verify URL
        Enumeration keyProperty = propertyReader.getKeyProperty(CONFIG_SSO_PREFIX,
                                                                CONFIG_URL);

        while (keyProperty.hasMoreElements()) {
            // Each element is used as an application id: for id "x" the URL comes from
            // messagingsso.x.url and is stored under "ssogrp1-x" with the default prefix.
            String appID = (String) keyProperty.nextElement();
            String url = propertyReader.getStringProperty(CONFIG_SSO_PREFIX + appID +
                                                          CONFIG_URL, "");
            String key = _appPrefix + "-" + appID;

            // Ids whose URL is empty or unset are skipped, so cookies with those names are never
            // verified.
            if (url != null && url.length() > 0) {
                Logging.trace(Logging.AUTH, "Associating cookie " + key +
                              " with verify URL " + url);
                _verifySSOMap.put(key, url);
            }
        }
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public Vector verifySSO(Cookie[] cookies, String clientIPAddress,
                            boolean ignoreSelf) {
        if (_enabled == false) {
            return (null);
        }

        // Disabled SSO and cookieless requests give null, the same result as a failed
        // verification.
        if ((cookies == null) || (cookies.length == 0)) {
            return (null);
        }

        int nbCookies = cookies.length;
        Vector userCred = null;
        String verifyurl = null;
        String cookieName = null;
        boolean isSelf = false;

        for (int i = 0; i < nbCookies; i++) {
            cookieName = cookies[i].getName();
            Logging.trace(Logging.AUTH, "Got cookie:" + cookieName);

            if (_mySSOCookieName.equals(cookieName)) {
                isSelf = true;
            } else {
                isSelf = false;
            }

            // With ignoreSelf, the cookie this application issued is skipped and only other
            // applications' cookies are tried.
            if (isSelf && ignoreSelf) {
                continue;
            }

            verifyurl = (String) _verifySSOMap.get(cookieName);

            // Cookies with no verify URL, such as unrelated site cookies, are not sent anywhere.
            if (verifyurl == null) {
                continue;
            }

            // The client address is appended with no separator, so the configured URL must already
            // end in ? or & for "client=<ip>" to become a query parameter.
            verifyurl = verifyurl + CLIENTIP + "=" + clientIPAddress;

            // This application's own cookie carries its session id, so it is sent under the
            // session cookie name and the receiving server sees it as a session cookie. Other
            // cookies are forwarded under their own names.
            if (isSelf) {
                userCred = verifyOneSSO(verifyurl, _sessionCookieName,
                                        cookies[i].getValue());
            } else {
                userCred = verifyOneSSO(verifyurl, cookieName, cookies[i].getValue());
            }

            if ((userCred == null) || (userCred.size() < 2)) {
                continue;
            }

            // Stops at the first valid reply. userCred keeps the last reply tried, so if no reply
            // was valid the final check returns null.
            if (isCredValid(userCred)) {
                break;
            }
        }

        return (isCredValid(userCred) ? userCred : null);
    }

    public Cookie getSSOCookie(HttpSession session) {
        // Cloned so the shared template is never changed by concurrent requests. Each copy carries
        // the session id as its value.
        Cookie cookie = (Cookie) _ssoCookie.clone();
        cookie.setValue(session.getId());
        return (cookie);
    }

    public final void sendSuccess(ServletOutputStream output, String fquid,
                                  String authtype) throws IOException {
        // Writes two lines, for example "fquid=u1@d1" then "authtype=plaintext". The filter
        // reading this reply takes the text after = in the first line and splits it at the last @.
        output.println("fquid=" + fquid);
        output.println("authtype=" + authtype);
        return;
    }

    public final void relaySuccess(ServletOutputStream output, Vector userCred)
            throws IOException {
        for (int i = 0; i < userCred.size(); i++) {
            output.println((String) userCred.elementAt(i));
        }

        return;
    }

    public final void sendError(ServletOutputStream output, String message)
            throws IOException {
        // The word Error in this line makes isCredValid reject the reply on the receiving side.
        output.println("Error=" + message);
        return;
    }

    public final boolean hasSessionCookie(Cookie[] cookies) {
        // Expects a non-null array and returns true as soon as any cookie has the configured
        // session cookie name.
        int nbCookies = cookies.length;

        for (int i = 0; i < nbCookies; i++) {
            if ((_sessionCookieName.equals(cookies[i].getName()) == true)) {
                return (true);
            }
        }

        return (false);
    }

    private Vector verifyOneSSO(String url, String cookieName, String cookieValue) {
        Vector resp = new Vector();
        URL ssoURL = null;
        HttpURLConnection conn = null;

        Logging.trace(Logging.AUTH, "Connecting to: " + url);

        try {
            ssoURL = new URL(url);

            conn = (HttpURLConnection) ssoURL.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Language", "en");

            String headerCookie = cookieName + "=" + cookieValue;
            Logging.trace(Logging.AUTH, "Cookie => " + cookieName);
            conn.setRequestProperty("Cookie", headerCookie);

            // getInputStream throws on a failed connection or an HTTP error status, and the catch
            // below then returns null.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                                                                 conn.getInputStream()));

            String buf = null;
            Logging.trace(Logging.AUTH, "Reading from: " + url);

            while ((buf = in.readLine()) != null) {
                resp.addElement(buf);
                Logging.trace(Logging.AUTH, "Recvd: " + buf);
            }

            in.close();
            conn.disconnect();
        } catch (Exception e) {
            Logging.trace(Logging.AUTH, "VerifySSO Exception: " + e.getMessage());
            if (conn != null) {
                conn.disconnect();
            }
            return (null);
        }

        // An empty body counts as a failure, the same as an exception.
        if (resp.size() <= 0) {
            resp = null;
        }

        return (resp);
    }

    private boolean isCredValid(Vector user) {
        boolean valid = true;

        // Fewer than two lines cannot hold both fquid and authtype.
        if ((user == null) || (user.size() < 2)) {
            return (false);
        }

        /* simple validation: no line may report an error */
        for (int i = 0; i < user.size(); i++) {
            String stat = (String) user.elementAt(i);

            // Case-insensitive substring test: any line containing "error" anywhere, such as
            // "Error=No valid cookie", makes the whole reply invalid.
            if (stat.toLowerCase().indexOf("error") != -1) {
                valid = false;
                break;
            }
        }

        return (valid);
    }

    private String _defaultDomain = null;
    private boolean _enabled = true;
    private String _appPrefix = null;
    private String _appID = null;
    private String _mySSOCookieName = null;
    private Cookie _ssoCookie = null;
    private String _sessionCookieName = null;
    private HashMap _verifySSOMap = null;
}
