/*
 * Keeps file entries in a bidirectional map from absolute path to entry, alongside an array
 * counting entries per file type. Single and bulk adds both go through one unsynchronized insert
 * helper, which the public mutators call while holding the instance lock. Lookups and getAll also
 * lock. The scanning methods work on getAll's snapshot copy, so they iterate without holding the
 * lock.
 */
package org.jallavex.bookfiles;

import com.google.common.collect.HashBiMap;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

import org.jallavex.library.FileRoot;
import org.jallavex.library.SortedFileEntryList;

/**
 * A set of file entries keyed by absolute path, with a count per file type.
 */

class FileSetArray {
    /**
     * Indexed by FileType ordinal and sized from values().length; entries with a null type are
     * stored but not counted.
     */
    private final int counts[];
    HashBiMap<String, FileEntry> map;

    FileSetArray() {
        counts = new int[FileType.values().length];
        map = HashBiMap.create();
    }

    public FileSetArray(FileSetArray in) {
        this();
        for (File f : in.map.values()) {
            _add((FileEntry) f);
        }
    }

    public FileSetArray(Collection<FileEntry> in) {
        this();
        addAll(in);
    }

    /**
     * Precondition: the entry's path is not yet a key, which the assert checks when assertions are
     * enabled. Callers hold the lock, or run in a constructor before the object is shared.
     */
    private void _add(FileEntry e) {
        String key = e.getAbsolutePath();

        assert (!map.containsKey(key));
        map.put(key, e);

        FileType ft = e.getFileType();
        if (ft != null)
            counts[e.getFileType().ordinal()]++;
    }

    public void add(FileEntry e) {
        synchronized (this) {
            _add(e);
        }
    }

    public int size() {
        return map.size();
    }

    public int count(FileType d) {
        return counts[d.ordinal()];
    }

    public boolean contains(FileEntry fe) {
        synchronized (this) {
            return map.containsValue(fe);
        }
    }

    public boolean _contains(File f) {
        if (f == null) return false;

        synchronized (this) {
            return map.containsKey(f.getAbsolutePath());
        }
    }

    /**
     * Copies the values under the lock, so callers can iterate the returned set while other
     * threads add entries.
     */
    public HashSet<FileEntry> getAll() {
        HashSet<FileEntry> out = new HashSet<FileEntry>();

        synchronized (this) {
            out.addAll(map.values());
        }
        return out;
    }

    public void addAll(Collection<FileEntry> all) {
        synchronized (this) {
            for (FileEntry e : all) {
                _add(e);
            }
        }
    }

    public FileEntry findByFile(File f) {
        synchronized (this) {
            return map.get(f.getAbsolutePath());
        }
    }

    public int rootCount() {
        int n = 0;
        for (FileEntry e : getAll()) {
            if (e instanceof FileRoot) n++;
        }
        return n;
    }

    /**
     * Entries whose file name (the last path segment) equals name.
     */
    public SortedFileEntryList findByName(String name) {
        SortedFileEntryList out = new SortedFileEntryList();
        for (FileEntry e : getAll()) {
            if (e.getName().equals(name)) out.add(e);
        }
        return out;
    }

    /**
     * Describes the paths only in a ("-path") and only in b ("+path"), roots marked "root". Empty
     * when both hold the same paths.
     */
    static String compare(FileSetArray a, FileSetArray b) {
        // Example: a holds /x and /y, b holds /y and root /z, giving "-/x +root /z" after trim;
        // within each half the order follows HashSet iteration.
        StringBuilder sb = new StringBuilder();
        for (FileEntry e : a.getAll()) {
            if (!b._contains(e)) sb.append(" -").append(e instanceof FileRoot ? "root " : "").append(e.getAbsolutePath());
        }
        for (FileEntry e : b.getAll()) {
            if (!a._contains(e)) sb.append(" +").append(e instanceof FileRoot ? "root " : "").append(e.getAbsolutePath());
        }
        return sb.toString().trim();
    }
}
