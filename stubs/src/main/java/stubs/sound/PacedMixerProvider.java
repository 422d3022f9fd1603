/*
 * The provider always hands back one shared mixer. Each line that mixer makes reports its own open
 * and close to the mixer's list of open lines, and works out its play position from the clock and
 * the frames written to it.
 */
package stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card (Java Sound's device mixers), for machines without one. Registered
 * through stubs/sound/META-INF/services/javax.sound.sampled.spi.MixerProvider, which only runs and
 * tests put on the classpath. Its one mixer gives SourceDataLines that play nothing but consume PCM
 * at the real-time pace of their format: a write blocks while the line's buffer is full, the frame
 * position advances with the clock only while the line is started, stop() holds it, flush() drops
 * what was not yet "played" and drain() waits until everything was.
 */
public class PacedMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Paced stand-in device", "JallaVex stubs",
            "Consumes audio at the real-time pace, without sound", "1.0") {
    };
    private static final PacedMixer MIXER = new PacedMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** The mixer: any number of PCM source lines, no target lines. */
    static class PacedMixer implements Mixer {
        static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        private final List<Line> open = new ArrayList<>();

        public Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[]{SOURCE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(PacedLine.class)) return false;
            if (!(info instanceof DataLine.Info d)) return true;
            for (AudioFormat f : d.getFormats()) if (!SOURCE.isFormatSupported(f)) return false;
            return true;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
            AudioFormat f = info instanceof DataLine.Info d && d.getFormats().length > 0 ? d.getFormats()[0] : null;
            return new PacedLine(this, f);
        }

        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public synchronized Line[] getSourceLines() { return open.toArray(new Line[0]); }
        public Line[] getTargetLines() { return new Line[0]; }
        synchronized void opened(Line l) { open.add(l); }
        synchronized void closed(Line l) { open.remove(l); }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening and closing the mixer do nothing in this stub, and isOpen always answers true. A
         * Java Sound mixer instead keeps an open state that close() ends.
         */
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners given to the mixer are dropped, so they never hear an OPEN or CLOSE event for
         * the mixer itself. Under the Line contract, registered listeners are told of those
         * changes.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** A source line that plays at the pace of its format's frame rate. Positions are in frames. */
    static class PacedLine implements SourceDataLine {
        private final PacedMixer mixer;
        private final List<LineListener> listeners = new ArrayList<>();
        private AudioFormat format;
        private int bufferFrames;
        private boolean open, running;
        private long written;     // frames written since open
        private long playedBase;  // frames played up to runStart
        private long runStart;    // System.nanoTime() when playing (re)started

        PacedLine(PacedMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format;
        }

        private long frameBytes() { return Math.max(1, format.getFrameSize()); }

        /** Frames played by now: the clock runs only while started, and never past what was written. */
        private synchronized long played() {
            if (!running) return playedBase;
            long p = playedBase + (long) ((System.nanoTime() - runStart) * (double) format.getFrameRate() / 1e9);
            return Math.min(p, written);
        }

        /** Fixes the played count at this moment (before the state changes). */
        private synchronized void mark() {
            playedBase = played();
            runStart = System.nanoTime();
        }

        public synchronized void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
            if (open) return;
            if (f.getFrameRate() <= 0 || f.getFrameSize() <= 0) throw new IllegalArgumentException("format not specified: " + f);
            format = f;
            bufferFrames = (int) (bufferSize > 0 ? bufferSize / frameBytes() : f.getFrameRate() / 2);
            written = playedBase = 0;
            open = true;
            mixer.opened(this);
            fire(LineEvent.Type.OPEN);
        }

        public void open(AudioFormat f) throws LineUnavailableException { open(f, AudioSystem.NOT_SPECIFIED); }

        public void open() throws LineUnavailableException {
            open(format != null && format.getFrameRate() > 0 ? format : new AudioFormat(44100, 16, 2, true, false));
        }

        public void close() {
            synchronized (this) {
                if (!open) return;
                mark();
                open = running = false;
                notifyAll();
            }
            mixer.closed(this);
            fire(LineEvent.Type.CLOSE);
        }

        public synchronized void start() {
            if (!open || running) return;
            runStart = System.nanoTime();
            running = true;
            notifyAll();
            fire(LineEvent.Type.START);
        }

        public synchronized void stop() {
            if (!running) return;
            mark();
            running = false;
            notifyAll();
            fire(LineEvent.Type.STOP);
        }

        public synchronized void flush() {
            mark();
            written = playedBase;
            notifyAll();
        }

        /**
         * On a stopped line this returns at once, even with data still queued. DataLine.drain is
         * specified to block on a stopped line until it runs again and its queue is empty.
         */
        public synchronized void drain() {
            while (open && running && played() < written) {
                waitFor(written - played());
            }
        }

        /** Writes whole frames; blocks while the buffer is full and the line plays, as a device does. */
        public int write(byte[] b, int off, int len) {
            long fb = frameBytes();
            if (len % fb != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
            int done = 0;
            synchronized (this) {
                long flushes = written; // a flush, stop or close while waiting ends the write
                while (open && done < len) {
                    long p = played();
                    if (running && p >= written) { // it ran dry: playing resumes from now
                        playedBase = written;
                        runStart = System.nanoTime();
                    }
                    long space = bufferFrames - (written - played());
                    if (space > 0) {
                        long frames = Math.min(space, (len - done) / fb);
                        written += frames;
                        done += (int) (frames * fb);
                        flushes = written;
                        continue;
                    }
                    if (!running) break;
                    waitFor(Math.max(1, (written - p) - bufferFrames + (len - done) / fb));
                    if (written != flushes || !running) break;
                }
            }
            return done;
        }

        /** Waits about as long as playing the given frames takes (at most 100 ms), or until notified. */
        private void waitFor(long frames) {
            long ms = Math.max(1, Math.min(100, (long) (frames * 1000 / format.getFrameRate())));
            try {
                wait(ms);
            } catch (InterruptedException e) {
                // Swallowed, as Java's own device lines do: only stop, flush and close end a write.
            }
        }

        public synchronized int available() { return open ? (int) ((bufferFrames - (written - played())) * frameBytes()) : 0; }
        public synchronized int getBufferSize() { return (int) (bufferFrames * frameBytes()); }
        public AudioFormat getFormat() { return format; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return played(); }
        public long getMicrosecondPosition() { return (long) (played() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public synchronized boolean isRunning() { return running; }
        public synchronized boolean isActive() { return running && played() < written; }
        public synchronized boolean isOpen() { return open; }
        public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public synchronized void addLineListener(LineListener l) { listeners.add(l); }
        public synchronized void removeLineListener(LineListener l) { listeners.remove(l); }

        private void fire(LineEvent.Type type) {
            List<LineListener> ls;
            synchronized (this) { ls = new ArrayList<>(listeners); }
            LineEvent e = new LineEvent(this, type, getLongFramePosition());
            for (LineListener l : ls) l.update(e);
        }
    }
}
