package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.progress.IProgressTask;

/**
 * Runs an external command (no shell involved) and either collects its output and exit code
 * (getResults, run) or streams its lines to consumers while watching a progress task for a cancel
 * (runWithProgress). A nonzero exit code is returned, not thrown; only a command that cannot be
 * started throws.
 */
public class SimpleProcess {
    private static final Log LOG = LogFactory.getLog(SimpleProcess.class);

    /**
     * After the process ends, its output readers get this long to reach the end of the streams.
     * A program that starts another one in the background (xdg-open, for example) can leave the
     * pipes open in the child, and the result must not wait for that child to exit.
     */
    static final long READER_WAIT_MS = 2000;

    final List<String> args;
    /**
     * When set, the command line and a failing exit code are not logged.
     */
    public boolean quiet = false;
    private File workingDirectory = null;
    private volatile Process process;
    private volatile boolean quit = false;

    public SimpleProcess(String... args) {
        this(Arrays.asList(args));
    }

    public SimpleProcess(List<String> args) {
        if (args == null || args.isEmpty()) throw new IllegalArgumentException("empty command");
        this.args = new ArrayList<>(args);
    }

    /**
     * The output of a finished command. Lines of both streams end in "\n".
     */
    public static class Results {
        public final String cmd;
        public final int result;
        private final String output;
        private final String error;

        public Results(String cmd, int result, String output, String error) {
            this.cmd = cmd;
            this.result = result;
            this.output = output;
            this.error = error;
        }

        public String getOutputString() {
            return output;
        }

        public String getErrorString() {
            return error;
        }

        public String inspect() {
            String out = "cmd: " + cmd + "\nresult: " + result + "\n";
            if (!output.isEmpty()) out += "output:\n" + output;
            if (!error.isEmpty()) out += "error:\n" + error;
            return out;
        }

        @Override
        public String toString() {
            return inspect();
        }
    }

    public void setQuiet() {
        quiet = true;
    }

    /**
     * Runs the command in the directory that holds the executable (the first argument), for tools
     * that look for their model or library files next to themselves.
     */
    public void useExecutableDirectory() {
        File dir = new File(args.get(0)).getAbsoluteFile().getParentFile();
        if (dir != null) workingDirectory = dir;
    }

    /**
     * Stops the running command, if any. A command not yet started is not started.
     */
    public void quit() {
        quit = true;
        Process p = process;
        if (p != null && p.isAlive()) {
            LOG.info("Stopping: " + getCommandLine());
            p.destroy();
        }
    }

    /**
     * Runs the command to the end and returns its exit code with everything it wrote.
     */
    public Results getResults() throws IOException, InterruptedException {
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        int result = execute(null, line -> append(out, line), line -> append(err, line));
        Results r;
        synchronized (out) {
            synchronized (err) {
                r = new Results(getCommandLine(), result, out.toString(), err.toString());
            }
        }
        if (result != 0 && !quiet) LOG.info("Command failed: " + r.inspect());
        return r;
    }

    private static void append(StringBuilder sb, String line) {
        synchronized (sb) {
            sb.append(line).append('\n');
        }
    }

    /**
     * Runs the command to the end, passing each line of stdout to out and each line of stderr to
     * err (either may be null to discard that stream). While it runs, a cancel of the task stops
     * the command. Returns the exit code; callers check the task for a cancel themselves.
     */
    public int runWithProgress(IProgressTask task, Consumer<String> out, Consumer<String> err) throws IOException, InterruptedException {
        return execute(task, out, err);
    }

    private int execute(IProgressTask task, Consumer<String> out, Consumer<String> err) throws IOException, InterruptedException {
        if (quit) return -1;
        ProcessBuilder pb = new ProcessBuilder(args);
        if (workingDirectory != null) pb.directory(workingDirectory);
        if (!quiet) LOG.debug("Run: " + getCommandLine());

        Process p = pb.start();
        process = p;
        try {
            // The command gets an empty stdin, so one that reads input does not wait forever.
            p.getOutputStream().close();

            String name = new File(args.get(0)).getName();
            InputStreamReporter outReader = new InputStreamReporter(name + " out", p.getInputStream(), out);
            InputStreamReporter errReader = new InputStreamReporter(name + " err", p.getErrorStream(), err);
            outReader.start();
            errReader.start();

            boolean stopped = false;
            while (!p.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (!stopped && (quit || (task != null && task.wasCanceled()))) {
                    stopped = true;
                    p.destroy();
                    if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly();
                }
            }
            outReader.join(READER_WAIT_MS);
            errReader.join(READER_WAIT_MS);
            return p.exitValue();
        } finally {
            if (p.isAlive()) p.destroyForcibly();
            process = null;
        }
    }

    String getCommandLine() {
        StringBuilder sb = new StringBuilder();
        for (String a : args) {
            if (sb.length() > 0) sb.append(' ');
            if (a.isEmpty() || a.contains(" ") || a.contains("\"")) sb.append('"').append(a.replace("\"", "\\\"")).append('"');
            else sb.append(a);
        }
        return sb.toString();
    }

    /**
     * Splits one command-line string into arguments, the way a Unix shell does for words and
     * quotes (nothing else is interpreted): whitespace separates arguments, '...' is taken
     * literally, "..." is taken literally except that \" and \\ stand for " and \. Outside quotes a
     * backslash only escapes whitespace, a quote or another backslash, so Windows paths such as
     * C:\models\x.bin pass unchanged. An unclosed quote throws IllegalArgumentException.
     */
    public static ArrayList<String> argsToList(String cmdLine) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inArg = false;
        int len = cmdLine.length();
        for (int i = 0; i < len; i++) {
            char c = cmdLine.charAt(i);
            if (c == '\'') {
                int end = cmdLine.indexOf('\'', i + 1);
                if (end == -1) throw new IllegalArgumentException("Unclosed ' in: " + cmdLine);
                cur.append(cmdLine, i + 1, end);
                inArg = true;
                i = end;
            } else if (c == '"') {
                inArg = true;
                i++;
                while (true) {
                    if (i >= len) throw new IllegalArgumentException("Unclosed \" in: " + cmdLine);
                    char d = cmdLine.charAt(i);
                    if (d == '"') break;
                    if (d == '\\' && i + 1 < len && (cmdLine.charAt(i + 1) == '"' || cmdLine.charAt(i + 1) == '\\')) {
                        i++;
                        d = cmdLine.charAt(i);
                    }
                    cur.append(d);
                    i++;
                }
            } else if (c == '\\' && i + 1 < len && isEscapable(cmdLine.charAt(i + 1))) {
                cur.append(cmdLine.charAt(++i));
                inArg = true;
            } else if (Character.isWhitespace(c)) {
                if (inArg) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    inArg = false;
                }
            } else {
                cur.append(c);
                inArg = true;
            }
        }
        if (inArg) out.add(cur.toString());
        return out;
    }

    private static boolean isEscapable(char c) {
        return Character.isWhitespace(c) || c == '"' || c == '\'' || c == '\\';
    }

    /**
     * Runs a command given as one string, split by argsToList.
     */
    public static Results run(String cmdLine) throws IOException, InterruptedException {
        return new SimpleProcess(argsToList(cmdLine)).getResults();
    }

    public static Results run(String... args) throws IOException, InterruptedException {
        return new SimpleProcess(args).getResults();
    }

    public static Results run(List<String> args) throws IOException, InterruptedException {
        return new SimpleProcess(args).getResults();
    }

    /**
     * Runs the command with every line of stdout and stderr passed to lines, stopping it when the
     * task is canceled. A cancel is thrown through the task; a nonzero exit code throws an
     * IOException.
     */
    public static void run(List<String> args, IProgressTask task, Consumer<String> lines) throws Exception {
        SimpleProcess sp = new SimpleProcess(args);
        int exit = sp.runWithProgress(task, lines, lines);
        if (task != null && task.wasCanceled()) task.throwCanceled();
        if (exit != 0) throw new IOException("Command failed with exit code " + exit + ": " + sp.getCommandLine());
    }

    /**
     * Runs a command and returns what it wrote to stdout. A nonzero exit code throws an
     * IOException carrying its stderr.
     */
    public static String command(String... args) throws IOException, InterruptedException {
        Results r = run(args);
        if (r.result != 0) throw new IOException("Command failed (" + r.result + "): " + r.cmd + "\n" + r.getErrorString());
        return r.getOutputString();
    }
}
