/*
 * Tests which files in a library's folders belong to no book, and deleting them. The library holds
 * one known book's mp3, a stray mp3, a text file and a folder of two mp3s. The test refreshes the
 * file cache, adds the book, finds orphans, deletes them, refreshes again, and expects nothing
 * left but the book's file.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.OrphanFiles;
import org.jallavex.books.Book;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jallavex.library.LibraryTestDirs.write;
import static org.junit.jupiter.api.Assertions.*;

/** Orphaned Files: which files in the library folders belong to no book, and deleting them. */
class OrphanFilesTest {
    @TempDir
    File dir;

    /**
     * Audible.instance is static and set by the test, so it is cleared after each test to keep
     * this library out of later ones.
     */
    @AfterEach
    void closeLibrary() {
        Audible.instance = null;
    }

    /**
     * Turns the orphans into their relative paths, in the order getOrphans returns them, so they
     * can be compared with a plain list.
     */
    private static List<String> names(OrphanFiles o) {
        List<String> out = new ArrayList<>();
        for (FileEntry e : o.getOrphans()) out.add(e.relativePath());
        return out;
    }

    @Test
    void audioOfNoBookAndAudiobookFoldersAreOrphansAndDeleteRemovesThem() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        File lib = new File(dir, "lib");
        write(lib, "books/Known.mp3");
        write(lib, "books/Stray.mp3");
        write(lib, "books/notes.txt");
        write(lib, "books/Folder Book/part 1.mp3");
        write(lib, "books/Folder Book/part 2.mp3");
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        Audible a = new Audible(AudibleQueues.instance, r);
        Audible.instance = a;
        NullProgressTask task = new NullProgressTask();
        // The cache has to be refreshed before takeBook, so the known book can find
        // books/Known.mp3.
        a.updateFileCache(task, "test");
        Book known = new Book();
        known.setAsin("B000000001");
        known.setFullTitle("Known");
        known.setFilename("Known");
        assertEquals("", a.takeBook(known));

        // The folder of mp3s is expected as a single entry, "Folder Book", listed before
        // Stray.mp3.
        OrphanFiles orphans = a.findOrphanedFiles();
        // Not the book's own file, not a text file, not the files inside an audiobook folder.
        assertEquals(List.of("Folder Book", "Stray.mp3"), names(orphans));

        a.deleteFiles(orphans.getOrphans(), task);
        // The cache is refreshed after deleting so that the second findOrphanedFiles sees the
        // folder as it now is on disk.
        a.updateFileCache(task, "deleted");
        assertFalse(new File(lib, "books/Stray.mp3").exists());
        assertFalse(new File(lib, "books/Folder Book").exists());
        assertTrue(new File(lib, "books/Known.mp3").isFile());
        assertTrue(a.findOrphanedFiles().isEmpty());
    }
}
