/*
 * Sends signed requests to the region's Audible API and returns the reply as bytes, as parsed
 * JSON, or as a redirect target. The constructor takes the base URL, the API version prefix, the
 * private key and the ADP token from the credentials. Each call then builds a request, asks the
 * shared SignRequest for headers over the path, method and body, and runs the request on one
 * shared HttpClient. get and post prepend the version prefix and go through request, which parses
 * the output of requestBytes as JSON, while getLinkURL reads the Location header instead. A
 * non-200 reply in requestBytes, or a reply in getLinkURL without exactly one Location header,
 * becomes an IOException.
 */
package org.jallavex.audible.api;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.HttpClientBuilders;

public class Client {

    final public static Log logger = LogFactory.getLog(Client.class);
    final Credentials creds;
    final String base;
    /**
     * Version prefix, such as /1.0, that get and post add but requestBytes and getLinkURL do not.
     */
    final String vers;
    final SignRequest signer;
    /**
     * Accept headers for requestBytes and getLinkURL(URI); each call copies them into a fresh map,
     * so a caller's extra headers never change this map.
     */
    final HashMap<String, String> defaultHeaders;
    /**
     * One client reused by every call; try-with-resources closes each response after use.
     */
    final CloseableHttpClient httpclient;

    public Client(Credentials creds) {
        // Redirects are not followed: getLinkURL reads the Location header of the reply itself.
        HttpClientBuilder builder = HttpClientBuilders.getAPIClientBuilder().disableRedirectHandling();
        httpclient = builder.build();

        this.creds = creds;

        AudibleRegion r = creds.getRegion();

        base = r.getAudibleAPI();
        // Checked only when assertions are enabled.
        assert r != AudibleRegion.US || base.equals("https://api.audible.com");


        // Falls back to /1.0 when the stored credentials have no api_version.
        vers = creds.get().optString("api_version", "/1.0");


        try {
            // If device_private_key is missing, getString throws; that error and any key or token
            // error from SignRequest surface as an unchecked RuntimeException.
            signer = new SignRequest(creds.getPrivateKey(), creds.getADPToken());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        defaultHeaders = new HashMap();
        defaultHeaders.put("Accept", "application/json");
        defaultHeaders.put("Accept-Charset", "utf-8");
    }

    public void testSign() throws Exception {
        String url = "PATH";
        String m = "GET";
        Collection<Header> signedHeaders = signer.signRequest(url, m, "", "DATE");
        for (Header h : signedHeaders) {
            logger.info(h.toString());
            if (h.getName().equals("x-adp-signature")) {
            }
        }
    }

    public JSONObject post(String path, JSONObject postData, HashMap<String, String> additionalHeaders) throws Exception {
        assert path.startsWith("/");
        // A null postData is passed on as a null body, which fails the body assertion in
        // requestBytes when assertions are enabled.
        return request(vers + path, "POST", postData != null ? postData.toString() : null, additionalHeaders);
    }

    /**
     * Decodes the bytes as UTF-8 and parses one JSON object, so a body that is not a JSON object
     * makes the JSONObject constructor throw.
     */
    JSONObject request(String path, String method, String body, HashMap<String, String> additionalHeaders) throws Exception {
        byte[] b = requestBytes(path, method, body, additionalHeaders);
        String s = new String(b, StandardCharsets.UTF_8);
        return new JSONObject(s);
    }

    public byte[] requestBytes(String path, String method, String body, HashMap<String, String> additionalHeaders) throws Exception {
        // Additional headers are merged after the defaults, so a caller can replace Accept or
        // Accept-Charset.
        HashMap<String, String> headers = new HashMap<>();
        headers.putAll(defaultHeaders);
        if (additionalHeaders != null) headers.putAll(additionalHeaders);

        String url;
        if (path.startsWith("http")) {
            // absolute URL: sign only the path part after the host
            url = path;
            int ch = path.indexOf("/", 8);
            if (ch > 0) path = path.substring(ch);
            else path = "/";
        } else {
            url = base;
            assert path.startsWith("/");
            if (base.endsWith("/")) url += path.substring(1);
            else url += path;
        }

        if (!base.startsWith("https://")) throw new Exception("illegal base " + base);

        // The signature covers the path with its query but not the host, so the absolute and
        // relative forms of the same path sign the same string.
        Collection<Header> signedHeaders = signer.signRequest(path, method, body);

        HttpRequestBase request;

        if (method.equals("GET")) {
            request = new HttpGet(url);
        } else if (method.equals("POST")) {
            HttpPost post = new HttpPost(url);
            // POST needs a JSON object body, which is sent as application/json.
            assert body != null && body.startsWith("{");
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            post.setHeader("Content-type", "application/json");
            request = post;
        } else throw new Exception("bad method " + method);

        // Signed headers are applied last with setHeader, which replaces any header of the same
        // name taken from the maps.
        for (Map.Entry<String, String> es : headers.entrySet()) {
            request.setHeader(es.getKey(), es.getValue());
        }
        for (Header h : signedHeaders) {
            request.setHeader(h);
        }

        try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
            HttpEntity httpEntity = httpResponse.getEntity();

            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                String errStr = "";
                // getContentLength is negative when the length is unknown, so such bodies are read
                // too; only bodies declared at 1024 bytes or more are skipped.
                if (httpEntity.getContentLength() < 1024) {
                    // A failure while reading the error body is swallowed, so the IOException
                    // below still reports the status reason.
                    try {
                        byte[] b = EntityUtils.toByteArray(httpEntity);
                        errStr = new String(b, StandardCharsets.UTF_8);
                    } catch (Throwable ignored) {
                    }
                }
                logger.warn("error getting: " + url + " -> " + httpResponse.getStatusLine().getReasonPhrase() + " " + errStr);
                // Failed exchanges are always logged to HttpLogger; successful ones are logged
                // only in dev builds.
                HttpLogger.instance.log(request, body, httpResponse, errStr);
                throw new IOException("http error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase() + " error " + errStr);
            }
            byte[] b = EntityUtils.toByteArray(httpEntity);
            Header total = httpResponse.getFirstHeader("total-count");

            // The parsed object gets the count and is serialized back into the returned bytes.
            if (total != null) {
                // Only bodies that look like a JSON object get the count: a total-count of 42 on
                // {"items":[...]} yields {"items":[...],"total-count":"42"}, with the count stored
                // as a string, while arrays and short bodies pass through unchanged.
                if (b.length > 10 && b[0] == '{') {
                    String s = new String(b, StandardCharsets.UTF_8);
                    JSONObject j = new JSONObject(s);
                    j.put("total-count", total.getValue());
                    b = j.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (Version.isDev) {
                HttpLogger.instance.log(request, body, httpResponse, b.length > 0 ? new String(b, StandardCharsets.UTF_8) : "");
            }
            return b;
        }
    }

    public String getPDFLink(URI uri) throws Exception {
        // Passes no extra headers, so only the signed headers are sent, without the JSON Accept
        // headers.
        return getLinkURL(uri, null);
    }

    public String getLinkURL(URI uri) throws Exception {
        // Sends the default Accept headers along with the signed ones.
        return getLinkURL(uri, defaultHeaders);
    }

    // Performs a signed GET and returns the value of the single Location header of the response.
    public String getLinkURL(URI uri, Map<String, String> inHeaders) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        if (inHeaders != null) headers.putAll(inHeaders);

        String path = uri.getPath();
        if (uri.getQuery() != null && !uri.getQuery().isEmpty()) path += "?" + uri.getQuery();

        String url = uri.toString();
        // Only https URLs are accepted, and the URI is used as given, with no base or version
        // prefix added.
        if (!url.startsWith("https://")) throw new Exception("illegal url " + url);

        Collection<Header> signedHeaders = signer.signRequest(path, "GET", "");

        HttpRequestBase request;

        request = new HttpGet(url);

        for (Map.Entry<String, String> es : headers.entrySet()) {
            request.setHeader(es.getKey(), es.getValue());
        }
        for (Header h : signedHeaders) {
            request.setHeader(h);
        }

        try (CloseableHttpResponse httpResponse = httpclient.execute(request)) {
            httpResponse.getStatusLine();
            // The body is read in full and logged before the Location check, whatever the status.
            String s = EntityUtils.toString(httpResponse.getEntity());
            HttpLogger.instance.log(request, null, httpResponse, s);

            httpResponse.getAllHeaders();

            Header[] linkHeader = httpResponse.getHeaders("Location");
            // Because redirect handling is disabled, a 3xx reply keeps its Location header here; a
            // reply with no Location header or with several fails whatever its status.
            if (linkHeader.length != 1) {
                logger.warn("Error with getLink:" + httpResponse);
                logger.warn(s);
                logger.warn(url + " -> " + httpResponse);
                throw new IOException("http error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase());
            }
            String redirect = linkHeader[0].getValue();
            return redirect;
        }


    }

    public JSONObject get(String path) throws Exception {
        // Unlike requestBytes, only relative paths are allowed here: get("/library") with version
        // /1.0 requests base plus /1.0/library and signs an empty body.
        if (!path.startsWith("/"))
            throw new Exception("Expected path to start with / but was " + path);
        return request(vers + path, "GET", "", null);
    }

}
