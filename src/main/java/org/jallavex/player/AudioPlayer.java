package org.jallavex.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.convert.FFMPEG;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.swt.manager.player.PlayQueueItem;

/**
 * Plays one queue item (one audio file of a book). ffmpeg decodes the file from a position, at the
 * playing speed (atempo filter), to 16 bit stereo PCM; ProcessToBuffer copies that into an
 * AudioRingBuffer, and a playing thread scales it by the volume and writes it to a SourceDataLine.
 * A seek or a speed change starts a new decoding from the new position.
 * <p>
 * Positions are relative to the file unless said otherwise; item.file_position_ms is where the file
 * starts in the book. The listener gets a PlayerStatus on each state change and about five times a
 * second while playing; the final STOPPED status has completed set when the file played to its end.
 */
public class AudioPlayer implements IPlayer {
    private static final Log LOG = LogFactory.getLog(AudioPlayer.class);

    /**
     * Volume (0..1) and speed given to the next AudioPlayer made.
     */
    public static float volume = .85f;
    public static float speed = 1;

    static final int SAMPLE_RATE = 44100;
    static final int FRAME_BYTES = 4; // 16 bit, 2 channels
    static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
    static final int RING_BYTES = SAMPLE_RATE * FRAME_BYTES * 2; // two seconds of decoded audio
    static final int LINE_BYTES = SAMPLE_RATE * FRAME_BYTES / 2; // half a second in the device
    static final int CHUNK = 4096;
    static final long REPORT_MS = 200;

    final PlayQueueItem item;
    final File file;
    private final Object lock = new Object();

    private volatile float gain;
    private volatile float rate;
    private PlayerListener listener;

    private SourceDataLine line;
    private Thread thread;
    private volatile boolean paused = false;
    private volatile boolean stopped = true;
    /**
     * Set when a seek went past the end of the file: the file counts as played to its end.
     */
    private volatile boolean endReached = false;
    /**
     * Where the next decoding starts (relative ms), or -1 when the current one goes on.
     */
    private long pendingStart;

    // The current decoding: its start, speed, and the device frame count when it began.
    private ProcessToBuffer decoder;
    private AudioRingBuffer ring;
    private long segmentStartMs;
    private float segmentSpeed = 1;
    private long segmentFrameBase;

    private volatile long fileDurationMs = -1; // unknown until probed

    public AudioPlayer(PlayQueueItem item) {
        this.item = item;
        this.file = item.file;
        this.gain = volume;
        this.rate = speed;
        this.pendingStart = Math.max(0, item.start_ms);
        this.segmentStartMs = pendingStart;
    }

    /**
     * "H:MM:SS" from an hour on, else "M:SS"; negative times count as 0.
     */
    public static String formatTime(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        if (h > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    @Override
    public void setListener(PlayerListener l) {
        listener = l;
    }

    /**
     * Starts playing from the item's start (or resumes after pause). Throws when no audio line can
     * be opened.
     */
    @Override
    public void play() throws Exception {
        PlayerStatus s;
        synchronized (lock) {
            if (thread != null && thread.isAlive()) {
                if (!paused) return;
                paused = false;
                line.start();
                lock.notifyAll();
                s = status(PlayerState.PLAYING);
            } else {
                SourceDataLine l = AudioSystem.getSourceDataLine(FORMAT);
                l.open(FORMAT, LINE_BYTES);
                l.start();
                line = l;
                stopped = false;
                paused = false;
                endReached = false;
                thread = new Thread(this::run, "audio player " + file.getName());
                thread.setDaemon(true);
                thread.start();
                if (fileDurationMs < 0) {
                    Thread probe = new Thread(this::probeDuration, "duration " + file.getName());
                    probe.setDaemon(true);
                    probe.start();
                }
                s = status(PlayerState.PLAYING);
                s.setBuffering(true);
            }
        }
        s.redraw_all = true;
        send(s);
    }

    @Override
    public void pause() {
        PlayerStatus s;
        synchronized (lock) {
            if (stopped || paused) return;
            paused = true;
            line.stop();
            s = status(PlayerState.PAUSED);
        }
        s.redraw_all = true;
        send(s);
    }

    public boolean isPaused() {
        return paused && !stopped;
    }

    /**
     * Stops playing and waits (briefly) until the playing thread has released the device and sent
     * the final STOPPED status; called from the playing thread itself, it does not wait.
     */
    @Override
    public void stop() {
        Thread t;
        synchronized (lock) {
            if (stopped) return;
            stopped = true;
            lock.notifyAll();
            line.stop();
            line.flush();
            t = thread;
            t.interrupt();
        }
        if (Thread.currentThread() != t) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Whether ms, a position in the book, lies in this file.
     */
    public boolean canSeek(long ms) {
        return inFile(ms - item.file_position_ms, fileDurationMs);
    }

    static boolean inFile(long rel, long duration) {
        return rel >= 0 && (duration <= 0 || rel < duration);
    }

    /**
     * Moves to ms in the book (absolute) or by ms from the current position. A relative move is
     * kept within the file; reaching its end ends the file as if played through. An absolute
     * position outside the file throws.
     */
    @Override
    public void seek(long ms, boolean absolute) throws Exception {
        if (absolute && !canSeek(ms))
            throw new IOException("Position " + formatTime(ms) + " is not in " + file.getName());
        long target = seekTarget(getPosition(), ms - (absolute ? item.file_position_ms : 0), absolute, fileDurationMs);
        if (target < 0) { // past the end
            endReached = true;
            stop();
            return;
        }
        PlayerStatus s;
        synchronized (lock) {
            pendingStart = target;
            if (stopped) return; // used by the next play()
            lock.notifyAll();
            line.flush();
            thread.interrupt();
            s = status(paused ? PlayerState.PAUSED : PlayerState.PLAYING);
        }
        s.setSeeking(true);
        send(s);
    }

    /**
     * The relative position a seek goes to: ms itself when absolute, else current + ms; never
     * before 0. -1 when it reaches the end of a file of known duration.
     */
    static long seekTarget(long current, long ms, boolean absolute, long duration) {
        long t = Math.max(0, absolute ? ms : current + ms);
        if (duration > 0 && t >= duration) return -1;
        return t;
    }

    @Override
    public void setSpeed(float s) {
        synchronized (lock) {
            if (s == rate) return;
            long pos = getPosition();
            rate = s;
            if (stopped) return;
            // Decode again from here with the new tempo.
            pendingStart = pos;
            lock.notifyAll();
            line.flush();
            thread.interrupt();
        }
    }

    @Override
    public void setVolume(float v) {
        gain = Math.max(0, Math.min(1, v));
    }

    /**
     * The position in the file in ms.
     */
    @Override
    public long getPosition() {
        synchronized (lock) {
            if (pendingStart >= 0) return pendingStart;
            long frames = line == null ? 0 : line.getLongFramePosition() - segmentFrameBase;
            return positionMs(segmentStartMs, frames, segmentSpeed);
        }
    }

    /**
     * Position after frames played of a decoding that began at startMs with the given speed: each
     * frame is 1/44100 s of sound, which covers speed times as much of the book.
     */
    static long positionMs(long startMs, long frames, float speed) {
        return startMs + Math.round(Math.max(0, frames) * 1000.0 * speed / SAMPLE_RATE);
    }

    /**
     * The ffmpeg atempo filter for a speed, or null for normal speed. Each atempo takes 0.5 to
     * 2.0, so faster or slower speeds chain several.
     */
    static String atempo(float speed) {
        if (Math.abs(speed - 1) < 0.001f) return null;
        List<String> parts = new ArrayList<>();
        double s = speed;
        while (s > 2) {
            parts.add("atempo=2.0");
            s /= 2;
        }
        while (s < 0.5) {
            parts.add("atempo=0.5");
            s /= 0.5;
        }
        parts.add(String.format(Locale.ROOT, "atempo=%.4f", s));
        return String.join(",", parts);
    }

    /**
     * Scales len bytes of 16 bit little-endian samples by v (0..1) in place.
     */
    static void scale(byte[] b, int len, float v) {
        if (v >= 0.999f) return;
        for (int i = 0; i + 1 < len; i += 2) {
            int sample = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            int out = Math.round(sample * v);
            b[i] = (byte) out;
            b[i + 1] = (byte) (out >> 8);
        }
    }

    List<String> decodeArgs(long startMs, float tempo) {
        List<String> args = new ArrayList<>(List.of(FFMPEG.getExecutable(), "-v", "error", "-nostdin",
                "-ss", String.format(Locale.ROOT, "%.3f", startMs / 1000.0), "-i", file.getAbsolutePath(),
                "-vn", "-map", "0:a:0"));
        String filter = atempo(tempo);
        if (filter != null) {
            args.add("-filter:a");
            args.add(filter);
        }
        args.addAll(List.of("-f", "s16le", "-acodec", "pcm_s16le", "-ar", "" + SAMPLE_RATE, "-ac", "2", "-"));
        return args;
    }

    // Runs with the lock held.
    private void startSegment(long startMs) {
        endSegment();
        line.flush();
        segmentStartMs = startMs;
        segmentSpeed = rate;
        segmentFrameBase = line.getLongFramePosition();
        ring = new AudioRingBuffer(RING_BYTES, 0.25f);
        decoder = new ProcessToBuffer(decodeArgs(startMs, segmentSpeed), ring, file.getName());
        if (decoder.isFinished()) ring.closeWriter(); // ffmpeg did not start: the reader sees the end
    }

    private void endSegment() {
        if (decoder == null) return;
        decoder.quit("seek or stop");
        ring.close();
        try {
            ring.seek(ring.length()); // frees space, so a writer waiting for it sees the quit
        } catch (IOException e) {
            LOG.debug(e);
        }
        decoder = null;
    }

    /**
     * The playing thread: reads decoded audio and writes it to the device until the file ends or
     * playing stops.
     */
    private void run() {
        byte[] buf = new byte[CHUNK];
        int carry = 0; // bytes of an incomplete frame kept for the next write
        boolean completed = false;
        long lastReport = 0;
        try {
            while (true) {
                AudioRingBuffer r;
                ProcessToBuffer d;
                synchronized (lock) {
                    Thread.interrupted(); // an interrupt only wakes this thread to look at the state
                    if (stopped) break;
                    if (pendingStart >= 0) {
                        startSegment(pendingStart);
                        pendingStart = -1;
                        carry = 0;
                    }
                    r = ring;
                    d = decoder;
                }

                int n;
                try {
                    n = r.getInputStream().read(buf, carry, buf.length - carry);
                } catch (IOException e) {
                    continue; // interrupted: stop, seek or speed change
                }
                if (n < 0) {
                    synchronized (lock) {
                        if (stopped || pendingStart >= 0) continue;
                    }
                    line.drain();
                    completed = d.getError().isEmpty();
                    if (!completed) LOG.error("Unable to play " + file + ": " + d.getError());
                    break;
                }
                n += carry;
                int whole = n - n % FRAME_BYTES;
                scale(buf, whole, gain);
                if (!write(buf, whole)) continue;
                carry = n - whole;
                System.arraycopy(buf, whole, buf, 0, carry);

                long now = System.currentTimeMillis();
                if (now - lastReport >= REPORT_MS) {
                    lastReport = now;
                    report(PlayerState.PLAYING, false, false);
                }
            }
        } catch (Throwable th) {
            LOG.error("Error playing " + file, th);
        } finally {
            synchronized (lock) {
                stopped = true;
                paused = false;
                long pos = getPosition();
                endSegment();
                line.close();
                pendingStart = pos; // where play() starts again

            }
            report(PlayerState.STOPPED, true, completed || endReached);
        }
    }

    /**
     * Writes to the device, waiting while paused. False when a seek or stop came first.
     */
    private boolean write(byte[] buf, int n) {
        int off = 0;
        while (off < n) {
            synchronized (lock) {
                try {
                    while (paused && !stopped && pendingStart < 0) lock.wait();
                } catch (InterruptedException e) {
                    return false; // woken for a stop, seek or speed change
                }
                if (stopped || pendingStart >= 0) return false;
            }
            off += line.write(buf, off, n - off);
        }
        return true;
    }

    private void probeDuration() {
        try {
            long d = FFProbe.getDuration(file);
            fileDurationMs = d > 0 ? d : 0;
        } catch (Exception e) {
            LOG.warn("Unable to determine the duration of " + file, e);
            fileDurationMs = 0;
        }
    }

    private PlayerStatus status(PlayerState state) {
        PlayerStatus s = new PlayerStatus(item, gain, rate);
        s.player = this;
        s.state = state;
        s.setRelativePosition(getPosition());
        return s;
    }

    private void report(PlayerState state, boolean redraw, boolean completed) {
        PlayerStatus s = status(state);
        s.redraw_all = redraw;
        s.completed = completed;
        send(s);
    }

    private void send(PlayerStatus s) {
        PlayerListener l = listener;
        if (l == null) return;
        try {
            l.statusChanged(s);
        } catch (Throwable th) {
            LOG.error("listener", th);
        }
    }

    public String inspect() {
        String out = "AudioPlayer: " + item + "\n";
        out += "position: " + formatTime(getPosition()) + " duration: " + formatTime(fileDurationMs) + "\n";
        out += "stopped: " + stopped + " paused: " + paused + " speed: " + rate + " volume: " + gain + "\n";
        ProcessToBuffer d = decoder;
        AudioRingBuffer r = ring;
        if (d != null) out += "decoder: finished=" + d.isFinished() + " error=" + d.getError() + "\n";
        if (r != null) out += "buffer: " + r.inspect() + "\n";
        return out;
    }
}
