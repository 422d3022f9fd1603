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
import java.util.zip.ZipFile;

import java.net.ServerSocket;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.jallavex.Audible;
import org.jallavex.audible.bookstatus.LibraryStat;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.layout.A11yAudit;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.VersionCheck;
import org.jallavex.desktop.swt.manager.WebServerLauncher;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.browser.swt.SWTBrowserBuilder;
import org.jallavex.desktop.swt.manager.dialogs.ModelsDialog;
import org.jallavex.desktop.swt.manager.dialogs.WebUserDialog;
import org.jallavex.desktop.swt.util.shop.FontInfo;
import org.jallavex.util.BugReport;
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
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;

/**
 * The program, started as AppLoader does, with the vendor stand-in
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
        AtomicReference<Throwable> failed = new AtomicReference<>();
        display.timerExec(100, new Runnable() {
            public void run() {
                Preferences p = Preferences.getOpen();
                // The widgets are filled just after the dialog opens.
                if (p == null || Arrays.stream(p.formats).noneMatch(b -> b != null && b.getSelection())) display.timerExec(100, this);
                else try {
                    action.accept(p);
                } catch (Throwable th) {
                    // Fail the test instead of leaving the dialog open.
                    failed.set(th);
                    p.cancelPressed();
                }
            }
        });
        CommandCenter.instance.execute(Command.Preferences);
        if (failed.get() != null) throw new AssertionError(failed.get());
    }

    @Test
    void preferencesOkSavesToSettingsAndCancelRollsBackTheLiveTheme() throws Exception {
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
    void theChosenThemeIsSavedForTheNextStart() throws Exception {
        AtomicReference<String> chosen = new AtomicReference<>();
        onPreferences(p -> {
            press(p.getShell(), ">");
            chosen.set(Theme.instance.getTheme());
            p.okPressed();
        });
        assertFalse(Theme.instance.isSystemTheme(chosen.get()));
        assertEquals(chosen.get(), Directories.loadPrefs().theme, "what the next start applies");

        // Back to the system colors, with the note on them.
        AtomicReference<Boolean> noted = new AtomicReference<>(false);
        whenShown("The system colors follow", n -> {
            noted.set(true);
            click(n.getDefaultButton());
        });
        onPreferences(p -> {
            press(p.getShell(), "<");
            p.okPressed();
        });
        assertTrue(noted.get());
        assertEquals("", Directories.loadPrefs().theme);
    }

    @Test
    void cancelRollsBackLanguageFontAndWebServer() throws Exception {
        Prefs prefs = AudibleGUI.instance.getPrefs();
        // The debug language is offered only to a user who already has it; English is the other choice.
        prefs.language = Translate.SupportedLanguages.keys.name();
        Translate.instance.setLanguage(Translate.SupportedLanguages.keys);
        FontInfo font = FontShop.instance.getFontInfo();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        AtomicReference<Translate.SupportedLanguages> liveLang = new AtomicReference<>();
        AtomicReference<FontInfo> liveFont = new AtomicReference<>();
        AtomicReference<Boolean> liveServer = new AtomicReference<>();
        try {
            onPreferences(p -> {
                String setFont = Translate.instance.buttonName("SET_FONT"); // labelled in the language at open
                List<Combo> combos = new ArrayList<>();
                all(p.getShell(), Combo.class, combos);
                Combo language = combos.stream().filter(c -> Arrays.asList(c.getItems()).contains("English")).findFirst().orElseThrow();
                language.select(Arrays.asList(language.getItems()).indexOf("English"));
                language.notifyListeners(SWT.Selection, new Event());
                liveLang.set(Translate.instance.getLanguage());

                // Another font, picked in the chooser and kept with its OK.
                whenShown("The Quick Brown Fox", f -> {
                    Table fonts = first(f, Table.class);
                    fonts.setSelection((fonts.getSelectionIndex() + 1) % fonts.getItemCount());
                    fonts.notifyListeners(SWT.Selection, new Event());
                    f.getDefaultButton().notifyListeners(SWT.Selection, new Event()); // OK
                });
                press(p.getShell(), setFont);
                liveFont.set(FontShop.instance.getFontInfo());

                // Turning the server on asks for its first user, then starts it at once.
                p.webServerPortText.setText(String.valueOf(port));
                display.timerExec(100, new Runnable() {
                    public void run() {
                        for (Shell s : display.getShells())
                            if (s.getData() instanceof WebUserDialog d && s.isVisible()) {
                                WebServerTest.fillUserForm(d, "admin", "adm-secret");
                                return;
                            }
                        display.timerExec(100, this);
                    }
                });
                p.webServerEnable.setSelection(true);
                p.webServerEnable.notifyListeners(SWT.Selection, new Event());
                liveServer.set(Directories.loadPrefs().webServerEnabled);
                p.cancelPressed();
            });
            assertEquals(Translate.SupportedLanguages.en, liveLang.get(), "the language is applied live");
            assertNotEquals(font, liveFont.get(), "the font is applied live");
            assertTrue(liveServer.get(), "the server settings are saved when it is turned on");

            assertEquals(Translate.SupportedLanguages.keys, Translate.instance.getLanguage());
            assertEquals(font, FontShop.instance.getFontInfo());
            Prefs saved = Directories.loadPrefs();
            assertFalse(saved.webServerEnabled);
            assertTrue(saved.webUsers == null || saved.webUsers.isEmpty());
            pumpUntil(() -> WebServerLauncher.getStatus() != WebServerLauncher.Status.Running
                    && WebServerLauncher.getStatus() != WebServerLauncher.Status.Starting, 15);
        } finally {
            prefs.language = "";
            Translate.instance.setLanguage(Translate.SupportedLanguages.en);
        }
    }

    @Test
    void imageRunIsRefusedInTheDemoAndTheAuditWalksTheDialogs() throws Exception {
        assertTrue(AppLicense.instance.isDemo());
        // The runs wait for a library with books.
        assertEquals("", ImportBooks.getInstance().importFiles(List.of(Directories.getWelcomeAudiobook()), new NullProgressTask()));
        assertFalse(Audible.instance.getBooks().isEmpty());

        AtomicReference<Shell> refusal = new AtomicReference<>();
        whenShown("License not valid", s -> {
            refusal.set(s);
            s.close();
        });
        Screenshot.instance.setImage(); // what --image does before the program starts
        // Until the run's licence check has passed, the status rows keep the library's own figures.
        assertNotEquals("15/15", LibraryStatusManager.instance.update(null, LibraryStat.PDFs));
        Screenshot.instance.applicationStarted();
        pumpUntil(() -> refusal.get() != null, 20);
        assertFalse(Screenshot.instance.image, "no image run in the demo");

        // --a11y: the walk is not gated; a window it opens reports to it and is audited, then closed.
        Screenshot.instance.setAudit();
        A11yAudit.beginSweep();
        ModelsDialog models = new ModelsDialog(MainWindow.instance.getShell(), AudibleGUI.instance.getPrefs().transcribe);
        display.timerExec(8000, () -> models.close()); // should the walk not close it
        try {
            models.open();
        } finally {
            Screenshot.instance.audit = false;
        }
        assertTrue(A11yAudit.summary().contains("models_dialog:"), A11yAudit.summary());
    }

    @Test
    void localPageOpensInTheBuiltInBrowserUnlessTheSettingForcesExternal() throws Exception {
        Prefs prefs = AudibleGUI.instance.getPrefs();
        prefs.browser = "internal";
        browsed.delete();
        try {
            // Closed, the window is made again for the next page.
            for (String page : List.of("Shown in the built-in browser", "Shown again")) {
                BrowserFactory.instance.reportToBrowser(page, "j60_internal");
                AtomicReference<Browser> shown = new AtomicReference<>();
                pumpUntil(() -> {
                    for (Shell s : display.getShells()) {
                        Browser b = s.isDisposed() ? null : first(s, Browser.class);
                        if (b != null && b.getText().contains(page)) shown.set(b);
                    }
                    return shown.get() != null;
                }, 20);
                shown.get().getShell().close();
            }
            assertEquals("webkit", SWTBrowserBuilder.instance.swtBrowserType);
            assertFalse(browsed.exists(), "not sent to the external browser");

            // oa_internal_browser=false overrides the preference: the page goes to browseWebCmd.
            System.setProperty("oa_internal_browser", "false");
            BrowserFactory.instance.reportToBrowser("external", "j60_external");
            pumpUntil(browsed::isFile, 10);
            assertTrue(FileUtils.readFileToString(browsed, StandardCharsets.UTF_8).trim().endsWith("j60_external.html"));
        } finally {
            prefs.browser = "";
            System.clearProperty("oa_internal_browser");
            browsed.delete();
        }
    }

    @Test
    void bugReportDialogSendsTheZipToTheSupportServer() throws Exception {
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
        File zip = nextZip();
        CommandCenter.instance.execute(Command.Send_Bug_Report);
        pumpUntil(() -> answer.get() != null, 10);

        assertTrue(zip.isFile(), "the stand-in saved the zip");
        JSONObject report = reportIn(zip);
        assertEquals("The player stops after a chapter.", report.getString("what"));
        assertEquals(123, report.getInt("issue"));
        assertEquals("user@example.org", report.getString("email"));
    }

    /** The file the stand-in saves the next bug report to. */
    static File nextZip() {
        int n = 1;
        while (new File(dir, "bugreport_" + n + ".zip").exists()) n++;
        return new File(dir, "bugreport_" + n + ".zip");
    }

    static JSONObject reportIn(File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            return new JSONObject(new String(z.getInputStream(z.getEntry("report.json")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void automaticReportGoesOutOnceForABugIdTheVersionAnswerLists() throws Exception {
        File release = new File(dir, "release.json");
        String plain = FileUtils.readFileToString(release, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(release, "{\"version\":\"5.3\",\"release_date\":\"2026-01-01\",\"report_any\":true,\"B42\":true}", StandardCharsets.UTF_8);
        List<Shell> dialogs = new ArrayList<>();
        Consumer<Shell> close = m -> {
            dialogs.add(m);
            m.close();
        };
        try {
            VersionCheck.instance.checkForUpdate(null, false); // the check after start, against the stand-in
            assertTrue(VersionCheck.instance.isCurrent());

            // A bug id the answer does not list is not sent; the user is told to report it.
            whenShown("An unexpected bug has been detected", close);
            assertNull(BugReport.sendReportAuto("A detected problem", "B7"));
            File zip = nextZip();
            whenShown("An unexpected bug has been detected", close);
            JSONObject sent = BugReport.sendReportAuto("The player stopped after a chapter.", "B42");
            assertNotNull(sent);
            assertTrue(sent.getBoolean("success"));
            JSONObject report = reportIn(zip);
            assertEquals("The player stopped after a chapter.", report.getString("what"));
            assertEquals("automatic", report.getString("email"));
            assertEquals("5.3", report.getString("version"));

            // One automatic report per run.
            File after = nextZip();
            whenShown("An unexpected bug has been detected", close);
            assertNull(BugReport.sendReportAuto("Again", "B42"));
            assertFalse(after.exists());
            assertEquals(3, dialogs.size(), "the user is told each time");
            // This build is a release (prod): it sends no beta metrics.
            assertNull(BugReport.sendBetaMetric("login failed", null, null));
        } finally {
            FileUtils.writeStringToFile(release, plain, StandardCharsets.UTF_8);
        }
    }

    @Test
    void aiHelpAnswersFromTheQuestion() {
        JSONObject r = AIHelp.instance.requestHelp(null, "How do I convert to MP3?", new NullProgressTask());
        assertTrue(r.optString("reply").contains("How do I convert to MP3?"), r.toString());
    }

    @Test
    void diagnosticsOpenAsAPageInTheBrowser() throws Exception {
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
    void revealOpensTheFilesFolderWithXdgOpen() throws Exception {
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
    void startActionNamesRunTheirDebugAction() {
        assertEquals(DebugActions.DCMD.library_status, DebugActions.DCMD.lookup(" Library_Status "));
        assertNull(DebugActions.DCMD.lookup("no_such_action"));
        String exceptions = DebugActions.runFromWeb(DebugActions.DCMD.lookup("exceptions"), null);
        assertTrue(exceptions.startsWith("["), exceptions);
        // The screenshot action is refused in the demo, as --image is.
        String shot = DebugActions.runFromWeb(DebugActions.DCMD.screenshot, null);
        assertTrue(shot.contains("License not valid"), shot);
    }
}
