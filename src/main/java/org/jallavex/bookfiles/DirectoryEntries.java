/*
 * Builds an in-memory tree of FileEntry objects for one root directory and keeps a flat concurrent
 * set of every entry in it. The constructor does all the work in order: it walks the disk with
 * Files.walkFileTree, linking each directory and non-hidden file to its parent entry, marks the
 * root scanned, then assigns a DirectoryType to every directory and, in dev builds, validates each
 * entry. Later queries read that set or tree, and scanDirectories runs one such scan per root on a
 * thread pool.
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

@SuppressWarnings({"CallToStringConcatCanBeReplacedByOperator", "CallToStringConcatCanBeReplacedByOperator", "CallToStringConcatCanBeReplacedByOperator"})
public class DirectoryEntries {
    private static final Log log = LogFactory.getLog(DirectoryEntries.class);

    static {
        // Runs once when the class loads, setting the JDK property that caps cached temporary
        // direct buffers to 64 × 4096 = 262144 bytes.
        System.setProperty("jdk.nio.maxCachedBufferSize", "" + (64 * 4096));
    }

    final FileRoot root;
    // Holds the root, every directory and every non-hidden file found; duplicates are found
    // through FileEntry.equals, which compares normalized absolute paths.
    private final Set<FileEntry> all = ConcurrentHashMap.newKeySet();
    final IProgressTask task;
    final DirectoryType directoryTypeHint;
    final FileRootKind rootKind;

    private DirectoryEntries(File d, DirectoryType directoryTypeHint, IProgressTask task) {
        this(new FileRoot(d, FileRootKind.BOOKS), directoryTypeHint, task);
    }

    // Scans synchronously, so the object is complete once construction returns. A root that is not
    // a directory trips the assertion when enabled, is logged, and leaves the set empty. The walk
    // must come before account, which recurses through the child lists the walk fills.
    public DirectoryEntries(FileRoot d, DirectoryType directoryTypeHint, IProgressTask task) {
        super();
        this.root = d;
        this.task = task;
        this.directoryTypeHint = directoryTypeHint;
        assert ExtensionMap.instance != null;
        rootKind = d.getFileRootKind();

        task.setTask("Scanning " + d);
        assert (root.isDir());
        if (!root.isDir()) {
            log.error("invalid root directory:" + root);
            return;
        }

        all.add(root);

        EventTimer scanTime = new EventTimer();
        walkDirectory(root);
        root.scanned();

        task.setSubTask("accounting");
        account(root, task);

        if (Version.isDev) verify();
        scanTime.stop();

        if (scanTime.duration() > 5000L || all.size() > 5000) {
            log.info(scanTime.report("scan " + root.getName()));
        }
    }

    // Runs a full validate on every entry and joins the non-empty messages with newlines; outside
    // dev builds validate checks nothing, so the result is then empty.
    public String verify() {
        String errs = "";
        for (FileEntry fe : all) {
            String e = fe.validate(true);
            if (!e.isEmpty()) errs = errs + e + "\n";
        }
        errs = errs.trim();
        if (!errs.isEmpty()) {
            log.error("Errors in directory entries:\n" + errs);
        }

        return errs;
    }

    // With a hint, the root is always a subdirectory and every other directory gets the hint;
    // without one, BookLibrary decides, as it does for scan and scanDirectories.
    public DirectoryType determineDirectoryType(FileEntry e) {
        if (directoryTypeHint != null) {
            if (e.isRoot()) return DirectoryType.subdirectory;
            assert e.isDir();
            return directoryTypeHint;
        }
        return BookLibrary.determineDirectoryType(e);
    }

    public FileRoot getRoot() {
        return root;
    }

    public Set<FileEntry> getAll() {
        return all;
    }

    // Depth-first over directories only, replacing the default type each DirectoryEntry got at
    // construction with the one determineDirectoryType picks.
    private void account(FileEntry entry, IProgressTask task) {
        if (entry.isDir()) {
            task.setSubTask("Accounting " + entry);
            DirectoryType dt = determineDirectoryType(entry);
            entry.setDirectoryType(dt);
        } else {
            assert entry.getDirectoryType() == null;
        }

        for (FileEntry e : entry.getChildren()) {
            if (e.isDir()) {
                account(e, task);
            }
        }
    }

    // dirMap maps each visited directory path to its entry; preVisitDirectory runs before any
    // child of a directory is seen, so parent lookups succeed. Files whose names start with a dot
    // get no entry, and such directories are skipped with all below them.
    private void walkDirectory(FileEntry root) {
        task.setSubTask("Scanning " + root);
        all.add(root);

        try {
            Path startPath = root.toPath();

            Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {
                ConcurrentHashMap<Path, FileEntry> dirMap = new ConcurrentHashMap<>();
                private int count = 0;

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    String name = path.getFileName().toString();
                    if (name.startsWith(".")) return FileVisitResult.CONTINUE;

                    // Default walkFileTree options don't follow symbolic links, so a link to a
                    // directory arrives here and is classified by its name as a file.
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

                    // Update task every 100 files.
                    if (++count % 100 == 0) {
                        // The counter is bumped after the hidden and duplicate checks, so 250
                        // added files give updates at the 100th and 200th.
                        task.setSubTask(count + " " + e);
                    }
                    all.add(e);
                    parentEntry.addChild(e);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException exc) throws IOException {
                    // A root that can't be read ends the walk below, as before; what lies under it is skipped.
                    if (path.equals(startPath)) throw exc;
                    // Any other unreadable path gets no entry, and CONTINUE lets the walk go on
                    // with its siblings.
                    log.warn("Unable to read: " + path + " " + exc);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (dirMap.containsKey(dir)) {
                        log.warn("Duplicate file entry: " + dir);
                        assert (false);
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    // The start path maps to the existing root entry rather than a new
                    // DirectoryEntry; since this precedes the dot test, a root named with a
                    // leading dot is still scanned.
                    if (dir.equals(startPath)) {
                        dirMap.put(dir, root);
                        return FileVisitResult.CONTINUE;
                    }

                    if (dir.getFileName().toString().startsWith(".")) return FileVisitResult.SKIP_SUBTREE;

                    FileEntry parentEntry = dirMap.get(dir.getParent());
                    DirectoryEntry e = new DirectoryEntry(dir.toFile(), parentEntry);
                    dirMap.put(dir, e);

                    all.add(e);
                    parentEntry.addChild(e);

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Reached when the walk ends with an IOException, such as an unreadable root rethrown
            // above; entries added before it stay in the set.
            boolean exists = root.exists();
            log.info("Unable to get files from directory: " + root.getAbsolutePath() + " exists=" + exists);
        }
    }

    public void inspect() {
        System.out.println("Inspecting: " + root.getAbsolutePath());
        InspectEntries.inspect(root, true, 0);
    }

    // Counts matching entries in the subtree, recursing into directories, which count themselves
    // when k is Kind.dir. The public overload starts at the root's children: a root holding folder
    // A with two mp3 files gives 2 for audio and 1 for dir.
    int getCount(Kind k, Collection<FileEntry> list) {
        int c = 0;
        for (FileEntry e : list) {
            if (e.getKind() == k) c++;

            if (e.isDir()) c += getCount(k, e.getChildren());
        }
        return c;
    }

    public int getCount(Kind k) {
        return getCount(k, getRoot().getChildren());
    }

    // Only the name is lowercased, so s must be lowercase, as in ".mp3". Directories are in the
    // set too, so a folder named "x.mp3" matches.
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

    // Collects the distinct extensions of Kind.other entries and returns the set's printed form,
    // such as "[.pdf, .epub]" in no fixed order.
    public String unknownTypes() {
        HashSet<String> ext = new HashSet<>();
        for (FileEntry e : all) {
            if (e.getKind() == Kind.other) {
                ext.add(e.getExtensionWithDot());
            }
        }

        String out = ext.toString(); // will include dots
        return out;
    }

    public static Set<FileEntry> scan(File dir, IProgressTask progress) {
        DirectoryEntries d = new DirectoryEntries(dir, null, progress);
        return d.getAll();
    }

    // Scans every root concurrently on a pool of twice the processor count, each with a silent
    // progress task, and waits up to five minutes. Roots still scanning then are missing from the
    // returned map, though their tasks may add them afterward; on interrupt, running tasks are
    // interrupted and the caller's interrupt flag is restored.
    public static Map<FileRoot, DirectoryEntries> scanDirectories(Collection<FileRoot> roots) {
        Map<FileRoot, DirectoryEntries> results = new ConcurrentHashMap<>();

        // Create a thread pool with a fixed number of threads
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

        try {
            // Submit tasks to scan each directory
            for (FileRoot root : roots) {
                executor.execute(() -> {
                    DirectoryEntries d = new DirectoryEntries(root, null, new NullProgressTask());
                    results.put(root, d);
                });
            }

            // Shut down the executor and wait for all tasks to finish
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.MINUTES);

        } catch (InterruptedException e) {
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
                ", task=" + task +
                ", directoryTypeHint=" + directoryTypeHint +
                ", rootKind=" + rootKind +
                '}';
    }

}
