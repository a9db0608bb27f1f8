/*
 * Reads one domain name and one LDAP base namespace from a properties file and answers lookups
 * only for that single name. init must return true before getDomainObject is used, since the
 * lookup compares against the name init stores; any other name yields null.
 */
package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;

public class DefaultDomainMap implements DomainMap {

	public static final String DEFAULTDOMAINMAPCONFIGPREFIX= "defaultdomainmap.";

    /**
     * Name of the domain
     */
    public static final String DOMAINNAME = DEFAULTDOMAINMAPCONFIGPREFIX + 
            "domainname";

    /**
     * LDAP base namespace
     */
    public static final String LDAPBASEDN = DEFAULTDOMAINMAPCONFIGPREFIX +
            "ldapbasedn";
    
	/**
	 * Initialize this DomainMap, returns true on success
	 *
	 * @param configfile A File object referencing the configuration file
	 */
	public boolean init(
		File configfile) {
        PropertyReader propertyReader = null;
        try {
            propertyReader = new PropertyReader(configfile);
        } catch (IOException ioe) {
            Logging.error(Logging.AUTH,
                "DefaultDomainMap: Cant read config at: " + 
                configfile.getAbsolutePath() + ":" +
                ioe.getMessage());
            // Returning false leaves both fields unset, and getDomainObject depends on them.
            return false;
        }

        // Missing keys fall back to built-in defaults, so a readable file without these keys still
        // produces a usable domain.
        _domainName =
            propertyReader.getStringProperty(DOMAINNAME, "meltatra.com");
        String ldapbasedn = 
            propertyReader.getStringProperty(LDAPBASEDN, "o=iplanet.com");
        _domain = new DefaultDomain(_domainName, ldapbasedn);
		
		return true;
	}

	/**
	 * @return domain
	 * @see com.meltatra.xslui.auth.DomainMap#getDomainObject(java.lang.String)
	 */
	public Domain getDomainObject(String domainName) {
		// The match is exact and case-sensitive; a null argument makes equals return false, so the
		// result is null rather than an exception.
		if (_domainName.equals(domainName)) {
            return _domain;
        }
        return null;
	}


	
    private Domain _domain = null;
    private String _domainName = null;
}
