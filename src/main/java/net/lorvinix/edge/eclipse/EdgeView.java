/*
 * Shows the page served by Edge.I's local web server in an SWT Browser. On Windows it prefers the
 * SWT.EDGE engine, and it shows a text fallback with an open-in-browser button when no usable
 * engine exists. Pages reach the plugin only through edgeNativePost, navigation is held to URLs
 * under base, and new windows go to a throwaway browser. The browser is registered with Edge.I on
 * creation and detached, with the server released, on disposal. Workbench edit actions are routed
 * into the page through JavaScript and the system clipboard.
 */
package net.lorvinix.edge.eclipse;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * The DataWorld Edge window: the locally served page rendered inside an
 * embedded {@link Browser}, which talks to the plugin through
 * {@code window.edgeNativePost}.
 *
 * <p>Popups/new-window attempts are swallowed.</p>
 */
public class EdgeView extends ViewPart {

    /**
     * Null when no browser was kept. Every use checks for null and disposal first.
     */
    private Browser browser;
    /**
     * URL prefix of the local server. It decides which pages may call edgeNativePost and where
     * navigation may go.
     */
    private String base;
    /**
     * Style the main browser was actually created with, reused for popup browsers so their engine
     * matches.
     */
    private int style = SWT.NONE;

    @Override
    public void createPartControl(Composite parent) {
        try {
            // The only checked IOException in this block comes from obtaining the server base, and
            // its message becomes the fallback text.
            base = Edge.I.webServer().base();
            browser = open(parent);
            String engine = browser.getBrowserType();
            Activator.log("SWT Browser 엔진: " + engine);
            // An engine type containing "ie" is disposed before any bridge or listener is
            // installed, leaving only the explanatory fallback.
            if (engine != null && engine.toLowerCase().contains("ie")) {
                browser.dispose();
                browser = null;
                fallback(parent, "이 컴퓨터의 SWT Browser 엔진이 Internet Explorer("
                    + engine + ")라서 대화 화면을 표시할 수 없습니다. 대화 화면에는 "
                    + "Eclipse 4.19(2021-03) 이상과 Microsoft Edge WebView2 런타임이 "
                    + "필요합니다.");
                return;
            }

            // The page calls window.edgeNativePost(json). Only honor calls
            // made while the browser shows one of our own pages.
            new BrowserFunction(browser, "edgeNativePost") {
                @Override
                public Object function(Object[] args) {
                    // Requires exactly one string argument and a live browser whose current URL
                    // starts with base. Anything else is ignored, and null is always returned to
                    // the page.
                    if (args.length == 1 && args[0] instanceof String
                            && browser != null && !browser.isDisposed()
                            && browser.getUrl().startsWith(base)) {
                        Edge.I.onMessage((String) args[0]);
                    }
                    return null;
                }
            };

            // Keep navigation on the local server's pages.
            browser.addLocationListener(new LocationAdapter() {
                @Override
                public void changing(LocationEvent event) {
                    // Besides pages under base, only about:blank is allowed. Setting doit to false
                    // cancels every other navigation.
                    if (!event.location.startsWith(base) && !"about:blank".equals(event.location)) {
                        event.doit = false;
                    }
                }
            });
            browser.addOpenWindowListener(event -> {
                // Hand new windows a hidden browser that refuses all navigation
                // and is disposed shortly after.
                Shell shell = new Shell(browser.getShell(), SWT.NONE);
                Browser swallow = new Browser(shell, style);
                swallow.addLocationListener(new LocationAdapter() {
                    @Override
                    public void changing(LocationEvent e) {
                        e.doit = false;
                    }
                });
                event.browser = swallow;
                // Disposing the hidden shell 1000 ms later also disposes the swallow browser. The
                // isDisposed check covers the shell already being gone, for example with its
                // parent.
                shell.getDisplay().timerExec(1000, () -> {
                    if (!shell.isDisposed()) shell.dispose();
                });
            });

            browser.addProgressListener(new ProgressAdapter() {
                @Override
                public void completed(ProgressEvent event) {
                    // Runs after every completed load, not only the first, so pageLoaded may be
                    // called many times.
                    Edge.I.pageLoaded();
                }
            });

            installEditActions();
            // The dispose listener and dispose() below both detach and release, so both paths can
            // run for one browser.
            Edge.I.attachBrowser(browser);
            browser.addDisposeListener(e -> {
                Edge.I.detachBrowser(browser);
                Edge.I.releaseWebServer();
            });

            // Loading starts last, so the bridge and the navigation guard already exist when the
            // first page arrives.
            browser.setUrl(base + "index.html");
        } catch (SWTError e) {
            fallback(parent, "이 컴퓨터에서는 SWT Browser 를 사용할 수 없습니다("
                + e.getMessage() + "). Linux 는 WebKitGTK(libwebkit2gtk)가, "
                + "Windows 는 Edge WebView2 가 필요합니다.");
        } catch (IOException e) {
            fallback(parent, e.getMessage());
        }
    }

    /** Prefer Edge WebView2 where available; otherwise use the platform default. */
    private Browser open(Composite parent) {
        // style is updated only when the EDGE browser is created. On failure it logs, disposes
        // stray Browser children and falls through to the default engine, whose errors propagate
        // to the caller.
        int preferred = edgeStyle();
        if (preferred != SWT.NONE) {
            try {
                Browser b = new Browser(parent, preferred);
                style = preferred;
                return b;
            } catch (SWTError | SWTException e) {
                Activator.log("Edge WebView2 를 사용하지 못합니다: " + e.getMessage());
                // Remove any browser widget left behind by the failed attempt.
                for (Control child : parent.getChildren()) {
                    if (child instanceof Browser) {
                        child.dispose();
                    }
                }
            }
        }
        return new Browser(parent, SWT.NONE);
    }

    /** The SWT.EDGE style on Windows if this SWT has it, else SWT.NONE. */
    private static int edgeStyle() {
        if (!"win32".equals(SWT.getPlatform())) return SWT.NONE;
        try {
            // The field is read reflectively so this code loads on SWT builds without the EDGE
            // constant. getInt(null) reads a static field.
            return SWT.class.getField("EDGE").getInt(null);
        } catch (ReflectiveOperationException e) {
            return SWT.NONE; // this SWT has no EDGE style
        }
    }

    /** Routes the workbench edit actions (clipboard, select all, undo/redo) to the browser. */
    private void installEditActions() {
        // While this view is active, the workbench Copy, Paste, Cut, Select All, Undo and Redo
        // commands act on the embedded page.
        IActionBars bars = getViewSite().getActionBars();
        bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), edit(this::paste));
        bars.setGlobalActionHandler(ActionFactory.COPY.getId(), edit(() -> copy(false)));
        bars.setGlobalActionHandler(ActionFactory.CUT.getId(), edit(() -> copy(true)));
        bars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(),
            edit(() -> browser.execute(SELECT_ALL_JS)));
        bars.setGlobalActionHandler(ActionFactory.UNDO.getId(),
            edit(() -> browser.execute("document.execCommand('undo');")));
        bars.setGlobalActionHandler(ActionFactory.REDO.getId(),
            edit(() -> browser.execute("document.execCommand('redo');")));
        bars.updateActionBars();
    }

    /** Action that no-ops after the browser is gone. */
    private IAction edit(Runnable runnable) {
        return new Action() {
            @Override
            public void run() {
                // A stale action does nothing once the browser is null or disposed.
                if (browser != null && !browser.isDisposed()) runnable.run();
            }
        };
    }

    /**
     * Selects the text of a focused input or textarea, and otherwise selects the whole document.
     */
    private static final String SELECT_ALL_JS =
        "(function(){var a=document.activeElement;"
        + "if(a&&(a.tagName==='TEXTAREA'||a.tagName==='INPUT')&&a.select){a.select();return;}"
        + "document.execCommand('selectAll');})();";

    private void paste() {
        Clipboard clipboard = new Clipboard(browser.getDisplay());
        try {
            Object o = clipboard.getContents(TextTransfer.getInstance());
            // Empty or non-text clipboard contents paste nothing.
            if (!(o instanceof String) || ((String) o).isEmpty()) return;
            // The text reaches the script as the argument t via Json.str, not spliced into its
            // body. After setRangeText, an input event is dispatched so page listeners see the
            // change.
            browser.execute("(function(t){var a=document.activeElement;if(!a)return;"
                // Try execCommand first: it inserts at the caret.
                + "if(document.execCommand('insertText',false,t))return;"
                // Otherwise replace the form field's selection directly.
                + "if((a.tagName==='TEXTAREA'||a.tagName==='INPUT')&&a.setRangeText){"
                + "a.setRangeText(t,a.selectionStart,a.selectionEnd,'end');"
                + "a.dispatchEvent(new Event('input',{bubbles:true}));}})("
                + Json.str(o) + ");");
        } finally {
            clipboard.dispose();
        }
    }

    // Form elements keep their own selection, so ask them first; password
    // fields are never copied.
    private static final String SELECTION_JS =
        "var a=document.activeElement;"
        + "if(a&&(a.tagName==='TEXTAREA'||a.tagName==='INPUT')&&a.selectionStart!=null){"
        + "if(a.type==='password')return '';"
        + "return a.value.substring(a.selectionStart,a.selectionEnd);}"
        + "var s=window.getSelection();return s?s.toString():'';";

    private void copy(boolean cut) {
        // evaluate runs SELECTION_JS as a function body, so its return gives the value. An empty
        // result, such as from a focused password field, copies nothing.
        Object text = browser.evaluate(SELECTION_JS);
        if (!(text instanceof String) || ((String) text).isEmpty()) return;
        Clipboard clipboard = new Clipboard(browser.getDisplay());
        try {
            clipboard.setContents(new Object[] { text },
                new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
        // For cut, the page deletes the selection only after setContents has returned.
        if (cut) browser.execute("document.execCommand('delete');");
    }

    private void fallback(Composite parent, String message) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(1, false));
        Label label = new Label(c, SWT.WRAP);
        label.setText(message + "\n\n우회: 웹 브라우저로 서버 화면을 열고, "
            + "로컬 연결은 터미널에서 `edge connect <프로젝트 폴더>` 로 합니다.");
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Button open = new Button(c, SWT.PUSH);
        open.setText("웹 브라우저로 서버 화면 열기");
        open.addListener(SWT.Selection, e -> {
            String url = Settings.serverUrl();
            if (url != null) Program.launch(url);
        });
        // Forces the parent to lay out the fallback composite just added to it.
        parent.layout(true);
    }

    @Override
    public void setFocus() {
        if (browser != null && !browser.isDisposed()) browser.setFocus();
    }

    @Override
    public void dispose() {
        // releaseWebServer runs whether or not a browser was ever kept.
        if (browser != null) Edge.I.detachBrowser(browser);
        Edge.I.releaseWebServer();
        super.dispose();
    }
}
