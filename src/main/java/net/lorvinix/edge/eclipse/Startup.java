/*
 * Calls autoConnect on Edge.I once the workbench runs its early-startup hook.
 */
package net.lorvinix.edge.eclipse;

import org.eclipse.ui.IStartup;

/**
 * 워크벤치가 뜨면 자동 연결을 시도한다.
 */
public class Startup implements IStartup {
    @Override
    public void earlyStartup() {
        Edge.I.autoConnect();
    }
}
