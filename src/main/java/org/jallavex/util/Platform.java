package org.jallavex.util;

import java.util.Locale;

/**
 * The operating system and CPU family the program runs on, detected once from the os.name and
 * os.arch system properties. The constant names are also the keys the version server and the bin
 * directory layout use.
 */
public enum Platform {
    win, mac, mac_aarch64, linux, win_aarch64, linux_aarch64;

    private static final Platform current = detect(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));

    /**
     * Windows and Linux fall back to their x86-64 constant for any non-ARM architecture; an
     * unknown OS is treated as Linux, the closest Unix-like choice.
     */
    static Platform detect(String osName, String osArch) {
        String os = osName.toLowerCase(Locale.ROOT);
        String arch = osArch.toLowerCase(Locale.ROOT);
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");

        if (os.startsWith("windows")) return arm ? win_aarch64 : win;
        if (os.startsWith("mac") || os.startsWith("darwin")) return arm ? mac_aarch64 : mac;
        return arm ? linux_aarch64 : linux;
    }

    public static Platform getPlatform() {
        return current;
    }

    public static boolean isWindows() {
        return current == win || current == win_aarch64;
    }

    public static boolean isMac() {
        return current == mac || current == mac_aarch64;
    }

    public static boolean isLinux() {
        return current == linux || current == linux_aarch64;
    }

    /**
     * Major number of the OS version, e.g. 14 for macOS "14.2.1", 10 for Windows "10.0" or 6 for a
     * Linux kernel "6.5.0-14-generic". Returns 0 when os.version does not start with a number.
     */
    public static int majorVersion() {
        return majorVersion(System.getProperty("os.version", ""));
    }

    static int majorVersion(String version) {
        int i = 0;
        while (i < version.length() && Character.isDigit(version.charAt(i))) i++;
        if (i == 0) return 0;
        try {
            return Integer.parseInt(version.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
