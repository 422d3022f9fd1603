package org.jallavex.desktop;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J01: "--version" as the only argument prints the version and starts nothing. */
class VersionFlagTest {

    @Test
    void versionFlagPrintsVersion() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Application.main(new String[]{"--version"});
        } finally {
            System.setOut(old);
        }
        assertEquals("5.3", buf.toString(StandardCharsets.UTF_8).trim());
    }
}
