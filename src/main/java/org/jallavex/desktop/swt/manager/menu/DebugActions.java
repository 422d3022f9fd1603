package org.jallavex.desktop.swt.manager.menu;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.manager.Diagnostics;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.VersionCheck;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.Deadlock;
import org.jallavex.util.ExceptionHistory;

/**
 * Developer actions, started with START_ACTION=NAME on the command line or through
 * GET /admin/api/debugAction?action=NAME (dev builds or -ea only). Each returns plain text.
 */
public class DebugActions {
    private static final Log LOG = LogFactory.getLog(DebugActions.class);

    /**
     * Set from START_ACTION=NAME; run once the main window is up (see {@link #runStartupCommand()}).
     */
    public static DCMD startupCommand = null;

    public enum DCMD {
        /** Runs a Command: cmd=NAME. */
        command,
        /** The diagnostics report as JSON. */
        diagnostics,
        /** Takes one screenshot: target=main_window|get_info|preferences|... */
        screenshot,
        /** A movie-mode step: cmd=#movie:test|#movie:connect|#movie:disconnect|#movie:convert */
        movie,
        /** Library status rows as JSON. */
        library_status,
        /** Queue contents as JSON. */
        queues,
        /** Saved window layout. */
        window_prefs,
        /** Thread dump with deadlock check. */
        threads,
        /** Exceptions logged this run. */
        exceptions,
        /** Checks every upgrade notice the version server can send. */
        test_upgrade_notices,
        /** Marks a valid licence invalid (test the demo paths). */
        license_invalidate,
        /** Marks a valid licence as past its expiry (test the upgrade paths). */
        license_expire,
        /** Ends the program. */
        quit;

        /**
         * The action with the given name, ignoring case; null for an unknown or missing name.
         */
        public static DCMD lookup(String name) {
            if (name == null) return null;
            String n = name.trim();
            for (DCMD d : values()) {
                if (d.name().equalsIgnoreCase(n)) return d;
            }
            return null;
        }
    }

    /**
     * Runs an action for the admin web page and returns its text result (or the error).
     */
    public static String runFromWeb(DCMD cmd, Map<String, String> params) {
        try {
            return run(cmd, params == null ? Collections.emptyMap() : params);
        } catch (Throwable th) {
            LOG.error("Debug action " + cmd + " failed", th);
            return "Error: " + th;
        }
    }

    /**
     * Runs the START_ACTION given on the command line, off the SWT thread, and logs its result.
     */
    public static void runStartupCommand() {
        DCMD c = startupCommand;
        if (c == null) return;
        startupCommand = null;
        new Thread(() -> LOG.info("START_ACTION " + c + ":\n" + runFromWeb(c, Collections.emptyMap())), "START_ACTION").start();
    }

    static String run(DCMD cmd, Map<String, String> p) throws Exception {
        switch (cmd) {
            case command: {
                Command c = Command.valueOf(p.getOrDefault("cmd", ""));
                CommandCenter.instance.execute(c, "debug");
                return "ok " + c.name();
            }
            case diagnostics:
                return onGUI(() -> Diagnostics.instance.getDiagnostics(new NullProgressTask()).toString(1));
            case screenshot:
                return Screenshot.instance.takeOne(Screenshot.Target.valueOf(p.getOrDefault("target", Screenshot.Target.main_window.name())));
            case movie:
                return String.valueOf(Screenshot.instance.cmd(p.getOrDefault("cmd", "")));
            case library_status:
                return LibraryStatusManager.instance.toJSON(true).toString(1);
            case queues:
                if (Audible.instance == null) return "no library";
                return String.valueOf(Audible.instance.queues.toJSON());
            case window_prefs:
                return onGUI(WindowPrefs::inspect);
            case threads:
                return Deadlock.inspectThreads();
            case exceptions:
                return ExceptionHistory.instance.exceptionsToArray().toString(1);
            case test_upgrade_notices:
                return VersionCheck.instance.testUpgradeNotices(new NullProgressTask()).toString(1);
            case license_invalidate:
                AppLicense.instance.invalidate();
                return AppLicense.instance.getState().name();
            case license_expire:
                AppLicense.instance.expire();
                return AppLicense.instance.getState().name();
            case quit:
                CommandCenter.instance.actionExit();
                return "quitting";
        }
        return "unknown action " + cmd;
    }

    private interface GUIText {
        String get() throws Exception;
    }

    private static String onGUI(GUIText s) throws Exception {
        AtomicReference<String> out = new AtomicReference<>("");
        AtomicReference<Exception> err = new AtomicReference<>();
        SWTAsync.block(() -> {
            try {
                out.set(s.get());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }
}
