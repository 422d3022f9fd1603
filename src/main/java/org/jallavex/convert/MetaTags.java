package org.jallavex.convert;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An audio file's tags and chapters, read from an ffprobe result or made from a book, and written
 * as an ffmpeg metadata file (;FFMETADATA1) that ffmpeg maps onto its output.
 */
public class MetaTags {
    /** Which tag holds which book element; the first tag of an element is the one read back. */
    static final Object[][] TAGS = {
            {"title", BookElement.title}, {"album", BookElement.title}, {"artist", BookElement.author},
            {"album_artist", BookElement.author}, {"composer", BookElement.narrated_by}, {"genre", BookElement.genre},
            {"date", BookElement.release_date}, {"publisher", BookElement.publisher}, {"copyright", BookElement.copyright},
            {"comment", BookElement.summary}, {"description", BookElement.summary}, {"language", BookElement.language},
            {"asin", BookElement.asin}, {"series", BookElement.series_name}, {"series-part", BookElement.series_sequence}};

    public final Map<String, String> tags = new LinkedHashMap<>();
    public Chapters chapters = new Chapters();
    final FileType fileType;

    public MetaTags(JSONObject probe, FileType fileType) {
        this.fileType = fileType;
        JSONObject format = probe.optJSONObject("format");
        JSONObject t = format == null ? null : format.optJSONObject("tags");
        if (t != null) for (String k : t.keySet()) tags.put(k.toLowerCase(Locale.ROOT), t.optString(k));
        JSONArray arr = probe.optJSONArray("chapters");
        if (arr != null) chapters = FFProbeToBook.getChapters(arr);
    }

    public MetaTags(Book b, FileType fileType) {
        this.fileType = fileType;
        for (Object[] row : TAGS) {
            String v = b.get((BookElement) row[1]);
            if (!v.isEmpty()) tags.put((String) row[0], v);
        }
        if (fileType == FileType.M4B || fileType == FileType.M4A) tags.put("media_type", "2"); // an audiobook
        chapters = b.getChapters();
    }

    public boolean containsKey(String key) {
        return tags.containsKey(key);
    }

    public void setTag(String key, String value) {
        tags.put(key, value);
    }

    public void setChapters(Chapters c) {
        chapters = c;
    }

    /** The metadata file's text: the tags, then each top-level chapter in milliseconds. */
    public String createMetaData() {
        StringBuilder sb = new StringBuilder(";FFMETADATA1\n");
        for (Map.Entry<String, String> e : tags.entrySet()) sb.append(escape(e.getKey())).append('=').append(escape(e.getValue())).append('\n');
        if (chapters != null) {
            for (Chapter c : chapters.topLevel()) {
                sb.append("\n[CHAPTER]\nTIMEBASE=1/1000\n")
                        .append("START=").append(c.start_ms()).append('\n')
                        .append("END=").append(c.end_ms()).append('\n')
                        .append("title=").append(escape(c.getTitle())).append('\n');
            }
        }
        return sb.toString();
    }

    /** The metadata format's escapes: '=', ';', '#', '\' and line ends get a backslash. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '=' || ch == ';' || ch == '#' || ch == '\\' || ch == '\n') sb.append('\\');
            if (ch != '\r') sb.append(ch);
        }
        return sb.toString();
    }

    /** The book element a tag holds, or null. */
    static BookElement elementOf(String tag) {
        for (Object[] row : TAGS) if (row[0].equals(tag)) return (BookElement) row[1];
        return null;
    }
}
