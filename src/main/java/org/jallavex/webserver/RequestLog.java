package org.jallavex.webserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One log line per request, written to the server log file.
 *
 * <p>Logs every request under /api, /auth, /public/session and a few auth
 * paths, plus any 4xx/5xx response anywhere. Successful requests are logged
 * on level INFO, error responses on level WARN together with the response
 * body.
 */
public final class RequestLog {
    private static final Log log = LogFactory.getLog(RequestLog.class);

    /**
     * Largest request or response body that gets logged; anything longer
     * gets cut off.
     */
    private static final int MAX_BODY = 500;

    private RequestLog() {
    }

    public static void http(io.javalin.http.Context c, Float ms) {
        int st = c.statusCode();
        boolean isError = st >= 400;
        // Non-error requests are logged only when isApi matches; any status of 400 or more is
        // logged whatever the path.
        if (!isError && !isApi(c.path())) return; // plain shell/static pages are noise
        // This returns before anything is built, so these 404s get no line at all. The pattern
        // allows exactly one segment, so /api/authors/a/b/image is still logged.
        if (st == 404 && c.path().matches("/api/authors/[^/]+/image")) return; // skip missing author images

        StringBuilder line = new StringBuilder()
                .append(c.method().name()).append(' ').append(c.path());
        String q = c.queryString();
        // Only a parameter named token (any case) at the start or after & is masked:
        // "a=1&TOKEN=xyz" becomes "a=1&TOKEN=***", and "mytoken=1" stays as it is.
        if (q != null && !q.isEmpty()) line.append('?').append(maskToken(q));
        line.append(" -> ").append(st)
                .append(" (").append(Math.round(ms)).append(" ms)")
                .append(" from ").append(c.req().getRemoteAddr())
                .append(" [").append(clientName(c)).append(']');
        String range = c.header("Range");
        if (range != null) line.append(" Range: ").append(range);
        String reqBody = requestBody(c);
        if (!reqBody.isEmpty()) line.append("\n  request: ").append(reqBody);

        if (isError) {
            String respBody = responseBody(c);
            if (!respBody.isEmpty()) line.append("\n  response: ").append(respBody);
            log.warn(line);
        } else {
            log.info(line);
        }
    }

    public static void exception(Exception e, io.javalin.http.Context c) {
        if (e instanceof io.javalin.http.HttpResponseException hre) {
            // These keep their own status and message and are not logged.
            c.status(hre.getStatus()).result(hre.getMessage());
            return;
        }
        log.error(c.method().name() + " " + c.path() + " failed", e);
        // Every other exception is logged with its stack trace and answered with a 500 that
        // includes e.toString().
        c.status(500).contentType("text/plain").result("Internal server error: " + e);
    }

    private static boolean isApi(String path) {
        return path.startsWith("/api/")
                || path.startsWith("/auth/")
                || path.startsWith("/public/session/")
                || path.equals("/login")
                || path.equals("/logout")
                || path.equals("/status")
                || path.equals("/ping")
                || path.equals("/healthcheck");
    }

    private static String clientName(io.javalin.http.Context c) {
        String ua = c.userAgent();
        return ua == null ? "no user agent" : ua;
    }

    // Hide token values in the logged query string.
    private static String maskToken(String query) {
        return query.replaceAll("(?i)(^|&)(token)=[^&]*", "$1$2=***");
    }

    /**
     * The request body for the log, truncated. Skipped for GET and for
     * /login.
     */
    private static String requestBody(io.javalin.http.Context c) {
        // The /login body never reaches the log, on success or error.
        if ("GET".equals(c.method().name()) || c.path().equals("/login")) return "";
        try {
            return truncate(c.body());
        } catch (Exception e) {
            return ""; // e.g. an upload over Javalin's body size limit: the response keeps its status
        }
    }

    private static String responseBody(io.javalin.http.Context c) {
        try {
            // Any exception reading the result yields an empty string, so building the log line
            // does not throw here.
            return truncate(c.result());
        } catch (Exception e) {
            return "";
        }
    }

    private static String truncate(String s) {
        if (s == null) return "";
        // Whitespace is collapsed first, so the line stays on one row and the limit counts
        // collapsed characters. A 600-character body becomes its first 500 characters plus "...".
        String flat = s.replaceAll("\\s+", " ").trim();
        return flat.length() <= MAX_BODY ? flat : flat.substring(0, MAX_BODY) + "...";
    }
}
