package org.jallavex.desktop.swt.util.shop;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

/**
 * Turns a small HTML subset into plain text plus style ranges for a StyledText.
 * Understood: b/strong, i/em, u, a href (links, underlined in the link style, with the
 * URL as the range's data), br, p/div and h1-h6 (line breaks; headings bold), li
 * (bulleted lines), and the common entities. Other tags are dropped, text outside tags is
 * kept as written.
 * <p>
 * styles covers the whole text in order with ranges that are never empty, so the parts
 * can be joined back into the text.
 */
public class HtmlToStyle {
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>");
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

    public final List<StyleRange> styles = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    private int bold, italic, underline;
    private final Deque<String> links = new ArrayDeque<>();

    public HtmlToStyle(String html) {
        parse(html == null ? "" : html);
    }

    private void parse(String html) {
        int i = 0;
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                if (html.startsWith("<!--", i)) {
                    int end = html.indexOf("-->", i + 4);
                    i = end < 0 ? n : end + 3;
                    continue;
                }
                if (html.startsWith("<!", i) || html.startsWith("<?", i)) {
                    int end = html.indexOf('>', i);
                    i = end < 0 ? n : end + 1;
                    continue;
                }
                Matcher m = TAG.matcher(html);
                m.region(i, n);
                if (m.lookingAt()) {
                    tag(m.group(1).equals("/"), m.group(2).toLowerCase(Locale.ROOT), m.group(3));
                    i = m.end();
                    continue;
                }
            }
            int next = html.indexOf('<', i + 1);
            if (next < 0) next = n;
            append(decode(html.substring(i, next)));
            i = next;
        }
    }

    private void tag(boolean close, String name, String attrs) {
        int d = close ? -1 : 1;
        switch (name) {
            case "b":
            case "strong":
                bold = Math.max(0, bold + d);
                break;
            case "i":
            case "em":
                italic = Math.max(0, italic + d);
                break;
            case "u":
                underline = Math.max(0, underline + d);
                break;
            case "a":
                if (close) {
                    if (!links.isEmpty()) links.pop();
                } else {
                    links.push(href(attrs));
                }
                break;
            case "br":
                append("\n");
                break;
            case "p":
            case "div":
            case "ul":
            case "ol":
                newLine();
                break;
            case "li":
                if (!close) {
                    newLine();
                    append("\u2022 ");
                }
                break;
            case "h1":
            case "h2":
            case "h3":
            case "h4":
            case "h5":
            case "h6":
                newLine();
                bold = Math.max(0, bold + d);
                break;
            default:
                break;
        }
    }

    private static String href(String attrs) {
        Matcher m = HREF.matcher(attrs);
        if (!m.find()) return "";
        for (int g = 1; g <= 3; g++) {
            if (m.group(g) != null) return decode(m.group(g));
        }
        return "";
    }

    private void newLine() {
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') append("\n");
    }

    private void append(String s) {
        if (s.isEmpty()) return;
        String url = links.isEmpty() ? "" : links.peek();
        int fontStyle = (bold > 0 ? SWT.BOLD : 0) | (italic > 0 ? SWT.ITALIC : 0);
        boolean link = !url.isEmpty();
        boolean under = link || underline > 0;

        int start = text.length();
        text.append(s);
        StyleRange last = styles.isEmpty() ? null : styles.get(styles.size() - 1);
        if (last != null && last.fontStyle == fontStyle && last.underline == under
                && urlOf(last).equals(url)) {
            last.length += s.length();
            return;
        }
        StyleRange r = new StyleRange();
        r.start = start;
        r.length = s.length();
        r.fontStyle = fontStyle;
        r.underline = under;
        if (link) {
            r.underlineStyle = SWT.UNDERLINE_LINK;
            r.data = url;
        }
        styles.add(r);
    }

    private static String urlOf(StyleRange r) {
        return r.data instanceof String ? (String) r.data : "";
    }

    static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String r = entity(ent);
                if (r != null) {
                    out.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String entity(String e) {
        switch (e) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00a0";
            default:
                break;
        }
        try {
            if (e.startsWith("#x") || e.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            if (e.startsWith("#")) return new String(Character.toChars(Integer.parseInt(e.substring(1))));
        } catch (IllegalArgumentException ignored) {
            // not a number: left as written
        }
        return null;
    }

    public String getText() {
        return text.toString();
    }

    public String getText(StyleRange r) {
        return text.substring(r.start, r.start + r.length);
    }

    /**
     * The URL of the link at the text offset, or "" when there is none.
     */
    public String getURL(int offset) {
        for (StyleRange r : styles) {
            if (offset >= r.start && offset < r.start + r.length) return urlOf(r);
        }
        return "";
    }

    public StyleRange[] styleArray() {
        return styles.toArray(new StyleRange[0]);
    }

    @Override
    public String toString() {
        return getText() + " " + styles;
    }
}
