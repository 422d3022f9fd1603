/*
 * Helpers for reading and writing text files, cleaning or stripping HTML through Util, normalizing
 * a few entities in scraped text, and dumping HTML into the application tmp directory for
 * inspection. The debug methods build a file in Directories.getTmpDir(), write the content there,
 * log errors instead of throwing them, and still return their result.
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

    /**
     * A missing file yields an empty string instead of an exception; the bytes are decoded with
     * the platform default charset.
     */
    public static String readFile(File f) throws IOException {
        if (!f.exists()) {
            return "";
        }
        String content = new String(Files.readAllBytes(Paths.get(f.getAbsolutePath())));
        return content;
    }

    /**
     * Files.write with no options creates the file or truncates an existing one.
     */
    public static void writeFile(File f, String str) throws IOException {
        byte buf[] = str.getBytes();
        Files.write(Paths.get(f.getAbsolutePath()), buf);
        log.info("wrote " + buf.length + " to disk:" + f.getAbsolutePath());

    }


    /**
     * Cleans the text, writes it, and returns it, so callers can use the cleaned text even if
     * writing fails. A name without a dot gets ".html": "page" becomes "page.html".
     */
    public static String debugHtml(String xml, String what) {
        File x = null;
        try {
            if (!what.contains(".")) {
                what += ".html";
            }

            xml = Util.cleanXML(xml);

            // The length is checked after the extension is added, so a 28-character name without a
            // dot becomes 33 characters and is rejected.
            if (what.length() > 32) {
                throw new Exception("Illegal file name:" + what);
            }
            x = new File(Directories.getTmpDir(), what);
            writeFile(x, xml);
            log.info("Debug: " + x.getAbsolutePath());
        } catch (Throwable th) {
            log.error("Error writing debugHTML: " + what + " " + xml.length());
            th.printStackTrace();
            // Makes a failure fatal only when assertions are enabled with -ea; otherwise the error
            // is just logged.
            assert false;
        }


        return xml;
    }


    // cleanup html.
    public static String cleanHTML(String h) {
        return Util.cleanXML(h);
    }


    /**
     * Rewrites the file in place, reading and writing it as UTF-8.
     */
    public static String cleanHTML(File f) throws IOException {
        String html = FileUtils.readFileToString(f, StandardCharsets.UTF_8);

        html = cleanHTML(html);

        FileUtils.writeStringToFile(f, html, StandardCharsets.UTF_8);
        return html;
    }

    public static String stripHTML(String html) {
        // Text with no '<' is returned unchanged without calling Util.stripHTML.
        if (html.indexOf('<') != -1) {
            String out = Util.stripHTML(html);
            // Outside production builds, output that still contains both angle brackets is logged
            // but returned as is.
            if (!Version.isProd && out.contains("<") && out.contains(">")) {
                log.info("stripHTML may have html:" + out);
            }

            return out;
        }
        return html;
    }


    public static String debugNode(Element p, String what) {
        return HTMLUtil.debugHtml(p.html(), what);
    }

    public static File debugPage(IHtmlPage p, String fn) {
        return debugPage(p, fn, false);
    }

    /**
     * Save page's HTML to the application tmp-directory.
     *
     * @param p  Page from which the HTML content will be adopted.
     * @param fn File name the content will be saved to.
     * @return File this content has been saved to.
     */
    public static File debugPage(IHtmlPage p, String fn, boolean clean) {
        File x = new File(Directories.getTmpDir(), fn);

        // Any earlier dump under the same name is removed first.
        x.delete();

        try (FileOutputStream fos = new FileOutputStream(x)) {

            String req = p.getRequestURL();
            if (req == null) {
                req = "";
            }
            String resp = p.getResponseURL();
            if (resp == null) {
                resp = "";
            }

            // The request and response URLs are written as an HTML comment ahead of the page; the
            // response line appears only when it is non-empty and differs from the request, so a
            // page that was not redirected shows only req.
            String header = "<!--\nJallaVex Debug:\nreq=" + req;
            if (!resp.isEmpty() && !resp.equals(req)) {
                header += "\nRspURL=" + resp;
            }
            header += "\n-->";

            fos.write(header.getBytes());

            String html = p.getHtml();
            if (clean) {
                html = cleanHTML(html);
            }

            fos.write(html.getBytes());
            fos.close();

        } catch (Throwable th) {
            log.error("error writing debug html:" + fn, th);
        }
        // The file is returned even when writing failed, so it may be missing or partial.
        return x;
    }

    // for page scraper/parser - fix some common problems.
    public static String replaceHTML(String str) {
        // Must run before the bare "#169;" replacement; otherwise "&#169;" would first become
        // "&©".
        str = str.replace("&#169;", "©");

        str = str.replace("#169;", "©");
        str = str.replace("(C)", "©");
        str = str.replace("(P)", "℗");

        str = str.replace("&amp;", "&&");

        str = str.replace("&quot;", "\"");
        str = str.replace("&apos;", "'");

        str = str.replace("&lt;", "<");
        str = str.replace("&gt;", ">");


        return str;

    }

    static ArrayList<String> utfs = new ArrayList<String>();

}
