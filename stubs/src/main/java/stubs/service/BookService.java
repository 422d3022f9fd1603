/* A plain stand-in of the online book service and its sign-in pages, for runs and tests on this machine
 * (the real service and its sign-in site can't be reached from here). Every request and reply shape is the
 * one the project's own client code sends and reads (audible/api/API, Client, Register, SignRequest,
 * login/Login, APIToBook, LibraryScanner, download/Download*Job); it answers from its data file and the
 * request's parameters.
 *
 * One HTTPS server on 127.0.0.1 plays every host of the service:
 * - sign-in: GET /ap/signin (the parameters Login.build_oauth_url puts) shows a plain HTML form; POST
 *   /ap/signin with the data file's e-mail and password redirects to openid.return_to (.../ap/maplanding)
 *   with openid.oa2.access_token (response_type token) or openid.oa2.authorization_code (code, PKCE S256);
 *   GET /ap/maplanding shows a page to copy the address from;
 * - device registration: POST /auth/register (a token or code from the sign-in) issues a new RSA device
 *   key, an adp token, access/refresh tokens, device_info and customer_info; POST /auth/token renews the
 *   access token with the refresh token; POST /auth/deregister (Bearer access token) removes the device;
 * - the API, signed with the device key (x-adp-token, x-adp-alg, x-adp-signature "SIG:DATE" over
 *   "METHOD\nPATH\nDATE\nBODY\nADP_TOKEN"; unsigned: 401, unknown device or bad signature: 403):
 *   /1.0/library (pages by page/num_results/purchased_after, or by the State-Token and
 *   Continuation-Token headers: with a stored state token only what changed since it),
 *   /1.0/library/ASIN (pdf_url), /1.0/catalog/products/ASIN, /1.0/content/ASIN/metadata (chapters),
 *   /1.0/annotations/asins and /FionaCDEServiceEngine/sidecar (annotations), /1.0/companion/ASIN.pdf
 *   (redirects to the PDF's download address);
 * - downloads: /download/ASIN.aax and /download/ASIN.pdf, only with the per-account signature that the
 *   library listing puts into each download_link (otherwise 403).
 *
 * The library: a JSON file (stubs/service/library.json): "account" {email, password, name, user_id} and
 * "books" [{asin, sku, title, subtitle, authors, narrators, publisher_name, language, format_type,
 * release_date, purchase_date, runtime_length_min, genres, series {title, sequence}, chapters [{title,
 * seconds}], pdf (true: a companion PDF), annotations [records]}]. The file is read again when it changes;
 * books that are new or changed then get a new library version, which is what a state token names.
 * At start the audio of each book (a sine tone with the book's chapters, made with ffmpeg) and the PDFs
 * are made in the work folder, with the server's certificate (keytool) and a trust store for clients.
 *
 * Usage: java -cp "target/classes:target/lib/*" stubs.service.BookService <work folder> [port] [library.json]
 * It prints its base URL, the trust store and the settings that point the program at it. */
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookService {
    public static final String STOREPASS = "standin";
    static final int PAGE = 200; // the state-token pages

    final File dir, libraryFile;
    HttpsServer server;
    String base;
    final SecureRandom random = new SecureRandom();
    final byte[] secret = new byte[32];

    // the library: asin -> book, and the library version each book last changed in
    final LinkedHashMap<String, JSONObject> books = new LinkedHashMap<>();
    final Map<String, Integer> changedIn = new HashMap<>();
    int version = 0;
    long libraryStamp = -1;
    JSONObject account;

    record Grant(String email, String serial, String challenge) {}
    record Device(String serial, String userId, PublicKey key, String adpToken) {}

    final Map<String, Grant> grants = new ConcurrentHashMap<>();       // sign-in token or code -> grant
    final Map<String, Device> devices = new ConcurrentHashMap<>();     // adp token -> device
    final Map<String, Device> accessTokens = new ConcurrentHashMap<>(); // access token -> device
    final Map<String, Device> refreshTokens = new ConcurrentHashMap<>();

    public BookService(File dir, File libraryFile) {
        this.dir = dir;
        this.libraryFile = libraryFile;
        random.nextBytes(secret);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BookService <work folder> [port] [library.json]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File lib = new File(args.length > 2 ? args[2] : "stubs/service/library.json");
        BookService s = start(new File(args[0]), port, lib);
        System.out.println("Book service stand-in on " + s.base);
        System.out.println("trust store: -Djavax.net.ssl.trustStore=" + s.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + STOREPASS);
        System.out.println("settings: " + String.join(" ", s.settings().entrySet().stream().map(e -> "-D" + e.getKey() + "=" + e.getValue()).toList()));
    }

    /** Makes the certificate, trust store, audio and PDFs in dir (kept for later starts) and starts the server. */
    public static BookService start(File dir, int port, File libraryFile) throws Exception {
        BookService s = new BookService(dir, libraryFile);
        dir.mkdirs();
        s.makeCertificate();
        s.reload();
        s.serve(port);
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseURL() {
        return base;
    }

    public File trustStore() {
        return new File(dir, "truststore.p12");
    }

    /** The settings (EnvProps names) that point the program at this server, for every region. */
    public Map<String, String> settings() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : new String[]{"OA_AUDIBLE_API", "OA_AUDIBLE_BASE_URL", "OA_AMAZON_BASE_URL", "OA_AMAZON_API", "OA_AMAZON_CDE"})
            m.put(k, base);
        m.put("OA_AUDIBLE_HOST", "localhost");
        m.put("OA_AMAZON_HOST", "localhost");
        return m;
    }

    // ---- set-up

    void makeCertificate() throws Exception {
        File ks = new File(dir, "server.p12"), pem = new File(dir, "server.pem"), ts = trustStore();
        if (ks.isFile() && ts.isFile()) return;
        ks.delete();
        ts.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", STOREPASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.getPath(), "-storepass", STOREPASS, "-file", pem.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", pem.getPath(), "-storetype", "PKCS12",
                "-keystore", ts.getPath(), "-storepass", STOREPASS);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
    }

    void serve(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, STOREPASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    /** Audio with the book's chapters, and the companion PDFs, made once per book. */
    synchronized void makeMedia() throws Exception {
        int tone = 330;
        for (JSONObject b : books.values()) {
            String asin = b.getString("asin");
            File aax = new File(dir, asin + ".aax");
            if (!aax.isFile()) {
                StringBuilder meta = new StringBuilder(";FFMETADATA1\ntitle=" + b.getString("title") + "\nartist=" + names(b.optJSONArray("authors")) + "\n");
                long start = 0;
                for (Object o : b.getJSONArray("chapters")) {
                    JSONObject c = (JSONObject) o;
                    long end = start + c.getLong("seconds") * 1000;
                    meta.append("[CHAPTER]\nTIMEBASE=1/1000\nSTART=").append(start).append("\nEND=").append(end).append("\ntitle=").append(c.getString("title")).append('\n');
                    start = end;
                }
                File m = new File(dir, asin + ".ffmeta");
                Files.writeString(m.toPath(), meta.toString());
                File tmp = new File(dir, asin + ".tmp.m4a");
                run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + tone + ":duration=" + start / 1000.0,
                        "-i", m.getPath(), "-map", "0:a", "-map_metadata", "1", "-map_chapters", "1", "-ac", "1", "-c:a", "aac", "-b:a", "24k", "-f", "mp4", tmp.getPath());
                Files.move(tmp.toPath(), aax.toPath());
                m.delete();
            }
            tone += 110;
            File pdf = new File(dir, asin + ".pdf");
            if (b.optBoolean("pdf") && !pdf.isFile()) Files.write(pdf.toPath(), pdf(b.getString("title")));
        }
    }

    /** A one-page PDF showing the title. */
    static byte[] pdf(String title) {
        String text = "BT /F1 24 Tf 72 700 Td (" + title.replaceAll("[()\\\\]", "") + " - companion) Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Reads the library file when it changed; new or changed books get the next library version. */
    synchronized void reload() throws IOException {
        long stamp = libraryFile.lastModified() ^ libraryFile.length();
        if (stamp == libraryStamp) return;
        libraryStamp = stamp;
        JSONObject j = new JSONObject(Files.readString(libraryFile.toPath()));
        account = j.getJSONObject("account");
        boolean bumped = false;
        for (Object o : j.getJSONArray("books")) {
            JSONObject b = (JSONObject) o;
            String asin = b.getString("asin");
            JSONObject old = books.get(asin);
            if (old != null && old.similar(b)) continue;
            if (!bumped) {
                version++;
                bumped = true;
            }
            books.put(asin, b);
            changedIn.put(asin, version);
        }
        try {
            makeMedia();
        } catch (Exception e) {
            throw new IOException("making the audio failed", e);
        }
    }

    // ---- requests

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println("book service: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.equals("/ap/signin")) signIn(ex);
            else if (path.equals("/ap/maplanding")) html(ex, 200, "<p>Signed in. If the program asks for it, copy this page's address into it.</p>");
            else if (path.equals("/auth/register")) register(ex);
            else if (path.equals("/auth/token")) refresh(ex);
            else if (path.equals("/auth/deregister")) deregister(ex);
            else if (path.startsWith("/download/")) download(ex, path.substring("/download/".length()));
            else api(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", json("error", e.toString()));
        } finally {
            ex.close();
        }
    }

    // ---- sign-in pages

    void signIn(HttpExchange ex) throws Exception {
        Map<String, String> p = "POST".equals(ex.getRequestMethod()) ? form(ex) : query(ex.getRequestURI().getRawQuery());
        String returnTo = p.getOrDefault("openid.return_to", "");
        String clientId = p.getOrDefault("openid.oa2.client_id", "");
        if (!returnTo.endsWith("/ap/maplanding") || !clientId.startsWith("device:")) {
            html(ex, 400, "<p>Missing sign-in parameters.</p>");
            return;
        }
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            reload();
            if (account.getString("email").equalsIgnoreCase(p.getOrDefault("email", "").trim())
                    && account.getString("password").equals(p.getOrDefault("password", ""))) {
                String serial = serialOf(clientId.substring("device:".length()));
                boolean code = "code".equals(p.get("openid.oa2.response_type"));
                String grant = (code ? "ANcode" : "Atna|") + token();
                grants.put(grant, new Grant(account.getString("email"), serial, code ? p.getOrDefault("openid.oa2.code_challenge", "") : null));
                String to = returnTo + "?openid.assoc_handle=" + enc(p.getOrDefault("openid.assoc_handle", "")) + "&openid.mode=id_res"
                        + "&openid.return_to=" + enc(returnTo) + (code ? "&openid.oa2.authorization_code=" : "&openid.oa2.access_token=") + enc(grant)
                        + "&openid.oa2.token_type=bearer&openid.oa2.scope=device_auth_access";
                ex.getResponseHeaders().set("Location", to);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            error = "<p style='color:red'>E-mail address or password is wrong.</p>";
        }
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!e.getKey().equals("email") && !e.getKey().equals("password"))
                hidden.append("<input type='hidden' name='").append(attr(e.getKey())).append("' value='").append(attr(e.getValue())).append("'>");
        html(ex, 200, "<h3>Sign in</h3>" + error + "<form method='post' action='/ap/signin'>" + hidden
                + "<p>E-mail <input type='text' name='email' id='ap_email'></p><p>Password <input type='password' name='password' id='ap_password'></p>"
                + "<p><input type='submit' id='signInSubmit' value='Sign in'></p></form>");
    }

    /** The client id is the hex of "SERIAL#..." (Login.build_client_id). */
    static String serialOf(String clientId) {
        byte[] b = new byte[clientId.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(clientId.substring(2 * i, 2 * i + 2), 16);
        String s = new String(b, StandardCharsets.US_ASCII);
        return s.contains("#") ? s.substring(0, s.indexOf('#')) : s;
    }

    // ---- devices

    void register(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(body(ex));
        JSONObject auth = req.optJSONObject("auth_data"), reg = req.optJSONObject("registration_data");
        if (auth == null || reg == null) {
            send(ex, 400, "application/json", json("error", "missing auth_data or registration_data"));
            return;
        }
        Grant g;
        if (auth.has("authorization_code")) {
            g = grants.remove(auth.getString("authorization_code"));
            if (g != null && !s256(auth.optString("code_verifier")).equals(g.challenge())) g = null;
        } else {
            g = grants.remove(auth.optString("access_token"));
        }
        String serial = reg.optString("device_serial");
        if (g == null || !serial.equals(g.serial())) {
            send(ex, 401, "application/json", json("error", "invalid sign-in token for this device"));
            return;
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        String adp = "{enc:" + token() + "}{key:" + token() + "}";
        Device d = new Device(serial, account.getString("user_id"), kp.getPublic(), adp);
        devices.put(adp, d);
        String access = "Atna|" + token(), refresh = "Atnr|" + token();
        accessTokens.put(access, d);
        refreshTokens.put(refresh, d);
        String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(kp.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        String first = account.getString("name").split(" ")[0];

        JSONObject tokens = new JSONObject()
                .put("bearer", new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600))
                .put("mac_dms", new JSONObject().put("adp_token", adp).put("device_private_key", pem))
                .put("website_cookies", new JSONArray().put(new JSONObject().put("Name", "session-id").put("Value", "\"" + token() + "\"")))
                .put("store_authentication_cookie", new JSONObject().put("cookie", token()));
        JSONObject ext = new JSONObject()
                .put("device_info", new JSONObject().put("device_serial_number", serial).put("device_type", reg.optString("device_type"))
                        .put("device_name", first + "'s Audible for iPhone"))
                .put("customer_info", new JSONObject().put("user_id", account.getString("user_id")).put("name", account.getString("name"))
                        .put("given_name", first));
        send(ex, 200, "application/json", new JSONObject().put("response", new JSONObject().put("success",
                new JSONObject().put("tokens", tokens).put("extensions", ext).put("customer_id", account.getString("user_id")))).toString().getBytes(StandardCharsets.UTF_8));
    }

    void refresh(HttpExchange ex) throws Exception {
        Map<String, String> p = form(ex);
        Device d = "refresh_token".equals(p.get("source_token_type")) ? refreshTokens.get(p.getOrDefault("source_token", "")) : null;
        if (d == null || !devices.containsKey(d.adpToken())) {
            send(ex, 400, "application/json", json("error", "invalid_grant"));
            return;
        }
        String access = "Atna|" + token();
        accessTokens.put(access, d);
        send(ex, 200, "application/json", new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600).toString().getBytes(StandardCharsets.UTF_8));
    }

    void deregister(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Device d = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        body(ex);
        if (d == null || !devices.containsKey(d.adpToken())) {
            send(ex, 401, "application/json", json("error", "invalid access token"));
            return;
        }
        devices.remove(d.adpToken());
        accessTokens.values().removeIf(x -> x == d);
        refreshTokens.values().removeIf(x -> x == d);
        send(ex, 200, "application/json", new JSONObject().put("response", new JSONObject().put("success", new JSONObject())).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The device whose key signed the request, or null after answering 401/403. */
    Device verify(HttpExchange ex, String body) throws Exception {
        String adp = ex.getRequestHeaders().getFirst("x-adp-token");
        String sig = ex.getRequestHeaders().getFirst("x-adp-signature");
        if (adp == null || sig == null || !"SHA256withRSA:1.0".equals(ex.getRequestHeaders().getFirst("x-adp-alg")) || sig.indexOf(':') < 0) {
            send(ex, 401, "application/json", json("error", "Unauthorized: the request is not signed"));
            return null;
        }
        Device d = devices.get(adp);
        String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        String date = sig.substring(sig.indexOf(':') + 1);
        boolean ok = false;
        if (d != null) {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(d.key());
            s.update((ex.getRequestMethod() + "\n" + uri + "\n" + date + "\n" + body + "\n" + adp).getBytes(StandardCharsets.UTF_8));
            try {
                ok = s.verify(Base64.getDecoder().decode(sig.substring(0, sig.indexOf(':'))));
            } catch (IllegalArgumentException | java.security.SignatureException e) {
                ok = false;
            }
        }
        if (!ok) {
            send(ex, 403, "application/json", json("error", d == null ? "Forbidden: unknown device" : "Forbidden: bad signature"));
            return null;
        }
        return d;
    }

    // ---- the API

    void api(HttpExchange ex, String path) throws Exception {
        Device d = verify(ex, body(ex));
        if (d == null) return;
        reload();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        if (path.equals("/1.0/library")) library(ex, d, q);
        else if (path.startsWith("/1.0/library/")) {
            JSONObject b = books.get(parts[3]);
            if (b == null) notFound(ex);
            else sendJSON(ex, new JSONObject().put("item", new JSONObject().put("asin", parts[3]).put("pdf_url", pdfURL(b))));
        } else if (path.startsWith("/1.0/catalog/products/")) {
            JSONObject b = books.get(parts[4]);
            if (b == null) notFound(ex);
            else sendJSON(ex, new JSONObject().put("product", product(b)));
        } else if (path.startsWith("/1.0/content/") && path.endsWith("/metadata")) {
            JSONObject b = books.get(parts[3]);
            if (b == null) notFound(ex);
            else sendJSON(ex, new JSONObject().put("content_metadata", new JSONObject().put("chapter_info", chapters(b))));
        } else if (path.equals("/1.0/annotations/asins")) {
            JSONArray a = new JSONArray();
            for (JSONObject b : books.values())
                if (b.has("annotations"))
                    a.put(new JSONObject().put("asin", b.getString("asin")).put("last_modified", b.optString("purchase_date")));
            sendJSON(ex, new JSONObject().put("asins", a));
        } else if (path.equals("/FionaCDEServiceEngine/sidecar")) {
            JSONObject b = books.get(q.getOrDefault("key", ""));
            if (b == null) notFound(ex);
            else sendJSON(ex, new JSONObject().put("payload", new JSONObject().put("records", b.optJSONArray("annotations") != null ? b.getJSONArray("annotations") : new JSONArray())));
        } else if (path.startsWith("/1.0/companion/") && path.endsWith(".pdf")) {
            String asin = parts[3].substring(0, parts[3].length() - 4);
            JSONObject b = books.get(asin);
            if (b == null || !b.optBoolean("pdf")) notFound(ex);
            else {
                ex.getResponseHeaders().set("Location", downloadLink(asin, "pdf", d.userId()));
                send(ex, 302, "text/plain", new byte[0]);
            }
        } else notFound(ex);
    }

    /**
     * With a "page" parameter: that page (1-based, num_results long) of the books in purchase order,
     * bought after purchased_after when given. Without it: the state-token form; the reply names the
     * current library version in the State-Token header, a stored State-Token asks only for what changed
     * since it, and a Continuation-Token header (and reply header) steps through pages of PAGE books.
     */
    void library(HttpExchange ex, Device d, Map<String, String> q) throws Exception {
        List<JSONObject> all = new ArrayList<>(books.values());
        all.sort((a, b) -> a.optString("purchase_date").compareTo(b.optString("purchase_date")));
        String after = q.get("purchased_after");
        if (after != null) all.removeIf(b -> Instant.parse(b.getString("purchase_date")).compareTo(Instant.parse(after)) <= 0);
        String groups = q.getOrDefault("response_groups", "");
        int num = Integer.parseInt(q.getOrDefault("num_results", "50"));
        if (q.containsKey("parent_asin")) all.removeIf(b -> !q.get("parent_asin").equals(b.optString("parent_asin")));

        int from = 0, size = num;
        if (q.containsKey("page")) {
            from = (Integer.parseInt(q.get("page")) - 1) * num;
        } else {
            String state = ex.getRequestHeaders().getFirst("State-Token");
            String cont = ex.getRequestHeaders().getFirst("Continuation-Token");
            int since = 0;
            if (state != null) {
                if (!state.matches("state-\\d+") || Integer.parseInt(state.substring(6)) > version) {
                    send(ex, 400, "application/json", json("error", "invalid state token"));
                    return;
                }
                int s = Integer.parseInt(state.substring(6));
                since = s;
                all.removeIf(b -> changedIn.get(b.getString("asin")) <= s);
            }
            if (cont != null) {
                if (!cont.matches("page-\\d+")) {
                    send(ex, 400, "application/json", json("error", "invalid continuation token"));
                    return;
                }
                from = Integer.parseInt(cont.substring(5));
            }
            size = Math.min(num, PAGE);
            ex.getResponseHeaders().set("State-Token", "state-" + version);
            if (from + size < all.size()) ex.getResponseHeaders().set("Continuation-Token", "page-" + (from + size));
            System.out.println("book service: library since state " + since + ": " + all.size() + " items");
        }
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) {
            JSONObject b = all.get(i);
            JSONObject item = groups.contains("product_desc") && !groups.contains("contributors") ? new JSONObject().put("asin", b.getString("asin")).put("title", b.getString("title")) : product(b);
            item.put("purchase_date", b.getString("purchase_date"));
            item.put("download_link", downloadLink(b.getString("asin"), "aax", d.userId()));
            if (b.optBoolean("pdf")) item.put("pdf_url", pdfURL(b));
            item.put("library_status", new JSONObject().put("is_visible", true).put("is_pending", false));
            items.put(item);
        }
        ex.getResponseHeaders().set("total-count", "" + all.size());
        sendJSON(ex, new JSONObject().put("items", items).put("response_groups", new JSONArray(groups.split(","))));
    }

    /** The catalogue fields of a book, in the shape APIToBook reads. */
    JSONObject product(JSONObject b) {
        JSONObject p = new JSONObject();
        for (String k : new String[]{"asin", "sku", "title", "subtitle", "authors", "narrators", "publisher_name", "language", "format_type", "release_date", "runtime_length_min"})
            if (b.has(k)) p.put(k, b.get(k));
        p.put("merchandising_summary", "<p>" + b.getString("title") + " by " + names(b.optJSONArray("authors")) + ".</p>");
        p.put("is_ayce", false);
        p.put("content_type", "Product");
        p.put("content_delivery_type", "SinglePartBook");
        JSONArray ladder = new JSONArray();
        JSONArray genres = b.optJSONArray("genres");
        if (genres != null) for (Object g : genres) ladder.put(new JSONObject().put("name", g));
        p.put("category_ladders", new JSONArray().put(new JSONObject().put("root", "Genres").put("ladder", ladder)));
        JSONArray rel = new JSONArray();
        JSONObject series = b.optJSONObject("series");
        if (series != null)
            rel.put(new JSONObject().put("relationship_type", "series").put("title", series.getString("title")).put("sequence", series.optString("sequence"))
                    .put("url", "/series/" + series.getString("title").replace(' ', '-')));
        p.put("relationships", rel);
        p.put("customer_rights", new JSONObject().put("is_consumable", true));
        return p;
    }

    JSONObject chapters(JSONObject b) {
        JSONArray out = new JSONArray();
        long start = 0;
        for (Object o : b.getJSONArray("chapters")) {
            JSONObject c = (JSONObject) o;
            long len = c.getLong("seconds") * 1000;
            out.put(new JSONObject().put("title", c.getString("title")).put("start_offset_ms", start).put("start_offset_sec", start / 1000).put("length_ms", len));
            start += len;
        }
        return new JSONObject().put("chapters", out).put("runtime_length_ms", start).put("is_accurate", true);
    }

    String pdfURL(JSONObject b) {
        return b.optBoolean("pdf") ? base + "/1.0/companion/" + b.getString("asin") + ".pdf" : "";
    }

    String downloadLink(String asin, String kind, String userId) throws Exception {
        return base + "/download/" + asin + "." + kind + "?user=" + enc(userId) + "&sig=" + mac(asin + "." + kind + "|" + userId);
    }

    void download(HttpExchange ex, String name) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String user = q.getOrDefault("user", "");
        File f = new File(dir, name);
        if (!name.matches("[A-Z0-9]+\\.(aax|pdf)") || !f.isFile()) {
            notFound(ex);
            return;
        }
        if (!MessageDigest.isEqual(mac(name + "|" + user).getBytes(), q.getOrDefault("sig", "").getBytes())) {
            send(ex, 403, "application/json", json("error", "Forbidden: download link not valid"));
            return;
        }
        send(ex, 200, name.endsWith(".pdf") ? "application/pdf" : "audio/vnd.audible.aax", Files.readAllBytes(f.toPath()));
    }

    // ---- helpers

    String mac(String s) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte x : m.doFinal(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
        return sb.substring(0, 32);
    }

    static String s256(String verifier) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(h);
    }

    String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String names(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (Object o : a) out.add(((JSONObject) o).getString("name"));
        return String.join(", ", out);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String attr(String s) {
        return s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        return query(body(ex));
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static byte[] json(String k, String v) {
        return new JSONObject().put(k, v).toString().getBytes(StandardCharsets.UTF_8);
    }

    static void sendJSON(HttpExchange ex, JSONObject j) throws IOException {
        send(ex, 200, "application/json", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "application/json", json("error", "Not Found"));
    }

    static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!doctype html><html><head><meta name='viewport' content='width=device-width'><title>Stand-in sign-in</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
