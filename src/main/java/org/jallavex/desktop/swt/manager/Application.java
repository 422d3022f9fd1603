package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.menu.DebugActions;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.library.LibraryManager;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.DiskSpace;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * The running desktop program: opens the main window and the starting library, runs the SWT
 * event loop until {@link #quit()}, then shuts down in order (status file, window layout, jobs,
 * player, web server, library, preferences) and closes the window.
 * <p>
 * AppLoader owns the process around it: it takes META/.lock before creating this object and
 * removes it once {@link #run()} returns, so run() must always return after quit(). Only when
 * META moved while running does shutdown release the lock itself (see releaseMovedLock).
 * <p>
 * While running, unsaved library changes are written and META/status.json is rewritten every few
 * seconds, and META/commands.json is polled (StatusJSON); a commands.json holding ["Quit"] ends
 * the program the same way the menu does.
 */
public class Application {
    private static final Log LOG = LogFactory.getLog(Application.class);

    public static Application instance;
    /**
     * --smoketest: start, load the library, then quit by itself after {@link #SMOKETEST_MS}.
     */
    public static boolean smoketest = false;

    static final int SMOKETEST_MS = 15 * 1000;
    static final int STATUS_SECONDS = 5;
    static final int TICK_MS = 1000;

    final Display display;
    MainWindow mainWindow;
    StatusJSON statusJSON;
    final ScheduledExecutorService statusWriter = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "status.json");
        t.setDaemon(true);
        return t;
    });

    public volatile boolean quitting = false;
    private boolean shutDown = false;
    private long lastAutoSync;

    private static boolean statusManagerInit = false;
    /**
     * META/.lock as it was when the program started (AppLoader took it).
     */
    private File lockFile;

    public Application(Display display) {
        this.display = display;
        instance = this;
    }

    public void startUp() {
        GUI.display = display;
        lockFile = Directories.getLockFile();
        // A window closed while it is active (a progress window at its end, a dialog by its
        // button) hands the activation on first: to the open window activated last before it,
        // which is the one on top for the user (an open dialog before the main window), else to
        // the window it was opened over. Else, where no window manager passes it on, the focus
        // stays with the screen itself, and the next window opened under the mouse (About, the
        // chapter list) loses the activation at once. A window shown a moment ago may hold the
        // focus before its activation reaches the display, so when such a window closes while the
        // program is in front, the focus goes to the window in front once the display counts none
        // active, unless a window was activated since the close.
        List<Shell> activated = new ArrayList<>();
        AtomicInteger activations = new AtomicInteger();
        display.addFilter(SWT.Activate, e -> {
            if (e.widget instanceof Shell s) {
                activated.remove(s);
                activated.add(s);
                activations.incrementAndGet();
            }
        });
        display.addFilter(SWT.Dispose, e -> {
            if (!(e.widget instanceof Shell s)) return;
            activated.remove(s);
            Shell active = display.getActiveShell();
            if (active == null) return;
            Shell next = s.getParent() instanceof Shell p ? p : null;
            for (Shell a : activated) if (!a.isDisposed() && a.isVisible()) next = a;
            if (next == null) return;
            Shell to = next;
            int seen = activations.get();
            if (active == s) to.setActive();
            else display.timerExec(200, () -> {
                if (!to.isDisposed() && activations.get() == seen && display.getActiveShell() == null) to.forceActive();
            });
        });

        // With no valid licence file the program runs as the demo.
        AppLicense.instance.load();

        Prefs prefs = Directories.loadPrefs();
        // First run: an id for this installation, and the library's default convert format
        // (the library reads prefs.format as a FileType name when it loads).
        boolean changed = false;
        boolean firstRun = prefs.uid == null || prefs.uid.isEmpty();
        if (firstRun) {
            prefs.uid = UUID.randomUUID().toString();
            changed = true;
        }
        if (prefs.format == null || prefs.format.isEmpty()) {
            prefs.format = FileType.M4B.name();
            changed = true;
        }
        if (AudibleGUI.instance == null) new AudibleGUI(prefs);
        else AudibleGUI.instance.prefs = prefs;
        if (changed) AudibleGUI.instance.savePrefs();

        if (!statusManagerInit) {
            statusManagerInit = true;
            LibraryStatusManager.instance.initOnce();
        }
        AccountManager.instance.load();

        mainWindow = new MainWindow(display);
        GUI.shell = mainWindow.getShell();
        BookNotifier.getInstance().addListener(HintManager.instance);
        AudibleConnectionState.instance.addListener(HintManager.instance); // connected / not connected
        WebServerLauncher.addStatusListener(HintManager.instance::updateHintIfShown); // the server link once it runs

        statusJSON = new StatusJSON();
        statusWriter.scheduleWithFixedDelay(this::writeStatus, 1, STATUS_SECONDS, TimeUnit.SECONDS);

        // On the first run init() creates the library and already opens it.
        LibraryManager.instance.init(prefs);
        if (Audible.instance == null) LibraryManager.instance.loadStartingLibrary();
        if (firstRun && !prefs.disableWelcomeFile) addWelcomeBook();
        connectAtStart();

        if (!smoketest) VersionCheck.instance.initialize();
        WebServerLauncher.restart();
        Screenshot.instance.applicationStarted();
        DebugActions.runStartupCommand();

        lastAutoSync = System.currentTimeMillis();
        display.timerExec(TICK_MS, this::tick);
        if (smoketest) {
            LOG.info("smoketest: quitting in " + SMOKETEST_MS + " ms");
            display.timerExec(SMOKETEST_MS, this::quit);
        }
        LOG.info("Started " + Version.nameAndVersion + " demo=" + AppLicense.instance.isDemo());
    }

    /**
     * The SWT event loop. Returns once quit() was called or the main window is gone, after
     * shutting down.
     */
    public void run() {
        try {
            while (!quitting) {
                Shell s = mainWindow == null ? null : mainWindow.getShell();
                if (s == null || s.isDisposed()) break;
                try {
                    if (!display.readAndDispatch()) display.sleep();
                } catch (Throwable th) {
                    LOG.error("Error in event loop", th);
                }
            }
        } finally {
            shutDown();
        }
    }

    /**
     * Ends the program. Safe from any thread; run() returns soon after.
     */
    public void quit() {
        if (quitting) return;
        LOG.info("quit");
        quitting = true;
        if (display.isDisposed()) return;
        // An open modal dialog runs an event loop of its own, which run() waits for: the windows
        // other than the main one are closed, so that loop ends and run() can shut down.
        display.asyncExec(() -> {
            for (Shell s : display.getShells())
                if (mainWindow == null || s != mainWindow.getShell()) s.dispose();
        });
    }

    /**
     * Once a second on the SWT thread: toolbar state and the scheduled library sync.
     */
    private void tick() {
        if (quitting || display.isDisposed()) return;
        try {
            if (mainWindow != null && !mainWindow.getShell().isDisposed()) mainWindow.updateToolBar();
            Prefs prefs = AudibleGUI.instance.prefs;
            if (prefs.autoRefreshHours > 0 && Audible.instance != null && !Audible.instance.busy
                    && System.currentTimeMillis() - lastAutoSync > prefs.autoRefreshHours * 3600_000L) {
                lastAutoSync = System.currentTimeMillis();
                CommandCenter.instance.execute(Command.Sync_Quick);
            }
        } catch (Throwable th) {
            LOG.error("tick", th);
        }
        display.timerExec(TICK_MS, this::tick);
    }

    /**
     * Connect to Audible at start (autoConnect): the saved accounts are tested off the SWT thread,
     * as Connect does before it shows them, which sets the connection state; no dialog opens.
     */
    void connectAtStart() {
        if (!AudibleGUI.instance.prefs.autoConnect || !AccountManager.instance.hasAnyAccounts()) return;
        new Thread(() -> {
            try {
                APIManager.instance.testAll(new NullProgressTask());
                AccountManager.instance.save();
            } catch (Throwable th) {
                LOG.error("Unable to connect the saved accounts", th);
            }
        }, "autoConnect").start();
    }

    /**
     * The Welcome sample book (APP/webapp/sample/books) is added to the library on the first run; the
     * library knows it by its product id.
     */
    private void addWelcomeBook() {
        File f = Directories.getWelcomeAudiobook();
        if (f == null || Audible.instance == null || Audible.instance.getWelcomeBook() != null) return;
        try {
            for (Book b : ImportBooks.getInstance().importFile(f, new NullProgressTask()))
                b.set(BookElement.product_id, "welcome");
            Audible.instance.setNeedSave();
        } catch (Exception e) {
            LOG.error("Unable to add the Welcome book " + f, e);
        }
    }

    private void writeStatus() {
        if (quitting) return;
        // The disk-space watchdog: checks the temp and books folders every few minutes.
        try {
            DiskSpace.instance.checkIf(false);
        } catch (Throwable th) {
            LOG.error("disk space check", th);
        }
        Audible a = Audible.instance;
        if (statusJSON == null || a == null) return;
        // Library changes flagged by setNeedSave are written here, not only at Quit.
        a.saveIf(new NullProgressTask());
        statusJSON.writeJSON();
    }

    /**
     * Runs once, on the SWT thread, after the loop ends. Each step is on its own, so one failing
     * does not keep the others (or the window closing) from happening. Nothing is written when
     * the directories are read-only (e.g. a restart after a language change already saved).
     */
    private void shutDown() {
        if (shutDown) return;
        shutDown = true;
        quitting = true;
        boolean write = !Directories.getReadOnly();
        NullProgressTask task = new NullProgressTask();

        statusWriter.shutdownNow();
        step("status", () -> {
            if (statusJSON != null) statusJSON.quit();
        });
        step("window prefs", () -> {
            WindowPrefs.quit();
            if (write) WindowPrefs.save();
        });
        step("queues", () -> {
            AudibleQueues q = AudibleQueues.instance;
            if (q == null) return;
            ThreadedQueue<?>[] all = {q.downloadQueue, q.convertQueue, q.downloadPDFQueue, q.transcribeQueue, q.imageQueue};
            for (ThreadedQueue<?> t : all) if (t != null) t.quit();
        });
        step("player", Player::quit);
        step("web server", WebServerLauncher::stop);
        step("browser", BrowserFactory.instance::quit);
        step("library", () -> {
            Audible a = Audible.instance;
            if (a == null) return;
            if (write) a.saveIf(task);
            a.close(task);
        });
        step("prefs", () -> {
            if (write && AudibleGUI.instance != null) AudibleGUI.instance.savePrefs();
        });
        step("lock", this::releaseMovedLock);
        step("window", () -> {
            if (mainWindow != null && !mainWindow.getShell().isDisposed()) mainWindow.getShell().dispose();
        });
        LOG.info("shut down");
    }

    /**
     * AppLoader removes META/.lock after run() returns, at the path META has then. When META was
     * moved while running (a bug report library opened), that is no longer the lock it took, so
     * the lock is released here and the original file deleted.
     */
    private void releaseMovedLock() {
        if (lockFile == null || !lockFile.exists()) return;
        if (lockFile.getAbsoluteFile().equals(Directories.getLockFile().getAbsoluteFile())) return;
        LOG.info("Settings folder moved; releasing " + lockFile);
        Directories.removeLockFile();
        if (!lockFile.delete()) LOG.warn("Unable to delete " + lockFile);
    }

    private static void step(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable th) {
            LOG.error("Shutdown step failed: " + what, th);
        }
    }
}
