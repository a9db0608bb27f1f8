package com.meltatra.xslui.auth;

import com.meltatra.xslui.tools.LDAPPool;
import com.meltatra.xslui.tools.PropertyReader;
import com.meltatra.xslui.ui.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

/**
 * Class that associates an LDAP Entry to a Domain
 */
public class LDAPDomainMap implements DomainMap {

    /**
     * Prefix for all the domain map configuration values
     */
    public static final String DOMAINMAPCONFIGPREFIX = "domainmap.";

    /**
     * DC Root (root of all the domain entries)
     */
    public static final String DCROOT = DOMAINMAPCONFIGPREFIX + "dcroot";

    /**
     * Attribute whose presence identifies an entry as a domain entry
     *   or a set of attributes from which to typically retrieve the domain name
     */
    public static final String DOMAINATTR = DOMAINMAPCONFIGPREFIX + "domainattr";

    /**
     * Search filter which should return the domain entry
     */
    public static final String DOMAINFILTER = DOMAINMAPCONFIGPREFIX + "domainfilter";

    /**
     * Configuration value which signifies whether this 
     * site is configured to support different domains
     */
    public static final String ENABLED = DOMAINMAPCONFIGPREFIX + "enabled";


   /**
     * Initialize this DomainMap, returns true on success
     *
     * @param configfile A File object referencing the configuration file
     */
    public boolean init(File configfile) {

		PropertyReader propertyReader = null;
		try {
		    propertyReader = new PropertyReader(configfile);
		} catch (IOException ioe) {
			Logging.error(Logging.AUTH,
			"LDAPDomainMap: Cant read config at: " + 
			configfile.getAbsolutePath() + ":" + ioe.getMessage());
			return false;
		}


		// Disabled by default. Returning false here leaves the map unusable, the same as a read
		// error.
		if (!propertyReader.getBooleanProperty(ENABLED, "false")) {
			return false;
		}

		try {
		    _ldapPool = com.meltatra.xslui.tools.LDAPConfigReader.getLDAPPool(
		        propertyReader, DOMAINMAPCONFIGPREFIX);
		} catch (LDAPException le) {
			Logging.error(Logging.AUTH,
				"LDAPDomainMap: Cant get LDAP pool: " + 
				configfile.getAbsolutePath() + ":" + le.getMessage());
			return false;
		}
		
		_dcroot = propertyReader.getStringProperty(DCROOT, "o=internet");
		// An empty dcroot leaves the built DN ending at the last "dc=" component.
		if (_dcroot.length() > 0) {
			_dcroot = "," + _dcroot;
		}
		// Only these attributes are fetched with each domain entry, so LDAPDomain.getAttribute
		// sees nothing else.
		_domainAttr = 
			propertyReader.getStringArrayProperty(DOMAINATTR, "inetDomainBaseDN");
        
        _domainFilter =
            propertyReader.getStringProperty(DOMAINFILTER, "objectClass=*");

		// The cache exists only after a successful init. Lookups before that fail.
		_domainMap = new Hashtable();

		return true;
	}

    /**
     * @param domainName
     *
     * @return the LDAPDomain object which matches the given domain
     */
    public Domain getDomainObject(String domainName) {
        // check if we have the value for this domain cached
        // in this case, return the DomainMap entry immediately
        Domain domain = (Domain) _domainMap.get(domainName);
		
        // Returns a cached domain. Entries are never removed or refreshed, so directory changes
        // are not seen while this map lives. domainName must not be null, since Hashtable.get
        // throws NullPointerException on a null key.
        if (domain != null) {
            return domain;
        }

        // must map the domain to a ldap namespace
	
		String domaindn = "dc=";
		// Turns the dotted name into a DC-style DN. For example, "mail.example.com" with dcroot
		// "o=internet" becomes "dc=mail,dc=example,dc=com,o=internet".
		int i = 0;
		int j = 0;
		while ((j = domainName.indexOf('.', i)) != -1) {
			domaindn += domainName.substring(i, j) + ",dc=";
			i = j+1;
		}
		domaindn += domainName.substring(i) + _dcroot;

		// LOOKING IT UP IN LDAP
		LDAPConnection ldapc = null;
        try {
            ldapc = _ldapPool.getConnection();
        } catch (LDAPException le) {
            Logging.error(Logging.AUTH,
                "couldn't get a connection from the pool:" + le.getMessage());
            return null;
        }
        // A null connection is treated as a pool timeout.
        if (ldapc == null) {
            Logging.error(Logging.AUTH,
                "couldn't get a connection from the pool: timeout");
            return null;
        }

		try {
		    // A base-scope search reads only the computed entry. The filter just decides whether
		    // that entry counts as a domain.
		    LDAPSearchResults results =
                ldapc.search(
                    domaindn,
       				LDAPConnection.SCOPE_BASE,
			    	_domainFilter,
				    _domainAttr,
       				false);
			
		    // A missing entry or a filter mismatch returns null. Nothing is cached, so the next
		    // lookup queries the directory again.
		    if (!results.hasMoreElements()) {
        		Logging.error(Logging.AUTH,
                	"LDAPDomainMap: no result for: " + domainName);
				// Every exit path after getConnection hands the connection back to the pool.
				_ldapPool.close(ldapc);
			    	return null;
    		}

			LDAPEntry entry = results.next();

			domain = new LDAPDomain(domainName, entry);

		} catch (LDAPException e ) {

        	Logging.error(Logging.AUTH,
            	"LDAPDomainMap: search Returned: " + e.toString() +
	            "for " + domainName);
			_ldapPool.close(ldapc);
    	        return null;
	    }

		// Only successful lookups are cached.
		_ldapPool.close(ldapc);

        // save the domain to the domainmap
        // for faster lookup in the future
        _domainMap.put(domainName, domain);

        return domain;
	}

	private LDAPPool _ldapPool = null;
	private String _dcroot = null;
	private String[] _domainAttr = null;
    private String _domainFilter = null;
	private Hashtable _domainMap = null;
}
