/*
 * Drives a screenshot mode for the desktop app: it sizes the main window, loads and filters a demo
 * book list, then steps through each Target in declaration order. It opens each window and saves
 * PNG captures into a per-platform folder. A background thread in _takeScreenshots opens one
 * Target at a time on the GUI thread and blocks on the shared waiting monitor until notify records
 * that Target in reference. The windows report themselves through ready(), which places the shell
 * and schedules takeScreenshot or takeGetInfoScreenshots, and each of those ends in notify. The
 * movie flag instead changes window sizes and book filtering for recording.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.eclipse.swt.graphics.Rectangle;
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
import org.jallavex.desktop.swt.manager.browser.IBrowser;
import org.jallavex.desktop.swt.manager.editor.GetInfoDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.BookTableColumn;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.manager.views.Message;
import org.jallavex.desktop.swt.manager.views.Preferences;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.GetPID;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

/**
 * Single-constant enum used as a process-wide singleton, so every caller shares the same flags and
 * output folder.
 */
public enum Screenshot {
    instance;
    private static final Log log = LogFactory.getLog(Screenshot.class);

    /**
     * The declaration order here is the order in which _takeScreenshots opens and captures the
     * windows.
     */
    public enum Target {
        main_window, get_info, preferences, manage_libraries, license, fonts
    }

    /**
     * True while a screenshot run is active; ready() ignores every call unless it is set, and
     * _takeScreenshots clears it when the run ends.
     */
    public boolean image = false;

    /**
     * Recording mode: changes browser and main window sizes, strips purchase dates and drops some
     * genres in filterBooks.
     */
    public boolean movie = false;
    /**
     * When true, mainWindowBounds makes the main window square.
     */
    public boolean twitter = true;
    /**
     * Chooses which branch of filterBook is used; true keeps only a handful of listed titles.
     */
    boolean smallLibrary = true;

    /**
     * Output folder, set as a side effect of getScreenshotImageDirectory; takeScreenshot and
     * takeGetInfoScreenshots write into it.
     */
    File destDirectory;
    /**
     * Last Target that finished; the waiting loop compares it against the Target it opened, so a
     * notify that arrives before the wait starts is still seen.
     */
    static AtomicReference<Target> reference = new AtomicReference<>();
    /**
     * Monitor used only for wait/notifyAll between the capture thread and notify().
     */
    static Object waiting = new Object();

    /**
     * Applies the fixed screenshot geometry as soon as the main window exists, in either mode.
     */
    public void mainWindowCreated(Shell s) {
        if (movie || image) {
            s.setBounds(mainWindowBounds());
        }
    }

    /**
     * Walks up from f through its parents, returning the first dirName child that exists; returns
     * null once it passes the filesystem root.
     */
    File findFile(File f, String dirName) {
        if (f == null)
            return null;
        if (f.isDirectory()) {
            File test = new File(f, dirName);
            if (test.exists())
                return test;
        }
        return findFile(f.getParentFile(), dirName);
    }

    /**
     * Resolves app dir/../../oa_web/html/screenshots and then a subfolder named after the
     * platform, creating it if needed. It throws when the screenshots folder is absent, so callers
     * fail before any capture starts.
     */
    File getScreenshotImageDirectory() throws Exception {
        File app = Directories.APP.getDir().getAbsoluteFile();

        File web = new File(app, ".." + File.separator + ".." + File.separator + "oa_web" + File.separator + "html" + File.separator + "screenshots");


        log.info("web:" + web.getAbsolutePath());


        if (web.exists() && web.isDirectory()) {
            // Only the part before the first underscore is kept, e.g. a platform named ABC_DEF
            // writes into folder ABC.
            String plat = Platform.getPlatform().name();
            if (plat.contains("_")) {
                plat = plat.substring(0, plat.indexOf("_"));
            }

            destDirectory = new File(web, plat).getCanonicalFile();

            destDirectory.mkdirs();
            return destDirectory;
        }
        throw new Exception("Expected directory " + web.getAbsolutePath());
    }

    /**
     * Defaults are 1920x1200 at (533,336); Mac and Linux use 1000x850 at (300,80). When twitter is
     * set, the size becomes square but x and y stay, e.g. Linux gives (300,80,1200,1200).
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
            AudibleGUI.instance.getShell().getBounds();
            int sq = 1400;
            if (Platform.isLinux()) sq = 1200;
            w = sq;
            h = sq;
        }
        Rectangle rect = new Rectangle(x, y, w, h);
        return rect;
    }

    /**
     * Must run on the GUI thread. It resizes the window and asks the user to confirm; answering no
     * leaves the app as it is. In image mode it loads the full library and requires the key book
     * and its image, throwing otherwise. It then schedules selection of that book and the capture
     * run 500 ms later so the table can refresh first.
     */
    private void setup() throws Exception {
        SWTAsync.assertGUI();
        AudibleGUI.instance.getShell().setBounds(mainWindowBounds());

        boolean yn = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), "Run Screenshots?", "Continue with screenshots? \nMake sure there is a white background.");
        if (!yn)
            return;

        Message.instance.setMessage("JallaVex", Version.appLink);

        // The purchase date column is hidden so it does not appear in the captures.
        BookTable.instance.setColumnVisible(BookTableColumn.purchase_date, false);

        if (image) {
            smallLibrary = false;
            loadTestLibrary();
            Book b = Audible.instance.findByProductIDOrASIN("BK_PODM_000012");
            if (b == null) throw new Exception("No key book");
            if (b != null) {
                // A fixed purchase date is set for the key book.
                b.setPurchaseDate("2022-08-07");
            }

            if (!Audible.instance.hasImage(b)){
                throw new Exception("No image for key book! " +b);
            }
            LibraryStatusManager.instance.setScreenshot();
            BookTable.instance.screenshot();

            BookNotifier.getInstance().booksUpdated();
            // The filter is cleared on a later GUI pass, after the books-updated notification has
            // been handled.
            SWTAsync.runLater(() -> {
                BookFilterManager.instance.clear();
            });

            if (b != null) {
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
     * Entry point for a manual run. The image flag blocks re-entry while a run is in progress, and
     * a demo license is refused. The output folder is resolved before image is set, so a missing
     * folder aborts without turning the mode on.
     */
    public void prepScreenshot() throws Exception {
        if (!image) {
            if(AppLicense.instance.isDemo()) throw new RuntimeException("License not valid");
            getScreenshotImageDirectory();
            image = true;
            setup();
        }
    }



    /**
     * Screenshot commands only work when this fixed Windows library path exists.
     */
    boolean isEnabled() {
        File f = new File("D:\\openaudible\\library");
        return f.exists();
    }

    /**
     * Turns on movie mode and, when the fixed library path exists, points JALLAVEX_HOME at it.
     */
    public void setMovie() {
        movie = true;
        File f = new File("D:\\openaudible\\library");
        if (f.exists())
            System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());

    }

    /**
     * Turns on image mode with the full library and points JALLAVEX_HOME at the fixed library path
     * when it exists.
     */
    public void setImage() {
        image = true;
        smallLibrary = false;
        File f = new File("D:\\openaudible\\library");
        if (f.exists()) {
            System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());
        }
    }

    /**
     * Starts setup automatically at launch when either mode was turned on beforehand; any failure
     * is shown in an error box instead of propagating.
     */
    public void applicationStarted() {
        if (movie || image) {


            try {
                setup();
            } catch (Exception e) {
                MessageBoxFactory.showError(null, e);
            }
        }
    }

    /**
     * Runs the whole capture sequence. If it is called on the display thread, it restarts itself
     * on a new thread, because it sleeps and waits and would otherwise freeze the GUI that must
     * open the windows.
     */
    private void _takeScreenshots() {


        if (SWTAsync.inDisplayThread()) {
            new Thread(() -> _takeScreenshots()).start();
            return;
        }

        // The folder is resolved lazily; if that fails, the run stops here and only the error is
        // logged.
        if (destDirectory == null) {
            try {
                getScreenshotImageDirectory();
            } catch (Exception e) {
                log.error(e);
                return;
            }
        }

        SWTAsync.assertNot();
        try {
            // give things a second to start up properly.
            Thread.sleep(500);

            for (Screenshot.Target s : Screenshot.Target.values()) {
                // reference is cleared before each open so that a result left over from the
                // previous Target cannot end this wait.
                reference.set(null);
                SWTAsync.run(() -> {
                    openWindow(s);
                });

                if (reference.get() == s) {
                    log.info("No need to wait-- worked as expected.");
                }
                // The wait is a loop because wait can wake early or time out after 25 s. The loop
                // ends only when notify has stored this exact Target.
                while (reference.get() != s) {
                    log.info("Waiting for reference " + s);
                    synchronized (waiting) {
                        waiting.wait(25000);
                    }
                }
            }
            log.info("Created screenshots at: " + destDirectory.getAbsolutePath());
            Reveal.reveal(destDirectory);

        } catch (Throwable th) {
            log.error("Error", th);
        }
        // Clearing image makes later ready() calls do nothing, so windows opened after the run are
        // not captured.
        instance.image = false; // done

    }

    /**
     * Picks the shell to capture or use as a parent for a Target. Display.getCurrent() is null off
     * the SWT UI thread, so the active shell cases need the GUI thread.
     */
    public Shell getShell(Target t) {
        Shell s = null;
        switch (t) {
            case main_window:
                s = MainWindow.instance.getShell();
                break;
            case license:
                s = Display.getCurrent().getActiveShell();
                break;
            case preferences:
                s = Preferences.getOpenShell();
                break;
            case get_info:
                s = Display.getCurrent().getActiveShell();
                break;
            default:
                s = Display.getCurrent().getActiveShell();
        }
        return s;
    }

    /**
     * Main window is captured immediately. Other targets only open a window through a command or
     * dialog. Their capture, and the notify that frees the waiting thread, come through ready()
     * for that target.
     */
    private void openWindow(Target s) {

        switch (s) {
            case main_window:
                MainWindow.instance.getShell().setActive();

                takeScreenshot(s, MainWindow.instance.getShell());
                break;
            case get_info:
                CommandCenter.instance.execute(Command.Get_Info);
                break;
            case preferences:
                CommandCenter.instance.execute(Command.Preferences);
                break;
            case manage_libraries:
                CommandCenter.instance.execute(Command.Manage_Libraries);
                break;
            case license:
                CommandCenter.instance.execute(Command.License);
                break;
            case fonts: {
                // For fonts the parent is the current active shell, through getShell's default
                // case.
                SelectFontDialog d = new SelectFontDialog(this.getShell(s));
                d.open();
            }
            break;
            default:
                // A Target with no case notifies immediately so the waiting loop does not hang on
                // it.
                reference.set(s);
                log.info("Skipping " + s);
                assert (false);
                break;
        }
    }

    /**
     * True in either screenshot or movie mode.
     */
    public boolean active() {
        return instance.image || instance.movie;
    }

    /**
     * Convenience form of ready with no extra data.
     */
    public static void ready(Target target, Shell shell) {
        ready(target, shell, null);
    }


    /**
     * Saves one PNG per editor tab as get_info_<tab>.png and then closes the dialog. It notifies
     * get_info once at the end, so the waiting thread resumes only after every tab is saved.
     */
    void takeGetInfoScreenshots() {
        GetInfoDialog d = GetInfoDialog.instance;
        Shell shell = d.getShell();
        for (GetInfoDialog.EditorTabs t : GetInfoDialog.EditorTabs.values()) {
            d.setTab(t);

            // Pending GUI events are flushed so the newly selected tab is painted before capture.
            SWTAsync.flush();

            captureShell(shell, new File(destDirectory, "get_info_" + t.name().toLowerCase() + ".png"));

        }
        shell.close();
        notify(Target.get_info);

    }


    /**
     * Called when a window is shown. Outside image mode it returns at once, and bad shells are
     * logged and skipped. Secondary windows are placed 100 px right of the main window at the same
     * top, e.g. main at x=300 with width 1400 puts them at x=1800. Capture is scheduled 500 ms
     * later to let the window finish drawing. The extra argument is not used here.
     */
    public static void ready(Target target, Shell shell, Object extra) {
        if (!instance.image)
            return;

        if (shell == null || shell.isDisposed()) {
            log.error("snapshot got bad shell " + target + " " + shell);
            return;
        }
        if (target != Target.main_window) {
            Rectangle mb = MainWindow.instance.getShell().getBounds();

            Rectangle r = shell.getBounds();
            r.x = mb.x + mb.width + 100;

            r.y = mb.y;
            shell.setBounds(r);
        }
        shell.setActive();

        if (target == Target.get_info) {
            SWTAsync.runLater(() -> {
                instance.takeGetInfoScreenshots();
            }, 500);

        } else {
            SWTAsync.runLater(() -> {
                instance.takeScreenshot(target, shell);
            }, 500);
        }

    }

    /**
     * In movie mode it moves the browser to (600,340) and makes it 1080 tall, keeping its width.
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
     * In movie mode the browser gets the same bounds as the main window.
     */
    public void desktopBrowser(Shell shell) {
        if (movie) {
            shell.setBounds(mainWindowBounds());
        }
    }

    /**
     * In movie mode it blanks every book's purchase date. It removes books whose genre is empty or
     * contains one of the listed terms. The passed collection is modified and returned; outside
     * movie mode it is returned untouched.
     */
    public Collection<Book> filterBooks(Collection<Book> books) throws Exception {
        if (movie) {
            ArrayList<Book> d = new ArrayList<>();
            for (Book b : books) {
                b.setPurchaseDate("");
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
     * Handles a few typed commands, only when the fixed library path exists. It returns true only
     * for the two that start a background thread. "#movie:convert" creates an empty file at each
     * missing convert destination in movie mode. All other commands return false.
     */
    public boolean cmd(String cmd) {
        if (!isEnabled()) {
            return false;
        }
        switch (cmd) {
            case "#movie:test":
                new Thread(() -> {
                    loadTestLibrary();
                }).start();
                return true;

            case "#movie:disconnect":
                break;
            case "#movie:connect":
                new Thread(() -> {
                    connect();
                }).start();
                return true;
            case "#movie:convert":
                if (movie) {
                    for (Book b : Audible.instance.getBooks()) {
                        File f = Audible.instance.getConvertDestination(b);
                        try {
                            if (!f.exists())
                                f.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Returns true when a book should be left out; getMovieBooks skips those. Books whose author
     * contains "penny" are always dropped.
     */
    public boolean filterBook(Book b) {
        assert (image || movie);
        if (b.getShortTitle().startsWith("10")) {
            System.currentTimeMillis();
        }

        String genre = b.getGenre().toLowerCase();
        if (b.getAuthor().toLowerCase().contains("penny")) {
            return true;
        }


        String tit = b.getShortTitle().toLowerCase();

        // In the small library only the listed titles survive; every other book returns true and
        // is excluded.
        if (smallLibrary) {
            // keep only a few key books
            return !tit.equals("daemon") && !tit.equals("the martian") &&
                    !tit.contains("elon musk") && !tit.contains("old man's war") && !tit.contains("ready player")
                    && !tit.contains("xxxxxx");
        } else {
            if (b.getGenre().toUpperCase().contains("LGB"))
                return true;

            if (tit.contains("14"))
                return true;
            if (tit.contains("11-22"))
                return true;
            if (tit.contains("3 truths"))
                return true;
            if (tit.contains("cherub"))
                return true;
            if (tit.contains("free"))
                return true;
            if (tit.contains("the egg"))
                return true;
            if (tit.contains("new york times"))
                return true;

            // Books without a download link are excluded.
            if (b.getDownloadLink().isEmpty()) {
                return true;
            }

            return !genre.contains("thriller") && !genre.contains("science fict") && !genre.contains("biogra") && !genre.contains("histor");
        }
    }

    /**
     * Builds the demo library from a fixed JSON file instead of the service. It skips filtered
     * books and repeated ASINs, gives each a generated purchase date, and stops at 309 books.
     * Cancellation is checked before each entry.
     */
    public void getMovieBooks(Collection<Book> books, IProgressTask task) throws Exception {

        File f = new File("D:\\openaudible\\screen_shot_data\\books.json");

        if (!f.exists()) {
            throw new Exception("fnf " + f.getAbsolutePath());
        }

        int TARGET_BOOKS = 309;
        // Progress pauses are 3 s per page when recording so the progress is visible, and 30 ms
        // otherwise.
        int DELAY = movie ? 3000 : 30;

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

            if (filterBook(b)) {
                continue;
            }
            if (asins.contains(b.getAsin())) {
                continue;
            }

            asins.add(b.getAsin());

            b.setPurchaseDate(createDate(b));

            books.add(b);

            if (books.size() == TARGET_BOOKS) {
                return;
            }

            // Page number is size/100+1, so the status updates as the count crosses each hundred,
            // e.g. at 100 books the page becomes 2. Updates happen only for the full library.
            int dp = (books.size() / 100) + 1;
            if (dp != displayPage && !smallLibrary) {
                subtask = Translate.instance.format("API_FOUND_BOOKS", books.size());
                displayPage = dp;
                task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);
                Thread.sleep(DELAY);
            }
        }
    }

    /**
     * Derives a stable day from the title's hash. For example, a hash of -47 gives -47 % 20 = -7,
     * which is negated to 7, then 8, padded to "08". Days range from 01 to 20 in a fixed month.
     */
    private String createDate(Book b) {
        int i = b.getShortTitle().hashCode() % 20;
        if (i < 0) i = -i;
        i++;
        String dd = "" + i;
        if (dd.length() == 1)
            dd = "0" + dd;
        assert (dd.length() == 2);
        String s = "2022-01-" + dd;
        return s;
    }

    private void loadTestLibrary() {
    }


    // Clears the login page's ap_email field, closes the browser and reconnects.
    public void clearAPEmail(IBrowser b) {
        // Polls for the field up to 100 times with sleeps growing by 5 ms (0, 5, 10 … 495 ms,
        // about 24.75 s in total). It stops as soon as the script reports it cleared the field,
        // then closes the browser and reconnects. It runs on its own thread so the sleeps do not
        // block the caller.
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
     * Copies the screen area under the shell's outer bounds into a new Image, which the caller
     * must dispose. On Windows it trims the edges: bounds (100,50,1400,1400) are copied as
     * 1382x1391 starting at x=108.
     */
    public Image captureImage(Shell shell) {
        Rectangle clientArea = shell.getClientArea();
        Rectangle bounds = shell.getBounds();
        log.info("bounds=" + bounds + " clientArea=" + clientArea);

        if (Platform.isWindows()) {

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
     * Writes the shell's image to a PNG. On Mac it shells out to screencapture instead, and on
     * failure it logs and returns the file, which may not have been written.
     */
    public File captureShell(Shell shell, File file) {
        shell.setActive();

        if (Platform.isMac()) {
            // use screencapture command

            try {
                return captureViaCommandLine(shell, file);
            } catch (Exception e) {
                log.error("error", e);
                return file;
            }
        }
        Image image = captureImage(shell);
        // write to a PNG file.
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{image.getImageData()};
        loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);
        if (file.exists()) {
            log.info("Took Screenshot " + file.getAbsolutePath());
        }
        image.dispose();
        return file;
    }

    /**
     * Runs the yabai window query and parses its JSON output into one array of window objects.
     */
    private JSONArray yabai() throws Exception {

        String j = SimpleProcess.run("yabai", "-m", "query", "--windows").getOutputString().trim();
        return new JSONArray(j);
    }

    /**
     * Finds this process's window. An exact title match with the shell wins at once; otherwise it
     * uses the last focused window of this process seen. It returns -1 when none matches or the
     * query fails.
     */
    private long getMacWindowID(Shell shell) {

        int pid = GetPID.getPID();
        int fc = 0;

        long out = -1;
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
            return out;
        } catch (Throwable th) {
            log.error(th);
        }
        return out;

    }

    /**
     * Captures by window id when one is found, which grabs that window alone. Otherwise it
     * captures the shell's client area rectangle. Success is judged only by the output file
     * existing afterwards.
     */
    private File captureViaCommandLine(Shell shell, File file) throws Exception {
        List<String> arguments;
        Rectangle r = shell.getClientArea();
        long id = getMacWindowID(shell);
        if (id != -1) {
            arguments = Arrays.asList(
                    "screencapture"
                    , "-o" // Lets the capture include the window shadow. Optional; only applies if -l or -w is specified and the option -t is set to png.
                    , "-a" //Do not include windows attached to selected windows.
                    , "-l" + id
                    , file.getAbsolutePath());
        } else {
            arguments = Arrays.asList(
                    "screencapture"
                    , "-o" // Lets the capture include the window shadow. Optional; only applies if -l or -w is specified and the option -t is set to png.
                    , "-a" //Do not include windows attached to selected windows.
                    , "-R" + r.x + "," + r.y + "," + r.width + "," + r.height
                    , file.getAbsolutePath()
            , file.getAbsolutePath());
        }

        SimpleProcess.run(arguments);


        if (file.exists())
            return file;
        throw new Exception("screencapture failed");

    }

    /**
     * Captures one Target to <target>.png and closes the window unless it is the main one. notify
     * is reached on every path, including a null or disposed shell and a capture error, so the
     * waiting thread is never left on this Target.
     */
    private void takeScreenshot(Target target, Shell s) {
        if (s == null || s.isDisposed()) {
            notify(target);
            return;
        }
        Display dis = s.getDisplay();


        // Events are dispatched around reading the active shell so that pending activation is
        // processed first.
        dis.readAndDispatch();
        Shell active = dis.getActiveShell();
        dis.readAndDispatch();

        if (!s.equals(active)) {
            log.warn("Forcing active " + s);

            SWTAsync.block(()->s.forceActive());

        }

        try {

            Thread.sleep(100);
            dis.readAndDispatch();

            File f = new File(destDirectory, target.name() + ".png");
            captureShell(s, f);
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
        notify(target);
    }

    /**
     * Stores the finished Target before waking waiters, so the woken loop sees the new value when
     * it rechecks.
     */
    void notify(Target t) {
        reference.set(t);
        synchronized (waiting) {
            waiting.notifyAll();
        }
    }

}
