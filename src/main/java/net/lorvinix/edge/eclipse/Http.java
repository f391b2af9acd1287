/*
 * Sends one HTTP request to the configured server and returns its status, headers and either a
 * buffered body or an open stream. `request` picks the base URL, has `checked` turn it and the
 * path into a URI that must stay on that exact origin under /api/, then adds Origin, Accept,
 * optional Cookie and body headers. All calls share one client that never follows redirects, so a
 * 3xx reaches the caller as its own status.
 */
package net.lorvinix.edge.eclipse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Same-origin HTTP: redirects are never followed, and every request path is validated against the
 * configured base before anything is sent.
 */
final class Http {
    private Http() {}

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    static final class Opts {
        String cookie;
        String accept = "application/json";
        String contentType;
        byte[] body;
        /**
         * Applies only to non-stream requests; stream mode sets no timeout.
         */
        int timeoutMs = 120_000;
        /**
         * 64 << 20 is 67,108,864 bytes, the most a buffered body may hold.
         */
        long limit = 64L << 20;
        String server; // optional base URL override
    }

    static final class Resp {
        int status;
        Map<String, List<String>> headers;
        byte[] body;
        InputStream stream;

        /**
         * Header names are matched case-insensitively; the first value is returned, and null when
         * the name is missing or has no values.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        List<String> all(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            return List.of();
        }
    }

    /** Builds the target URI; only a /api/ path on exactly the base origin that survives normalization passes. */
    static URI checked(String base, String path) throws IOException {
        if (base == null) throw new IOException("서버 주소가 설정되지 않았거나 사용할 수 없습니다. 설정 > Cerebro Edge 의 서버 주소를 확인하십시오.");
        URI target;
        try {
            target = URI.create(base + path);
        } catch (RuntimeException e) {
            throw new IOException("주소를 만들 수 없습니다");
        }
        String pathOnly = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;
        boolean ok = (target.getScheme() + "://" + target.getRawAuthority()).equals(base)
                && target.getRawPath() != null && target.getRawPath().startsWith("/api/")
                && target.getRawPath().equals(pathOnly) && target.normalize().getRawPath().equals(pathOnly);
        if (!ok) throw new IOException("보낼 수 없는 주소입니다");
        return target;
    }

    /** Sends a request; stream mode has no timeout and never buffers the body. */
    static Resp request(String method, String path, Opts opts, boolean stream) throws IOException, InterruptedException {
        // A null base is rejected by checked, so nothing is sent.
        String base = opts.server != null ? opts.server : Settings.serverUrl();
        HttpRequest.Builder req = HttpRequest.newBuilder(checked(base, path))
                .header("Origin", base)
                .header("Accept", opts.accept);
        if (!stream) req.timeout(Duration.ofMillis(opts.timeoutMs));
        if (opts.cookie != null) req.header("Cookie", opts.cookie);
        HttpRequest.BodyPublisher pub = opts.body != null
                ? HttpRequest.BodyPublishers.ofByteArray(opts.body)
                : HttpRequest.BodyPublishers.noBody();
        // Content-Type is set only when there is a body.
        if (opts.body != null) req.header("Content-Type", opts.contentType);
        req.method(method, pub);
        HttpResponse<InputStream> r = CLIENT.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
        Resp out = new Resp();
        out.status = r.statusCode();
        out.headers = r.headers().map();
        if (stream) {
            // The stream is not closed here and body stays null; the caller owns the stream.
            out.stream = r.body();
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = r.body()) {
                byte[] buf = new byte[16384];
                long total = 0;
                int n;
                // The running total is checked before each write, so one byte over the limit
                // throws, and the stream is still closed by try-with-resources.
                while ((n = in.read(buf)) >= 0) {
                    total += n;
                    if (total > opts.limit) throw new IOException("응답이 너무 큽니다");
                    bytes.write(buf, 0, n);
                }
            }
            out.body = bytes.toByteArray();
        }
        return out;
    }
}
