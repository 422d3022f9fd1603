/*
 * Keeps a shared map from files to deletion deadlines in epoch milliseconds. periodicTask deletes
 * the entries whose deadline has passed, deleteTemp stops tracking a file without deleting it, and
 * quitAndDeleteAll deletes every tracked file. Every access to the map is synchronized on the map
 * itself. deleteOnExit is also registered as a fallback for the end of the JVM.
 */
package org.jallavex.util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeleteLaterQueue {

    static final HashMap<File, Long> toDeleteLater = new HashMap();


    public static void deleteLater(File f, Duration dur) {
        if (dur != null) {
            long ms = dur.toMillis();

            synchronized (toDeleteLater) {
                // Adding the same file again replaces its deadline rather than creating a second
                // entry.
                toDeleteLater.put(f, System.currentTimeMillis() + ms);
            }

            f.deleteOnExit();
        } else {
            if (f != null) {
                f.deleteOnExit();
            }
        }
    }

    public static void periodicTask() {
        deleteExpiredFiles();
    }

    private static void deleteExpiredFiles() {
        synchronized (toDeleteLater) {
            long now = System.currentTimeMillis();
            // Expired files are collected first and removed afterwards, because removing from a
            // HashMap while iterating its entrySet throws ConcurrentModificationException.
            ArrayList<File> toDelete = new ArrayList();

            for (Map.Entry<File, Long> e : toDeleteLater.entrySet()) {
                long deleteTime = e.getValue();
                if (deleteTime < now) {
                    toDelete.add(e.getKey());
                }
            }

            for (File f : toDelete) {
                toDeleteLater.remove(f);
                f.delete();
            }
        }
    }

    public static void deleteTemp(File tmp) {
        // be done with temp file.
        synchronized (toDeleteLater) {
            // Only drops tracking; a deleteOnExit request registered earlier cannot be withdrawn
            // and still applies.
            toDeleteLater.remove(tmp);
        }
    }

    public static void quitAndDeleteAll() {
        if (toDeleteLater != null) {
            synchronized (toDeleteLater) {
                for (File f : toDeleteLater.keySet()) {
                    f.delete();
                }
                toDeleteLater.clear();
            }
        }
    }

}
