/*
 * Holds one library's settings as plain fields, with getters and setters over them. The settings
 * cover storage, web page, download and split directories, naming paths, the account filter and
 * feature flags. The split settings are kept as separate booleans plus split_ms, and getMode and
 * setMode translate between them and a single SplitMode value. Identity rests on library_path
 * alone: equals, hashCode and the secondary sort key all use it. compareTo first puts records
 * marked current ahead of the rest.
 */
package org.jallavex.library;

import java.io.File;
import java.time.Duration;

import org.jallavex.convert.SplitMode;

// The library record is the representation stored in settings.
public final class LibraryRecord implements Comparable<LibraryRecord> {
    /**
     * getWebPrefix reads this field and turns a null into an empty string, so callers never see
     * null even if setWebPrefix stored one.
     */
    String web_page_prefix = "";
    String web_page_name = ""; // Used to overwrite the default web page file name.


    public LibraryRecord() {
        System.currentTimeMillis();
    }

    private String naming_format = "";
    String library_path = ""; // name of the library (where the books are stored, one directory per book)
    String web_path = ""; // directory where the web page is created

    String aax_path = ""; // aax_path name (where downloaded books are placed before conversion to m4b).

    boolean web_enabled = false; // enable if there is a web page which can be created in the library dir
    boolean one_book_per_directory = true; // store a single file or multiple media with meta data in a directory.
    boolean similar_unicode_names = false; // False default
    String strategy = ""; // controls how books are updated.

    String split_cover = "cover.jpg"; // set to nothing or "cover.jpg" to save to split dir
    public boolean split_automatically = false;
    public boolean split_by_chapter = true;
    public boolean split_by_time = false;
    public boolean split_yoto = false;
    public boolean split_delete_source = false;
    public String split_nfo = "";
    public String split_json = "";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms; setMode changes it only when it is given a non-null duration.
     */
    public long split_ms = 60 * 60 * 1000L; // default to 1 hour.

    /**
     * Marker values that callers can store in accounts through setAccount.
     */
    public static String NO_ACCOUNTS = "_NONE_";
    public static String ALL_ACCOUNTS = "";

    public String books_path = "";
    public String podcasts_path = "";

    public String split_path = "";

    /**
     * Starts as ALL_ACCOUNTS; setAccount replaces it and getAccounts returns it as stored.
     */
    String accounts = ALL_ACCOUNTS;
    public boolean web_page_copy_media = false;

    public boolean web_page_auto_build = false;

    boolean enable_podcasts = false;
    boolean enable_periodicals = false;
    boolean enable_rescan_meta_updates = true;
    boolean enable_annotations = false;
    /**
     * Changed only through setCurrent; it decides sort position in compareTo but takes no part in
     * equals or hashCode.
     */
    private boolean current = false;

    /**
     * Derives the mode from the flags by priority: YOTO wins over everything, then time plus
     * chapter, then time alone, then chapter alone, else NONE.
     */
    public SplitMode getMode() {
        if (split_yoto)
            return SplitMode.YOTO;
        if (split_by_time && split_by_chapter)
            return SplitMode.TIME_AND_CHAPTER;

        if (split_by_time)
            return SplitMode.TIME;

        if (split_by_chapter)
            return SplitMode.CHAPTER;

        return SplitMode.NONE;
    }

    public void setMode(SplitMode mode, Duration d) {
        // A null duration keeps the current split_ms and only switches the mode.
        if (d != null) {
            // toMinutes truncates, so 9 min 59 s gives 9 and is rejected while exactly 10 min is
            // accepted; the throw happens before any flag changes.
            if (d.toMinutes() < 10)
                throw new IllegalArgumentException("Split duration must be at least 10 minutes");
            split_ms = d.toMillis();
        }
        // Cleared first so every branch except YOTO leaves it false.
        split_yoto = false;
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
            case YOTO -> {
                // Chapter splitting is also set for YOTO, but getMode still reports YOTO because
                // it tests split_yoto first, so setMode(YOTO) round-trips.
                split_yoto = true;
                split_by_time = false;
                split_by_chapter = true;
            }
            default -> {
                assert (false);
            }
        }
    }

    public void setAccount(String account) {
        // Checked only when JVM assertions are enabled; otherwise a null is stored as is.
        assert (account != null);
        accounts = account;
    }

    /**
     * books.json sits directly inside the library directory.
     */
    public File getBooksJson() {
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

    public void setWebPath(String library_path) {
        this.web_path = library_path;
    }


    public boolean getWebEnabled() {
        return web_enabled;
    }


    public void setWebEnabled(boolean library_enabled) {
        this.web_enabled = library_enabled;
    }


    /**
     * Maps null to an empty string and passes any other string through.
     */
    static String _valid(String s) {
        return s != null ? s : "";
    }

    public int compareTo(LibraryRecord o) {
        // Arguments are reversed so that a current record sorts first: a current record compared
        // with a non-current one gives Boolean.compare(false, true) = -1.
        int i = Boolean.compare(o.current, current);
        if (i != 0)
            return i;

        // Records with the same current flag are ordered by library path text.
        i = key().compareTo(o.key());
        return i;
    }

    String key() {
        String k = getLibrary_path();
        // An empty library path fails here only when assertions are enabled.
        assert (!k.isEmpty());
        return k;
    }


    /**
     * Two records with the same library path are equal whatever their other settings.
     */
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null)
            return false;

        if (o instanceof LibraryRecord) {
            LibraryRecord r = (LibraryRecord) o;
            return key().equals(r.key());
        }

        return false;
    }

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
        return this.enable_rescan_meta_updates;
    }

    public void setEnableMetaUpdates(boolean selection) {
        enable_rescan_meta_updates = selection;
    }

    public void setEnableAnnotations(boolean selection) {
        enable_annotations = selection;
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
        podcasts_path = text;
    }

    /**
     * True only when both paths are non-null and non-empty; a record with just books_path set
     * still counts as default naming.
     */
    public boolean isCustomNaming() {
        if (books_path == null || books_path.isEmpty())
            return false;

        if (podcasts_path == null || podcasts_path.isEmpty())
            return false;

        return true;
    }

    /**
     * Clearing both paths makes isCustomNaming return false.
     */
    public void setDefaultNaming() {
        books_path = "";
        podcasts_path = "";
    }

    /**
     * Sets both paths in one call; nulls are accepted and isCustomNaming treats them as unset.
     */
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

    public boolean isSimilarUnicodeNames() {
        return similar_unicode_names;
    }

    public void setSimilarUnicodeNames(boolean b) {
        this.similar_unicode_names = b;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public long getSplit_ms() {
        return this.split_ms;
    }

    public void setSplit_ms(long split_ms) {
        this.split_ms = split_ms;
    }

    public String getWebPrefix() {
        // Null is reported as an empty string.
        return web_page_prefix != null ? web_page_prefix : "";
    }

    public String getWebName() {
        return web_page_name != null ? web_page_name : "";
    }

    // don't capitalize
    public void setWebPrefix(String text) {
        this.web_page_prefix = text;
    }

    public void setWebName(String text) {
        this.web_page_name = text;
    }


}
