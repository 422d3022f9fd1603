/*
 * Tests LibationInstall, which describes a Libation setup through its config folder and its books
 * folder. of(config) reads "Books" from Settings.json, resolves a relative value against the
 * config folder, and otherwise falls back to an existing Books subfolder or null. find(home) looks
 * for the config folder under a home folder, either directly or through the "LibationFiles" entry
 * of appsettings.json, and needs Settings.json plus another Libation file.
 */
package org.jallavex.libation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A Libation install is found from its settings files, and its books folder from Settings.json. */
class LibationInstallTest {

    private static void write(File f, String s) throws Exception {
        FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
    }

    @Test
    void booksFolderComesFromSettings(@TempDir Path tmp) throws Exception {
        File config = tmp.resolve("cfg").toFile();
        File books = tmp.resolve("elsewhere/Audiobooks").toFile();
        // Backslashes are doubled so a Windows path stays valid inside the JSON string.
        write(new File(config, "Settings.json"), "{\"Books\": \"" + books.getAbsolutePath().replace("\\", "\\\\") + "\"}");
        LibationInstall li = LibationInstall.of(config);
        assertEquals(config.getAbsoluteFile(), li.configDir);
        assertEquals(books.getAbsoluteFile(), li.booksDir);

        // Relative paths count from the config folder; without the setting, an existing Books folder.
        write(new File(config, "Settings.json"), "{\"Books\": \"MyBooks\"}");
        // "MyBooks" resolves to config/MyBooks.
        assertEquals(new File(config, "MyBooks").getAbsoluteFile(), LibationInstall.of(config).booksDir);
        write(new File(config, "Settings.json"), "{}");
        // Without the setting and without a Books folder, booksDir is null.
        assertNull(LibationInstall.of(config).booksDir);
        assertTrue(new File(config, "Books").mkdirs());
        // Once config/Books exists, it is used as the fallback.
        assertEquals(new File(config, "Books").getAbsoluteFile(), LibationInstall.of(config).booksDir);
    }

    @Test
    void findNeedsSettingsPlusAccountsOrDatabase(@TempDir Path home) throws Exception {
        File dir = home.resolve("Libation").toFile();
        write(new File(dir, "Settings.json"), "{}");
        // Settings.json alone is not an install.
        assertNull(LibationInstall.find(home.toFile()));

        // An empty LibationContext.db is enough: only the file's presence is checked here.
        write(new File(dir, "LibationContext.db"), "");
        LibationInstall li = LibationInstall.find(home.toFile());
        assertNotNull(li);
        // The install is found at home/Libation.
        assertEquals(dir.getAbsoluteFile(), li.configDir);
    }

    @Test
    void appSettingsPointsAtTheConfigFolder(@TempDir Path home) throws Exception {
        File real = home.resolve("data/LibationFiles").toFile();
        write(new File(real, "Settings.json"), "{\"Books\": \"Books\"}");
        // Settings.json plus AccountsSettings.json make the folder an install, even though it is
        // not in the default place.
        write(new File(real, "AccountsSettings.json"), "{\"Accounts\": []}");
        // appsettings.json in the user data folder points to the real config folder through
        // "LibationFiles".
        write(home.resolve(".local/share/Libation/appsettings.json").toFile(),
                "{\"LibationFiles\": \"" + real.getAbsolutePath().replace("\\", "\\\\") + "\"}");

        LibationInstall li = LibationInstall.find(home.toFile());
        assertNotNull(li);
        assertEquals(real.getAbsoluteFile(), li.configDir);
        // "Books" from Settings.json resolves against the real config folder, not against home.
        assertEquals(new File(real, "Books").getAbsoluteFile(), li.booksDir);
    }
}
