package org.jallavex.libation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.importExport.ImportLibationCredentials;
import org.json.JSONObject;

/**
 * A Libation installation on this computer: its config folder ("LibationFiles": Settings.json,
 * the accounts file, LibationContext.db) and the folder its books are saved in (the "Books"
 * setting of Settings.json).
 */
public class LibationInstall {
    private static final Log LOG = LogFactory.getLog(LibationInstall.class);

    static final String SETTINGS = "Settings.json";
    static final String APP_SETTINGS = "appsettings.json";
    static final String DATABASE = "LibationContext.db";

    /** Folder holding Settings.json and the accounts file. */
    public final File configDir;
    /** Folder the books are saved in; null when neither Settings.json nor the default names one. */
    public final File booksDir;

    private LibationInstall(File configDir, File booksDir) {
        this.configDir = configDir;
        this.booksDir = booksDir;
    }

    /**
     * The install whose config folder is dir. The books folder is the "Books" entry of its
     * Settings.json (relative paths count from dir); without one, dir/Books when it exists.
     */
    public static LibationInstall of(File dir) {
        File configDir = dir.getAbsoluteFile();
        File books = null;
        File settings = new File(configDir, SETTINGS);
        if (settings.isFile()) {
            try {
                JSONObject j = readJSON(settings);
                String p = j.optString("Books", "").trim();
                if (!p.isEmpty()) {
                    File f = new File(p);
                    books = f.isAbsolute() ? f : new File(configDir, p);
                }
            } catch (Exception e) {
                LOG.warn("Unable to read " + settings, e);
            }
        }
        if (books == null) {
            File def = new File(configDir, "Books");
            if (def.isDirectory()) books = def;
        }
        return new LibationInstall(configDir, books == null ? null : books.getAbsoluteFile());
    }

    /** The install of this user, from its usual places, or null when there is none. */
    public static LibationInstall find() {
        return find(new File(System.getProperty("user.home")));
    }

    /**
     * Looks in home/Libation, home/.local/share/Libation and home/Library/Application
     * Support/Libation. A folder whose appsettings.json names "LibationFiles" points at the
     * config folder; otherwise the folder itself counts when it is an install.
     */
    static LibationInstall find(File home) {
        List<File> candidates = new ArrayList<>();
        candidates.add(new File(home, "Libation"));
        candidates.add(new File(home, ".local/share/Libation"));
        candidates.add(new File(home, "Library/Application Support/Libation"));

        for (File c : candidates) {
            if (!c.isDirectory()) continue;
            File app = new File(c, APP_SETTINGS);
            if (app.isFile()) {
                try {
                    String p = readJSON(app).optString("LibationFiles", "").trim();
                    if (!p.isEmpty()) {
                        File f = new File(p);
                        if (!f.isAbsolute()) f = new File(c, p);
                        if (isInstall(f)) return of(f);
                    }
                } catch (Exception e) {
                    LOG.warn("Unable to read " + app, e);
                }
            }
            if (isInstall(c)) return of(c);
        }
        return null;
    }

    /** Settings.json plus the accounts file or the database: Settings.json alone is not enough. */
    static boolean isInstall(File d) {
        return new File(d, SETTINGS).isFile()
                && (new File(d, ImportLibationCredentials.libationAccountsFileName).isFile()
                || new File(d, DATABASE).isFile());
    }

    /** The accounts file (which may not exist). */
    public File getAccountsFile() {
        return new File(configDir, ImportLibationCredentials.libationAccountsFileName);
    }

    private static JSONObject readJSON(File f) throws IOException {
        String s = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        // Libation writes a byte order mark on some systems.
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        return new JSONObject(s);
    }

    @Override
    public String toString() {
        return "Libation " + configDir + (booksDir == null ? "" : " books=" + booksDir);
    }
}
