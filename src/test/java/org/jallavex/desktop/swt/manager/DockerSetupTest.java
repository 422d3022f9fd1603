package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.jallavex.Directories;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.auth.WebUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Docker packaging's web server settings from the environment (OA_* as system properties, which
 * EnvProps reads the same way), applied when the launcher starts the server.
 */
class DockerSetupTest {
    /**
     * JUnit's per-class temporary folder, used as the program's settings base.
     */
    @TempDir
    static File dir;

    @AfterAll
    static void stop() {
        // Stops the server even when an assertion failed partway, so the port is released.
        WebServerLauncher.stop();
    }

    @Test
    void environmentSetsUpServerAdminAndGuiPath() throws Exception {
        // Set before init so Directories uses dir instead of a base named in the environment.
        Directories.ignoreEnvBase = true;
        Directories.init(dir);
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed straight away so
        // the server can take the port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File secret = new File(dir, "secret.txt");
        Files.writeString(secret.toPath(), "docker-pw\n");
        System.setProperty("OA_PACKAGING", "docker");
        System.setProperty("OA_WEB_PORT", String.valueOf(port));
        // The padded, capitalised name still ends up as the single user "boss" below, so it is
        // trimmed and matched to the existing entry regardless of case.
        System.setProperty("OA_ADMIN_USER", " Boss ");
        System.setProperty("OA_ADMIN_PASSWORD_FILE", secret.getAbsolutePath());
        System.setProperty("OA_GUI_PATH", "/oa");
        File custom = Directories.getWebCustomDirectory();
        assertTrue(custom.mkdirs());
        Files.writeString(new File(custom, "index.html").toPath(), "<p>mine</p>");

        Prefs prefs = new Prefs();
        prefs.webCustomEnabled = true;
        // An existing listener named boss with the password "old", which the environment must
        // override.
        prefs.webUsers.add(new WebUser("boss", org.jallavex.webserver.auth.AuthService.Role.LISTENER, "old"));
        WebServerLauncher.restart(prefs);

        assertEquals(WebServerLauncher.Status.Running, WebServerLauncher.getStatus(), WebServerLauncher.getLastError());
        Prefs saved = Directories.loadPrefs();
        assertTrue(saved.webServerEnabled);
        assertEquals("127.0.0.1", saved.webServerHost);
        assertEquals(port, saved.webServerPort);
        // The named user is made an admin with the file's secret (its trailing newline dropped).
        assertEquals(1, saved.webUsers.size());
        assertTrue(saved.webUsers.get(0).isAdmin());
        // 204 for the file's password and 401 for the old one show that the password was replaced.
        assertEquals(204, get(port, "/admin/api/auth-check", "boss:docker-pw").statusCode());
        assertEquals(401, get(port, "/admin/api/auth-check", "boss:old").statusCode());
        HttpResponse<String> page = get(port, "/oa/", null);
        assertEquals(200, page.statusCode());
        assertEquals("<p>mine</p>", page.body());

        // Settings are applied once per run; a port that is taken leaves the server in Error.
        try (ServerSocket taken = new ServerSocket(0)) {
            // The socket stays bound during the restart, so the server cannot bind that port.
            prefs.webServerPort = taken.getLocalPort();
            WebServerLauncher.restart(prefs);
            assertEquals(WebServerLauncher.Status.Error, WebServerLauncher.getStatus());
            assertFalse(WebServerLauncher.getLastError().isEmpty());
        }
    }

    static HttpResponse<String> get(int port, String path, String credentials) throws Exception {
        // Plain HTTP to the loopback address. Credentials, when given, are sent as an HTTP Basic
        // header, the base64 of "user:password".
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (credentials != null)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
