/*
 * Static helpers for single HTTP requests over Apache HttpClient 4, called through the enum's
 * static methods rather than its lone instance. Every request opens a fresh client from
 * createDefault, runs one call, and closes the response and the client in try-with-resources or
 * finally blocks. Most requests first get 30-second limits from setTimeout. Any status other than
 * 200 raises IOException, so a 201 or 204 counts as a failure. The JSON and file POST helpers hand
 * the request and body to HttpLogger, whose record can become the error message, and the download
 * pair streams a body to a file or stream while reporting progress.
 */
package org.jallavex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.HttpLogger;
import org.jallavex.audible.api.Params;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;

public enum HTTPUtil {
    instance;
    /**
     * Shared logger, used here only when closing a download response fails.
     */
    public static final Log logger = org.apache.commons.logging.LogFactory.getLog(APIManager.class);

    /**
     * Passes Integer.MAX_VALUE as the limit, so no realistic body is rejected for size. The body
     * must be a JSON object, or JSONObject throws its runtime JSONException instead of an
     * IOException.
     */
    public static JSONObject getJSON(String url) throws IOException {
        return new JSONObject(getText(url, Integer.MAX_VALUE));
    }

    public static JSONObject getJSON(String url, Params p) throws IOException {
        // A null or empty Params leaves the URL untouched; otherwise the encoded pairs are
        // appended after a question mark.
        if (p != null && !p.isEmpty())
            url = url + "?" + p.urlEncoded();
        return getJSON(url);
    }

    public static CloseableHttpClient createDefault() {
        return HttpClientBuilders.getDefaultWithTimeout().build();
    }

    /**
     * Applies the same 30 * 1000 ms limit to connecting, to leasing a connection from the pool,
     * and to waiting for data on the socket; the new config replaces any earlier one on the
     * request.
     */
    public static void setTimeout(HttpRequestBase request) {
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(30 * 1000);
        requestConfig.setConnectionRequestTimeout(30 * 1000);
        requestConfig.setSocketTimeout(30 * 1000);
        request.setConfig(requestConfig.build());
    }

    /**
     * Reads the whole body into memory with no size limit, unlike getText.
     */
    public static byte[] getBytes(String url) throws IOException {
        try (CloseableHttpClient httpclient = createDefault()) {
            HttpGet httpget = new HttpGet(url);
            setTimeout(httpget);
            try (CloseableHttpResponse httpResponse = httpclient.execute(httpget)) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase());
                }
                return EntityUtils.toByteArray(httpEntity);
            }
        }
    }

    /**
     * Checks size twice: before reading, against the Content-Length the server declared, and after
     * decoding, against the string's character count. A maxBytes of zero or less turns both checks
     * off. Example: maxBytes 1000 with a declared length of 5000 throws at once, while a chunked
     * reply reports length -1, passes the first check and can be stopped only by the second.
     */
    public static String getText(String url, long maxBytes) throws IOException {
        try (CloseableHttpClient httpclient = createDefault()) {
            HttpGet httpget = new HttpGet(url);
            setTimeout(httpget);
            try (CloseableHttpResponse httpResponse = httpclient.execute(httpget)) {
                HttpEntity httpEntity = httpResponse.getEntity();
                long len1 = httpEntity.getContentLength();
                if (maxBytes > 0 && len1 > maxBytes)
                    throw new IOException("Unable to get text, content length exceeds limit " + httpEntity.getContentLength() + ">" + maxBytes);

                // The status is checked only after the declared-length check, so an oversized
                // error response reports the size problem rather than the status.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Error getting: " + url + " reason:" + httpResponse.getStatusLine().getReasonPhrase());
                }
                String out = EntityUtils.toString(httpEntity);
                int len2 = out.length();
                if (maxBytes > 0 && len2 > maxBytes)
                    throw new IOException("content length exceeds limit:" + url + " " + len2 + ">" + maxBytes);
                return out;
            }
        }
    }

    /**
     * Posts a prebuilt form encoded as UTF-8, with the form content type supplied by the entity,
     * and returns the raw response body as a string.
     */
    public static String postURLEncoded(String url, List<NameValuePair> form) throws IOException {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpPost post = new HttpPost(url);
            setTimeout(post);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);

            post.setEntity(entity);

            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
                return EntityUtils.toString(httpEntity);
            }
        }
    }

    public static JSONObject postJSON(String url, JSONObject o) throws IOException {
        return postJSON(url, o, null);
    }

    /**
     * Sends a GET. The JSON Content-Type goes in first so a caller header with the same name
     * replaces it, because setHeader overwrites rather than adds.
     */
    public static String getTextWithHeaders(String url, Params headers) throws Exception {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpGet post = new HttpGet(url);
            setTimeout(post);
            post.setHeader("Content-Type", "application/json");
            if (headers != null) for (var v : headers.entrySet()) {
                post.setHeader(v.getKey(), v.getValue());
            }
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                // The body is read before the status check, so it is fully consumed even on
                // failure, though the exception carries only the reason phrase.
                String entity = EntityUtils.toString(httpEntity);
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
                return entity;
            }
        }
    }

    /**
     * Turns each Params entry into a form pair, so o must not be null. Caller headers are applied
     * last and may override the explicit form Content-Type.
     */
    public static JSONObject postURLEncoded(String url, Params o, Map<String, String> headers) throws IOException {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            List<NameValuePair> form = new ArrayList<NameValuePair>();

            for (var e : o.entrySet()) {
                NameValuePair p = new BasicNameValuePair(e.getKey(), e.getValue());
                form.add(p);
            }
            HttpPost post = new HttpPost(url);
            setTimeout(post);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(form, Consts.UTF_8);
            post.setEntity(urlEncodedFormEntity);
            if (headers != null) for (var v : headers.entrySet()) {
                post.setHeader(v.getKey(), v.getValue());
            }
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String entity = EntityUtils.toString(httpEntity);

                // The logger gets o re-encoded, not the entity bytes. If it returns a record, that
                // record, printed with one-space indentation, becomes the failure message.
                JSONObject log = HttpLogger.instance.log(post, o.urlEncoded(), httpResponse, entity);
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    if (log != null) throw new IOException(log.toString(1));
                    else throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
                // A success body that is not a JSON object makes JSONObject throw its runtime
                // exception rather than IOException.
                JSONObject j = new JSONObject(entity);
                return j;
            }
        }
    }

    /**
     * Sends o serialised by toString with a JSON content type, then follows the same read, log,
     * status-check and parse order as the Params form of postURLEncoded.
     */
    public static JSONObject postJSON(String url, JSONObject o, Map<String, String> headers) throws IOException {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpPost post = new HttpPost(url);
            setTimeout(post);
            post.setEntity(new StringEntity(o.toString(), ContentType.APPLICATION_JSON));
            post.setHeader("Content-type", "application/json");
            if (headers != null) for (var v : headers.entrySet()) {
                post.setHeader(v.getKey(), v.getValue());
            }
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String entity = EntityUtils.toString(httpEntity);

                JSONObject log = HttpLogger.instance.log(post, o, httpResponse, entity);
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    if (log != null) throw new IOException(log.toString(1));
                    else throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
                JSONObject j = new JSONObject(entity);
                return j;
            }
        }
    }


    /**
     * Sends the file's bytes as the entire request body with the given content type. The logger
     * receives no request body, and its result is not used for the error message.
     */
    public static JSONObject postMultipartFile(String url, File file, ContentType contentType) throws IOException {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpPost post = new HttpPost(url);
            setTimeout(post);
            FileEntity fe = new FileEntity(file, contentType);
            post.setEntity(fe);
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String entity = EntityUtils.toString(httpEntity);
                HttpLogger.instance.log(post, null, httpResponse, entity);

                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException(httpResponse.getStatusLine().getReasonPhrase());

                return new JSONObject(entity);
            }
        }
    }

    /**
     * Same request, logging and parsing as postMultipartFile: the file is the raw body, and a 200
     * reply must hold a JSON object.
     */
    public static JSONObject postFile(String url, File file, ContentType contentType) throws IOException {
        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpPost post = new HttpPost(url);
            setTimeout(post);
            FileEntity fe = new FileEntity(file, contentType);
            post.setEntity(fe);
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(post);
            ) {
                HttpEntity httpEntity = httpResponse.getEntity();
                String entity = EntityUtils.toString(httpEntity);
                HttpLogger.instance.log(post, null, httpResponse, entity);

                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException(httpResponse.getStatusLine().getReasonPhrase());

                return new JSONObject(entity);
            }
        }
    }

    /**
     * Downloads with a no-op progress task and returns the response headers.
     */
    public static Map<String, String> getToFile(String url, File destFile) throws IOException, TaskCanceledException {
        return downloadWithProgress(url, destFile, new NullProgressTask());
    }

    /**
     * Creates or truncates destFile before the request starts. The success flag is set only after
     * the transfer and the summary line, so any exception, including TaskCanceledException,
     * deletes the partial file in the finally block.
     */
    public static Map<String, String> downloadWithProgress(String url, File destFile, IProgressTask task) throws IOException, TaskCanceledException {
        long start = System.currentTimeMillis();
        Map<String, String> headers;
        boolean success = false;
        FileOutputStream fos = new FileOutputStream(destFile);
        try {
            headers = downloadWithProgress(url, fos, task);
            long time = System.currentTimeMillis() - start;
            long bytes = destFile.length();
            // Example: 2,097,152 bytes in 4000 ms gives 524,288 bytes per second, which is
            // reported as Kbps=512 after dividing by 1024.
            double bps = (double) bytes / ((double) time / 1000.0);

            task.setSubTask("Downloaded " + destFile.getAbsolutePath() + " bytes=" + bytes + " time=" + time + " Kbps=" + (int) (bps / 1024.0));
            success = true;
            return headers;
        } finally {
            fos.close();
            if (!success) destFile.delete();
        }
    }

    /**
     * Closes os in its finally block whether or not the download succeeds, so the caller gives up
     * ownership of the stream. The response is closed there too, and any error from that close is
     * logged rather than thrown.
     */
    public static Map<String, String> downloadWithProgress(String url, OutputStream os, IProgressTask task) throws IOException, TaskCanceledException {
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = null;

        try (
                CloseableHttpClient httpclient = createDefault()) {
            setTimeout(httpGet);


            response = httpclient.execute(httpGet);
            int code = response.getStatusLine().getStatusCode();
            if (code != 200) {
                // The message carries the full status line and the URL.
                throw new IOException(response.getStatusLine().toString() + "\nurl=" + url);
            } else {
                HttpEntity entity = response.getEntity();
                // The declared length is -1 when the server sends none. It goes to
                // ByteReporterProgressTask, which wraps the caller's task for the copy.
                long len = entity.getContentLength();
                ByteReporterProgressTask brtask = new ByteReporterProgressTask(task, len);

                CopyWithProgress.copyWithProgress(brtask, 500, entity.getContent(), os);
                // Header names are case-insensitive ("Content-type" from some servers is read as Content-Type).
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // Headers are collected only after the body has been copied; a name that appears
                // more than once keeps only its last value.
                for (Header h : response.getAllHeaders()) {
                    headers.put(h.getName(), h.getValue());
                }

                return headers;
            }
        } finally {

            try {
                response.close();
            } catch (Throwable t) {
                logger.error("response.close", t);
            }
            if (os != null) os.close();
        }

    }

    /**
     * Only an exact 200 counts as success, so a 204 No Content reply throws IOException.
     */
    public static void httpDelete(String url) throws IOException {

        try (
                CloseableHttpClient httpclient = createDefault()) {
            HttpDelete del = new HttpDelete(url);
            try (
                    CloseableHttpResponse httpResponse = httpclient.execute(del)) {
                if (httpResponse.getStatusLine().getStatusCode() != 200)
                    throw new IOException(httpResponse.getStatusLine().getReasonPhrase());
            }
        }
    }
}
