package com.meltatra.xslui.auth;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

/**
 * LDAPUserSession Object, returned by an LDAPUserSessionFactory
 * Save's an LDAPEntry and a Domain object, to query for user
 * information.
 */
public class LDAPUserSession implements UserSession {

    // public static final fields

    /**
     * Constant strings containing the LDAP attributes from which this
     * class will get UserSession information
     */
    public static final String UID = "uid";
    /**
     * Looked up first on the user entry, then on the domain entry.
     */
    public static final String PREFERREDLANGUAGE = "preferredLanguage";
    
    public static final String DEFAULTLANGUAGE = "en";
    
    /**
     * Constructor of LDAPUserSession
     */
    public LDAPUserSession(LDAPEntry ldapEntry, Domain domain) {
        // Only this constructor gives getPreferredLanguage a domain to fall back on.
        _ldapEntry = ldapEntry;
        _domain = domain;
    }

    /**
     * Constructor of LDAPUserSession
     */
    public LDAPUserSession(LDAPEntry ldapEntry, String domain) {
        // The string form supplies a name for getDomain only. It offers no domain attributes.
        _ldapEntry = ldapEntry;
        _domainStr = domain;
    }


    /**
     * Constructor of LDAPUserSession, without domain information
     */
    public LDAPUserSession(LDAPEntry ldapEntry) {
        // With this constructor getDomain returns null.
        _ldapEntry = ldapEntry;
    }

    /**
     * @return LDAP Entry's Attribute 'uid'
     * @see com.meltatra.xslui.auth.UserSession#getUserAttrib(java.lang.String)
     */
    public String getUserId() {
        return getUserAttrib(UID);
    }

	/**
	 * @return the User's domain name
	 * @see com.meltatra.xslui.auth.UserSession#getDomain()
	 */
	public String getDomain() {
        // Each constructor sets at most one of _domain and _domainStr. The Domain object's name is
        // used when present.
        if (_domain != null) {
            return _domain.getDomainName();
        } else {
            return _domainStr;
        }
    }

    /**
     * @return the User's Preferred Language, if possible
     * @see com.meltatra.xslui.auth.UserSession#getUserAttrib(java.lang.String)
     */
    public String getPreferredLanguage() {
        String lang = getUserAttrib(PREFERREDLANGUAGE);
        // Lookup order is user entry, then domain entry, then "en".
        if (lang == null && _domain != null) {
            lang = _domain.getAttribute(PREFERREDLANGUAGE);
        }
        if (lang == null) {
            lang = DEFAULTLANGUAGE;
        }

        return lang;
    }

    /**
     * @return LDAPEntry's DN
     */
    public String getDN() {
        // LDAPAuthFilter binds with this DN to check the user's password.
        return _ldapEntry.getDN();
    }

    /**
     * @param attribName
     * @return LDAP Entries Attribute attribName
     */
    public String getUserAttrib(String attribName) {
        if (attribName == null) {
            return null;
        }

        LDAPAttribute attr = _ldapEntry.getAttribute(attribName);
        if (attr != null) {
            // Only the first value is returned. An attribute present with no values gives null.
            Enumeration values = attr.getStringValues();
            if (!values.hasMoreElements()) {
                return null;
            }

            return (String)values.nextElement();
        }

        return null;
    }
    /**
     * @param attribName
     * @return array of strings representing the multivalues
     * string attribute, or null if it is not found
     */
    public String[] getUserAttribs(String attribName) {
        if (attribName == null) {
            return null;
        }

        LDAPAttribute attr = _ldapEntry.getAttribute(attribName);
        if (attr != null) {
            return attr.getStringValueArray();
        }

        return null;
    }

    /**
     *
     * @param password
     *   Sets the user's password for this LDAPUserSession
     */
    public void setPassword(String password) {
        // Held only on this object. LDAPAuthFilter sets it only for direct logins when
        // storepasswordinsession is true.
        _password = password;
    }

    /**
     * @return the password.
     * @see com.meltatra.xslui.auth.UserSession#getPassword()
     */
    public String getPassword() {
        return _password;
    }

    // private fields
    private LDAPEntry _ldapEntry = null;
    private Domain _domain = null;
    private String _domainStr = null;
    private String _password = null;
    
}
