package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the manifest of the program's own jar (the one this class was loaded from) once.
 */
public class ManifestReader {
    private static final Log LOG = LogFactory.getLog(ManifestReader.class);
    public static final ManifestReader instance = new ManifestReader();

    /**
     * Manifest attributes that may carry the build date, in the order they are tried.
     */
    static final String[] DATE_ATTRIBUTES = {"Compile-Date", "Build-Date"};

    private Attributes attributes;
    private boolean loaded = false;

    /**
     * The build date written into the jar's manifest, or "" when the program does not run from a
     * jar (a development build) or the manifest has none.
     */
    public String getCompileDate() {
        Attributes a = getAttributes();
        if (a == null) return "";
        for (String name : DATE_ATTRIBUTES) {
            String v = a.getValue(name);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    private synchronized Attributes getAttributes() {
        if (!loaded) {
            loaded = true;
            attributes = read();
        }
        return attributes;
    }

    private Attributes read() {
        try {
            URL loc = ManifestReader.class.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(loc.toURI());
            if (f.isFile()) {
                try (JarFile jar = new JarFile(f)) {
                    Manifest m = jar.getManifest();
                    return m != null ? m.getMainAttributes() : null;
                }
            }
        } catch (IOException | RuntimeException | java.net.URISyntaxException e) {
            LOG.warn("Unable to read manifest", e);
        }
        return null;
    }
}
