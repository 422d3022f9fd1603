/*
 * Buffers a byte stream between producing and consuming threads in a fixed-size circular array,
 * guarded by one ReentrantLock with conditions for data, space and a fill threshold. Writers go
 * through _OutputStream and block while the array is full; readers go through _InputStream and
 * block while it is empty. A reader also holds off while the buffer is marked starved, until the
 * fill reaches thresholdBytes, the writer finishes or five seconds pass. A read that drops the
 * fill below the threshold marks it starved again. A daemon monitor thread polls every 100 ms to
 * clear that flag and wake waiting readers.
 */
package org.jallavex.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioRingBuffer implements IAudioBuffer {
    /**
     * Circular storage; byte number n of the whole stream sits at index n % capacity.
     */
    private final byte[] buffer;
    private final int capacity;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition dataAvailable = lock.newCondition();
    private final Condition spaceAvailable = lock.newCondition();
    /**
     * Awaited only by a starved reader; it is signalled only by the monitor thread and by closing
     * the writer.
     */
    private final Condition bufferThresholdReached = lock.newCondition();
    private static final Log log = LogFactory.getLog(AudioRingBuffer.class);
    private boolean verbose = false; // Set to true to enable verbose logging

    // Default threshold percentage to trigger playback (50% of buffer size)
    private static final float DEFAULT_BUFFER_THRESHOLD = 0.5f;

    // Maximum time to wait for threshold (5 seconds)
    private static final long THRESHOLD_WAIT_TIMEOUT_MS = 5000;

    /**
     * Array indexes of the next byte to write and to read, always kept equal to totalWritten %
     * capacity and totalRead % capacity.
     */
    private volatile int writePosition = 0;
    private volatile int readPosition = 0;
    /**
     * Running byte counts since creation; their difference is the fill, which stays between 0 and
     * capacity. They change only under the lock, and volatile lets getters such as length() read
     * them without it.
     */
    private volatile long totalWritten = 0;
    private volatile long totalRead = 0;
    /**
     * Set once the writer is closed; readers then return -1 when the buffer is empty, and further
     * writes throw.
     */
    private volatile boolean finished = false;
    private volatile boolean isClosed = false;
    private volatile boolean bufferStarved = true; // Initial state is starved
    private final float bufferThreshold; // Percentage of buffer size to wait for
    private final int thresholdBytes; // Actual bytes to wait for

    // Background thread to monitor buffer fill level
    private final Thread monitorThread;
    private volatile boolean monitorRunning = true;

    private final _InputStream inputStream;
    private final _OutputStream outputStream;

    /**
     * Creation time, compared with the time of the first write so that a warning is logged when
     * more than 3000 ms have passed.
     */
    long startTime = System.currentTimeMillis();

    public AudioRingBuffer(int bufferSize) {
        this(bufferSize, DEFAULT_BUFFER_THRESHOLD);
    }

    /**
     * The threshold must lie in (0, 1]; a value of exactly 1 makes a starved reader wait for a
     * completely full buffer.
     */
    public AudioRingBuffer(int bufferSize, float threshold) {
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Buffer size must be positive");
        }
        if (threshold <= 0 || threshold > 1) {
            throw new IllegalArgumentException("Threshold must be between 0.0 and 1.0");
        }

        this.capacity = bufferSize;
        this.buffer = new byte[bufferSize];
        this.bufferThreshold = threshold;
        // For example, 4096 bytes at 0.5 gives 2048. The cast truncates, so a tiny buffer can
        // yield 0, and the starved state then clears at once.
        this.thresholdBytes = (int) (bufferSize * threshold);
        this.bufferStarved = true; // Always start in starved state until we have enough data

        inputStream = new _InputStream();
        outputStream = new _OutputStream();

        if (verbose) {
            log.info("AudioRingBuffer created with " + bufferSize + " bytes and " +
                    (threshold * 100) + "% threshold (" + thresholdBytes + " bytes)");
        }

        // Start the monitor thread to check buffer fill level periodically
        monitorThread = new Thread(this::monitorBufferFill);
        // Daemon, so a buffer that is never closed does not keep the JVM alive; the loop ends once
        // close() sets isClosed.
        monitorThread.setDaemon(true);
        monitorThread.setName("AudioBufferMonitor");
        monitorThread.start();
    }

    /**
     * Background thread that monitors the buffer fill level and updates the starved state
     * regardless of whether the playback thread is waiting for data.
     */
    private void monitorBufferFill() {
        if (verbose) log.info("Buffer monitor thread started");

        try {
            // Exits within one sleep interval after close() sets isClosed.
            while (monitorRunning && !isClosed) {
                boolean signalNeeded = false;

                lock.lock();
                try {
                    long available = totalWritten - totalRead;

                    // If we're currently marked as starved but have enough data, update state
                    if (bufferStarved && available >= thresholdBytes) {
                        if (verbose) log.info("Monitor: Buffer threshold reached (" + available + "/" + thresholdBytes + ") but still marked as starved. Signaling playback resume.");
                        bufferStarved = false;
                        signalNeeded = true;
                    }
                } finally {

                    // Signal waiting threads if needed
                    if (signalNeeded) {
                        // signalAll must run while the lock is held, so it sits in the finally
                        // block before unlock().
                        bufferThresholdReached.signalAll();
                    }
                    lock.unlock();
                }

                // Sleep briefly before checking again
                Thread.sleep(100); // Check every 100ms
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info("Buffer monitor thread interrupted");
        } catch (Exception e) {
            log.error("Error in buffer monitor thread", e);
        } finally {
            if (verbose) log.info("Buffer monitor thread stopped");
        }
    }

    @Override
    public long read_position() {
        return totalRead;
    }

    @Override
    public long available() {
        lock.lock();
        try {
            return totalWritten - totalRead;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public long length() {
        // Total bytes ever written, not the current fill.
        return totalWritten;
    }



    @Override
    public boolean isFinished() {
        return finished;
    }


    @Override
    public int read(byte[] b) throws IOException {
        // The inherited InputStream.read(byte[]) asks for up to b.length bytes and may return
        // fewer.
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

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void closeWriter() {
        try {
            // Marks the stream finished and wakes readers, so they drain what remains and then get
            // -1.
            outputStream.close();
        } catch (IOException e) {
            log.error("Error closing output stream", e);
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        inputStream.seek(pos);
    }

    @Override
    public void close() {
        // Checked before locking, so repeated calls return at once.
        if (isClosed) return;
        lock.lock();
        try {
            isClosed = true;
            try {
                // Closing a still-open writer wakes any reader blocked on data or on the
                // threshold, so it can finish instead of waiting.
                if (!finished) {
                    outputStream.close();
                }
            } catch (Throwable th) {
                log.warn("Error closing outputStream", th);
            }
            try {
                // _InputStream.close() has an empty body, so readers are released only through the
                // writer's close above.
                inputStream.close();
            } catch (Throwable th) {
                log.warn("Error closing inputStream", th);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String inspect() {
        // Most fields are read without the lock, and available() locks separately for each call,
        // so the values can come from slightly different moments while other threads run.
        return "read=" + totalRead +
                " write=" + totalWritten +
                " readPos=" + readPosition +
                " writePos=" + writePosition +
                " fini=" + finished +
                " size=" + capacity +
                " available=" + available() +
                " free=" + (capacity - available()) +
                " starved=" + bufferStarved +
                " threshold=" + (bufferThreshold * 100) + "%";
    }

    /**
     * Checks if the audio buffer is currently in a starved state (waiting for sufficient data).
     * @return true if the buffer is starved, false otherwise
     */
    public boolean isStarved() {
        return bufferStarved;
    }

    /**
     * Returns the current fill level of the buffer as a percentage (0.0 to 1.0).
     * @return The buffer fill level as a float between 0.0 and 1.0
     */
    public float getFillLevel() {
        lock.lock();
        try {
            long available = totalWritten - totalRead;
            // For example, 250 buffered bytes in a 1000-byte buffer gives 0.25.
            return (float) available / capacity;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the configured threshold percentage for buffer starvation.
     * @return The threshold as a float between 0.0 and 1.0
     */
    public float getBufferThreshold() {
        return bufferThreshold;
    }

    /**
     * Consumer side: all reading, seeking and starvation handling run under the outer lock on the
     * shared array and counters.
     */
    class _InputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] singleByte = new byte[1];
            int bytesRead = read(singleByte, 0, 1);
            // Masks to 0–255 so that a stored 0xFF byte is not mistaken for the -1 end-of-stream
            // value.
            return bytesRead == 1 ? singleByte[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }

            // A zero-length read returns at once, without taking the lock or waiting, as the
            // InputStream contract requires.
            if (len == 0) {
                return 0;
            }

            lock.lock();
            try {
                // Calculate current available bytes
                long currentAvailable = totalWritten - totalRead;

                // Log current buffer fill level if verbose mode is on
                if (bufferStarved && verbose) {
                    log.info("Read operation - Buffer currently has " + currentAvailable + "/" + thresholdBytes +
                            " bytes (" + String.format("%.1f", (float)currentAvailable/capacity * 100) + "% full)");
                }

                // If we have enough data now, take action immediately
                if (bufferStarved && currentAvailable >= thresholdBytes) {
                    if (verbose) log.info("Buffer marked as starved but has sufficient data (" + currentAvailable + "/" + thresholdBytes + " bytes), resuming playback");
                    bufferStarved = false;
                }
                // If buffer is still starved and we're not finished, wait
                else if (bufferStarved && !finished) {
                    if (verbose) log.info("Buffer is starved, waiting for threshold (" + thresholdBytes + " bytes, current: " + currentAvailable + " bytes)");
                    try {
                        long startWait = System.currentTimeMillis();
                        long remainingWaitTime = THRESHOLD_WAIT_TIMEOUT_MS;

                        // Both flags are checked again after every wake-up, because signalAll also
                        // fires on close and await may wake spuriously. The remaining time is
                        // recomputed from startWait, so the total wait stays near 5000 ms.
                        while (bufferStarved && !finished && remainingWaitTime > 0) {
                            boolean signaled = bufferThresholdReached.await(remainingWaitTime, TimeUnit.MILLISECONDS);

                            // After the full timeout the reader gives up on the threshold and
                            // takes whatever is there, which can still mean blocking below if
                            // nothing has been written.
                            if (!signaled) {
                                // Timeout occurred - use whatever data is available
                                currentAvailable = totalWritten - totalRead;
                                if (verbose) log.info("Threshold wait timeout. Current buffer: " + currentAvailable + "/" + thresholdBytes + " bytes. Proceeding with playback anyway.");
                                bufferStarved = false;
                                break;
                            }

                            // Update remaining wait time
                            long elapsed = System.currentTimeMillis() - startWait;
                            remainingWaitTime = THRESHOLD_WAIT_TIMEOUT_MS - elapsed;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for buffer threshold");
                    }
                }

                // Wait until data is available or stream is finished
                while (totalRead >= totalWritten) {
                    if (finished) {
                        return -1;
                    }
                    try {
                        dataAvailable.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while waiting for data");
                    }
                }

                // Takes at most len bytes and never more than are buffered, so a read may return
                // fewer bytes than asked.
                int available = (int) Math.min(totalWritten - totalRead, len);
                // Splits the copy at the array end. With capacity 8, readPosition 6 and 5 bytes to
                // read, 2 come from indexes 6–7 and 3 from 0–2, and readPosition becomes (6 + 5) %
                // 8 = 3.
                int bytesToEnd = Math.min(available, capacity - readPosition);

                System.arraycopy(buffer, readPosition, b, off, bytesToEnd);
                if (bytesToEnd < available) {
                    System.arraycopy(buffer, 0, b, off + bytesToEnd, available - bytesToEnd);
                }

                readPosition = (readPosition + available) % capacity;
                totalRead += available;

                // Freed space may unblock a writer waiting in _OutputStream.write.
                spaceAvailable.signalAll();

                // Check if we need to enter starved state (buffer fell below threshold)
                if (!bufferStarved && (totalWritten - totalRead) < thresholdBytes) {
                    bufferStarved = true;
                    if (verbose) log.info("Buffer fell below threshold, entering starved state (" +
                            (totalWritten - totalRead) + "/" + capacity + " bytes, " +
                            (float)(totalWritten - totalRead)/capacity * 100 + "% full)");
                }

                return available;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Moves the read point to absolute byte pos, which must still be in the array. With
         * capacity 1000 and 2500 bytes written, valid positions run from 1500 to 2500, and pos
         * 1800 maps to index 800.
         */
        public void seek(long pos) throws IOException {
            lock.lock();
            try {
                long oldestByte = Math.max(0, totalWritten - capacity);
                if (pos < oldestByte || pos > totalWritten) {
                    throw new IOException("Seek position " + pos + " out of range. " +
                            "Valid range is " + oldestByte + " to " + totalWritten);
                }
                // Seeking back raises the fill and leaves less space for the writer; seeking
                // forward frees space, hence the signal below. The starved flag is not touched.
                totalRead = pos;
                readPosition = (int) (pos % capacity);
                spaceAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }

        public long bytesAvailable() {
            lock.lock();
            try {
                return totalWritten - totalRead;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() throws java.io.IOException {
        }
    }

    /**
     * Producer side: copies bytes into the array under the outer lock, blocking whenever the array
     * is full.
     */
    class _OutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // The byte cast keeps only the low 8 bits of b.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }

            if (len == 0) {
                return;
            }

            lock.lock();
            try {
                // Once the writer is closed, every further non-empty write fails.
                if (finished) {
                    throw new IOException("Buffer is closed");
                }

                // Runs only on the first non-empty write, since totalWritten stays 0 until then.
                if (totalWritten == 0) {
                    long firstWrite = System.currentTimeMillis();
                    long delta = firstWrite - startTime;

                    if (delta > 3000)
                        log.warn("First write to buffer took " + delta + " ms");
                }

                int written = 0;
                // A write larger than the free space goes in pieces, with a wait for the reader
                // between them. The call returns only when all len bytes are stored; bytes stored
                // before an interrupt stay in the buffer.
                while (written < len) {
                    // Wait for space if buffer is full
                    while (totalWritten - totalRead >= capacity) {
                        try {
                            spaceAvailable.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Interrupted while waiting for space");
                        }
                    }

                    // Example: capacity 1000, fill 900 and 300 bytes left. This pass stores 100,
                    // the loop waits for space, and later passes store the other 200.
                    int available = (int) Math.min(capacity - (totalWritten - totalRead), len - written);
                    int bytesToEnd = Math.min(available, capacity - writePosition);

                    System.arraycopy(b, off + written, buffer, writePosition, bytesToEnd);
                    if (bytesToEnd < available) {
                        System.arraycopy(b, off + written + bytesToEnd, buffer, 0, available - bytesToEnd);
                    }

                    writePosition = (writePosition + available) % capacity;
                    totalWritten += available;
                    written += available;

                    // Wakes readers blocked on an empty buffer. A reader waiting on the threshold
                    // is woken by the monitor's poll, not here.
                    dataAvailable.signalAll();
                }

                // Note: We don't update bufferStarved here - the monitor thread handles that
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() throws IOException {
            lock.lock();
            try {
                // Sets finished under the lock and wakes both kinds of waiting reader. Bytes
                // already buffered stay readable.
                finished = true;
                dataAvailable.signalAll();
                bufferThresholdReached.signalAll();
                super.close();
            } finally {
                lock.unlock();
            }
        }
    }

}
