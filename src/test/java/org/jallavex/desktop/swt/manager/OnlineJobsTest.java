package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.BookServiceFixture;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.BookTableColumn;
import org.jallavex.desktop.swt.manager.views.SummaryPanel;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.download.DownloadAAXJob;
import org.jallavex.queues.AudibleQueues;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.jallavex.desktop.swt.manager.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program, started as AppLoader does, against the online book service's
 * stand-in (stubs.service.BookService, its UK hosts set through the settings): sign in with the
 * external browser, sync, download, the companion PDF, and log out in Manage Accounts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineJobsTest {
    static File dir;
    static BookServiceFixture service;
    static Display display;
    static Application app;
    static Prefs prefs;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("jallavex_online_test").toFile();
        service = new BookServiceFixture(dir);
        File meta = new File(dir, "meta");
        assertTrue(meta.mkdirs());
        // conversions are not these jobs (and the demo refuses them)
        app = UiDriver.program(meta, p -> p.autoConvert = false);
        display = Display.getDefault();
        app.startUp();
        prefs = AudibleGUI.instance.prefs;
        for (Credentials c : AccountManager.instance.getCredentials()) AccountManager.instance.delete(c);
    }

    @AfterAll
    static void stop() throws Exception {
        service.stop();
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(dir);
    }

    @Test
    @Order(1)
    void connectSignsInWithTheExternalBrowser() throws Exception {
        int[] row = {-1, -1};
        whenShown("Sign in with my own browser", s -> {
            for (Button b : all(s, Button.class))
                if (b.getData() instanceof AudibleRegion r) b.setSelection(r == AudibleRegion.UK);
            button(s, "Sign in with my own browser").setSelection(true);
            whenShown("Paste the address of the last page", e -> {
                List<Text> texts = all(e, Text.class);
                // The row of the two buttons is a drawn composite, not an embedding socket.
                Button copy = button(e, "Copy Address");
                row[0] = copy.getParent().getStyle() & SWT.EMBEDDED;
                click(copy);
                Clipboard cb = new Clipboard(display);
                row[1] = texts.get(0).getText().equals(cb.getContents(TextTransfer.getInstance())) ? 0 : 1;
                cb.dispose();
                try {
                    // the user's own browser: signs in at the shown address, copies where it ends
                    texts.get(1).setText(service.signInInBrowser(texts.get(0).getText()));
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
                click(e.getDefaultButton());
            });
            click(s.getDefaultButton());
        });
        CommandCenter.instance.execute(Command.Connect);
        pumpUntil(() -> AudibleConnectionState.instance.isConnected(), 20);
        assertEquals(0, row[0], "the buttons' row is drawn");
        assertEquals(0, row[1], "Copy Address fills the clipboard");

        Credentials c = AccountManager.instance.getCredentials().get(0);
        assertEquals(AudibleRegion.UK, c.getRegion());
        assertEquals(service.account().getString("user_id"), c.getUserId());
        assertTrue(Directories.META.getFile("credentials.json").isFile());
    }

    @Test
    @Order(2)
    void syncShowsTheServiceBooksInTheTable() throws Exception {
        CommandCenter.instance.execute(Command.Sync_Quick);
        Table t = (Table) BookTable.instance.getTable();
        pumpUntil(() -> t.getItemCount() == 3, 30);
        List<String> rows = new ArrayList<>();
        for (TableItem i : t.getItems()) rows.add(i.getText(0) + "|" + i.getText(1) + "|" + i.getText(BookTableColumn.duration.ordinal()));
        assertTrue(rows.contains("The Quiet Harbour - A Coastal Mystery|Mara Lind|0:01:00"), rows.toString());
        assertTrue(rows.contains("Gardens of Stone|Ivo Brenner|0:02:00"), rows.toString());
        // The status panel then tells when the library was synced.
        StyledText summary = SummaryPanel.instance.getStyledText();
        pumpUntil(() -> summary.getText().contains("Library synced just now"), 10);

        Credentials c = AccountManager.instance.getCredentials().get(0);
        long first = c.getLastScanDate();
        CommandCenter.instance.execute(Command.Sync_Full);
        pumpUntil(() -> c.getLastScanDate() > first, 30);
        assertEquals(3, Audible.instance.getBooks().size());
    }

    @Test
    @Order(3)
    void downloadAllThenAutoDownloadOfWhatASyncBrings() throws Exception {
        CommandCenter.instance.execute(Command.Download_All);
        pumpUntil(() -> Audible.instance.getBooks().stream().allMatch(b -> Audible.instance.hasAAX(b)), 30);
        for (Book b : Audible.instance.getBooks()) assertTrue(Audible.instance.getAAXFileDest(b).length() > 10_000, b.toString());

        prefs.autoDownload = true;
        service.buy(new JSONObject().put("asin", "B0STAND004").put("sku", "BK_STND_000004").put("title", "Late Trains")
                .put("authors", new JSONArray().put(new JSONObject().put("name", "Noor Haddad")))
                .put("purchase_date", "2025-02-01T12:00:00.000Z").put("runtime_length_min", 1)
                .put("chapters", new JSONArray().put(new JSONObject().put("title", "Platform").put("seconds", 5))));
        CommandCenter.instance.execute(Command.Sync_Quick);
        pumpUntil(() -> {
            Book late = Audible.instance.findByASIN("B0STAND004");
            return late != null && Audible.instance.hasAAX(late);
        }, 30);
        prefs.autoDownload = false;

        // The demo refuses to convert them, and the table tells the user why, with no other change to redraw it.
        long calm = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < calm) if (!display.readAndDispatch()) Thread.sleep(5);
        CommandCenter.instance.execute(Command.Convert_All);
        Table t = (Table) BookTable.instance.getTable();
        pumpUntil(() -> java.util.Arrays.stream(t.getItems())
                .anyMatch(i -> i.getText(BookTableColumn.status.ordinal()).contains("Valid License required")), 30);
    }

    @Test
    @Order(4)
    void theCompanionPdfIsDownloaded() throws Exception {
        Book stone = Audible.instance.findByASIN("B0STAND002");
        assertTrue(AudibleQueues.instance.downloadPDFQueue.add(stone));
        pumpUntil(() -> Audible.instance.hasPDF(stone), 20);
        File pdf = Audible.instance.getPDFFileDest(stone);
        assertTrue(FileUtils.readFileToString(pdf, "ISO-8859-1").startsWith("%PDF"), pdf.toString());
        assertEquals("already have pdf", AudibleQueues.instance.downloadPDFQueue.canAdd(stone));
    }

    @Test
    @Order(5)
    void theCommandFileExampleDownloadsWhatItsSyncBrings() throws Exception {
        service.buy(new JSONObject().put("asin", "B0STAND005").put("sku", "BK_STND_000005").put("title", "Night Ferry")
                .put("authors", new JSONArray().put(new JSONObject().put("name", "Noor Haddad")))
                .put("purchase_date", "2025-03-01T12:00:00.000Z").put("runtime_length_min", 1)
                .put("chapters", new JSONArray().put(new JSONObject().put("title", "Crossing").put("seconds", 5))));
        // status.json's command_example, written by another program: Download_All waits for the sync to end
        FileUtils.writeStringToFile(Directories.META.getFile("commands.json"), "[\"Sync_Quick\",\"Download_All\"]", "UTF-8");
        pumpUntil(() -> {
            Book ferry = Audible.instance.findByASIN("B0STAND005");
            return ferry != null && Audible.instance.hasAAX(ferry);
        }, 60);
    }

    @Test
    @Order(6)
    void refusedDownloadsOpenManageAccountsOnce() throws Exception {
        List<Book> books = new ArrayList<>(Audible.instance.getBooks()).subList(0, 2);
        List<String> links = new ArrayList<>();
        AtomicInteger shown = new AtomicInteger(-1);
        // Manage Accounts asks to sign in again: not now (closed, the question counts as No).
        whenShown("must be signed in again", q -> {
            q.close();
            display.timerExec(1000, () -> {
                List<Shell> open = accountDialogs();
                shown.set(open.size());
                for (Shell d : open) click(button(d, "Close"));
            });
        });
        for (Book b : books) {
            links.add(b.getDownloadLink());
            b.set(BookElement.download_link, b.getDownloadLink().replaceAll("sig=\\w+", "sig=0000"));
            assertThrows(Exception.class, () -> new DownloadAAXJob(b).processJob());
        }
        for (int i = 0; i < books.size(); i++) books.get(i).set(BookElement.download_link, links.get(i));
        pumpUntil(() -> shown.get() >= 0 && accountDialogs().isEmpty(), 30);
        long end = System.currentTimeMillis() + 2000; // no second dialog follows
        while (System.currentTimeMillis() < end) if (!display.readAndDispatch()) Thread.sleep(5);
        assertEquals(1, shown.get());
        assertTrue(accountDialogs().isEmpty());
        new DownloadAAXJob(books.get(0)).processJob(); // a download that succeeds ends the relogin state
    }

    static List<Shell> accountDialogs() {
        List<Shell> out = new ArrayList<>();
        for (Shell s : display.getShells())
            if (!s.isDisposed() && s.isVisible() && find(s, "The Audible accounts whose libraries") != null) out.add(s);
        return out;
    }

    @Test
    @Order(7)
    void autoConnectTestsTheSavedAccountsAtStart() throws Exception {
        // as a start that could not reach the service left the saved account
        AccountManager.instance.getCredentials().get(0).setError("offline");
        AccountManager.instance.updateState();
        prefs.autoConnect = true;
        app.connectAtStart();
        pumpUntil(() -> AudibleConnectionState.instance.isConnected(), 20);
        assertEquals("Connected", AudibleConnectionState.instance.getConnectedString());
    }

    @Test
    @Order(8)
    void deleteAaxAnsweredYesDeletesTheAaxOfAConvertedBook() throws Exception {
        Book b = Audible.instance.findByASIN("B0STAND001");
        File aax = Audible.instance.getAAXFileDest(b);
        assertTrue(aax.isFile());
        // the user's own M4B for it, found by Refresh_Files
        FileUtils.copyFile(Directories.getWelcomeAudiobook(), Audible.instance.getConvertDestination(b));
        CommandCenter.instance.execute(Command.Refresh_Files);
        whenShown("Delete AAX files after converting", p -> {
            try {
                pumpUntil(() -> button(p, "M4B").getSelection(), 10); // filled just after it opens
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            button(p, "Delete AAX files after converting").setSelection(true);
            whenShown("Delete the downloaded AAX file of one converted book?", y -> click(y.getDefaultButton())); // Yes
            click(button(p, "OK"));
        });
        CommandCenter.instance.execute(Command.Preferences);
        assertFalse(aax.exists());
        assertFalse(Audible.instance.hasAAX(b), "the library's counts follow");
        assertTrue(Directories.loadPrefs().autoDeleteAAX);
    }

    @Test
    @Order(9)
    void showProgressAndSoundEffectsFollowTheQueuedJobs() throws Exception {
        List<String> shown = new ArrayList<>(), sounds = new ArrayList<>();
        Listener shells = e -> {
            if (e.widget instanceof Shell s) shown.add(s.getText());
        };
        display.addFilter(SWT.Show, shells);
        Logger log = Logger.getLogger(AudibleQueues.class.getName());
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                if (r.getMessage().startsWith("sound effect")) sounds.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        log.addHandler(h);
        try {
            prefs.soundEffects = true; // autoShowProgress is on by default
            downloadTwoNewBooks("B0STAND006", "B0STAND007");
            pumpUntil(() -> shown.contains("Jobs"), 10); // the progress window
            assertTrue(sounds.contains("sound effect: DownloadQueue jobs ended"), sounds.toString());

            shown.clear();
            sounds.clear();
            prefs.autoShowProgress = prefs.soundEffects = false;
            downloadTwoNewBooks("B0STAND008", "B0STAND009");
            assertFalse(shown.contains("Jobs"), shown.toString());
            assertEquals(List.of(), sounds);
        } finally {
            display.removeFilter(SWT.Show, shells);
            log.removeHandler(h);
        }
    }

    /** Two books bought and synced, then downloaded with Download_All. */
    void downloadTwoNewBooks(String... asins) throws Exception {
        for (String asin : asins)
            service.buy(new JSONObject().put("asin", asin).put("sku", "BK_" + asin).put("title", "Book " + asin)
                    .put("authors", new JSONArray().put(new JSONObject().put("name", "Noor Haddad")))
                    .put("purchase_date", "2025-03-01T12:00:00.000Z").put("runtime_length_min", 1)
                    .put("chapters", new JSONArray().put(new JSONObject().put("title", "One").put("seconds", 5))));
        CommandCenter.instance.execute(Command.Sync_Quick);
        CommandCenter.instance.execute(Command.Download_All);
        pumpUntil(() -> Arrays.stream(asins).allMatch(a -> Audible.instance.hasAAX(Audible.instance.findByASIN(a)))
                && AudibleQueues.instance.totalItems() == 0, 30);
    }

    @Test
    @Order(10)
    void logoutInManageAccountsRemovesTheDevice() throws Exception {
        Credentials c = AccountManager.instance.getCredentials().get(0);
        API api = APIManager.instance.getAPI(c);
        whenShown("The Audible accounts whose libraries", s -> {
            List<Button> trash = new ArrayList<>();
            for (Button b : all(s, Button.class))
                if ("Delete this account".equals(b.getToolTipText())) trash.add(b);
            whenShown("Sign out of this account", y -> {
                click(y.getDefaultButton()); // Yes
                display.timerExec(300, () -> click(button(s, "Close")));
            });
            click(trash.get(0));
        });
        CommandCenter.instance.execute(Command.Manage_Accounts);
        pumpUntil(() -> !AccountManager.instance.hasAnyAccounts() && display.getShells().length == 1, 20);
        assertFalse(AudibleConnectionState.instance.isConnected());
        // the service no longer knows the device
        Exception e = assertThrows(Exception.class, api::test);
        assertTrue(e.getMessage().contains("Forbidden"), e.getMessage());
    }
}
