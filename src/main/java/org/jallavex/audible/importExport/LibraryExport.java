package org.jallavex.audible.importExport;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Writes the book list as JSON, or as text separated by commas (CSV) or another character. */
public class LibraryExport {
    public static JSONArray toJSONArray(ArrayList<Book> books) {
        JSONArray arr = new JSONArray();
        for (Book b : books) arr.put(b.toJSON());
        return arr;
    }

    /**
     * One line a book, the export's columns in order (the files as their paths); with a header line
     * first when asked, and every value in double quotes when asked (quotes inside are doubled).
     * A value holding the separator, a quote or a line end is always quoted.
     */
    public static void writeSeparated(OutputStream out, List<Book> books, boolean header, char separator, boolean quoteAll) throws IOException {
        ExportData data = new ExportData(books);
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        if (header) writeLine(w, data.header, separator, quoteAll);
        for (Book b : data.list) {
            List<String> row = new ArrayList<>();
            for (BookElement e : data.elems) row.add(b.get(e));
            for (FileType f : data.fileTypes) {
                var file = Audible.instance == null ? null : Audible.instance.getMediaFile(f, b);
                row.add(file == null ? "" : file.getAbsolutePath());
            }
            writeLine(w, row, separator, quoteAll);
        }
        w.flush();
    }

    static void writeLine(Writer w, List<String> values, char separator, boolean quoteAll) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) w.write(separator);
            String v = values.get(i);
            boolean quote = quoteAll || v.indexOf(separator) >= 0 || v.contains("\"") || v.contains("\n") || v.contains("\r");
            w.write(quote ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
        }
        w.write("\r\n");
    }
}
