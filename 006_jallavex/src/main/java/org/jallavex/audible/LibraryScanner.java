package org.jallavex.audible;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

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

/*
 * Scans account library for books and adds/updates in BookLibrary.
 *
 */

public class LibraryScanner {
    final API api;
    APIManager mgr;
    boolean full_rescan;
    final Credentials creds;
    public static final Log log = LogFactory.getLog(LibraryScanner.class);
    /**
     * ASINs whose product lookup parsed to no book. getProducts fills this set.
     */
    Collection<String> missingProducts = new HashSet<>();

    ArrayList<String> skipped = new ArrayList<>(); // entries that had an info link error or could not be parsed
    final boolean resolvePodcasts; // if true, podcast parents are resolved into their episodes.
    final boolean getAnnotations;
    final boolean getPeriodicals; // if false, new periodicals are skipped.

    /**
     * full=true makes library(task) pass a since time of 0, which every later step treats as a
     * full rescan.
     */
    LibraryScanner(APIManager mgr, API api, boolean full, boolean podcasts, boolean periodicals, boolean annotations) {
        this.api = api;
        this.mgr = mgr;
        this.creds = api.credentials;
        full_rescan = full;
        this.getPeriodicals = periodicals;
        this.resolvePodcasts = podcasts;
        this.getAnnotations = annotations;
    }

    /**
     * Raw API entry per ASIN, filled while paging. Metadata jobs and the not-in-library count read
     * it, so it must be filled before updateMetaData runs. Entries without an ASIN are never
     * stored.
     */
    final HashMap<String, JSONObject> asinAPIBookMap = new HashMap<>();
    /**
     * Up to ten metadata jobs may run at once, so each MetaJob touches only its own book and reads
     * the shared map.
     */
    public final MetaQueue metaQueue = new MetaQueue(10);

    public class MetaQueue extends ThreadedQueue<Book> {
        public MetaQueue(int concurrentThreads) {
            super(concurrentThreads);
            setDrainTaskString(Translate.instance.getString("DRAIN_META"));
        }

        public class MetaJob implements IQueueJob {
            final Book book;

            public MetaJob(Book b) {
                book = b;
            }

            @Override
            public void processJob() throws Exception {

                // Podcast parents make no API calls here. Their episodes are resolved later in
                // library() when resolvePodcasts is set.
                if (book.isPodcastParent()) {
                    return; // parent have no books.
                }
                String asin = book.getAsin();
                JSONObject j = asinAPIBookMap.get(asin);
                // A book whose entry was never stored fails here. library() later walks
                // metaQueue.getErrors() and drops those books unless a local copy has been
                // downloaded or converted.
                if (j == null) {
                    throw new Exception("Book not found:" + book);
                }
                String link = api.getDownloadLink(j);

                // A null or empty link leaves any earlier download_link in place.
                if (link != null && !link.isEmpty()) {
                    book.set(BookElement.download_link, link);
                }
                // Chapters are not guarded, so an exception here fails the whole job, unlike
                // annotations below.
                JSONArray chaps = api.getChapters(asin);
                book.setChapters(chaps);


                if (getAnnotations) {
                    // Annotation failures are only logged, so the book still counts as a
                    // successful metadata job.
                    try {
                        JSONObject an = api.getAnnotations(asin);
                        book.setAnnotations(an);
                    } catch (Exception e) {
                        log.info("Error getting annotations for " + book, e);
                    }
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

        public String toString() {
            return "MetaQueue";
        }
    }

    public JSONObject getAPIBook(String asin) {
        return asinAPIBookMap.get(asin);
    }

    // Main function to refresh the library.
    public LibraryResults library(IProgressTask task) throws Exception {
        // 0 means all time; the private library() treats it as a full rescan.
        long sinceTime = 0;

        if (!full_rescan) { // scan books after last scan, or after the newest book we have.
            // Take the earlier of the last scan date and the newest local purchase date. A last
            // scan date of 0 forces a full scan. So does having no local purchase dates, because
            // the newest date is then 0.
            sinceTime = creds.getLastScanDate();
            long sinceTime2 = newestBookPurchasedDate();
            if (sinceTime2 < sinceTime) {
                sinceTime = sinceTime2;
            }
            // Dev builds re-scan an extra 30 days: 30 × 86,400,000 ms = 2,592,000,000 ms. This is
            // skipped when sinceTime is 0, so a full scan stays full.
            if (Version.isDev && sinceTime > 0) {
                sinceTime -= 2592000000L; // 30 days
            }
        }
        LibraryResults r = library(task, sinceTime);
        // The private library() catches everything into r.e. Rethrowing here is how callers of
        // this method see the failure.
        if (r.e != null) {
            throw r.e;
        }
        return r;
    }

    // return book that was purchased most recently in library.
    private long newestBookPurchasedDate() {
        // Holds the largest purchase time seen. Books without a parseable purchase_date are
        // ignored, and 0 is returned if no book has one.
        long oldest = 0L;
        for (Book b : Audible.instance.getBooks()) {
            Date date = AudibleDateUtil.toDate(b, BookElement.purchase_date);
            if (date != null && date.getTime() > oldest) {
                oldest = date.getTime();
            }
        }

        return oldest;
    }

    /**
     * Sets info_link on every book and queues metadata jobs. New books are always queued. Existing
     * books are queued only if not ignored and not already downloaded or converted, unless
     * fullRescan queues everything. The queue is then drained with the same task.
     */
    private void updateMetaData(Collection<Book> books, IProgressTask task, boolean fullRescan) {
        task.setTask(Translate.instance.getString("DRAIN_META"));

        for (Book b : books) {
            // Cancelling stops queuing further books, but books already queued are still drained
            // below.
            if (task.wasCanceled()) {
                break;
            }
            Book exist = Audible.instance.findBook(b);


            boolean getMetaData = true;

            // Books have info_link set by us and we get download_link from actually asking for the URL.

            String l = creds.getRegion().getBaseURL() + "/pd/" + b.getAsin();
            b.set(BookElement.info_link, l);

            JSONObject j = asinAPIBookMap.get(b.getAsin());
            // Every book here came from a library page. With assertions off, a missing entry
            // surfaces as a failed MetaJob instead.
            assert j != null;

            if (exist != null) {
                // Ignored books don't automatically get metadata unless a full rescan.
                if (b.isIgnored()) {
                    getMetaData = false;
                }

                if (Audible.instance.hasAAX(exist) || Audible.instance.hasConverted(exist)) {
                    getMetaData = false;  // already downloaded, don't need meta data.
                }
            }

            if (getMetaData || fullRescan) {
                metaQueue.add(b);
            }
        }

        metaQueue.drain(task); // Get bookmeta.
    }

    /**
     * Page size; a page shorter than this ends the scan.
     */
    int perPage=100;

    // get library entries added since sinceTime
    // NOTE: library entries don't include removed entries?
    // NOTE: Need to manually double-check against books we have.
    private LibraryResults _getLibraryBooks( LibraryResults results,  long sinceTime, IProgressTask task) throws Exception {
        int resultsPerPage = perPage;
        boolean fullRescan = sinceTime == 0;

        long lastBookDateTime = 0;  // records date/time (in milliseconds) of the last book on each result page.
        int displayPage = 1; // starting display page (users see it as page 1)
        int page = 1;  // current library page being fetched (used in API call)
        int total = 0; // total number of books in library.
        long lastTime = 0;  // newer pages have older (and higher) sinceTime values

        Collection<Book> books = results.books;

        while (true) {
            // Checked on every page; only has an effect with assertions enabled.
            results.check();

            if (task.wasCanceled()) {
                break;
            }
            String subtask = "";

            if (books.size() == 0) {
                subtask = Translate.instance.getString("API_GETTING_FIRST_PAGE");
            } else {
                subtask = Translate.instance.format("API_FOUND_BOOKS", books.size());
            }
            task.setTask(Translate.instance.format("API_PAGE", displayPage), subtask);

            JSONObject json;

            try {
                json = api.getLibrary(resultsPerPage, page, sinceTime);
            } catch (Exception e) {
                // A failure is retried only after ten full pages (1,000 books at 100 per page).
                // Paging then restarts at page 1 from the last good page's purchase date. Books
                // already collected are kept, and re-fetched ones land in a HashSet. displayPage
                // keeps counting, so the progress text does not jump back.
                if (page > 10) {
                    // if we run into errors after 1000 books or so, just move since time up to the beginning of this page.
                    // This means we'll miss any updates on the error page, but will scan any pages after that.
                    // lastBookDateTime is last book on page where error occured (can't rescan from middle of page.
                    log.error("Error getting library on page " + page + " after getting " + total + " books.", e);
                    sinceTime = lastBookDateTime;
                    page = 1;
                    continue;
                }
                // An earlier failure stops paging. What was collected stays in results and
                // library() carries on with it, while the public library(task) still throws the
                // error.
                results.e = e;
                break;
            }

            // getJSONArray throws if the response has no items key, which ends the scan through
            // the catch in library().
            JSONArray items = json.getJSONArray("items");
            if (items.length() == 0) {
                // end of library
                break;
            }

            total += items.length();
            JSONObject last = items.getJSONObject(items.length() - 1);
            // Without a purchase_date on the last item, lastBookDateTime keeps the previous page's
            // value.
            String purchase_date = last.optString("purchase_date", "");
            if (!purchase_date.isEmpty()) {
                lastBookDateTime = APIToBook.instance.parseDate(purchase_date);
                // Expects each page to end later than the one before, i.e. pages come in rising
                // purchase order.
                assert (lastTime < lastBookDateTime);
                lastTime = lastBookDateTime;
            }

            // Copy library entry to disk.
            if (Version.isDev || Version.isBeta) {
                // Debug copy of each page as api_lib_<page>.json in the temp dir, indented by one
                // space.
                File tf = new File(Directories.getTmpDir(), "api_lib_" + displayPage + ".json");
                FileUtils.writeStringToFile(tf, json.toString(1), StandardCharsets.UTF_8);
            }

            AudibleRegion region = api.getRegion();
            String user_id = api.getUserId();

            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                String asin = j.optString("asin", "");
                // Entries without an ASIN are still parsed, but they have no map entry, so their
                // metadata job fails.
                if (!asin.isEmpty()) {
                    asinAPIBookMap.put(asin, j);
                } else {
                    log.warn("no asin for " + j);
                }

                Book b = APIToBook.instance.parseBook(j, region);

                if (b != null) {
                    b.set(BookElement.user_id, user_id);
                    b.set(BookElement.region, region.name());
                    // Entries with an info_link_error are not returned; only a text line goes to
                    // skipped. Unparseable entries record just their ASIN, which may be empty.
                    if (b.has(BookElement.info_link_error)) {
                        skipped.add(b.get(BookElement.info_link_error) + ":" + b + " [" + b.getAsin() + "]");

                    } else {
                        books.add(b);
                    }
                } else {
                    skipped.add(asin);
                }
            }

            // A short page is the last one. 250 books give pages of 100, 100 and 50, and the 50
            // stops paging without a fourth request. Exactly 200 books needs a third, empty
            // request, which is caught above.
            if (items.length() < perPage || (Screenshot.instance.movie && items.length() > 200)) {
                // end of library
                break;
            }
            page++;
            displayPage++;
        }
        results.check();

        return results;
    }

    /**
     * Looks up products for local books absent from this scan. A book qualifies only if it has an
     * ASIN, no user_id and is not locked. The books found are added to results.books.
     */
    public void updateProductsNotInLibrary(IProgressTask task, LibraryResults results, Collection<Book> books) {
        ArrayList<String> items = new ArrayList<>();

        HashSet<String> userID = new HashSet<>();
        for (Book b : results.books) {
            String u = b.get(BookElement.user_id);
            if (!u.isEmpty()) {
                userID.add(u);
            }
        }

        for (Book b : books) {
            if (results.books.contains(b)) {
                continue;
            }
            if (!b.hasAsin()) {
                continue;
            }
            String u = b.get(BookElement.user_id);
            if (!u.isEmpty()) {
                continue;
            }
            if (b.getLocked()) {
                continue;
            }
            items.add(b.getAsin());
        }

        if (!items.isEmpty()) {
            Collection<Book> col = getProducts(items, task);
            results.books.addAll(col);
        }
    }

    /**
     * Makes one product request per ASIN. A failing request is logged and skipped; a null parse is
     * added to missingProducts. The subtask shows the previous book's title, or the ASIN before
     * any title is known.
     */
    private Collection<Book> getProducts(Collection<String> asins, IProgressTask task) {
        HashSet<Book> set = new HashSet<>();
        String what = "";
        int count = 0;
        for (String asin : asins) {
            count++;
            try {
                if (what.isEmpty()) {
                    what = asin;
                }
                task.setSubTask(count + " of " + asins.size() + " " + what);

                JSONObject j = api.getProduct(asin);
                j = j.optJSONObject("product");

                Book apiBook = APIToBook.instance.parseBook(j, api.getRegion());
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
     * Never throws. Any exception is logged and stored in results.e, and the steps after it,
     * including the scan-date update, do not run.
     */
    private LibraryResults library(IProgressTask task, long sinceTime) {
        boolean fullRescan = sinceTime == 0;
        LibraryResults results = new LibraryResults();
        HashSet<Book> books = results.books;
        try {
            String timeString = sinceTime != 0 ? new java.util.Date(sinceTime).toString() : "all time";
            log.info("getting library from API since " + timeString);

            // List all books in library.
            if (Screenshot.instance.movie) {
                Screenshot.instance.getMovieBooks(results.books, task);
                Audible.instance.takeAndUpateBooks(results.books, task);
                return results;
            } else {
                _getLibraryBooks(results, sinceTime, task);
            }

            log.info("Successfully got " + books.size() + " book(s) from library with since " + timeString);

            // An empty scan returns before the last scan date is saved, so the next incremental
            // scan starts from the same point.
            if (books.size() == 0) {
                return results;
            }

            task.setTask(Translate.instance.getTranslation("FETCHING_DETAILS"));

            // remove AYCE / periodicals if not allowed.
            boolean ayce_enabled = DownloadPermissions.ayceAllowed();
            boolean podcasts_enabled = DownloadPermissions.podcastsEnabled();

            // remove unnecessary easily by setting skip=true below.
            if (!podcasts_enabled || !ayce_enabled || !getPeriodicals) {
                ArrayList<Book> bad = new ArrayList<>();


                for (Book b : books) {
                    boolean skip = (b.is_ayce() && !ayce_enabled) || (b.isPodcast() && !podcasts_enabled) || (b.isPeriodical() && !getPeriodicals);

                    if (skip) {
                        // never skip a book we own or have downloaded.
                        // even through they are not downloadable on this system.
                        Book e = Audible.instance.findByASIN(b.getAsin());
                        if (e == null) {
                            log.info("skip " + b);
                            bad.add(b);
                            results.skipped.add(b);
                        }
                    }
                }

                if (bad.size() > 0) {
                    books.removeAll(bad);
                    log.info(bad.size() + " books/podcasts/periodicals were skipped due to ayce=" + ayce_enabled
                            + ", podcasts=" + podcasts_enabled + " periodicals=" + getPeriodicals);
                }
            }

            // User and region must be set before the metadata work. They are set again after
            // podcast resolution.
            setUserAndRegion(books);

            task.setTask("Adding and updating " + books.size() + " books", "");
            // Start getting metadata, to see download links, other metadata.

            task.setTask("Updating meta data for " + books.size() + " books", "");

            updateMetaData(books, task, fullRescan);


            // Now we have anything API knows about in api_lib_n.json, and meta data on the books.
            // We can check to see if we have other books in our library which are not in API library?
            // Or alert user that we know about more books than API returned?

            HashSet<Book> notInLibrary = new HashSet<>();

            // Used only for the count logged below, and includes books belonging to other
            // accounts.
            for (Book b : Audible.instance.getBooks()) {
                if (b.getAsin().isEmpty() || !asinAPIBookMap.containsKey(b.getAsin())) {
                    notInLibrary.add(b);
                }
            }
            log.info("Scan of library complete."
                    + " Books not in library:" + notInLibrary.size()
                    + " meta errors:" + metaQueue.getErrors().size());

            // Some books had errors getting metadata, probably removed from library or licensing changed.
            // Remove them from "books" so they aren't added or updated in BookLibrary.
            // We don't use notInLibrary cos this may include other books from other users.

            for (Book b : metaQueue.getErrors()) {
                String asin = b.getAsin();
                assert (!asin.isEmpty());

                boolean remove = true;
                Book existing = Audible.instance.findByASIN(asin);
                // A downloaded or converted local copy keeps the book even if its metadata failed.
                if (existing != null && (Audible.instance.hasAAX(existing) || Audible.instance.hasConverted(existing))) {
                    remove = false;
                }
                if (remove) {
                    assert (books.contains(b));
                    books.remove(b);
                    assert (!books.contains(b));
                }
            }

            if (resolvePodcasts) {
                // Deal with periodicals / podcasts!
                ArrayList<Book> podcasts = new ArrayList<>();
                boolean failure = false;

                for (Book b : books) {
                    if (b.isPodcastParent()) {
                        // Episodes are added alongside their parents, which stay in books.
                        Map<String, Book> map = api.resolvePodcasts(b, task);
                        podcasts.addAll(map.values());
                    }
                }
                // make sure we didn't mess up
                HashSet<Book> test = new HashSet<>(podcasts);
                test.addAll(books);
                test.size();

                int b = books.size();

                for (Book p : podcasts) {
                    int hash = p.hashCode();

                    if (!p.hasAsin()) {
                        log.error("No asin for " + p);
                    }

                    // A duplicate episode only raises failure, which triggers the diagnostic dump
                    // below. The add still runs, and the set keeps a single entry.
                    boolean cont = books.contains(p);
                    if (cont) {
                        log.info("Warning: books already contains " + p + " hash=" + hash + " key=" + p.getKey() + " product=" + p.getProductId() + " aisn=" + p.getAsin());
                        //noinspection ResultOfMethodCallIgnored
                        books.contains(p); // debug
                        failure = true;
                    }

                    books.add(p);
                    boolean cont2 = books.contains(p);
                    assert (cont2);
                }
                int a = books.size();
                log.info("Found :" + b + " books and " + podcasts.size() + " podcasts -> " + a);

                if (failure) { // go deeper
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
                    PossibleDuplicates.findDuplicateKeys(all, null);  // products
                }
            }

            // set user and region again, so resolved podcasts get them too.
            setUserAndRegion(books);

            // Save library
            Audible.instance.takeAndUpateBooks(books, task);

            // Library has been successfully scanned, so update the creds
            creds.setLastScanDate(System.currentTimeMillis());

            task.setTask("Saving books", "");
            // Credentials are saved only after a complete scan. An exception anywhere above skips
            // both the date update and this save.
            AccountManager.instance.save(creds);

        } catch (Exception e) {
            log.error("getLibrary failed", e);
            results.e = e;
        }

        return results;
    }

    // Set user_id and region for all books.
    private void setUserAndRegion(Collection<Book> books) {
        // Overwrites any user_id and region already on the book with this API's account values.
        for (Book b : books) {
            b.set(BookElement.user_id, api.getUserId());
            b.set(BookElement.region, api.getRegion().name());
        }
    }

}
