/*
 * Runs two webapps, a and b, in one SSO group. Each has its own appid and lists every member's
 * verify URL, including a peer c served by the JDK HttpServer. Both webapps and the peer are
 * started once before the tests and stopped after them. The tests check that a cookie issued by a
 * signs the user in at b and that unknown or failed sessions do not. They also check the text the
 * verify servlet answers with.
 */
package com.meltatra.xslui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two instances of the webapp in one SSO group. */
public class SingleSignOnTest {

    private static Webapp a;
    private static Webapp b;
    private static HttpServer peer;

    @BeforeClass
    public static void start() throws Exception {
        // a peer whose verify service names a user but also reports an error
        peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with the same two lines, so a user signs in from c only if an Error
        // line is disregarded.
        peer.createContext("/", exchange -> {
            byte[] answer = "fquid=ann@mail.example\nError=session expired\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        peer.start();
        a = new Webapp();
        b = new Webapp();
        // a.url and b.url are taken before either webapp starts. This works because the Webapp
        // constructor already opens the port.
        for (Webapp instance : new Webapp[] {a, b}) {
            instance.set("xslauth.properties", "messagingsso.appid", instance == a ? "a" : "b")
                .set("xslauth.properties", "messagingsso.a.url", a.url("/verifySSO?"))
                .set("xslauth.properties", "messagingsso.b.url", b.url("/verifySSO?"))
                .set("xslauth.properties", "messagingsso.c.url", "http://"
                     + peer.getAddress().getAddress().getHostAddress() + ":" + peer.getAddress().getPort() + "/?")
                .start();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        a.stop();
        b.stop();
        peer.stop(0);
    }

    /**
     * Returns null when the client holds no cookie with this name.
     */
    private static String cookie(Webapp.Client client, String name) {
        for (HttpCookie cookie : client.cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    @Test
    public void aPeersCookieSignsTheUserInWithoutPassword() throws Exception {
        Webapp.Client atA = a.client();
        assertTrue(atA.signIn("ann", "ann-secret").contains("<dd>ann</dd>"));
        // The cookie a set is copied as a raw Cookie header to a new b client that holds no
        // cookies of its own.
        String ssoCookie = "ssogrp1-a=" + cookie(atA, "ssogrp1-a");

        String page = b.client().get("/abs/search.xml", "Cookie", ssoCookie).body();
        assertTrue(page, page.contains("<dd>ann</dd>") && page.contains("<dd>mail.example</dd>"));

        // b asks a to verify an unknown session, and the answer leaves the client unsigned.
        assertTrue(b.client().get("/abs/search.xml", "Cookie", "ssogrp1-a=nosuchsession")
                   .body().contains("Please sign in"));
        // The peer names ann but also reports an error, and the expected result is the sign-in
        // page.
        assertTrue(b.client().get("/abs/search.xml", "Cookie", "ssogrp1-c=expired")
                   .body().contains("Please sign in"));
    }

    @Test
    public void verifyServletAnswersForItsSessions() throws Exception {
        Webapp.Client atA = a.client();
        atA.signIn("ann", "ann-secret");
        String session = "JSESSIONID=" + cookie(atA, "JSESSIONID");

        assertEquals("fquid=ann@mail.example\r\nauthtype=plaintext\r\n",
                     a.client().get("/verifySSO?client=127.0.0.1", "Cookie", session).body());
        assertEquals("Error=IP addresses dont match\r\n",
                     a.client().get("/verifySSO?client=127.0.0.2", "Cookie", session).body());
        assertEquals("Error=No cookie in request\r\n", a.client().get("/verifySSO").body());

        // With SSO disabled, the servlet answers the same error line whatever the request holds.
        Webapp disabled = new Webapp().set("xslauth.properties", "messagingsso.enable", "false").start();
        try {
            assertEquals("Error=SSO disabled\r\n", disabled.client().get("/verifySSO").body());
        } finally {
            disabled.stop();
        }
    }
}
