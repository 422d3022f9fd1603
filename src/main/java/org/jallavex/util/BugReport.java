/*
 * Builds diagnostic bug reports and uploads them to the server. sendReport writes a JSON summary,
 * OS text, charset info, login debug text and error history into the temporary directory. It then
 * gathers matching files from the tmp, base and meta directories, zips them with zip and posts the
 * archive. sendReportAuto handles automatically detected problems: it checks version info and
 * build mode, attempts at most one automatic report per run and shows an error dialog either way.
 * The static count and max fields are shared by all instances and cap how many reports are
 * accepted. sendBetaMetric posts JSON events in beta builds.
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
     * Built when the instance is constructed, from the server base, the platform enum name and the
     * mode name; sendReport posts the zip here.
     */
    String url = Version.serverBase + "/api/send_bugreport?version=5.3&platform=" + Platform.getPlatform().name() + "&mode=" + Version.mode.name();
    /**
     * Counts only reports the server accepted; once it reaches max (3), sendReport throws before
     * writing anything.
     */
    static int count = 0;
    static int max = 3;

    /**
     * Passed in the email field so the server can tell automatic reports from user-submitted ones.
     */
    static String AUTO = "automatic";
    /**
     * Raised before the first automatic send is tried, so a failed attempt also blocks all later
     * automatic reports in this process.
     */
    static int autoCount = 0;

    private static final Log log = LogFactory.getLog(BugReport.class);

    /**
     * True only in beta builds; sendBetaMetric sets it false after its first failed post.
     */
    static boolean sendMetrics = Version.isBeta;

    /**
     * Entry names carry a folder prefix from the file's parent directory: tmp/, base/ or meta/.
     * report.json and log.txt from tmp go at the archive root, and files from any other directory
     * use their bare name. Directories and missing files are skipped. Closing zipOut at the end
     * also closes out.
     */
    public void zip(Collection<String> srcFiles, OutputStream out) throws IOException {
        HashSet<String> names = new HashSet<>();

        File tmp = Directories.TMP.getDir();
        File base = Directories.BASE.getDir();
        File meta = Directories.META.getDir();
        final ZipOutputStream zipOut = new ZipOutputStream(out);

        for (String srcFile : srcFiles) {
            File fileToZip = new File(srcFile);
            // Parents are matched with File.equals, which compares path strings, so the same
            // directory reached through a different path form gets no prefix.
            File parentDir = fileToZip.getParentFile();
            String parent = "";
            if (parentDir.equals(tmp)) {
                parent = "tmp";
                if (fileToZip.getName().equals("report.json")) parent = "";
                if (fileToZip.getName().equals("log.txt")) parent = "";
            } else if (parentDir.equals(base)) {
                parent = "base";
            } else if (parentDir.equals(meta)) {
                parent = "meta";
            } else {
                System.currentTimeMillis();
            }

            if (fileToZip.isDirectory() || !fileToZip.exists()) {
                continue;
            }

            final FileInputStream fis = new FileInputStream(fileToZip);
            try {

                String name = fileToZip.getName();
                if (!parent.isEmpty()) {
                    name = parent + "/" + name;
                }
                // Two files with the same entry name can only occur when they come from unprefixed
                // directories; for example, if names holds 3 entries and "a.txt" is already used,
                // the next one becomes "a.txt_dup.3".
                if (names.contains(name)) name = name + "_dup." + names.size();
                names.add(name);

                ZipEntry zipEntry = new ZipEntry(name);
                zipOut.putNextEntry(zipEntry);

                final byte[] bytes = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop; a 0-byte read writes
                // nothing and loops again.
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
            } finally {
                fis.close();
            }
        }
        zipOut.close();
    }


    /**
     * The full text is logged, but the dialog shows only the first 500 characters; a
     * 1200-character message shows characters 0 to 499. The dialog wording depends on whether a
     * server reply came back.
     */
    public static JSONObject sendReportAuto(String whatHappened, String bug_id) {
        log.error("sendReportAuto: " + bug_id + "\n" + whatHappened);
        String truncated = whatHappened.substring(0, Math.min(whatHappened.length(), 500));

        JSONObject j = _sendReportAuto(whatHappened, bug_id);
        if (j != null)
            MessageBoxFactory.showError(null, "Runtime problem detected " + bug_id,
                    "An unexpected bug has been detected!\nThis has been logged and reported anonymously. We will work on a fix. Feel free to contact us if you want an update or have more information.\n\n" + truncated);
        else
            MessageBoxFactory.showError(null, "Runtime problem detected" + bug_id,
                    "An unexpected bug has been detected!\nWe may need more information from you to help debug this. Check the File > Log Window for more details. \nFeel free to contact us if want us to assist.\n\n" + truncated);
        return j;
    }

    /**
     * Any failed gate returns null, so the caller shows the "we may need more information" dialog.
     * The gates run in this order: up-to-date version, prod or beta mode, a "report_any" key, a
     * key for this bug id, not a dev build, and no earlier automatic attempt.
     */
    private static JSONObject _sendReportAuto(String whatHappened, String bug_id) {
        if (!VersionCheck.instance.isCurrent()) return null;

        if (Version.mode != Version.Mode.prod && Version.mode != Version.Mode.beta) {
            return null;
        }

        if (!VersionCheck.instance.version.has("report_any")) {
            return null;
        }

        // Only bug ids listed in the version info are reported
        if (!VersionCheck.instance.version.has(bug_id)) {
            return null;
        }

        if (Version.isDev) {
            return null;
        }


        if (autoCount > 0) return null;
        autoCount++;
        try {
            BugReport b = new BugReport();
            JSONObject j = b.sendReport(whatHappened, AUTO, 0); // originated from automatic.
            return j;
        } catch (Throwable th) {
            log.error("error sending auto bug report", th);
            return null;
        }
    }


    /**
     * Shared base record for sendReport and sendBetaMetric; both put uid again after calling it.
     */
    public static JSONObject getBugReport() {
        JSONObject report = new JSONObject();
        report.put("date", new Date().toString());
        report.put("region", APIManager.instance.getRegion(null).name());
        report.put("version", "5.3");
        report.put("platform", Platform.getPlatform().toString());
        if (Version.isBeta) {
            report.put("beta", APIManager.instance.getBetaMessage());
        }
        report.put("memory", MemInfo.instance().getMemory());
        report.put("uid", AudibleGUI.instance.prefs.uid);
        return report;
    }

    /**
     * Runs a platform-specific command to describe the OS. Windows has no command, so it returns
     * an empty string. Any exception's text is returned as the result instead of thrown, so it
     * ends up in os.txt. Windows line endings are normalised to \n.
     */
    public static String getOS() {
        try {
            String[] linux = {"cat", "/etc/os-release"};
            String[] win = null;
            String[] mac = {"sw_vers"};

            String[] cmd = null;
            if (Platform.isLinux())
                cmd = linux;
            else if (Platform.isMac())
                cmd = mac;
            else if (Platform.isWindows())
                cmd = win;

            if (cmd == null) return "";
            SimpleProcess sp = new SimpleProcess(cmd);
            return sp.getResults().getOutputString().replace("\r\n", "\n");
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Adds only files directly inside the directory, not subdirectories, whose names end in .txt,
     * .json, .html or main.png. A name matching several suffixes is added once, because paths is a
     * set of absolute paths.
     */
    void collectFilePathsToSend(Directories dir, HashSet<String> paths) {
        for (File f : dir.getDir().listFiles()) {
            String[] fileTypes = {".txt", ".json", ".html", "main.png"};
            for (String e : fileTypes) {
                if (!f.isDirectory()) {
                    if (f.getName().endsWith(e)) {
                        paths.add(f.getAbsolutePath());
                        if (f.getName().contains("log.txt")) {
                            System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * num is stored as "issue" and email as "email". The steps must run in order: write the extra
     * files, build the report, collect the paths, zip, then post.
     */
    public JSONObject sendReport(String whatHappened, String email, int num) throws Exception {
        if (count >= max) throw new Exception("Bug reporter full.");


        // Failures writing api.json or charset_info.txt are only logged, so the report is still
        // sent without them.
        try {
            File apiFile = Directories.TMP.getFile("api.json");
            FileUtils.writeStringToFile(apiFile, APIManager.instance.inspect().toString(1), StandardCharsets.UTF_8);
            addExtras();
        } catch (Throwable th) {
            log.warn(th);
        }

        HashSet<String> fileSetToZip = new HashSet<>();
        {
            File logFile = Directories.getLogFile();
            // A missing log file is replaced by a one-line note naming the expected path; if that
            // write fails, the error is logged and the report continues.
            if (!logFile.exists()) {
                try {
                    FileUtils.writeStringToFile(logFile, "No log file found:" + logFile.getAbsolutePath(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
        File jsonFile = new File(Directories.getTmpDir(), "report.json");
        JSONObject report = getBugReport();
        report.put("issue", num);
        report.put("what", whatHappened);
        report.put("email", email);
        report.put("uid", AudibleGUI.instance.prefs.uid);
        FileUtils.write(new File(Directories.getTmpDir(), "os.txt"), getOS(), StandardCharsets.UTF_8, false);

        // The file is overwritten; it is normally deleted after each send, and a leftover file is
        // replaced by the new report.
        FileUtils.write(jsonFile, report.toString(1), StandardCharsets.UTF_8, false);
        if (Login.debugBuffer != null && Login.debugBuffer.length() > 0) {
            FileUtils.write(new File(Directories.getTmpDir(), "login.txt"), Login.debugBuffer.toString(), StandardCharsets.UTF_8, false);
        }


        // report.json is added here and again by the tmp collection, but the set keeps one copy of
        // the same absolute path.
        fileSetToZip.add(jsonFile.getAbsolutePath());

        try {
            Console.instance.writeErrorHistory(new File(Directories.getTmpDir(), "errors.txt"));
        } catch (Throwable th) {
            log.error("unable to write error history", th);
        }
        // Paths are collected after os.txt, login.txt and errors.txt are written above, so the
        // current copies of those files are zipped.
        collectFilePathsToSend(Directories.TMP, fileSetToZip);
        collectFilePathsToSend(Directories.BASE, fileSetToZip);
        collectFilePathsToSend(Directories.META, fileSetToZip);

        // collectAll files in above 3 directories.
        File tmp = new File(Directories.getTmpDir(), "bugreport.zip");
        // The stream is closed before tmp.length() is read for the log line, so the logged length
        // is the complete archive size.
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            zip(fileSetToZip, fos);
        }

        log.info("Sending bug report: " + report.toString(1) + "\nLength:" + tmp.length() + " to " + url);
        // Text containing "nosend" builds everything but skips the upload. count is not raised,
        // and the zip and report.json stay on disk because the finally block is never reached.
        if (whatHappened.contains("nosend")) {
            return new JSONObject(); // fake success
        }


        try {
            JSONObject o;
            o = HTTPUtil.postFile(url, tmp, ContentType.DEFAULT_BINARY);

            log.info("Bug report received: " + o.toString(1));
            // A reply without "success" counts as success. An error is thrown only when success is
            // false and msg is present; {"success":false} alone is returned and still raises
            // count.
            if (!o.optBoolean("success", true) && o.has("msg")) {
                throw new Exception(o.getString("msg"));
            }
            count++;
            return o;
        } finally {
            // Runs whether the post succeeds or throws; only the zip and report.json are removed,
            // while os.txt, errors.txt and the other written files remain.
            tmp.delete();
            jsonFile.delete();
        }
    }

    /**
     * Returns the charset name the reader picks when none is given; the single byte is never read.
     */
    public static String getEncoding() {
        byte[] bytes = {(byte) 0x44};
        InputStream inputStream = new ByteArrayInputStream(bytes);
        InputStreamReader reader = new InputStreamReader(inputStream);
        String encoding = reader.getEncoding();
        return encoding;
    }

    /**
     * Text written to charset_info.txt by addExtras.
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
     * Scans left to right for <message>…</message> pairs, stopping at a start tag with no end tag,
     * and joins the bodies with newlines. Example: "<message>a</message>x<message>b</message>"
     * gives "a\nb\n". One replace pass turns each "\n\n" into "\n", so "\n\n\n" becomes "\n\n".
     */
    public static String parseLog(File log) throws IOException {
        if (!log.exists()) return "no log file found:" + log.getAbsolutePath();

        String logText = FileUtils.readFileToString(log, "utf8");
        String start = "<message>";
        String end = "</message>";

        String out = "";
        int es, ee = 0;
        while ((es = logText.indexOf(start, ee)) != -1) {
            ee = logText.indexOf(end, es);
            if (ee == -1) break;

            String msg = logText.substring(es + start.length(), ee);
            out += msg + "\n";
        }
        out = out.replace("\n\n", "\n");
        return out;
    }

    /**
     * Posts a JSON event with optional data and exception details while sendMetrics is true;
     * otherwise it does nothing and returns null.
     */
    public static JSONObject sendBetaMetric(String event, Object data, Throwable e) {
        if (sendMetrics) {
            JSONObject report = getBugReport();
            report.put("uid", AudibleGUI.instance.prefs.uid);
            report.put("event", event);
            if (data != null)
                report.put("data", data);
            if (e != null) {
                JSONObject exception = new JSONObject();
                exception.put("message", e.getMessage());
                exception.put("stacktrace", ExceptionUtils.getStackTrace(e));
                report.put("exception", exception);
            }

            String url = Version.serverBase + "/api/beta_metric?version=5.3";

            try {
                JSONObject o;
                o = HTTPUtil.postJSON(url, report);
                log.info("Bug report received: " + o.toString(1));
                if (!o.optBoolean("success", true) && o.has("msg")) {
                    throw new Exception(o.getString("msg"));
                }
                return o;
            } catch (Throwable th) {
                sendMetrics = false; // stop sending metrics after a failure
                return null;
            }
        }
        return null;
    }

}
