/* Stand-in for the vendor's servers (outside services, not reachable from here), which the program reaches
 * through the setting OA_SERVER_BASE (Version.serverBase):
 * - the version/update server: GET /api/version (Version.versionLink) answers with the release file it holds,
 *   and GET /download/<file> serves the downloads the release file names;
 * - the licence server: every licence, refund and account request (/api/license/..., /api/request_refund) is
 *   refused with {"error": ...}, so no licence is ever granted and the program stays the demo;
 * - the support server: POST /api/send_bugreport saves the zip it is sent beside the release file
 *   (bugreport_1.zip, bugreport_2.zip, ...), POST /api/beta_metric takes the metric, and the AI help chat
 *   (POST /api/chatbot/token, POST /api/chatbot) answers plainly from the question it is sent.
 *
 * Usage: java -cp target/classes stubs.vendor.VendorServer <port> <release.json>
 * The release file is the answer to the version check: version, release_date, site, installable and platforms
 * ({"sh": {"file": "JallaVex_5_4.sh"}, ...}). The download files lie beside the release file; the answer gets
 * each one's "size" from the file and, when the release file gives none, "download_dir" pointing here. Other keys
 * of the release file are answered as they are, e.g. "report_any": true and the bug ids ("B42": true) for which
 * the program may send automatic bug reports. */
package stubs.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VendorServer {
    static final String REFUSED = "License not found";

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: VendorServer <port> <release.json>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Vendor stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, File releaseFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/version", ex -> send(ex, 200, "application/json", release(ex, releaseFile).toString(1).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download/", ex -> download(ex, releaseFile));
        server.createContext("/api/license", VendorServer::refuse);
        server.createContext("/api/request_refund", VendorServer::refuse);
        server.createContext("/api/send_bugreport", ex -> bugReport(ex, releaseFile));
        server.createContext("/api/beta_metric", ex -> {
            System.out.println("beta metric " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/chatbot", VendorServer::chat);
        server.createContext("/", ex -> send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    static JSONObject release(HttpExchange ex, File releaseFile) throws IOException {
        System.out.println("version check " + ex.getRequestURI());
        JSONObject r = new JSONObject(Files.readString(releaseFile.toPath()));
        if (!r.has("download_dir"))
            r.put("download_dir", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/");
        JSONObject platforms = r.optJSONObject("platforms");
        if (platforms != null) {
            for (String p : platforms.keySet()) {
                JSONObject d = platforms.getJSONObject(p);
                File f = new File(releaseFile.getAbsoluteFile().getParentFile(), d.getString("file"));
                if (f.isFile()) d.put("size", f.length());
            }
        }
        return r;
    }

    /** Serves only the files the release file names. */
    static void download(HttpExchange ex, File releaseFile) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        JSONObject platforms = new JSONObject(Files.readString(releaseFile.toPath())).optJSONObject("platforms");
        if (platforms != null) {
            for (String p : platforms.keySet()) {
                if (name.equals(platforms.getJSONObject(p).getString("file"))) {
                    File f = new File(releaseFile.getAbsoluteFile().getParentFile(), name);
                    if (f.isFile()) {
                        System.out.println("download " + name);
                        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                        return;
                    }
                }
            }
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Saves the bug report zip it is sent beside the release file. */
    static synchronized void bugReport(HttpExchange ex, File releaseFile) throws IOException {
        byte[] zip = ex.getRequestBody().readAllBytes();
        File dir = releaseFile.getAbsoluteFile().getParentFile();
        int n = 1;
        while (new File(dir, "bugreport_" + n + ".zip").exists()) n++;
        File f = new File(dir, "bugreport_" + n + ".zip");
        Files.write(f.toPath(), zip);
        System.out.println("bug report " + ex.getRequestURI() + " saved to " + f);
        send(ex, 200, "application/json", new JSONObject().put("success", true).put("id", n).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The AI help chat: a session token, then a plain answer that repeats the question. */
    static void chat(HttpExchange ex) throws IOException {
        JSONObject q = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject r = new JSONObject();
        if (ex.getRequestURI().getPath().endsWith("/token")) r.put("token", "stand-in-session");
        else r.put("reply", "You asked: " + q.optString("question") + "\nThis is the vendor stand-in; it has no answer of its own.");
        System.out.println("chatbot " + ex.getRequestURI() + " " + r);
        send(ex, 200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void refuse(HttpExchange ex) throws IOException {
        System.out.println("refused " + ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.getRequestBody().readAllBytes();
        send(ex, 200, "application/json", new JSONObject().put("error", REFUSED).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
