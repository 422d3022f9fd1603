/*
 * Normalises the many date spellings found in book metadata to sortable yyyy-MM-dd strings, and
 * converts between those strings, Date objects and millisecond timestamps. toSortableDate reads a
 * book element and hands it to _toSortableDate. It then checks the year, month and day ranges,
 * swaps month and day when the month is above 12, and falls back to the raw text on any failure.
 * _toSortableDate strips time parts, tries month-name parsing, then picks a layout from the
 * separator and group widths, using the book's region for German dotted dates and Japanese
 * formats. The tryOne overloads wrap parsers and turn failures into null.
 */
package org.jallavex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.AudibleRegion;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.manager.Version;

public class AudibleDateUtil {

    static SimpleDateFormat ddMMMyyyy = new SimpleDateFormat("dd-MMM-yyyy");
    static SimpleDateFormat yyyyMMdd = new SimpleDateFormat("dd-MMM-yyyy");
    static SimpleDateFormat dottedMMddyy = new SimpleDateFormat("MM.dd.yy");
    static SimpleDateFormat dottedMMddyyyy = new SimpleDateFormat("MM.dd.yyyy");

    /**
     * Output format for sortable dates; such a string is exactly 10 characters long, which is the
     * check toDate and sortableToTimestamp apply.
     */
    public final static SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final Log log = LogFactory.getLog(AudibleDateUtil.class);

    static DateTimeFormatter displayFormat2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");


    /**
     * Each optional section is tried in order against the input, so "2018-8-26" fails both slash
     * patterns and matches yyyy-M-dd.
     */
    static DateTimeFormatter japan = new DateTimeFormatterBuilder()
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/MM/dd").withLocale(Locale.JAPAN))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/M/dd").withLocale(Locale.JAPAN))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-M-dd").withLocale(Locale.JAPAN))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.JAPAN))
            .toFormatter();

    static DateTimeFormatter us = new DateTimeFormatterBuilder()
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy/M/dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-M-dd"))
            .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd").withLocale(Locale.GERMANY))
            .toFormatter();


    /**
     * Any parse or format failure, including a null formatter, is swallowed and yields null; on
     * success the result goes through displayFormat2, e.g. "2018/8/26" becomes "2018-08-26".
     */
    static String tryOne(String date, DateTimeFormatter pattern) {
        try {
            TemporalAccessor d = pattern.parse(date);
            System.out.println(date + "=" + d);
            String result = displayFormat2.format(d);
            return result;

        } catch (Throwable e) {
        }
        return null;
    }

    static String tryOne(String date, AudibleRegion r) {
        DateTimeFormatter pattern = getPattern(r);
        return tryOne(date, pattern);
    }

    private static DateTimeFormatter getPattern(AudibleRegion r) {
        // Only the JP region has a formatter; any other region gets null, so tryOne(date, region)
        // then returns null.
        switch (r) {
            case JP:
                return japan;
            default:
                return null;

        }
    }

    /**
     * Month names are parsed in English first, then retried with the US region's locale when that
     * locale differs from plain English; e.g. "21-MAR-2008" with "dd-MMM-yyyy" gives "2008-03-21".
     */
    static String tryOne(String date, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date d = sdf.parse(date);
            String result = displayFormat.format(d);
            return result;

        } catch (ParseException th) {
            Locale l = AudibleRegion.US.getLocale();
            if (!l.equals(Locale.ENGLISH)) {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, l);
                Date d = null;
                try {
                    d = sdf.parse(date);
                    String result = displayFormat.format(d);

                    return result;
                } catch (ParseException e) {

                }
            }
        }
        return null;
    }

    static boolean report = false;

    /**
     * date=21-MAR-2008 2008-03-21</p>
     * date=26/02/2018</p>
     * 05.15.18 = MM.DD.YY</p>
     */
    public static boolean isDE(Book b) {
        return AudibleRegion.DE.equals(AudibleRegion.getRegionFromBook(b));
    }

    public static boolean isJP(Book b) {
        return AudibleRegion.JP.equals(AudibleRegion.getRegionFromBook(b));
    }

    public static String todaysDate() {
        long s = System.currentTimeMillis();
        return displayFormat.format(new Date(s));
    }

    public static String toDate(long ts) {
        // Zero means no timestamp and gives an empty string rather than the epoch date.
        if (ts != 0) {
            return displayFormat.format(new Date(ts));
        }
        return "";
    }

    public static Date toDate(Book b, BookElement e) {
        String dt = toSortableDate(b, e);

        // Only a fully normalised 10-character result is parsed; a raw fallback string or an empty
        // value gives null.
        if (dt.length() == 10) {
            try {
                Date date = displayFormat.parse(dt);
                return date;
            } catch (ParseException parseException) {
                parseException.printStackTrace();
            }
        }

        return null;
    }

    static HashSet<String> badDates = new HashSet<>();

    public static String toSortableDate(Book b, BookElement e) {
        String _date = b.get(e);

        // Empty values and the placeholder "0" give an empty string without any parsing.
        if (!_date.isEmpty() && !_date.equals("0")) {

            try {
                String date = _toSortableDate(_date, b);

                String[] dt = date.split("-");
                // Every check below throws into the catch, which makes the method return the
                // untouched source text.
                if (dt.length != 3)
                    throw new Exception("failed on check");
                {
                    int year = Integer.parseInt(dt[0]);
                    int mo = Integer.parseInt(dt[1]);
                    int da = Integer.parseInt(dt[2]);

                    // Years must fall between 1500 and 3000 and days between 1 and 31. A month
                    // above 12 is taken as day and month written the other way round, e.g.
                    // "2018-15-05" becomes "2018-05-15".
                    if (year > 3000 || year < 1500)
                        throw new Exception("Invalid year:" + year);

                    if ((da < 1 || da > 31))
                        throw new Exception("Invalid day:" + da);
                    if (mo < 1)
                        throw new Exception("Invalid month:" + mo);
                    if (mo <= 12)
                        return date;
                    return dt[0] + "-" + dt[2] + "-" + dt[1];
                }

            } catch (Throwable th) {
                if (!Version.isProd) {
                }
            }
            return _date;
        }

        return "";
    }

    /**
     * Throws, rather than returning null, when no layout fits, so that toSortableDate can fall
     * back to the raw text.
     */
    public static String _toSortableDate(String date, Book b) throws Throwable {

        String result = null;
        if (date.isEmpty())
            throw new Exception("date empty");
        // A bare four-character value is taken as a year, e.g. "2018" gives "2018-01-01"; "0000"
        // throws, and non-digits throw NumberFormatException.
        if (date.length() == 4) {
            int y = Integer.parseInt(date);
            if (y == 0)
                throw new Exception("4 digit year expected");
            return y + "-01-01";
        }

        boolean hasLetters = false;
        boolean hasDots = false;
        boolean hasDashes = false;
        int colonCount = 0;
        boolean hasSlashes = false;

        String timeOffset = "";

        for (char c : date.toCharArray()) {
            if (Character.isLetter(c)) hasLetters = true;
            if (c == '.') hasDots = true;
            if (c == '/') hasSlashes = true;
            if (c == '-') hasDashes = true;
            if (c == ':') colonCount++;
        }
        // Drops every space-separated token that contains a colon, e.g. "2022-08-15 13:32" becomes
        // "2022-08-15", and keeps the last such token in timeOffset.
        if (colonCount > 0 && date.contains(" ")) {
            String withoutTime = "";

            for (String s : date.split(" ")) {
                if (!s.contains(":")) {
                    if (!withoutTime.isEmpty())
                        withoutTime += " ";
                    withoutTime += s;
                } else {
                    timeOffset = s;
                }
            }
            date = withoutTime;
        }

        // Month names such as MAR are tried before splitting; if that parse fails, the text still
        // goes on to the separator checks.
        if (hasLetters) {
            result = tryOne(date, "dd-MMM-yyyy");
            if (result != null) return result;
        }

        String[] dt = null;
        // Dashes take precedence over dots, and dots over slashes, so a mixed value like
        // "2018-01.15" splits only on the dash, has 2 groups and throws below.
        if (hasDashes)
            dt = date.split("-");
        else if (hasDots)
            dt = date.split("\\.");
        else if (hasSlashes)
            dt = date.split("/");
        else
            throw new Exception("dashes or slashes expected in date for book " + b + " date='" + date + "' key=" + b.getKey());

        if (dt.length == 3) {

            // 2018-01-15
            if (dt[0].length() == 4 && dt[1].length() == 2 && dt[2].length() == 2) {
                // Dotted year-first dates from the German region carry the day before the month,
                // e.g. "2018.15.01" gives "2018-01-15".
                if (hasDots && isDE(b)) {
                    return dt[0] + "-" + dt[2] + "-" + dt[1];
                }
                return dt[0] + "-" + dt[1] + "-" + dt[2];
            }

            // 05.15.18 US version
            if (dt[0].length() == 2 && dt[1].length() == 2 && dt[2].length() == 2) {
                // Two-digit triples are read as US month.day.year in the 2000s, e.g. "05.15.18"
                // gives "2018-05-15".
                return "20" + dt[2] + "-" + dt[0] + "-" + dt[1];
            }

            // 26/02/2018
            if (dt[2].length() == 4 && dt[1].length() == 2 && dt[0].length() == 2) {
                // Day first with a four-digit year, e.g. "26/02/2018" gives "2018-02-26".
                return dt[2] + "-" + dt[1] + "-" + dt[0];
            }
            // 5/02/2018
            if (dt[2].length() == 4 && hasSlashes && dt[0].length() == 1) {
                // A single-digit day gets a leading zero, e.g. "5/02/2018" gives "2018-02-05"; the
                // middle group is copied as written.
                return dt[2] + "-" + dt[1] + "-0" + dt[0];
            }
            // Books from the Japanese region get one more try with the japan formatter, which
            // accepts single-digit months such as "2018/8/26".
            if (isJP(b)) {
                result = tryOne(date, japan);
                if (result != null) return result;
            }

            throw new Exception("No known triple formats found for date: " + date + " " + b);


        }
        throw new Exception("expected 3 groups:" + dt.length);

    }

    /**
     * Runs a small self-check that compares and prints each input against its expected output;
     * with assertions enabled, it also requires the three Japanese spellings to normalise to the
     * same string.
     */
    public static void main(String[] args) {
        String[] tests = new String[]{
                "2022-08-15 13:32", "2022-08-15",
                "2018-01-15", "2018-01-15",
                "05.15.18", "2018-05-15",
                "21-MAR-2008", "2008-03-21",
                "26/02/2018", "2018-02-26"
        };
        try {
            _toSortableDate(tests[0], null);
            {
                String t1 = test("2018-08-26", AudibleRegion.JP);
                String t2 = test("2018-8-26", AudibleRegion.JP);
                String t3 = test("2018/8/26", AudibleRegion.JP);

                assert (t1.equals(t2));
                assert (t2.equals(t3));
            }

            _toSortableDate("26/02/2018", null);

            for (int x = 0; x < tests.length; x += 2) {
                String r = _toSortableDate(tests[x], null);
                String expect = tests[x + 1];
                boolean ok = r.equals(expect);
                System.out.println(tests[x] + ":" + ok + " ->" + r + " =? " + expect);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

    }

    private static String test(String s, AudibleRegion region) {
        String out = tryOne(s, region);
        System.out.println("in=" + s + " out=" + out + " region=" + region);
        return out;
    }

    /**
     * @return time in milliseconds
     */
    public static long sortableToTimestamp(String d) {
        // Input that is not 10 characters long, or that fails to parse, gives 0; a valid date
        // gives midnight in the JVM's default time zone, which displayFormat uses.
        long l = 0;
        if (d.length() == 10) {
            try {
                Date date = displayFormat.parse(d);
                l = date.getTime();
            } catch (ParseException e) {
                log.error("unable to parse sortable date:" + d, e);
                assert (false);
            }
        }
        return l;
    }
}
