package org.jallavex.filenaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;

/**
 * Works out, without touching any file, the file name each book would get under a naming
 * strategy. Names are unique among the books given, ignoring case, so that no two books share a
 * path on a case-insensitive drive.
 */
public class PreviewStrategyChange {
    private static final Log log = LogFactory.getLog(PreviewStrategyChange.class);

    /**
     * Collision numbers 0 to MAX_COLLISIONS - 1 are tried for each book.
     */
    static final int MAX_COLLISIONS = 10;

    private final Map<Book, String> newPaths = new LinkedHashMap<>();
    private String error = "";

    /**
     * A book keeps its current name when that name is still one the strategy can give it and no
     * other book claimed it first, so unchanged books are never pushed aside by renamed ones.
     * The others get the first free collision variant. On an error no paths are kept.
     */
    public PreviewStrategyChange(BookFileNameStrategy strategy, List<Book> books) {
        error = strategy.verify();
        if (!error.isEmpty()) return;

        Map<String, Book> taken = new HashMap<>();
        Map<Book, List<String>> candidates = new LinkedHashMap<>();
        for (Book b : books) {
            List<String> list = new ArrayList<>();
            for (int x = 0; x < MAX_COLLISIONS; x++) {
                list.add(normalize(strategy.getFilePath(b, x)));
            }
            candidates.put(b, list);
        }

        // Books already at one of their candidate names keep it.
        for (Book b : books) {
            String current = normalize(b.getFilename());
            if (candidates.get(b).contains(current) && !taken.containsKey(key(current))) {
                taken.put(key(current), b);
                newPaths.put(b, current);
            }
        }

        for (Book b : books) {
            if (newPaths.containsKey(b)) continue;
            String found = null;
            for (String p : candidates.get(b)) {
                if (!p.isEmpty() && !taken.containsKey(key(p))) {
                    found = p;
                    break;
                }
            }
            if (found == null) {
                error = "No free file name for " + b + " (tried " + candidates.get(b).get(0) + ")";
                newPaths.clear();
                return;
            }
            taken.put(key(found), b);
            newPaths.put(b, found);
        }
        log.info("Previewed " + newPaths.size() + " names, " + getChangedPaths().size() + " changed");
    }

    private static String normalize(String path) {
        return path.replace('\\', '/');
    }

    private static String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    /**
     * Empty when the strategy is valid and every book got a name.
     */
    public String getError() {
        return error;
    }

    /**
     * The new file name, in the same form as Book.getFilename(); null for a book not previewed.
     */
    public String getNewPath(Book b) {
        return newPaths.get(b);
    }

    /**
     * Books whose new name differs from their current one, in the order they were given. A change
     * of case alone counts.
     */
    public List<Book> getChangedPaths() {
        List<Book> out = new ArrayList<>();
        for (Map.Entry<Book, String> e : newPaths.entrySet()) {
            if (!e.getValue().equals(normalize(e.getKey().getFilename()))) out.add(e.getKey());
        }
        return out;
    }
}
