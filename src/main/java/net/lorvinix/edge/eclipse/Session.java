/*
 * Keeps the login session as one JSON object in Eclipse secure storage and caches it in memory
 * behind a shared future. The first raw call starts a background read, and every later call, from
 * any thread, waits on that same future. set swaps in the new value before writing storage, so
 * readers see the change even if the write fails. get also checks the cached value against the
 * server currently configured.
 */
package net.lorvinix.edge.eclipse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

/**
 * 로그인 세션을 보안 저장소에 JSON 으로 둔다.
 * 들어 있어야 할 모양이 아니면 없는 것으로 간주한다.
 */
final class Session {

    private Session() {}

    static final class Data {
        final String server;
        final String cookie;
        final String user;
        final String device;   // 없으면 null
        final Boolean deviceApi; // 모르면 null

        Data(String server, String cookie, String user, String device, Boolean deviceApi) {
            this.server = server;
            this.cookie = cookie;
            this.user = user;
            this.device = device;
            this.deviceApi = deviceApi;
        }
    }

    /** 보안 저장소 루트 밑 경로. */
    private static ISecurePreferences node() {
        return SecurePreferencesFactory.getDefault().node("/net/lorvinix/edge");
    }

    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK. It is null until the first raw or set call and from then on holds the
     * cached session.
     */
    private static CompletableFuture<Data> loading;

    /**
     * 보안 저장소는 한 번만, 백그라운드에서 읽는다.
     */
    static Data raw() {
        final CompletableFuture<Data> current;
        synchronized (LOCK) {
            if (loading == null) {
                // Created inside the lock, so concurrent first calls start only one read.
                loading = CompletableFuture.supplyAsync(Session::read);
            }
            current = loading;
        }
        try {
            // Waited on outside the lock, so set is not blocked while storage is slow. A failed or
            // interrupted wait yields null.
            return current.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static Data read() {
        try {
            final String raw = node().get("session", null);
            final Map<String, Object> m = raw == null ? null : Json.obj(Json.tryParse(raw));
            // Cookie and server must both be strings. Otherwise the stored entry is treated as no
            // session at all.
            if (m == null || Json.text(m.get("cookie")) == null || Json.text(m.get("server")) == null)
                return null;
            // A missing user becomes an empty string. device and deviceApi stay null when absent
            // or of another type.
            return new Data(Json.text(m.get("server")), Json.text(m.get("cookie")),
                    Json.text(m.get("user")) == null ? "" : Json.text(m.get("user")),
                    Json.text(m.get("device")), m.get("deviceApi") instanceof Boolean ? (Boolean) m.get("deviceApi") : null);
        } catch (Exception e) {
            Activator.log("보안 저장소에서 세션을 읽지 못했습니다: " + e.getMessage());
            return null;
        }
    }

    /** 로그인한 서버가 지금 서버일 때만 돌려준다 = 서버 주소가 바뀌면 세션도 놓는다. */
    static Data get() {
        final Data d = raw();
        // When serverUrl is null because no usable server is set, equals fails and no session is
        // returned.
        return d == null || !d.server.equals(Settings.serverUrl()) ? null : d;
    }

    static void set(Data d) {
        synchronized (LOCK) {
            // Memory is updated first, so a failed write below still leaves the new session in
            // use.
            loading = CompletableFuture.completedFuture(d);
        }
        try {
            final ISecurePreferences n = node();
            if (d == null) {
                n.remove("session");
            } else {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("server", d.server);
                m.put("cookie", d.cookie);
                m.put("user", d.user);
                if (d.device != null)
                    m.put("device", d.device);
                if (d.deviceApi != null)
                    m.put("deviceApi", d.deviceApi);
                // The true flag asks secure storage to encrypt the value.
                n.put("session", Json.str(m), true);
            }
            n.flush();
        } catch (Exception e) {
            Activator.log("보안 저장소에 세션을 쓰지 못해 메모리에만 둡니다: " + e.getMessage());
        }
    }
}
