/*
 * Looks up a setting by key, preferring an environment variable over a Java system property,
 * treating empty values as unset and returning "" when neither has one. Every key asked for is
 * recorded, and keys() returns that live set.
 */
package org.jallavex.util;

import java.util.Collection;
import java.util.HashSet;

public class EnvProps {

    private static final HashSet<String> keys = new HashSet<String>();

    public static String get(String key) {
        keys.add(key);
        String v2 = System.getProperty(key);
        String v1 = System.getenv(key);

        if (v1 != null && !v1.isEmpty()) return v1;
        if (v2 != null && !v2.isEmpty()) return v2;
        return "";
    }

    public static Collection<String> keys() {
        return keys;
    }
}
