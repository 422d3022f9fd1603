/*
 * Keeps one display string per LibraryStat and tells LibraryStatsListener observers when any of
 * them change. Book and connection events arrive through the listener methods registered in
 * initOnce. They recompute either a single stat or the whole LibraryStats snapshot, which runs
 * directly or through a RunnableCache. Every write goes through set, which only marks the array
 * dirty; observers hear of it when flush runs from statsUpdated, updateAll or connectionChanged. A
 * screenshot mode replaces the live figures with fixed demo values.
 */
package org.jallavex.audible.bookstatus;

import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.ConnectionListener;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.cache.RunnableCache;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.util.EventNotifier;

// Tracks library status values and notifies observers.

public class LibraryStatusManager extends EventNotifier<LibraryStatsListener> implements ConnectionListener, BookListener {
    /**
     * The shared instance registers for nothing when it is built, so initOnce must run once before
     * any events arrive.
     */
    public static final LibraryStatusManager instance = new LibraryStatusManager();

    // initializes the values for fast updates.
    final int len = LibraryStat.values().length;

    /**
     * Fills every slot with an empty string, then subscribes to book and connection events.
     */
    public void initOnce() {
        // Trips on a second call, because the first call leaves no slot null.
        assert values[0] == null;
        // Empty strings instead of nulls mean getStatus and toJSON return "" for a stat that has
        // not been computed yet.
        for (int x = 0; x < len; x++) values[x] = "";
        BookNotifier.getInstance().addListener(this);
        AudibleConnectionState.instance.addListener(this);

    }

    // just snapshots of what currently the stats are.
    String[] values = new String[len];
    /**
     * Dirty flag set by set and cleared by flush, so several writes lead to one round of
     * statusUpdated calls.
     */
    boolean changed = false;

    /**
     * Returns true only when the text differs, and only then marks the snapshot dirty. The value
     * must not be null, but a null slot is fine, because equals(null) is false.
     */
    public boolean set(LibraryStat e, String value) {
        if (!value.equals(values[e.ordinal()])) {
            values[e.ordinal()] = value;
            changed = true;
            return true;
        }
        return false;
    }

    /**
     * Clears the flag before calling out, so each pending change is reported to each listener
     * once.
     */
    private void flush() {
        if (changed) {
            changed = false;
            for (LibraryStatsListener l : getListeners()) {
                l.statusUpdated();
            }
        }
    }

    /**
     * Stores the number as text, for example 42 becomes "42", so it compares equal on the next
     * identical update.
     */
    public boolean set(LibraryStat e, long value) {
        return set(e, "" + value);
    }

    public String getStatus(LibraryStat e) {
        return values[e.ordinal()];
    }

    private boolean screenshot = false;
    /**
     * Nothing in this class clears the flag again, so every later statsUpdated call uses the fixed
     * values; the refresh here runs synchronously.
     */
    public void setScreenshot() {
        screenshot = true;
        updateStats(true);
    }
    /**
     * Sets a fixed demo value for one stat and returns it. Stats with no fixed value keep their
     * current text and return "". With 120 books, Books and the file counts become "120".
     */
    public String updateScreenshot(LibraryStat e) {
        // -1 means no number was chosen; a null out means the stat is left unchanged.
        int i = -1;
        String out = null;
        Audible audible = Audible.instance;

        if (audible == null) return "";

        int b = audible.getBookCount();
        switch (e) {
            case To_Convert: i = 0; break;
            case To_Download: i = 0; break;
            case M4A_Files: break;
            case M4B_Files:  i = b; break;
            case MP3_Files: i = b; break;
            case AAX_Files: i = b; break;
            case PDFs: out = "15/15"; break;
            case Books: i = b; break;
            case Converting:
            case Downloading: out = ""; break;
            case Missing_Links: i = 0; break;
            case Ignored: i = 15; break;
            case Podcasts: break;
            case AYCE: break;
            case Hours: break;
            case Duplicates: break;
            case Connected: out = Translate.instance.getTranslation("BUTTON_YES"); break;
            // License is set here directly, so out stays null and the method returns "".
            case License: set(e, AppLicense.instance.stateStringShort()); break;
        }

        if (i!=-1) out = ""+i;
        if (out != null) {
            set(e, out);
            return out;
        }
        return "";
    }

    /**
     * Recomputes every stat from the given snapshot, or from demo values in screenshot mode, and
     * then notifies observers.
     */
    public void statsUpdated(LibraryStats stats) {
        for (LibraryStat e : LibraryStat.values()) {
            if (screenshot) {
                updateScreenshot(e);
            } else {
                update(stats,e);
            }
        }
        // Forcing the flag means observers are called even when no value changed.
        changed = true;
        flush();
    }

    /**
     * A null snapshot makes update use the Audible instance's own stats.
     */
    public void update(LibraryStat e) {
        update(null, e);
    }

    /**
     * The return value carries text only for Downloading, Converting and Connected; every other
     * stat returns "" even after it is stored. Observers are not notified here.
     */
    public String update(LibraryStats s, LibraryStat e) {
        // While a screenshot image is being taken, the demo values win over live data.
        if (Screenshot.instance.image) return updateScreenshot(e);

        String out = "";
        Audible audible = Audible.instance;

        if (audible == null) return "";
        if (s == null) s = audible.stats;

        switch (e) {
            case Downloading:
                int dl = audible.queues.downloadQueue.jobsInProgress();
                int dq = audible.queues.downloadQueue.queueSize();
                dl += audible.queues.downloadPDFQueue.jobsInProgress();
                dq += audible.queues.downloadPDFQueue.queueSize();

                // Download and PDF queues are added together. For example, 2 jobs running and 3
                // waiting gives "2 of 5", 2 running and none waiting gives "2", and an idle queue
                // gives "".
                if (dl != 0 || dq != 0) {
                    out += dl;
                    if (dq > 0) {
                        out += " of " + (dq + dl);

                    }
                }
                set(e, out);
                break;
            case Converting:

                int cl = audible.queues.convertQueue.jobsInProgress();
                int cq = audible.queues.convertQueue.queueSize();
                // The same format as Downloading, but only for the convert queue.
                if (cl != 0 || cq != 0) {
                    out += cl;
                    if (cq > 0) {
                        out += " of " + (cq + cl);

                    }
                }
                set(e, out);
                break;
            case Connected:
                out = AudibleConnectionState.instance.getConnectedString();
                set(e, out);
                break;
            case License:
                set(e, AppLicense.instance.stateStringShort());
                break;

            case Books:
                set(e,s.getAudiobookCount());
                break;

            case Podcasts:
                set(e,s.getPodcastCount());
                break;

            case M4A_Files:
                set(e, audible.m4aCount());
                break;

            case M4B_Files:
                set(e, audible.m4bCount());
                break;

            case PDFs:
                set(e, audible.pdfFileCount() + "/" + s.hasPDFCount());
                break;

            case MP3_Files:
                set(e, audible.mp3Count());
                break;

            case To_Convert:
                set(e,s.getConvertCount());
                break;
            case To_Download:
                set(e,s.getDownloadCount());
                break;

            case Ignored:
                set(e,s.ignoredCount);
                break;

            case Hours:
                set(e,s.durationString);
                break;

            case AYCE:
                set(e,s.ayceCount());
                break;

            case AAX_Files:
                set(e,audible.aaxCount());
                break;
            case Missing_Links:
                set(e,s.missingLinkCount());
                break;
            // Duplicates keeps whatever was stored before.
            case Duplicates:
                break;
            default:
                assert (false);
                break;
        }
        return out;
    }

    /**
     * The full recomputation goes through the cache. The flush here pushes out changes that
     * earlier set calls have already made.
     */
    public void updateAll() {
        updateStats(false);
        flush();
    }

    @Override
    public void connectionChanged() {
        // Only the Connected stat depends on the connection, so just that one is refreshed before
        // notifying.
        update(LibraryStat.Connected);
        flush();
    }

    @Override
    public void audiblePageVisited(IHtmlPage page) {

    }

    @Override
    public void booksUpdated() {
        // Book changes trigger a full recomputation through the cache rather than a blocking one.
        updateAll();
    }

    @Override
    public void bookUpdated(Book b) {
        updateAll();
    }

    /**
     * Maps each stat's enum name to its current text, for example {"Books":"120", ...}. Passing
     * true recomputes synchronously first, so the values are current.
     */
    public JSONObject toJSON(boolean updateStatus) {
        // update statistics and columns of status view
        if (updateStatus) updateStats(true);

        JSONObject o = new JSONObject();
        for (LibraryStat v : LibraryStat.values()) {
            o.put(v.name(), getStatus(v));
        }
        return o;
    }

    /**
     * Collapses repeated non-blocking updateStats calls into runs of _updateStats.
     */
    RunnableCache cache = new RunnableCache(1000, this::_updateStats, "updateStats");

    private void _updateStats() {
        Audible a = Audible.instance;
        // Skips the work when no Audible instance exists or it has been closed.
        if (a == null || a.wasClosed()) {
            return;
        }
        // The snapshot is rebuilt from the current book list before statsUpdated reads it and
        // flushes.
        a.stats.updateStats(a.getBooks(), a);
        statsUpdated(a.stats);
    }
    public void updateStats(boolean block) {
        // When block is true, the work runs at once on the caller's thread instead of going
        // through the cache.
        if (block) {
            _updateStats();
        } else {
            cache.update();
        }
    }
}
