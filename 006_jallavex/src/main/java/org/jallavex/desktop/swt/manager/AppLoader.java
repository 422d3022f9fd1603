/*
 * Starts the desktop application: it checks the JVM's text encoding, reads the command-line flags,
 * and prepares the data directories, the lock file, preferences, theme, SWT display, logging and
 * fonts. It then hands control to the Application event loop. The order of these steps matters.
 * Directories must exist before the lock file, preferences and the log file are used. The theme
 * must be pre-initialised before the Display exists, and fonts and icons need that Display. Most
 * fatal failures end in startupError, which exits the process; a failed lock file exits on its
 * own.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.views.LogWindow;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.desktop.swt.util.shop.ShiftKeyDetector;
import org.jallavex.util.Console;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;

public class AppLoader {
	public static final Log logger = LogFactory.getLog(GUI.class);
	final Display display;
	final Application application;

	/**
	 * Read once, after the display and fonts are ready; when true, the log window is opened before
	 * the application starts.
	 */
	public final boolean shiftKeyOnStartup;
	/**
	 * Set only by the --smoketest argument and copied into Application's static flag before the
	 * Application is built.
	 */
	boolean smoketest = false;

	public static void main(String[] args) {
		AppLoader m = new AppLoader(args);
	}

	/**
	 * Never returns: it shows the message, version, platform and full stack trace in a Swing
	 * dialog with no parent window, then exits with status -1.
	 */
	private void startupError(Throwable th, String what) {
		String msg = "Startup Error!\n" + what + "\n";
		msg += "Error: " + th.getMessage() + "\n";
		msg += "Version: " + Version.nameAndVersion + "\n";
		msg += "Platform: " + PlatformPackaging.get();
		msg += "Trace:\n";
		msg += ExceptionUtils.getStackTrace(th);
		msg += "\nIf this persists, take a screenshot and contact support.\n";

		JOptionPane.showMessageDialog(null, msg);
		System.exit(-1);
	}

	public AppLoader(String[] args) {
		Console.instance.install();

		// Verify encoding.
		String javaVersion = System.getProperty("java.version");
		String fileSys = System.getProperty("file.encoding");
		String encoding = System.getProperty("sun.jnu.encoding");
		String warn = "";

		if (fileSys==null) fileSys="";
		if (encoding==null) encoding="";

		// Detect if file encoding is set correctly to UTF-8
		// sun.jnu.encoding should be UTF-8 too.
		if ( !Platform.isWindows() &&  !(encoding.toLowerCase().contains("utf-8") && fileSys.toLowerCase().contains("utf-8"))) {
			warn = "\nWARNING: File System Not Set to UTF-8:\n";
			warn += "file.encoding=" + fileSys + ", sun.jnu.encoding="+encoding;
			JSONObject j = Diagnostics.instance.getProperties();
			warn += "\n" + j.toString(2);

			warn += "\nTHIS WILL CAUSE FILE SYSTEM ERRORS. Please set file.encoding and sun.jnu.encoding to UTF-8 in your JVM.\nAlso run the locale command from your terminal to ensure UTF-8.";

		}

		boolean standalone = false;

		if (args != null) {

			// Arguments are read in order, and --standalone stops the scan, so any flag after it
			// is ignored. --version_check never returns: it prints its JSON and exits.
			for (String s : args) {
				if (s.equals("--standalone")) {
					standalone = true;
					break;
				} else if (s.equals("--smoketest")) {
					smoketest = true;
				} else if (s.equals("--version_check")) {
					try {
						JSONObject out = new JSONObject();
						JSONObject j = HTTPUtil.getJSON(Version.versionLink);

						out.put("version", "4.8.7");
						out.put("mode", Version.mode);
						out.put("release_date", "2026-06-30");

						String rd = j.getString("release_date");
						// The release dates are compared as plain strings, which orders correctly
						// for year-month-day text. A positive result means the published release
						// is later than this build's date, which gives "newer"; a negative result
						// gives "prerelease".
						int c = rd.compareTo("2026-06-30");
						String info = "";
						if (c > 0)
						{
							logger.info("Newer version available. This version: " + Version.nameAndVersion + " current version " + j.getString("version") + " release date " + j.getString("release_date"));
							info = "newer";
						} else if (c==0) {
							info = "current";
						} else {
							logger.info("Prerelease version. This version: " + Version.nameAndVersion + " with date " + "2026-06-30" + " current version " + j.getString("version") + " release date " + j.getString("release_date"));
							info = "prerelease";
						}

						out.put("info", info);
						out.put("platform", SWT.getPlatform());
						out.put("latest", j);
						System.out.println(out.toString(1));
						System.exit(0);

					} catch (Exception e) {
						logger.error("Error checking version", e);
						System.exit(-1);
					}
				}

			}
		}

		// SWT reports Windows as win32, so the name is rewritten to win64 for the log line; any
		// encoding warning is appended at the end.
		logger.info("Starting " + AppLoader.getAppName() + " build " + "4.8.7" + " for " + SWT.getPlatform().replace("win32", "win64") + " swt " + SWT.getVersion() + " jvm " + javaVersion + warn);

		// Create main directory on local machine
		try {
			// Standalone mode uses its own directory layout; any failure here is fatal, through
			// startupError.
			if (!standalone)
				Directories.init();
			else
				Directories.initStandalone();

		} catch (Throwable th) {
			logger.error("Error creating working directory", th);
			String err = "Unable to create or load required directories. Check that the drives are read/writable.";
			startupError(th, err);
		}

		// On Linux, a UTF-8 file name is test-written in the temp folder, and in the books folder
		// only if it exists. On failure the user may choose to continue; answering no exits with
		// status 1.
		if (Platform.isLinux()) {
			try {
				Directories.TMP.canWriteUTF8();
				if (Directories.BOOKS.getDir().exists())
					Directories.BOOKS.canWriteUTF8();


			} catch (Throwable th) {


				String body = Translate.instance.format("UTF_8_BODY", "" + th);

				logger.error("Unable to write UTF-8 Filename. This is a fatal issue.\n" + body, th);

				boolean yn = org.jallavex.desktop.swt.gui.MessageBoxFactory.showWarnYesNo(null, "UTF_8_TITLE", body);

				if (!yn)
					System.exit(1);

			}
		}

		// Place a lock file to prevent multiple instances from running
		try {
			// Failure exits with status 1 after an error box; a throwaway Shell is made because no
			// Display exists yet.
			Directories.createLockFile();
		} catch (Throwable th) {
			logger.error("Error creating lock file", th);
			MessageBoxFactory.showError(new Shell(SWT.NONE), "Error obtaining exclusive lock file", th.getMessage());
			System.exit(1);
		}

		// load preference settings and initialize language.
		Prefs p = Directories.loadPrefs();
		Translate.instance.init(p.language);

		// prepare the theme before the display is created
		Theme.preInit();

		// Set before the Display is constructed so that the name applies to it.
		Display.setAppName(AppLoader.getAppName());

		// Create the SWT display for main event loop
		display = new Display();

		Theme.init(display);

		// Runs after the directories are initialised, because the log file path comes from them.
		logToTempDir();


		try {
			// Only logs: an encoding that is not UTF-8, or a name that cannot be resolved to a
			// charset, does not stop startup.
			Charset c = Charsets.toCharset(fileSys);
			if (!StandardCharsets.UTF_8.equals(c)) {
				logger.error(fileSys + " is not UTF-8");
			}
		} catch (Throwable th) {
			logger.error("fileSys charset not found:"+fileSys);
		}

		try {
			// Font size is narrowed to int; a failure to load fonts or icons is fatal.
			new FontShop(display, p.fontName, (int) p.fontSize);
			PaintShop.initIcons(display);
		} catch (Exception e) {
			startupError(e, "Initializing fonts and images");
		}


		shiftKeyOnStartup = ShiftKeyDetector.isShiftDown();

		if (shiftKeyOnStartup) {
			logger.info("shift key detected! Showing log window! ");
			LogWindow.show();
		}

		Application.smoketest = smoketest;
		application = new Application(display);

		// A failure in startUp is fatal, so run() is reached only after a successful start.
		try {
			application.startUp();
		} catch (Throwable th) {
			logger.error(". Check log or stacktrace for details", th);
			startupError(th, "Unexpected application error");
		}

		// Loop processing events until application finished.
		application.run();

		// Shutdown SWT and exit
		display.dispose();
		// Reached after the event loop ends, so the lock is released only on a normal exit.
		Directories.removeLockFile();

		Runtime.getRuntime().exit(0);
		System.exit(0);
	}

	/**
	 * Attaches a file handler to the root java.util.logging logger, so every JUL logger also
	 * writes to the log file. An IOException is logged and printed, and startup continues without
	 * the file.
	 */
	private static void logToTempDir() {
		try {
			File path = Directories.getLogFile();
			FileHandler fh;

			fh = new FileHandler(path.getAbsolutePath());
			Logger.getLogger("").addHandler(fh);
			fh.setEncoding("utf-8");
		} catch (IOException e) {
			logger.error("Unable to add log", e);
			e.printStackTrace();
		}
	}

	// return the application name
	public final static String getAppName() {
		return "JallaVex";
	}
}
