/*
 * Represents one scanned file or directory as a java.io.File subclass that holds its absolute
 * path, a link to its parent entry and, for directories, a child list. Following parent links ends
 * at an entry with a null parent, expected to be a FileRoot; depth, ancestors, root kind and
 * relative paths are all derived by walking that chain. The constructor fixes kind and file type,
 * gives directories a default DirectoryType, and runs a light validate. validate(true) can also
 * compare a directory's children with a fresh disk listing. Equality is by absolute path against
 * any File.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.util.Platform;

// Special file entry built on java File representing a scanned directory.
public class FileEntry extends File {
    private static final Log log = LogFactory.getLog(FileEntry.class);
    /**
     * The constructor only stores this link; the creator must also call addChild on the parent for
     * the tree to be consistent.
     */
    final FileEntry parent; // null value means the file root itself.
    /**
     * Non-null only for directories (kind dir); created once in the constructor.
     */
    private final SortedFileEntryList children;
    /**
     * Directories get a default in the constructor that DirectoryEntries.account later replaces;
     * files keep null.
     */
    private DirectoryType directoryType = null;
    final Kind kind;
    final FileType typ; // only files that relate to books have file types associated.

    public boolean isDebug() {
        if (!Version.isProd) {
        }
        return false;
    }

    public FileEntry(File file, FileEntry parent, Kind k, FileType typ) {
        // Stores the absolute path, so getAbsolutePath and equals do not depend on how the File
        // was given.
        super(file.getAbsolutePath());

        this.parent = parent;
        this.kind = k;
        this.typ = typ;
        this.children = isDir() ? new SortedFileEntryList() : null;
        if (isDir()) {
            // Non-root directories under a PODCASTS root default to podcast; the root and
            // directories under other root kinds get subdirectory.
            if (!isRoot() && getFileRootKind() == FileRootKind.PODCASTS) {
                setDirectoryType(DirectoryType.podcast); // default to podcast immediately.
            } else {
                setDirectoryType(DirectoryType.subdirectory);

            }
            assert (children != null);
        }
        // validate(false) checks only in dev builds and never lists the disk.
        validate(false);
    }

    public FileEntry(File file, FileEntry parent) {
        // parent must be non-null, since parent.getRoot() is evaluated before the body runs; the
        // file type is looked up against the parent's root.
        this(file, parent, ExtensionMap.instance.determineKind(file), FileTypeUtils.getFileType(parent.getRoot(), file));
        // This check runs after construction, so an entry equal to its parent is still built and
        // only logged and asserted.
        if (file.equals(parent)) {
            log.error("Illegal parent:");
            log.error(parent.getAbsolutePath() + " and " + file.getAbsolutePath());
        }
        assert (!file.equals(parent)); // a file must not be its own parent
    }

    /**
     * Counts parent links: the root is 0, its children 1, grandchildren 2; the assert cross-checks
     * against getParents.
     */
    public int depth() {
        int d = 0;
        FileEntry f = this;
        while (f.parent != null) {
            d += 1;
            f = f.parent;
        }
        assert (d == getParents().size());
        return d;
    }

    /**
     * Ancestors nearest first, root last; empty for the root.
     */
    public List<FileEntry> getParents() {
        ArrayList<FileEntry> list = new ArrayList<>();
        FileEntry f = this;
        while (f.parent != null) {
            list.add(f.parent);
            f = f.parent;
        }
        return list;
    }

    public boolean isDir() {
        return (kind == Kind.dir);
    }


    @Override
    public String toString() {
        String out = getAbsolutePath();
        // Only entries with a directory type and at least one child get the suffix, e.g. a root
        // with 3 children prints "<path> (root w/ 3 files)".
        if ((directoryType != null) && (children.size() > 0)) {
            String dt = isRoot() ? "root" : directoryType.displayName();

            out += " (" + dt + " w/ " + children.size() + " files)";
        }
        if (getFileType() != null) out += " " + getFileType();
        return out;
    }

    public boolean isAudio() {
        return (kind == Kind.audio);
    }

    public boolean isOther() {
        return (kind == Kind.other);
    }

    public boolean isImage() {
        return (kind == Kind.image);
    }

    /**
     * Follows parent links to the top. If the top is not a FileRoot, it logs both entries and
     * searches the chain again for any FileRoot ancestor; if there is none, the final cast throws
     * ClassCastException.
     */
    public FileRoot getRoot() {
        FileEntry f = this;
        while (f.parent != null) {
            f = f.parent;
        }
        if (!(f instanceof FileRoot)) {
            FileEntry p = f.getParentEntry();
            Class pc = p == null ? null : p.getClass();
            log.error("file root not correct! " + inspect() + " pe=" + (p == null ? null : p.inspect()) + " pc=" + pc);
            f = this;
            while (f.parent != null) {
                f = f.parent;
                if (f instanceof FileRoot fr) {
                    return fr;
                }

            }
            // during debug flow, this can happen...
        }
        return (FileRoot) f;
    }

    /**
     * E.g. root "/lib" and child "/lib/A/b.mp3" give "A/b.mp3"; "/lib" itself gives "";
     * "/library/x" gives null because the character after the prefix is not a separator. On
     * Windows backslashes become '/', so results always use '/'.
     */
    public static String relativePath(File root, File child) {
        String p = root.getAbsolutePath();
        String f = child.getAbsolutePath();
        if (!f.startsWith(p) || (f.length() > p.length() && f.charAt(p.length()) != File.separatorChar)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }
        if (f.equals(p))
            return "";

        // The +1 drops the separator right after the root prefix.
        String s = f.substring(p.length() + 1); // remove prefix and /
        assert (!s.startsWith("/")); // leading slash?

        if (Platform.isWindows()) {
            s = s.replace('\\', '/');
        }
        return s;
    }

    /**
     * Compares File.toURI strings. An existing directory's URI ends in '/', so the remainder has
     * no leading slash. E.g. "file:/lib/" and "file:/lib/A/b%20c.mp3" give "A/b%20c.mp3", with
     * percent-encoding kept. A child not under the root gives null.
     */
    public static String relativeURI(File root, File child) {
        String p = root.toURI().toString();
        String f = child.toURI().toString();

        if (!f.startsWith(p)) {
            log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
            return null;
        }
        String s = f.substring(p.length()); // remove prefix -- does not include /
        assert (!s.startsWith("/")); // leading slash?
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
     * Null for non-directories.
     */
    public SortedFileEntryList getChildren() {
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

    public boolean isRoot() {
        return (parent == null);
    }

    /**
     * A non-directory is logged but the value is still stored.
     */
    public void setDirectoryType(DirectoryType dt) {
        if (!isDir()) {
            log.error("Expected directory for " + this + " setting dt to " + dt);
        }

        directoryType = dt;
    }

    /**
     * e must have been built with this entry as its parent, and only directories have a child
     * list; the asserts guard both.
     */
    public void addChild(FileEntry e) {
        assert (isDir());
        assert (e != null);
        assert (e.getParentEntry().equals(this));
        children.add(e);
    }

    /**
     * Returns the problems found as one string, "" when none. Every check sits inside the
     * dev-build branch, so elsewhere this always returns "".
     */
    public String validate(boolean full) {
        String err = "";
        if (Version.isDev) { // verify database and file system stay in sync
            if (getName().startsWith(".")) {
                log.error("bad file name: " + getAbsolutePath());
                err += "name starts with . ";
            }
            boolean needUpdate = Audible.instance != null
                    && Audible.instance.bookFiles != null
                    && Audible.instance.bookFiles.needFileCacheUpdate();

            if (parent == null) {
                // FileRoot
                if (!getClass().equals(FileRoot.class)) {
                    log.error("Not file root class:" + getAbsolutePath(), new Exception("stacktrace"));
                    err += " Not file root class and parent null. ";
                    assert (false);
                }
            } else {
                // The prefix test alone passes an entry linked to a grandparent, so the second
                // check also requires File's own parent path to equal the parent entry's. E.g.
                // "/lib/A/b" with parent "/lib" passes the first check and fails the second.
                boolean ok = getAbsolutePath().startsWith(parent.getAbsolutePath());
                if (!ok) {
                    log.warn("Expected file " + getAbsolutePath() + " to start with " + parent.getAbsolutePath());
                    err += " Expected file to start with parent ";
                }

                String p1 = parent.getAbsolutePath();
                String p2 = getParentFile().getAbsolutePath();
                if (!p1.equals(p2)) {
                    err += " parent mismatch: " + p1 + " != " + p2;
                }
            }


            if (isDir()) {
                // A directory must never map to a book FileType.
                FileType ft = FileTypeUtils.getFileType(this);
                if (isDir() && (ft != null)) {
                    log.error("Expected directory for " + this + " but it is a " + ft);
                    err += " Expected directory for " + this + " but it is a " + ft + " ";
                    assert (false);
                }

                if (children == null) {
                    err += " children null for dir ";
                }
            }

            // The disk comparison runs only when asked, for directories, while no file-cache
            // update is pending, and while fewer than 1024 characters of errors have gathered.
            if (full && !needUpdate && isDir() && err.length() < 1024) {

                File[] files;

                if (children == null) {
                    err += " children is null";
                }
                files = listFiles();

                if ((files != null) && (children != null)) {

                    // When counts differ, both directions are searched by absolute path, quadratic
                    // in size, to name each extra file and each missing child. Equal counts skip
                    // this search.
                    if (files.length != children.size()) { // this could fail during a change.
                        err += " files.length " + files.length + " not equal to children.size() " + children.size();
                        // Let's figure out what is different
                        for (File f : files) {
                            boolean found = false;
                            for (FileEntry c : children) {
                                if (c.getAbsolutePath().equals(f.getAbsolutePath())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                err += " file not found in children: " + f.getAbsolutePath();
                            }
                        }

                        for (FileEntry c : children) {
                            boolean found = false;
                            for (File f : files) {
                                if (c.getAbsolutePath().equals(f.getAbsolutePath())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                err += " child not found in files: " + c.getAbsolutePath();
                            }
                        }
                    }
                    // Also requires this entry to be listed in its parent's children.
                    if (parent!=null && parent.children!=null && !parent.children.contains(this)) {
                        err += " parent.children does not contain us.";
                    }

                } else {
                    err += " files is null";
                }
            }
        }

        if (!err.isEmpty()) {
            log.warn("FileEntry validate error for " + this + ":" + err);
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


    public String getExtensionWithDot() {
        // lastIndexOf takes the last dot, so "a.b.mp3" gives ".mp3"; no dot gives ""; ".hidden"
        // gives ".hidden".
        int i = getName().lastIndexOf('.');
        if (i < 0)
            return "";

        return getName().substring(i);
    }

    /**
     * Walks the parent chain to the root on every call.
     */
    public FileRootKind getFileRootKind() {
        return getRoot().getFileRootKind();
    }

    // TODO: override hashCode

    @Override
    public boolean equals(Object o) {
        // Any File with the same absolute path is equal, a plain File included; non-File objects
        // fall back to File.equals.
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (o instanceof File f) { // if comparing to a file, just check path.
            return getAbsolutePath().equals(f.getAbsolutePath());
        }

        return super.equals(o);
    }

    public boolean isAAX() {
        return getFileType() == FileType.AAX;
    }
}
