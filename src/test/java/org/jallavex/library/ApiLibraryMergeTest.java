package org.jallavex.library;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Server items become books; a matched book only takes the fields it lacks, unless locked or a dry run. */
class ApiLibraryMergeTest {

    private static final String ITEM = """
            {"id": "li_1", "media": {"duration": 3600.4, "metadata": {
              "title": "Foundation", "authorName": "Isaac Asimov", "narratorName": "Scott Brick",
              "seriesName": "Foundation #1, Other #3", "genres": ["Science Fiction", "Classics"],
              "asin": "B000TEST01", "publisher": "Random House", "description": "Psychohistory."}}}
            """;

    @Test
    void serverRootAndItemConversion() {
        assertEquals("https://host:8000", ApiLibraryMerge.baseURL("https://host:8000/api/libraries"));
        assertEquals("https://host:8000/lib", ApiLibraryMerge.baseURL("https://host:8000/lib/api"));
        assertEquals("http://host", ApiLibraryMerge.baseURL("http://host/some/page.html"));

        Book b = ApiLibraryMerge.toBook(new JSONObject(ITEM));
        assertEquals("B000TEST01", b.getAsin());
        assertEquals("Foundation", b.getFullTitle());
        assertEquals("Isaac Asimov", b.getAuthor());
        assertEquals("Foundation", b.get(BookElement.series_name));
        assertEquals("1", b.get(BookElement.series_sequence));
        assertEquals("Science Fiction, Classics", b.getGenre());
        assertEquals(3600, b.getDurationSeconds());
        assertNull(ApiLibraryMerge.toBook(new JSONObject("{\"id\": \"x\"}")));
    }

    @Test
    void mergeFillsOnlyMissingFields() {
        Book remote = ApiLibraryMerge.toBook(new JSONObject(ITEM));
        Book local = new Book();
        local.setAsin("B000TEST01");
        local.setFullTitle("Foundation (local title)");

        assertTrue(ApiLibraryMerge.mergeInto(local, remote, true));
        assertFalse(local.has(BookElement.narrated_by), "a dry run changes nothing");

        assertTrue(ApiLibraryMerge.mergeInto(local, remote, false));
        assertEquals("Foundation (local title)", local.getFullTitle());
        assertEquals("Scott Brick", local.getNarratedBy());
        assertFalse(ApiLibraryMerge.mergeInto(local, remote, false), "nothing left to take");

        Book locked = new Book();
        locked.setAsin("B000TEST01");
        locked.setLocked(true);
        assertFalse(ApiLibraryMerge.mergeInto(locked, remote, false));
        assertFalse(locked.has(BookElement.author));
    }
}
