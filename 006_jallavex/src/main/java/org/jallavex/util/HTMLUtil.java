/*
 * Static helpers for reading and writing text files, dumping markup or page content into the
 * temporary directory for debugging, and turning HTML into plain text or replacing a few entities.
 * debugNode hands its element's HTML to debugHtml, and both cleanHTML overloads delegate to
 * Util.cleanXML, so cleaning rules live there.
 */
package org.jallavex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.nodes.Element;
import org.jallavex.Directories;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.desktop.swt.manager.Version;

public class HTMLUtil {
    private static final Log log = LogFactory.getLog(HTMLUtil.class);


    static ArrayList<String> utfs = new ArrayList<>();

    /**
     * A missing file yields an empty string rather than an exception; the bytes are decoded with
     * the platform default charset.
     */
    public static String readFile(File f) throws IOException {
        if (!f.exists()) return "";
        String content = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())));
        return content;
    }

    public static void writeFile(File f, String str) throws IOException {
        Files.write(Paths.get(f.getAbsolutePath()), str.getBytes());
        log.info("wrote " + str.getBytes().length + " to disk:" + f.getAbsolutePath());
    }

    /**
     * The name gets ".html" only when it has no dot, and the 32-character limit is checked after
     * that, so "page" becomes "page.html". Failures are logged rather than thrown, and the assert
     * only trips with assertions enabled. The result is the cleaned markup, or the original if
     * cleaning itself failed.
     */
    public static String debugHtml(String xml, String what) {
        File x = null;
        try {
            if (!what.contains(".")) what += ".html";

            xml = Util.cleanXML(xml);

            if (what.length() > 32) throw new Exception("Illegal file name:" + what);
            x = new File(Directories.getTmpDir(), what);
            writeFile(x, xml);
            log.info("Debug: " + x.getAbsolutePath());
        } catch (Throwable th) {
            log.error("Error writing debugHTML: " + what + " " + xml.length());
            th.printStackTrace();
            assert false;
        }

        return xml;
    }

    public static String cleanHTML(String h) {
        return Util.cleanXML(h);
    }

    /**
     * Rewrites the file in place with its cleaned content, reading and writing it as UTF-8.
     */
    public static String cleanHTML(File f) throws IOException {
        String html = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        html = HTMLUtil.cleanHTML(html);
        FileUtils.writeStringToFile(f, html, StandardCharsets.UTF_8);
        return html;
    }

    /**
     * Input without any '<' comes back untouched. Otherwise line breaks and paragraph ends become
     * newlines before every tag is removed, so "a<br>b</p>" becomes "a\nb\n" and then "a\nb" after
     * trimming.
     */
    public static String stripHTML(String html) {

        if (html.indexOf('<') != -1) {
            String out = html;
            out = out.replace("<br>", "\n");
            out = out.replace("</p>", "\n");
            out = out.replaceAll("\\<.*?\\>", ""); // remove remaining tags
            out = out.replace("\n\n", "\n"); // collapse blank lines.
            out = out.trim();
            if (!Version.isProd && out.contains("<") && out.contains(">")) {
                log.info("stripHTML may have html:" + out);
            }
            return out;
        }
        return html; // got String with no html keys.
    }

    public static String debugNode(Element p, String what) {
        return debugHtml(p.html(), what);
    }


    public static File debugPage(IHtmlPage p, String fn) {
        return debugPage(p, fn, false);
    }

    /**
     * Any existing file of that name is deleted first. The output starts with an HTML comment
     * holding the request URL, plus the response URL only when it is non-empty and differs. The
     * file is returned even if writing failed.
     */
    public static File debugPage(IHtmlPage p, String fn, boolean clean) {
        File x = new File(Directories.getTmpDir(), fn);
        x.delete();


        try (FileOutputStream fos = new FileOutputStream(x)) {

            String req = p.getRequestURL();
            if (req == null) req = "";
            String resp = p.getResponseURL();
            if (resp == null) resp = "";

            String header = "<!--\nJallaVex Debug:\n";
            header += "req=" + req;

            if (!resp.isEmpty() && !resp.equals(req)) {
                header += "\n" + "RspURL=" + resp;
            }

            header += "\n-->";
            fos.write(header.getBytes());

            String html = p.getHtml();
            if (clean) html = cleanHTML(html);

            fos.write(html.getBytes());
            fos.close();
        } catch (Throwable th) {
            log.error("error writing debug html:" + fn, th);
        }

        return x;
    }


    public static String replaceHTML(String str) {
        str = str.replace("&#169;", "©");
        str = str.replace("#169;", "©");
        str = str.replace("(C)", "©");
        str = str.replace("(P)", "℗");
        str = str.replace("&amp;", "&&");  // common

        str = str.replace("&quot;", "\""); // common

        str = str.replace("&apos;", "'");
        str = str.replace("&lt;", "<");
        str = str.replace("&gt;", ">");

        return str;
    }
}
