package org.jallavex.audible;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.util.Util;

/**
 * Small text helpers for data that comes from the service.
 */
public class AudibleUtils {

    /** "(Unabridged)" or "[Unabridged]" anywhere. */
    private static final Pattern BRACKETED = Pattern.compile("\\s*[\\(\\[]\\s*unabridged\\s*[\\)\\]]", Pattern.CASE_INSENSITIVE);
    /** ": Unabridged", " - Unabridged", ", Unabridged" at the end. */
    private static final Pattern TRAILING = Pattern.compile("\\s*[:,\\-]\\s*unabridged\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Removes the "Unabridged" marker the service appends to titles: "Oathbringer: Unabridged" and
     * "Oathbringer (Unabridged)" both give "Oathbringer". A title that merely contains the word
     * ("The Unabridged Journals") is kept.
     */
    public static String removeUnabridged(String s) {
        if (s == null || s.isEmpty()) return s;
        String out = BRACKETED.matcher(s).replaceAll("");
        out = TRAILING.matcher(out).replaceAll("");
        return out.trim();
    }

    /**
     * True for a download link that cannot fetch a whole title: one that names a single part of a
     * multi-part title ("part" argument), or whose product id was lost ("product_id=null").
     */
    public static boolean isPartialDownloadURL(String url) {
        if (url == null || url.isEmpty()) return false;
        if (url.contains("product_id=null")) return true;
        HashMap<String, String> args = Util.urlGetArgs(url);
        String part = args.get("part");
        if (part == null) part = args.get("part_number");
        return part != null && !part.isEmpty();
    }

    /** Date and time in the user's language, short form without seconds, e.g. "3/14/25, 9:05 PM". */
    public static String shortLocalizedDateTimeNoSeconds(long ms) {
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Translate.instance.getLocale());
        return f.format(new Date(ms));
    }
}
