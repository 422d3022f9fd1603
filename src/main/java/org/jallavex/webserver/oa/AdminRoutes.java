/*
 * Registers the admin HTTP routes on a Javalin app and holds the state they share. The admin page
 * is read once from the classpath, has its placeholders filled from the server config, and is then
 * cached. The import handler writes an upload to a temp file and runs the book importer under a
 * lock, so imports run one at a time. The debug command route is registered only in a dev build or
 * with assertions on. Errors are returned as a JSON body with success false and an error text.
 */
package org.jallavex.webserver.oa;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.ImportBooks;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.menu.DebugActions;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.webserver.ServerContext;

/**
 * Admin routes: the admin page, an admin credential check, file import and,
 * in dev builds, debug actions.
 */
public class AdminRoutes {
    private static final Log log = LogFactory.getLog(AdminRoutes.class);

    /**
     * Classpath resource read by page(); it holds the {{libraryName}} and {{adminReachable}}
     * placeholders.
     */
    private static final String RESOURCE = "/org/jallavex/webserver/admin.html";

    /**
     * The file types listed as accepted by the import call.
     */
    public static final String[] IMPORT_EXTENSIONS = {".mp3", ".m4a", ".m4b", ".mp4", ".aa", ".aax", ".zip", ".json", ".html", ".pdf", ".admhelper"};

    /**
     * Used only by page(), which reads the library name and the admin reachability flag from its
     * config.
     */
    private final ServerContext ctx;
    /**
     * Shared by every import request on this instance, so a second upload waits until the running
     * import finishes.
     */
    private final Object importLock = new Object();
    /**
     * Cached page text, null until a load succeeds; a failed load is not cached, so the next
     * request tries again.
     */
    private volatile String page;

    public AdminRoutes(ServerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Call once per app; the debug route is decided here at registration, not per request.
     */
    public void register(Javalin app) {
        app.get("/admin", this::admin);
        app.get("/admin/api/auth-check", this::authCheck);
        app.post("/admin/api/import", this::importFile);
        // Debug actions only in dev builds or with assertions enabled.
        if (debugActionsAllowed()) app.get("/admin/api/debugAction", this::debugAction);
    }

    /**
     * True in a dev build or with assertions enabled.
     */
    static boolean debugActionsAllowed() {
        // desiredAssertionStatus reports whether assertions are enabled for this class, for
        // example when the JVM runs with -ea.
        return Version.isDev || AdminRoutes.class.desiredAssertionStatus();
    }

    // --- DebugActions ------------------------------------------------------

    /**
     * Runs a {@code DebugActions.DCMD} command.
     *
     * {@code GET /admin/api/debugAction?action=NAME&key=VALUE&...}
     *
     * <p>An unknown or missing action is a {@code 400} that lists the known
     * actions in the body.
     */
    private void debugAction(Context c) {
        if (!debugActionsAllowed()) fail(c, 400, "DebugActions disabled");

        String name = c.queryParam("action");
        DebugActions.DCMD cmd = DebugActions.DCMD.lookup(name);
        // Null covers both a missing and an unknown action; the message tells them apart, e.g.
        // ?action=foo gives "Unknown action: foo. Known:" followed by the command names, separated
        // by spaces.
        if (cmd == null) {
            StringBuilder known = new StringBuilder();
            for (DebugActions.DCMD d : DebugActions.DCMD.values()) known.append(d.name()).append(' ');
            fail(c, 400, (name == null ? "Missing ?action=" : "Unknown action: " + name)
                    + ". Known: " + known.toString().trim());
            return;
        }

        // Only the first value of a repeated parameter is kept, so ?k=1&k=2 passes k=1; the action
        // parameter itself is passed along too.
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, List<String>> e : c.queryParamMap().entrySet()) {
            if (!e.getValue().isEmpty()) params.put(e.getKey(), e.getValue().get(0));
        }
        String out = DebugActions.runFromWeb(cmd, params);
        // Plain text, not JSON.
        c.contentType("text/plain; charset=utf-8").result(out);
    }

    @OpenApi(
            path = "/admin",
            methods = HttpMethod.GET,
            summary = "Admin page",
            description = "HTML page with library info and buttons for the global commands. "
                    + "Admin sign-in happens in the page.",
            tags = "Admin",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(type = "text/html"))
    )
    private void admin(Context c) {
        // Null means the resource is missing or could not be read.
        String html = page();
        if (html == null) {
            c.status(500).contentType("text/plain").result("Admin page not available");
            return;
        }
        c.contentType("text/html").result(html);
    }

    @OpenApi(
            path = "/admin/api/auth-check",
            methods = HttpMethod.GET,
            summary = "Check admin credentials",
            description = "Returns 204 for an admin, 401 or 403 otherwise. No body. "
                    + "For a reverse proxy that lets only the admin reach other services.",
            tags = "Admin",
            responses = {
                    @OpenApiResponse(status = "204", description = "Caller is an admin"),
                    @OpenApiResponse(status = "401", description = "No or wrong credentials"),
                    @OpenApiResponse(status = "403", description = "Not an admin")
            }
    )
    private void authCheck(Context c) {
        // Sets 204 with no body and makes no check of its own.
        c.status(204);
    }

    @OpenApi(
            path = "/admin/api/import",
            methods = HttpMethod.POST,
            summary = "Import an audiobook file",
            description = "Uploads one file and imports it. Send the raw bytes with ?filename=NAME, or a "
                    + "multipart/form-data request with a file part. Accepted types: mp3, m4a, m4b, mp4, "
                    + "aa, aax, zip, json, html, pdf, admhelper. Admin only. The call returns when the import "
                    + "is done, which can take a while for a large file.",
            tags = "Admin",
            queryParams = @OpenApiParam(name = "filename",
                    description = "File name, with extension. Required for a raw body upload."),
            requestBody = @OpenApiRequestBody(content = {
                    @OpenApiContent(type = "application/octet-stream"),
                    @OpenApiContent(type = "multipart/form-data")
            }),
            responses = {
                    @OpenApiResponse(status = "200", description =
                            "Import ran. The body lists the books it added",
                            content = @OpenApiContent(type = "application/json")),
                    @OpenApiResponse(status = "400", description = "No file, or no usable file name"),
                    @OpenApiResponse(status = "403", description = "Admin only"),
                    @OpenApiResponse(status = "415", description = "File type not supported"),
                    @OpenApiResponse(status = "500", description = "Import failed")
            }
    )
    private void importFile(Context c) {
        String name;
        UploadedFile upload = null;

        // Accept multipart/form-data or a raw body with the file name in the
        // query string.
        String contentType = c.contentType();
        // A case-insensitive prefix match, so a header such as "multipart/form-data; boundary=x"
        // still matches.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            List<UploadedFile> files = c.uploadedFiles();
            if (files.isEmpty()) {
                fail(c, 400, "No file in request");
                return;
            }
            // Only the first file part is imported; any further parts are ignored.
            upload = files.get(0);
            name = safeName(upload.filename());
        } else {
            // For a raw body the name comes only from the query string; the bytes are read later
            // from the request stream.
            name = safeName(c.queryParam("filename"));
        }
        // safeName also gives an empty name for a path that ends in a slash, such as "dir/".
        if (name.isEmpty()) {
            fail(c, 400, "Missing file name. Use ?filename=NAME or a multipart file part.");
            return;
        }
        // The type is judged from the name alone, before any bytes are written to disk.
        if (!ImportBooks.canImport(new File(name))) {
            fail(c, 415, "File type not supported: " + name
                    + ". Accepted: " + String.join(" ", IMPORT_EXTENSIONS));
            return;
        }

        // The importer works from a file, so write the upload to a temp file first.
        File tmp = Directories.getTempFile("import-" + System.currentTimeMillis() + "-" + name, Duration.ofHours(1));
        try {
            long size;
            // Reads from the multipart part if there was one, otherwise from the raw request body.
            try (InputStream in = upload != null ? upload.content() : c.req().getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                // transferTo returns the number of bytes copied, which is reported back as size.
                size = in.transferTo(out);
            }
            // The finally block still deletes the temp file after this early return.
            if (size == 0) {
                fail(c, 400, "Empty upload: " + name);
                return;
            }

            List<Book> added;
            // One import at a time.
            synchronized (importLock) {
                // The request thread blocks here until the import ends, which makes the call
                // synchronous for the client.
                added = ImportBooks.getInstance().importFile(tmp, new NullProgressTask());
            }

            // List the added books so the caller can find them.
            JSONArray books = new JSONArray();
            // The book key is sent as id so the caller can find each added book.
            for (Book b : added) {
                books.put(new JSONObject()
                        .put("id", b.getKey())
                        .put("title", b.getFullTitle())
                        .put("author", b.getAuthor()));
            }

            JSONObject result = new JSONObject()
                    .put("success", true)
                    .put("filename", name)
                    .put("size", size)
                    .put("count", books.length())
                    .put("books", books);

            // An empty result is not an error; say so in the response.
            if (books.length() == 0) {
                // A zero count still returns 200 with success true; only the message marks it.
                result.put("message", "Nothing was imported. The book may already be in the library.");
            }

            log.info("import of " + name + " (" + size + " bytes) added " + books.length() + " book(s)");
            c.result(result.toString());
        } catch (Exception e) {
            log.error("import of " + name + " failed", e);
            String msg = e.getMessage();
            // Some exceptions have a null or empty message; toString then gives at least the
            // exception class name.
            fail(c, 500, msg == null || msg.isEmpty() ? e.toString() : msg);
        } finally {
            // Runs on every path out of the try, including the empty-upload return and the 500
            // path; the result of delete is not checked.
            tmp.delete();
        }
    }

    /**
     * Sets the status and body but does not stop the handler, so each caller returns right after
     * it.
     */
    private static void fail(Context c, int status, String error) {
        c.status(status).result(new JSONObject().put("success", false).put("error", error).toString());
    }

    /**
     * Strips any client-supplied path and replaces characters not allowed in
     * file names.
     */
    private static String safeName(String s) {
        if (s == null) return "";
        // Backslashes become slashes so Windows paths are stripped too: "C:\music\a:b.mp3" becomes
        // "C:/music/a:b.mp3", then "a:b.mp3" after the last slash, then "a_b.mp3".
        String n = s.trim().replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        // Replaces control characters and : * ? " < > | with underscores; the trim removes spaces
        // left at the ends after the path is cut.
        n = n.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim();
        return n;
    }

    private String page() {
        // Read the volatile field once into a local, so the check and the return use the same
        // value.
        String p = page;
        if (p != null) return p;
        try (InputStream in = AdminRoutes.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return null;
            // The library name is HTML-escaped before it is inserted; the reachability flag is
            // inserted as the text true or false.
            p = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{{libraryName}}", escape(ctx.config.libraryName))
                    .replace("{{adminReachable}}", Boolean.toString(ctx.config.adminReachable()));
            page = p;
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added next are not escaped again: "R&B
        // <x>" becomes "R&amp;B &lt;x&gt;"; quotes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
