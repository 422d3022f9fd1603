package org.jallavex.audible.api;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes one HTTP exchange to the log as a JSON record, with secrets (tokens, keys, signatures,
 * cookies, sign-in codes) replaced by "***" and long bodies cut, and returns that record.
 */
public class HttpLogger {
    private static final Log LOG = LogFactory.getLog(HttpLogger.class);
    public static final HttpLogger instance = new HttpLogger();

    static final int MAX_BODY = 4000;
    static final String HIDDEN = "***";

    private static final Set<String> SECRET_HEADERS = Set.of("x-adp-token", "x-adp-signature", "authorization", "cookie", "set-cookie");
    private static final Set<String> SECRET_KEYS = Set.of("access_token", "refresh_token", "source_token", "token", "authorization_code",
            "code_verifier", "device_private_key", "adp_token", "website_cookies", "store_authentication_cookie", "login_cookies", "cookies", "password");

    /**
     * @param requestBody  the sent body: a JSONObject, Params, form/JSON text, or null.
     * @param responseBody the received body as text (may be empty).
     * @return the record that was logged: method, url, request headers and body, status, reason,
     * response headers and body.
     */
    public JSONObject log(HttpRequestBase request, Object requestBody, HttpResponse response, String responseBody) {
        JSONObject rec = new JSONObject();
        rec.put("method", request.getMethod());
        rec.put("url", String.valueOf(request.getURI()));
        rec.put("request_headers", headers(request.getAllHeaders()));
        if (requestBody != null) rec.put("request_body", body(requestBody));
        int status = 0;
        if (response != null) {
            status = response.getStatusLine().getStatusCode();
            rec.put("status", status);
            rec.put("reason", response.getStatusLine().getReasonPhrase());
            rec.put("response_headers", headers(response.getAllHeaders()));
        }
        if (responseBody != null && !responseBody.isEmpty()) rec.put("response_body", body(responseBody));

        if (status >= 200 && status < 400) LOG.debug(rec.toString());
        else LOG.warn(rec.toString());
        return rec;
    }

    private static JSONObject headers(Header[] hs) {
        JSONObject o = new JSONObject();
        for (Header h : hs) {
            boolean secret = SECRET_HEADERS.contains(h.getName().toLowerCase(Locale.ROOT));
            o.put(h.getName(), secret ? HIDDEN : h.getValue());
        }
        return o;
    }

    /**
     * A body as loggable value: JSON (object text or JSONObject) with secret keys hidden, form
     * text with secret fields hidden, anything else as text; text is cut at MAX_BODY characters.
     */
    static Object body(Object b) {
        if (b instanceof JSONObject j) return redact(new JSONObject(j.toString()));
        if (b instanceof Params p) return redactForm(p.urlEncoded());
        String s = String.valueOf(b);
        String t = s.trim();
        if (t.startsWith("{")) {
            try {
                return redact(new JSONObject(t));
            } catch (Exception ignored) {
                // not JSON after all; logged as text
            }
        } else if (t.contains("=") && !t.contains(" ") && !t.contains("<")) {
            s = redactForm(t);
        }
        return s.length() > MAX_BODY ? s.substring(0, MAX_BODY) + "...(" + s.length() + " chars)" : s;
    }

    static JSONObject redact(JSONObject j) {
        for (String k : j.keySet()) {
            Object v = j.get(k);
            if (SECRET_KEYS.contains(k.toLowerCase(Locale.ROOT))) j.put(k, HIDDEN);
            else if (v instanceof JSONObject o) redact(o);
            else if (v instanceof JSONArray a) redact(a);
        }
        return j;
    }

    private static void redact(JSONArray a) {
        for (int i = 0; i < a.length(); i++) {
            Object v = a.get(i);
            if (v instanceof JSONObject o) redact(o);
            else if (v instanceof JSONArray x) redact(x);
        }
    }

    static String redactForm(String form) {
        StringBuilder sb = new StringBuilder();
        for (String pair : form.split("&")) {
            if (sb.length() > 0) sb.append('&');
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (eq >= 0 && SECRET_KEYS.contains(k.toLowerCase(Locale.ROOT))) sb.append(k).append('=').append(HIDDEN);
            else sb.append(pair);
        }
        return sb.toString();
    }
}
