package org.jallavex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides functionality to delete empty directories in a given directory recursively.
 */
public class DeleteEmptyDirectories {
    /**
     * The logger instance used for logging.
     */
    private static final Log log = LogFactory.getLog(DeleteEmptyDirectories.class);
    /**
     * An ArrayList to store files that were deleted during the process.
     */
    ArrayList<File> deletedFiles = new ArrayList<>();

    /**
     * Private constructor to prevent direct instantiation of the class.
     */
    private DeleteEmptyDirectories() {
    }

    /**
     * Recursively deletes empty directories in the given directory and its subdirectories.
     *
     * @param dir The directory to scan for empty directories.
     */
    public void _deleteEmptyDirectories(File dir) {
        // Assertions flag a bad argument during development; in normal runs it simply returns.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            assert false : "Invalid directory: " + dir;
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) return;

        for (File child : children) {
            if (child.isDirectory()) {
                // Children are processed first, so a parent whose subdirectories were all removed
                // is found empty and removed too. The dir passed in is never deleted itself.
                _deleteEmptyDirectories(child);

                if (isDirectoryEmpty(child)) {
                    log.info("deleting empty directory " + child.getAbsolutePath());
                    // Empty directory, delete it
                    if (child.delete()) {
                        deletedFiles.add(child);
                    }
                }
            }
        }
    }

    /**
     * Deletes empty directories in the given directory and its subdirectories, and returns a list of deleted directories.
     *
     * @param dir The directory to scan for empty directories.
     * @return A list of File objects representing the deleted empty directories.
     */
    public static List<File> deleteEmptyDirectories(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            assert false : "Invalid directory: " + dir;
            return new ArrayList<>();
        }

        DeleteEmptyDirectories d = new DeleteEmptyDirectories();
        d._deleteEmptyDirectories(dir);
        return d.deletedFiles;
    }

    /**
     * Checks if a directory is empty.
     *
     * @param dir The directory to check.
     * @return true if the directory is empty, false otherwise (including null or not a directory).
     */
    public static boolean isDirectoryEmpty(File dir) {
        if (dir == null || !dir.isDirectory()) return false;

        File[] files = dir.listFiles();
        return (files != null && files.length == 0);
    }
}
