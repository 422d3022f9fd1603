package org.jallavex.desktop.swt.manager.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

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
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File ▸ Import Folder's choice for a folder of parts: import it as one book of its files, join the
 * files into one first, or cancel. Answers the dialogs from a timer under the test display.
 */
class ImportFolderDialogTest {
    @TempDir
    File dir;

    /** A folder of two parts, 2 s and 3 s long, tagged as the book name. */
    File folder(String name) throws Exception {
        File d = new File(dir, "in/" + name);
        LibraryFixture.mp3(new File(d, "01.mp3"), 2, "One", name, "Ivy Parts", false);
        LibraryFixture.mp3(new File(d, "02.mp3"), 3, "Two", name, "Ivy Parts", false);
        return d;
    }

    /**
     * Until open returns: picks the radio labelled choice (if any), then presses the first button
     * labelled one of labels in each dialog.
     */
    static void answer(Display d, boolean[] done, ImportFolderDialog.Action choice, String... labels) {
        d.timerExec(200, () -> {
            if (done[0]) return;
            for (Shell s : d.getShells()) {
                if (choice != null) for (Button r : buttons(s)) {
                    if ((r.getStyle() & SWT.RADIO) != 0) r.setSelection(r.getText().equals(choice.toString()));
                }
                for (String label : labels) {
                    Button b = buttons(s).stream().filter(x -> label.equals(x.getText())).findFirst().orElse(null);
                    if (b != null) {
                        b.notifyListeners(SWT.Selection, new Event());
                        break;
                    }
                }
            }
            if (!done[0]) answer(d, done, choice, labels);
        });
    }

    static List<Button> buttons(Composite c) {
        List<Button> out = new java.util.ArrayList<>();
        for (Control k : c.getChildren()) {
            if (k instanceof Button b) out.add(b);
            if (k instanceof Composite sub) out.addAll(buttons(sub));
        }
        return out;
    }

    static void open(File folder, ImportFolderDialog.Action choice, String... labels) {
        Display d = Display.getDefault();
        boolean[] done = {false};
        answer(d, done, choice, labels);
        try {
            ImportFolderDialog.open(null, List.of(folder));
        } finally {
            done[0] = true;
        }
    }

    static Book byTitle(Audible a, String title) {
        for (Book b : a.getBooks()) if (title.equals(b.getFullTitle())) return b;
        return null;
    }

    @Test
    void folderIsImportedAsPartsOrJoinedOrNotAtAll() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        Audible a = LibraryFixture.open(new File(dir, "lib"));
        File parts = folder("Parts Book");
        File joined = folder("Joined Book");

        open(parts, null, "Cancel");
        assertEquals(0, a.getBookCount());

        // As one book of its files ("Continue with import?" answered Yes).
        open(parts, ImportFolderDialog.Action.IMPORT_AS_MULTIPART_BOOK, "OK", "&Yes");
        Book p = byTitle(a, "Parts Book");
        assertNotNull(p, String.valueOf(a.getBooks()));
        assertEquals(5, p.getDurationSeconds());
        assertEquals(2, p.getChapterCount());
        assertTrue(new File(a.getBaseDirectory(), "books/Parts Book/02.mp3").isFile());

        // Joined into one file first, with a chapter per part.
        open(joined, ImportFolderDialog.Action.JOIN_DIRECTORY, "OK");
        Book j = byTitle(a, "Joined Book");
        assertNotNull(j);
        assertEquals(5, j.getDurationSeconds());
        assertEquals(2, j.getChapterCount());
        assertEquals(new File(a.getBaseDirectory(), "books/Joined Book.mp3"), a.getPlayableFile(j));

        // Both were saved.
        assertEquals(2, LibraryFixture.reopen().getBookCount());
    }
}
