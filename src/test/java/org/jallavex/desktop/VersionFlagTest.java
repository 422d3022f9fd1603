package org.jallavex.desktop;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The version and build info flags print and start nothing, also through the install4j launcher. */
class VersionFlagTest {

    interface Main {
        void run() throws Exception;
    }

    static String run(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void versionFlagPrintsVersion() throws Exception {
        assertEquals("5.3", run(() -> Application.main(new String[]{"--version"})));
        assertEquals("5.3", run(() -> install4j.org.jallavex.desktop.Application.main(new String[]{"--version"})));
    }

    @Test
    void infoFlagPrintsBuildInfo() throws Exception {
        String out = run(() -> Application.main(new String[]{"--info"}));
        assertEquals("5.3", new JSONObject(out.substring(out.indexOf('{'))).getString("appVersion"));
    }
}
