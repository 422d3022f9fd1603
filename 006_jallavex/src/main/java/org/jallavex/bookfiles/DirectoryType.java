/*
 * Classifies a scanned directory, can be parsed back from its constant name, and gives a label for
 * display.
 */
package org.jallavex.bookfiles;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum DirectoryType {
    audiobook, // directory seems to be an audiobook.
    podcast, // also an audiobook
    subdirectory, // files can be considered another root.
    unknown;

    private static final Log log = LogFactory.getLog(DirectoryType.class);

    /**
     * Null or empty gives null. Any other string must match a constant name exactly, including
     * case; a mismatch is logged and gives null, or fails the assert under -ea.
     */
    public static DirectoryType fromString(String s) {
        if (s == null || s.isEmpty())
            return null;

        try {
            return DirectoryType.valueOf(s);
        } catch (Exception e) {
            log.error("error parsing directory type: " + s, e);
            assert (false);
            return null;
        }
    }

    public String displayName() {
        // The default branch cannot be reached while all four constants have their own case.
        return switch (this) {
            case audiobook:
                yield "Audiobook Directory";
            case subdirectory:
                yield "Subdirectory";
            case podcast:
                yield "Podcast Directory";
            case unknown:
                yield "Unknown  Directory";
            default:
                assert (false);
                yield "Unknown";
        };
    }
}
