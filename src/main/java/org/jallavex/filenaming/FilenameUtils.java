/*
 * Sanitises single names and '/'-separated relative paths. Characters in the illegal table are
 * dropped, except that slashes, colon and pipe become '-'. Runs of dashes and spaces then
 * collapse, empty brackets go, and trailing dots are cut. Names plus suffix are capped at MAX
 * characters. cleanPath applies this per segment. Helpers also pick a display title, read a title
 * from a download link, and list Windows problems for a relative path.
 */
package org.jallavex.filenaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.util.Util;

public class FilenameUtils {
    private static final Log log = LogFactory.getLog(FilenameUtils.class);

    public static String cleanDirName(String name) {
        return cleanFileName(name);
    }

    /**
     * The static block sorts this table, because isIllegal relies on binarySearch, which needs
     * ascending order.
     */
    final static int illegalChars[] = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
            34, 42, 47, 58, 60, 62, 63, 124, 92};
    /**
     * This cap covers the whole result of cleanFileName, including the space and the suffix.
     */
    final static int MAX = 250;

    static {
        Arrays.sort(illegalChars);

        assert isIllegal('?');
        assert isIllegal('*');
        assert isIllegal(':');
        assert !isIllegal(',');
        assert !isIllegal(' ');
        assert isIllegal('<');
        assert isIllegal('>');
        assert isIllegal('|');
        assert isIllegal('\\');
        assert isIllegal('/');
    }

    /**
     * Returns the "title" query argument of the download link. It returns "" when the link is
     * empty or has no usable title.
     */
    public static String getTitleFromDownloadURL(Book b) {
        String url = b.get(BookElement.download_link);
        if (!url.isEmpty()) {
            HashMap<String, String> args = Util.urlGetArgs(url);
            String t = args.get("title");
            if (t != null && t.length() > 0) {
                return t;
            }

        }
        return "";

    }

    /**
     * Also false when cleaning would shorten, trim or collapse anything, not only when illegal
     * characters are present.
     */
    public static boolean isCleanFile(String f) {
        return (f.equals(cleanFileName(f)));
    }

    static boolean isIllegal(char c) {
        int i = Arrays.binarySearch(illegalChars, c);
        return i >= 0;
    }


    public static boolean containsIllegalFilenameCharacters(String str) {
        for (char c : str.toCharArray()) {

            if (isIllegal(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The replacement repeats until no match is left, so "a----b" becomes "a--b" and then "a-b". A
     * replacement containing the search text would never finish, so it throws instead.
     */
    static String replaceAll(String in, String find, String replace) {
        while (true) {
            if (in.contains(find)) {
                if (replace.contains(find)) {
                    throw new IllegalStateException("bad idea");
                }

                in = in.replace(find, replace);
            } else {
                break;
            }
        }
        return in;
    }

    private static String clean(String name) {
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case '/':
                case '\\':
                case ':':
                case '|':
                    cleanName.append('-');
                    break;

                default:

                    if (!isIllegal(c)) {
                        cleanName.append(c);
                    }
            }

        }
        // Character mapping runs before dash collapsing, so "a/:b" becomes "a--b" and then "a-b".
        name = cleanName.toString();
        name = replaceAll(name, "--", "-");

        // Removing brackets can leave double spaces, which is why spaces are collapsed afterwards.
        // For example, "Title [] Part" becomes "Title  Part" and then "Title Part".
        name = name.replace("[]", "");
        name = name.replace("()", "");
        name = AudibleUtils.removeUnabridged(name);
        name = replaceAll(name, "  ", " ");

        // Dots are stripped before the trim, so only dots at the very end are removed.
        while (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }

        name = name.trim();
        return name;
    }


    public static String cleanFileName(String name) {

        return cleanFileName(name, "");
    }


    public static String cleanFileName(String name, String suffix) {
        name = clean(name);

        suffix = clean(suffix);

        // For example, a 248-character name with a 5-character suffix gives len 253 and diff 3.
        // The name is cut to 244, and 244 + 1 + 5 = 250.
        int len = name.length() + suffix.length();
        if (len > MAX) {
            int diff = len - MAX;
            // shorten the name by the overshoot, leaving room for the separating space
            name = name.substring(0, Math.max(0, name.length() - diff - 1));
        }
        String out;
        if (!suffix.isEmpty()) {
            out = name + " " + suffix;
        } else {
            out = name;
        }

        // Cleaning again catches trailing spaces or dots exposed by truncation.
        out = clean(out);

        assert (out.length() <= MAX);

        return out;
    }

    public static String getTitle(Book b) {
        String name = b.getFullTitle();
        // Titles over 64 characters are replaced by the book's short title.
        if (name.length() > 64)
            name = b.shortTitle();
        return name;
    }

    /**
     * These checks only run when assertions are enabled.
     */
    private static void assertPath(String out) {


        assert !out.startsWith("/");
        assert !out.contains("\\");
        assert !out.contains("{ext}");// only {.ext} is allowed
        assert !out.contains("//");
        assert !out.contains("  ");
    }

    public static String cleanPath(String path, boolean isDirectory) {
        // The text is split on '/'. Every segment except a final file name is cleaned as a
        // directory, and empty segments are dropped. So "/a//b.txt" becomes "a/b.txt", and
        // "foo/bar.txt" stays unchanged. A directory result ends in '/'.
        String[] parts = path.split("/");

        String out = "";
        for (int x = 0; x < parts.length; x++) {
            String s = parts[x];
            boolean last = (x == parts.length - 1);

            if (last && !isDirectory) {
                s = cleanFileName(s);
                out += s;
            } else {
                s = cleanDirName(s);

                if (!s.isEmpty()) {
                    out += s;
                    out += '/';
                }
            }

        }

        if (isDirectory) {
            if (!out.endsWith("/")) {
                out += '/';
                assert (false); // path should end in / already!
            }
        }

        assertPath(out);
        return out;
    }

    /**
     * Device names Windows reserves, with or without an extension, e.g. "CON" or "nul.txt".
     */
    static final Pattern windowsReservedNames = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");

    /**
     * Problems a library path would have on Windows. relPath uses '/' and is relative to a root
     * whose absolute path has rootLength characters; the full path counts one separator between
     * them. maxPathLength is the drive's limit, measured or a platform default. Empty when the
     * path is safe.
     */
    public static List<String> windowsSafetyWarnings(String relPath, int rootLength, int maxPathLength, boolean measured) {
        List<String> out = new ArrayList<>();
        // For example, with a root of 20 characters and a relPath of 30, the total is 20 + 1 + 30
        // = 51.
        int total = rootLength + 1 + relPath.length();
        if (total > maxPathLength) {
            out.add("path is " + total + " characters, over the " + (measured ? "" : "assumed ") + "limit of " + maxPathLength);
        }
        for (String name : relPath.split("/")) {
            // This skips the empty pieces produced by leading or doubled slashes.
            if (name.isEmpty()) continue;
            if (name.length() > 255) out.add("name is longer than 255 characters: " + name);
            if (name.endsWith(".") || name.endsWith(" ")) out.add("name ends with a dot or space: \"" + name + "\"");
            if (containsIllegalFilenameCharacters(name)) out.add("name has characters Windows does not allow: " + name);
            // The whole name must match, case-insensitively. "con.txt" is flagged, but "console"
            // is not.
            if (windowsReservedNames.matcher(name).matches()) out.add("name is reserved on Windows: " + name);
        }
        return out;
    }

    /**
     * Manual checks that print their results. The asserts act only when assertions are enabled.
     */
    public static void main(String[] args) {
        String test = "foo/bar.txt";
        String out = FilenameUtils.cleanPath(test, false);

        log.info(test + "->" + out);
        assert out.equals("foo/bar.txt");

        FilenameUtils.isCleanFile("testing");


        System.out.println(FilenameUtils.cleanFileName("this is a - dash test!"));

        test = "";
        for (int i : illegalChars) {
            test += "" + i + "=" + (char) i + "\n";
        }
        System.out.println(test);

        String[] tests = new String[]{"a-b", "a--b", "a---b", "a----b", "c--dc---d", "c------dc----d"};
        for (String in : tests) {
            String t = FilenameUtils.cleanFileName(in);
            System.out.println(in + "->" + t);
            assert t.equals("a-b") || t.equals("c-dc-d");
        }
        String test2 = "asfasf  fasdfafasfasfasfafasfa asfasfasfasf afsfsasfasf  fasdfafasfasfasfafasfa asfasfasfasf afsfsasfasf  fasdfafasfasfasfafasfa asfasfasfasf afsfsasfasf  fasdfafasfasfasfafasfa asfasfasfasf afsfs 123456";
        out = FilenameUtils.cleanFileName(test2);
        System.out.println(out);


    }

    int maxLen = 128;


}
