/*
 * Tests the rules beneath web server setup: PasswordHash salts and verifies passwords, and WebUser
 * normalizes names and roles. ServerConfig copies settings and users from Prefs, and its validate
 * returns an empty string when setup is usable or a message otherwise. NetAddresses classifies
 * listen addresses and builds server links. WebCustomFiles copies shipped web pages into a custom
 * folder. Only that last test touches files, in a JUnit temp folder.
 */
package org.jallavex.webserver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.auth.AuthService.Role;
import org.jallavex.webserver.auth.PasswordHash;
import org.jallavex.webserver.auth.WebUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the web server's setup rests on: password hashes, users and roles, addresses, custom files. */
class WebServerRulesTest {
    @TempDir
    File dir;

    @Test
    void passwordHashesAreSaltedAndCheckedStrictly() {
        // The same password hashed twice must differ, since each stored string carries its own
        // salt, yet both must verify.
        String a = PasswordHash.hash("open sesame"), b = PasswordHash.hash("open sesame");
        assertNotEquals(a, b, "each hash has its own salt");
        // The stored form begins with "pbkdf2$" and must not contain the plain password.
        assertTrue(a.startsWith("pbkdf2$") && !a.contains("open sesame"));
        assertTrue(PasswordHash.verify("open sesame", a) && PasswordHash.verify("open sesame", b));
        assertFalse(PasswordHash.verify("Open sesame", a));
        // Null, empty, missing fields, another scheme prefix or unparsable fields each give false
        // rather than an exception.
        for (String bad : new String[]{null, "", "pbkdf2$1$abc", "md5$1$AAAA$AAAA", "pbkdf2$x$AAAA$AAAA", "pbkdf2$10$!!$AAAA"})
            assertFalse(PasswordHash.verify("open sesame", bad), bad);
        assertFalse(PasswordHash.verify(null, a));
    }

    @Test
    void usersRolesAndWhatTheServerNeedsToStart() {
        // Names are trimmed and lowercased, so " Ada " becomes "ada".
        WebUser admin = new WebUser(" Ada ", Role.ADMIN, "pw");
        WebUser odd = new WebUser("eve", Role.LISTENER, "pw");
        // role is a plain string that can hold any text; roleOrDefault falls back to LISTENER for
        // an unknown one.
        odd.role = "superuser";
        assertEquals("ada", admin.name());
        assertTrue(admin.isAdmin());
        assertEquals(Role.LISTENER, odd.roleOrDefault(), "an unknown role is the least one");

        Prefs prefs = new Prefs();
        prefs.webUsers.add(admin);
        ServerConfig c = ServerConfig.from(prefs);
        assertEquals("127.0.0.1", c.host);
        assertEquals(8000, c.port);
        assertNotSame(admin, c.users.get(0));
        assertEquals("", c.validate());

        c.users = List.of(odd);
        assertFalse(c.adminReachable());
        assertNotEquals("", c.validate(), "no admin");
        c.users = List.of(admin, new WebUser("ADA", Role.LISTENER, "x"));
        // "ADA" counts as the same name as " Ada ", so validate reports a clash.
        assertNotEquals("", c.validate(), "same name");
        c.users = List.of(admin, new WebUser("bob", Role.LISTENER, ""));
        assertNotEquals("", c.validate(), "no password");
        c.users = List.of(admin);
        // 70000 is above the highest TCP port, 65535.
        c.port = 70000;
        assertNotEquals("", c.validate(), "port");
    }

    @Test
    void listenAddressesAndServerLinks() {
        // The any-address, the loopback address with spaces trimmed and localhost are local; empty
        // text and another computer's address are not.
        assertTrue(NetAddresses.isLocalAddress("0.0.0.0"));
        assertTrue(NetAddresses.isLocalAddress(" 127.0.0.1 "));
        assertTrue(NetAddresses.isLocalAddress("localhost"));
        assertFalse(NetAddresses.isLocalAddress(""));
        assertFalse(NetAddresses.isLocalAddress("203.0.113.9"), "an address of another computer");

        assertEquals("http://127.0.0.1:8000/", NetAddresses.serverUrl("", 0));
        assertEquals("http://[::1]:9000/", NetAddresses.serverUrl("::1", 9000));
        // For the any-address the link names a concrete dotted IPv4 address of this machine
        // instead of 0.0.0.0.
        String all = NetAddresses.serverUrl("0.0.0.0", 9000);
        assertTrue(all.matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:9000/") && !all.contains("0.0.0.0"), all);
    }

    @Test
    void customFilesCopyTheShippedPagesButNotTheSamples() throws Exception {
        File shipped = new File(dir, "webapp"), custom = new File(dir, "custom");
        assertTrue(new File(shipped, "sample").mkdirs() && new File(custom, "css").mkdirs());
        Files.writeString(new File(shipped, "index.html").toPath(), "shipped");
        Files.writeString(new File(shipped, "sample/book.m4b").toPath(), "audio");
        Files.writeString(new File(custom, "index.html").toPath(), "mine");

        // Lists shipped files that the custom folder already holds; the sample folder is not part
        // of it.
        assertEquals(List.of("index.html"), WebCustomFiles.willOverwrite(shipped, custom));
        // Returns 1 here: index.html is replaced and CUSTOMIZE.md is written, while the sample
        // folder is left out.
        assertEquals(1, WebCustomFiles.copyShipped(shipped, custom, "5.3"));
        assertEquals("shipped", Files.readString(new File(custom, "index.html").toPath()));
        assertTrue(new File(custom, "CUSTOMIZE.md").isFile());
        assertFalse(new File(custom, "sample").exists());
        // Once the custom index.html equals the shipped one, nothing is listed.
        assertEquals(List.of(), WebCustomFiles.willOverwrite(shipped, custom));
    }
}
