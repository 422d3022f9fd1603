/*
 * Converts Book objects to JSON and back. Export builds one object per book, either from the
 * book's full toJSON or from a chosen element list, and can overwrite the dates with sortable
 * forms and add "seconds". Import accepts three shapes: an object whose "report_by" holds the
 * book, an object whose "map" holds loose keys translated through BookElement.findByName, or a
 * plain object passed to the Book constructor. readBooks and fromArray apply that import to each
 * object of a top-level array.
 */
package org.jallavex.books;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.HTMLUtil;

public class BookJSON {
    private static final Log log = LogFactory.getLog(BookJSON.class);



    /** Return a list of JSON objects representing the books.
     *
     * @param books
     * @return JSONArray.
     */
    public static JSONArray getJSONArray(Collection<Book> books) {
        // Each book contributes its getJSONFast object, with none of the date or seconds rewriting
        // toArray can apply.
        JSONArray arr = new JSONArray();

        for (Book b : books) {
            arr.put(b.getJSONFast());
        }
        return arr;
    }


    /** Return JSON object representing the book
     *
     * @param b The book we want to export.
     * @param elems If null, will export all supported elements.
     * @param updateFields If true, will update the JSON fields to be more readable.
     * @return JSONObject
     */
    public static JSONObject toJSON(Book b, Collection<BookElement> elems, boolean updateFields) {
        JSONObject out = new JSONObject();

        // With a null list the book's own toJSON replaces the empty object. Otherwise only
        // elements the book has are copied, keyed by constant name.
        if (elems == null)
            out = b.toJSON();
        else
            for (BookElement e : elems) {
                if (b.has(e))
                    out.put(e.name(), b.get(e));
            }

        // Runs after either branch, so both dates and "seconds" appear even when elems left them
        // out; on import, findByName maps "seconds" back to duration.
        if (updateFields) {
            out.put(BookElement.purchase_date.name(), b.getPurchaseDateSortable());
            out.put(BookElement.release_date.name(),  b.getReleaseDateSortable());
            out.put("seconds",  b.getDurationSeconds());
        }

        return out;
    }

    public static JSONArray toArray(Collection<Book> books) {
        return toArray(books, null, true);
    }

    public static JSONArray toArray(Collection<Book> books, Collection<BookElement> elems, boolean updateFields) {
        JSONArray arr = new JSONArray();

        for (Book b : books) {
            arr.put(toJSON(b, elems, updateFields));
        }
        return arr;
    }

    public static Book fromJSON(JSONObject json) {
        // Gives null when assertions are disabled and fails at the assert when they are enabled.
        if (json==null) {
            assert false;
            return null;
        }

        // A report_by that is not an object is only logged, and the json is then tried as a map
        // wrapper or a plain book.
        if (json.has("report_by")) {
            Object reportBy = json.get("report_by");
            if (reportBy instanceof JSONObject) {
                JSONObject bookJson = (JSONObject) reportBy;
                return new Book(bookJson);
            } else {
                log.warn("unexpected report_by in json:" + json);
            }
        }
        if (json.has("map")) {
            String warn = "";
            // org.json's getJSONObject throws JSONException if "map" holds anything other than an
            // object.
            json = json.getJSONObject("map");

            Book bookOut = new Book();

            for (String key : json.keySet()) {
                // An author object supplies name and link; a plain string author skips this branch
                // and is set through findByName below.
                if (key.equals("author")) {
                    JSONObject jo = json.optJSONObject("author");

                    if (jo != null) {
                        bookOut.setAuthorLink(jo.optString("url"));
                        bookOut.setAuthor(jo.optString("name"));
                        continue;
                    }
                }
                // optLong yields 0 for a missing or non-numeric value, so only positive durations
                // are stored. This check comes before the null check, so a null duration_seconds
                // is skipped here too.
                if (key.equals("duration_seconds")) {
                    long x = json.optLong(key);
                    if (x > 0L)
                        bookOut.setDurationSeconds(x);

                    continue;
                }


                Object o = json.get(key);
                // JSON null is JSONObject.NULL, whose text is "null"; a string value "null" is
                // skipped the same way.
                if (o == null || "null".equals(o.toString()))
                    continue;

                // Only an array is accepted; any other chapters value is dropped.
                if (key.equals("chapters")) {
                    JSONArray jo = json.optJSONArray("chapters");
                    if (jo != null) {
                        bookOut.setChapters(jo);
                    }
                    continue;
                }

                BookElement be = BookElement.findByName(key);
                if (be != null) {
                    // Every value is stored as its text, so a number 4.5 becomes "4.5" and true
                    // becomes "true".
                    String val = json.get(key).toString();
                    bookOut.set(be, val);
                } else {
                    if (Version.isDev)
                        warn += key + ", ";
                }

            }

            if (!warn.isEmpty())
                System.err.println("bookJSON depreciated keys:" + warn);

            return bookOut;
        }

        return new Book(json);
    }


    public static Collection<Book> readBooks(File jsonFile) throws IOException {
        String data = HTMLUtil.readFile(jsonFile);
        // The file must hold a JSON array at top level, or the JSONArray constructor throws
        // JSONException.
        JSONArray list = new JSONArray(data);

        return fromArray(list);
    }

    public static ArrayList<Book> fromArray(JSONArray list) {
        ArrayList<Book> found = new ArrayList<Book>();

        for (int x = 0; x < list.length(); x++) {
            // getJSONObject throws if an entry is not an object, which ends the whole read.
            JSONObject json = list.getJSONObject(x);

            Book b = fromJSON(json);

            if (b != null) found.add(b);
        }
        return found;
    }

}
