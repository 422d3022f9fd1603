package org.jallavex.desktop;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import stubs.vendor.VendorServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** --version_check against the vendor stand-in's release file, and --install; each in a program of its own, as started from a shell. */
class VendorFlagsTest {

    record Run(int exit, String out, String err) {
    }

    static Run run(String serverBase, String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-DOA_SERVER_BASE=" + serverBase,
                "org.jallavex.desktop.Application"));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        int exit = p.waitFor();
        Run r = new Run(exit, FileUtils.readFileToString(out, StandardCharsets.UTF_8), FileUtils.readFileToString(err, StandardCharsets.UTF_8));
        out.delete();
        err.delete();
        return r;
    }

    @Test
    void versionCheckComparesTheReleaseDateWithThisBuild() throws Exception {
        File dir = Files.createTempDirectory("jallavex_release").toFile();
        File release = new File(dir, "release.json");
        HttpServer server = VendorServer.start(0, release);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String[][] cases = {{"2027-02-01", "newer"}, {"2026-11-22", "current"}, {"2026-06-30", "prerelease"}};
            for (String[] c : cases) {
                FileUtils.writeStringToFile(release, "{\"version\":\"5.4\",\"release_date\":\"" + c[0] + "\"}", StandardCharsets.UTF_8);
                Run r = run(base, "--version_check");
                assertEquals(0, r.exit(), r.err());
                JSONObject o = new JSONObject(r.out());
                assertEquals(c[1], o.getString("info"));
                assertEquals("5.3", o.getString("version"));
                assertEquals(c[0], o.getJSONObject("latest").getString("release_date"));
            }
        } finally {
            server.stop(0);
            FileUtils.deleteDirectory(dir);
        }
        // No server: exit -1.
        assertEquals(255, run("http://127.0.0.1:1", "--version_check").exit());
    }

    @Test
    void installIsNotSupported() throws Exception {
        Run r = run("", "--install");
        assertEquals(0, r.exit());
        assertEquals("failed", r.err().trim());
        assertEquals("", r.out());
    }
}
