/*
 * Downloads a book's PDF by first asking the API for a current link, which needs a live
 * connection, and then falling back to the stored pdf_url. Both paths save to the same destination
 * file. If both fail, the stored pdf_url is cleared, the book is marked as needing a save, and an
 * exception is rethrown.
 */
package org.jallavex.download;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

/**
 * Downloads the pdf of a Book.
 */

public class DownloadPDFJob extends DownloadJob {
    private static final Log log = LogFactory.getLog(DownloadPDFJob.class);

    public DownloadPDFJob(Book b) {
        super(b);

    }

    public boolean canDownloadLink(String link) {
        // https://www.amazon.com/b/?node=16226916011
        // https://www.audible.com/pd/Ocean-Letters-With-Cd-Pdf-Audiobook/B07HMXGSHF
        return link.startsWith("https://") && link.toLowerCase().contains(".pdf");
    }

    /**
     * Uses the pdf_url already stored on the book, with no connection needed.
     */
    private void downloadPrimary() throws Exception {
        File destFile = Audible.instance.getPDFFileDest(book);
        String link = book.get(BookElement.pdf_url);

        log.info("Download " + this.book + " pdf link 1=" + link);

        if (!canDownloadLink(link)) {
            throw new Exception("Unable to download " + link);
        }
        download(link, destFile);
        log.info("downloaded " + this.book + " pdf link 1=" + link);
    }

    /**
     * Both attempts run only while the earlier one fails. If both fail, the exception from the
     * stored-link attempt is the one rethrown.
     */
    private void _processJob() throws Exception {
        Exception e1 = null;
        Exception e2 = null;

        try {
            // first try the latest download url
            downloadSecondary();
            return;
        } catch (Exception e) {
            // if download fails, fall back to the legacy download url
            e2 = e;
        }

        try {
            downloadPrimary();
            return;
        } catch (Exception e) {
            log.error("error downloading pdf " + this.book, e);
            e1 = e;
        }

        if (e1 != null) throw e1;
        if (e2 != null) throw e2;
    }


    /**
     * The connection is checked before the API call, so an offline run fails fast and falls
     * through to the stored link.
     */
    private void downloadSecondary() throws Exception {
        if (!AudibleConnectionState.instance.isConnected()) {
            throw new Exception("not connected to audible and can't get latest pdf link for " + this.book);
        }

        String link = APIManager.instance.getPDFLink(this.book);
        if (!canDownloadLink(link)) {
            throw new Exception("cannot download pdf link2:" + link);
        }
        File destFile = Audible.instance.getPDFFileDest(book);
        download(link, destFile);
    }

    @Override
    public void processJob() throws Exception {
        // Clearing pdf_url after a total failure keeps the failing stored link from being retried,
        // and setNeedSave makes sure that change is saved.
        try {
            _processJob();
        } catch (Exception e) {
            book.set(BookElement.pdf_url, "");
            Audible.instance.setNeedSave();
            throw e;
        }
    }


    @Override
    public String toString() {
        return "Download PDF " + book;
    }

}
