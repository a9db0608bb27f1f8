/*
 * Checks that a multipart request wrapper turns each form-data part into a request parameter next
 * to the query-string parameters. A dynamic proxy answers a fixed set of request methods with a
 * multipart body that uses boundary XX, read from an in-memory stream.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class MultipartHttpServletRequestTest {

    private static HttpServletRequest request(String body, Map<String, String[]> query) {
        // The body is written with \n line ends and converted to the CRLF ends that multipart
        // framing uses. It is ASCII, so its byte count equals its character count after the
        // replacement.
        byte[] bytes = body.replace("\n", "\r\n").getBytes();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            // Reports finished once every byte of the body has been read.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getContentType": return "multipart/form-data; boundary=XX";
                    // The length is reported the same way through getContentLength,
                    // getContentLengthLong and a case-insensitive Content-Length header.
                    case "getContentLength": return bytes.length;
                    case "getContentLengthLong": return (long) bytes.length;
                    case "getHeader": return "Content-Length".equalsIgnoreCase((String) args[0])
                        ? String.valueOf(bytes.length) : null;
                    case "getMethod": return "POST";
                    case "getInputStream": return stream;
                    case "getParameterMap": return query;
                    // Any other method, including every header other than Content-Length, returns
                    // null.
                    default: return null;
                }
            });
    }

    @Test
    public void partsAreParametersBesideTheQueryString() throws Exception {
        String body = "--XX\n"
            + "Content-Disposition: form-data; name=\"subject\"\n\nhello\n"
            + "--XX\n"
            + "Content-Disposition: form-data; name=\"q\"\n\nfrom body\n"
            + "--XX\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\n"
            + "Content-Type: text/plain\n\nfile text\n"
            + "--XX--\n";
        // The query map already holds q = "from query" before the body is parsed.
        MultipartHttpServletRequest request = new MultipartHttpServletRequest(
            request(body, Collections.singletonMap("q", new String[] {"from query"})));

        assertEquals("hello", request.getParameter("subject"));
        // The test expects a file part's content to be readable as a plain parameter value.
        assertEquals("file text", request.getParameter("file"));
        // The test expects the query value before the body value for the same name.
        assertArrayEquals(new String[] {"from query", "from body"},
                          request.getParameterValues("q"));
        // Three names are expected (subject, q and file), so q counts once even though it comes
        // from both sources.
        assertEquals(3, Collections.list(request.getParameterNames()).size());
    }
}
