package org.jallavex.audible;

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
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.util.Util;

/**
 * Singleton that watches free space on the temp and books directories and alerts the user once
 * space drops below the threshold.
 */
public enum DiskSpace {
    instance;
    private static final Log log = LogFactory.getLog(DiskSpace.class);

    boolean hasSpace = true;
    volatile boolean warningShowing = false;
    String errorMessage = "";
    long requiredSpace = 500 * 1024 * 1024; // 500MB
    long lastCheck = 0;// force a check on first call
    final long checkInterval = 5 * 60 * 1000;// 5 minutes between checks
    volatile boolean simulateLowDiskSpace = false; // for testing purposes
    HashSet<String> volumeIDs = new HashSet<String>();

    /**
     * Returns one line per directory short of space, or an empty string when all have enough.
     * Directories on the same file store are reported once.
     */
    String checkDiskSpace(Collection<File> dirs) {
        String what = "";
        volumeIDs.clear();
        for (File dir : dirs) {
            long fs = dir.getUsableSpace();

            // A negative value is treated as a failed check and that directory is skipped rather
            // than reported.
            if (fs < 0) {
                log.warn("Disk space check failed for " + dir.getAbsolutePath() + ", usable space is negative: " + fs);
            } else {
                // Simulation forces 100MB, below the 500MB threshold, so every directory reports
                // low space.
                if (simulateLowDiskSpace) fs = 100 * 1024 * 1024;
                if (fs >= 0 && fs < requiredSpace) {
                    try {
                        // check for duplicate volume ids
                        java.nio.file.Path path = dir.toPath();
                        // Only directories already below the threshold are de-duplicated; a
                        // directory whose store cannot be read is skipped and never reported.
                        String volumeId = Files.getFileStore(path).name();// Set volume id

                        if (volumeIDs.contains(volumeId)) {
                            continue; // skip duplicate volume
                        } else volumeIDs.add(volumeId);
                    } catch (Exception e) {
                        log.error("Error getting volume ID for " + dir.getAbsolutePath(), e);
                        continue; // skip if we can't get volume ID
                    }
                    what += dir.getAbsolutePath() + " " + Util.instance.byteCountToString(fs) + " < " + Util.instance.byteCountToString(requiredSpace) + "\n";
                }
            }
        }
        if (simulateLowDiskSpace) what += " (simulated disk error).";
        return what.trim();
    }

    // List of directories to check for disk space
    Collection<File> dirs() {
        List<File> dirs = List.of(Directories.TMP.getDir(), Directories.BOOKS.getDir());
        return dirs;
    }

    /**
     * Synchronized because it runs from callers, the retry thread started after the alert, and
     * error paths.
     */
    private synchronized void checkDiskSpace() {
        lastCheck = System.currentTimeMillis();

        String w = checkDiskSpace(dirs());
        if (!w.isEmpty()) {
            noSpaceDetected(w);
        } else clear();
    }

    /**
     * Checks if the given throwable indicates a disk space error.
     * If so, it triggers a disk space check.
     *
     * @param th the throwable to check
     * @return true if there is no disk space error, false if there is an error
     */
    public boolean checkError(Throwable th) {
        if (th != null) {
            String msg = th.getMessage();
            if (msg != null) {
                msg = msg.toLowerCase();
                // Any throwable message containing "space", in any case, triggers a fresh check
                // before the current state is returned.
                if (msg.contains("space")) checkDiskSpace(); // trigger a disk space check
            }
        }
        return hasSpace;
    }


    public String checkIf(boolean forceCheck) {
        long now = System.currentTimeMillis();

        // If forceCheck is true or the last check was more than checkInterval ago, perform a new check
        if (forceCheck || now - lastCheck > checkInterval) {
            checkDiskSpace();

            // Warn if the checkDiskSpace() call takes too long
            long tm = System.currentTimeMillis() - now;
            if (tm > 1000)
                log.warn("Disk space check took " + tm + " ms. This is too long. Consider optimizing the disk space check.");
        }
        return errorMessage;
    }

    private void clear() {
        hasSpace = true;
        errorMessage = "";
    }

    private void noSpaceDetected(String msg) {
        errorMessage = msg;
        assert (!msg.isEmpty());

        log.error("Disk space error: " + errorMessage);

        hasSpace = false;
        // The alert is queued on the UI thread; the warningShowing flag stops a second dialog from
        // being queued while one is open.
        if (!warningShowing) SWTAsync.runLater(() -> displayAlertAsync());

        // cancel all jobs in the background;
        // errorMessage will show which directories have no space
        if (AudibleGUI.instance != null)
            new Thread(() -> AudibleGUI.instance.cancelAllJobs("noSpaceError:" + errorMessage)).start();
    }

    boolean quitting = false;
    private void displayAlertAsync() {
        if (warningShowing) return;
        if (errorMessage.isEmpty()) return;
        if (quitting) return;

        warningShowing = true;

        // display message box with the error message
        String body = Translate.instance.format("NO_DEVICE_SPACE_BODY", errorMessage);
        String[] buttons = {"BUTTON_CONTINUE", "BUTTON_QUIT"};
        // Button 0 is Continue and is the default; index 1 is Quit.
        int reply = MessageBoxFactory.showError(null, "NO_DEVICE_SPACE_TITLE", body, buttons, 0);

        warningShowing = false;
        if (reply == 1) {
            // user selected Quit option
            quitting = true;
            Application.instance.quit();
        } else {
            // user selected continue, wait a second and check again in the background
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
}
