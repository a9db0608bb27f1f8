/*
 * Wraps an LDAP directory entry as a Domain and reads domain attributes straight from that entry.
 * The constructor fixes the base namespace once: the entry's inetDomainBaseDN value when present,
 * otherwise the entry's own DN. Single-value lookups return the first string value, and
 * multi-value lookups return the attribute's full string array.
 */
package com.meltatra.xslui.auth;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPEntry;

/**
 * LDAPDomain Object, created by LDAPDomainMap
 */
public class LDAPDomain implements Domain {

	/**
	 * attribute in the domain which holds its base namespace
	 */
    public static final String INETDOMAINBASEDN = "inetDomainBaseDN";
    /**
	 * attribute in the domain which holds its search filter
	 */
    public static final String INETDOMAINSEARCHFILTER =
        "inetDomainSearchFilter";

	public LDAPDomain(String domainName, LDAPEntry ldapEntry) {
		_domainName = domainName;
		_ldapEntry = ldapEntry;
		// getAttribute reads _ldapEntry, so the entry must be assigned first; swapping these two
		// lines would dereference a null entry.
		_basedn = getAttribute(INETDOMAINBASEDN);
		if (_basedn == null) {
			_basedn = _ldapEntry.getDN();
		}
	}
	
	/**
	 * @see com.meltatra.xslui.auth.Domain#getDomainName()
	 */
	public String getDomainName() {
		return _domainName;
	}

	/**
	 * @see com.meltatra.xslui.auth.Domain#getNamespace()
	 */
	public String getNamespace() {
		return _basedn;
	}

	/**
	 * @see com.meltatra.xslui.auth.Domain#getAttribute(java.lang.String)
	 */
	public String getAttribute(String attribName) {
		if (attribName == null) {
			return null;
		}
		
		LDAPAttribute attr = _ldapEntry.getAttribute(attribName);
        
        if (attr != null) {
		    Enumeration values = attr.getStringValues();
		    // An attribute that exists but has no values is treated the same as a missing one and
		    // yields null.
		    if (!values.hasMoreElements()) {
			    return null;
		    }
		    
		    return (String)values.nextElement();
        }

        return null;
		
	}

	/**
	 * @see com.meltatra.xslui.auth.Domain#getAttributeValues(java.lang.String)
	 */
	public String[] getAttributeValues(String attribName) {
		if (attribName == null) {
			return null;
		}
		LDAPAttribute attr = _ldapEntry.getAttribute(attribName);
        if (attr != null) {
            return attr.getStringValueArray();
        }
        return null;
	}
	
	private LDAPEntry _ldapEntry = null;
	private String _domainName = null;
	private String _basedn = null;
}
