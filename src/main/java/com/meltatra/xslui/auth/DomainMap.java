package com.meltatra.xslui.auth;

import java.io.File;

/**
 * Resolves a domain name to a Domain. init must return true before lookups, and unknown names give
 * null.
 */
public interface DomainMap {
        
	/**
	 * Initialize this DomainMap, returns true on success
	 *
	 * @param configfile A File object referencing the configuration file
	 */
	public boolean init(File configfile);
		
	/**
	 * Get the Domain for the given domain name
	 * @return domain
	 */
	public Domain getDomainObject(String domain);

	
}
