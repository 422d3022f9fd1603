package org.jallavex.audible;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;

/**
 * Whether titles the user does not own outright (subscription catalogue titles, podcasts,
 * periodicals) may be downloaded. The version server can switch this off for the session.
 */
public class DownloadPermissions {
    private static final Log LOG = LogFactory.getLog(DownloadPermissions.class);

    private static volatile boolean disabled = false;

    /** Called when the version server says such downloads are not allowed; lasts until restart. */
    public static void disabledByVersionCheck() {
        if (!disabled) LOG.info("Catalogue downloads disabled by version check");
        disabled = true;
    }

    public static boolean ayceAllowed() {
        return !disabled;
    }

    /** Podcasts need catalogue downloads allowed and, with a library open, podcasts enabled in it. */
    public static boolean podcastsEnabled() {
        if (!ayceAllowed()) return false;
        Audible a = Audible.instance;
        return a == null || a.libraryRecord().enablePodcasts();
    }
}
