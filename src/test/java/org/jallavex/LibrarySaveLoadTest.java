package org.jallavex;

import java.io.File;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.NullProgressTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A library saved to books.json and opened again the way LibraryManager does it
 * (new Audible(AudibleQueues.instance, record), then load).
 */
class LibrarySaveLoadTest {
    @TempDir
    File dir;

    @AfterEach
    void closeLibrary() {
        Audible.instance = null;
    }

    private static void initDirectories(File meta) throws Exception {
        try {
            Directories.assertInitialized();
        } catch (IllegalStateException notYet) {
            assertTrue(meta.mkdirs());
            Directories.init(meta);
        }
        assertFalse(Directories.getReadOnly(), "books.json is not written in read-only mode");
    }

    /** A record for an empty library folder, with the settings folder ready. */
    private LibraryRecord newLibrary() throws Exception {
        initDirectories(new File(dir, "meta"));
        File libDir = new File(dir, "library");
        assertTrue(libDir.mkdirs());
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(libDir.getAbsolutePath());
        return r;
    }

    @Test
    void savedLibraryLoadsBackWithTheSameBooks() throws Exception {
        LibraryRecord r = newLibrary();
        File libDir = new File(r.getLibrary_path());
        NullProgressTask task = new NullProgressTask();

        Audible lib = new Audible(org.jallavex.queues.AudibleQueues.instance, r);
        Audible.instance = lib; // as AudibleGUI.setAudible does

        Book dune = new Book();
        dune.setProductId("BK_1");
        dune.setAsin("B001");
        dune.setFullTitle("Dune: Unabridged");
        dune.setAuthor("Frank Herbert");
        dune.setPurchaseDate("2021-03-04");
        dune.setDurationSeconds(4500);
        dune.set(BookElement.ayce, true);
        dune.setChapters(new JSONArray().put(new JSONObject().put("title", "One").put("start_offset_ms", 0).put("length_ms", 4500000)));

        // Same title, no product id: keyed by its ASIN, and named apart from the first book.
        Book other = new Book();
        other.setAsin("B002");
        other.setFullTitle("Dune");

        assertEquals("", lib.takeBook(dune));
        assertEquals("", lib.takeBook(other));
        assertFalse(lib.takeBook(new Book(dune)).isEmpty(), "a book with the same key is refused");
        assertEquals("Dune", dune.getFullTitle());
        assertEquals("B002", other.getKey());
        assertFalse(dune.getFilename().isEmpty());
        assertNotEquals(dune.getFilename().toLowerCase(), other.getFilename().toLowerCase());

        lib.save(task);
        assertTrue(new File(libDir, "books.json").length() > 0);

        Audible loaded = new Audible(org.jallavex.queues.AudibleQueues.instance, r);
        Audible.instance = loaded;
        loaded.load(task);
        assertEquals(2, loaded.getBookCount());

        Book d = loaded.findByKey("BK_1");
        assertNotNull(d);
        assertNotSame(dune, d);
        assertEquals("Dune", d.getFullTitle());
        assertEquals("Frank Herbert", d.getAuthor());
        assertEquals("2021-03-04", d.getPurchaseDateSortable());
        assertEquals(4500, d.getDurationSeconds());
        assertTrue(d.is_ayce());
        assertEquals(1, d.getChapterCount());
        assertEquals(dune.getFilename(), d.getFilename());
        assertSame(d, loaded.findByASIN("B001"));
        assertSame(d, loaded.fileNameMap.findBookByName(dune.getFilename().toUpperCase()));

        Book o = loaded.findByKey("B002");
        assertNotNull(o);
        assertEquals(other.getFilename(), o.getFilename());
    }

    @Test
    void anUpdateThatDropsTheProductIdLeavesNoLookupToABookOutsideTheLibrary() throws Exception {
        Audible lib = new Audible(org.jallavex.queues.AudibleQueues.instance, newLibrary());
        Audible.instance = lib;

        Book book = new Book();
        book.setProductId("BK_1");
        book.setAsin("B001");
        book.setFullTitle("Dune");
        assertEquals("", lib.takeBook(book));
        Book update = new Book(book);
        update.setProductId("");
        lib.updateBookAndRetag(update, book, null, false, new NullProgressTask());

        Book other = new Book();
        other.setAsin("B002");
        other.setFullTitle("Other");
        assertNull(lib.findBook(other));
    }
}
