package org.jallavex.books;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.util.AudibleDateUtil;
import org.jallavex.util.EnvProps;

/**
 * One book of the library: a set of values keyed by BookElement. Values are kept as text, except
 * the chapter and file lists, which are JSON arrays. A missing value reads as "". Two books are
 * equal when their keys are equal; see getKey().
 */
public class Book implements Comparable<Book> {
    private static final Log LOG = LogFactory.getLog(Book.class);

    /** JSON names of the annotation data, which is not a BookElement. */
    static final String ANNOTATIONS = "annotations";
    static final String ANNOTATIONS_TIME = "annotations_time";

    /** Setting naming one book (by ASIN, product id or key) whose processing is traced. */
    private static final String DEBUG_BOOK = EnvProps.get("oa_debug_book");

    /** The text Date.toString() produces, e.g. "Wed Jan 01 00:00:00 UTC 2020". */
    private static final Pattern DATE_TO_STRING = Pattern.compile("^[A-Z][a-z]{2} [A-Z][a-z]{2} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}$");
    private static final Pattern HOURS_MINUTES = Pattern.compile("(?:(\\d+)\\s*(?:hrs?|hours?|h))?\\D*?(?:(\\d+)\\s*(?:mins?|minutes?|m))?\\s*$", Pattern.CASE_INSENSITIVE);

    private final EnumMap<BookElement, Object> values = new EnumMap<>(BookElement.class);
    private JSONObject annotations = null;
    private long annotationsTime = 0L;
    private boolean changed = false;

    /** Incremented on every change; getJSONFast() rebuilds its cached JSON when it moves. */
    private int modCount = 0;
    private int jsonModCount = -1;
    private JSONObject jsonCache = null;

    public Book() {
    }

    /**
     * Reads a book written by toJSON(). Keys are matched with BookElement.findByName, so older
     * and alternate names are accepted; keys without an element are dropped. JSON nulls are
     * skipped.
     */
    public Book(JSONObject json) {
        for (String k : json.keySet()) {
            Object v = json.get(k);
            if (v == null || JSONObject.NULL.equals(v)) continue;

            if (ANNOTATIONS.equals(k)) {
                if (v instanceof JSONObject) annotations = (JSONObject) v;
                continue;
            }
            if (ANNOTATIONS_TIME.equals(k)) {
                annotationsTime = json.optLong(k, 0L);
                continue;
            }
            BookElement e = BookElement.findByName(k);
            if (e == null) continue;
            set(e, v);
        }
        changed = false;
    }

    /**
     * Copies every value; the chapter and file arrays and the annotations are shared with b.
     */
    public Book(Book b) {
        synchronized (b) {
            values.putAll(b.values);
            annotations = b.annotations;
            annotationsTime = b.annotationsTime;
            changed = b.changed;
        }
    }

    /**
     * A copy that shares nothing with this book, so editing the copy's chapters leaves this book
     * alone.
     */
    public synchronized Book cloneDeep() {
        Book out = new Book(this);
        for (Map.Entry<BookElement, Object> e : out.values.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                e.setValue(new JSONArray(e.getValue().toString()));
            }
        }
        if (annotations != null) out.annotations = new JSONObject(annotations.toString());
        return out;
    }

    // ---------------------------------------------------------------- generic access

    public synchronized boolean has(BookElement e) {
        return values.containsKey(e);
    }

    /**
     * The value as text; "" when missing. Arrays come back as their JSON text.
     */
    public synchronized String get(BookElement e) {
        Object o = values.get(e);
        return o == null ? "" : o.toString();
    }

    /**
     * The value in the Java type BookElement.getTypeClass() names, or null when it is missing or
     * does not parse. Dates are parsed through AudibleDateUtil.
     */
    public Object getObject(BookElement e) {
        Object raw;
        synchronized (this) {
            raw = values.get(e);
        }
        if (raw == null) return null;
        if (raw instanceof JSONArray) return raw;

        String s = raw.toString();
        Class<?> c = e.getTypeClass();
        try {
            if (c == Boolean.class) return Boolean.valueOf(s);
            if (c == Integer.class) return Integer.valueOf(s.trim());
            if (c == Float.class) return Float.valueOf(s.trim());
            if (c == Long.class) return Long.valueOf(s.trim());
            if (c == Date.class) return AudibleDateUtil.toDate(this, e);
            if (c == DirectoryType.class) return DirectoryType.fromString(s);
        } catch (NumberFormatException nfe) {
            return null;
        }
        return s;
    }

    /**
     * Null or "" removes the element. For the array elements (chapters, files) the text must be a
     * JSON array. The Date.toString() form of a date is stored as yyyy-MM-dd.
     */
    public void set(BookElement e, String value) {
        if (value == null || value.isEmpty()) {
            put(e, null);
            return;
        }
        Class<?> c = e.getTypeClass();
        if (c == JSONArray.class) {
            String t = value.trim();
            if (!t.startsWith("[")) {
                LOG.warn("Ignoring non-array value for " + e + " of " + this);
                return;
            }
            put(e, new JSONArray(t));
            return;
        }
        if (c == Date.class && DATE_TO_STRING.matcher(value).matches()) {
            try {
                Date d = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(value);
                value = sortableDate(d);
            } catch (ParseException pe) {
                // keep the text as given
            }
        }
        put(e, value);
    }

    public void set(BookElement e, boolean value) {
        put(e, value ? "true" : "false");
    }

    public void set(BookElement e, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            put(e, null);
        } else if (value instanceof String) {
            set(e, (String) value);
        } else if (value instanceof Boolean) {
            set(e, ((Boolean) value).booleanValue());
        } else if (value instanceof Date) {
            put(e, sortableDate((Date) value));
        } else if (value instanceof JSONArray) {
            put(e, value);
        } else if (value instanceof Chapters) {
            put(e, ((Chapters) value).toJSONArray());
        } else if (value instanceof DirectoryType) {
            put(e, ((DirectoryType) value).name());
        } else {
            set(e, value.toString());
        }
    }

    private synchronized void put(BookElement e, Object value) {
        Object old = value == null ? values.remove(e) : values.put(e, value);
        boolean same = (old == null) ? value == null : value != null && old.toString().equals(value.toString());
        if (!same) {
            modCount++;
            // The file list is derived from the disk, so refreshing it is not a change to the book.
            if (e != BookElement.files) changed = true;
        }
    }

    private static String sortableDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    // ---------------------------------------------------------------- identity

    /**
     * The key element when set, otherwise the product id ("" when neither is set). The library
     * gives books with neither an ASIN key (see getAsinKey) and directory books their path.
     */
    public synchronized String getKey() {
        String k = get(BookElement.key);
        return k.isEmpty() ? get(BookElement.product_id) : k;
    }

    /**
     * Key for a book without product id: its ASIN, or its file name when it has no ASIN.
     */
    public String getAsinKey() {
        String a = getAsin();
        return a.isEmpty() ? getFilename() : a;
    }

    /**
     * "" when the book can be added to a library, otherwise the reason it can't: it needs a key,
     * product id, ASIN or file name, and a directory book needs its path.
     */
    public String checkBook() {
        if (getKey().isEmpty() && !hasAsin() && getFilename().isEmpty()) {
            return "Book has no key, product id, asin or file name: " + inspectKeys();
        }
        if (getDirectoryType() != null && getFilename().isEmpty()) {
            return "Directory book without a path: " + inspectKeys();
        }
        return "";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Book)) return false;
        return getKey().equals(((Book) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Equal keys compare as 0; otherwise by full title ignoring case, then by key.
     */
    @Override
    public int compareTo(Book o) {
        String k1 = getKey();
        String k2 = o.getKey();
        if (k1.equals(k2)) return 0;
        int i = String.CASE_INSENSITIVE_ORDER.compare(getFullTitle(), o.getFullTitle());
        return i != 0 ? i : k1.compareTo(k2);
    }

    /**
     * True for the book the oa_debug_book setting names by ASIN, product id or key.
     */
    public boolean isDebug() {
        if (DEBUG_BOOK.isEmpty()) return false;
        return DEBUG_BOOK.equals(getAsin()) || DEBUG_BOOK.equals(getProductId()) || DEBUG_BOOK.equals(getKey());
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean c) {
        changed = c;
    }

    // ---------------------------------------------------------------- JSON

    /**
     * A new JSON object holding every element (booleans as JSON booleans, the arrays as arrays,
     * everything else as text) plus the annotations.
     */
    public synchronized JSONObject toJSON() {
        JSONObject j = new JSONObject();
        for (Map.Entry<BookElement, Object> e : values.entrySet()) {
            BookElement be = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                j.put(be.name(), v);
            } else if (be.isBoolean()) {
                j.put(be.name(), Boolean.parseBoolean(v.toString()));
            } else {
                j.put(be.name(), v.toString());
            }
        }
        if (annotations != null) j.put(ANNOTATIONS, annotations);
        if (annotationsTime != 0L) j.put(ANNOTATIONS_TIME, annotationsTime);
        return j;
    }

    /**
     * Same content as toJSON(), built again only after the book changed. The result is shared:
     * callers must not modify it.
     */
    public synchronized JSONObject getJSONFast() {
        if (jsonCache == null || jsonModCount != modCount) {
            jsonCache = toJSON();
            jsonModCount = modCount;
        }
        return jsonCache;
    }

    public String inspect(String sep) {
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<BookElement, Object> e : values.entrySet()) {
                if (sb.length() > 0) sb.append(sep);
                sb.append(e.getKey().name()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    public String inspectKeys() {
        return "key=" + getKey() + ", asin=" + getAsin() + ", product_id=" + getProductId() + ", filename=" + getFilename() + ", title=" + getFullTitle();
    }

    @Override
    public String toString() {
        String t = getFullTitle();
        return t.isEmpty() ? getKey() : t;
    }

    // ---------------------------------------------------------------- text elements

    public String getAsin() {
        return get(BookElement.asin);
    }

    public void setAsin(String s) {
        set(BookElement.asin, s);
    }

    public boolean hasAsin() {
        return has(BookElement.asin);
    }

    public String getProductId() {
        return get(BookElement.product_id);
    }

    public void setProductId(String s) {
        set(BookElement.product_id, s);
    }

    public boolean hasProductID() {
        return has(BookElement.product_id);
    }

    public String getParentAsin() {
        return get(BookElement.parent_asin);
    }

    public String getFilename() {
        return get(BookElement.filename);
    }

    public void setFilename(String s) {
        set(BookElement.filename, s);
    }

    /** The title, or the short title when there is no title. */
    public String getFullTitle() {
        String t = get(BookElement.title);
        return t.isEmpty() ? get(BookElement.title_short) : t;
    }

    public void setFullTitle(String s) {
        set(BookElement.title, s);
    }

    public String getShortTitle() {
        return get(BookElement.title_short);
    }

    public void setShortTitle(String s) {
        set(BookElement.title_short, s);
    }

    /**
     * A title for short names: the short title when set, else the full title cut before its
     * subtitle (" - " or ": "). "Dune - Book One" gives "Dune".
     */
    public String shortTitle() {
        String s = getShortTitle();
        if (!s.isEmpty()) return s;
        String t = getFullTitle();
        int cut = t.length();
        for (String sep : new String[]{" - ", ": "}) {
            int i = t.indexOf(sep);
            if (i > 0 && i < cut) cut = i;
        }
        return t.substring(0, cut).trim();
    }

    public String getAuthor() {
        return get(BookElement.author);
    }

    public void setAuthor(String s) {
        set(BookElement.author, s);
    }

    public void setAuthorLink(String s) {
        set(BookElement.author_link, s);
    }

    public String getNarratedBy() {
        return get(BookElement.narrated_by);
    }

    public String getGenre() {
        return get(BookElement.genre);
    }

    public void setGenre(String s) {
        set(BookElement.genre, s);
    }

    /** The publisher's summary, or the shorter description when there is none. */
    public String getSummary() {
        String s = get(BookElement.summary);
        return s.isEmpty() ? get(BookElement.description) : s;
    }

    public String getInfoLink() {
        return get(BookElement.info_link);
    }

    public void setInfoLink(String s) {
        set(BookElement.info_link, s);
    }

    public String getDownloadLink() {
        return get(BookElement.download_link);
    }

    public String getUserId() {
        return get(BookElement.user_id);
    }

    public void setNotes(String s) {
        set(BookElement.notes, s);
    }

    /** Episodes are filed under their podcast's name (series name); a parent under its own title. */
    public String getPodcastName() {
        String s = get(BookElement.series_name);
        return s.isEmpty() ? shortTitle() : s;
    }

    public AudibleRegion getRegion() {
        return AudibleRegion.getRegionFromBook(this);
    }

    // ---------------------------------------------------------------- dates

    public String getPurchaseDate() {
        return get(BookElement.purchase_date);
    }

    public void setPurchaseDate(String s) {
        set(BookElement.purchase_date, s);
    }

    public void setPurchaseDate(Date d) {
        set(BookElement.purchase_date, d);
    }

    /** yyyy-MM-dd when the stored date can be read, else the stored text. */
    public String getPurchaseDateSortable() {
        return AudibleDateUtil.toSortableDate(this, BookElement.purchase_date);
    }

    public String getRelease_date() {
        return get(BookElement.release_date);
    }

    public String getReleaseDateSortable() {
        return AudibleDateUtil.toSortableDate(this, BookElement.release_date);
    }

    // ---------------------------------------------------------------- numbers

    /**
     * The duration element holds seconds ("4500"); "H:MM:SS" and "10 hrs and 5 mins" are read
     * too. 0 when missing or unreadable.
     */
    public long getDurationSeconds() {
        String d = get(BookElement.duration).trim();
        if (d.isEmpty()) return 0L;
        try {
            return (long) Double.parseDouble(d);
        } catch (NumberFormatException nfe) {
            // other forms below
        }
        if (d.contains(":")) {
            long secs = 0;
            for (String part : d.split(":")) {
                try {
                    secs = secs * 60 + (long) Double.parseDouble(part.trim());
                } catch (NumberFormatException nfe) {
                    return 0L;
                }
            }
            return secs;
        }
        Matcher m = HOURS_MINUTES.matcher(d);
        if (m.find() && (m.group(1) != null || m.group(2) != null)) {
            long h = m.group(1) != null ? Long.parseLong(m.group(1)) : 0;
            long min = m.group(2) != null ? Long.parseLong(m.group(2)) : 0;
            return h * 3600 + min * 60;
        }
        return 0L;
    }

    public long getDurationMS() {
        return getDurationSeconds() * 1000L;
    }

    public void setDurationSeconds(long seconds) {
        set(BookElement.duration, Long.toString(seconds));
    }

    /** 0 when there is no rating. */
    public double getRatingAverage() {
        Object o = getObject(BookElement.rating_average);
        return o instanceof Float ? ((Float) o).doubleValue() : 0.0;
    }

    /** NaN (no rating) removes the value. */
    public void setRating_average(double d) {
        set(BookElement.rating_average, Double.isNaN(d) ? null : Float.toString((float) d));
    }

    public void setRating_count(int c) {
        set(BookElement.rating_count, Integer.toString(c));
    }

    /** Last listening position in milliseconds from the start of the book, 0 when unknown. */
    public long getPosition() {
        Object o = getObject(BookElement.position_ms);
        return o instanceof Long ? (Long) o : 0L;
    }

    public void setListenPositionAbsoluteMS(long ms) {
        set(BookElement.position_ms, Long.toString(ms));
    }

    // ---------------------------------------------------------------- flags

    private boolean isTrue(BookElement e) {
        return "true".equalsIgnoreCase(get(e));
    }

    public boolean isIgnored() {
        return isTrue(BookElement.ignored);
    }

    public boolean getLocked() {
        return isTrue(BookElement.locked);
    }

    public void setLocked(boolean b) {
        set(BookElement.locked, b);
    }

    public void setFinished(boolean b) {
        set(BookElement.finished, b);
    }

    public boolean is_ayce() {
        return isTrue(BookElement.ayce);
    }

    public boolean isPodcast() {
        return isTrue(BookElement.podcast);
    }

    public void setPodcast(boolean b) {
        set(BookElement.podcast, b);
    }

    public boolean isPodcastParent() {
        return isTrue(BookElement.podcast_parent);
    }

    public void setPodcastParent(boolean b) {
        set(BookElement.podcast_parent, b);
    }

    public boolean isPeriodical() {
        return isTrue(BookElement.periodical);
    }

    public void setPeriodical(boolean b) {
        set(BookElement.periodical, b);
    }

    public DirectoryType getDirectoryType() {
        return DirectoryType.fromString(get(BookElement.directory_type));
    }

    /** Null makes the book a single-file book again. */
    public void setDirectoryType(DirectoryType dt) {
        set(BookElement.directory_type, dt);
    }

    // ---------------------------------------------------------------- chapters and files

    /** The stored chapter array, or null. */
    public synchronized JSONArray getChapterJSON() {
        Object o = values.get(BookElement.chapters);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    public boolean hasChapters() {
        JSONArray a = getChapterJSON();
        return a != null && a.length() > 0;
    }

    /** A new Chapters built from the stored array, or null when the book has no chapters. */
    public Chapters getChapters() {
        return hasChapters() ? new Chapters(this) : null;
    }

    public int getChapterCount() {
        Chapters c = getChapters();
        return c == null ? 0 : c.size();
    }

    public void setChapters(JSONArray arr) {
        set(BookElement.chapters, arr);
    }

    public void setChapters(Chapters c) {
        set(BookElement.chapters, c == null ? null : c.toJSONArray());
    }

    public void setFiles(JSONArray arr) {
        set(BookElement.files, arr);
    }

    // ---------------------------------------------------------------- annotations

    /** The annotation records fetched from the service, or null when never fetched. */
    public synchronized JSONObject getAnnotationJSON() {
        return annotations;
    }

    public synchronized void setAnnotationJSON(JSONObject j) {
        annotations = j;
        modCount++;
        changed = true;
    }

    public List<Annotation> getAnnotationList() {
        return AnnotationUtils.instance.fromJson(getAnnotationJSON());
    }

    /** Service time stamp of the fetched annotations; 0 when never fetched. */
    public synchronized Long getAnnotationsTime() {
        return annotationsTime;
    }

    public synchronized void setAnnotationsTime(Long t) {
        annotationsTime = t == null ? 0L : t;
        modCount++;
    }
}
