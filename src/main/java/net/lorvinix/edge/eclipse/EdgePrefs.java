/*
 * Builds a preference page that loads the server address, starting execution mode, executable path
 * and two checkbox options from Settings into SWT widgets, and writes them back on OK. The mode
 * combo shows LABELS, while Settings stores the MODES entry at the same index. After saving, it
 * tells Edge.I either that the server changed or only that settings changed, depending on whether
 * the shown server differs before and after the write.
 */
package net.lorvinix.edge.eclipse;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EdgePrefs extends PreferencePage implements IWorkbenchPreferencePage {

    private Text server;
    private Combo mode;
    private Text exe;
    private Button insecure;
    private Button auto;

    /**
     * MODES and LABELS are parallel arrays. Combo index i shows LABELS[i] and stores MODES[i], so
     * both must keep the same order and length.
     */
    private static final String[] MODES = { "read", "ask", "allow", "auto" };
    private static final String[] LABELS = {
        "읽기 전용", "실행 전 승인", "허용 목록 자동 실행", "전체 자동 실행(기본)" };

    @Override
    public void init(IWorkbench workbench) {
        setDescription("이 설정은 이 Eclipse 설치의 구성 범위에만 저장됩니다. "
            + "프로젝트의 .settings 로는 바꿀 수 없습니다.");
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new GridLayout(2, false));

        new Label(c, SWT.NONE).setText("서버 주소");
        server = new Text(c, SWT.BORDER);
        server.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        server.setText(Settings.shownServer());

        new Label(c, SWT.NONE).setText("시작 실행 권한");
        mode = new Combo(c, SWT.READ_ONLY);
        mode.setItems(LABELS);
        String saved = Settings.mode();
        // A missing or unrecognised saved mode matches no entry and leaves the combo unselected.
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(saved)) mode.select(i);
        }
        Label modeNote = new Label(c, SWT.WRAP);
        modeNote.setText("전체 자동 실행은 확인 없이 이 컴퓨터에서 명령을 실행합니다.");
        modeNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        new Label(c, SWT.NONE).setText("실행 파일 edge 경로");
        exe = new Text(c, SWT.BORDER);
        exe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        exe.setText(Settings.get(Settings.EXECUTABLE, ""));

        insecure = new Button(c, SWT.CHECK);
        insecure.setText("이 컴퓨터가 아닌 http 서버도 허용(암호화 없음: 폐쇄망 안에서만)");
        insecure.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        insecure.setSelection(Settings.getBool(Settings.INSECURE, false));

        auto = new Button(c, SWT.CHECK);
        auto.setText("로그인 시 프로젝트를 로컬 작업 환경에 자동 연결합니다. 프로젝트마다 처음 한 번 확인합니다.");
        auto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        auto.setSelection(Settings.getBool(Settings.AUTO, true));
        return c;
    }

    @Override
    public boolean performOk() {
        String old = Settings.shownServer();
        Settings.putServer(server.getText().trim());
        // getSelectionIndex returns -1 when nothing is selected. Math.max turns that into index 0,
        // so "read" is stored.
        Settings.put(Settings.MODE, MODES[Math.max(0, mode.getSelectionIndex())]);
        Settings.put(Settings.MODE_V, "2");
        Settings.put(Settings.EXECUTABLE, exe.getText().trim());
        Settings.putBool(Settings.INSECURE, insecure.getSelection());
        Settings.putBool(Settings.AUTO, auto.getSelection());
        // The comparison is between shownServer before and after putServer, not against the raw
        // typed text, so only a change in the shown address triggers serverChanged.
        if (!old.equals(Settings.shownServer())) Edge.I.serverChanged();
        else Edge.I.settingsChanged();
        return true;
    }
}
