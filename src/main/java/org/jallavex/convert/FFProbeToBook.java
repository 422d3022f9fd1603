package org.jallavex.convert;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Makes a book from an audio file's ffprobe result: its tags, duration and chapters. */
public class FFProbeToBook {
    public static long durationMilliseconds(JSONObject probe) {
        return FFProbe.getDuration(probe);
    }

    /** ffprobe's chapters (start_time/end_time in seconds, tags.title) as the book's chapters. */
    public static Chapters getChapters(JSONArray arr) {
        List<Chapter> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            long start = Math.round(c.optDouble("start_time", 0) * 1000);
            long end = Math.round(c.optDouble("end_time", 0) * 1000);
            JSONObject tags = c.optJSONObject("tags");
            String title = tags == null ? "" : tags.optString("title", "");
            if (title.isEmpty()) title = "Chapter " + (i + 1);
            list.add(new Chapter(title, start, Math.max(0, end - start)));
        }
        return new Chapters(list);
    }

    public static Book probeToBook(File f) throws Exception {
        return probeToBook(f, new Book(), false);
    }

    /** Fills the book from the file's probe; with setFile, the file's name (without extension) is its file name too. */
    public static Book probeToBook(File f, Book b, boolean setFile) throws Exception {
        probeToBook(FFProbe.probe(f), b);
        if (setFile && b.get(BookElement.filename).isEmpty()) {
            String n = f.getName();
            b.setFilename(n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n);
        }
        return b;
    }

    /** Fills the empty elements of the book from a probe's tags, and sets its duration and chapters. */
    public static Book probeToBook(JSONObject probe, Book b) {
        MetaTags tags = new MetaTags(probe, null);
        // In MetaTags.TAGS order, so the first tag of an element wins (title before album).
        for (Object[] row : MetaTags.TAGS) {
            BookElement el = (BookElement) row[1];
            String v = tags.tags.getOrDefault((String) row[0], "").trim();
            if (!b.has(el) && !v.isEmpty()) b.set(el, v);
        }
        long ms = durationMilliseconds(probe);
        if (ms > 0) b.setDurationSeconds(ms / 1000);
        if (!tags.chapters.isEmpty()) b.setChapters(tags.chapters);
        return b;
    }
}
