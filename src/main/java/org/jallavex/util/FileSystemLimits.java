package org.jallavex.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Measures path and name limits by actually creating and deleting files under a directory.
 */
public class FileSystemLimits {
    private static final Log log = LogFactory.getLog(FileSystemLimits.class);

    boolean verbose = false;
    private int maxPathLength = 0;
    private int maxDirectoryLength = 0;
    private int maxFilenameLength = 0;
    private int prefixedMaxPathLength = 0;
    private boolean requiresPrefix = false;
    private boolean measured = false;

    private static final int WINDOWS_DEFAULT_MAX = 260;
    private static final String WINDOWS_PREFIX = "\\\\?\\";

    String prev = "";

    /**
     * Only an exception counts as failure here. A false return from createNewFile still yields
     * true.
     */
    boolean testFile(File f) {
        boolean prefix = f.getAbsolutePath().startsWith("\\\\?\\");
        try {
            f.createNewFile();
            prev = f.getAbsolutePath();

            f.delete();
            if (prev.length() > 2000) {
                System.currentTimeMillis();
            }
            return true;

        } catch (Exception e) {
            if (verbose) {
                log.info("Failed to create: " + f.getAbsolutePath().length() + " prev" + prev.length() + " prefix=" + prefix + " " + e + "\ncur:" + f.getAbsolutePath() + "pre:" + prev);
            }
            return false;
        }

    }

    /**
     * mkdirs must succeed, and the following delete removes the new directory again.
     */
    boolean testDir(File f) {
        boolean prefix = f.getAbsolutePath().startsWith("\\\\?\\");
        try {
            boolean ok = f.mkdirs();
            if (!ok) {
                throw new Exception("Failed to create directory");
            }
            f.createNewFile();
            prev = f.getAbsolutePath();

            f.delete();
            if (prev.length() > 2000) {
                System.currentTimeMillis();
            }
            return true;

        } catch (Exception e) {
            if (verbose) {
                log.info("Failed to create: " + f.getAbsolutePath().length() + " prev" + prev.length() + " prefix=" + prefix + " " + e + "\ncur:" + f.getAbsolutePath() + "pre:" + prev);
            }
            return false;
        }

    }

    /**
     * Creates a new FileSystemLimits instance and determines the limits for the given path.
     *
     * @param dir The path to test. Must be an existing directory.
     * @throws IllegalArgumentException If dir is not a valid directory.
     */
    public FileSystemLimits(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory: " + dir);
        }

        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

        maxPathLength = getMaxPathLength(dir, isWindows, false);
        // maxLength leaves its probe entries in dir. Those names start with "A".
        maxDirectoryLength = maxLength(dir, true, isWindows, false);
        maxFilenameLength = maxLength(dir, false, isWindows, false);
        prefixedMaxPathLength = maxPathLength;
        measured = true;

        // The prefixed pass runs only when the plain limit is at most 310 (260 + 50). With a limit
        // of 259 it runs, with 4096 it is skipped. requiresPrefix is set only if that pass
        // measures a longer path.
        if (isWindows && (maxPathLength <= (WINDOWS_DEFAULT_MAX + 50))) {
            log.info("Running windows prefix:");

            int prefixedMaxPath = getMaxPathLength(dir, isWindows, true);
            if (prefixedMaxPath > maxPathLength) {
                requiresPrefix = true;
                prefixedMaxPathLength = prefixedMaxPath;
            }
        }
    }

    /**
     * Internal constructor for creating instances with predetermined values.
     *
     * @param maxPath Maximum path length
     * @param maxName Maximum name length (used for both filename and directory names)
     */
    private FileSystemLimits(int maxPath, int maxName) {
        this.maxPathLength = maxPath;
        this.prefixedMaxPathLength = maxPath;
        this.maxDirectoryLength = maxName;
        this.maxFilenameLength = maxName;
    }

    /**
     * Returns reasonable default limits for the current platform.
     *
     * @return FileSystemLimits with default values (Windows or Unix)
     */
    private static FileSystemLimits defaults() {
        return Platform.isWindows() ? new FileSystemLimits(260, 255) : new FileSystemLimits(4096, 255);
    }

    // per-root cache of probed limits
    private static final Map<String, FileSystemLimits> cache = new ConcurrentHashMap<>();

    /**
     * Returns (and caches) probed limits for the given root directory's file system.
     */
    public static FileSystemLimits forDirectory(File root) {
        if (root == null) {
            return defaults();
        }
        // Keyed by absolute path. Each root is probed once per process, and a result that fell
        // back to defaults is cached too, so it is never retried.
        return cache.computeIfAbsent(root.getAbsolutePath(), k -> probe(root));
    }


    private static final String PROBE_DIR = ".oa_path_probe";

    private static FileSystemLimits probe(File root) {
        // We only probe directories
        if (!root.isDirectory()) {
            log.warn("Not a directory, cannot probe path limits: " + root);
            return defaults();
        }

        // Any existing directory with this name under root is deleted both before and after
        // probing.
        File scratch = new File(root, PROBE_DIR);
        try {
            // Clean any previous attempt
            FileUtils.deleteDirectory(scratch);

            // Create the directory to allow nested creations
            if (!scratch.mkdirs()) {
                // If directory creation fails, we can't probe reliably
                log.warn("Cannot probe path limits under " + root + ", using defaults.");
                return defaults();
            }

            // Probe depth-wise under this folder, then build limits
            FileSystemLimits limits = new FileSystemLimits(scratch);
            log.info("Probed path limits for " + root + ": " + limits);
            return limits;
        } catch (Throwable th) {
            log.warn("Path limit probe failed for " + root + ", using defaults.", th);
            return defaults();
        } finally {
            // Best-effort cleanup
            try {
                FileUtils.deleteDirectory(scratch);
            } catch (Throwable ignore) {
                log.warn("Could not remove path probe directory " + scratch);
            }
        }
    }

    public boolean isMeasured() {
        return measured;
    }

    @Override
    public String toString() {
        return "maxPath=" + maxPathLength + " maxName=" + maxFilenameLength + (requiresPrefix ? " (prefixed: " + prefixedMaxPathLength + ")" : "") + (measured ? " measured" : " default");
    }

    /**
     * Determines the maximum length for a single file or directory name.
     *
     * @param dir      The directory to test in.
     * @param testDir  If true, tests directory creation; otherwise tests file creation.
     * @param isWindows Whether running on Windows.
     * @param usePrefix Whether to use Windows long path prefix.
     * @return The maximum length of a file or directory name.
     */
    private int maxLength(File dir, boolean testDir, boolean isWindows, boolean usePrefix) {

        String baseePath = dir.getAbsolutePath();
        if (isWindows && usePrefix) {
            if (!baseePath.startsWith(WINDOWS_PREFIX)) {
                baseePath = WINDOWS_PREFIX + baseePath;
            }
        }

        // Coarse then fine search. Suppose names up to 255 work. Steps of 10 pass up to 250 and
        // fail at 260, then 251..255 pass and 256 fails, giving 255. If 10 fails, it retries from
        // 1. If 1 fails, it returns 0.
        int max = 0;
        int step = 10;
        int length = 10; // start from 10

        while (true) {
            File f = new File(baseePath, "A".repeat(length));
            boolean ok = testDir ? testDir(f) : testFile(f);
            if (ok) {
                max = length;
                length += step;
                // Caps the result at 3000. A success at 3000 moves length to 3010, which stops the
                // loop.
                if (length > 3000) {
                    break;
                }
            } else {
                if (step == 1) {
                    break;
                }
                step = 1;
                length = max + 1; // switch to step one
            }
        }
        return max;

    }

    /**
     * Determines the maximum length for a full path.
     *
     * @param dir The base directory to test in.
     * @return The maximum length of a full path.
     */
    private int getMaxPathLength(File dir, boolean isWindows, boolean usePrefix) {
        String basePath = dir.getAbsolutePath();
        if (isWindows && usePrefix) {
            if (!basePath.startsWith(WINDOWS_PREFIX)) {
                basePath = WINDOWS_PREFIX + basePath;
            }
        }

        int max = 0;
        File currentDir = new File(basePath);
        // Names are 50 'A's plus the depth: 51 characters for depths 0-9 and 52 after that. With
        // separators, 50 levels add 10×52 + 40×53 = 2640 characters. Adding "/test.txt" puts the
        // measurable ceiling at base length + 2649.
        String subDirName = "A".repeat(50);
        int depth = 0;
        max = 0;

        try {
            while (depth < 50) {
                File newDir = new File(currentDir, subDirName + depth);
                String fullPath = newDir.getAbsolutePath();
                int len = fullPath.length();
                // The first directory that cannot be created ends the descent. That depth's length
                // is not counted.
                if (!mkdir(newDir)) {
                    break;
                }
                currentDir = newDir;
                depth++;
                max = Math.max(max, len);

                // Test file creation at this depth
                File testFile = new File(newDir, "test.txt");
                if (testFile(testFile)) {
                    len = testFile.getAbsolutePath().length();
                    max = Math.max(max, len);
                }
            }
        } catch (Exception e) {
            // Exception caught, end the test
            e.printStackTrace();
        } finally {
            // Clean up test directories
            while (depth > 0) {
                currentDir.delete();
                currentDir = currentDir.getParentFile();
                depth--;
            }
        }

        // Removes every entry in dir whose name starts with "A" or "test_file_", including
        // unrelated files. This is why probe runs inside its own scratch directory.
        cleanupTestFiles(dir);

        return max;
    }

    private boolean mkdir(File newDir) {
        try {
            // Creates one level only, so a missing parent counts as failure. A SecurityException
            // also counts as failure.
            return newDir.mkdir();
        } catch (Exception e) {
            // Failed to create directory
            return false;
        }
    }

    private void cleanupTestFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("test_file_") || file.getName().startsWith("A")) {
                    if (file.isDirectory()) {
                        cleanupTestFiles(file);
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * Returns the maximum path length supported.
     *
     * @return The maximum path length.
     */
    public int getMaxPathLength() {
        return maxPathLength;
    }

    /**
     * Returns the maximum directory name length supported.
     *
     * @return The maximum directory name length.
     */
    public int getMaxDirectoryLength() {
        return maxDirectoryLength;
    }

    /**
     * Returns the maximum filename length supported.
     *
     * @return The maximum filename length.
     */
    public int getMaxFilenameLength() {
        return maxFilenameLength;
    }

    /**
     * Indicates whether Windows long path prefix is required to exceed standard limits.
     *
     * @return True if Windows long path prefix is required, false otherwise.
     */
    public boolean requiresWindowsPrefix() {
        return requiresPrefix;
    }

    /**
     * Main method for testing the FileSystemLimits class.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) throws Exception {
        // Uses test_dir under the working directory and deletes it before and after the run.
        File testDir = new File("test_dir").getAbsoluteFile();
        FileUtils.deleteDirectory(testDir);

        EventTimer evt = new EventTimer();
        testDir.mkdirs();
        System.out.println("Testing: " + testDir.getAbsolutePath());

        try {
            FileSystemLimits limits = new FileSystemLimits(testDir);
            System.out.println(evt.report("Tested filesystem limits"));

            System.out.println("Max path length: " + limits.getMaxPathLength());
            System.out.println("Max filename length: " + limits.getMaxFilenameLength());
            System.out.println("Max directory name length: " + limits.getMaxDirectoryLength());
            System.out.println("Requires Windows prefix: " + limits.requiresWindowsPrefix());

            if (limits.requiresWindowsPrefix()) {
                String longPath = testDir.getAbsolutePath() + "\\very_long_filename.txt";
                File longFile = new File(WINDOWS_PREFIX + longPath);
            }

        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // Clean up the test directory
            FileUtils.deleteDirectory(testDir);
        }
    }
}
