/*
 * Works out the state shown for a book as a chain of checks that returns at the first match. The
 * transcribe queue comes first, then the book's directory type with its media files, a static
 * image flag and the podcast-parent case. Next come the converted and AAX files together with
 * convert-queue state, or otherwise the download queue, permissions and account. getStatus wraps
 * the chain and fills stateString from the state's name through Translate. Because order decides
 * the result, a book that is queued reports its queue state even if other conditions also hold.
 */
package org.jallavex.desktop.swt.manager;

import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.BookState;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.DownloadPermissions;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.SortedFileEntryList;

public class DetermineBookStatus {
	final Audible library;

	public DetermineBookStatus(Audible library) {
		this.library = library;
	}

	public BookStatus getStatus(Book book) {
		// Returns null for a null book, or when the static Audible.instance is null; the library
		// field itself is not checked here.
		if (book == null || Audible.instance == null) return null;
		BookStatus bookStatus = getBookStatusImpl(book);
		bookStatus.stateString = Translate.instance.getString(bookStatus.state.name());
		return bookStatus;

	}

	private BookStatus getBookStatusImpl(Book book) {
		BookStatus status = new BookStatus(book);


		// isQueued is tested before contains, so a book reports transcribing only when contains is
		// true and isQueued is false.
		if (library.queues.transcribeQueue.isQueued(book)) return status.set(BookState.STATE_IN_TRANSCRIBE_QUEUE);
		if (library.queues.transcribeQueue.contains(book)) return status.set(BookState.STATE_TRANSCRIBING);

		// A book with a directory type is judged by its folder's media files. An unknown type
		// trips the assert only when assertions are enabled, and the labeled break falls through
		// to the regular checks.
		DirectoryType dt = library.getDirectoryType(book);
		directoryCheck:
		if (dt != null) {
			switch (dt) {

				case podcast:
					if (book.isPodcastParent()) return status.set(BookState.STATE_PODCAST_DIRECTORY);
					break;
				case audiobook:
					break;
				default:
					assert false;
					// unknown directory type: fall back to the regular checks below
					break directoryCheck;
			}

			SortedFileEntryList files = library.getMediaFiles(book);
			boolean err = files.isEmpty() || book.has(BookElement.info_link_error);
			if (err) {
				// When the folder has no files and also a link error, "No files found" wins as the
				// extra text.
				status.setMore(files.isEmpty() ? "No files found" : book.get(BookElement.info_link_error));
				return dt == DirectoryType.audiobook ? status.set(BookState.STATE_AUDIOBOOK_DIRECTORY_ERROR) : status.set(BookState.STATE_PODCAST_DIRECTORY_ERROR);
			}

			// For example, a folder holding an AAX file but nothing converted gives
			// READY_TO_CONVERT, and a folder with neither gives READY_TO_DOWNLOAD.
			if (!files.hasAnyConverted()) {
				if (files.hasAAX()) return status.set(BookState.STATE_READY_TO_CONVERT);

				return status.set(BookState.STATE_READY_TO_DOWNLOAD);
			} else {
				return dt == DirectoryType.audiobook ? status.set(BookState.STATE_AUDIOBOOK_DIRECTORY) : status.set(BookState.STATE_PODCAST_DIRECTORY);
			}
		}
		if (Screenshot.instance.image) {
			return status.set(BookState.STATE_CONVERTED_OK);
		}
		if (book.isPodcastParent())
			return status.set(BookState.STATE_PODCAST_DIRECTORY);


		// canAdd returns "" when the book can be queued, and otherwise a reason, which below
		// becomes the extra text of UNABLE_TO_CONVERT.
		String convert = library.queues.convertQueue.canAdd(book);

		if (library.hasAnyConverted(book)) {
			return setFilesConverted(status, BookState.STATE_CONVERTED_OK);
		}

		if (library.hasAAX(book)) {

			if (library.queues.convertQueue.isQueued(book)) return status.set(BookState.STATE_IN_CONVERT_QUEUE);
			if (library.queues.convertQueue.contains(book)) return status.set(BookState.STATE_CONVERTING);

			Throwable th = library.queues.convertQueue.hasError(book);

			if (th != null) {
				String err = th.getMessage();
				if (err == null) err = "";
				// A null message becomes "", so only the translated prefix shows. Otherwise only
				// the first line is kept, cut to 90 characters plus "..."; a 120-character line
				// shows its first 90 characters.
				int ch = err.indexOf('\n');

				if (ch != -1) err = err.substring(0, ch);
				if (err.length() > 90) err = err.substring(0, 90) + "...";

				status.setMore(Translate.instance.getTranslation("MESSAGE_BOX_TITLE_ERROR")+" "+err);

				return status.set(BookState.STATE_CONVERT_ERROR);
			}


			if (convert.isEmpty()) {
				status.set(BookState.STATE_READY_TO_CONVERT);
				LibraryRecord libraryRecord = library.libraryRecord();
				if (libraryRecord.split_automatically) {
					// With automatic splitting by chapter, the chapter count is added as extra
					// text, for example "(Chapters: 12)" when the translation is "Chapters".
					if (libraryRecord.split_by_chapter) {
						String more = "(" + Translate.instance.getTranslation("BOOK_ELEM_CHAPTERS") + ": " + book.getChapterCount() + ")";
						status.setMore(more);
					} else if (libraryRecord.split_by_time) {
						long ms = book.getDurationMS();
					}
				}

			} else {
				status.setMore(convert);
				status.set(BookState.STATE_UNABLE_TO_CONVERT);
			}

			return status;
		} else {


			if (library.queues.downloadQueue.isQueued(book)) return status.set(BookState.STATE_IN_DOWNLOAD_QUEUE);
			if (library.queues.downloadQueue.contains(book)) return status.set(BookState.STATE_DOWNLOADING);


			var download = library.queues.downloadQueue.canAdd(book);

			// Converted local files win over a download error or permission check, but only once
			// the download queue states above have been ruled out.
			if (library.hasAnyConverted(book)) {
				return setFilesConverted(status, BookState.STATE_LOCAL_AUDIO_FILE);
			}

			Throwable th = library.queues.downloadQueue.hasError(book);

			if (th != null) {
				String m = th.getMessage();
				if (m != null && !m.isEmpty()) status.setMore(m);
				return status.set(BookState.STATE_DOWNLOAD_ERROR);
			}

			// not ayce permitted.
			if (!download.isEmpty() && (book.is_ayce() || book.isPodcast() || book.isPodcastParent()) && !DownloadPermissions.ayceAllowed()) {
				return status.set(BookState.STATE_NOT_A_PURCHASE);
			}

			// account mismatch?
			if (APIManager.instance.accountMismatch(book) && !Screenshot.instance.image) {
				return status.set(BookState.STATE_ACCOUNT_MISMATCH);
			}

			// canAdd is asked again after the checks above: "" means ready to download, and any
			// other text is shown with DOWNLOAD_ERROR.
			String dl = library.queues.downloadQueue.canAdd(book);


			if (dl.isEmpty()) return status.set(BookState.STATE_READY_TO_DOWNLOAD);

			status.setMore(dl);
			return status.set(BookState.STATE_DOWNLOAD_ERROR);
		}


	}

	private BookStatus setFilesConverted(BookStatus status, BookState state) {
		status.set(state);
		status.stateString = "OK";
		return status;
	}


}
