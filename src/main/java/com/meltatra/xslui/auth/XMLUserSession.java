/*
 * Wraps one user element of a DOM tree as a UserSession. The constructor reads the uid, domain and
 * preferredLanguage child values with XPath lookups relative to the node, and stores the node for
 * later queries. getUserAttrib evaluates any other XPath against the same node on demand and keeps
 * non-null answers in a per-session map, so repeated lookups skip XPath.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLProcessingException;
import com.meltatra.xslui.xslutil.XPathTools;
import com.meltatra.xslui.xslutil.XSLProcessingException;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * XMLUserSession
 *
 *	username, domain, language, DN, and arbitrary
 *	other info (as long as it's what the calling program uses)
 */
public class XMLUserSession implements UserSession {

	public XMLUserSession(Node userNode) throws XMLProcessingException 
	{
		if ( userNode == null )
			throw new XMLProcessingException("null userNode");

		_userNode = userNode;

		// Keys are the XPath strings passed to getUserAttrib; 10 is only the starting capacity.
		_cachedParams = new HashMap(10);

		try {
			_user = XPathTools.getValueByXPath(_userNode, "uid");
			_domain = XPathTools.getValueByXPath(_userNode, "domain");
			_lang = XPathTools.getValueByXPath(_userNode, "preferredLanguage");
		} catch ( XSLProcessingException e ) {
			Logging.error(Logging.DATABASE,
				"init: couldn't get parameter: " + e.getMessage());
			// A failed lookup is both logged and rethrown, so no half-filled session is ever
			// returned.
			throw new XMLProcessingException("couldn't get param: "
				+ e.getMessage());
		}
		// A missing or empty language becomes "en", so after construction getPreferredLanguage
		// always returns a non-empty value.
		if ( _lang == null || _lang.length() <= 0 ) {
			_lang = "en";
		}
	}


	public String getUserId() {
		return _user;
	}

	public String getDomain() {
		return _domain;
	}

	public String getPreferredLanguage() {
		return _lang;
	}

	public String getDN() {
		return _dn;
	}

	public String getUserAttrib(String attribName) {
		if ( attribName == null )
			return null;

		String value = (String)_cachedParams.get(attribName);
		// Only non-null results are cached, so an attribute the node lacks is evaluated again on
		// every call.
		if ( value == null ) {
			try {
				value = XPathTools.getValueByXPath(_userNode, attribName);
			} catch ( XSLProcessingException e ) {
					Logging.error(Logging.DATABASE,
						"getUserAttrib: no such attribute: "+attribName);
				// Lookup errors are logged and reported to the caller as null rather than thrown.
				return null;
			}
			if ( value == null )
				return null;

			_cachedParams.put(attribName, value);
		}

		return value;
	}

// Private data storage elements
	private String _user = null;
	private String _domain = null;
	private String _lang = null;
	private String _dn = null;
	private HashMap _cachedParams;
	private Node _userNode;
};
