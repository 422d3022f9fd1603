/*
 * Checks that versionCompare returns a negative, zero or positive result. Parts compare as
 * numbers, so 5.10 is above 5.9, a missing trailing part counts as zero, and a letter suffix ranks
 * below the bare version.
 */
package org.jallavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionCompareTest {

    @Test
    void comparesNumericallyPartByPart() {
        assertTrue(VersionCompare.versionCompare("4.8.7", "5.3") < 0);
        assertTrue(VersionCompare.versionCompare("5.10", "5.9") > 0);
        assertEquals(0, VersionCompare.versionCompare("5.3", "5.3.0"));
        assertTrue(VersionCompare.versionCompare("5.3.1", "5.3") > 0);
        assertTrue(VersionCompare.versionCompare("5.3b", "5.3") < 0);
    }
}
