package org.jallavex.desktop.swt.manager;

import org.jallavex.Directories;

/**
 * Asked when a saved directory (the library base) is no longer valid, e.g. after a drive letter
 * changed.
 */
public interface IMissingDirectoryHandler {
    /**
     * @param d           the directory whose saved path is bad
     * @param badPath     the saved path
     * @param defaultPath the path the directory has by default
     * @return the path to use instead, or null to quit.
     */
    String fixDirectoryPath(Directories d, String badPath, String defaultPath);
}
