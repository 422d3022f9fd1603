package org.jallavex.desktop.swt.gui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

public enum Reveal {
	instance;


	public static final Log log = LogFactory.getLog(GUI.class);
	/**
	 * Windows always starts with the external explorer.exe command below.
	 */
	static boolean canUseJavaReveal = !Platform.isWindows();


	public static String which(String executable) {
		try {
			SimpleProcess p = new SimpleProcess("which", executable);
			return p.getResults().getOutputString();
		} catch (Throwable e) {
			// NOTE: which returns > 0 if it's not found.  But in any case, we return unix style which
			// throws an error if nothing is found.
		}
		// An empty string means the executable was not found; callers skip on isEmpty.
		return "";
	}

	public enum SystemExplorers {
		xdg_open, nautilus, dolphin, thunar, pcmanfm, rox, dbus_send, dbus_call;

		public String cmd() {
			// Lookup name for which, e.g. xdg_open becomes "xdg-open" and dbus_call becomes
			// "dbus-call".
			return name().replace("_", "-");
		}

	}

	public static int dbusReveal(File file) {

		// A file URI of the absolute path, passed inside a one-element array for ShowFolders.
		String uri = file.toPath().toUri().toString();

		String dbus = "gdbus call --session --dest org.freedesktop.FileManager1 --object-path /org/freedesktop/FileManager1 --method org.freedesktop.FileManager1.ShowFolders ";
		dbus += "'[\"" + uri + "\"]'";

		try {
			SimpleProcess.Results results = SimpleProcess.run(dbus);
			return results.result;
		} catch (Throwable th) {
			log.warn("reveal: " + file, th);
			return -1;
		}

	}

	public static String which(SystemExplorers typ) {
		return which(typ.cmd());
	}

	public static List<String> getLinuxCommand(SystemExplorers typ, File file) {
		List<String> cmd = new ArrayList<>();

		switch (typ) {
			case xdg_open -> {
				// A plain file is shown by opening its parent directory, since xdg-open has no
				// select option here.
				if (!file.isDirectory()) {
					// Open the parent directory of a file.
					String dir = file.getParentFile().getAbsolutePath();
					cmd = List.of("xdg-open", dir);
				} else {
					cmd = List.of("xdg-open", file.getAbsolutePath());
				}
			}
			case nautilus -> {
				cmd = List.of("nautilus", "--select", file.getAbsolutePath());
				return cmd;
			}
			case dolphin -> {
				cmd = List.of("dolphin", "--select", file.getAbsolutePath());
			}
			case dbus_send -> {
				cmd = List.of("dbus-send", "--session", "--print-reply", "--dest=org.freedesktop.FileManager1", "--type=method_call", "/org/freedesktop/FileManager1", "org.freedesktop.FileManager1.ShowItems", "array:string:\"" + file.toURI() + "\" string:\"\"");
				return cmd;
			}
			case dbus_call -> {
				cmd = List.of("gdbus", "call", "--session", "--dest", "org.freedesktop.FileManager1", "--object-path", "/org/freedesktop/FileManager1", "--method", "org.freedesktop.FileManager1.ShowFolders", "'[\"" + file.toURI() + "\"]'");
				return cmd;
			}

		}
		return cmd;

	}

	// Reveal the file using one of these methods.
	public static int linuxReveal(SystemExplorers e, File file) throws Exception {
		List<String> cmd = getLinuxCommand(e, file);
		// -1 when this explorer has no command line built for it.
		if (cmd.isEmpty()) return -1;

		SimpleProcess.Results results = SimpleProcess.run(cmd);
		log.info(results.inspect());
		if (results.result == 0) return 0; // yeah!
		return results.result;
	}

	// Reveal file in linux - trying one method at a time.
	public static int linuxReveal(File file) {
		String out = "";
		// Tries explorers in enum declaration order, stopping at the first exit status of 0.
		// Entries with no command from getLinuxCommand are skipped.
		for (SystemExplorers e : SystemExplorers.values()) {
			String w = which(e);
			out += e.cmd() + " -> " + w + "\n";

			if (w.isEmpty()) continue; // executable doesn't  exist.

			List<String> cmd = getLinuxCommand(e, file);
			if (cmd.isEmpty()) continue;
			out += cmd + "\n";

			try {
				SimpleProcess.Results results = SimpleProcess.run(cmd);
				out += results.inspect();
				if (results.result == 0) return 0; // yeah!
			} catch (Exception ex) {
				out += "no bueno:" + ex;
			}
			out += "\n";

		}

		// alas.  log file contains summary.
		log.warn("Unable to reveal file after multiple attempts: \n" + out);
		return -1;
	}

	// Run every available linux reveal method and return a report of the results.
	public static String debugLinux(File file) {
		String out = "";
		for (SystemExplorers e : SystemExplorers.values()) {
			String w = which(e);
			out += e.cmd() + " -> " + w + "\n";

			if (w.isEmpty()) continue; // executable doesn't  exist.

			List<String> cmd = getLinuxCommand(e, file);
			if (cmd.isEmpty()) continue;
			out += cmd + "\n";

			try {
				SimpleProcess.Results results = SimpleProcess.run(cmd);
				out += results.inspect();
			} catch (Exception ex) {
				out += "Exception:" + ex;
			}
			out += "\n";

		}
		String desktopSession = System.getenv("DESKTOP_SESSION");
		// An unset variable is reported as empty rather than "null".
		if (desktopSession == null) desktopSession = "";

		out += "DESKTOP_SESSION:" + desktopSession + "\n";

		return out;
	}


	public static void reveal(String path) {
		reveal(new File(path));
	}

	// reveal a file in the system explorer.
	public static void reveal(File file) {
		// A null or missing file is only logged; no warning is shown.
		if (file == null || !file.exists()) {
			log.info("invalid reveal " + file);
			return;
		}

		if (SWTAsync.inDisplayThread()) {
			log.info("Running reveal in new thread:" + file.getAbsolutePath());
			// Runs the whole reveal again on a new thread so the Desktop call and the external
			// command never block the SWT display thread; the new call is off that thread and
			// passes this check.
			new Thread(() -> reveal(file)).start();
			return;
		}
		if (canUseJavaReveal) {
			if (!Version.isProd)
				log.info("Trying to use java desktop reveal: " + file.getAbsolutePath());
			try {

				Desktop desk = Desktop.getDesktop();
				if (desk != null) {
					desk.browseFileDirectory(file);
					return;
				}
			} catch (Throwable th) {
				// on some systems, it's an exception.
				log.info("using alt reveal, as desktop reveal unavailable.", th);
			}
			// Reached when getDesktop returned null or anything threw: Java reveal is then turned
			// off for every later call in this process, not just this one.
			canUseJavaReveal = false;
		}

		// alt reveal.

		ArrayList<String> cmdLine;
		String browseFileCmd = AudibleGUI.instance.getPrefs().browseFileCmd;

		switch (Platform.getPlatform()) {
			case mac, mac_aarch64 -> {
				ArrayList<String> cmd = new ArrayList<>();
				cmd.add("open");
				// Directories are opened directly; files are revealed and selected in Finder.
				if (!file.isDirectory()) {
					cmd.add("-R"); // -R, --reveal       Reveal and select the files in a Finder file viewer rather than opening
				}
				cmd.add(file.getAbsolutePath());
				cmdLine = cmd;
			}
			case win, win_aarch64 ->
					cmdLine = new ArrayList<>(List.of("explorer.exe", "/select,", file.getAbsolutePath()));
			case linux, linux_aarch64 -> {

				ArrayList<String> cmd = new ArrayList<>();

				if (browseFileCmd != null && !browseFileCmd.isEmpty()) {
					// replace %u %p %d %e in the user supplied command line:
					// %u       URI of the file
					// %p       Path of the file
					// %d       Directory of the file
					// %e       Directory of the file, as a URI

					String copy = browseFileCmd;
					boolean addPath = true;
					// Any placeholder means the user controls where the path goes, so it is not
					// appended. E.g. "nemo %d" for /home/a/b.m4b gives "nemo /home/a"; plain
					// "nemo" gives nemo followed by /home/a/b.m4b.
					if (copy.contains("%u") || copy.contains("%p") || copy.contains("%d") || copy.contains("%e")) {
						addPath = false;

						copy = copy.replace("%u", file.toPath().toUri().toString());
						copy = copy.replace("%p", file.getAbsolutePath());
						// A directory stands for itself; a file uses its parent for %d and %e.
						File dir = (file.isDirectory() ? file : file.getParentFile());
						copy = copy.replace("%d", dir.getAbsolutePath());
						copy = copy.replace("%e", (dir.toPath().toUri().toString()));
						log.info("replaced variables in browseFileCmd: " + copy);
					}

					// use user supplied command line.
					try {
						cmd = SimpleProcess.argsToList(copy);
					} catch (Exception e) {
						log.error("Invalid browseFileCmd: " + browseFileCmd, e);
						cmdLine = new ArrayList<>();
						// Leaves the switch with an empty command line, so the check after the
						// switch returns without running anything or warning the user.
						break;
					}
					if (addPath) {
						cmd.add(file.getAbsolutePath()); // add last if not supplied
					}

				} else {
					// Get system default app: just use xdg-open on the directory.
					File dir = (file.isDirectory() ? file : file.getParentFile());
					// xdg-open receives the directory as a file URI, not a plain path.
					String path = dir.toPath().toUri().toString();

					cmd.add("xdg-open");
					cmd.add(path);
					log.info("Revealing directory with linux with xdg-open " + path);
				}

				cmdLine = cmd;
			}
			default ->
					throw new IncompatibleClassChangeError();


		}

		if (cmdLine.isEmpty()) {
			return;
		}

		try {
			log.info("reveal cmd: " + cmdLine);
			SimpleProcess p = new SimpleProcess(cmdLine);
			p.setQuiet();
			SimpleProcess.Results results = p.getResults();
			if (results.result == 0) return;

			if (results.result == 1 && Platform.isWindows()) {
				// a result of 1 on windows is not treated as an error.
				return;
			}
			log.info("reveal file error: " + file.getAbsolutePath() + " " + results.inspect());
			// Thrown into the catch below so a nonzero exit and an exception share one logging and
			// warning path.
			throw new Exception("Unable to reveal file in system explorer.");
		} catch (Throwable e) {
			log.error(file.getAbsolutePath(), e);
			String msg = "Unable to browse the file in your system explorer.\n" + "You may need to set the browseFileCmd preference for the \n" + "command line used to view a file in the system browser.";

			msg += "The file to be shown was:\n" + file.getAbsolutePath();
			msg += "\nThe error was: " + e.getMessage();

			msg += "\nThe prefs file to edit is: " + Directories.prefsFile().getAbsolutePath();
			log.info(msg);

			// The user gets only a short warning; the full message, including the prefs file path,
			// goes to the log.
			MessageBoxFactory.showWarning(GUI.shell, "View File In System Explorer Error", "Unable to show file in system explorer.\n" + "See File: Log Window for more details");
		}

	}

	public static void openFileInUsersVBrowser(File f) throws Exception {
		// Check if the file is null
		if (f == null) {
			throw new IllegalArgumentException("File cannot be null.");
		}

		// Check if the Desktop API is supported
		if (!Desktop.isDesktopSupported()) {
			throw new UnsupportedOperationException("Desktop is not supported on this platform");
		}

		Desktop desktop = Desktop.getDesktop();

		// Check if the BROWSE action is supported
		if (!desktop.isSupported(Desktop.Action.BROWSE)) {
			throw new UnsupportedOperationException("Opening a file in a browser is not supported on this platform");
		}

		URI uri = f.toURI();
		desktop.browse(uri);
	}
}
