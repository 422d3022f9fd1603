/*
 * Keeps file entries in a TreeSet ordered by FileEntry's natural ordering, with helpers that look
 * entries up by path or by file type and pick the entries to play. Each lookup walks the set in
 * that order, so the first match in set order wins.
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

public class SortedFileEntryList extends TreeSet<FileEntry> {
    public static final SortedFileEntryList empty = new SortedFileEntryList();

    public SortedFileEntryList() {
        super();
    }

    public SortedFileEntryList(Collection<FileEntry> e) {
        super();
        addAll(e);
    }

    public SortedFileEntryList(FileEntry e) {
        this(List.of(e));
    }

    /**
     * Builds a new set holding the same FileEntry objects; the entries themselves are shared
     * between the two sets.
     */
    public SortedFileEntryList copy() {
        return new SortedFileEntryList(this);
    }


    public boolean containsFile(File f) {
        return get(f) != null;
    }

    // compare file paths.
    public FileEntry get(File f) {
        // Linear scan over every entry, returning the first whose File compares equal to f, or
        // null when none does.
        for (FileEntry fe : this) {
            int i = fe.getFile().compareTo(f);
            if (i == 0)
                return fe;
        }
        return null;
    }

    @Override
    public String toString() {
        String out = "FileEntryList: " + size();
        return out;
    }

    public FileEntry getFirst(FileType fileType) {
        for (FileEntry fe : this) {
            FileType ft = fe.getFileType();
            if (ft == fileType)
                return fe;
        }
        return null;
    }

    /**
     * Returns the lowest entry in set order, or null when the set is empty.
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
            if (FileTypeUtils.isOutputFormat(fe.getFileType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the first of M4B, M4A and MP3 that is present and returns all entries of that type.
     * Only when none of these is present does it return the AAX entries, and it returns an empty
     * list when there are none of those either. Example: a set with MP3 and M4A files returns only
     * the M4A entries.
     */
    public List<FileEntry> getPlayable() {
        FileType fileType = null;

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

        List<FileEntry> out = new ArrayList<>();
        if (fileType != null) {
            // first pass, look for fileType matching directly
            for (FileEntry f : this) {
                if (f.getFileType() == fileType) {
                    out.add(f);
                }
            }
        }
        // Need to convert AAX to play.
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

    /**
     * The count++ > max test lets max + 1 paths through before adding "...". With max 10, a set of
     * 12 entries prints 11 paths, each followed by sep, and then "...".
     */
    public String inspect(String sep, int max) {
        String out = "";
        int count = 0;
        for (FileEntry fe : this) {
            if (count++ > max) {
                out += "...";
                break;
            }
            out += fe.getAbsolutePath() + sep;
        }
        return out;
    }
}
