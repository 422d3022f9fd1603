/*
 * Runs the desktop app in an automated screenshot mode or demo-movie mode, with one enum instance
 * holding the mode flags and shared state. Startup hooks call setup, which loads a test library,
 * selects a book and then starts _takeScreenshots on a background thread; that loop asks the GUI
 * thread to open each Target's window in turn. Each opened window calls the static ready(), which
 * places the shell and schedules a capture; the capture saves PNG files and calls notify, which
 * wakes the loop for the next target. In movie mode the class instead builds a filtered book list
 * from a JSON file and sizes browser windows.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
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
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.bookstatus.BookFilterManager;
import org.jallavex.audible.bookstatus.LibraryStatsManager;
import org.jallavex.books.Book;
import org.jallavex.books.BookJSON;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.SelectFontDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.browser.IBrowser;
import org.jallavex.desktop.swt.manager.editor.GetInfoDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.BookTableColumn;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.manager.views.Preferences;
import org.jallavex.library.LibraryManager;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

public enum Screenshot {
	instance;
	private static final Log log = LogFactory.getLog(Screenshot.class);

	public enum Target {
		main_window, get_info, preferences, manage_libraries, license, fonts
		}

	/**
	 * image and movie select the mode and are read by active(); twitter makes mainWindowBounds
	 * return a square window.
	 */
	public boolean image = false;
	public boolean movie = false;
	public boolean twitter = true;

	/**
	 * While true, filterBook keeps only a short list of titles; setImage and setup clear it so the
	 * genre and title rules apply instead.
	 */
	boolean small_library = true;
	/**
	 * Output directory for PNG files; chosen at the start of _takeScreenshots and read by every
	 * capture method.
	 */
	File dir;
	/**
	 * Target whose capture last finished; written by notify and polled, together with the waiting
	 * monitor, by the loop in _takeScreenshots.
	 */
	static AtomicReference<Target> ref = new AtomicReference<Target>();

	public void mainWindowCreated(Shell s) {
		if (movie || image) {

			s.setBounds(mainWindowBounds());
		}
	}

	/**
	 * Walks upward from f through its parents and returns the first existing child called name of
	 * a directory on that path, or null once the walk passes the root; for example, starting at
	 * a/b/test it tries a/b/test/name, then a/b/name, then a/name.
	 */
	File findFile(File f, String name) {
		if (f == null)
			return null;

		if (f.isDirectory()) {
			File t = new File(f, name);
			if (t.exists())
				return t;
		}

		return findFile(f.getParentFile(), name);
	}

	File getScreenshotLibraryDirectory() {
		// The search starts from the working directory, so the result depends on where the app was
		// launched.
		File t = new File("test").getAbsoluteFile();
		return findFile(t, "screen_shot_data");
	}

	private Rectangle mainWindowBounds() {

		int w = 1920;
		int h = 1200;
		int x = 533;
		int y = 336;

		// Mac and Linux use a smaller window; the twitter branch then replaces only width and
		// height with 1400, keeping x and y.
		if (Platform.isMac() || Platform.isLinux()) {
			w = 1000;
			h = 850;
			y = 80;
			x = 300;
		}

		if (twitter) {

			@SuppressWarnings("unused")
			Rectangle bounds = AudibleGUI.instance.getShell().getBounds();
			int sq = 1400;

			w = sq;
			h = sq;
		}

		Rectangle rect = new Rectangle(x, y, w, h);
		return rect;
	}

	private void setup() {
		// Must run on the GUI thread because it resizes the shell and shows a modal dialog.
		SWTAsync.assertGUI();
		AudibleGUI.instance.getShell().setBounds(mainWindowBounds());

		boolean yn = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), "Run Screenshots?",
				"Continue with screenshots? \nMake sure there is a white background.");

		// Declining clears both flags, so active() returns false and ready() ignores later
		// windows.
		if (yn == false) {
			image = false;
			movie = false;
			return;
		}

		BookTable.instance.setColumnVisible(BookTableColumn.purchase_date, false);


		if (image) {
			small_library = false;
			loadTestLibrary();
			// Only this book is selected before capturing; if it is not in the library, no
			// screenshots are started.
			Book b = Audible.instance.findByProductIDOrASIN("BK_HARP_004473");
			if (b != null)
				b.setPurchaseDate("2015-08-07");

			LibraryStatsManager.instance.setScreenshot();

			BookTable.instance.screenshot();
			BookNotifier.getInstance().booksUpdated();
			SWTAsync.runLater(() -> BookFilterManager.instance.clear());

			if (b!= null) {
				// The delayed task selects the book before capturing, because the get_info target
				// opens its dialog for the current selection.
				SWTAsync.runLater(() -> {
					BookTable.instance.getTable().setFocus();
					BookTable.instance.select(b);
					BookNotifier.getInstance().bookSelected(b);
					_takeScreenshots();

				}, 500);
			}

		}

	}


	public void prepScreenshot() {
		// Only the first call acts, because image stays true even when the demo-license check
		// throws.
		if (!image) {
			image = true;

			if (AppLicense.instance.isDemo())
				throw new RuntimeException("License not valid");
			setup();
		}
	}



	boolean isEnabled() {
		// cmd is gated on this fixed directory existing.
		File f = new File("D:\\openaudible\\library");
		return f.exists();
	}

	public void setMovie() {
		movie = true;
		File f = new File("D:\\openaudible\\library");
		// When the fixed library directory exists, it becomes JALLAVEX_HOME for the rest of the
		// run.
		if (f.exists())
			System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());
	}

	public void setImage() {
		image = true;
		small_library = false;
		File f = new File("D:\\openaudible\\library");
		if (f.exists())
			System.setProperty("JALLAVEX_HOME", f.getAbsolutePath());
	}

	public void applicationStarted() {
		if (movie || image)
			setup();
	}

	private void _takeScreenshots() {
		// The loop below blocks while waiting for each capture, so on the display thread it
		// restarts itself on a new thread and returns.
		if (SWTAsync.inDisplayThread()) {
			new Thread(() -> _takeScreenshots()).start();
			return;
		}
		dir = Directories.TMP.getDir();

		// On Windows a per-platform directory is used when it exists; otherwise captures go to the
		// temporary directory.
		if (Platform.isWindows()) {
			File f = new File("test");
			log.info(f.getAbsoluteFile());
			f = new File("D:\\openaudible\\oa_web\\html\\screenshots\\" + Platform.getPlatform().name());
			if (f.exists())	dir = f;
			else log.info("fnf! " + f.getAbsoluteFile());
		}

		SWTAsync.assertNot();
		try {

			Thread.sleep(500);

			for (Target s : Target.values()) {
				// ref is cleared before each target so that an earlier notify cannot satisfy this
				// wait.
				ref.set(null);

				SWTAsync.run(() -> openWindow(s));

				// main_window is captured inside openWindow itself, so ref can already match here.
				if (ref.get() == s) {
					log.info("No need to wait-- worked as expected.");
				}

				while (ref.get() != s) {
					log.info("Waiting for reference " + s);
					synchronized (waiting) {
						// The 25-second timeout only re-checks ref; a target that never calls
						// notify keeps this loop waiting.
						waiting.wait(25000);
					}
				}
			}
			log.info("Created screenshots at: " + dir.getAbsolutePath());

			Reveal.reveal(dir);
		} catch (Throwable th) {
			log.error("Error", th);
		}
		// Clearing image makes ready() ignore windows opened after the run.
		Screenshot.instance.image = false;

	}

	public Shell getShell(Target t) {
		switch (t) {
		case main_window:
			return MainWindow.instance.getShell();
		case preferences:
			return Preferences.getOpenShell();
		default:
			// Display.getCurrent is non-null only on a GUI thread, so this fallback must run
			// there.
			return	Display.getCurrent().getActiveShell();
		}
	}

	// Opens the window for the target; the opened window reports back through ready().
	private void openWindow(Target s) {

		switch (s) {
		case main_window:
			MainWindow.instance.getShell().setActive();
			takeScreenshot(s, MainWindow.instance.getShell());
			break;
		case preferences:
			CommandCenter.instance.execute(Command.Preferences);
			break;

		case license:
			CommandCenter.instance.execute(Command.License);
			break;

		case manage_libraries:
			CommandCenter.instance.execute(Command.Manage_Libraries);
			break;
		case fonts:
			SelectFontDialog d = new SelectFontDialog(getShell(s));
			d.open();

			break;
		case get_info:
			// needs user selected.
			CommandCenter.instance.execute(Command.Get_Info);
			break;

		default:
			ref.set(s);
			log.info("Skipping " + s);
			assert (false);

		}

	}

	/**
	 * Reads the enum instance's flags, so the result matches the state changed by setup and
	 * prepScreenshot.
	 */
	public boolean active() {
		return instance.image || instance.movie;
	}

	/**
	 * Monitor on which _takeScreenshots waits and notify calls notifyAll.
	 */
	static Object waiting = new Object();

	public static void ready(Target target, Shell shell) {
		ready(target, shell, null);
	}


	void takeGetInfoScreenshots() {
		GetInfoDialog d = GetInfoDialog.instance;
		Shell shell = d.getShell();

		// Each editor tab is shown, flushed so it paints, and saved as get_info_ plus the tab name
		// in lower case; the dialog is then closed and the loop is notified once.
		for (GetInfoDialog.EditorTabs t : GetInfoDialog.EditorTabs.values()) {
			d.setTab(t);
			SWTAsync.flush();
			captureShell(shell, new File(dir, "get_info_" + t.name().toLowerCase() + ".png"));
		}
		shell.close();
		notify(Target.get_info);
	}

	public static void ready(Target target, Shell shell, Object extra) {

		// Does nothing outside image mode, so windows opened normally are not moved or captured.
		if (!instance.image) return;

		if (shell != null && !shell.isDisposed()) {
			// Dialogs are placed 100 pixels to the right of the main window with the same top; for
			// example, a main window at x 300 with width 1000 puts the dialog at x 1400.
			if (target != Target.main_window) {
				Rectangle mb = MainWindow.instance.getShell().getBounds();
				Rectangle r = shell.getBounds();
				r.x = mb.x + mb.width + 100;
				r.y = mb.y;
				shell.setBounds(r);
			}
			shell.setActive();

			if (target == Target.get_info) {
				// The 500 ms delay gives the moved shell time to repaint before it is captured.
				SWTAsync.runLater(() -> instance.takeGetInfoScreenshots(), 500);
			} else {
				SWTAsync
						.runLater(() -> instance.takeScreenshot(target, shell), 500);
			}
		} else
			log.error("snapshot got bad shell " + target + " " + shell);
	}

	public void iphoneBrowser(Shell shell) {
		// Only in movie mode: fixes the position and sets the height to 1080 while keeping the
		// current width.
		if (movie) {
			Rectangle r = shell.getBounds();
			r.x = 600;
			r.y = 340;
			r.height = 1080;
			shell.setBounds(r);
		}
	}

	public void desktopBrowser(Shell shell) {
		if (movie) {
			shell.setBounds(mainWindowBounds());
		}

	}

	// Remove books we don't want to show
	public Collection<Book> filterBooks(Collection<Book> books) throws Exception {

		// Only in movie mode: clears every book's purchase date and removes books with an empty
		// genre or one of the listed genre words; the collection passed in is changed in place and
		// then returned.
		if (movie) {
			ArrayList<Book> d = new ArrayList<>();
			for (Book b : books) {
				b.setPurchaseDate("");
				String g = b.getGenre().toLowerCase();

				if (g.isEmpty() || g.contains("teen") || g.contains("lgb") || g.contains("coming of age")
						|| g.contains("parenting")) {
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

	public boolean cmd(String s) {

		// Commands are accepted only when the fixed library directory exists; true is returned
		// only for the commands that start a background thread.
		if (!isEnabled())
			return false;

		switch (s) {
		case "#movie:test":
			new Thread(() -> loadTestLibrary()).start();
			return true;
		case "#movie:disconnect":
			break;
		case "#movie:connect":
			new Thread(() -> connect()).start();

			return true;
		case "#movie:convert":
			// Creates an empty file at each book's convert destination where none exists.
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
	 * Returns true to exclude a book; the author check applies in both library sizes.
	 */
	public boolean filterBook(Book b) {
		assert (image || movie);

		if (b.getShortTitle().startsWith("10")) {
			@SuppressWarnings("unused")
			long x = System.currentTimeMillis();
		}

		String genre = b.getGenre().toLowerCase();

		if (b.getAuthor().toLowerCase().contains("penny")) {
			return true;
		}

		String tit = b.getShortTitle().toLowerCase();

		if (small_library) {
			return !tit.equals("daemon") && !tit.equals("the martian") && !tit.contains("elon musk")
					&& !tit.contains("old man's war") && !tit.contains("ready player") && !tit.contains("xxxxxx");
		}

		// In the full library, matching titles and books with an empty download link are excluded;
		// the rest are kept only if their genre contains one of the four words below.
		if (tit.contains("14"))
			return true;

		if (tit.contains("11-22"))  return true;
		if (b.getShortTitle().contains("3 Truths")) return true;
		if (b.getShortTitle().contains("Cherub")) return true;
		if (b.getShortTitle().contains("FREE")) return true;
		if (b.getShortTitle().contains("The Egg")) return true;
		if (b.getShortTitle().contains("New York Times")) return true;
		if (b.getDownloadLink().isEmpty()) return true;

		return !genre.contains("thriller") && !genre.contains("science fict") && !genre.contains("biogra") && !genre.contains("histor");

	}


	public void getMovieBooks(Collection<Book> books, IProgressTask task) throws Exception {

		// Reads books from a fixed JSON file, skipping filtered books and repeated ASINs, gives
		// each kept book a generated purchase date, and stops at TARGET_BOOKS.
		File f = new File("D:\\openaudible\\screen_shot_data\\books.json");
		if (!f.exists()) throw new Exception("fnf " + f.getAbsolutePath());


		final int TARGET_BOOKS = 309;
		final int DELAY = movie ? 3000 : 30;

		int display_page = 1;

		final Translate localize = Translate.instance;
		String subtask = localize.getString("API_GETTING_FIRST_PAGE");

		task.setTask(localize.format("API_PAGE", display_page), subtask);
		Thread.sleep(DELAY);

		HashSet<String> asins = new HashSet<>();

		JSONArray arr = new JSONArray(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
		System.out.println("books:" + arr.length());
		for (int x = 0; x < arr.length(); x++) {
			// Checked for each entry so that cancelling the progress dialog stops the load.
			task.throwCanceled();

			Book b = BookJSON.fromJSON(arr.getJSONObject(x));
			if (!filterBook(b) && !asins.contains(b.getAsin())) {
				asins.add(b.getAsin());
				b.setPurchaseDate(createDate(b));
				books.add(b);

				if (books.size() == TARGET_BOOKS) break;

				// The page number is the count divided by 100, plus one: after the 100th book it
				// changes from 1 to 2, which updates the progress text and pauses for DELAY, 3000
				// ms in movie mode and 30 ms otherwise.
				int dp = books.size() / 100 + 1;
				if (dp != display_page && !small_library) {
					subtask = localize.format("API_FOUND_BOOKS", books.size());
					display_page = dp;
					task.setTask(localize.format("API_PAGE", display_page), subtask);
					Thread.sleep(DELAY);
				}
			}
		}

	}

	private String createDate(Book b) {

		// hashCode modulo 20 lies between -19 and 19; taking the absolute value and adding one
		// gives a day from 1 to 20, padded to two digits; for example, a hash of 47 gives 7, then
		// day 08.
		int i = b.getShortTitle().hashCode() % 20;
		if (i < 0) i = -i;
		i=i + 1;
		String dd = (i)  + "";
		if (dd.length() == 1) dd = "0" + dd;
		assert (dd.length() == 2);
		String s = "2022-01-" + dd;
		return s;
	}


	private void loadTestLibrary() {
		HashSet<Book> books = new HashSet<Book>();

		try {
			// Image mode only points the library manager at the screenshot data directory; movie
			// mode builds a fresh library in a temporary folder through a progress task.
			if (image) {

				File f = getScreenshotLibraryDirectory();
				if (f == null)
					throw new Exception("No screenshot library directory");
				LibraryManager.instance.setLibraryDir(f);
				return;

			} else {
				assert (movie);

				File temp = new File(Directories.getTmpDir(), "movie_library");

				temp.mkdir();
				LibraryManager.instance.setLibraryDir(temp);

				Thread.sleep(2000);

				ProgressDialog.doProgressTask("Library Refresh", task -> {
					instance.getMovieBooks(books, task);
					// Saving books, then displaying Book Table
					Audible.instance.takeAndUpateBooks(books, task);
					// Books are fetched, then saved through Audible, and the GUI is refreshed only
					// after both steps; any exception is logged and not rethrown.
					AudibleGUI.instance.booksUpdated();

				});

			}

		} catch (Exception e) {
			log.error("Error", e);
		}
	}

	public void clearAPEmail(IBrowser b ) {
		new Thread(() -> {
            try {

                // Polls the page up to 100 times with growing pauses of 0, 5, 10 and so on up to
                // 495 ms, stopping when the script reports it cleared the field.
                for (int x = 0; x < 100; ++x) {
                    Thread.sleep(5 * x);
                    Object o = b.executeScript("var e=document.getElementById('ap_email'); if (!e) return false; e.value = ''; return true;"); 
                    log.info("clear ap:" + o);

                    if (o != null && o.toString().equals("true")) {
                        break;
                    }
                }
                // The browser is closed only after the loop ends, whether or not the field was
                // found.
                Thread.sleep(2000);
                b.close();
                Thread.sleep(500);
                connect();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }).start();

	}

	public Image captureImage(final Shell shell) {
		final Rectangle clientArea = shell.getClientArea();
		final Rectangle bounds = shell.getBounds();

		log.info("bounds=" + bounds + " clientArea=" + clientArea);

		// Trim the window border on Windows.
		if (Platform.isWindows()) {
			// On Windows 8 pixels are removed on the left and 10 on the right, along with 9 pixels
			// from the height.
			bounds.width = bounds.width - 18;
			bounds.x = bounds.x + 8;
			bounds.height = bounds.height - 9;
		}

		final GC gc = new GC(shell.getDisplay());

		final Image image = new Image(shell.getDisplay(), bounds.width, bounds.height);
		gc.copyArea(image, bounds.x, bounds.y);
		gc.dispose();
		return image;
	}

	public File captureShell(Shell shell, File file) {
		shell.setActive();
		// On Mac the capture comes from the screencapture command; an error there is logged and
		// the file path is still returned.
		if (Platform.isMac()) {
			try {
				return captureViaCommandLine(shell, file);
			} catch (Exception e) {
				log.error("error", e);
				return file;
			}
		}

		Image image = captureImage(shell);

		final ImageLoader loader = new ImageLoader();

		loader.data = new ImageData[] { image.getImageData() };
		loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);
		if (file.exists())
			log.info("Took Screenshot " + file.getAbsolutePath());
		image.dispose();

		return file;
	}

	private File captureViaCommandLine(Shell s, File file) throws Exception {
		// The client area is mapped to display coordinates, because screencapture's -R option
		// takes a screen rectangle as x,y,width,height.
		Rectangle r = s.getDisplay().map(s, null, s.getClientArea());
		// screencapture -R 100,200,100,200 Desktop/foo.png
		SimpleProcess.run("screencapture", "-R" + r.x + "," + r.y + "," + r.width + "," + r.height, file.getAbsolutePath());

		if (file.exists())
			return file;

		throw new Exception("screencapture failed");
	}

	private void takeScreenshot(Target target, Shell s) {
		if (s != null && !s.isDisposed()) {
			// A shell that is not active is forced to the front through SWTAsync.block before
			// capturing, so other windows do not cover it.
			if (!s.equals(Display.getDefault().getActiveShell())) {
				log.warn("Forcing active " + s);
				SWTAsync.block(() -> s.forceActive());
			}

			try {

				File f = new File(dir, target.name() + ".png");

				captureShell(s, f);

				log.info("Snapped " + s);

				Thread.sleep(500);

				// Dialogs are closed after capture so that the next target opens alone; the main
				// window is made active again instead.
				if (target != Target.main_window) {
					s.close();
				} else {
					MainWindow.instance.getShell().setActive();
				}
			} catch (Exception e) {
				log.error("err", e);
			}
		}

		// notify runs even when the shell was null or disposed, so the waiting loop moves on to
		// the next target.
		notify(target);
	}

	void notify(Target t) {
		// ref is set before notifyAll, so the woken thread sees the new target when it re-checks
		// its loop condition.
		ref.set(t);
		synchronized (waiting) {
			waiting.notifyAll();
		}
	}
}
