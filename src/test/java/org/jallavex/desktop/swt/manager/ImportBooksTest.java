package org.jallavex.desktop.swt.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.library.LibraryFixture;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File ▸ Import Books on files made for the test: mp3s, a JSON book list and zips. */
class ImportBooksTest {
    @TempDir
    File dir;

    static Book byTitle(Audible a, String title) {
        for (Book b : a.getBooks()) if (title.equals(b.getFullTitle())) return b;
        return null;
    }

    @Test
    void importedFilesBecomeBooksThatSurviveReopening() throws Exception {
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        File first = LibraryFixture.mp3(new File(dir, "in/first.mp3"), 3, "First Story", "First Album", "Ann Author", false);
        File second = LibraryFixture.mp3(new File(dir, "in/second.mp3"), 5, "Second Story", "Second Album", "Bob Writer", false);
        File list = new File(dir, "in/list.json");
        Files.writeString(list.toPath(), "[{\"asin\":\"B0LISTED01\",\"title\":\"Listed Book\",\"author\":\"Fay List\",\"duration\":\"3600\"}]");

        assertEquals("", ImportBooks.getInstance().importFiles(List.of(first, second, list), new NullProgressTask()));
        // The title tag names the book, the file name its files.
        Book b = byTitle(a, "First Story");
        assertEquals(3, b.getDurationSeconds());
        assertEquals("Ann Author", b.getAuthor());
        assertEquals(new File(a.getBaseDirectory(), "books/first.mp3"), a.getPlayableFile(b));
        assertTrue(second.isFile(), "a file from outside the library is copied, not moved");

        a = LibraryFixture.reopen();
        assertEquals(3, a.getBookCount());
        assertEquals(5, byTitle(a, "Second Story").getDurationSeconds());
        assertEquals(3600, byTitle(a, "Listed Book").getDurationSeconds());

        // The same file again adds nothing and says why.
        String again = ImportBooks.getInstance().importFiles(List.of(first), new NullProgressTask());
        assertTrue(again.contains("first.mp3") && again.contains("Existing book"), again);
        assertEquals(3, a.getBookCount());
    }

    @Test
    void importKindComesFromTheNameOrTheFolder() {
        assertEquals(ImportBooks.ImportKind.m4b, ImportBooks.getImportKind(new File(dir, "Book.M4B")));
        assertEquals(ImportBooks.ImportKind.admhelper, ImportBooks.getImportKind("x.admhelper.txt"));
        assertEquals(ImportBooks.ImportKind.directory, ImportBooks.getImportKind(dir));
        assertNull(ImportBooks.getImportKind(new File(dir, "notes.txt")));
        assertTrue(ImportBooks.ImportKind.aax.isAudioFile());
        assertTrue(!ImportBooks.ImportKind.zip.isAudioFile());
    }

    static File zip(File z, File... files) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            for (int i = 0; i < files.length; i += 2) {
                out.putNextEntry(new ZipEntry(files[i + 1].getPath()));
                out.write(Files.readAllBytes(files[i].toPath()));
                out.closeEntry();
            }
        }
        return z;
    }

    /** Presses the first button found with one of the labels in the open dialogs, again and again until done. */
    static void answer(Display d, boolean[] done, String... labels) {
        d.timerExec(200, () -> {
            if (done[0]) return;
            for (Shell s : d.getShells()) {
                for (String label : labels) {
                    Button b = find(s, label);
                    if (b != null) {
                        b.notifyListeners(SWT.Selection, new Event());
                        break;
                    }
                }
            }
            if (!done[0]) answer(d, done, labels);
        });
    }

    static Button find(Composite c, String label) {
        for (Control k : c.getChildren()) {
            if (k instanceof Button b && label.equals(b.getText())) return b;
            if (k instanceof Composite sub && find(sub, label) != null) return find(sub, label);
        }
        return null;
    }

    @Test
    void zipOfPartsBecomesOneFolderBookAndAZipOfAFolderIsRefused() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        File p1 = LibraryFixture.mp3(new File(dir, "in/p1.mp3"), 2, "Part 1", "Zipped Book", "Dee Zip", false);
        File p2 = LibraryFixture.mp3(new File(dir, "in/p2.mp3"), 3, "Part 2", "Zipped Book", "Dee Zip", false);
        File parts = zip(new File(dir, "in/Zipped Book.zip"), p1, new File("p1.mp3"), p2, new File("p2.mp3"));
        File wrapped = zip(new File(dir, "in/Wrapped.zip"), p1, new File("Wrapped/p1.mp3"), p2, new File("Wrapped/p2.mp3"));

        Display d = Display.getDefault();
        boolean[] done = {false};
        // "Continue with import?" is answered Yes, "does not look like one book" OK.
        answer(d, done, "&Yes", "OK");
        String out;
        try {
            out = ImportBooks.getInstance().importFiles(List.of(parts, wrapped), new NullProgressTask());
        } finally {
            done[0] = true;
        }

        assertEquals(1, a.getBookCount(), out);
        Book b = a.getBooks().get(0);
        assertEquals("Zipped Book", b.getFullTitle());
        assertEquals(5, b.getDurationSeconds(), "a book of parts lasts as long as its parts together");
        assertEquals(2, b.getChapterCount());
        assertTrue(new File(a.getBaseDirectory(), "books/Zipped Book/p2.mp3").isFile());
        // The zip of a folder holding the parts is not one book: reported as skipped.
        assertTrue(out.startsWith(org.jallavex.desktop.swt.i8n.Translate.instance.format("FILES_SKIPPED", 1)), out);
        assertTrue(!new File(org.jallavex.Directories.getTmpDir(), "Zipped Book").exists(), "the unpacked copy is removed");
    }
}
