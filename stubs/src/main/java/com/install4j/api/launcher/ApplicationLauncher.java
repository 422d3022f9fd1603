/* Stand-in for the install4j API (outside library, not served by any registry): starts another launcher of the
 * installation (e.g. the updater, id 506) in this process, on its own thread; when it has ended well it asks the
 * caller to shut down, then reports its exit value. */
package com.install4j.api.launcher;

public class ApplicationLauncher {
    /** The launchers' generated classes are install4j.App<application id>Id<launcher id>. */
    static final String LAUNCHER_CLASS_PREFIX = "install4j.App4106463492Id";

    public enum WindowMode {FRAME, DIALOG}

    public interface Callback {
        void exited(int exitValue);

        void prepareShutdown();
    }

    public static void launchApplicationInProcess(String launcherId, String[] args, Callback callback, WindowMode mode, Object parent) {
        Thread th = new Thread(() -> {
            int rc = 0;
            try {
                Class.forName(LAUNCHER_CLASS_PREFIX + launcherId).getMethod("main", String[].class)
                        .invoke(null, (Object) (args == null ? new String[0] : args));
            } catch (Throwable t) {
                t.printStackTrace();
                rc = 1;
            }
            if (callback != null) {
                // The updater has done its work: the running program is asked to shut down.
                if (rc == 0) callback.prepareShutdown();
                callback.exited(rc);
            }
        }, "launcher-" + launcherId);
        th.start();
    }
}
