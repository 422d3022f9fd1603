package org.jallavex.desktop.swt.manager;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.ConnectionListener;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.library.FileRootKind;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.queues.JobProgressListener;
import org.jallavex.queues.JobsStatus;
import org.jallavex.util.AIHelp;
import org.jallavex.webserver.NetAddresses;

// Manage hints for user.
public enum HintManager implements ConnectionListener, BookListener, JobProgressListener {

	instance;

	/**
	 * An empty library shows the quick-start text, and any other library shows the full status. It
	 * returns early while no Audible instance exists.
	 */
	@Override
	public void libraryChanged(Audible a) {
		if (Audible.instance == null) {
			return;
		}
		int count = a.getBooks().size();
		if (count == 0)
			this.setQuickSetup();
		else {
			instance.showStatus();
		}
	}

	// Returns the most recent last scan date across all credential accounts, or 0 if never synced.
	private long getLastSyncTime() {
		// With no accounts, or only accounts never scanned, the result stays 0.
		long latest = 0;
		for (Credentials c : AccountManager.instance.getCredentials()) {
			latest = Math.max(latest, c.getLastScanDate());
		}
		return latest;
	}

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000; the L suffix makes the product a long.
	 */
	static final long SYNC_STALE_MS = 24 * 60 * 60 * 1000L;

	private boolean isSyncStale() {
		long lastSync = getLastSyncTime();
		// A never-synced library is not stale, so a connected user sees the up-to-date wording
		// with the "never" text. A sync 30 hours ago is 108,000,000 ms, which exceeds 86,400,000,
		// so it is stale.
		if (lastSync == 0) return false; // Never synced
		return System.currentTimeMillis() - lastSync > SYNC_STALE_MS;
	}

	/**
	 * Delegates to CommandCenter; the private two-argument overload below builds its own anchor
	 * with custom text instead.
	 */
	String link(Command c) {
		return CommandCenter.instance.commandLink(c);
	}

	/**
	 * Listener callbacks go through here so a failure while rendering is only logged and never
	 * propagates to the notifier.
	 */
	public void showTasksToDo() {
		try {
			showStatus();
		} catch (Throwable th) {
			log.error("showStatus failed", th);
		}
	}

	final Translate translate = Translate.instance;

	public void showStatus() {
		Audible audible = Audible.instance;
		if (audible == null)
			return;
		// Reads preferences from AudibleGUI.instance, which must already exist.
		Prefs prefs = AudibleGUI.instance.prefs;

		StringBuilder msg = new StringBuilder();
		if (AppLicense.instance.isDemo()) {
			msg.append(translate.getString("HINT_DEMO")).append("\n");
		} else {
			msg.append(translate.getString("HINT_REGISTERED")).append("\n");
		}

		// Sync freshness — time since last Audible library sync
		String timeAgo;
		long last = getLastSyncTime();
		if (last != 0) {
			long delta = System.currentTimeMillis() - getLastSyncTime();
			timeAgo = org.jallavex.desktop.swt.i8n.TimeAgoString.timeAgo(delta);
		} else {
			timeAgo = translate.getTranslation("NEVER");
		}

		AudibleConnectionState.ConnectionHint connHint = AudibleConnectionState.instance.getConnectionHint();

		// Only the three listed hints add text; any other value leaves just the newline below.
		switch (connHint) {
			case HINT_NOT_CONNECTED:
				msg.append(translate.format("HINT_STATUS_NOT_CONNECTED", link(Command.Connect)));
				break;
			case HINT_CONNECT_ERRORS:
				msg.append(translate.format("HINT_STATUS_ERRORS", link(Command.Manage_Accounts)));
				break;
			case HINT_CONNECTED:
				// check last sync freshness
				if (isSyncStale()) {
					msg.append(translate.format("HINT_STATUS_SYNC_STALE", timeAgo, link(Command.Sync_Quick)));
				} else {
					msg.append(translate.format("HINT_STATUS_UP_TO_DATE", timeAgo, link(Command.Sync_Quick)));
				}
				break;
		}
		msg.append("\n");

		// Queue sizes feed both the jobs line and the download/convert suggestions below.
		int dls = AudibleQueues.instance.downloadQueue.size();
		int converts = AudibleQueues.instance.convertQueue.size();
		if (dls > 0 || converts > 0) {
			msg.append(translate.format("HINT_JOBS", dls, converts)).append("\n");
		}

		Collection<Book> dl = audible.stats.toDownload();
		Collection<Book> conv = audible.stats.toConvert();

		// Only suggest manual download/convert when the auto setting is off and nothing is queued.
		boolean showDL = dl.size() > 0 && !prefs.autoDownload && dls == 0;
		boolean showConvert = conv.size() > 0 && !prefs.autoConvert && converts == 0;

        if (showDL) {
            // formatPlural chooses the plural form from the count, and the count is also passed as
            // a format argument.
            msg.append(translate.formatPlural(dl.size(), "HINT_STATUS_TO_DOWNLOAD", dl.size(), link(Command.Download_All)));
            msg.append("\n");
        }
        if (showConvert) {
            msg.append(translate.formatPlural(conv.size(), "HINT_STATUS_TO_CONVERT", conv.size(), link(Command.Convert_All), Audible.instance.convertFormat().displayName()));
            msg.append("\n");
        }

        msg.append(translate.format("HINT_STATUS_TO_FORMAT", prefs.format, link(Command.Preferences)));
        msg.append("\n");

        appendNewFeatures(msg);

		// The library path line is added only when the BOOKS root exists, linked by its file URI.
		FileEntry books = audible.bookFiles.getRoot(FileRootKind.BOOKS);

		if (books.exists()) {
			String link = "<a href='" + books.toURI() + "'>" + books.getAbsolutePath() + "</a>";
			msg.append(translate.format("HINT_STATUS_LIBRARY_PATH", link));
			msg.append("\n");
		}

		// updateHint starts empty and is appended after a blank line once it holds text.
		if (!updateHint.isEmpty()) {
			msg.append("\n").append(this.updateHint).append("\n");
		}

		String hint = VersionCheck.instance.getHintInfo();
		if (!hint.isEmpty()) {
			msg.append("\n\n").append(hint);
		}


		if (AIHelp.instance.getEnabled()) {
			String link = link(Command.AI_Help);
			msg.append("\n\n").append(translate.format("AI_HELP_AVAILABLE", link));
		}
		String s = msg.toString();
		setHintMessage(s);

	}

	/**
	 * Returns an HTML anchor that runs the given Command, with the given link text.
	 */
	private String link(Command c, String text) {
		// The command name becomes the link target and the text is inserted as given.
		return "<a href='cmd://" + c.name() + "'>" + text + "</a>";
	}

	private String serverURL() {
	    Prefs prefs = AudibleGUI.instance.prefs;
	    // Builds the local web server's URL from the saved host and port preferences.
	    return NetAddresses.serverUrl(prefs.webServerHost, prefs.webServerPort);
    }

    // Appends the "new features" block: transcribe and local server lines.
    private void appendNewFeatures(StringBuilder msg) {
        AudibleGUI gui = AudibleGUI.instance;
        if (gui == null) return;

        StringBuilder lines = new StringBuilder();
        // Transcribe: only when there are books.
        if (gui.bookCount() > 0) {
            String action;
            if (gui.firstTranscribedBook() != null) {
                action = link(Command.Try_Transcribe, translate.getString("HINT_NEW_TRANSCRIBE_VIEW"));
            } else if (gui.welcomeToTranscribe() != null) {
                action = link(Command.Try_Transcribe, translate.getString("HINT_NEW_TRANSCRIBE_WELCOME"));
            } else {
                action = translate.getString("HINT_NEW_TRANSCRIBE_SELECT");
            }
            lines.append(translate.format("HINT_NEW_TRANSCRIBE", action)).append("\n");
        }
        // Local server: link to open it when running, otherwise to turn it on in preferences.
        String action;
        // When the server is running the line links to its URL; otherwise it links to Preferences.
        if (WebServerLauncher.isRunning()) {
            String url = serverURL();
            action = "<a href='" + url + "'>" + translate.getString("HINT_NEW_SERVER_OPEN") + "</a>";
        } else {
            action = link(Command.Preferences, translate.getString("HINT_NEW_SERVER_TURN_ON"));
        }
        lines.append(translate.format("HINT_NEW_SERVER", action)).append("\n");
        // Skip the whole block when there are no lines.
        if (lines.length() == 0) return;

        msg.append("\n").append(translate.getString("HINT_NEW_FEATURES")).append("\n");
        msg.append(lines);
    }

    private static final Log log = LogFactory.getLog(HintManager.class);

	/**
	 * Steps for the yes/no hint mechanism, each tracked by its ordinal in needHint.
	 */
	enum HINT {
		CONNECT, RESCAN, DOWNLOAD, CONVERT;
	} // successively ask for new steps.

	String lastMessage = "";
	String updateHint = "";

	public void checkHints() {
	}

	/**
	 * Gate for accessibilityUpdate; while false, job status events do not change the panel.
	 */
	static boolean useJobsStatus = false;

	// hints disabled
	static boolean enabled = false;

	/**
	 * One flag per HINT constant, indexed by ordinal and sized from values(), so adding a constant
	 * grows the array.
	 */
	boolean[] needHint = new boolean[HINT.values().length];

	void enableHint(HINT h) {
		needHint[h.ordinal()] = true;
	}

	/**
	 * Returns false for every step while enabled is false, whatever the flags hold.
	 */
	boolean needHint(HINT h) {
		if (!enabled)
			return false;
		return needHint[h.ordinal()];
	}

	boolean askHint(HINT h) {
		// Message keys are built from the constant name, such as "HINT_CONNECT_TITLE" and
		// "HINT_CONNECT_BODY".
		boolean showB = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), "HINT_" + h + "_TITLE", "HINT_" + h.name() + "_BODY");
		return showB;
	}

	/**
	 * Unlike the per-step overload, this is true only when the library has no books.
	 */
	public boolean needHint() {
		return Audible.instance.getBookCount() == 0;
	}

	/**
	 * Registers for connection events, enables every step when the library is empty, then offers
	 * the CONNECT step.
	 */
	private void initialCheck() {
		AudibleConnectionState.instance.addListener(this);

		if (Audible.instance.getBookCount() == 0) {
			for (HINT h : HINT.values()) {
				enableHint(h);
			}
		}
		setState(HINT.CONNECT);
	}

	/**
	 * Runs on the UI thread: clears any book selection first, then replaces the summary panel
	 * text.
	 */
	private void _populateSumary(String msg) {
        if (!BookNotifier.getInstance().getSelected().isEmpty()) {
            BookNotifier.getInstance().clearSelectedBooks();
        }
        org.jallavex.desktop.swt.manager.views.SummaryPanel.instance.setText(msg);
    }
    /**
     * Safe to call from any thread, because the panel update is deferred through SWTAsync.run.
     */
    public void setHintMessage(final String translatedMessage) {
		SWTAsync.run(() -> _populateSumary(translatedMessage));
	}

	/**
	 * Puts the convert format name and the base directory in bold inside the quick-start text,
	 * bolds every "F1" in the translation, shows the result and also returns it.
	 */
	public String setQuickSetup() {
		String encoding = "<strong>" + Audible.instance.convertFormat().name() + "</strong>";
		String fp = org.jallavex.Directories.BASE.getPath();
		String path =  "<strong>" + fp + "</strong>";
		String s = translate.format("QUICKSTART_BODY", encoding, path);
		s = s.replace("F1", "<strong>F1</strong>");
		setHintMessage(s);
		return s;
	}

	/**
	 * The flag is cleared before asking, so each step is offered at most once, and its action runs
	 * only on a yes.
	 */
	private void setState(HINT h) {
		if (needHint(h)) {
			needHint[h.ordinal()] = false;
			if (askHint(h))
				performHint(h);
		}
	}

	/**
	 * Only CONNECT and RESCAN have actions; DOWNLOAD and CONVERT do nothing here.
	 */
	private void performHint(HINT h) {
		switch (h) {
		case CONNECT:
			CommandCenter.instance.execute(Command.Browser);
			break;
		case RESCAN:
			CommandCenter.instance.execute(Command.Sync_Full);
			break;
		}

	}

	@Override
	public void connectionChanged() {
		// The status is refreshed only when at least one account exists.
		if (org.jallavex.audible.api.AccountManager.instance.hasAnyAccounts()) {
			showTasksToDo();
		}
	}

	@Override
	public void audiblePageVisited(IHtmlPage page) {
		// ignore
	}

	/**
	 * Job status text replaces the panel only when useJobsStatus is set, the GUI exists and no
	 * book is selected.
	 */
	@Override
	public void accessibilityUpdate(JobsStatus jobs) {
		if (!useJobsStatus)
			return;
		if (AudibleGUI.instance == null)
			return;

		if (AudibleGUI.instance.getSelected().isEmpty())
			setHintMessage(jobs.text);
	}

	@Override
	public void booksSelected(List<Book> list) {
		if (list.isEmpty()) {
			boolean show = useJobsStatus && AudibleGUI.instance.accessibilityEnabled();
			show = true;
			if (show) {
				JobsStatus status = AudibleQueues.instance.jobProgressManager.getStatus();
				if (status.jobInProgress > 0)
					setHintMessage(status.text);
				else
					showTasksToDo();
			}
        }
    }

    // Re-renders the hint panel if nothing is selected.
    public void updateHintIfShown() {
        if (AudibleGUI.instance.getSelected().isEmpty()) {
            showTasksToDo();
        }
    }

	// Re-renders the hint panel when books change.
	@Override
	public void booksUpdated() {
		updateHintIfShown();
	}
}
