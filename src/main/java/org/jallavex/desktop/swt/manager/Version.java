package org.jallavex.desktop.swt.manager;

import org.jallavex.util.EnvProps;

/**
 * Build constants of this release (5.3): its name, its mode and the addresses of the vendor's
 * server (licences, version check, bug reports, help chat).
 */
public interface Version {

    /** How a build is released: dev (developer builds), beta (testers) or prod (release). */
    enum Mode {
        dev, beta, prod
    }

    /** This build is the 5.3 release. */
    Mode mode = Mode.prod;
    boolean isDev = mode == Mode.dev;
    boolean isBeta = mode == Mode.beta;
    boolean isProd = mode == Mode.prod;

    String nameAndVersion = "JallaVex 5.3";

    /** Splitting runs on demand in 5.3; the library setting to split after converting is not offered. */
    boolean allowAutoSplit = false;

    /**
     * Base address of the vendor's server, without a trailing slash. Read from the setting
     * OA_SERVER_BASE (environment variable or system property, see EnvProps) so that runs and
     * tests can point it at this machine, e.g. http://127.0.0.1:8080. The default is the
     * vendor-neutral placeholder host the code uses elsewhere for the vendor's site
     * (https://vendor.example, VersionCheck's fallback "site"); it is not a real server.
     */
    String serverBase = EnvProps.get("OA_SERVER_BASE").isEmpty()
            ? "https://vendor.example"
            : EnvProps.get("OA_SERVER_BASE").replaceAll("/+$", "");

    /** Answers the version check with the latest release as JSON (version, release_date, site, ...). */
    String versionLink = serverBase + "/api/version";

    /** The program's web page. */
    String appLink = serverBase + "/";
}
