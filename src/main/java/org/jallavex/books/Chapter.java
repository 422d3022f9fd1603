/*
 * Models one chapter as a start offset and a length in milliseconds, plus a title, notes and file
 * name, with transient parent and child links that form a tree. A chapter is built from JSON
 * (recursing into nested "chapters" arrays), from explicit values, or as a deep copy, and toJSON
 * writes the tree back. Ordering and equality compare start, then length, then title. Helpers turn
 * the times into seconds and clock strings.
 */
package org.jallavex.books;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.util.Util;

public class Chapter implements Comparable<Chapter> {
    private static final Log log = LogFactory.getLog(Chapter.class);
    private String title;
    public final long length_ms;
    public final long start_offset_ms;
    /**
     * Shared by every instance and only ever added to: each JSON-built chapter adds its top-level
     * keys, so the set collects the keys seen across all parsed chapters.
     */
    public static HashSet<String> keys = new HashSet<String>();
    public String notes = "";
    public String file_name = "";

    static final String _title = "title";
    static final String _length_ms = "length_ms";
    static final String _start_offset_ms = "start_offset_ms";
    static final String _start_offset_sec = "start_offset_sec";

    // Tree links between chapters; not serialized directly.
    private transient List<Chapter> subchapters;
    private transient Chapter parent;

    /**
     * Deep copy: the subchapter tree is rebuilt recursively, but the copy's own parent stays null.
     */
    Chapter(Chapter in) {
        setTitle(in.title);
        length_ms = in.length_ms;
        start_offset_ms = in.start_offset_ms;
        notes = in.notes;
        file_name = in.file_name;
        if (in.subchapters != null) {
            copySubchapters(this, in.subchapters);
        }
    }

    /**
     * Each child is copied by the copy constructor, which recurses into its own children, and is
     * then pointed at the new parent; the parent's list is replaced, not appended to.
     */
    private static void copySubchapters(Chapter chapter, List<Chapter> subchapters) {
        ArrayList<Chapter> subs = new ArrayList<>();
        for (Chapter c : subchapters) {
            Chapter new_chapter = new Chapter(c);
            new_chapter.parent = chapter;
            subs.add(new_chapter);
        }
        chapter.subchapters = subs;
    }

    public Chapter(JSONObject j) {
        String warn = "";

        if (!j.has("title")) {
            warn += "no title ";
        }
        if (!j.has("start_offset_ms")) {
            warn += "no start_offset_ms ";
        }
        if (!j.has("length_ms")) {
            warn += "no length_ms ";
        }

        title = j.optString("title", "");

        // Seconds are used only when start_offset_ms is absent: a start_offset_sec of 12 gives
        // 12000, and with neither key the start is 0.
        long start = j.optLong("start_offset_ms", j.optLong("start_offset_sec", 0L) * 1000L);
        // Unlike the opt calls, getLong throws a JSONException when length_ms is missing or not
        // numeric, so construction fails at this point.
        long duration = j.getLong("length_ms");

        if (j.has("tags")) {
            JSONObject tags = j.getJSONObject("tags");
            String title = tags.optString("title", "");
            if (!title.isEmpty()) {
                if (this.title.isEmpty()) {
                }
            }
        }

        keys.addAll(j.keySet());
        length_ms = duration;
        start_offset_ms = start;

        if (!warn.isEmpty()) {
            System.err.println("chapter warn: " + warn + " for  " + j.toString(1));
        }

        // Chapters can be arranged in a tree structure.
        JSONArray sub = j.optJSONArray("chapters");
        if (sub != null) {
            assert (this.subchapters == null);

            this.subchapters = new ArrayList<Chapter>();

            // Each nested object goes through this same constructor, so nesting of any depth is
            // read, and each child's parent is set to this chapter.
            for (int i = 0; i < sub.length(); i++) {
                JSONObject sub_chapter = sub.getJSONObject(i);
                Chapter c = new Chapter(sub_chapter);
                c.parent = this;

                subchapters.add(c);
            }
        }
    }

    public List<Chapter> getSubchapters() {
        return subchapters;
    }

    /**
     * The start is written only in milliseconds, so a chapter read from start_offset_sec
     * round-trips as start_offset_ms. Notes and file_name are not written, and the chapters key
     * appears whenever a subchapter list exists, even an empty one.
     */
    public JSONObject toJSON() {
        JSONObject j = new JSONObject();

        j.put(_title, title);
        j.put(_length_ms, length_ms);
        j.put(_start_offset_ms, start_offset_ms);

        // We store subchapters as arrays.
        List<Chapter> subchapters = getSubchapters();

        if (subchapters != null) {
            JSONArray s = new JSONArray();
            for (Chapter c : subchapters) {
                s.put(c.toJSON());
            }
            j.put("chapters", s);
        }

        return j;
    }

    public Chapter(String title, long start_ms, long duration_ms) {
        this.title = title != null ? title : "";
        start_offset_ms = start_ms;
        length_ms = duration_ms;
    }

    public double getStartSeconds() {
        return start_offset_ms / 1000.0;
    }

    public double getEndSeconds() {
        // Example: a start of 90000 and a length of 30500 give 120.5.
        return (start_offset_ms + length_ms) / 1000.0;
    }

    public double getDurationSeconds() {
        return length_ms / 1000.0;
    }

    @Override
    public String toString() {
        return title + " [" + (start_offset_ms) + "-" + end_ms() + "] (" + length_ms + ")";
    }

    /**
     * True when compareTo finds the same start, length and title; subchapters and notes play no
     * part.
     */
    public boolean equals(Chapter c) {
        int temp = compareTo(c);
        return temp == 0;
    }

    /**
     * Example: 3723500 ms gives "01:02:03.500"; the millisecond part is padded to three digits, so
     * 5 ms shows ".005".
     */
    public static String formatHourMinuteSeconds(long ms) {
        // Hours are not wrapped into days, so 90000000 ms gives 25:00:00.
        long HH = TimeUnit.MILLISECONDS.toHours(ms);
        long MM = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long SS = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        long MS = ms % 1000;
        String out = String.format("%02d:%02d:%02d", HH, MM, SS);
        if (MS > 0) {
            out = out + String.format(".%03d", MS);
        }
        return out;
    }

    @Override
    public int compareTo(Chapter that) {
        if (that == null) {
            return -1;
        }
        if (start_offset_ms < that.start_offset_ms) {
            return -1;
        }
        if (start_offset_ms > that.start_offset_ms) {
            return 1;
        }

        if (length_ms < that.length_ms) {
            return -1;
        }
        if (length_ms > that.length_ms) {
            return 1;
        }

        int temp = title.compareTo(that.title);
        return temp;
    }

    public String toLongString() {
        return title + " " + formatHourMinuteSeconds(start_offset_ms) + "/" + formatHourMinuteSeconds(length_ms);
    }

    public String inspect() {
        return ChaptersUtils.instance.inspect(this);
    }

    public Chapter getParent() {
        return parent;
    }

    /**
     * Adds this chapter to the new parent's list, creating the list if needed; only that list
     * changes. Null just clears the link.
     */
    public void setParent(Chapter p) {
        this.parent = p;

        if (p != null) {
            if (p.subchapters == null) {
                p.subchapters = new ArrayList<>();
            }
            assert (!p.subchapters.contains(this));
            p.subchapters.add(this);

        }
    }

    public String getTitle() {
        return title;
    }


    /**
     * An empty title is logged but still stored; a null argument throws at isEmpty.
     */
    public void setTitle(String s) {
        if (s.isEmpty()) {
            log.warn("Title empty for chapter");
        }
        title = s;
    }

    public long start_ms() {
        return start_offset_ms;
    }

    public long end_ms() {
        return start_offset_ms + length_ms;
    }

    /**
     * Both ends are inclusive, so a chapter spanning 0 to 60000 contains 60000, which is also the
     * start of a chapter that follows directly.
     */
    public boolean contains(long ms) {
        return (ms >= start_ms() && ms <= end_ms());
    }

    public String startTimeString() {
        return Util.instance.timeString(start_offset_ms, true, false);
    }

}
