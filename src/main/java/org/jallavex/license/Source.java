package org.jallavex.license;

/**
 * How a licence was obtained, as stored in the licence's "source" field.
 */
public enum Source {
    unknown, purchase, donation, upgrade, gift;

    /**
     * An empty or unknown name gives {@link #unknown}.
     */
    public static Source fromString(String s) {
        if (s != null) {
            for (Source v : values()) {
                if (v.name().equalsIgnoreCase(s.trim())) return v;
            }
        }
        return unknown;
    }
}
