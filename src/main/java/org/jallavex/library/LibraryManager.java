/*
 * Manages the set of audiobook libraries known to the application: which one is current, how a
 * library is created, opened, switched, copied, moved and deleted, and how a library's size and
 * book count are reported. All state lives in the single enum instance, which holds the Libraries
 * collection loaded from LibraryPrefs. Switching always goes through activate, which first repairs
 * a missing library path, then closes the running Audible and loads the chosen record on a
 * background progress task. Copying and moving are two steps: getCopyTasks works out what must be
 * copied, and then copyLibrary or moveLibrary does the work and saves the records.
 */
package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.json.JSONException;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.audible.MigrateFileSystem;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.IMissingDirectoryHandler;
import org.jallavex.desktop.swt.manager.MissingDirectoryHandler;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.filenaming.SampleStrategy;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.CopyWithProgress;
import org.jallavex.util.DeleteEmptyDirectories;
import org.jallavex.util.DirectoryInfo;
import org.jallavex.util.DirectorySync;
import org.jallavex.util.Platform;
import org.jallavex.util.Util;

/**
 * Enum singleton, so every caller shares one Libraries collection and one current library.
 */
public enum LibraryManager {
    instance; // singleton

    private static final Log log = LogFactory.getLog(LibraryManager.class);
    /**
     * Top-level entries inside a library directory that count as library content, both when
     * measuring a library and when choosing what to copy.
     */
    String[] filesToCopy = new String[]{"aax", "art", "mp3", "m4a", "m4b", "web", "books", "books.json"};

    IMissingDirectoryHandler getMissingDirectoryHandler() {
        return new MissingDirectoryHandler();
    }

    /**
     * Replaced by the loaded preferences in init; starts empty so calls made before init still
     * have a collection to work with.
     */
    private Libraries libraries = new Libraries();
    /**
     * One-shot file naming preset, applied only when the first library is created and then reset
     * to null.
     */
    public static SampleStrategy initialNamingStrategy = null;

    public void init(Prefs prefs) {
        // A null result from the preferences means nothing was saved yet, so an empty collection
        // takes its place.
        libraries = LibraryPrefs.instance.load();
        if (libraries == null)
            libraries = new Libraries();

        // Creating the initial library also activates it, so after init there is a current record
        // unless that creation failed.
        if (libraries.getCurrent() == null)
            createInitialLibrary(prefs);

        assert (libraries != null);
    }

    /**
     * Fills in the default aax location, root/aax, when the record has none, then makes sure that
     * directory exists and throws if it cannot be created.
     */
    private void mkdirs(LibraryRecord lr) throws Exception {
        File root = new File(lr.getLibrary_path());

        assert root.isDirectory();

        if (lr.aax_path.isEmpty()) {
            lr.aax_path = new File(root, "aax").getAbsolutePath();
        }
        File aax = new File(lr.aax_path);

        if (!aax.isDirectory()) {
            boolean ok = aax.mkdirs();
            if (!ok) throw new Exception("Unable to create aax directory at:" + aax.getAbsolutePath());
        }

    }

    public LibraryRecord getLibrary() {
        return libraries.getCurrent();
    }

    /**
     * Loads the current record through activate; does nothing when no current record exists.
     */
    public void loadStartingLibrary() {

        LibraryRecord l = libraries.getCurrent();
        assert (l != null);
        if (l != null) {
            activate(l);
        }

    }

    /**
     * Mirrors the current library into a fixed test directory and then prunes empty folders there.
     * It returns an error text when a directory or books.json is missing, and an empty string on
     * success.
     */
    public String setTestLibrary(IProgressTask task) {
        File srcDir = new File(getLibrary().getLibrary_path());
        File dstDir = new File("D:\\openaudible\\test_lib_src");

        if (!srcDir.exists()) return ("srcDir not found");
        if (!dstDir.exists()) return ("dstDir not found");

        File srcBooks = new File(srcDir, "books.json");
        if (!srcBooks.exists()) return ("srcBooks not found");

        // IO failures are shown to the user and then rethrown unchecked, so the caller's progress
        // task ends with an error.
        task.setTask("Set Test Library", srcDir.getAbsolutePath() + " -> " + dstDir.getAbsolutePath());

        try {
            DirectorySync.syncDirectories(srcDir, dstDir, task);
            task.setSubTask("Deleting empty directories");
            DeleteEmptyDirectories.deleteEmptyDirectories(dstDir);
            return "";
        } catch (IOException e) {
            MessageBoxFactory.showError(getShell(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets a fixed test library from its saved source copy, rescans the files, logs art files no
     * book refers to, and then opens that library.
     */
    public String restoreTestLibrary(IProgressTask task) {
        if (Audible.instance == null) return ("null Audible.instance");
        File srcDir = new File("D:\\openaudible\\test_lib_src");
        File dstDir = new File("D:\\openaudible\\test_lib");

        if (!srcDir.exists()) return ("srcDir not found");
        if (!dstDir.exists()) return ("dstDir not found");

        File srcBooks = new File(srcDir, "books.json");
        if (!srcBooks.exists()) return ("srcBooks not found");

        task.setTask("Restore Test Library", dstDir.getAbsolutePath());


        // An unknown directory gets a fresh record built from its path; it is activated at the end
        // but is not added to the collection here.
        LibraryRecord dst = libraries.get(dstDir);

        if (dst == null) {
            // todo: does library exist?
            dst = createLibrary(dstDir);
        }

        try {
            // make destination look like source;
            DirectorySync.syncDirectories(srcDir, dstDir, task);
            task.setSubTask("Deleting empty directories");
            DeleteEmptyDirectories.deleteEmptyDirectories(dstDir);

            // The file cache is rebuilt after the sync so the art root lists what is now on disk
            // and not what was cached before.
            Audible.instance.bookFiles.updateFileCache(task, "deleted");

            // find art files not referenced by any book.
            FileEntry art = Audible.instance.bookFiles.getRoot(FileRootKind.ART);
            SortedFileEntryList children = art.getChildren();
            // Gathers the art entry of every book; an art child that is not in this set counts as
            // orphaned. For example, 10 art files and 8 books with art give 2 orphans, which are
            // only logged.
            HashSet<FileEntry> known = new HashSet<>();
            for (Book b : Audible.instance.getBooks()) {
                FileEntry fe = Audible.instance.getMediaFile(FileType.ART, b);
                if (fe != null)
                    known.add(fe);
            }

            HashSet<File> orphans = new HashSet<>();
            for (FileEntry c : children) {
                if (!known.contains(c))
                    orphans.add(c);
            }
            if (orphans.size() > 0) {
                log.warn("Found " + orphans.size() + " art orphaned files");
            }

        } catch (IOException e) {
            MessageBoxFactory.showError(getShell(), e);
            throw new RuntimeException(e);
        }

        activate(dst);
        return "";
    }

    /**
     * Builds the first library in the base directory, applies any pending naming preset and the
     * web preferences, writes an empty books.json when none exists, then registers and activates
     * it.
     */
    private void createInitialLibrary(Prefs prefs) {

        try {
            boolean newLibrary = false;
            LibraryRecord r = createLibraryRecord(Directories.BASE.getDir());

            if (initialNamingStrategy != null) {
                SampleStrategies s = SampleStrategies.instance;
                r.setBooksPath(s.getBooksPath(initialNamingStrategy));
                r.setPodcastsPath(s.getPodcastsPath(initialNamingStrategy));
                r.setOne_book_per_directory(s.isOneBookPerDirectory(initialNamingStrategy));
                // The similar-unicode naming option is turned on only for the libation preset.
                r.setSimilarUnicodeNames(initialNamingStrategy == SampleStrategy.libation);
                log.info("New library uses the " + initialNamingStrategy + " file naming preset");
                initialNamingStrategy = null;
            }

            r.web_enabled = prefs.html;
            // The web path is changed from the record default only when the web page is meant to
            // include MP3 files.
            if (prefs.webPageIncludeMP3) {
                r.web_path = Directories.WEB.getPath();
            }

            File f = r.getBooksJson();
            // An empty JSON array makes a valid library holding zero books; newLibrary records
            // that one was created just for the log message.
            if (!f.exists()) {

                FileUtils.writeStringToFile(f, "[]", StandardCharsets.UTF_8);
                newLibrary = true;
            }
            libraries.add(r);
            activate(r);

            if (newLibrary)
                log.info("Created new library " + r);
        } catch (Exception e) {
            log.error("error", e);
            // A failure is reported to the user with the base path but is not rethrown, so init
            // can return with no current library.
            MessageBoxFactory.showError(null, "Error creating initial library", "Unable to create an initial library at " + Directories.BASE.getDir().getAbsolutePath(), e);
            assert (false);
        }
    }

    private LibraryRecord createLibrary(File root) {
        assert (root.isDirectory());

        LibraryRecord r = createLibraryRecord(root);
        return r;
    }

    /**
     * Runs the close in a progress dialog, and only when an Audible instance is open; an exception
     * from the task is rethrown unchecked.
     */
    private void closeWithDialog(boolean saveFirst) {
        if (Audible.instance != null) {
            try {
                ProgressDialog.doProgressTask("CLOSING_LIBRARY", (task) -> closeWithTask(task, saveFirst));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Saves first only when asked to and when there are unsaved changes, then closes the instance
     * and detaches it from the GUI.
     */
    private void closeWithTask(IProgressTask task, boolean saveFirst) {

        if (Audible.instance != null) {

            if (saveFirst && Audible.instance.needSave) {
                try {
                    Audible.instance.save(task);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            Audible.instance.close(task);
            AudibleGUI.instance.setAudible(null);
        }
    }

    /**
     * Switches to the given library. The path is checked and repaired first, the open library is
     * closed without saving, and the new one is loaded on a background task. On error the user may
     * quit or retry, and retry calls activate again with the same record.
     */
    void activate(LibraryRecord l) {
        doMissingLibraryCheck(l);

        // The library is closed before the new Audible is built so that only one instance is
        // attached to the GUI at a time.
        closeWithDialog(false);

        // load library on background thread
        ProgressTask task = new ProgressTask("Loading") {

            @Override
            public boolean canCancel() {
                return true;
            }

            @Override
            public void run() {
                setTask("Opening Library", l.library_path);
                Audible a = new Audible(AudibleQueues.instance, l);
                try {
                    // busy stays true for the whole load and is cleared in finally, whether the
                    // load succeeded, failed or was cancelled.
                    a.busy = true;
                    // The GUI is given the new instance before load, and the assertion below
                    // expects this to make it Audible.instance.
                    AudibleGUI.instance.setAudible(a);
                    libraries.setActive(l);
                    File libraryBase = new File(l.getLibrary_path());

                    // The base directory must point at the new library before loading, because
                    // other code resolves library paths through Directories.
                    Directories.setPath(Directories.BASE, l.getLibrary_path());
                    assert (Audible.instance == a);
                    setTask("Loading");
                    a.load(this);

                    // Ends the load early if the user pressed cancel during a.load, so no scan or
                    // preference save follows.
                    throwCanceled();// Check if user cancelled load

                    setTask("Scanning files");

                    // The migration or orphan scan is done on a best-effort basis: any error is
                    // logged and the library still opens.
                    try {
                        if (MigrateFileSystem.instance.needsMigrate()) {
                            MigrateFileSystem.instance.migrate_gui(getShell());
                        } else {
                            AudibleGUI.instance.checkOrphansGUI(this, false);
                        }
                    } catch (Throwable th) {
                        log.error("Error checking orphans", th);
                    }

                    // Preferences, the temp directory and the directory settings are written only
                    // when the library is not read-only, for example when a bug report is open.
                    if (!Directories.getReadOnly()) {
                        LibraryPrefs.instance.save(libraries);

                        // On a network drive, put temp directory in Meta directory
                        File tmp = new File(Directories.isOnNetworkDrive(libraryBase) ? Directories.META.getDir() : libraryBase, "tmp");
                        // The temp folder sits in the meta directory when the library is on a
                        // network drive, and inside the library otherwise. If it cannot be
                        // created, the TMP path is left unchanged.
                        if (!tmp.isDirectory() && !tmp.mkdirs()) {
                            log.warn("Unable to create temp directory: " + tmp.getAbsolutePath());
                        } else {
                            Directories.setPath(Directories.TMP, tmp.getAbsolutePath());
                            Directories.checkTempDir();
                        }
                        Directories.save();
                    }

                } catch (Throwable e) {
                    // On any failure the half-loaded instance is closed and detached, and the
                    // error is kept on the task for the caller to read after the dialog closes.
                    log.error("Error starting", e);
                    Audible.instance.close(this);
                    AudibleGUI.instance.setAudible(null);
                    setError(e);
                } finally {
                    // Listeners are told of the library change even after a failure, and then get
                    // the instance that was just closed.
                    a.busy = false;
                    BookNotifier.getInstance().libraryChanged(a);
                }

            }

        };

        ProgressDialog.doProgressTask(task);

        // A non-null error means the load failed; the message then gets extra help text chosen by
        // the platform and the exception type.
        Throwable e = task.getError();
        // don't set library if there was error.
        if (e != null) {
            log.error("Error starting", e);
            String msg = e.getMessage() + "\n\n";
            msg += Translate.instance.getText("QUIT_OR_CONTINUE");

            // The Mac file access hint is picked by looking for the OS message text inside the
            // exception message.
            if (msg.contains("Operation not permitted") && Platform.isMac()) {
                msg += "\n" + Translate.instance.getText("MAC_FILE_ACCESS");
            } else {
                msg += "\n" + Translate.instance.format("CHECK_FILE_ACCESS", l.library_path);
            }
            // A JSONException points at a damaged books.json, so the user is offered a rename hint
            // in place of the stack trace.
            if (e instanceof JSONException) {
                msg += "\n(You may want to rename the books.json file to books.json.bak and try again.)";
            } else {
                msg += "\nException:" + ExceptionUtils.getStackTrace(e);
                msg += "\nThis might be a bug or something went wrong.";
            }
            String[] buttons = new String[]{"BUTTON_CONTINUE", "BUTTON_QUIT"};

            int reply = MessageBoxFactory.showError(getShell(), "ERROR_LOADING_BOOKS_TITLE", msg, buttons, 0);
            // Button index 1 is Quit and ends the process; any other reply falls through and
            // retries the same record.
            if (reply == 1) {
                System.exit(1);
            }
            // try again... -- Library dir is probably missing.
            activate(l);
        }
    }

    public boolean needsMigrate() {
        return MigrateFileSystem.instance.needsMigrate();
    }

    /**
     * Asks the missing-directory handler for a usable path and repeats until Directories.isValid
     * reports no error. A null answer from the handler ends the process.
     */
    private String checkPath(String path, Directories d, String defaultPath) {
        IMissingDirectoryHandler missingDirectoryHandler = getMissingDirectoryHandler();

        while (true) {
            // The handler may return the same path unchanged when it already exists, or a new one
            // the user picked, for example when a backup drive is not mounted.
            path = missingDirectoryHandler.fixDirectoryPath(Directories.BASE, path, defaultPath); // e.g. backup directory wasn't mounted
            if (path == null) {
                System.exit(1);
            }

            String err = Directories.isValid(d, path);

            assert (err.isEmpty());
            if (err.isEmpty()) return path;

            log.error(err);
        }
    }

    /**
     * Falls back to the current base directory unless it is the failing path or invalid; otherwise
     * it uses the meta directory.
     */
    private String defaultLibraryPath(String badPath) {
        // not current dir
        String base = Directories.BASE.getPath();
        if (!base.equals(badPath) && Directories.isValid(Directories.BASE, base).isEmpty())
            return base;

        // meta dir seems like a safe bet
        return Directories.META.getPath();
    }


    /**
     * Fixes a missing library path before activation. When the path changes, the record's key
     * changes too, so the record is moved to its new key, made active, and the collection is
     * saved.
     */
    private void doMissingLibraryCheck(LibraryRecord l) {

        // check for missing directory
        String oldKey = l.key();

        l.library_path = checkPath(l.library_path, Directories.BASE, defaultLibraryPath(l.library_path));
        String newKey = l.key();

        // changed path??
        if (!oldKey.equals(newKey)) {
            // remove old key
            LibraryRecord old = libraries.libraries.remove(oldKey);
            assert (old == l);
            // The old key is removed before the new one is put, so the collection never holds the
            // same record under two keys.
            libraries.libraries.put(l.key(), l);
            libraries.setActive(l);

            try {
                libraries.save();

            } catch (Exception e) {
                log.error("error saving libraries", e);
            }

        }

    }

    public void setLibrary(LibraryRecord l) {
        activate(l);

    }

    /**
     * Saves only when there is a current library, so an empty collection is never written over
     * saved preferences; save errors are logged, not thrown.
     */
    public void saveLibraries() {
        if (libraries.getCurrent() == null) {
            return;
        }

        try {
            libraries.save();

        } catch (Exception e) {
            log.error("error saving libraries", e);
        }
    }

    /**
     * Opens a bug report directory read-only. Read-only mode is set before the library opens, so
     * activate will not write preferences or the temp directory into it.
     */
    public void setBugReport(File dir) throws Exception {

        // set read only
        // selects a non meta dir.
        Directories.setReadOnly();

        AudibleGUI.instance.clearLibrary();
        File f = Directories.setBugReport(dir);

        openLibrary(f);

        // do after startup
        AccountManager.instance.load();

    }

    /**
     * Creates a library in an empty directory that is neither a volume root nor inside another
     * library. It writes an empty books.json, reinitialises the directories, activates the library
     * and saves it. Each failed check throws with a message for the user.
     */
    public LibraryRecord newLibrary(File parentDir) throws Exception {

        if (!parentDir.isDirectory()) throw new Exception("Directory");

        if (isVolumeRoot(parentDir)) {
            throw new Exception("Cannot use a volume or drive root as a library location. Please choose or create a subdirectory: " + parentDir.getAbsolutePath());
        }
        // The search begins at the parent directory; the directory itself is covered by the
        // empty-directory check below.
        File enclosing = findEnclosingLibrary(parentDir);
        if (enclosing != null) {
            throw new Exception("This location is inside an existing JallaVex library (" + enclosing.getAbsolutePath() + "). Please choose a location outside of it. (Contains books.json file)");
        }

        File[] f = parentDir.listFiles();
        // A null listing, which File.listFiles returns on an IO error, is accepted as empty.
        if (f != null && f.length > 0) throw new Exception("Directory is not empty: " + parentDir.getAbsolutePath());


        // Reuses a known record for this path, if there is one, so its settings are kept.
        LibraryRecord r = setLibrary(parentDir);

        mkdirs(r);
        File books = r.getBooksJson();
        assert (!books.exists());
        FileUtils.writeStringToFile(books, "[]", StandardCharsets.UTF_8);
        Directories.reinit(parentDir);

        activate(r);
        // write new library to disk.
        Audible.instance.save(new NullProgressTask());
        return r;
    }


    /**
     * Returns the known record for the directory, or a fresh, unregistered one.
     */
    private LibraryRecord setLibrary(File parentDir) {
        LibraryRecord r = libraries.get(parentDir);
        if (r == null)
            r = createLibraryRecord(parentDir);
        return r;

    }

    /**
     * Returns true if the given directory is the root of a filesystem volume.
     * This includes drives (C:\), mount points (/mnt/network, /Volumes/External),
     * and anywhere on a different filesystem than its parent.
     */
    public boolean isVolumeRoot(File dir) {
        // Use the canonical path if possible, otherwise the absolute path.
        File canonical;
        try {
            canonical = dir.getCanonicalFile();
        } catch (IOException e) {
            canonical = dir.getAbsoluteFile();
        }

        // Compares the file store of the directory with that of its parent. For example, C:\ has
        // no parent and returns true, and /Volumes/External differs from /Volumes and also returns
        // true.
        File parent = canonical.getParentFile();
        // No parent means we are already at the filesystem root.
        if (parent == null) return true;

        // Compare FileStore of this canonical path vs its canonical parent.
        // Both must resolve to the same store for us to be non-root.
        try {
            FileStore dirStore = Files.getFileStore(canonical.toPath());
            FileStore parentStore = Files.getFileStore(parent.toPath());
            return !dirStore.equals(parentStore);
        } catch (Exception e) {
            // Unknown states are treated as not a volume root.
            log.warn("Error checking volume root for " + canonical.getAbsolutePath(), e);
            return false;
        }
    }


    /**
     * Walks up from the parent of dir and returns the nearest ancestor holding a books.json file,
     * or null when it reaches the root without finding one.
     */
    public File findEnclosingLibrary(File dir) {
        File canonical;
        try {
            // The canonical path resolves links and relative parts so the walk follows the real
            // parents; if that fails, the absolute path is used.
            canonical = dir.getCanonicalFile();
        } catch (IOException e) {
            canonical = dir.getAbsoluteFile();
        }

        File parent = canonical.getParentFile();
        while (parent != null) {
            if (new File(parent, "books.json").isFile()) {
                return parent;
            }
            parent = parent.getParentFile();
        }
        return null;
    }

    /**
     * Builds a bare record with web output off and a relative web path; it is neither registered
     * nor saved.
     */
    private LibraryRecord createLibraryRecord(File root) {
        LibraryRecord r = new LibraryRecord();

        r.web_enabled = false;
        r.library_path = root.getAbsolutePath();
        r.web_path = "web";

        return r;
    }

    public void openLibrary() {
        File booksJSON = null;

        String[] filterExt = {"*.json"};
        String[] filterNames = {"books.json"};
        // The file dialog is filtered to JSON, and only a file named exactly books.json is opened;
        // any other choice does nothing.
        booksJSON = ChooseFile.chooseFile(getShell(), Translate.instance.getTranslation("CHOOSE_BOOKS_JSON"), filterExt, filterNames, "");
        if (booksJSON != null) {
            if (booksJSON.getName().equals("books.json")) {
                openLibrary(booksJSON);
            }
        }
    }

    private Shell getShell() {
        return AudibleGUI.instance.getShell();
    }

    /**
     * Same checks as newLibrary(File), run before the call so the GUI flow gives the same errors.
     * Every failure, including those from the call itself, is shown in an error dialog and not
     * thrown.
     */
    public void newLibrary() {

        try {
            File parentDir = ChooseFile.chooseDirectory(getShell(), Translate.instance.getTranslation("CHOOSE_EMPTY_DIRECTORY"), "");
            if (parentDir == null) return;

            // Use same checks as newLibrary(File) to prevent creating libraries at volume roots
            // or inside existing libraries via the GUI flow.
            if (!parentDir.isDirectory()) throw new Exception("Directory");
            if (isVolumeRoot(parentDir)) {
                throw new Exception("Cannot use a volume or drive root as a library location. Please choose or create a subdirectory: " + parentDir.getAbsolutePath());
            }
            File enclosing = findEnclosingLibrary(parentDir);
            if (enclosing != null) {
                throw new Exception("This location is inside an existing JallaVex library (" + enclosing.getAbsolutePath() + "). Please choose a location outside of it.");
            }

            File[] f = parentDir.listFiles();
            if (f != null && f.length > 0) throw new Exception("Directory is not empty: " + parentDir.getAbsolutePath());

            newLibrary(parentDir);

        } catch (Throwable th) {
            MessageBoxFactory.showError(null, "Error creating new library", "Unable to create new library", th);
        }
    }

    /**
     * Activates a fresh record for the directory that holds the chosen books.json. Errors thrown
     * by activate are logged and shown, not thrown.
     */
    private void openLibrary(File booksJSON) {

        File parent = booksJSON.getAbsoluteFile().getParentFile();
        LibraryRecord l = createLibraryRecord(parent);

        try {
            activate(l);
        } catch (Throwable e) {
            log.error("Error opening library", e);
            MessageBoxFactory.showError(getShell(), e);
        }
    }

    /**
     * Lists records with duplicate paths removed: the first record for a path is kept and later
     * ones are only logged.
     */
    public List<LibraryRecord> getLibraries() {
        ArrayList<LibraryRecord> list = new ArrayList<>();

        HashSet<String> pathSet = new HashSet<>();
        for (LibraryRecord r : libraries.libraryRecords()) {
            String path = r.getLibrary_path();

            if (pathSet.contains(path)) {
                log.warn("Duplicate library path: " + path);
            } else {
                pathSet.add(path);
                list.add(r);
            }
        }
        return list;
    }


    public void setLibraryJSONFile(File f) {
    }


    /**
     * Builds a fresh record for the directory and activates it through setLibrary.
     */
    public void setLibraryDir(File f) throws Exception {

        LibraryRecord r = createLibraryRecord(f);
        setLibrary(r);

    }

    public void migrateLibrary(Shell shell) {
        MigrateFileSystem.instance.migrate_gui(shell);
    }


    /**
     * Measures a library from its known top-level entries only, so other files in the directory
     * are left out. A missing directory gives an empty DirectoryInfo.
     */
    public DirectoryInfo getDirectoryInfo(LibraryRecord r, IProgressTask task) {
        File srcDir = new File(r.getLibrary_path());
        task.setSubTask("Reading " + srcDir.getAbsolutePath() + "...");

        DirectoryInfo srcInfo = new DirectoryInfo(srcDir);

        if (srcDir.isDirectory()) {
            for (String p : filesToCopy) {
                File f = new File(srcDir, p);
                if (f.exists())
                    srcInfo.add(f);

                task.setSubTask(srcInfo.toString());
            }
        }
        return srcInfo;
    }

    public void reloadLibrary() {
        log.info("Reload library requested");

    }

    /**
     * Finds the known record whose books.json is the given file, or the books.json inside the
     * given directory. It returns null for null, for missing paths and for other file names.
     */
    public LibraryRecord findByFile(File d) {
        if (d == null || !d.exists()) return null;

        if (d.isDirectory()) {
            d = new File(d, "books.json");
        }
        if (!d.exists()) return null;
        if (!d.getName().endsWith("books.json")) return null;

        for (LibraryRecord r : getLibraries()) {
            // File.equals compares path names, so a record only matches when its books.json path
            // is written the same way as the argument.
            if (r.getBooksJson().equals(d))
                return r;
        }

        return null;
    }

    /**
     * Summary texts for one library as shown to the user; every text field starts empty so unset
     * values print as blank.
     */
    public static class LibraryDetails {
        public String path = "";
        public String librarySize = "";
        public String modifiedDate = "";
        public String libraryInfo = "";

        public final DirectoryInfo dirInfo;

        public LibraryDetails(DirectoryInfo dirInfo) {
            this.dirInfo = dirInfo;
        }

        public String toString() {
            return "Path:" + path + "\nInfo:" + libraryInfo + "\nSize:" + librarySize;
        }

        /**
         * Returns an empty string when books.json is present, and otherwise a reason for the user.
         */
        public String isValidLibrary() {
            if (!booksJson().exists()) return "Missing books.json file";
            return "";
        }

        public File booksJson() {
            File books = new File(dirInfo.dir, "books.json");
            return books;
        }
    }

    public boolean exists(LibraryRecord r) {
        File f = new File(r.getLibrary_path());
        return f.exists();
    }

    /**
     * Fills in the details for a library. A valid library gets its role, book count and modified
     * date; otherwise the text says whether the directory is missing, empty or invalid. Size and
     * free space are filled in either way.
     */
    public LibraryDetails getLibraryDetails(LibraryRecord r, DirectoryInfo dirInfo) {

        LibraryDetails d = new LibraryDetails(dirInfo);

        d.path = r.getLibrary_path();


        int books = -1;
        d.modifiedDate = "";

        if (d.isValidLibrary().isEmpty()) {

            d.libraryInfo = r.isCurrent() ? Translate.instance.getTranslation("ACTIVE_LIBRARY") : Translate.instance.getTranslation("ALTERNATE_LIBRARY");
            // The count is -1 when books.json cannot be read or parsed, and that value is shown as
            // it is.
            books = LibraryManager.instance.getBookCount(r);
            d.libraryInfo += " " + books + " " + Translate.instance.getTranslation("AUDIOBOOKS");

            long mod = d.booksJson().lastModified();

            // File.lastModified returns 0 when the time is unknown, so no date is shown in that
            // case.
            if (mod == 0 || mod == -1) {
                // no modified date.
            } else {
                d.modifiedDate = AudibleUtils.shortLocalizedDateTimeNoSeconds(mod);
            }
        } else if (!dirInfo.dir.isDirectory()) {
            d.libraryInfo = Translate.instance.getTranslation("DIRECTORY_NOT_FOUND");
        } else if (d.dirInfo.isEmpty()) {
            d.libraryInfo = Translate.instance.getTranslation("EMPTY_DIRECTORY");
        } else {
            d.libraryInfo = Translate.instance.getTranslation("INVALID_LIBRARY") + " " + d.isValidLibrary();
        }

        String length = dirInfo.byteString();
        long freeSpace = dirInfo.dir.getFreeSpace();
        String freeString = Util.instance.byteCountToString(freeSpace);
        String template = Translate.instance.getTranslation("LIB_INFO");
        // The LIB_INFO template takes three values in order: file count, total size and free space
        // on that drive.
        d.librarySize = String.format(template, dirInfo.files.size(), length, freeString);
        d.libraryInfo = d.libraryInfo.trim();
        d.librarySize = d.librarySize.trim();
        return d;
    }

    public LibraryDetails getLibraryDetails(LibraryRecord r, IProgressTask task) {

        DirectoryInfo dirInfo = getDirectoryInfo(r, task);
        return getLibraryDetails(r, dirInfo);
    }

    /**
     * Reads and parses the whole books.json as a JSON array; it throws when the file is missing
     * and JSONException when the content is not an array.
     */
    public JSONArray getBooksJSON(LibraryRecord r) throws Exception {
        File f = new File(r.getLibrary_path(), "books.json");
        if (!f.exists()) throw new Exception("Missing " + f.getAbsolutePath());
        String json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        JSONArray books = new JSONArray(json);
        return books;
    }

    /**
     * Returns the number of entries in books.json, or -1 if any exception occurs.
     */
    public int getBookCount(LibraryRecord r) {
        try {
            return getBooksJSON(r).length();
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * Plan for copying one library into another directory. It starts by planning to copy every
     * source file, then getFilesToCopy removes those already at the destination and checks free
     * space.
     */
    public static class CopyTasks {
        CopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) {
            this.srcInfo = srcInfo;
            this.dstInfo = dstInfo;
            filesToCopy = new HashSet<>(srcInfo.files);
            bytesToCopy = srcInfo.totalBytes;
        }

        final DirectoryInfo srcInfo;
        final DirectoryInfo dstInfo;
        public final HashSet<File> filesToCopy;
        public long bytesToCopy = 0;

        public int filesAlreadyExist = 0;
        public int filesToOverwrite = 0;
        public String totalString;
        public String freeString;

        public void getFilesToCopy() throws Exception {
            // Against an empty destination nothing is compared and every file stays in the plan.
            if (!dstInfo.files.isEmpty()) {
                for (File f : srcInfo.files) {
                    String path = srcInfo.relativePath(f);
                    File dstFile = dstInfo.toFile(path);
                    if (dstInfo.contains(dstFile)) {
                        // todo: check timestamp, file length?

                        if (f.length() == dstFile.length()) {
                            // A destination file of the same length is treated as already copied.
                            // For example, sources of 100, 200 and 300 bytes with a matching
                            // 200-byte file at the destination leave 2 files and 400 bytes to
                            // copy.
                            filesAlreadyExist++;
                            bytesToCopy -= f.length(); // don't need to copy again!
                            boolean ok = filesToCopy.remove(f);
                            assert (ok);

                        } else {
                            // A length mismatch keeps the file in the plan and counts it as an
                            // overwrite; doCopyTasks deletes the old file before copying.
                            filesToOverwrite++;
                            log.info("Overwriting: " + f.getAbsolutePath() + " " + f.length() + " to existing file " + dstFile.getAbsolutePath() + " " + dstFile.length() + " bytes");
                        }
                    }
                }
            }

            long freeSpace = dstInfo.dir.getFreeSpace();
            totalString = Util.instance.byteCountToString(bytesToCopy);
            freeString = Util.instance.byteCountToString(freeSpace);

            // Free space is compared only against the bytes still to copy, not the full library
            // size.
            if (freeSpace < bytesToCopy) {
                throw new
                        Exception("Not enough free space on destination drive: " + freeString + " < " + totalString);
            }
        }
    }

    /**
     * Builds the plan and runs the compare and free-space check; an exception here means nothing
     * has been copied yet.
     */
    public CopyTasks getCopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) throws Exception {
        CopyTasks tasks = new CopyTasks(srcInfo, dstInfo);
        tasks.getFilesToCopy();
        return tasks;
    }

    /**
     * Copies the files and then registers and saves the destination record. An existing record for
     * that path is reused.
     */
    public LibraryRecord copyLibrary(CopyTasks tasks, IProgressTask task) throws Exception {
        // todo: validate copy?
        String dst = tasks.dstInfo.dir.getAbsolutePath();
        LibraryRecord r = libraries.get(dst);
        if (r == null) {
            r = createLibraryRecord(tasks.dstInfo.dir);
        }
        // The record is validated before any file is copied.
        libraries.validate(r);
        doCopyTasks(tasks, task);
        libraries.add(r);
        libraries.save();
        return r;
    }

    /**
     * Copies the files to the new location, registers the record, switches to it if the source was
     * current, and then deletes the source library.
     */
    public LibraryRecord moveLibrary(LibraryRecord src, CopyTasks tasks, IProgressTask task) throws Exception {
        boolean current = src.isCurrent();
        String dst = tasks.dstInfo.dir.getAbsolutePath();
        LibraryRecord r = libraries.get(dst);
        if (r == null) {
            r = createLibraryRecord(tasks.dstInfo.dir);
        }
        libraries.validate(r);
        doCopyTasks(tasks, task);
        libraries.add(r);
        // Activation must come before deleteLibrary, which refuses to delete the current library.
        if (current) {
            activate(r);
        }
        deleteLibrary(src, tasks.srcInfo);
        return r;


    }

    /**
     * Copies each planned file to the same relative path under the destination and reports
     * progress for each file.
     */
    public void doCopyTasks(CopyTasks tasks, IProgressTask task) throws Exception {
        long bytes = 0;
        int count = 0;
        for (File f : tasks.filesToCopy) {
            count++;
            // The percentage is taken before this file's bytes are added, so it shows what was
            // done before this file. For example, files of 100 and 300 bytes with 400 planned show
            // 0.00% and then 25.00%.
            double pct = (double) bytes / (double) tasks.bytesToCopy;
            bytes += f.length();
            String percent = String.format("%.2f", pct * 100.0);

            String progress = percent + "% - Copy " + count + " of " + tasks.filesToCopy.size() + " files. " + Util.instance.byteCountToString(bytes) + " of " + tasks.totalString;

            task.setTask(progress, f.getName());

            // copy file.
            String relPath = tasks.srcInfo.relativePath(f);
            File dst = tasks.dstInfo.toFile(relPath);

            // The destination is deleted first so every file in the list is written fresh. If the
            // delete fails, the move stops before the source is removed.
            if (dst.exists() && !dst.delete()) {
                throw new IOException("Unable to delete " + dst.getAbsolutePath());
            }
            // After a successful delete this is always true; parent folders are created first
            // because the plan can include nested paths.
            if (!dst.exists()) {

                // todo: resume on copy? Test copy speeds?
                dst.getParentFile().mkdirs();
                CopyWithProgress.copyWithProgress(task, f, dst);
            }

        }
    }

    /**
     * Deletes every file listed in the DirectoryInfo and updates the task title.
     */
    private void deleteLibraryFiles(DirectoryInfo toDelete, IProgressTask task) throws IOException {
        task.setTask(Translate.instance.getTranslation("DELETE_LIBRARY_TITLE"), "Deleting Library Files");
        toDelete.deleteAll();
    }


    /**
     * Removes a non-current library: the record is dropped and saved first, then its files are
     * deleted, and the directory is removed only if nothing is left in it.
     */
    public void deleteLibrary(LibraryRecord r, DirectoryInfo info) throws Exception {
        log.info("Delete library " + r + " " + info);
        // Deleting the current library would remove files the open Audible instance is using, so
        // it is refused.
        if (r.isCurrent()) throw new Exception("Cannot delete current library");

        libraries.remove(r);
        libraries.save();

        // close the log file if it is inside the library being deleted.
        if (Directories.getLogFile().getAbsoluteFile().toPath().normalize()
                .startsWith(info.dir.getAbsoluteFile().toPath().normalize())) {
            // The log file is closed first when it lies inside the library, so it is not held open
            // while its directory is deleted.
            log.warn("Closing log file inside deleted library: " + Directories.getLogFile().getAbsolutePath());
            Directories.closeLogFile();
        }

        info.deleteAll();
        File[] files = info.dir.listFiles();
        // Files that are not in the DirectoryInfo stay, and so does the directory; this is only
        // logged.
        if (files != null && files.length != 0) {
            log.warn("directory still contains " + files.length + " files: " + info.dir.getAbsolutePath());
        } else {
            log.warn("deleting empty directory:" + info.dir.getAbsolutePath());
            info.dir.delete();
        }
        log.info("deleted library completed: " + info);

    }


    /**
     * Validates and stores a record, added or updated by key, and saves the collection. For the
     * current library the running instance also takes the new file naming settings straight away.
     */
    public void save(LibraryRecord r) throws Exception {
        libraries.validate(r);

        if (r.isCurrent()) {
            Audible.instance.setFileNamingStrategy(r);

        }
        libraries.add(r); // add or update.
        libraries.save();
    }
}
