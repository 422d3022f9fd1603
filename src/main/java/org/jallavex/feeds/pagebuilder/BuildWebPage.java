package org.jallavex.feeds.pagebuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.TimeToSeconds;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * Writes the library's static web page, WEB/index.html: one row a book with its cover, title, author,
 * narrator and length. Covers are copied to WEB/covers; when the library's settings ask for it the
 * books' audio is copied to WEB/media and linked. Links start with the library's web prefix.
 */
public class BuildWebPage {
    private static final Log log = LogFactory.getLog(BuildWebPage.class);

    public static void build(Audible audible, IProgressTask task) throws IOException {
        LibraryRecord r = audible.libraryRecord();
        File web = Directories.WEB.getDir();
        File covers = new File(web, "covers"), media = new File(web, "media");
        Files.createDirectories(covers.toPath());
        if (r.web_page_copy_media) Files.createDirectories(media.toPath());
        String prefix = r.getWebPrefix();
        String name = r.getWebName().isEmpty() ? "Audiobooks" : r.getWebName();

        List<Book> books = audible.getBooksSkipIgnored();
        Collections.sort(books);
        task.setMaximum(books.size());
        StringBuilder rows = new StringBuilder();
        int n = 0;
        for (Book b : books) {
            task.throwCanceled();
            task.setSubTask(b.toString());
            String cover = "";
            File image = audible.getImageFileDest(b);
            if (image != null && image.isFile()) {
                String fn = safe(b.getKey()) + ".jpg";
                copyIfNewer(image, new File(covers, fn));
                cover = "<img src=\"" + esc(prefix + "covers/" + url(fn)) + "\" alt=\"\" width=\"80\">";
            }
            String title = esc(b.getFullTitle().isEmpty() ? b.toString() : b.getFullTitle());
            FileEntry audio = audible.getPlayableFile(b);
            if (r.web_page_copy_media && audio != null && audio.isFile()) {
                copyIfNewer(audio, new File(media, audio.getName()));
                title = "<a href=\"" + esc(prefix + "media/" + url(audio.getName())) + "\">" + title + "</a>";
            }
            rows.append("<tr><td>").append(cover).append("</td><td>").append(title).append("</td><td>")
                    .append(esc(b.getAuthor())).append("</td><td>").append(esc(b.getNarratedBy())).append("</td><td>")
                    .append(b.getDurationSeconds() > 0 ? TimeToSeconds.secondsToHHMMSS(b.getDurationSeconds()) : "")
                    .append("</td></tr>\n");
            task.setSelection(++n);
        }
        String html = "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n<title>" + esc(name) + "</title>\n"
                + "<style>body{font-family:sans-serif}td{padding:4px;vertical-align:top}</style>\n</head>\n<body>\n<h1>"
                + esc(name) + "</h1>\n<p>" + books.size() + " books</p>\n<table>\n"
                + "<tr><th></th><th>Title</th><th>Author</th><th>Narrator</th><th>Length</th></tr>\n"
                + rows + "</table>\n</body>\n</html>\n";
        Files.writeString(new File(web, "index.html").toPath(), html, StandardCharsets.UTF_8);
        log.info("web page of " + books.size() + " books written to " + web.getAbsolutePath());
    }

    private static void copyIfNewer(File from, File to) throws IOException {
        if (to.isFile() && to.length() == from.length() && to.lastModified() >= from.lastModified()) return;
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String url(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
