/*
 * Drives screenshot, movie and accessibility-audit runs of the desktop GUI through the single enum
 * instance. Command-line setters flag a run. applicationStarted waits for the library, then runs
 * setup (or prepScreenshot for images) on the SWT thread. setup hands off to _takeScreenshots,
 * which walks Target in declaration order on a worker thread. For each target, openWindow opens a
 * window, ready places it and schedules a capture, and notify records the target in the static
 * reference and wakes the walker waiting on the waiting monitor. Captures become PNG files through
 * an SWT GC or, on macOS, the screencapture command; in audit runs they go to the audit collector
 * instead.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.bookstatus.BookFilterManager;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.books.Book;
import org.jallavex.books.BookJSON;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.SelectFontDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.A11yAudit;
import org.jallavex.desktop.swt.manager.browser.IBrowser;
import org.jallavex.desktop.swt.manager.dialogs.ImportDialog;
import org.jallavex.desktop.swt.manager.dialogs.LibrarySettingsDialog;
import org.jallavex.desktop.swt.manager.dialogs.ModelsDialog;
import org.jallavex.desktop.swt.manager.dialogs.TranscriptWindow;
import org.jallavex.desktop.swt.manager.dialogs.WebUserDialog;
import org.jallavex.desktop.swt.manager.editor.GetInfoDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.BookTableColumn;
import org.jallavex.desktop.swt.manager.views.LogWindow;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.manager.views.Message;
import org.jallavex.desktop.swt.manager.views.Preferences;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.progress.IProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.transcribe.Models;
import org.jallavex.transcription.TranscriptFiles;
import org.jallavex.util.GetPID;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

public enum Screenshot {
    instance;

    private static final Log log = LogFactory.getLog(Screenshot.class);
    /**
     * Declaration order is the order _takeScreenshots visits targets, so moving a constant changes
     * when its window is shot. transcribing comes before transcript because transcriptShots waits
     * for the transcript that startWelcomeTranscription sets going.
     */
    public enum Target {
        main_window,
        get_info,
        preferences,
        manage_libraries,
        library_settings,
        models_dialog,
        web_user_dialog,
        import_dialog,
        transcribing, // transcription in progress, plus the transcribing status column
        transcript, // transcript viewer
        license,
        fonts,
    }

    /**
     * True only while an image walk or takeOne is running; ready, walkingWindows and
     * mainWindowCreated read it, and _takeScreenshots clears it when the walk ends.
     */
    public boolean image = false;
    /**
     * Once setMovie runs this stays set; it drives window sizing in mainWindowCreated and the
     * browser helpers, and row removal in filterBooks.
     */
    public boolean movie = false;
    /**
     * --image asks for an image run; image itself is set by prepScreenshot, once the licence check
     * has passed.
     */
    boolean imageAsked = false;
    /**
     * Set once a run is confirmed; until then the movie filter leaves the table's rows alone.
     */
    public boolean goingAhead = false;
    /**
     * Audit the live UI instead of shooting screenshots: walk every window and
     * collect its accessibility tree.
     */
    public boolean audit = false;
    /**
     * Square main window bounds, for Twitter images.
     */
    public boolean twitter = true;
    /**
     * Chooses between the two filterBook rules; setImage and image setup clear it, and
     * getMovieBooks only shows page progress when it is false.
     */
    boolean smallLibrary = true;
    /**
     * Set by getScreenshotImageDirectory; capture, fileFor and takeOne build file names under it,
     * so it must be set before any non-audit capture.
     */
    File destDirectory;
    /**
     * Images directory beside the website screenshots, null unless it exists
     * (Windows only).
     */
    File imagesDirectory;

    /**
     * Sizes the main window to the run's bounds as soon as it exists, in movie or image mode only.
     */
    public void mainWindowCreated(Shell s) {
        if (movie || image) {
            s.setBounds(mainWindowBounds());
        }
    }

    /**
     * Walks from f up through its parents and returns the first existing entry named dirName
     * inside one of them. A non-directory f is skipped straight to its parent, and null comes back
     * once the root has been passed. Example: f=/a/b/c with only /a/x present checks /a/b/c/x,
     * then /a/b/x, then returns /a/x.
     */
    File findFile(File f, String dirName) {
        if (f == null) return null;
        if (f.isDirectory()) {
            File test = new File(f, dirName);
            if (test.exists()) return test;
        }

        return findFile(f.getParentFile(), dirName);
    }

    /**
     * Resolves the screenshots folder two levels above the application directory, picks a
     * per-platform subfolder, creates it and stores it in destDirectory. It throws when that
     * website folder is absent, which stops prepScreenshot and takeOne before image is set.
     */
    File getScreenshotImageDirectory() throws Exception {
        File app = Directories.APP.getDir().getAbsoluteFile();

        File web = new File(app, ".." + File.separator + ".." + File.separator + "oa_web" + File.separator + "html" + File.separator + "screenshots");
        log.info("web:" + web.getAbsolutePath());
        if (web.exists() && web.isDirectory()) {
            String plat = Platform.getPlatform().name();
            // Keeps only the part of the platform name before the first underscore, so variants of
            // one platform share a folder; a name like A_B becomes A.
            if (plat.contains("_")) plat = plat.substring(0, plat.indexOf("_"));

            destDirectory = new File(web, plat).getCanonicalFile();
            destDirectory.mkdirs();

            // Images directory next to the website screenshots, Windows only.
            File images = new File(web.getParentFile(), "images");
            // When this is null, fileFor and captureTranscribingStatus skip their images rather
            // than fail.
            imagesDirectory = Platform.isWindows() && images.isDirectory() ? images.getCanonicalFile() : null;
            return destDirectory;
        } else {
            throw new Exception("Expected directory " + web.getAbsolutePath());
        }
    }

    /**
     * Picks a fixed size and position per platform, replaces the size with a square when twitter
     * is set, then clamps the result to the primary monitor. On Linux with twitter set, the window
     * starts at 300,80 with a 1200 square; on macOS the square is 1400, both before clamping.
     */
    private Rectangle mainWindowBounds() {
        int w = 1920;
        int h = 1200;
        int x = 533;
        int y = 336;

        if (Platform.isMac() || Platform.isLinux()) {
            w = 1000;
            h = 850;
            y = 80;
            x = 300;
        }

        if (twitter) {
            // Twitter images are square.
            AudibleGUI.instance.getShell().getBounds();
            int sq = 1400;
            if (Platform.isLinux()) sq = 1200;
            w = sq;
            h = sq;
        }
        Rectangle rect = new Rectangle(x, y, w, h);
        // Without the clamp, a smaller monitor would push part of the window off screen and out of
        // the captured area.
        rect = onScreen(rect);
        return rect;
    }

    /**
     * Shrinks r to fit the primary monitor's client area, then slides it so it lies fully inside.
     * Example: an area of 0,0,1920x1040 and r of 533,336,1920x1200 give width 1920 and height
     * 1040, with x=max(0,min(533,0))=0 and y=max(0,min(336,0))=0.
     */
    private Rectangle onScreen(Rectangle r) {
        Rectangle s = Display.getCurrent().getPrimaryMonitor().getClientArea();
        int w = Math.min(r.width, s.width);
        int h = Math.min(r.height, s.height);
        int x = Math.max(s.x, Math.min(r.x, s.x + s.width - w));
        int y = Math.max(s.y, Math.min(r.y, s.y + s.height - h));
        return new Rectangle(x, y, w, h);
    }


    /**
     * Runs on the SWT thread. Audit runs skip the prompt and the library staging. Other runs size
     * the main window and ask for confirmation unless the screenshot.auto system property is true;
     * on refusal they clear image and movie, so ready and the sizing hooks do nothing. Only an
     * image run stages books and starts the window walk; a movie run ends here with goingAhead
     * set.
     */
    private void setup() throws Exception {
        SWTAsync.assertGUI();

        if (audit) {
            auditSetup();
            return;
        }

        AudibleGUI.instance.getShell().setBounds(mainWindowBounds());
        boolean yn = Boolean.getBoolean("screenshot.auto");
        if (yn) {
            log.info("screenshot.auto is set, so the run starts without asking.");
        } else {
            yn = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), "Run Screenshots?", "Continue with screenshots? \n" + "Make sure there is a white background.");
        }
        if (!yn) {
            log.info("Screenshots declined, so the run is off.");
            image = false;
            movie = false;
            return;
        }

        // From here on, filterBooks removes rows in movie mode.
        goingAhead = true;
        // The log window would show up in the shots, so close it.
        Shell logShell = LogWindow.getOpenShell();
        if (logShell != null && !logShell.isDisposed()) {
            log.info("Closing the log window, it would be in the shot.");
            logShell.close();
        }

        Message.instance.setMessage("JallaVex", Version.appLink);
        BookTable.instance.setColumnVisible(BookTableColumn.purchase_date, false);
        BookTable.instance.refresh();

        // Image runs use the large-library filter rule and need the key book with its cover. A
        // missing book or missing cover throws, and applicationStarted then shows the error.
        if (image) {
            smallLibrary = false;
            loadTestLibrary();


            Book b = Audible.instance.findByProductIDOrASIN("BK_PODM_000012");
            if (b == null) throw new Exception("No key book");

            if (b != null) {
                b.setPurchaseDate("2022-08-07");
            }

            // Fail here rather than shoot the key book with a blank cover.
            if (!Audible.instance.hasImage(b)) {
                throw new Exception("No image for key book! " + b);
            }

            // Puts the status and the table into their screenshot states, then tells listeners the
            // books changed so the views redraw with the staged data.
            LibraryStatusManager.instance.setScreenshot();
            BookTable.instance.screenshot();

            BookNotifier.getInstance().booksUpdated();

            // The filters are cleared on a later event-loop turn, after the update notification
            // has been handled.
            SWTAsync.runLater(() -> {
                BookFilterManager.instance.clear();
            });


            if (b != null) {
                // The 500 ms delay lets the filter clear and redraw settle before the key book is
                // selected. _takeScreenshots then moves itself off the SWT thread, because it
                // blocks while waiting for each window.
                SWTAsync.runLater(() -> {
                    BookTable.instance.getTable().setFocus();

                    BookTable.instance.select(b);
                    BookNotifier.getInstance().bookSelected(b);

                    _takeScreenshots();
                }, 500);
            }
        }

    }

    /**
     * Select a book for the windows to open onto, then walk the windows.
     */
    private void auditSetup() {
        // Start a fresh sweep.
        A11yAudit.beginSweep();

        // The first book the collection yields is selected, so dialogs that act on the selection,
        // such as Get Info, have something to open. With an empty library the walk still runs.
        Collection<Book> books = Audible.instance.getBooks();
        if (!books.isEmpty()) {
            Book b = books.iterator().next();
            BookTable.instance.getTable().setFocus();
            BookTable.instance.select(b);
            BookNotifier.getInstance().bookSelected(b);
        } else {
            log.warn("No books, so Get Info has nothing to open.");
        }

        // The walk starts half a second later, after the selection has been handled.
        SWTAsync.runLater(() -> _takeScreenshots(), 500);
    }

    /**
     * Does nothing when image is already set, so a second call cannot restart a running walk. The
     * order matters: the licence check and the directory lookup can throw before image is set, and
     * image must be true before setup so that ready acts on the windows setup opens.
     */
    public void prepScreenshot() throws Exception {
        if (!image) {
            if (AppLicense.instance.isDemo()) throw new RuntimeException("License not valid");
            getScreenshotImageDirectory();
            image = true;
            setup();
        }
    }

    /**
     * Runs of cmd are allowed only when this fixed local library directory exists.
     */
    boolean isEnabled() {
        File f = new File("D:\\openaudible\\library");
        return f.exists();
    }

    /**
     * When the fixed library directory exists, the JALLAVEX_HOME system property is set to its
     * path.
     */
    public void setMovie() {
        movie = true;
        File f = new File("D:\\openaudible\\library");
        if (f.exists()) {
            System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());
        }
    }

    /**
     * Only records the request; image itself stays false until prepScreenshot passes its checks.
     * Like setMovie, it sets JALLAVEX_HOME to the fixed library directory when that exists.
     */
    public void setImage() {
        imageAsked = true;
        smallLibrary = false;
        File f = new File("D:\\openaudible\\library");
        if (f.exists()) {
            System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());
        }
    }

    public void setAudit() {
        audit = true;
    }

    /**
     * Returns at once unless a movie, image or audit run was asked for. Otherwise a named worker
     * thread polls libraryLoaded every 500 ms for up to 240 tries (about two minutes) and gives
     * the GUI 1.5 seconds more. It then runs setup on the SWT thread and waits for it. Setup
     * errors are logged and shown in a box; a library that never loads is only logged.
     */
    public void applicationStarted() {
        if (!movie && !imageAsked && !audit) return;

        // Wait for the library off the SWT thread, then run setup on it.
        new Thread(() -> {
            try {
                // allow library load
                for (int x = 0; x < 240; x++) {
                    if (libraryLoaded()) break;
                    Thread.sleep(500);
                }
                if (!libraryLoaded()) throw new Exception("The library did not load, so there is nothing to photograph.");
                //wait some for gui to initialize
                Thread.sleep(1500);

                // setup() does GUI work.
                SWTAsync.block(() -> {
                    try {
                        // An image run starts through prepScreenshot, behind its licence check.
                        if (imageAsked) {
                            prepScreenshot();
                        } else setup();
                    } catch (Exception e) {
                        log.error("screenshot setup", e);
                        MessageBoxFactory.showError(null, e);
                    }
                });
            } catch (Throwable th) {
                log.error("screenshot setup", th);
            }
        }, "screenshot-setup").start();

    }

    /**
     * Loaded means the Audible singleton exists, is not busy and holds at least one book, so an
     * empty library never counts as loaded.
     */
    private boolean libraryLoaded() {
        Audible a = Audible.instance;
        return a != null && !a.busy && !a.getBooks().isEmpty();
    }


    /**
     * Walks every Target on a worker thread. Called on the SWT thread, it starts a new thread
     * running itself and returns, since waiting there would stop the event loop that opens and
     * captures the windows. For each target it clears reference, opens the window on the SWT
     * thread, and waits until notify records that target. At the end it logs the audit summary or
     * reveals the output folder, and clears image and audit so ready ignores later windows.
     */
    private void _takeScreenshots() {
        if (SWTAsync.inDisplayThread()) {
            new Thread(() -> {
                _takeScreenshots();
            }).start();
            return;
        }

        // Audit runs write no files, so they skip the directory lookup; a missing directory ends a
        // non-audit walk before any window opens.
        if (destDirectory == null && !audit) {
            try {
                getScreenshotImageDirectory();
            } catch (Exception e) {
                log.error(e);
                return;
            }
        }

        SWTAsync.assertNot();


        try {
            Thread.sleep(500);

            for (Target s : Target.values()) {
                // Cleared first so that a notify left over from the previous target cannot end
                // this target's wait.
                reference.set(null);

                // The audit selects no transcribed book, so skip the
                // transcription targets.
                if (audit && (s == Target.transcribing || s == Target.transcript)) {
                    log.info("Audit skips " + s + ": it needs a transcribed book.");
                    continue;
                }

                // Transcription has its own, longer path. Everything else
                // waits for its window in 25 second steps.
                if (s == Target.transcribing) {
                    // Both transcription helpers run to completion on this walker thread, so no
                    // wait on reference follows them.
                    startWelcomeTranscription();
                    continue;
                }
                if (s == Target.transcript) {
                    // Waits until the transcript exists.
                    transcriptShots();
                    continue;
                }

                // If openWindow has already recorded the target by the time this returns, as the
                // main_window and default branches do inline, the wait loop below is skipped.
                SWTAsync.run(() -> openWindow(s));

                // check it worked, if not, don't wait
                if (reference.get() == s)
                    log.info("No need to wait-- worked as expected.");

                int tries = 0;

                // Each wait ends on notifyAll or after 25 seconds, and then the target is checked
                // again. A non-audit walk keeps waiting in 25 second steps until its window
                // reports; an audit gives up after one step.
                while (reference.get() != s) {
                    // An audit moves on when a window does not open.
                    if (audit && tries > 0) {
                        log.warn("No window for " + s + ", so the audit moves on.");
                        break;
                    }
                    log.info("Waiting for reference " + s);
                    synchronized (waiting) {
                        waiting.wait(25000);
                        tries++;
                    }
                }
            }
            if (audit) {
                log.warn(A11yAudit.summary());
            } else {
                log.info("Created screenshots at: " + destDirectory.getAbsolutePath());
                Reveal.reveal(destDirectory);
            }
        } catch (Throwable th) {
            log.error("Error", th);
        }
        // Reached after errors too, since the catch above only logs.
        instance.image = false;
        instance.audit = false;
    }

    /**
     * The default case uses Display.getCurrent, which SWT returns only on the display thread, so
     * it must be called from there.
     */
    public Shell getShell(Target t) {
        switch (t) {
            case main_window:
                return MainWindow.instance.getShell();
            case preferences:
                return Preferences.getOpenShell();
            default:
                return Display.getCurrent().getActiveShell();
        }
    }

    /**
     * Runs on the SWT thread. Only main_window captures inline here. The other listed cases just
     * open their window, and the walk waits until notify records the target, which happens once
     * ready's scheduled capture finishes. Unlisted targets, which _takeScreenshots routes
     * elsewhere, record themselves at once so nobody waits.
     */
    private void openWindow(Target s) {
        switch (s) {
            case main_window:
                MainWindow.instance.getShell().setActive();
                takeScreenshot(s, MainWindow.instance.getShell());
                break;
            case get_info:
                // now displays tabs.
                CommandCenter.instance.execute(Command.Get_Info);
                break;
            case preferences:
                CommandCenter.instance.execute(Command.Preferences);
                break;
            case manage_libraries:
                CommandCenter.instance.execute(Command.Manage_Libraries);
                break;
            case library_settings:
                LibrarySettingsDialog.open(MainWindow.instance.getShell());
                break;
            case models_dialog:
                ModelsDialog md = new ModelsDialog(MainWindow.instance.getShell(), AudibleGUI.instance.getPrefs().transcribe);
                md.open();
                break;
            case web_user_dialog:
                WebUserDialog web = new WebUserDialog(MainWindow.instance.getShell(), null, AudibleGUI.instance.getPrefs().webUsers);
                web.open();
                break;
            case import_dialog:
                ImportDialog.open(MainWindow.instance.getShell());
                break;
            case license:
                CommandCenter.instance.execute(Command.License);
                break;
            case fonts:
                SelectFontDialog f = new SelectFontDialog(getShell(s));
                f.open();
                break;
            default:
                reference.set(s);
                log.info("Skipping " + s);
                assert false;
        }
    }

    /**
     * Take a single targeted screenshot and return the image path, or a
     * message if the window never opened.
     */
    public String takeOne(Target t) throws Exception {
        // Must run off the SWT thread, since it waits up to 25 seconds for the target's notify. A
        // demo licence or a missing screenshots folder throws before image is set.
        if (AppLicense.instance.isDemo()) throw new RuntimeException("License not valid");
        SWTAsync.assertNot();
        getScreenshotImageDirectory();
        // Clearing reference before opening makes the check after the wait reflect only this
        // target.
        reference.set(null);
        image = true;
        try {
            SWTAsync.run(() -> {
                openWindow(t);
            });
            synchronized (waiting) {
                // The check sits inside the lock, so a notify arriving afterwards must wait for
                // wait() to release the lock, and its wake-up is not lost.
                if (reference.get() != t) {
                    waiting.wait(25000);
                }
            }
        } finally {
            // Cleared in finally, so windows opened later are not captured even if the wait is
            // interrupted.
            image = false;
        }
        // Get Info writes one file per tab, so the first tab's file stands for it; other targets
        // use fileFor, which is null for library_settings without an images folder. Example: a
        // first tab named X gives get_info_x.png.
        File f = t == Target.get_info ? new File(destDirectory, "get_info_" + GetInfoDialog.EditorTabs.values()[0].name().toLowerCase() + ".png") : fileFor(t);
        return (reference.get() == t && f != null) ? f.getAbsolutePath() : "No window for " + t;
    }


    /**
     * True while an image run or a movie run is flagged; audit runs do not count.
     */
    public boolean active() {
        return instance.image || instance.movie;
    }

    /**
     * Walking the shells and taking images
     */
    public boolean walkingWindows() {
        // Image and audit runs walk the windows; movie runs do not.
        return instance.image || instance.audit;
    }

    public static void ready(Target target, Shell shell) {
        ready(target, shell, null);
    }


    /**
     * Photograph the Get Info dialog one tab at a time.
     */
    void takeGetInfoScreenshots() {
        // Runs on the SWT thread through ready's delayed call. Each tab is selected and the event
        // queue flushed so the tab is drawn before capture, and files are named get_info_ plus the
        // lower-cased tab name.
        GetInfoDialog d = GetInfoDialog.instance;
        Shell shell = d.getShell();

        for (GetInfoDialog.EditorTabs t : GetInfoDialog.EditorTabs.values()) {
            d.setTab(t);
            SWTAsync.flush();
            capture(shell, "get_info_" + t.name().toLowerCase());
        }
        // Closing the dialog and notifying after the last tab is what releases the walker's wait
        // for get_info.
        shell.close();
        notify(Target.get_info);
    }

    /**
     * Photograph the Preferences dialog one tab at a time.
     */
    void takePreferencesScreenshots() {
        // With no Preferences window open nothing is captured, but notify still runs so the walker
        // does not wait on it.
        Preferences p = Preferences.getOpen();
        if (p == null) {
            // Notify anyway so the walk moves on.
            log.error("Preferences is not open");
            notify(Target.preferences);
            return;
        }
        Shell shell = p.getShell();

        // The tab keys come from the Preferences window itself, and prefsFile maps each one to a
        // file name.
        List<String> keys = p.screenshotTabKeys();
        for (int i = 0; i < keys.size(); i++) {
            p.screenshotSelectTab(i);
            SWTAsync.flush();
            capture(shell, prefsFile(keys.get(i)));
        }
        shell.close();
        notify(Target.preferences);
    }

    /**
     * Image file name for a Preferences tab key.
     */
    private static String prefsFile(String tabKey) {
        // Any key not listed maps to preferences, so several such tabs would write the same
        // preferences.png, leaving the one captured last.
        switch (tabKey) {
            case "TAB_WEB_SERVER":
                return "preferences_webserver";
            case "TAB_TRANSCRIBE":
                return "preferences_transcribe";
            case "TAB_ADVANCED":
                return "advanced_prefs";
            default:
                return "preferences";
        }
    }

    /**
     * Acts only while image or audit is set, so windows opened in normal use are untouched.
     * Non-main windows move 100 pixels right of the main window, level with its top, then are
     * clamped on screen: with the main window at x=0 and 1400 wide, x becomes 1500 unless the
     * monitor is narrower. Capture is scheduled 500 ms later so the window can paint. A null or
     * disposed shell is only logged, with no notify.
     */
    public static void ready(Target target, Shell shell, Object extra) {
        if (!instance.image && !instance.audit) return;
        if (shell == null || shell.isDisposed()) {
            log.error("snapshot got bad shell " + target + " " + shell);
            return;
        }
        if (target != Target.main_window) {
            // Place the window to the right of the main window.
            Rectangle mb = MainWindow.instance.getShell().getBounds();
            Rectangle r = shell.getBounds();
            r.x = mb.x + mb.width + 100;
            r.y = mb.y;
            shell.setBounds(instance.onScreen(r));
        }
        shell.setActive();
        if (target == Target.get_info) {
            // Get Info and Preferences photograph their tabs themselves.
            SWTAsync.runLater(() -> instance.takeGetInfoScreenshots(), 500);
        } else if (target == Target.preferences) {
            SWTAsync.runLater(() -> instance.takePreferencesScreenshots(), 500);
        } else {
            SWTAsync.runLater(() -> instance.takeScreenshot(target, shell), 500);
        }
    }

    /**
     * Movie mode only: moves the browser to a fixed spot with a fixed height and keeps its width.
     */
    public void iphoneBrowser(Shell shell) {
        if (movie) {
            Rectangle r = shell.getBounds();
            r.x = 600;
            r.y = 340;
            r.height = 1080;
            shell.setBounds(r);
        }
    }

    /**
     * Movie mode only: gives the browser the same bounds the main window gets.
     */
    public void desktopBrowser(Shell shell) {
        if (movie) {
            shell.setBounds(mainWindowBounds());
        }
    }


    /**
     * Movie mode only, once the run goes ahead. It removes books with an empty genre or a listed
     * genre word from the passed collection (the table's rows); the books themselves are not
     * changed.
     */
    public Collection<Book> filterBooks(Collection<Book> books) throws Exception {
        // Matches are gathered first and removed afterwards, because removing from a standard
        // collection while iterating it throws ConcurrentModificationException. The passed
        // collection is changed in place and returned. Example: genres Drama, an empty genre and
        // Parenting leave only the Drama book.
        if (movie && goingAhead) {
            java.util.ArrayList<Book> d = new java.util.ArrayList();
            for (Book b : books) {
                String g = b.getGenre().toLowerCase();
                if (g.isEmpty() || g.contains("teen") || g.contains("lgb") || g.contains("coming of age") || g.contains("parenting")) {
                    d.add(b);
                }
            }
            books.removeAll(d);
        }
        return books;
    }

    private void connect() {
        try {
            throw new Exception("No longer implemented after api upgrade.");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns false without acting unless isEnabled holds. Only #movie:test and #movie:connect
     * return true, after starting their thread. #movie:convert acts only in movie mode and then
     * falls through to the false return, as unknown commands do.
     */
    public boolean cmd(String cmd) {
        if (!isEnabled()) return false;

        switch (cmd) {
            case "#movie:test": {
                // load test library
                new Thread(() -> loadTestLibrary()).start();
                return true;
            }
            case "#movie:disconnect": {
                return false;
            }
            case "#movie:connect": {
                new Thread(() -> connect()).start();
                return true;
            }
            case "#movie:convert": {
                if (movie) {
                    // fake conversion
                    for (Book b : Audible.instance.getBooks()) {
                        File f = Audible.instance.getConvertDestination(b);
                        try {
                            if (!f.exists()) f.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Returns true for a book to leave out, which is how getMovieBooks uses it. A book whose
     * author contains penny is always left out, before either rule.
     */
    public boolean filterBook(Book b) {
        assert image || movie;


        if (b.getShortTitle().startsWith("10")) {
            System.currentTimeMillis();
        }

        String genre = b.getGenre().toLowerCase();

        if (b.getAuthor().toLowerCase().contains("penny")) return true;

        String tit = b.getShortTitle().toLowerCase();


        // The small library keeps only the listed titles, by exact or partial match, and drops
        // every other book.
        if (smallLibrary) {
            // Sci fi screen shots:
            // Daemon
            // The martian
            // elon musk biography
            // Old man's war
            // Ready player one
            return !(tit.equals("daemon") || tit.equals("the martian") || tit.contains("elon musk") || tit.contains("old man's war") || tit.contains("ready player") || tit.contains("xxxxxx"));
        } else {

            // The large library first drops the listed titles and genres and books without a
            // download link, then keeps only genres mentioning thriller, science fiction,
            // biography or history. Example: a thriller whose title contains free is dropped by
            // the list before the genre test.
            if (b.getGenre().toUpperCase().contains("LGB")) return true;
            if (tit.contains("14")) return true;
            if (tit.contains("11-22")) return true;
            if (tit.contains("3 truths")) return true;
            if (tit.contains("cherub")) return true;
            if (tit.contains("free")) return true;
            if (tit.contains("the egg")) return true;
            if (tit.contains("new york times")) return true;
            if (b.getDownloadLink().isEmpty()) return true;

            return !genre.contains("thriller") && !genre.contains("science fict") && !genre.contains("biogra") && !genre.contains("histor");
        }
    }


    /**
     * Reads book records from a fixed local JSON file, throwing if it is absent, and checks for
     * cancellation before each record. It adds each book filterBook keeps, skips ASINs already
     * seen and gives each book a made-up purchase date. Progress pages are simulated: the page is
     * size/100+1, so reaching 100 books moves to page 2, which in a large library updates the
     * progress display and sleeps 3 s in movie mode, 30 ms otherwise.
     */
    public void getMovieBooks(Collection<Book> books, IProgressTask task) throws Exception {
        File f = new File("D:\\openaudible\\screen_shot_data\\books.json");
        if (!f.exists()) throw new Exception("fnf " + f.getAbsolutePath());
        final int TARGET_BOOKS = 309;
        final int DELAY = movie ? 3000 : 30;

        int displayPage = 1;
        String subtask = Translate.instance.getString("API_GETTING_FIRST_PAGE");
        task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);

        Thread.sleep(DELAY);
        HashSet<String> asins = new HashSet<>();

        JSONArray arr = new JSONArray(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
        System.out.println("books:" + arr.length());
        for (int x = 0; x < arr.length(); x++) {
            task.throwCanceled();

            Book b = BookJSON.fromJSON(arr.getJSONObject(x));
            if (!filterBook(b)) {
                if (!asins.contains(b.getAsin())) {
                    asins.add(b.getAsin());
                    b.setPurchaseDate(createDate(b));
                    books.add(b);
                    // The stop test uses the collection's total size, so books already in it count
                    // toward the 309.
                    if (books.size() == TARGET_BOOKS) return;
                    int dp = books.size() / 100 + 1;
                    if (dp != displayPage && !smallLibrary) {
                        // only do this for large library
                        subtask = Translate.instance.format("API_FOUND_BOOKS", books.size());
                        displayPage = dp;
                        task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);
                        Thread.sleep(DELAY);
                    }
                }
            }
        }
    }

    /**
     * The day comes from the title's hash: the remainder by 20 lies in -19..19, its sign is
     * dropped and one added, giving 1..20, padded to two digits. Example: a hash of -47 leaves -7,
     * then 7, then 8, so the date ends in -08. Equal titles always get the same day.
     */
    private String createDate(Book b) {
        // day of the month from the title's hash.
        int i = b.getShortTitle().hashCode() % 20;
        if (i < 0) i = -i;
        i++;
        String dd = "" + i;
        if (dd.length() == 1) dd = "0" + dd;
        assert dd.length() == 2;
        String s = "2022-01-" + dd;
        return s;
    }


    private void loadTestLibrary() {
    }


    /**
     * On a worker thread, runs a script in the browser up to 100 times, sleeping 5*x ms before try
     * x (0, 5, ... 495 ms, about 25 s in all), until the script reports true after clearing the
     * ap_email field. Then, found or not, it waits 2 s, closes the browser, waits 0.5 s and calls
     * connect.
     */
    public void clearAPEmail(IBrowser b) {
        new Thread(() -> {
            try {

                for (int x = 0; x < 100; x++) {
                    Thread.sleep(5 * x);
                    Object o = b.executeScript("var e=document.getElementById('ap_email'); if (!e) return false; e.value = ''; return true;");
                    log.info("clear ap:" + o);
                    if (o != null && o.toString().equals("true")) {
                        break;
                    }
                }
                Thread.sleep(2000);
                b.close();
                Thread.sleep(500);
                connect();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }).start();
    }

    /**
     * Capture Image of the given Shell
     *
     * @param shell Shell to screenshot
     * @return Image
     */
    public Image captureImage(Shell shell) {
        // Copies the screen area under the shell's outer bounds through a display GC, so anything
        // overlapping the shell on screen is copied too. The caller owns the returned Image and
        // must dispose it.
        Rectangle clientArea = shell.getClientArea();

        Rectangle bounds = shell.getBounds();

        log.info("bounds=" + bounds + " clientArea=" + clientArea);

        // The trim narrows the area by 18 pixels, shifts it right by 8 and shortens it by 9; the
        // top edge stays.
        if (Platform.isWindows()) {
            // trim the window border
            bounds.width -= 18;
            bounds.x += 8;
            bounds.height -= 9;
        }

        GC gc = new GC(shell.getDisplay());
        Image image = new Image(shell.getDisplay(), bounds.width, bounds.height);
        gc.copyArea(image, bounds.x, bounds.y);
        gc.dispose();

        return image;
    }

    /**
     * Capture one control's area of the live screen.
     */
    public File captureControl(Control c, File file) {
        // toDisplay gives the control's top left corner in screen coordinates; only width and
        // height come from getBounds, whose position is relative to the parent.
        Point at = c.toDisplay(0, 0);
        Rectangle b = c.getBounds();
        return captureRegion(c.getDisplay(), new Rectangle(at.x, at.y, b.width, b.height), file);
    }

    /**
     * On macOS the region goes to screencapture, and the file is returned even when the command
     * fails. Elsewhere a display GC copies the region into an Image, which is saved as PNG and
     * disposed. Either way the file may not exist afterwards; only a save that produced the file
     * is logged.
     */
    private File captureRegion(Display dis, Rectangle r, File file) {
        if (Platform.isMac()) {
            // On macOS use screencapture for the region.
            try {
                SimpleProcess.run(Arrays.asList("screencapture", "-o", "-R" + r.x + "," + r.y + "," + r.width + "," + r.height, file.getAbsolutePath()));

                return file;
            } catch (Exception e) {
                log.error("screencapture", e);
                return file;
            }
        }
        GC gc = new GC(dis);
        Image image = new Image(dis, r.width, r.height);
        gc.copyArea(image, r.x, r.y);
        gc.dispose();

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.data = new ImageData[]{image.getImageData()};
        imageLoader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);

        image.dispose();
        if (file.exists()) {
            log.info("Took Screenshot " + file.getAbsolutePath());
        }

        return file;
    }

    /**
     * Capture Screenshot of the given shell.
     *
     * @param shell Shell to screenshot
     * @param file  destination file
     */
    public File captureShell(Shell shell, File file) {
        // Activated first so the shell is on top of the area being copied. On macOS the
        // command-line capture is used, and an error is only logged, with the file returned either
        // way.
        shell.setActive(); // bring to front

        if (Platform.isMac()) {
            try {
                return captureViaCommandLine(shell, file);
            } catch (Exception e) {
                log.error("error", e);
            }
            return file;
        }

        Image image = captureImage(shell);

        ImageLoader imageLoader = new ImageLoader();
        imageLoader.data = new ImageData[]{image.getImageData()};
        imageLoader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);

        if (file.exists()) {
            log.info("Took Screenshot " + file.getAbsolutePath());
        }

        image.dispose();

        return file;
    }

    /**
     * Runs yabai -m query --windows and parses its output as a JSON array of window objects; a
     * failing command or output that is not JSON throws.
     */
    private JSONArray yabai() throws Exception {
        // List windows and their ids.
        String j = SimpleProcess.run("yabai", "-m", "query", "--windows").getOutputString().trim();
        JSONArray arr = new JSONArray(j);

        return arr;
    }

    /**
     * Among windows owned by this process, returns the first whose title equals the shell's text.
     * Failing that, it returns the id of the last focused one seen, or 0 when none matched or the
     * query failed; the caller treats 0 as no window id.
     */
    private long getMacWindowID(Shell shell) {
        // Get OUR pid.
        int pid = GetPID.getPID();
        // Look for a window with our pid and a matching title, else the focused one.
        int fc = 0;
        long out = 0;
        try {
            JSONArray yabai = yabai();

            for (int x = 0; x < yabai.length(); x++) {
                JSONObject w = yabai.getJSONObject(x);

                int p = w.getInt("pid");
                if (p == pid) {
                    if (w.getBoolean("has-focus")) {
                        fc++;
                        out = w.getLong("id");
                    }
                    String title = w.getString("title");
                    if (title.equals(shell.getText())) {
                        return w.getLong("id");
                    }
                }
            }
        } catch (Throwable th) {
            log.error(th);
        }
        return out;
    }

    private File captureViaCommandLine(Shell shell, File file) throws Exception {
        // The client area mapped to display coordinates is the region fallback, used when no
        // window id is found.
        Rectangle r = shell.getDisplay().map(shell, null, shell.getClientArea());

        // -o: no window shadow, -l: capture the window with that id, -R: capture a region
        long id = getMacWindowID(shell);

        List<String> args;
        if (id != 0) {
            args = Arrays.asList("screencapture", "-o", "-a", "-l" + id, file.getAbsolutePath());
        } else {
            args = Arrays.asList("screencapture", "-o", "-a", "-R" + r.x + "," + r.y + "," + r.width + "," + r.height, file.getAbsolutePath(), file.getAbsolutePath());
        }

        SimpleProcess.run(args);

        // An absent file is the only failure signal checked; captureShell logs the exception.
        if (file.exists()) return file;
        throw new Exception("screencapture failed");
    }


    /**
     * Activate the shell, snap it, wait, then close it unless it is the main window.
     *
     * @param s
     */
    private void takeScreenshot(Target target, Shell s) {
        // Pumps pending events and forces the shell active if another one is active. It then waits
        // 100 ms and pumps again before collecting or capturing, waits 500 ms more, and closes
        // every shell but the main window. It runs on the SWT thread, from ready or openWindow,
        // which is why readAndDispatch can be called here.
        if (s != null && !s.isDisposed()) {
            Display dis = s.getDisplay();
            dis.readAndDispatch();
            Shell active = dis.getActiveShell();
            dis.readAndDispatch();
            if (!s.equals(active)) {
                log.warn("Forcing active " + s);
                SWTAsync.block(() -> s.forceActive());
            }
            try {
                Thread.sleep(100);
                dis.readAndDispatch();
                if (audit) {
                    A11yAudit.collect(s, target.name());
                } else {
                    File f = fileFor(target);
                    if (f == null) {
                        log.info("No images directory, so " + target + " is skipped.");
                    } else {
                        captureShell(s, f);
                    }
                }

                log.info("Snapped " + s);
                Thread.sleep(500);

                if (target != Target.main_window) {
                    s.close();
                } else {
                    MainWindow.instance.getShell().setActive();
                }
            } catch (Exception e) {
                log.error("err", e);
            }
        }
        // Notified outside the null check and the try, so the walker is released even for a bad
        // shell or a failed capture.
        notify(target);
    }

    /**
     * Collect a shell for the audit, or write it out as an image otherwise.
     */
    private void capture(Shell shell, String name) {
        // In audit runs the name is the collection label; in image runs the shell is written as
        // name.png under destDirectory.
        if (audit) {
            A11yAudit.collect(shell, name);
        } else {
            captureShell(shell, new File(destDirectory, name + ".png"));
        }
    }

    /**
     * Where a shell is written as an image: the website screenshots directory,
     * except library_settings, which goes to the images directory and is null
     * when that is absent.
     */
    private File fileFor(Target target) {
        // Only library_settings goes to the images folder; when that folder was not found this
        // returns null and the callers skip the image.
        if (target == Target.library_settings) {
            return imagesDirectory == null ? null : new File(imagesDirectory, "library_settings.png");
        }
        return new File(destDirectory, target.name() + ".png");
    }

    /**
     * The Welcome audiobook with its audio file, or an error saying what is missing.
     */
    private Book welcomeBook() throws Exception {
        // Fails with a message naming the open library and, when a sample exists, the file to
        // import; a book without a playable file fails too.
        Book b = Audible.instance.getWelcomeBook();
        if (b == null) {
            File sample = Directories.getWelcomeAudiobook();
            throw new Exception("No \"Welcome to JallaVex\" audiobook in the open library "
                    + "(" + Directories.BASE.getDir() + "). Switch to a library that has it"
                    + (sample == null ? "" : ", or import " + sample.getAbsolutePath()) + ".");
        }
        if (Audible.instance.getPlayableFile(b) == null) {
            throw new Exception("The Welcome audiobook has no audio file: " + b);
        }
        return b;
    }

    private boolean hasTranscript(Book b) {
        // A transcript beside the audio file counts too.
        if (!TranscriptFiles.find(b).isEmpty()) return true;
        File audio = Audible.instance.getPlayableFile(b);
        return audio != null && audio.isFile() && !TranscriptFiles.find(audio).isEmpty();
    }

    /**
     * Select the Welcome audiobook, transcribe it and capture the table while
     * its transcribing status shows.
     */
    private void startWelcomeTranscription() {
        // Runs on the walker thread and uses SWTAsync.block for GUI work. If a transcript already
        // exists there is no status to catch, so it returns; missing queues or no speech model
        // throw. After queuing the book it polls every 500 ms, up to 60 times (30 s), until the
        // transcribe queue has items, then waits 8 s for the status to show before capturing.
        // notify in finally releases the walk on every path.
        try {
            Book b = welcomeBook();
            SWTAsync.block(() -> {
                BookTable.instance.getTable().setFocus();
                BookTable.instance.select(b);
                BookNotifier.getInstance().bookSelected(b);
            });

            if (hasTranscript(b)) {
                log.info("The Welcome audiobook is already transcribed, so there is no transcribing status to catch."
                        + " Delete the transcript beside " + Audible.instance.getPlayableFile(b) + " to remake transcribing_status.png.");
                return;
            }

            if (AudibleQueues.instance == null) throw new Exception("No queues");

            Prefs prefs = AudibleGUI.instance.getPrefs();
            if (Models.getModelFile(prefs.transcribe) == null) {
                throw new Exception("No speech model is installed, so the Welcome audiobook cannot be transcribed."
                        + " Install one in Preferences: Transcribe and run again.");
            }

            SWTAsync.block(() -> AudibleGUI.instance.transcribe(Collections.singletonList(b)));

            // Wait for the queue to pick the book up, then let the status show.
            for (int x = 0; x < 60 && AudibleQueues.instance.transcribeQueue.itemsRemaining() == 0; x++) {
                Thread.sleep(500);
            }
            Thread.sleep(8000);
            captureTranscribingStatus();
        } catch (Throwable th) {
            log.error("transcribing screenshot", th);
        } finally {
            notify(Target.transcribing);
        }
    }

    /**
     * Capture the book table with the transcribing status into the images directory.
     */
    private void captureTranscribingStatus() {
        // Skipped when there is no images folder, as library_settings is.
        if (imagesDirectory == null) {
            log.info("No images directory, so transcribing_status.png is skipped.");
            return;
        }
        SWTAsync.block(() -> {
            MainWindow.instance.getShell().forceActive();
            captureControl(BookTable.instance.getTable(), new File(imagesDirectory, "transcribing_status.png"));
        });
    }

    // How long to wait for the Welcome audiobook transcript: twenty minutes.
    private static final long TRANSCRIBE_WAIT_MS = 20 * 60 * 1000;

    /**
     * Capture the transcript viewer once the Welcome audiobook has a transcript.
     */
    private void transcriptShots() {
        // Polls every 5 s until the Welcome audiobook has a transcript or TRANSCRIBE_WAIT_MS
        // (1,200,000 ms) has passed, then captures its views on the SWT thread and waits for that.
        // Timeouts and errors are logged, and notify in finally releases the walk.
        try {
            Book b = welcomeBook();
            long until = System.currentTimeMillis() + TRANSCRIBE_WAIT_MS;

            while (!hasTranscript(b)) {
                if (System.currentTimeMillis() > until) {
                    throw new Exception("Timed out waiting for the Welcome audiobook transcript."
                            + " Audio: " + Audible.instance.getPlayableFile(b));
                }
                log.info("Waiting for the transcript of " + b);
                Thread.sleep(5000);
            }

            SWTAsync.block(() -> takeTranscriptScreenshots(b));
        } catch (Throwable th) {
            log.error("transcript screenshot", th);
        } finally {
            notify(Target.transcript);
        }
    }

    /**
     * One photograph per transcript view. The paragraphs view is saved as
     * transcript_window.png.
     */
    private void takeTranscriptScreenshots(Book b) {
        // Runs on the SWT thread. The window is placed from the main window's bounds, and each
        // view is selected and flushed before capture; a null window ends this before any capture.
        TranscriptWindow w = TranscriptWindow.open(b);
        if (w == null) {
            log.error("No transcript window for " + b);
            return;
        }
        Shell shell = w.getShell();
        shell.setBounds(transcriptBounds());
        shell.forceActive();
        SWTAsync.flush();

        List<String> views = w.screenshotViewNames();
        for (int i = 0; i < views.size(); i++) {
            w.screenshotSelectView(i);
            SWTAsync.flush();
            capture(shell, transcriptFile(views.get(i)));
        }
        shell.close();
        MainWindow.instance.getShell().setActive();
    }

    // Image file name for a transcript view.
    private static String transcriptFile(String view) {
        // Example: paragraphs becomes transcript_window, and a view named words becomes
        // transcript_words.
        return view.equals("paragraphs") ? "transcript_window" : "transcript_" + view;
    }

    /**
     * At the main window's top left corner, kept on screen.
     */
    private Rectangle transcriptBounds() {
        // Uses a fixed 1200 by 900 size at the main window's position, clamped like every other
        // window in a run.
        Rectangle mb = MainWindow.instance.getShell().getBounds();
        return onScreen(new Rectangle(mb.x, mb.y, 1200, 900));
    }

    /**
     * reference is set before waiters are woken, so a woken walker sees the new target when it
     * checks. Any thread may call this.
     */
    void notify(Target t) {
        reference.set(t);
        synchronized (waiting) {
            waiting.notifyAll();
        }
    }

    static {
        // The field declarations below have no initialisers, so they keep the values set here.
        reference = new AtomicReference<>();
        waiting = new Object();
    }

    static AtomicReference<Target> reference;
    static Object waiting;

}
