package org.jallavex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains a stream on a daemon thread and keeps only its last maxChars characters, so a child
 * process can write as much as it likes to, e.g., stderr without blocking, while the tail stays
 * available for error messages through toString().
 */
public class StreamGobbler extends Thread {
    private static final Log LOG = LogFactory.getLog(StreamGobbler.class);

    private final InputStream in;
    private final int maxChars;
    private final StringBuilder text = new StringBuilder();
    private volatile boolean quit = false;

    public StreamGobbler(String name, InputStream in, int maxChars) {
        super(name);
        this.in = in;
        this.maxChars = maxChars;
        setDaemon(true);
    }

    @Override
    public void run() {
        char[] buf = new char[4096];
        try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
            while (true) {
                int n = reader.read(buf);
                if (n == -1) break;
                append(buf, n);
                // After quit, whatever is already buffered is still taken, then reading stops.
                if (quit && !reader.ready()) break;
            }
        } catch (IOException e) {
            // Closed when the process is destroyed.
            LOG.debug(getName() + " closed: " + e);
        }
    }

    private synchronized void append(char[] buf, int n) {
        text.append(buf, 0, n);
        int over = text.length() - maxChars;
        if (over > 0) text.delete(0, over);
    }

    /**
     * Asks the reader to stop once no more input is waiting. With wait set, this waits up to one
     * second for the reader to finish, so the collected text is complete.
     */
    public void quit(boolean wait) {
        quit = true;
        if (wait) {
            try {
                join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The collected tail of the stream.
     */
    @Override
    public synchronized String toString() {
        return text.toString();
    }
}
