package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * Keeps the recent error output of the program. Once installed, everything written to
 * System.err (including the log, which goes to stderr) still reaches the real stderr and is also
 * kept, up to the last HISTORY_BYTES bytes, so a bug report can include it.
 */
public class Console {
    public static final Console instance = new Console();

    static final int HISTORY_BYTES = 256 * 1024;

    private final CircularOutputStream history = new CircularOutputStream(HISTORY_BYTES);
    private boolean installed = false;

    /**
     * Routes System.err through the history. Calling it again does nothing.
     */
    public synchronized void install() {
        if (installed) return;
        installed = true;
        OutputStream keep = new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (history) {
                    history.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (history) {
                    for (int i = 0; i < len; i++) history.write(b[off + i]);
                }
            }
        };
        // The new stream encodes text as the original stderr does, so the console shows it as before.
        String enc = System.getProperty("sun.stderr.encoding");
        Charset cs = enc != null && Charset.isSupported(enc) ? Charset.forName(enc) : Charset.defaultCharset();
        System.setErr(new PrintStream(new TeeOutputStream(System.err, keep), true, cs));
    }

    /**
     * Writes the kept error output to the file (UTF-8), replacing it. Before install the file is
     * empty.
     */
    public void writeErrorHistory(File f) throws IOException {
        String text;
        synchronized (history) {
            text = history.getLastNBytesAsString();
        }
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
    }
}
