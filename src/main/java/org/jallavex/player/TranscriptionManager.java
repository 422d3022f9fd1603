/*
 * Keeps a text widget in step with playback by listening to player status changes. When playback
 * starts with no transcription, it finds the book's M4B file, looks for the same path with
 * .jf.json appended, parses it and builds a Chunker, on a new thread if asked. On PLAYING statuses
 * it asks the Chunker for the chunk at the absolute position and redraws the StyledText with a
 * yellow, underlined highlight when the chunk changes. stop() bumps a generation counter so a load
 * that finishes afterwards is dropped. The constructor replaces the static instance, quitting the
 * previous one.
 */
package org.jallavex.player;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.manager.views.SummaryPanel;
import org.jallavex.transcription.ParseFullJSON;
import org.jallavex.transcription.Sentence;
import org.jallavex.transcription.Transcription;
import org.jallavex.transcription.Word;

public class TranscriptionManager implements PlayerListener {
    public static TranscriptionManager instance; // just one for now.

    private static final Log log = LogFactory.getLog(TranscriptionManager.class);

    long pos = 0;

    Transcription transcription = null;
    Exception error = null;

    Sentence sentence = null;
    int sentenceIndex = 0;
    Word word = null;
    /**
     * Set by quit() or when the widget is disposed; startIf then does nothing and the test loop
     * ends.
     */
    volatile boolean quit = false;
    public PlayerState state = PlayerState.STOPPED;
    Chunker chunker;
    /**
     * Raised by stop(); a load captures it before parsing and publishes only if it is unchanged.
     */
    int loadGeneration = 0;

    public TranscriptionManager() {
        if (instance != null) instance.quit(); // destroy the old one.
        instance = this;
    }

    public void load(File f, boolean background, long start_ms) {
        if (background) {
            // Reruns this method on a new thread with background false.
            new Thread(() -> load(f, false, start_ms)).start();
            return;
        }

        int gen;
        synchronized (this) {
            gen = loadGeneration;
        }
        try {
            Transcription t = ParseFullJSON.parse(f);
            Chunker c = new Chunker(t, 30);
            c.seek(start_ms);
            synchronized (this) {
                // Example: gen 3 is captured, stop() raises the counter to 4 during parsing, so
                // this result is dropped and transcription stays null.
                if (gen != loadGeneration) return;
                transcription = t;
                chunker = c;
            }
        } catch (
                Exception e) {
            // A failed parse leaves transcription null.
            error = e;
        }

    }


    /**
     * Last chunk drawn; compared with equals, so the widget is redrawn only when text or highlight
     * change.
     */
    TextChunk prevChunk = null;
    Color background;
    StyledText styledText;

    void setPosition(long ms) {
        boolean changed = false;
        TextChunk chunk;
        synchronized (this) {
            if (transcription == null) return;
            if (chunker == null) chunker = new Chunker(transcription, 30);

            // The chunk is taken under the lock, but drawing happens after the lock is released.
            chunk = chunker.getChunk(ms);
        }
        if (!chunk.equals(prevChunk)) {
            prevChunk = chunk;

            SWTAsync.block(() -> drawText(chunk));
        }

    }

    void drawText(TextChunk chunk) {
        // Without a widget nothing is drawn; a disposed widget sets quit, which stops later loads.
        if (styledText == null) return;
        if (styledText.isDisposed()) {
            quit = true;
            return;
        }

        StyleRange range;
        // An empty span gives a null range, so no highlight; span 17..20 highlights 3 characters.
        if (chunk.end > chunk.start) {
            range = new StyleRange();
            range.start = chunk.start;
            range.length = chunk.duration();
            range.background = background;
            range.underline = true;
        } else {
            range = null;
        }

        styledText.setText(chunk.text);
        styledText.setStyleRange(range);
    }


    public void statusChanged(PlayerStatus status) {

        // Handled once per state change: STOPPED clears the transcription, PLAYING starts a load
        // if none is present, PAUSED only records the state.
        if (status.state != state) {
            switch (status.state) {
                case STOPPED -> stop();
                case PLAYING -> {
                    if (transcription == null) {
                        // Loading starts on a new thread, so the check below may still see null
                        // and skip this update.
                        startIf(status.getBook(), status.getAbsolutePosition(), true);
                    }
                }
            }
            state = status.state;
        }

        if (transcription == null) return;

        if (status.state == PlayerState.PLAYING) {
            setPosition(status.getAbsolutePosition());

        }

    }


    /**
     * Synchronized with load, so publishing a parsed result cannot interleave with clearing it.
     */
    public synchronized void stop() {
        loadGeneration++;
        pos = 0;
        transcription = null;
        sentence = null;
    }


    private void startIf(Book book, long start_ms, boolean loadInThread) {
        if (quit) return;
        // Invalidates any load still in progress before a new one begins.
        stop();
        if (Audible.instance == null) return;

        // Widget and highlight color are captured before loading, for later use by drawText.
        SWTAsync.block(() -> {
            Display d = Display.getDefault();
            assert d != null;
            background = d.getSystemColor(SWT.COLOR_YELLOW);
            styledText = SummaryPanel.instance.getStyledText();
        });


        File f = Audible.instance.getMediaFile(FileType.M4B, book);
        if (f != null && f.exists()) {
            // Example: book.m4b gives book.m4b.jf.json; if that file is absent nothing loads.
            String path = f.getAbsolutePath() + ".jf.json";

            f = new File(path);
            if (f.exists()) {
                load(f, loadInThread, start_ms);
            }
        }
    }

    /**
     * Blocks startIf and ends the test loop, then clears the transcription; test() can clear quit
     * again.
     */
    public void quit() {
        quit = true;
        stop();
    }

    Thread testThraed = null; // remove me.

    /**
     * Stops and joins any earlier demo thread, clears quit, then starts a thread that loads a
     * fixed book from 30 s in and moves the position every 50 ms by wall-clock time.
     */
    public void test() {

        if (testThraed != null) {
            quit = true;
            try {
                testThraed.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            quit = false;
        }
        testThraed = new Thread("test transcription") {
            @Override
            public void run() {
                long start_pos = 30 * 1000;
                if (transcription == null) {
                    Book b = Audible.instance.findByASIN("B07BNQTVDS");
                    if (b != null)
                        startIf(b, start_pos, false);
                }
                // The load ran on this thread, so null here means no book, no transcript file,
                // quit set or a failed parse.
                if (transcription == null) {
                    log.error("transcription is null");
                    return;
                }

                long start = System.currentTimeMillis();
                // Draws position 0 first; the loop then passes elapsed time plus 30000, so 2 s
                // later it passes 32000.
                setPosition(0);
                while (!quit) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long now = System.currentTimeMillis();
                    setPosition(now - start + start_pos);
                }

            }
        };
        testThraed.start();

    }
}
