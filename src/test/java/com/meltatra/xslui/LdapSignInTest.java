/*
 * Swaps SimpleAuthFilter for LDAPAuthFilter in a copied web.xml and points the LDAP settings at an
 * in-memory directory. The directory is started once on a loopback port and shut down after all
 * tests. It holds two organizations with their users, plus an o=internet tree whose dc entry links
 * other.example to o=other.example for the domain map. Each test builds its own Webapp through
 * ldapWebapp with extra xslauth settings and stops it in finally. An access-log handler counts
 * open connections, so the last test can check that stopping the webapp closes its connections.
 */
package com.meltatra.xslui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.xslui.auth.LDAPUserSession;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.SessionObjectFactory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LDAPAuthFilter in SimpleAuthFilter's place, against an in-memory directory. */
public class LdapSignInTest {

    /**
     * Blank strings separate the entries. Only ann has a preferredLanguage. The
     * dc=other,dc=example entry's inetDomainBaseDN is what lets the domain map find bob's
     * organization.
     */
    private static final String LDIF = String.join("\n",
        "dn: o=mail.example", "objectClass: organization", "o: mail.example", "",
        "dn: uid=ann,o=mail.example", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann",
        "sn: Ann", "userPassword: ann-secret", "preferredLanguage: en", "",
        "dn: uid=admin,o=mail.example", "objectClass: inetOrgPerson", "uid: admin", "cn: Admin",
        "sn: Admin", "userPassword: admin-secret", "",
        "dn: o=other.example", "objectClass: organization", "o: other.example", "",
        "dn: uid=bob,o=other.example", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob",
        "sn: Bob", "userPassword: bob-secret", "",
        "dn: o=internet", "objectClass: organization", "o: internet", "",
        "dn: dc=example,o=internet", "objectClass: domain", "dc: example", "",
        "dn: dc=other,dc=example,o=internet", "objectClass: domain", "dc: other",
        "inetDomainBaseDN: o=other.example", "");

    /** Stands for integrator code that uses the password stored in the session. */
    public static class Passwords implements SessionObjectFactory {
        /**
         * Written by newSessionObject. The test presets it to "unset", so a null here shows the
         * factory ran and got no password.
         */
        static String stored;

        public boolean init(File configPath) {
            return true;
        }

        public Object newSessionObject(UserSession user, String domain) {
            // The cast holds only while LDAPAuthFilter makes the user sessions, as ldapWebapp
            // arranges.
            stored = ((LDAPUserSession) user).getPassword();
            return "passwords";
        }

        public String getDefaultPsRoot(UserSession user) {
            return null;
        }
    }

    private static InMemoryDirectoryServer directory;
    private static final AtomicInteger openConnections = new AtomicInteger();

    @BeforeClass
    public static void startDirectory() throws Exception {
        // The three base DNs match the roots of the LDIF; an entry outside them could not be
        // imported.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
            "o=mail.example", "o=other.example", "o=internet");
        // Besides the entries' own userPassword, binds as cn=Directory Manager with this password
        // are accepted.
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // A null schema turns off schema checking, so entries such as the one with
        // inetDomainBaseDN import without a schema that defines them.
        config.setSchema(null);
        // Port 0 takes any free port, which ldapWebapp later reads through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "ldap", InetAddress.getLoopbackAddress(), 0, null));
        // Each access-log message holding "] CONNECT " raises the count and each "] DISCONNECT "
        // lowers it, so the counter follows the number of open connections.
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().contains("] CONNECT ")) {
                    openConnections.incrementAndGet();
                } else if (record.getMessage().contains("] DISCONNECT ")) {
                    openConnections.decrementAndGet();
                }
            }
            public void flush() { }
            public void close() { }
        });
        directory = new InMemoryDirectoryServer(config);
        // true clears the directory before the import.
        directory.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(LDIF.getBytes("UTF-8"))));
        directory.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    /** The webapp with LDAPAuthFilter on the directory, plus xslauth settings key, value... */
    private static Webapp ldapWebapp(String... settings) throws Exception {
        Webapp webapp = new Webapp();
        // Reads the copy's web.xml and writes it back with the filter class replaced.
        Path webXml = webapp.root.resolve("WEB-INF/web.xml");
        webapp.write("WEB-INF/web.xml", new String(Files.readAllBytes(webXml), "UTF-8")
            .replace("auth.SimpleAuthFilter", "auth.LDAPAuthFilter"));
        // The same port goes to the authentication, user-session and domain-map settings.
        String port = String.valueOf(directory.getListenPort());
        webapp.set("xslauth.properties", "ldapauth.ldapport", port)
            .set("xslauth.properties", "ldapusersession.ldapport", port)
            .set("xslauth.properties", "domainmap.ldapport", port)
            .set("uwcconfig.properties", "sessionobjfactory.pw.class", Passwords.class.getName())
            .set("uwcconfig.properties", "sessionobjfactory.pw.sessionid", "pw");
        // settings come in key, value pairs; an odd count throws when the last key has no value.
        for (int i = 0; i < settings.length; i += 2) {
            webapp.set("xslauth.properties", settings[i], settings[i + 1]);
        }
        return webapp.start();
    }

    @Test
    public void usersBindWithTheirDirectoryEntry() throws Exception {
        Webapp webapp = ldapWebapp();
        try {
            Webapp.Client client = webapp.client();
            // A wrong password and an unknown user both leave the client on the sign-in page.
            assertTrue(client.signIn("ann", "wrong").contains("Please sign in"));
            assertTrue(client.signIn("nobody", "x").contains("Please sign in"));
            String page = client.signIn("ann", "ann-secret");
            assertTrue(page, page.contains("<dd>ann</dd>") && page.contains("<dd>en</dd>"));
        } finally {
            webapp.stop();
        }
    }

    @Test
    public void ldapDomainMapFindsTheDomainsNamespace() throws Exception {
        Webapp webapp = ldapWebapp("domainmap.enabled", "true");
        try {
            String page = webapp.client().signIn("bob@other.example", "bob-secret");
            assertTrue(page, page.contains("<dd>bob</dd>") && page.contains("<dd>other.example</dd>"));
            // Under the domain map a bare "ann" is not found.
            assertTrue(webapp.client().signIn("ann", "ann-secret").contains("Please sign in"));
        } finally {
            webapp.stop();
        }
    }

    @Test
    public void adminsSignInAsTheProxyauthUser() throws Exception {
        Webapp webapp = ldapWebapp("ldapauth.admins", "someone@else.example, admin@mail.example");
        try {
            // An admin who gives proxyauth is signed in as that user.
            String page = webapp.client().post("/abs/search.xml", "user", "admin",
                "password", "admin-secret", "proxyauth", "ann@mail.example").body();
            assertTrue(page, page.contains("<dd>ann</dd>"));
            // A user missing from the list gets no proxy; ann stays ann.
            page = webapp.client().post("/abs/search.xml", "user", "ann",
                "password", "ann-secret", "proxyauth", "admin").body();
            assertTrue(page, page.contains("<dd>ann</dd>"));
        } finally {
            webapp.stop();
        }
    }

    @Test
    public void ipSecurityRefusesSessionsFromAnotherAddress() throws Exception {
        // With ipsecurity on, a session stays tied to the client address it was made for.
        Webapp webapp = ldapWebapp("ipsecurity", "true");
        try {
            Webapp.Client client = webapp.client();
            client.signIn("ann", "ann-secret");
            assertTrue(client.get("/abs/search.xml").body().contains("<dd>ann</dd>"));

            client = webapp.client();
            client.get("/authSDK?user=ann&password=ann-secret&clientIP=127.0.0.2");
            assertTrue(client.get("/abs/search.xml").body().contains("Please sign in"));
            // A session refused for its address does not get the redirect from authSDK either.
            assertFalse(client.get("/authSDK?clientIP=127.0.0.2").headers().firstValue("Location")
                        .isPresent());

            client = webapp.client();
            // Without clientIP, the session gets the real address and is accepted.
            client.get("/authSDK?user=ann&password=ann-secret");
            assertTrue(client.get("/abs/search.xml").body().contains("<dd>ann</dd>"));
        } finally {
            webapp.stop();
        }
    }

    @Test
    public void thePasswordIsKeptOnlyWhenConfigured() throws Exception {
        for (String store : new String[] {"false", "true"}) {
            Webapp webapp = ldapWebapp("ldapauth.storepasswordinsession", store);
            try {
                // Reset before each run, so a value left by the previous run cannot pass the
                // check.
                Passwords.stored = "unset";
                webapp.client().signIn("ann", "ann-secret");
                assertEquals(store.equals("true") ? "ann-secret" : null, Passwords.stored);
            } finally {
                webapp.stop();
            }
        }
    }

    @Test
    public void stoppingTheWebappDestroysTheLdapPools() throws Exception {
        // Waits for connections from earlier tests to close, so the count starts at zero.
        awaitOpenConnections(0);
        Webapp webapp = ldapWebapp();
        webapp.client().signIn("ann", "ann-secret");
        // The sign-in opened at least one connection that is still held.
        assertTrue(openConnections.get() > 0);
        webapp.stop();
        awaitOpenConnections(0);
    }

    private static void awaitOpenConnections(int count) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, about 5 seconds in all, since disconnects are logged
        // asynchronously.
        for (int i = 0; i < 50 && openConnections.get() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, openConnections.get());
    }
}
