package com.meltatra.xslui.auth;

import javax.servlet.http.HttpSession;

/**
 * Factory class used in conjunction with {@link ABUserSession}.
 * Creates a user session backed by the given HttpSession.
 *
 */
public class ABUserSessionFactory {
    /**
     * @param session the HttpSession holding the user's attributes
     * @return the user session
     */
    public UserSession newUserSession(HttpSession session) {
    	// Each call builds a new wrapper. Nothing is cached or shared between calls.
    	return new ABUserSession(session);
    }
}
