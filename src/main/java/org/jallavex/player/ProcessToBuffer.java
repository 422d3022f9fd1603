/*
 * Runs an external command and copies its standard output into an IAudioBuffer on a daemon thread
 * that the constructor starts. The constructor joins the arguments into a logged command line; if
 * the process cannot start, the exception text goes into error, finished is set and no thread is
 * made. job reads blocks until end of stream or until quit() sets a reason, while a StreamGobbler
 * reads standard error. On a normal end it checks the exit code and that the buffer is non-empty,
 * and its finally block closes the buffer's writer and sets finished. Callers poll isFinished and
 * getError for the outcome.
 */
package org.jallavex.player;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.util.EventTimer;
import org.jallavex.util.StreamGobbler;
import org.jallavex.util.Util;

public class ProcessToBuffer {
    private static final Log log = LogFactory.getLog(ProcessToBuffer.class);

    /**
     * Empty means keep running; any non-empty text is the reason given to quit() and stops the
     * read loop. Volatile so the reading thread sees the change.
     */
    volatile String quit = "";

    final IAudioBuffer stream;
    final Thread thread;
    final Process process;
    final String name;
    int errLength = 4096;
    boolean finished;
    String error = "";
    final String cmd;

    public ProcessToBuffer(List<String> args, IAudioBuffer stream, String name) {
        this.stream = stream;
        String _cmd = "";
        // Arguments holding a space are quoted only in the logged line; ProcessBuilder gets the
        // list unchanged. Example: [a, b c] logs as a "b c".
        for (String arg : args) {
            if (arg.contains(" "))
                _cmd += "\"" + arg + "\" ";
            else
                _cmd += arg + " ";
        }
        cmd = _cmd;
        log.info(cmd);

        ProcessBuilder pb = new ProcessBuilder(args);
        this.name = name;
        Process p = null;
        try {
            p = pb.start();
        } catch (IOException e) {
            error = e.toString();
            finished = true;
            log.error(e);
        }
        // Stays null when start failed, and then no thread is created.
        process = p;

        if (p != null) {

            thread = new Thread(() -> job());
            thread.setName("ffmpeg to pcm");
            thread.setDaemon(true);
            thread.start();
        } else {
            thread = null;
        }
    }

    public String toString() {
        return name;
    }

    public void job() {
        final int SIZE = 10240;
        byte[] buffer = new byte[SIZE];
        InputStream is;
        StreamGobbler errorGobbler = null;
        // Guard for a process that never started; error then holds the exception text.
        if (finished) {
            assert !error.isEmpty();
            return;
        }

        try {
            long start = System.currentTimeMillis();

            is = process.getInputStream();
            // Standard error is read on its own thread while standard output is read here, so
            // neither pipe is left unread.
            errorGobbler = new StreamGobbler("error", process.getErrorStream(), errLength);
            errorGobbler.start();
            // Stops on quit or end of stream (-1); bytes still unread after the process exits are
            // drained by this loop.
            while (true) {
                // check if we need to give up.
                if (!quit.isEmpty()) break;

                int read = is.read(buffer);

                // A read may return fewer than 10240 bytes; only the bytes read are written.
                if (read == -1) break;

                stream.write(buffer, 0, read);
            }

            long end = System.currentTimeMillis();
            // After quit() the exit-code and empty-buffer checks are skipped, since the process
            // was destroyed on purpose.
            if (!quit.isEmpty()) {
                // short circuit, destroy called.
                log.info("Detected quit stream " + this + " " + quit);
            } else {
                errorGobbler.quit(true);
                // Waits up to 5 seconds, then destroys and waits without limit, so exitValue below
                // is only read from an exited process.
                boolean ok = process.waitFor(5, TimeUnit.SECONDS);
                if (!ok) {
                    log.warn("Process did not finish in 5 seconds, destroying");
                    process.destroy();
                    process.waitFor();
                }
                int exitValue = process.exitValue();
                // A nonzero exit code, or an empty buffer below, reaches the catch block and
                // becomes the recorded error.
                if (exitValue != 0) {
                    throw new Exception("Error with ffmpeg exitValue " + exitValue);
                }

                if (stream.length() == 0) {
                    throw new Exception("No bytes available for streaming");
                }
            }

            // Elapsed time is whole seconds, so 1999 ms logs as 1.
            log.info("Streamed " + this + " to " + Util.instance.byteCountToString(stream.length()) + " pcm in " + (end - start) / 1000 + " seconds.");

        } catch (Throwable e) {
            if (errorGobbler != null) {
                try {
                    // Gives the error reader up to one second before it is logged.
                    errorGobbler.join(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
            log.error("Error with ffmpeg: " + cmd + "\nError:" + errorGobbler, e);
            // getError returns this text; it stays empty on success and after a quit.
            error = "" + e;
        } finally {
            // A process still alive after a failure is destroyed before the writer is closed.
            if (process != null && process.isAlive()) {
                process.destroy();
            }

            stream.closeWriter();

            log.info(this + " audio to pcm finished " + error + " length=" + stream.length() + " quit=" + quit);
            finished = true;
        }
    }

    /**
     * Sets the reason before destroying the process, so the loop that wakes from the interrupted
     * read sees quit and skips the exit checks.
     */
    public void quit(String why) {
        quit = why;
        if (process != null) {
            if (process.isAlive()) {
                EventTimer evt = new EventTimer();
                process.destroy();
                log.info("Quit stream " + this + " " + why + " " + evt.report("destroy"));

            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public String getError() {
        return error;
    }
}
