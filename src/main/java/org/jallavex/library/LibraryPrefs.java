/*
 * Stores the list of library records as JSON in the metadata directory and reads it back. load
 * parses the file's "libraries" array, turns each entry into a record through toLibraryRecord, and
 * makes the first usable record active when none is current. save checks the structure, drops
 * repeated library paths and writes indented JSON.
 */
package org.jallavex.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.util.HTMLUtil;

/**
 * A single-constant enum, so every caller shares one instance and its Gson.
 */
public enum LibraryPrefs {
    instance;
    private final static Log log = LogFactory.getLog(LibraryPrefs.class);
    static String libraries_json = "libraries.json";
    final Gson gson = new GsonBuilder().create();

    public Libraries load() {
        Libraries libraries = new Libraries();
        File f = Directories.META.getFile(libraries_json);

        // A missing file gives an empty Libraries with no current record.
        if (f.exists()) {
            try {
                JSONObject o = new JSONObject(HTMLUtil.readFile(f));
                LibraryRecord current = null;
                JSONArray libs = o.getJSONArray("libraries");
                for (int x = 0; x < libs.length(); x++) {
                    LibraryRecord r = toLibraryRecord(libs.getJSONObject(x));
                    // Entries without a usable library_path come back as null and are not added.
                    if (r != null) {
                        libraries.add(r);
                    }
                    // remember the first valid record
                    if (current == null) {
                        current = r;
                    }
                }
                // if none are current, use first on list
                if ((libraries.getCurrent()) == null && current != null) {
                    libraries.setActive(current);
                }
                // When check fails, the whole JSON is logged, but the records read so far are
                // still returned.
                boolean ok = check(libraries);
                if (ok)
                    return libraries;

                log.error("Error loading libraries data structure: " + o.toString(1));
                return libraries;
            } catch (Throwable e) {
                log.error("Libraries load", e);
                return libraries;
            }
        }
        return libraries;

    }

    /**
     * Returns true only when libraries is non-null and has a current record.
     */
    public boolean check(Libraries libraries) {
        assert (libraries.getCurrent() != null);
        assert (libraries != null);

        if (libraries == null)
            return false;

        if (libraries.getCurrent() == null)
            return false;
        return true;
    }

    public void save(Libraries libraries) throws Exception {
        if (!check(libraries)) {
            log.error("Libraries not set correctly:");
            return;
        }

        // Holds the paths already written, so only the first record with a given library_path is
        // saved and later ones are logged.
        HashSet<String> path = new HashSet<>();

        JSONObject o = new JSONObject();
        JSONArray arr = new JSONArray();
        for (LibraryRecord r : libraries.libraryRecords()) {

            if (path.contains(r.library_path)) {
                log.error("Duplicate library path: " + r.library_path);
                continue;
            }
            path.add(r.library_path);
            arr.put(toJSON(r));
        }
        o.put("libraries", arr);
        if (libraries.getCurrent() == null) {
            throw new Exception("libraries.current not set");
        }

        File f = Directories.META.getFile(libraries_json);
        // toString(1) indents each nesting level by one space.
        FileUtils.writeStringToFile(f, o.toString(1), StandardCharsets.UTF_8);
    }

    /**
     * Gson writes the record's fields as a string, which is parsed again so it can go into a
     * JSONArray.
     */
    JSONObject toJSON(LibraryRecord r) {
        return new JSONObject(gson.toJson(r));
    }

    LibraryRecord toLibraryRecord(JSONObject j) {
        LibraryRecord r = gson.fromJson(j.toString(), LibraryRecord.class);

        // older records stored root_path (library path + "/books") instead of library_path
        if (!j.has("library_path")) {
            if (j.has("root_path")) {
                // On a system whose separator is "/", root_path "/data/lib/books" gives
                // library_path "/data/lib". Any other ending leaves library_path unset, so the
                // record is dropped.
                String find = File.separator + "books";
                String old = j.optString("root_path", "");
                if (old.endsWith(find)) {
                    String val = old.substring(0, old.length() - find.length());
                    r.setLibrary_path(val);
                }
            }
        }
        // failed to parse
        if (r.library_path == null || r.library_path.isEmpty())
            return null;
        return r;
    }

}
