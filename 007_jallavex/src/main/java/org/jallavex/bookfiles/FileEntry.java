/*
 * Extends File with a node in a tree of discovered files: each entry keeps its parent link, its
 * Kind and FileType (worked out once at construction), and, for directories only, a sorted list of
 * child entries. Callers build the tree by creating an entry with its parent and then passing it
 * to that parent's addChild. depth, getParents, getRoot and relativePath all answer by walking the
 * parent chain up to the root. In dev builds, getChildren first checks the child count against a
 * fresh disk listing and logs any mismatch.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.util.Platform;

/**
 * FileEntry
 * <p>
 * Keeps track of some extra information only computed once when discovering a group of files.
 */
public class FileEntry extends File {
    private static final Log log = LogFactory.getLog(FileEntry.class);

    /**
     * Walked upward by depth, getParents, getRoot and relativePath until it reaches null.
     */
    final FileEntry parent; // null for root entries
    private final SortedFileEntryList children; // null for non-directories
    /**
     * The constructor sets this to subdirectory for every directory, and it stays null for other
     * files unless setDirectoryType changes it; toString and inspect add the directory summary
     * only when it is non-null.
     */
    DirectoryType directoryType = null;
    final Kind kind;
    final FileType typ;

    /**
     * Always false in production builds; otherwise true only when the absolute path contains the
     * given title text.
     */
    public boolean isDebug() {
        if (Version.isProd) return false;
        return getAbsolutePath().contains("Agent to the Stars");
    }

    /**
     * Whether this is a directory depends only on k being Kind.dir, not on the disk: a dir entry
     * whose path is not an existing directory still gets a children list, and the mismatch is only
     * logged.
     */
    public FileEntry(File file, FileEntry parent, Kind k, FileType typ) {
        super(file.getAbsolutePath());

        this.parent = parent;
        this.kind = k;
        this.typ = typ;

        children = isDir() ? new SortedFileEntryList() : null;

        if (this.isDir()) {
            directoryType = DirectoryType.subdirectory; // in the very least.
            assert (children != null);

            if (!file.isDirectory()) {
                log.warn("Not an existing directory:" + this);
            }
        }
    }

    public FileEntry(File file, FileEntry parent) {
        // Kind and file type come from ExtensionMap lookups on the file, made once here and kept
        // in final fields.
        this(file, parent, ExtensionMap.instance.determineKind(file), ExtensionMap.instance.determineFileType(file));

        if (Version.isDev && parent != null) {
        }
    }

    /**
     * Counts parent hops, so a root is 0 and an entry two levels below its root is 2; the assert
     * checks this against getParents.
     */
    public int depth() {
        int d = 0;

        FileEntry f = this;
        while (f.parent != null) {
            d++;
            f = f.parent;
        }

        assert (d == getParents().size());
        return d;
    }

    /**
     * Nearest parent first and root last; for /r/a/b.mp3 under root /r, the list is [/r/a, /r].
     */
    public List<FileEntry> getParents() {
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        FileEntry d = this;
        while (d.parent != null) {
            list.add(d.parent);
            d = d.parent;
        }

        return list;
    }


    public boolean isDir() {

        return kind == Kind.dir;
    }

    public String toString() {
        String out = getAbsolutePath();

        if (directoryType != null && children.size() > 0) {
            out += " (" + directoryType.displayName() + " w/ " + children.size() + " files)";
        }

        return out;
    }

    public boolean isAudio() {
        return kind == Kind.audio;
    }

    public boolean isOther() {
        return kind == Kind.other;
    }

    public boolean isImage() {
        return kind == Kind.image;
    }

    public FileEntry getRoot() {
        FileEntry f = this;

        while (f.parent != null) f = f.parent;

        return f;
    }

    /**
     * Plain string-prefix test on absolute paths; root /r and child /r/a/b.mp3 give "a/b.mp3", the
     * root itself gives "", and a child outside the root gives null with a warning.
     */
    public static String relativePath(File root, File child) {
        String p = root.getAbsolutePath();
        String f = child.getAbsolutePath();

        if (!f.startsWith(p)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }

        if (f.equals(p))
            return ""; // fileEntry is the root itself.

        // The +1 skips the separator that follows the root path.
        String s = f.substring(p.length() + 1);
        assert (!s.startsWith("/"));
        // convert to URI path
        if (Platform.isWindows()) {
            // Windows separators become '/' so the result can be used as a URI path.
            s = s.replace('\\', '/');
        }
        return s;
    }

    public static String relativeURI(File root, File child) {
        String p = root.toURI().toString();
        String f = child.toURI().toString();

        if (!f.startsWith(p)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }

        // File.toURI ends a directory's URI with '/', so no extra character is skipped here; the
        // result stays URI-encoded, so a space shows as %20.
        String s = f.substring(p.length());
        assert (!s.startsWith("/"));
        return s;
    }

    public String relativePath() {
        return relativePath(getRoot(), this);
    }

    public File getFile() {
        return this;
    }

    public FileEntry getParentEntry() {
        return parent;
    }

    /**
     * Calls validate first, which in dev builds lists the directory on disk on every call and only
     * logs a mismatch.
     */
    public SortedFileEntryList getChildren() {
        validate();
        assert (children != null || !isDir());
        return children;
    }

    public DirectoryType getDirectoryType() {
        return directoryType;
    }

    public Kind getKind() {
        return kind;
    }

    public FileType getFileType() {
        return typ;
    }

    boolean isRoot() {
        return parent == null;
    }

    public void setDirectoryType(DirectoryType dt) {
        assert (isDir());
        directoryType = dt;
    }

    /**
     * The child must already name this entry as its parent; this method only adds it to the list
     * and does not set the link.
     */
    public void addChild(FileEntry e) {
        assert (isDir());
        assert (e != null);
        assert (e.getParentEntry().equals(this));

        children.add(e);
    }

    /**
     * Returns an empty string when nothing is wrong, and always does so outside dev builds; in
     * dev, a directory's child count must equal the number of files listFiles finds on disk.
     */
    public String validate() {
        String err = "";
        if (Version.isDev) {
            if (isDir()) {
                if (children == null) {
                    err += "children is null";
                }

                File[] files = listFiles();
                if (files != null) {
                    if (files.length != children.size()) {
                        err += "files.length " + files.length + " not equal to children.size() " + children.size();
                    }
                } else
                    err += "files is null";

            }
        }

        if (!err.isEmpty()) {
            log.error("validate error for " + this + ":" + err);
        }
        return err;
    }

    public String inspect() {
        String out = getAbsolutePath() + " kind=" + kind + " typ=" + typ + " exists=" + exists() + " isDir=" + isDir();

        if (directoryType != null) {
            out += " (" + directoryType.displayName() + " w/ " + children.size() + " files)";
        }

        return out;
    }

    public boolean isConverted() {
        return FileTypeUtils.isOutputFormat(typ);
    }

    /**
     * Keeps the original case: "Book.MP3" gives ".MP3", and a name with no dot gives "".
     */
    public String getExtensionWithDot() {
        String name = getName();

        int i = name.lastIndexOf('.');
        if (i < 0) return "";

        return getName().substring(i);
    }
}
