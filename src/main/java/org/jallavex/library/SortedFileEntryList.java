/*
 * Keeps file entries as an ordered set using FileEntry's natural ordering, with lookups layered on
 * top. Lookups such as get and getFirst(type) scan the set in that order and return the first
 * match. getPlayable picks the first playable type present from a fixed preference list and
 * returns every entry of that type, falling back to AAX entries. inspect and toString produce
 * short debug text.
 */
package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.desktop.swt.manager.Version;

public class SortedFileEntryList extends TreeSet<FileEntry> {
    public SortedFileEntryList() {
    }

    /**
     * Entries that the ordering treats as equal are kept once, as in any TreeSet.
     */
    public SortedFileEntryList(Collection<FileEntry> e) {
        addAll(e);

        // walk the child lists of directories (non-production builds only)
        if (!Version.isProd) {
            // Descends into the child list of every directory entry, depth first.
            containsChildren(this, this);
        }
    }

    private boolean containsChildren(SortedFileEntryList parent, SortedFileEntryList list) {
        for (FileEntry f : list) {
            if (f.isDir()) {
                SortedFileEntryList c = f.getChildren();
                boolean ok = containsChildren(parent, c);
                if (!ok)
                    return false;
            }
        }

        return true;
    }

    public SortedFileEntryList(FileEntry e) {
        // List.of rejects null, so passing a null entry throws a NullPointerException.
        this(List.of(e));
    }

    public SortedFileEntryList copy() {
        // The new set holds the same entry objects as this one.
        return new SortedFileEntryList(this);
    }

    public static final SortedFileEntryList empty = new SortedFileEntryList();

    public boolean containsFile(File f) {
        return get(f) != null;
    }

    public FileEntry get(File f) {
        // Normalizing first lets a differently spelled but equivalent path find the stored entry;
        // f is replaced only when normalization changed the string.
        String p = FileEntry.normalizePath(f.getPath());
        if (!p.equals(f.getPath()))
            f = new File(p);

        // TODO: convert to a map!
        for (FileEntry fe : this) {
            // Linear scan with File.compareTo, which compares pathnames as text; returns the first
            // entry whose file matches.
            int i = fe.getFile().compareTo(f);
            if (i == 0) {
                return fe;
            }
        }

        return null;
    }

    public String toString() {
        String out = "FileEntryList: " + size();
        return out;
    }

    public FileEntry getFirst(FileType fileType) {
        for (FileEntry fe : this) {
            FileType ft = fe.getFileType();
            if (ft == fileType) {
                return fe;
            }
        }
        return null;
    }

    /**
     * Returns the smallest element in the set's order, or null when the set is empty.
     */
    public FileEntry getFirst() {
        for (FileEntry fe : this) {
            return fe;
        }
        return null;
    }


    public boolean hasAny(FileType fileType) {
        return getFirst(fileType) != null;
    }

    public boolean hasAAX() {
        return hasAny(FileType.AAX);
    }

    public boolean hasAnyConverted() {
        for (FileEntry fe : this) {
            if (FileTypeUtils.isOutputFormat(fe.getFileType()))
                return true;
        }

        return false;
    }

    // returns all files of the first playable type found (M4B, M4A, MP3), otherwise all AAX files

    public List<FileEntry> getPlayable() {

        FileType fileType = null;
        // Preference order: for a set holding MP3 and M4A entries but no M4B, M4A is chosen and
        // only the M4A entries are returned.
        FileType[] typs = new FileType[]{FileType.M4B, FileType.M4A, FileType.MP3};

        for (FileType t : typs) {
            for (FileEntry f : this) {
                if (f.getFileType() == t) {
                    fileType = f.getFileType();
                }
            }

            if (fileType != null)
                break;
        }

        List<FileEntry> out = new ArrayList<FileEntry>();

        if (fileType != null) {
            for (FileEntry f : this) {
                if (f.getFileType() == fileType)
                    out.add(f);
            }
        }


        // AAX entries are used only when no playable type was found; the result can still be
        // empty.
        if (out.isEmpty()) {

            for (FileEntry f : this) {
                if (f.getFileType() == FileType.AAX) {
                    out.add(f);
                }
            }
        }

        return out;
    }

    public String inspect() {
        return inspect(",", 10);
    }

    public String inspect(String sep, int max) {
        String out = "";
        int count = 0;
        for (FileEntry fe : this) {

            // Once the counter passes max, "..." is appended and the loop stops; every listed
            // path, the last included, is followed by sep.
            if (count++ > max) {
                out += "...";
                break;
            }

            out += fe.getAbsolutePath() + sep;

        }

        return out;
    }
}
