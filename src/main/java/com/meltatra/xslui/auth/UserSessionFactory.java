package com.meltatra.xslui.auth;

import java.io.File;

/**
	Interface
	implement newUser to instantiate the User class from your source
	of information.
*/
public interface UserSessionFactory {

	// init must take the init params, ServletConfig storage is not provided by application code.
	// init should assign values to class elements for later access by subsequent call.
	public boolean init(File path);

	/**
	 * Implementations may return null when no session can be built; callers must check before use.
	 */
	public UserSession newUserSession(String uid, String domain);
	public UserSession newUserSession(String uid, String dn, String domain);

}
