package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.progress.NullProgressTask;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program with no licence (the demo) in a temporary settings folder, imports a dozen
 * small mp3 books made with ffmpeg (the first four with a cover), and exports the book list and
 * the web page through the program's commands. The save dialog (GTK's file chooser) is answered
 * from a timer on the display thread.
 */
class ExportBooksTest {
    static final String[] TITLES = {"Alpha Dawn", "Bright River", "Cold Harbor", "Deep Forest", "Empty Sky",
            "Far Shore", "Green Hill", "High Tower", "Iron Gate", "Jade Moon", "Kind Stranger", "Lost Letters"};
    static File dir;
    static Display display;
    static Application app;
    static final List<String> boxes = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        dir = Files.createTempDirectory("jallavex_export_test").toFile();
        File meta = new File(dir, "meta");
        assertTrue(meta.mkdirs());
        app = UiDriver.program(meta, prefs -> {});
        display = Display.getDefault();
        app.startUp();
        closeMessageBoxes();

        File cover = new File(dir, "cover.jpg");
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", cover.getPath());
        List<File> mp3s = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            File f = new File(dir, String.format("book%02d.mp3", i + 1));
            List<String> args = new ArrayList<>(List.of("-f", "lavfi", "-i", "sine=duration=" + (i + 1)));
            if (i < 4) args.addAll(List.of("-i", cover.getPath(), "-map", "0:a", "-map", "1:v", "-c:v", "copy", "-id3v2_version", "3"));
            args.addAll(List.of("-c:a", "libmp3lame", "-b:a", "16k", "-metadata", "title=" + TITLES[i],
                    "-metadata", "artist=Author " + (i + 1), f.getPath()));
            ffmpeg(args.toArray(new String[0]));
            mp3s.add(f);
        }
        assertEquals("", ImportBooks.getInstance().importFiles(mp3s, new NullProgressTask()));
        assertEquals(12, Audible.instance.getBookCount());
    }

    @AfterAll
    static void stop() throws Exception {
        if (display != null && !display.isDisposed()) display.dispose();
        if (dir != null) FileUtils.forceDeleteOnExit(dir);
    }

    @BeforeEach
    void clearBoxes() {
        boxes.clear();
    }

    static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /**
     * Closes message boxes as they open (the demo notice, and the file manager that this machine
     * lacks), keeping their titles and texts.
     */
    static void closeMessageBoxes() {
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    if (s.getData() instanceof MessageDialog d) {
                        boxes.add(s.getText() + ": " + labels(s));
                        d.close();
                    }
                }
                if (!display.isDisposed()) display.timerExec(200, this);
            }
        });
    }

    static String labels(Composite c) {
        StringBuilder b = new StringBuilder();
        for (Control k : c.getChildren()) {
            if (k instanceof Label l) b.append(l.getText());
            if (k instanceof Composite sub) b.append(labels(sub));
        }
        return b.toString();
    }

    /** Answers the next file chooser (GTK's, which SWT opens natively) with the file f. */
    static void answerSaveDialog(File f) {
        display.timerExec(300, new Runnable() {
            public void run() {
                long dialog = 0, list = GTK.gtk_window_list_toplevels();
                for (long l = list; l != 0; l = OS.g_list_next(l)) {
                    long w = OS.g_list_data(l);
                    if ("GtkFileChooserDialog".equals(cString(OS.G_OBJECT_TYPE_NAME(w))) && GTK.gtk_widget_get_visible(w)) dialog = w;
                }
                OS.g_list_free(list);
                if (dialog == 0) {
                    display.timerExec(200, this);
                    return;
                }
                GTK3.gtk_file_chooser_set_current_folder_uri(dialog, (f.getParentFile().toURI() + "\0").getBytes(StandardCharsets.UTF_8));
                GTK.gtk_file_chooser_set_current_name(dialog, (f.getName() + "\0").getBytes(StandardCharsets.UTF_8));
                OS.g_signal_emit_by_name(dialog, "response\0".getBytes(StandardCharsets.UTF_8), GTK.GTK_RESPONSE_ACCEPT);
            }
        });
    }

    static String cString(long p) {
        byte[] b = new byte[C.strlen(p)];
        C.memmove(b, p, b.length);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Lets pending events run for a moment, so boxes opened by other threads are seen. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) if (!display.readAndDispatch()) display.sleep();
    }

    @Test
    void demoExportsTheFirstTenBooksToCsvJsonAndExcel() throws Exception {
        assertTrue(AppLicense.instance.isDemo());
        File out = new File(dir, "out");
        assertTrue(out.mkdirs());
        File csv = new File(out, "books.csv"), json = new File(out, "books.json"), xlsx = new File(out, "books.xlsx");
        // The choice of the three formats, then each format's own command.
        answerSaveDialog(csv);
        CommandCenter.instance.execute(Command.Export_Book_List);
        answerSaveDialog(json);
        CommandCenter.instance.execute(Command.Export_JSON);
        answerSaveDialog(xlsx);
        CommandCenter.instance.execute(Command.Export_Excel);
        settle();

        List<String> lines = FileUtils.readLines(csv, StandardCharsets.UTF_8);
        assertEquals(11, lines.size(), "header and ten books");
        assertTrue(lines.get(0).startsWith("\"Title\",\"Author\",\"Narrated by\",\"Duration\""));
        assertTrue(lines.get(1).startsWith("\"Alpha Dawn\",\"Author 1\",\"\",\"1\""), lines.get(1));
        assertTrue(lines.get(10).startsWith("\"Jade Moon\",\"Author 10\",\"\",\"10\""), lines.get(10));

        JSONArray arr = new JSONArray(FileUtils.readFileToString(json, StandardCharsets.UTF_8));
        assertEquals(10, arr.length());
        assertEquals("Cold Harbor", arr.getJSONObject(2).getString("title"));
        assertEquals("Author 3", arr.getJSONObject(2).getString("author"));
        assertEquals("3", arr.getJSONObject(2).getString("duration"));

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
            XSSFSheet books = wb.getSheet("Books");
            assertEquals(10, books.getLastRowNum(), "ten book rows under the header");
            DataFormatter f = new DataFormatter();
            Row last = books.getRow(10);
            assertEquals("Jade Moon|Author 10|10", f.formatCellValue(last.getCell(0)) + "|"
                    + f.formatCellValue(last.getCell(1)) + "|" + f.formatCellValue(last.getCell(3)));
            // Books, a sheet per book, and the images (the four covers).
            assertEquals(12, wb.getNumberOfSheets());
            assertEquals(4, wb.getSheet("Images").getDrawingPatriarch().getShapes().size());
        }
        String demo = Translate.instance.getTranslation("DEMO_TITLE") + ": " + Translate.instance.getTranslation("EXPORT_LIMITED_FOR_DEMO");
        assertEquals(3, boxes.stream().filter(demo::equals).count(), boxes.toString());
    }

    @Test
    void webPageListsTheBooksAndItsLinksResolve() throws Exception {
        Audible.instance.libraryRecord().web_page_copy_media = true;
        // As another program asks for it through META/commands.json.
        Thread commands = CommandCenter.instance.runCommands(new JSONArray().put("Export_Web_Page"));
        UiDriver.pumpUntil(() -> !commands.isAlive(), 60);
        File index = Directories.WEB.getFile("index.html");
        String html = FileUtils.readFileToString(index, StandardCharsets.UTF_8);
        for (String t : TITLES) assertTrue(html.contains(">" + t + "</a>"), t);
        Matcher m = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(html);
        int links = 0;
        for (; m.find(); links++) assertTrue(new File(index.getParentFile(), m.group(1)).isFile(), m.group(1));
        assertEquals(4 + Audible.instance.getBookCount(), links, "four covers and every book's audio");
    }

    @Test
    void autoWebPageRebuildsThePageWhenBooksAreImported() throws Exception {
        File index = Directories.WEB.getFile("index.html");
        FileUtils.deleteQuietly(index);
        File f = new File(dir, "extra.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libmp3lame", "-metadata", "title=Mellow Night", f.getPath());
        AudibleGUI.instance.getPrefs().autoWebPage = true;
        try {
            assertEquals("", ImportBooks.getInstance().importFiles(List.of(f), new NullProgressTask()));
        } finally {
            AudibleGUI.instance.getPrefs().autoWebPage = false;
        }
        assertTrue(FileUtils.readFileToString(index, StandardCharsets.UTF_8).contains("Mellow Night"));
    }

    @Test
    void theLibraryBooksFileIsNeverOverwritten() throws Exception {
        File books = Directories.getBooksJSONFile();
        String before = FileUtils.readFileToString(books, StandardCharsets.UTF_8);
        answerSaveDialog(books);
        CommandCenter.instance.execute(Command.Export_JSON);
        settle();
        assertEquals(before, FileUtils.readFileToString(books, StandardCharsets.UTF_8));
        assertTrue(boxes.stream().anyMatch(b -> b.contains("You may not overwrite the library books file!")), boxes.toString());
    }
}
