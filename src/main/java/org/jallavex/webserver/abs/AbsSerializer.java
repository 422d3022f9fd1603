package org.jallavex.webserver.abs;

import org.jallavex.books.Book;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Ids of the books as web play clients know them. */
public class AbsSerializer {
    /** A book's item id: a UUID derived from its key, so it stays the same across runs. */
    public static String itemId(Book b) {
        return UUID.nameUUIDFromBytes(b.getKey().getBytes(StandardCharsets.UTF_8)).toString();
    }
}
