package org.jallavex.desktop.swt.manager.views;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.manager.UiDriver;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.bookstatus.LibraryStat;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.WebServerLauncher;
import org.jallavex.desktop.swt.manager.dialogs.WebUserDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.auth.AuthService;
import org.jallavex.webserver.auth.PasswordHash;
import org.jallavex.webserver.auth.WebUser;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The web server from the program's start: turned on in Preferences ▸ Web Server (port, first admin
 * through the user form, a listener), then its admin routes over HTTP on 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebServerTest {
    static File meta;
    static Display display;
    static int port;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        meta = Files.createTempDirectory("jallavex_web_test").toFile();
        UiDriver.program(meta, prefs -> {}).startUp();
        display = Display.getDefault();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        WebServerLauncher.stop();
        if (display != null && !display.isDisposed()) display.dispose();
        FileUtils.forceDeleteOnExit(meta);
    }

    @Test
    @Order(1)
    void turnedOnInPreferencesWithAnAdminAndAListener() throws Exception {
        assertFalse(WebServerLauncher.isRunning());
        whenOpen(Preferences.class, p -> {
            p.webServerPortText.setText(String.valueOf(port));
            // Turning the server on asks for the first user at once; that one is the admin.
            whenOpen(WebUserDialog.class, d -> fillUserForm(d, " Admin ", "adm-secret"));
            p.webServerEnable.setSelection(true);
            p.webServerEnable.notifyListeners(SWT.Selection, new Event());
            whenOpen(WebUserDialog.class, d -> fillUserForm(d, "bob", "bob-secret"));
            p.webUserAdd.notifyListeners(SWT.Selection, new Event());
            p.okPressed();
        });
        CommandCenter.instance.execute(Command.Preferences); // returns when the dialog is closed

        Prefs saved = Directories.loadPrefs();
        assertTrue(saved.webServerEnabled);
        assertEquals(port, saved.webServerPort);
        assertEquals(List.of("admin", "bob"), saved.webUsers.stream().map(WebUser::name).toList());
        assertEquals(AuthService.Role.ADMIN, saved.webUsers.get(0).roleOrDefault());
        assertEquals(AuthService.Role.LISTENER, saved.webUsers.get(1).roleOrDefault());
        assertFalse(saved.webUsers.get(0).hash.contains("adm-secret"));
        assertTrue(PasswordHash.verify("adm-secret", saved.webUsers.get(0).hash));
        // The OK restarts the server with both users: the listener is known once it is up.
        waitFor(() -> WebServerLauncher.isRunning() && get("/admin/api/auth-check", "bob:bob-secret").statusCode() == 403);
        // The hint panel offers to open the running server.
        String open = Translate.instance.getString("HINT_NEW_SERVER_OPEN");
        waitFor(() -> SummaryPanel.instance.getStyledText().getText().contains(open));
    }

    @Test
    @Order(2)
    void adminPageNamesTheLibrary() throws Exception {
        HttpResponse<String> r = get("/admin", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        String library = new File(Audible.instance.libraryRecord().getLibrary_path()).getName();
        assertTrue(r.body().contains("<h1>" + library + "</h1>"), r.body());
        assertTrue(r.body().contains("const adminReachable = true;"));
    }

    @Test
    @Order(3)
    void authCheckLetsOnlyTheAdminThrough() throws Exception {
        assertEquals(401, get("/admin/api/auth-check", null).statusCode());
        assertEquals(401, get("/admin/api/auth-check", "admin:wrong").statusCode());
        assertEquals(403, get("/admin/api/auth-check", "bob:bob-secret").statusCode());
        HttpResponse<String> ok = get("/admin/api/auth-check", "ADMIN:adm-secret");
        assertEquals(204, ok.statusCode());
        assertEquals("", ok.body());
    }

    @Test
    @Order(4)
    void importedMp3sJoinTheLibrary() throws Exception {
        byte[] raw = mp3("Raw Upload", "Ann Author");
        HttpResponse<String> r = send(HttpRequest.newBuilder(uri("/admin/api/import?filename=" + "a%2Fb%2Fraw.mp3"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(raw)), "admin:adm-secret");
        assertEquals(200, r.statusCode(), r.body());
        JSONObject j = new JSONObject(r.body());
        assertEquals("raw.mp3", j.getString("filename"));
        assertEquals(1, j.getInt("count"));
        assertEquals("Raw Upload", j.getJSONArray("books").getJSONObject(0).getString("title"));

        String boundary = "----v10boundary";
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"part.mp3\"\r\n"
                + "Content-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        form.write(mp3("Multipart Upload", "Ann Author"));
        form.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        r = send(HttpRequest.newBuilder(uri("/admin/api/import"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(form.toByteArray())), "admin:adm-secret");
        assertEquals(200, r.statusCode(), r.body());

        List<String> titles = Audible.instance.getBooks().stream().map(Book::getFullTitle).toList();
        assertTrue(titles.containsAll(List.of("Raw Upload", "Multipart Upload")), titles.toString());

        // Refusals keep their status, also for a body over the server's 1 MB body limit.
        byte[] big = new byte[2_000_000];
        assertEquals(401, send(HttpRequest.newBuilder(uri("/admin/api/import?filename=big.mp3"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(big)), null).statusCode());
        assertEquals(403, send(HttpRequest.newBuilder(uri("/admin/api/import?filename=big.mp3"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(big)), "bob:bob-secret").statusCode());
        assertEquals(415, send(HttpRequest.newBuilder(uri("/admin/api/import?filename=notes.txt"))
                .POST(HttpRequest.BodyPublishers.ofString("hi")), "admin:adm-secret").statusCode());
        assertEquals(2, Audible.instance.getBooks().size());
        // The status panel (and status.json) counts the uploads without a Refresh Files.
        waitFor(() -> "2".equals(LibraryStatusManager.instance.getStatus(LibraryStat.Books)));
    }

    @Test
    @Order(5)
    void debugActionsRunWithAssertionsOn() throws Exception {
        assertTrue(WebServerTest.class.desiredAssertionStatus(), "the tests run with -ea");
        HttpResponse<String> r = get("/admin/api/debugAction?action=library_status", "admin:adm-secret");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("2", new JSONObject(r.body()).getString("Books"));
        HttpResponse<String> unknown = get("/admin/api/debugAction?action=nope", "admin:adm-secret");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("library_status"));
        assertEquals(401, get("/admin/api/debugAction?action=library_status", null).statusCode());
    }

    /** Runs then(dialog) once a dialog of this type is open and filled in. */
    static <T> void whenOpen(Class<T> type, java.util.function.Consumer<T> then) {
        display.timerExec(100, () -> {
            for (Shell s : display.getShells()) {
                if (!s.isDisposed() && type.isInstance(s.getData()) && !(s.getData() instanceof Preferences p
                        && p.webServerPortText.getText().isEmpty())) {
                    then.accept(type.cast(s.getData()));
                    return;
                }
            }
            whenOpen(type, then);
        });
    }

    /** Fills the user form (name, password, confirmation) and presses its OK. */
    static void fillUserForm(WebUserDialog d, String name, String password) {
        List<Text> fields = UiDriver.all(d.getShell(), Text.class);
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        fields.get(2).setText(password);
        d.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out; server: " + WebServerLauncher.getStatus()
                    + " " + WebServerLauncher.getLastError());
            while (display.readAndDispatch()) ;
            Thread.sleep(100);
        }
    }

    static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    static HttpResponse<String> get(String path, String credentials) {
        return send(HttpRequest.newBuilder(uri(path)).GET(), credentials);
    }

    static HttpResponse<String> send(HttpRequest.Builder b, String credentials) {
        if (credentials != null)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try {
            return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A second of tone as a tagged mp3. */
    static byte[] mp3(String title, String author) throws Exception {
        File f = File.createTempFile("v10", ".mp3", meta);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1",
                "-metadata", "title=" + title, "-metadata", "artist=" + author, "-metadata", "album=" + title,
                f.getAbsolutePath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
        return Files.readAllBytes(f.toPath());
    }
}
