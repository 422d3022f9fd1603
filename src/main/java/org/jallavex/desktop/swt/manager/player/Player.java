/*
 * Drives audio playback for the desktop app as one shared instance. It turns a book and a start
 * position into a queue of file items, plays them one at a time through AudioPlayer, and passes
 * each status change on to registered listeners. A book split over several files is laid out end
 * to end using cached file durations, so a book-wide millisecond position maps to one file plus an
 * offset within it. AudioPlayer reports on its own thread through statusChanged, which records the
 * status, posts a broadcast to the SWT thread, moves the queue on when a file completes and stores
 * the listening position on the book. UI code calls execute with PlayerCmd values and asks for
 * icons, images and enabled states. Volume and speed are read from the preferences and written
 * back through saveIf.
 */
package org.jallavex.desktop.swt.manager.player;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.player.AudioPlayer;
import org.jallavex.player.IPlayer;
import org.jallavex.player.PlayerListener;
import org.jallavex.player.PlayerState;
import org.jallavex.player.PlayerStatus;
import org.jallavex.player.TranscriptionManager;

/**
 * Listens to the AudioPlayer it creates, serves as the IPlayer the UI controls, and listens to
 * books so that a change of selection refreshes the controls.
 */
public class Player implements PlayerListener, IPlayer, BookListener {

    private final static boolean playerEnabled = true;

    public static boolean isEnabled() {
        return playerEnabled;
    }

    /**
     * Shared placeholder that getStatus returns instead of null, so callers can call getBook() on
     * it without a null check.
     */
    final PlayerStatus noStatus = new PlayerStatus();

    PlayerStatus status;
    AudioPlayer audioPlayer;
    /**
     * Volume runs from 0 to 1; this default is replaced by the preference value when the instance
     * is created and again before each item plays.
     */
    float volume = .85f;
    float speed = 1;
    /**
     * Step used by skipForward and skipBackwards, turned into a relative seek of skipSeconds *
     * 1000 ms.
     */
    int skipSeconds = 15;

    /**
     * Bounds used in two places: speeds outside them fall back to DEFAULT_SPEED in
     * play(PlayQueueItem), and getSpeeds builds its list within them.
     */
    public static float MIN_SPEED = 0.5f;
    public static float MAX_SPEED = 4;
    static float DEFAULT_SPEED = 1;

    /**
     * Per-file durations used by getFilesToPlay to find where each file of a multi-file book
     * starts.
     */
    DurationCache durationCache = new DurationCache();

    /**
     * Set by setVolume and setSpeed, and cleared by savePrefs, so that preferences are written
     * once through saveIf rather than on every slider move.
     */
    boolean needSave = false;

    private static Player instance;

    /**
     * Maps the combined button onto a concrete command: pause while playing, otherwise start,
     * which also resumes from PAUSED.
     */
    public PlayerCmd getPlayPauseCommand() {
        if (state() == PlayerState.PLAYING) return PlayerCmd.pause_audio;

        return PlayerCmd.start_audio;
    }

    public String formatTime(long ms) {

        return AudioPlayer.formatTime(ms);

    }

    /**
     * Returns text only while playing at a positive position, so a stopped or just-started player
     * shows an empty label.
     */
    public String formatTime(PlayerStatus status) {


        if (status == null) return "";

        long ms = status.getAbsolutePosition();
        if (status.state == PlayerState.PLAYING && ms > 0) {
            return AudioPlayer.formatTime(ms);
        }
        return "";

    }

    public void saveIf() {
        if (needSave) savePrefs();

    }


    /**
     * A different book than the one in the current status stops the old player first, then the
     * book is queued from start_ms; any failure is logged and not passed on.
     */
    public void play(Book b, long start_ms) {
        try {
            if (!b.equals(getStatus().getBook())) {
                log.info("Book changed, stopping player.");
                stop();
            }

            List<PlayQueueItem> items = getFilesToPlay(b, start_ms);
            play(items);
        } catch (Throwable e) {
            log.error("Error seeking to start_ms:" + start_ms, e);
        }
    }

    public void play(Book b, Chapter chapter) {
        try {
            if (!b.equals(getStatus().getBook())) {
                log.info("Book changed, stopping player.");
                stop();
            }

            List<PlayQueueItem> items = getFilesToPlay(b, chapter);
            play(items);
        } catch (Throwable e) {
            log.error("Error seeking to chapter:" + chapter, e);

        }
    }

    /**
     * Shows the details popup only when a playable book is known and the chapters command is
     * enabled, which needs playback or a selected book with chapters.
     */
    public void show_details(Point pos) {
        Book b = getSelectedBook();
        if (b != null && isEnabled(PlayerCmd.show_chapters)) PlayerDetails.displayDetails(pos, b, this);
    }

    /**
     * Builds the speed choices in two ranges: steps of 0.1 from MIN_SPEED up to just below 2, then
     * steps of 0.25 from 2 to MAX_SPEED, giving 0.5, 0.6 … 1.9, 2, 2.25 … 4.
     */
    public static List<Float> getSpeeds() {

        ArrayList<Float> list = new ArrayList<Float>();

        for (float f = Player.MIN_SPEED; f < 2; f += .1f) {
            // Rounding to two decimals each pass stops float error from building up, so after
            // several additions of 0.1 the value stays at 0.8 and not 0.80000007.
            f = Math.round(f * 100.0f) / 100.0f;
            list.add(f);
            if (f == 0) {
                list.add(f);
                list.add(f);
            }
        }

        for (float f = 2; f <= Player.MAX_SPEED; f += .25f) {
            f = Math.round(f * 100.0f) / 100.0f;
            list.add(f);
        }

        return list;
    }
    /**
     * Whole speeds print without decimals and others with one decimal, padded on the right to four
     * characters; for example 2 gives "2x  " and 1.5 gives "1.5x".
     */
    public static String getSpeedText(float f) {
        int whole = (int) f;
        String out = (f == (float) whole) ? (whole + "x") : String.format("%.1fx", f);
        return String.format("%-4s", out);
    }

    public String getSpeedText() {
        return getSpeedText(this.speed);
    }

    public static boolean hasInstance() {
        return instance != null;
    }
    /**
     * Creates the singleton lazily. When the GUI exists it loads volume and speed from the
     * preferences and registers a TranscriptionManager as a listener. The player also registers
     * with the BookNotifier so that booksSelected reaches it.
     */
    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();

            if (AudibleGUI.instance != null) {
                Prefs prefs = AudibleGUI.instance.getPrefs();

                instance.volume = prefs.getPlayerVolume();
                instance.speed = prefs.getPlayerSpeed();
                instance.setListener(new TranscriptionManager());
            }

            BookNotifier bn = BookNotifier.getInstance();
            if (bn != null) bn.addListener(instance);

        }
        return instance;
    }

    /**
     * Stops playback and drops the singleton, so a later getInstance builds a fresh one and
     * reloads the preferences.
     */
    public static void quit() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }


    /**
     * Picks an icon by volume bands: exactly 0 is mute, below 0.3 is low, below 0.6 is medium, and
     * the rest is high; for example 0.25 is low and 0.85 is high.
     */
    public PlayerIcon getVolumeIcon(float f) {


        if (f == 0) return PlayerIcon.mute;
        if (f < .3) return PlayerIcon.low;
        if (f < .6) return PlayerIcon.medium;
        return PlayerIcon.high;
    }

    public PlayerIcon getVolumeIcon() {
        return getVolumeIcon(volume);
    }


    public boolean isPlaying() {
        return status != null && status.state == PlayerState.PLAYING;
    }

    /**
     * A set, so the same listener is held once; broadcast calls each one with the latest status.
     */
    Collection<PlayerListener> listeners = new HashSet<PlayerListener>();
    private static final Log log = LogFactory.getLog(Player.class);
    /**
     * Items still to play after the current one. Access is synchronized on the queue because
     * statusChanged consumes it from the AudioPlayer thread.
     */
    LinkedList<PlayQueueItem> queue = new LinkedList<PlayQueueItem>();

    public List<PlayQueueItem> getFilesToPlay(Book b, Chapter c) {
        return getFilesToPlay(b, c.start_ms());
    }

    /**
     * Converts a book-wide position into queue items. A single-file book gets one item at ms. For
     * several files, the file holding ms gets an item starting at the offset inside it, and every
     * later file gets an item starting at 0. Each item also carries the file's start within the
     * book.
     */
    public List<PlayQueueItem> getFilesToPlay(Book b, long ms) {

        // A position past the end of the book restarts from 0 instead of producing an empty queue.
        if (ms > b.getDurationMS()) {
            log.warn("Position is greater than book duration:" + ms + " " + b.getDurationMS());
            ms = 0;
        }
        List<FileEntry> playable = Audible.instance.getMediaFiles(b).getPlayable();

        List<PlayQueueItem> items = new ArrayList<>();

        // TODO: ensure playable file is in playable list.

        if (playable.isEmpty()) {
            log.warn("No playable files for book:" + b);
            return List.of();
        }

        if (playable.size() == 1) {
            return List.of(new PlayQueueItem(b, playable.get(0), ms, 0));
        }

        long pos = 0;
        for (FileEntry f : playable) {
            // A file with no known duration is skipped and does not move pos forward, so later
            // files are placed as if it were absent.
            long l = durationCache.get(f);
            if (l <= 0) {
                log.error("Unable to determine audio duration for " + f.getFile().getAbsolutePath());
                continue;
            }
            long end = pos + l;
            // Worked case: files of 1,000,000, 2,000,000 and 1,500,000 ms with ms = 1,500,000. The
            // first file (0 to 1,000,000) is passed over. The second (1,000,000 to 3,000,000)
            // plays from 500,000 with offset 1,000,000. The third starts at 0 with offset
            // 3,000,000.
            if (ms >= pos && ms < end) {

                long relPos = ms - pos;
                assert relPos >= 0;
                PlayQueueItem item = new PlayQueueItem(b, f, relPos, pos);
                items.add(item);

            } else if (pos > ms) {
                // This is beyond the requested starting time.
                PlayQueueItem item = new PlayQueueItem(b, f, 0, pos);
                items.add(item);
            }

            pos = end;
        }

        if (items.size() > 1)
            log.info("Adding to queue: " + items.size() + " " + b.getDirectoryType() + " " + b);

        return items;
    }

    /**
     * Resumes from the position stored on the book.
     */
    public List<PlayQueueItem> getFilesToPlay(Book b) {
        return getFilesToPlay(b, b.getPosition());
    }

    /**
     * Stops whatever is playing and replaces the whole queue under its lock before starting the
     * first item. An empty list leaves the player stopped.
     */
    public void play(List<PlayQueueItem> items) {
        stop(); // stop player
        synchronized (queue) {
            queue.clear();
            queue.addAll(items);
        }
        playNextInQueue();
    }

    public void play(Book b) {


        List<PlayQueueItem> items = getFilesToPlay(b);

        play(items);


    }

    /**
     * Either argument may be missing. Without a book, the file is probed to build one; without a
     * file, the book's playable file is used; with neither, nothing happens. The item starts at
     * start_ms with a book offset of 0.
     */
    public void playFile(File f, Book b, long start_ms) {
        if (b == null) {
            if (f == null) return;
            try {
                b = FFProbeToBook.probeToBook(f);
            } catch (Exception e) {
                log.warn("Unable to play book " + f, e);
                return;
            }
        }
        if (f == null) {
            f = Audible.instance.getPlayableFile(b);

        }
        if (f == null) return;

        PlayQueueItem item = new PlayQueueItem(b, f, start_ms, 0);
        play(item);

    }

    /**
     * Plays a single item by replacing the current AudioPlayer; items still in the queue are
     * played later, as each one completes.
     */
    public void play(PlayQueueItem item) {
        if (audioPlayer != null) {
            // Stop any current playback.
            audioPlayer.stop();
        }
        try {


            // Preferences are reread before every item, so volume and speed changed elsewhere
            // apply to the next file.
            if (AudibleGUI.instance != null) {
                Prefs prefs = AudibleGUI.instance.getPrefs();
                instance.volume = prefs.getPlayerVolume();
                instance.speed = prefs.getPlayerSpeed();
            }
            // Volume is clamped into 0..1. A speed outside MIN_SPEED..MAX_SPEED, or zero, resets
            // to DEFAULT_SPEED instead of being clamped, so 5 becomes 1 and not 4.
            if (volume < 0) volume = 0;
            if (volume > 1) volume = 1;
            if (speed < MIN_SPEED) speed = DEFAULT_SPEED;
            if (speed > MAX_SPEED) speed = DEFAULT_SPEED;
            if (speed == 0) speed = DEFAULT_SPEED;

            // Volume and speed are stored in AudioPlayer's static fields before the new player is
            // constructed.
            AudioPlayer.volume = volume;
            AudioPlayer.speed = speed;

            audioPlayer = new AudioPlayer(item);

            // Registering this object routes the new player's status reports to statusChanged.
            audioPlayer.setListener(this);

            audioPlayer.play();
        } catch (Exception e) {

            log.warn("play error", e);
            if (audioPlayer != null) audioPlayer.stop();
        }
    }

    /**
     * broadcast most recent status to all listeners.
     * Occurs slightly after statusChanged was received on non-UI thread.
     * Listeners need a status whether stopped or playing.
     */

    long test_ms = 0;

    /**
     * Sends a stopped placeholder with redraw_all set and the current volume when there is no
     * status, so listeners still redraw after a stop.
     */
    void broadcast() {
        PlayerStatus s = status;
        if (s == null) {
            s = new PlayerStatus();
            s.redraw_all = true;
            s.volume = volume;
            s.state = PlayerState.STOPPED;

        }

        for (PlayerListener l : listeners) {
            l.statusChanged(s);
        }
    }

    @Override
    public void statusChanged(PlayerStatus status) {
        // Called from an AudioPlayer thread.
        this.status = status;
        // Adopts the volume reported by the player, so the UI follows changes made inside
        // AudioPlayer.
        volume = status.volume;

        // Listeners are SWT code, so the broadcast is posted to the UI thread and reads the status
        // field when it runs.
        SWTAsync.run(() -> broadcast());

        // Only a natural end of a file, a stop marked completed, moves to the next queued item;
        // other stops leave the queue alone.
        if (status.state == PlayerState.STOPPED && status.completed) {
            // When playing a single selected file, we should not go to the next book.
            playNextInQueue();
        }

        // The position is written back to the book only on full-redraw statuses with a positive
        // absolute position, so a report at 0 does not wipe a saved position.
        if (status.redraw_all && (status.getBook() != null)) {
            // status ms is absolute position within book or stream

            long absPos = status.getAbsolutePosition();
            if (absPos > 0) status.getBook().setListenPositionAbsoluteMS(absPos);
        }


        // Once stopped, the stored status becomes the shared placeholder; state() then still
        // reports STOPPED because it reads status.state.
        if (isStopped()) this.status = noStatus;
    }

    /**
     * Takes the head of the queue under the lock but plays it outside, so the lock is never held
     * while a new AudioPlayer starts.
     */
    private void playNextInQueue() {
        PlayQueueItem item;
        synchronized (queue) {
            if (queue.isEmpty()) return;

            item = queue.removeFirst();
            log.info("Playing next:" + item + " remain:" + queue.size());
        }
        play(item);
    }


    /**
     * Single entry point for UI commands. Any Throwable is logged, shown in an error dialog, and
     * followed by stopping the audio, so a failed command does not leave playback half-changed.
     */
    public void execute(PlayerCmd c) {
        try {
            switch (c) {
                case play_pause:
                    // Resolves to start_audio or pause_audio from the current state and runs it by
                    // recursion.
                    PlayerCmd pp = getPlayPauseCommand();
                    if (pp != null) {
                        execute(pp);
                    }
                    break;

                case pause_audio:

                    switch (state()) {

                        case PLAYING:
                            if (audioPlayer != null) audioPlayer.pause();
                            break;
                        case PAUSED:
                        case STOPPED:
                            log.info("No audio to pause");
                            break;
                    }

                    break;
                case start_audio:

                    switch (state()) {

                        case PLAYING:
                            log.info("Already playing");
                            break;
                        case PAUSED:
                            if (audioPlayer != null)
                                audioPlayer.play();
                            break;
                        // When stopped, starting means queuing the playing or selected book from
                        // its saved position.
                        case STOPPED:
                            Book b = getSelectedBook();
                            // start/resume, many issues...
                            if (b != null)
                                play(b);

                            break;
                    }
                    break;

                case stop:
                    if (!isStopped()) {
                        if (audioPlayer != null) audioPlayer.stop();
                    }
                    break;

                case skip_forward:
                    skipForward();
                    break;
                case skip_backwards:
                    skipBackwards();
                    break;

                case next_chapter:
                    skipChapter(1);
                    break;
                case previous_chapter:
                    skipChapter(-1);
                    break;
                case chapter_start:
                    seekToCurrentChapterStart();
                    break;
                case chapter_end:
                    seekToCurrentChapterEnd();
                    break;
                case volume_up:
                    increaseVolume();
                    break;
                case volume_down:
                    decreaseVolume();
                    break;
                // Anchors the chapter popup at the top-left of the mini player's toolbar when it
                // exists and is not disposed, otherwise at the mouse pointer.
                case show_chapters:


                    Point pos = null;
                    if (MiniPlayerView.instance != null &&
                            MiniPlayerView.instance.toolBar != null) {
                        ToolBar toolBar = MiniPlayerView.instance.toolBar.toolBar;
                        if (toolBar != null && !toolBar.isDisposed())
                            pos = toolBar.toDisplay(0, 0);
                    }

                    if (pos == null) pos = Display.getCurrent().getCursorLocation();
                    show_details(pos);


                    break;
                case set_player_volume:
                    // already done.
                    break;
                default:
                    log.error("Unknown command: " + c);
                    break;
            }

        } catch (Throwable e) {
            log.error(c.name(), e);
            MessageBoxFactory.showError(null, e);
            if (audioPlayer != null) audioPlayer.stop();
        }
    }

    /**
     * Skips are relative seeks and are ignored while stopped; for example the default 15 s step
     * seeks +15000 ms.
     */
    public void skipForward() throws Exception {
        if (!isStopped()) {
            seek(skipSeconds * 1000L, false);
        }
    }

    public void skipForward(int seconds) throws Exception {
        if (!isStopped()) {
            seek((long) seconds * 1000L, false);
        }
    }

    public void skipBackwards() throws Exception {
        if (!isStopped()) {
            seek(-skipSeconds * 1000L, false);
        }
    }

    public void skipBackwards(int seconds) throws Exception {
        if (!isStopped()) {
            seek((long) -seconds * 1000L, false);
        }
    }


    /**
     * Finds the chapter holding the current absolute position and seeks to its start as an
     * absolute position.
     */
    public void seekToCurrentChapterStart() throws Exception {

        if (isStopped()) {
            return;
        }

        long current = status.getAbsolutePosition();

        Chapter c = getSkipChapter(current, 0);
        if (c != null) {
            seek(c.start_ms(), true);
        }
    }

    /**
     * Same lookup as seekToCurrentChapterStart, but the absolute seek goes to the chapter's end.
     */
    public void seekToCurrentChapterEnd() throws Exception {

        if (isStopped()) {
            return;
        }

        long current = status.getAbsolutePosition();

        Chapter c = getSkipChapter(current, 0);
        if (c != null) {
            long endMs = c.end_ms();
            seek(endMs, true);
        }
    }


    /**
     * Returns null when stopped, when there is no book, or when the book has no chapters, so
     * callers only need the null check.
     */
    public Chapters chapters() {
        if (status == null) return null;
        if (status.state == PlayerState.STOPPED) return null;
        Book b = status.getBook();
        if (b == null) return null;

        Chapters cl = b.getChapters();
        if (cl == null) return null;

        if (cl.isEmpty()) return null;

        return cl;


    }

    /**
     * Moves one chapter forward or back. When no target chapter is found, for example going
     * forward from the last chapter, playback stops instead. A failed seek is logged together with
     * the queue head.
     */
    private void skipChapter(int amt) throws Exception {

        long current = status.getAbsolutePosition();

        Chapter c = getSkipChapter(current, amt);
        if (c != null && !isStopped()) {
            try {
                seek(c.start_ms(), true);
            } catch (Exception e) {
                PlayQueueItem next = null;
                if (queue.size() > 0) next = queue.getFirst();
                log.error("Error seeking to chapter start:" + c.start_offset_ms + " next=" + next + " queue=" + queue.size(), e);

            }
        } else {
            stop();
        }
    }


    /**
     * amt 0 returns the chapter holding ms, and ±1 returns its neighbour in the flattened list.
     * With chapters [A, B, C] and ms in B, +1 gives C. Going back from A gives A. Going forward
     * from C finds nothing and the loop carries on, returning null unless a later chapter also
     * holds ms.
     */
    private Chapter getSkipChapter(long ms, int amt) {
        assert (amt >= -1 && amt <= 1);
        Chapters chapters = chapters();
        if (chapters == null || chapters.size() == 0) return null;

        List<Chapter> flat = chapters.flatten(); // extract a 1-dimension array of chapters

        int zindex = 0;

        for (Chapter c : flat) {

            if (c.contains(ms)) {
                if (amt == 0) return c;

                int next = zindex + amt;

                if (next >= 0 && next < flat.size()) {
                    Chapter out = flat.get(next);
                    log.info("Skipping chapter from " + c + " to " + out);
                    return out;
                }

                if (next < 0) {
                    return flat.get(0);
                }
            }
            zindex++;

        }
        return null;
    }


    @Override
    public void play() throws Exception {
        audioPlayer.play();
    }

    @Override
    public void pause() {
        if (audioPlayer != null) audioPlayer.pause();
    }

    @Override
    public void stop() {
        if (audioPlayer != null) audioPlayer.stop();
    }


    /**
     * Applies the volume to the live player at once and broadcasts on the calling thread; the
     * value is written to preferences only later, through saveIf.
     */
    @Override
    public void setVolume(float volume) {
        assert (volume >= 0 && volume <= 1.0f);
        this.volume = volume;
        if (audioPlayer != null) audioPlayer.setVolume(volume);
        needSave = true;
        broadcast();

    }

    /**
     * Steps by 0.05 and stops at the ends, so 0.85 becomes 0.90 and 0.98 becomes 1.0.
     */
    public void increaseVolume() {
        float newVolume = Math.min(1.0f, this.volume + 0.05f); // Increase by 5%
        setVolume(newVolume);
    }

    public void decreaseVolume() {
        float newVolume = Math.max(0.0f, this.volume - 0.05f); // Decrease by 5%
        setVolume(newVolume);
    }

    /**
     * needSave is cleared before writing, so a failure does not retry on every saveIf. Preferences
     * are saved only when speed or volume differ from the stored values.
     */
    private void savePrefs() {
        if (AudibleGUI.instance == null) {
            return;
        }

        try {
            needSave = false;
            Prefs prefs = AudibleGUI.instance.getPrefs();
            if (prefs.player_speed != speed || prefs.player_volume != volume) {
                prefs.setPlayerSpeed(speed);
                prefs.setPlayerVolume(volume);
                AudibleGUI.instance.savePrefs();
            }
        } catch (Throwable e) {
            log.error(e);
            assert (false);
        }

    }

    /**
     * Passes the seek on to the live player and resumes it if it was paused; with no player the
     * call does nothing.
     */
    @Override
    public void seek(long ms, boolean absolute) throws Exception {

        if (audioPlayer != null) {
            audioPlayer.seek(ms, absolute);
            if (audioPlayer.isPaused()) // auto-resume
                audioPlayer.play();
        }
    }

    public boolean canSeek(long ms) {
        if (audioPlayer != null) {
            return audioPlayer.canSeek(ms);
        }
        return false;

    }

    /**
     * Does nothing when the speed is unchanged, so repeated slider events do not mark preferences
     * for saving.
     */
    @Override
    public void setSpeed(float speed) {
        if (this.speed != speed) {
            this.speed = speed;
            if (audioPlayer != null) {
                audioPlayer.setSpeed(speed);
            }
            needSave = true; // flaw in ui if saved each time..
        }
    }

    @Override
    public long getPosition() {
        return audioPlayer.getPosition();
    }

    @Override
    public void setListener(PlayerListener l) {
        assert (!listeners.contains(l)); // each listener is registered only once.
        listeners.add(l);

    }

    /**
     * Maps a command to its icon. The combined button shows pause while playing and play
     * otherwise, and the volume command shows the icon for the current level.
     */
    public PlayerIcon getIcon(PlayerCmd cmd) {
        switch (cmd) {
            case play_pause:
                return isPlaying() ? PlayerIcon.pause : PlayerIcon.play;
            case pause_audio:
                return PlayerIcon.pause;
            case start_audio:
                return PlayerIcon.play;
            case stop:
                return PlayerIcon.stop;
            case skip_forward:
                return PlayerIcon.forward;
            case skip_backwards:
                return PlayerIcon.backwards;
            case next_chapter:
                return PlayerIcon.next;
            case previous_chapter:
                return PlayerIcon.previous;
            case show_chapters:
                return PlayerIcon.chapters;
            case set_player_volume:
                return getVolumeIcon();
            default:
                // TODO: throw exception.
                return PlayerIcon.valueOf(cmd.name());
        }
    }

    /**
     * Returns file names under the player image folder; getImage adds the "player/" prefix.
     */
    public String getImageName(PlayerIcon i) {
        switch (i) {
            case play:
                return "arrow-triangle-right-light.svg";
            case pause:
                return "pause.svg";
            case stop:
                return "square-light.svg";
            case forward:
                return "arrow-circle-right-15-light.svg";
            case backwards:
                return "arrow-circle-left-15-light.svg";
            case next:
                return "arrow-triangle-right-line-light.svg";
            case previous:
                return "arrow-triangle-left-line-light.svg";
            case chapters:
                return "three-dots-vertical-light.svg";

            case mute:
                return "volume-crossed-light.svg";
            case low:
                return "volume-min-light.svg";
            case medium:
                return "volume-mid-light.svg";
            case high:
                return "volume-max-light.svg";
            default:
                // TODO: throw exception.
                return i.name() + ".svg";
        }
    }


    /**
     * Renders the command's SVG as an sz by sz image tinted with the theme's interactive colour.
     * If loading fails it falls back to a bitmap, and a wrong width is only logged.
     */
    public Image getImage(PlayerCmd cmd, boolean enabled, int sz) {


        PlayerIcon icon = getIcon(cmd);
        String iconName = "player/" + getImageName(icon);


        Color color = Theme.instance.getInteractive(); // current color theme


        Image i = PaintShop.createImageFromSVG(iconName, color, sz, sz);
        if (i == null) {
            log.error("Error loading image: " + iconName);
            i = PaintShop.getImage("red_square.png");
        } else if (i.getBounds().width != sz)
            log.error("Size wrong:" + i.getBounds());

        return i;
    }


    /**
     * Prefers the book in the current status and otherwise the single book selected in the GUI;
     * either is returned only if it has a playable file.
     */
    public Book getSelectedBook() {
        Book b = null;
        if (status != null) b = status.getBook();
        if (b == null) b = AudibleGUI.instance.onlyOneSelected();


        if (b != null) {
            File f = Audible.instance.getPlayableFile(b);
            if (f != null) return b;

        }
        return null;

    }


    public boolean isStopped() {
        return state() == PlayerState.STOPPED;
    }

    /**
     * Without a player or a status, the state counts as STOPPED whatever the last status said.
     */
    public PlayerState state() {
        if (audioPlayer == null || status == null) return PlayerState.STOPPED;
        return status.state;
    }

    enum ENABLED_STATE {
        ENABLED,
        DISABLED,
        BUFFERING
    }

    /**
     * Commands are enabled only during playback, except for these cases: play_pause also when a
     * playable book is selected, show_chapters when stopped if the selected book has chapters, and
     * volume and speed always.
     */
    public boolean isEnabled(PlayerCmd cmd) {
        // determine if Enabled

        boolean enabled = !isStopped();


        switch (cmd) {

            case play_pause:
                enabled = !isStopped() || (getSelectedBook() != null);
                break;
            case show_chapters:
                // when stopped, enabled if the selected book has chapters.
                if (!enabled) {
                    Book b = getSelectedBook();
                    if (b != null) {
                        Chapters c = b.getChapters();
                        if (c != null && c.size() > 0) enabled = true;
                    }
                }
                break;
            case set_player_volume:
            case set_player_speed:
                // Enable the button regardless, so the volume and speed can be saved.
                enabled = true;
                break;
        }
        return enabled;
    }


    /**
     * Checks the state first, so status is read only when a player and a status both exist.
     */
    public boolean isBuffering() {
        return state() != PlayerState.STOPPED && status.isBuffering();
    }


    /**
     * Sends a full-redraw copy of the current status, or of a fresh one, through statusChanged on
     * the calling thread. This makes listeners redraw and enabled states get rechecked; a stopped
     * status stays stopped.
     */
    void refresh() {
        PlayerStatus status = new PlayerStatus(this.status != null ? this.status : new PlayerStatus());
        status.redraw_all = true;
        statusChanged(status);
    }

    /**
     * A new selection can change what is enabled, such as play_pause when stopped, so the controls
     * are refreshed.
     */
    @Override
    public void booksSelected(List<Book> list) {
        refresh();
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Builds a readable dump of the state, volume, speed and the enabled flag of each command,
     * followed by the player's own dump.
     */
    public String inspect() {
        String out = "";
        out += "Player: \n";
        out += "status: " + status + "\n";
        out += "volume: " + volume + "\n";
        out += "speed: " + speed + "\n";
        out += "state: " + state() + "\n";

        for (PlayerCmd c : PlayerCmd.values()) {
            out += c + ": " + isEnabled(c) + ",";
        }
        out += "\n";

        if (audioPlayer != null) out += audioPlayer.inspect();

        return out;
    }

    /**
     * Never returns null; while stopped it returns the placeholder, whose book callers compare
     * against.
     */
    public PlayerStatus getStatus() {
        if (status == null || status.state == PlayerState.STOPPED) return noStatus;
        return status;
    }
}
