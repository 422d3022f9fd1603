/*
 * Keeps an in-memory snapshot of the library's files and directories under a set of root
 * directories, and keeps it in step with the disk. A full rescan, started by updateFileCache or by
 * a background thread from needFileCacheUpdate, rebuilds both the snapshot and the root list, then
 * passes every entry to the book library for accounting. Single-file changes (fileAdded,
 * filesDeleted) copy the current set, edit the copy and swap in a new FileSetArray under this
 * object's lock, while readers use the volatile reference without locking. Nested
 * deferFileCacheUpdates calls hold back background rescans, and an atomic flag lets only one scan
 * run at a time.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.filenaming.IFileNameStrategy;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.FileDestination;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.DeleteEmptyDirectories;
import org.jallavex.util.EventTimer;

/**
 * Book audio and other files for the library.
 */
public class BookFiles {
    final BookLibrary bookLibrary;
    private final FileDestination fileDestination;
    protected volatile boolean closed = false; // true after close is called.
    /**
     * Nesting depth of deferFileCacheUpdates(true) calls; while above zero,
     * needFileCacheUpdate(String) only records its reason and starts no thread.
     */
    AtomicInteger deferFileCacheUpdate = new AtomicInteger();
    /**
     * Zero from the moment a background rescan is launched until a scan finishes, when it becomes
     * the finish time in milliseconds; needFileCacheUpdate(String) starts a thread only when it is
     * non-zero, so the initial zero blocks background rescans until the first scan completes.
     */
    private volatile long needFileCacheUpdate = 0;
    private final static Log log = LogFactory.getLog(BookFiles.class);
    /**
     * First reason recorded since the last state swap; setCurrentState clears it, and it is reused
     * when deferral ends.
     */
    private volatile String why = "";
    /**
     * Replaced with a new list by each media scan rather than edited in place, so a loop that has
     * already read the old reference keeps iterating that list.
     */
    Collection<FileRoot> rootDirectories = new ArrayList<FileRoot>();
    /**
     * Immutable-by-convention snapshot: every edit builds a new FileSetArray and swaps it in
     * through setCurrentState.
     */
    private volatile FileSetArray currentState = new FileSetArray();
    private final AtomicBoolean updateFileCacheInProgress = new AtomicBoolean(false);
    /**
     * Only incremented inside the compareAndSet-guarded scan, so it is never written by two
     * threads at once; it numbers the refresh log lines.
     */
    private int fileCacheUpdates = 0;
    /**
     * Absolute form of the base directory, used as the prefix stripped by relativePath.
     */
    final String basePath; // base library directory.

    public void clear() {
        setCurrentState(new FileSetArray());
    }

    public String getInfo() {
        String info = "";
        info += currentState.size() + " files";
        return info;
    }

    public BookFiles(BookLibrary library, File base) {
        bookLibrary = library;
        fileDestination = new FileDestination(base);
        basePath = base.getAbsolutePath();
    }

    public void close() {
        assert closed == false;
        closed = true;
    }

    /**
     * Strips the base prefix and one leading separator, e.g. base /lib and file /lib/books/a.m4b
     * give "books/a.m4b". A file outside the base is logged and yields "", or fails the assertion
     * when assertions are on.
     */
    public String relativePath(File f) {
        assert f != null;
        String path = f.getAbsolutePath();
        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
            if (path.startsWith(File.separator)) {
                path = path.substring(1);
            }
            return path;
        }
        log.error("Expected path to start with " + basePath + " but got " + path);
        assert (false);
        return "";
    }

    /**
     * Adds file to all and, recursively, any missing ancestors, linking each entry into its
     * parent's child list only when not already there. For a directory, children not yet in the
     * set are added as well, so the set and the parent/child links stay consistent.
     */
    private void _fileAdded(Collection<FileEntry> all, FileEntry file) {
        all.add(file);
        FileEntry pe = file.getParentEntry();

        if (pe != null) {
            boolean addedParent = false;
            boolean addedChild = false;

            // Ancestors go in before the child is linked, so the parent chain is complete whatever
            // order entries arrive in.
            if (!all.contains(pe)) {
                _fileAdded(all, pe);
                addedParent = true;
            }


            if (!pe.getChildren().containsFile(file)) {
                addedChild = true;
                pe.addChild(file);
            }
        }
        if (file.isDir()) {
            for (FileEntry c : file.getChildren()) {
                if (!all.contains(c))
                    _fileAdded(all, c);
            }
        }

        if (Version.isDev) {
            String err = file.validate(true);
            if (!err.isEmpty()) {
                log.warn("_fileAdded " + file + " error=" + err);
            }
        }
    }

    /**
     * Throws when f lies under no root. The entry is built outside the lock, but the copy, edit
     * and swap of the set happen under it so concurrent adds or deletes cannot lose each other's
     * changes.
     */
    public FileEntry fileAdded(File f) {
        FileRoot root = findFileRoot(f);
        if (root == null) {
            throw new RuntimeException("Unexpected error fileAdded: not in any root:" + f.getAbsolutePath());
        }
        FileEntry e = _toFileEntry(f);
        synchronized (this) {
            Set<FileEntry> set = currentState.getAll();

            _fileAdded(set, e);
            setCurrentState(new FileSetArray(set));

        }
        // Checked against the freshly swapped state; a miss is only logged, and the new entry is
        // still returned.
        if (!currentState._contains(f)) {
            log.warn("Expected currentState to have " + f.getAbsolutePath() + " exists=" + f.exists());
        }
        assert (e.getAbsolutePath().equals(f.getAbsolutePath()));
        return e;
    }

    /**
     * The thread is named and run with the argument, not the stored field. Once the flag is
     * cleared here, further calls start no thread until a scan finishes and sets it again.
     */
    public void needFileCacheUpdate(String why) {
        if (this.why.isEmpty()) this.why = why;
        if (deferFileCacheUpdate.get() > 0) return; // deferring update
        synchronized (this) {
            if (needFileCacheUpdate == 0) return;

            needFileCacheUpdate = 0;
        }
        new Thread("FileCacheUpdate:" + why) {
            public void run() {
                updateFileCache(new NullProgressTask(), why);
            }
        }.start();
    }

    /**
     * If a scan is already running, this polls every 500 ms until it ends, the task is canceled or
     * the object closes. An interrupt returns at once without scanning. _updateFileCache may still
     * skip if another caller takes the flag first.
     */
    public void updateFileCache(IProgressTask task, String why) {
        if (closed) return;
        if (updateFileCacheInProgress.get()) {
            task.setSubTask("Waiting for file cache update");
            while (!task.wasCanceled() && updateFileCacheInProgress.get() && !closed) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        task.setTask("Accounting books...", "checking files");
        task.setSubTask("Updating file location cache");
        _updateFileCache(task, why);
    }

    public FileEntry findByFile(File f) {
        return currentState.findByFile(f);
    }

    /**
     * Resolves the parent from the current state, then from the roots. If neither matches, the
     * file must lie under some root, otherwise this throws. The missing parent is then built
     * through toDirectoryEntry, which recurses upward until it reaches a known entry or a root.
     * The new entry is not added to currentState; callers such as fileAdded do that.
     */
    private FileEntry _toFileEntry(File f) {
        String path = f.getAbsolutePath();
        File parentFile = f.getParentFile().getAbsoluteFile();
        FileEntry parent = currentState.findByFile(parentFile);

        if (parent == null) {
            for (FileRoot r : getRootDirectories()) {
                if (r.equals(parentFile)) {
                    parent = r;
                    break;
                }
            }
        }

        FileRoot root = null;
        if (parent == null) {
            for (FileRoot r : rootDirectories) {
                if (path.startsWith(r.getAbsolutePath())) {
                    root = r;
                    break;
                }
            }
            if (root == null) {
                log.error("Unexpected file added called outside of all root directories: " + f.getAbsolutePath());
                assert (root != null);
                throw new RuntimeException();
            }
            parent = toDirectoryEntry(parentFile, DirectoryType.subdirectory);
        } else if (parent instanceof FileRoot) {
            root = (FileRoot) parent;
        } else
            root = parent.getRoot();
        Kind kind = ExtensionMap.instance.determineKind(f);

        FileType fileType = FileTypeUtils.getFileType(root, f);

        if (parent != null) {
            FileEntry e = new FileEntry(f, parent, kind, fileType);


            // Children of a new directory entry are created with the two-argument constructor and
            // linked only to it, not to the shared state.
            if (e.isDir()) {
                File[] files = e.listFiles();
                if (files != null) {
                    for (File child : files
                            ) {
                        FileEntry childEntry = new FileEntry(child, e);
                        e.addChild(childEntry); // WARNING: these files are no longer part of any instance.
                    }
                }
            }
            return e;
        }

        log.error("TODO: Determine fileEntry from " + f, new Exception("err"));
        assert (false);
        return null;
    }

    /**
     * Existing FileEntry objects and entries already in the state are returned as they are; only
     * unknown files get a new detached entry.
     */
    public FileEntry toFileEntry(File f) {
        if (f instanceof FileEntry) {
            return (FileEntry) f;
        }
        FileEntry e = currentState.findByFile(f);
        if (e != null) return e;
        return _toFileEntry(f);
    }

    public Collection<FileRoot> getRootDirectories() {
        // Duplicates here would be roots that are equal by FileRoot's equals and hashCode.
        if (Version.isDev) {
            // assert there are no duplicates.
            HashSet<FileRoot> roots = new HashSet<FileRoot>();
            roots.addAll(rootDirectories);
            assert (roots.size() == rootDirectories.size());
        }
        return rootDirectories;
    }

    /**
     * Scans every root that FileDestination reports and gathers all their entries into a fresh
     * set. As a side effect it replaces rootDirectories with the roots returned by the scan, in
     * the map's iteration order.
     */
    private FileSetArray _scanMediaFilesFaster(IProgressTask task) {
        task.setTask("Scanning media files");
        ArrayList<FileRoot> roots = new ArrayList<FileRoot>();

        Map<FileRoot, DirectoryEntries> dirs = DirectoryEntries.scanDirectories(fileDestination.getRoots());
        FileSetArray workingCopy = new FileSetArray();
        for (Map.Entry<FileRoot, DirectoryEntries> e
                : dirs.entrySet()) {
            DirectoryEntries de = e.getValue();
            roots.add(de.root);
            workingCopy.addAll(de.getAll());
        }

        rootDirectories = roots;
        return workingCopy;
    }

    private FileSetArray _scanMediaFiles(IProgressTask task) {
        return _scanMediaFilesFaster(task);
    }

    private FileSetArray _account(ArrayList<DirectoryEntries> dirs) {
        FileSetArray workingCopy = new FileSetArray();

        for (DirectoryEntries d : dirs
                ) {
            for (FileEntry e : d.getAll()) {
                workingCopy.add(e);
            }
        }

        return workingCopy;
    }

    /**
     * compareAndSet lets only one caller scan; a losing caller returns without waiting. The flag
     * is cleared in finally, so a failed scan does not block later ones.
     */
    private void _updateFileCache(IProgressTask task, String why) {
        if (closed) return;
        boolean ok = updateFileCacheInProgress.compareAndSet(false, true);
        if (ok) {
            try {
                EventTimer evt = new EventTimer();
                FileSetArray newState = _scanMediaFiles(task);

                fileCacheUpdates++;

                // The new snapshot is installed before accounting, so bookLibrary.account and
                // anything it triggers see the rescanned files.
                setCurrentState(newState);

                int totalFiles = currentState.size();
                needFileCacheUpdate = System.currentTimeMillis();

                bookLibrary.account(currentState.getAll());
                LibraryStatusManager.instance.updateStats(true);

                // Only large or slow refreshes are logged, e.g. 1500 files, or an EventTimer
                // duration above 1000.
                if (totalFiles > 1000 || evt.duration() > 1000) {
                    log.info(evt.report(fileCacheUpdates + ". Refreshed file cache:" + totalFiles + " files. [" + why + "]"));
                }

            } finally {
                updateFileCacheInProgress.set(false);
            }
        }
    }

    boolean enableSubdirectories() {
        return bookLibrary.enableSubdirectories();
    }

    private String canAdd(FileEntry e) {
        FileType typ = e.typ;
        if (typ == null) {
            return "null type";
        }
        if (e.isDir()) {
            if (!enableSubdirectories())
                return "subdirs not enabled for " + e;
            DirectoryType dt = e.getDirectoryType();
            if (dt == DirectoryType.unknown) {
                return "unknown dir type " + e;
            }
        }
        return "";
    }

    public boolean containsFile(File f) {
        return currentState._contains(f);
    }

    public int getMediaFileCount(FileType dir) {
        return currentState.count(dir);
    }

    /**
     * The answer always comes from the library; outside production the snapshot is only compared
     * against it so that disagreements get logged.
     */
    public boolean hasFile(FileType typ, Book b) {
        if (b == null) return false;
        boolean libraryHasFile = bookLibrary.hasFile(b, typ);
        File f = getMediaFile(typ, b, false);
        boolean fileInState = containsFile(f);

        if (libraryHasFile != fileInState && !Version.isProd) {
            // debug log.
            log.error("hasFile mismatch for " + b + " " + typ + " " + libraryHasFile + " " + fileInState + " f=" + f);

            f = getMediaFile(typ, b, false);
            fileInState = containsFile(f);

        }
        return libraryHasFile;
    }

    private boolean appActivated() {
        assert (MainWindow.instance != null);
        return MainWindow.instance.activateWatcher.isActive();
    }

    /**
     * True while the scan-time marker is zero: before the first scan completes, or after a
     * background rescan was launched and before it finishes.
     */
    public boolean needFileCacheUpdate() {
        return needFileCacheUpdate == 0;
    }

    /**
     * Builds one JSON object per root with its text form, direct child count and last scan time,
     * leaving the time empty when it is 0.
     */
    public JSONObject inspect() {
        JSONArray roots = new JSONArray();

        for (FileRoot d : rootDirectories
                ) {
            InspectEntries.inspect(d, true, 0);

            JSONObject j = new JSONObject();
            j.put("fileEntry", d.toString());
            j.put("count", d.getChildren().size());
            String last = "";
            if (d.getLastScan() != 0) {
                last = new Date(d.getLastScan()).toString();
            }
            j.put("Last Scanned", last);
            roots.put(j);
        }

        JSONObject info = new JSONObject();
        info.put("file_roots", roots);
        return info;
    }

    /**
     * Delegates to FileDestination; mkdirs is passed through to it.
     */
    public File getMediaFile(FileType mediaKind, Book b, boolean mkdirs) {
        return fileDestination.getFileDest(mediaKind, b, mkdirs);
    }

    public File renameMediaFile(FileType mediaKind, Book b, String newName) {
        return fileDestination.getFileDest(mediaKind, b, newName);
    }


    private File getFileDest(FileType mediaKind, Book b) {
        return fileDestination.getFileDest(mediaKind, b, true);
    }

    public HashSet<FileEntry> getEntriesHashSet() {
        return currentState.getAll();
    }

    /**
     * Plain prefix test against each root path; null gives false.
     */
    public boolean isFileWithinLibrary(File f) {
        if (f != null) {
            String path = f.getAbsolutePath();
            for (FileRoot r : rootDirectories) {
                if (path.startsWith(r.getAbsolutePath())) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * A null dt keeps the entry's current directory type. A non-directory is logged but still
     * returned.
     */
    public FileEntry toDirectoryEntry(File dir, DirectoryType dt) {
        FileEntry e = toFileEntry(dir);
        if (dt != null) {
            e.setDirectoryType(dt);
        }

        if (e.isDir() == false) {
            log.error("Expected directory: " + dir.getAbsolutePath() + " exists " + dir.exists() + " and isDirectory " + dir.isDirectory());
        }
        return e;

    }

    public synchronized void fileDeleted(FileEntry deleted) {
        filesDeleted(Collections.singletonList(deleted));
    }

    /**
     * Descends into directories first so that every nested entry is removed from set along with
     * the directories in toDelete.
     */
    private synchronized void _deleteFiles(Set<FileEntry> set, Collection<FileEntry> toDelete)
    {
        for (FileEntry e : toDelete) {
            if (e.isDir())
                _deleteFiles(set, e.getChildren());
        }

        set.removeAll(toDelete);
    }

    /**
     * In dev builds, logs the difference between the old and new states and warns when roots
     * appear to change. It then clears the pending reason and publishes the new snapshot through
     * the volatile field.
     */
    private synchronized void setCurrentState(FileSetArray newState) {
        if (Version.isDev) {
            String difs = FileSetArray.compare(currentState, newState);

            if (newState.equals(currentState)) {
                if (difs.length() > 500) difs = difs.substring(0, 500);
                log.info("No changes in setCurrentState:" + why + " " + difs);
            } else {
                log.info(currentState + " -> " + newState + " " + difs);
            }
            int r1 = newState.rootCount();
            int r2 = currentState.rootCount();

            if (currentState.size() > 0 && difs.contains("root") || r1 != r2) {
                log.warn(currentState + " -> " + r1 + " -> " + r2 + " diff=" + difs);
            }
        }

        why = "";
        currentState = newState;
    }

    /**
     * Each file is resolved to an entry, built fresh if unknown, and the entries plus all their
     * descendants are removed from a copy that replaces the state. An empty collection leaves the
     * state unchanged when assertions are off.
     */
    public synchronized void filesDeleted(Collection<FileEntry> files) {
        assert (files.isEmpty() == false);
        HashSet<FileEntry> toDelete = new HashSet<FileEntry>();

        for (File f : files) {
            toDelete.add(toFileEntry(f));
        }

        if (toDelete.size() > 0) {

            Set<FileEntry> copy = currentState.getAll();
            _deleteFiles(copy, toDelete);

            setCurrentState(new FileSetArray(copy));
        }
    }


    /**
     * Matches a root's directory name against the enum constant name, ignoring case; null when no
     * root has that name.
     */
    public FileRoot getRoot(FileRootKind k) {
        for (FileRoot e : rootDirectories
                ) {
            if (e.getName().equalsIgnoreCase(k.name())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the first root that is f or one of its ancestor folders, so the order of rootDirectories decides
     * which one matches when roots are nested.
     */
    public FileRoot findFileRoot(File f) {
        // The separator check keeps sibling names apart: with root /a/books, both /a/books and
        // /a/books/x match but /a/books2 does not.
        String abs = f.getAbsolutePath();
        for (FileRoot e : rootDirectories
                ) {
            String rp = e.getAbsolutePath();
            if (abs.equals(rp) || abs.startsWith(rp.endsWith(File.separator) ? rp : rp + File.separator)) {
                return e;
            }
        }
        return null;
    }

    private FileRoot isRoot(File f) {
        for (FileRoot e : rootDirectories
                ) {
            if (e.getAbsolutePath().equals(f.getAbsolutePath())) {
                return e;
            }
        }
        return null;
    }


    /**
     * Walks up the parent chain until it reaches an exact root path, then reverses the list so it
     * runs from the root down to f. For example, root /lib/books and f /lib/books/Auth/t.m4b give
     * [root, /lib/books/Auth, /lib/books/Auth/t.m4b].
     */
    public List<File> findFilePaths(File f) {
        FileRoot r=null;
        File file=f;
        ArrayList<File> list = new ArrayList<File>();

        while (file != null) {
            r = isRoot(file);

            if (r!=null) {
                // we found a root fileEntry!
                list.add(r);
                break;
            } else {

                list.add(file);
                file = file.getParentFile();
            }

        }

        // With no root on the chain, the walk ends at the filesystem top, so the list then starts
        // with a plain directory instead of a FileRoot.
        if (r==null)
        {
            log.error("Expected root in find file paths: "+f.getAbsolutePath());
            assert (false);
        }
        Collections.reverse(list);

        assert (list.get(0) instanceof FileRoot); // root is the top element

        File last = list.get(list.size() - 1);
        assert (last.getAbsolutePath().equals(f.getAbsolutePath())); // ended with original file
        return list;
    }


    /**
     * Entries count as directories here when they carry any directory type, whatever isDir
     * reports.
     */
    public HashSet<FileEntry> getAllDirectories() {
        HashSet<FileEntry> set = new HashSet<FileEntry>();
        for (FileEntry e : currentState.getAll()) {
            if (e.getDirectoryType() != null) {
                set.add(e);
            }
        }
        return set;
    }

    public Set<FileRoot> getLegacyRoots() {
        HashSet<FileRoot> out = new HashSet<FileRoot>();

        for (FileRoot r : rootDirectories
                ) {
            if (r.isLegacy) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Calls must be balanced: each true increments the depth and each false decrements it.
     * Reaching zero replays the stored reason through needFileCacheUpdate, which may start a
     * background rescan.
     */
    public void deferFileCacheUpdates(boolean b) {
        if (b) deferFileCacheUpdate.incrementAndGet();
        else {
            int v = deferFileCacheUpdate.decrementAndGet();
            if (v == 0) {
                needFileCacheUpdate(why);
            }
        }

    }

    public void deleteEmptyDirectories() {
        for (FileEntry e : getRootDirectories()
                ) {
            // look for empty directories and cleanup
            DeleteEmptyDirectories.deleteEmptyDirectories(e);
        }
    }

    public SortedFileEntryList findByName(String name) {
        return currentState.findByName(name);
    }

    public FileEntry getDirectory(Book b) {
        return bookLibrary.getDirectory(b);
    }

    /**
     * Refuses books that already have a directory type, and podcasts. It then tries the strategy's
     * names for indexes 0 to 9 under the BOOKS root and creates the first one that does not exist
     * yet. The returned entry is detached from the state. If all ten already exist, this throws.
     */
    public FileEntry getSplitDirectory(Book b) throws Exception {
        DirectoryType dt = b.getDirectoryType();
        if (dt != null) {
            throw new Exception("Already a directory");
        }

        if (b.isPodcast()) {
            throw new Exception("podcast splitting not supported");
        }
        IFileNameStrategy i = bookLibrary.getFileNamingStrategy();

        for (int x = 0; x < 10; x++) {
            String s = i.getSplitDirectory(b, x);
            assert (s.endsWith("/"));
            File dir = new File(getRoot(FileRootKind.BOOKS), s);

            if (dir.exists() == false) {
                boolean ok = dir.mkdirs();
                if (!ok) {
                    log.error("unable to create directory: " + dir.getAbsolutePath());
                    throw new Exception("unable to create directory: " + dir.getAbsolutePath());
                }
                FileEntry fe = toFileEntry(dir);
                return fe;
            }


        }
        throw new Exception("Unable to create split destination for " + b);

    }

    /**
     * Takes the snapshot's entries under the lock and wraps them in a new FileSetArray for the
     * caller.
     */
    public FileSetArray copy() {

        FileSetArray array = null;
        synchronized (this) {
            array = new FileSetArray(currentState.getAll());
        }
        return array;

    }
}
