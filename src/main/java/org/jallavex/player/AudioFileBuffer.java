/*
 * Buffers a stream in a disk file so that one writer appends while a reader follows behind. Both
 * sides share one RandomAccessFile and one lock: writes go at totalWritten, reads come from
 * readPosition, and each write wakes waiting readers through dataAvailable. A read blocks until
 * its full length is written or the writer closes. close ends writing if needed and releases the
 * file, and deleteFile then removes it.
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

/**
 * An implementation of {@link IAudioBuffer} that stores incoming data in a local file,
 * so large streams are offloaded to disk instead of memory.
 */
public class AudioFileBuffer implements IAudioBuffer {
    /**
     * Reader and writer move the same file pointer, so each seek with its read or write happens
     * under the lock.
     */
    private final RandomAccessFile file;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition dataAvailable = lock.newCondition();
    /**
     * Volatile so length, isFinished and inspect can read it without taking the lock.
     */
    private volatile long totalWritten = 0;
    private static final Log log = LogFactory.getLog(AudioFileBuffer.class);
    private volatile long readPosition = 0;
    private volatile boolean finished = false;
    private final File f;
    private final _InputStream inputStream;
    private final _OutputStream outputStream;
    /**
     * Set at construction and used only to time the first write.
     */
    long startTime = System.currentTimeMillis();

    private volatile boolean isClosed = false;


    public AudioFileBuffer(File file) throws FileNotFoundException {
        this.f = file;
        this.file = new RandomAccessFile(file, "rw");
        inputStream = new _InputStream();
        outputStream = new _OutputStream();
    }

    @Override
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
                // Waits for the whole requested length, not just any data. With readPosition 100,
                // len 50 and totalWritten 120, it waits until 150 bytes are written or the writer
                // closes.
                while ((readPosition + len) > totalWritten && !finished) {
                    try {
                        dataAvailable.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and reports end of stream instead of
                        // throwing.
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }

                // Reached without data only after the writer has finished, so -1 means the stream
                // is truly done.
                if (readPosition >= totalWritten) {
                    return -1; // End of stream
                }

                file.seek(readPosition);
                // After the writer finishes, fewer than len bytes may remain. For example, with 20
                // left it returns 20.
                int bytesRead = file.read(b, off, len);
                if (bytesRead > 0) {
                    readPosition += bytesRead;
                }
                return bytesRead;
            } finally {
                lock.unlock();
            }
        }

        public void seek(long pos) throws IOException {
            lock.lock();
            try {
                // A position equal to totalWritten is allowed; the next read then blocks until
                // more is written.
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


    @Override
    public void closeWriter() {
        try {
            outputStream.close();
        } catch (IOException e) {
            assert (false);
        }
    }

    @Override
    public long available() {
        return inputStream.bytesAvailable();
    }

    @Override
    public long length() {
        return totalWritten;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // InputStream.read(b) delegates to read(b, 0, b.length), so it blocks the same way.
        return inputStream.read(b);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException {
        outputStream.write(b, offset, length);
    }

    @Override
    public void write(byte[] b) throws IOException {
        outputStream.write(b, 0, b.length);
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    class _OutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // Goes through the array write so the lock and wake-up logic is not duplicated.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            lock.lock();
            try {


                // Measures from construction to the first write and logs a warning above 3000 ms.
                if (totalWritten == 0) {
                    long firstWrite = System.currentTimeMillis();
                    long delta = firstWrite - startTime;
                    if (delta > 3000) {
                        log.warn("First write to " + f + " took " + delta + " ms");
                    }
                }
                // Seeks to the end on every write because a read may have moved the shared
                // pointer.
                file.seek(totalWritten);
                file.write(b, off, len);
                totalWritten += len;
                dataAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() throws IOException {
            lock.lock();
            try {
                // Sets finished before signalling so woken readers see it and stop waiting.
                finished = true;
                dataAvailable.signalAll();
                super.close();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        inputStream.seek(pos);
        assert (read_position() == pos);
    }


    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() {
        // Checked before locking, so later calls return at once.
        if (isClosed) return;
        lock.lock();
        isClosed = true;
        try {
            try {
                // Closes the writer first so waiting readers wake. Each close has its own try, so
                // one failure does not skip the others.
                if (!finished) {
                    outputStream.close();
                }
            } catch (Throwable th) {
                log.warn("Error closing outputStream", th);
            }

            try {
                file.close();
            } catch (Throwable th) {
                log.error("Error closing file", th);

            }
            try {

                inputStream.close();
            } catch (Throwable th) {
                log.warn("Error closing inputStream", th);

            }
        } finally {
            lock.unlock();

        }
    }

    /**
     * Closes first, then tries the delete once more after 500 ms if it fails. An interrupt during
     * that pause becomes a RuntimeException.
     */
    public void deleteFile() {
        close();
        if (f.exists()) {
            boolean ok = f.delete();

            // retry once after a short pause
            if (!ok) {
                log.warn("Unable to delete " + f.getAbsolutePath());
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                ok = f.delete();
                if (!ok) log.warn("Unable to delete " + f.getAbsolutePath());
            }

            assert (ok);
        }
    }

    @Override
    public String inspect() {
        // Only the available() call takes the lock; the other fields are read as they stand.
        return "read=" + readPosition + " write=" + totalWritten + " fini=" + finished + " f=" + f + " available=" + available();
    }


}
