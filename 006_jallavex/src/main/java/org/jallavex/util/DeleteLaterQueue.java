/*
 * Keeps a map from files to deletion deadlines and locks that map for every change. deleteLater
 * registers a file and also marks it for deletion when the JVM exits. periodicTask deletes files
 * whose deadline has passed. deleteTemp removes a file from the map without deleting it.
 * quitAndDeleteAll deletes every registered file at once.
 */
package org.jallavex.util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeleteLaterQueue {
    final static HashMap<File, Long> toDeleteLater = new HashMap<>();

    /**
     * A ten-minute Duration sets the deadline to now plus 600000 ms; registering the same file
     * again replaces its deadline. A null duration skips the map and only marks the file for
     * deletion at exit.
     */
    public static void deleteLater(File f, Duration dur) {
        if (dur != null) {
            long ms = dur.toMillis();
            synchronized (toDeleteLater) {
                toDeleteLater.put(f, System.currentTimeMillis() + ms);
            }
            f.deleteOnExit();
        } else if (f != null)
            f.deleteOnExit();
    }

    public static void periodicTask() {
        deleteExpiredFiles();
    }

    private static void deleteExpiredFiles() {
        synchronized (toDeleteLater) {
            long now = System.currentTimeMillis();

            final ArrayList<File> toDelete = new ArrayList<>();

            for (Map.Entry<File, Long> e : toDeleteLater.entrySet()) {
                long deleteTime = e.getValue();
                // Only deadlines strictly before now count as expired.
                if (deleteTime < now) {
                    toDelete.add(e.getKey());
                }
            }
            // Collect expired entries first, then remove them after iteration.
            for (File f : toDelete) {
                // Removing entries while iterating the entry set would throw
                // ConcurrentModificationException, which is why expired files are removed in this
                // second loop.
                toDeleteLater.remove(f);
                f.delete();
            }
        }
    }

    /**
     * The file leaves the timed queue but is still marked for deletion at JVM exit by deleteLater.
     */
    public static void deleteTemp(File tmp) {
        synchronized (toDeleteLater) {
            toDeleteLater.remove(tmp);
        }
    }

    public static void quitAndDeleteAll() {
        if (toDeleteLater != null) {
            synchronized (toDeleteLater) {
                for (File f : toDeleteLater.keySet())
                    f.delete();
                toDeleteLater.clear();
            }
        }
    }
}
