/*
 * Defines a byte buffer that is filled through write or getOutputStream and drained through read
 * or getInputStream. It reports absolute byte positions for reading, total length and seeking, and
 * AudioRingBuffer implements it.
 */
package org.jallavex.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IAudioBuffer {
    long read_position();

    long available();

    long length();

    boolean isFinished();

    int read(byte[] b) throws IOException;

    void write(byte[] b, int offset, int length) throws IOException;

    void write(byte[] b) throws IOException;

    InputStream getInputStream();

    OutputStream getOutputStream();

    void closeWriter();

    void seek(long pos) throws IOException;

    void close();
    String inspect();
}
