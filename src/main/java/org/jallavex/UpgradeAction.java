/*
 * Runs an external installer program as an install4j action, using the extra command-line
 * arguments as the command to run. init saves those arguments in installArgs.
 * install(InstallerContext) takes the context's arguments, falls back to the saved ones when there
 * are none, and passes them to install(String[]). That method checks the executable, starts it
 * with stderr merged into stdout, reads all its output, waits for it to exit and throws on a
 * non-zero code. The outer install turns any exception into a false result, and rollback only
 * logs.
 */
package org.jallavex;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class UpgradeAction implements InstallAction {
    /**
     * Messages are appended here only if the file already exists, so creating the file turns on
     * file logging.
     */
    File logFile = new File("D:\\openaudible\\upgrade.log");
    /**
     * Stays null until init sees non-null arguments.
     */
    String[] installArgs = null;

    public void log(Object o) {
        System.out.println(o);
        if (logFile.exists()) {

            try {
                // A failed append is only printed, so logging can never abort the install.
                Files.writeString(logFile.toPath(), o.toString() + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean install(InstallerContext installerContext) throws UserCanceledException {
        log("UpgradeAction: install " + installerContext);
        String[] args = installerContext.getExtraCommandLineArguments();
        // If init also saw null, args is still null here, and install(String[]) throws "args is
        // null", which becomes a false result.
        if (args == null || args.length == 0) args = installArgs;
        try {
            install(args);
            log("Returning true!");
            return true;
        } catch (Exception e) {
            log("Error during install: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void rollback(InstallerContext installerContext) {
        log("rollback ");
    }

    @Override
    public boolean isRollbackSupported() {
        return false;
    }

    void install(String[] args) throws Exception {
        log("UpgradeAction: install args " + (args == null ? "null" : args.length));
        if (args == null) throw new Exception("args is null");
        if (args.length == 0) throw new Exception("args is empty");

        String first = args[0];
        // The check looks only at the name: "ubuntu/installer.sh" passes, while "installer.bat" is
        // rejected before the existence check.
        if (!first.endsWith(".sh") && !first.endsWith(".exe"))
            throw new Exception("Expected executable as first argument " + first);

        File f = new File(first);
        // A relative path is resolved against the process's working directory.
        if (!f.exists()) throw new Exception("File not found: " + f.getAbsolutePath());

        // args[0] should be the executable path, e.g. windows/installer.exe or ubuntu/installer.sh
        ProcessBuilder pb = new ProcessBuilder(args);
        // With stderr merged, the one read below drains both streams, so the child cannot stall on
        // a full, unread error pipe.
        pb.redirectErrorStream(true);
        Process process = null;
        String output = "";
        try {
            process = pb.start();
            // readAllBytes returns only once the child closes its output, so the waitFor that
            // follows normally returns at once.
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            log("Installer exited with code: " + exitCode);

            if (exitCode != 0) {
                throw new Exception("Installer failed with exit code: " + exitCode);
            }
        } catch (Exception e) {
            log("Error running installer: " + e.getMessage());
            // The exception is rethrown so that the caller returns false after the finally block
            // logs the output.
            throw e;
        } finally {
            // Output is logged even on failure; it stays empty if starting or reading failed.
            if (process != null) {
                // Output, with stderr merged into it, is read before waiting for the process to end.
                log("Installer output: \n" + output);
                try {
                    process.destroy();
                } catch (Exception e) {
                    log("Error destroying process: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void init(Context context) {
        String[] args = context.getExtraCommandLineArguments();
        // Concatenating the array shows only its type and hash, so each argument is logged
        // separately below.
        log("UpgradeAction: init " + args);

        if (args != null) {
            installArgs = args;

            for (String a : args) {
                log("init arg: " + a);
            }

        }
    }
}
