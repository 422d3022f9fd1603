/*
 * Tests moving book files when a library's naming scheme changes from the default to author/title.
 * library() opens a library whose two mp3s are named by the default scheme and refreshes its
 * cache. It then sets the record's paths to the author/title scheme and returns a strategy built
 * from them; the library keeps its old naming until setFileNamingStrategy is called. book() adds a
 * book to that library. One test previews the change, saves, relocates and checks the files, the
 * log, the backup and books.json. The other checks that a file already at the destination gives a
 * warning but does not block.
 */
package org.jallavex.library;

import java.io.File;
import java.nio.file.Files;

import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.PreviewStrategyChange;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.filenaming.SampleStrategy;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jallavex.library.LibraryTestDirs.write;
import static org.junit.jupiter.api.Assertions.*;

/** Library Settings OK after a naming change: the files move where the new naming scheme puts them. */
class ReorganizeTest {
    @TempDir
    File dir;
    /**
     * Both fields are set by library(), which must run before book() uses a.
     */
    File lib;
    Audible a;
    final NullProgressTask task = new NullProgressTask();

    @AfterEach
    void closeLibrary() {
        Audible.instance = null;
    }

    /**
     * The productId is "P" plus the asin, e.g. "PB000000001". The book is accepted only if
     * takeBook returns an empty string.
     */
    private Book book(String asin, String title, String author, String filename) {
        Book b = new Book();
        b.setAsin(asin);
        b.setProductId("P" + asin);
        b.setFullTitle(title);
        b.setAuthor(author);
        b.setFilename(filename);
        assertEquals("", a.takeBook(b));
        return b;
    }

    /** A library with books/first.mp3 and books/second.mp3, named by the default scheme; returns the author/title scheme. */
    private BookFileNameStrategy library() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        lib = new File(dir, "lib");
        write(lib, "books/first.mp3");
        write(lib, "books/second.mp3");
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        a = new Audible(AudibleQueues.instance, r);
        Audible.instance = a;
        // The cache is refreshed while the record still uses the default paths, so first.mp3 and
        // second.mp3 are found as named by that scheme.
        a.updateFileCache(task, "test");
        r.setBooksPath(SampleStrategies.instance.getBooksPath(SampleStrategy.author_title));
        r.setPodcastsPath(SampleStrategies.instance.defaultPodcastPath());
        return new BookFileNameStrategy(r);
    }

    @Test
    void relocateMovesFilesToTheNewSchemeAndSavesTheNewNames() throws Exception {
        BookFileNameStrategy s = library();
        Book first = book("B000000001", "First Sine Book", "Alice Author", "first");
        book("B000000002", "Second Tone", "Bob Writer", "second");

        // Both books are expected to change path. The new path is author/title/title with no
        // extension, e.g. "Alice Author/First Sine Book/First Sine Book".
        PreviewStrategyChange p = new PreviewStrategyChange(s, BookLibrary.reorganizableBooks(a.getBooks()));
        assertEquals(2, p.getChangedPaths().size());
        assertEquals("Alice Author/First Sine Book/First Sine Book", p.getNewPath(first));

        // After saving and switching the strategy, relocate is expected to write
        // reorganize_log.txt and books_before_reorganize.json, and to store the new names in
        // books.json.
        a.save(task);
        a.setFileNamingStrategy(s);
        BookLibrary.RelocateResult r = a.relocate(task, a.getBooks());
        // The report is shown as the failure message if the relocation was not clean.
        assertTrue(r.isClean(), r.report);
        assertEquals(2, r.moved);
        assertTrue(new File(lib, "books/Alice Author/First Sine Book/First Sine Book.mp3").isFile());
        assertTrue(new File(lib, "books/Bob Writer/Second Tone/Second Tone.mp3").isFile());
        assertFalse(new File(lib, "books/first.mp3").exists());
        assertTrue(new File(lib, "reorganize_log.txt").isFile());
        assertTrue(new File(lib, "books_before_reorganize.json").isFile());
        assertTrue(Files.readString(new File(lib, "books.json").toPath()).contains("Bob Writer/Second Tone/Second Tone"));

        // Run again: everything is where the scheme puts it.
        assertEquals(0, a.relocate(task, a.getBooks()).total);
    }

    @Test
    void preflightWarnsOfFilesAlreadyAtTheDestination() throws Exception {
        BookFileNameStrategy s = library();
        book("B000000001", "First Sine Book", "Alice Author", "first");
        // Puts a file exactly where the first book's audio would move under the new scheme.
        write(lib, "books/Alice Author/First Sine Book/First Sine Book.mp3");

        PreviewStrategyChange p = new PreviewStrategyChange(s, a.getBooks());
        // Only one book exists in this test, so one file is counted to move. It gets one warning
        // containing "already at", while ok() still holds.
        BookLibrary.Preflight pf = a.preflightReorganize(task, p, p.getChangedPaths());
        assertTrue(pf.ok(), "an occupied destination warns, it does not block");
        assertEquals(1, pf.warnings.size());
        assertTrue(pf.warnings.get(0).contains("already at"));
        assertEquals(1, pf.filesToMove);
    }
}
