/*
 * Checks the Welcome sample book returned by Directories.getWelcomeAudiobook. It must exist, stay
 * under 100000 bytes and import without errors into a library opened by LibraryFixture in a new
 * temporary folder. The imported book must have its title, two chapters and a length of 5 to 30
 * seconds, and the sample file must stay in place.
 */
package org.jallavex.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Welcome sample book ships where Directories looks for it and imports as a small book of two chapters. */
class WelcomeBookTest {
    @TempDir
    File dir;

    @Test
    void welcomeSampleIsFoundAndImportsWithItsChapters() throws Exception {
        // The fixture makes the temporary folder both the settings and the library base. a is the
        // library the import is checked against.
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        File welcome = Directories.getWelcomeAudiobook();
        // If the sample is missing, the failure message gives the path where it is expected, under
        // the web template folder.
        assertNotNull(welcome, "no " + new File(Directories.getWebTemplateDirectory(), "sample/books/Welcome to JallaVex.m4b"));
        assertTrue(welcome.length() < 100_000, "kept small: " + welcome.length());

        // An empty string from importFiles means no errors. The library started empty, so the
        // imported book is the first in getBooks.
        assertEquals("", ImportBooks.getInstance().importFiles(List.of(welcome), new NullProgressTask()));
        Book b = a.getBooks().get(0);
        assertEquals("Welcome to JallaVex", b.getFullTitle());
        assertEquals(2, b.getChapterCount());
        assertTrue(b.getDurationSeconds() >= 5 && b.getDurationSeconds() <= 30, "lasts " + b.getDurationSeconds());
        assertTrue(welcome.isFile(), "the sample stays where it is");
    }
}
