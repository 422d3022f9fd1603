/* Stand-in for another library server's password-protected library API: the server whose books "Import from URL"
 * offers to merge when the address answers 401/403 (ImportBooks.importURLGUI -> ApiMergeDialog -> ApiLibraryMerge).
 * It speaks the Audiobookshelf-style library API that ApiLibraryMerge reads and that the program's own web server
 * names (RequestLog's /api paths, webserver.abs) but whose handlers are not in this tree:
 * - every request needs HTTP Basic credentials of a user of the data file, else 401 (with WWW-Authenticate);
 * - GET /api/libraries gives {"libraries": [{"id", "name", "mediaType"}, ...]};
 * - GET /api/libraries/<id>/items?limit=N&page=P (pages from 0) gives {"results": [...], "total", "limit", "page"},
 *   each result {"id", "media": {"duration", "metadata": {...}}};
 * - anything else is 404.
 *
 * Usage: java -cp "target/classes:target/lib/*" stubs.libraryapi.LibraryApiServer <port> <library.json>
 * The data file: {"users": {"name": "password", ...}, "libraries": [{"id", "name", "mediaType",
 * "items": [{"duration": SECONDS, "asin", "title", "authorName", "narratorName", "seriesName", "genres": [...], ...}]}]};
 * an item's fields other than duration are its metadata. */
package stubs.libraryapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class LibraryApiServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: LibraryApiServer <port> <library.json>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Library API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); the data file is read at each request. */
    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                answer(ex, new JSONObject(Files.readString(data.toPath())));
            } catch (Exception e) {
                send(ex, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange ex, JSONObject data) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!signedIn(ex, data.optJSONObject("users"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"library\"");
            send(ex, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        JSONArray libs = data.optJSONArray("libraries");
        if (libs == null) libs = new JSONArray();
        if (path.equals("/api/libraries")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < libs.length(); i++) {
                JSONObject l = libs.getJSONObject(i);
                out.put(new JSONObject().put("id", l.getString("id")).put("name", l.optString("name"))
                        .put("mediaType", l.optString("mediaType", "book")));
            }
            send(ex, 200, new JSONObject().put("libraries", out).toString());
            return;
        }
        String[] p = path.split("/"); // "", "api", "libraries", id, "items"
        if (p.length == 5 && p[1].equals("api") && p[2].equals("libraries") && p[4].equals("items")) {
            for (int i = 0; i < libs.length(); i++) {
                JSONObject l = libs.getJSONObject(i);
                if (l.getString("id").equals(p[3])) {
                    send(ex, 200, page(l.optJSONArray("items"), l.getString("id"), ex.getRequestURI().getQuery()).toString());
                    return;
                }
            }
        }
        send(ex, 404, "{\"error\":\"Not found\"}");
    }

    /** One page of a library's items; limit and page from the query (defaults: all, page 0). */
    static JSONObject page(JSONArray items, String libraryId, String query) {
        if (items == null) items = new JSONArray();
        int limit = 0, page = 0;
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] a = kv.split("=", 2);
                if (a.length == 2 && a[0].equals("limit")) limit = Integer.parseInt(a[1]);
                if (a.length == 2 && a[0].equals("page")) page = Integer.parseInt(a[1]);
            }
        }
        int from = limit > 0 ? page * limit : 0;
        int to = limit > 0 ? Math.min(items.length(), from + limit) : items.length();
        JSONArray results = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject meta = new JSONObject(items.getJSONObject(i).toString());
            Object duration = meta.remove("duration");
            JSONObject media = new JSONObject().put("metadata", meta).put("duration", duration == null ? 0 : duration);
            results.put(new JSONObject().put("id", libraryId + "_" + i).put("media", media));
        }
        return new JSONObject().put("results", results).put("total", items.length()).put("limit", limit).put("page", page);
    }

    static boolean signedIn(HttpExchange ex, JSONObject users) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ") || users == null) return false;
        String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = up.indexOf(':');
        if (colon < 0) return false;
        String pass = users.optString(up.substring(0, colon), null);
        return pass != null && pass.equals(up.substring(colon + 1));
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
