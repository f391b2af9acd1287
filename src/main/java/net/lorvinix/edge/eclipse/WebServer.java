/*
 * Serves the plugin's bundled web UI files over HTTP on the loopback interface, at a port the OS
 * picks and under a path prefix built from a fresh random token. The constructor creates the token
 * and binds the server. It then reads index.html once and rewrites it so its asset links point at
 * base(), registers handle for the token prefix and starts a daemon thread pool. Every request
 * goes through handle, which checks Host, method and path, looks the name up in TYPES and passes
 * the bytes to send, which adds the same headers to every status. stop ends both the server and
 * the pool.
 */
package net.lorvinix.edge.eclipse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 화면 리소스를 로컬 루프백 전용으로 서빙하는 내장 웹 서버.
 * <p>
 * 127.0.0.1(루프백)에서만 열리며, 경로에 실행마다 새로 만드는 난수 토큰(/&lt;token&gt;/)을
 * 두어 토큰을 모르면 리소스를 읽지 못하게 합니다. Host 헤더와 GET 메서드도 검사하며,
 * 모든 응답에 화면과 동일한 CSP/nosniff를 붙입니다.
 */
final class WebServer {

    /** 서빙할 수 있는 리소스와 그 Content-Type. */
    private static final Map<String, String> TYPES = Map.of(
            "index.html", "text/html; charset=utf-8",
            "bridge.js", "text/javascript; charset=utf-8",
            "app.js", "text/javascript; charset=utf-8",
            "app.css", "text/css; charset=utf-8",
            "logo.svg", "image/svg+xml",
            "icons.svg", "image/svg+xml",
            "fonts/PretendardVariable.woff2", "font/woff2");

    /** 모든 응답에 붙이는 Content-Security-Policy. */
    static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' blob: data:; "
            + "font-src 'self'; connect-src 'self' swt:; base-uri 'none'; form-action 'none'; frame-src 'none'; "
            + "frame-ancestors 'none'; object-src 'none'";

    private final HttpServer server;
    private final String token;
    private final int port;
    private final String indexHtml;
    private ExecutorService pool;

    WebServer() throws IOException {
        // Sixteen random bytes become a 32-character lowercase hex token, two digits per byte; for
        // example, byte -1 formats as "ff" because %02x prints a byte's unsigned value.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format("%02x", b));
        }
        this.token = sb.toString();
        // Port 0 lets the OS choose a free port, and the next line reads the real one back; it
        // must be set before rewrite runs, because base() and the Host check are built from it.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.port = server.getAddress().getPort();
        // index.html은 고정이므로 시작 시 한 번만 읽고 주소를 치환해 캐시합니다.
        this.indexHtml = rewrite(new String(read("index.html"), StandardCharsets.UTF_8));

        // Only requests under the token prefix reach handle, so a caller without the token never
        // gets an asset.
        server.createContext("/" + token + "/", this::handle);
        // Daemon threads keep the pool from holding the JVM open if stop is never called.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "edge-web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    /** 모든 에셋 URL 앞에 붙는 기준 주소(끝에 슬래시 포함). */
    String base() {
        return "http://127.0.0.1:" + port + "/" + token + "/";
    }

    void stop() {
        // stop(0) closes without waiting for open exchanges, and shutdownNow then interrupts any
        // handler threads still running.
        server.stop(0);
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private static byte[] read(String name) throws IOException {
        // Files come from the bundle's web/ folder on every call, so only index.html is cached and
        // every other asset is reread per request.
        URL url = Activator.getDefault().getBundle().getEntry("web/" + name);
        if (url == null) {
            throw new IOException("화면 파일이 플러그인에 없습니다: " + name);
        }
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) >= 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * index.html의 에셋 주소를 토큰 URL로 바꿉니다.
     * 치환이 하나라도 빠지면 안내 메시지와 함께 실패합니다. 남은 주소가 '/'로
     * 시작하는지 스스로 검사합니다.
     */
    private String rewrite(String html) throws IOException {
        String base = base();
        String out = html
                .replace("<html lang=\"ko\">", "<html lang=\"ko\" data-assets=\"" + base + "\">")
                // 아이콘 링크는 제거합니다.
                .replaceAll("<link rel=\"icon\"[^>]*>\\n?", "")
                .replace("href=\"/app.css\"", "href=\"" + base + "app.css\"")
                .replaceAll("src=\"/logo\\.svg\"", java.util.regex.Matcher.quoteReplacement("src=\"" + base + "logo.svg\""))
                .replaceAll("href=\"/icons\\.svg#", "href=\"#")
                .replaceAll("href=\"/site/[^\"]*\"", "href=\"#\"")
                .replace("<script src=\"/app.js\"></script>", "<script src=\"" + base + "bridge.js\"></script>\n"
                        + "<script src=\"" + base + "app.js\"></script>");
        // script 태그는 정확히 bridge.js, app.js 순서의 두 개여야 합니다.
        java.util.regex.Matcher scripts = java.util.regex.Pattern.compile("<script\\b[^>]*>").matcher(out);
        // The first opening script tag must load bridge.js and every later one app.js, so with
        // exactly two tags the order is enforced; for example, app.js before bridge.js fails on
        // the first tag.
        int scriptCount = 0;
        boolean scriptsExact = true;
        while (scripts.find()) {
            scriptCount++;
            scriptsExact &= scripts.group().equals("<script src=\"" + base
                    + (scriptCount == 1 ? "bridge.js" : "app.js") + "\">");
        }
        // The html tag must also have received data-assets, and no root-relative href or src may
        // remain, so any markup the replacements missed makes the constructor throw.
        boolean ok = scriptCount == 2 && scriptsExact && out.contains("data-assets=\"" + base + "\"")
                && !out.contains("href=\"/") && !out.contains("src=\"/");
        if (!ok) {
            throw new IOException("화면 파일(index.html) 형식이 올바르지 않아 표시하지 않습니다(주소 치환 실패). "
                    + "플러그인을 다시 설치하십시오.");
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String prefix = "/" + token + "/";
            String path = ex.getRequestURI().getRawPath();
            if (!("127.0.0.1:" + port).equals(host) || !"GET".equals(ex.getRequestMethod())
                    || !path.startsWith(prefix)) {
                send(ex, 403, "text/plain", new byte[0]);
                return;
            }
            // The raw path is used without decoding, so a name matches only when spelled exactly
            // like a TYPES key, for example "fonts/PretendardVariable.woff2"; the bare prefix maps
            // to index.html.
            String name = path.substring(prefix.length());
            if (name.isEmpty()) {
                name = "index.html";
            }
            // Names outside TYPES get 404, so read is only ever called with a known name.
            if (!TYPES.containsKey(name)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            // index.html is served from the copy rewritten at startup, never from the bundle.
            byte[] body = "index.html".equals(name) ? indexHtml.getBytes(StandardCharsets.UTF_8)
                    : read(name);
            send(ex, 200, TYPES.get(name), body);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bundle entry that has gone missing, becomes an empty 500;
            // if send throws here, the exception leaves handle.
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Content-Security-Policy", CSP);
        ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        // 토큰은 실행마다 바뀌므로 캐시하지 않게 합니다.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 tells HttpServer there is no body, which is why the body stream is opened
        // only for non-empty bodies; all 403, 404 and 500 replies take this path.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        // close ends the exchange whether or not a body was written.
        ex.close();
    }
}
