package org.jallavex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

/**
 * Diagnostics for a library scan that found the same book twice: logs the books that share a
 * value.
 */
public class PossibleDuplicates {
    private static final Log LOG = LogFactory.getLog(PossibleDuplicates.class);

    /**
     * Groups the books by the value of element (by product id when element is null) and logs
     * every group of two or more. Books with an empty value are not grouped.
     */
    public static void findDuplicateKeys(ArrayList<Book> books, BookElement element) {
        String what = element == null ? "product_id" : element.name();
        Map<String, List<Book>> byValue = new LinkedHashMap<>();
        for (Book b : books) {
            Object v = element == null ? b.getProductId() : b.get(element);
            String value = v == null ? "" : v.toString();
            if (value.isEmpty()) continue;
            byValue.computeIfAbsent(value, k -> new ArrayList<>()).add(b);
        }

        int groups = 0;
        for (Map.Entry<String, List<Book>> e : byValue.entrySet()) {
            if (e.getValue().size() < 2) continue;
            groups++;
            StringBuilder sb = new StringBuilder("Duplicate " + what + " " + e.getKey() + " in " + e.getValue().size() + " books:");
            for (Book b : e.getValue()) sb.append("\n  ").append(b.inspectKeys());
            LOG.warn(sb);
        }
        LOG.info("Checked " + books.size() + " books for duplicate " + what + ": " + groups + " duplicated");
    }
}
