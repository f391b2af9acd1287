/*
 * One test a job of ../shared/JOBS.md, inside the running workbench, against stubs/server.py and
 * stubs/edge, through the plug-in's own entry points. They run in name order and build on each
 * other (login, runner, downloaded executable).
 */
package net.lorvinix.edge.eclipse;

import static net.lorvinix.edge.eclipse.Ide.*;
import static org.junit.Assert.*;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run in ascending name order, and the zero-padded job numbers keep job10 after job09; later
 * tests depend on what earlier ones leave behind, such as the session, the connected runner, the
 * folder "other" and the run id.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsIT {

    @BeforeClass
    public static void start() throws Exception {
        // setUp starts the server and the view only on its first call.
        setUp();
    }

    @After
    public void close() {
        // A dialog a failing test left open is closed so the next test's dialog lookups cannot
        // match it.
        closeDialogs();
    }

    static String sha256(byte[] b) throws Exception {
        // Lower-case hex of the SHA-256 digest, the form compared with the dialog text and with
        // exe.properties.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static Path state(String name) {
        // Files the plug-in keeps in its state location, such as consent.properties,
        // state.properties, exe.properties and bin/edge.
        return Activator.getDefault().getStateLocation().toFile().toPath().resolve(name);
    }

    static Properties props(String name) throws Exception {
        Properties p = new Properties();
        // A missing file makes newInputStream throw, so the test fails when the plug-in has not
        // written it.
        try (var in = Files.newInputStream(state(name))) {
            p.load(in);
        }
        return p;
    }

    /** The runner entry the server lists for this plug-in's runner. */
    static Map<String, Object> runner() {
        // The list is fetched through the plug-in like any page request; the entry whose id equals
        // Edge.I.runnerId is returned, or null when none does.
        for (Object o : (List<?>) body(request("GET", "/api/runners")).get("runners")) {
            if (Json.obj(o).get("id").equals(Edge.I.runnerId)) return Json.obj(o);
        }
        return null;
    }

    static ToolItem statusItem() {
        // Reads widgets, so every caller runs it inside ui; it returns the tool item whose
        // contribution item carries the status id, or null.
        for (Shell s : Display.getDefault().getShells()) {
            for (var tb : all(s, org.eclipse.swt.widgets.ToolBar.class)) {
                for (ToolItem ti : tb.getItems()) {
                    if (ti.getData() instanceof IContributionItem
                            && "net.lorvinix.edge.statusItem".equals(((IContributionItem) ti.getData()).getId())) return ti;
                }
            }
        }
        return null;
    }

    /** Clicks the status item and picks an entry of the menu it shows; returns all entries. */
    static String statusMenu(String pick) {
        AtomicReference<Menu> shown = new AtomicReference<>();
        // The filter records any Menu that is shown, and it is added before the command runs so
        // the menu the handler shows is caught.
        org.eclipse.swt.widgets.Listener l = e -> {
            if (e.widget instanceof Menu) shown.set((Menu) e.widget);
        };
        ui(() -> {
            // The click makes the window active, as the pointer does on a desktop.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().forceActive();
            Display.getDefault().addFilter(SWT.Show, l);
            return null;
        });
        try {
            // Gives the activation a moment before the command runs.
            sleep(500);
            command("net.lorvinix.edge.status");
            waitFor("상태 메뉴", () -> shown.get() != null);
        } finally {
            ui(() -> {
                Display.getDefault().removeFilter(SWT.Show, l);
                return null;
            });
        }
        return ui(() -> {
            StringBuilder all = new StringBuilder();
            MenuItem chosen = null;
            // Each entry's text is followed by "|", so the result ends with a bar; a pick that
            // matches no entry selects nothing but still returns the entries.
            for (MenuItem mi : shown.get().getItems()) {
                all.append(mi.getText()).append('|');
                if (mi.getText().equals(pick)) chosen = mi;
            }
            // The menu is hidden before the picked entry is selected.
            shown.get().setVisible(false);
            if (chosen != null) chosen.notifyListeners(SWT.Selection, new Event());
            return all.toString();
        });
    }

    @Test
    public void job01LoadsWithEveryContribution() throws Exception {
        // The bundle must be active and report version 0.1.0.
        assertEquals(org.osgi.framework.Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
        assertEquals("0.1.0", Edge.pluginVersion());
        ui(() -> {
            var wb = PlatformUI.getWorkbench();
            assertNotNull(wb.getViewRegistry().find("net.lorvinix.edge.chat"));
            assertNotNull(wb.getPreferenceManager().find("net.lorvinix.edge.prefs"));
            // Each of these ten ids must be defined, carry a name with the plug-in's menu prefix
            // and be handled.
            for (String id : new String[] {"reconnect", "detach", "pickFolder", "getExecutable", "logout",
                    "checkUpdate", "openView", "askSelection", "askFile", "status"}) {
                Command c = wb.getService(ICommandService.class).getCommand("net.lorvinix.edge." + id);
                assertTrue(id, c.isDefined() && c.getName().startsWith("Cerebro Edge") && c.isHandled());
            }
            MenuItem menu = null;
            // The top-level menu is found by its label with mnemonic ampersands removed.
            for (MenuItem mi : wb.getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
                if (mi.getText().replace("&", "").equals("Cerebro Edge")) menu = mi;
            }
            assertNotNull(menu);
            assertNotNull(statusItem());
            return null;
        });
    }

    @Test
    public void job02AutoConnectsAtStart() throws Exception {
        // With auto-connect off, start-up leaves the state off with a note instead of connecting.
        Settings.putBool(Settings.AUTO, false);
        new Startup().earlyStartup();
        waitFor("자동 연결 끔", () -> "off".equals(Edge.I.state) && Edge.I.note.contains("자동으로 연결하지"));
        Settings.putBool(Settings.AUTO, true);
        new Startup().earlyStartup();
        // With auto-connect on but no project in the workspace yet, start-up stops at nofolder.
        waitState("nofolder");
        // Creating the demo project gives later start-ups a folder to connect; its path is what
        // the consent dialog and the runner must show.
        String folder = folder("demo");
        // A server other than the started one makes start-up stop with a note about the server
        // address.
        Settings.putServer("http://example.com");
        new Startup().earlyStartup();
        waitFor("서버 없음", () -> "off".equals(Edge.I.state) && Edge.I.note.contains("서버 주소"));
        Settings.putServer(server);
        new Startup().earlyStartup();
        // Back on the started server, start-up waits for a login because no session exists yet.
        waitState("login");
        // Logging in from the page connects: consent once, then edge connect with the session.
        assertEquals(200L, login().get("status"));
        // The consent dialog must name the folder, and pressing connect records consent for it.
        assertTrue(answer("이 프로젝트를 로컬 작업 환경으로 연결하시겠습니까?", "연결").contains(folder));
        waitState("on");
        // The server must list the runner with the demo folder and mode auto.
        assertEquals(folder, runner().get("folder"));
        assertEquals("auto", runner().get("mode"));
        assertEquals("true", props("consent.properties").getProperty(folder));
    }

    @Test
    public void job03StatusItemFollowsState() {
        // Mode auto shows as "전체 자동" in the status item text, and the tooltip names the connected
        // folder.
        waitFor("상태 글", () -> ui(() -> statusItem().getText().equals("Edge: 전체 자동")));
        assertTrue(ui(() -> statusItem().getToolTipText()).contains(Edge.I.folder));
        String entries = statusMenu("로컬 연결 해제");
        // Exact entries in order while connected; picking the disconnect entry must change the
        // text to not connected.
        assertEquals("Cerebro Edge 대화 화면 열기|로컬 연결 해제|연결할 프로젝트 선택|업데이트 확인|", entries);
        waitFor("해제된 상태 글", () -> ui(() -> statusItem().getText().equals("Edge: 로컬 연결 안 됨")));
        // "로컬 연결" is a prefix of "로컬 연결 해제", so the bars on both sides make the check match a
        // whole entry.
        assertTrue(statusMenu("로컬 연결").contains("|로컬 연결|"));
        waitState("on");
    }

    @Test
    public void job04CommandsRun() throws Exception {
        command("net.lorvinix.edge.detach");
        // The runner leaves on {"detach":true}; its exit may then replace the note.
        waitFor("러너 해제", () -> "off".equals(Edge.I.state) && Edge.I.runnerId == null);
        // Reconnecting after the detach brings the state back to on.
        command("net.lorvinix.edge.reconnect");
        waitState("on");

        String other = folder("other");
        command("net.lorvinix.edge.pickFolder");
        Shell list = dialog("로컬로 연결할 프로젝트 선택");
        // The picker shows a table; the row whose text starts with "other" is selected before OK
        // is pressed.
        ui(() -> {
            Table t = all(list, Table.class).get(0);
            for (int i = 0; i < t.getItemCount(); i++) {
                if (t.getItem(i).getText().startsWith("other")) t.setSelection(i);
            }
            return null;
        });
        answer("로컬로 연결할 프로젝트 선택", "OK");
        // The new folder must become the connected one, be saved in state.properties and have
        // consent recorded.
        waitFor("다른 프로젝트에 연결", () -> "on".equals(Edge.I.state) && other.equals(Edge.I.folder));
        assertEquals(other, props("state.properties").getProperty("folder"));
        assertEquals("true", props("consent.properties").getProperty(other));

        // The download of the executable: served copy, sha256 checked, confirmed, recorded.
        Settings.put(Settings.EXECUTABLE, "");
        // With the executable setting empty, this command fetches the executable from the server.
        command("net.lorvinix.edge.getExecutable");
        String shown = answer("다운로드한 실행 파일 edge 를 사용하시겠습니까?", "이 파일 사용");
        // The server serves the copy of EDGE made in setUp, so the dialog must show that file's
        // hash.
        String sha = sha256(Files.readAllBytes(EDGE));
        assertTrue(shown.contains(sha));
        // Confirming the reconnect makes the plug-in run the downloaded file, saved as bin/edge in
        // the state location.
        answer("다시 연결하면 새 파일을 사용합니다", "다시 연결");
        Path bin = state("bin/edge");
        waitFor("받은 파일로 연결", () -> "on".equals(Edge.I.state) && Files.isExecutable(bin));
        assertEquals(sha, props("exe.properties").getProperty("sha"));
        assertEquals(bin.toString(), props("exe.properties").getProperty("path"));

        // Logout clears the session, returns to login and ends the runner.
        command("net.lorvinix.edge.logout");
        waitState("login");
        assertNull(Session.get());
        waitFor("러너 끝", () -> Edge.I.runnerId == null);
        // Checking for updates while logged out shows a dialog asking to log in first.
        command("net.lorvinix.edge.checkUpdate");
        answer("로그인한 뒤에 업데이트를 확인합니다", "OK");

        ui(() -> {
            // The view is hidden and opened again by its command; the new page has no recorder, so
            // page() installs one before logging in again.
            activePage().hideView(activePage().findView("net.lorvinix.edge.chat"));
            return null;
        });
        command("net.lorvinix.edge.openView");
        page();
        assertEquals(200L, login().get("status"));
        waitState("on");
    }

    @Test
    public void job05AsksAboutSelectionAndFile() throws Exception {
        // The file of "other" is opened in the plain text editor, so the editor is an ITextEditor.
        ITextEditor ed = ui(() -> (ITextEditor) IDE.openEditor(activePage(),
                project("other").getFile("src/A.txt"), "org.eclipse.ui.DefaultTextEditor"));
        ui(() -> {
            ed.selectAndReveal(4, 9); // "two\nthree"
            return null;
        });
        command("net.lorvinix.edge.askSelection");
        // The recorder was installed anew in job04, so this is the first attach message since
        // then.
        waitFor("첨부", () -> got("attach").size() == 1);
        assertEquals("src/A.txt 2-3번째 줄:\ntwo\nthree\n\n", got("attach").get(0).get("text"));
        // The file question attaches only the path with a trailing space, and the page puts it at
        // the end of the prompt field.
        command("net.lorvinix.edge.askFile");
        waitFor("파일 첨부", () -> got("attach").size() == 2);
        assertEquals("src/A.txt 파일에 대해: ", got("attach").get(1).get("text"));
        waitFor("입력란", () -> ui(() -> browser().evaluate("return document.getElementById('prompt').value"))
                .toString().endsWith("src/A.txt 파일에 대해: "));
    }

    /** Opens the preference page, lets edit change its widgets and presses Apply and Close. */
    static void preferences(java.util.function.Consumer<Shell> edit) {
        // open() of a modal dialog does not return until the dialog closes, so it is queued with
        // asyncExec and ui returns while the dialog stays open.
        ui(() -> {
            Display.getDefault().asyncExec(() -> PreferencesUtil.createPreferenceDialogOn(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "net.lorvinix.edge.prefs", null, null).open());
            return null;
        });
        // The dialog is found by a label of the preference page.
        Shell s = dialog("시작 실행 권한");
        ui(() -> {
            // edit changes widgets, so it runs on the UI thread.
            edit.accept(s);
            return null;
        });
        answer("시작 실행 권한", "Apply and Close");
    }

    static void reloaded() {
        // A reloaded page has no window.got, so this turns true once the reload has happened;
        // page() must be called again afterwards.
        waitFor("화면 다시 읽기", () -> ui(() -> browser().evaluate("return window.got === undefined")).equals(true));
    }

    @Test
    public void job06PreferencePageSavesAndReacts() throws Exception {
        String cookie = Session.get().cookie;
        // The first mode entry is the one Settings.mode() reports as read, and the checkbox sets
        // INSECURE; the page reloads, but the session cookie stays the same.
        preferences(s -> {
            Combo mode = all(s, Combo.class).get(0);
            mode.select(0);
            for (Button b : all(s, Button.class)) {
                if (b.getText().startsWith("이 컴퓨터가 아닌 http")) b.setSelection(true);
            }
        });
        assertEquals("read", Settings.mode());
        assertTrue(Settings.getBool(Settings.INSECURE, false));
        reloaded();
        page();
        assertEquals(cookie, Session.get().cookie);

        // The same server through localhost is a different address, so saving it drops the session
        // and returns to login.
        String other = server.replace("127.0.0.1", "localhost");
        preferences(s -> {
            for (Text t : all(s, Text.class)) {
                if (t.getText().equals(server)) t.setText(other);
            }
        });
        waitFor("세션 놓음", () -> Session.raw() == null && "login".equals(Edge.I.state));
        assertEquals(other, Settings.serverUrl());
        // The old session was logged out at the old server.
        HttpResponse<String> me = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                java.net.URI.create(server + "/api/me")).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString());
        // The old cookie gets 401 at the old server, so the session was ended there and not only
        // dropped locally.
        assertEquals(401, me.statusCode());
        reloaded();

        // Settings are restored directly, without the dialog, before logging in again for the next
        // tests.
        Settings.putServer(server);
        Settings.put(Settings.MODE, "auto");
        Settings.putBool(Settings.INSECURE, false);
        page();
        assertEquals(200L, login().get("status"));
        waitState("on");
    }

    @Test
    public void job07ChatViewServesThePage() throws Exception {
        page();
        // The page must receive a host message and a place message naming the current runner.
        waitFor("host, place", () -> !got("host").isEmpty()
                && got("place").stream().anyMatch(m -> Edge.I.runnerId.equals(m.get("runner"))));
        assertEquals("연결할 Eclipse 프로젝트 선택", got("host").get(0).get("pickFolder"));

        // The page is served by the plug-in's own local web server at this base URL.
        String base = Edge.I.webServer().base();
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> index = http.send(HttpRequest.newBuilder(java.net.URI.create(base)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, index.statusCode());
        // Every response, a 404 included, must carry the CSP header, and the index must load
        // bridge.js from the same base.
        assertEquals(WebServer.CSP, index.headers().firstValue("Content-Security-Policy").get());
        assertTrue(index.body().contains("<script src=\"" + base + "bridge.js\"></script>"));
        HttpResponse<String> missing = http.send(HttpRequest.newBuilder(java.net.URI.create(base + "x.js")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(404, missing.statusCode());
        assertEquals(WebServer.CSP, missing.headers().firstValue("Content-Security-Policy").get());
        // A POST is refused with 403.
        assertEquals(403, http.send(HttpRequest.newBuilder(java.net.URI.create(base + "app.js"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // Java's HttpClient does not let a request set the Host header, so a raw socket sends a
        // request with another host name, which must get 403.
        try (var s = new java.net.Socket("127.0.0.1", java.net.URI.create(base).getPort())) {
            s.getOutputStream().write(("GET " + java.net.URI.create(base).getPath()
                    + " HTTP/1.1\r\nHost: evil.example\r\nConnection: close\r\n\r\n").getBytes());
            assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 403"));
        }

        // Other navigation is refused; the page stays.
        ui(() -> browser().setUrl(server + "/"));
        // After a second the browser must still show the base page rather than the URL it was
        // given.
        sleep(1000);
        assertTrue(ui(() -> browser().getUrl()).startsWith(base));

        // Copy acts on the page's selection.
        ui(() -> {
            // The prompt text is selected in the page, then the view's global Copy handler runs,
            // and the clipboard must hold exactly that text.
            browser().execute("var p=document.getElementById('prompt');p.value='복사할 글';p.focus();p.select();");
            IViewPart view = activePage().findView("net.lorvinix.edge.chat");
            view.getViewSite().getActionBars().getGlobalActionHandler(ActionFactory.COPY.getId()).run();
            Clipboard c = new Clipboard(Display.getDefault());
            assertEquals("복사할 글", c.getContents(TextTransfer.getInstance()));
            // Clipboard is an SWT resource and must be disposed.
            c.dispose();
            return null;
        });
    }

    @Test
    public void job08LogsInAndOut() throws Exception {
        Session.Data s = Session.get();
        // Login gives a session cookie named edge_session, the user alice and a device credential.
        assertTrue(s.cookie.startsWith("edge_session="));
        assertEquals("alice", s.user);
        assertNotNull("단말 증명으로 로그인", s.device);

        // A 401 drops the session.
        Session.set(new Session.Data(s.server, "edge_session=wrong", s.user, s.device, true));
        // A wrong cookie makes the next request get 401, and that drops the stored session.
        assertEquals(401L, request("GET", "/api/me").get("status"));
        assertNull(Session.get());

        assertEquals(200L, login().get("status"));
        waitState("on");
        // Logout through a page request clears the session and ends the runner.
        assertEquals(200L, request("POST", "/api/logout", "body", Edge.map()).get("status"));
        assertNull(Session.get());
        waitFor("러너 끝", () -> Edge.I.runnerId == null);
        waitState("login");

        // A session without a device ends for a new login with the device.
        login();
        // The login status is not checked; only the session it creates is used.
        Session.Data d = Session.get();
        waitState("on");
        command("net.lorvinix.edge.detach");
        waitState("off");
        // A copy of that session without a device; on reconnect the plug-in asks to log in again,
        // then sends session-ended to the page and clears the session.
        Session.set(new Session.Data(d.server, d.cookie, d.user, null, true));
        command("net.lorvinix.edge.reconnect");
        answer("단말 등록 없이 로그인한 세션입니다", "다시 로그인");
        waitFor("session-ended", () -> !got("session-ended").isEmpty());
        waitState("login");
        assertNull(Session.get());
        page();
        assertEquals(200L, login().get("status"));
        waitState("on");
    }

    @Test
    public void job09PageRequestsGoThroughThePlugin() throws Exception {
        // A path containing .. gets status 400.
        assertEquals(400L, request("GET", "/api/admin/reads/../me").get("status"));
        Map<String, Object> ns = Json.obj(((List<?>) body(request("GET", "/api/namespaces")).get("namespaces")).get(0));
        assertNotNull(ns.get("id"));

        // Eight bytes beginning like a PNG signature go up as a base64 form part, and the figure
        // id from the upload is used to fetch the image back as binary.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        Map<String, Object> up = body(request("POST", "/api/resources/upload", "form", List.of(Edge.map(
                "name", "file", "file", "a.png", "type", "image/png", "base64", Base64.getEncoder().encodeToString(png)))));
        Map<String, Object> img = request("GET", "/api/figures/" + up.get("figure") + "/image", "binary", true);
        assertEquals(200L, img.get("status"));
        assertEquals("image/png", img.get("contentType"));
        // A binary response carries its bytes as base64, decoded here to compare with the upload.
        assertArrayEquals(png, Base64.getDecoder().decode((String) img.get("base64")));

        // With no server address the request fails with an error about it and a dialog appears,
        // which is answered before the address is restored.
        Settings.putServer("");
        assertTrue(((String) request("GET", "/api/me").get("error")).contains("서버 주소"));
        answer("서버 주소가 없거나 사용할 수 없습니다", "OK");
        Settings.putServer(server);
    }

    /**
     * Run id created in job10 and used again by job13's open-web.
     */
    static long run;

    @Test
    public void job10StreamsRunEvents() throws Exception {
        // The first namespace the server lists is used, and the run is created for the connected
        // runner.
        long ns = (Long) Json.obj(((List<?>) body(request("GET", "/api/namespaces")).get("namespaces")).get(0)).get("id");
        run = (Long) body(request("POST", "/api/namespaces/" + ns + "/runs", "body",
                Edge.map("prompt", "src/A.txt 3번째 줄:\nthree", "runner", Edge.I.runnerId))).get("id");
        // A stream request with id s-test; its events and its stream-error come back to the page
        // tagged with that id.
        send("type", "stream", "id", "s-test", "path", "/api/runs/" + run + "/stream");
        // The test treats a stream-error for s-test as the end of the stream.
        waitFor("흐름 끝", () -> got("stream-error").stream().anyMatch(m -> "s-test".equals(m.get("id"))));
        StringBuilder events = new StringBuilder();
        for (Map<String, Object> e : got("event")) {
            // Each event becomes one "name data" line.
            if ("s-test".equals(e.get("id"))) events.append(e.get("event")).append(' ').append(e.get("data")).append('\n');
        }
        // The events must be exactly message, file, output and done in that order; (?s) lets .
        // cross newlines and " ?" allows an optional space inside the file JSON.
        assertTrue(events.toString(), events.toString().matches("(?s)message .*A.txt.*\nfile \\{\"path\": ?\"src/A.txt\", ?\"line\": ?3\\}\n"
                + "output .*/api/namespaces/" + ns + "/files/\\d+.*\ndone .*"));
    }

    @Test
    public void job11DownloadsFromThePage() throws Exception {
        String out = null;
        // The path of the last output event from job10's stream is downloaded.
        for (Map<String, Object> e : got("event")) {
            if ("output".equals(e.get("event"))) out = (String) Json.obj(Json.parse((String) e.get("data"))).get("path");
        }
        Path target = Files.createTempDirectory("save").resolve("run.txt");
        ui(() -> {
            Clipboard c = new Clipboard(Display.getDefault());
            // The target path is put on the clipboard so it can be pasted into the save dialog.
            c.setContents(new Object[] {target.toString()}, new org.eclipse.swt.dnd.Transfer[] {TextTransfer.getInstance()});
            return null;
        });
        send("type", "download", "path", out, "name", "run.txt");
        // The save dialog is GTK's own: the path is pasted into it as a user would.
        sleep(4000);
        // Select-all, paste and Return are sent as key presses to the focused save dialog after
        // waiting 4 seconds for it to appear.
        new ProcessBuilder("xdotool", "key", "ctrl+a", "ctrl+v", "sleep", "1", "key", "Return").start().waitFor();
        answer("저장했습니다", "OK");
        // The saved file must hold the prompt given to the run in job10.
        assertEquals("src/A.txt 3번째 줄:\nthree", Files.readString(target));
    }

    @Test
    public void job12OpensProjectFileAtLine() throws Exception {
        send("type", "open", "path", "src/A.txt", "line", 3);
        waitFor("편집기 줄", () -> ui(() -> {
            var ed = activePage().getActiveEditor();
            return ed instanceof ITextEditor && ((ITextSelection) ((ITextEditor) ed).getSelectionProvider()
                    .getSelection()).getStartLine() == 2 && ed.getEditorInput().getName().equals("A.txt");
        }));
    }

    @Test
    public void job13AnswersSmallPageRequests() throws Exception {
        // A server request is answered with a response carrying the server address.
        send("type", "server", "id", 77);
        waitFor("server", () -> got("response").stream().anyMatch(m -> server.equals(m.get("server"))));
        // settings and pick-folder open the preference dialog and the folder picker; both are
        // cancelled.
        send("type", "settings");
        answer("시작 실행 권한", "Cancel");
        send("type", "pick-folder");
        answer("로컬로 연결할 프로젝트 선택", "Cancel");

        // The system browser is, for this test, a handler that writes down the address it gets.
        Path home = Paths.get(System.getProperty("user.home"));
        // The desktop entry runs sh, which writes its %u argument to ~/opened, and mimeapps.list
        // makes it the default http handler.
        Path opened = home.resolve("opened");
        Files.createDirectories(home.resolve(".local/share/applications"));
        Files.writeString(home.resolve(".local/share/applications/rec.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=rec\nExec=sh -c 'echo \"$1\" > " + opened + "' sh %u\nMimeType=x-scheme-handler/http;\n");
        Files.createDirectories(home.resolve(".config"));
        Files.writeString(home.resolve(".config/mimeapps.list"), "[Default Applications]\nx-scheme-handler/http=rec.desktop\n");
        // The handler must receive the server address followed by "/#/runs/" and the run id.
        send("type", "open-web", "path", "#/runs/" + run);
        waitFor("시스템 브라우저", () -> opened.toFile().length() > 0);
        assertEquals(server + "/#/runs/" + run, Files.readString(opened).trim());
    }

    @Test
    public void job14FollowsRunnerEvents() throws Exception {
        // Changing the runner's mode on the server must show up in the status item as read-only.
        assertEquals(200L, request("PUT", "/api/runners/" + Edge.I.runnerId + "/mode", "body",
                Edge.map("mode", "read")).get("status"));
        waitFor("실행 권한 바뀜", () -> ui(() -> statusItem().getText().equals("Edge: 읽기 전용")));
        // A runner the server has forgotten registers again, and the page hears where it moved.
        String before = Edge.I.runnerId;
        // The runner process is read from the plug-in's private field so it can be paused with
        // SIGSTOP for 16 seconds and resumed with SIGCONT.
        Process child = (Process) field(Edge.I, "child");
        new ProcessBuilder("kill", "-STOP", "" + child.pid()).start().waitFor();
        sleep(16000);
        new ProcessBuilder("kill", "-CONT", "" + child.pid()).start().waitFor();
        // After resuming, the page must hear runner-moved from the old id to the new
        // Edge.I.runnerId.
        waitFor("runner-moved", () -> got("runner-moved").stream().anyMatch(m -> before.equals(m.get("from"))
                && Edge.I.runnerId.equals(m.get("to"))));
        // Killing the runner must bring a stopped dialog, state off and a note with the exit code;
        // reconnect restores the runner.
        child.destroyForcibly();
        answer("로컬 러너가 중지되었습니다", "OK");
        assertEquals("off", Edge.I.state);
        assertTrue(Edge.I.note.contains("종료 코드"));
        command("net.lorvinix.edge.reconnect");
        waitState("on");
    }

    @Test
    public void job15ChecksAndDownloadsUpdate() throws Exception {
        // The server was started with plug-in version 9.9.9 against the plug-in's 0.1.0, so the
        // check offers an update and serves these bytes from UPDATE_FILE in the clients folder.
        byte[] zip = "PK update".getBytes();
        Files.write(clients.resolve(Edge.UPDATE_FILE), zip);
        command("net.lorvinix.edge.checkUpdate");
        assertTrue(answer("새 버전(9.9.9)", "다운로드").contains("현재 버전은 0.1.0"));
        answer("다운로드했습니다", "OK");
        // The download goes to the Downloads folder setUp created, named with the new version.
        Path saved = Paths.get(System.getProperty("user.home"), "Downloads", "edge-eclipse-9.9.9.zip");
        assertArrayEquals(zip, Files.readAllBytes(saved));
        // The status item text then ends with a note of the new version.
        waitFor("새 버전 표시", () -> ui(() -> statusItem().getText().endsWith(" · 새 버전 9.9.9")));
    }
}
