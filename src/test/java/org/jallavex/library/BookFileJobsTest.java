/*
 * Tests file jobs on a library with one imported mp3 book: deleting a book with its files,
 * renaming its files to a new relative name, refreshing the file cache after files move on disk,
 * and the cover thumbnail that the image queue makes in the background. Each test gets a fresh
 * temporary folder and imports "Tale" again through libraryWithTale. Changes are saved and then
 * checked through LibraryFixture.reopen, so what is written to disk is tested as well as the
 * memory state.
 */
package org.jallavex.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Edit ▸ Delete / Rename, Library ▸ Refresh Files and cover thumbnails on an imported book. */
class BookFileJobsTest {
    @TempDir
    File dir;

    /** A library with the book "Tale" imported from tale.mp3 (with a cover when asked). */
    Audible libraryWithTale(boolean cover) throws Exception {
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        // Writes tale.mp3 with the title "Tale" and the author "Hal Teller", embedding a cover
        // only when asked.
        File mp3 = LibraryFixture.mp3(new File(dir, "in/tale.mp3"), 2, "Tale", null, "Hal Teller", cover);
        // importFiles returns "" when the import succeeds, and the library must then hold exactly
        // one book.
        assertEquals("", ImportBooks.getInstance().importFiles(List.of(mp3), new NullProgressTask()));
        assertEquals(1, a.getBookCount());
        LibraryFixture.settle();
        return a;
    }

    File books(String rel) {
        // Paths are relative to the library's books folder, where the import placed tale.mp3.
        return new File(dir, "lib/books/" + rel);
    }

    @Test
    void deletedBookAndItsFilesAreGone() throws Exception {
        Audible a = libraryWithTale(false);
        a.deleteBooks(List.of(a.getBooks().get(0)));
        a.save(new NullProgressTask());
        assertFalse(books("tale.mp3").exists());
        // Reopening the saved library shows the deletion was stored, not only done in memory.
        assertEquals(0, LibraryFixture.reopen().getBookCount());
    }

    @Test
    void renamedBookFilesMoveToTheNewName() throws Exception {
        Audible a = libraryWithTale(false);
        Book b = a.getBooks().get(0);
        // The new name holds a folder, so the file moves to "Hal Teller/Tale.mp3" and keeps its
        // extension. A successful rename returns "".
        assertEquals("", a.renameBook(b, "Hal Teller/Tale"));
        a.save(new NullProgressTask());
        assertFalse(books("tale.mp3").exists());
        assertEquals(books("Hal Teller/Tale.mp3"), a.getPlayableFile(b));
        // An unchanged name is refused with a message.
        assertFalse(a.renameBook(b, "Hal Teller/Tale").isEmpty());

        Audible reopened = LibraryFixture.reopen();
        assertEquals(books("Hal Teller/Tale.mp3"), reopened.getPlayableFile(reopened.getBooks().get(0)));
    }

    @Test
    void refreshFilesFollowsWhatIsOnDisk() throws Exception {
        Audible a = libraryWithTale(false);
        Book b = a.getBooks().get(0);
        File moved = new File(dir, "moved.mp3");
        // The file is moved out of the library behind its back, so only a refresh can notice it is
        // gone.
        assertTrue(books("tale.mp3").renameTo(moved));
        a.updateFileCache(new NullProgressTask(), "Refresh_Files");
        // After the refresh the book has no playable file; putting the file back and refreshing
        // again restores it.
        assertNull(a.getPlayableFile(b));

        assertTrue(moved.renameTo(books("tale.mp3")));
        a.updateFileCache(new NullProgressTask(), "Refresh_Files");
        assertEquals(books("tale.mp3"), a.getPlayableFile(b));
    }

    @Test
    void importedCoverGetsAThumbnailFromTheImageQueue() throws Exception {
        Audible a = libraryWithTale(true);
        Book b = a.getBooks().get(0);
        assertNotNull(a.getImageFile(b), "the cover is taken from the mp3");
        // The thumbnail is made in the background, so this polls up to 100 times at 100 ms, about
        // 10 seconds.
        for (int i = 0; i < 100 && a.getMediaFile(FileType.THUMB, b) == null; i++) Thread.sleep(100);
        File thumb = a.getMediaFile(FileType.THUMB, b);
        assertNotNull(thumb, "the image queue made no thumbnail: " + AudibleQueues.instance.imageQueue.getErrors());
        BufferedImage img = ImageIO.read(thumb);
        // Thumbnails are 200 by 200 pixels.
        assertEquals(200, img.getWidth());
        assertEquals(200, img.getHeight());
    }
}
