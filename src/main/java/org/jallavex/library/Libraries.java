package org.jallavex.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The registered libraries, keyed by library path (LibraryRecord.key()). At most one record is
 * current; LibraryPrefs stores the set in libraries.json.
 */
public class Libraries {
    /**
     * Keyed by LibraryRecord.key(). A record whose path changes must be removed under its old key
     * and put back under the new one.
     */
    final HashMap<String, LibraryRecord> libraries = new HashMap<>();

    /**
     * Adds a record or replaces the one with the same path. A record that is marked current
     * becomes the only current one.
     */
    public void add(LibraryRecord r) {
        libraries.put(r.key(), r);
        if (r.isCurrent()) {
            setActive(r);
        }
    }

    public void remove(LibraryRecord r) {
        libraries.remove(r.key());
    }

    public LibraryRecord get(String path) {
        return libraries.get(path);
    }

    public LibraryRecord get(File dir) {
        return get(dir.getAbsolutePath());
    }

    /**
     * Null when no record is current.
     */
    public LibraryRecord getCurrent() {
        for (LibraryRecord r : libraries.values()) {
            if (r.isCurrent()) return r;
        }
        return null;
    }

    /**
     * Marks r current and every other record not current. r is added when it is not registered.
     */
    public void setActive(LibraryRecord r) {
        // The object passed in replaces any other record with the same path.
        libraries.put(r.key(), r);
        for (LibraryRecord l : libraries.values()) {
            l.setCurrent(l == r);
        }
    }

    /**
     * Sorted: the current library first, then by path.
     */
    public List<LibraryRecord> libraryRecords() {
        List<LibraryRecord> list = new ArrayList<>(libraries.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Throws when the record has no library path, its path is not a directory, or it lies inside
     * or around another registered library.
     */
    public void validate(LibraryRecord r) throws Exception {
        String path = r.getLibrary_path();
        if (path == null || path.isEmpty()) {
            throw new Exception("Library path not set");
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new Exception("Library directory not found: " + path);
        }

        String p = dir.getAbsolutePath() + File.separator;
        for (LibraryRecord o : libraries.values()) {
            if (o.key().equals(r.key())) continue;
            String op = new File(o.getLibrary_path()).getAbsolutePath() + File.separator;
            if (p.startsWith(op) || op.startsWith(p)) {
                throw new Exception("Library " + path + " overlaps existing library " + o.getLibrary_path());
            }
        }
    }

    public void save() throws Exception {
        LibraryPrefs.instance.save(this);
    }
}
