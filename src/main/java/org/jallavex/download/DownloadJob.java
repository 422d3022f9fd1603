package org.jallavex.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.dialogs.ManageAccountsDialog;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.CopyWithProgress;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.MoveFile;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;

/**
 * Base of the download jobs of a book: fetches a URL into a temporary file while reporting
 * progress, then moves it to its place in the library and adds it to the book's files. Each
 * outcome is recorded in DownloadActivity for the book's account.
 */
public abstract class DownloadJob implements IQueueJob {
    private static final Log LOG = LogFactory.getLog(DownloadJob.class);

    protected final Book book;
    private IProgressTask progress = new NullProgressTask();
    private volatile boolean quit = false;
    private volatile HttpGet request = null;

    protected DownloadJob(Book b) {
        this.book = b;
    }

    /** Set by the queue once the job exists, since the progress needs the job. */
    public void setProgress(JobProgress<Book> p) {
        this.progress = p;
    }

    public Book getBook() {
        return book;
    }

    /** Stops a running download: the connection is aborted and the partial file deleted. */
    @Override
    public void quitJob() {
        quit = true;
        HttpGet r = request;
        if (r != null) r.abort();
    }

    private boolean canceled() {
        return quit || progress.wasCanceled();
    }

    /**
     * Downloads url to dest (replacing it), through a temporary file so dest never holds a partial
     * download.
     */
    protected void download(String url, File dest) throws Exception {
        // An expired build (version server) may not download.
        if (CommandCenter.instance.expiredApp)
            throw new Exception(Translate.instance.getTranslation("APP_EXPIRED_BODY", "This version has expired. Please update to import or download books."));

        Credentials creds = AccountManager.instance.getCredentials(book);
        if (creds != null && DownloadActivity.instance.isThrottled(creds))
            throw new Exception(DownloadActivity.instance.blockReason(creds));

        progress.setTask(Translate.instance.getTranslation("LABEL_DOWNLOADING"), dest.getName());
        File tmp = File.createTempFile("download_", ".part", Directories.getTmpDir());
        int status = 0;
        try {
            HttpGet get = new HttpGet(url);
            HTTPUtil.setTimeout(get);
            request = get;
            try (CloseableHttpClient client = HTTPUtil.createDefault();
                 CloseableHttpResponse response = client.execute(get)) {
                status = response.getStatusLine().getStatusCode();
                if (status != 200)
                    throw new IOException("HTTP " + response.getStatusLine() + " downloading " + book);

                HttpEntity entity = response.getEntity();
                final long length = entity.getContentLength();
                if (length > 0) {
                    progress.setMinimum(0);
                    progress.setMaximum(100);
                } else {
                    progress.setIndeterminate();
                }
                try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(tmp)) {
                    CopyWithProgress.copyWithProgress(bytes -> {
                        if (canceled()) throw new TaskCanceledException();
                        String done = CopyWithProgress.byteCountToString(bytes);
                        if (length > 0) {
                            progress.setSelection((int) (100 * bytes / length));
                            progress.setSubTask(done + " / " + CopyWithProgress.byteCountToString(length));
                        } else {
                            progress.setSubTask(done);
                        }
                    }, 500, in, out);
                }
                if (length > 0 && tmp.length() != length)
                    throw new IOException("Incomplete download of " + book + ": " + tmp.length() + " of " + length + " bytes");
            } catch (IOException e) {
                // An aborted connection surfaces as an IOException.
                if (canceled()) throw new TaskCanceledException();
                throw e;
            } finally {
                request = null;
            }
            if (tmp.length() == 0)
                throw new IOException("Empty download for " + book);

            MoveFile.replaceFile(tmp, dest);
            Audible.instance.fileAdded(book, dest);
            BookNotifier.getInstance().bookUpdated(book);
            Audible.instance.setNeedSave();
            DownloadActivity.instance.succeeded(creds);
            LOG.info("Downloaded " + book + ": " + dest + " (" + dest.length() + " bytes)");
        } catch (TaskCanceledException e) {
            throw e;
        } catch (Exception e) {
            // The first refusal of the account's sign-in opens Manage Accounts to sign in again.
            if (DownloadActivity.instance.failed(creds, status, e.getMessage()) && AudibleGUI.instance != null)
                new Thread(ManageAccountsDialog::openForRelogin, "relogin").start();
            throw e;
        } finally {
            if (tmp.exists() && !tmp.delete())
                LOG.warn("Unable to delete " + tmp);
        }
    }
}
