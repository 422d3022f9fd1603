/*
 * Works out a single display state for a book by running checks in a fixed priority, where the
 * first match returns. The checks cover a local audiobook or podcast folder, screenshot mode,
 * podcast parents, converted files, AAX files and their convert-queue state, then download-queue
 * state, errors, purchase permissions and account mismatch. getStatus wraps that result and fills
 * in a translated state name. Because earlier checks win, reordering them changes which state a
 * book shows.
 */
package org.jallavex.desktop.swt.manager;

import static org.jallavex.audible.BookState.*;

import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.BookState;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.SortedFileEntryList;

public class DetermineBookStatus {
	final Audible library;

	public DetermineBookStatus(Audible library) {
		this.library = library;
	}

	public BookStatus getStatus(Book book) {
		// Returns null when there is no book or when the static Audible instance is unset, even
		// though the checks use the library passed to the constructor.
		if (book == null || Audible.instance == null) return null;
		BookStatus status = getBookStatusImpl(book);
		status.stateString = Translate.instance.getString(status.state.name());
		return status;
	}


	private BookStatus getBookStatusImpl(Book book) {

		BookStatus status = new BookStatus(book);

		DirectoryType directoryType = library.getDirectoryType(book);
		// A non-null directory type means the book is a local folder. No media files gives a
		// directory error; files with nothing converted give ready-to-convert if any AAX is
		// present, otherwise ready-to-download.
		if (directoryType != null) {
			switch (directoryType) {
				case audiobook:
				case podcast:
					SortedFileEntryList files = library.getMediaFiles(book);
					boolean err = files.isEmpty();

					if (err) {
						status.setMore( "No files found");

						return (directoryType == DirectoryType.audiobook) ? status.set(STATE_AUDIOBOOK_DIRECTORY_ERROR) : status.set(STATE_PODCAST_DIRECTORY_ERROR);
					}
					if (!files.hasAnyConverted()) {
						if (files.hasAAX()) {
							return status.set(STATE_READY_TO_CONVERT);
						} else {
							return status.set(STATE_READY_TO_DOWNLOAD);
						}
					}

					return (directoryType == DirectoryType.audiobook) ? status.set(STATE_AUDIOBOOK_DIRECTORY) : status.set(STATE_PODCAST_DIRECTORY);
				default:
					assert (false);
			}
		}
		if (Screenshot.instance.image) return status.set(BookState.STATE_CONVERTED_OK);

		if (book.isPodcastParent()) {
			return status.set(STATE_PODCAST_DIRECTORY);
		}

		// canAdd yields an empty string when the book may be added, otherwise the reason; this
		// result is used only in the AAX branch below.
		String convert = library.queues.convertQueue.canAdd(book);
		if (library.hasAnyConverted(book)) {
			return setFilesConverted(status, STATE_CONVERTED_OK);
		}
		if (library.hasAAX(book)) {
			// Book has an aax file. (Not converted)
			if (library.queues.convertQueue.isQueued(book)) {
				return status.set(STATE_IN_CONVERT_QUEUE);
			}
			if (library.queues.convertQueue.contains(book)) {
				return status.set(STATE_CONVERTING);
			}
			Throwable th = library.queues.convertQueue.hasError(book);
			if (th != null) {
				String err = th.getMessage();
				if (err == null) err = "";
				// The error shown is cut to its first line and then to 90 characters. A
				// single-line message of 120 characters becomes its first 90 plus "...".
				int newline = err.indexOf('\n');

				if (newline != -1) err = err.substring(0, newline);

				if (err.length() > 90) err = err.substring(0, 90) + "...";

				status.setMore(Translate.instance.getTranslation("MESSAGE_BOX_TITLE_ERROR") + " " + err);
				return status.set(STATE_CONVERT_ERROR);
			}
			if (convert.isEmpty()) {
				status.set(STATE_READY_TO_CONVERT);

				LibraryRecord libraryRecord = library.libraryRecord();

				// Only automatic splitting by chapter adds extra text, such as "(Chapters: 12)"
				// with the translated label; splitting by time adds none.
				if (libraryRecord.split_automatically) {
					if (libraryRecord.split_by_chapter) {
						String more = "(" + Translate.instance.getTranslation("BOOK_ELEM_CHAPTERS") + ": " + book.numChapters() + ")";

						status.setMore(more);
					} else if (libraryRecord.split_by_time) {
						long duration = book.getDurationMS();
					}
				}


			} else {
				status.setMore(convert);
				status.set(STATE_UNABLE_TO_CONVERT);
			}
			return status;
		}



		if (library.queues.downloadQueue.isQueued(book)) {
			return status.set(STATE_IN_DOWNLOAD_QUEUE);
		}
		if (library.queues.downloadQueue.contains(book)) {
			return status.set(STATE_DOWNLOADING);
		}



		String download = library.queues.downloadQueue.canAdd(book);


		if (library.hasAnyConverted(book)) {
			return setFilesConverted(status, STATE_LOCAL_AUDIO_FILE);
		}

		Throwable th = library.queues.downloadQueue.hasError(book);
		if (th != null) {
			String m = th.getMessage();
			if (m != null && !m.isEmpty()) {
				status.setMore(m);
			}
			return status.set(STATE_DOWNLOAD_ERROR);
		}


		// A book that cannot be downloaded and is AYCE, a podcast or a podcast parent counts as
		// not a purchase only when AYCE downloads are not permitted.
		if (!download.isEmpty() && (book.is_ayce() || book.isPodcast() || book.isPodcastParent()) && !DownloadPermissions.ayceAllowed()) {
			return status.set(STATE_NOT_A_PURCHASE);
		}

		// The account-mismatch state is skipped in screenshot mode.
		if (APIManager.instance.accountMismatch(book) && !Screenshot.instance.image) {
			return status.set(STATE_ACCOUNT_MISMATCH);
		}

		// Falls through to here when no earlier state matched; a non-empty reason becomes the
		// extra text of a download error.
		String downloadCheck = library.queues.downloadQueue.canAdd(book);
		if (downloadCheck.isEmpty()) {
			return status.set(STATE_READY_TO_DOWNLOAD);
		}

		status.setMore(downloadCheck);
		return status.set(STATE_DOWNLOAD_ERROR);
	}

	/**
	 * Sets the given state and marks the state text as "OK".
	 */
	private BookStatus setFilesConverted(BookStatus status, BookState state) {
		status.set(state);
		status.stateString = "OK";
		return status;
	}
}
