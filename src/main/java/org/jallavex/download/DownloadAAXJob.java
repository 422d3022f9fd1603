package org.jallavex.download;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.books.Book;

/**
 * Downloads the audio file (AAX) of a book from the service, using the download link the library
 * scan stored in the book, to where the library keeps the book's AAX file.
 */
public class DownloadAAXJob extends DownloadJob {
    private static final Log LOG = LogFactory.getLog(DownloadAAXJob.class);

    public DownloadAAXJob(Book b) {
        super(b);
    }

    @Override
    public void processJob() throws Exception {
        String link = book.getDownloadLink();
        if (!link.startsWith("https://") && !link.startsWith("http://"))
            throw new Exception("No download link for " + book + (link.isEmpty() ? "; sync the library to get one" : ": " + link));

        File dest = Audible.instance.getAAXFileDest(book);
        LOG.info("Download " + book + " to " + dest);
        download(link, dest);
    }

    @Override
    public String toString() {
        return "Download " + book;
    }
}
