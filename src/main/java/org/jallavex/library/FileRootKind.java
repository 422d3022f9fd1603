/*
 * Names the kinds of top-level folder under a library base. M4A, M4B, MP3 and PDF mark legacy
 * per-format folders and map to the matching FileType; all other kinds map to null.
 */
package org.jallavex.library;

import org.jallavex.bookfiles.FileType;

public enum FileRootKind {
    BOOKS,
    PODCASTS,
    AAX,
    ART,
    M4A,
    M4B,
    MP3,
    PDF, THUMB;

    // These file types will be found in legacy directories.
    public boolean isLegacy() {
        return switch (this) {
            case M4B, M4A, MP3, PDF -> true;
            default -> false;
        };
    }

    public FileType getLegacyFileType() {
        return switch (this) {
            case M4A -> FileType.M4A;
            case M4B -> FileType.M4B;
            case MP3 -> FileType.MP3;
            case PDF -> FileType.PDF;
            default -> null;
        };
    }
}
