/*
 * Expands a path template by replacing each {tag} or {tag:format} with a book field, then cleans
 * the result into a relative path. Tags name book elements and may end in _first, which keeps only
 * the text before the first comma, or _unique. The tag "id" gives the ASIN, and "ext" stays
 * literal, so a result ending ".ext" marks a file path. A collision number adds "_n" to the final
 * segment and to every substituted value. verify checks the template text, that every tag
 * resolves, and that a sample book parses cleanly.
 */
package org.jallavex.filenaming;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.SampleBook;

public class PathParser {
    private static final Log log = LogFactory.getLog(PathParser.class);

    public String getInput() {
        return input;
    }

    public PathParser(String input) {
        this.input = input;
    }

    final String input;
    final static String _first = "_first";
    final static String _unique = "_unique";

    /**
     * These tags are handled directly and are never looked up as book elements.
     */
    final static Set<String> custom_tags = Set.of("ext", "id");
    final static Set<String> suffixes = Set.of(_first, _unique);

    /**
     * Group 1 is the tag and group 2 is the optional format after a colon. For example,
     * "{date:yyyy}" gives tag "date" and format "yyyy".
     */
    static Pattern pattern = Pattern.compile("\\{(\\w+)(?::([^}]+))?\\}");

    public String defaultFormat(Book book, BookElement e) {


        // Genre comes from getGenre. A title over 64 characters is replaced by the short title.
        switch (e) {
            case genre:
                String g = book.getGenre();
                return g;
            case title:
                String title = book.get(e);
                if (title.length() > 64) {
                    title = book.getShortTitle();
                }
                return title;
            default:
                return book.get(e);

        }

    }

    /**
     * Date fields use the format as a SimpleDateFormat pattern, and other types go through
     * String.format. A missing value gives "".
     */
    public String format(Book book, BookElement e, String format) {
        if (format == null) {
            return defaultFormat(book, e);
        }
        Class expectedClass = e.getTypeClass();
        Object value = book.getObject(e);
        if (value == null)
            return "";
        String formattedValue;

        if (format != null) {
            if (expectedClass == Date.class) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                formattedValue = sdf.format((Date) value);
            } else {
                formattedValue = String.format(format, value);
            }
        } else {
            formattedValue = value.toString();
        }
        return formattedValue;

    }

    /**
     * Returns the first unknown-tag message, or "" if all tags resolve. The suffix words are
     * removed from the tag before lookup.
     */
    public String compile() {
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            String tag = matcher.group(1);

            if (!custom_tags.contains(tag)) {
                String cleaned = tag;
                for (String s : suffixes) {
                    cleaned = cleaned.replace(s, "");
                }
                BookElement e = BookElement.findByName(cleaned);
                if (e == null) {
                    return "Unknown tag: " + tag + " in " + input;
                }
            }

        }
        return "";
    }

    public String parse(Book book, int collisionCount, FileType fileType) {
        String modifiedInput = input;
        // Collision 2 on "{author}/{title}.{ext}" gives "{author}/_2{title}.{ext}". Each value
        // also gets "_2", so an author "Smith" and title "Book" produce "Smith_2/_2Book_2".
        if (collisionCount > 0) {
            String suffix = "_" + collisionCount;
            modifiedInput = modifiedInput.replace("{.ext}", suffix + "{.ext}");

            int ch = modifiedInput.lastIndexOf("/");
            if (ch != -1) {
                String tail = modifiedInput.substring(ch + 1);
                String head = modifiedInput.substring(0, ch + 1);
                modifiedInput = head + suffix + tail;


            }
        }

        Matcher matcher = pattern.matcher(modifiedInput);
        StringBuffer result = new StringBuffer();
        String format = null;
        String formattedValue = null;
        String tag = null;
        Objects.isNull(null);
        if (book.isDebug())
            System.lineSeparator();

        while (matcher.find()) {
            tag = matcher.group(1);
            format = matcher.group(2);
            boolean uniq = false;
            boolean getFirst = false;
            // "_first" and "_unique" may both be given, in either order.
            if (tag.endsWith(_first)) {
                getFirst = true;
                tag = tag.substring(0, tag.length() - _first.length());

            }
            if (tag.endsWith(_unique)) {
                tag = tag.substring(0, tag.length() - _unique.length());
                uniq = true;
            }
            if (!getFirst && tag.endsWith(_first)) {
                getFirst = true;
                tag = tag.substring(0, tag.length() - _first.length());
            }


            formattedValue = null;

            BookElement e = null;
            // The values for "id" and "ext" skip formatting, the collision suffix and trimming.
            if (tag.equals("id")) { // convenience business case
                formattedValue = book.getAsin();
            }
            if (tag.equals("ext")) {
                formattedValue = "ext";
            }
            if (formattedValue == null) {
                if (e == null)
                    e = BookElement.findByName(tag);
                if (e != null) {
                    formattedValue = format(book, e, format);
                } else {
                    log.error("Unknown tag: " + tag);
                    assert (false);
                }

                // For example, "Smith, Jones" becomes "Smith".
                if (getFirst) {
                    int ch = formattedValue.indexOf(',');
                    if (ch != -1) {
                        formattedValue = formattedValue.substring(0, ch);
                    }
                }
                if (collisionCount > 0) {
                    formattedValue += "_" + collisionCount;
                }
                formattedValue = formattedValue.trim();
            }

            try {
                // quoteReplacement makes '$' and '\' in book data literal rather than group
                // references.
                matcher.appendReplacement(result, Matcher.quoteReplacement(formattedValue));
            } catch (Throwable th) {
                log.error("Error parsing " + input + " result=" + result + " formattedValue=" + formattedValue + " tag=" + tag, th);
            }
        }
        matcher.appendTail(result);

        String out = result.toString();
        // An empty value just before the extension leaves "/.ext", so the book key is used as the
        // file name instead.
        if (out.endsWith("/.ext")) {
            log.error("Empty title in path: " + out + " for " + book);
            out = out.replace("/.ext", "/" + book.getKey() + ".ext");
            assert (false);
        }
        // The 4-character ".ext" marker is removed and the result is cleaned as a file path.
        // Without the marker, the result is cleaned as a directory ending in '/'. The real
        // extension is appended afterwards when a file type is given.
        if (out.endsWith(".ext")) {
            out = out.substring(0, out.length() - 4);
            out = FilenameUtils.cleanPath(out, false);
        } else {
            out = FilenameUtils.cleanPath(out, true);

        }
        if (fileType != null) {
            out += fileType.getExtensionWithDot();
        }
        return out;
    }

    @Override
    public String toString() {
        return "PathParser{" +
                "input='" + input + '\'' + '}';
    }

    @Deprecated
    private String XXXreplaceIllegalChars(String in) {
        String[] split = in.split("/");
        char[] illegalDirChars = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

        char[] illegalFileChars = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
        String out = "";


        for (int i = 0; i < split.length; i++) {
            String s = split[i];

            String n = FilenameUtils.cleanFileName(s);
            if (!n.isEmpty()) {
                if (!out.isEmpty())
                    out += "/";
                out += n;
            }

        }
        return out;
    }

    /**
     * Checks run in order and the first failure is returned. ".." fails anywhere in the text, not
     * only as a path segment.
     */
    private String _verify(String p) {
        if (p.contains("//")) {
            return "path contains double slash";
        }
        if (p.contains("..")) {
            return "path contains double period";
        }
        if (p.contains("  ")) {
            return "path contains double space";
        }
        if (p.contains("\t")) {
            return "path contains tab";
        }
        if (!p.trim().equals(p)) {
            return "path contains leading or trailing space";
        }
        return "";
    }

    /**
     * Same as _verify(), but a failure is also logged as a warning.
     */
    public String verify() {
        String err = _verify();
        if (!err.isEmpty()) {
            log.warn("Illegal path:" + input + " " + err);
        }
        return err;
    }

    /**
     * The checks run in this order: raw text, then tag names, then the required ending, then a
     * sample parse. Any exception from the parse becomes its message.
     */
    protected String _verify() {
        String err = _verify(input);
        if (!err.isEmpty()) {
            return err;
        }

        err = compile();
        if (!err.isEmpty()) {
            return err;
        }


        if (!input.endsWith(".{ext}")) {
            return "path must end with {.ext} to be valid.";
        }


        try {
            String o = parse(SampleBook.getSampleBook(), 0, FileType.M4B); // Makes it valid for generating an example path
            // A leftover "{" is text the placeholder pattern did not match, such as an unclosed or
            // malformed tag.
            if (o.contains("{")) {
                return "path contains illegal: " + o.substring(o.indexOf("{"));
            }
            err = _verify(o);
            return err;
        } catch (Exception e) {
            log.error("error parsing " + input, e);
            return e.getMessage();
        }
    }


}
