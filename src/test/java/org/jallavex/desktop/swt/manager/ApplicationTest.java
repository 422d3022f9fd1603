package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.LogWindow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the real program (as AppLoader does, in a temporary settings folder) under the test
 * display, runs commands through CommandCenter, and ends it through META/commands.json.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {
    static File meta;
    static Display display;
    static Application app;

    @BeforeAll
    static void start() throws Exception {
        meta = Files.createTempDirectory("jallavex_app_test").toFile();
        // A licence whose signature does not verify must leave the program in the demo.
        FileUtils.writeStringToFile(new File(meta, "license.json"),
                "{\"license_data\":{\"license\":\"ABCD-EFGH-IJKL\",\"state\":\"valid\",\"source\":\"purchase\","
                        + "\"email\":\"a@b.c\",\"account_max\":\"10\",\"account_list\":[],\"expires\":4102444800000},"
                        + "\"license_hash\":\"AAAA\"}", StandardCharsets.UTF_8);
        app = UiDriver.program(meta, prefs -> prefs.disableWelcomeFile = false);
        display = Display.getDefault();
        app.startUp();
    }

    @AfterAll
    static void stop() throws Exception {
        if (display != null && !display.isDisposed()) display.dispose();
        // Later tests in this JVM may still use these directories.
        FileUtils.forceDeleteOnExit(meta);
    }

    @Test
    @Order(0)
    void firstRunAddsTheWelcomeBookToTheLibrary() {
        Book w = Audible.instance.getWelcomeBook();
        assertNotNull(w);
        assertEquals("Welcome to JallaVex", w.get(BookElement.title));
        assertTrue(Audible.instance.getPlayableFile(w).isFile());
        assertTrue(Directories.getWelcomeAudiobook().isFile(), "the sample stays in the program's folder");
    }

    static boolean contains(File f, String text) {
        try {
            return FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    @Order(1)
    void theWelcomeBookIsSavedWithoutQuit() throws Exception {
        File books = Audible.instance.libraryRecord().getBooksJson();
        UiDriver.pumpUntil(() -> contains(books, "Welcome to JallaVex"), 15);
    }

    @Test
    @Order(1)
    void forgedLicenceRunsAsDemo() {
        assertTrue(AppLicense.instance.isDemo());
    }

    @Test
    @Order(2)
    void commandCenterRunsCommandsAndCommandFileOnlyTakesAutomationCommands() {
        assertFalse(LogWindow.isOpen());
        // The log window is not one of the commands another program may send.
        CommandCenter.instance.runCommands(new JSONArray("[\"Log_Window\", \"No_Such_Command\"]"));
        assertFalse(LogWindow.isOpen());

        CommandCenter.instance.execute(Command.Log_Window);
        assertTrue(LogWindow.isOpen());
        JSONArray h = CommandCenter.instance.history.getAll();
        assertEquals("Log_Window", h.getJSONObject(h.length() - 1).getString("cmd"));
    }

    @Test
    @Order(3)
    void quitInCommandFileEndsTheProgramUnderAModalDialog() throws Exception {
        File commands = Directories.META.getFile("commands.json");
        // A Quick Sync with no account opens the sign-in dialog; Quit comes while it is open.
        UiDriver.whenShown("Sign in with my own browser", s -> {
            try {
                FileUtils.writeStringToFile(commands, "[\"Quit\"]", StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        display.asyncExec(() -> CommandCenter.instance.execute(Command.Sync_Quick));
        boolean[] timedOut = {false};
        // StatusJSON polls every 10 s; give it a minute.
        display.timerExec(60_000, () -> {
            timedOut[0] = true;
            app.quit();
            for (Shell s : display.getShells()) if (s != GUI.shell) s.dispose();
        });
        app.run();
        assertFalse(timedOut[0], "Quit in commands.json did not end the program");
        assertTrue(app.quitting);
        assertFalse(commands.exists(), "command file is removed once read");
    }
}
