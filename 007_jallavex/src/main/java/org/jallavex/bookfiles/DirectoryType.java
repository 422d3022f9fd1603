/*
 * Classifies scanned directories as audiobook, podcast, plain subdirectory or unknown. It parses
 * stored names back into constants and gives each constant a label for display.
 */
package org.jallavex.bookfiles;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum DirectoryType {
    audiobook,

    podcast,
    subdirectory,

    unknown;

    private static final Log log = LogFactory.getLog(DirectoryType.class);

    /**
     * Parsing uses valueOf, so it is case-sensitive. Null or empty input returns null, and an
     * unmatched name is logged and also returns null.
     */
    public static DirectoryType fromString(String s) {
        if (s == null || s.isEmpty())
            return null;

        try {
            DirectoryType d = valueOf(s);
            return d;
        } catch (Exception e) {
            log.error("error parsing directory type: " + s, e);
            assert (false);
        }
        return null;
    }

    public String displayName() {
        switch (this) {
            case audiobook:
                return "Audiobook Directory";
            case podcast:
                return "Podcast Directory";
            case unknown:
                return "Unknown  Directory";
            case subdirectory:
                return "Subdirectory";
            default:
                assert (false);
                return "Unknown";
        }
    }
}
