/*
 * Turns a book into a relative file path using the library record's path templates. There is one
 * template for books and one for podcasts. A split-directory template is derived from the books
 * template by cutting it at its last '/'. The constructor logs template problems but does not
 * fail, and it writes the derived template back into the record before choosing a sample strategy.
 * Each path request picks a parser by book kind, expands the template with the collision number,
 * and cleans the result as either a file path or a directory path.
 */
package org.jallavex.filenaming;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.library.LibraryRecord;

public class BookFileNameStrategy implements IFileNameStrategy {
    final PathParser booksPath;
    final PathParser podcasts;
    final PathParser splitPath;
    final SampleStrategy strategy;

    private static final Log log = LogFactory.getLog(BookFileNameStrategy.class);

    public BookFileNameStrategy(LibraryRecord r) {

        // These parsers are used only to log problems. The stored parsers below are separate
        // instances built from the same strings.
        PathParser bm = new PathParser(r.books_path);
        String err = bm.verify();
        if (!err.isEmpty()) {
            log.error("PathParser error: " + err + " for books_path: " + bm);
        }
        PathParser pm = new PathParser(r.podcasts_path);
        err = pm.verify();
        if (!err.isEmpty()) {
            log.error("PathParser error: " + err + " for podcasts_path: " + pm);
        }

        this.booksPath = new PathParser(r.books_path);
        this.podcasts = new PathParser(r.podcasts_path);
        // For example, "{author}/{title}.{ext}" gives "{author}". A template with no '/', or with
        // '/' only at index 0, falls back to "{title}".
        String sp = r.books_path;
        int ch = sp.lastIndexOf('/');
        if (ch > 0)
            sp = sp.substring(0, ch);
        else {
            sp = "{title}";
        }

        // The passed record is changed here, before determineStrategy reads it.
        r.split_path = sp;

        splitPath = new PathParser(r.split_path);
        SampleStrategy s = SampleStrategies.instance.determineStrategy(r);
        this.strategy = s;
    }

    private String clean(String path, boolean isDir) {
        path = FilenameUtils.cleanPath(path, isDir);

        return path;
    }

    private PathParser getPathParser(Book b) {

        // The podcast check comes first, so a podcast with a directory type still uses the podcast
        // template.
        if (b.isPodcast()) {
            return podcasts;
        }
        if (b.getDirectoryType() != null) {
            return splitPath;
        }
        return booksPath;
    }

    public String getFilePath(Book b, int collision, FileType kind) {
        PathParser p = getPathParser(b);
        String path = p.parse(b, collision, kind);

        // Books with a directory type are cleaned as a directory path, ending in '/'. This uses
        // the same test getPathParser used to pick the split parser.
        path = clean(path, b.getDirectoryType() != null && !b.isPodcast());
        return path;
    }

    @Override
    public String getFilePath(Book b, int collision) {
        if (b.toString().startsWith("Netflix vs"))
            System.currentTimeMillis(); // break
        PathParser p = getPathParser(b);
        boolean isdir = b.getDirectoryType() != null && !b.isPodcast();
        // A null file type means no extension is appended.
        String s = p.parse(b, collision, null);
        s = clean(s, isdir);
        return s;
    }

    @Override
    public String verify() {
        // Podcasts are checked only when the books template passes, so at most one error comes
        // back. The trim removes the joining space.
        String err = booksPath.verify();
        if (err.isEmpty()) {
            err = (err + " " + podcasts.verify()).trim();
        }
        return err;

    }

    @Override
    public String getSplitDirectory(Book b, int collisionNumber) {
        // The split template is used for every book, including podcasts.
        String s = splitPath.parse(b, collisionNumber, null);
        s = clean(s, true);
        return s;
    }

    @Override
    public String toString() {
        return strategy + " " + booksPath;
    }

    public PathParser getBooksPath() {
        return booksPath;
    }

    public PathParser getPodcasts() {
        return podcasts;
    }
}
