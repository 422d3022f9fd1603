/*
 * Hands out a new zero-filled 4096-byte array on every call.
 */
package org.jallavex.player;

class AudioStreamSimulator {
    public byte[] getNextAudioChunk() {
        return new byte[4096]; // Placeholder implementation
    }
}
