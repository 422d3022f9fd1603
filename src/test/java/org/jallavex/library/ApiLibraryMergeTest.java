/*
 * Tests ApiLibraryMerge, which reads books from a library server's API and merges them into a
 * local library. baseURL cuts a pasted address down to the server root, toBook maps one server
 * item to a Book, and mergeInto copies only the fields the local book lacks. The last test runs a
 * full merge against a stub server over HTTP: a dry run only counts, a real run adds and updates
 * books across page boundaries, and a wrong password fails with the server's 401.
 */
package org.jallavex.library;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.progress.NullProgressTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.libraryapi.LibraryApiServer;

import static org.junit.jupiter.api.Assertions.*;

/** Server items become books; a matched book only takes the fields it lacks, unless locked or a dry run. */
class ApiLibraryMergeTest {

    /**
     * One server item. Its series field names two series with sequences, and its duration has a
     * fractional part.
     */
    private static final String ITEM = """
            {"id": "li_1", "media": {"duration": 3600.4, "metadata": {
              "title": "Foundation", "authorName": "Isaac Asimov", "narratorName": "Scott Brick",
              "seriesName": "Foundation #1, Other #3", "genres": ["Science Fiction", "Classics"],
              "asin": "B000TEST01", "publisher": "Random House", "description": "Psychohistory."}}}
            """;

    @Test
    void serverRootAndItemConversion() {
        // Everything from "/api" on is dropped, keeping a prefix such as "/lib". Without "/api"
        // the whole path goes and only scheme and host remain.
        assertEquals("https://host:8000", ApiLibraryMerge.baseURL("https://host:8000/api/libraries"));
        assertEquals("https://host:8000/lib", ApiLibraryMerge.baseURL("https://host:8000/lib/api"));
        assertEquals("http://host", ApiLibraryMerge.baseURL("http://host/some/page.html"));

        Book b = ApiLibraryMerge.toBook(new JSONObject(ITEM));
        assertEquals("B000TEST01", b.getAsin());
        assertEquals("Foundation", b.getFullTitle());
        assertEquals("Isaac Asimov", b.getAuthor());
        // Only the first series of "Foundation #1, Other #3" is kept, split into the name
        // "Foundation" and the sequence "1".
        assertEquals("Foundation", b.get(BookElement.series_name));
        assertEquals("1", b.get(BookElement.series_sequence));
        assertEquals("Science Fiction, Classics", b.getGenre());
        // The fractional duration 3600.4 gives 3600 whole seconds.
        assertEquals(3600, b.getDurationSeconds());
        // An item without media metadata gives null instead of a book.
        assertNull(ApiLibraryMerge.toBook(new JSONObject("{\"id\": \"x\"}")));
    }

    @Test
    void mergeFillsOnlyMissingFields() {
        Book remote = ApiLibraryMerge.toBook(new JSONObject(ITEM));
        Book local = new Book();
        local.setAsin("B000TEST01");
        local.setFullTitle("Foundation (local title)");

        // A dry run returns true because it would change the book, yet it leaves every field as it
        // was.
        assertTrue(ApiLibraryMerge.mergeInto(local, remote, true));
        assertFalse(local.has(BookElement.narrated_by), "a dry run changes nothing");

        assertTrue(ApiLibraryMerge.mergeInto(local, remote, false));
        // The local title is kept because the local book already has one; only empty fields such
        // as the narrator are filled.
        assertEquals("Foundation (local title)", local.getFullTitle());
        assertEquals("Scott Brick", local.getNarratedBy());
        // After the real merge nothing is missing, so a second merge reports no change.
        assertFalse(ApiLibraryMerge.mergeInto(local, remote, false), "nothing left to take");

        Book locked = new Book();
        locked.setAsin("B000TEST01");
        locked.setLocked(true);
        // A locked book takes nothing, not even fields it lacks.
        assertFalse(ApiLibraryMerge.mergeInto(locked, remote, false));
        assertFalse(locked.has(BookElement.author));
    }

    @Test
    void mergeReadsEveryPageDryRunChangesNothingWrongPasswordIsRefused(@TempDir File dir) throws Exception {
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        Book local = new Book();
        local.setAsin("B000TEST01");
        local.setFullTitle("Foundation (local title)");
        // takeBook returns "" when the book is added.
        assertEquals("", a.takeBook(local));

        // 101 books: one more than a page.
        JSONArray items = new JSONArray().put(new JSONObject(ITEM).getJSONObject("media").getJSONObject("metadata").put("duration", 60));
        for (int i = 1; i <= 100; i++)
            items.put(new JSONObject().put("asin", String.format("B0PAGE%04d", i)).put("title", "Paged " + i).put("duration", 60));
        File data = new File(dir, "library.json");
        // The stub knows the user "reader" with password "s3cret" and serves one book library "l1"
        // with these items.
        Files.writeString(data.toPath(), new JSONObject().put("users", new JSONObject().put("reader", "s3cret"))
                .put("libraries", new JSONArray().put(new JSONObject().put("id", "l1").put("mediaType", "book").put("items", items))).toString());
        // Port 0 lets the stub take any free port, which is read back for the URL.
        HttpServer server = LibraryApiServer.start(0, data);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/library";
        try {
            ApiLibraryMerge dry = new ApiLibraryMerge(a, url, "reader", "s3cret");
            dry.setDryRun(true);
            String report = dry.merge(new NullProgressTask());
            // The report counts the 100 new asins as additions and the local Foundation as the one
            // update, while the library stays at one book.
            assertTrue(report.contains("Would add: 100") && report.contains("Would update: 1"), report);
            assertEquals(1, a.getBookCount());
            assertFalse(local.has(BookElement.narrated_by));

            String done = new ApiLibraryMerge(a, url, "reader", "s3cret").merge(new NullProgressTask());
            assertTrue(done.contains("Added: 100") && done.contains("Updated: 1"), done);
            assertEquals(101, a.getBookCount());
            assertEquals("Scott Brick", local.getNarratedBy());
            // The last record sits beyond the first page, so finding it shows that every page was
            // read.
            assertEquals("Paged 100", a.findByASIN("B0PAGE0100").getFullTitle());

            Exception e = assertThrows(Exception.class, () -> new ApiLibraryMerge(a, url, "reader", "wrong").merge(new NullProgressTask()));
            // Wrong credentials end the merge with an exception whose message carries the 401
            // status.
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        } finally {
            // Stops the stub even when an assertion fails, so its port is released.
            server.stop(0);
        }
    }
}
