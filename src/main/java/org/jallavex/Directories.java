package org.jallavex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.bookfiles.FileType;
import org.jallavex.convert.MP3Quality;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.IMissingDirectoryHandler;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.DeleteEmptyDirectories;
import org.jallavex.util.DeleteLaterQueue;
import org.jallavex.util.EnvProps;
import org.jallavex.util.HTMLUtil;
import org.jallavex.util.MoveFile;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.util.SimpleProcess;

/*
  Directories to find user files
 */

// TODO move config/cache/etc directories.
// consider path like %USERPROFILE%\AppData\Local\OpenAudible/config
//

public enum Directories {
    BASE,  // library base directory
    BOOKS,  // books directory inside the library

    WEB,
    META,  // book meta - persistent
    TMP,  // temp files, cleaned by JallaVex.
    APP;  // app directory

    private static final Log log = LogFactory.getLog(Directories.class);
    static boolean htmlEnabled = false;

    static FileOutputStream lockFile = null;

    public static boolean isOnNetworkDrive(File file) {
        try {
            FileStore store = Files.getFileStore(file.toPath());
            String storeType = store.type().toLowerCase();
            // These are file store types for SMB/CIFS, NFS and DFS mounts.
            if (storeType.contains("cifs") || storeType.contains("smb") || storeType.contains("nfs") || storeType.contains("dfs"))
                return true;

            String path = file.getAbsolutePath();
            // A UNC path, written with either kind of slash.
            if (path.startsWith("\\\\") || path.startsWith("//"))
                return true;

            // Falls back to the system's description of the top of the path, which can name a
            // network drive.
            FileSystemView fsv = FileSystemView.getFileSystemView();
            File rootParent = getRootParent(file);
            if (fsv != null && rootParent != null) {
                String std = fsv.getSystemTypeDescription(rootParent);
                if (std != null && std.toLowerCase().contains("network"))
                    return true;
            }

            return store.toString().toLowerCase().contains("remote");
        } catch (Exception e) {
            log.warn("Error checking if file is on network drive:" + file, e);
            return false;
        }
    }

    /**
     * Detects if a directory is in a cloud-synced folder (Dropbox, OneDrive, iCloud, etc).
     * These drives may report local storage type but behave like network drives.
     */
    public static boolean isOnCloudSyncedDrive(File file) {
        // This is a case-sensitive substring match anywhere in the path. Any folder whose name
        // merely contains one of these words also counts.
        String path = file.getAbsolutePath();
        return path.contains("com~apple~CloudDocs")
                || path.contains("Dropbox")
                || path.contains("OneDrive")
                || path.contains("Google Drive")
                || path.contains("GoogleDrive");
    }

    private static File getRootParent(File file) {
        // Walks up the path as given. For a relative path this stops at its first component, not a
        // file system root.
        File parent = file;
        while (parent.getParentFile() != null)
            parent = parent.getParentFile();
        return parent;
    }

    public static void checkTempDir() {
        File tmp = getTmpDir();

        boolean network = isOnNetworkDrive(tmp);
        boolean cloud = isOnCloudSyncedDrive(tmp);
        // The probe only runs when tmp is on neither a network nor a cloud drive, because either
        // of those already forces a move.
        boolean noRewrite = !network && !cloud && !supportsSeekRewrite(tmp);
        if (network || cloud || noRewrite) {
            String reason = network ? "Network drive" : (cloud ? "Cloud-synced folder" : "No seek-and-rewrite support");
            log.warn(reason + " detected for temp directory:" + tmp.getAbsolutePath());
            // The fallback is META/tmp, and only when META itself is on neither kind of drive.
            // Otherwise TMP stays as it is and only the warning is logged.
            File m = META.getDir();
            if (!isOnNetworkDrive(m) && !isOnCloudSyncedDrive(m)) {
                File d = new File(META.getDir(), "tmp");
                boolean ok = true;
                if (!d.isDirectory())
                    ok = d.mkdirs();
                // The alternative must also support seek-and-rewrite.
                if (ok && !supportsSeekRewrite(d)) {
                    log.warn("Temp directory alternative also fails seek-and-rewrite test, ffmpeg conversion will fail: " + d.getAbsolutePath());
                    ok = false;
                }
                // TMP is left unchanged when META/tmp cannot be made or also fails the probe.
                if (ok) {
                    // When logging is active, setPath also reopens the log, since log.txt lives in
                    // TMP.
                    setPath(TMP, d.getAbsolutePath());
                    log.warn("Set TMP to :" + d.getAbsolutePath());
                }
            }
        }
    }

    /**
     * True if a file in {@code dir} can be written, read at an offset, and then rewritten at
     * its start, keeping both parts, the way ffmpeg fixes up a header after writing the data.
     * Any exception counts as unsupported.
     */
    public static boolean supportsSeekRewrite(File dir) {
        Path probe = null;
        try {
            probe = Files.createTempFile(dir.toPath(), ".oa_probe", ".tmp");
            // The probe writes 64 KiB of 1s, then overwrites the first 4096 bytes with 2s. A
            // passing store leaves a file of exactly 65536 bytes that starts with 2 and holds 1 at
            // offset 4096.
            byte[] first = new byte[1 << 16];
            Arrays.fill(first, (byte) 1);
            byte[] head = new byte[4096];
            Arrays.fill(head, (byte) 2);
            try (FileChannel out = FileChannel.open(probe, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                out.write(ByteBuffer.wrap(first));
                // Flushes the data before the second channel reads it back, as a writer that reads
                // its own output would.
                out.force(false);
                // Read through a second channel while the writer is still open.
                try (FileChannel in = FileChannel.open(probe, StandardOpenOption.READ)) {
                    ByteBuffer buf = ByteBuffer.allocate(head.length);
                    // Reads the last 4096 bytes of the data, at offset 65536 - 4096 = 61440. Only
                    // a thrown exception counts here, not the byte count read.
                    in.read(buf, first.length - head.length);
                    // The writer rewinds to the start while the reader is still open. This is the
                    // header rewrite after the data.
                    out.position(0);
                    out.write(ByteBuffer.wrap(head));
                }
            }
            byte[] result = Files.readAllBytes(probe);
            // The length must be unchanged, so the rewrite neither truncated nor appended. The
            // rewritten head and the first byte after it must both hold their values.
            return result.length == first.length && result[0] == 2 && result[head.length] == 1;
        } catch (Throwable th) {
            log.warn("Seek-and-rewrite test failed for " + dir.getAbsolutePath() + ": " + th);
            return false;
        } finally {
            // The probe file is removed on every path, and a failed delete is ignored.
            if (probe != null) {
                try {
                    Files.deleteIfExists(probe);
                } catch (IOException ignore) {
                }
            }
        }
    }


    static boolean prefer_books_dir = true;

    static final boolean portable = PlatformPackaging.isPortable();

    static final Thread shutdownHook = new Thread(() -> removeLockFile());

    static String paths[];
    static boolean init_called = false;
    // When set, the OA_BASE environment variable does not choose the library.
    public static boolean ignoreEnvBase = false;
    private static final IMissingDirectoryHandler missingDirectoryHandler = null;
    private static boolean provisionalTmp = false;
    private static boolean pathsLoaded = false;

    private static File metaDir = null;
    public static boolean isBugReport = false;
    private static FileHandler logHandler;

    // file to exclude from tmp dir cleaner.
    public static File dontClean = null;
    static boolean standalone = false;

    private static boolean readOnly = false;

    // library directory the name form probe was run for, and its result.
    private static volatile String nameFormsDir = null;
    private static volatile boolean foldsNameForms = false;

    public static boolean getReadOnly() {
        // Standalone mode always counts as read-only.
        return readOnly || standalone;
    }

    public static void setReadOnly() {
        setReadOnly(true);
    }

    public static void setReadOnly(boolean readOnly) {
        Directories.readOnly = readOnly;
    }

    public static File getLockFile() {
        return META.getFile(".lock");
    }

    public static void removeLockFile() {
        if (Directories.lockFile != null) {
            try {
                Directories.lockFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Deleted in finally, so the lock goes even when close fails.
                getLockFile().delete();
                Directories.lockFile = null;
            }
        }
        // Runs whether or not a lock was held.
        DeleteLaterQueue.quitAndDeleteAll();
    }

    public static void createLockFile() throws Exception {
        assert Directories.lockFile == null;
        File f = getLockFile();
        // A lock left by an earlier run is deleted before the new one is opened.
        if (f.exists()) f.delete();

        if (Directories.lockFile != null) {
            throw new Exception("Lock File already created. Programmer error.");
        }
        try {
            Directories.lockFile = new FileOutputStream(f);
        } catch (IOException ioe) {
            throw new Exception("Unable to create lock file! \nOnly one instance of application should be open at a time." + "\nYou may need to delete this file: " + f.getAbsolutePath());
        }
        // The hook closes and deletes the lock when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public static boolean htmlEnabled() {
        return htmlEnabled;
    }

    public static void init() throws IOException { // simple case
        init(false);
    }

    /**
     * @param deferLibrary When true and the library location cannot be decided without the user
     *                     (nothing pre-configured), initPaths() is run but finishInit() is
     *                     deferred until the user picks the location.
     * @return true if finishInit() is still pending.
     */
    public static boolean init(boolean deferLibrary) throws IOException {
        return init(null, deferLibrary);
    }

    /**
     * @param meta Optional path to settings directory (for testing). If null, uses default.
     */
    public static boolean init(File meta, boolean deferLibrary) throws IOException {
        // Second and later calls do nothing and report that no finishInit is pending.
        if (init_called) return false;

        if (meta == null) {
            meta = getOrCreateWorkingDir();
        }

        // Defer only when the location is genuinely unknown (first run, nothing decided).
        // An explicit choice (JALLAVEX_HOME / OA_BASE) or a previously saved one in
        // directories.json proceeds normally.
        boolean envChosen = !ignoreEnvBase && (!EnvProps.get("JALLAVEX_HOME").isEmpty() || !EnvProps.get("OA_BASE").isEmpty());
        // Defers only when all of these hold: the caller allows it, no environment variable picks
        // the library, the app is not read-only or standalone, and meta has no directories.json
        // yet.
        boolean defer = deferLibrary && !envChosen && !Directories.getReadOnly() && !new File(meta, dirPrefsName).exists();
        initPaths(meta, defer);
        init_called = true;

        if (!defer) {
            finishInit();
        } else {
            log.info("First run: library location not chosen yet. Settings in " + meta.getAbsolutePath());
        }
        return defer;
    }

    public static File getOrCreateWorkingDir() throws IOException {
        String dataDir = EnvProps.get("JALLAVEX_HOME");
        // portable: settings and media live in a data directory next to the app.
        if (dataDir.isEmpty() && portable) {
            File data = new File(Directories.getAppPath(), "data");
            if (!data.exists())
                data.mkdirs();
            if (data.exists() && data.canWrite() && data.canRead()) {
                File settings = new File(data, "settings");
                settings.mkdir();
                if (settings.exists()) {
                    // When OA_BASE is already set it is left alone, and initPaths uses it.
                    if (EnvProps.get("OA_BASE").isEmpty()) {
                        File media = new File(data, "media");

                        // While OA_DEL_MEDIA is true, the whole media directory is deleted on
                        // every start.
                        if (EnvProps.getBoolean("OA_DEL_MEDIA", false)) {
                            if (media.isDirectory()) {
                                FileUtils.deleteDirectory(media);
                            }
                        }

                        // media is created only on first run, when there is no directories.json.
                        // Later, a missing media folder leaves OA_BASE unset, so the saved paths
                        // decide.
                        if (!new File(settings, dirPrefsName).exists())
                            media.mkdir();

                        if (media.isDirectory())
                            System.setProperty("OA_BASE", media.getAbsolutePath());
                    }
                    // If settings cannot be created, this falls through to JALLAVEX_HOME and
                    // then the home directory.
                    return settings;
                }
            }
        }

        // JALLAVEX_HOME has priority over the default location.
        if (!dataDir.isEmpty()) {
            log.info("Using variable JALLAVEX_HOME=" + dataDir);
            File prefs = new File(dataDir);
            if (prefs.isDirectory()) {
                return prefs;
            } else {
                // A failed mkdirs does not throw. It falls through to the default location under
                // the user's home.
                boolean ok = prefs.mkdirs();
                log.info("Create home directory:" + dataDir + " ok=" + ok);
                if (ok) {
                    return prefs;
                }
            }
        }

        String homePath = System.getProperty("user.home");
        File hp = new File(homePath);
        // Only reported. The mkdirs below throws if the location is unusable.
        if (!hp.exists()) {
            System.err.println("Bad path for home dir: " + hp.getAbsolutePath());
        }
        // On macOS settings go under ~/Library/JallaVex, or ~/JallaVex when Library is
        // missing.
        if (GUI.isMac()) { // put in Library.
            hp = new File(hp, "Library");
            if (!hp.isDirectory()) {
                hp = new File(homePath);
            }
        }
        String dirName = "JallaVex";
        File prefs = new File(hp, "JallaVex");

        if (!prefs.isDirectory()) {
            boolean ok = prefs.mkdirs();
            if (!ok) throw new IOException("Unable to create preference directory:" + prefs.getAbsolutePath());
        }
        return prefs;
    }

    public static void init(File meta) throws IOException {
        initPaths(meta);
        finishInit();
    }

    public static void initPaths(File meta) throws IOException {
        initPaths(meta, false);
    }

    /**
     * Resolve directory paths. Only the OA_BASE directory and a deferred tmp are created here.
     *
     * @param meta     Settings directory
     * @param deferred If true, and TMP is unknown (no settings, no env pin), do not touch the
     *                 library: use a throwaway tmp under meta.
     *                 finishInit() moves TMP into the library once the user picks it.
     */
    public static void initPaths(File meta, boolean deferred) throws IOException {
        // stop recursive initialization.
        assert Directories.paths == null;
        metaDir = meta;
        // One slot per constant, indexed by ordinal. A null or empty slot makes getPath return the
        // default under BASE.
        paths = new String[Directories.values().length];

        // META is set first, because load() and getFile() resolve directories.json through it.
        setPath(META, meta.getAbsolutePath());

        File base = meta;
        // TODO: report env var OA_BASE is set.
        String oa_base = ignoreEnvBase ? "" : EnvProps.get("OA_BASE");
        if (!oa_base.isEmpty()) {
            File baseDir = new File(oa_base);
            // The mkdirs result is ignored. If the directory still does not exist, BASE stays at
            // meta.
            baseDir.mkdirs();

            if (baseDir.exists()) base = baseDir;
        }


        setPath(BASE, base.getAbsolutePath());
        // BASE and APP are set before load(), because fromPortable resolves "./" paths against APP
        // and defaults resolve under BASE.
        setPath(APP, getAppPath());

        // A saved file may overwrite these paths. A successful load also stops finishInit from
        // saving.
        pathsLoaded = load();

        // TMP still unset after load means no saved tmp exists, and finishInit places it.
        provisionalTmp = paths[TMP.ordinal()] == null;
        if (provisionalTmp && deferred) {
            // throwaway tmp until the user picks the library.
            File tmp = new File(meta, "tmp");
            if (!tmp.isDirectory() && !tmp.mkdirs())
                throw new IOException("Unable to create temp directory:" + tmp.getAbsolutePath());
            // provisionalTmp stays true, so finishInit still moves TMP into the chosen library.
            setPath(TMP, tmp.getAbsolutePath());
        }
    }

    public static void finishInit() throws IOException {
        finishInit(true);
    }

    /**
     * Create directories, clean up, and save directory settings.
     */
    public static void finishInit(boolean saveDirectories) throws IOException {
        assertInitialized();

        // Network drive check is advisory only; library stays on its chosen location.
        File library = BASE.getDir();
        boolean isNetworkDrive = isOnNetworkDrive(library);
        if (isNetworkDrive)
            log.warn("Network drive detected:" + library.getAbsolutePath());
        // Only when no TMP was loaded; a saved TMP is kept.
        if (provisionalTmp) {
            provisionalTmp = false;
            // on a network drive keep tmp in the settings directory
            File tmp = new File(isNetworkDrive ? metaDir : library, "tmp");

            if (!tmp.exists()) {
                boolean ok = tmp.mkdirs();
                if (!ok) throw new IOException("Unable to create temp directory:" + tmp.getAbsolutePath());
            }

            setPath(TMP, tmp.getAbsolutePath());
        }

        // Creates only BOOKS and TMP, one level each.
        mkdirs();
        cleanTempDir();
        cleanMetaDir();

        // Verify the temp dir before it is used; fixes a bad tmp on pre-filled settings too.
        checkTempDir();

        // write directory preferences
        if (saveDirectories && !pathsLoaded && !standalone && !readOnly) {
            save();
        }
    }

    private static String getAppPath() {
        File jarFile;
        try {
            // Location of the jar or classes directory that holds this class. Its parent is taken
            // as the app directory.
            jarFile = new File(Directories.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException e) {
            log.error("Unable to determine app path", e);
            jarFile = new File("fake.jar").getAbsoluteFile();
        }

        String appPath = jarFile.getParentFile().getAbsolutePath();

        // when using mvn, the classes are in xxx/jallavex/target/classes/....
        String debugPath = "target";
        // For example, classes in /src/oa/target/classes give /src/oa/target, and stripping
        // "/target" leaves /src/oa.
        if (appPath.endsWith(debugPath)) {
            String path2 = appPath.substring(0, appPath.length() - debugPath.length() - 1);
            File dir = new File(path2);
            assert (dir.isDirectory());
            if (dir.isDirectory()) { // TODO: check for pom.xml?
                appPath = dir.getAbsolutePath();
            }
        }
        return appPath;
    }

    public static File setBugReport(File dir) throws Exception {
        // The directory name must contain "bug" in any case.
        if (!dir.getName().toLowerCase().contains("bug")) {
            throw new Exception("not bug dir? " + dir.getAbsolutePath());
        }
        isBugReport = true;
        // With a base subdirectory, BASE, META and TMP come from its siblings. Otherwise dir
        // itself is both BASE and META.
        File base = new File(dir, "base"); // if base is provided, so are all the other directories.
        if (base.exists()) {
            File meta = new File(dir, "meta");
            if (!meta.exists()) meta = base;
            File tmp = new File(dir, "tmp");

            setPath(BASE, base.getAbsolutePath());
            setPath(TMP, tmp.getAbsolutePath());
            setPath(META, meta.getAbsolutePath());
            dir = base;
        } else {
            setPath(BASE, dir.getAbsolutePath());
            setPath(META, dir.getAbsolutePath());
        }

        File f = new File(dir, "books.json");
        if (!f.exists()) throw new IOException("Missing " + f.getAbsolutePath());

        // Every kind except APP, BASE and META gets dir/<lowercased name>. With a base layout this
        // replaces the TMP set above with base/tmp.
        for (Directories d : Directories.values()) {
            if (d != APP && d != BASE && d != META) {
                File nd = new File(dir, d.defaultDirName());
                nd.mkdir();
                setPath(d, nd.getAbsolutePath());
            }
        }
        Directories.mkdirs();
        return f;
    }

    /**
     * Get a temporary file that will be deleted later.
     */

    public static File getTempFile(String s, Duration dur) {
        // TODO: support multiple files in tmp us uuid for each process
        File f = new File(Directories.getTmpDir(), s);

        // The file is only named, not created, and it is queued for deletion after dur. The same
        // name always gives the same file in TMP.
        DeleteLaterQueue.deleteLater(f, dur);
        return f;
    }

    public void canWriteUTF8() throws Exception {
        if (!this.getDir().exists()) {
            assert (false); // fix audiobooks directory setting.
            return;
        }
        // A name with non-ASCII letters shows whether this directory's file system accepts them.
        // The file is removed even when the write fails.
        String fn = "utf8_test_\u00e4\u00f6\u00fc\u00df.txt";

        File f = getFile(fn);
        try {
            FileUtils.writeStringToFile(f, f.getName(), StandardCharsets.UTF_8);
            if (!f.exists()) {
                throw new IOException("File not created: " + f.getAbsolutePath());
            }
        } finally {
            f.delete();
        }
    }

    public static String utfTest() {
        String out = "";

        // t1 writes a plain file and renames it to a non-ASCII name with Files.move. t2 writes
        // that name directly. t3 moves with MoveFile. Each result is appended to the report.
        File src = getTempFile("simple.txt", Duration.ofMinutes(10));
        File dst = getTempFile("\u00e4\u00f6\u00fc\u00df.txt", Duration.ofMinutes(10));

        src.delete();
        dst.delete();

        try {
            FileUtils.writeStringToFile(src, dst.getAbsolutePath(), StandardCharsets.UTF_8);
            java.nio.file.Files.move(src.toPath(), dst.toPath());
            out += "t1 ok\n";
        } catch (Throwable th) {
            log.error("t1 err", th);
            out += "t1 move error " + th + "\n";
        }
        out += "dst=" + dst.getAbsolutePath() + " " + dst.exists() + "\n";
        dst.delete();


        try {
            FileUtils.writeStringToFile(dst, "testing...", StandardCharsets.UTF_8);
            out += "t2 ok\n";
        } catch (Throwable th) {
            log.error("t2", th);

            out += "t2 err:" + th;

        }


        try {
            FileUtils.writeStringToFile(src, "testing..." + dst.getAbsolutePath(), StandardCharsets.UTF_8);
            dst.delete();
            MoveFile.move(src, dst);
            out += "t3 ok\n";

        } catch (Throwable th) {
            log.error("t3", th);
            out += "t3 err:" + th;

        }

        if (out.isEmpty()) out += "SUCCESS:" + dst.getAbsolutePath();

        return out;
    }


    public static void reinit(File dataDir) throws IOException {
        if (!dataDir.isDirectory()) throw new IOException("dnf");
        String oldPath = getPath(BASE);
        // Choosing the current BASE again changes nothing.
        if (dataDir.getAbsolutePath().equals(oldPath)) return; // don't change speculative.

        setPath(BASE, dataDir.getAbsolutePath());

        // Only BOOKS and TMP follow the new base, as dataDir/books and dataDir/tmp.
        for (Directories d : Directories.values()) {
            if (shouldCreateDirectory(d)) {
                File nd = new File(dataDir, d.defaultDirName());
                nd.mkdirs();
                setPath(d, nd.getAbsolutePath());

                // test
                String p = getPath(d);
                System.out.println(Directories.getPath(d));

                if (p.contains(oldPath)) {
                    String np = new File(dataDir, d.getDir().getName()).getAbsolutePath();
                    setPath(d, np);
                }
            }
        }
        Directories.mkdirs();

        // no saving prefs. user to do manually.

    }

    private static boolean shouldCreateDirectory(Directories d) {
        switch (d) {
            case BOOKS:
            case TMP:
                return true;
            default:
                return false;
        }
    }

    public static File getLibraryDirectory() {
        return BASE.getDir();
    }

    public static File getLogFile() {
        File f = new File(Directories.getTmpDir(), "log.txt");
        return f;
    }


    public static File getPostersDir() {
        return TMP.getDir();
    }

    public boolean isEnabled() {
        return true;
    }

    public static File getBooksJSONFile() {
        return BASE.getFile("books.json");
    }

    public static void mkdirs() throws IOException {
        for (Directories d : Directories.values()) {
            if (shouldCreateDirectory(d)) {
                File dir = Directories.getDir(d);

                if (!dir.isDirectory()) {
                    boolean ok = dir.mkdir();
                    if (!ok) {
                        throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
                    }
                }
            }
        }
    }

    static final String dirPrefsName = "directories.json";

    public static JSONObject getDirectoryPrefs() {
        File f = META.getFile(dirPrefsName);
        if (f.exists()) {
            try {

                return new JSONObject(FileUtils.readFileToString(f, "utf8"));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return toJSON();
    }

    public static void save() throws IOException {
        if (Directories.getReadOnly()) {
            throw new IOException("read only set");
        }
        // Runs before writing, so a relocated TMP is what gets saved.
        checkTempDir(); // make sure a good tmp directory is saved.
        File f = META.getFile(dirPrefsName);

        JSONObject j = toJSON();
        // BOOKS and FileType names are stripped, so the saved file never pins them.
        cleanMediaJSON(j);
        FileUtils.write(f, j.toString(1), "utf-8");
    }

    public void resetDirectoriesToDefaults() {

    }

    private static void cleanMediaJSON(JSONObject j) {
        j.remove(BOOKS.name());
        for (FileType d : FileType.values()) {
            j.remove(d.name());
        }
    }

    /**
     * Loads directory settings from json file.
     *
     * @return true if the settings were loaded
     */

    public static boolean load() {
        File f = META.getFile(dirPrefsName);
        String json = "";
        // A missing file also has length 0, so a missing file and an empty one both leave the
        // defaults.
        if (f.length() > 0) { // should have saved before, but not always.
            try {
                json = FileUtils.readFileToString(f, "utf8");
                JSONObject j = new JSONObject(json);
                // Blanked entries are skipped by fromJSON, so BOOKS and FileType kinds always keep
                // their defaults.
                j.put(Directories.BOOKS.name(), "");

                // old versions could have the wrong names in them. since they are no longer being used we can null them
                for (FileType d : FileType.values()) {
                    j.put(d.name(), "");
                }
                fromJSON(j);
                // Fixes a bad tmp before any caller uses the loaded paths.
                checkTempDir(); // Fix bad tmp path (network drive) before any caller uses it.
                log.info("Library path set to " + getBooksDirectory().getAbsolutePath());
                return true;
            } catch (Throwable th) {
                log.error("Error loading " + f.getAbsolutePath() + " using default directories.", th);
                log.error(json);
            }
        }
        return false;
    }

    /**
     * Directory containing web application source files
     * Located at: {APP}/webapp/
     */
    public static File getWebTemplateDirectory() {
        File dir = APP.getFile("webapp");
        if (!dir.exists()) {
            log.error("Expected webapp dir: " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Custom templates directory - allows users to provide their own template overrides
     * Located at: {META}/webapp_custom/
     */
    public static File getWebCustomDirectory() {
        return META.getFile("webapp_custom");
    }

    /**
     * Welcome audiobook from the app's sample books ({APP}/webapp/sample/books), or null if missing.
     */
    public static File getWelcomeAudiobook() {
        File d = getWebTemplateDirectory();

        d = new File(new File(d, "sample"), "books");

        if (d.isDirectory()) {
            File f = new File(d, "Welcome to JallaVex.m4b");
            if (f.exists())
                return f;
        }
        return null;
    }

    private static JSONObject toJSON() {
        JSONObject out = new JSONObject();

        for (Directories d : Directories.values()) {
            // Only kinds with a set path are written. Unset kinds keep following BASE on the next
            // load.
            if (paths[d.ordinal()] != null) {
                String path = d.getPath();
                path = toPortable(path);
                out.put(d.name(), path);
            }
        }
        // Comment keys are not enum names, so fromJSON never reads them.
        out.put("#", "Modify with care. May be overwritten by JallaVex. TMP directory must not be shared, use /tmp/jallavex, not /tmp as the tmp will be cleaned by JallaVex.");

        if (portable) {
            out.put("#1", "portable mode enabled.");
        }

        return out;
    }

    private static void fromJSON(JSONObject j) {
        boolean needSave = false;
        for (Directories d : Directories.values()) {
            // APP always comes from the running code's location.
            if (d == APP) continue; // never read APP. Compute on load

            String path = j.optString(d.name());
            if (!path.isEmpty()) {
                path = fromPortable(path);
                // An invalid saved entry is logged and the current or default path stays.
                String err = isValid(d, path);

                if (err.isEmpty()) {
                    setPath(d, path);
                } else {

                    log.warn("Invalid directory path for " + d.name() + "/" + d.displayName() + " " + path + " error:" + err);

                    // add a fix for the case the users OS has changed the path for the repository
                    if (d == BASE && missingDirectoryHandler != null) {
                        String defaultPath = d.defaultPath();
                        if (!defaultPath.equals(path)) {
                            path = missingDirectoryHandler.fixDirectoryPath(d, path, defaultPath); // the user tells us we should use newPath for this.
                            if (path == null) System.exit(1);
                            err = isValid(d, path);
                            assert err.isEmpty(); // this would be a programming error.
                            if (err.isEmpty()) { // actually fix the problem for the user.
                                setPath(d, path);
                                needSave = true;
                            }
                        }
                    }
                }
            }
        }

        if (needSave) {
            try {
                log.info("Saving modified directory prefs!");
                save();
            } catch (IOException e) {
                log.error("error saving modified prefs!", e);
            }
        }

    }

    /**
     * For example, app C:\OA with path C:\OA\data\media gives "./data/media". A path outside the
     * app comes back with forward slashes.
     */
    static String toPortable(String path) {
        if (portable) {
            String app = APP.getPath();

            String normalizedPath = path.replace('\\', '/');
            String normalizedApp = app.replace('\\', '/');
            if (normalizedPath.startsWith(normalizedApp)) {
                String relativePath = normalizedPath.substring(normalizedApp.length());
                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                return "./" + relativePath;
            }
            return normalizedPath;
        }
        return path;
    }

    private static String fromPortable(String path) {
        // "./" and ".\" paths are made relative to APP, and any other path with "/" only gets
        // native separators. For example, "./data/media" with app /opt/oa gives
        // /opt/oa/data/media.
        if (portable && (path.startsWith("./") || path.startsWith(".\\") || path.contains("/"))) {
            if (path.startsWith("./") || path.startsWith(".\\")) {
                String app = APP.getPath();
                if (!app.endsWith(File.separator)) {
                    app += File.separator;
                }
                String relativePart = path.substring(2);
                path = app + relativePart;
            }

            // Replace all forward slashes with platform-specific separator
            path = path.replace('/', File.separatorChar);

            // Verify the directory exists
            File test = new File(path);
            // Only warned here; isValid rejects the missing path later.
            if (!test.exists()) {
                log.warn("portable path not found " + path + " -> " + test.getAbsolutePath());
            }
        }
        return path;
    }

    private String defaultPath() { /* get full path */

        if (this != BASE) {
            // The default for every kind but BASE is BASE/<lowercased name>. An unwritable one is
            // only warned about.
            File f = new File(BASE.getPath(), defaultDirName());
            boolean exists = f.exists();
            boolean cw = exists && !f.canWrite();
            if (cw && (this != APP)) {
                log.warn("default path for " + this + " is not writable: " + f.getAbsolutePath());
            }
            return f.getAbsolutePath();
        }
        return Directories.getPath(BASE);
    }

    public static JSONArray inspect() { // list directories, for debugging in UI.
        JSONArray arr = new JSONArray();

        for (Directories d : Directories.values()) {
            JSONObject j = new JSONObject();
            j.put("enabled", d.isEnabled());
            j.put("kind", d.name());
            j.put("path", d.getPath());
            j.put("exists", d.getDir().exists());
            if (portable) j.put("portable", toPortable(d.getPath()));
            arr.put(j);
        }
        return arr;
    }

    public static boolean setPath(Directories d, String path) {
        if (d == TMP) {
            long now = System.currentTimeMillis();
        }
        // A missing, non-directory or (except for APP) unwritable path is logged and rejected, and
        // the old value stays. Callers create the directory first.
        String valid = isValid(d, path);
        if (!valid.isEmpty()) {
            log.error("Error with invalid path:" + d + " path:" + path + " error " + valid);

            return false;
        }
        String old = paths[d.ordinal()];
        paths[d.ordinal()] = path;
        // point log file at new tmp directory
        if (d == TMP && logHandler != null && !path.equals(old)) {
            openLogFile();
        }
        return true;
    }

    /**
     * Synchronized with closeLogFile, so two handler swaps do not interleave.
     */
    public static synchronized void openLogFile() {
        closeLogFile();

        File path = Directories.getLogFile();

        try {
            // If this fails, logging to file stays off, because the old handler was already
            // closed.
            FileHandler fh = new FileHandler(path.getAbsolutePath());
            fh.setEncoding("utf-8");
            Logger.getLogger("").addHandler(fh);
            logHandler = fh;
        } catch (IOException e) {
            log.error("Unable to add log " + path.getAbsolutePath(), e);
        }
    }

    public static synchronized void closeLogFile() {
        if (Directories.logHandler == null) return;
        Logger.getLogger("").removeHandler(Directories.logHandler);
        Directories.logHandler.close();
        Directories.logHandler = null;
    }

    public static String getPath(Directories d) {
        String path = paths[d.ordinal()];
        // Unset or empty falls back to the default. For example, TMP unset with BASE /lib gives
        // /lib/tmp.
        if (path == null || path.length() == 0)
            return d.defaultPath();
        return path;
    }

    public static void cleanTempDir() {
        File tmp = getTmpDir();
        if (tmp == null) {
            log.error("Temp directory is null, cannot clean temp dir");
            return;
        }
        File files[] = tmp.listFiles();
        // Null means tmp is missing or cannot be listed.
        if (files == null) {
            log.warn("No temp directory found");
            return;
        }

        // Only the top level is scanned. Every plain file except dontClean is deleted.
        // Subdirectories are kept unless their names start with jx or jcef.
        for (File f : files) {
            if (f.isDirectory()) {
                // Clean common JxBrowser/JCEF directory prefixes left over from previous runs
                String n = f.getName().toLowerCase();
                if (n.startsWith("jx") || n.startsWith("jcef")) {
                    try {
                        FileUtils.deleteDirectory(f);
                    } catch (IOException e) {
                        log.warn("Unable to delete temp directory: " + f.getAbsolutePath(), e);
                        // There is no rm fallback on Windows.
                        if (!Platform.isWindows()) {
                            // fall back to rm -rf
                            try {
                                log.warn("Attempt rm -rf " + f.getAbsolutePath());
                                SimpleProcess p = new SimpleProcess("rm", "-rf", f.getAbsolutePath());
                                p.getResults();
                            } catch (Exception e2) {
                                log.warn("Unable to delete temp directory with rm: " + f.getAbsolutePath(), e); // fallback
                            }
                        }
                    }
                }
            } else {
                // don't delete the dontClean file
                if (!f.equals(dontClean))
                    f.delete();
            }
        }
    }

    private static File[] listFiles(File d) {
        File out[] = d.listFiles();

        if (out == null) {
            log.warn("Warning, directory not found or returned no files:" + d.getAbsolutePath());
        }
        return (out != null) ? out : new File[0];
    }

    private static List<File> cleanMetaDir() /* shouldn't be any extraneous files here. */
    {
        // A set, so META and BASE are scanned once when they are the same directory, as when
        // OA_BASE is not set.
        HashSet<File> set = new HashSet<>();

        set.add(META.getDir());
        set.add(BASE.getDir());
        List<File> deletedFiles = new ArrayList<>();

        for (File dir : set) {
            String unused[] = {"m4a", "m4b", "mp3", "web", "pdf", "aax"};

            File files[] = dir.listFiles();
            if (files == null) continue;

            for (File f : files) {
                for (String n : unused) {
                    // Only folders with exactly these names, in any case. Empty subfolders are
                    // removed, and the folder itself only if it ends up empty. Files are never
                    // deleted.
                    if (f.getName().equalsIgnoreCase(n) && f.isDirectory()) {
                        deletedFiles.addAll(DeleteEmptyDirectories.deleteEmptyDirectories(f));
                        if (DeleteEmptyDirectories.isDirectoryEmpty(f)) {
                            log.info("Deleting empty directory " + f.getAbsolutePath());
                            f.delete();
                        }
                    }
                }
            }
        }
        return deletedFiles;
    }


    public static File getTmpDir() {
        return getDir(TMP);
    }

    public static File getDir(Directories d) {
        File t = new File(Directories.getPath(d));
        return t;
    }


    public static void assertInitialized() {
        if (paths == null) {
            throw new IllegalStateException("Directories not initialized");
        }
    }

    public static void initStandaloneGUI() {
        if (paths != null) {
            System.err.println("Directories already initialized");
            return;
        }
        try {
            Directories.initStandalone();
            Display display = new Display();
            PaintShop.initIcons(display);
            FontShop fs = new FontShop(display);
            Theme.init(display);

        } catch (Throwable th) {
            log.error("Error initializing standalone GUI", th);
            // Any failure while setting up the standalone GUI ends the process.
            System.exit(-1);
        }
    }

    // For testing: initializes directories in the app directory, in read only mode.
    public static void initStandalone() throws IOException {
        if (paths == null) {
            // standalone is set before init, so finishInit neither defers nor saves.
            standalone = true;
            String appPath = getAppPath();
            File f = new File(appPath);

            Directories.initStandalone(f);
        }
    }

    public static void initStandalone(File dir) throws IOException {
        if (paths == null) {
            standalone = true;

            init(dir);
            log.info("directories in standalone mode: " + dir.getAbsolutePath());
        }
    }

    public static File getBooksDirectory() {
        return getDir(BOOKS);
    }

    public String displayName() {
        String key = "DIRECTORY_" + name().toUpperCase();
        return Translate.instance.getTranslation(key, name());
    }

    /**
     * Find a named directory in base.
     */


    public static File getLegacyDirectory(String typ) {
        assert false; // deprecated file reference
        // none of these may exist.
        File f = BASE.getFile(typ);
        return f;
    }

    // helper so directory can be used like an object
    public boolean setPath(String path) {
        return setPath(this, path);
    }

    public String getPath() {
        return Directories.getPath(this);
    }

    //  * @return name of default directory within base directory
    private String defaultDirName() {

        if (this == BASE) return ("");
        return name().toLowerCase();
    }

    /**
     * map a subset of directories onto the file system.
     */
    // not safe for files at root directory
    public File getFile(String path) {
        File dir = getDir();
        // Creates the directory and its parents on demand, so even asking for a file creates META.
        // A failure is only logged.
        if (!dir.isDirectory() && !dir.exists()) {
            boolean ok = dir.mkdirs();
            assert (ok);
            if (!ok) {
                log.warn("Unable to make directory:" + dir.getAbsolutePath());

            }
        }

        return new File(dir, path);
    }

    public File getDir() {
        return Directories.getDir(this);
    }

    static final String appPrefsFileName = "settings.json";


    public static boolean hasPrefs() {
        File prefsFile = META.getFile(appPrefsFileName); // not with the books.
        return prefsFile.exists();
    }

    public static Prefs loadPrefs() {
        File prefsFile = META.getFile(appPrefsFileName); // not with the books.
        if (prefsFile.exists()) {
            MP3Quality oldQuality = null;
            try {
                Gson gson = new GsonBuilder() //
                        .create();

                String content = HTMLUtil.readFile(prefsFile);
                // Content that is not a JSON object is only logged; a failure below falls back to defaults.
                if (!content.startsWith("{")) {
                    log.error("Invalid prefs file. Not JSON:" + prefsFile.getAbsolutePath());
                }
                // Gson returns null for empty content. The resulting exception is caught, and
                // defaults are returned.
                Prefs p = gson.fromJson(content, Prefs.class);

                if (!p.html)
                    htmlEnabled = false;
                if (oldQuality != null) p.mp3Quality = oldQuality.toString();

                return p;
            } catch (Throwable e) {
                log.error("Error loading " + prefsFile.getAbsolutePath(), e);
            }
        }
        return new Prefs();
    }


    public static File prefsFile() {
        return META.getFile(appPrefsFileName);
    }

    public static File statsFile() {
        return META.getFile("stats.json");
    }


    public static void savePrefs(Prefs prefs) throws IOException {
        Gson gson = new GsonBuilder() //
                .setPrettyPrinting()
                .create();

        String json = gson.toJson(prefs); // Serialize Java object to JSON
        HTMLUtil.writeFile(prefsFile(), json);
    }

    // Get the profile's binary directory.
    public static File getBinDir() {
        return Directories.getBinDir(true);
    }

    public static File getBinDir(File dir, Platform p) {
        String dirName = p.name();
        // Both mac variants share "mac". Platforms not listed use their enum name.
        switch (p) {
            case win:
                dirName = "win_x86_64";
                break;
            case mac:
            case mac_aarch64:
                dirName = "mac";
                break;
            case linux:
                dirName = "linux_x86_64";
                break;
            default:
                break;
        }


        File out = new File(dir, dirName);
        return out;
    }

    public static File getBinDir(boolean platformSpecific) {
        // Determine which bin path to use.

        File bin = new File("bin");

        // check various alternatives: jallavex/bin or app/bin
        if (!bin.exists()) {
            File alt = new File("jallavex", "bin");
            if (!alt.exists()) {
                alt = new File("app" + File.separator + "bin");
            }
            if (!alt.exists()) {
                throw new IllegalStateException("Unable to find binary directory for JallaVex. It should be: " + bin.getAbsolutePath());
            }
            bin = alt;
        }

        if (platformSpecific) {
            bin = getBinDir(bin, Platform.getPlatform());
            if (!bin.exists())
                throw new IllegalStateException("Unable to find binary directory for JallaVex. It should be: " + bin.getAbsolutePath());
        }
        return bin;
    }

    // Whisper builds: baseline CPU, AVX2 CPU, and Vulkan GPU.
    public static final String WHISPER_BASE = "whisper-cli";
    public static final String WHISPER_AVX2 = "whisper-cli-avx2";
    public static final String WHISPER_VULKAN = "whisper-cli-vulkan";

    /**
     * Best whisper-cli binary, preferring GPU: the Vulkan build where present, then the AVX2 CPU build
     * on Linux CPUs with AVX2, then the baseline CPU build.
     */
    public static File getWhisperExecutable() throws IOException {
        return getWhisperExecutable(true);
    }

    /**
     * @param preferGpu when false the GPU build is never selected.
     *                  When true the Vulkan build is used if present.
     */
    public static File getWhisperExecutable(boolean preferGpu) throws IOException {
        // A whisper-cli named by the OA_WHISPER_CLI setting (e.g. the stand-in in stubs/) comes first.
        if (!EnvProps.get("OA_WHISPER_CLI").isEmpty()) return new File(EnvProps.get("OA_WHISPER_CLI"));
        File binDir = getBinDir(true);
        // Order of preference: Vulkan, then AVX2 on Linux only, then the baseline build. The error
        // names the baseline.
        if (preferGpu) {
            File vulkan = whisperBuild(binDir, WHISPER_VULKAN);
            if (vulkan != null)
                return vulkan;
        }
        if (Platform.getPlatform() == Platform.linux && cpuHasAVX2()) {
            File avx2 = whisperBuild(binDir, WHISPER_AVX2);
            if (avx2 != null)
                return avx2;
        }
        File whisperCLI = whisperBuild(binDir, WHISPER_BASE);
        if (whisperCLI != null)
            return whisperCLI;
        throw new IOException("Whisper not found: " + new File(binDir, WHISPER_BASE + whisperSuffix()).getAbsolutePath());
    }

    public static String whisperSuffix() {
        return Platform.isWindows() ? ".exe" : "";
    }

    public static File whisperBuild(File binDir, String name) {
        File f = new File(binDir, name + whisperSuffix());
        return f.exists() ? f : null;
    }

    /**
     * True on a Linux CPU without AVX2, where the CPU fallback must be the baseline non-AVX2 build.
     */
    public static boolean cpuLacksAVX2() {
        return Platform.getPlatform() == Platform.linux && !cpuHasAVX2();
    }

    private static boolean cpuHasAVX2() {
        // Linux exposes hardware flags via /proc/cpuinfo. Defaults to false (baseline build) when the file is
        // missing or unreadable.
        try {
            Path cpuinfo = Path.of("/proc/cpuinfo");
            if (!Files.isReadable(cpuinfo))
                return false;
            for (String line : Files.readAllLines(cpuinfo, StandardCharsets.UTF_8)) {
                // x86 kernels list CPU flags on "flags" lines and ARM kernels on "Features" lines.
                // Exact token match is required.
                if (line.startsWith("flags") || line.startsWith("Features")) {
                    for (String flag : line.split(" ")) {
                        if (flag.equals("avx2"))
                            return true;
                    }
                }
            }
        } catch (Throwable th) {
            log.warn("Unable to read /proc/cpuinfo, using the baseline whisper build: " + th);
        }
        return false;
    }

    static void saveCompare(String s1, String s2, String what) throws IOException {
        // Writes <what>1.txt and <what>2.txt in TMP, overwriting any earlier pair. Both are
        // removed by the next start's temp cleaning.
        File f1 = new File(Directories.getTmpDir(), what + "1.txt");
        File f2 = new File(Directories.getTmpDir(), what + "2.txt");
        FileUtils.writeStringToFile(f1, s1, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(f2, s2, StandardCharsets.UTF_8);

        log.info("Saved " + f1.getAbsolutePath() + " and " + f2.getAbsolutePath());
    }

    public static boolean saveCompare(String s1, String s2) throws IOException {
        try {
            Directories.saveCompare(s1, s2, "compare");
            return true;
        } catch (Throwable th) {
            log.error("saveCompare failed", th);
            assert (false);
        }
        return false;
    }

    public static String isValid(Directories d, String path) {
        if (d == null) return "programmer error";
        if (path == null) return "null path";
        if (path.isEmpty()) return "empty path";
        File dir = new File(path);
        if (!dir.exists()) return "path does not exist";
        if (!dir.isDirectory()) return "path is not a directory";
        // APP may be read-only; every other kind must be writable. An empty result means valid.
        if (d != APP && !dir.canWrite()) return "path is not read/writable!";
        return "";
    }

    public String isValid() {
        return isValid(this, getPath());
    }

    public int fileCount() {
        File d = this.getDir();
        if (d.isDirectory()) {
            // Counts files and subdirectories, and gives 0 when the directory is missing.
            File files[] = d.listFiles();
            if (files != null) return files.length;
        }
        return 0;

    }

    /**
     * True if the library (BASE) is on a different filesystem root than that of the WEB directory.
     */
    public static boolean detectCrossVolumeWebDirectory() {
        try {
            // getRoot is null for a relative path. The resulting exception counts as the same
            // volume. On Unix every root is "/", so this returns false.
            File webRoot = WEB.toPath().getRoot().toFile();

            File baseRoot = BASE.toPath().getRoot().toFile();
            if (webRoot.equals(baseRoot))
                return false;
            log.info("Cross-volume detected: Web=" + webRoot + ", baseRoot=" + baseRoot);
            return true;
        } catch (Throwable th) {
            // treat a check failure as the same volume.
            return false;
        }
    }


    /**
     * Directory holding user-downloadable ML models (whisper .bin files).
     * Kept under META so downloaded weights persist across library locations.
     */
    public static File getModelDir() {
        // The OA_WHISPER_MODELS setting names another models folder.
        File d = EnvProps.get("OA_WHISPER_MODELS").isEmpty() ? new File(META.getDir(), "models") : new File(EnvProps.get("OA_WHISPER_MODELS"));
        // Kept under META, so downloaded models stay when the library moves.
        if (!d.isDirectory() && !d.mkdirs()) {
            log.warn("Unable to create the model directory: " + d.getAbsolutePath());
        }
        return d;
    }

    /**
     * Display a path the user can read: relative to the settings directory (META) when it sits
     * under it, otherwise the full path.
     */
    public static String displayPath(File f) {
        return displayPath(f, META.getDir());
    }

    /**
     * Display a path the user can read: relative to {@code base} when it lies under {@code base},
     * else the absolute path.
     */
    public static String displayPath(File f, File base) {
        String p = f.getAbsolutePath();
        String b = base.getAbsolutePath();

        // The trailing separator keeps /a/metadata from matching /a/meta. The base itself shows as
        // its full path. For example, /home/u/OA/models/x.bin under /home/u/OA gives models/x.bin.
        if (!b.endsWith(File.separator)) b += File.separator;
        if (p.startsWith(b)) {
            String rel = p.substring(b.length());
            if (!rel.isEmpty()) return rel;
        }
        return p;
    }

    /**
     * True if composed and decomposed Unicode names refer to the same file in the library directory.
     * Probed once per library directory; before initialization the platform default is used.
     */
    public static boolean foldsNameForms() {
        // Before initPaths has run, the platform default is returned without a probe.
        String base = paths == null ? null : paths[BASE.ordinal()];
        if (base == null)
            return Platform.isMac();
        // probe again when the library has moved
        if (!base.equals(nameFormsDir))
            probeNameForms();
        return foldsNameForms;
    }

    public static synchronized boolean probeNameForms() {
        File dir = getLibraryDirectory();
        // In read-only mode no probe file is created, and the platform default is used instead.
        Boolean folds = getReadOnly() ? null : probeNameForms(dir);
        if (folds == null) {
            folds = Platform.isMac();
            log.info("Unicode name probe not possible for " + dir.getAbsolutePath() + ". Composed and decomposed names are the same file: " + folds);
        }
        foldsNameForms = folds;
        // Records BASE even when the default was used, so no new probe runs until the library
        // moves.
        nameFormsDir = paths[BASE.ordinal()];
        return folds;
    }

    /**
     * Creates a file with a composed name and checks whether its decomposed name finds it.
     *
     * @return null if the probe could not be run.
     */
    private static Boolean probeNameForms(File dir) {
        // The time stamp makes each probe name unique, because createFile fails if the name
        // already exists.
        String stamp = "_" + System.currentTimeMillis() + ".tmp";
        // Both names hold the same character, composed (nfc) and decomposed (nfd), and are
        // otherwise identical.
        String nfc = ".oa_name_probe_\u30da" + stamp;
        String nfd = ".oa_name_probe_\u30d8\u309a" + stamp;
        Path made = null;
        try {
            made = Files.createFile(dir.toPath().resolve(nfc));
            // The decomposed name only finds the composed file when the file system treats the two
            // forms as one name.
            boolean folds = Files.exists(dir.toPath().resolve(nfd));
            // report the form the file system lists the name in
            String listed = "not listed";
            // The glob includes this probe's stamp, so only this run's file is listed.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath(), ".oa_name_probe_*" + stamp)) {
                for (Path p : stream) {
                    String n = p.getFileName().toString();
                    listed = n.equals(nfc) ? "NFC" : (n.equals(nfd) ? "NFD" : "other");
                }
            }
            log.info("Unicode name probe for " + dir.getAbsolutePath() + ": composed and decomposed names are the same file: " + folds + ", listed as " + listed);
            return folds;
        } catch (Throwable th) {
            log.info("Unicode name probe error for " + dir.getAbsolutePath() + ": " + th);
            // Null means undecided, and the caller then uses the platform default.
            return null;
        } finally {
            if (made != null) {
                try {
                    Files.deleteIfExists(made);
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * True if the file's path can be encoded in the platform's file name charset.
     */
    public static boolean inPlatformCharset(File f) {
        try {
            // sun.jnu.encoding is the JVM's charset for file names. If it is unset, the default
            // charset is used. Errors count as encodable.
            String enc = System.getProperty("sun.jnu.encoding");
            Charset cs = enc == null ? Charset.defaultCharset() : Charset.forName(enc);
            return cs.newEncoder().canEncode(f.getAbsolutePath());
        } catch (Exception e) {
            return true;
        }
    }

    public Path toPath() {
        return getDir().toPath();
    }
}
