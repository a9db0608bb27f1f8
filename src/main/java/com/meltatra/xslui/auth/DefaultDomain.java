/*
 * Holds a fixed domain name and base namespace given at construction and serves them through the
 * Domain interface without any directory lookup; it stores no attributes.
 */
package com.meltatra.xslui.auth;

public class DefaultDomain implements Domain {

	public DefaultDomain(String domainName, String namespace) {
		_domainName = domainName;
		_basedn = namespace;
	}
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.meltatra.xslui.auth.Domain#getDomainName()
	 */
	public String getDomainName() {
		return _domainName;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.meltatra.xslui.auth.Domain#getNamespace()
	 */
	public String getNamespace() {
		return _basedn;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.meltatra.xslui.auth.Domain#getAttribute(java.lang.String)
	 */
	public String getAttribute(String attribName) {
		// Nothing else is stored, so every attribute name, null included, yields null here and in
		// getAttributeValues.
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.meltatra.xslui.auth.Domain#getAttributeValues(java.lang.String)
	 */
	public String[] getAttributeValues(String attribName) {
		return null;
	}

	private String _domainName = null;
	private String _basedn = null;
}
