/*
 * Runs the copied webapp with extra settings appended to its config files, which name the plug-in
 * classes declared here, then checks over HTTP what each setting changes. One shared Webapp is
 * configured and started in start() before any test runs and stopped in stop() afterwards. Tests
 * that need other settings build their own Webapp and stop it in a finally block. Each test makes
 * a new Client, so session cookies never pass between tests. MailFactory.made is the only state
 * the tests share, which is why the session-object test reads it before signing in.
 */
package com.meltatra.xslui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.xslui.auth.ABUserSession;
import com.meltatra.xslui.auth.UserSession;
import com.meltatra.xslui.ui.ElementHandler;
import com.meltatra.xslui.ui.FormHandler;
import com.meltatra.xslui.ui.ProcessingHandler;
import com.meltatra.xslui.ui.SessionObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The jobs that rest on settings and on an integrator's plug-ins. */
public class ConfiguredWebappTest {

    /** Succeeds when the request has "ok". */
    public static class SaveForm extends FormHandler {
        /**
         * The outcome depends only on whether an ok parameter is present. With the save settings
         * from start(), true leads to the nextview search.xml and false to the errorview
         * error.xml, as formActionsChooseTheirViews checks.
         */
        public boolean process(HttpServletRequest request, Element errorRootElt) {
            return request.getParameter("ok") != null;
        }
    }

    /** Writes the expanded document's root and what ABUserSession reads from the session. */
    public static class Hook extends ProcessingHandler {
        public void process(HttpServletRequest request, Document xmlDoc, OutputStream out) {
            // getSession(false) takes the session the sign-in made and never creates one, so the
            // printed values are what the sign-in stored there.
            UserSession user = ABUserSession.createUserSession(request.getSession(false));
            // The output reads "hook", the expanded root's tag, then uid, domain, lang and fresh;
            // abUserSessionReadsTheSessionAttributes compares this whole string.
            new PrintStream(out, true).print("hook " + xmlDoc.getDocumentElement().getTagName()
                + " uid=" + user.getUserId() + " domain=" + user.getDomain()
                + " lang=" + user.getPreferredLanguage()
                + " fresh=" + user.getUserAttrib("com.meltatra.xslui.ui.freshlogin"));
        }
    }

    /** Marks its element when it was given a translation table. */
    public static class Probe extends ElementHandler {
        public void expand(HttpServletRequest request, Element xmlElt, Element errorRootElt) {
            // _dbTranslation comes from the ElementHandler base. The probe entry's xlatepath names
            // probe.properties, which start() writes, so that element is marked "yes". The broken
            // element, whose table file does not exist, comes out with no attribute at all.
            xmlElt.setAttribute("translator", _dbTranslation != null ? "yes" : "no");
        }
    }

    /** Makes a session object for everyone but bob. */
    public static class MailFactory implements SessionObjectFactory {
        /**
         * This counter is static and counts across every test in the JVM, so tests compare it with
         * a value read beforehand, never with zero.
         */
        static final AtomicInteger made = new AtomicInteger();

        public boolean init(File configPath) {
            return true;
        }

        public Object newSessionObject(UserSession user, String domain) {
            made.incrementAndGet();
            return user.getUserId().equals("bob") ? null : "mail of " + user.getUserId();
        }

        public String getDefaultPsRoot(UserSession user) {
            return null;
        }
    }

    /** Stands for an integrator's filter that marks integrated requests. */
    public static class Integration implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, javax.servlet.ServletException {
            // The attribute is set only when an integration parameter is present.
            // jspRequestsAndIntegratedSignInsAreForwarded expects such an unsigned request to be
            // forwarded to the uwcloginpath /absjsp/uwc.
            if (req.getParameter("integration") != null) {
                req.setAttribute("integration", "true");
            }
            // Without this call the request would never reach the webapp's own filters and
            // servlets.
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /** Stands for the JSPs and the integrated login: tells where a forward went. */
    public static class Echo extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // getQueryString returns null when there is no query, so a plain forward prints
            // "?null", which is the text the test expects.
            resp.getWriter().print("forwarded to " + req.getRequestURI() + "?" + req.getQueryString());
        }
    }

    /**
     * Shared by every test in this class and set up once in start().
     */
    private static Webapp webapp;

    @BeforeClass
    public static void start() throws Exception {
        webapp = new Webapp();
        String name = ConfiguredWebappTest.class.getName();
        // Each set appends to the file, so these override the shipped values. reloadonchange is
        // needed by editedFilesShowOnTheNextRequest. The maxpostcontentlength of 2000 sits between
        // the small and the 3000-byte multipart bodies. The uwcloginpath points at the path Echo
        // serves.
        webapp.set("xsluiengine.properties", "reloadonchange", "true")
            .set("xsluiengine.properties", "formhandler.save.class", name + "$SaveForm")
            .set("xsluiengine.properties", "formhandler.save.nextview", "search.xml")
            .set("xsluiengine.properties", "formhandler.save.errorview", "error.xml")
            .set("xsluiengine.properties", "prochandler.hook.class", name + "$Hook")
            .set("xsluiengine.properties", "xmlhandler.probe.class", name + "$Probe")
            .set("xsluiengine.properties", "xmlhandler.probe.xlatepath", "probe.properties")
            .set("xsluiengine.properties", "xmlhandler.broken.class", name + "$Probe")
            .set("xsluiengine.properties", "xmlhandler.broken.xlatepath", "missing.properties")
            .set("uwcconfig.properties", "sessionobjfactory.mail.class", name + "$MailFactory")
            .set("uwcconfig.properties", "sessionobjfactory.mail.sessionid", "mailobj")
            .set("uwcconfig.properties", "maxpostcontentlength", "2000")
            .set("uwcconfig.properties", "uwcloginpath", "/absjsp/uwc");
        // Gives the probe entry an existing translation table. missing.properties, named by the
        // broken entry, is deliberately never written.
        webapp.write("WEB-INF/config/probe.properties", "greeting=hello\n");
        // The stylesheet href is "hook", the name prochandler.hook.class is set under. The page
        // for /abs/hook.xml therefore starts with "hook hook": Hook's prefix followed by this
        // root's tag.
        webapp.write("WEB-INF/ui/hook.xml",
            "<?xml-stylesheet type=\"text/plain\" href=\"hook\"?><hook><xslui/></hook>");
        // Holds one element for each xmlhandler entry, so both the loaded and the unloaded handler
        // show in the dump.
        webapp.write("WEB-INF/ui/probe.xml",
            "<?xml-stylesheet type=\"text/xsl\" href=\"search.xsl\"?><page><probe/><broken/></page>");
        webapp.context.addFilter(Integration.class, "/abs/*", EnumSet.of(DispatcherType.REQUEST));
        // Echo answers both the forwarded .jsp requests and the integrated login path.
        webapp.context.addServlet(Echo.class, "/absjsp/*");
        // Filters and servlets must be added to the context before this call, because the context
        // is configured when the server starts.
        webapp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        webapp.stop();
    }

    /**
     * Signs in by posting credentials to /abs/hook.xml and ignores the answer. The returned client
     * keeps the session cookie for later requests.
     */
    private static Webapp.Client signedIn(String user, String password) throws Exception {
        Webapp.Client client = webapp.client();
        client.post("/abs/hook.xml", "user", user, "password", password);
        return client;
    }

    @Test
    public void formActionsChooseTheirViews() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        // ok=1 makes SaveForm return true, so the nextview search.xml is shown.
        assertTrue(client.get("/abs/login.xml?myaction=save&ok=1").body().contains("<h1>Search</h1>"));
        // Without ok the handler fails, and the errorview error.xml is shown.
        assertTrue(client.get("/abs/login.xml?myaction=save").body().contains("<error>"));
        // A nextview request parameter replaces the configured nextview when it names a file in
        // the ui folder.
        assertTrue(client.get("/abs/login.xml?myaction=save&ok=1&nextview=error.xml")
                   .body().contains("<error>"));
        // A nextview that climbs out of the ui folder is not followed, and the configured
        // search.xml is shown instead.
        assertTrue(client.get("/abs/login.xml?myaction=save&ok=1&nextview=../config/usersdb.xml")
                   .body().contains("<h1>Search</h1>"));
        // With no formhandler named nosuch, neither view is chosen and the answer holds the
        // sign-in text.
        assertTrue(client.get("/abs/login.xml?myaction=nosuch").body().contains("Please sign in"));
    }

    @Test
    public void processingHookWritesTheResponse() throws Exception {
        String page = signedIn("ann", "ann-secret").get("/abs/hook.xml").body();
        assertTrue(page, page.startsWith("hook hook "));
    }

    @Test
    public void sessionObjectsAreMadeOncePerSession() throws Exception {
        // Read before signing in, because other tests also advance this counter.
        int before = MailFactory.made.get();
        Webapp.Client client = signedIn("ann", "ann-secret");
        // The sign-in request marked the session as a fresh login; this second request sees
        // freshlogin as false.
        assertTrue(client.get("/abs/hook.xml").body().endsWith("fresh=false"));
        // Exactly one object was made across the sign-in and the later request, so the factory
        // runs once per session, not once per request.
        assertEquals(before + 1, MailFactory.made.get());

        // MailFactory returns null for bob, so preparing his session fails.
        HttpResponse<String> failed = webapp.client()
            .post("/abs/hook.xml", "user", "bob@other.example", "password", "bob-secret");
        assertTrue(failed.body(), failed.body().contains("<error>Your session could not be prepared."));
    }

    @Test
    public void abUserSessionReadsTheSessionAttributes() throws Exception {
        String page = webapp.client()
            .post("/abs/hook.xml", "user", "ann", "password", "ann-secret").body();
        // The user typed only "ann", yet the domain is mail.example. fresh is true on the sign-in
        // request itself.
        assertEquals("hook hook uid=ann domain=mail.example lang=en fresh=true", page);
    }

    @Test
    public void multipartFieldsAreParametersUpToTheLimit() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        // A two-part multipart body with boundary XX: a dumpXML field, and a file part whose
        // content fills %s.
        String body = "--XX\r\nContent-Disposition: form-data; name=\"dumpXML\"\r\n\r\n1\r\n"
            + "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n%s\r\n"
            + "--XX--\r\n";
        // The dumpXML field is read like a query parameter, so the answer is the dump containing
        // the usersession element.
        HttpResponse<String> dump = client.send(HttpRequest.newBuilder().POST(
            HttpRequest.BodyPublishers.ofString(String.format(body, "small"))),
            "/abs/search.xml", "Content-Type", "multipart/form-data; boundary=XX");
        assertTrue(dump.body(), dump.body().contains("<usersession domain=\"mail.example\""));

        // 3000 bytes of file content exceed the maxpostcontentlength of 2000, so the request is
        // refused with 413.
        HttpResponse<String> tooLarge = client.send(HttpRequest.newBuilder().POST(
            HttpRequest.BodyPublishers.ofString(String.format(body, "x".repeat(3000)))),
            "/abs/search.xml", "Content-Type", "multipart/form-data; boundary=XX");
        assertEquals(413, tooLarge.statusCode());
    }

    @Test
    public void jspRequestsAndIntegratedSignInsAreForwarded() throws Exception {
        // A signed-in request for a .jsp is forwarded to the same name under /absjsp, with no
        // query string.
        assertEquals("forwarded to /absjsp/x.jsp?null",
                     signedIn("ann", "ann-secret").get("/abs/x.jsp").body());
        // An unsigned request marked by Integration is forwarded to /absjsp/uwc, with the original
        // path in gotoUri.
        assertTrue(webapp.client().get("/abs/search.xml?integration=1").body()
                   .startsWith("forwarded to /absjsp/uwc?gotoUri=/abs/search.xml"));
    }

    @Test
    public void editedFilesShowOnTheNextRequest() throws Exception {
        Webapp.Client client = signedIn("ann", "ann-secret");
        // One page, its stylesheet and the dictionary holding {{word}}; every text carries a %s
        // that is filled with "one" or "two".
        String[] files = {"reload.xml", "reload.xsl", "dictionary_en.xml"};
        String[] texts = {
            "<?xml-stylesheet type=\"text/xsl\" href=\"reload.xsl\"?><r>template %s</r>",
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"r\"><xsl:value-of select=\".\"/>"
                + ", stylesheet %s, {{word}}</xsl:template></xsl:stylesheet>",
            "<dictionary><entry key=\"word\">dictionary %s</entry></dictionary>"};
        // Writes all three files with "one", giving the baseline.
        for (int i = 0; i < files.length; i++) {
            webapp.write("WEB-INF/ui/abs/" + files[i], String.format(texts[i], "one"));
        }
        assertEquals("template one, stylesheet one, dictionary one",
                     client.get("/abs/reload.xml").body());
        // Each pass rewrites one more file with "two". Pass 0 changes only the template, pass 1
        // the stylesheet too, and pass 2 the dictionary too, as the expected strings trace.
        for (int i = 0; i < files.length; i++) {
            Path file = webapp.write("WEB-INF/ui/abs/" + files[i], String.format(texts[i], "two"));
            // The timestamp is pushed 5 seconds ahead, so it differs from the earlier write even
            // where the file system keeps coarse modification times.
            file.toFile().setLastModified(System.currentTimeMillis() + 5000);
            assertEquals("template two, stylesheet " + (i > 0 ? "two" : "one")
                         + ", dictionary " + (i > 1 ? "two" : "one"),
                         client.get("/abs/reload.xml").body());
        }
    }

    @Test
    public void handlersGetTheirTranslationTableOrAreLeftOut() throws Exception {
        // dumpXML shows the expanded page, where only the element whose handler loaded carries the
        // translator attribute.
        String dump = signedIn("ann", "ann-secret").get("/abs/probe.xml?dumpXML=1").body();
        assertTrue(dump, dump.contains("<probe translator=\"yes\"/><broken/>"));
    }

    @Test
    public void logSettingsChooseTheFileAndLevels() throws Exception {
        // Needs its own Webapp, because the log settings must be in place before it starts. The
        // log file goes under that webapp's root.
        Webapp logged = new Webapp();
        File log = logged.root.resolve("xslui.log").toFile();
        logged.set("uwcconfig.properties", "log.file", log.getPath())
            .set("uwcconfig.properties", "log.level", "3")
            .set("uwcconfig.properties", "log.components", "64")
            .start();
        try {
            Webapp.Client client = logged.client();
            client.signIn("ann", "ann-secret");
            client.get("/abs/search.xml?myaction=nosuch");
        } finally {
            logged.stop();
        }
        // Read only after stopping, so the file holds everything written during the requests. The
        // test expects both TRACE and ERROR lines under these settings.
        String lines = new String(Files.readAllBytes(log.toPath()));
        assertTrue(lines, lines.contains("TRACE") && lines.contains(
            "SimpleAuthFilter: user ann@mail.example authenticated"));
        assertTrue(lines.contains("ERROR") && lines.contains("unrecognized action: nosuch"));
    }

    @Test
    public void clientXSLGivesTheExpandedXMLWithItsStylesheet() throws Exception {
        // With clientxsl on, the expanded XML is sent as text/xml with its stylesheet instruction,
        // leaving the transform to the client.
        Webapp client = new Webapp()
            .set("xsluiengine.properties", "defaultxsluilocatorhandler.clientxsl", "true").start();
        try {
            HttpResponse<String> xml = client.client()
                .post("/abs/search.xml", "user", "ann", "password", "ann-secret");
            assertEquals("text/xml", xml.headers().firstValue("Content-Type").get());
            assertTrue(xml.body(), xml.body().contains(
                "<?xml-stylesheet type=\"text/xsl\" href=\"search.xsl\"?>"));
            assertTrue(xml.body().contains("uid=\"ann\""));
        } finally {
            client.stop();
        }
    }

    @Test
    public void transletsAreWrittenAndADictionaryEditShowsAfterARestart() throws Exception {
        // With useTranslets on, serving search.xsl writes a compiled class for that stylesheet and
        // dictionary under WEB-INF/lib.
        Webapp first = new Webapp().set("xsluiengine.properties", "useTranslets", "true").start();
        try {
            assertTrue(first.client().signIn("ann", "ann-secret").contains("<h1>Search</h1>"));
        } finally {
            first.stop();
        }
        assertTrue(first.root.resolve("WEB-INF/lib/_search_xsl_dictionary_en_xml/die/verwandlung/die_verwandlung.class").toFile().isFile());
        // Edits the dictionary after the translet is written, changing the heading from Search to
        // Find.
        Path dictionary = first.root.resolve("WEB-INF/ui/dictionary_en.xml");
        Files.write(dictionary, new String(Files.readAllBytes(dictionary), "UTF-8")
                    .replace(">Search<", ">Find<").getBytes("UTF-8"));

        // The second webapp serves the first one's folder through setResourceBase, so it finds the
        // existing translet and the edited dictionary. The page must show Find after this restart.
        Webapp second = new Webapp();
        second.context.setResourceBase(first.root.toString());
        second.start();
        try {
            assertTrue(second.client().signIn("ann", "ann-secret").contains("<h1>Find</h1>"));
        } finally {
            second.stop();
        }
    }
}
