/*
 * Keeps the display text of every LibraryStat in a string array and tells LibraryStatsListener
 * subscribers when that text changes. Book events call updateAll, which hands a recompute of
 * LibraryStats to a RunnableCache. The recompute writes each stat's text through set, which marks
 * a change, and flush then fires statusUpdated once for the whole batch. Connection events refresh
 * only the Connected text. initOnce must run first: it fills the array with empty strings and
 * registers for book and connection events. In screenshot mode, fixed values or the total book
 * count replace the real figures.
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

public class LibraryStatusManager extends EventNotifier<LibraryStatsListener> implements ConnectionListener, BookListener {
    public static final LibraryStatusManager instance = new LibraryStatusManager();

    /**
     * Initialize.
     */
    public void initOnce() {
        // This asserts that it runs only once, since the array slots are null until it fills them.
        // Without it, getStatus returns null.
        assert (values[0] == null);
        for (int x = 0; x < len; x++) values[x] = "";

        BookNotifier.getInstance().addListener(this);
        AudibleConnectionState.instance.addListener(this);
    }


    /**
     * Cache the stats we're keeping track of.
     */
    final int len = LibraryStat.values().length;


    /**
     * Indexed by LibraryStat ordinal and sized to the number of constants, so each constant has
     * one slot.
     */
    String[] values = new String[len];    // could use enum map too.
    /**
     * Any set() that alters a value raises this flag. flush clears it and notifies listeners, so
     * several updates produce one notification.
     */
    boolean changed = false;

    /**
     * Compares the text, so an update with an equal value neither raises changed nor notifies
     * listeners.
     */
    public boolean set(LibraryStat e, String value) { // return true if changed
        if (!value.equals(values[e.ordinal()])) {
            values[e.ordinal()] = value;
            changed = true;
            return true;
        }
        return false;
    }

    private void flush() {
        if (changed) {
            changed = false;
            for (LibraryStatsListener l : getListeners())
                l.statusUpdated();
        }
    }

    /**
     * Numbers are stored as decimal text, so 42 becomes "42".
     */
    public boolean set(LibraryStat e, long value) {
        return set(e, "" + value);
    }

    public String getStatus(LibraryStat e) {
        return values[e.ordinal()];
    }

    /**
     * setScreenshot is the only writer here, so once it is on, statsUpdated keeps producing
     * screenshot values.
     */
    private boolean screenshot = false;

    public void setScreenshot() {
        screenshot = true;
        updateStats(true);
    }

    /**
     * i holds a number to show and out a literal text; -1 and null leave the stat untouched and
     * return "". Books and the AAX, MP3 and M4B file counts all show the total book count. PDFs
     * shows "15/15", Ignored shows 15, and the missing, download and convert counts show 0.
     * License is written directly but returns "".
     */
    public String updateScreenshot(LibraryStat e) {
        int i = -1;
        String out = null;
        Audible audible = Audible.instance;

        // With no Audible instance nothing is set.
        if (audible == null) return "";

        int b = audible.getBookCount();

        switch (e) {
            case License:
                set(e, AppLicense.instance.stateStringShort());
                break;
            case Books:
                i = b;
                break;
            case Podcasts:    // not screenshot
                break;
            case Hours:        // not screenshot
                break;
            case AAX_Files:
                i = b;
                break;
            case MP3_Files:
                i = b;
                break;
            case M4A_Files:        // not screenshot
                break;
            case M4B_Files:
                i = b;
                break;
            case PDFs:
                out = "15/15";
                break;
            case AYCE:                // not screenshot
                break;
            case Ignored:
                i = 15;
                break;
            case Missing_Links:
                i = 0;
                break;
            case To_Download:
                i = 0;
                break;
            case To_Convert:
                i = 0;
                break;
            case Downloading:
            case Converting:
                out = "";
                break;
            case Connected:
                out = Translate.instance.getTranslation("BUTTON_YES");
                break;
            case Duplicates:
            case Has_Transcripts:
            case Can_Upgrade:
                break;
            default:
                break;
        }

        if (i != -1)
            out = "" + i;
        if (out != null) {
            set(e, out);
            return out;
        }
        return "";
    }

    /**
     * changed is forced to true so listeners hear about every full recompute, even when no text
     * differed.
     */
    public void statsUpdated(LibraryStats stats) {
        for (LibraryStat e : LibraryStat.values()) {

            if (screenshot)
                updateScreenshot(e);
            else
                update(stats, e);
        }
        changed = true;
        flush();
    }

    public void update(LibraryStat e) {
        update(null, e);
    }

    /**
     * Update one of the stats.
     *
     * @param s stats to read from; the library's stats if null
     * @param e the stat to update
     * @return the computed text for queue and connection stats, otherwise empty.
     */
    public String update(LibraryStats s, LibraryStat e) {

        // When Screenshot.instance.image is set, screenshot values take the place of real data for
        // every single-stat update.
        if (Screenshot.instance.image) {
            return updateScreenshot(e);
        }

        String out = "";
        Audible audible = Audible.instance;

        if (audible == null) return "";
        // A null s falls back to the stats object held by the Audible instance.
        if (s == null) s = audible.stats;

        switch (e) {

            case License:
                set(e, AppLicense.instance.stateStringShort());
                break;
            case Hours:
                set(e, s.durationString);
                break;
            case Books:
                set(e, s.getAudiobookCount());
                break;
            case Podcasts:
                set(e, s.getPodcastCount());
                break;
            case M4A_Files:
                set(e, audible.m4aCount());
                break;
            case AAX_Files:
                set(e, audible.aaxCount());
                break;
            case PDFs:
                set(e, audible.pdfFileCount() + "/" + s.hasPDFCount());
                break;

            case Ignored:
                set(e, s.ignoredCount);
                break;
            case AYCE:
                set(e, s.ayceCount());
                break;
            case M4B_Files:
                set(e, audible.m4bCount());
                break;
            case MP3_Files:
                set(e, audible.mp3Count());
                break;
            case Missing_Links:
                set(e, s.missingLinkCount());
                break;
            case To_Download:
                set(e, s.getDownloadCount());
                break;
            case To_Convert:
                set(e, s.getConvertCount());
                break;
            case Downloading:
                // Combines the audio and PDF download queues. The text is empty when both are
                // idle, the running count alone when nothing waits, and otherwise "running of
                // total": 2 running and 3 queued gives "2 of 5".
                int dl = audible.queues.downloadQueue.jobsInProgress();
                int dq = audible.queues.downloadQueue.queueSize();
                dl += audible.queues.downloadPDFQueue.jobsInProgress();
                dq += audible.queues.downloadPDFQueue.queueSize();
                if (dl != 0 || dq != 0) {
                    out += dl;
                    if (dq > 0)
                        out += " of " + (dq + dl);
                }
                set(e, out);
                break;
            case Converting:
                // Uses the same format for the convert queue alone, so 1 running and 0 queued
                // gives "1".
                int cl = audible.queues.convertQueue.jobsInProgress();
                int cq = audible.queues.convertQueue.queueSize();
                if (cl != 0 || cq != 0) {
                    out += cl;
                    if (cq > 0)
                        out += " of " + (cq + cl);
                }
                set(e, out);
                break;
            case Connected: {
                out = AudibleConnectionState.instance.getConnectedString();
                set(e, out);
                break;
            }
            // These stats get no text here and keep their current value.
            case Duplicates:
                break;
            case Has_Transcripts:
                break;
            case Can_Upgrade:
                break;
            case Removed_From_Audible:
                break;
            default:
                assert (false); // missing case in LibraryStat
                break;
        }
        return out;
    }

    /**
     * Does not block. The recompute goes through the cache, and flush then sends any changes
     * already marked.
     */
    public void updateAll() {
        updateStats(false);
        flush();
    }

    @Override
    public void connectionChanged() {
        // A connection change refreshes only the Connected text rather than running a full
        // recompute.
        update(LibraryStat.Connected);
        flush();
    }

    @Override
    public void audiblePageVisited(IHtmlPage page) {
    }

    @Override
    public void booksUpdated() {
        updateAll();
    }

    @Override
    public void bookUpdated(Book b) {
        updateAll();
    }

    @Override
    public void bookAdded(Book b) {
        updateAll();
    }

    /**
     * With updateStatus true the stats are first recomputed on the calling thread. The keys are
     * the constant names, not the translated labels.
     */
    public JSONObject toJSON(boolean updateStatus) {
        if (updateStatus)
            updateStats(true);


        JSONObject o = new JSONObject();
        for (LibraryStat v : LibraryStat.values()) {
            o.put(v.name(), getStatus(v));
        }
        return o;
    }

    /**
     * block true runs the recompute on the calling thread, and false passes it to the cache.
     */
    public void updateStats(boolean block) {
        if (block) _updateStats();
        else cache.update();
    }

    RunnableCache cache = new RunnableCache(1000, this::_updateStats, "updateStats");

    private void _updateStats() {

        Audible a = Audible.instance;
        // Returns without changes when there is no Audible instance or it was closed, leaving the
        // previous values in place.
        if (a == null || a.wasClosed()) return;

        // Recomputes into the shared stats object, then copies every stat's text and notifies
        // listeners.
        a.stats.updateStats(a.getBooks(), a);
        statsUpdated(a.stats);
    }
}
