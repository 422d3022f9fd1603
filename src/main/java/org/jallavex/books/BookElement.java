/*
 * Names every book field the program stores and ties each to a Java value type, a translated label
 * and, through findByName, the many alternate key names found in imported data. getTypeClass picks
 * String, Boolean, Long, Float, Integer, Date, JSONArray or DirectoryType per element, and
 * isBoolean and main build on it. findByName tries the exact constant name first and falls back to
 * a switch of alternate names, returning null for names tied to no element. displayName, i18 and
 * main all look labels up under "BOOK_ELEM_" plus the upper-cased constant name.
 */
package org.jallavex.books;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Version;

public enum BookElement {

    product_id, // Number used to identify product in Audible system
    asin, // Unique identifier for audiobook
    info_link, // Full URL for information page about the audiobook
    title, // Title of the audiobook. Ready for display.
    author, // Main author of the book
    narrated_by, // Narrator of the audiobook
    summary, // Summary/Blurb of the audiobook
    description,
    duration, // Duration of the audiobook
    rating_average, // Rating (float), where 0.0 means no rating, between 0 and 5 otherwise
    rating_count, // Rating count (int) Number of ratings by users

    release_date, // Release date (Date)
    purchase_date, // Purchase date (Date)

    publisher,
    genre,

    sub_genre,
    title_short, // Title (maybe shortened?)
    copyright,
    author_link, // Profile for author
    download_link,

    filename,
    key,
    series_link, // URL/link to series where audiobook belongs to
    series_name, // Name of the series to which the audiobook belongs
    series_sequence, // Position of the audiobook within the series
    info_link_error, // Error message if not able to load info about a book.
    abridged,

    language,

    ignored, // Not shown in normal view
    pdf_url, // pdf document, aka manual
    image_url, // primary image
    region, // Regional origin
    chapters, // reported chapters
    files,
    locked,
    finished,
    ayce,
    notes,
    podcast,
    periodical,
    read_status, // unread, started, read
    user_id,

    /**
     * The only element typed as DirectoryType by getTypeClass.
     */
    directory_type,

    // Position in audio
    position_ms,
    podcast_parent,
    parent_asin;

    private static final Log log = LogFactory.getLog(BookElement.class);

    /**
     * A fixed-size view over values() in declaration order; set works, but add and remove throw
     * UnsupportedOperationException.
     */
    static public final List<BookElement> keyList = Arrays.asList(values());

    /**
     * Each case group ends in break, so every element gets exactly one class. podcast_parent and
     * parent_asin have no case and reach the default String branch.
     */
    public Class getTypeClass() {
        Class c = null;


        switch (this) {
            case download_link:
            case asin:
            case title:
            case author:
            case narrated_by:
            case summary:
            case description:

            case publisher:
            case genre:
            case sub_genre:
            case title_short:
            case copyright:
            case author_link:

            case series_name:
            case series_link:
            case series_sequence:
            case filename:
            case key:
            case info_link:
            case info_link_error:
            case pdf_url:
            case image_url:
            case region:
            case language:
            case notes:
            case product_id:
            case read_status:
            case user_id:
                c = String.class;
                break;

            case directory_type:
                c = DirectoryType.class;
                break;

            case position_ms:
                c = Long.class;
                break;


            case rating_average:
                c = Float.class;
                break;
            case rating_count:
                c = Integer.class;
                break;

            case release_date:
            case purchase_date:
                c = Date.class;
                break;

            case files:
            case chapters:
                c = JSONArray.class;
                break;

            case abridged:
            case ignored:
            case locked:
            case finished:
            case ayce:
            case podcast:
            case periodical:
                c = Boolean.class;
                break;


            // duration falls through into the default, so it is typed as String rather than a
            // number.
            case duration:

            default:
                c = String.class;
                break;

        }

        return c;

    }

    /**
     * True for exactly seven elements: abridged, ignored, locked, finished, ayce, podcast and
     * periodical.
     */
    public boolean isBoolean() {
        return Boolean.class == getTypeClass();
    }

    /**
     * Matching is case-sensitive: "asin" hits the constant directly, while "ASIN" misses valueOf
     * and is caught by the switch. For example, "productID" fails valueOf and the switch returns
     * product_id, and "seconds" gives duration. A null name gets past the first attempt but then
     * throws NullPointerException at the switch.
     */
    public static BookElement findByName(String name) {

        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; catching Throwable turns either into a fall-through to the alias switch.
            return BookElement.valueOf(name);
        } catch (Throwable t) {

        }
        // Map alternate and legacy key names to elements
        switch (name) {
            case "title_id":
            case "productID":
            case "prID":
                return product_id;
            case "short_title":
            case "shortTitle":
            case "album":
                return title_short;

            case "full_title":
            case "title":
            case "fullTitle":
            case "@sti":
                return title;

            case "cust_id":
            case "codec":
            case "format":
                // Names listed here carry no book field and return null at once, so they never
                // reach the warning in the default branch.
                return null;

            case "CDEK":
                return BookElement.asin;

            case "seconds":
                return duration;

            case "creation_time":
                return null;

            case "©pub":
            case "[169]pub":
                return publisher;

            case "infoLink":
            case "info_url":
                return BookElement.info_link;

            case "download_url":
                return download_link;

            case "book_id":
            case "JSON":
            case "json64":
            case "region":
                // break leaves the switch for the final return null, giving the same result as
                // return null and likewise without logging.
                break;

            case "year":
            case "rldt":
            case "date":
                return BookElement.release_date;

            case "book_genre":
            case "©gen":
                return BookElement.genre;

            case "©des":
            case "[169]des":
            case "©cmt":
            case "comment":
                return description;

            case "©nrt":
            case "©wrt":
            case "narrated_by":
            case "TCOM":
            case "composer":
                return BookElement.narrated_by;

            case "[169]nrt":
                return BookElement.narrated_by;

            case "domain":
            case "source":
            case "DownloadType":
                break;

            case "narratedBy":
                return narrated_by;

            case "ASIN":
                return asin;

            case "copyright":
            case "cprt":
                return copyright;

            case "©nam":
                return title;

            case "SRNM":
                return BookElement.series_name;
            case "SRLK":
                return BookElement.series_link;
            case "©WWW":
                return info_link;
            case "SRSQ":
                return series_sequence;
            case "track":
                return null;

            case "major_brand":
            case "minor_version":
            case "compilation":
            case "compatible_brands":

            case "encoding_tool":
            case "encoder":
            case "id":
                return null;

            case "©alb":
                return null;

            case "LANG":
                return language;

            case "album_artist":
                return BookElement.author;

            case "artist":
            case "aART":
                return BookElement.author;


            case "show":
            case "episode_id":
            case "episode_sort":
            case "season_number":
            case "tven":
            case "tvsh":
            case "tvsn":
            case "tvnn":
                return null;

            case "©day":
                return BookElement.release_date;

            case "TLEN":
            case "ausr":
            case "atnu":
                return null;

            case "pgap":
                return null;

            case "CDET":
            case "desc":
            case "grouping":
            case "GUID":
            case "user_id":
            case "order_number":
            case "VERS":
                return null;

            case "AACR":
                return null;

            case "type":
                break;
            case "@PST":
                return title_short;
            case "transfer_player":
                return null;

            case "@pti":
            case "@ppi":
            case "cpil":
                return null;

            case "awtype":
                break;

            case "tves":
            case "hd_video":
            case "hdvd":
            case "gapless_playback":
            case "stik":
                break;

            case "keyw":
            case "keywords":
                return null;

            case "synopsis":
            case "ldes":
                return null;

            case "lyrics":
            case "\u00A9lyr":
                return null;

            case "©too":
                return null;

            case "media_type":
                return null;

            case "network":
                return null;

            case "©ART":
            case "©grp":
                return null;

            default:
                // Only names matched by no case get here; the warning is logged only in
                // development builds, and the result is still null.
                if (Version.isDev)
                log.warn("No BookElement:" + name);
                break;
        }


        return null;
    }

    public static BookElement privateElems[] = new BookElement[]{ // Fields we shouldn't show to the user.
            BookElement.download_link,
            BookElement.key,
            BookElement.user_id,
            BookElement.info_link_error
    };


    /**
     * Emits one properties-style line per element in declaration order, such as "BOOK_ELEM_ASIN="
     * followed by its display name. Elements without a translation print their constant name, and
     * displayName also reports them on standard error.
     */
    public static String i18() {
        String x = "";
        for (BookElement be : BookElement.values()) {
            x += "BOOK_ELEM_" + be.name().toUpperCase() + "=" + be.displayName() + "\n";
        }
        return x;
    }

    /**
     * For example, series_name is looked up as "BOOK_ELEM_SERIES_NAME" with no default. A missing
     * translation is reported on standard error and the constant name is returned instead, so the
     * result is never null.
     */
    public String displayName() {
        String key = "BOOK_ELEM_" + name().toUpperCase();
        String out = Translate.getInstance().getTranslation(key, null);
        if (out == null) {
            System.err.println("No translation for " + key + " BookElement " + name() + " in " + Translate.getInstance().getLanguage() + " language.");
            out = Translate.getInstance().getTranslation(key, null);
            return name();
        }

        return out;
    }

    /**
     * Logs at info level the Java source of a class with one public field per element, typed by
     * getTypeClass's simple name and commented with the display name, such as "public String
     * asin;".
     */
    public static void main(String[] args) {
        String clz = "public class Audiobook { \n";

        for (BookElement be : BookElement.values()) {
            clz += "    public " + be.getTypeClass().getSimpleName() + " " + be.name() + ";  /* " + be.displayName() + " */ \n";
        }

        clz += "}\n";

        log.info(clz);

    }

}
