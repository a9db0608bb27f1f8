/*
 * Copies src/main/webapp into a new temporary folder and binds a loopback port in the constructor.
 * set and write can then change the copy, and tests can add to context before start() hands the
 * context to Jetty. Because the port is bound before start, url() already works, so two instances
 * can name each other's URLs in their settings. Client sends requests to this webapp's URL with
 * its own cookie jar, so each Client is a separate browser session.
 */
package com.meltatra.xslui;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A copy of src/main/webapp in a temporary folder, with settings added to its
 * WEB-INF/config files, run by an in-process Jetty as web.xml joins it.
 */
public class Webapp {

    public final Path root;
    /**
     * Public so tests can add filters and servlets or change the resource base before start().
     */
    public final WebAppContext context;
    private final Server server;

    /** Copies the webapp and opens its port; start() runs it. */
    public Webapp() throws IOException {
        root = Files.createTempDirectory("webapp");
        // Relative to the working directory, so the tests must run from the project root.
        Path source = Paths.get("src/main/webapp");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each folder before its contents, so a folder exists before its
            // files are copied. The first entry is source itself, which maps to root.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = root.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        context = new WebAppContext(root.toString(), "/");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Binds the port now rather than in start(); port() and url() rely on this.
        connector.open();
    }

    /** Adds key=value to WEB-INF/config/file; a later value wins. */
    public Webapp set(String file, String key, String value) throws IOException {
        // APPEND without CREATE means only config files already in the copy can be changed. The
        // leading newline keeps the new line apart from a last line that lacks one.
        Files.write(root.resolve("WEB-INF/config/" + file),
                    ("\n" + key + "=" + value + "\n").getBytes(StandardCharsets.ISO_8859_1),
                    StandardOpenOption.APPEND);
        return this;
    }

    /** Writes a file below the webapp's root. */
    public Path write(String path, String content) throws IOException {
        Path file = root.resolve(path);
        // Creates missing parent folders; an existing file is replaced.
        Files.createDirectories(file.getParent());
        return Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public Webapp start() throws Exception {
        // The handler is set here, so anything added to context after construction still takes
        // effect.
        server.setHandler(context);
        server.start();
        return this;
    }

    public int port() {
        // The connector has no port set, so this is the free port chosen when it was opened.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** A user agent with its own cookies. */
    public Client client() {
        return new Client(this);
    }

    public static class Client {
        private final Webapp webapp;
        /**
         * A null store gives an in-memory store; ACCEPT_ALL keeps every cookie the webapp sets.
         */
        public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        private final HttpClient http;

        Client(Webapp webapp) {
            this.webapp = webapp;
            http = HttpClient.newBuilder().cookieHandler(cookies).build();
        }

        public HttpResponse<String> get(String path, String... headers) throws Exception {
            return send(HttpRequest.newBuilder().GET(), path, headers);
        }

        /** Posts a form: fields are name, value, name, value... */
        public HttpResponse<String> post(String path, String... fields) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // Only values are URL-encoded; names are used as given.
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            return send(HttpRequest.newBuilder()
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())),
                path, "Content-Type", "application/x-www-form-urlencoded");
        }

        public HttpResponse<String> send(HttpRequest.Builder request, String path,
                                         String... headers) throws Exception {
            request.uri(URI.create(webapp.url(path)));
            // headers come in name, value pairs.
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public String signIn(String user, String password) throws Exception {
            // Posts the sign-in form to /abs/search.xml and returns the page that follows.
            return post("/abs/search.xml", "user", user, "password", password).body();
        }
    }
}
