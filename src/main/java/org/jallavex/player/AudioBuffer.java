/*
 * Backs a stream of audio bytes with a RandomAccessFile so that one thread can append while
 * another reads from its own position. A reader blocks until enough bytes have been written. One
 * ReentrantLock guards the shared file pointer, and both sides seek before every access. The
 * dataAvailable condition wakes readers after each write and when the writer closes. Closing the
 * writer sets finished, so readers drain what is left and then get -1. close releases the file,
 * and deleteFile closes and then removes it.
 */
package org.jallavex.player;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// A thread-safe, file-backed buffer of audio with one writer and one reader.
public class AudioBuffer {
    /**
     * Shared by the reader and the writer; each moves its pointer, so every access seeks first
     * while holding lock.
     */
    private final RandomAccessFile file;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition dataAvailable = lock.newCondition();
    /**
     * End of the written data and the file offset of the next write.
     */
    private volatile long totalWritten = 0;
    private static final Log log = LogFactory.getLog(AudioBuffer.class);
    private volatile long readPosition = 0;  // Separate read position
    private volatile boolean finished = false;
    private final File audioFile;
    private final _InputStream inputStream;
    private final _OutputStream outputStream;
    /**
     * Used to warn when the first write arrives more than 3000 ms after construction.
     */
    long startTime = System.currentTimeMillis();
    private volatile boolean isClosed = false;

    /**
     * Mode "rw" opens the file and creates it if absent. Existing content is never exposed,
     * because totalWritten starts at 0.
     */
    public AudioBuffer(File file) throws FileNotFoundException {
        super();
        this.audioFile = file;
        this.file = new RandomAccessFile(file, "rw");
        inputStream = new _InputStream();
        outputStream = new _OutputStream();

    }

    public long read_position() {
        return readPosition;
    }


    class _InputStream extends InputStream {
        @Override
        public int read() throws IOException {
            throw new UnsupportedOperationException("Single byte read not supported. Use read(byte[], int, int).");
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            lock.lock();
            try {
                while (len + readPosition > totalWritten && !finished) {
                    try {
                        dataAvailable.await(); // Wait for more data
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }

                // Reached only after finished, once every written byte has been consumed.
                if (readPosition >= totalWritten) {
                    return -1; // No more data
                }

                // A seek is required because writes move the same file pointer.
                file.seek(readPosition); // Move to unread position
                int bytesRead = file.read(b, off, len);

                if (bytesRead > 0) {
                    readPosition += bytesRead; // Advance read position
                }

                return bytesRead;
            } finally {
                lock.unlock();
            }
        }

        public void seek(long pos) throws IOException {
            lock.lock();
            try {
                // Any position from 0 to totalWritten is allowed, including backward for replay;
                // at totalWritten the next read waits for new data.
                if (pos < 0 || pos > totalWritten) {
                    throw new IOException("Seek position out of range");
                }
                readPosition = pos;
            } finally {
                lock.unlock();
            }
        }


        public long bytesAvailable() {
            lock.lock();
            long result = totalWritten - readPosition;
            lock.unlock();
            return result;
        }
    }


    /**
     * Closing the output stream sets finished and wakes blocked readers.
     */
    public void closeWriter() {

        try {
            this.outputStream.close();
        } catch (IOException e) {
            assert (false);
        }
    }

    public long available() {
        return inputStream.bytesAvailable();
    }


    /**
     * Counts bytes written through this buffer, not the file's size on disk.
     */
    public long length() {
        return totalWritten;
    }

    public boolean isFinished() {
        return finished;
    }


    /**
     * InputStream.read(byte[]) forwards to read(b, 0, b.length), so this blocks as described
     * above.
     */
    public int read(byte[] b) throws IOException {
        return inputStream.read(b);

    }

    public void write(byte[] b, int offset, int length) throws IOException {
        outputStream.write(b, offset, length);
    }

    public void write(byte[] b) throws IOException {
        outputStream.write(b, 0, b.length);
    }


    public InputStream getInputStream() {
        return inputStream;
    }

    class _OutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            lock.lock();
            try {
                if (totalWritten == 0) {
                    long firstWrite = System.currentTimeMillis();
                    long delta = firstWrite - startTime;
                    if (delta > 3000) {
                        log.warn("First write to " + audioFile + " took " + delta + " ms");
                    }
                }

                // Writing at totalWritten keeps appends contiguous even after the reader has moved
                // the pointer.
                file.seek(totalWritten); // Write at the end
                file.write(b, off, len);
                totalWritten += len;
                // Every waiting reader rechecks its loop condition against the new totalWritten.
                dataAvailable.signalAll(); // Notify waiting readers
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() throws IOException {
            lock.lock();
            try {
                // Setting finished releases readers waiting for a full len, so each gets whatever
                // remains.
                finished = true;
                dataAvailable.signalAll(); // Notify readers of stream completion
                super.close();
            } finally {
                lock.unlock();
            }
        }
    }

    public void seek(long pos) throws IOException {
        inputStream.seek(pos);
        assert (read_position() == pos);
    }


    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * A second call returns early. The lock stops any read or write from running mid-close, and
     * each step has its own try so that one failure does not skip the rest.
     */
    public void close() {
        if (isClosed) return;
        lock.lock();
        isClosed = true;

        try {
            if (!finished) {
                outputStream.close();
            }
        } catch (Throwable t) {
            log.warn("Error closing outputStream", t);
        }

        try {
            file.close();
        } catch (Throwable t) {
            log.error("Error closing file", t);
        }

        try {
            inputStream.close();
        } catch (Throwable t) {
            log.warn("Error closing inputStream", t);
        }

        lock.unlock();
    }

    public void deleteFile() {
        // The buffer is closed first so the open handle no longer holds the file. Deletion is
        // retried once after 500 ms, and an interrupt during that wait becomes a RuntimeException.
        close();
        if (audioFile.exists()) {
            boolean ok = audioFile.delete();
            if (!ok) {
                log.warn("Unable to delete " + audioFile.getAbsolutePath());
                try {
                    Thread.sleep(500);  // Wait 500 millis
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                ok = audioFile.delete();
                if (!ok) {
                    log.warn("Unable to delete " + audioFile.getAbsolutePath());
                }
            }
            assert (ok);
        }
    }

    public String inspect() {
        // Debug summary of both positions, the finished flag and the unread byte count.
        return "read=" + readPosition + " write=" + totalWritten + " fini=" + finished + " f=" + audioFile + " available=" + available();
    }
}
