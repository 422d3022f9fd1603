package org.jallavex.desktop.swt.manager.player;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.convert.FFProbe;

/**
 * Audio durations of files in milliseconds, probed once per file. An entry is probed again when the
 * file's size or modification time changed; a failed probe (0) is not kept, so it is retried.
 */
public class DurationCache {
    private static final Log LOG = LogFactory.getLog(DurationCache.class);

    record Entry(long length, long modified, long duration_ms) {
    }

    private final ConcurrentHashMap<String, Entry> cache = new ConcurrentHashMap<>();

    public long get(FileEntry f) {
        String key = f.getAbsolutePath();
        long length = f.length();
        long modified = f.lastModified();
        Entry e = cache.get(key);
        if (e != null && e.length() == length && e.modified() == modified) return e.duration_ms();

        long ms = 0;
        try {
            ms = Math.max(0, FFProbe.getDuration(f.getFile()));
        } catch (Exception ex) {
            LOG.warn("Unable to determine the duration of " + key, ex);
        }
        if (ms > 0) cache.put(key, new Entry(length, modified, ms));
        else cache.remove(key);
        return ms;
    }
}
