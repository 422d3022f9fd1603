/*
 * Checks how VersionCheck classifies a reported version, against a local server whose release is
 * 5.4 and marked as required. check passes the version as a parameter to getVersion, which updates
 * the shared VersionCheck.instance state and CommandCenter.instance.expiredApp. The order of the
 * calls therefore matters: expiredApp must still be false after the 5.10 prerelease case, and it
 * is expected to turn true only after 5.3.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.FileUtils;
import org.jallavex.audible.api.Params;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import stubs.vendor.VendorServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The version check's answer against the stand-in's release 5.4 (a required update): this build's version decides. */
class VersionCheckRulesTest {

    @Test
    void versionDecidesCurrentPrereleaseOrARequiredUpdate() throws Exception {
        File dir = Files.createTempDirectory("jallavex_release").toFile();
        File release = new File(dir, "release.json");
        FileUtils.writeStringToFile(release, "{\"version\":\"5.4\",\"release_date\":\"2027-02-01\",\"required\":true}", StandardCharsets.UTF_8);
        HttpServer server = VendorServer.start(0, release);
        System.setProperty("OA_SERVER_BASE", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // 5.4.0 counts as equal to 5.4, so a trailing zero part makes no difference.
            check("5.4.0");
            assertTrue(VersionCheck.instance.isCurrent());
            // 5.10 is newer than 5.4, because 10 is read as a number greater than 4.
            check("5.10");
            assertEquals(VersionCheck.State.prerelease, VersionCheck.instance.state);
            assertFalse(CommandCenter.instance.expiredApp);

            JSONObject r = check("5.3");
            assertTrue(VersionCheck.instance.isUpdateAvailable());
            // diff is -1 when the reported version is older than the release.
            assertEquals(-1, r.getInt("diff"));
            assertTrue(r.getString("msg").contains("This update is required."), r.getString("msg"));
            // Import and download stop until the update is installed.
            assertTrue(CommandCenter.instance.expiredApp);
        } finally {
            server.stop(0);
            FileUtils.deleteDirectory(dir);
        }
    }

    /**
     * Each call asks the server and updates VersionCheck's shared state.
     */
    static JSONObject check(String version) throws Exception {
        Params p = new Params();
        p.put("version", version);
        return VersionCheck.instance.getVersion(p);
    }
}
