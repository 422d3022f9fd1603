package org.jallavex.util;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps only the last bufferSize bytes written. A size of 0 makes write throw ArithmeticException
 * on the modulo.
 */
public class CircularOutputStream extends OutputStream {
    private final byte[] buffer;
    private int currentPosition;
    private boolean bufferFull;
    private final int bufferSize;

    public CircularOutputStream(int bufferSize) {
        this.buffer = new byte[bufferSize];
        this.bufferSize = bufferSize;
        this.currentPosition = 0;
        this.bufferFull = false;
    }

    @Override
    public void write(int b) {
        buffer[currentPosition] = (byte) b;
        // Wrapping back to index 0 means every slot holds data, and from then on the oldest byte
        // is at currentPosition.
        currentPosition = (currentPosition + 1) % bufferSize;
        if (currentPosition == 0) {
            bufferFull = true;
        }
    }

    public String getLastNBytesAsString() {
        byte[] result;

        if (bufferFull) {
            // If the buffer has wrapped around, we need to copy the relevant part of the buffer
            result = new byte[bufferSize];
            // Oldest part first, then the newer part. For size 4 with position 1, bytes 1..3 come
            // before byte 0.
            System.arraycopy(buffer, currentPosition, result, 0, bufferSize - currentPosition);
            System.arraycopy(buffer, 0, result, bufferSize - currentPosition, currentPosition);
        } else {
            // If the buffer hasn't wrapped around yet, we can just copy the data up to 'currentPosition'
            result = new byte[currentPosition];
            System.arraycopy(buffer, 0, result, 0, currentPosition);
        }

        // Convert the byte array to String using UTF-8 encoding
        return new String(result, StandardCharsets.UTF_8);
    }
}
