package org.jallavex.library;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.BookNotifier;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.HTTPUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges the book list of another library server into this library, through the server's
 * password-protected library API (the API the web server offers to mobile players: GET
 * /api/libraries, then /api/libraries/&lt;id&gt;/items page by page, signed in with HTTP Basic).
 * <p>
 * Books are matched by ASIN. A matched book gets the fields it lacks from the server (locked books
 * are left alone); a book of the server with an ASIN this library lacks is added as a book without
 * files. Books without ASIN are skipped. A dry run changes nothing and reports what would change.
 */
public class ApiLibraryMerge {
    private static final Log LOG = LogFactory.getLog(ApiLibraryMerge.class);

    static final int PAGE_SIZE = 100;

    /** Fields a matched book takes from the server when it has none. */
    static final BookElement[] MERGED = {BookElement.title, BookElement.author, BookElement.narrated_by,
            BookElement.series_name, BookElement.series_sequence, BookElement.genre, BookElement.publisher,
            BookElement.summary, BookElement.language, BookElement.duration};

    private final Audible audible;
    private final String base;
    private final String authorization;
    private boolean dryRun = false;

    public ApiLibraryMerge(Audible audible, String url, String user, String pass) {
        this.audible = audible;
        this.base = baseURL(url);
        String up = (user == null ? "" : user) + ":" + (pass == null ? "" : pass);
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8));
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The server's root: the address up to (not including) its /api path, or scheme and host
     * when it has none. "https://host:8000/api/libraries" gives "https://host:8000".
     */
    static String baseURL(String url) {
        String u = url.trim();
        int api = u.indexOf("/api/");
        if (api < 0 && u.endsWith("/api")) api = u.length() - 4;
        if (api >= 0) return u.substring(0, api);
        URI uri = URI.create(u);
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    /**
     * Fetches the server's books and merges them.
     *
     * @return a report of what was (or, in a dry run, would be) added and updated
     */
    public String merge(IProgressTask task) throws Exception {
        task.setTask("Reading library from " + base, "");
        List<Book> remote = fetchBooks(task);

        int added = 0, updated = 0, same = 0, noAsin = 0;
        List<String> errors = new ArrayList<>();
        List<Book> toAdd = new ArrayList<>();
        task.setMinimum(0);
        task.setMaximum(remote.size());
        for (int i = 0; i < remote.size(); i++) {
            task.throwCanceled();
            task.setSelection(i);
            Book r = remote.get(i);
            if (!r.hasAsin()) {
                noAsin++;
                continue;
            }
            Book local = audible.findByASIN(r.getAsin());
            if (local == null) {
                toAdd.add(r);
                continue;
            }
            if (mergeInto(local, r, dryRun)) updated++;
            else same++;
        }

        for (Book b : toAdd) {
            if (dryRun) {
                added++;
                continue;
            }
            String err = audible.takeBook(b);
            if (err.isEmpty()) added++;
            else errors.add(b + ": " + err);
        }

        if (!dryRun && (added > 0 || updated > 0)) {
            audible.setNeedSave();
            BookNotifier.getInstance().booksUpdated();
            task.setTask("Saving", "");
            audible.save(task);
        }

        StringBuilder out = new StringBuilder();
        if (dryRun) out.append("Dry run: nothing was changed.\n");
        out.append(remote.size()).append(" books on ").append(base).append('\n');
        out.append(dryRun ? "Would add: " : "Added: ").append(added).append('\n');
        out.append(dryRun ? "Would update: " : "Updated: ").append(updated).append('\n');
        out.append("Already up to date: ").append(same).append('\n');
        if (noAsin > 0) out.append("Skipped (no ASIN): ").append(noAsin).append('\n');
        for (String e : errors) out.append("Error: ").append(e).append('\n');
        LOG.info(out);
        return out.toString().trim();
    }

    /**
     * Gives local the fields of MERGED it lacks and remote has; a locked book is not changed.
     *
     * @return true when local lacked at least one (and, unless dryRun, now has it)
     */
    static boolean mergeInto(Book local, Book remote, boolean dryRun) {
        if (local.getLocked()) return false;
        boolean changed = false;
        for (BookElement e : MERGED) {
            if (!local.has(e) && remote.has(e)) {
                changed = true;
                if (!dryRun) local.set(e, remote.get(e));
            }
        }
        return changed;
    }

    private List<Book> fetchBooks(IProgressTask task) throws Exception {
        List<Book> out = new ArrayList<>();
        JSONArray libraries = getJSON("/api/libraries").optJSONArray("libraries");
        if (libraries == null) throw new IOException("No libraries in the answer of " + base);
        for (int l = 0; l < libraries.length(); l++) {
            JSONObject lib = libraries.getJSONObject(l);
            String type = lib.optString("mediaType", "book");
            if (!type.equals("book")) continue;
            String id = lib.getString("id");
            for (int page = 0; ; page++) {
                task.throwCanceled();
                task.setSubTask(lib.optString("name", id) + ": " + out.size());
                JSONObject j = getJSON("/api/libraries/" + id + "/items?limit=" + PAGE_SIZE + "&page=" + page);
                JSONArray results = j.optJSONArray("results");
                if (results == null || results.isEmpty()) break;
                for (int i = 0; i < results.length(); i++) {
                    Book b = toBook(results.getJSONObject(i));
                    if (b != null) out.add(b);
                }
                int total = j.optInt("total", 0);
                if ((page + 1) * PAGE_SIZE >= total || results.length() < PAGE_SIZE) break;
            }
        }
        return out;
    }

    /** A library item of the API as a book; null when it has no metadata. */
    static Book toBook(JSONObject item) {
        JSONObject media = item.optJSONObject("media");
        JSONObject meta = media == null ? null : media.optJSONObject("metadata");
        if (meta == null) return null;

        Book b = new Book();
        b.setAsin(meta.optString("asin", "").trim());
        b.setFullTitle(meta.optString("title", ""));
        b.setAuthor(meta.optString("authorName", ""));
        b.set(BookElement.narrated_by, meta.optString("narratorName", ""));
        b.set(BookElement.publisher, meta.optString("publisher", ""));
        b.set(BookElement.summary, meta.optString("description", ""));
        b.set(BookElement.language, meta.optString("language", ""));

        JSONArray genres = meta.optJSONArray("genres");
        if (genres != null && !genres.isEmpty()) {
            List<String> g = new ArrayList<>();
            for (int i = 0; i < genres.length(); i++) g.add(genres.optString(i));
            b.setGenre(String.join(", ", g));
        }

        // "Foundation #1, Other Series #3": the first series, split at " #".
        String series = meta.optString("seriesName", "").split(",")[0].trim();
        if (!series.isEmpty()) {
            int hash = series.lastIndexOf(" #");
            b.set(BookElement.series_name, hash < 0 ? series : series.substring(0, hash).trim());
            if (hash >= 0) b.set(BookElement.series_sequence, series.substring(hash + 2).trim());
        }

        double duration = media.optDouble("duration", 0);
        if (duration > 0) b.setDurationSeconds(Math.round(duration));
        return b;
    }

    private JSONObject getJSON(String path) throws IOException {
        String url = base + path;
        try (CloseableHttpClient client = HTTPUtil.createDefault()) {
            HttpGet get = new HttpGet(url);
            HTTPUtil.setTimeout(get);
            get.setHeader("Authorization", authorization);
            get.setHeader("Accept", "application/json");
            try (CloseableHttpResponse r = client.execute(get)) {
                String body = r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8);
                int code = r.getStatusLine().getStatusCode();
                if (code != 200)
                    throw new IOException("HTTP " + code + " " + r.getStatusLine().getReasonPhrase() + " from " + url);
                return new JSONObject(body);
            }
        }
    }
}
