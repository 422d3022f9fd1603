/*
 * Builds a diagnostic JSON report of the running application for support. getDiagnostics starts
 * from the bug report and adds the selected book's status and per-queue verdicts, directories, GUI
 * and display details, prefs, properties, queues, thread deadlocks, command and exception history,
 * and the ffmpeg version. getGUI touches SWT widgets, so getDiagnostics runs it through SWTAsync.
 * getBookActions and getSplitCheck explain why each action would accept or refuse the book.
 * showDiagnostics logs the finished report and opens it in a browser, falling back to the summary
 * panel.
 */
package org.jallavex.desktop.swt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.BookReport;
import org.jallavex.Directories;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.convert.FFMPEG;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.desktop.swt.manager.views.SummaryPanel;
import org.jallavex.download.DownloadActivity;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.Arch;
import org.jallavex.util.BugReport;
import org.jallavex.util.Deadlock;
import org.jallavex.util.EnvProps;
import org.jallavex.util.ExceptionHistory;
import org.jallavex.util.ManifestReader;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.queues.ThreadedQueue;

public enum Diagnostics {
	instance;
	
	static private final Log log = LogFactory.getLog(Diagnostics.class);
	
	JSONArray getDirectories() {
		return Directories.inspect();
	}
	
	JSONObject getGUI() {
		JSONObject report = new JSONObject();
		report.put("swt_version", SWT.getVersion());
		report.put("swt_platform", SWT.getPlatform());
		report.put("theme", Theme.instance.inspect());
		report.put("browser", BrowserFactory.instance.inspect());
		
		// Display.getCurrent is null off the SWT UI thread, so the display block is then left out
		// of the report.
		Display d = Display.getCurrent();
		if (d != null) {
			JSONObject display = new JSONObject();
			display.put("dpi", d.getDPI().toString());
			display.put("bounds", d.getBounds().toString());
			display.put("highContrast", d.getHighContrast());
			report.put("display", display);
		}
		
		Rectangle r = AudibleGUI.instance.getShell().getBounds();
		report.put("main_window", r);
		report.put("main_window_check", MainWindow.instance.checkLayout());
		// Float division keeps the fraction, e.g. a 1600x900 window gives 1.7777778 instead of
		// integer 1.
		report.put("aspect", (float) r.width / (float) r.height);
		

		JSONObject table = BookTable.instance.debugTableWidths();
		report.put("table", table);
		
		// Timing stats are added only when there is something to show.
		String ts = SWTAsync.inspectTimeStats();
		if (!ts.isEmpty())
			report.put("time_stats", ts);
		
		return report;
	}
	
	/**
	 * Gives path plus size or a directory tag, e.g. "/data/books.json length 1234 modified
	 * <date>". A lastModified of 0 (missing file or I/O error) prints "0" instead of the 1970
	 * epoch date.
	 */
	public static String fileInfo(File f) {
		if (f == null)
			return "null";
		
		String out = f.getAbsolutePath();
		
		if (f.isDirectory())
			out += " [directory]";
		else
			out += " length " + f.length();
		
		long modified = f.lastModified();
		out += " modified " + (modified != 0 ? new Date(modified).toString() : "0");
		return out;
	}
	
	public JSONObject getDiagnostics(IProgressTask task) {
		JSONObject report = BugReport.getBugReport();
		Book b = AudibleGUI.instance.firstSelected();
		// The bug report's uid is removed before the report is logged and shown.
		report.remove("uid");
		
		// The "selected" section exists only when a book is selected in the GUI.
		if (b != null) {
			JSONObject j = new JSONObject();
			
			j.put("book", b.toJSON());
			
			report.put("first_selected_book", b.toJSON());
			
			BookStatus status = Audible.instance.getBookStatus(b);
			if (status != null)
				j.put("status", status.toString());
			
			// The caller's progress task is passed through, so a long book report can report
			// progress.
			j.put("report", BookReport.instance.bookReport(b, true, task));
			j.put("actions", getBookActions(b));
			report.put("selected", j);
		}
		
		report.put("directories", getDirectories());
		
		if (Audible.instance != null)
			report.put("bookFiles", Audible.instance.bookFiles.inspect());
		
		report.put("demo", AppLicense.instance.isDemo());
		
		if (Directories.getReadOnly())
			report.put("read_only", true);
		
		report.put("books.json", fileInfo(Directories.getBooksJSONFile()));
		// getGUI reads the shell, table and Display, which SWT allows only on the UI thread, so it
		// is run there and this thread takes the result.
		report.put("gui", SWTAsync.blockGetQuiet(() -> getGUI()));
		report.put("properties", getProperties());
		report.put("compile_date", ManifestReader.instance.getCompileDate());
		
		Gson gson = new GsonBuilder().create();
		// Prefs go through Gson and back into a JSONObject so they nest as an object instead of an
		// escaped string.
		report.put("prefs", new JSONObject(gson.toJson(AudibleGUI.instance.getPrefs())));
		report.put("prefs.json", fileInfo(Directories.prefsFile()));
		
		JSONObject java = getJavaProperties();
		java.put("vm_args", getVMArguments());
		if (Audible.instance != null)
			report.put("queues", Audible.instance.queues.inspect(b));
		report.put("java", java);
		report.put("library_status", LibraryStatusManager.instance.toJSON(true));
		report.put("connection_state", AudibleConnectionState.instance.toJSON());
		report.put("deadlocks", Deadlock.inspectThreads());
		report.put("commands", CommandCenter.instance.history.getAll());
		report.put("exceptions", ExceptionHistory.instance.exceptionsToArray());
		report.put("download_activity", DownloadActivity.instance.toJSON());
		

		String ffmpeg;
		// Throwable is caught so a missing or broken ffmpeg binary leaves an "Error!" entry
		// instead of losing the whole report.
		try {
			ffmpeg = FFMPEG.getVersion();
		} catch (Throwable th) {
			log.error("Error getting ffmpeg version: " + FFMPEG.getExecutable(), th);
			ffmpeg = "Error! " + th;
		}
		report.put("ffmpeg", ffmpeg);
		return report;
	}
	
	/**
	 * Maps each queue name to "ok" when canAdd returns an empty reason, else to that reason. Each
	 * queue and the split check is guarded on its own so one failure does not hide the others.
	 */
	JSONObject getBookActions(Book b) {
		JSONObject out = new JSONObject();
		AudibleQueues q = AudibleQueues.instance;
		// Without queues the result holds only the error key.
		if (q == null) {
			out.put("error", "no queues");
			return out;
		}
		ThreadedQueue<Book>[] queues = new ThreadedQueue[]{
				q.downloadQueue, q.downloadPDFQueue, q.convertQueue, q.imageQueue, q.transcribeQueue
		};
		
		for (ThreadedQueue<Book> tq : queues) {
			try {
				String why = tq.canAdd(b);
				out.put(tq.getName(), why.isEmpty() ? "ok" : why);
			} catch (Throwable th) {
				out.put(tq.getName(), "error: " + th);
			}
		}
		
		try {
			out.put("split", getSplitCheck(b));
		} catch (Throwable th) {
			out.put("split", "error: " + th);
		}
		
		return out;
	}
	
	/**
	 * Repeats the split preconditions in a fixed order and reports the first failing one as
	 * can_split. The order is demo, nothing converted, already split, podcast, no audio file,
	 * split directory, then ffprobe chapters.
	 */
	JSONObject getSplitCheck(Book b) {
		JSONObject out = new JSONObject();
		Audible audible = Audible.instance;
		LibraryRecord r = LibraryManager.instance.getLibrary();
		
		out.put("mode", r.getMode());
		
		out.put("demo", AppLicense.instance.isDemo());
		out.put("menu_enabled", audible.hasAnyConverted(b));
		
		String why = "";
		File audioFile = audible.getConvertDestination(b);
		
		// When the convert destination is missing, falls back to the first format in
		// allowedFormats order that the book has a file for.
		if (audioFile == null || !audioFile.exists()) {
			for (FileType d : FileTypeUtils.allowedFormats) {
				if (audible.hasFile(b, d)) {
					audioFile = audible.getMediaFile(d, b);
					break;
				}
			}
		}
		
		out.put("audio_file", fileInfo(audioFile));
		
		if (AppLicense.instance.isDemo())
			why = "demo version";
		else if (!audible.hasAnyConverted(b))
			why = "no converted file (menu disabled)";
		else if (b.getDirectoryType() != null)
			why = "already split: " + b.getDirectoryType();
		else if (b.isPodcast())
			why = "podcast episode";
		else if (audioFile == null || !audioFile.exists())
			why = "no converted audio file found";
		
		// The split directory is looked up only if no reason was found yet, and an exception's
		// message becomes the reason.
		if (why.isEmpty()) {
			try {
				out.put("split_dir", fileInfo(audible.bookFiles.getSplitDirectory(b)));
			} catch (Exception e) {
				why = "no split directory: " + e.getMessage();
			}
		}
		
		// Reached only when every earlier check passed, so audioFile is non-null and exists here.
		if (why.isEmpty()) {
			try {
				JSONObject probe = FFProbe.probe(audioFile.getAbsolutePath());
				out.put("duration_ms", FFProbe.getDuration(probe));
				// -1 marks a probe result with no "chapters" key, as opposed to 0 listed chapters.
				int chapters = probe.has("chapters") ? probe.getJSONArray("chapters").length() : -1;
				out.put("file_chapters", chapters);
				
				// Example: 1 chapter with split_by_chapter on and split_by_time off gives "file
				// has 1 chapter(s); 2 are required". With split_by_time on, the same file passes.
				if (chapters < 0)
					why = "file has no chapter information";
				else if (chapters < 2 && r.split_by_chapter && !r.split_by_time)
					why = "file has " + chapters + " chapter(s); 2 are required";
			} catch (Exception e) {
				why = "unable to probe file: " + e;
			}
		}
		
		out.put("can_split", why.isEmpty() ? "ok" : why);
		return out;
	}
	
	private JSONArray getVMArguments() {
		JSONArray arr = new JSONArray();
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		
		// These are the JVM's own launch options (such as -Xmx), not the application's main
		// arguments.
		arr.putAll(runtimeMxBean.getInputArguments());
		return arr;
	}
	
	private JSONObject getJavaProperties() {
		JSONObject report = new JSONObject();
		Properties props = System.getProperties();
		
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			// In production only keys containing "java" in any case are kept, e.g. java.version
			// stays and user.home is dropped.
			if (Version.isProd) {
				if (!e.getKey().toString().toLowerCase().contains("java"))
					continue;
			}
			
			report.put(e.getKey().toString(), e.getValue());
		}
		return report;
	}
	
	/**
	 * Returns four groups: "e" for selected settings, "properties" and "env" for oa-prefixed
	 * entries, and "arch".
	 */
	public JSONObject getProperties() {
		JSONObject all = new JSONObject();
		JSONObject props = new JSONObject();
		JSONObject envs = new JSONObject();
		JSONObject envprops = new JSONObject();
		
		// Each fixed name is looked up through EnvProps and stored even when it has no value.
		String[] deets = new String[]{"java.version", "file.encoding", "sun.jnu.encoding", "SWT_GTK3", "oa_external", "LANG"};
		for (String s : deets) {
			envprops.put(s, EnvProps.get(s));
		}
		
		for (Object k : System.getProperties().keySet()) {
			String key = k.toString();
			
			// Keys starting with "oa" in any case are included, empty values are skipped, and any
			// key containing "password" has its value replaced by "****".
			if (key.toLowerCase().startsWith("oa")) {
				String v = System.getProperty(key);
				// password values are masked, the report is logged
				if (v != null && !v.isEmpty())
					props.put(key, key.toLowerCase().contains("password") ? "****" : v);
			}
		}
		
		// Environment variables get the same prefix filter and password masking as the properties
		// above.
		for (Object k : System.getenv().keySet()) {
			String key = k.toString();
			if (key.toLowerCase().startsWith("oa")) {
				String v = System.getenv(key);
				if (v != null && !v.isEmpty())
					envs.put(key, key.toLowerCase().contains("password") ? "****" : v);
			}
		}
		
		envprops.put("oa_packaging", PlatformPackaging.get().name());
		envprops.put("os", BugReport.getOS());
		
		// The locale command runs only off Windows, and any failure is recorded as the exception
		// text instead of aborting.
		if (!Platform.isWindows()) {
			try {
				String loc = SimpleProcess.run("locale").getOutputString();
				envprops.put("locale", loc);
			} catch (Throwable th) {
				envprops.put("locale", th.toString());
			}
		}
		envprops.put("os.name", System.getProperty("os.name"));
		envprops.put("os.version", System.getProperty("os.version"));
		envprops.put("os.arch", System.getProperty("os.arch"));
		envprops.put("default_locale", Locale.getDefault());
		
		
		all.put("e", envprops);
		all.put("properties", props);
		all.put("env", envs);
		all.put("arch", Arch.instance.getDiagnostics());
		return all;
	}
	
	public void showDiagnostics() {
		// A NullProgressTask is passed, so the book report runs without showing progress.
		JSONObject d = getDiagnostics(new NullProgressTask());
		String s = d.toString(1);
		
		log.info(s);
		
		try {
			// If the browser cannot open, the warning is put before the report in the summary
			// panel, when one exists. The log already holds the full report.
			BrowserFactory.instance.reportToBrowser(s, "diagnostics");
		} catch (Exception e) {
			s = "Warning, unable to open browser: " + e + "\n" + s;
			
			if (SummaryPanel.instance != null)
				SummaryPanel.instance.setText(s);
		}
		
	}
}
