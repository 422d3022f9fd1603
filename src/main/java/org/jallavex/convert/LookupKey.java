package org.jallavex.convert;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.util.HTMLUtil;

/**
 * Lookup table of saved keys (name to value), kept in META/lookup_keys.json as one JSON object.
 * The library reloads it each time a library is opened.
 */
public class LookupKey {
    private static final Log LOG = LogFactory.getLog(LookupKey.class);
    public static final LookupKey instance = new LookupKey();

    static final String FILE_NAME = "lookup_keys.json";

    private final HashMap<String, String> keys = new HashMap<>();

    /** Replaces the table with the file's content; a missing or unreadable file leaves it empty. */
    public synchronized void load() {
        keys.clear();
        File f = Directories.META.getFile(FILE_NAME);
        if (!f.isFile()) return;
        try {
            JSONObject j = new JSONObject(HTMLUtil.readFile(f));
            for (String k : j.keySet()) {
                keys.put(k, j.optString(k, ""));
            }
            LOG.info("Loaded " + keys.size() + " lookup keys");
        } catch (Throwable th) {
            LOG.error("Unable to read " + f.getAbsolutePath(), th);
        }
    }

    /** The saved value, or null. */
    public synchronized String get(String name) {
        return keys.get(name);
    }
}
