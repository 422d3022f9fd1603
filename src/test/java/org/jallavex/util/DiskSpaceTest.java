package org.jallavex.util;

import java.io.File;

import org.jallavex.library.LibraryTestDirs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The disk-space watchdog: reports each low volume once, and clears when space is back. */
class DiskSpaceTest {
    @TempDir
    File dir;

    @Test
    void lowSpaceIsReportedOncePerVolumeAndClearedWhenSpaceIsBack() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        DiskSpace d = DiskSpace.instance;
        long required = d.requiredSpace;
        d.warningShowing = true; // no alert box from a test
        try {
            d.requiredSpace = Long.MAX_VALUE;
            String msg = d.checkIf(true);
            assertFalse(d.hasDiskSpace());
            assertEquals(1, msg.split("\n").length, "the temp and books folders share one volume: " + msg);

            // Not forced and checked just now: the last result stands.
            d.requiredSpace = 0;
            assertEquals(msg, d.checkIf(false));

            assertEquals("", d.checkIf(true));
            assertTrue(d.hasDiskSpace());

            // A download error about space triggers a check.
            d.requiredSpace = Long.MAX_VALUE;
            assertFalse(d.checkError(new java.io.IOException("No space left on device")));
        } finally {
            d.requiredSpace = required;
            d.checkIf(true);
            d.warningShowing = false;
        }
    }
}
