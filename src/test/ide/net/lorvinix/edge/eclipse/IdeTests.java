/*
 * Runs the job tests inside the workbench once it is up, prints the closing line
 * "N passed, N failed" and closes the workbench.
 */
package net.lorvinix.edge.eclipse;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class IdeTests implements IStartup {
    @Override
    public void earlyStartup() {
        new Thread(() -> {
            Result r = JUnitCore.runClasses(JobsIT.class, RulesIT.class, ShutdownIT.class);
            for (Failure f : r.getFailures()) {
                System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
            }
            System.out.println();
            System.out.println((r.getRunCount() - r.getFailureCount()) + " passed, "
                    + r.getFailureCount() + " failed");
            Edge.display().asyncExec(() -> PlatformUI.getWorkbench().close());
        }, "edge-tests").start();
    }
}
