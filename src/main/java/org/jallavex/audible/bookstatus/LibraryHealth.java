package org.jallavex.audible.bookstatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;

/**
 * Compares the local library with an account's complete online library after a full rescan:
 * <ul>
 * <li>removed: books of that account (by user id, with an ASIN, not podcast episodes) that the
 * online library no longer lists;</li>
 * <li>upgrades: books still listed online that the library holds only as MP3, while the library
 * converts to another format and has no AAX: downloading again gives the better file.</li>
 * </ul>
 * Results are kept per account until the next full rescan of that account, and only while the
 * same library is open.
 */
public class LibraryHealth {
    private static final Log LOG = LogFactory.getLog(LibraryHealth.class);
    public static final LibraryHealth instance = new LibraryHealth();

    private final Map<String, List<Book>> removed = new HashMap<>();
    private final Map<String, List<Book>> upgrades = new HashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** The library the results belong to; results of another library are dropped. */
    private Audible library = null;

    /** Run after every fullRescan. */
    public void addListener(Runnable r) {
        listeners.add(r);
    }

    /**
     * @param userId   the account just scanned
     * @param apiBooks the account's whole online library, by ASIN
     */
    public void fullRescan(String userId, HashMap<String, JSONObject> apiBooks) {
        Audible a = Audible.instance;
        if (a == null || userId == null || userId.isEmpty()) return;

        List<Book> rem = new ArrayList<>();
        List<Book> upg = new ArrayList<>();
        FileType target = a.convertFormat();

        for (Book b : a.getBooks()) {
            if (!b.hasAsin() || !userId.equals(b.getUserId())) continue;
            if (b.isPodcast() && !b.isPodcastParent()) continue;

            if (!apiBooks.containsKey(b.getAsin())) {
                rem.add(b);
            } else if (target != FileType.MP3 && a.hasMP3(b) && !a.hasFile(target, b) && !a.hasAAX(b)) {
                upg.add(b);
            }
        }

        synchronized (this) {
            if (library != a) {
                removed.clear();
                upgrades.clear();
                library = a;
            }
            removed.put(userId, rem);
            upgrades.put(userId, upg);
        }
        LOG.info("Library health for " + userId + ": removed=" + rem.size() + " upgrades=" + upg.size());

        for (Runnable r : listeners) r.run();
    }

    /** Books no longer in their account's online library, over all accounts scanned. */
    public synchronized List<Book> getRemoved() {
        return join(removed);
    }

    /** Books that a new download would improve, over all accounts scanned. */
    public synchronized List<Book> getUpgrades() {
        return join(upgrades);
    }

    private List<Book> join(Map<String, List<Book>> m) {
        List<Book> out = new ArrayList<>();
        if (library == null || library != Audible.instance) return out;
        for (List<Book> l : m.values()) out.addAll(l);
        return out;
    }
}
