/*
 * Command handler behind the status item. refresh asks the command service to re-run updateElement
 * for this command, which takes text and tooltip from Edge.I, then repacks the toolbar holding the
 * item in every window because new text changes its width. execute runs on each click and builds a
 * fresh popup menu from Edge.I's current state, and item wires each entry to a Runnable.
 */
package net.lorvinix.edge.eclipse;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

/**
 * 상태 항목. 글과 풍선말은 상태에 따라 고치고,
 * 메뉴는 누를 때마다 그때그때 상태로 새로 그린다.
 */
public class StatusItem extends AbstractHandler implements IElementUpdater {

    private static final String ID = "net.lorvinix.edge.status";
    /** 보이는 항목(기여 항목) 식별자. */
    private static final String ITEM = "net.lorvinix.edge.statusItem";

    /**
     * Only the most recent popup is kept, because execute disposes the previous one before
     * creating another.
     */
    private Menu menu;

    /**
     * 상태가 바뀌면 보이는 글을 고치고, 모든 창에서 항목이 든 막대를 다시 잰다.
     */
    static void refresh() {
        // Skips the refresh when there is no workbench or it is closing, since its services and
        // shells may be gone.
        if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isClosing()) return;
        final var wb = PlatformUI.getWorkbench();
        wb.getService(ICommandService.class).refreshElements(ID, null);
        for (IWorkbenchWindow w : wb.getWorkbenchWindows()) {
            // 글이 바뀌면 폭도 바뀌므로 막대를 다시 재고 창을 다시 배치한다.
            fit(w.getShell());
            w.getShell().layout(true, true);
        }
    }

    /** 이름표가 붙은 항목이 들어 있는 막대를 찾아 다시 잰다(그 밖은 손대지 않는다). */
    private static void fit(Control c) {
        // Only a toolbar that holds the contribution with id ITEM is packed. Other composites are
        // just searched, and their layout is redone by the caller.
        if (c instanceof ToolBar tb) {
            for (ToolItem ti : tb.getItems())
                if (ti.getData() instanceof IContributionItem ci
                        && ITEM.equals(ci.getId()))
                    c.pack();
        } else if (c instanceof Composite comp) {
            for (Control ch : comp.getChildren())
                fit(ch);
        }
    }

    @Override
    public void updateElement(UIElement element, Map parameters) {
        element.setText(Edge.I.statusText());
        element.setTooltip(Edge.I.statusTip());
    }

    @Override
    public Object execute(ExecutionEvent event) {
        final Shell shell = HandlerUtil.getActiveShell(event);
        if (shell == null) return null;
        if (menu != null && !menu.isDisposed()) menu.dispose();
        menu = new Menu(shell, SWT.POP_UP);

        item("Cerebro Edge 대화 화면 열기", Edge.I::showView);
        // The connect entry toggles: when state is on it offers disconnect, and otherwise it
        // offers reconnect.
        if ("on".equals(Edge.I.state))
            item("로컬 연결 해제", () -> Edge.I.detach("로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다."));
        else
            item("로컬 연결", Edge.I::reconnect);
        item("연결할 프로젝트 선택", Edge.I::pickFolder);
        final String latest = Edge.I.updateVersion;
        // The version text is cleaned and capped at 40 characters by Util.txt before it goes into
        // the label.
        if (latest != null)
            item("새 버전 " + Util.txt(latest, 40) + " 다운로드", Edge.I::downloadUpdate);
        item("업데이트 확인", Edge.I::checkUpdateCommand);

        menu.setVisible(true);
        return null;
    }

    private void item(String text, Runnable act) {
        final MenuItem mi = new MenuItem(menu, SWT.PUSH);
        mi.setText(text);
        mi.addListener(SWT.Selection, e -> act.run());
    }
}
