package org.jallavex.audible;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jallavex.audible.api.Params;
import org.jallavex.util.HttpClientBuilders;
import org.json.JSONObject;
import stubs.service.BookService;

/**
 * The stand-in of the online book service for a test: started on a copy of its library file (which a
 * test may change), its hosts set for the UK region (the region whose hosts may be moved under -ea) and
 * its certificate trusted by the JVM. The audio and certificate are kept in target/book-service.
 */
public class BookServiceFixture {
    public final BookService server;
    public final File library;

    public BookServiceFixture(File dir) throws Exception {
        library = new File(dir, "library.json");
        Files.copy(new File("stubs/service/library.json").toPath(), library.toPath());
        server = BookService.start(new File("target/book-service"), 0, library);
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", BookService.STOREPASS);
        for (Map.Entry<String, String> e : server.settings().entrySet())
            System.setProperty(e.getKey() + "_UK", e.getValue());
    }

    public void stop() {
        server.stop();
        for (String k : server.settings().keySet()) System.clearProperty(k + "_UK");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** The account of the library file. */
    public JSONObject account() throws Exception {
        return new JSONObject(Files.readString(library.toPath(), StandardCharsets.UTF_8)).getJSONObject("account");
    }

    /** Adds a book to the library file, as a purchase does. */
    public void buy(JSONObject book) throws Exception {
        JSONObject j = new JSONObject(Files.readString(library.toPath(), StandardCharsets.UTF_8));
        j.getJSONArray("books").put(book);
        Files.writeString(library.toPath(), j.toString(1), StandardCharsets.UTF_8);
    }

    /**
     * What the user does in a web browser at the sign-in address: fills in the form with the
     * account's e-mail and password. Gives the address the sign-in ends on (.../ap/maplanding?...).
     */
    public String signInInBrowser(String signInURL) throws Exception {
        JSONObject a = account();
        List<NameValuePair> form = new ArrayList<>(Params.fromURL(signInURL).asNameValuePair());
        form.add(new BasicNameValuePair("email", a.getString("email")));
        form.add(new BasicNameValuePair("password", a.getString("password")));
        HttpPost post = new HttpPost(signInURL.substring(0, signInURL.indexOf('?')));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpClient c = HttpClientBuilders.getDefaultWithTimeout().disableRedirectHandling().build();
             CloseableHttpResponse r = c.execute(post)) {
            return r.getFirstHeader("Location").getValue();
        }
    }
}
