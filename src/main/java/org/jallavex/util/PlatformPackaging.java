package org.jallavex.util;

import java.io.File;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * How this copy of the program was installed, which decides how it can be upgraded:
 * docker (a container image), deb or rpm (installed by the Linux package manager), or sh (the
 * program's own installer, on any platform).
 */
public enum PlatformPackaging {
    docker, deb, rpm, sh;

    private static final Log LOG = LogFactory.getLog(PlatformPackaging.class);

    /**
     * Names the packaging explicitly (docker, deb, rpm or sh). An image or a package can set it, and
     * it wins over detection.
     */
    static final String PACKAGING_KEY = "OA_PACKAGING";
    /**
     * true/1 turns on portable mode (settings and media in a data directory next to the app).
     */
    static final String PORTABLE_KEY = "OA_PORTABLE";
    /**
     * A file of this name in the app directory turns on portable mode as well.
     */
    static final String PORTABLE_MARKER = "portable";

    private static PlatformPackaging cached;

    /**
     * The packaging, detected on the first call.
     */
    public static synchronized PlatformPackaging get() {
        if (cached == null) cached = determine();
        return cached;
    }

    /**
     * Detects the packaging now. Order: the OA_PACKAGING setting; then, on Linux, a container
     * (the /.dockerenv or /run/.containerenv marker files), then a package manager that owns the
     * app's files (dpkg -S, rpm -qf); otherwise sh.
     */
    public static PlatformPackaging determine() {
        PlatformPackaging named = fromName(EnvProps.get(PACKAGING_KEY));
        if (named != null) return named;

        if (!Platform.isLinux()) return sh;

        if (new File("/.dockerenv").exists() || new File("/run/.containerenv").exists()) return docker;

        File app = getAppLocation();
        if (app != null) {
            String path = app.getAbsolutePath();
            if (ownedByPackage(path, "dpkg", "-S")) return deb;
            if (ownedByPackage(path, "rpm", "-qf")) return rpm;
        }
        return sh;
    }

    static PlatformPackaging fromName(String name) {
        if (name == null) return null;
        String n = name.trim().toLowerCase(Locale.ROOT);
        for (PlatformPackaging p : values()) {
            if (p.name().equals(n)) return p;
        }
        return null;
    }

    /**
     * True when the package manager's query for the file exits with 0, that is, a package lists
     * it. A missing package manager counts as no.
     */
    private static boolean ownedByPackage(String path, String tool, String queryFlag) {
        try {
            SimpleProcess sp = new SimpleProcess(tool, queryFlag, path);
            sp.setQuiet();
            return sp.getResults().result == 0;
        } catch (Exception e) {
            LOG.debug(tool + " not usable: " + e);
            return false;
        }
    }

    /**
     * Portable mode keeps settings and media next to the app. It is on when OA_PORTABLE is true
     * or the app directory holds a file named "portable".
     */
    public static boolean isPortable() {
        if (EnvProps.getBoolean(PORTABLE_KEY, false)) return true;
        File app = getAppLocation();
        if (app == null) return false;
        // The app directory is the one holding the jar; for a Maven build (target/classes) it is
        // the project directory, as in Directories.
        File dir = app.getParentFile();
        if (dir != null && dir.getName().equals("target")) dir = dir.getParentFile();
        return dir != null && new File(dir, PORTABLE_MARKER).isFile();
    }

    /**
     * The jar (or classes directory) this class was loaded from, or null if unknown.
     */
    private static File getAppLocation() {
        try {
            return new File(PlatformPackaging.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            LOG.warn("Unable to determine app location", e);
            return null;
        }
    }
}
