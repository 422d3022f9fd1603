package org.jallavex.audible.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Named request parameters (query strings, form fields, headers) in the order they were put. Numbers
 * are stored as their decimal text.
 */
public class Params extends LinkedHashMap<String, String> {

    public Params() {
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, long value) {
        put(key, Long.toString(value));
    }

    /**
     * Reads the query of a URL into parameters, decoding each name and value. HTML-escaped
     * separators ("&amp;amp;", as in an address copied from page source) count as "&amp;"; a
     * fragment is ignored; a name without "=" gets an empty value; a repeated name keeps its last
     * value. A URL without "?" gives no parameters.
     */
    public static Params fromURL(String url) {
        Params p = new Params();
        int q = url.indexOf('?');
        if (q < 0) return p;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) query = query.substring(0, hash);
        query = query.replace("&amp;", "&");
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    public List<NameValuePair> asNameValuePair() {
        List<NameValuePair> out = new ArrayList<>(size());
        for (Map.Entry<String, String> e : entrySet())
            out.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        return out;
    }

    /**
     * The parameters as an application/x-www-form-urlencoded string, e.g. "a=1&amp;b=x+y".
     */
    public String urlEncoded() {
        return URLEncodedUtils.format(asNameValuePair(), StandardCharsets.UTF_8);
    }

    /**
     * One "name=value" line per parameter, for logs.
     */
    public String inspect() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }
}
