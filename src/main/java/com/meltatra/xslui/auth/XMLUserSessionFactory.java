/*
 * Serves user sessions from an XML users database. init parses usersdb.xml from the given
 * directory once into _dbDoc, and must succeed before newUserSession is called. Each request
 * builds a uid@domain key, picks the first user element whose entryID attribute matches, and wraps
 * it in an XMLUserSession; every failure is logged and yields null.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XMLUserSessionFactory
 *
 */
public class XMLUserSessionFactory implements UserSessionFactory {

	private Document _dbDoc;


	/* (non-Javadoc)
	 * @see com.meltatra.xslui.auth.UserSessionFactory#init(File)
	 */
	public boolean init(File filePath) {
		try {
			XMLDOMBuilder builder = new XMLDOMBuilder(Logging.getLogHandler());
			_dbDoc = builder.parse(new File(filePath, "usersdb.xml"));
		} catch (XMLProcessingException e) {
			Logging.error(Logging.DATABASE, 
				"init: couldn't load usersdb.xml: " + e.getMessage());
			return false;
		}
		return true;
	}


	public UserSession newUserSession(String uid, String domain) {

		String entryID = uid + "@" + domain;
		// an XPath literal can't hold both quote kinds
		if ( entryID.indexOf('\'') >= 0 && entryID.indexOf('"') >= 0 )
			return null;
		String quote = ( entryID.indexOf('\'') >= 0 ) ? "\"" : "'";
		String xpath = "*/user[@entryID=" + quote + entryID + quote + "]";

		UserSession user = null;
		Node userNode = null;

		Logging.trace(Logging.DATABASE,
			"XMLUserSession: opening DB for user: " + entryID + "");

		try {
			userNode = XPathTools.getFirstNodeByXPath(_dbDoc, xpath);
		} catch (XSLProcessingException e) {
			Logging.error(Logging.DATABASE,
				"newUser: couldn't get parameter: " + e.getMessage());
			return null;
		}

		try {
			// The constructor rejects a null node, so an unmatched user ends up in the catch below
			// and returns null.
			user = new XMLUserSession(userNode);
		} catch ( XMLProcessingException xe ) {
			Logging.error(Logging.DATABASE,
				"newUser: couldn't get create UserSession: " + xe.getMessage());
			return null;
		}

		return user;
	}

	public UserSession newUserSession(String userId, String udn, String domain)
	{
		// The dn argument is ignored; lookup uses only uid and domain.
		return newUserSession(userId, domain);
	}

}
