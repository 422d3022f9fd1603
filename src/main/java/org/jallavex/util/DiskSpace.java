package org.jallavex.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Application;
import org.jallavex.queues.AudibleQueues;

/**
 * A singleton that checks for low disk space and shows an alert when space runs out.
 * <p></p>
 * Use checkIf(false) for a periodic check, or checkIf(true) to force a check.
 */
public enum DiskSpace {
    /**
     * Single shared instance; hasSpace and errorMessage are read from several threads while checks
     * run under the instance lock.
     */
    instance;
    private static final Log log = LogFactory.getLog(DiskSpace.class);
    volatile boolean hasSpace = true;
    volatile boolean warningShowing = false;

    volatile String errorMessage = "";

    /**
     * 500 * 1024 * 1024 = 524288000 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    long requiredSpace = 500 * 1024 * 1024;
    long lastCheck = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms between periodic checks.
     */
    final long checkInterval = 5 * 60 * 1000; // only check every 5 minutes

    final boolean simulateLowDiskSpace = false;
    /**
     * Cleared on every check so each low volume is reported once per check, even when TMP and
     * BOOKS share a volume.
     */
    HashSet<String> volumeIDs = new HashSet<>(); // filesystem IDs for checked directories
    boolean quitting = false;

    /**
     * Directories that should have a minimum amount of disk space.
     */
    Collection<File> dirs() {
        List<File> dirs = List.of(Directories.TMP.getDir(), Directories.BOOKS.getDir());
        return dirs;
    }

    /**
     * Describes the directories that are low on disk space, one volume each.
     *
     * @param dirs check disk space in these directories
     * @return the description, or an empty string if all have enough space
     */

    String checkDiskSpace(Collection<File> dirs) {
        String what = "";
        volumeIDs.clear();

        for (File dir : dirs) {
            // getUsableSpace returns 0 for a missing directory, so a nonexistent path still counts
            // as low here and is filtered by the existence test below.
            long fs = dir.getUsableSpace();
            if (fs < 0) {
                log.warn("Disk space check failed for " + dir.getAbsolutePath() + ", usable space is negative: " + fs);
                continue;
            }

            if (simulateLowDiskSpace) fs = 100 * 1024 * 1024;
            if (fs >= 0 && fs < requiredSpace) {
                try {
                    Path path = dir.toPath();
                    if (!Files.exists(path)) {
                        log.warn("Directory does not exist: " + dir.getAbsolutePath());
                        continue; // Skip to the next directory
                    }
                    // The file store name identifies the volume; a second directory on an already
                    // reported volume is skipped.
                    String volumeId = Files.getFileStore(path).name();
                    if (volumeIDs.contains(volumeId)) {
                        continue;
                    } else {
                        volumeIDs.add(volumeId);
                    }
                } catch (Exception e) {
                    log.error("Error getting volume ID for " + dir.getAbsolutePath(), e);
                    continue; // Skip to the next directory if an error occurs
                }
                // One line per low volume, for example a path followed by the free size and the
                // required size; lines are joined with newlines and trimmed at the end.
                what += dir.getAbsolutePath() + " " + Util.instance.byteCountToString(fs) + " < " + Util.instance.byteCountToString(requiredSpace) + "\n";

            }
        }
        if (simulateLowDiskSpace) what += " (simulated disk error).";
        return what.trim();
    }

    private synchronized void checkDiskSpace() {
        // Set before checking so a failing or slow check still delays the next periodic check by
        // the full interval.
        lastCheck = System.currentTimeMillis(); // count error detection as a check. we'll retry later.

        String w = checkDiskSpace(dirs());
        if (!w.isEmpty()) {
            noSpaceDetected(w);
        } else {
            clear();
        }
    }

    /**
     * Checks if an error indicates insufficient disk space and, if so, checks the disk space.
     * This leads to an alert if there's no space.
     */
    public boolean checkError(Throwable th) {
        if (th != null) {
            String msg = th.getMessage();
            if (msg != null) {
                msg = msg.toLowerCase();
                if (msg.contains("space")) {
                    // it is most likely a disk space error.
                    checkDiskSpace();
                }
            }
        }
        return hasSpace;
    }

    /**
     * Checks if there is enough space when the check interval has passed or a check is forced.
     *
     * @return the current disk space error message, or an empty string
     */
    public String checkIf(boolean forceCheck) {
        final long now = System.currentTimeMillis();
        // Checks when forced or once more than checkInterval has passed since the last check
        // started.
        if (forceCheck || (now - lastCheck) > checkInterval) {
            checkDiskSpace();
            long tm = System.currentTimeMillis() - now;
            if (tm > 1000) {
                // Warn if the check took too long
                log.warn("Disk space check took " + tm + " ms. This is too long. Consider optimizing the disk space check.");
            }
        }
        return errorMessage;
    }

    private void clear() {
        hasSpace = true;
        errorMessage = "";
    }

    private void clearQueues() {
        if (AudibleQueues.instance != null) AudibleQueues.instance.clearAll();
    }

    /**
     * Queues are cleared on every detection, but the alert is scheduled only on the transition
     * from having space to not.
     */
    private void noSpaceDetected(String msg) {
        errorMessage = msg;
        assert !msg.isEmpty();
        log.error("Disk space error: " + errorMessage);
        clearQueues();


        if (!hasSpace) return; // already reported.
        hasSpace = false;


        if (!warningShowing) {
            SWTAsync.runLater(() -> {
                displayAlertAsync();
                // Runs after the modal alert closes, catching work queued while it was open.
                clearQueues(); // clear again in case we got new stuff while the alert was showing.
            });
        }

    }

    private void displayAlertAsync() {
        if (warningShowing) return;
        // A later check may have cleared the error before this UI task ran.
        if (errorMessage.isEmpty()) return; // may happen if checkError is called from a different thread
        if (quitting) return;

        warningShowing = true;

        String body = Translate.instance.format("NO_DEVICE_SPACE_BODY", errorMessage);

        // Reply index 1 is quit; any other reply, including closing the dialog, continues.
        String[] buttons = new String[]{"BUTTON_CONTINUE", "BUTTON_QUIT"};
        int reply = MessageBoxFactory.showError(null, "NO_DEVICE_SPACE_TITLE", body, buttons, 0);

        warningShowing = false;
        if (reply == 1) {
            quitting = true;
            Application.instance.quit();
        } else {
            // The user chose to continue. Wait a second or so then check again
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.error("Error sleeping after disk space warning", e);
                }
                checkDiskSpace();
            }).start();
        }
    }


    public boolean hasDiskSpace() {
        return hasSpace;
    }
}
