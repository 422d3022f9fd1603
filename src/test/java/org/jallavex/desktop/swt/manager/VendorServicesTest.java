package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.license.State;
import org.jallavex.books.BookNotifier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import stubs.vendor.VendorServer;

import static org.jallavex.desktop.swt.manager.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program, started as AppLoader does, against the vendor's stand-in servers
 * (stubs.vendor.VendorServer, reached through OA_SERVER_BASE): the version check after start and
 * its notice, the licence dialog (refused), Purchase, the demo notice, About, and last the in-app
 * update, which ends the program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VendorServicesTest {
    static File dir, meta, browsed, installed;
    static HttpServer server;
    static Display display;
    static Application app;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("jallavex_vendor_test").toFile();
        installed = new File(dir, "installed.txt");
        browsed = new File(dir, "browsed.txt");
        File release = new File(dir, "release.json");
        FileUtils.writeStringToFile(new File(dir, "JallaVex_5_4.sh"), "#!/bin/sh\necho installed > '" + installed + "'\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(release, "{\"version\":\"5.4\",\"release_date\":\"2027-02-01\",\"site\":\"https://vendor.example/\","
                + "\"installable\":true,\"platforms\":{\"sh\":{\"file\":\"JallaVex_5_4.sh\"}}}", StandardCharsets.UTF_8);
        server = VendorServer.start(0, release);
        // Read once, when Version is first used.
        System.setProperty("OA_SERVER_BASE", "http://127.0.0.1:" + server.getAddress().getPort());

        File browser = new File(dir, "browser.sh");
        FileUtils.writeStringToFile(browser, "#!/bin/sh\necho \"$1\" > '" + browsed + "'\n", StandardCharsets.UTF_8);
        assertTrue(browser.setExecutable(true));

        meta = new File(dir, "meta");
        assertTrue(meta.mkdirs());
        // A licence whose signature does not verify: loaded, but invalid, so the program is the demo.
        FileUtils.writeStringToFile(new File(meta, "license.json"),
                "{\"license_data\":{\"license\":\"ABCD-EFGH-IJKL\",\"state\":\"valid\",\"source\":\"purchase\",\"email\":\"a@b.c\","
                        + "\"account_max\":\"10\",\"account_list\":[],\"created\":1700000000000},\"license_hash\":\"AAAA\"}", StandardCharsets.UTF_8);
        app = UiDriver.program(meta, prefs -> {
            prefs.disableVersionCheck = false;
            prefs.browseWebCmd = browser.getAbsolutePath() + " %u";
        });
        display = Display.getDefault();
        app.startUp();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop(0);
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(dir);
    }

    // ---- jobs

    @Test
    @Order(1)
    void versionCheckAfterStartShowsTheUpdateNotice() throws Exception {
        AtomicReference<String> notice = new AtomicReference<>();
        whenShown("Newest version", s -> {
            notice.set(((Label) find(s, "Newest version")).getText());
            press(s, "Remind Me Later");
        });
        pumpUntil(() -> notice.get() != null, 20);
        assertTrue(notice.get().contains("Your version: 5.3"), notice.get());
        assertTrue(VersionCheck.instance.isUpdateAvailable());
        assertTrue(VersionCheck.instance.getHintInfo().contains("https://vendor.example/"));
    }

    @Test
    @Order(2)
    void licenceDialogCodeIsRefusedByTheLicenceServer() throws Exception {
        assertEquals(State.invalid, AppLicense.instance.getState());
        AtomicReference<String> error = new AtomicReference<>();
        whenShown("Buy a license online", s -> {
            Text code = first(s, Text.class);
            code.setText("WXYZ-1234-ABCD");
            whenShown("Unable to activate", e -> {
                error.set(((Label) find(e, "Unable to activate")).getText());
                press(e, "OK");
                // Cleared, so closing does not activate the code again.
                code.setText("");
                press(s, "Close");
            });
            press(s, "Activate");
        });
        CommandCenter.instance.execute(Command.License);
        pumpUntil(() -> error.get() != null && display.getShells().length == 1, 20);
        assertEquals("Unable to activate the license: License not found", error.get());
        assertTrue(AppLicense.instance.isDemo());

        AppLicense.instance.delete();
        assertFalse(Directories.META.getFile("license.json").exists());
        assertEquals(State.demo, AppLicense.instance.getState());
    }

    @Test
    @Order(3)
    void purchaseOpensTheShopInTheBrowser() throws Exception {
        CommandCenter.instance.execute(Command.Purchase);
        pumpUntil(() -> browsed.length() > 0, 10);
        assertEquals("https://shop.example/purchase", FileUtils.readFileToString(browsed, StandardCharsets.UTF_8).trim());
    }

    @Test
    @Order(4)
    void demoStopsSplittingWithTheDemoNotice() throws Exception {
        BookNotifier.getInstance().selectBook(new Book());
        AtomicReference<Shell> shown = new AtomicReference<>();
        AtomicReference<Control> link = new AtomicReference<>();
        whenShown("A license adds:", s -> {
            link.set(find(s, "https://shop.example/purchase"));
            shown.set(s);
            press(s, "OK");
        });
        CommandCenter.instance.execute(Command.Split_Books);
        pumpUntil(() -> shown.get() != null, 10);
        assertNotNull(link.get());
    }

    @Test
    @Order(5)
    void aboutStaysOpenAndShowsVersionLinkAndYears() throws Exception {
        // The dialogs before were closed by their buttons; the mouse rests where the box opens.
        Rectangle r = GUI.shell.getBounds();
        display.setCursorLocation(r.x + 400, r.y + 400);
        CommandCenter.instance.execute(Command.About);
        Shell about = null;
        for (Shell s : display.getShells())
            if (!s.isDisposed() && find(s, "Version 5.3") != null) about = s;
        assertNotNull(about);
        long end = System.currentTimeMillis() + 1000;
        pumpUntil(() -> System.currentTimeMillis() > end, 5);
        assertFalse(about.isDisposed(), "the box closed by itself");
        String text = first(about, StyledText.class).getText();
        about.close();
        assertTrue(text.contains(Version.appLink) && text.contains("Copyright 2021-20"), text);
    }

    @Test
    @Order(6)
    void installUpdateRunsTheDownloadedInstallerAndEndsTheProgram() throws Exception {
        // The updater (console mode) asks to go on: the user answers OK.
        System.setIn(new java.io.ByteArrayInputStream("o\n".getBytes(StandardCharsets.UTF_8)));
        whenShown("Install Update", s -> press(s, "Install Update"));
        CommandCenter.instance.execute(Command.Check_For_Updates);
        pumpUntil(() -> app.quitting, 30);
        assertTrue(installed.exists(), "the downloaded installer ran");
    }
}
