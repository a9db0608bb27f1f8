/*
 * Runs the webapp as shipped, with no extra settings, on one instance started once before the
 * tests and stopped after them. Each test makes its own clients through webapp.client(), so
 * cookies from one test never reach another. Sign-in goes through the form post, Basic
 * authentication, authSDK or xslauth. The checks cover the rendered page, raw files, the dumped
 * XML, logout and the redirects authSDK answers with.
 */
package com.meltatra.xslui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the webapp as it is shipped. */
public class WebappTest {

    private static Webapp webapp;

    @BeforeClass
    public static void start() throws Exception {
        webapp = new Webapp().start();
    }

    @AfterClass
    public static void stop() throws Exception {
        webapp.stop();
    }

    /**
     * The assertion stops a test at once if the sign-in did not reach the Search page.
     */
    private static Webapp.Client signedIn(String user, String password) throws Exception {
        Webapp.Client client = webapp.client();
        assertTrue(client.signIn(user, password).contains("<h1>Search</h1>"));
        return client;
    }

    /**
     * Returns null when the header is absent.
     */
    private static String header(HttpResponse<?> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    @Test
    public void loginPageWithoutSession() throws Exception {
        HttpResponse<String> page = webapp.client().get("/abs/search.xml");
        assertEquals(200, page.statusCode());
        assertEquals("text/html;charset=utf-8", header(page, "Content-Type"));
        assertTrue(page.body(), page.body().contains("<h1>Please sign in</h1>"));
        assertTrue(page.body().contains("action=\"/abs/search.xml\""));
        assertTrue(page.body().contains("name=\"password\""));
    }

    @Test
    public void signInChecksThePasswordOfUsersdb() throws Exception {
        Webapp.Client client = webapp.client();
        assertTrue(client.signIn("ann", "wrong").contains("Please sign in"));
        assertTrue(client.signIn("ann", "ann-secret").contains("<dd>ann</dd>"));

        String basic = Base64.getEncoder().encodeToString("bob@other.example:bob-secret".getBytes());
        String page = webapp.client().get("/abs/search.xml", "Authorization", "Basic " + basic).body();
        assertTrue(page, page.contains("<dd>bob</dd>") && page.contains("<dd>other.example</dd>"));

        // anonymous is accepted with no password field at all.
        page = webapp.client().post("/abs/search.xml", "user", "anonymous").body();
        assertTrue(page, page.contains("<dd>anonymous</dd>"));
        assertTrue(webapp.client().signIn("nobody", "x").contains("Please sign in"));
    }

    @Test
    public void screenIsExpandedTranslatedAndTransformed() throws Exception {
        String page = signedIn("ann", "ann-secret").get("/abs/search.xml").body();
        assertTrue(page, page.contains("<title>XSL UI</title>"));
        // The match includes the newline and indentation exactly as the transform writes them.
        assertTrue(page.contains("<dt>language</dt>\n            <dd>en</dd>"));
        assertTrue(page.contains("<dt>domain</dt>\n            <dd>mail.example</dd>"));
        assertTrue(page.contains("Sign out</a>"));
        // No {{ is left, so every dictionary key in the page was replaced.
        assertFalse(page.contains("{{"));
    }

    @Test
    public void rawFilesCarryLastModifiedAndAnswer304() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        HttpResponse<String> xml = client.get("/abs/error.xml");
        assertEquals("text/xml", header(xml, "Content-Type"));
        assertTrue(xml.body(), xml.body().contains("<error>Your session could not be prepared."));
        String lastModified = header(xml, "Last-Modified");
        // Sending back the Last-Modified value gets 304 with no body.
        assertEquals(304, client.get("/abs/error.xml", "If-Modified-Since", lastModified).statusCode());
        assertEquals(404, client.get("/abs/nosuch.xml").statusCode());

        // A new client with no session still gets the stylesheet as raw text.
        HttpResponse<String> xsl = webapp.client().get("/abs/search.xsl");
        assertTrue(xsl.body(), xsl.body().contains("<xsl:include href=\"page.xsl\"/>"));
        assertTrue(xsl.body().contains("<h1>Search</h1>"));
    }

    @Test
    public void dumpXMLGivesTheExpandedDocument() throws Exception {
        HttpResponse<String> dump = signedIn("ann", "ann-secret").get("/abs/search.xml?dumpXML=1");
        assertEquals("text/xml", header(dump, "Content-Type"));
        assertTrue(dump.body(), dump.body().contains(
            "<xslui querystring=\"dumpXML=1\" requestURI=\"/abs/search.xml\"/>"));
        assertTrue(dump.body().contains(
            "<usersession domain=\"mail.example\" language=\"en\" uid=\"ann\"/>"));
        // The dump leaves out the stylesheet instruction, unlike the clientxsl output.
        assertFalse(dump.body().contains("xml-stylesheet"));
    }

    @Test
    public void logoutShowsThePageThenEndsTheSession() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        // The logout request still renders the signed-in page, and only the next one finds the
        // session gone.
        assertTrue(client.get("/abs/search.xml?logout=1").body().contains("<dd>ann</dd>"));
        assertTrue(client.get("/abs/search.xml").body().contains("Please sign in"));
    }

    @Test
    public void authSDKSendsSignedInUsersToTheSearchScreen() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        HttpResponse<String> sdk = client.get("/authSDK");
        assertEquals(302, sdk.statusCode());
        String location = header(sdk, "Location");
        String session = null;
        for (HttpCookie cookie : client.cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                // Jetty's cookie value ends in ".node0", which the jsessionid in Location lacks.
                session = cookie.getValue().replaceAll("\\.node0$", "");
            }
        }
        assertEquals(webapp.url("/abs/search.xml;jsessionid=" + session), location);
        // A client with no cookies reaches the same session through the jsessionid path parameter.
        assertTrue(webapp.client().get(location.substring(location.indexOf("/abs")))
                   .body().contains("<dd>ann</dd>"));

        assertEquals(200, client.get("/authSDK?logout").statusCode());
        assertTrue(client.get("/abs/search.xml").body().contains("Please sign in"));

        // A new client signing in through query parameters is redirected to a session URL too.
        location = header(webapp.client().get("/authSDK?user=bob@other.example&password=bob-secret"),
                          "Location");
        assertTrue(location, location.startsWith(webapp.url("/abs/search.xml;jsessionid=")));
    }

    @Test
    public void xslAuthServletMakesAUserSession() throws Exception {
        Webapp.Client client = webapp.client();
        // anonymous needs no password here either.
        client.get("/xslauth?login=anonymous");
        assertTrue(client.get("/abs/search.xml").body().contains("<dd>anonymous</dd>"));

        client = webapp.client();
        // A wrong password leaves no signed-in session.
        client.get("/xslauth?login=ann&password=wrong");
        assertTrue(client.get("/abs/search.xml").body().contains("Please sign in"));
    }
}
