package com.meltatra.xslui.tools;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.util.ConnectionPool;

/**
 * A pool of LDAP connections, handed out by LDAPConfigReader.getLDAPPool.
 */
public class LDAPPool {

    /**
     * The wrapped pool belongs to this object: destroy passes straight through to it.
     */
    public LDAPPool(ConnectionPool connectionPool) {
        _connectionPool = connectionPool;
    }

    /**
     * @return a connection of the pool, null when none could be had
     */
    public LDAPConnection getConnection() throws LDAPException {
        return _connectionPool.getConnection();
    }

    /**
     * Gives the connection back to the pool.
     */
    public void close(LDAPConnection connection) {
        // Null is ignored, so a finally block can hand back whatever getConnection returned, null
        // included.
        if (connection != null) {
            _connectionPool.close(connection);
        }
    }

    /**
     * Disconnects all connections of the pool.
     */
    public void destroy() {
        _connectionPool.destroy();
    }

    private ConnectionPool _connectionPool = null;
}
