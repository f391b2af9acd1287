package net.lorvinix.edge.eclipse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fail-closed guards: the strict /api/ path gate, the method+path endpoint panel, JSON secret
 * scrubbing, the multipart encoder, and the download filename sanitizer. An unmapped or malformed
 * request returns false.
 */
final class Guard {
    private Guard() {}

    static final Set<String> METHODS = Set.of("GET", "POST", "PUT", "DELETE", "PATCH");

    /** Base endpoint panel: these paths are allowed for any known method. */
    private static final List<Pattern> PANEL_PATHS = List.of(
            Pattern.compile("^/api/(login|logout|signup|signup-policy|me|me/password|me/model|projects|repos/match|groups|namespaces|resources|resources/upload|runners|runners/events|clients|models|models/default|providers|provider-presets|users)$"),
            Pattern.compile("^/api/projects/[^/]+/policy$"),
            Pattern.compile("^/api/projects/[^/]+/(diff-impact|pr-checks|pr-gate)$"),
            Pattern.compile("^/api/projects/[^/]+/(pr-checks/\\d+|pr-gate/token)$"),
            Pattern.compile("^/api/projects/[^/]+/n2sf$"),
            Pattern.compile("^/api/projects/\\d+$"),
            Pattern.compile("^/api/groups/\\d+(/candidates)?$"),
            Pattern.compile("^/api/groups/\\d+/members/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"),
            Pattern.compile("^/api/namespaces/\\d+(/[A-Za-z0-9_-]+)*$"),
            Pattern.compile("^/api/resources/\\d+(/[a-z-]+)?$"),
            Pattern.compile("^/api/runs/\\d+(/(events|cancel))?$"),
            Pattern.compile("^/api/questions/\\d+/answer$"),
            Pattern.compile("^/api/runners/[A-Za-z0-9_-]+/mode$"),
            Pattern.compile("^/api/figure-readings/\\d+/confirm$"),
            Pattern.compile("^/api/figures/\\d+/image$"),
            Pattern.compile("^/api/doc-files/[^/]+/chunks$"),
            Pattern.compile("^/api/users/\\d+(/[a-z-]+)?$"),
            Pattern.compile("^/api/models/[^/]+(/[a-z-]+)?$"),
            Pattern.compile("^/api/providers/\\d+(/[a-z-]+)?$"),
            Pattern.compile("^/api/provider-models/[^/]+(/[a-z-]+)?$"));
    /** Method-restricted panel entries: {method pattern, path pattern}. */
    private static final String[][] PANEL_BY_METHOD = {
            {"^(GET)$", "^/api/audit/(model-calls(/summary)?|events)$"},
            {"^(GET)$", "^/api/admin/reads$"},
            {"^(GET)$", "^/api/admin/harness/(overview|events|export)$"},
            {"^(GET)$", "^/api/sandboxes$"},
            {"^(DELETE)$", "^/api/sandboxes/[A-Za-z0-9_-]+(/browser)?$"},
            {"^(GET|PUT|DELETE)$", "^/api/settings/websearch$"},
            {"^(GET|POST)$", "^/api/permission-rules$"},
            {"^(DELETE)$", "^/api/permission-rules/\\d+$"},
            {"^(GET)$", "^/api/(me|admin)/devices$"},
            {"^(POST)$", "^/api/me/devices/[A-Za-z0-9_-]+/(revoke|restore)$"},
            {"^(POST)$", "^/api/admin/devices/[A-Za-z0-9_@-][A-Za-z0-9._@-]*/[A-Za-z0-9_-]+/(revoke|restore)$"},
            {"^(GET|POST)$", "^/api/knowledge$"},
            {"^(POST)$", "^/api/knowledge/(import|bulk|bulk-zip)$"},
            {"^(GET|PUT|DELETE)$", "^/api/knowledge/\\d+$"},
            {"^(GET)$", "^/api/knowledge/\\d+/versions(/\\d+)?$"},
            {"^(POST)$", "^/api/knowledge/\\d+/revert$"},
            {"^(GET)$", "^/api/documents/\\d+(/diff|/versions/\\d+/chunks)?$"},
            {"^(POST)$", "^/api/documents/\\d+/versions/\\d+/restore$"},
            {"^(GET)$", "^/api/flow/(blocks|waits)$"},
            {"^(GET|POST)$", "^/api/flows$"},
            {"^(GET)$", "^/api/flows/templates$"},
            {"^(POST)$", "^/api/flows/import$"},
            {"^(GET|PUT)$", "^/api/flows/\\d+$"},
            {"^(PUT)$", "^/api/flows/\\d+/draft$"},
            {"^(POST)$", "^/api/flows/\\d+/(draft/(ops|undo|redo|layout)|code/check|publish|versions/\\d+/(pin|restore))$"},
            {"^(GET)$", "^/api/flows/\\d+/(draft/scene|check|export|versions(/\\d+(/scene)?)?)$"},
            {"^(GET|POST)$", "^/api/flows/\\d+/runs$"},
            {"^(GET)$", "^/api/flows/\\d+/pins$"},
            {"^(PUT|DELETE)$", "^/api/flows/\\d+/pins/[A-Za-z0-9_-]+$"},
            {"^(GET)$", "^/api/flow-runs/\\d+(/(log|var-changes))?$"},
            {"^(GET)$", "^/api/flow-runs/\\d+/files/\\d+$"},
            {"^(POST)$", "^/api/flow-runs/\\d+/cancel$"},
            {"^(POST)$", "^/api/flows/\\d+/uploads$"},
            {"^(GET)$", "^/api/flows/\\d+/uploads/\\d+$"},
            {"^(POST)$", "^/api/flow-waits/\\d+/answer$"},
            {"^(POST)$", "^/api/flow-waits/\\d+/upload$"},
            {"^(GET)$", "^/api/key-providers$"},
            {"^(GET|POST)$", "^/api/me/keys$"},
            {"^(POST)$", "^/api/me/keys/discover$"},
            {"^(PUT|DELETE)$", "^/api/me/keys/\\d+$"},
            {"^(POST)$", "^/api/me/keys/\\d+/test$"},
            {"^(GET)$", "^/api/me/accounts$"},
            {"^(PUT|DELETE)$", "^/api/me/accounts/\\d+$"},
            {"^(GET)$", "^/api/admin/personal-keys$"},
            {"^(DELETE)$", "^/api/admin/personal-keys/\\d+$"},
            {"^(GET|PUT)$", "^/api/groups/\\d+/models$"},
            {"^(PUT)$", "^/api/groups/\\d+/external$"},
            {"^(GET|POST)$", "^/api/projects/\\d+/share$"},
            {"^(GET)$", "^/api/groups/\\d+/share-requests$"},
            {"^(POST)$", "^/api/groups/\\d+/share-requests/\\d+$"},
            {"^(GET|POST)$", "^/api/projects/\\d+/repo-creds$"},
            {"^(PUT|DELETE)$", "^/api/projects/\\d+/repo-creds/\\d+$"},
            {"^(POST)$", "^/api/resources/\\d+/repos/register$"},
            {"^(DELETE)$", "^/api/documents/\\d+$"},
            {"^(POST)$", "^/api/documents/\\d+/(merge|reindex)$"},
            {"^(GET)$", "^/api/code-envs$"},
            {"^(POST)$", "^/api/code-envs/(install|upload)$"},
            {"^(PUT|DELETE)$", "^/api/code-envs/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"},
            {"^(PUT)$", "^/api/code-envs/builtins/[A-Za-z0-9._@-]+$"},
            {"^(GET)$", "^/api/workspaces$"},
            {"^(PUT)$", "^/api/workspaces/settings$"},
            {"^(DELETE)$", "^/api/workspaces/\\d+/[A-Za-z0-9_-]+$"},
            {"^(GET)$", "^/api/flows/callable$"},
            {"^(POST)$", "^/api/flows/draft-rules$"},
            {"^(GET|POST)$", "^/api/flow/connections$"},
            {"^(PUT|DELETE)$", "^/api/flow/connections/\\d+$"},
            {"^(POST)$", "^/api/flow/connections/\\d+/test$"},
            {"^(GET)$", "^/api/flow/connections/\\d+/routines$"},
            {"^(POST)$", "^/api/flow/connections/\\d+/check$"},
            {"^(GET)$", "^/api/flow/knowledge-stores$"},
            {"^(GET|POST)$", "^/api/knowledge-stores$"},
            {"^(PUT|DELETE)$", "^/api/knowledge-stores/\\d+$"},
            {"^(POST)$", "^/api/knowledge-stores/\\d+/check$"},
            {"^(GET)$", "^/api/admin/schedules$"},
            {"^(POST)$", "^/api/admin/schedules/\\d+/pause$"},
            {"^(GET)$", "^/api/scan/rulesets$"},
            {"^(GET)$", "^/api/admin/scan/exceptions$"},
            {"^(POST)$", "^/api/admin/scan/(exceptions/\\d+|rules)$"},
            {"^(DELETE)$", "^/api/admin/scan/rules/[A-Za-z0-9_@-][A-Za-z0-9._@-]*$"},
            {"^(PUT)$", "^/api/admin/scan/(config|projects/\\d+)$"}};

    /** Hash route: #/ followed by route characters only, at most 510 of them. */
    static final Pattern WEB_HASH = Pattern.compile("^#/[A-Za-z0-9/_.%=&-]{0,510}$");
    /** Figure image read and run event stream paths. */
    static final Pattern FIGURE_PATH = Pattern.compile("^/api/figures/\\d+/image$");
    static final Pattern STREAM_PATH = Pattern.compile("^/api/(runs|flow-runs)/\\d+/stream$");
    /**
     * Download paths, optionally followed by a query of URL-safe characters; client downloads take
     * no query.
     */
    static final Pattern DOWNLOAD_PATH = Pattern.compile(
            "^/api/((namespaces/\\d+/(files/\\d+|exports/[a-z-]+(/\\d+)?|home/zip|scan/report)"
            + "|knowledge(/\\d+)?/export|audit/model-calls/export|admin/harness/export"
            + "|flow-runs/\\d+/(outputs/[A-Za-z0-9_-]+|files/\\d+))"
            + "(\\?[A-Za-z0-9._~%=&+-]*)?" + "|clients/[A-Za-z0-9_-][A-Za-z0-9._-]*)$");

    private static final Pattern BAD = Pattern.compile("[\\s\\p{Z}\\p{Cc}\\\\#]");
    private static final Pattern BAD_ENC = Pattern.compile("%2e|%2f|%5c", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECRET_KEY = Pattern.compile("^(cookie|session|set-cookie|token)$", Pattern.CASE_INSENSITIVE);

    /**
     * Strict gate: no whitespace, control, backslash or fragment characters, no traversal, no encoded
     * separators, and an anchored match of the query-less path against the base panel.
     */
    static boolean apiPath(Object path) {
        if (!(path instanceof String)) return false;
        String p = (String) path;
        if (p.length() >= 4096 || BAD.matcher(p).find()) return false;
        int q = p.indexOf('?');
        String base = q >= 0 ? p.substring(0, q) : p;
        if (base.contains("..") || base.contains("//") || BAD_ENC.matcher(base).find()) return false;
        for (Pattern pattern : PANEL_PATHS) if (pattern.matcher(base).matches()) return true;
        return false;
    }

    /**
     * Method+path endpoint panel: the method must be a known verb, and the path must pass the base
     * panel or match a method-specific entry for that method. Other combinations are refused.
     */
    static boolean apiRequest(String method, Object path) {
        if (method == null || !METHODS.contains(method) || !(path instanceof String)) return false;
        if (apiPath(path)) return true;
        String p = (String) path;
        if (p.length() >= 4096 || BAD.matcher(p).find()) return false;
        int q = p.indexOf('?');
        String base = q >= 0 ? p.substring(0, q) : p;
        if (base.contains("..") || base.contains("//") || BAD_ENC.matcher(base).find()) return false;
        for (String[] rule : PANEL_BY_METHOD)
            if (method.matches(rule[0]) && base.matches(rule[1])) return true;
        return false;
    }

    /**
     * Strips cookie/session/set-cookie/token keys from a JSON body; returns null if a body that
     * mentions such a key does not parse.
     */
    static String scrub(String json) {
        // Skip parsing when no secret-shaped key appears at all.
        if (!MATCHES_SECRET_KEY.matcher(json).find()) return json;
        Object root = Json.tryParse(json);
        if (root == null) return null;
        clean(root, 0);
        return Json.str(root);
    }
    private static final Pattern MATCHES_SECRET_KEY =
            Pattern.compile("\"(cookie|session|set-cookie|token)\"", Pattern.CASE_INSENSITIVE);

    @SuppressWarnings("unchecked")
    private static void clean(Object node, int depth) {
        if (depth > 64) return;
        if (node instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) node;
            m.keySet().removeIf(k -> SECRET_KEY.matcher(k).matches());
            for (Object v : m.values()) clean(v, depth + 1);
        } else if (node instanceof List) {
            for (Object v : (List<Object>) node) clean(v, depth + 1);
        }
    }

    /** Multipart encoding: boundary from random hex bytes, names and filenames stripped of quote/CR/LF. */
    static final class Multipart { byte[] body; String type; }

    static Multipart multipart(List<Object> parts) {
        byte[] rb = new byte[12];
        new SecureRandom().nextBytes(rb);
        StringBuilder hex = new StringBuilder("----edge");
        for (byte b : rb) hex.append(String.format("%02x", b));
        String boundary = hex.toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object o : parts) {
            Map<String, Object> part = Json.obj(o);
            if (part == null || !(part.get("name") instanceof String)) continue;
            String name = ((String) part.get("name")).replaceAll("[\"\\r\\n]", "");
            if (part.get("value") instanceof String) {
                writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
                writeText(out, (String) part.get("value"));
                writeText(out, "\r\n");
            } else if (part.get("base64") instanceof String) {
                String file = (part.get("file") instanceof String ? (String) part.get("file") : "file")
                        .replaceAll("[\"\\r\\n]", "");
                String type = part.get("type") instanceof String
                        && ((String) part.get("type")).matches("^[\\w.+-]+/[\\w.+-]+$")
                        ? (String) part.get("type") : "application/octet-stream";
                writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                        + "\"; filename=\"" + file + "\"\r\nContent-Type: " + type + "\r\n\r\n");
                byte[] content = Base64.getMimeDecoder().decode((String) part.get("base64"));
                out.write(content, 0, content.length);
                writeText(out, "\r\n");
            }
        }
        writeText(out, "--" + boundary + "--\r\n");
        Multipart m = new Multipart();
        m.body = out.toByteArray();
        m.type = "multipart/form-data; boundary=" + boundary;
        return m;
    }

    private static void writeText(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    /** Last path component only, reserved and control characters replaced, at most 200 characters. */
    static String saveName(Object raw) {
        String name = raw instanceof String ? (String) raw : "file";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_");
        if (name.length() > 200) name = name.substring(0, 200);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
        return name;
    }
}
