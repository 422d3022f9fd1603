/*
 * Scans one account's library through the API and merges the result into the shared book store.
 * library(task) picks a start time (0 means a full rescan). The private library(task, since) then
 * either pulls a state-token delta or pages through the list. It drops kinds that aren't enabled,
 * fetches chapters through MetaQueue, resolves podcast episodes and hands the books to
 * takeAndUpateBooks. asinAPIBookMap, filled by addItems, is the shared state that MetaJob,
 * updateMetaData, the not-in-library count and removeUnfollowedPodcastParents all read, so it must
 * be filled first. Annotations are refreshed last, when enabled.
 */
package org.jallavex.audible;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.APIToBook;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.bookstatus.LibraryHealth;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.AudibleDateUtil;
import org.jallavex.util.PossibleDuplicates;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * One scanner serves one scan of one account: its maps, lists and queue keep what earlier calls on
 * the same instance collected.
 */
public class LibraryScanner {
    final API api;
    APIManager mgr;
    /**
     * When true, library(task) passes a start time of 0, which also makes library(task, since)
     * skip the stored state token.
     */
    boolean full_rescan;

    final Credentials creds;
    public final static Log log = LogFactory.getLog(LibraryScanner.class);
    /**
     * ASINs whose product lookup in getProducts parsed to no book; entries accumulate across calls
     * on this scanner.
     */
    Collection<String> missingProducts = new HashSet<>();
    /**
     * Text entries for API items addItems did not add: either "reason:book [asin]" when the parsed
     * book carries info_link_error, or the bare ASIN when parsing returned null.
     */
    ArrayList<String> skipped = new ArrayList<>();


    /**
     * A book counts toward results.updatedBooks only if at least one of these elements changed;
     * other changes show only in the "any change" log count.
     */
    static final Set<BookElement> MAJOR_CHANGES = EnumSet.of(
            BookElement.title, BookElement.author, BookElement.narrated_by, BookElement.duration,
            BookElement.series_name, BookElement.series_sequence,
            BookElement.finished, BookElement.read_status,
            BookElement.position_ms);

    // resolve podcast parents into their episodes
    final boolean resolvePodcasts;

    // refresh annotations of books whose annotations changed
    final boolean getAnnotations;
    /**
     * When false, periodicals not yet known locally are removed from the scan result before they
     * are stored.
     */
    final boolean getPeriodicals;

    /**
     * The credentials come from the API object, so the stored scan date and state token belong to
     * that API's account; the flags stay fixed for this scanner.
     */
    LibraryScanner(APIManager mgr, API api, boolean full, boolean podcasts, boolean periodicals, boolean annotations) {
        this.api = api;
        this.mgr = mgr;
        this.creds = api.credentials;
        this.full_rescan = full;
        this.getPeriodicals = periodicals;
        this.resolvePodcasts = podcasts;
        this.getAnnotations = annotations;
    }

    /**
     * Raw JSON of every library item seen in this scan, keyed by ASIN; a later item with the same
     * ASIN replaces the earlier one. After a full rescan, presence here is what marks a known book
     * as still in the library.
     */
    final HashMap<String, JSONObject> asinAPIBookMap = new HashMap<String, JSONObject>();


    /**
     * Threaded queue that fetches chapters for queued books; drain(task) in updateMetaData blocks
     * until it is done, and books whose job throws are read back through getErrors() in
     * library(task, since).
     */
    public class MetaQueue extends ThreadedQueue<Book> {
        public MetaQueue(int concurrentThreads) {
            super(concurrentThreads);
            setDrainTaskString(Translate.instance.getString("DRAIN_META"));
        }

        public class MetaJob implements IQueueJob {
            final Book book;

            public MetaJob(Book b) {
                this.book = b;
            }

            /**
             * Requires the book's ASIN in asinAPIBookMap, so only books that addItems saw in this
             * scan can get chapters; any other book throws and ends up in the queue's errors.
             */
            public void processJob() throws Exception {
                if (book.isPodcastParent())
                    return; // no metadata to get from API. don't do anything.

                String asin = book.getAsin();

                JSONObject j = asinAPIBookMap.get(asin);

                if (j == null) {
                    throw new Exception("Book not found:" + book);
                } else {
                    JSONArray chaps = api.getChapters(asin);
                    book.setChapters(chaps);
                }
            }

            public String toString() {
                return "MetaJob " + book;
            }

        }

        @Override
        public IQueueJob createJob(Book b) {
            return new MetaJob(b);
        }

        @Override
        public String toString() {
            return "MetaQueue";
        }
    }

    /**
     * Up to ten chapter requests run at the same time.
     */
    final public MetaQueue metaQueue = new MetaQueue(10);

    public JSONObject getAPIBook(String asin) {
        return asinAPIBookMap.get(asin);
    }

    /**
     * For an incremental scan the start time is the earlier of the stored last scan date and the
     * newest known purchase date. Example: last scan at 5000 ms, newest purchase at 3000 ms gives
     * 3000; if no book has a purchase date the result is 0 and the scan becomes full. Dev builds
     * go back 30 more days when the start is not 0.
     */
    public LibraryResults library(IProgressTask task) throws Exception {
        long sinceTime = 0;
        if (full_rescan == false) {
            sinceTime = creds.getLastScanDate();

            long sinceTime2 = newestBookPurchasedDate();
            if (sinceTime2 < sinceTime)
                sinceTime = sinceTime2;

            if (Version.isDev && sinceTime > 0) {
                // The long literal keeps the product in long range: 30 * 24 * 3600 * 1000 is
                // 2,592,000,000, more than an int can hold.
                sinceTime -= 30l * 24 * 3600 * 1000;
            }
        }

        LibraryResults r = library(task, sinceTime);
        // An error stored during the scan is rethrown here, so annotations are never refreshed
        // after a failed scan.
        if (r.e != null)
            throw r.e;

        if (getAnnotations && !task.wasCanceled()) {
            refreshAnnotations(r, task);
        }
        return r;
    }

    /**
     * Fetches annotations for all known books whose annotations changed since they were last fetched,
     * regardless of whether they were in the library scan.
     */
    private void refreshAnnotations(LibraryResults r, IProgressTask task) {
        // Maps ASIN to the time its annotations last changed; if this list can't be fetched,
        // nothing is refreshed and the scan itself is unaffected.
        Map<String, Long> changed;
        try {
            changed = api.listAnnotatedAsins();
        } catch (Exception e) {
            log.warn("annotations: could not list annotated books", e);
            return;
        }

        // The set of scanned ASINs only feeds the inScan count in the log; books are refreshed
        // whether or not the scan returned them.
        HashSet<String> scanned = new HashSet<>();
        for (Book b : r.books)
            scanned.add(b.getAsin());

        ArrayList<Book> todo = new ArrayList<>();
        int inScan = 0;
        for (Map.Entry<String, Long> e : changed.entrySet()) {
            // ASINs with no locally known book are ignored; the refresh only updates existing
            // books.
            Book b = Audible.instance.findByASIN(e.getKey());
            // skip books whose saved annotation time is current and whose annotations were fetched
            // (a book's annotations may be empty, so check the time and its JSON,
            // not the JSON alone - otherwise annotation-less books get re-fetched every time)
            if (b == null || (b.getAnnotationsTime() >= e.getValue() && b.getAnnotationJSON() != null))
                continue;
            todo.add(b);
            if (scanned.contains(b.getAsin()))
                inScan++;
        }
        log.info("annotations: " + changed.size() + " annotated books, " + todo.size() + " to refresh, " + inScan + " of those were in the library scan of " + r.books.size() + " books");

        // Cancel is checked before each book; a book whose fetch throws keeps its old annotation
        // time, so it is picked again on the next scan.
        int n = 0;
        for (Book b : todo) {
            if (task.wasCanceled())
                break;
            n++;
            task.setTask(Translate.instance.getTranslation("ANNOTATIONS"), n + " / " + todo.size() + " " + b.getShortTitle());
            try {
                mgr.getAnnotations(api, b);
                b.setAnnotationsTime(changed.get(b.getAsin())); // mark current only after a successful fetch
                Audible.instance.setNeedSave();
            } catch (Exception e) {
                log.info("annotations: error getting annotations for " + b, e);
            }
        }
    }

    /**
     * Returns the largest purchase date in milliseconds among all known books, or 0 when none has
     * a parseable purchase_date.
     */
    private long newestBookPurchasedDate() {
        long oldest = 0;
        for (Book b : Audible.instance.getBooks()) {
            Date date = AudibleDateUtil.toDate(b, BookElement.purchase_date);
            if (date != null && date.getTime() > oldest)
                oldest = date.getTime();
        }
        return oldest;
    }


    /**
     * Every scanned book gets info_link set to the region's base URL plus "/pd/" plus its ASIN,
     * known or not. Only books that needsMetaData selects are queued, then the queue is drained,
     * blocking until it finishes or the task is canceled. The fullRescan flag is only used in the
     * log line.
     */
    private void updateMetaData(Collection<Book> books, IProgressTask task, boolean fullRescan) {
        task.setTask(Translate.instance.getString("DRAIN_META"), "");
        for (Book b : books) {
            if (task.wasCanceled())
                break;

            Book exist = Audible.instance.findBook(b);

            String l = creds.getRegion().getBaseURL() + "/pd/" + b.getAsin();
            b.set(BookElement.info_link, l);
            JSONObject j = asinAPIBookMap.get(b.getAsin());
            assert (j != null);
            // Local files only count for books already known; a local AAX or converted file stops
            // a fetch for a known book without chapters.
            boolean hasFiles = exist != null && (Audible.instance.hasAAX(exist) || Audible.instance.hasConverted(exist));

            if (needsMetaData(b, exist, hasFiles))
                metaQueue.add(b);
        }

        log.info("MetaQueue: " + metaQueue.size() + " of " + books.size() + " books need metadata. fullRescan=" + fullRescan);
        metaQueue.drain(task);
    }

    // Should the chapters of a book be fetched from the API?
    // Podcast parents have none; books already known are only fetched once
    // and only while they have no chapters and no local files.
    static boolean needsMetaData(Book apiBook, Book exist, boolean hasFiles) {
        if (apiBook.isPodcastParent()) {
            return false; // a pseudo parent has no meta-data
        }
        // Example: a known, not ignored book without chapters and without files returns true; the
        // same book with a converted file returns false.
        if (exist == null) {
            // not known locally: get chapters for fresh purchases
            return true;
        }
        if (exist.isIgnored()) {
            return false;
        }
        if (exist.hasChapters()) {
            return false; // chapters already fetched
        }
        if (!hasFiles)
            return true; // get chapters if they are available

        return false;
    }

    /**
     * Page size asked of the API; a page with fewer items than this ends the paging loop in
     * _getLibraryBooks.
     */
    int perPage = 100;

    /**
     * Pages through the library with the since filter and adds parsed books to results.books. The
     * loop ends on cancel, an empty page, a page shorter than perPage, a movie limit, or a fetch
     * error on page 10 or earlier, which is stored in results.e. A fetch error after page 10 does
     * not stop the scan but restarts it from page 1.
     */
    private LibraryResults _getLibraryBooks(LibraryResults results, long sinceTime, IProgressTask task) throws Exception {
        int resultsPerPage = perPage;

        boolean fullRescan = (sinceTime == 0); // no time filter, we get the full library

        long lastBookDateTime = 0;
        int displayPage = 1;
        int page = 1;
        int total = 0; // books for our status message

        long lastTime = 0;
        Collection<Book> books = results.books;


        while (true) {
            results.check();

            if (task.wasCanceled())
                break;

            String subtask = "";
            if (books.size() == 0)
                subtask = Translate.instance.getString("API_GETTING_FIRST_PAGE");
            else
                subtask = Translate.instance.format("API_FOUND_BOOKS", books.size());

            task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);
            JSONObject json = null;
            try {
                // A since time of 0 asks for the whole library; otherwise only items after that
                // time are listed.
                json = api.getLibrary(resultsPerPage, page, sinceTime);
            } catch (Exception e) {
                if (page > 10) {
                    log.error("Error getting library on page " + page + " after getting " + total + " books.", e);
                    // Restart point: the purchase date of the last item seen. Example: page 11
                    // fails after page 10 ended with date D, so the next request is page 1 of
                    // items since D. displayPage keeps counting, so the status text does not jump
                    // back.
                    sinceTime = lastBookDateTime;
                    page = 1;
                    continue;
                } else {
                    results.e = e;
                    break;
                }
            }

            JSONArray items = json.getJSONArray("items");
            if (items.length() == 0)
                break;

            total += items.length();

            // Only the last item's purchase_date is recorded; a last item without one leaves the
            // previous restart point in place.
            JSONObject last = items.getJSONObject(items.length() - 1);

            String purchase_date = last.optString("purchase_date", "");
            if (!purchase_date.isEmpty()) {
                lastBookDateTime = APIToBook.instance.parseDate(purchase_date);
                assert (lastTime < lastBookDateTime);
                lastTime = lastBookDateTime;
            }
            // Dev and beta builds write each raw page to the temp directory as
            // api_lib_<page>.json, indented by one space.
            if (Version.isDev || Version.isBeta) {
                File tf = new File(Directories.getTmpDir(), "api_lib_" + displayPage + ".json");
                FileUtils.writeStringToFile(tf, json.toString(1), StandardCharsets.UTF_8);
            }
            addItems(items, books);

            if (items.length() < this.perPage)
                break; // end of list
            // In screenshot movie mode paging stops once a page holds more than 200 items.
            if (Screenshot.instance.movie && items.length() > 200)
                break; // created enough for movie

            page++;
            displayPage++;
        }
        results.check();

        return results;
    }

    /**
     * Each item is stored in asinAPIBookMap when it has an ASIN, then parsed for the API's region.
     * A parsed book gets this account's user id and region. Books carrying info_link_error, and
     * items that parse to null, go to skipped instead of books. An item without an ASIN that does
     * parse is still added to books, but has no entry in the map.
     */
    private void addItems(JSONArray items, Collection<Book> books) {
        AudibleRegion region = api.getRegion();
        String user_id = api.getUserId();

        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);

            String asin = j.optString("asin", "");
            if (!asin.isEmpty()) {
                asinAPIBookMap.put(asin, j); // keeps a copy for metaData
            } else {
                log.warn("no asin for " + j);
            }

            Book b = APIToBook.instance.parseBook(j, region);
            if (b != null) {
                b.set(BookElement.user_id, user_id);
                b.set(BookElement.region, region.name());
                if (b.has(BookElement.info_link_error)) {
                    // recorded as skipped with the reason
                    skipped.add(b.get(BookElement.info_link_error) + ":" + b + " [" + b.getAsin() + "]");
                } else {
                    books.add(b);
                }
            } else {
                skipped.add(asin);
            }
        }
    }

    // The "State-Token" header of a library page marks a position in the library.
    // Sending a stored token returns only the changes since that token - a small delta instead of the whole library.
    // An empty token gets the current token.
    static boolean useStateToken = true;

    /**
     * The empty state and continuation tokens ask for the first page, whose State-Token header is
     * the current position. The case-insensitive TreeMap lets the lookup match whatever case the
     * header arrives in. Returns "" when the header is missing and null when the request fails.
     */
    private String getCurrentStateToken() {
        try {
            Map<String, String> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            api.getLibraryPage("", "", headers);
            String t = headers.getOrDefault("State-Token", "");
            log.info("library: current State-Token=" + t);
            return t;
        } catch (Exception e) {
            log.warn("library: could not get State-Token", e);
            return null;
        }
    }

    /**
     * Incremental scan: asks for the changes since the last stored state-token,
     * paging through Continuation-Tokens, to avoid pulling the full library from the API every time.
     * Returns the new state-token on success; returns null if the stored token was rejected
     * so the caller can fall back to a full paginated scan (results.e is left null in that case).
     * Also returns null when canceled or on other errors (results.e is set for those).
     */
    private String _getLibraryDelta(LibraryResults results, String stateToken, IProgressTask task) throws Exception {
        Collection<Book> books = results.books;
        // newToken is read from the first page's headers only; continuation is replaced on every
        // page, and an empty value ends the loop.
        String newToken = null;
        String continuation = "";
        int displayPage = 1;
        while (true) {
            results.check();
            if (task.wasCanceled())
                return null;

            String subtask = books.isEmpty()
                    ? Translate.instance.getString("API_GETTING_FIRST_PAGE")
                    : Translate.instance.format("API_FOUND_BOOKS", books.size());
            task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);

            Map<String, String> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            JSONObject json;
            try {
                json = api.getLibraryPage(stateToken, continuation, headers);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? "" : e.getMessage();
                // Only a first-page error whose message starts with "http error" counts as a
                // rejected token; any later-page error or other message is stored in results.e,
                // which blocks the fallback.
                if (displayPage == 1 && msg.startsWith("http error")) {
                    log.warn("Library delta failed. token=" + stateToken + " " + msg);
                    return null; // stored token rejected -> fall back to a full scan
                }
                results.e = e;
                return null;
            }
            if (displayPage == 1)
                newToken = headers.getOrDefault("State-Token", "");
            continuation = headers.getOrDefault("Continuation-Token", "");

            // A missing "items" array is treated as an empty page, which ends the loop after this
            // pass.
            JSONArray items = json.optJSONArray("items");
            if (items == null)
                items = new JSONArray(); // empty page is normal for a delta

            log.info("library delta page " + displayPage + ": " + items.length() + " items, State-Token=" + newToken);
            if ((Version.isDev || Version.isBeta) && items.length() > 0) {
                File tf = new File(Directories.getTmpDir(), "api_lib_" + displayPage + ".json");
                FileUtils.writeStringToFile(tf, json.toString(1), StandardCharsets.UTF_8);
            }

            // Hidden or pending items can be part of the delta but are not part
            // of the library - skip them
            JSONArray keep = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                JSONObject status = j.optJSONObject("library_status");
                // Items without library_status are kept; is_visible defaults to true and
                // is_pending to false, so only an explicit hidden or pending flag drops an item.
                if (status != null && (!status.optBoolean("is_visible", true) || status.optBoolean("is_pending", false))) {
                    log.info("library: skipping " + j.optString("asin") + " " + j.optString("title") + " library_status=" + status);
                    continue;
                }
                keep.put(j);
            }
            addItems(keep, books);

            if (items.length() == 0 || continuation.isEmpty())
                break;
            // Outside movie mode, or while the result holds at most 200 books, the next page
            // follows after a one-second pause; otherwise the loop stops here.
            if (!Screenshot.instance.movie || books.size() <= 200) {
                displayPage++;
                Thread.sleep(1000);
                continue;
            }
            break;
        }
        results.check();
        return newToken;
    }

    /**
     * Looks up product data for books outside the scan result that have an ASIN, no user id and no
     * lock, and adds the parsed books to results.books. Books already in the result are compared
     * with contains, so Book's equality decides what counts as already scanned.
     */
    public void updateProductsNotInLibrary(IProgressTask task, LibraryResults results, Collection<Book> books) {
        ArrayList<String> items = new ArrayList<>();
        HashSet<String> userID = new HashSet<>();
        for (Book b : results.books) {
            String u = b.get(BookElement.user_id);
            if (!u.isEmpty())
                userID.add(u);
        }

        for (Book b : books) {
            if (results.books.contains(b))
                continue;

            if (!b.hasAsin())
                continue;

            String u = b.get(BookElement.user_id);
            if (!u.isEmpty() || b.getLocked()) // only books without a user id that aren't locked
                continue;
            items.add(b.getAsin());
        }

        if (!items.isEmpty()) {
            Collection<Book> col = getProducts(items, task);
            results.books.addAll(col);
        }
    }

    /**
     * Makes one product request per ASIN. A request that throws is logged and skipped, and a
     * product that parses to no book is added to missingProducts. The HashSet collapses books that
     * compare equal. The status line shows the previous parsed title: for ASINs A then B it shows
     * "1 of 2 A", then "2 of 2" with A's short title; after a miss it shows the next ASIN.
     */
    private Collection<Book> getProducts(Collection<String> asins, IProgressTask task) {
        HashSet<Book> set = new HashSet<>();
        String what = "";
        int count = 0;

        for (String asin : asins) {
            count++;
            try {
                if (what.isEmpty())
                    what = asin;

                task.setSubTask(count + " of " + asins.size() + " " + what);


                JSONObject j = api.getProduct(asin);
                JSONObject product = j.optJSONObject("product");

                Book apiBook = APIToBook.instance.parseBook(product, api.getRegion());
                if (apiBook != null) {
                    set.add(apiBook);
                    what = apiBook.getShortTitle();
                } else {
                    log.info("no book found for asin:" + asin);
                    missingProducts.add(asin);
                    what = "";
                }
            } catch (Exception e) {
                log.warn("error getting product info:" + asin, e);
            }
        }

        return set;
    }


    /**
     * Never throws: any exception is caught and stored in results.e, and the results are always
     * returned, possibly partly filled.
     */
    private LibraryResults library(IProgressTask task, long sinceTime) {
        boolean fullRescan = (sinceTime == 0); // no time filter, we get the full library

        LibraryResults results = new LibraryResults();
        HashSet<Book> books = results.books;

        String newStateToken = null;

        try {

            String timeString = sinceTime != 0 ? new Date(sinceTime).toString() : "all time";

            // movie
            if (Screenshot.instance.movie) {
                // Movie mode takes its books from the screenshot helper and stores them directly,
                // with no API request and no change to the stored scan date or token.
                Screenshot.instance.getMovieBooks(results.books, task);
                Audible.instance.takeAndUpateBooks(results.books, task);
                return results;
            }

            // The state-token delta is only used for incremental scans; a full rescan gets the whole library.
            if (useStateToken) {
                // A full rescan passes an empty token, so the delta is skipped; an empty stored
                // token skips it too.
                String token = fullRescan ? "" : creds.getLibraryStateToken();
                if (!token.isEmpty()) {
                    log.info("getting library changes from API, state token " + token);
                    newStateToken = _getLibraryDelta(results, token, task);
                    if (newStateToken != null)
                        timeString = "state token " + token;
                }
                // No usable token or it was rejected:
                // fetch the whole library the old way and remember the current token for next time.
                if (newStateToken == null && results.e == null && !task.wasCanceled()) {
                    newStateToken = getCurrentStateToken();
                    log.info("getting library from API since " + timeString);
                    _getLibraryBooks(results, sinceTime, task);
                }
            } else {
                log.info("getting library from API since " + timeString);
                _getLibraryBooks(results, sinceTime, task);
            }

            log.info("Successfully got " + books.size() + " book(s) from library with since " + timeString);

            // An empty result ends the scan early; the stored token and scan date advance only
            // when a token is known and the scan ended cleanly.
            if (books.size() == 0) {
                if (newStateToken != null && results.e == null && !task.wasCanceled()) {
                    // nothing changed since the last scan, so advance both marks
                    creds.setLibraryStateToken(newStateToken);
                    creds.setLastScanDate(System.currentTimeMillis());
                    AccountManager.instance.save(creds);
                }
                return results;
            }


            task.setTask(Translate.instance.getTranslation("FETCHING_DETAILS"));

            // skip new AYCE books, podcasts and periodicals that aren't enabled
            boolean ayce_enabled = DownloadPermissions.ayceAllowed();
            boolean podcasts_enabled = DownloadPermissions.podcastsEnabled();
            if (!podcasts_enabled || !ayce_enabled || !getPeriodicals) {
                ArrayList<Book> bad = new ArrayList<>();

                for (Book b : books) {
                    boolean skip = (b.is_ayce() && !ayce_enabled) || (b.isPodcast() && !podcasts_enabled) || (b.isPeriodical() && !getPeriodicals);
                    // Only books not yet known locally are dropped; known AYCE books, podcasts and
                    // periodicals keep being updated.
                    if (skip && Audible.instance.findByASIN(b.getAsin()) == null) {
                        log.info("skip " + b);
                        bad.add(b);
                        results.skipped.add(b);
                    }
                }
                if (bad.size() > 0) {
                    books.removeAll(bad);
                    log.info(bad.size() + " books/podcasts/periodicals were skipped due to ayce=" + ayce_enabled + ", podcasts=" + podcasts_enabled + " periodicals=" + getPeriodicals);
                }
            }

            // Overwrites user id and region with the API's values before metadata is fetched; it
            // runs again after podcast episodes are added, since those come from a separate
            // request.
            setUserAndRegion(books);

            task.setTask("Adding and updating " + books.size() + " books", "");
            task.setTask("Updating meta data for " + books.size() + " books", "");

            updateMetaData(books, task, fullRescan);
            HashSet<Book> notInLibrary = new HashSet<>();

            // Known books with an empty ASIN or no entry in this scan's map; the set is only
            // counted in the log. On a since or delta scan the map holds only the returned items,
            // so unchanged books are counted too.
            for (Book b : Audible.instance.getBooks()) {
                if (b.getAsin().isEmpty() || !asinAPIBookMap.containsKey(b.getAsin())) {
                    notInLibrary.add(b);
                }
            }
            log.info("Scan of library complete. Books not in library:" + notInLibrary.size() + " meta errors:" + metaQueue.getErrors().size());

            // Books whose chapter job failed are dropped from this update unless a local AAX or
            // converted file exists for the known book with that ASIN.
            for (Book b : metaQueue.getErrors()) {
                String asin = b.getAsin();
                assert (!asin.isEmpty());

                boolean remove = true;
                Book existing = Audible.instance.findByASIN(asin);
                if (existing != null) {
                    if (Audible.instance.hasAAX(existing) || Audible.instance.hasConverted(existing)) {
                        remove = false;
                    }
                }

                if (remove) {
                    assert (books.contains(b));
                    books.remove(b);
                    assert (!books.contains(b));
                }
            }

            // Each podcast parent not marked ignored locally is resolved into its episodes, which
            // are added to books. An episode already in books sets failure, which logs the keys of
            // all books and episodes and runs duplicate searches on key, ASIN and the default key.
            if (resolvePodcasts) {
                ArrayList<Book> podcasts = new ArrayList<>();
                boolean failure = false;

                for (Book b : books) {
                    if (b.isPodcastParent()) {
                        // if the user has this podcast flagged as "ignored", don't fetch episodes from the API.
                        Book existing = Audible.instance.findByASIN(b.getAsin());
                        if (existing != null && existing.isIgnored()) {
                            log.info("skipping episode sync for ignored podcast " + b);
                            continue;
                        }
                        Map<String, Book> map = api.resolvePodcasts(b, task);
                        podcasts.addAll(map.values());
                    }
                }

                HashSet<Book> test = new HashSet<>(podcasts);
                test.addAll(books);
                int a = test.size();
                int b = books.size();

                for (Book p : podcasts) {
                    int hash = p.hashCode();

                    if (!p.hasAsin()) {
                        log.error("No asin for " + p);
                    }

                    boolean cont = books.contains(p);
                    if (cont) {
                        log.info("Warning: books already contains " + p + " hash=" + hash + " key=" + p.getKey() + " product=" + p.getProductId() + " aisn=" + p.getAsin());
                        cont = books.contains(p);
                        failure = true;
                    }

                    books.add(p);

                    cont = books.contains(p);
                    assert (cont == true);
                }

                a = books.size();
                log.info("Found :" + b + " books and " + podcasts.size() + " podcasts -> " + a);

                if (failure) {
                    String f = "";
                    for (Book p : podcasts) {
                        f += "Podcast:" + p.inspectKeys() + "\n";
                    }
                    f += "books=\n";
                    for (Book p : books) {
                        f += "Book:" + p.inspectKeys() + "\n";
                    }
                    log.info(f);
                    ArrayList<Book> all = new ArrayList<>();
                    all.addAll(books);
                    all.addAll(podcasts);
                    PossibleDuplicates.findDuplicateKeys(all, BookElement.key);
                    PossibleDuplicates.findDuplicateKeys(all, BookElement.asin);
                    PossibleDuplicates.findDuplicateKeys(all, null);
                }
            }

            setUserAndRegion(books);

            HashMap<Book, Set<BookElement>> changes = new HashMap<>();

            // takeAndUpateBooks stores the books and returns the new ones, while filling changes
            // with the elements changed per updated book. Example: a book with position_ms and
            // purchase_date changed counts as updated because position_ms is major; one with only
            // purchase_date changed appears only in the log count.
            results.newBooks = Audible.instance.takeAndUpateBooks(books, task, changes).size();

            // count only changes to MAJOR_CHANGES elements as updated books
            for (Set<BookElement> changed : changes.values())
                if (!Collections.disjoint(changed, MAJOR_CHANGES))
                    results.updatedBooks++;
            log.info("New books: " + results.newBooks + " updated: " + results.updatedBooks + " (any change: " + changes.size() + ")");

            // Only a full rescan returns every library item, so only then does a missing map entry
            // mean a book left the library; podcast removal and the health check run only then,
            // and only without an error or cancel.
            if (fullRescan) {
                if (results.e == null && !task.wasCanceled()) {
                    // remove podcast parents that are no longer in the API library
                    removeUnfollowedPodcastParents();

                    LibraryHealth.instance.fullRescan(api.getUserId(), asinAPIBookMap);
                }
            }

            // The scan date is set even when a page fetch stored an error or the task was
            // canceled; only the state token waits for a clean scan.
            creds.setLastScanDate(System.currentTimeMillis());
            if (newStateToken != null && results.e == null && !task.wasCanceled())
                creds.setLibraryStateToken(newStateToken); // only a clean refresh advances the stored position

            task.setTask("Saving books", "");
            AccountManager.instance.save(creds);

        } catch (Exception e) {
            log.error("getLibrary failed", e);

            results.e = e;
        }


        return results;
    }

    // Remove podcast parents of this user that are no longer in the library and have no episodes.
    private void removeUnfollowedPodcastParents() {
        String userId = api.getUserId();
        // an episode for a parent means the podcast is still followed
        HashSet<String> hasEpisodes = new HashSet<>();

        // collect the parents first, then remove them
        ArrayList<Book> parents = new ArrayList<>();
        for (Book b : Audible.instance.getBooks()) {
            if (b.isPodcastParent()) {
                parents.add(b);
            } else if (b.isPodcast()) {
                hasEpisodes.add(b.getParentAsin());
            }
        }

        for (Book b : parents) {
            if (!b.hasAsin() || asinAPIBookMap.containsKey(b.getAsin()) || hasEpisodes.contains(b.getAsin()))
                continue;
            String owner = b.getUserId();
            if (!owner.isEmpty() && !owner.equals(userId))
                continue; // owned by another account
            log.info("removing podcast no longer in the audible library: " + b);
            Audible.instance.removeBook(b);
            Audible.instance.setNeedSave();
        }
    }

    /**
     * Overwrites the user id and region of every book with the values of this scanner's API
     * account.
     */
    private void setUserAndRegion(Collection<Book> books) {
        for (Book b : books) {
            b.set(BookElement.user_id, api.getUserId());
            b.set(BookElement.region, api.getRegion().name());
        }

    }
}
