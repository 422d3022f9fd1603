/*
 * Keeps a status.json file in the META directory up to date with application state and polls a
 * commands.json file there for commands to run. The constructor fills one shared JSON object with
 * fixed fields, including the commands allowed in the command file and an example array. It also
 * schedules checkCommands on a single background thread every ten seconds after an initial
 * ten-second delay. writeJSON refreshes the changing fields and rewrites the file only when the
 * text differs. quit stops the polling and writes a final status with quit set to true. Both
 * methods are synchronized, so a write never overlaps command processing.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;

/**
 * Update a json file with information about the application
 */
public class StatusJSON {
    private static final Log log = LogFactory.getLog(StatusJSON.class);
    final File statusFile;
    final File commandFile;

    /**
     * One object is reused for every write: fixed keys are set once and changing keys are
     * overwritten on each write.
     */
    final JSONObject j = new JSONObject();
    /**
     * Holds the last text written, so an identical status is not written again.
     */
    String previous = "";
    /**
     * Time in milliseconds when a command file was last processed; 0 until then.
     */
    long last_cmd = 0;
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile because the scheduler thread reads it while quit sets it from another thread.
     */
    volatile boolean quit = false;

    public StatusJSON() {
        statusFile = Directories.META.getFile("status.json");
        commandFile = Directories.META.getFile("commands.json");

        j.put("version", "5.3");
        j.put("last_cmd", last_cmd);

        JSONArray cmds = new JSONArray();
        for (Command c : Command.values()) {
            if (c.allowedInCommandFile()) cmds.put(c.name());
        }
        j.put("commands", cmds);
        j.put("command_file", commandFile.getAbsolutePath());
        JSONArray example = new JSONArray();
        example.put(Command.Sync_Quick.name());
        example.put(Command.Download_All.name());
        j.put("command_example", example);
        int delay = 10 * 1000;

        // Polling does nothing after quit, before the GUI and application exist, or while the
        // application is quitting.
        Runnable task = () -> {
            if (quit || AudibleGUI.instance == null || Application.instance == null || Application.instance.quitting)
                return;

            checkCommands();
        };

        executor.scheduleWithFixedDelay(task, delay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Expects a JSON array such as ["Sync_Quick","Download_All"]. The file is deleted after every
     * attempt, whether it ran, was not an array or failed to parse, so a bad file is not retried.
     * last_cmd is updated even when the content was not an array.
     */
    public synchronized void checkCommands() {

        if (commandFile.exists()) {
            try {
                String s = FileUtils.readFileToString(commandFile, "UTF-8").trim();
                log.info("Processing " + commandFile.getAbsolutePath() + ": " + s);

                if (s.startsWith("[") && s.endsWith("]")) {
                    JSONArray arr = new JSONArray(s);

                    if (!arr.isEmpty()) CommandCenter.instance.runCommands(arr);
                } else {
                    log.warn("Expected array in command file: " + commandFile.getAbsolutePath() + " \n" + s);
                }

                last_cmd = System.currentTimeMillis();

                commandFile.delete();

            } catch (Throwable e) {
                log.warn("Failed to read command file: " + commandFile.getAbsolutePath(), e);
                commandFile.delete();
            }
        }
    }

    public synchronized void writeJSON() {
        long l = System.currentTimeMillis();
        String cur;
        try {
            // Without these singletons nothing is written.
            if (LibraryStatusManager.instance == null || Application.instance == null || Audible.instance == null || Audible.instance.queues == null) {
                assert (false);
                return;
            }
            j.put("status", LibraryStatusManager.instance.toJSON(false));
            j.put("quit", quit);
            j.put("queues", Audible.instance.queues.toJSON());
            j.put("last_cmd", last_cmd);

            // Comparing the serialized text decides whether the disk write is needed; an unchanged
            // status returns early and skips the timing check.
            cur = j.toString(1);
            if (cur.equals(previous)) return;
            FileUtils.writeStringToFile(statusFile, cur, "UTF-8");
            previous = cur;

        } catch (Throwable e) {
            log.warn("Failed to write status file: " + statusFile, e);
        }
        // Writes that take longer than 100 ms are logged as a warning.
        long time = System.currentTimeMillis() - l;
        if (time > 100) {
            log.warn("Status file write took " + time + "ms");

        }
    }

    /**
     * Stops the scheduler before the final write, so no further polls run after shutdown.
     */
    public void quit() {

        assert (Application.instance == null || Application.instance.quitting);
        quit = true;
        executor.shutdown();
        writeJSON();

    }
}
