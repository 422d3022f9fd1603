package org.jallavex.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.internal.Library;

/**
 * SWT unpacks its native libraries into a cache directory (~/.swt/lib/&lt;os&gt;/&lt;arch&gt; or
 * the swt.library.path directory), with the SWT version in each file name, e.g.
 * libswt-gtk-4971r15.so. Each upgrade of the program leaves the previous version's files behind;
 * this removes them.
 */
public class SwtNativeCache {
    private static final Log LOG = LogFactory.getLog(SwtNativeCache.class);

    /**
     * An SWT native library name: "swt" in the name, then "-<major><minor>r<revision>" and a
     * library extension. Group 1 is the version, e.g. "4971r15".
     */
    static final Pattern SWT_LIBRARY = Pattern.compile("^(?:lib)?swt-.*-(\\d+r\\d+)\\.(?:so|dll|jnilib|dylib)$");

    /**
     * Deletes the cached libraries of other SWT versions on a low-priority daemon thread, so
     * start-up does not wait for it.
     */
    public static void cleanupInBackground() {
        Thread t = new Thread(() -> {
            try {
                String current = Library.getVersionString();
                for (File dir : cacheDirectories()) cleanup(dir, current, 0);
            } catch (Throwable th) {
                LOG.warn("SWT native cache cleanup failed", th);
            }
        }, "SwtNativeCache cleanup");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    static File[] cacheDirectories() {
        String custom = System.getProperty("swt.library.path");
        File home = new File(System.getProperty("user.home"), ".swt" + File.separator + "lib");
        if (custom != null && !custom.isEmpty()) return new File[]{new File(custom), home};
        return new File[]{home};
    }

    /**
     * Deletes the SWT libraries of a version other than current in dir and, for the
     * ~/.swt/lib/&lt;os&gt;/&lt;arch&gt; layout, two levels of subdirectories. Returns the number
     * deleted.
     */
    static int cleanup(File dir, String current, int depth) {
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int deleted = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                if (depth < 2) deleted += cleanup(f, current, depth + 1);
                continue;
            }
            Matcher m = SWT_LIBRARY.matcher(f.getName());
            if (m.matches() && !m.group(1).equals(current)) {
                if (f.delete()) {
                    deleted++;
                    LOG.info("Deleted old SWT library " + f.getAbsolutePath());
                } else {
                    LOG.info("Unable to delete old SWT library " + f.getAbsolutePath());
                }
            }
        }
        return deleted;
    }
}
