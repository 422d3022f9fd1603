/*
 * Works out one display state for a book by checking in priority order: its book directory, a
 * screenshot flag, converted files, the convert queue, the download queue, download permission,
 * account and missing-file checks, and finally readiness to download. getStatus delegates to
 * getBookStatusImpl, whose first matching check returns, then fills in the translated state name.
 * setFilesConverted attaches the list of converted file types that exist.
 */
package org.jallavex.desktop.swt.manager;

import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.BookState;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.library.SortedFileEntryList;

public class DetermineBookStatus {
    final Audible library;

    public DetermineBookStatus(Audible library) {
        this.library = library;
    }

    /**
     * Returns null when there is no book or no Audible instance; otherwise the chosen state plus
     * its translation, looked up by the enum name.
     */
    public BookStatus getStatus(Book b) {
        if (b == null || Audible.instance == null)
            return null;

        BookStatus status = getBookStatusImpl(b);
        // do this outside of impl in case of early returns
        status.stateString = Translate.instance.getString(status.state.name());

        return status;
    }

    private BookStatus getBookStatusImpl(Book b) {
        BookStatus status = new BookStatus(b);

        // Directories take priority.
        DirectoryType dt = library.getDirectoryType(b);
        if (dt != null) {
            // An audiobook or podcast directory decides the state by itself: an empty media list
            // gives the matching directory error state with "No files found", otherwise the
            // matching directory state.
            switch (dt) {
                case audiobook:
                case podcast:
                    SortedFileEntryList files = library.getMediaFiles(b);
                    boolean err = files.isEmpty();
                    if (err) {
                        // We have a directory, but no audio files

                        status.setMore("No files found");
                        return dt == DirectoryType.audiobook ? status.set(BookState.STATE_AUDIOBOOK_DIRECTORY_ERROR) : status.set(BookState.STATE_PODCAST_DIRECTORY_ERROR);
                    }
                    // We have a directory, with audio files

                    return dt == DirectoryType.audiobook ? status.set(BookState.STATE_AUDIOBOOK_DIRECTORY) : status.set(BookState.STATE_PODCAST_DIRECTORY);
                // Other directory types trip the assertion when assertions are enabled; with them
                // off, control leaves the switch and the book goes through the checks below.
                default: // something non-audiobook or podcast!
                    assert (false);
            }
        }

        if (Screenshot.instance.image)
            return status.set(BookState.STATE_CONVERTED_OK);

        // An empty message from canAdd means the book may be added to the convert queue; only the
        // AAX branch uses it.
        String convert_msg = library.queues.convertQueue.canAdd(b);

        if (library.hasAnyConverted(b))
            return setFilesConverted(status, BookState.STATE_CONVERTED_OK);

        if (library.hasAAX(b))
        {
            // isQueued is checked before contains, so a book both report shows as waiting rather
            // than converting.
            if (library.queues.convertQueue.isQueued(b))
                return status.set(BookState.STATE_IN_CONVERT_QUEUE);
            if (library.queues.convertQueue.contains(b))
                return status.set(BookState.STATE_CONVERTING);

            Throwable err = library.queues.convertQueue.hasError(b);
            if (err != null) {
                status.setMore(err.getMessage());
                return status.set(BookState.STATE_CONVERT_ERROR);
            }

            status.setMore(convert_msg);
            return convert_msg.isEmpty() ? status.set(BookState.STATE_READY_TO_CONVERT) : status.set(BookState.STATE_UNABLE_TO_CONVERT);
        }

        // circumstances where we can't download:

        if (library.queues.downloadQueue.isQueued(b))
            return status.set(BookState.STATE_IN_DOWNLOAD_QUEUE);
        if (library.queues.downloadQueue.contains(b))
            return status.set(BookState.STATE_DOWNLOADING);

        String download_msg = library.queues.downloadQueue.canAdd(b);

        if (library.hasAnyConverted(b))
            return setFilesConverted(status, BookState.STATE_LOCAL_AUDIO_FILE);

        Throwable err = library.queues.downloadQueue.hasError(b);
        if (err != null) {
            String msg = err.getMessage();
            if (msg != null && !msg.isEmpty())
                status.setMore(msg);
            return status.set(BookState.STATE_DOWNLOAD_ERROR);
        }

        // A non-empty reason blocks downloading: an AYCE book without AYCE permission is not a
        // purchase, a non-AYCE book that is not ignored has no audio file, and the rest (permitted
        // AYCE or ignored books) show the reason as unable to download.
        if (!download_msg.isEmpty()) {
            if (b.is_ayce()) {
                if (!DownloadPermissions.ayceAllowed()) {
                    return status.set(BookState.STATE_NOT_A_PURCHASE);
                }
            } else if (!b.isIgnored()) {
                return status.set(BookState.STATE_NO_AUDIO_FILE);
            }

            status.setMore(download_msg);
            return status.set(BookState.STATE_UNABLE_TO_DOWNLOAD);
        }

        if (APIManager.instance.accountMismatch(b)) {
            return status.set(BookState.STATE_ACCCOUNT_MISMATCH);
        }
        if (library.stats.isMissing(b)) {
            return status.set(BookState.STATE_NO_AUDIO_FILE);
        }

        return status.set(BookState.STATE_READY_TO_DOWNLOAD);
    }

    /**
     * Sets the given state, then lists in fixed order which of MP3, M4B, M4A and PDF exist; an MP3
     * and a PDF give "mp3, pdf". With none, only the state is set.
     */
    private BookStatus setFilesConverted(BookStatus status, BookState from) {
        String message = "";
        status.set(from);

        for (FileType filetype : new FileType[]{FileType.MP3, FileType.M4B, FileType.M4A, FileType.PDF}) {
            if (library.bookFiles.hasFile(filetype, status.b)) {

                if (!message.isEmpty())
                    message += ", ";
                message += filetype.name().toLowerCase();
            }
        }

        if (!message.isEmpty()) {
            status.setMore(message);
            status.stateString = "OK: "; // TODO: Translate
        }

        return status;
    }

}
