package com.meltatra.xslui.tools;


import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

/**
 * Class that facilitates the reading of ldap related
 * configuration values
 * Currently, only reads the information needed to pass to
 * create a Connection Pool and return it
 */
public class LDAPConfigReader {
    /**
     * Name of the attribute whose value is the LDAP host
     * to which client should connect
     */
    public static final String LDAPHOST = "ldaphost";

    /**
     * Name of the attribute whose value is the LDAP port
     */
    public static final String LDAPPORT = "ldapport";

    /**
     * Name of the attribute whose value is the bind DN
     * to get the LDAP Connection
     */
    public static final String LDAPBINDDN = "ldapbinddn";

    /**
     * Name of the attribute whose value is the bind credentials
     * @see #LDAPBINDDN
     */
    public static final String LDAPBINDCRED = "ldapbindcred";

    /**
     * Name of the attribute whose value is the minimum
     * number of connections in the LDAP connection pool
     */
    public static final String LDAPPOOLMIN = "ldappoolmin";

    /**
     * Name of the attribute whose value is the maximum
     * number of connections in the LDAP connection pool
     */
    public static final String LDAPPOOLMAX ="ldappoolmax";

    /**
     * Given a property reader, and the prefix for a specific configuration
     * @param propertyReader reader for the properties pointing to file
     * @param configPrefix prefix for the configuration
     * @return a connection pool
     */
    public static ConnectionPool getConnectionPool(
	    PropertyReader propertyReader,
	    String configPrefix)
	throws LDAPException {

    	// configPrefix is joined to each name with no separator, so a prefix of "auth." reads
    	// "auth.ldaphost", "auth.ldapport" and so on.
    	String ldapHost = propertyReader.getStringProperty(
			configPrefix + LDAPHOST, "localhost");

		// An absent or non-numeric port falls back to the library's default LDAP port.
		int ldapPort = propertyReader.getIntProperty(
			configPrefix + LDAPPORT, LDAPConnection.DEFAULT_PORT);

		// Without settings the pool holds between 1 and 4 connections.
		int ldapPoolMin = propertyReader.getIntProperty(
			configPrefix + LDAPPOOLMIN, 1);

		int ldapPoolMax = propertyReader.getIntProperty(
			configPrefix + LDAPPOOLMAX, 4);

		String ldapBindDN = propertyReader.getStringProperty(
			configPrefix + LDAPBINDDN, "anonymous");

		// The credentials are only passed on when a bind DN is set.
		String ldapBindCred = propertyReader.getStringProperty(
			configPrefix + LDAPBINDCRED, "");

		ConnectionPool cp = null;
		// A blank or "anonymous" bind DN builds a pool that binds without credentials;
		// ldapbindcred is then ignored.
		if (ldapBindDN == null || ldapBindDN.length() == 0 ||
			ldapBindDN.equals("anonymous")) {
			cp = new ConnectionPool(ldapPoolMin,
					ldapPoolMax, ldapHost, ldapPort);
		} else {
			cp = new ConnectionPool(ldapPoolMin,
					ldapPoolMax, ldapHost, ldapPort,
					ldapBindDN, ldapBindCred);
		}
		return cp;
    }

    /**
     * Given a property reader, and the prefix for a specific configuration
     * @param propertyReader reader for the properties pointing to file
     * @param configPrefix prefix for the configuration
     * @return a pool of LDAP connections, destroyed by destroyPool
     */
    public static LDAPPool getLDAPPool(
	    PropertyReader propertyReader,
	    String configPrefix)
	throws LDAPException {

		// Each pool is recorded so destroyPool can reach it; pools taken from getConnectionPool
		// directly are not recorded and must be destroyed by their owner.
		LDAPPool pool = new LDAPPool(
			getConnectionPool(propertyReader, configPrefix));
		_pools.add(pool);
		return pool;
    }

    /**
     * Destroys every pool that getLDAPPool handed out
     */
    public static void destroyPool() {
		// Locking the Vector keeps getLDAPPool's add, itself synchronized on the same Vector, from
		// slipping in between destroy and clear.
		synchronized (_pools) {
			for (int i = 0; i < _pools.size(); i++) {
				((LDAPPool) _pools.elementAt(i)).destroy();
			}
			_pools.clear();
		}
    }

    private static final Vector _pools = new Vector();
}
