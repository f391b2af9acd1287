/*
 * Ties the plugin's OSGi start and stop to a static singleton used for logging. Stop shuts down
 * Edge.I before clearing that reference, and log or error calls made before start or after stop
 * are silently dropped.
 */
package net.lorvinix.edge.eclipse;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** Owns the bundle lifecycle; everything real lives in {@link Edge}. */
public class Activator extends AbstractUIPlugin {

    public static final String ID = "net.lorvinix.edge.eclipse";

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Shutdown runs first, while plugin is still set, so anything it logs still reaches the
        // log.
        Edge.I.shutdown();
        plugin = null;
        super.stop(context);
    }

    static Activator getDefault() { return plugin; }

    static void log(String message) {
        if (plugin != null) {
            plugin.getLog().log(new Status(Status.INFO, ID, message));
        }
    }

    static void error(String message, Throwable e) {
        if (plugin != null) {
            plugin.getLog().log(new Status(Status.ERROR, ID, message, e));
        }
    }
}
