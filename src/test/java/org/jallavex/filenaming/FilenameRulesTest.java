/*
 * Tests file naming rules. windowsSafetyWarnings flags paths that Windows would reject: too long,
 * bare reserved device names, names ending in a dot, and forbidden characters.
 * PreviewStrategyChange works out the new path of each book under a naming template. A book that
 * already holds a name keeps it, other books that would get the same name receive "_1" variants,
 * names differing only in case count as the same, and an invalid template gives an error and no
 * changes.
 */
package org.jallavex.filenaming;

import java.util.List;

import org.jallavex.books.Book;
import org.jallavex.library.LibraryRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FilenameRulesTest {

    @Test
    void windowsSafetyWarnings() {
        assertEquals(List.of(), FilenameUtils.windowsSafetyWarnings("books/Author/Title.m4b", 10, 260, true));

        // 10 + 1 + 250 characters is over a limit of 260.
        List<String> tooLong = FilenameUtils.windowsSafetyWarnings("books/" + "a".repeat(240) + ".m4b", 10, 260, true);
        assertEquals(1, tooLong.size());
        assertTrue(tooLong.get(0).contains("261"));

        // Each case gives exactly one warning: a reserved folder name, a reserved name in lower
        // case with an extension, a folder ending in a dot, and a "?" in the name.
        assertEquals(1, FilenameUtils.windowsSafetyWarnings("books/CON/Title.m4b", 3, 4096, true).size());
        assertEquals(1, FilenameUtils.windowsSafetyWarnings("books/nul.m4b", 3, 4096, true).size());
        assertEquals(1, FilenameUtils.windowsSafetyWarnings("books/Vol. 1./Title.m4b", 3, 4096, true).size());
        assertEquals(1, FilenameUtils.windowsSafetyWarnings("books/What?.m4b", 3, 4096, true).size());
        // Only the bare device names are reserved.
        assertEquals(List.of(), FilenameUtils.windowsSafetyWarnings("books/Console/COM10.m4b", 3, 4096, true));
    }

    private static Book book(String asin, String title, String filename) {
        Book b = new Book();
        b.setAsin(asin);
        // The product id is derived from the asin, so each test book gets a distinct one.
        b.setProductId("P" + asin);
        b.setFullTitle(title);
        b.setFilename(filename);
        return b;
    }

    private static BookFileNameStrategy strategy(String booksPath) {
        LibraryRecord r = new LibraryRecord();
        r.setBooksPath(booksPath);
        // Only the books template varies between tests; podcasts keep the default path.
        r.setPodcastsPath(SampleStrategies.instance.defaultPodcastPath());
        return new BookFileNameStrategy(r);
    }

    @Test
    void previewKeepsCurrentHoldersAndGivesOthersFreeVariants() {
        Book moving = book("B000000001", "Same", "Old Name");
        Book staying = book("B000000002", "Same", "Same");
        Book other = book("B000000003", "Other", "Other");

        // Under "{title}.{ext}" both "moving" and "staying" would become "Same". The new paths
        // below are compared without the extension.
        PreviewStrategyChange p = new PreviewStrategyChange(strategy("{title}.{ext}"), List.of(moving, staying, other));
        assertEquals("", p.getError());
        // "staying" already holds "Same", so the book listed first gets the next variant.
        assertEquals("Same", p.getNewPath(staying));
        assertEquals("Same_1", p.getNewPath(moving));
        // Only "moving" changes ("Old Name" to "Same_1"). "staying" and "other" already have their
        // target names.
        assertEquals(List.of(moving), p.getChangedPaths());
    }

    @Test
    void previewNamesDifferingOnlyInCaseCollide() {
        Book a = book("B000000001", "Title", "x");
        Book b = book("B000000002", "TITLE", "y");
        PreviewStrategyChange p = new PreviewStrategyChange(strategy("{title}.{ext}"), List.of(a, b));
        assertEquals("Title", p.getNewPath(a));
        // "TITLE" collides with "Title" although the case differs, so the second book in the list
        // gets "TITLE_1".
        assertEquals("TITLE_1", p.getNewPath(b));
    }

    @Test
    void previewOfInvalidTemplateIsAnError() {
        // A template without "{ext}" is rejected, and then no path is reported as changed.
        PreviewStrategyChange p = new PreviewStrategyChange(strategy("{title}"), List.of(book("B000000001", "T", "T")));
        assertFalse(p.getError().isEmpty());
        assertTrue(p.getChangedPaths().isEmpty());
    }
}
