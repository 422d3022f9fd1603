package org.jallavex.player;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Position and seek bookkeeping, time text, tempo filters and volume scaling of the player, and the decoder's output reaching it. */
class AudioPlayerTest {

    @Test
    void positionsAndSeeks() {
        // One second of frames at double speed covers two seconds of the book.
        assertEquals(62000, AudioPlayer.positionMs(60000, 44100, 2f));
        assertEquals(60500, AudioPlayer.positionMs(60000, 44100, 0.5f));
        assertEquals(60000, AudioPlayer.positionMs(60000, -5, 1f));

        // Relative seeks never go before the start; reaching the end of a known file gives -1.
        assertEquals(0, AudioPlayer.seekTarget(10000, -15000, false, 100000));
        assertEquals(25000, AudioPlayer.seekTarget(10000, 15000, false, 100000));
        assertEquals(-1, AudioPlayer.seekTarget(90000, 15000, false, 100000));
        assertEquals(40000, AudioPlayer.seekTarget(90000, 40000, true, 100000));
        assertEquals(500000, AudioPlayer.seekTarget(490000, 10000, false, 0)); // unknown duration

        assertTrue(AudioPlayer.inFile(0, 1000));
        assertFalse(AudioPlayer.inFile(1000, 1000));
        assertFalse(AudioPlayer.inFile(-1, 1000));
        assertTrue(AudioPlayer.inFile(5000, 0));
    }

    @Test
    void timeText() {
        assertEquals("0:00", AudioPlayer.formatTime(-20));
        assertEquals("2:05", AudioPlayer.formatTime(125999));
        assertEquals("1:02:03", AudioPlayer.formatTime(3723000));
    }

    @Test
    void tempoAndVolume() {
        assertNull(AudioPlayer.atempo(1f));
        assertEquals("atempo=1.5000", AudioPlayer.atempo(1.5f));
        // atempo takes 0.5 to 2 per filter, so 4x is two filters.
        assertEquals("atempo=2.0,atempo=2.0000", AudioPlayer.atempo(4f));
        assertEquals("atempo=0.5000", AudioPlayer.atempo(0.5f));

        byte[] pcm = {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc}; // samples 1000 and -1000
        AudioPlayer.scale(pcm, pcm.length, 0.5f);
        assertArrayEquals(new byte[]{(byte) 0xf4, 0x01, 0x0c, (byte) 0xfe}, pcm); // 500 and -500
    }

    @Test
    void theDecodersWholeOutputIsPlayedAfterItHasEnded() {
        AudioRingBuffer ring = new AudioRingBuffer(16384);
        // The decoder writes more than the buffer holds and ends before playback reads any of it.
        new ProcessToBuffer(List.of("sh", "-c", "head -c 60000 /dev/zero"), ring, "zeros");
        long total = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            Thread.sleep(500);
            InputStream in = ring.getInputStream();
            byte[] buf = new byte[4096];
            long n = 0;
            for (int r; (r = in.read(buf)) != -1; ) n += r;
            return n;
        });
        assertEquals(60_000, total);
    }
}
