/*
 * Validates, prints, compares and chooses between chapter lists, walking the Chapter tree either
 * nested through getSubchapters and getParent or in depth-first flattened order. Validation writes
 * each chapter's findings into its notes field. getNotes, getNotesSet, inspectTabs and
 * determineBestChapters read those stored notes without checking again, so setNotes or validate
 * must run first for them to be current. validateBooks applies validation and audio splitting to
 * the library's books.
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
import org.jallavex.convert.SplitAudio;

public enum ChaptersUtils {
    instance;

    private static final Log log = LogFactory.getLog(ChaptersUtils.class);

    /**
     * For each book held by Audible.instance that has a non-empty chapter list, validates the
     * list. Any error text becomes the book's notes, flags the library for saving and adds a line
     * to the returned report, which stays empty when every book passes.
     */
    public static String validateBooks(List<Book> books) {
        String out = "";
        for (Book b : Audible.instance.getBooks()) {
            try {

                Chapters list = b.getChapters();
                if (list != null && !list.isEmpty()) {
                    String err = instance.validate(list);
                    if (!err.isEmpty()) {
                        b.setNotes(err);
                        Audible.instance.setNeedSave();
                        out += b + " " + err + "\n";
                    }
                    SplitAudio.instance.getChapters(list, b.getDurationSeconds());
                }


            } catch (Throwable th) {
                // Any Throwable is caught per book so the loop carries on; the assert fires only
                // when assertions are enabled.
                log.error("Error splitting chapters for " + b, th);
                System.out.println("Error splitting chapters for " + b);
                assert false;
            }
        }
        return out;
    }

    /***
     * Set the notes for each chapters and return any validation errors.
     */
    public String setNotes(Chapters chapters) {
        // A duration of -1 turns off the past-the-end check, which needs a positive total.
        return setNotes(chapters, -1);
    }

    /**
     * Applied in both directions, so start drift within this many ms counts as neither a gap nor
     * an overlap.
     */
    final int FUDGE_FACTOR = 1000; // one second variance.
    /**
     * Keeps pos as the running sum of lengths in flattened order, which is where the next chapter
     * should start. Each chapter's findings are joined into one note and stored in its notes
     * field, and an empty note clears older ones. Non-empty notes also become lines of the
     * returned text.
     */
    public String setNotes(Chapters chapters, long totalDuration) {
        long pos = 0;
        int count = 0;
        String out = "";
        for (Chapter c : chapters.flatten()) {
            String note = "";

            if (c.length_ms < 0)
                note += "invalid length, ";
            if (c.length_ms == 0)
                note += "zero length chapter, ";
            if (c.length_ms > 0 && c.length_ms < 3000) {
                note += "very short chapter (" + c.length_ms + "ms), ";
            }

            // Example: pos 60000 and start 65000 give d 5000 and "gap of 5000ms"; a start of 58500
            // gives d -1500, an overlap.
            long d = c.start_offset_ms - pos;

            if (d < -FUDGE_FACTOR) {
                note += "overlapping chapters, ";
            } else if (d > FUDGE_FACTOR) {
                note += "gap of " + d + "ms, ";
            }
            pos += c.length_ms;

            if (totalDuration > 0 && pos > totalDuration) {
                long over = pos - totalDuration;
                // Only overshoots of more than 10 s count: a total of 600000 with pos 605000 adds
                // nothing, while pos 615000 notes 15000ms.
                if (over > 10000)
                    note += " chapter extends past end of book " + over + "ms, ";
            }
            if (!note.isEmpty()) {
                // Cuts the trailing separator, so "zero length chapter, gap of 5000ms, " becomes
                // "zero length chapter, gap of 5000ms".
                int i = note.lastIndexOf(',');
                if (i != -1)
                    note = note.substring(0, i);
                count++;
                out += note.trim() + "\n";
            }
            c.notes = note.trim();
        }
        return out;
    }

    /**
     * Same as setNotes without a duration, so it also rewrites every chapter's notes.
     */
    public String validate(Chapters chapters) {
        return setNotes(chapters);
    }

    private List<Chapter> findSubchapters(List<Chapter> chapters, Chapter c) {
        ArrayList<Chapter> out = new ArrayList<>();

        for (Chapter cc : chapters) {
            if (cc.getParent() == c)
                out.add(cc);

        }
        return out;
    }

    /**
     * Pre-order: each chapter is followed by all its descendants, so [A(A1,A2), B] becomes A, A1,
     * A2, B; a null list gives an empty list.
     */
    public List<Chapter> flatten(List<Chapter> chapters) {
        ArrayList<Chapter> list = new ArrayList<Chapter>();
        if (chapters != null) {
            for (Chapter c : chapters) {
                List<Chapter> sub_chapters = c.getSubchapters();
                list.add(c);
                if (sub_chapters != null)
                    list.addAll(flatten(sub_chapters));
            }
        }
        return list;
    }

    private String inspectRecursive(List<Chapter> list, int level) {
        String out = "";

        for (Chapter c : list) {
            List<Chapter> sub = c.getSubchapters();
            // One dash per nesting level, printed in the seconds format.
            String line = StringUtils.repeat("-", level) + inspect(c, true);
            out += line + "\n";
            if (sub != null) {
                out += inspectRecursive(sub, level + 1);
            }
        }
        return out;
    }

    public String inspect(Chapters chapters) {
        if (chapters == null)
            return "Chapters is null";
        // Runs validation first, which also refreshes every chapter's notes.
        String errs = validate(chapters);

        String info = inspectRecursive(chapters.topLevel(), 0);
        if (!errs.isEmpty())
            return info + "\nErrors: " + errs;
        return info;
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

    /**
     * Prepends each ancestor's title while climbing the parents: "Intro" under "Part 1" under
     * "Book" gives "Book > Part 1 > Intro"; a chapter with no parent gives just its title.
     */
    public String titleWithParents(Chapter c) {
        String parents = "";
        Chapter p = c.getParent();
        for (; p != null; p = p.getParent()) {
            if (!parents.isEmpty())
                parents = " > " + parents;
            parents = p.getTitle() + parents;
        }

        if (parents.isEmpty())
            return c.getTitle();
        return parents + " > " + c.getTitle();

    }

    /**
     * With seconds set, ms values are divided by 1000 as floats and %f prints six decimals, so
     * 90500 shows as 90.500000. A non-null subchapter list adds a count suffix even when it is
     * empty.
     */
    public String inspect(Chapter c, boolean seconds) {
        String name = "";
        List<Chapter> sub = c.getSubchapters();
        if (sub != null) {
            name += " (Contains " + sub.size() + " subchapters)";
        }

        String line;
        if (seconds)
            line = String.format("%f %f %s %s", c.start_offset_ms / 1000f, c.length_ms / 1000f, c.getTitle(), name);
        else
            line = String.format("%d %d %s %s", c.start_offset_ms, c.length_ms, c.getTitle(), name);
        return line;
    }

    public String inspectHeaders() {
        return "Title\tStart\tLength\tstart_ms\tlength_ms\tNotes";
    }


    /**
     * Integer division drops the leftover ms, and minutes never roll into hours: 3725999 ms prints
     * "62:05".
     */
    public String msToMinutesAndSeconds(long ms) {
        ms = ms / 1000;
        String tm = String.format("%d:%02d", ms / 60, ms % 60);
        return tm;
    }

    public String inspectTabs(Chapter c) {
        return String.format("%s\t%s\t%s\t%d\t%d\t%s", c.getTitle(), msToMinutesAndSeconds(c.start_offset_ms), msToMinutesAndSeconds(c.length_ms), c.start_offset_ms, c.length_ms, c.notes);
    }

    public String inspect(Chapter c) {
        return inspect(c, false);
    }

    /**
     * Prints only the given list, not its subchapters, with sep after every line including the
     * last.
     */
    public String inspect(List<Chapter> list, boolean seconds, String sep) {
        String out = "";

        for (Chapter c : list) {
            String line = inspect(c, seconds);
            out += line + sep;
        }
        return out;
    }

    public String inspectTabs(Chapters list) {
        String out = "";

        for (Chapter c : list.flatten()) {
            out += inspectTabs(c) + "\n";
        }
        return out;
    }

    /**
     * Collects the non-empty stored notes in flattened order; notes must not be null, and a null
     * list yields an empty list.
     */
    public List<String> getNotes(Chapters list) {
        ArrayList<String> errs = new ArrayList<>();

        if (list != null) {
            for (Chapter c : list.flatten()) {
                if (!c.notes.isEmpty())
                    errs.add(c.notes);
            }
        }
        return errs;
    }

    public Set<String> getNotesSet(Chapters list) {
        HashSet<String> set = new HashSet<>();
        set.addAll(getNotes(list));
        return set;
    }

    /**
     * Compare two lists of chapters and return a string describing how they are different.
     */
    public String compareChapters(Chapters l1, Chapters l2) {
        // A null input is reported and ends the comparison, as do size and maxDepth mismatches.
        // Otherwise chapters are paired by index, and each differing title, start or length adds a
        // line. Those lines are returned with compareTo's value when it is non-zero, and an empty
        // string is returned when it is zero.
        String out = "";
        if (l1 == null)
            out += "l1 is null ";
        if (l2 == null)
            out += "l2 is null ";

        if (!out.isEmpty())
            return out.trim();

        if (l1.size() != l2.size())
            return "Size differs: " + l1.size() + " vs " + l2.size();
        if (l1.maxDepth() != l2.maxDepth())
            return "Max depth differs: " + l1.maxDepth() + " vs " + l2.maxDepth();

        for (int x = 0; x < l1.size(); x++) {
            Chapter c1 = l1.get(x);
            Chapter c2 = l2.get(x);
            if (!c1.getTitle().equals(c2.getTitle()))
                out += "Title differs at index " + x + ": " + c1.getTitle() + " vs " + c2.getTitle() + "\n";
            if (c1.start_offset_ms != c2.start_offset_ms)
                out += "Start differs at index " + x + ": " + c1.start_offset_ms + " vs " + c2.start_offset_ms + "\n";
            if (c1.length_ms != c2.length_ms)
                out += "Length differs at index " + x + ": " + c1.length_ms + " vs " + c2.length_ms + "\n";
        }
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
     * Scores a title by the text left after lower-casing and removing "chapter", spaces and
     * digits: "Chapter 12" scores 0, while "Chapter 3: The Storm" becomes ":thestorm" and scores
     * 9.
     */
    private int calcSimilarity(Chapter c) {
        String title = c.getTitle().toLowerCase().replace("chapter", "").replace(" ", "").trim();
        // get rid of numbers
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

    // For analysis... which chapters to return
    public Chapters determineBestChapters(Chapters c1, Chapters c2) {
        return determineBestChapters(c1, c2, 0);
    }

    /**
     * Tie-breaks in fixed order: a lone non-null list, then the larger size, then fewer stored
     * notes, then the higher title score, then c1. Example: two lists of size 20 with 2 notes each
     * and scores 9 and 0 return c1.
     */
    public Chapters determineBestChapters(Chapters c1, Chapters c2, long duration) {

        if (c1 == null && c2 != null) return c2;
        if (c2 == null && c1 != null) return c1;
        if (c1 == null && c2 == null) return null;

        Collection<String> errors1 = instance.getNotes(c1);
        Collection<String> errors2 = instance.getNotes(c2);
        int l1 = c1.size();
        int l2 = c2.size();
        int e1 = errors1.size();
        int e2 = errors2.size();

        // which has more chapters
        if (l1 > l2)
            return c1;
        if (l2 > l1)
            return c2;

        // which has least errors.
        if (e1 < e2)
            return c1;
        if (e2 < e1)
            return c2;

        c1.duration();
        c2.duration();

        // which has more descriptive titles (ignoring "chapter" and numbers)
        int sim1 = calcSimilarity(c1);
        int sim2 = calcSimilarity(c2);
        if (sim1 > sim2) return c1;
        if (sim2 > sim1) return c2;


        // arbitrary when equal
        return c1;
    }

    /**
     * Comma-joined flattened titles, each followed by " file:" and the name when file_name is
     * non-empty; file_name must not be null.
     */
    public String inspectTitles(Chapters chapters) {
        if (chapters == null)
            return "";
        String out = "";

        for (Chapter c : chapters.flatten()) {
            if (!out.isEmpty())
                out += ",";
            out += c.getTitle();
            if (!c.file_name.isEmpty())
                out += " file:" + c.file_name;
        }

        return out;
    }

    /**
     * Returns the first exact start match in the given list only, not in its subchapters, and null
     * when none matches.
     */
    public Chapter findByStartTime(List<Chapter> chapters, long start) {
        for (Chapter c : chapters) {
            if (c.start_offset_ms == start) {
                return c;
            }
        }
        return null;
    }

    /**
     * Counts chapters at every depth: two top-level chapters holding three subchapters in total
     * give 5.
     */
    public int countChapters(List<Chapter> chapters) {
        int count = 0;
        for (Chapter c : chapters) {
            count++;
            List<Chapter> sub = c.getSubchapters();
            if (sub != null)
                count += countChapters(sub);
        }
        return count;
    }

    /**
     * Returns only parentless chapters, in input order; children stay reachable through their
     * parent's subchapters. When a parent's subchapters nest further, so the list differs from its
     * flattening, the parent is detached from its own parent and every descendant is re-pointed at
     * it.
     */
    public List<Chapter> unflatten(List<Chapter> modified) {
        Chapter parent;
        List<Chapter> sub;
        List<Chapter> unflattened = new ArrayList<>();
        for (Chapter c : modified) {
            parent = c.getParent();
            if (parent == null) {
                unflattened.add(c);
            } else {
                sub = parent.getSubchapters();
                assert (sub.size() > 0);
                List<Chapter> subflat = flatten(sub);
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
