package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.dialogs.ImageViewerWindow;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Get Info, the cover poster and the image viewer, run in the started program
 * (demo licence) on two books made with ffmpeg, each with a cover, and imported as from the menu.
 * The dialogs are answered by pressing their buttons, as a user would.
 */
class CoverAndInfoJobsTest {
    static File meta;
    static Display display;
    static Application app;
    static Book sine, square;
    /** The titles of the windows shown, in order. */
    static final List<String> shown = new java.util.ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        meta = Files.createTempDirectory("jallavex_cover_info").toFile();
        File data = new File(meta, "in");
        assertTrue(data.mkdirs());
        File red = new File(data, "red.png"), blue = new File(data, "blue.png");
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=300x300", "-frames:v", "1", red.getPath());
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=300x300", "-frames:v", "1", blue.getPath());
        File chapters = new File(data, "meta.txt");
        FileUtils.writeStringToFile(chapters, ";FFMETADATA1\ntitle=The Sine Story\nartist=Ada Tone\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=0\nEND=2000\ntitle=Opening\n"
                + "[CHAPTER]\nTIMEBASE=1/1000\nSTART=2000\nEND=4000\ntitle=Ending\n", "UTF-8");
        File m4b = new File(data, "The Sine Story.m4b"), mp3 = new File(data, "Square Tales.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=duration=4", "-i", chapters.getPath(), "-i", red.getPath(),
                "-map", "0:a", "-map", "2:v", "-map_metadata", "1", "-map_chapters", "1", "-c:a", "aac",
                "-c:v", "copy", "-disposition:v:0", "attached_pic", m4b.getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=3", "-i", blue.getPath(), "-map", "0:a", "-map", "1:v",
                "-c:a", "libmp3lame", "-c:v", "copy", "-id3v2_version", "3",
                "-metadata", "title=Square Tales", "-metadata", "artist=Bo Beep", mp3.getPath());

        app = UiDriver.program(meta, prefs -> {});
        display = Display.getDefault();
        display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Shell s) shown.add(s.getText());
        });
        Audible.instance = null;
        app.startUp();
        assertTrue(AppLicense.instance.isDemo());

        ImportBooks.getInstance().importFilesWithProgress(List.of(m4b, mp3));
        pumpUntil("books in the table", () -> org.jallavex.desktop.swt.manager.views.BookTable.instance.sortList().size() == 2);
        for (Book b : Audible.instance.getBooks()) {
            if (b.getFullTitle().equals("The Sine Story")) sine = b;
            if (b.getFullTitle().equals("Square Tales")) square = b;
        }
        assertNotNull(sine);
        assertNotNull(square);
    }

    /** Closes what a failing step left open (an error box, a dialog) so the test ends instead of waiting. */
    static final Runnable watchdog = () -> {
        for (Shell s : display.getShells()) if (s != app.mainWindow.getShell() && !s.isDisposed()) s.close();
    };

    @BeforeEach
    void armWatchdog() {
        display.timerExec(40_000, watchdog);
    }

    @AfterEach
    void disarmWatchdog() {
        display.timerExec(-1, watchdog);
    }

    @AfterAll
    static void stop() throws Exception {
        if (app != null) {
            app.quit();
            app.run();
        }
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(meta);
    }

    static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(List.of(args));
        SimpleProcess.Results r = SimpleProcess.run(cmd);
        assertEquals(0, r.result, r.getErrorString());
    }

    // ---- acting on the open windows

    static Shell shell(String titlePart) {
        for (Shell s : display.getShells()) if (!s.isDisposed() && s.isVisible() && s.getText().contains(titlePart)) return s;
        return null;
    }

    /** Runs the step once a window whose title holds titlePart is open (from a timer, so modal loops go on). */
    static void when(String titlePart, java.util.function.Consumer<Shell> step) {
        display.timerExec(200, () -> {
            Shell s = shell(titlePart);
            if (s == null) when(titlePart, step);
            else step.accept(s);
        });
    }

    static <T extends Control> T find(Composite c, Class<T> type, java.util.function.Predicate<T> p) {
        for (Control k : c.getChildren()) {
            if (type.isInstance(k) && p.test(type.cast(k))) return type.cast(k);
            if (k instanceof Composite sub) {
                T t = find(sub, type, p);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void press(Shell s, String label) {
        Button b = find(s, Button.class, x -> x.getText().replace("&", "").equals(label.replace("&", "")));
        assertNotNull(b, label + " in " + s.getText());
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Types into the field after the label, as the Tags tab lays them out. */
    static void type(Shell s, String label, String value) {
        Label l = find(s, Label.class, x -> x.getText().equals(label));
        Control[] row = l.getParent().getChildren();
        Text t = (Text) row[java.util.Arrays.asList(row).indexOf(l) + 1];
        t.setText(value);
    }

    static void pumpUntil(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
            if (!display.readAndDispatch()) display.sleep();
        }
    }

    static JSONObject tags(File f) throws Exception {
        return FFProbe.probe(f).getJSONObject("format").getJSONObject("tags");
    }

    // ---- the jobs

    @Test
    void getInfoSavesEditedTagsIntoTheFileAndDiscardsThemOnNo() throws Exception {
        File m4b = Audible.instance.getConvertDestination(sine);
        assertTrue(m4b.isFile());
        BookNotifier.getInstance().selectBook(sine);

        // Edited, then cancelled and "Save your changes?" answered No: nothing is written.
        boolean[] fill = {false};
        when("Book Information", s -> {
            // Back on the Tags tab from another, Fill from Audible can be used there.
            CTabFolder tabs = find(s, CTabFolder.class, x -> true);
            for (int i : new int[]{4, 0}) {
                tabs.setSelection(i);
                tabs.notifyListeners(SWT.Selection, new Event());
            }
            fill[0] = find(s, Button.class, x -> x.getText().equals("Fill from Audible")).getEnabled();
            type(s, "Author:", "Someone Else");
            press(s, Translate.instance.getTranslation("BUTTON_CANCEL"));
        });
        when("Unsaved Changes", s -> press(s, IDialogConstants.NO_LABEL));
        shown.clear();
        CommandCenter.instance.execute(Command.Get_Info);
        assertEquals(List.of("Book Information", "Unsaved Changes"), shown, "no error box");
        assertTrue(fill[0], "Fill from Audible on the Tags tab");
        assertEquals("Ada Tone", tags(m4b).getString("artist"));
        assertEquals("Ada Tone", sine.getAuthor());

        // Edited and saved: the book is locked and its file retagged, chapters and cover kept, and
        // the edit reaches books.json by the periodic save, without Quit.
        Audible.instance.saveIf(new NullProgressTask());
        when("Book Information", s -> {
            type(s, "Author:", "Ada Q. Tone");
            type(s, "Narrated by:", "Nora Reader");
            type(s, "Genre:", "Fiction");
            find(s, StyledText.class, t -> t.getText().isEmpty()).setText("Tones, rising.");
            press(s, Translate.instance.getTranslation("BUTTON_OK"));
        });
        when("Unsaved Changes", s -> press(s, IDialogConstants.YES_LABEL));
        CommandCenter.instance.execute(Command.Get_Info);

        JSONObject t = tags(m4b);
        assertEquals("Ada Q. Tone", t.getString("artist"));
        assertEquals("Nora Reader", t.getString("composer"));
        assertEquals("Fiction", t.getString("genre"));
        assertEquals("Tones, rising.", t.getString("comment"));
        assertEquals("The Sine Story", t.getString("title"));
        JSONObject probe = FFProbe.probe(m4b);
        JSONArray ch = probe.getJSONArray("chapters");
        assertEquals(2, ch.length());
        assertEquals("Ending", ch.getJSONObject(1).getJSONObject("tags").getString("title"));
        assertTrue(probe.getJSONArray("streams").toString().contains("\"attached_pic\":1"));
        assertEquals(4000, FFProbe.getDuration(probe), 100);
        assertEquals("Ada Q. Tone", sine.getAuthor());
        assertTrue(sine.getLocked());
        File books = Audible.instance.libraryRecord().getBooksJson();
        pumpUntil("the edit saved", () -> FileUtils.readFileToString(books, "UTF-8").contains("Nora Reader"));
    }

    static int field(Shell s, String label) {
        Label l = find(s, Label.class, x -> x.getText().equals(label));
        Control[] row = l.getParent().getChildren();
        return Integer.parseInt(((Text) row[java.util.Arrays.asList(row).indexOf(l) + 1]).getText());
    }

    @Test
    void coverPosterOfTheLibraryKeepsTheLogoInTheDemo() throws Exception {
        boolean[] logoBox = new boolean[2];
        int[] layout = new int[5];
        File[] poster = new File[1];
        // The dialog picks its preset once shown; the step reads the fields after that.
        when("Create Poster", s0 -> display.timerExec(1000, () -> {
            Shell s = s0;
            Button logo = find(s, Button.class, b -> b.getText().equals(Translate.instance.getTranslation("BUTTON_ADD_LOGO")));
            logoBox[0] = logo.getSelection();
            logoBox[1] = logo.getEnabled();
            // The widest preset fills both cells; the 1024x1024 one is a 2x2 grid with spare cells.
            Combo presets = find(s, Combo.class, c -> true);
            presets.select(presets.indexOf("1024x1024"));
            presets.notifyListeners(SWT.Selection, new Event());
            String[] labels = {"Width:", "Height:", "Cover size:", "Columns:", "Rows:"};
            for (int i = 0; i < labels.length; i++) layout[i] = field(s, labels[i]);
            press(s, Translate.instance.getTranslation("BUTTON_CREATE"));
        }));
        // Once made, the poster is shown in the image viewer, titled with its path.
        when("JallaVex_", s -> {
            poster[0] = new File(s.getText());
            s.close();
            when("Create Poster", Shell::close);
        });
        CommandCenter.instance.execute(Command.Cover_Poster);
        pumpUntil("poster made and dialogs closed", () -> poster[0] != null && shell("Create Poster") == null);

        assertTrue(logoBox[0], "logo box checked");
        assertFalse(logoBox[1], "the demo can't turn the logo off");
        int width = layout[0], height = layout[1], size = layout[2], cols = layout[3], rows = layout[4];
        assertTrue(cols * rows > 2, "a spare cell for the logo");
        assertEquals("JallaVex_" + width + "x" + height + ".png", poster[0].getName());
        ImageData img = new ImageData(poster[0].getAbsolutePath());
        assertEquals(width, img.width);
        assertEquals(height, img.height);
        // The two covers, repeats in the spare cells, and the logo in one of them.
        double sx = width / (double) (cols * size), sy = height / (double) (rows * size);
        int red = 0, blue = 0, other = 0;
        for (int cell = 0; cell < cols * rows; cell++) {
            int x = (int) ((size * (cell % cols) + size / 2) * sx), y = (int) ((size * (cell / cols) + size / 2) * sy);
            org.eclipse.swt.graphics.RGB c = img.palette.getRGB(img.getPixel(x, y));
            if (c.red > 200 && c.green < 50 && c.blue < 50) red++;
            else if (c.blue > 200 && c.red < 50 && c.green < 50) blue++;
            else other++;
        }
        assertTrue(red >= 1 && blue >= 1);
        assertEquals(1, other, "one cell holds the logo");
    }

    @Test
    void imageViewerCopiesAndDeletesThePicture() throws Exception {
        File cover = Audible.instance.getImageFileOrNull(square);
        File copy = new File(Directories.getTmpDir(), "viewer_copy.jpg");
        FileUtils.copyFile(cover, copy);
        ImageData[] copied = new ImageData[1];
        when("viewer_copy.jpg", s -> {
            press(s, Translate.instance.getTranslation("BUTTON_COMMAND_COPY"));
            Clipboard cb = new Clipboard(display);
            copied[0] = (ImageData) cb.getContents(ImageTransfer.getInstance());
            cb.dispose();
            press(s, Translate.instance.getTranslation("BUTTON_DELETE"));
        });
        when(Translate.instance.getTranslation("DELETE_IMAGE"), s -> press(s, IDialogConstants.YES_LABEL));
        ImageViewerWindow.open(AudibleGUI.instance.getShell(), copy);

        assertNotNull(copied[0]);
        assertEquals(300, copied[0].width);
        assertFalse(copy.exists());
        assertNull(shell("viewer_copy.jpg"));
        assertTrue(cover.exists());
    }
}
