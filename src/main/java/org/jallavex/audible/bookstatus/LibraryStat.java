/*
 * Enumerates the library statistics shown in the UI and maps each one to a translated label.
 * canFilterByStatusType decides which stats may act as a status filter. displayName looks up the
 * label under the upper-cased constant name, and fromText reverses that lookup by scanning the
 * constants for a filterable one whose label matches.
 */
package org.jallavex.audible.bookstatus;

import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Version;

public enum LibraryStat {
    Connected, License,
    Books, Podcasts, Hours, AAX_Files, MP3_Files, M4A_Files, M4B_Files, PDFs, AYCE, Ignored,

    Missing_Links, To_Download, To_Convert,

    Downloading, Converting,
    Duplicates, Has_Transcripts
    , Can_Upgrade, Removed_From_Audible
    ;

    /**
     * The default case asserts, so a constant added without a case is caught when assertions are
     * enabled; with them off it returns false. Can_Upgrade is filterable only in dev or beta
     * builds.
     */
    public boolean canFilterByStatusType() {
        switch (this) {
            default:
                assert (false); // missing case in LibraryStat
                return false;
            case Books:
            case Podcasts:
                return true;


            case Connected:
            case License:
            case Hours:
                return false;

            case MP3_Files:
            case M4A_Files:
            case M4B_Files:
            case AYCE:
            case PDFs:
            case AAX_Files:
            case Ignored:
            case Missing_Links:
            case To_Download:
            case To_Convert:
            case Downloading:
            case Converting:
            case Duplicates:
            case Has_Transcripts:
            case Removed_From_Audible:
                return true;
            case Can_Upgrade:
                return Version.isDev || Version.isBeta;
        }
    }

    public String displayName() {
        // To_Download becomes the key TO_DOWNLOAD. AYCE skips translation and shows that key as it
        // is.
        String key = name().toUpperCase();

        if (this==AYCE)
            return key;

        String out = Translate.getInstance().labelName(key);
        assert (out != null && !out.isEmpty());
        return out;
    }

    /**
     * Returns null when no filterable stat has a label equal to f. f must be non-null, because
     * equals is called on it.
     */
    public static LibraryStat fromText(String f) {


        for (LibraryStat b : values()) {
            if (f.equals(b.displayName())) {
                assert(b.canFilterByStatusType());
                if (b.canFilterByStatusType())
                return b;

            }
        }
        return null;
    }
}
