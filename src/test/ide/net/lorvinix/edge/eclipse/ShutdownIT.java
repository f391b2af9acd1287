/*
 * Job 1's stop, last of all: stopping the bundle detaches the runner and stops the web server.
 */
package net.lorvinix.edge.eclipse;

import static net.lorvinix.edge.eclipse.Ide.*;
import static org.junit.Assert.assertEquals;

import java.net.Socket;
import java.net.URI;

import org.junit.Test;

public class ShutdownIT {

    @Test
    public void stopDetachesRunnerAndStopsWebServer() throws Exception {
        // The child process and port are captured while on, before the bundle stop tears them
        // down.
        setUp();
        waitState("on");
        Process child = (Process) field(Edge.I, "child");
        int port = URI.create(Edge.I.webServer().base()).getPort();
        Activator.getDefault().getBundle().stop();
        waitFor("러너 끝", () -> !child.isAlive());
        // The runner is expected to exit with status 0.
        assertEquals(0, child.exitValue());
        waitFor("웹 서버 닫힘", () -> {
            // A successful connect means the port still listens; an IOException on connect counts
            // as closed.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        });
    }
}
