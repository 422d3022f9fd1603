package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.filenaming.SampleStrategy;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.LibraryTestDirs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The library's jobs in the running program: at load an audio file of no book is offered and
 * added as a book; Library Settings with another naming preset moves the files there after OK;
 * Orphaned Files offers a file dropped in since the last scan.
 * Dialogs are answered by a timer on the display thread, as a user would click them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryJobsTest {
    static File meta;
    static Display display;

    /** Steps still to do: each finds a shell and acts on it, true when done. */
    static final Deque<Predicate<Shell>> steps = new ArrayDeque<>();

    /** After this, open dialogs are closed so that a wrong turn fails the test instead of hanging it. */
    static long deadline = Long.MAX_VALUE;

    static void answerDialogs() {
        if (display.isDisposed()) return;
        // Set first, so a question that a closed dialog asks is answered too instead of blocking the next turn.
        display.timerExec(200, LibraryJobsTest::answerDialogs);
        if (System.currentTimeMillis() > deadline) {
            for (Shell s : display.getShells()) {
                if (s.isVisible() && s.getParent() != null) s.close();
            }
        }
        Predicate<Shell> step = steps.peekFirst();
        if (step != null) {
            for (Shell s : display.getShells()) {
                if (s.isVisible() && step.test(s)) {
                    steps.removeFirst();
                    break;
                }
            }
        }
    }

    static <T extends Control> T find(Composite c, Class<T> k, Predicate<T> p) {
        for (Control x : c.getChildren()) {
            if (k.isInstance(x) && p.test(k.cast(x))) return k.cast(x);
            if (x instanceof Composite cc) {
                T r = find(cc, k, p);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** A step that presses the button labelled label in a shell titled title. */
    static Predicate<Shell> press(String title, String label) {
        return s -> {
            if (!s.getText().equals(title)) return false;
            Button b = find(s, Button.class, x -> x.getText().replace("&", "").equals(label));
            if (b == null) return false;
            display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
            return true;
        };
    }

    static String tr(String key) {
        return Translate.instance.getTranslation(key);
    }

    @AfterAll
    static void stop() throws Exception {
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(meta);
    }

    @Test
    @Order(0)
    void orphanAddedAtLoadThenSettingsMoveFilesToTheChosenScheme() throws Exception {
        meta = Files.createTempDirectory("jallavex_library_jobs").toFile();
        File stray = new File(meta, "books/stray.mp3");
        stray.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-metadata", "title=Stray Tone", "-metadata", "artist=Alice Author", stray.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        Application app = UiDriver.program(meta, prefs -> {});
        display = Display.getDefault();
        deadline = System.currentTimeMillis() + 60_000;
        answerDialogs();

        // Loading the library offers the file; "Add as books" imports it.
        steps.add(press(tr("COMMAND_ORPHANED_FILES"), tr("ORPHANS_ADD")));
        app.startUp();
        assertTrue(steps.isEmpty(), "the orphaned file was not offered");
        Audible a = Audible.instance;
        assertEquals(1, a.getBookCount());
        Book b = a.getBooks().iterator().next();
        assertEquals("Stray Tone", b.getFullTitle());

        // Library Settings: the Author/Title preset, OK, and Yes to moving the files.
        String settings = tr("LIBRARY_SETTINGS");
        String preset = SampleStrategies.instance.displayName(SampleStrategy.author_title);
        steps.add(s -> {
            if (!s.getText().equals(settings)) return false;
            Combo c = find(s, Combo.class, x -> x.indexOf(preset) >= 0);
            c.select(c.indexOf(preset));
            c.notifyListeners(SWT.Selection, new Event());
            return true;
        });
        steps.add(press(settings, "OK"));
        steps.add(press(tr("REORGANIZE_TITLE"), "Yes"));
        CommandCenter.instance.execute(Command.Library_Settings);
        assertTrue(steps.isEmpty(), "left: " + steps.size());

        File moved = new File(meta, "books/Alice Author/Stray Tone/Stray Tone.mp3");
        assertTrue(moved.isFile());
        assertFalse(stray.exists());
        assertEquals("Alice Author/Stray Tone/Stray Tone", b.getFilename());
        assertEquals(SampleStrategies.instance.getBooksPath(SampleStrategy.author_title), LibraryManager.instance.getLibrary().getBooksPath());
        assertTrue(FileUtils.readFileToString(Directories.META.getFile("libraries.json"), "UTF-8").contains("{author_first}/{title}/{title}.{ext}"));
    }

    @Test
    @Order(1)
    void orphanedFilesOffersAFileDroppedInSinceTheLastScan() throws Exception {
        LibraryTestDirs.write(meta, "books/dropped.mp3");
        deadline = System.currentTimeMillis() + 30_000;
        steps.add(s -> UiDriver.find(s, "dropped.mp3") != null && press(tr("COMMAND_ORPHANED_FILES"), tr("ORPHANS_IGNORE")).test(s));
        CommandCenter.instance.execute(Command.Orphaned_Files);
        assertTrue(steps.isEmpty(), "the dropped file was not offered");
    }

    @Test
    @Order(2)
    void manageLibrariesStaysInFrontWhileItCountsTheOtherLibraryAndActivatesIt() throws Exception {
        File other = Files.createTempDirectory("jallavex_other_library").toFile();
        FileUtils.writeStringToFile(new File(other, "books.json"), "[]", "UTF-8");
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(other.getAbsolutePath());
        LibraryManager.instance.save(r);
        String title = tr("MANANGE_LIBRARY_TITLE");
        Shell[] dialog = {null};
        boolean[] inFront = {false};
        deadline = System.currentTimeMillis() + 30_000;
        // The other library is picked from the open list, which closes on the pick as a click
        // closes it, while the dialog's activation is still on its way back.
        steps.add(s -> {
            if (!s.getText().equals(title) || display.getActiveShell() != s) return false;
            dialog[0] = s;
            Combo c = find(s, Combo.class, x -> true);
            c.setListVisible(true);
            c.select(1);
            display.asyncExec(() -> {
                c.setListVisible(false);
                c.notifyListeners(SWT.Selection, new Event());
            });
            return true;
        });
        steps.add(s -> {
            Button activate = find(s, Button.class, x -> x.getText().equals(tr("ACTIVATE")));
            // The activation reaches the display a moment after the count's window has closed.
            if (s != dialog[0] || !activate.getEnabled() || display.getActiveShell() == null) return false;
            inFront[0] = display.getActiveShell() == s;
            display.asyncExec(() -> activate.notifyListeners(SWT.Selection, new Event()));
            return true;
        });
        steps.add(press(title, tr("BUTTON_CLOSE")));
        CommandCenter.instance.execute(Command.Manage_Libraries);
        assertTrue(steps.isEmpty(), "left: " + steps.size());
        assertTrue(inFront[0], "the dialog is the active window once the count has ended");
        assertEquals(other.getAbsolutePath(), LibraryManager.instance.getLibrary().getLibrary_path());
    }
}
