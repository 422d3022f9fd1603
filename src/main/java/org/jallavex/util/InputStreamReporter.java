package org.jallavex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains a stream (typically a child process's stdout or stderr) on its own daemon thread and hands
 * every line to a consumer. Lines end at "\n", "\r" or "\r\n", so progress lines that a tool
 * rewrites with "\r" (as ffmpeg does) arrive one by one. A consumer that throws does not stop the
 * draining, so the process never blocks on a full pipe.
 */
public class InputStreamReporter extends Thread {
    private static final Log LOG = LogFactory.getLog(InputStreamReporter.class);

    private final InputStream in;
    private final Consumer<String> consumer;

    public InputStreamReporter(String name, InputStream in, Consumer<String> consumer) {
        super(name);
        this.in = in;
        this.consumer = consumer;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (consumer == null) continue;
                try {
                    consumer.accept(line);
                } catch (Throwable th) {
                    LOG.error(getName() + ": error handling line: " + line, th);
                }
            }
        } catch (IOException e) {
            // The stream is closed when its process is destroyed; that simply ends the reading.
            LOG.debug(getName() + " closed: " + e);
        }
    }

    /**
     * Waits until the whole stream has been read and passed on. An interrupt ends the wait early
     * and is kept on the calling thread.
     */
    public void finish() {
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
