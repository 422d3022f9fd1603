package org.jallavex.desktop.swt.gui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

/**
 * Opens web pages in the user's own browser. The way is chosen in this order:
 * <ol>
 * <li>command: the browseWebCmd preference, a command line where %u stands for the URL (appended
 * when there is no %u);</li>
 * <li>xdg_open: on Linux, xdg-open when it is installed;</li>
 * <li>program: SWT's Program.launch (the system's handler for the URL), when a GUI runs;</li>
 * <li>desktop: java.awt.Desktop.</li>
 * </ol>
 * When the first way fails, the others are tried in the same order.
 */
public class ExternalBrowser {
    private static final Log LOG = LogFactory.getLog(ExternalBrowser.class);
    public static final ExternalBrowser instance = new ExternalBrowser();

    enum Mode {
        command, xdg_open, program, desktop, none
    }

    /**
     * Result of "which xdg-open", looked up once.
     */
    private String xdgOpen;

    /**
     * The name of the way browse() uses first, for diagnostics.
     */
    public String externalBrowserMode() {
        return mode().name();
    }

    public boolean hasExternalBrowser() {
        return mode() != Mode.none;
    }

    Mode mode() {
        if (!browseWebCmd().isEmpty())
            return Mode.command;
        if (Platform.isLinux() && !xdgOpen().isEmpty())
            return Mode.xdg_open;
        if (GUI.display != null || SWTAsync.inDisplayThread())
            return Mode.program;
        if (desktopSupported())
            return Mode.desktop;
        return Mode.none;
    }

    /**
     * Opens url, trying the next way when one fails. Errors are logged and shown to the user.
     */
    public void browse(String url) {
        LOG.info("External browse: " + url);
        List<Mode> ways = new ArrayList<>();
        Mode first = mode();
        if (first == Mode.none) {
            MessageBoxFactory.showWarning(null, "Browser", "No web browser found to open:\n" + url);
            return;
        }
        ways.add(first);
        for (Mode m : new Mode[]{Mode.xdg_open, Mode.program, Mode.desktop}) {
            if (!ways.contains(m))
                ways.add(m);
        }

        Throwable last = null;
        for (Mode m : ways) {
            try {
                if (open(m, url))
                    return;
            } catch (Throwable th) {
                LOG.info("Browse with " + m + " failed: " + th);
                last = th;
            }
        }
        LOG.error("Unable to open browser for " + url, last);
        MessageBoxFactory.showWarning(null, "Browser", "Unable to open a web browser for:\n" + url + (last != null ? "\n\n" + last.getMessage() : ""));
    }

    /**
     * Tries one way; false when it is not available here.
     */
    private boolean open(Mode m, String url) throws Exception {
        switch (m) {
            case command -> {
                String cmd = browseWebCmd();
                if (cmd.isEmpty())
                    return false;
                launch(commandLine(cmd, url));
                return true;
            }
            case xdg_open -> {
                if (!Platform.isLinux() || xdgOpen().isEmpty())
                    return false;
                launch(List.of("xdg-open", url));
                return true;
            }
            case program -> {
                if (GUI.display == null && !SWTAsync.inDisplayThread())
                    return false;
                Boolean ok = SWTAsync.blockGet(() -> Program.launch(url));
                return ok != null && ok;
            }
            case desktop -> {
                if (!desktopSupported())
                    return false;
                Desktop.getDesktop().browse(new URI(url));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Splits the user's command line and puts url in place of %u, or appends it.
     */
    static List<String> commandLine(String cmd, String url) throws Exception {
        List<String> args = new ArrayList<>(SimpleProcess.argsToList(cmd));
        boolean placed = false;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (a.contains("%u")) {
                args.set(i, a.replace("%u", url));
                placed = true;
            }
        }
        if (!placed)
            args.add(url);
        return args;
    }

    /**
     * Starts the browser process without waiting for it.
     */
    private void launch(List<String> cmd) throws Exception {
        LOG.info("browse cmd: " + cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectInput(ProcessBuilder.Redirect.from(new File(Platform.isWindows() ? "NUL" : "/dev/null")));
        pb.start();
    }

    private String browseWebCmd() {
        try {
            String c = AudibleGUI.instance.getPrefs().browseWebCmd;
            return c == null ? "" : c.trim();
        } catch (Throwable th) {
            // No preferences loaded yet.
            return "";
        }
    }

    private synchronized String xdgOpen() {
        if (xdgOpen == null)
            xdgOpen = Reveal.which("xdg-open").trim();
        return xdgOpen;
    }

    private static boolean desktopSupported() {
        try {
            return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        } catch (Throwable th) {
            return false;
        }
    }
}
