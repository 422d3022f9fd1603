/*
 * Keeps the set of known library directories, each holding a books.json file and media folders, in
 * one enum instance, and switches which one is loaded. init loads the saved records from
 * LibraryPrefs, and it must run first because it replaces the libraries field. activate is the
 * single loading path: it checks the directory, closes the open library behind a progress dialog,
 * builds a new Audible model, points Directories.BASE at the record, loads books, checks for
 * migration or orphans and saves the preferences. Creating, opening, copying, moving and deleting
 * libraries all build records with createLibraryRecord and call activate when the result should
 * become current. Copy and move first build a CopyTasks plan that skips files already present at
 * the destination and checks free space.
 */
package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Library Management.
 * <p>
 * get library directory in Directories
 * set library at startup or via menu option.
 */
public enum LibraryManager {
    /**
     * Single enum constant, so every caller shares the same libraries field and loaded state.
     */
    instance;
    private static final Log log = LogFactory.getLog(LibraryManager.class);

    // ONLY copy these as needed
    String[] filesToCopy = {"aax", "art", "mp3", "m4a", "m4b", "web", "books", "books.json"};

    /**
     * Registry of all known records and the current one; init replaces it with the loaded
     * preferences.
     */
    private Libraries libraries = new Libraries();



    /**
     * A fresh handler is returned on each call; checkPath asks for one each time it runs.
     */
    IMissingDirectoryHandler getMissingDirectoryHandler() {
        return new MissingDirectoryHandler();
    }

    /**
     * Uses an empty registry when loading returns null, and creates and activates an initial
     * library at Directories.BASE when none is current, so a library load has been attempted once
     * init returns.
     */
    public void init(Prefs prefs) {
        libraries = LibraryPrefs.instance.load();
        if (libraries == null)
            libraries = new Libraries();

        if (libraries == null || libraries.getCurrent() == null) {
            createInitialLibrary(prefs);
        }
        assert (libraries != null);
    }

    /**
     * Makes sure the record's aax folder exists, creating it under the library root when no path
     * is set; for example, root /lib with an empty aax_path becomes /lib/aax. Throws if mkdirs
     * fails.
     */
    private void mkdirs(LibraryRecord lr) throws Exception {

        File root = new File(lr.getLibrary_path());
        assert (root.isDirectory());

        // An aax_path set earlier is kept; only an empty one gets the default under the root.
        if (lr.aax_path.isEmpty())
            lr.aax_path = new File(root, "aax").getAbsolutePath();

        File aax = new File(lr.aax_path);

        if (!aax.isDirectory()) {
            boolean ok = aax.mkdirs();
            if (!ok)
                throw new Exception("Unable to create aax directory at:" + aax.getAbsolutePath());
        }
    }

    public LibraryRecord getLibrary() {
        return libraries.getCurrent();
    }

    /**
     * Activates the current record; with assertions off, a null current record is skipped instead
     * of failing.
     */
    public void loadStartingLibrary() {
        LibraryRecord l = libraries.getCurrent();
        assert (l != null);
        if (l != null) activate(l);
    }

    /**
     * Syncs a fixed source directory into a fixed destination, deletes empty directories,
     * refreshes the file cache, counts art files not linked to any book and then activates the
     * destination. Returns a short error text when a required path is missing, or "" on success.
     */
    public String restoreTestLibrary(IProgressTask task) {
        File srcDir = new File("D:\\openaudible\\test_lib_src");
        File dstDir = new File("D:\\openaudible\\test_lib");
        if (!srcDir.exists())
            return "srcDir not found";
        if (!dstDir.exists())
            return "dstDir not found";
        File srcBooks = new File(srcDir, "books.json");
        if (!srcBooks.exists())
            return "srcBooks not found";
        task.setTask("Restore Test Library", dstDir.getAbsolutePath());

        // Reuses the registered record for the destination when there is one; otherwise a new
        // record is made here without being added to libraries.
        LibraryRecord dst = libraries.get(dstDir);
        if (dst == null)
            dst = createLibrary(dstDir);

        try {
            DirectorySync.syncDirectories(srcDir, dstDir, task);

            task.setSubTask("Deleting empty directories");
            DeleteEmptyDirectories.deleteEmptyDirectories(dstDir);

            Audible.instance.bookFiles.updateFileCache(task, "deleted");

            // Art entries reachable from a book are collected first; any child of the art root
            // outside that set counts as an orphan. Orphans are only logged, never deleted.
            FileEntry art = Audible.instance.bookFiles.getRoot(FileRootKind.ART);
            SortedFileEntryList children = art.getChildren();
            HashSet<FileEntry> known = new HashSet<>();
            for (Book b: Audible.instance.getBooks()) {
                FileEntry fe = Audible.instance.getMediaFile(FileType.ART, b);
                if (fe != null)
                    known.add(fe);
            }
            HashSet<File> orphans = new HashSet<>();
            for (FileEntry c: children) {
                if (!known.contains(c)) {
                    orphans.add(c);
                }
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
     * Builds a record at Directories.BASE, copies the web preferences into it, writes an empty
     * books.json if none exists, then registers and activates it. Failures are logged and shown in
     * a dialog, not rethrown.
     */
    private void createInitialLibrary(Prefs prefs) {
        try {
            boolean newLibrary = false;
            LibraryRecord r = createLibraryRecord(Directories.BASE.getDir());
            r.web_enabled = prefs.html;
            // The default web_path of "web" is replaced only when MP3 files are included in the
            // web page.
            if (prefs.webPageIncludeMP3)
                r.web_path = Directories.WEB.getPath();

            File f = r.getBooksJson();
            if (!f.exists()) {
                // Writing "[]" lets the later JSON parse succeed with zero books instead of
                // failing on a missing file.
                FileUtils.writeStringToFile(f, "[]", StandardCharsets.UTF_8);
                newLibrary = true;
            }
            libraries.add(r);

            activate(r);
            if (newLibrary)
                log.info("Created new library " + r);

        } catch (Exception e) {
            log.error("error", e);
            MessageBoxFactory.showError(null, "Error creating initial library", "Unable to create an initial library at " + Directories.BASE.getDir().getAbsolutePath(), e);
            assert (false);
        }
    }

    /**
     * Returns an unregistered record for root; the caller decides whether to add it to libraries.
     */
    private LibraryRecord createLibrary(File root) {

        assert (root.isDirectory());

        LibraryRecord r = createLibraryRecord(root);
        return r;
    }

    /**
     * Runs closeWithTask inside a progress dialog and wraps any failure unchecked. Does nothing
     * when no library is loaded.
     */
    private void closeWithDialog(boolean saveFirst) {

        if (Audible.instance != null) {
            try {

                ProgressDialog.doProgressTask("CLOSING_LIBRARY", (t) -> {
                    closeWithTask(t, saveFirst);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Saves first only when saveFirst is set and the model reports unsaved changes. A save failure
     * is thrown before close, so the library stays open in that case.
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
     * Loads l as the active library. On failure it shows a Continue/Quit dialog: Quit exits with
     * status 1 and Continue calls activate(l) again, so the same library is retried until it loads
     * or the user quits.
     */
    void activate(LibraryRecord l) {

        // The path is checked before anything else so the loading task uses a valid library_path.
        // This check may rekey and save the record.
        doMissingLibraryCheck(l);


        // Passing false closes the outgoing library without saving it.
        closeWithDialog(false);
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
                    // busy stays true for the whole load; the finally block clears it and notifies
                    // listeners even when loading fails.
                    a.busy = true;
                    AudibleGUI.instance.setAudible(a);

                    libraries.setActive(l);

                    File lp = new File(l.getLibrary_path());


                    // BASE is redirected before load so that every directory lookup during loading
                    // resolves under this library.
                    Directories.setPath(org.jallavex.Directories.BASE, l.getLibrary_path());


                    // The model must already be the global instance here, because setTask and the
                    // load steps below work on it.
                    assert (a == Audible.instance);
                    setTask("Loading");
                    a.load(this);
                    userCanceled();

                    setTask("Scanning files");

                    // check for orphans and prompt for however we need to take action before we start
                    try {

                        // Migration, when needed, runs instead of the orphan check. Errors from
                        // either step are logged and do not fail the load.
                        if (MigrateFileSystem.instance.needsMigrate()) {
                            MigrateFileSystem.instance.migrate_gui(getShell());
                        } else {
                            AudibleGUI.instance.checkOrphansGUI(this, false);
                        }
                    } catch (Throwable th) {
                        log.error("Error checking orphans", th);
                    }

                    // In read-only mode, such as a bug report, neither the library list nor the
                    // directory settings are written.
                    if (!Directories.getReadOnly()) {
                        LibraryPrefs.instance.save(libraries);
                        Directories.save();
                    }
                } catch (Throwable e) {
                    // A failed load closes the half-built model, clears the GUI reference and
                    // stores the error for the dialog after the task.
                    log.error("Error starting", e);
                    Audible.instance.close(this);
                    AudibleGUI.instance.setAudible(null);
                    setError(e);
                } finally {
                    a.busy = false;
                    BookNotifier.getInstance().libraryChanged(a);
                }
            }
        };

        ProgressDialog.doProgressTask(task);

        // The error is read only after doProgressTask returns, once the task has finished.
        Throwable e = task.getError();
        if (e != null) {
            log.error("Error starting", e);

            String msg = e.getMessage() + "\n\n";
            msg += Translate.instance.getText("QUIT_OR_CONTINUE");


            // On a Mac, a permission-denied message gets the platform file-access hint; every
            // other case gets the generic hint with the library path.
            if (msg.contains("Operation not permitted") && Platform.isMac()) {
                msg += "\n" + Translate.instance.getText("MAC_FILE_ACCESS");
            } else
                msg += "\n" + Translate.instance.format("CHECK_FILE_ACCESS", l.library_path);

            // A JSON parse error points at a damaged books.json, so the message suggests renaming
            // it. Any other error adds the full stack trace.
            if (e instanceof JSONException) {
                msg += "\n(You may want to rename the books.json file to books.json.bak and try again.)";
            } else {
                msg += "\nException:" + ExceptionUtils.getStackTrace(e);
                msg += "\nThis might be a bug or something went wrong.";
            }

            String[] buttons = {"BUTTON_CONTINUE", "BUTTON_QUIT"};

            // The reply is the index in buttons, so 0 means Continue and 1 means Quit.
            int reply = MessageBoxFactory.showError(getShell(), "ERROR_LOADING_BOOKS_TITLE", msg, buttons, 0);

            if (reply == 1) {
                System.exit(1);
            }
            activate(l);
        }
    }

    public boolean needsMigrate() {
        return MigrateFileSystem.instance.needsMigrate();
    }


    /**
     * Loops until the handler returns a path that Directories.isValid accepts for d, logging each
     * rejection. A null path means the user gave up, and the program exits. The handler is always
     * asked about BASE, whatever d is.
     */
    private String checkPath(String path, Directories d, String defaultPath) {
        IMissingDirectoryHandler missingDirectoryHandler = getMissingDirectoryHandler();

        while (true) {
            path = missingDirectoryHandler.fixDirectoryPath(org.jallavex.Directories.BASE, path, defaultPath);
            if (path == null) System.exit(1);

            String err = Directories.isValid(d, path);
            assert (err.isEmpty());
            if (err.isEmpty())
                break;
            log.error(err);
        }
        return path;
    }

    /**
     * Lets the user correct a missing library path. If the corrected path changes the record's
     * key, the record is moved to the new key in the map, made active and saved; a save error is
     * only logged.
     */
    private void doMissingLibraryCheck(LibraryRecord l) {

        String oldKey = l.key();
        l.library_path = checkPath(l.library_path, org.jallavex.Directories.BASE, org.jallavex.Directories.META.getPath());
        String newKey = l.key();
        if (!oldKey.equals(newKey)) {

            LibraryRecord old = libraries.libraries.remove(oldKey);
            assert (old == l);
            libraries.libraries.put(l.key(), l);
            libraries.setActive(l);
            try {
                libraries.save();
            } catch (Exception e) {
                log.error("error saving libraries", e);
            }
        }
    }

    /**
     * Public entry point for switching libraries; it goes straight to activate.
     */
    public void setLibrary(LibraryRecord l) {
        activate(l);
    }

    /**
     * Read-only is set first so that the activation inside openLibrary does not write preferences.
     * Accounts are loaded only after that library is open.
     */
    public void setBugReport(File dir) throws Exception {
        Directories.setReadOnly();
        AudibleGUI.instance.clearLibrary();
        File f = Directories.setBugReport(dir);
        openLibrary(f);
        AccountManager.instance.load();
    }

    /**
     * Requires an existing, empty directory; a null listing counts as empty. Reuses or creates a
     * record, creates the aax folder, writes an empty books.json, re-initialises Directories for
     * the new root, activates the record and saves once so the model's files are written there.
     */
    public LibraryRecord newLibrary(File parentDir) throws Exception {
        if (!parentDir.isDirectory())
            throw new Exception("Directory");
        File[] f = parentDir.listFiles();
        if (f != null && f.length > 0)
            throw new Exception("Directory is not empty: " + parentDir.getAbsolutePath());

        LibraryRecord r = setLibrary(parentDir);
        mkdirs(r);
        File books = r.getBooksJson();
        // Because the directory was empty, books.json cannot exist yet.
        assert (!books.exists());

        FileUtils.writeStringToFile(books, "[]", StandardCharsets.UTF_8);

        Directories.reinit(parentDir);
        activate(r);

        Audible.instance.save(new NullProgressTask());

        return r;
    }

    /**
     * Returns the registered record for parentDir, or a new unregistered one.
     */
    private LibraryRecord setLibrary(File parentDir) {

        LibraryRecord r = libraries.get(parentDir);
        if (r == null) {
            r = createLibraryRecord(parentDir);
        }
        return r;
    }

    /**
     * New records start with the web page disabled and a relative web_path of "web"; aax_path is
     * left for mkdirs to fill.
     */
    private LibraryRecord createLibraryRecord(File root) {
        // create library
        LibraryRecord r = new LibraryRecord();
        r.web_enabled = false;
        r.library_path = root.getAbsolutePath();
        r.web_path = "web";

        return r;
    }

    /**
     * Shows a chooser filtered to json files. Only a file named exactly books.json is opened; a
     * cancel or any other name returns silently.
     */
    public void openLibrary() {
        File booksJSON = null;

        String[] filterExt = {"*.json"};
        String[] filterNames = {"books.json"};


        booksJSON = ChooseFile.chooseFile(getShell(), Translate.instance.getTranslation("CHOOSE_BOOKS_JSON"), filterExt, filterNames, "");
        if (booksJSON == null)
            return;

        if (!booksJSON.getName().equals("books.json"))
            return;

        openLibrary(booksJSON);

    }

    private Shell getShell() {
        return AudibleGUI.instance.getShell();
    }

    /**
     * Prompt to choose an empty directory
     */
    public void newLibrary() {
        // Asks for a directory and repeats the empty-directory checks so a bad choice is reported
        // here. Any error, including one from activation inside newLibrary(File), is shown in a
        // dialog rather than thrown.
        try {
            File parentDir = ChooseFile.chooseDirectory(getShell(), Translate.instance.getTranslation("CHOOSE_EMPTY_DIRECTORY"), "");
            if (parentDir == null)
                return;
            if (!parentDir.isDirectory())
                throw new Exception("Directory");
            File[] f = parentDir.listFiles();
            if (f != null && f.length > 0)
                throw new Exception("Directory is not empty: " + parentDir.getAbsolutePath());

            LibraryRecord r = newLibrary(parentDir);
        } catch (Throwable th) {
            MessageBoxFactory.showError(null, "Error creating new library", "Unable to create new library", th);
        }
    }

    private void openLibrary(File booksJSON) {
        // The library root is the directory holding the chosen books.json.
        File parent = booksJSON.getAbsoluteFile().getParentFile();

        // A fresh record is always built here, even if the registry already has one for this path.
        LibraryRecord l = createLibraryRecord(parent);
        try {
            activate(l);
        } catch (Throwable e) {
            log.error("Error opening library", e);
            MessageBoxFactory.showError(getShell(), e);
        }
    }

    /**
     * Lists registered records in registry order, dropping later records whose path string is
     * already listed. Paths are compared as exact strings, so /lib and /lib/ both appear. A
     * missing directory or books.json is only logged, and the record is still returned.
     */
    public List<LibraryRecord> getLibraries() {
        List<LibraryRecord> list = new ArrayList<>();

        HashSet<String> pathSet = new HashSet<>();

        for (LibraryRecord r : libraries.libraryRecords()) {
            String path = r.getLibrary_path();

            // Check for duplicate library paths
            if (pathSet.contains(path)) {
                log.warn("Duplicate library path: " + path);
                continue;
            }

            // check if the library can be open
            File root = new File(path);
            if (!root.exists()) {
                log.warn("Library path does not exist: " + path);
            } else {
                File books = new File(root, "books.json");

                if (!books.exists()) {
                    log.warn("Library path does not contain books.json: " + path);
                }
            }
            pathSet.add(path);
            list.add(r);
        }
        return list;
    }

    public void setLibraryJSONFile(File f) {

    }

    /**
     * Builds a new record for f without looking it up in the registry, then activates it.
     */
    public void setLibraryDir(File f) throws Exception {

        LibraryRecord r = createLibraryRecord(f);
        setLibrary(r);
    }

    public void migrateLibrary(Shell shell) {
        MigrateFileSystem.instance.migrate_gui(shell);
    }

    /**
     * Collects only the top-level entries named in filesToCopy that exist under the library root.
     * A missing root yields an empty DirectoryInfo. Progress text is updated after each name.
     */
    public DirectoryInfo getDirectoryInfo(LibraryRecord r, IProgressTask task) {
        File srcDir = new File(r.getLibrary_path());
        task.setSubTask("Reading " + srcDir.getAbsolutePath() + "...");

        DirectoryInfo srcInfo = new DirectoryInfo(srcDir);

        if (srcDir.isDirectory()) {
            for (String p : filesToCopy) {
                File f = new File(srcDir, p);
                if (f.exists()) {
                    srcInfo.add(f);
                }
                task.setSubTask(srcInfo.toString());
            }
        }
        return srcInfo;
    }

    public void reloadLibrary() {
        log.info("Reload library requested");
    }

    /**
     * Display strings for one library, filled in by getLibraryDetails; dirInfo is the scan they
     * describe.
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
            return "Path:" + path + "\n" + "Info:" + libraryInfo + "\n" + "Size:" + librarySize;
        }

        /**
         * Returns "" when the directory looks like a library, or a reason otherwise. Only the
         * presence of books.json is checked.
         */
        public String isValidLibrary() {

            File books = booksJson();
            if (!books.exists())
                return "Missing books.json file";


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
     * For a valid library, libraryInfo becomes the active or alternate label plus the book count,
     * for example "<active> 12 <audiobooks>"; the count is -1 when books.json cannot be parsed. An
     * invalid directory is labelled as not found, empty, or invalid with the reason. librarySize
     * fills the LIB_INFO template with the file count, total size and free space.
     */
    public LibraryDetails getLibraryDetails(LibraryRecord r, DirectoryInfo dirInfo) {

        LibraryDetails d = new LibraryDetails(dirInfo);


        d.path = r.getLibrary_path();
        int books = -1;
        d.modifiedDate = ""; // not a valid library?
        if (d.isValidLibrary().isEmpty()) {
            // is a library
            d.libraryInfo = r.isCurrent() ? Translate.instance.getTranslation("ACTIVE_LIBRARY") : Translate.instance.getTranslation("ALTERNATE_LIBRARY");
            books = LibraryManager.instance.getBookCount(r);
            d.libraryInfo = d.libraryInfo + " " + books + " " + Translate.instance.getTranslation("AUDIOBOOKS");

            long mod = d.booksJson().lastModified();

            // The modified date is shown only when lastModified gives a real time; 0 is what it
            // returns for a missing file or an error.
            if (mod != 0 && mod != -1) {
                d.modifiedDate = AudibleUtils.shortLocalizedDateTimeNoSeconds(mod);
            }


        } else {
            if (!dirInfo.dir.isDirectory())
                d.libraryInfo = Translate.instance.getTranslation("DIRECTORY_NOT_FOUND");
            else if (d.dirInfo.isEmpty())
                d.libraryInfo = Translate.instance.getTranslation("EMPTY_DIRECTORY");
            else
                d.libraryInfo = Translate.instance.getTranslation("INVALID_LIBRARY") + " " + d.isValidLibrary();
        }

        String length = dirInfo.byteString();

        // getFreeSpace returns 0 when the directory does not exist, so a missing directory reports
        // no free space.
        long freeSpace = dirInfo.dir.getFreeSpace();
        String freeString = Util.instance.byteCountToString(freeSpace);
        String template = Translate.instance.getTranslation("LIB_INFO");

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
     * Reads all of books.json and parses it as an array; throws when the file is missing or is not
     * a valid JSON array.
     */
    public JSONArray getBooksJSON(LibraryRecord r) throws Exception {
        File f = new File(r.getLibrary_path(), "books.json");

        if (!f.exists()) throw new Exception("Missing " + f.getAbsolutePath());

        String json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        return new JSONArray(json);
    }

    /**
     * Any read or parse failure gives -1, which callers can tell apart from a valid empty library
     * with 0 books.
     */
    public int getBookCount(LibraryRecord r) {

        try {
            return getBooksJSON(r).length();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Copy plan: it starts with every scanned source file and their total bytes, and
     * getFilesToCopy then removes the files already at the destination. getCopyTasks runs both
     * steps in order.
     */
    public static class CopyTasks {
        final DirectoryInfo srcInfo, dstInfo;

        // The files we really need to copy.
        public final HashSet<File> filesToCopy;

        CopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) {
            this.srcInfo = srcInfo;
            this.dstInfo = dstInfo;
            filesToCopy = new HashSet<>(srcInfo.files);
            bytesToCopy = srcInfo.totalBytes;
        }
        public long bytesToCopy = 0;
        public int filesAlreadyExist = 0;
        public int filesToOverwrite = 0;

        public String totalString;
        public String freeString;

        /**
         * A destination file with the same relative path and length counts as already present: it
         * is removed from the plan and its bytes are subtracted. A different length counts as an
         * overwrite and stays in the plan. Example: sources of 100, 200 and 300 bytes with an
         * existing 200-byte copy give bytesToCopy 400 and filesAlreadyExist 1. Content is never
         * compared.
         */
        public void getFilesToCopy() throws Exception {
            if (!dstInfo.files.isEmpty()) {
                for (File f : srcInfo.files) {
                    String path = srcInfo.relativePath(f);

                    File dstFile = dstInfo.toFile(path);

                    if (dstInfo.contains(dstFile)) {
                        if (f.length() == dstFile.length()) {
                            filesAlreadyExist++;
                            bytesToCopy -= f.length();

                            boolean ok = filesToCopy.remove(f);
                            assert (ok);
                        } else {
                            filesToOverwrite++;
                            log.info("Overwriting: " + f.getAbsolutePath() + " " + f.length() + " to existing file " + dstFile.getAbsolutePath() + " " + dstFile.length() + " bytes");
                        }
                    }
                }
            }

            long freeSpace = dstInfo.dir.getFreeSpace();
            totalString = Util.instance.byteCountToString(bytesToCopy);
            freeString = Util.instance.byteCountToString(freeSpace);
            // The free-space check runs after skipped files are subtracted, so only the bytes that
            // will really be written must fit.
            if (freeSpace < bytesToCopy)
                throw new Exception("Not enough free space on destination drive: " + freeString + " < " + totalString);

        }


    }

    public CopyTasks getCopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) throws Exception {
        CopyTasks tasks = new CopyTasks(srcInfo, dstInfo);
        tasks.getFilesToCopy();
        return tasks;
    }

    /**
     * Reuses or creates the record for the destination path, copies the files, then registers and
     * saves the record. The copy is not activated.
     */
    public LibraryRecord copyLibrary(CopyTasks tasks, IProgressTask task) throws Exception {
        String dst = tasks.dstInfo.dir.getAbsolutePath();
        LibraryRecord r = libraries.get(dst);
        if (r == null)
            r = createLibraryRecord(tasks.dstInfo.dir);


        doCopyTasks(tasks, task);
        libraries.add(r);
        libraries.save();
        return r;
    }


    /**
     * Copies, registers the destination, activates it if the source was current, then deletes the
     * source. Activation must come before deletion because deleteLibrary refuses to delete the
     * current library.
     */
    public LibraryRecord moveLibrary(LibraryRecord src, CopyTasks tasks, IProgressTask task) throws Exception {
        boolean current = src.isCurrent();

        String dst = tasks.dstInfo.dir.getAbsolutePath();
        LibraryRecord r = libraries.get(dst);
        if (r == null)
            r = createLibraryRecord(tasks.dstInfo.dir);

        doCopyTasks(tasks, task);
        libraries.add(r);
        if (current)
            activate(r);

        deleteLibrary(src, tasks.srcInfo);

        return r;
    }

    /**
     * Copies each planned file to the same relative path under the destination, deleting an
     * existing file first and creating parent directories. The percentage is taken before adding
     * the current file's size, so it shows completed bytes: with 400 bytes planned, a first
     * 200-byte file shows 0.00% and the next shows 50.00%. HashSet order means the copy order is
     * not fixed.
     */
    public void doCopyTasks(CopyTasks tasks, IProgressTask task) throws Exception {
        long bytes = 0;
        int count = 0;
        for (File f : tasks.filesToCopy) {
            count++;
            double pct = bytes / (double) tasks.bytesToCopy;

            bytes += f.length();
            String percent = String.format("%.2f", pct * 100);
            String progress = percent + "% - Copy " + count + " of " + tasks.filesToCopy.size() + " files. " + Util.instance.byteCountToString(bytes) + " of " + tasks.totalString;
            task.setTask(progress, f.getName());

            String relPath = tasks.srcInfo.relativePath(f);
            File dst = tasks.dstInfo.toFile(relPath);
            if (dst.exists() && !dst.delete())
                throw new IOException("Unable to delete " + dst.getAbsolutePath());
            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
                CopyWithProgress.copyWithProgress(task, f, dst);
            }
        }
    }

    /**
     * Sets the progress title, then deletes every file recorded in toDelete.
     */
    private void deleteLibraryFiles(DirectoryInfo toDelete, IProgressTask task) throws IOException {
        task.setTask(Translate.instance.getTranslation("DELETE_LIBRARY_TITLE"), "Deleting Library Files");
        toDelete.deleteAll();
    }

    /**
     * Refuses to delete the current library. The record is removed and the registry saved before
     * any files are deleted, so a later deletion error leaves the record gone. The listed files
     * are deleted, and the directory itself is removed only if it ends up empty.
     */
    public void deleteLibrary(LibraryRecord r, DirectoryInfo info) throws Exception {

        log.info("Delete library " + r +" " + info );

        if (r.isCurrent()) {
            throw new Exception("Cannot delete current library");
        }

        libraries.remove(r);
        libraries.save();

        info.deleteAll();

        // delete the directory if it's empty
        File[] files = info.dir.listFiles();
        if (files != null && files.length != 0) {
            // directory still contains files
            log.warn("directory still contains " + files.length + " files: " + info.dir.getAbsolutePath());
        } else {
            log.warn("deleting empty directory:" + info.dir.getAbsolutePath());
            info.dir.delete();
        }
        log.info("deleted library completed: " + info);
    }

    /**
     * Adds or replaces the record and saves the registry. If the record is current, its
     * file-naming settings are also applied to the loaded model.
     */
    public void save(LibraryRecord r) throws Exception {
        libraries.add(r);
        libraries.save();
        if (r.isCurrent()) {
            Audible.instance.setFileNamingStrategy(r);
        }
    }
}
