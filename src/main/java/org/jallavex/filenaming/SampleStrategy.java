package org.jallavex.filenaming;

/**
 * File naming presets offered in the library settings; SampleStrategies gives each one its
 * display name and books path template. The settings combo lists them in this order.
 */
public enum SampleStrategy {
    title,
    asin,
    genre_author_series_title,
    author_series_title,
    author_title,
    /**
     * The layout Libation uses, so a library imported from Libation keeps its folders.
     */
    libation,
    custom
}
