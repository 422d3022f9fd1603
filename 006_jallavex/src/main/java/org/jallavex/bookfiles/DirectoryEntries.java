/*
 * Scans one library root directory into an in-memory tree of FileEntry objects, then gives each
 * directory a DirectoryType. The constructor does all the work in a fixed order. It adds the root
 * to the shared set all and builds the tree, either by recursive File.listFiles calls or with a
 * Files.walkFileTree visitor. It then marks the root scanned, runs account to assign directory
 * types from the top down, and in dev builds validates each entry. The set all holds every entry,
 * root included, while parent/child links live in the entries themselves; the query methods read
 * one or the other.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.EventTimer;

public class DirectoryEntries {
    private static final Log log = LogFactory.getLog(DirectoryEntries.class);
    final FileRoot root;
    /**
     * Every entry found, root included; scans check contains before adding, to detect duplicates,
     * and getAll hands this live set to callers.
     */
    private final Set<FileEntry> all = ConcurrentHashMap.newKeySet();
    final Mode mode;
    final static Mode default_mode;

    final IProgressTask task;
    final DirectoryType directoryTypeHint;
    final FileRootKind rootKind;

    static {
        // 1024 * 256 = 262144 bytes; this JDK property caps the size of temporary direct buffers
        // that NIO caches per thread, so larger ones are freed after use rather than kept.
        long maxBuffer = 1024 * 256; // 256KB maximum
        System.setProperty("jdk.nio.maxCachedBufferSize", String.valueOf(maxBuffer));
        default_mode = Mode.walkfiles;
    }

    enum Mode {
        listfiles,
        walkfiles
    }

    /**
     * Wraps a plain directory as a BOOKS-kind FileRoot; used by testOne and scan.
     */
    private DirectoryEntries(File d, Mode m, DirectoryType directoryTypeHint, IProgressTask task) {
        this(new FileRoot(d, FileRootKind.BOOKS), m, directoryTypeHint, task);
    }

    public DirectoryEntries(FileRoot d, DirectoryType directoryTypeHint, IProgressTask task) {
        this(d, default_mode, directoryTypeHint, task);
    }

    public DirectoryEntries(FileRoot d, Mode m, DirectoryType directoryTypeHint, IProgressTask task) {
        this.root = d;
        this.mode = m;
        this.task = task;
        this.directoryTypeHint = directoryTypeHint;
        assert (ExtensionMap.instance != null); // makes sure extension map is loaded.

        this.rootKind = d.getFileRootKind();

        task.setTask("Scanning " + d);
        assert (root.isDir());
        // If the root is not a directory, the constructor only logs and returns: all stays empty,
        // nothing is scanned or accounted, and the root is never marked scanned.
        if (!root.isDir()) {
            log.error("invalid root directory:" + root);
            return;
        }
        all.add(root);
        EventTimer scanTime = new EventTimer();


        switch (m) {
            case listfiles -> scanDirectory(root);
            case walkfiles -> walkDirectory(root);
        }

        // Accounting starts only after the whole tree has been built, so each directory's children
        // are already linked when its type is decided.
        root.scanned();
        task.setSubTask("accounting");
        account(root, task);

        if (Version.isDev) {
            verify();
        }

        scanTime.stop();
        // Either condition alone triggers the report, e.g. a 1-second scan of 6000 entries is
        // still logged.
        if (scanTime.duration() > 5000 || all.size() > 5000) {
            // only report files that take more than 5 seconds to scan or have more than 5000 files.
            log.info(scanTime.report("scan " + root.getName()));
        }

    }

    /**
     * Joins validate(true) output for every entry, one line each, and trims it; returns "" when
     * all pass, which is always the case outside dev builds because FileEntry.validate only checks
     * there.
     */
    public String verify() {
        String errs = "";
        for (FileEntry fe : all) {
            String e = fe.validate(true);
            if (!e.isEmpty()) errs += e + "\n";
        }
        errs = errs.trim();
        if (!errs.isEmpty()) {
            log.error("Errors in directory entries:\n" + errs);
        }
        return errs;
    }


    /**
     * This will determine if a directory is an audiobook or other.
     */
    public DirectoryType determineDirectoryType(FileEntry e) {
        // With a hint, the root always gets subdirectory and every other directory gets the hint
        // unchanged, e.g. hint podcast gives root subdirectory and every subfolder podcast;
        // without one, BookLibrary decides per directory.
        if (directoryTypeHint != null) {
            if (e.isRoot()) return DirectoryType.subdirectory; // treat root as a subdirectory.
            assert (e.isDir());
            return directoryTypeHint;
        }
        // ask BookLibrary for directory type.
        return BookLibrary.determineDirectoryType(e);
    }

    public FileRoot getRoot() {
        return root;
    }

    public Set<FileEntry> getAll() {
        return all;
    }

    /**
     * Pre-order recursion over directories only: sets this entry's type, then descends into child
     * directories, replacing the default type the FileEntry constructor gave. Files are never
     * typed, and the assert checks they still have none.
     */
    private void account(FileEntry entry, IProgressTask task) {
        if (entry.isDir()) {
            task.setSubTask("Accounting " + entry);
            DirectoryType dt = determineDirectoryType(entry);
            entry.setDirectoryType(dt);
        } else
            assert (entry.getDirectoryType() == null);

        for (FileEntry e : entry.getChildren()) {
            if (e.isDir()) account(e, task);
        }
    }

    /**
     * Each child is skipped with a warning if already in all; otherwise it is added to all and to
     * its parent before recursion, so a directory is linked before its contents. A null listing
     * leaves the directory childless. count is per listing, so progress shows every 100th entry of
     * this directory, e.g. "200/350 name".
     */
    private void scanDirectory(FileEntry parent) {
        File[] files = parent.listFiles();
        if (files == null) return;
        int count = 0;

        for (File f : files) {
            Kind kind = ExtensionMap.instance.determineKind(f);
            FileType fileType = FileTypeUtils.getFileType(rootKind, f.getName());
            FileEntry e = new FileEntry(f, parent, kind, fileType);

            if (all.contains(e)) {
                log.warn("Duplicate file entry: " + e);
            } else {
                count += 1;
                if (count % 100 == 0) task.setSubTask(count + "/" + files.length + " " + e);
                all.add(e);
                parent.addChild(e);

                if (e.isDir())
                    scanDirectory(e);

            }
        }
    }

    /**
     * dirMap maps each visited directory path to its entry. walkFileTree calls preVisitDirectory
     * before visiting anything inside that directory, so both visitFile and preVisitDirectory find
     * their parent's entry already mapped. Here count spans the whole walk but counts only
     * visitFile calls.
     */
    private void walkDirectory(FileEntry root) {
        task.setSubTask("Scanning " + root);

        all.add(root);
        try {
            // Get the Path object of the directory
            Path startPath = root.toPath();

            Files.walkFileTree(startPath, new SimpleFileVisitor<>() {
                ConcurrentHashMap<Path, FileEntry> dirMap = new ConcurrentHashMap<>();
                private int count = 0;

                // Visit all files in the directory tree.
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    String name = path.getFileName().toString();
                    // Kind is taken from the name string rather than from a File object.
                    Kind kind = ExtensionMap.instance.determineKind(false, name);
                    FileType fileType = FileTypeUtils.getFileType(rootKind, name);

                    FileEntry parentEntry = dirMap.get(path.getParent());
                    assert (parentEntry != null);

                    FileEntry e = new FileEntry(path.toFile(), parentEntry, kind, fileType);
                    if (all.contains(e)) {
                        log.warn("Duplicate file entry: " + e);
                        assert (false);
                        return FileVisitResult.CONTINUE;
                    }

                    if (++count % 100 == 0) {
                        task.setSubTask(count + " " + e);
                    }

                    all.add(e);
                    parentEntry.addChild(e);
                    return FileVisitResult.CONTINUE;
                }

                // Called when a file or directory cannot be read; skip it and keep walking.
                @Override
                public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
                    // A root that can't be read ends the walk below, as before; what lies under it is skipped.
                    if (path.equals(startPath)) throw exc;
                    log.warn("Unable to read: " + path + " " + exc);
                    return FileVisitResult.CONTINUE;
                }

                // Called when we enter a directory.
                // Create a new directory entry.
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // A directory path seen twice has its subtree skipped, so its contents are not
                    // added again.
                    if (dirMap.containsKey(dir)) {
                        log.warn("Duplicate file entry: " + dir);
                        assert (false);
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    if (dir.equals(startPath)) { // the start directory maps to the existing root entry
                        dirMap.put(dir, root);
                        return FileVisitResult.CONTINUE;
                    }
                    FileEntry parentEntry = dirMap.get(dir.getParent());

                    // Directories always get Kind.dir and no FileType.
                    FileEntry e = new FileEntry(dir.toFile(), parentEntry, Kind.dir, null);
                    dirMap.put(dir, e);
                    all.add(e);
                    parentEntry.addChild(e);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Unreadable entries are skipped in visitFileFailed; other walk failures end the walk
            // here. Entries already added stay in the tree.
            boolean exists = root.exists();
            log.info("Unable to get files from directory: " + root.getAbsolutePath() + " exists=" + exists);
        }
    }

    public void inspect() {
        System.out.println("Inspecting: " + root.getAbsolutePath());
        InspectEntries.inspect(root, true, 0);
    }

    /**
     * Counts entries of kind k in list and recursively in every subdirectory. E.g. root children
     * are directory A and one audio file, and A holds two audio files: audio count 3, dir count 1.
     */
    int getCount(Kind k, Collection<FileEntry> list) {
        int c = 0;
        for (FileEntry e : list) {
            if (e.getKind() == k) c++;
            if (e.isDir()) c += getCount(k, e.getChildren());
        }
        return c;
    }

    public int getCount(Kind k) {
        // Starting from the root's children means the root itself is never counted, so
        // getCount(Kind.dir) counts subdirectories only.
        return getCount(k, getRoot().getChildren()); // children only.
    }

    /**
     * Names are lower-cased but s is not, so only a lower-case suffix with its dot, such as
     * ".mp3", can match. Results follow the set's iteration order.
     */
    public List<FileEntry> getByExtension(String s) {
        assert (s.startsWith("."));
        List<FileEntry> c = new ArrayList<>();
        for (FileEntry e : all) {
            if (e.getName().toLowerCase().endsWith(s)) {
                c.add(e);
            }
        }

        return c;
    }

    /**
     * Distinct extensions of Kind.other entries, shown via HashSet.toString such as "[.nfo, .txt]"
     * in no set order; a name with no dot contributes "".
     */
    public String unknownTypes() {
        HashSet<String> ext = new HashSet<>();
        for (FileEntry e : all) {
            if (e.getKind() == Kind.other) {
                ext.add(e.getExtensionWithDot());
            }
        }
        String out = ext.toString();
        return out;
    }

    /**
     * Scans with the given mode, no hint and a no-op progress task, logs timing and entry count,
     * runs verify, and returns the entry set.
     */
    public static Set<FileEntry> testOne(File f, Mode m) {
        EventTimer evt = new EventTimer();

        DirectoryEntries d = new DirectoryEntries(f, m, null, new NullProgressTask());
        log.info(evt.report("scanned " + d.all.size()));
        String errs = d.verify();
        if (!errs.isEmpty())
            log.error("Errors found: " + errs);

        return d.all;
    }

    /**
     * Runs testOne once per Mode on one fixed directory, throwing if it is absent, so the two scan
     * modes' timings can be compared.
     */
    public static void main(String[] args) throws Exception {

        File test = new File("M:\\Books\\Audible");
        if (!test.isDirectory()) throw new Exception("fnf " + test.getAbsolutePath());

        for (Mode m : Mode.values()) {
            testOne(test, m);
        }


    }

    /**
     * Walk-mode scan with no hint, so every directory type except the root's comes from
     * BookLibrary.
     */
    public static Set<FileEntry> scan(File dir, IProgressTask progress) {
        DirectoryEntries d = new DirectoryEntries(dir, Mode.walkfiles, null, progress);
        return d.getAll();
    }

    /**
     * One scan per root on a pool of twice the processor count, e.g. 8 cores give 16 threads, each
     * in default walk mode with no hint. Tasks insert concurrently, hence the concurrent map.
     * After shutdown it waits at most 5 minutes; roots whose scans have not finished by then are
     * missing from the returned map.
     */
    public static Map<FileRoot, DirectoryEntries> scanDirectories(Collection<FileRoot> roots) {
        Map<FileRoot, DirectoryEntries> results = new ConcurrentHashMap<>();
        ExecutorService executor = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors());

        try {
            for (FileRoot root : roots) {
                executor.execute(() -> {
                    DirectoryEntries d = new DirectoryEntries(root, null, new NullProgressTask());
                    results.put(root, d); // Thread-safe insertion
                });
            }
            // Shutdown executor and wait for all tasks to finish
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // On interruption, running scans are told to stop and the interrupt flag is restored
            // for the caller; the map is returned with whatever finished.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        return results;
    }


    @Override
    public String toString() {
        return "DirectoryEntries{" +
                "root=" + root +
                ", files=" + all.size() +
                ", mode=" + mode +
                ", task=" + task +
                ", directoryTypeHint=" + directoryTypeHint +
                ", rootKind=" + rootKind +
                '}';
    }
}
