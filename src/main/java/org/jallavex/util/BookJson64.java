/*
 * Exports a book's elements as base64-encoded JSON and imports such strings back into a book.
 * json64 strips the elements listed as private before encoding, and checks that decoding
 * reproduces the same JSON text. importJSON64 reverses this by mapping each JSON key to a book
 * element by name. Both directions convert text with the platform's default charset.
 */
package org.jallavex.util;

import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

/**
 * Exports up book elements as JSON, encodes using base64.
 */

public class BookJson64 {
    private static final Log log = LogFactory.getLog(BookJson64.class);

    public static String json64(Book book) {
        JSONObject o = book.toJSON();
        for (BookElement e : BookElement.privateElems) {
            if (book.has(e)) {
                o.remove(e.name());
                // Removal acts on the JSON object; the assert expects the book itself to still
                // hold the element.
                assert (book.has(e));
            }
        }

        String in = o.toString();
        String out = Base64.getEncoder().encodeToString(in.getBytes());
        // Round-trip check: a mismatch is logged and fails an assert, but the encoded string is
        // still returned.
        String test = new String(Base64.getDecoder().decode(out));

        if (!test.equals(in)) {
            log.error("json failed:\n" + in + "\n" + test);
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

            // Turns "\=" back into "=", so base64 padding written with an escaping backslash still
            // decodes.
            if (v.contains("\\=")) {
                v = v.replace("\\=", "=");
            }

            JSONObject o = toJSON(v);
            for (String ks : o.keySet()) {
                BookElement e = BookElement.findByName(ks);

                if (e != null) {
                    // Chapters are passed as the JSON array; every other element is stored as its
                    // string value.
                    if (e == BookElement.chapters) {
                        b.setChapters(o.optJSONArray(BookElement.chapters.name()));
                    } else
                        b.set(e, o.optString(ks));
                } else {
                    log.error("No book element for " + ks);
                    assert (false);
                }
            }


        } catch (Throwable th) {
            // Elements set before a failure stay on the book; unknown keys are logged but do not
            // stop the import.
            log.error("Error parsing json64: " + v + " for book " + b, th);
        }
    }

    public static void main(String[] args) {
        String test = "eyJyYXRpbmdfYXZlcmFnZSI6IjQuMzkyOTQ0MDM4OTI5NDQiLCJjb3B5cmlnaHQiOiLCqTIwMTggSGV5bmUsIMOcYmVyc2V0enVuZyB2b24gQmlyZ2l0IEhlcmRlbiAoUCkyMDE4IFJvbmluIEjDtnJ2ZXJsYWciLCJjaGFwdGVycyI6W3sic3RhcnRfb2Zmc2V0X21zIjowLCJsZW5ndGhfbXMiOjgxMTc2LCJ0aXRsZSI6IlZvcnNwYW5uIiw";
        System.out.println(BookJson64.toJSON(test));

    }


}
