/*
 * Shows library statistics as a two-column grid of name and value labels, one pair for each
 * LibraryStat that display accepts, and reacts to clicks on a pair by switching view mode, opening
 * a dialog or filtering the book list. Connection, license, library-status and health callbacks
 * all lead to _update, which goes through a GUICache built to run populate. populate colours and
 * fills each value from LibraryStatusManager, then showHealthRows shows the Can_Upgrade and
 * Removed_From_Audible rows only when their book lists are non-empty. Stats that are not displayed
 * leave trailing null slots in the arrays, so the loops skip nulls.
 */
package org.jallavex.desktop.swt.manager.views;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.Audible;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.audible.ConnectionListener;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.audible.bookstatus.BookFilter;
import org.jallavex.audible.bookstatus.BookFilterListener;
import org.jallavex.audible.bookstatus.BookFilterManager;
import org.jallavex.audible.bookstatus.LibraryHealth;
import org.jallavex.audible.bookstatus.LibraryStat;
import org.jallavex.audible.bookstatus.LibraryStatsListener;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.audible.bookstatus.ViewMode;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.license.ILicenseListener;
import org.jallavex.desktop.swt.gui.cache.GUICache;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.dialogs.LicenseDialog;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.license.State;

public class LibraryStatusPanel extends GridComposite implements ConnectionListener, LibraryStatsListener, ILicenseListener, BookFilterListener {
	/**
	 * Value labels indexed in the order the displayed stats are created, not by enum ordinal;
	 * labels holds the matching name label at the same index, and slots past the last displayed
	 * stat stay null.
	 */
	final Label[] stats = new Label[LibraryStat.values().length];
	final Label[] labels = new Label[LibraryStat.values().length];


	private static final Log log = LogFactory.getLog(LibraryStatusPanel.class);
	@Override
	public void bookFilterChanged(BookFilter filter) {

	}


	@Override
	public void statusUpdated() {
		_update();
	}


	@SuppressWarnings("unused")
	public String checkLayout() {
		int lw = labels[0].getBounds().width;
		int sw = stats[0].getBounds().width;
		int w = getBounds().width;

		int expected = stringWidth(labels[0], labelWidthChars);
		assert w != 0;
		assert lw != 0;
		assert sw != 0;

		return "library_panel width=" + w + " label width=" + lw + "expected=" + expected + " for string of length " + labelWidthChars + " stats width=" + sw;
	}

	/**
	 * One instance is shared by the name label and value label of a row, so both cells react the
	 * same way.
	 */
	class StatusClick extends MouseAdapter {

		final LibraryStat status;


		StatusClick(LibraryStat s) {
			status = s;
		}


		@Override
		public void mouseDown(MouseEvent mouseEvent) {
			super.mouseDown(mouseEvent);

			// Clicks are ignored while the main window's activateWatcher is inactive.
			if (!MainWindow.instance.activateWatcher.isActive())
				return;

			// These four stats act directly and return; all other stats fall through to the filter
			// below.
			switch (status) {
				case License:
					LicenseDialog.showLicenseDialog(getShell());
					return;

				case Connected:
					CommandCenter.instance.execute(Command.Manage_Accounts);
					return;
				case Books:
					BookFilterManager.instance.setViewMode(ViewMode.Audiobooks);
					return;
				case Podcasts:
					BookFilterManager.instance.setViewMode(ViewMode.Podcasts);
					return;
			}

			System.out.println("StatusClick click:" + status);
			// A filterable stat narrows the book list to that status, and any other stat clears
			// the status filter.
			if (status.canFilterByStatusType()) {
				BookFilterManager.instance.setStatus(status);
			} else {
				BookFilterManager.instance.setStatus((LibraryStat) null);
			}
		}
	}

	/**
	 * Character count used as the minimum width of each value label and by checkLayout.
	 */
	int labelWidthChars = 11;

	LibraryStatusPanel(Composite c) {
		super(c, SWT.NONE);


		initLayout(2, false, GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);

		// Filter changes are received but ignored; connection, license, status and health changes
		// all end in _update.
		BookFilterManager.instance.addListener(this);
		AudibleConnectionState.instance.addListener(this);
		AppLicense.instance.addListener(this);
		LibraryStatusManager.instance.addListener(this);
		LibraryHealth.instance.addListener(this::_update);
		getGridData().minimumWidth = 50; // required min size

		// labelWidth
		int minLabelWidth = 0;
		int minStatWidth = labelWidthChars;

		for (LibraryStat e : LibraryStat.values()) {
			if (display(e)) {
				if (e != LibraryStat.Can_Upgrade && e != LibraryStat.Removed_From_Audible) {
					int len = e.displayName().length() + 1;
					minLabelWidth = Math.max(minLabelWidth, len);
				}
			}
		}

		// index counts only displayed stats, which keeps stats and labels aligned pair by pair.
		int index = 0;
		for (LibraryStat e : LibraryStat.values()) {
			if (display(e)) {
				Label l = newLabel();
				l.setText(e.displayName() + ": ");
				l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
				l.setFont(FontShop.instance.tableFontBold());
				l.setToolTipText(Translate.instance.tipName(e.name().toUpperCase()));

				// Names of stats that can filter get the interactive style.
				if (e.canFilterByStatusType()) {
					Theme.instance.setForeground(l, Style.interactive);
				}

				Label d = newLabel();
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				d.setLayoutData(gd);

				d.setFont(FontShop.instance.tableFont());
				// The stat is stored on the value label, and populate and showHealthRows read it
				// back to decide which value to show.
				d.setData(e);
				setMinCharWidth(d, minStatWidth);

				StatusClick clickHandler = new StatusClick(e);
				l.addMouseListener(clickHandler);
				d.addMouseListener(clickHandler);

				stats[index] = d;
				labels[index] = l;
				index++;
			}
		}
		// Runs once here so the health rows start shown or hidden before the first update.
		showHealthRows();
	}


	/**
	 * Only Downloading has an image; every other stat gets null.
	 */
	private Image getImage(LibraryStat e) {
		Image i = null;

		if (e == LibraryStat.Downloading) {
			i = PaintShop.getImage("images/downloading.png");
		}
		return i;
	}


	/**
	 * With no Audible.instance, all values are blanked and showHealthRows is skipped, so the
	 * health rows keep their last state.
	 */
	private void populate() {
		if (Audible.instance == null) {
			for (Label s : stats) {
				if (s != null) {
					s.setText("");
				}
			}
			return;
		}
		for (Label s : stats) {

			if (s != null) {

				LibraryStat e = (LibraryStat) s.getData();
				Style color = Style.foreground;
				// License uses success unless the license is a demo, Connected takes its style
				// from the connection state, and every other stat uses the plain foreground.
				switch (e) {
					case License:
						if (!AppLicense.instance.isDemo()) {
							color = Style.success;
						} else {
							color = Style.interactive;
						}
						break;
					case Connected:
						color = AudibleConnectionState.instance.getStyle();
						break;
				}

				Theme.instance.setForeground(s, color);
				String value = LibraryStatusManager.instance.getStatus(e);
				s.setText(value);

			}

		}

		// Show/hide Can Upgrade and Removed from Audible rows
		showHealthRows();
	}

	/**
	 * Each health row shows its book count, so 3 upgrades show "3"; an empty or null list clears
	 * the text and excludes both labels from the grid so the row takes no space. The parent is
	 * laid out again only when some label's exclude flag or visibility actually changed.
	 */
	private void showHealthRows() {
		boolean changed = false;
		for (int i = 0; i < stats.length; i++) {
			Label s = stats[i];
			if (s == null) continue;

			LibraryStat e = (LibraryStat) s.getData();
			java.util.List<Book> books = null;

			if (e == LibraryStat.Can_Upgrade) {
				books = LibraryHealth.instance.getUpgrades();
			} else if (e == LibraryStat.Removed_From_Audible) {
				books = LibraryHealth.instance.getRemoved();
			} else {
				continue;
			}

			boolean show = books != null && !books.isEmpty();
			s.setText(show ? String.valueOf(books.size()) : "");

			for (Label l : new Label[]{labels[i], s}) {
				GridData gd = (GridData) l.getLayoutData();
				if (gd.exclude != !show || l.getVisible() != show) {
					gd.exclude = !show;
					l.setVisible(show);
					changed = true;
				}
			}
		}
		if (changed) {
			getParent().layout(true, true);
		}
	}

	/**
	 * Update requests go through this cache, which is built to run populate, instead of calling
	 * populate directly.
	 */
	GUICache cache = new GUICache(500, () -> populate(), "libraryStatusPanel cache");

	private void _update() {
		cache.update();
	}

	@Override
	public void connectionChanged() {
		_update();
	}


	/**
	 * Consulted only when the constructor builds the rows. License appears only if the license
	 * state is not valid at that time; later license changes recolour the row but never add or
	 * remove it.
	 */
	public boolean display(LibraryStat s) {
		switch (s) {
			case License:
				return AppLicense.instance.getState() != State.valid;

			case Connected:
			case Books:
			case Podcasts:
			case To_Convert:
			case Downloading:
			case To_Download:
			case Converting:
			case Missing_Links:
			case Hours:
			case Ignored:
			case MP3_Files:
			case M4B_Files:
			case PDFs:
				return true;

			case AYCE:
			case M4A_Files:
				return false;
			case AAX_Files:
				return false;

			case Duplicates:
			case Has_Transcripts:
				return false;

			case Can_Upgrade:
			case Removed_From_Audible:
				return true;

		}
		assert (false);
		return true;
	}


	@Override
	public void audiblePageVisited(IHtmlPage page) {
	}

	@Override
	public void licenseChanged(AppLicense s, State prevState, State newState) {
		// The License stat is refreshed in the manager first so that populate reads the new value.
		LibraryStatusManager.instance.update(LibraryStat.License);
		_update();
	}
}
