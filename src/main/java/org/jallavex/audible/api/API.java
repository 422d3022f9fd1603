package org.jallavex.audible.api;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.EnvProps;

/**
 * The API calls of one account (library, products, chapters, podcasts, annotations, PDF links),
 * made through that account's signing Client.
 */
public class API {
    private static final Log LOG = LogFactory.getLog(API.class);

    /**
     * What a library item or product carries, enough for APIToBook.
     */
    static final String PRODUCT_GROUPS = "contributors,media,product_attrs,product_desc,product_extended_attrs,rating,series,relationships,category_ladders,sku,customer_rights";
    static final String LIBRARY_GROUPS = PRODUCT_GROUPS + ",is_finished,listening_status,pdf_url,percent_complete,origin_asin,periodicals,library_status";

    public final Credentials credentials;
    final Client client;

    public API(Credentials credentials) {
        this.credentials = credentials;
        this.client = new Client(credentials);
    }

    public AudibleRegion getRegion() {
        return credentials.getRegion();
    }

    public String getUserId() {
        return credentials.getUserId();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * One page (1-based) of the library in purchase order, oldest first; with since &gt; 0 only
     * items bought after that time (ms).
     */
    public JSONObject getLibrary(int numResults, int page, long since) throws Exception {
        String path = "/library?num_results=" + numResults + "&page=" + page + "&sort_by=PurchaseDate&response_groups=" + enc(LIBRARY_GROUPS);
        if (since > 0)
            path += "&purchased_after=" + enc(Instant.ofEpochMilli(since).toString());
        return client.get(path);
    }

    /**
     * A library page for a state token: an empty token gives the first page of the whole library;
     * a stored token gives what changed since it. A non-empty continuation token asks for the next
     * page of the same answer. The tokens go out as the request headers "State-Token" and
     * "Continuation-Token"; every header of the reply is put into responseHeaders.
     */
    public JSONObject getLibraryPage(String stateToken, String continuation, Map<String, String> responseHeaders) throws Exception {
        Map<String, String> h = new HashMap<>();
        if (stateToken != null && !stateToken.isEmpty()) h.put("State-Token", stateToken);
        if (continuation != null && !continuation.isEmpty()) h.put("Continuation-Token", continuation);
        String path = client.vers + "/library?num_results=200&response_groups=" + enc(LIBRARY_GROUPS);
        return new JSONObject(getWithHeaders(path, h, responseHeaders));
    }

    /**
     * A signed GET like Client's that also hands back the reply's headers.
     */
    String getWithHeaders(String path, Map<String, String> requestHeaders, Map<String, String> responseHeaders) throws Exception {
        String base = client.base;
        if (!base.startsWith("https://")) throw new Exception("illegal base " + base);
        String url = base.endsWith("/") ? base + path.substring(1) : base + path;

        Collection<Header> signed = client.signer.signRequest(path, "GET", "");
        HttpGet get = new HttpGet(url);
        for (Map.Entry<String, String> e : client.defaultHeaders.entrySet()) get.setHeader(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : requestHeaders.entrySet()) get.setHeader(e.getKey(), e.getValue());
        for (Header s : signed) get.setHeader(s);

        try (CloseableHttpResponse r = client.httpclient.execute(get)) {
            String body = r.getEntity() != null ? EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8) : "";
            if (r.getStatusLine().getStatusCode() != 200) {
                HttpLogger.instance.log(get, null, r, body);
                throw new IOException("http error getting: " + url + " reason:" + r.getStatusLine().getReasonPhrase() + " error " + body);
            }
            if (responseHeaders != null)
                for (Header x : r.getAllHeaders()) responseHeaders.put(x.getName(), x.getValue());
            return body;
        }
    }

    /**
     * The catalog entry of a product: {"product": {...}}.
     */
    public JSONObject getProduct(String asin) throws Exception {
        return client.get("/catalog/products/" + enc(asin) + "?response_groups=" + enc(PRODUCT_GROUPS));
    }

    /**
     * The chapters of a title (title, start_offset_ms, length_ms each); empty when the service
     * has none.
     */
    public JSONArray getChapters(String asin) throws Exception {
        JSONObject j = client.get("/content/" + enc(asin) + "/metadata?response_groups=chapter_info&chapter_titles_type=Flat");
        JSONObject meta = j.optJSONObject("content_metadata");
        JSONObject info = meta != null ? meta.optJSONObject("chapter_info") : null;
        JSONArray chapters = info != null ? info.optJSONArray("chapters") : null;
        return chapters != null ? chapters : new JSONArray();
    }

    /**
     * The episodes in the library under a podcast parent, by ASIN, each marked as a podcast of
     * that parent, page by page until a short page.
     */
    public Map<String, Book> resolvePodcasts(Book parent, IProgressTask task) throws Exception {
        LinkedHashMap<String, Book> out = new LinkedHashMap<>();
        int perPage = 200;
        for (int page = 1; ; page++) {
            if (task.wasCanceled()) break;
            task.setSubTask(parent.getShortTitle() + " " + out.size());
            JSONObject j = client.get("/library?parent_asin=" + enc(parent.getAsin()) + "&num_results=" + perPage + "&page=" + page
                    + "&response_groups=" + enc(LIBRARY_GROUPS));
            JSONArray items = j.optJSONArray("items");
            if (items == null || items.length() == 0) break;
            for (int i = 0; i < items.length(); i++) {
                Book b = APIToBook.instance.parseBook(items.getJSONObject(i), getRegion());
                if (b == null || !b.hasAsin()) continue;
                b.setPodcast(true);
                b.set(BookElement.parent_asin, parent.getAsin());
                if (b.get(BookElement.series_name).isEmpty())
                    b.set(BookElement.series_name, parent.getShortTitle());
                out.put(b.getAsin(), b);
            }
            if (items.length() < perPage) break;
        }
        LOG.info("podcast " + parent + " has " + out.size() + " episodes");
        return out;
    }

    /**
     * ASINs that have annotations (bookmarks, notes, clips), with the time (ms) they last changed.
     * Reads GET /annotations/asins: {"asins": [{"asin": "...", "last_modified": ISO time or ms}]}.
     */
    public Map<String, Long> listAnnotatedAsins() throws Exception {
        JSONObject j = client.get("/annotations/asins");
        HashMap<String, Long> out = new HashMap<>();
        JSONArray arr = j.optJSONArray("asins");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            String asin = o.optString("asin", "");
            if (asin.isEmpty()) continue;
            out.put(asin, parseTime(o.opt("last_modified")));
        }
        return out;
    }

    static long parseTime(Object t) {
        if (t instanceof Number n) return n.longValue();
        if (t instanceof String s && !s.isEmpty()) {
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (Exception e) {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 0L;
    }

    /**
     * Base URL of the annotation (sidecar) service: setting OA_AMAZON_CDE_&lt;REGION&gt; or
     * OA_AMAZON_CDE, by default https://cde-ta-g7g.&lt;amazon host&gt;.
     */
    String getAnnotationBase() {
        AudibleRegion r = getRegion();
        String base = EnvProps.get("OA_AMAZON_CDE_" + r.name());
        if (base.isEmpty()) base = EnvProps.get("OA_AMAZON_CDE");
        if (base.isEmpty()) base = "https://cde-ta-g7g." + r.getAmazonHost();
        base = base.trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * The annotations of a title as {"records": [...]} (the "payload" of the sidecar reply).
     */
    public JSONObject getAnnotations(String asin) throws Exception {
        String base = getAnnotationBase();
        if (!base.startsWith("https://")) throw new Exception("illegal base " + base);
        byte[] b = client.requestBytes(base + "/FionaCDEServiceEngine/sidecar?type=AUDI&key=" + enc(asin), "GET", "", null);
        JSONObject j = new JSONObject(new String(b, StandardCharsets.UTF_8));
        JSONObject payload = j.optJSONObject("payload");
        return payload != null ? payload : j;
    }

    /**
     * The current download address of a title's companion PDF: the library item's pdf_url, asked
     * with a signed request, redirects to it. Empty when the title has no PDF.
     */
    public String getPDFLink(String asin) throws Exception {
        JSONObject j = client.get("/library/" + enc(asin) + "?response_groups=pdf_url");
        JSONObject item = j.optJSONObject("item");
        String url = item != null ? item.optString("pdf_url", "") : "";
        if (url.isEmpty()) return "";
        return client.getPDFLink(new URI(url));
    }

    /**
     * A small signed request that fails when the account's registration no longer works.
     */
    public void test() throws Exception {
        client.get("/library?num_results=1&response_groups=product_desc");
    }

    @Override
    public String toString() {
        return "API " + credentials;
    }
}
