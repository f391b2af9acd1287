/*
 * Helpers of the job tests: the stand-ins, the workbench's threads, its dialogs (answered with
 * their buttons) and the messages the page receives.
 */
package net.lorvinix.edge.eclipse;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated, and its
 * fields hold what setUp fills in once for the whole test run.
 */
final class Ide {
    private Ide() {}

    /**
     * Paths.get rejects a null argument, so the class fails to load when the edge.root system
     * property is not set.
     */
    static final Path ROOT = Paths.get(System.getProperty("edge.root"));
    static final Path EDGE = ROOT.resolve("stubs/edge");
    static Path clients;
    static String server;
    /**
     * A non-null process marks setUp as done, which is how later callers of the synchronized setUp
     * skip the start-up.
     */
    private static Process stub;
    /**
     * Each request pre-increments this counter, so the first request sends id 9001 and every later
     * one a larger id.
     */
    private static long ids = 9000;

    /** Starts the server stand-in once, points the plug-in at it and opens the chat view. */
    static synchronized void setUp() throws Exception {
        if (stub != null) return;
        int port;
        // Binding port 0 lets the operating system choose a free port; the socket is closed at
        // once so the server process can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        clients = Files.createTempDirectory("clients");
        // An os.arch of amd64 becomes x86_64 and any other value aarch64; the executable is copied
        // under edge-linux-<arch> into the folder the server gets as --clients.
        String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : "aarch64";
        Files.copy(EDGE, clients.resolve("edge-linux-" + arch));
        // The server gets one account, alice with password pw1, plug-in version 9.9.9 and server
        // version 1.0.0; its stderr is merged into stdout and written to a file named after the
        // clients folder with .log appended.
        stub = new ProcessBuilder("python3", ROOT.resolve("stubs/server.py").toString(),
                "--port", "" + port, "--users", "alice:pw1", "--clients", clients.toString(),
                "--plugin-version", "9.9.9", "--server-version", "1.0.0")
                .redirectErrorStream(true).redirectOutput(new File(clients + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // The process starts asynchronously, so this polls until a TCP connection to the port
        // succeeds, for at most 20 seconds.
        waitFor("서버 대역", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        server = "http://127.0.0.1:" + port;
        // The plug-in is pointed at this server and at the executable under ROOT itself, not at
        // the copy in the clients folder.
        Settings.putServer(server);
        Settings.put(Settings.EXECUTABLE, EDGE.toString());
        // The update test reads the downloaded file from this Downloads folder in the user's home.
        Files.createDirectories(Paths.get(System.getProperty("user.home"), "Downloads"));
        Edge.I.showView();
        // Waits until the chat page has loaded and installs the message recorder that got() reads.
        page();
    }

    /** A project of the workspace with a text file src/A.txt. */
    static IProject project(String name) throws Exception {
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // Only a missing project is created, so repeated calls return the same project with
        // whatever its file holds by then.
        if (!p.exists()) {
            p.create(null);
            p.open(null);
            p.getFolder("src").create(true, true, null);
            IFile f = p.getFile("src/A.txt");
            // In this content "two" starts at character offset 4 and "two\nthree" spans 9
            // characters, which the selection test relies on.
            f.create(new java.io.ByteArrayInputStream("one\ntwo\nthree\nfour\n".getBytes()), true, null);
        }
        return p;
    }

    static String folder(String name) throws Exception {
        return project(name).getLocation().toFile().getPath();
    }

    /**
     * Runs fn with Display.syncExec, so the caller waits for the result; an Exception thrown by fn
     * is captured on the UI thread and rethrown on the caller's thread wrapped in a
     * RuntimeException.
     */
    static <T> T ui(Callable<T> fn) {
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                out.set(fn.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw new RuntimeException(err.get());
        return out.get();
    }

    /**
     * The condition is checked before any sleep, so one already true returns at once; otherwise it
     * is polled every 100 ms until it holds or 20 seconds pass, and then an AssertionError names
     * what was awaited.
     */
    static void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("기다렸지만 없음: " + what);
            sleep(100);
        }
    }

    /**
     * Turns an interrupt into an AssertionError so callers need not declare InterruptedException.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * equals is called on the expected value, so a null Edge.I.state simply never matches.
     */
    static void waitState(String state) {
        waitFor("상태 " + state + " (지금 " + Edge.I.state + ": " + Edge.I.note + ")",
                () -> state.equals(Edge.I.state));
    }

    /** Runs a workbench command as its menu entry does. */
    static void command(String id) {
        // Checked failures of executeCommand, such as an undefined or unhandled command, reach the
        // test as a RuntimeException from ui.
        ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getService(IHandlerService.class).executeCommand(id, null));
    }

    static IWorkbenchPage activePage() {
        return ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
    }

    /** All texts a control shows, its children's included. */
    static String texts(Control c) {
        // Walks the tree depth first with a newline after each text; only Shell, Label and Text
        // contribute, so button labels are not part of the result and dialog() cannot match on
        // them.
        StringBuilder b = new StringBuilder();
        if (c instanceof Shell) b.append(((Shell) c).getText()).append('\n');
        if (c instanceof Label) b.append(((Label) c).getText()).append('\n');
        if (c instanceof Text) b.append(((Text) c).getText()).append('\n');
        if (c instanceof Composite) {
            for (Control ch : ((Composite) c).getChildren()) b.append(texts(ch));
        }
        return b.toString();
    }

    /**
     * Collects matches in pre-order: the control itself first, then each child subtree in
     * getChildren order.
     */
    static <T extends Control> List<T> all(Control c, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Composite) {
            for (Control ch : ((Composite) c).getChildren()) out.addAll(all(ch, type));
        }
        return out;
    }

    /** The open dialog that shows text. */
    static Shell dialog(String text) {
        AtomicReference<Shell> found = new AtomicReference<>();
        waitFor("대화 상자: " + text, () -> ui(() -> {
            // The parent check leaves out the top-level workbench window; among several matching
            // shells the last one in getShells order is kept.
            for (Shell s : Display.getDefault().getShells()) {
                if (s.isVisible() && s.getParent() != null && texts(s).contains(text)) found.set(s);
            }
            return found.get() != null;
        }));
        return found.get();
    }

    /** Waits for the dialog that shows text and presses its button, as a user would. */
    static String answer(String text, String button) {
        // Ampersands are removed because SWT marks mnemonics with them, so "&OK" matches "OK"; the
        // button gets a Selection event directly, and the texts are read first because the dialog
        // may close.
        Shell s = dialog(text);
        return ui(() -> {
            String shown = texts(s);
            for (Button b : all(s, Button.class)) {
                if (b.getText().replace("&", "").equals(button)) {
                    b.notifyListeners(SWT.Selection, new Event());
                    return shown;
                }
            }
            throw new AssertionError("단추 없음: " + button + " / " + shown);
        });
    }

    /** Closes every dialog a failed test may have left open. */
    static void closeDialogs() {
        ui(() -> {
            for (Shell s : Display.getDefault().getShells()) {
                // Same filter as dialog(), so the workbench window itself stays open.
                if (s.isVisible() && s.getParent() != null) s.close();
            }
            return null;
        });
    }

    /**
     * getDeclaredField finds only fields declared by the runtime class itself, not inherited ones;
     * setAccessible lets a private field be read.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Browser browser() {
        try {
            // Null until the view has created its browser, which page() checks before using it.
            return (Browser) field(Edge.I, "browser");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the page and records every message it receives from then on. */
    static void page() {
        waitFor("대화 화면", () -> ui(() -> {
            Browser b = browser();
            // The page counts as ready only when the document is complete and window.Edge is
            // defined.
            if (b == null || !Boolean.TRUE.equals(b.evaluate(
                    "return document.readyState == 'complete' && !!window.Edge"))) return false;
            // The window.got guard keeps a second call from adding a second listener to the same
            // page; a reload drops window.got, so a call after a reload installs a fresh recorder.
            b.execute("if(!window.got){window.got=[];"
                    + "addEventListener('message',function(e){got.push(e.data);});}");
            return true;
        }));
    }

    /** The messages of that type the page has received since page(). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> got(String type) {
        // The whole list is serialised in the page and parsed here on each call, so counts grow as
        // messages arrive and messages from before the last recorder install are absent.
        Object raw = ui(() -> browser().evaluate("return JSON.stringify(window.got||[])"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse((String) raw)) {
            if (type.equals(Json.obj(o).get("type"))) out.add(Json.obj(o));
        }
        return out;
    }

    /** Sends what the page sends through edgeNativePost. */
    static void send(Object... pairs) {
        // Pairs alternate key and value and reach onMessage as one JSON string, the same entry the
        // page's own posts use.
        Edge.I.onMessage(Json.str(Edge.map(pairs)));
    }

    /** A page request; returns the plug-in's response to the page. */
    static Map<String, Object> request(String method, String path, Object... more) {
        long id = ++ids;
        Map<String, Object> m = Edge.map("type", "request", "id", id, "method", method, "path", path);
        // Extra pairs such as body, form or binary are added after the standard keys.
        m.putAll(Edge.map(more));
        Edge.I.onMessage(Json.str(m));
        AtomicReference<Map<String, Object>> r = new AtomicReference<>();
        waitFor("응답 " + path, () -> {
            for (Map<String, Object> g : got("response")) {
                // The id is compared as a Long, which relies on Json.parse returning whole numbers
                // as Long.
                if (Long.valueOf(id).equals(g.get("id"))) r.set(g);
            }
            return r.get() != null;
        });
        return r.get();
    }

    /** The JSON body of a response. */
    static Map<String, Object> body(Map<String, Object> response) {
        // The response carries its body as a string under "text", which is parsed as a JSON
        // object.
        return Json.obj(Json.parse((String) response.get("text")));
    }

    static Map<String, Object> login() {
        // These are the credentials given to the server on its command line in setUp.
        return request("POST", "/api/login", "body", Edge.map("login_id", "alice", "password", "pw1"));
    }
}
