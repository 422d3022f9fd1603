/*
 * Turns a Book into a Base64 string of its JSON form and back. json64 builds the JSON, drops each
 * element listed as private, encodes it and checks that decoding gives back the same text. toJSON
 * decodes such a string, and importJSON64 feeds the decoded keys into an existing Book one element
 * at a time.
 */
package org.jallavex.util;

import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

public class BookJson64 {

    private static final Log LOG = LogFactory.getLog(BookJson64.class);

    // Base64-encoded JSON of the book, without its private elements.
    public static String json64(Book book) {
        JSONObject o = book.toJSON();
        for (BookElement e : BookElement.privateElems) {
            if (book.has(e)) {
                // Removal touches only the JSON copy; the book itself keeps the element, which the
                // assert checks.
                o.remove(e.name());
                assert (book.has(e));
            }
        }
        String in = o.toString();

        // getBytes and new String both use the platform default charset, so the round-trip test
        // compares like with like.
        String out = Base64.getEncoder().encodeToString(in.getBytes());
        String test = new String(Base64.getDecoder().decode(out));
        if (!test.equals(in)) {
            LOG.error("json failed:\n" + in + "\n" + test);
            assert (false);
        }

        return out;
    }

    public static JSONObject toJSON(String v) {
        String j = new String(Base64.getDecoder().decode(v));
        JSONObject o = new JSONObject(j);
        return o;
    }


    public static void importJSON64(Book b, String v) {
        try {

            // Escaped equals signs ("\=") in the Base64 padding are restored before decoding.
            if (v.contains("\\="))
                v = v.replace("\\=", "=");

            JSONObject o = toJSON(v);


            for (String ks : o.keySet()) {
                BookElement e = BookElement.findByName(ks);
                if (e != null) {
                    // Chapters arrive as a JSON array and go through setChapters; every other
                    // known element is read as a string.
                    if (e == BookElement.chapters) {
                        b.setChapters(o.optJSONArray(BookElement.chapters.name()));
                    } else {
                        b.set(e, o.optString(ks));
                    }
                } else {
                    LOG.error("No book element for " + ks);
                    assert (false);
                }

            }
        } catch (Throwable th) {
            // Any failure, including bad Base64 or JSON, is logged and swallowed, so elements set
            // before the failure stay on the book.
            LOG.error("Error parsing json64: " + v + " for book " + b, th);

        }
    }

    public static void main(String[] args) {

        String test = "eyJyYXRpbmdfYXZlcmFnZSI6IjQuMzkyOTQ0MDM4OTI5NDQiLCJjb3B5cmlnaHQiOiLCqTIwMTggSGV5bmUsIMOcYmVyc2V0enVuZyB2b24gQmlyZ2l0IEhlcmRlbiAoUCkyMDE4IFJvbmluIEjDtnJ2ZXJsYWciLCJjaGFwdGVycyI6W3sic3RhcnRfb2Zmc2V0X21zIjowLCJsZW5ndGhfbXMiOjgxMTc2LCJ0aXRsZSI6IlZvcnNwYW5uIiw";

        System.out.println(toJSON(test));
    }
}
