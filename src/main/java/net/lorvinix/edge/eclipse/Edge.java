package net.lorvinix.edge.eclipse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

final class Edge {

    static final Edge I = new Edge();

    private static final Map<String, String> MODE_LABEL = new HashMap<>(Map.of(
            "read", "읽기 전용",
            "read_only", "읽기 전용",
            "ask", "실행 전 승인",
            "allowlist", "허용 목록 자동 실행",
            "allow", "허용 목록 자동 실행",
            "auto", "전체 자동 실행"));

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "edge");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "edge-timer");
                t.setDaemon(true);
                return t;
            });
    private final Map<String, InputStream> streams = new ConcurrentHashMap<>();

    private WebServer web;
    private Browser browser;
    private boolean started;

    volatile String state = "off";
    volatile String note = "";
    volatile String folder;
    volatile String runnerId;
    volatile String mode;

    private volatile Process child;
    private volatile boolean stopping;
    private final AtomicBoolean starting = new AtomicBoolean();

    private Edge() {}


    private void setStatus(String s, String n) {
        state = s;
        note = n == null ? "" : n;
        Display d = display();
        if (d != null) {
            d.asyncExec(StatusItem::refresh);
        }
    }

    String statusText() {
        switch (state) {
            case "on":
                return "Edge: " + shortLabel(mode) + updateStatus();
            case "starting":
                return "Edge: 연결 중" + updateStatus();
            case "login":
                return "Edge: 로그인 필요" + updateStatus();
            case "nofolder":
                return "Edge: 프로젝트 없음" + updateStatus();
            default:
                return "Edge: 로컬 연결 안 됨" + updateStatus();
        }
    }

    private static String shortLabel(String m) {
        if ("read".equals(m) || "read_only".equals(m)) {
            return "읽기 전용";
        }
        if ("ask".equals(m)) {
            return "실행 전 승인";
        }
        if ("allowlist".equals(m) || "allow".equals(m)) {
            return "허용 목록 자동";
        }
        if ("auto".equals(m)) {
            return "전체 자동";
        }
        return "연결됨";
    }

    String statusTip() {
        switch (state) {
            case "on":
                return "로컬에 연결되어 있습니다.\n연결한 폴더: " + folder
                        + "\n실행 권한: " + MODE_LABEL.getOrDefault(mode, "")
                        + "\n누르면 메뉴";
            case "login":
                return "Cerebro Edge 보기에서 로그인하면 로컬을 연결합니다.";
            default:
                return note.isEmpty()
                        ? "로컬이 연결되어 있지 않습니다. 클릭하면 메뉴가 열립니다."
                        : note;
        }
    }

    static Display display() {
        try {
            return PlatformUI.isWorkbenchRunning()
                    ? PlatformUI.getWorkbench().getDisplay() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Shell shell() {
        Display d = display();
        if (d == null) {
            return null;
        }
        Shell s = d.getActiveShell();
        if (s != null) {
            return s;
        }
        IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        return w != null ? w.getShell() : null;
    }

    private <T> T ui(java.util.function.Supplier<T> fn) {
        Display d = display();
        if (d == null) {
            return null;
        }
        AtomicReference<T> out = new AtomicReference<>();
        d.syncExec(() -> out.set(fn.get()));
        return out.get();
    }

    private int choose(String title, String message, int kind, String... labels) {
        Integer r = ui(() -> new MessageDialog(
                shell(), title, null, message, kind, labels, labels.length - 1).open());
        return r == null ? -1 : r;
    }

    private void notice(String message) {
        Activator.log(message);
        Display d = display();
        if (d != null) {
            d.asyncExec(() -> {
                Shell s = shell();
                if (s != null) {
                    MessageDialog.openInformation(s, "Cerebro Edge", message);
                }
            });
        }
    }

    private void warn(String message) {
        Activator.log(message);
        Display d = display();
        if (d != null) {
            d.asyncExec(() -> {
                Shell s = shell();
                if (s != null) {
                    MessageDialog.openWarning(s, "Cerebro Edge", message);
                }
            });
        }
    }


    private final Object webLock = new Object();

    WebServer webServer() throws IOException {
        synchronized (webLock) {
            if (web == null) {
                web = new WebServer();
            }
            return web;
        }
    }

    void releaseWebServer() {
        synchronized (webLock) {
            if (web != null) {
                web.stop();
                web = null;
            }
        }
    }

    void attachBrowser(Browser b) {
        this.browser = b;
    }

    void detachBrowser(Browser b) {
        if (browser == b) {
            browser = null;
        }
    }

    void shutdown() {
        detach(null);
        for (InputStream s : streams.values()) {
            try { s.close(); } catch (IOException ignore) {}
        }
        streams.clear();
        releaseWebServer();
        timer.shutdownNow();
        pool.shutdownNow();
    }


    void post(Map<String, Object> message) {
        String script = "window.postMessage(" + Json.str(message) + ",'*');";
        Display d = display();
        if (d == null) {
            return;
        }
        d.asyncExec(() -> {
            if (browser != null && !browser.isDisposed()) {
                browser.execute(script);
            }
        });
    }

    void pageLoaded() {
        Browser b = browser;
        if (b != null && !b.isDisposed()) {
            org.eclipse.swt.graphics.Color bg = b.getParent().getBackground();
            // perceived brightness of the view background
            boolean dark =
                    (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
            post(map("type", "theme", "dark", dark));
        }
        Map<String, Object> host = map("type", "host",
                "pickFolder", "연결할 Eclipse 프로젝트 선택");
        post(host);
        timer.schedule(() -> post(host), 1500, TimeUnit.MILLISECONDS);
        if (runnerId != null) {
            String runner = runnerId;
            Map<String, Object> place = map("type", "place", "runner", runner);
            post(place);
            timer.schedule(() -> post(place), 1500, TimeUnit.MILLISECONDS);
        }
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    void onMessage(String raw) {
        if (raw == null || raw.length() > 67108864) {
            return;
        }
        pool.execute(() -> dispatch(raw));
    }

    private void dispatch(String raw) {
        Map<String, Object> msg = Json.obj(Json.tryParse(raw));
        if (msg == null || !(msg.get("type") instanceof String)) {
            return;
        }
        switch ((String) msg.get("type")) {
            case "server":
                String s = Settings.serverUrl();
                post(map("type", "response", "id", msg.get("id"),
                        "server", s == null ? "" : s));
                break;
            case "settings":
                Display d = display();
                if (d != null) {
                    d.asyncExec(() ->
                            org.eclipse.ui.dialogs.PreferencesUtil
                                    .createPreferenceDialogOn(shell(),
                                            "net.lorvinix.edge.prefs", null, null).open());
                }
                break;
            case "request":
                onRequest(msg);
                break;
            case "stream":
                onStream(msg);
                break;
            case "stream-close": {
                Object id = msg.get("id");
                InputStream st = id instanceof String ? streams.remove(id) : null;
                if (st != null) {
                    try { st.close(); } catch (IOException ignore) {}
                }
                break;
            }
            case "download":
                onDownload(msg);
                break;
            case "pick-folder":
                pickFolder();
                break;
            case "open":
                openFile(msg.get("path"), msg.get("line"));
                break;
            case "open-web": {
                Object p = msg.get("path");
                String srv = Settings.serverUrl();
                Display dd = display();
                if (p instanceof String && srv != null && dd != null
                        && Guard.WEB_HASH.matcher((String) p).matches()) {
                    String url = srv + "/" + p;
                    dd.asyncExec(() -> Program.launch(url));
                }
                break;
            }
            default:
        }
    }

    private final AtomicBoolean warnedNoServer = new AtomicBoolean();

    private void onRequest(Map<String, Object> msg) {
        final Object id = msg.get("id");
        java.util.function.Consumer<Map<String, Object>> respond = extra -> {
            Map<String, Object> out = map("type", "response", "id", id);
            out.putAll(extra);
            post(out);
        };

        String srv = Settings.serverUrl();
        if (srv == null) {
            if (warnedNoServer.compareAndSet(false, true)) {
                warn("Cerebro Edge 서버 주소가 없거나 사용할 수 없습니다("
                        + "설정 > Cerebro Edge 의 서버 주소, "
                        + "이 컴퓨터가 아닌 http 는 \"http 서버도 허용\").");
            }
            respond.accept(map("error",
                    "서버 주소가 설정되지 않았거나 사용할 수 없습니다. 설정에서 "
                            + "Cerebro Edge 의 서버 주소를 입력한 뒤 이 보기를 다시 여십시오."));
            return;
        }
        warnedNoServer.set(false);

        String method = msg.get("method") instanceof String ? (String) msg.get("method") : "";
        String path = msg.get("path") instanceof String ? (String) msg.get("path") : null;
        boolean binary = Boolean.TRUE.equals(msg.get("binary"));
        if (!(id instanceof Long) || !Guard.apiRequest(method, path)
                || (binary && !("GET".equals(method) && Guard.FIGURE_PATH.matcher(path).matches()))) {
            respond.accept(map("status", 400L, "text",
                    Json.str(map("error", "플러그인이 받지 않는 요청입니다"))));
            return;
        }
        try {
            Session.Data session = Session.get();
            Http.Opts opts = new Http.Opts();
            opts.server = srv;
            opts.cookie = session == null ? null : session.cookie;
            if (msg.get("form") instanceof List) {
                Guard.Multipart mp = Guard.multipart((List) msg.get("form"));
                opts.body = mp.body;
                opts.contentType = mp.type;
            } else if (msg.containsKey("body")) {
                opts.body = Json.str(msg.get("body")).getBytes(StandardCharsets.UTF_8);
                opts.contentType = "application/json";
            }
            if (binary) {
                opts.accept = "*/*";
            }

            Proof proof = null;
            Map<String, Object> body = "POST".equals(method) && "/api/login".equals(path)
                    ? Json.obj(msg.get("body")) : null;
            if (body != null && body.get("login_id") instanceof String) {
                body = new LinkedHashMap<>(body);
                body.remove("device");
                try {
                    proof = deviceProof(srv, (String) body.get("login_id"));
                } catch (Exception e) {
                    respond.accept(map("status", 503L, "text", Json.str(map("error",
                            Util.txt(e.getMessage() == null
                                    ? "단말 등록 확인에 실패했습니다." : e.getMessage())))));
                    return;
                }
                if (proof.device != null) {
                    body.put("device", proof.device);
                }
                opts.body = Json.str(body).getBytes(StandardCharsets.UTF_8);
            }

            Http.Resp resp = Http.request(method, path, opts, false);
            if (resp.status >= 400) {
                Activator.log("화면 요청 " + method + " " + Util.txt(path, 120)
                        + " -> " + resp.status);
            }

            if ("/api/login".equals(path) && resp.status == 200) {
                String cookie = null;
                for (String c : resp.all("set-cookie")) {
                    String jar = c.split(";")[0].trim();
                    if (jar.matches(".*edge_session=.+")) {
                        cookie = jar;
                        break;
                    }
                }
                if (cookie != null) {
                    String who = "";
                    Map<String, Object> raw = Json.obj(Json.tryParse(
                            new String(resp.body, StandardCharsets.UTF_8)));
                    if (raw != null && raw.get("user") instanceof String) {
                        who = (String) raw.get("user");
                    }
                    if (srv.equals(Settings.serverUrl())) {
                        Session.set(new Session.Data(srv, cookie, who,
                                raw == null ? null : Json.text(raw.get("device")),
                                raw != null && raw.containsKey("device")));
                        if (proof != null && "no_key".equals(proof.reason)) {
                            warn(Util.txt(proof.note.isEmpty()
                                    ? "단말 등록 없이 로그인했습니다." : proof.note));
                        }
                        timer.schedule(this::autoConnect, 300, TimeUnit.MILLISECONDS);
                        timer.schedule(() -> pool.execute(() -> checkUpdate(false)),
                                3, TimeUnit.SECONDS);
                    }
                }
            }
            if ("/api/logout".equals(path)) {
                Session.set(null);
                detach("로그아웃했습니다");
            }
            if (resp.status == 401 && !"/api/login".equals(path)) {
                Session.set(null);
            }

            if (binary) {
                respond.accept(map("status", (long) resp.status, "base64",
                        resp.status == 200 ? Base64.getEncoder().encodeToString(resp.body) : "",
                        "contentType", resp.header("content-type") == null
                        ? "" : resp.header("content-type")));
            } else {
                String text = Guard.scrub(new String(resp.body, StandardCharsets.UTF_8));
                if (text == null) {
                    respond.accept(map("error",
                            "응답을 안전하게 처리하지 못해 화면으로 보내지 않았습니다"));
                } else {
                    respond.accept(map("status", (long) resp.status, "text", text));
                }
            }
        } catch (Exception e) {
            Activator.log("화면 요청 " + method + " " + Util.txt(path, 120)
                    + " 실패: " + Util.txt(e.getMessage()));
            respond.accept(map("error", String.valueOf(
                    e.getMessage() != null ? e.getMessage() : e)));
        }
    }


    private void onStream(Map<String, Object> msg) {
        final Object id = msg.get("id");
        String path = msg.get("path") instanceof String ? (String) msg.get("path") : "";
        if (!(id instanceof String) || !Guard.STREAM_PATH.matcher(path).matches()) {
            return;
        }
        final String sid = (String) id;
        try {
            Session.Data session = Session.get();
            Http.Opts opts = new Http.Opts();
            opts.cookie = session == null ? null : session.cookie;
            opts.accept = "text/event-stream";
            // a mark, so that a stream-close during the request is not lost
            streams.put(sid, InputStream.nullInputStream());
            Http.Resp resp = Http.request("GET", path, opts, true);
            if (resp.status != 200) {
                resp.stream.close();
                streams.remove(sid);
                post(map("type", "stream-error", "id", sid));
                return;
            }
            if (streams.replace(sid, resp.stream) == null) {
                resp.stream.close();
                return;
            }
            // server-sent events: a blank line ends one event
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(resp.stream, StandardCharsets.UTF_8))) {
                String event = "message";
                List<String> data = new ArrayList<>();
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (!data.isEmpty()) {
                            post(map("type", "event", "id", sid, "event", event,
                                    "data", String.join("\n", data)));
                        }
                        event = "message";
                        data = new ArrayList<>();
                    } else if (line.startsWith("event:")) {
                        event = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        data.add(line.substring(5).replaceFirst("^ ", ""));
                    }
                }
            }
            if (streams.remove(sid) != null) {
                post(map("type", "stream-error", "id", sid));
            }
        } catch (Exception e) {
            if (streams.remove(sid) != null) {
                post(map("type", "stream-error", "id", sid));
            }
        }
    }


    private void onDownload(Map<String, Object> msg) {
        String dpath = msg.get("path") instanceof String ? (String) msg.get("path") : "";
        if (!Guard.DOWNLOAD_PATH.matcher(dpath).matches()) {
            return;
        }
        String name = Guard.saveName(msg.get("name"));

        String target = ui(() -> {
            FileDialog dlg = new FileDialog(shell(), SWT.SAVE);
            dlg.setFileName(name);
            dlg.setOverwrite(true);
            return dlg.open();
        });
        if (target == null) {
            return;
        }

        try {
            Session.Data session = Session.get();
            Http.Opts opts = new Http.Opts();
            opts.cookie = session == null ? null : session.cookie;
            opts.accept = "*/*";
            Http.Resp resp = Http.request("GET", dpath, opts, false);
            if (resp.status != 200) {
                throw new IOException("서버가 " + resp.status + " 로 답했습니다");
            }
            Files.write(Paths.get(target), resp.body);
            notice("저장했습니다: " + Util.txt(target, 300));
        } catch (Exception e) {
            warn("다운로드하지 못했습니다: " + Util.txt(e.getMessage()));
        }
    }


    private static final long MAX_OPEN_BYTES = 5L * 1024 * 1024;

    private void openFile(Object raw, Object line) {
        if (!(raw instanceof String) || ((String) raw).isEmpty()
                || ((String) raw).length() > 4096 || ((String) raw).indexOf('\u0000') >= 0) {
            return;
        }
        String target = (String) raw;
        String base = folder;
        if (base == null) {
            warn("로컬로 연결한 프로젝트 폴더가 없어 편집기에서 열 수 없습니다.");
            return;
        }
        if (target.startsWith("\\") || target.startsWith("//")) {
            warn("네트워크·장치 경로는 열지 않습니다.");
            return;
        }
        try {
            Path root = Paths.get(base).toAbsolutePath().normalize();
            Path cand = Paths.get(target);
            Path joined = (cand.isAbsolute() ? cand : root.resolve(cand)).normalize();
            if (!joined.startsWith(root) || joined.equals(root)) {
                warn("프로젝트 폴더 밖의 파일은 열지 않습니다.");
                return;
            }
            // check again after resolving symbolic links
            Path rootReal = root.toRealPath();
            Path real;
            try {
                real = joined.toRealPath();
            } catch (IOException e) {
                warn("프로젝트 폴더에 그 파일이 없습니다: " + Util.txt(raw, 200));
                return;
            }
            if (!real.startsWith(rootReal) || real.equals(rootReal)) {
                warn("프로젝트 폴더 밖의 파일은 열지 않습니다.");
                return;
            }
            if (!Files.isRegularFile(real)) {
                return;
            }
            if (!looksLikeText(real)) {
                return;
            }
            final int ln = line instanceof Long
                    ? (int) Math.min(Math.max(1L, (Long) line), 10_000_000L) : 1;
            Display d = display();
            if (d != null) {
                d.asyncExec(() -> showInEditor(real, ln));
            }
        } catch (Exception e) {
            Activator.error("편집기에서 열지 못했습니다", e);
        }
    }

    private void showInEditor(Path p, int ln) {
        try {
            IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (w == null) {
                return;
            }
            IWorkbenchPage page = w.getActivePage();
            IFile[] existing = ResourcesPlugin.getWorkspace().getRoot()
                    .findFilesForLocationURI(p.toUri());
            IEditorInput input;
            if (existing.length > 0) {
                input = new FileEditorInput(existing[0]);
            } else {
                input = new org.eclipse.ui.ide.FileStoreEditorInput(
                        EFS.getLocalFileSystem().getStore(p.toUri()));
            }
            IEditorPart part = IDE.openEditor(page, input,
                    "org.eclipse.ui.DefaultTextEditor");
            ITextEditor ted = part instanceof ITextEditor ? (ITextEditor) part : null;
            if (ted != null) {
                IDocument doc = ted.getDocumentProvider().getDocument(ted.getEditorInput());
                if (doc != null) {
                    IRegion region = doc.getLineInformation(
                            Math.min(ln, Math.max(1, doc.getNumberOfLines())) - 1);
                    ted.selectAndReveal(region.getOffset(), region.getLength());
                }
            }
        } catch (Exception e) {
            Activator.error("편집기에서 열지 못했습니다", e);
        }
    }

    private boolean looksLikeText(Path p) {
        try {
            if (Files.size(p) > MAX_OPEN_BYTES) {
                warn("너무 커서 편집기에서 열지 않습니다: " + Util.txt(p.getFileName(), 120));
                return false;
            }
            byte[] head = new byte[8192];
            int n;
            try (InputStream in = Files.newInputStream(p)) {
                n = in.read(head);
            }
            for (int i = 0; i < n; i++) {
                if (head[i] == 0) {
                    warn("글 파일이 아니라 열지 않습니다: " + Util.txt(p.getFileName(), 120));
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            warn("파일을 읽지 못해 열지 않습니다: " + Util.txt(e.getMessage()));
            return false;
        }
    }

    String relativeToFolder(IEditorInput input) {
        try {
            File file = null;
            if (input instanceof IFileEditorInput) {
                IPath loc = ((IFileEditorInput) input).getFile().getLocation();
                file = loc == null ? null : loc.toFile();
            } else if (input instanceof org.eclipse.ui.ide.FileStoreEditorInput) {
                file = new File(((org.eclipse.ui.ide.FileStoreEditorInput) input).getURI());
            }
            if (file == null) {
                return null;
            }
            if (folder != null) {
                Path fRoot = Paths.get(folder).toRealPath();
                Path fReal = file.toPath().toRealPath();
                if (fReal.startsWith(fRoot)) {
                    return fRoot.relativize(fReal).toString().replace(File.separatorChar, '/');
                }
            }
            IProject project = input instanceof IFileEditorInput
                    ? ((IFileEditorInput) input).getFile().getProject() : null;
            if (project == null || project.getLocation() == null) {
                return null;
            }
            Path pRoot = project.getLocation().toFile().toPath().toRealPath();
            return pRoot.relativize(file.toPath().toRealPath())
                    .toString().replace(File.separatorChar, '/');
        } catch (Exception e) {
            return null;
        }
    }


    void showView() {
        Display d = display();
        if (d == null) {
            return;
        }
        d.asyncExec(() -> {
            try {
                IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (w != null) {
                    w.getActivePage().showView("net.lorvinix.edge.chat");
                }
            } catch (Exception e) {
                Activator.error("보기를 열지 못했습니다", e);
            }
        });
    }

    void attachText(String text) {
        showView();
        timer.schedule(() -> post(map("type", "attach", "text", text)),
                browser != null ? 100 : 2000, TimeUnit.MILLISECONDS);
    }


    private Path stateDir() {
        return Activator.getDefault().getStateLocation().toFile().toPath();
    }

    private Properties props(String name) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(stateDir().resolve(name))) {
            p.load(in);
        } catch (IOException ignore) {
        }
        return p;
    }

    private void saveProps(String name, Properties p) {
        try (OutputStream out = Files.newOutputStream(stateDir().resolve(name))) {
            p.store(out, null);
        } catch (IOException e) {
            Activator.log("상태를 저장하지 못했습니다: " + e.getMessage());
        }
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }


    private Path storedExe() {
        Path f = stateDir().resolve("bin").resolve(windows() ? "edge.exe" : "edge");
        return Files.isRegularFile(f) ? f : null;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String findExe() throws IOException {
        String set = Settings.get(Settings.EXECUTABLE, "").trim();
        if (!set.isEmpty()) {
            if (Files.exists(Paths.get(set))) {
                return set;
            }
            warn("설정한 실행 파일이 없습니다: " + Util.txt(set, 200));
            return "";
        }
        Path stored = storedExe();
        if (stored == null) {
            return null;
        }
        Properties rec = props("exe.properties");
        String actual;
        try {
            actual = sha256(Files.readAllBytes(stored));
        } catch (IOException e) {
            actual = null;
        }
        if (!stored.toString().equals(rec.getProperty("path"))
                || actual == null || !actual.equals(rec.getProperty("sha"))) {
            Activator.log("받아 둔 실행 파일의 해시가 받을 때와 다릅니다: " + stored);
            warn("다운로드해 둔 실행 파일 edge 가 다운로드할 때와 달라 실행하지 않았습니다. \"Cerebro Edge: edge 실행 파일 다운로드\" 로 다시 다운로드하거나 설정에서 경로를 직접 지정하십시오.");
            return "";
        }
        return stored.toString();
    }

    private String findExeQuiet() {
        String set = Settings.get(Settings.EXECUTABLE, "").trim();
        if (!set.isEmpty()) {
            return Files.exists(Paths.get(set)) ? set : null;
        }
        Path stored = storedExe();
        if (stored == null) {
            return null;
        }
        Properties rec = props("exe.properties");
        try {
            return stored.toString().equals(rec.getProperty("path"))
                    && sha256(Files.readAllBytes(stored)).equals(rec.getProperty("sha"))
                    ? stored.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }


    private static final class Proof {
        final Map<String, Object> device;
        final String reason;
        final String note;

        Proof(Map<String, Object> device, String reason, String note) {
            this.device = device;
            this.reason = reason;
            this.note = note;
        }
    }

    private Proof deviceProof(String server, String loginId) throws Exception {
        Proof miss = new Proof(null, "no_exe", "");
        String exe = findExeQuiet();
        if (exe == null) {
            return miss;
        }
        Process p;
        try {
            p = new ProcessBuilder(exe, "device", "proof")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            return miss;
        }
        try (OutputStream out = p.getOutputStream()) {
            out.write((Json.str(map("server", server, "login_id", loginId,
                    "insecure", Settings.httpAllowed(server),
                    "client", "eclipse")) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
        }
        if (!p.waitFor(15, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException(
                    "단말 등록 확인 시간이 초과되었습니다. 다시 로그인하십시오.");
        }
        if (p.exitValue() == 2) {
            return miss;
        }
        Map<String, Object> out = null;
        try {
            byte[] raw = p.getInputStream().readNBytes(65536);
            out = Json.obj(Json.tryParse(
                    new String(raw, StandardCharsets.UTF_8).split("\n", 2)[0]));
        } catch (Exception ignore) {
        }
        if (p.exitValue() == 0 && out != null) {
            Map<String, Object> d = Json.obj(out.get("device"));
            if (d != null) {
                Map<String, Object> clean = new LinkedHashMap<>();
                for (String k : new String[]{"public_key", "nonce", "signature", "label"}) {
                    if (!(d.get(k) instanceof String)) {
                        return new Proof(null, "no_key", "");
                    }
                    clean.put(k, d.get(k));
                }
                return new Proof(clean, "", "");
            }
            String reason = Json.text(out.get("reason"));
            String note = Json.text(out.get("note"));
            return new Proof(null, reason == null ? "no_key" : reason,
                    note == null ? "" : note);
        }
        String error = out == null ? null : Json.text(out.get("error"));
        throw new IOException(error == null
                ? "단말 등록 확인에 실패했습니다." : error);
    }

    private final AtomicBoolean reloginAsked = new AtomicBoolean();
    static final String UPDATE_FILE = "edge-eclipse.zip";

    private boolean reloginForDevice() {
        Session.Data s = Session.get();
        if (s == null || s.device != null || reloginAsked.get()) {
            return false;
        }
        Boolean deviceApi = s.deviceApi;
        if (deviceApi == null) {
            try {
                deviceApi = api("GET", "/api/me", null).containsKey("device");
            } catch (Exception e) {
                return false;
            }
        }
        if (!deviceApi || !reloginAsked.compareAndSet(false, true)) {
            return false;
        }
        if (choose("Cerebro Edge",
                "단말 등록 없이 로그인한 세션입니다. 다시 로그인하면 이 "
                        + "컴퓨터가 단말로 등록됩니다.",
                MessageDialog.QUESTION, "다시 로그인", "나중에") != 0) {
            return false;
        }
        try {
            Http.Opts o = new Http.Opts();
            o.server = s.server;
            o.cookie = s.cookie;
            o.body = "{}".getBytes(StandardCharsets.UTF_8);
            o.contentType = "application/json";
            o.timeoutMs = 3000;
            Http.request("POST", "/api/logout", o, false);
        } catch (Exception ignore) {
        }
        Session.set(null);
        setStatus("login", "");
        post(map("type", "session-ended", "message",
                "단말 등록을 위해 다시 로그인합니다"));
        return true;
    }


    private static String[] platform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        String o = os.contains("mac") ? "macos" : os.contains("win") ? "windows"
                : os.contains("linux") ? "linux" : null;
        String a = arch.equals("aarch64") || arch.equals("arm64")
                ? ("macos".equals(o) ? "arm64" : "aarch64")
                : arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : null;
        return o != null && a != null ? new String[]{o, a} : null;
    }

    private Map<String, Object> api(String method, String path, Object body) throws Exception {
        Session.Data s = Session.get();
        Http.Opts o = new Http.Opts();
        o.cookie = s == null ? null : s.cookie;
        if (body != null) {
            o.body = Json.str(body).getBytes(StandardCharsets.UTF_8);
            o.contentType = "application/json";
        }
        Http.Resp r = Http.request(method, path, o, false);
        Map<String, Object> m = Json.obj(Json.tryParse(new String(r.body, StandardCharsets.UTF_8)));
        if (r.status == 401) {
            Session.set(null);
        }
        if (r.status < 200 || r.status >= 300) {
            ApiError e = new ApiError(m != null && m.get("error") instanceof String
                    ? (String) m.get("error") : "서버가 " + r.status + " 로 답했습니다");
            e.status = r.status;
            throw e;
        }
        return m == null ? new LinkedHashMap<>() : m;
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        int status;

        ApiError(String m) {
            super(m);
        }
    }

    private interface LineSink {
        void line(String raw);
    }

    private static Map<String, Object> pickExe(Map<String, Object> m, String[] p) {
        Map<String, Object> exe = null;
        for (Object o : m.get("clients") instanceof List ? (List<?>) m.get("clients")
                : new ArrayList<>()) {
            Map<String, Object> c = Json.obj(o);
            Object kind = c == null ? null : c.get("kind");
            if (c == null || (kind != null && !"runner".equals(kind))) {
                continue;
            }
            if (!p[0].equals(c.get("os")) || !p[1].equals(c.get("arch"))) {
                continue;
            }
            // a later musl build replaces an earlier pick
            if (exe == null || String.valueOf(c.get("target")).contains("musl")) {
                exe = c;
            }
        }
        return exe;
    }

    private String matchServerExe(String exe) {
        Path stored = storedExe();
        String[] p = platform();
        if (stored == null || p == null || !stored.toString().equals(exe)) {
            return exe;
        }
        Object theirs;
        String ours;
        try {
            Map<String, Object> served = pickExe(api("GET", "/api/clients", null), p);
            theirs = served == null || Boolean.TRUE.equals(served.get("sums_mismatch"))
                    ? null : served.get("sha256");
            ours = sha256(Files.readAllBytes(stored));
        } catch (Exception e) {
            Activator.log("서버의 실행 파일과 비교하지 못했습니다: " + e.getMessage());
            return exe;
        }
        if (theirs == null || theirs.equals(ours) || theirs.equals(keptSha)) {
            return exe;
        }
        Activator.log("다운로드해 둔 실행 파일이 서버의 파일과 다릅니다: 받아 둔 것 "
                + ours + ", 서버 " + theirs);
        setStatus("off", "다운로드해 둔 실행 파일이 서버의 파일과 다릅니다. 메뉴에서 다시 연결하면 다시 묻습니다.");
        int pick = choose("Cerebro Edge",
                "다운로드해 둔 실행 파일 edge 가 서버("
                        + Settings.serverUrl()
                        + ")의 파일과 다릅니다. 서버에서 다시 다운로드하십시오.",
                MessageDialog.WARNING, "다시 다운로드", "지금 파일로 연결", "취소");
        if (pick == 1) {
            keptSha = String.valueOf(theirs);
            return exe;
        }
        if (pick != 0) {
            return null;
        }
        try {
            return getExecutable().toString();
        } catch (Exception e) {
            setStatus("off", Util.txt(e.getMessage()));
            warn(Util.txt(e.getMessage()));
            return null;
        }
    }

    private static void replaceExe(Path dest, byte[] bytes) throws IOException {
        Path partial = dest.resolveSibling(dest.getFileName() + ".part");
        try {
            try (DirectoryStream<Path> olds = Files.newDirectoryStream(dest.getParent(), "*.old")) {
                for (Path old : olds) {
                    try {
                        Files.delete(old);
                    } catch (IOException ignore) {
                    }
                }
            }
            Files.write(partial, bytes);
            if (!windows()) {
                partial.toFile().setExecutable(true, true);
            }
            try {
                Files.move(partial, dest,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                if (!windows()) {
                    throw e;
                }
                // on Windows, move the old file aside and put it back if the swap fails
                Path aside = dest.resolveSibling(
                        dest.getFileName() + "." + System.currentTimeMillis() + ".old");
                Files.move(dest, aside, StandardCopyOption.ATOMIC_MOVE);
                try {
                    Files.move(partial, dest, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e2) {
                    Files.move(aside, dest, StandardCopyOption.ATOMIC_MOVE);
                    throw e2;
                }
            }
        } catch (IOException e) {
            Activator.log("실행 파일을 바꾸지 못했습니다: " + e);
            throw new IOException("실행 파일 edge 를 바꾸지 못했습니다. 로컬 연결을 해제한 뒤 다시 다운로드하십시오.");
        }
    }

    private volatile String keptSha;

    private Path getExecutable() throws Exception {
        String[] p = platform();
        if (p == null) {
            throw new IOException("이 OS 용 실행 파일은 없습니다");
        }
        String server = Settings.serverUrl();
        if (server == null) {
            throw new IOException("서버 주소가 없습니다");
        }
        if (server.startsWith("http:") && !Util.isLoopbackHost(
                java.net.URI.create(server).getHost())
                && !Util.isLoopbackHost("[" + java.net.URI.create(server).getHost() + "]")) {
            throw new IOException(
                    "암호화되지 않은 http 서버에서는 플러그인이 실행 파일을 다운로드하지 않습니다. 관리자에게 받은 파일을 직접 저장하고 설정에서 경로를 입력하십시오.");
        }
        Map<String, Object> m = api("GET", "/api/clients", null);
        Map<String, Object> exe = pickExe(m, p);
        if (exe == null) {
            throw new IOException("서버의 다운로드 목록에 "
                    + p[0] + " " + p[1] + " 용 파일이 없습니다. 관리자에게 문의하십시오.");
        }
        if (Boolean.TRUE.equals(exe.get("sums_mismatch"))) {
            throw new IOException("서버 폴더의 SHA256SUMS 와 실제 파일의 해시가 달라 다운로드하지 않았습니다. 관리자에게 문의하십시오.");
        }

        String file = String.valueOf(exe.get("file"));
        if (!file.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            throw new IOException("서버가 준 파일 이름이 이상합니다");
        }

        Session.Data s = Session.get();
        Http.Opts o = new Http.Opts();
        o.cookie = s == null ? null : s.cookie;
        o.accept = "*/*";
        o.limit = 256L << 20;
        Http.Resp r = Http.request("GET", "/api/clients/" + file, o, false);
        if (r.status != 200) {
            throw new IOException("서버가 " + r.status + " 로 답했습니다");
        }

        String got = sha256(r.body);
        if (!got.equals(exe.get("sha256"))) {
            throw new IOException("다운로드한 파일의 해시가 목록과 달라 사용하지 않았습니다.");
        }

        if (choose("다운로드한 실행 파일 edge 를 사용하시겠습니까?",
                "다운로드한 곳: " + server + "/api/clients/" + Util.txt(file, 80)
                        + "\nsha256: " + got + "\n\n"
                        + "이 해시는 같은 서버가 준 값과 맞춘 것입니다. 서버가 바뀌었거나 중간에서 바꿨으면 알 수 없습니다.\n"
                        + "코드 서명이 없습니다. 플러그인이 쓴 파일이라 macOS Gatekeeper·Windows SmartScreen 검사를 거치지 않습니다.\n"
                        + "관리자가 제공한 해시와 일치하는지 확인한 후 사용하십시오. 이 파일은 사용자 권한으로 실행됩니다.",
                MessageDialog.WARNING, "이 파일 사용", "사용 안 함") != 0) {
            throw new IOException("다운로드한 실행 파일을 사용하지 않았습니다.");
        }

        Path dir = stateDir().resolve("bin");
        Files.createDirectories(dir);
        Path dest = dir.resolve(windows() ? "edge.exe" : "edge");
        replaceExe(dest, r.body);

        Properties rec = new Properties();
        rec.setProperty("path", dest.toString());
        rec.setProperty("sha", got);
        rec.setProperty("file", file);
        rec.setProperty("server", server);
        saveProps("exe.properties", rec);
        Activator.log("실행 파일을 다운로드했습니다: " + file
                + " sha256 " + got + " -> " + dest);
        return dest;
    }


    void getExecutableCommand() {
        pool.execute(() -> {
            try {
                String saved = getExecutable().getFileName().toString();
                String msg = "다운로드했습니다: " + saved;
                if (child == null) {
                    notice(msg);
                } else if (choose("Cerebro Edge",
                        msg + "\n다시 연결하면 새 파일을 사용합니다.", MessageDialog.INFORMATION, "다시 연결", "닫기")
                        == 0) {
                    restart();
                }
            } catch (Exception e) {
                warn(Util.txt(e.getMessage()));
            }
        });
    }

    private List<File> projectFolders() {
        List<File> out = new ArrayList<>();
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (p.isOpen() && p.getLocation() != null) {
                out.add(p.getLocation().toFile());
            }
        }
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    private File pickFolderAuto() {
        List<File> out = projectFolders();
        String pinned = props("state.properties").getProperty("folder");
        for (File f : out) {
            if (f.getPath().equals(pinned)) {
                return f;
            }
        }
        return out.isEmpty() ? null : out.get(0);
    }

    void pickFolder() {
        pool.execute(() -> {
            List<File> out = projectFolders();
            if (out.isEmpty()) {
                warn("열려 있는 프로젝트가 없습니다.");
                return;
            }
            String[] labels = new String[out.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = out.get(i).getName() + "  (" + out.get(i).getPath() + ")";
            }
            Integer idx = ui(() -> {
                ListDialog dlg = new ListDialog(shell());
                dlg.setTitle("로컬로 연결할 프로젝트 선택");
                dlg.setMessage("대화가 이 폴더의 파일을 읽습니다.");
                dlg.setContentProvider(new ArrayContentProvider());
                dlg.setLabelProvider(new LabelProvider());
                dlg.setInput(labels);
                if (dlg.open() == Window.OK && dlg.getResult().length != 0) {
                    for (int i = 0; i < labels.length; i++) {
                        if (labels[i].equals(dlg.getResult()[0])) {
                            return i;
                        }
                    }
                }
                return -1;
            });
            if (idx == null || idx < 0) {
                return;
            }
            Properties p = props("state.properties");
            p.setProperty("folder", out.get(idx).getPath());
            saveProps("state.properties", p);
            Properties c = props("consent.properties");
            c.setProperty(out.get(idx).getPath(), "true");
            saveProps("consent.properties", c);
            restart();
        });
    }


    private final AtomicBoolean updateStarted = new AtomicBoolean();
    volatile String updateVersion;
    private volatile Map<String, Object> updateRel;

    static String pluginVersion() {
        Activator a = Activator.getDefault();
        return a == null ? "" : a.getBundle().getVersion().toString();
    }

    private static int[] versionParts(String v) {
        String core = v == null ? "" : v.trim().replaceFirst("^v", "").split("[-+]", 2)[0];
        String[] bits = core.split("\\.");
        int[] out = new int[4];
        for (int i = 0; i < Math.min(4, bits.length); i++) {
            try {
                out[i] = Integer.parseInt(bits[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    static boolean newer(String a, String b) {
        int[] x = versionParts(a);
        int[] y = versionParts(b);
        if (x == null || y == null) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (x[i] != y[i]) {
                return y[i] > x[i];
            }
        }
        // same numbers: a pre-release is older than the release
        return a.contains("-") && !b.contains("-");
    }

    void startUpdateCheck() {
        if (!updateStarted.compareAndSet(false, true)) {
            return;
        }
        timer.scheduleWithFixedDelay(
                () -> pool.execute(() -> checkUpdate(false)), 15, 21600, TimeUnit.SECONDS);
    }

    void checkUpdateCommand() {
        pool.execute(() -> checkUpdate(true));
    }

    private void checkUpdate(boolean manual) {
        Session.Data s = Session.get();
        if (s == null) {
            if (manual) {
                notice("로그인한 뒤에 업데이트를 확인합니다.");
            }
            return;
        }
        String current = pluginVersion();
        Map<String, Object> res;
        try {
            res = api("GET", "/api/clients/latest?file=" + UPDATE_FILE
                    + "&current=" + URLEncoder.encode(current, StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            if (manual) {
                warn("업데이트를 확인하지 못했습니다: " + Util.txt(e.getMessage()));
            }
            return;
        }
        Map<String, Object> rel = Json.obj(res.get("release"));
        String next = rel == null ? null : Json.text(rel.get("version"));
        if (next == null || !newer(current, next)) {
            if (manual) {
                notice("지금 버전이 최신입니다. (" + Util.txt(current, 40) + ")");
            }
            return;
        }
        boolean first = !next.equals(updateVersion);
        updateRel = rel;
        updateVersion = next;
        String view = updateNotice(rel, current, next);
        if (first) {
            Activator.log(view);
        }
        setStatus(state, note);
        if (display() == null || !markNotified(next, manual)) {
            return;
        }
        int act = choose("Cerebro Edge", view, MessageDialog.INFORMATION,
                "다운로드", "다운로드 페이지 열기", "바뀐 점 보기", "나중에");
        if (act == 0) {
            downloadUpdate();
        }
        if (act == 1) {
            openPage("/site/download");
        }
        if (act == 2) {
            openPage("/site/updates");
        }
    }

    private synchronized boolean markNotified(String version, boolean manual) {
        Properties rec = props("update.properties");
        if (!manual && version.equals(rec.getProperty("notified"))) {
            return false;
        }
        rec.setProperty("notified", version);
        saveProps("update.properties", rec);
        return true;
    }

    private void openPage(String path) {
        String server = Settings.serverUrl();
        Display d = display();
        if (server != null && d != null) {
            d.asyncExec(() -> Program.launch(server + path));
        }
    }

    private static String updateNotice(Map<String, Object> rel, String current,
            String next) {
        String notice = Json.text(rel.get("notice"));
        String head = Util.txt(notice != null ? notice : "Cerebro Edge 플러그인의 새 버전("
                + next + ")이 있습니다. 현재 버전은 " + current + "입니다.", 300);
        StringBuilder sb = new StringBuilder(head);
        Object changes = rel.get("changes");
        if (changes instanceof List) {
            int n = 0;
            for (Object o : (List<?>) changes) {
                Map<String, Object> c = Json.obj(o);
                if (c == null || n++ >= 5) {
                    break;
                }
                sb.append("\n").append(Util.txt(c.get("label"), 20))
                        .append(": ").append(Util.txt(c.get("text"), 160));
            }
        }
        return sb.toString();
    }

    String updateStatus() {
        return updateVersion == null ? ""
                : " · 새 버전 " + Util.txt(updateVersion, 40);
    }

    void downloadUpdate() {
        pool.execute(() -> {
            try {
                Map<String, Object> rel = updateRel;
                if (rel == null) {
                    throw new IOException("다운로드할 새 버전이 없습니다.");
                }
                String server = Settings.serverUrl();
                if (server == null) {
                    throw new IOException("서버 주소가 없습니다");
                }
                String host = java.net.URI.create(server).getHost();
                if (server.startsWith("http:") && !Util.isLoopbackHost(host)
                        && !Util.isLoopbackHost("[" + host + "]")) {
                    throw new IOException(
                            "암호화되지 않은 http 서버에서는 플러그인이 파일을 다운로드하지 않습니다. 서버의 다운로드 페이지에서 받으십시오.");
                }
                String file = Json.text(rel.get("file"));
                String sha = Json.text(rel.get("sha256"));
                long size = rel.get("size") instanceof Number ? ((Number) rel.get("size")).longValue() : -1;
                if (!UPDATE_FILE.equals(file) || sha == null || !sha.matches("[0-9a-fA-F]{64}")) {
                    throw new IOException(
                            "서버가 SHA-256 값을 제공하지 않았거나 파일 이름이 달라 다운로드하지 않았습니다.");
                }
                Session.Data s = Session.get();
                Http.Opts o = new Http.Opts();
                o.cookie = s == null ? null : s.cookie;
                o.accept = "*/*";
                o.limit = 256L << 20;
                Http.Resp r = Http.request("GET", "/api/clients/" + file, o, false);
                if (r.status != 200) {
                    throw new IOException("서버가 " + r.status + " 로 답했습니다");
                }
                if (r.body.length != size || !sha256(r.body).equalsIgnoreCase(sha)) {
                    throw new IOException("다운로드한 파일의 SHA-256 이 서버가 알려 준 값과 달라 저장하지 않았습니다.");
                }
                Path home = Paths.get(System.getProperty("user.home"));
                Path dir = Files.isDirectory(home.resolve("Downloads"))
                        ? home.resolve("Downloads") : home;
                String version = Json.text(rel.get("version"));
                String saved = "edge-eclipse-" + (version == null ? ""
                        : version.replaceAll("[^0-9A-Za-z.+-]", "")) + ".zip";
                Path dest = dir.resolve(saved);
                Path partial = dest.resolveSibling(dest.getFileName() + ".part");
                Files.write(partial, r.body);
                Files.move(partial, dest, StandardCopyOption.REPLACE_EXISTING);
                String install = Json.text(rel.get("install"));
                if (install == null) {
                    install = "Help > Install New Software > Add > Archive 에서 이 파일을 선택하고 Cerebro Edge 를 설치한 뒤 Eclipse 를 다시 시작합니다.";
                }
                notice("다운로드했습니다: " + dest + " (SHA-256 확인)\n" + Util.txt(install, 400));
            } catch (Exception e) {
                warn("업데이트 파일을 다운로드하지 못했습니다: " + Util.txt(e.getMessage()));
            }
        });
    }


    void autoConnect() {
        startUpdateCheck();
        pool.execute(() -> {
            if (!Settings.getBool(Settings.AUTO, true)) {
                setStatus("off", "자동으로 연결하지 않게 설정되어 있습니다. 클릭하면 연결합니다.");
                return;
            }
            startRunner(false);
        });
    }

    void reconnect() {
        pool.execute(this::restart);
    }

    void detach(String why) {
        stopRunner(why);
    }

    void logout() {
        pool.execute(() -> {
            try {
                api("POST", "/api/logout", new LinkedHashMap<>());
            } catch (Exception ignore) {
            }
            Session.set(null);
            stopRunner("로그아웃했습니다");
            setStatus("login", "");
        });
    }

    void serverChanged() {
        pool.execute(() -> {
            stopRunner(null);
            Session.Data prev = Session.raw();
            if (prev != null && !prev.server.equals(Settings.serverUrl())) {
                try {
                    Http.Opts o = new Http.Opts();
                    o.server = prev.server;
                    o.cookie = prev.cookie;
                    o.body = "{}".getBytes(StandardCharsets.UTF_8);
                    o.contentType = "application/json";
                    o.timeoutMs = 3000;
                    Http.request("POST", "/api/logout", o, false);
                } catch (Exception ignore) {
                }
            }
            Session.set(null);
            setStatus("login", "");
            reloadPage();
        });
    }

    void settingsChanged() {
        reloadPage();
    }

    private void reloadPage() {
        Display d = display();
        if (d != null) {
            d.asyncExec(() -> {
                if (browser != null && !browser.isDisposed()) {
                    browser.refresh();
                }
            });
        }
    }

    private static boolean browserDebugOpen() {
        if (Boolean.getBoolean("cerebro.edge.allowBrowserDebug")) {
            return false;
        }
        String env = System.getenv("WEBVIEW2_ADDITIONAL_BROWSER_ARGUMENTS");
        String swt = System.getProperty("org.eclipse.swt.browser.EdgeArgs", "");
        String gtk = System.getenv("WEBKIT_INSPECTOR_SERVER");
        return (env != null && env.contains("remote-debugging-p"))
                || gtk != null && !gtk.isEmpty()
                || swt.contains("remote-debugging-p");
    }

    private boolean folderConsent(String folderPath) {
        Properties c = props("consent.properties");
        if ("true".equals(c.getProperty(folderPath))) {
            return true;
        }
        if (choose("Cerebro Edge",
                "이 프로젝트를 로컬 작업 환경으로 연결하시겠습니까?\n"
                        + Util.txt(folderPath, 200)
                        + "\n연결하면 에이전트가 이 폴더의 파일을 읽고, 실행 권한("
                        + MODE_LABEL.getOrDefault(Settings.mode(), "전체 자동 실행")
                        + ")에 따라 명령을 실행합니다.",
                MessageDialog.QUESTION, "연결",
                "취소") != 0) {
            return false;
        }
        c.setProperty(folderPath, "true");
        saveProps("consent.properties", c);
        return true;
    }

    private final AtomicBoolean warnedDebug = new AtomicBoolean();

    private void startRunner(boolean silent) {
        if (child != null || !starting.compareAndSet(false, true)) {
            return;
        }
        try {
            File dir = pickFolderAuto();
            if (dir == null) {
                setStatus("nofolder", "열려 있는 프로젝트가 없어 서버 내 가상 실행 환경만 사용합니다.");
                return;
            }
            if (Settings.serverUrl() == null) {
                setStatus("off", "서버 주소를 설정(Window > Preferences > Cerebro Edge)에 입력하십시오.");
                return;
            }
            if (Session.get() == null) {
                setStatus("login", "");
                return;
            }
            if (browserDebugOpen()) {
                String m = "브라우저 원격 디버깅 포트가 열려 있어 로컬을 연결하지 않았습니다. 같은 컴퓨터의 다른 프로그램이 대화 화면을 조작할 수 있습니다. 해당 설정을 끄고 Eclipse 를 다시 시작하십시오.";
                setStatus("off", m);
                if (!warnedDebug.compareAndSet(false, true) && !silent) {
                    return;
                }
                warn(m);
                return;
            }
            if (!folderConsent(dir.getPath())) {
                setStatus("off", "이 프로젝트를 연결하지 않았습니다. 상태 표시줄의 메뉴에서 연결할 수 있습니다.");
                return;
            }
            String exe = findExe();
            if ("".equals(exe)) {
                setStatus("off", "실행 파일을 사용할 수 없어 연결하지 않았습니다.");
                return;
            }
            if (exe == null) {
                if (choose("Cerebro Edge",
                        "이 컴퓨터용 실행 파일 edge 가 없습니다. 서버("
                                + Settings.serverUrl()
                                + ")의 다운로드 목록에서 다운로드하시겠습니까?\n다운로드한 뒤 해시를 표시하고 사용 여부를 다시 확인합니다.",
                        MessageDialog.QUESTION, "다운로드",
                        "경로는 설정에서 지정") != 0) {
                    setStatus("off",
                            "실행 파일 edge 가 없어 연결하지 않았습니다. 설정에서 경로를 지정하거나 다운로드하십시오.");
                    return;
                }
                try {
                    exe = getExecutable().toString();
                } catch (Exception e) {
                    setStatus("off", Util.txt(e.getMessage()));
                    warn(Util.txt(e.getMessage()));
                    return;
                }
            }
            exe = matchServerExe(exe);
            if (exe == null) {
                return;
            }
            if (reloginForDevice()) {
                return;
            }
            Map<String, Object> session;
            try {
                session = api("POST", "/api/me/runner-session", new LinkedHashMap<>());
            } catch (ApiError e) {
                setStatus(e.status == 401 ? "login" : "off", e.getMessage());
                return;
            } catch (Exception e) {
                setStatus("off", String.valueOf(e.getMessage()));
                return;
            }

            String want = Settings.mode();
            folder = dir.getPath();
            mode = "allow".equals(want) ? "allowlist" : want;

            setStatus("starting", null);
            stopping = false;

            ProcessBuilder pb = new ProcessBuilder(exe, "connect", folder, "--ide", "--mode", want);
            Process p;
            try {
                p = pb.start();
            } catch (IOException e) {
                setStatus("off", "실행 파일을 실행하지 못했습니다: " + e.getMessage());
                return;
            }
            child = p;

            // the first line on the runner's stdin carries the session
            String server = Settings.serverUrl();
            Map<String, Object> first = map(
                    "server", server,
                    "cookie", session.get("cookie"),
                    "insecure", Settings.httpAllowed(server),
                    "user", session.get("user"));
            writeLine(p, Json.str(first));

            pool.execute(() -> pump(p.getErrorStream(),
                    line -> Activator.log("[edge] " + line)));
            pool.execute(() -> {
                pump(p.getInputStream(), line -> {
                    Map<String, Object> ev = Json.obj(Json.tryParse(line));
                    if (ev == null) {
                        Activator.log("[edge] " + line);
                        return;
                    }
                    onRunnerEvent(ev, p);
                });
                int code;
                try {
                    code = p.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                boolean wasOn = "on".equals(state);
                if (child == p) {
                    child = null;
                    runnerId = null;
                } else if (child != null) {
                    return;
                }
                if (Session.get() == null) {
                    setStatus("login", "");
                } else {
                    setStatus("off", "러너가 중지되었습니다(종료 코드 " + code + "). 클릭하면 다시 연결합니다.");
                }
                if (wasOn && !stopping) {
                    warn("로컬 러너가 중지되었습니다. 진행 중인 대화는 안내와 함께 중지됩니다. 상태 표시줄의 메뉴에서 다시 연결할 수 있습니다.");
                }
                stopping = false;
            });
        } catch (IOException e) {
            setStatus("off", String.valueOf(e.getMessage()));
        } finally {
            starting.set(false);
        }
    }

    private static void pump(InputStream in, LineSink sink) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                sink.line(line);
            }
        } catch (IOException ignore) {
        }
    }

    private static void writeLine(Process p, String line) {
        synchronized (p) {
            try {
                OutputStream out = p.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                Activator.log("러너 표준 입력: " + e.getMessage());
            }
        }
    }

    private void onRunnerEvent(Map<String, Object> ev, Process p) {
        switch (String.valueOf(ev.get("event"))) {
            case "attached":
                runnerId = String.valueOf(ev.get("runner"));
                if (ev.get("mode") instanceof String) {
                    mode = (String) ev.get("mode");
                }
                setStatus("on", null);
                Activator.log("연결했습니다: " + ev.get("folder") + " ("
                        + ev.get("host") + ") 러너 " + ev.get("version")
                        + " 약속 " + ev.get("protocol") + ", 서버 " + ev.get("server_version"));
                post(map("type", "place", "runner", runnerId));
                if (Boolean.TRUE.equals(ev.get("version_mismatch"))) {
                    String shown = Util.txt(ev.get("version"), 40);
                    String srv = Util.txt(ev.get("server_version"), 40);
                    pool.execute(() -> {
                        int act = choose("Cerebro Edge",
                                "실행 파일 edge(" + shown + ")와 서버(" + srv + ")의 버전이 다릅니다. 자동으로 바꾸지 않습니다.",
                                MessageDialog.WARNING, "서버에서 다시 다운로드",
                                "닫기");
                        if (act == 0) {
                            try {
                                getExecutable();
                                restart();
                            } catch (Exception e) {
                                warn(Util.txt(e.getMessage()));
                            }
                        }
                    });
                }
                return;
            case "rejoined": {
                String old = runnerId;
                if (ev.get("runner") instanceof String) {
                    runnerId = (String) ev.get("runner");
                }
                if (old != null && runnerId != null && !old.equals(runnerId)) {
                    post(map("type", "runner-moved", "from", old, "to", runnerId));
                }
                return;
            }
            case "say":
                Activator.log("[edge] " + ev.get("text"));
                String say = String.valueOf(ev.get("text"));
                if ((say.contains("실행 권한") || say.contains("허용 범위"))
                        && refreshQueued.compareAndSet(false, true)) {
                    timer.schedule(
                            () -> {
                                refreshQueued.set(false);
                                pool.execute(this::refreshMode);
                            },
                            1, TimeUnit.SECONDS);
                }
                return;
            case "stopped":
                stopping = true;
                return;
            case "error":
                Activator.log("오류: " + Util.txt(ev.get("text"), 2000));
                warn("로컬 러너: " + Util.txt(ev.get("text")));
                return;
            default:
        }
    }

    private void refreshMode() {
        String rid = runnerId;
        if (rid == null) {
            return;
        }
        try {
            Map<String, Object> res = api("GET", "/api/runners", null);
            Object runners = res.get("runners");
            if (!(runners instanceof List)) {
                return;
            }
            for (Object o : (List<?>) runners) {
                Map<String, Object> r = Json.obj(o);
                if (r != null && rid.equals(r.get("id"))
                        && r.get("mode") instanceof String
                        && !r.get("mode").equals(mode)) {
                    mode = (String) r.get("mode");
                    setStatus("on", null);
                }
            }
        } catch (Exception ignore) {
        }
    }


    private void stopRunner(String why) {
        Process p = child;
        if (p == null) {
            if (why != null) {
                setStatus("off", why);
            }
            return;
        }
        stopping = true;
        try {
            writeLine(p, "{\"detach\":true}");
            p.getOutputStream().close();
        } catch (IOException ignore) {
        }
        timer.schedule(() -> {
            if (child == p && p.isAlive()) {
                p.destroyForcibly();
            }
        }, 4, TimeUnit.SECONDS);
        if (why != null) {
            setStatus("off", why);
        }
    }

    private void restart() {
        Process old = child;
        stopRunner(null);
        if (old != null) {
            try {
                old.waitFor(6, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (!old.isAlive() && child == old) {
                child = null;
                runnerId = null;
            }
        }
        startRunner(true);
    }
}
