/*
 * Looks up settings from environment variables or Java system properties, recording every key
 * asked for so that keys() can list them.
 */
package org.jallavex.util;

import java.util.Collection;
import java.util.HashSet;

public class EnvProps {
    private static final HashSet<String> keys = new HashSet<>();

    public static String get(String key) {
        keys.add(key); // Keep track of used keys to help debugging.

        // check environment first.
        String pr = System.getProperty(key);
        String en = System.getenv(key);
        // A non-empty environment value wins over a system property; if neither is set, or both
        // are empty, the result is "".
        if (en != null && !en.isEmpty()) return en;
        if (pr != null && !pr.isEmpty()) return pr;
        return "";
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String s = get(key).toLowerCase();
        if (s == null || s.isEmpty()) return defaultValue;
        // Only "1", "true", "0" and "false" are recognised, in any case; anything else gives the
        // default.
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) return true;
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) return false;
        return defaultValue;
    }

    public static Collection<String> keys() {
        return keys;
    }
}
