/*
 * Names the role a scanned directory plays, with a parser for stored text and a display label per
 * value.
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
     * Null or empty text gives null; valueOf is case-sensitive, so "Podcast" fails, is logged and
     * also gives null.
     */
    public static DirectoryType fromString(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return valueOf(s);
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
            case subdirectory:
                return "Subdirectory";
            case unknown:
                return "Unknown  Directory";
        }

        assert (false);
        return "Unknown";
    }
}
