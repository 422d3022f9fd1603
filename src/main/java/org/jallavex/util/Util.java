package org.jallavex.util;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * Small text helpers: byte counts and durations for display, file extensions, URL query
 * arguments and HTML/XML clean-up.
 */
public class Util {
    public static final Util instance = new Util();

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

    /**
     * Size in binary units with one decimal, e.g. 512 gives "512 bytes", 1536 gives "1.5 KB" and
     * 3 * 1024^3 gives "3.0 GB".
     */
    public String byteCountToString(long count) {
        if (count < 1024) return count + " bytes";
        double v = count;
        int unit = 0;
        while (v >= 1024 && unit < UNITS.length - 1) {
            v /= 1024;
            unit++;
        }
        return String.format("%.1f %s", v, UNITS[unit]);
    }

    /**
     * A duration as H:MM:SS. With showHours the hours are always shown (zero-padded to two
     * digits), otherwise only when there are any (giving M:SS); with showMS ".mmm" is appended.
     * For example 3723500 ms gives "01:02:03.500" with both flags and "1:02:03" with neither.
     */
    public String timeString(long ms, boolean showHours, boolean showMS) {
        String sign = ms < 0 ? "-" : "";
        ms = Math.abs(ms);
        long h = ms / 3_600_000;
        long m = (ms / 60_000) % 60;
        long s = (ms / 1000) % 60;
        long rest = ms % 1000;
        String out;
        if (showHours) out = String.format("%02d:%02d:%02d", h, m, s);
        else if (h > 0) out = String.format("%d:%02d:%02d", h, m, s);
        else out = String.format("%d:%02d", m, s);
        if (showMS) out += String.format(".%03d", rest);
        return sign + out;
    }

    /**
     * A duration in words, largest unit first and zero units left out, e.g. "2 days, 3 hours, 1
     * minute, 5 seconds". Under a second gives "0 seconds".
     */
    public String timeStringLong(long ms) {
        long secs = Math.abs(ms) / 1000;
        long[] amounts = {secs / 86400, (secs / 3600) % 24, (secs / 60) % 60, secs % 60};
        String[] names = {"day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(amounts[i]).append(' ').append(names[i]);
            if (amounts[i] != 1) sb.append('s');
        }
        if (sb.length() == 0) return "0 seconds";
        return (ms < 0 ? "-" : "") + sb;
    }

    /**
     * The extension of the last path element including the dot, in its original case, e.g.
     * ".M4B" for "/a.b/Book.M4B". A query or fragment of a URL is ignored. No extension (or a name
     * that only starts with a dot) gives "".
     */
    public static String getExtensionWithDot(String path) {
        if (path == null) return "";
        int q = indexOfAny(path, '?', '#');
        if (q != -1 && path.contains("://")) path = path.substring(0, q);
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot <= 0) return "";
        return name.substring(dot);
    }

    public static String getExtensionWithDot(File f) {
        return getExtensionWithDot(f.getName());
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i == -1) return j;
        if (j == -1) return i;
        return Math.min(i, j);
    }

    /**
     * The arguments of the query part (after the first '?', up to any '#') of a URL, decoded. A
     * URL without '?' has none. An argument without '=' maps to "". A repeated name keeps the last
     * value.
     */
    public static HashMap<String, String> urlGetArgs(String url) {
        HashMap<String, String> out = new HashMap<>();
        if (url == null) return out;
        int q = url.indexOf('?');
        if (q == -1) return out;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash != -1) query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            out.put(decode(name), decode(value));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A stray '%' that is not an escape is kept as written.
            return s;
        }
    }

    /**
     * Removes the characters XML 1.0 does not allow (control characters other than tab, line feed
     * and carriage return, lone surrogates, U+FFFE and U+FFFF), which pages sometimes contain and
     * which make parsers fail.
     */
    public static String cleanXML(String xml) {
        if (xml == null) return null;
        StringBuilder sb = new StringBuilder(xml.length());
        int i = 0;
        while (i < xml.length()) {
            int cp = xml.codePointAt(i);
            int n = Character.charCount(cp);
            boolean ok = cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF) || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
            if (ok) sb.appendCodePoint(cp);
            i += n;
        }
        return sb.toString();
    }

    /**
     * The text of an HTML fragment with tags removed and entities decoded. Line breaks (br) and
     * the ends of paragraphs, divs, list items and headings become "\n"; the result is trimmed.
     */
    public static String stripHTML(String html) {
        if (html == null) return null;
        Document doc = Jsoup.parseBodyFragment(html);
        for (Element br : doc.select("br")) br.replaceWith(new TextNode("\n"));
        for (Element block : doc.select("p, div, li, h1, h2, h3, h4, h5, h6, tr")) block.appendChild(new TextNode("\n"));
        String text = doc.body().wholeText();
        // Collapse the blank lines that nested blocks leave behind.
        text = text.replaceAll("[ \\t]*\\n[ \\t\\n]*\\n", "\n\n");
        return text.trim();
    }
}
