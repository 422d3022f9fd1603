/*
 * Keeps a static table of files and the time after which each may be deleted. periodicTask, meant
 * to be called repeatedly, deletes the files whose time has passed; deleteTemp drops a file from
 * the table without deleting it, and quitAndDeleteAll deletes everything still queued. Each method
 * locks the table while using it.
 */
package org.jallavex.util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/*
The purpose of this is to give a little breathing room before deleting files.
*/
public class DeleteLaterQueue {
    /**
     * File to deadline in epoch milliseconds; queuing the same file again replaces its deadline.
     */
    static HashMap<File, Long> toDeleteLater = new HashMap<File, Long>();

    /**
     * E.g. a 30-second duration at time 1000 sets a deadline of 31000. deleteOnExit is registered
     * in both branches in case the process ends first; a null duration only registers that.
     */
    public static void deleteLater(File f, Duration dur) {
        if (dur != null) {
            long ms = dur.toMillis();
            synchronized (toDeleteLater) {
                toDeleteLater.put(f, System.currentTimeMillis() + ms);
            }
            f.deleteOnExit();
        } else {
            if (f != null)
                f.deleteOnExit();
        }
    }

    public static void periodicTask() {
        deleteExpiredFiles();
    }

    private static void deleteExpiredFiles() {
        synchronized (toDeleteLater) {
            long now = System.currentTimeMillis();
            // Expired files are gathered first and removed afterwards, because removing keys while
            // iterating keySet would fail.
            ArrayList<File> toDelete = new ArrayList<>();

            for (File f : toDeleteLater.keySet()) {
                long deleteTime = toDeleteLater.get(f);
                if (deleteTime < now) {
                    toDelete.add(f);
                }
            }
            for (File f : toDelete) {
                toDeleteLater.remove(f);
                f.delete();
            }
        }
    }

    /**
     * The file stays on disk and its deleteOnExit registration remains.
     */
    public static void deleteTemp(File tmp) {
        synchronized (toDeleteLater) {
            toDeleteLater.remove(tmp);
        }
    }

    /**
     * Deletes every queued file regardless of deadline and empties the table.
     */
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
