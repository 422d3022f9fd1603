/*
 * Prepares subtitle work for books. createRequest derives the input and output files from a book,
 * and validate turns a request into an error string, where an empty string means the request is
 * usable. canAdd and createJob both run createRequest and then validate, before a book is accepted
 * or a SubtitleJob is built with a JobProgress tied to this queue.
 */
package org.jallavex.subtitle;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.convert.ConvertQueue;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;

public class SubtitleQueue extends ThreadedQueue<Book> {
    private static final Log log = LogFactory.getLog(SubtitleQueue.class);

    public SubtitleQueue() {
        super(1);
    }

    /**
     * Creates a subtitle request for the book's M4B or MP3 file, with an .srt output beside it.
     * The request is not validated here.
     *
     * @return the request, or null if the book has no usable media file
     */

    public SubtitleRequest createRequest(Book b) {
        // A book stored as a directory has no single media file to convert.
        var dir = Audible.instance.getDirectoryType(b);

        if (dir != null)
            return null; // we have a folder, so we cannot convert

        File input = Audible.instance.getMediaFile(FileType.M4B, b);

        if (input == null) {
            input = Audible.instance.getMediaFile(FileType.MP3, b);
        }

        if (input == null)
            return null;

        // The last extension is replaced, so ".../Title.m4b" gives ".../Title.srt".
        String path = input.getAbsolutePath();
        int ch = path.lastIndexOf('.');
        String dest = path.substring(0, ch) + ".srt";
        File output = new File(dest);
        SubtitleRequest r = new SubtitleRequest(b, input, output);

        return r;
    }

    /**
     * The checks run in order, so a null request is caught before its fields are read. An existing
     * .srt beside the input makes the book ineligible.
     */
    String validate(SubtitleRequest r) {
        if (r == null)
            return "cannot subtitle";

        if (r.book == null)
            return "no book";


        if (!r.inputFile.exists())
            return "no input file for source";


        if (r.outputFile.exists())
            return "output file already exists";

        return "";
    }

    @Override
    public IQueueJob createJob(Book b) {
        final SubtitleRequest request = createRequest(b);
        String err = validate(request);
        // A failed validation is only logged here; the job is still built from the request.
        if (!err.isEmpty())
            log.error("SubtitleQueue.createJob: " + err);


        SubtitleJob c = new SubtitleJob(request);
        c.setProgress(new JobProgress<>(this, c, b));
        return c;
    }

    @Override
    public String canAdd(Book b) {

        SubtitleRequest request = createRequest(b);

        String err = validate(request);
        return err;
    }

    @Override
    public String toString() {
        return "SubtitleQueue";
    }

    @Override
    public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book o) {
        super.jobCompleted(queue, job, o);
    }
}
