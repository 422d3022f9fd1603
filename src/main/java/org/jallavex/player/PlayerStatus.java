/*
 * Snapshot of playback for one queue item: state, volume, speed, buffering and seeking flags,
 * position, duration and a flattened chapter list. The item constructor derives the start position
 * from the item and the duration and chapters from its book, falling back to 0 and an empty list
 * when item or book is null. The copy constructor runs that derivation, then overwrites most
 * fields with the source's values; the player and chapter list are shared by reference. Position
 * is stored relative to the item, and getAbsolutePosition adds the item's file offset.
 */
package org.jallavex.player;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.desktop.swt.manager.player.PlayQueueItem;

public class PlayerStatus {

    public IPlayer player;
    public PlayerState state = PlayerState.STOPPED;
    private static final Log log = LogFactory.getLog(PlayerStatus.class);
    public float volume;
    public float speed;
    private boolean buffering = false;
    private boolean seeking = false;
    public List<Chapter> chapters;
    final PlayQueueItem item;

    public boolean completed = false;
    public boolean redraw_all; // true if change like title, cover, etc has changed.

    public void setSeeking(boolean b) {
        seeking = b;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setBuffering(boolean b) {
        if (buffering == b) return;
        buffering = b;
    }

    /**
     * Relative to the current item; getAbsolutePosition adds item.file_position_ms to it.
     */
    private long position_ms;

    /**
     * Whole-book duration from Book.getDurationMS, or 0 without a book.
     */
    public long duration_ms;

    public Book getBook() {
        return item != null ? item.book : null;
    }

    public PlayerStatus(PlayerStatus in) {
        // Delegating recomputes duration and chapters from the item's book; the assignments below
        // then replace them with the source's values.
        this(in.item, in.volume, in.speed);

        player = in.player;
        state = in.state;
        position_ms = in.position_ms;
        volume = in.volume;
        speed = in.speed;
        duration_ms = in.duration_ms;
        completed = in.completed;
        buffering = in.buffering;
        chapters = in.chapters;
    }

    /**
     * No item, so getBook returns null; volume 0.85, speed 1.0, position and duration 0.
     */
    public PlayerStatus() {

        state = PlayerState.STOPPED;
        position_ms = 0;
        volume = .85f;
        speed = 1.0f;
        duration_ms = 0;
        item = null;
        chapters = new ArrayList<>();

    }

    public PlayerStatus(PlayQueueItem item, float volume, float speed) {
        this.item = item;
        this.position_ms = item != null ? item.start_ms : 0;
        this.volume = volume;
        this.speed = speed;
        this.duration_ms = getBook() != null ? getBook().getDurationMS() : 0;

        Chapters chaps = getBook() != null ? getBook().getChapters() : null;

        // Nested chapters are flattened into one list, and a missing book or chapter set gives an
        // empty list, so chapters is not null after this constructor.
        chapters = chaps != null ? chaps.flatten() : new ArrayList<>();

    }

    public String toString() {
        String out = "PlayerStatus{" +
                "state=" + state +
                ", position_ms=" + position_ms +
                ", duration_ms=" + duration_ms +
                ", volume=" + volume +
                ", speed=" + speed;

        out += "}";
        return out;
    }

    /**
     * Example: position_ms 5000 with item.file_position_ms 120000 gives 125000; with no item the
     * result is 0 whatever position_ms holds.
     */
    public long getAbsolutePosition() {
        if (item == null) return 0;

        return position_ms + item.file_position_ms;
    }

    public long getRelativePositon() {
        return position_ms;
    }


    public void setRelativePosition(long ms) {
        position_ms = ms;
    }

}
