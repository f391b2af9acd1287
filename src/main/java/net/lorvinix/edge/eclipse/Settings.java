/*
 * Reads and writes the plug-in's options in the configuration-scope preference node and turns the
 * stored server address into the origin actually used for connections. Every put flushes
 * immediately, and a failed flush is only logged. The server is the stored value or, when that is
 * blank, a default read once from a bundled resource. origin normalises both, serverUrl then
 * applies the http rule, and Session compares its saved server against that result.
 */
package net.lorvinix.edge.eclipse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * 설정은 보안 저장소가 아니라 Eclipse preference store(configuration scope)에 둔다.
 */
final class Settings {

    static final String SERVER = "server";
    static final String MODE = "mode";
    static final String EXECUTABLE = "executable";
    static final String INSECURE = "insecureHttp";
    static final String AUTO = "autoConnect";
    /** 이 값이 비어 있으면 저장된 'ask' 를 auto 로 본다. */
    static final String MODE_V = "modeVersion";

    private Settings() {}

    private static IEclipsePreferences node() {
        return ConfigurationScope.INSTANCE.getNode("net.lorvinix.edge.eclipse");
    }

    static String get(String key, String dflt) {
        return node().get(key, dflt);
    }

    static boolean getBool(String key, boolean dflt) {
        return node().getBoolean(key, dflt);
    }

    static void put(String key, String value) {
        // A null or empty value removes the key rather than storing an empty string.
        final IEclipsePreferences n = node();
        if (value == null || value.isEmpty()) {
            n.remove(key);
        } else {
            n.put(key, value);
        }
        flush(n);
    }

    static void putBool(String key, boolean value) {
        final IEclipsePreferences n = node();
        n.putBoolean(key, value);
        flush(n);
    }

    private static void flush(IEclipsePreferences n) {
        try {
            n.flush();
        } catch (BackingStoreException e) {
            Activator.log("설정을 저장하지 못했습니다(설치 폴더의 configuration 에 쓸 수 없을 수 있습니다): "
                    + e.getMessage());
        }
    }

    /**
     * 실행 모드. 알 수 없는 값은 auto 로 보고, modeVersion 이 없는 설치의 'ask' 도 auto 로 본다.
     */
    static String mode() {
        final String m = get(MODE, "auto");
        // Example: a stored ask with no modeVersion gives auto, and ask with modeVersion set stays
        // ask. An unknown value such as deny gives auto.
        if ("ask".equals(m) && get(MODE_V, "").isEmpty())
            return "auto";
        return "read".equals(m) || "ask".equals(m) || "allow".equals(m) || "auto".equals(m)
                ? m : "auto";
    }

    /**
     * Computed once when the class loads.
     */
    private static final String BUILT_IN = builtIn();

    /** 번들에 든 기본 서버 주소. 없거나 오리진이 아니면 빈 문자열. */
    private static String builtIn() {
        try (final InputStream in = Settings.class.getResourceAsStream("/default-server.txt")) {
            // The resource text is normalised by origin, so a trailing newline or slash does not
            // matter. A missing or invalid entry yields an empty default.
            final String o = in == null ? null
                    : origin(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return o == null ? "" : o;
        } catch (IOException e) {
            return "";
        }
    }

    /** 저장된 서버 주소, 없으면 기본 서버 주소. */
    static String shownServer() {
        final String s = get(SERVER, "").trim();
        // A blank stored value falls back to the bundled default, which may itself be empty.
        return s.isEmpty() ? BUILT_IN : s;
    }

    /** 기본값으로 되돌리는 건 기본값을 적어 넣는 것이 아니라 비우는 것이다. */
    static void putServer(String s) {
        // Saving the default stores an empty string, which put turns into a removal. The key then
        // stays empty and keeps following the bundled default.
        put(SERVER, s.equals(BUILT_IN) ? "" : s);
    }

    /** 기본값은 http 라도 허용한다. */
    static boolean httpAllowed(String s) {
        // Both sides are origins produced by origin, so a normalised http default matches here and
        // does not need the insecure setting.
        return getBool(INSECURE, false) || BUILT_IN.equals(s);
    }

    /**
     * 실제로 접속할 서버 오리진. http 는 루프백이거나 허용된 경우에만 쓰고, 아니면 null.
     */
    static String serverUrl() {
        final String o = origin(shownServer());
        if (o == null) return null;
        return o.startsWith("http:") && !Util.isLoopbackHost(hostOf(URI.create(o)))
                && !httpAllowed(o) ? null : o;
    }

    /** IPv6 주소에 대괄호가 없으면 씌운다. */
    private static String hostOf(URI u) {
        final String h = u.getHost();
        // Wraps a bare IPv6 host such as ::1 as [::1], so isLoopbackHost and the rebuilt origin
        // both see the bracketed form.
        return h.contains(":") && !h.startsWith("[") ? "[" + h + "]" : h;
    }

    /**
     * 오리진만 받는다. 경로·쿼리·조각·사용자정보가 있거나 http(s) 가 아니면 null.
     */
    private static String origin(String raw) {
        // Trailing slashes are stripped first, so an address ending in / is still accepted as an
        // origin.
        final String s = raw.trim().replaceAll("/+$", "");
        if (s.isEmpty()) return null;
        final URI u;
        try {
            u = new URI(s);
        } catch (URISyntaxException e) {
            return null;
        }
        final String scheme = u.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        if (u.getHost() == null || u.getRawUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null)
            return null;
        final String path = u.getRawPath();
        if (path != null && !path.isEmpty() && !"/".equals(path)) return null;
        // Rebuilds the origin from its parts. The port appears only when one was given, so a
        // default port is never added.
        return scheme + "://" + hostOf(u) + (u.getPort() >= 0 ? ":" + u.getPort() : "");
    }
}
