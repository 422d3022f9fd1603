package org.jallavex.filenaming;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jallavex.books.Book;

/**
 * The file each book was given by a naming test run, in the order the books were added.
 */
public class BookNameMap {
    private final Map<Book, File> files = new LinkedHashMap<>();

    public void add(Book b, File f) {
        files.put(b, f);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Book, File> e : files.entrySet()) {
            sb.append(e.getKey()).append(" -> ").append(e.getValue().getAbsolutePath()).append('\n');
        }
        return sb.toString();
    }
}
