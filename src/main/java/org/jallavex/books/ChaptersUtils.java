/*
 * A singleton that holds helpers over chapter lists: validation that writes per-chapter notes,
 * text dumps for inspection, comparison of two chapter sets and a choice between them. Validation
 * walks chapters in order, tracks where the next one is expected to start, and stores its findings
 * in each chapter's notes field. getNotes and determineBestChapters read those stored notes, so
 * they reflect the last validation run. inspect(Chapters) reruns validation before printing.
 */
package org.jallavex.books;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.jallavex.Audible;
import org.jallavex.util.TimeToSeconds;

public enum ChaptersUtils {

    instance;

    private static final Log log = LogFactory.getLog(ChaptersUtils.class);

    /**
     * Books without chapters are skipped. For the rest, any note text is stored on the book and a
     * save is requested, and the result holds one line per book with notes. max tracks the book
     * with the largest recursive chapter count, only for the log line. A failure is logged and
     * printed and the loop moves on, unless assertions are enabled, in which case the catch's
     * assert throws.
     */
    public String validateBooks(List<Book> books) {

        String out = "";
        Book max = null;
        for (Book b : books) {
            try {
                Chapters list = b.getChapters();
                if (list == null || list.isEmpty()) {

                    continue;
                }
                String err = validate(list);
                if (!err.isEmpty()) {
                    b.setNotes(err);
                    Audible.instance.setNeedSave();
                    out += b + " " + err + "\n";
                }
                if (max == null || list.size() > max.getChapters().size()) {
                    max = b;
                }
            } catch (Throwable th) {
                log.error("Error splitting chapters for " + b, th);
                System.out.println("Error splitting chapters for " + b);
                assert (false);
            }
        }
        log.info("Book with most chapters: " + max);
        return out;
    }

    /**
     * Keeps only top-level chapters with a positive length; a kept chapter's subchapters come
     * along inside its copy whatever their length.
     */
    private Chapters removeEmptyChapters(Chapters in) {
        Chapters out = new Chapters();
        for (Chapter chapter : in.chapters) {
            if (chapter.length_ms <= 0) {
                log.warn("Skipping empty chapter: " + chapter);
            } else {
                out.add(chapter);
            }
        }
        return out;
    }

    public String setNotes(Chapters chapters) {
        return setNotes(chapters, -1);
    }

    /**
     * Tolerance in milliseconds between a chapter's start and the point where the earlier chapters
     * end.
     */
    final int FUDGE_FACTOR = 1000;

    /**
     * pos is the running sum of lengths in flatten() order. Example: after chapters totalling
     * 60000 ms, a start of 62500 gives d=2500 and a gap note, while 59500 gives d=-500, which is
     * inside the tolerance. A totalDuration of zero or less skips the end-of-book check. Every
     * chapter's notes is overwritten, set to empty when nothing is found.
     */
    public String setNotes(Chapters chapters, long totalDuration) {
        long pos = 0;
        int count = 0;
        String out = "";

        for (Chapter c : chapters.flatten()) {
            String note = "";
            if (c.length_ms < 0) {
                note += "invalid length, ";
            }
            if (c.length_ms == 0) {
                note += "zero length chapter, ";
            }
            if (c.length_ms > 0 && c.length_ms < 3000) {
                note += "very short chapter (" + c.length_ms + "ms), ";
            }

            long d = c.start_offset_ms - pos;
            if (d < -FUDGE_FACTOR) {
                note += "overlapping chapters, ";
            } else if (d > FUDGE_FACTOR) {
                note += "gap of " + d + "ms, ";
            }

            // pos grows by length, not from the chapter's own start, so after one 2500 ms gap
            // every later chapter also shows a 2500 ms gap.
            pos += c.length_ms;
            if (totalDuration > 0 && pos > totalDuration) {
                // account for a certain level of variance, but more than 10s is likely an error.
                long over = pos - totalDuration;
                if (over > 10000) {
                    note += " chapter extends past end of book " + over + "ms, ";
                }
            }

            if (!note.isEmpty()) {
                // Drop the trailing separator
                int i = note.lastIndexOf(',');
                if (i != -1) {
                    // For example, "zero length chapter, gap of 2500ms, " becomes "zero length
                    // chapter, gap of 2500ms".
                    note = note.substring(0, i);
                }
                count++;
                out += note.trim() + "\n";
            }
            c.notes = note.trim();
        }

        return out;

    }

    public String validate(Chapters chapters) {
        return setNotes(chapters);
    }

    /**
     * Matches by reference on the parent link.
     */
    private List<Chapter> findSubchapters(List<Chapter> chapters, Chapter c) {
        ArrayList<Chapter> out = new ArrayList<>();
        for (Chapter cc : chapters) {
            if (cc.getParent() == c) {
                out.add(cc);
            }
        }
        return out;
    }

    /**
     * Unlike Chapters.flatten, this recurses through every level in depth-first order, each
     * chapter before its children; a null list gives an empty result.
     */
    public List<Chapter> flatten(List<Chapter> chapters) {
        ArrayList<Chapter> list = new ArrayList<>();
        if (chapters != null) {
            for (Chapter c : chapters) {
                List<Chapter> sub_chapters = c.getSubchapters();

                list.add(c);
                if (sub_chapters != null) {
                    list.addAll(flatten(sub_chapters));
                }
            }
        }
        return list;
    }

    /**
     * Each level adds one leading dash, so a grandchild's line starts with two; all lines use the
     * seconds layout.
     */
    private String inspectRecursive(List<Chapter> list, int level) {
        String out = "";
        for (Chapter c : list) {
            List<Chapter> sub = c.getSubchapters();

            String line = StringUtils.repeat("-", level) + inspect(c, true);
            out += line + "\n";

            if (sub != null) {
                out += inspectRecursive(sub, level + 1);
            }
        }

        return out;
    }

    public String inspect(Chapters chapters) {
        if (chapters == null) return "Chapters is null";
        // validate rewrites every chapter's notes, so inspecting has that side effect.
        String errs = instance.validate(chapters);
        String info = inspectRecursive(chapters.topLevel(), 0);

        if (!errs.isEmpty()) {
            return info + "\nErrors: " + errs;
        } else {
            return info;
        }
    }

    public String inspect(List<Chapter> list) {
        String out = inspectRecursive(list, 0);
        return out;
    }

    public JSONArray toJSONArray(List<Chapter> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (Chapter c : list) {
                arr.put(c.toJSON());
            }
        }
        return arr;
    }

    public String titleWithParents(Chapter c) {
        String parents = "";

        for (Chapter p = c.getParent(); p != null; p = p.getParent()) {
            if (!parents.isEmpty()) {
                parents = " > " + parents;
            }
            parents = p.getTitle() + parents;
        }

        if (parents.isEmpty()) {
            return c.getTitle();
        }
        return parents + " > " + c.getTitle();
    }

    /**
     * Example: a length of 61250 ms passes 61 whole seconds to secondsToHHMMSS and then appends
     * .250, while an exact second adds no fraction. The seconds layout divides as floats, so %f
     * prints six decimals.
     */
    public String inspect(Chapter c, boolean seconds) {
        String name = "";
        List<Chapter> sub = c.getSubchapters();
        if (sub != null) {
            name += " (Contains " + sub.size() + " subchapters)";
        }

        String line;
        if (seconds) {
            line = String.format("%f %f %s %s", c.start_offset_ms / 1000.0F, c.length_ms / 1000.0F, c.getTitle(), name);
        } else {
            line = String.format("%d %d %s %s", c.start_offset_ms, c.length_ms, c.getTitle(), name);
        }

        long ms = c.length_ms;

        ms = ms % 1000;

        line += " duration: " + TimeToSeconds.secondsToHHMMSS(c.length_ms / 1000);

        if (ms != 0) {
            line += "." + String.format("%03d", ms);
        }

        return line;
    }

    public String inspectHeaders() {
        return "Title\tStart\tEnd\tLength\tstart_ms\tend_ms\tlength_ms\tNotes";
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 3725000 ms gives 62:05.
     */
    public String msToMinutesAndSeconds(long ms) {
        ms /= 1000;
        String tm = String.format("%d:%02d", ms / 60, (ms % 60));
        return tm;
    }

    /**
     * Columns follow the order of inspectHeaders.
     */
    public String inspectTabs(Chapter c) {
        return String.format("%s\t%s\t%s\t%s\t%d\t%d\t%d\t%s", c.getTitle(), msToMinutesAndSeconds(c.start_offset_ms), msToMinutesAndSeconds(c.end_ms()), msToMinutesAndSeconds(c.length_ms), c.start_offset_ms, c.end_ms(), c.length_ms, c.notes);
    }

    public String inspect(Chapter c) {
        return inspect(c, false);
    }

    public String inspect(List<Chapter> list, boolean seconds, String sep) {
        String out = "";
        for (Chapter c : list) {
            String line = inspect(c, seconds);
            out += line + sep;
        }
        return out;
    }

    /**
     * Rows and the total both cover flatten(), so a parent's length and its direct children's
     * lengths are summed.
     */
    public String inspectTabs(Chapters list) {
        String out = "";
        long total = 0;
        for (Chapter c : list.flatten()) {
            out += ChaptersUtils.instance.inspectTabs(c) + "\n";
            total += c.length_ms;
        }
        out += "Total:\t" + msToMinutesAndSeconds(total) + "\t" + total + "\n";
        return out;
    }

    /**
     * Reads the notes left by the last setNotes run instead of recomputing them. Duplicates are
     * kept; getNotesSet removes them.
     */
    public List<String> getNotes(Chapters list) {
        ArrayList<String> errs = new ArrayList<>();

        if (list != null) {
            for (Chapter c : list.flatten()) {

                if (!c.notes.isEmpty()) {
                    errs.add(c.notes);
                }
            }
        }
        return errs;
    }

    public Set<String> getNotesSet(Chapters list) {
        HashSet<String> set = new HashSet<>();
        set.addAll(getNotes(list));
        return set;
    }

    public String inspectTabs(Chapters l1, Chapters l2) {
        String out = compareChapters(l1, l2);

        if (out.isEmpty()) {
            out += "Chapters are equal\n";
            out += inspectTabs(l1);
        } else {
            out += "Chapters differ\n";
            out += inspectTabs(l1);
            out += "\n";
            out += inspectTabs(l2);
        }

        return out;
    }

    /**
     * Returns an empty string only when both sets agree. A null input, a size difference or a
     * depth difference returns one message at once, while field differences are gathered for every
     * index.
     */
    public String compareChapters(Chapters l1, Chapters l2) {
        String out = "";

        if (l1 == null) {
            out += "l1 is null ";
        }

        if (l2 == null) {
            out += "l2 is null ";
        }

        if (!out.isEmpty()) {
            return out.trim();
        }


        if (l1.size() != l2.size()) {
            return "Size differs: " + l1.size() + " vs " + l2.size();
        }

        if (l1.maxDepth() != l2.maxDepth()) {
            return "Max depth differs: " + l1.maxDepth() + " vs " + l2.maxDepth();
        }

        for (int x = 0; x < l1.size(); x++) {

            Chapter c1 = l1.get(x);
            Chapter c2 = l2.get(x);
            if (!c1.getTitle().equals(c2.getTitle())) {
                out += "Title differs at index " + x + ": " + c1.getTitle() + " vs " + c2.getTitle() + "\n";
            }
            if (c1.start_offset_ms != c2.start_offset_ms) {
                out += "Start differs at index " + x + ": " + c1.start_offset_ms + " vs " + c2.start_offset_ms + "\n";
            }
            if (c1.length_ms != c2.length_ms) {
                out += "Length differs at index " + x + ": " + c1.length_ms + " vs " + c2.length_ms + " difference is " + (c1.length_ms - c2.length_ms) + "\n";
            }

        }

        // compareTo also covers nested structure and ordering, so a difference it finds is
        // reported even when no field line was written.
        int cmp = l1.compareTo(l2);
        if (cmp != 0) {
            out += "Chapters differ: " + cmp;
            return out;
        }
        assert (out.isEmpty());
        return "";
    }

    int similarity(Chapters list) {
        int sim = 0;
        for (Chapter c : list.flatten()) {
            sim += calcSimilarity(c);
        }
        return sim;
    }

    /**
     * Lowercases the title, strips the word chapter, spaces and digits, and scores what remains:
     * "Chapter 12" scores 0 and "The Storm" scores 8.
     */
    private int calcSimilarity(Chapter c) {
        String title = c.getTitle();
        title = title.toLowerCase().replace("chapter", "").replace(" ", "").trim();
        for (int x = 0; x < 10; x++) {
            title = title.replace("" + x, "");

        }
        int sim = title.length();
        return sim;
    }

    private int calcSimilarity(Chapters chapters) {

        int sim = 0;
        for (Chapter c : chapters.flatten()) {
            sim += calcSimilarity(c);
        }
        return sim;
    }

    public Chapters determineBestChapters(Chapters c1, Chapters c2) {
        return determineBestChapters(c1, c2, 0);
    }

    /**
     * Prefers the set with more chapters by recursive size, then the one with fewer stored notes,
     * then the higher title score, and otherwise returns c1. If one side is null the other is
     * returned, and two nulls give null.
     */
    public Chapters determineBestChapters(Chapters c1, Chapters c2, long duration) {

        if (c1 == null && c2 != null) {
            return c2;
        }
        if (c2 == null && c1 != null) {
            return c1;
        }

        if (c1 == null && c2 == null) {
            return null;
        }

        Collection<String> errors1 = instance.getNotes(c1);
        Collection<String> errors2 = instance.getNotes(c2);

        int l1 = c1.size();
        int l2 = c2.size();
        int e1 = errors1.size();
        int e2 = errors2.size();

        if (l1 > l2) {
            return c1;
        }

        if (l2 > l1) {
            return c2;
        }

        if (e1 < e2) {
            return c1;
        }

        if (e2 < e1) {
            return c2;
        }

        long d1 = c1.duration();
        long d2 = c2.duration();

        int sim1 = calcSimilarity(c1);
        int sim2 = calcSimilarity(c2);

        if (sim1 > sim2) {
            return c1;
        }
        if (sim2 > sim1) {
            return c2;
        }

        return c1;
    }

    /**
     * Titles from flatten(), separated by commas, each followed by its file name when one is set.
     */
    public String inspectTitles(Chapters chapters) {
        if (chapters == null) return "";
        String out = "";
        for (Chapter c : chapters.flatten()) {
            if (!out.isEmpty()) {
                out += ",";
            }
            out += c.getTitle();
            if (!c.file_name.isEmpty()) {
                out += " file:" + c.file_name;
            }
        }
        return out;
    }

    /**
     * Looks for an exact start within the given list only, without descending into subchapters;
     * the first match wins.
     */
    public Chapter findByStartTime(List<Chapter> chapters, long start) {

        for (Chapter c : chapters) {
            if (c.start_offset_ms == start) {
                return c;
            }
        }
        return null;
    }

    public int countChapters(List<Chapter> chapters) {
        int count = 0;
        for (Chapter c : chapters) {
            count++;
            List<Chapter> sub = c.getSubchapters();
            if (sub != null) {
                count += countChapters(sub);
            }
        }
        return count;
    }

    /**
     * Returns only the chapters without a parent, in input order; children stay reachable through
     * their parent's list.
     */
    public List<Chapter> unflatten(List<Chapter> modified) {
        List<Chapter> unflattened = new ArrayList<>();

        for (Chapter c : modified) {
            Chapter parent = c.getParent();
            if (parent == null) {
                unflattened.add(c);
            } else {

                List<Chapter> sub = parent.getSubchapters();
                assert (sub.size() > 0);

                List<Chapter> subflat = flatten(sub);
                // The lists differ only when some direct subchapter has children of its own. In
                // that case, parent is detached from its own parent and every descendant is
                // appended to parent's list through setParent. With assertions enabled, the run
                // stops with an AssertionError.
                if (!sub.equals(subflat)) {
                    log.warn("Multi-level subchapters not tested " + parent);
                    parent.setParent(null);
                    for (Chapter cc : subflat) {
                        cc.setParent(parent);
                    }
                    assert (false);
                }
            }
        }
        return unflattened;
    }

}
