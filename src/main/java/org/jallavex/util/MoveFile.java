/*
 * Moves a file into place after creating its parent directories, using either Files.move with a
 * copy-and-delete fallback or copy-and-delete alone. The choice is made once per JVM by
 * shouldUseCopyStrategy and cached in shouldUseCopy. An environment switch forces copying;
 * otherwise copying is used only when SELinux is enforcing and the process appears to run in a
 * container. replaceFile clears the destination first so that move's no-overwrite rule is met.
 */
package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveFile {
    private static final Log log = LogFactory.getLog(MoveFile.class);
    /**
     * Stays null until the first move decides the strategy; after that the cached answer is
     * reused, and later changes to the environment are not seen.
     */
    private static Boolean shouldUseCopy = null;

    /**
     * Always throws. The message includes the source length, which File.length reports as 0 for a
     * missing file.
     */
    static void error(String what, File src, File dst) throws IOException {
        throw new IOException("moveFile error:" + what + " src=" + src.getAbsolutePath() + " (length:" + src.length() + "), dst=" + dst.getAbsolutePath());
    }

    /**
     * An existing dst is deleted before the move, so if the move then fails the old dst is already
     * gone.
     */
    public static File replaceFile(File src, File dst) throws IOException {
        if (dst.exists()) {
            boolean ok = dst.delete();
            if (!ok) {
                throw new IOException("Unable to delete file: " + dst.getAbsolutePath());
            }
        }
        return move(src, dst);
    }

    /**
     * Refuses to overwrite: src must exist and dst must not. The parent comes from the canonical
     * path, so relative and .. segments are resolved before mkdirs runs.
     */
    public static File move(File src, File dst) throws IOException {
        if (src == null) throw new IOException("moveFile src null");
        if (dst == null) throw new IOException("moveFile dst null");

        if (!src.exists()) error("src doesn't exist", src, dst);
        if (dst.exists()) error("dst file already exists", src, dst);
        File parent = dst.getCanonicalFile().getParentFile();
        if (!parent.exists()) {
            boolean ok = parent.mkdirs();
            if (!ok) {
                throw new IOException("Unable to create directories for destination file: " + parent.getAbsolutePath() + " and file " + dst.getName());
            }
        }

        // Check if we should use copy strategy for container/SELinux environments
        if (shouldUseCopyStrategy()) {
            log.info("Using copy strategy for SELinux/container compatibility");
            manualMove(src, dst);
            return dst;
        }

        // Try system native move first
        try {
            // Any Throwable from the native move, not only IOException, falls back to
            // copy-and-delete instead of propagating.
            Files.move(src.toPath(), dst.toPath());
        } catch (Throwable ioe) {
            // Fallback to manual move (copy + delete)
            log.warn("Error using system Files.move(\n" + src.getAbsolutePath() + "\n" + dst.getAbsolutePath(), ioe);
            manualMove(src, dst);
        }
        return dst;
    }

    /**
     * A source that cannot be deleted after copying only logs a warning, so both files may remain
     * while the caller still sees success. The unchecked InvalidPathException is rewrapped as an
     * IOException.
     */
    private static void manualMove(File src, File dst) throws IOException {
        try {
            FileUtils.copyFile(src, dst);
            boolean ok = src.delete();
            if (!ok) {
                log.warn("Unable to delete source file after copy: " + src);
            }
        } catch (InvalidPathException iep) {
            throw new IOException("Invalid path detected. Ensure your locale LANG is set to UTF!", iep);
        }
    }

    /**
     * Determine if we should use manual copy strategy instead of Files.move().
     * Used in containers on SELinux-enforcing hosts.
     */
    private static boolean shouldUseCopyStrategy() {
        if (shouldUseCopy != null) {
            return shouldUseCopy;
        }

        // Check environment variable first (allows manual override)
        String envVar = System.getenv("JALLAVEX_COPY_FILES");
        // Only "true" in any letter case or "1" forces copying; any other value, or none, falls
        // through to detection.
        if ("true".equalsIgnoreCase(envVar) || "1".equals(envVar)) {
            log.info("Copy strategy enabled via JALLAVEX_COPY_FILES environment variable");
            shouldUseCopy = true;
            return true;
        }

        // Auto-detect SELinux-enforcing container environment
        boolean selinuxEnforcing = isSELinuxEnforcing();
        boolean inContainer = isRunningInContainer();

        shouldUseCopy = selinuxEnforcing && inContainer;
        if (shouldUseCopy) {
            log.info("Detected SELinux-enforcing container environment, using copy strategy for file operations");
        }

        return shouldUseCopy;
    }

    /**
     * Reads the kernel's enforce flag, where "1" means enforcing; a missing file or any read error
     * counts as not enforcing.
     */
    private static boolean isSELinuxEnforcing() {
        try {
            File selinuxEnforce = new File("/sys/fs/selinux/enforce");
            if (!selinuxEnforce.exists()) {
                return false;
            }

            String content = FileUtils.readFileToString(selinuxEnforce, "UTF-8").trim();
            return "1".equals(content);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * /.dockerenv is checked on every platform. The cgroup scan runs only on Linux and matches any
     * of four runtime names anywhere in the file, and any exception counts as not being in a
     * container.
     */
    private static boolean isRunningInContainer() {
        // Check for Docker
        if (new File("/.dockerenv").exists()) {
            return true;
        }

        // Check /proc/self/cgroup for container indicators
        try {
            if (!Platform.isLinux()) {
                return false;
            }

            File cgroupFile = new File("/proc/self/cgroup");
            if (!cgroupFile.exists()) {
                return false;
            }

            String cgroup = FileUtils.readFileToString(cgroupFile, "UTF-8");
            return cgroup.contains("docker") || cgroup.contains("podman") ||
                   cgroup.contains("containerd") || cgroup.contains("lxc");
        } catch (Exception e) {
            return false;
        }
    }
}
