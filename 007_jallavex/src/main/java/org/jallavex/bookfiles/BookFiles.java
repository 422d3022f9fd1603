/*
 * Keeps an in-memory cache of the file entries found under the library's media roots and answers
 * lookups against it: membership, counts per file type, expected destinations and parent and root
 * resolution. A refresh runs from updateFileCache through needFileCacheUpdate(String) into
 * _updateFileCache. That path scans every root that FileDestination reports, swaps in the
 * resulting set, passes all entries to BookLibrary.account and refreshes the library stats. The
 * needFileCacheUpdate field holds 0 while a refresh is pending and otherwise a millisecond
 * timestamp, which checkFileCache uses to detect a cache older than five minutes. An atomic flag
 * lets only one scan run at a time, and scans and single-file additions install a new FileSetArray
 * instead of editing the one readers may hold.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.bookstatus.LibraryStatsManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.FileDestination;
import org.jallavex.library.FileRootKind;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.EventTimer;

public class BookFiles {
    /**
     * Supplies the subdirectory settings and receives every refreshed entry set through account().
     */
    final BookLibrary bookLibrary;
    private final FileDestination fileDestination;
    /**
     * Volatile so that the wait loop in updateFileCache sees a close() made on another thread.
     */
    protected volatile boolean closed = false;
    /**
     * Zero means a refresh is requested; any other value is the System.currentTimeMillis() of the
     * last scan.
     */
    private long needFileCacheUpdate = 0;
    /**
     * Logger for logging messages.
     */
    private static final Log log = LogFactory.getLog(BookFiles.class);
    /**
     * Only the first reason given since the last refresh is kept, and _updateFileCache clears it
     * when a scan starts.
     */
    private String why = "";
    /**
     * Replaced by each scan and used for parent resolution, library membership tests and getRoot.
     */
    Collection<FileEntry> rootDirectories = new ArrayList<>();
    private FileSetArray currentState = new FileSetArray();
    private final AtomicBoolean updateFileCacheInProgress = new AtomicBoolean(false);
    private int fileCacheUpdates = 0;
    /**
     * Absolute form of the base directory, stripped from the front of paths by relativePath.
     */
    final String basePath;

    /**
     * Empties the cache but leaves rootDirectories and the pending-refresh state as they are.
     */
    public void clear() {
        currentState = new FileSetArray();
    }

    public String getInfo() {
        String info = "";

        // For example, 12 cached entries give "12 files".
        info += currentState.size() + " files";
        return info;
    }

    public BookFiles(BookLibrary library, File base) {
        bookLibrary = library;
        fileDestination = new FileDestination(base);
        basePath = base.getAbsolutePath();
    }

    public void close() {
        // The assertion reports a second close only when assertions are enabled; after closing,
        // both update methods return early.
        assert (!closed);

        closed = true;
    }

    /**
     * Example: with basePath "/lib", "/lib/art/x.jpg" becomes "/art/x.jpg", and the leading
     * separator is then dropped to give "art/x.jpg". A path outside the base gives "" after
     * logging an error.
     */
    public String relativePath(File f) {
        assert (f != null);
        String path = f.getAbsolutePath();
        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
            if (path.startsWith(File.separator))
                path = path.substring(1);
            return path;
        }
        log.error("Expected path to start with " + basePath + " but got " + path);
        assert (false);
        return "";
    }

    /**
     * Copy-then-swap keeps the published set unchanged while it is being extended. Null or already
     * cached entries leave the cache untouched, but the entry is still returned.
     */
    public synchronized FileEntry _fileAdded(File f) { // single file
        FileEntry e = toFileEntry(f);

        if (e != null && !containsFile(e)) {
            FileSetArray workingCopy = new FileSetArray(currentState);
            workingCopy.add(e);
            currentState = workingCopy;
        }
        return e;
    }

    /**
     * Only marks a refresh as pending and does not scan; checkFileCache or updateFileCache acts on
     * the zeroed timestamp.
     */
    public void needFileCacheUpdate(String why) {
        if (this.why.isEmpty())
            this.why = why;
        this.needFileCacheUpdate = 0;
    }

    public synchronized void updateFileCache(IProgressTask task, String why) {
        if (closed)
            return;

        if (updateFileCacheInProgress.get()) {
            // please wait for pending operation
            task.setSubTask("Waiting for file cache update");
            // Polls every 500 ms until the flag clears, the task is canceled or the cache is
            // closed. After a cancel it still goes on, and the compareAndSet in _updateFileCache
            // then skips the scan if one is still running.
            while (!task.wasCanceled() && updateFileCacheInProgress.get() && !closed) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt abandons the refresh completely.
                    return;
                }
            }
        }
        task.setTask("Accounting books...", "checking files");

        // Zeroing the timestamp here makes the scan below treat this call as a pending request.
        needFileCacheUpdate(why);
        task.setSubTask("Updating file location cache");
        _updateFileCache(task);
    }

    /**
     * Resolution order: an existing FileEntry as is, then a cached entry, then a parent taken from
     * the cache or from the root list. If neither has the parent and the path lies under a root,
     * the parent is built by recursing through toDirectoryEntry. The new entry is not added to the
     * cache; _fileAdded does that.
     */
    public FileEntry toFileEntry(File f) {
        if (f instanceof FileEntry)
            return (FileEntry) f;

        FileEntry e;
        e = currentState.findByFile(f);
        if (e != null)
            return e;

        String path = f.getAbsolutePath();
        File parentFile = f.getParentFile().getAbsoluteFile();

        FileEntry parent = currentState.findByFile(parentFile);
        if (parent == null) {
            for (FileEntry r : rootDirectories) {
                if (r.equals(parentFile)) {
                    parent = r;
                    break;
                }
            }
        }
        // Example: with root /lib/audio and nothing cached, /lib/audio/a/b.m4b resolves its parent
        // /lib/audio/a through toDirectoryEntry. That in turn calls toFileEntry(/lib/audio/a),
        // whose parent /lib/audio matches the root.
        if (parent == null) {
            FileEntry root = null;
            for (FileEntry r : rootDirectories) {
                if (path.startsWith(r.getAbsolutePath())) {
                    root = r;
                    break;
                }
            }
            if (root != null) {
                parent = toDirectoryEntry(parentFile, DirectoryType.subdirectory);
            } else {
                assert (root != null);
            }
        }

        // Kind and file type come from ExtensionMap applied to the file itself.
        Kind kind = ExtensionMap.instance.determineKind(f);
        FileType fileType = ExtensionMap.instance.determineFileType(f);

        if (parent != null) {
            e = new FileEntry(f, parent, kind, fileType);
            // Children are read one level deep only and built with the two-argument constructor,
            // which takes no kind or type.
            if (e.isDir()) {
                // read children of this directory
                File[] files = e.listFiles();
                // listFiles yields null when the directory cannot be read, which leaves the entry
                // childless.
                if (files != null) {
                    for (File child : files) {
                        FileEntry childEntry = new FileEntry(child, e);
                        e.addChild(childEntry);
                    }
                }
            }
            return e;
        }

        log.error("TODO: Determine fileEntry from " + f, new Exception("err"));
        assert (false);
        return null;
    }

    FileType getRootType(FileEntry e) {
        if (e.isRoot()) {
        }
        log.error("Unable to determine root type for " + e);
        assert (false);
        return null;
    }

    /**
     * Reads each root through DirectoryEntries, honoring the library record's directory setting,
     * and collects every entry into a fresh set. As a side effect it replaces rootDirectories with
     * the scanned root entries.
     */
    private FileSetArray _scanMediaFiles(IProgressTask task) {
        FileSetArray workingCopy = new FileSetArray();
        Collection<File> roots = fileDestination.determineRoots();
        List<FileEntry> entries = new ArrayList<>();
        for (File root : roots) {
            boolean enableSubDir = bookLibrary.libraryRecord().getEnableDirectories();
            task.setSubTask(Translate.instance.getTranslation("READING_DIRECTORY") + " : " + root.getAbsolutePath());
            DirectoryEntries dir = new DirectoryEntries(root, enableSubDir, null, task);
            workingCopy.addAll(dir.getAll());
            assert (dir.root != null);
            // Each root must appear once; two identical roots would otherwise be listed twice.
            assert (!entries.contains(dir.root));
            entries.add(dir.root);
        }
        rootDirectories = entries;

        return workingCopy;
    }

    /**
     * Merges the entries of several directory readers into one new set.
     */
    private FileSetArray _account(ArrayList<DirectoryEntries> dirs) {
        FileSetArray workingCopy = new FileSetArray();
        for (DirectoryEntries d : dirs) {
            for (FileEntry e : d.getAll()) {
                workingCopy.add(e);
            }
        }
        return workingCopy;
    }

    /**
     * compareAndSet lets a single caller scan; a concurrent caller returns at once without
     * waiting, and the finally block clears the flag even if the scan throws.
     */
    private synchronized void _updateFileCache(IProgressTask task) {
        if (closed)
            return;
        boolean ok = updateFileCacheInProgress.compareAndSet(false, true);
        if (ok) {
            try {
                EventTimer evt = new EventTimer();
                // The reason is taken and cleared so that requests made during the scan record a
                // fresh reason.
                String reason = this.why;
                this.why = "";
                // A non-zero value before scanning means a needFileCacheUpdate call during the
                // scan zeroes it again. The check below then keeps it at zero, so the refresh
                // stays pending.
                needFileCacheUpdate = System.currentTimeMillis();
                currentState = _scanMediaFiles(task);
                int totalFiles = currentState.size();
                // Set before accounting so that the five-minute age in checkFileCache is measured
                // from this point, unless a refresh was requested during the scan.
                if (needFileCacheUpdate != 0)
                    needFileCacheUpdate = System.currentTimeMillis();
                // Accounting runs against the freshly installed set, so the books see the scan's
                // results.
                bookLibrary.account(currentState.getAll());
                LibraryStatsManager.instance.updateStats(true);
                fileCacheUpdates++;

                // Logs only large or slow refreshes: for example 1500 files, or an evt.duration()
                // of 1200, get logged, while 200 files with a duration of 300 do not.
                if (totalFiles > 1000 || evt.duration() > 1000) {
                    log.info(evt.report(fileCacheUpdates + ". Refreshed file cache:" + totalFiles + " files. [" + reason + "]"));
                }
            } finally {
                updateFileCacheInProgress.set(false);
            }
        }
    }

    boolean enableSubdirectories() {
        return bookLibrary.enableSubdirectories();
    }

    /**
     * Returns "" when the entry may be added, otherwise a reason. An untyped entry is rejected
     * first; a directory also needs subdirectories enabled and a known directory type.
     */
    private String canAdd(FileEntry e) {
        FileType typ = e.typ;
        if (typ == null)
            return "null type";
        if (e.isDir()) {
            if (enableSubdirectories() == false) {
                return "subdirs not enabled for " + e;
            }
            DirectoryType dt = e.directoryType;
            if (dt == DirectoryType.unknown)
                return "unknown dir type " + e;

            return ""; // directory can be added
        }
        return ""; // file can be added
    }

    public boolean containsFile(File f) {
        return currentState._contains(f);
    }

    /**
     * Returns the number of files of the given type in the current file cache.
     *
     * @param dir The file type to count.
     * @return The number of cached files of that type.
     */
    public int getMediaFileCount(FileType dir) {
        return currentState.count(dir);
    }

    /**
     * Determines if the file of the given type for a book is in the file cache.
     *
     * @param typ The file type to check for.
     * @param b   The book to check.
     * @return true if the book's file of that type is present, false otherwise.
     */
    public boolean hasFile(FileType typ, Book b) {
        if (b == null)
            return false;
        b.getDirectoryType();
        // Checks the book's expected destination path, so a file for the book stored elsewhere is
        // not counted.
        File f = getFileDest(typ, b);
        return containsFile(f);
    }

    private boolean appActivated() {
        // Needs the main window to exist; the refresh decision depends on the watcher reporting
        // the app as active.
        assert (MainWindow.instance != null);
        return MainWindow.instance.activateWatcher.isActive();
    }

    /**
     * Does nothing while a scan runs. Example: with timestamp T, a check at T+299000 does not
     * refresh, while one at T+300001 refreshes only if the app is active; a zero timestamp always
     * refreshes.
     */
    private void checkFileCache(IProgressTask task) {
        if (closed) {
            assert (false);
            return;
        }

        if (updateFileCacheInProgress.get()) {
            return; // an update is already running
        }
        boolean update = false;

        if (needFileCacheUpdate == 0) {
            update = true;
        } else {
            long delta = System.currentTimeMillis() - needFileCacheUpdate;

            if (delta > 300000L) {
                // refresh if the app is active and it's been a while
                update = appActivated();
            }
        }
        if (update)
            _updateFileCache(task);
    }

    /**
     * True between a refresh request and the start of the next scan.
     */
    public boolean needFileCacheUpdate() {
        return (needFileCacheUpdate == 0);
    }

    /**
     * Builds a report with the directory and cached count for each media file type, plus each
     * root's description and number of direct children.
     */
    public JSONObject inspect() {
        JSONArray typs = new JSONArray();

        for (FileType d : FileTypeUtils.mediaFileTypes) {
            File dir = fileDestination.getDirectory(d);
            int count = currentState.count(d);
            JSONObject j = new JSONObject();
            j.put("dir", dir.getAbsolutePath());
            j.put("count", count);
            j.put("name", d.name());
            typs.put(j);
        }
        JSONArray roots = new JSONArray();
        for (FileEntry d : rootDirectories) {
            InspectEntries.inspect(d, true, 0);
            JSONObject j = new JSONObject();
            j.put("fileEntry", d.toString());
            j.put("count", d.getChildren().size());
            roots.put(j);
        }
        JSONObject info = new JSONObject();
        info.put("roots", roots);

        info.put("mediaFileTypes", typs);

        return info;
    }

    /**
     * Computes the destination from FileDestination without consulting the cache, so the file need
     * not exist.
     */
    public File getMediaFile(FileType mediaKind, Book b) {
        return fileDestination.getFileDest(mediaKind, b);
    }

    public File getMediaFile(FileType mediaKind, Book b, String newName) {
        return fileDestination.getFileDest(mediaKind, b, newName);
    }

    private File getFileDest(FileType mediaKind, Book b) {
        return fileDestination.getFileDest(mediaKind, b);
    }

    public HashSet<FileEntry> getEntriesHashSet() {

        return currentState.getAll();
    }

    public File getImageDir() {
        return fileDestination.getDirectory(FileType.ART);
    }

    public File getThumbDir() {
        return fileDestination.getThumbDir();
    }

    public File getThumbDest(Book b) {
        return fileDestination.getThumbDest(b);
    }

    /**
     * Uses a plain prefix test against the current roots; it is false for null and while
     * rootDirectories is still empty before the first scan.
     */
    public boolean isFileWithinLibrary(File f) {
        if (f != null) {
            String path = f.getAbsolutePath();
            for (FileEntry r : rootDirectories) {
                if (path.startsWith(r.getAbsolutePath()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Resolves through toFileEntry and then overwrites the entry's directory type only when dt is
     * given.
     */
    public FileEntry toDirectoryEntry(File dir, DirectoryType dt) {
        FileEntry e = toFileEntry(dir);
        if (dt != null) {
            e.setDirectoryType(dt);
        }
        assert (e.isDir());
        return e;

    }

    public synchronized void filesDeleted(File deleted) {

        filesDeleted(Collections.singletonList(deleted));
    }

    /**
     * Each deleted file missing from the set counts as one error, reported in a single warning.
     * The remaining set is then wrapped in a new FileSetArray.
     */
    public synchronized void filesDeleted(Collection<File> deleted) {
        HashSet<FileEntry> set = currentState.getAll();
        int errs = 0;
        for (File f : deleted) {
            boolean ok = set.remove(f);
            if (!ok)
                errs++;
        }
        if (errs > 0) {
            log.warn("unable to find deleted files:" + errs);
        }
        FileSetArray arr = new FileSetArray(set);
        currentState = arr;
    }

    /**
     * Matches a root's directory name against the enum constant's name, ignoring case; returns
     * null when no root matches.
     */
    public FileEntry getRoot(FileRootKind k) {
        for (FileEntry e : rootDirectories) {
            if (e.getName().equalsIgnoreCase(k.name()))
                return e;
        }
        return null;
    }

    /**
     * Returns a new set on each call holding the cached entries that carry a directory type.
     */
    public HashSet<FileEntry> getAllDirectories() {
        HashSet<FileEntry> set = new HashSet<>();
        for (FileEntry e : currentState.getAll()) {
            if (e.getDirectoryType() != null)
                set.add(e);
        }
        return set;
    }
}
