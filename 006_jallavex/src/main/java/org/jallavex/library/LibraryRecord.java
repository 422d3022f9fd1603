/*
 * Holds the settings of one library: its root path, web page options, split options, naming paths,
 * account filter and feature switches. Gson reads and writes the fields directly, so field names
 * are the JSON keys, and field initializers act as defaults for keys that a stored entry lacks.
 * Identity is keyed on library_path. equals and hashCode use only that path, while compareTo puts
 * current records before the rest and then sorts by path.
 */
package org.jallavex.library;

import java.io.File;
import java.time.Duration;

import org.jallavex.convert.SplitMode;

public final class LibraryRecord implements Comparable<LibraryRecord> {

    // Minimal constructor is used by gson.
    String web_page_prefix = "";
    String web_page_name = "";
    public LibraryRecord() {
        long tm = System.currentTimeMillis();
    }
    private String naming_format = "";
    String library_path = "";
    String web_path = "";

    String aax_path = "";

    boolean web_enabled = false;

    boolean one_book_per_directory = true;

    String strategy = "";
    String split_cover = "cover.jpg";
    public boolean split_automatically = false;
    public boolean split_by_chapter = true;
    public boolean split_by_time = false;
    public boolean split_delete_source = false;
    public String split_nfo = "";
    public String split_json = "";
    /**
     * Split length in milliseconds for time-based splitting; 3600000 is 60 × 60 × 1000.
     */
    public long split_ms = 3600000; // 1 hour
    /**
     * Being static, these two values are not written to JSON by Gson.
     */
    public static String NO_ACCOUNTS = "_NONE_";
    public static String ALL_ACCOUNTS = "";

    public String books_path = "";
    public String podcasts_path = "";
    public String split_path = "";

    // Filter by account. Default is none which means all accounts.
    // Can set to NO_ACCOUNTS to prevent showing any accounts.
    String accounts = ALL_ACCOUNTS;

    public boolean web_page_copy_media = false;
    public boolean web_page_auto_build = false;

    boolean enable_podcasts = false;
    boolean enable_periodicals = false;
    boolean enable_rescan_meta_updates = true;
    boolean enable_annotations = false;

    // Set true if this library is "current".

    private boolean current;

    /**
     * Maps the two flags to a mode. Both set gives TIME_AND_CHAPTER and neither gives NONE. The
     * defaults, chapter true and time false, give CHAPTER.
     */
    public SplitMode getMode() {

        if (split_by_time && split_by_chapter)
            return SplitMode.TIME_AND_CHAPTER;

        if (split_by_time)
            return SplitMode.TIME;

        if (split_by_chapter)
            return SplitMode.CHAPTER;

        return SplitMode.NONE;
    }

    /**
     * Sets the split mode for the library.
     *
     * @param mode The split mode to set.
     * @param d    Split duration, or null to keep the current one.
     */
    public void setMode(SplitMode mode, Duration d) {
        // The duration is checked and stored before the mode is applied, so a rejected duration
        // leaves both split_ms and the flags unchanged.
        if (d != null) {
            // toMinutes truncates, so 9 minutes 59 seconds counts as 9 and is rejected. Exactly 10
            // minutes passes and is stored as 600000 ms.
            if (d.toMinutes() < 10) {
                throw new IllegalArgumentException("Split duration must be at least 10 minutes");
            }
            split_ms = d.toMillis();
        }
        // Each case sets both flags, so getMode afterwards returns the same mode that was passed
        // in.
        switch (mode) {
            case NONE -> {
                split_by_time = false;
                split_by_chapter = false;
            }
            case CHAPTER -> {
                split_by_time = false;
                split_by_chapter = true;
            }
            case TIME -> {
                split_by_time = true;
                split_by_chapter = false;
            }
            case TIME_AND_CHAPTER -> {
                split_by_time = true;
                split_by_chapter = true;
            }
            default -> {
                assert (false);
            }
        }
    }

    public void setAccount(String account) {
        assert (account != null);
        this.accounts = account;
    }


    public File getBooksJson() {
        // Resolves books.json directly inside library_path, so "/media/lib" gives
        // "/media/lib/books.json".
        return new File(library_path, "books.json");
    }

    public boolean enablePodcasts() {
        return enable_podcasts;
    }


    public boolean enableAnnotations() {
        return enable_annotations;
    }

    public boolean enablePeriodicals() {
        return enable_periodicals;
    }


    @Override
    public String toString() {
        return library_path;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getLibrary_path() {
        return library_path;
    }

    public void setLibrary_path(String library_path) {
        this.library_path = library_path;
    }

    public String getWebPath() {
        return web_path;
    }

    public void setWebPath(String web_path) {
        this.web_path = web_path;
    }

    public boolean getWebEnabled() {
        return web_enabled;
    }

    public void setWebEnabled(boolean v) {
        web_enabled = v;
    }

    /**
     * Turns null into the empty string and returns any other value unchanged.
     */
    static String _valid(String s) {
        return s != null ? s : "";
    }

    @Override
    public int compareTo(LibraryRecord o) {
        // Example: a current record compared with a non-current one gives Boolean.compare(false,
        // true) = -1, so the current record sorts first. Two records with the same flag fall back
        // to comparing their path strings.
        int i;
        i = Boolean.compare(o.current, current); // reverse order
        if (i == 0) {
        i = key().compareTo(o.key());
        }
        return i;
    }

    /**
     * The assert only runs when assertions are enabled; otherwise an empty path is compared,
     * hashed and matched like any other string.
     */
    String key() {
        String k = getLibrary_path();
        assert (!k.isEmpty());
        return k;
    }

    /**
     * Only the path counts here, so two records with different settings or current flags are
     * equal, while compareTo also separates them by the current flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null)
            return false;

        if (o instanceof LibraryRecord r) {
            return (key().equals(r.key()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    public void setEnablePodcasts(boolean enablePodcasts) {
        enable_podcasts = enablePodcasts;
    }

    public void setEnablePeriodicals(boolean e) {
        enable_periodicals = e;
    }

    public boolean enableRescanUpdates() {
        return enable_rescan_meta_updates;
    }

    public void setEnableMetaUpdates(boolean selection) {
        this.enable_rescan_meta_updates = selection;
    }

    public void setEnableAnnotations(boolean selection) {
        this.enable_annotations = selection;
    }

    public String getAccounts() {
        return accounts;
    }

    public String getBooksPath() {
        return books_path;
    }

    public void setBooksPath(String text) {
        books_path = text;
    }

    public void setPodcastsPath(String text) {
        this.podcasts_path = text;
    }

    /**
     * True when either naming path is non-empty. Null and empty both count as unset, so after
     * setDefaultNaming this returns false.
     */
    public boolean isCustomNaming() {
        if ((books_path != null && !books_path.isEmpty()) || (podcasts_path != null && !podcasts_path.isEmpty()))
            return true;
        return false;
    }

    public void setDefaultNaming() {
        books_path = "";
        podcasts_path = "";
    }

    public void setNamingFormat(String books_path, String podcasts_path) {
        this.books_path = books_path;
        this.podcasts_path = podcasts_path;
    }

    public boolean isOneBookPerDirectory() {
        return one_book_per_directory;
    }

    public void setOne_book_per_directory(boolean b) {
        this.one_book_per_directory = b;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public long getSplit_ms() {
        return split_ms;
    }

    public void setSplit_ms(long split_ms) {
        this.split_ms = split_ms;
    }

    public String getWebPrefix() {
        // Both web getters return an empty string in place of a null field, which a JSON null or a
        // setter call with null can produce.
        return web_page_prefix != null ? web_page_prefix : "";
    }

    public String getWebName() {
        return web_page_name != null ? web_page_name : "";
    }

    public void setWebPrefix(String text) {
        this.web_page_prefix = text;
    }

    public void setWebName(String text) {
        this.web_page_name = text;
    }
}
