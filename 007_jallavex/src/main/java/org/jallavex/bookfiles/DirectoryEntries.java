/*
 * Scans one root directory into a tree of FileEntry objects and a flat set of every entry below
 * the root. The constructor runs scanDirectory first, which lists children recursively (descending
 * only when subdirectories are enabled), and then account, which assigns each directory a
 * DirectoryType. Account must run after the scan because a directory's type depends on its
 * children. In dev builds, every entry is then validated and errors are logged together.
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
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;

public class DirectoryEntries {
    /**
     * Logger for logging messages.
     */
    private static final Log log = LogFactory.getLog(DirectoryEntries.class);

    /**
     * Entry for the scanned directory itself. It has no parent and is not part of all.
     */
    final FileEntry root;
    /**
     * Every entry found below root. Scanning uses it to skip duplicates.
     */
    private final HashSet<FileEntry> all = new HashSet<>();
    final boolean enableSubdirectories;
    final DirectoryType directoryTypeHint; // when set, used as the type of every scanned directory

    public DirectoryEntries(File d, boolean allowSubdirectories, DirectoryType directoryTypeHint, IProgressTask task) {
        // The root is created with kind dir and no parent or file type.
        root = new FileEntry(d, null, Kind.dir, null);
        task.setTask("Scanning " + d);

        enableSubdirectories = allowSubdirectories;
        this.directoryTypeHint = directoryTypeHint;
        scanDirectory(root, task);
        task.setSubTask("accounting");

        account(root, task);

        if (Version.isDev) {
            String errs = "";
            for (FileEntry fe : all) {
                String e = fe.validate();
                if (!e.isEmpty())
                    errs += e + "\n";
            }
            if (!errs.isEmpty())
                log.error("Errors in directory entries:\n" + errs);
        }
    }

    /**
     * Returns the hint when one is set. Otherwise the first child whose name starts with "." plus
     * a type name decides, so a child ".podcast" makes a podcast directory. Without such a marker,
     * any audio child gives audiobook, and anything else, including an empty directory, gives
     * subdirectory. For example, a folder holding "a.mp3" and "cover.jpg" is an audiobook
     * directory.
     */
    DirectoryType determineDirectoryType(FileEntry e) {
        DirectoryType typ = null;
        assert (e.isDir());
        if (e.isDebug()) {
            System.currentTimeMillis();
        }

        if (e.isDir()) {
            if (directoryTypeHint != null)
                return directoryTypeHint; // e.g. we know we are adding audiobook or podcast directory

            if (e.getChildren().size() > 0) {
                typ = DirectoryType.unknown;
                HashSet<Kind> kindSet = new HashSet<Kind>();
                for (FileEntry c : e.getChildren()) {
                    // The marker check runs per child before that child's kind is recorded, so a
                    // marker wins over any audio files.
                    for (DirectoryType d : DirectoryType.values()) {
                        if (c.getName().startsWith("." + d.name())) // a hidden file named after a directory type marks the directory
                            return d;

                    }
                    kindSet.add(c.kind);
                }
                if (kindSet.contains(Kind.audio))
                    typ = DirectoryType.audiobook;
                else
                    typ = DirectoryType.subdirectory;
            } else {
                typ = DirectoryType.subdirectory;
            }
        }

        if (typ == DirectoryType.unknown) {
        }

        return typ;
    }

    public FileEntry getRoot() {
        return root;
    }

    public static void main(String[] args) throws Exception {
        File test = new File("D:\\lib_new\\books");

        if (!test.isDirectory()) {
            throw new Exception("fnf " + test.getAbsolutePath());
        }
        DirectoryEntries d = new DirectoryEntries(test, true, null, new NullProgressTask());
        d.inspect();
    }

    public Set<FileEntry> getAll() {
        return all;
    }

    /**
     * Assigns directory types top-down, recursing only into children that are directories. Files
     * must not already carry a type.
     */
    private void account(FileEntry entry, IProgressTask task) {
        if (entry.isDir()) {
            task.setSubTask("Accounting " + entry);
            entry.directoryType = determineDirectoryType(entry);
        } else {
            assert (entry.directoryType == null);
        }

        for (FileEntry e : entry.getChildren()) {
            if (e.isDir()) {
                account(e, task);
            }
        }

    }

    /**
     * Lists parent's children, makes an entry for each, and adds it to all and to parent. It
     * recurses into directories only when subdirectories are enabled. A directory that cannot be
     * listed is logged and left without children.
     */
    private void scanDirectory(FileEntry parent, IProgressTask task) {
        assert (parent.isDir());
        assert (ExtensionMap.instance != null);

        task.setSubTask("Scanning " + parent);

        if (parent != null && parent.isDir()) {

            File[] files = parent.listFiles();
            if (files == null) {
                log.warn("Unable to get files from directory: " + parent.getAbsolutePath() + "  Check case? exists=" + parent.exists());
                return;
            }
            int count = 0;
            for (File f : files) {
                Kind kind = ExtensionMap.instance.determineKind(f);
                FileType dir = ExtensionMap.instance.determineFileType(f);
                FileEntry e = new FileEntry(f, parent, kind, dir);
                // An entry already in all is logged and skipped, so it is neither added again nor
                // descended into.
                if (all.contains(e)) {
                    log.warn("Duplicate file entry: " + e);
                    continue;
                }

                // Progress is reported on every 100th entry, for example 100/250 and 200/250.
                if ((++count) % 100 == 0) {
                    task.setSubTask(count + "/" + files.length + " " + e);
                }
                all.add(e);
                parent.addChild(e);

                if (e.getName().contains("An Immense World")) {
                    System.currentTimeMillis();
                }
                if (e.isDir() && enableSubdirectories) {
                    scanDirectory(e, task);
                }
            }
        } else {
            log.warn("Error with input to scanDirectory. " + parent);
            assert (false);
        }
    }

    /**
     * Walks through a directory tree starting from a given parent FileEntry.
     *
     * @param parent The parent FileEntry to start walking from.
     * @param task   The IProgressTask object to track the progress.
     */
    private void walkDirectory(FileEntry parent, IProgressTask task) {
        assert (parent.isDir());
        task.setSubTask("Scanning " + parent);

        if (parent != null && parent.isDir()) {
            try {
                Path startPath = parent.toPath();
                Files.walkFileTree(startPath, new SimpleFileVisitor<Path>() {
                    int count = 0;

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        Kind kind = ExtensionMap.instance.determineKind(file.toFile());
                        FileType dir = ExtensionMap.instance.determineFileType(file.toFile());
                        FileEntry e = new FileEntry(file.toFile(), parent, kind, dir);
                        if (all.contains(e)) {
                            log.warn("Duplicate file entry: " + e);
                            return FileVisitResult.CONTINUE;
                        }

                        // The check runs before the increment, so the first file (count 0) is
                        // reported, then every 100th after it.
                        if (count % 100 == 0) {
                            task.setSubTask(count + " " + e);
                        }
                        count++;
                        all.add(e);
                        parent.addChild(e);

                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // The start directory is already represented by parent, so it gets no
                        // entry.
                        if (dir.equals(startPath)) {
                            return FileVisitResult.CONTINUE;
                        }

                        Kind kind = ExtensionMap.instance.determineKind(dir.toFile());
                        FileType dirType = ExtensionMap.instance.determineFileType(dir.toFile());
                        FileEntry e = new FileEntry(dir.toFile(), parent, kind, dirType);
                        if (all.contains(e)) {
                            log.warn("Duplicate file entry: " + e);
                            // A duplicate directory skips its whole subtree.
                            return FileVisitResult.SKIP_SUBTREE;
                        }

                        all.add(e);
                        parent.addChild(e);

                        if (e.isDir() && enableSubdirectories) {
                            return FileVisitResult.CONTINUE;
                        } else {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                });
            } catch (IOException e) {
                log.warn("Unable to get files from directory: " + parent.getAbsolutePath() + "  Check case? exists=" + parent.exists());
            }
        } else {
            log.warn("Error with input to scanDirectory. " + parent);
            assert (false);
        }
    }

    public void inspect() {
        System.out.println("Inspecting: " + root.getAbsolutePath());
        InspectEntries.inspect(root, true, 0);
    }

    /**
     * Counts entries of kind k in the list and, recursively, in the children of every directory in
     * it.
     */
    int getCount(Kind k, Collection<FileEntry> list) {
        int c = 0;

        for (FileEntry e : list) {
            if (e.getKind() == k)
                c += 1;

            if (e.isDir()) {
                c += getCount(k, e.getChildren());
            }
        }
        return c;

    }

    /**
     * The root itself is not counted, only what lies below it.
     */
    public int getCount(Kind k) {
        return getCount(k, getRoot().getChildren());

    }

    /**
     * Matches against the lowercased name, so s should be lowercase and start with a dot. For
     * example, ".mp3" matches "Track.MP3".
     */
    public List<FileEntry> getByExtension(String s) {

        assert (s.startsWith("."));
        List<FileEntry> c = new ArrayList<>();

        for (FileEntry e : all) {
            if (e.getName().toLowerCase().endsWith(s))
                c.add(e);

        }
        return c;
    }

    /**
     * Collects the distinct extensions of entries whose kind is other and returns them in HashSet
     * string form, for example "[.pdf, .epub]".
     */
    public String unknownTypes() {
        HashSet<String> ext = new HashSet<>();
        for (FileEntry e : all) {
            if (e.getKind() == Kind.other)
                ext.add(e.getExtensionWithDot());
        }

        String out = ext.toString();
        return out;
    }

}
