/*
 * Edits a LibraryRecord in a modal dialog built around LibrarySettingsView. The view is filled
 * from the record when the dialog area is created. A validate listener on the shell keeps the
 * error label and the OK button in step with the input. OK writes the view back into the same
 * record through fetch. open returns true only when the dialog ends with return code 0, the OK
 * code.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.views.librarysettings.LibrarySettingsView;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;

public class LibrarySettingsDialog extends JFaceDialog {
	final LibraryRecord libraryRecord;

	LibrarySettingsView librarySettingsView;

	Label err;

	private static final Log log = LogFactory.getLog(LibrarySettingsDialog.class);

	/**
	 * Edits the library currently held by LibraryManager.
	 */
	public static boolean open(Shell shell) {
		return open(shell, LibraryManager.instance.getLibrary());
	}

	public static boolean open(Shell shell, LibraryRecord libraryRecord) {
		LibrarySettingsDialog dialog = new LibrarySettingsDialog(shell, libraryRecord);

		boolean changed = dialog.open() == 0;

		return changed;
	}

	@Override
	protected void okPressed() {
		// fetch writes into the record in place; when it returns false, the dialog stays open.
		boolean ok = fetch(libraryRecord);
		if (ok) {
			super.okPressed();
		}
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		GridComposite composite = GridComposite.newFillBoth(parent);

		GridData gd = composite.gd();
		gd.horizontalIndent = 5;
		gd.verticalIndent = 5;

		librarySettingsView = new LibrarySettingsView(composite);
		librarySettingsView.populate(libraryRecord);
		getShell().setText(Translate.instance.getTranslation("LIBRARY_SETTINGS"));

		err = composite.newErrorLabel();

		GridComposite.installValidateListener(getShell(), this::validate);

		return composite;
	}

	public String validate() {
		// Once the view is disposed there is nothing to check, so an empty string, meaning no
		// error, is returned without touching the label or button.
		if(librarySettingsView.isDisposed()) return "";

		String s = librarySettingsView.validate();

		err.setText(s);
		getButton(IDialogConstants.OK_ID).setEnabled(s.isEmpty());
		return s;
	}


	protected LibrarySettingsDialog(Shell parentShell, LibraryRecord libraryRecord) {
		super(parentShell);
		this.libraryRecord = libraryRecord;
	}

	public boolean fetch(LibraryRecord r) {
		return librarySettingsView.fetch(r);
	}

}
