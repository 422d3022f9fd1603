/*
 * Builds one JSON diagnostics report for the desktop application and shows it to the user.
 * showDiagnostics calls getDiagnostics, which starts from the bug report and adds directories, GUI
 * and display state, selected Java system properties, environment values, preferences, queues,
 * library statistics, reports for selected books and thread deadlock information. The GUI section
 * is built by getGUI, which is handed to SWTAsync rather than called directly. The finished report
 * is written to the log and passed to the browser factory under the name "diagnostics".
 */
package org.jallavex.desktop.swt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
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
import org.jallavex.audible.bookstatus.LibraryStatsManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.Arch;
import org.jallavex.util.BugReport;
import org.jallavex.util.Deadlock;
import org.jallavex.util.EnvProps;
import org.jallavex.util.ManifestReader;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;

/**
 * Single-constant enum used as a singleton, reached through Diagnostics.instance.
 */
public enum Diagnostics {
    instance;

    private static final Log log = LogFactory.getLog(Diagnostics.class);

    /**
     * Lists only the directories that report themselves enabled, giving each one's kind, absolute
     * path and whether it exists on disk.
     */
    JSONArray getDirectories() {
        JSONArray arr = new JSONArray();
        for (Directories d : Directories.values()) {
            if (d.isEnabled()) {
                JSONObject j = new JSONObject();
                j.put("kind", d.name());
                j.put("path", d.getDir().getAbsolutePath());
                j.put("exists", d.getDir().exists());
                arr.put(j);
            }
        }
        return arr;
    }

    JSONObject getGUI() {
        JSONObject report = new JSONObject();
        report.put("swt_version", SWT.getVersion());
        report.put("swt_platform", SWT.getPlatform());
        report.put("theme", Theme.instance.inspect());
        report.put("browser", BrowserFactory.instance.inspect());

        // Display.getCurrent returns null on a thread with no SWT display, so the display block is
        // added only when this runs on such a thread.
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
        // Float division gives the main window's width-to-height ratio, for example 1200 by 800
        // gives 1.5.
        report.put("aspect", ((float) r.width) / (float) r.height);
        JSONObject table = BookTable.instance.debugTableWidths();

        report.put("table", table);

        report.put("layout", GridComposite.toJSON(AudibleGUI.instance.getShell()));

        return report;
    }

    JSONObject getDiagnostics(IProgressTask task) {
        JSONObject report = BugReport.getBugReport();
        // The "uid" entry from the bug report is dropped before the report is shown.
        report.remove("uid");
        report.put("directories", getDirectories());

        if (Audible.instance != null)
            report.put("bookFiles", Audible.instance.bookFiles.inspect());

        report.put("demo", AppLicense.instance.isDemo());

        if (Directories.getReadOnly())
            report.put("read_only", true);

        report.put("books.json", Directories.getBooksJSONFile().getAbsolutePath());
        // getGUI reads shell bounds and widget layout, so it is passed to SWTAsync as a method
        // reference instead of being called on the current thread.
        report.put("gui", SWTAsync.blockGetQuiet(this::getGUI));
        report.put("properties", getProperties());
        report.put("compile_date", ManifestReader.instance.getCompileDate());
        Gson gson = new GsonBuilder().create();
        // Gson turns the preferences object into a JSON string, and that string is parsed back so
        // "prefs" nests as an object rather than a quoted string.
        report.put("prefs", new JSONObject(gson.toJson(Directories.getPrefs())));

        JSONObject javaProperties = getJavaProperties();
        javaProperties.put("vm_args", getVMArguments());
        if (Audible.instance != null)
            report.put("queues", Audible.instance.queues.inspect());
        report.put("java", javaProperties);
        report.put("library_stats", LibraryStatsManager.instance.toJSON());
        report.put("selected_books", getSelectedBooks(task));
        report.put("deadlocks", Deadlock.inspectThreads());

        return report;
    }

    /**
     * The size check runs after each append. Once six reports are in the array, 6 > 5 holds and
     * the loop stops. A smaller selection is reported in full, and an empty selection gives an
     * empty array.
     */
    private JSONArray getSelectedBooks(IProgressTask task) {
        JSONArray arr = new JSONArray();
        List<Book> books = AudibleGUI.instance.getSelected();
        int max = 5;

        for (Book b : books) {
            JSONObject j = BookReport.instance.bookReport(b, true, task);
            arr.put(j);   // TODO: add download and convert queue info for this book.
            if (arr.length() > max)
                break;
        }
        return arr;
    }

    /**
     * Records the JVM input arguments from the runtime MXBean as an array of strings.
     */
    private JSONArray getVMArguments() {
        JSONArray arr = new JSONArray();
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        arr.putAll(runtimeMxBean.getInputArguments());
        return arr;
    }

    /**
     * org.json drops a key whose value is put as null. Substituting the text "null" keeps an unset
     * property visible in the report.
     */
    String propStr(String p) {
        String v = System.getProperty(p);
        if (v == null)
            v = "null";
        return v;
    }

    private JSONObject getJavaProperties() {
        JSONObject report = new JSONObject();
        Properties props = System.getProperties();

        for (Map.Entry<Object, Object> e : props.entrySet()) {
            // In production builds only keys containing "java" in any letter case are kept. For
            // example, "java.vendor" is included and "user.home" is skipped.
            if (Version.isProd) {
                if (!e.getKey().toString().toLowerCase().contains("java"))
                    continue;
            }
            report.put(e.getKey().toString(), e.getValue());
        }

        return report;
    }

    private JSONObject getProperties() {
        JSONObject report = new JSONObject();
        report.put("java.version", propStr("java.version"));
        report.put("file.encoding", propStr("file.encoding"));
        report.put("sun.jnu.encoding", propStr("sun.jnu.encoding"));
        report.put("SWT_GTK3", propStr("SWT_GTK3"));
        report.put("oa_packaging", propStr("oa_packaging"));
        report.put("oa_external", propStr("oa_external"));

        // Each key that EnvProps lists is copied into the report with its value.
        for (String k : EnvProps.keys()) {
            report.put(k, EnvProps.get(k));
        }

        report.put("os", BugReport.getOS());

        if (!Platform.isWindows()) {
            // Runs the external locale command. Any Throwable is stored as text under "locale", so
            // a missing command does not abort the report.
            try {
                report.put("locale", SimpleProcess.run("locale").getOutputString());
            } catch (Throwable th) {
                report.put("locale", th.toString());
            }
        }

        if (Platform.isMac()) {
            report.put("mac_arch", Arch.instance.getDiagnostics());
        }

        return report;
    }

    public void showDiagnostics() {
        // NullProgressTask is used because no progress UI is shown while the book reports are
        // built.
        IProgressTask task = new NullProgressTask();

        JSONObject d = getDiagnostics(task);
        // toString(1) pretty-prints with a one-space indent before the text is logged and handed
        // to the browser.
        String s = d.toString(1);
        log.info(s);
        BrowserFactory.instance.reportToBrowser(s, "diagnostics");
    }

}
