/*
 * Holds a book's chapters as a list of top-level chapters, each added as a deep copy. Sources can
 * be a Book's JSON, a JSON array, a list or another Chapters. get, find, indexOf and duration walk
 * flatten(), which lists each top-level chapter followed by its direct subchapters only, while
 * size and maxDepth recurse through every level. Ordering and equality go through compare, which
 * checks list sizes, then each chapter's compareTo, then the nested lists.
 */
package org.jallavex.books;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.desktop.swt.manager.Version;

public class Chapters implements Comparable<Chapters> {
    private static final Log log = LogFactory.getLog(Chapters.class);

    public List<Chapter> chapters = new ArrayList<>();
    String name = "Chapters";

    public Chapters() {

    }

    public Chapters(Book b) {
        name = b.toString();
        JSONArray arr = b.getChapterJSON();
        if (arr != null && arr.length() > 0) {
            add(arr);
        }
    }

    public void add(JSONObject j) {
        Chapter c = new Chapter(j);
        add(c);
    }

    public void add(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            Chapter c = new Chapter(j);
            add(c);
        }
    }

    public Chapters(JSONArray arr) {
        add(arr);
    }

    public Chapters(List<Chapter> list) {
        addAll(list);
    }

    public void addAll(List<Chapter> list) {
        for (Chapter c : list) {
            add(c);
        }
    }

    public Chapters(Chapters list) {
        addAll(list.chapters);
        // With assertions on, a dev build checks that the copy compares equal to its source.
        assert (!Version.isDev || this.equals(list));
    }

    public void add(Chapter c) {

        if (c == null) {
            log.error("Chapter is null");
            throw new NullPointerException("Chapter is null");
        }
        chapters.add(new Chapter(c));
    }

    /**
     * Deeper descendants are left out, and the returned chapters are the stored objects, not
     * copies.
     */
    public List<Chapter> flatten() {
        List<Chapter> out = new ArrayList<>();

        for (Chapter c : chapters) {
            out.add(c);
            if (c.getSubchapters() != null) {
                out.addAll(c.getSubchapters());
            }
        }
        return out;
    }

    public JSONArray toJSONArray() {
        JSONArray arr = new JSONArray();
        for (Chapter c : chapters) {
            arr.put(c.toJSON());
        }
        return arr;
    }

    private int count(List<Chapter> s) {
        int count = 0;
        for (Chapter c : s) {
            count++;
            if (c.getSubchapters() != null) {
                count += count(c.getSubchapters());
            }
        }
        return count;
    }

    public int size() {
        return count(chapters);
    }

    /**
     * A shorter list sorts first by the size difference, so 3 against 5 gives -2. At the same
     * position, a chapter without subchapters sorts before one that has them.
     */
    public static int compare(List<Chapter> l1, List<Chapter> l2) {
        if (l1.size() != l2.size()) {
            return l1.size() - l2.size();
        }
        for (int i = 0; i < l1.size(); i++) {
            Chapter c1 = l1.get(i);
            Chapter c2 = l2.get(i);

            int cmp = c1.compareTo(c2);
            if (cmp != 0) {
                return cmp;
            }

            List<Chapter> s1 = c1.getSubchapters();
            List<Chapter> s2 = c2.getSubchapters();
            if (s1 != null || s2 != null) {
                if (s1 == null || s2 == null) {
                    return (s1 == null) ? -1 : 1;
                }
                cmp = compare(s1, s2);
                if (cmp != 0) {
                    return cmp;
                }
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Chapters o) {
        return compare(chapters, o.chapters);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof Chapters) {
            Chapters c = (Chapters) o;
            return compareTo(c) == 0;
        }

        return false;
    }

    /**
     * The top level counts as depth 1, so children without grandchildren give 2, and an empty list
     * gives the starting depth.
     */
    int maxDepth(List<Chapter> list, int currentDepth) {
        int max = currentDepth;

        for (Chapter c : list) {
            if (c.getSubchapters() != null) {
                int depth = maxDepth(c.getSubchapters(), currentDepth + 1);
                if (depth > max) {
                    max = depth;
                }
            }
        }
        return max;
    }

    public int maxDepth() {
        return maxDepth(chapters, 1);
    }

    @Override
    public String toString() {
        return name + ":" + size() + " depth=" + maxDepth();
    }

    public boolean isEmpty() {
        return chapters.isEmpty();
    }

    /**
     * Sums over flatten(), so a parent's length and its direct children's lengths are all added.
     */
    public long duration() {
        long d = 0;
        for (Chapter c : flatten()) {
            d += c.length_ms;
        }
        return d;
    }

    public List<Chapter> topLevel() {
        return chapters;
    }

    public Chapter get(int x) {
        List<Chapter> l = flatten();
        return l.get(x);
    }

    public String inspect() {
        return ChaptersUtils.instance.inspect(this);
    }


    /**
     * The first match in flatten order wins. A time inside both a parent and its child returns the
     * parent, and a shared boundary returns the earlier chapter.
     */
    public Chapter find(long ms) {
        for (Chapter c : flatten()) {
            if (c.contains(ms)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Matching uses start, length and title through Chapter.equals, and the index is a position in
     * flatten(), not in the top-level list.
     */
    public int indexOf(Chapter chapter) {
        int i = 0;
        for (Chapter c : flatten()) {
            if (c.equals(chapter)) {
                return i;
            }
            i++;
        }
        return -1;
    }

}
