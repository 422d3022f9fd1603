/*
 * Tests BookMover on a temporary library that holds one single-file book, with its audio in books/
 * and its cover in art/. Each test builds that library through library(). It writes the two files,
 * refreshes the library's file cache and adds the book, in that order. The tests then check four
 * things: planning lists the moves without touching disk, executing moves both files and renames
 * the book, an occupied or blocked destination leaves every file and the filename as they were,
 * and moveToOwnDirectory picks a free folder name.
 */
package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Renaming a single-file book moves its audio and cover on disk and in the library's file cache. */
class BookMoverTest {
    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so every library path
     * here is resolved under a new, empty folder.
     */
    @TempDir
    File dir;

    /**
     * Creates any missing parent folders, then writes the relative path itself as the content so
     * the file is never empty.
     */
    private File write(String rel) throws IOException {
        File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), rel);
        return f;
    }

    /** A library holding one book "Old" with books/Old.m4b and art/Old.jpg. */
    private BookLibrary library(Book b) throws IOException {
        write("books/Old.m4b");
        write("art/Old.jpg");
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(dir.getAbsolutePath());
        BookLibrary lib = new BookLibrary(r);
        // The cache refresh has to come after the files are written and before takeBook, so the
        // library can find Old.m4b and Old.jpg when it takes the book.
        lib.updateFileCache(new NullProgressTask(), "test");
        b.setAsin("B0TESTBOOK");
        b.setProductId("BK_TEST_000001");
        b.setFullTitle("Old");
        b.setFilename("Old");
        // The test counts an empty string from takeBook as the book being accepted; any other text
        // fails the setup.
        assertEquals("", lib.takeBook(b));
        return lib;
    }

    @Test
    void planListsMovesAndExecuteMovesFilesAndRenamesBook() throws Exception {
        Book b = new Book();
        BookLibrary lib = library(b);

        // The two expected moves are books/Old.m4b to books/Author/New.m4b and art/Old.jpg to
        // art/Author/New.jpg, as the checks after execute confirm.
        BookMover.MovePlan plan = BookMover.plan(lib, b, "Author/New");
        assertEquals(2, plan.moves.size());
        assertFalse(plan.isNoop());
        // Planning touches nothing.
        assertTrue(new File(dir, "books/Old.m4b").isFile());
        assertFalse(new File(dir, "books/Author").exists());

        BookMover.execute(lib, plan);
        assertFalse(new File(dir, "books/Old.m4b").exists());
        assertFalse(new File(dir, "art/Old.jpg").exists());
        assertTrue(new File(dir, "books/Author/New.m4b").isFile());
        assertTrue(new File(dir, "art/Author/New.jpg").isFile());
        assertEquals("Author/New", b.getFilename());
        // These checks show the rename reached the library's lookups as well as the disk: the
        // media lookup and fileNameMap both resolve the new name.
        assertEquals(new File(dir, "books/Author/New.m4b"), lib.getMediaFile(FileType.M4B, b));
        assertSame(b, lib.fileNameMap.findBookByName("Author/New"));

        // Same name again: nothing to do.
        assertTrue(BookMover.plan(lib, b, "Author/New").isNoop());
    }

    @Test
    void occupiedDestinationRefusedUnlessOnlyPreviewing() throws Exception {
        Book b = new Book();
        BookLibrary lib = library(b);
        write("books/Author/New.m4b");

        // With the destination audio already present, the two-argument plan and move both throw
        // IOException. Passing false still lists both moves, which gives a preview without the
        // check.
        assertThrows(IOException.class, () -> BookMover.plan(lib, b, "Author/New"));
        assertEquals(2, BookMover.plan(lib, b, "Author/New", false).moves.size());
        assertThrows(IOException.class, () -> BookMover.move(lib, b, "Author/New"));
        assertTrue(new File(dir, "books/Old.m4b").isFile());
        assertEquals("Old", b.getFilename());
    }

    @Test
    void failedMoveLeavesEveryFileWhereItWas() throws Exception {
        Book b = new Book();
        BookLibrary lib = library(b);
        // A plain file where the new audio directory should go makes the audio move fail.
        write("books/Author");

        // The plain file books/Author stands where the new audio folder must be created, so the
        // audio move fails. The checks then show the cover was not moved either, and the filename
        // is unchanged.
        assertThrows(IOException.class, () -> BookMover.move(lib, b, "Author/New"));
        assertTrue(new File(dir, "books/Old.m4b").isFile());
        assertTrue(new File(dir, "art/Old.jpg").isFile());
        assertFalse(new File(dir, "art/Author/New.jpg").exists());
        assertEquals("Old", b.getFilename());
    }

    @Test
    void moveToOwnDirectorySkipsExistingDirectories() throws Exception {
        Book b = new Book();
        BookLibrary lib = library(b);
        // Someone else's folder named like the book.
        write("books/Old/other.txt");

        // Because books/Old already exists, the test expects the suffix _1, giving "Old_1/Old".
        // The book and its file are moved at once, without a separate execute.
        BookMover.MovePlan plan = BookMover.moveToOwnDirectory(lib, b);
        assertEquals("Old_1/Old", plan.newFilename);
        assertTrue(new File(dir, "books/Old_1/Old.m4b").isFile());
        assertEquals("Old_1/Old", b.getFilename());

        // Already in a directory of its own: nothing moves.
        assertTrue(BookMover.moveToOwnDirectory(lib, b).isNoop());
    }
}
