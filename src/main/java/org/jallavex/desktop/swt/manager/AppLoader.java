/*
 * Boots the desktop app. The constructor parses command-line flags, then sets up the working
 * directories and checks UTF-8 file names. It takes an exclusive lock file and loads preferences
 * and translations before creating the SWT Display, theme, fonts and icons. Finally it hands the
 * Display to Application, whose run loop blocks until the app closes. Most failures before the
 * loop go through startupError, which shows the stack trace and exits. The lock file is taken
 * before the Display exists and removed only after the loop returns and the Display is disposed.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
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
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.desktop.swt.util.shop.ShiftKeyDetector;
import org.jallavex.util.Console;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.util.SwtNativeCache;

public class AppLoader {

	public static final org.apache.commons.logging.Log logger = LogFactory.getLog(GUI.class);

	final Display display;
	final Application application;
	public final boolean shiftKeyOnStartup;
	boolean smoketest = false;

	/**
	 * Uses a Swing dialog with a null parent, so it can report errors even before any SWT Display
	 * exists; it never returns, since it exits the JVM with -1.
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

		String javaVersion = System.getProperty("java.version");
		String fileSys = System.getProperty("file.encoding");
		String encoding = System.getProperty("sun.jnu.encoding");
		String warn = "";

		if (fileSys == null) fileSys = "";
		if (encoding == null) encoding = "";

		// On non-Windows systems both properties must contain "utf-8" in any case; a property that
		// was unset became "" above, so it fails this test. The warning is only appended to the
		// startup log line below, not shown to the user.
		if (!Platform.isWindows()) if(!encoding.toLowerCase().contains("utf-8") || !fileSys.toLowerCase().contains("utf-8")) {
			warn = "\nWARNING: File System Not Set to UTF-8:\n";
			warn += "file.encoding=" + fileSys + ", sun.jnu.encoding=" + encoding;
			JSONObject json = Diagnostics.instance.getProperties();

			warn += "\n" + json.toString(2);

			warn += "\nTHIS WILL CAUSE FILE SYSTEM ERRORS. Please set file.encoding and sun.jnu.encoding to UTF-8 in your JVM.\nAlso run the locale command from your terminal to ensure UTF-8.";
		}


		boolean standalone = false;
		boolean newHome = false;
		if (args != null) {
			// Flags are checked in order, and "--standalone" ends the scan, so flags after it are
			// not seen; "--version_check" prints its JSON and exits before any directory or UI
			// setup.
			for (var arg : args) {
				if (arg.equals("--standalone")) {
					standalone = true;
					break;
				}
				if (arg.equals("--smoketest")) {
					smoketest = true;
				}
				if (arg.equals("--new")) {
					newHome = true;
				}

				if (arg.equals("--version_check")) {
					try {
						JSONObject out = new JSONObject();


						JSONObject json = HTTPUtil.getJSON(Version.versionLink);
						out.put("version", "5.3");
						out.put("mode", Version.mode);
						out.put("release_date", "2026-11-22");
						String rd = json.getString("release_date");
						// Both dates are yyyy-mm-dd strings, where text order equals date order: a
						// positive result means the server's release is later than this build,
						// zero means the same, and negative means this build is ahead.
						int c = rd.compareTo("2026-11-22");
						String info = "";
						if (c > 0) {
							logger.info("Newer version available. This version: " + Version.nameAndVersion + " current version " + json.getString("version") + " release date " + json.getString("release_date"));
							info = "newer";
						} else if (c == 0) info = "current";
						else {
							logger.info("Prerelease version. This version: " + Version.nameAndVersion + " with date 2026-11-22 current version " + json.getString("version") + " release date " + json.getString("release_date"));
							info = "prerelease";
						}
						out.put("info", info);
						out.put("platform", SWT.getPlatform());
						out.put("latest", json);
						System.out.println(out.toString(1));
						System.exit(0);
					} catch (Exception e) {
						logger.error("Error checking version", e);
						System.exit(-1);
					}
				}


			}
		}

		logger.info("Starting " + getAppName() + " build 5.3 for " + SWT.getPlatform().replace("win32", "win64") + " swt " + SWT.getVersion() + " jvm " + javaVersion + warn);


		try {
			// With "--new", directories point at a freshly emptied temp home; otherwise null is
			// passed. Any failure here is fatal through startupError.
			if (!standalone) Directories.init(newHome ? newHome() : null, false);
			else Directories.initStandalone();
		} catch (Throwable th) {
			logger.error("Error creating working directory", th);
			String err = "Unable to create or load required directories. Check that the drives are read/writable.";
			startupError(th, err);
		}

		// A failed name-form probe is only logged; startup goes on.
		try {
			Directories.probeNameForms();
		} catch (Throwable th) {
			logger.error("Unicode name probe", th);
		}

		// On Linux, writing a UTF-8 file name is tried in TMP, and in BOOKS if that folder exists.
		// On failure the user may continue anyway; answering no exits with code 1.
		if (Platform.isLinux()) {
			try {
				Directories.TMP.canWriteUTF8();
				if (Directories.BOOKS.getDir().exists()) Directories.BOOKS.canWriteUTF8();
			} catch (Throwable th) {
				String body = Translate.instance.format("UTF_8_BODY", "" + th);
				logger.error("Unable to write UTF-8 Filename. This is a fatal issue.\n" + body, th);
				boolean yn = MessageBoxFactory.showWarnYesNo(null, "UTF_8_TITLE", body);
				if (!yn) System.exit(1);
			}
		}


		// The lock must be held before preferences are read. If it cannot be taken, an SWT error
		// box is shown on a new Shell and the JVM exits with 1.
		try {
			Directories.createLockFile();
		} catch (Throwable th) {
			logger.error("Error creating lock file", th);
			MessageBoxFactory.showError(new Shell(SWT.NONE), "Error obtaining exclusive lock file", th.getMessage());

			System.exit(1);
		}

		// Prefs must be loaded before Translate gets their language, and Theme.preInit and
		// Display.setAppName must run before the Display is constructed.
		Prefs prefs = Directories.loadPrefs();
		Translate.instance.init(prefs.language);

		Theme.preInit();

		Display.setAppName(AppLoader.getAppName());

		display = new Display();

		Theme.init(display);


		logToTempDir();
		SwtNativeCache.cleanupInBackground();
		// The file.encoding name is checked again through Commons IO; a name that does not
		// resolve, or is not UTF-8, is only logged.
		try {
			Charset c = Charsets.toCharset(fileSys);
			if (!StandardCharsets.UTF_8.equals(c)) logger.error(fileSys + " is not UTF-8");

		} catch (Throwable th) {
			logger.error("fileSys charset not found:" + fileSys);
		}

		try {
			FontShop fontShop = new FontShop(display, prefs.fontName, (int) prefs.fontSize);
			PaintShop.initIcons(display);
		} catch (Exception e) {
			startupError(e, "Initializing fonts and images");
		}

		// Holding Shift while the app starts opens the log window before the main application
		// starts up.
		shiftKeyOnStartup = ShiftKeyDetector.isShiftDown();
		if (shiftKeyOnStartup) {
			logger.info("shift key detected! Showing log window! ");
			org.jallavex.desktop.swt.manager.views.LogWindow.show();
		}


		// The flag is set as a static on Application before construction, so it is already in
		// place during startUp.
		Application.smoketest = smoketest;
		application = new Application(display);


		try {
			application.startUp();
		} catch (Throwable th) {
			logger.error(". Check log or stacktrace for details", th);
			startupError(th, "Unexpected application error");
		}
		// run blocks until the event loop ends. After that the Display is disposed, the lock file
		// removed, and the JVM exits with 0.
		application.run();
		display.dispose();
		Directories.removeLockFile();
		Runtime.getRuntime().exit(0);
		System.exit(0);


	}

	public static void main(String[] args) {
		AppLoader app = new AppLoader(args);

	}

	/**
	 * Deletes any earlier jallavex_new in the temp dir, so each --new run starts empty. Failing
	 * to create it throws.
	 */
	private static File newHome() throws IOException {
		var home = new File(System.getProperty("java.io.tmpdir"), "jallavex_new");
		if (home.exists()) FileUtils.deleteDirectory(home);

		if (!home.mkdirs()) throw new IOException("Unable to create home directory " + home.getAbsolutePath());

		// This flag is set only after the home directory exists, so a failed mkdirs leaves it
		// unchanged.
		Directories.ignoreEnvBase = true;
		logger.info("--new: home directory " + home.getAbsolutePath());
		return home;
	}

	private static void logToTempDir() {

		Directories.openLogFile();
	}

	/**
	 * The same fixed name goes into the startup log line and Display.setAppName.
	 */
	public static final String getAppName() {
		return "JallaVex";
	}


}
