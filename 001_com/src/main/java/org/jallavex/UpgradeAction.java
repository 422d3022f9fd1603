/*
 * Runs an external installer program as an install4j install action. init stores the extra
 * command-line arguments it is given; install(InstallerContext) uses the context's own arguments,
 * or those stored ones when the context has none. install(String[]) checks that the first argument
 * names an existing .sh or .exe file, runs the whole array as a process, logs its merged output
 * and fails on a nonzero exit code. log always prints to standard output but appends to the log
 * file only when that file already exists.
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
     * Nothing here creates this file, so file logging stays off unless it is already present.
     */
    File logFile = new File("D:\\openaudible\\upgrade.log");
    /**
     * Stays null until init sees non-null arguments; a fallback to null makes install(String[])
     * throw "args is null".
     */
    String[] installArgs = null;

    public void log(Object o)
    {
        System.out.println(o);
        if (logFile.exists()) {
            try {
                // A failed append is printed and swallowed, so logging can never abort the
                // install.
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
        // An empty argument array counts the same as null, so the stored init arguments are used
        // in both cases.
        if (args == null || args.length == 0) {
            args = this.installArgs;
        }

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

        if (args == null) {
            throw new Exception("args is null");
        }
        if (args.length == 0) {
            throw new Exception("args is empty");
        }

        String first = args[0];
        // Only the suffix is checked here; existence is checked next, and the command line is not
        // inspected further.
        if (!(first.endsWith(".sh") || first.endsWith(".exe"))) {
            throw new Exception("Expected executable as first argument " + first);
        }

        File f = new File(first);
        if (!f.exists()) {
            throw new Exception("File not found: " + f.getAbsolutePath());
        }
        // The whole array is the command line, so {"up.sh", "-q"} runs up.sh with -q.
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.redirectErrorStream(true);

        Process process = null;
        try {
            process = pb.start();
            // Output (with stderr merged in) is read while the child runs, so a full pipe cannot stall it.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            log("Installer output: \n" + output);
            // The exit code is fetched only after the output stream has reached its end.
            int exitCode = process.waitFor();
            log("Installer exited with code: " + exitCode);

            if (exitCode != 0) {
                throw new Exception("Installer failed with exit code: " + exitCode);
            }
        } catch (Exception e) {
            log("Error running installer: " + e.getMessage());
            throw e;
        } finally {
            if (process != null) {
                // process is still null if start threw.

                try {
                    // Runs after success and after failure, so a child still alive after an
                    // exception is asked to stop.
                    process.destroy();
                } catch (Exception e2) {
                    log("Error destroying process: " + e2.getMessage());
                }
            }
        }
    }

    @Override
    public void init(Context context) {
        String args[] = context.getExtraCommandLineArguments();
        log("UpgradeAction: init " + args);
        // Null arguments leave any earlier installArgs value in place.
        if (args != null) {
            installArgs = args;
            for (String a : args) {
                log("init arg: " + a );
            }
        }
    }
}
