/*
 * Maps each command id invoked from the workbench to an Edge.I action. The two ask commands first
 * read the active text editor and build a prompt naming the file, relative to the connected folder
 * when possible, then hand it to Edge.I.attachText.
 */
package net.lorvinix.edge.eclipse;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/** Executes the plugin.xml commands by forwarding them to {@link Edge}. */
public class Commands extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Unknown ids fall to the default and do nothing, and execute always returns null.
        switch (event.getCommand().getId()) {
        case "net.lorvinix.edge.reconnect": Edge.I.reconnect(); break;
        case "net.lorvinix.edge.detach": Edge.I.detach("로컬 연결을 해제했습니다. 클릭하면 다시 연결합니다."); break;
        case "net.lorvinix.edge.pickFolder": Edge.I.pickFolder(); break;
        case "net.lorvinix.edge.getExecutable": Edge.I.getExecutableCommand(); break;
        case "net.lorvinix.edge.logout": Edge.I.logout(); break;
        case "net.lorvinix.edge.checkUpdate": Edge.I.checkUpdateCommand(); break;
        case "net.lorvinix.edge.openView": Edge.I.showView(); break;
        case "net.lorvinix.edge.askSelection": askSelection(event); break;
        case "net.lorvinix.edge.askFile": askFile(event); break;
        default: break;
        }
        return null;
    }

    /** The file being edited (null if the active part is not a text editor). */
    private static ITextEditor editor(ExecutionEvent event) {
        IEditorPart part = HandlerUtil.getActiveEditor(event);
        return part instanceof ITextEditor
            ? (ITextEditor) part : null;
    }

    /** Path of the editor's file relative to the connected folder, or the input's name. */
    private static String relName(ITextEditor ed) {
        IEditorInput input = ed.getEditorInput();
        String rel = Edge.I.relativeToFolder(input);
        // Falls back to the bare input name whenever relativeToFolder returns null.
        return rel != null ? rel : input.getName();
    }

    private void askSelection(ExecutionEvent event) {
        ITextEditor ed = editor(event);
        if (ed == null) return;
        ISelection sel = ed.getSelectionProvider().getSelection();
        // Nothing is attached when there is no text selection or it is zero-length.
        if (!(sel instanceof ITextSelection)
                || ((ITextSelection) sel).getLength() == 0) return;
        ITextSelection ts = (ITextSelection) sel;
        String code = ts.getText();
        // Selections longer than 20000 characters are truncated to their first 20000 rather than
        // sent whole.
        if (code.length() > 20000) code = code.substring(0, 20000);
        int s = ts.getStartLine() + 1, e = ts.getEndLine() + 1; // 1-based lines
        Edge.I.attachText(relName(ed) + " " + s
            + (e != s ? "-" + e : "") + "번째 줄:\n" + code + "\n\n");
    }

    private void askFile(ExecutionEvent event) {
        ITextEditor ed = editor(event);
        if (ed == null) return;
        Edge.I.attachText(relName(ed) + " 파일에 대해: ");
    }
}
