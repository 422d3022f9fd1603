package org.jallavex;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.BookStatus;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.convert.FFProbe;
import org.jallavex.progress.IProgressTask;

/**
 * A diagnostic report of one book: its keys, status, the files the library holds for it (with
 * an ffprobe of each audio file when asked) and where its files are expected. Probing can take
 * long, so it is built off the UI thread.
 */
public class BookReport {
    private static final Log LOG = LogFactory.getLog(BookReport.class);
    public static final BookReport instance = new BookReport();

    /**
     * @param probeFiles also run ffprobe on each audio file (stops early when the task is canceled)
     */
    public JSONObject bookReport(Book b, boolean probeFiles, IProgressTask task) {
        JSONObject j = new JSONObject();
        j.put("title", b.getFullTitle());
        j.put("key", b.getKey());
        j.put("asin", b.getAsin());
        j.put("product_id", b.getProductId());
        j.put("filename", b.getFilename());
        j.put("region", b.getRegion().name());
        j.put("duration_seconds", b.getDurationSeconds());
        j.put("chapters", b.getChapterCount());
        if (b.getDirectoryType() != null) j.put("directory_type", b.getDirectoryType().name());

        Audible a = Audible.instance;
        if (a == null) {
            j.put("library", "no library open");
            return j;
        }

        BookStatus status = a.getBookStatus(b);
        if (status != null) j.put("status", status.toString());

        JSONArray files = new JSONArray();
        for (FileEntry fe : a.getMediaFiles(b).copy()) {
            JSONObject f = new JSONObject();
            f.put("path", fe.getAbsolutePath());
            f.put("kind", fe.getKind() == null ? "" : fe.getKind().name());
            if (fe.getFileType() != null) f.put("type", fe.getFileType().name());
            f.put("exists", fe.exists());
            f.put("length", fe.length());
            f.put("modified", fe.lastModified());

            if (probeFiles && fe.isAudio() && fe.exists() && !task.wasCanceled()) {
                task.setSubTask(fe.getName());
                try {
                    f.put("probe", FFProbe.probe(fe));
                } catch (Throwable th) {
                    LOG.warn("probe failed: " + fe.getAbsolutePath(), th);
                    f.put("probe_error", String.valueOf(th.getMessage()));
                }
            }
            files.put(f);
        }
        j.put("files", files);

        JSONObject expected = new JSONObject();
        if (b.getDirectoryType() == null) {
            for (FileType t : new FileType[]{a.convertFormat(), FileType.AAX, FileType.ART, FileType.PDF}) {
                File f = a.getMediaFileDest(t, b, false);
                if (f != null) expected.put(t.name(), f.getAbsolutePath());
            }
        } else {
            File dir = a.getDirectory(b);
            if (dir != null) expected.put("directory", dir.getAbsolutePath());
        }
        j.put("expected", expected);
        return j;
    }
}
