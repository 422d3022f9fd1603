/*
 * Builds a diagnostic bug report and uploads it to the server. sendReport writes several text and
 * JSON files into the temp directory and gathers matching files from the temp, meta and base
 * directories. It zips them into bugreport.zip, posts the zip and deletes the zip and report.json
 * afterwards. sendReportAuto runs the same upload only when a series of version and server checks
 * pass, and shows an error dialog either way. The static counters count and autoCount are shared
 * by all instances and limit uploads for the life of the process. sendBetaMetric posts a JSON
 * event instead and stops sending for good after its first failure.
 */
package org.jallavex.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.login.Login;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.VersionCheck;

public class BugReport {

    /**
     * Built per instance from the server base, a fixed version string, the platform name and the
     * mode, so every upload from this object goes to the same endpoint.
     */
    String url = Version.serverBase + "/api/send_bugreport?version=4.1.1&platform=" + Platform.getPlatform().name() + "&mode=" + Version.mode.name();

    /**
     * Counts uploads that got a server reply; sendReport refuses once this reaches max, so at most
     * three reports are sent per process.
     */
    static int count = 0;
    static int max = 3;
    /**
     * Passed as the email field, which marks automatic reports in the uploaded JSON.
     */
    static String AUTO = "automatic";
    /**
     * Counts attempts, not successes: _sendReportAuto raises it before sending, so even a failed
     * automatic report blocks any later one.
     */
    static int autoCount = 0;
    private static final Log log = LogFactory.getLog(BugReport.class);

    /**
     * Starts on only for beta builds, and sendBetaMetric turns it off on the first failure.
     */
    static boolean sendMetrics = Version.isBeta;

    /**
     * Writes each existing regular file as a flat entry named by its bare file name; directories
     * and missing paths are skipped without error. Closing zipOut at the end also closes the given
     * stream.
     */
    public void zip(Collection<String> srcFiles, OutputStream out) throws IOException {
        HashSet<String> names = new HashSet<>();

        ZipOutputStream zipOut = new ZipOutputStream(out);
        for (String srcFile : srcFiles) {
            File fileToZip = new File(srcFile);
            if (fileToZip.isDirectory() || !fileToZip.exists()) {
                continue;
            }
            FileInputStream fis = new FileInputStream(fileToZip);
            try {
                String name = fileToZip.getName();
                // Name clashes get a suffix from the current set size; for example, a second
                // "log.txt" arriving when three names are already taken becomes "log.txt_dup.3".
                if (names.contains(name))
                    name = name + "_dup." + names.size();
                names.add(name);

                ZipEntry zipEntry = new ZipEntry(name);
                zipOut.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                // Copies in 1 KB chunks until read returns -1 at end of file.
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
            } finally {
                // The input file is closed even if writing the entry throws.
                fis.close();
            }
        }
        zipOut.close();
    }


    /**
     * Logs the full text and tries an automatic upload. It shows an error dialog in both cases,
     * with wording that depends on whether the upload returned a result. It returns the server
     * reply or null.
     */
    public static JSONObject sendReportAuto(String whatHappened, String bug_id) {
        log.error("sendReportAuto: " + bug_id + "\n" + whatHappened);

        // Only the dialog is cut short; for example, a 2000-character message shows its first 500
        // characters, while the log and the upload keep the full text.
        String truncated = whatHappened.substring(0, Math.min(whatHappened.length(), 500));
        JSONObject j = _sendReportAuto(whatHappened, bug_id);
        if (j != null) {
            MessageBoxFactory.showError(null, "Runtime problem detected " + bug_id, "An unexpected bug has been detected!\nThis has been logged and reported anonymously. We will work on a fix. Feel free to contact us if you want an update or have more information.\n\n" + truncated);
        } else {
            // could happen if auto-report is disabled, etc.
            MessageBoxFactory.showError(null, "Runtime problem detected" + bug_id, "An unexpected bug has been detected!\nWe may need more information from you to help debug this. Check the File > Console for more details. \nFeel free to contact us if want us to assist.\n\n" + truncated);
        }
        return j;
    }


    /**
     * Returns null unless every gate passes. The version must be current, the mode must be prod or
     * beta, and the server's version JSON must contain both "report_any" and a key equal to
     * bug_id. The build must not be a dev build, and no automatic attempt may have happened yet.
     * Any exception from sendReport is logged and turned into null.
     */
    private static JSONObject _sendReportAuto(String whatHappened, String bug_id) {

        if (!VersionCheck.instance.isCurrent())
            return null;

        if (Version.mode != Version.Mode.prod && Version.mode != Version.Mode.beta)
            return null;

        if (!VersionCheck.instance.version.has("report_any"))
            return null;

        if (!VersionCheck.instance.version.has(bug_id))
            return null;

        if (Version.isDev) return null;

        if (autoCount > 0) return null;
        // Incremented before sending, so a second bug arriving during or after this upload returns
        // null at once.
        autoCount++;

        try {
            BugReport b = new BugReport();
            JSONObject res = b.sendReport(whatHappened, AUTO, 0);
            return res;
        } catch (Throwable th) {
            log.error("error sending auto bug report", th);
        }
        return null;
    }


    /**
     * Base JSON shared by bug reports and beta metrics: date, region, fixed version, platform, an
     * optional beta message, memory info and the user's uid.
     */
    public static JSONObject getBugReport() {
        JSONObject report = new JSONObject();
        report.put("date", new Date().toString());
        report.put("region", APIManager.instance.getRegion(null).name());
        report.put("version", "4.1.1");
        report.put("platform", Platform.getPlatform().toString());
        if (Version.isBeta) {
            report.put("beta", APIManager.instance.getBetaMessage());
        }
        report.put("memory", MemInfo.instance().getMemory());
        report.put("uid", AudibleGUI.instance.prefs.uid);

        return report;
    }

    /**
     * Runs a platform-specific command and returns its output with CRLF turned into LF. Windows
     * has no command, so it gets "", like an unknown platform. Any exception is returned as text
     * rather than thrown, so it ends up in os.txt.
     */
    public static String getOS() {
        try {
            String[] linux = new String[]{"cat", "/etc/os-release"};
            String[] win = null;
            String[] mac = new String[]{"sw_vers"};

            String cmd[] = null;

            if (Platform.isLinux())
                cmd = linux;
            else if (Platform.isMac())
                cmd = mac;
            else if (Platform.isWindows())
                cmd = win;

            if (cmd == null)
                return "";
            SimpleProcess sp = new SimpleProcess(cmd);
            return sp.getResults().getOutputString().replace("\r\n", "\n");
        } catch (Exception e) {
            return e.toString();
        }

    }

    /**
     * Adds the absolute paths of non-directory files directly in dir (not in subdirectories) whose
     * names end in one of the listed suffixes. The HashSet removes the same path found twice.
     */
    void collectFilePathsToSend(File dir, HashSet<String> paths) {

        new ArrayList<String>();

        for (File f : dir.listFiles()) {
            String[] fileTypes = new String[]{".txt", ".json", ".html", "main.png"};
            for (String e : fileTypes) {
                if (!f.isDirectory() && f.getName().endsWith(e)) {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
    }

    // this should become an in-memory zip file so we don't have to worry about temp files.
    public JSONObject sendReport(String whatHappened, String email, int num) throws Exception {
        // The limit applies only to uploads that got a reply; failed posts and "nosend" runs do
        // not raise count.
        if (count >= max) {
            throw new Exception("Bug reporter full.");
        }


        // Failures writing api.json or charset_info.txt are only logged, so the report still goes
        // out without them.
        try {
            File apiFile = Directories.TMP.getFile("api.json");
            FileUtils.writeStringToFile(apiFile, APIManager.instance.inspect().toString(1), StandardCharsets.UTF_8);

            addExtras();
        } catch (Throwable th) {
            log.warn(th);
        }

        HashSet<String> fileSetToZip = new HashSet<String>();
        // Directory scanning happens before report.json, os.txt and login.txt are written in this
        // call, so those files are added to the set explicitly further down.
        collectFilePathsToSend(Directories.TMP.getDir(), fileSetToZip);
        collectFilePathsToSend(Directories.META.getDir(), fileSetToZip);
        collectFilePathsToSend(Directories.BASE.getDir(), fileSetToZip);

        File jsonFile = new File(Directories.getTmpDir(), "report.json");

        JSONObject report = getBugReport();
        // num, the text and the email are added on top of the shared base fields.
        report.put("issue", num);
        report.put("what", whatHappened);
        report.put("email", email);
        report.put("uid", AudibleGUI.instance.prefs.uid);
        FileUtils.write(new File(Directories.getTmpDir(), "os.txt"), getOS(), StandardCharsets.UTF_8, false);

        FileUtils.write(jsonFile, report.toString(1), StandardCharsets.UTF_8, false);


        // login.txt is written only when the login debug buffer has content.
        if (Login.debugBuffer != null && Login.debugBuffer.length() > 0) {
            FileUtils.write(new File(Directories.getTmpDir(), "login.txt"), Login.debugBuffer.toString(), StandardCharsets.UTF_8, false);
        }

        fileSetToZip.add(jsonFile.getAbsolutePath());

        try {
            // failing to write this log should not break bugreport()
            Console.instance.writeErrorHistory(new File(Directories.getTmpDir(), "errors.txt"));
        } catch (Throwable th) {
            log.error("unable to write error history", th);
        }

        fileSetToZip.add(new File(Directories.getTmpDir(), "os.txt").getAbsolutePath());
        // Added even when no login.txt was written in this call; zip() skips paths that do not
        // exist.
        fileSetToZip.add(new File(Directories.getTmpDir(), "login.txt").getAbsolutePath());
        fileSetToZip.add(new File(Directories.getTmpDir(), "errors.txt").getAbsolutePath());

        File tmp = new File(Directories.getTmpDir(), "bugreport.zip");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            zip(fileSetToZip, fos);
        }


        log.info("Sending bug report: " + report.toString(1) + "\nLength:" + tmp.length() + " to " + url);

        // Returns an empty object before posting, so nothing is sent and count is unchanged.
        if (whatHappened.contains("nosend")) {
            return new JSONObject(); // skip for testing
        }
        try {
            JSONObject o = HTTPUtil.postFile(url, tmp, ContentType.DEFAULT_BINARY);

            log.info("Bug report received: " + o.toString(1));

            // A missing "success" counts as true. Only success=false together with a "msg" throws;
            // success=false without "msg" is still counted and returned.
            if (!o.optBoolean("success", true)) {
                if (o.has("msg")) {
                    String msg = o.getString("msg");
                    throw new Exception(msg);
                }
            }
            count++;
            return o;

        } finally {
            // Runs whether the post succeeded or threw; only the zip and report.json are removed,
            // and the other temp files stay.
            tmp.delete();
            jsonFile.delete();
        }
    }

    /**
     * Wraps a one-byte stream in a reader with the platform default charset and returns the name
     * the reader reports for that charset.
     */
    public static String getEncoding() {
        byte bytes[] = {0x44};
        InputStream inputStream = new ByteArrayInputStream(bytes);
        InputStreamReader reader = new InputStreamReader(inputStream);
        String encoding = reader.getEncoding();
        return encoding;
    }

    /**
     * Collects locale, default charset and the JVM encoding properties as lines for
     * charset_info.txt.
     */
    public static String getCharSetInfo() {

        String out = "";
        out += "Default Locale:   " + Locale.getDefault() + "\n";
        out += "Default Charset:  " + Charset.defaultCharset() + "\n";
        out += "file.encoding;    " + System.getProperty("file.encoding") + "\n";
        out += "sun.jnu.encoding: " + System.getProperty("sun.jnu.encoding") + "\n";
        out += "Default Encoding: " + getEncoding() + "\n";
        return out;
    }

    private void addExtras() throws Exception {
        FileUtils.writeStringToFile(Directories.TMP.getFile("charset_info.txt"), getCharSetInfo(), StandardCharsets.UTF_8);
    }


    /**
     * Concatenates the text between each <message> and the next </message>, one per line. For
     * example, "<message>a</message><message>b</message>" gives "a\nb\n". An unclosed final tag
     * ends the scan.
     */
    public static String parseLog(File log) throws IOException {
        String logText = FileUtils.readFileToString(log, "utf8");
        String start = "<message>";
        String end = "</message>";
        String out = "";
        int pos = 0;


        while (true) {
            int es = logText.indexOf(start, pos);
            if (es == -1) break;
            int ee = logText.indexOf(end, es);
            if (ee == -1) break;


            String msg = logText.substring(es + start.length(), ee);
            out += (msg + "\n");

            // The next search starts at the closing tag, so each message is read once.
            pos = ee;
        }

        // A single pass: "\n\n" becomes "\n", but "\n\n\n" only shrinks to "\n\n".
        out = out.replace("\n\n", "\n");
        return out;
    }

    /**
     * Does nothing and returns null unless metrics are on. It posts the base report with the
     * event, optional data and an optional exception message and stack trace. Any failure,
     * including a server error message, turns metrics off for the rest of the process and returns
     * null.
     */
    public static JSONObject sendBetaMetric(String event, Object data, Throwable e) {
        if (sendMetrics) {
            JSONObject report = getBugReport();
            report.put("uid", AudibleGUI.instance.prefs.uid);
            report.put("event", event);
            if (data != null) {
                report.put("data", data);
            }
            if (e != null) {
                JSONObject exception = new JSONObject();
                exception.put("message", e.getMessage());
                exception.put("stacktrace", ExceptionUtils.getStackTrace(e));
                report.put("exception", exception);
            }

            String url = Version.serverBase + "/api/beta_metric?version=4.1.1";

            try {
                JSONObject o = HTTPUtil.postJSON(url, report);

                log.info("Bug report received: " + o.toString(1));

                if (!o.optBoolean("success", true)) {
                    if (o.has("msg")) {
                        String msg = o.getString("msg");
                        throw new Exception(msg);
                    }
                }
                return o;
            } catch (Throwable th) {
                sendMetrics = false;
            }
        }
        return null;
    }

}
