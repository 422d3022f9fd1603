package org.jallavex.desktop.swt.manager.views;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.manager.UiDriver;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.menu.DebugActions;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.AIHelp;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.vendor.VendorServer;

import static org.jallavex.desktop.swt.manager.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * J41, J55, J57, J58, J59, J07: the program, started as AppLoader does, with the vendor stand-in
 * (stubs.vendor.VendorServer through OA_SERVER_BASE) for the support server: Preferences saved and
 * rolled back, a bug report sent from its dialog, AI help, diagnostics, reveal and the debug actions.
 */
class PreferencesAndSupportTest {
    static File dir, meta, browsed;
    static HttpServer server;
    static Display display;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("jallavex_support_test").toFile();
        File release = new File(dir, "release.json");
        FileUtils.writeStringToFile(release, "{\"version\":\"5.3\",\"release_date\":\"2026-01-01\"}", StandardCharsets.UTF_8);
        server = VendorServer.start(0, release);
        System.setProperty("OA_SERVER_BASE", "http://127.0.0.1:" + server.getAddress().getPort());

        browsed = new File(dir, "browsed.txt");
        File browser = new File(dir, "browser.sh");
        FileUtils.writeStringToFile(browser, "#!/bin/sh\necho \"$1\" > '" + browsed + "'\n", StandardCharsets.UTF_8);
        assertTrue(browser.setExecutable(true));

        meta = new File(dir, "meta");
        assertTrue(meta.mkdirs());
        UiDriver.program(meta, prefs -> prefs.browseWebCmd = browser.getAbsolutePath() + " %u").startUp();
        display = Display.getDefault();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop(0);
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(dir);
    }

    static <T extends Control> void all(Composite c, Class<T> type, List<T> out) {
        for (Control k : c.getChildren()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Composite sub) all(sub, type, out);
        }
    }

    /** Runs the command from a timer and lets the action act on the dialog it opens. */
    static void onPreferences(Consumer<Preferences> action) {
        display.timerExec(100, new Runnable() {
            public void run() {
                Preferences p = Preferences.getOpen();
                // The widgets are filled just after the dialog opens.
                if (p == null || Arrays.stream(p.formats).noneMatch(b -> b != null && b.getSelection())) display.timerExec(100, this);
                else action.accept(p);
            }
        });
        CommandCenter.instance.execute(Command.Preferences);
    }

    @Test
    void j41PreferencesOkSavesToSettingsAndCancelRollsBackTheLiveTheme() throws Exception {
        boolean sound = Directories.loadPrefs().soundEffects;
        onPreferences(p -> {
            assertEquals(List.of("TAB_GENERAL", "TAB_WEB_SERVER", "TAB_TRANSCRIBE", "TAB_ADVANCED"), p.screenshotTabKeys());
            p.soundEffects.setSelection(!sound);
            p.okPressed();
        });
        assertNull(Preferences.getOpen());
        assertEquals(!sound, Directories.loadPrefs().soundEffects, "saved in settings.json");

        String theme = Theme.instance.getTheme();
        AtomicReference<String> previewed = new AtomicReference<>();
        onPreferences(p -> {
            press(p.getShell(), ">");
            previewed.set(Theme.instance.getTheme());
            p.cancelPressed();
        });
        assertNotEquals(theme, previewed.get(), "the next theme is applied live");
        assertEquals(theme, Theme.instance.getTheme(), "Cancel puts it back");
        assertEquals(theme, Directories.loadPrefs().theme);
    }

    @Test
    void j55BugReportDialogSendsTheZipToTheSupportServer() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // The button bar is built after the dialog area: act once the Send button is there.
        whenShown("Describe the problem", s -> display.timerExec(500, () -> {
            List<Text> texts = new ArrayList<>();
            all(s, Text.class, texts);
            texts.get(0).setText("user@example.org");
            texts.get(1).setText("123");
            List<StyledText> what = new ArrayList<>();
            all(s, StyledText.class, what);
            what.get(0).setText("The player stops after a chapter.");
            texts.get(0).notifyListeners(SWT.Modify, new Event());
            whenShown("Report received", m -> {
                answer.set("received");
                press(m, "OK");
            });
            press(s, "OK"); // the Send button: JFaceDialog labels every OK button "OK"
        }));
        CommandCenter.instance.execute(Command.Send_Bug_Report);
        pumpUntil(() -> answer.get() != null, 10);

        File zip = new File(dir, "bugreport_1.zip");
        assertTrue(zip.isFile(), "the stand-in saved the zip");
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry("report.json");
            assertNotNull(e);
            JSONObject report = new JSONObject(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("The player stops after a chapter.", report.getString("what"));
            assertEquals(123, report.getInt("issue"));
            assertEquals("user@example.org", report.getString("email"));
        }
    }

    @Test
    void j57AiHelpAnswersFromTheQuestion() {
        JSONObject r = AIHelp.instance.requestHelp(null, "How do I convert to MP3?", new NullProgressTask());
        assertTrue(r.optString("reply").contains("How do I convert to MP3?"), r.toString());
    }

    @Test
    void j58DiagnosticsOpenAsAPageInTheBrowser() throws Exception {
        CommandCenter.instance.execute(Command.Diagnostics);
        pumpUntil(browsed::isFile, 10);
        String url = FileUtils.readFileToString(browsed, StandardCharsets.UTF_8).trim();
        assertTrue(url.startsWith("file:") && url.endsWith("diagnostics.html"), url);
        String page = FileUtils.readFileToString(Directories.TMP.getFile("diagnostics.html"), StandardCharsets.UTF_8);
        assertTrue(page.contains("swt_version"), page.substring(0, Math.min(300, page.length())));
    }

    /** Reveals a file in a program whose PATH starts with a stand-in xdg-open. */
    public static void main(String[] args) {
        System.exit(Reveal.linuxReveal(new File(args[0])));
    }

    @Test
    void j59RevealOpensTheFilesFolderWithXdgOpen() throws Exception {
        File bin = new File(dir, "bin");
        File recorded = new File(dir, "xdg-open.txt");
        File xdg = new File(bin, "xdg-open");
        FileUtils.writeStringToFile(xdg, "#!/bin/sh\necho \"$1\" > '" + recorded + "'\n", StandardCharsets.UTF_8);
        assertTrue(xdg.setExecutable(true));
        File book = new File(dir, "books/Book.m4b");
        FileUtils.writeStringToFile(book, "x", StandardCharsets.UTF_8);

        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), PreferencesAndSupportTest.class.getName(), book.getPath());
        pb.environment().put("PATH", bin.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.inheritIO();
        Process p = pb.start();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals(book.getParentFile().getAbsolutePath(), FileUtils.readFileToString(recorded, StandardCharsets.UTF_8).trim());
    }

    @Test
    void j07StartActionNamesRunTheirDebugAction() {
        assertEquals(DebugActions.DCMD.library_status, DebugActions.DCMD.lookup(" Library_Status "));
        assertNull(DebugActions.DCMD.lookup("no_such_action"));
        String exceptions = DebugActions.runFromWeb(DebugActions.DCMD.lookup("exceptions"), null);
        assertTrue(exceptions.startsWith("["), exceptions);
    }
}
