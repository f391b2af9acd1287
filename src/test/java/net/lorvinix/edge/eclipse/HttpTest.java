/*
 * Tests Http against an in-process HttpServer on a free loopback port. start registers an echo
 * path, which records the request headers and body in static fields and answers eight bytes, and a
 * path that answers 302. Tests build options with opts, send a request, then read those fields.
 * stop shuts the server down after all tests.
 */
package net.lorvinix.edge.eclipse;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTest {
    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    static volatile Headers seen;
    static volatile String sent;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", ex -> {
            seen = ex.getRequestHeaders();
            sent = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The declared length 8 matches the bytes written, which the limit cases depend on.
            ex.sendResponseHeaders(200, 8);
            try (OutputStream o = ex.getResponseBody()) { o.write("12345678".getBytes()); }
        });
        server.createContext("/api/moved", ex -> {
            ex.getResponseHeaders().set("Location", "/api/echo");
            // -1 sends no body with the redirect.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static Http.Opts opts() {
        Http.Opts o = new Http.Opts();
        o.server = base;
        return o;
    }

    @Test
    public void checked() throws IOException {
        assertEquals(base + "/api/me?x=1", Http.checked(base, "/api/me?x=1").toString());
        // Each path leaves /api, holds a dot segment, carries a userinfo or authority part, a
        // fragment or a space, and must throw.
        for (String p : new String[] {"/other", "/api", "/api/../x", "/api/a/./b", "@evil.test/api/x",
                "//evil.test/api/x", "/api/me#x", "/api/a b"})
            assertThrows(p, IOException.class, () -> Http.checked(base, p));
        assertThrows(IOException.class, () -> Http.checked(null, "/api/me"));
    }

    @Test
    public void noRedirectAndLimit() throws Exception {
        // The 302 comes back as is instead of being followed, and the header lookup works with a
        // lower-case name.
        Http.Resp r = Http.request("GET", "/api/moved", opts(), false);
        assertEquals(302, r.status);
        assertEquals("/api/echo", r.header("location"));
        Http.Opts o = opts();
        // A limit equal to the body length passes; one byte less throws.
        o.limit = 8;
        assertEquals("12345678", new String(Http.request("GET", "/api/echo", o, false).body));
        o.limit = 7;
        assertThrows(IOException.class, () -> Http.request("GET", "/api/echo", o, false));
    }

    @Test
    public void headers() throws Exception {
        Http.Opts o = opts();
        o.cookie = "edge_session=a";
        Http.request("GET", "/api/echo", o, false);
        // Origin is the server base and Accept defaults to JSON; without a body no Content-Type is
        // sent.
        assertEquals(base, seen.getFirst("Origin"));
        assertEquals("application/json", seen.getFirst("Accept"));
        assertEquals("edge_session=a", seen.getFirst("Cookie"));
        assertNull(seen.getFirst("Content-Type"));
        o = opts();
        o.accept = "*/*";
        o.body = "{}".getBytes();
        o.contentType = "text/plain";
        Http.request("POST", "/api/echo", o, false);
        assertEquals("*/*", seen.getFirst("Accept"));
        assertEquals("text/plain", seen.getFirst("Content-Type"));
        // Fresh options carry no cookie, so no Cookie header is sent.
        assertNull(seen.getFirst("Cookie"));
        assertEquals("{}", sent);
    }
}
