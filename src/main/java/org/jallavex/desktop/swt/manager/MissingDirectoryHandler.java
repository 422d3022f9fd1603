/*
 * Resolves an unusable directory setting by validating it and, while it is invalid, asking the
 * user to try again, locate another folder, use the default, or quit. fixDirectoryPath loops until
 * it can return a valid path, and returns null on quit or on any fatal error.
 * promptMissingDirectory shows the dialog whose choices are the MISSING constants.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;

public class MissingDirectoryHandler implements IMissingDirectoryHandler {
	/**
	 * All values are passed as the dialog's choices, with MISSING_DIRECTORY_TRY_AGAIN as the
	 * default.
	 */
	public static enum MISSING {
		MISSING_DIRECTORY_TRY_AGAIN, MISSING_DIRECTORY_LOCATE, MISSING_DIRECTORY_DEFAULT, COMMAND_QUIT,;
	}

	public MissingDirectoryHandler() {
		System.currentTimeMillis();
	}

	private static final Log log = LogFactory.getLog(MissingDirectoryHandler.class);

	@Override
	public String fixDirectoryPath(Directories d, String badPath, String defaultPath) {
		try {
			String err;

			// The loop ends only by return; a cancelled or invalid locate, or a failed retry, goes
			// back to validation and prompts again.
			while (true) {
				// check the path, prompt user if it is not valid
				err = Directories.isValid(d, badPath);
				if (err.isEmpty()) { // no error? great
					return badPath;
				}
				MISSING choice = promptMissingDirectory(d, badPath, err, defaultPath);
				switch (choice) {
				case COMMAND_QUIT:
					return null;
				case MISSING_DIRECTORY_DEFAULT:
					err = Directories.isValid(d, defaultPath);
					if (!err.isEmpty()) {
						log.warn("default path not a valid directory?! " + defaultPath + " : " + err);
						// A missing default is created with mkdirs and checked again; if it is
						// still invalid, an error is shown and null returned.
						new File(defaultPath).mkdirs();
						err = Directories.isValid(d, defaultPath);
						if (!err.isEmpty()) {
							MessageBoxFactory.showError(null, "Fatal error. Unable to create default directory:" + defaultPath + " " + err);
							return null;
						}
					}
					return defaultPath;

				case MISSING_DIRECTORY_LOCATE:
					// A temporary Shell parents the folder chooser and is disposed right after it
					// closes.
					Shell temp = new Shell();
					File dir = ChooseFile.chooseDirectory(temp, d.displayName(), "");
					temp.dispose();
					if (dir != null) {
						err = Directories.isValid(d, dir.getAbsolutePath());
						if (err.isEmpty()) {
							return dir.getAbsolutePath();
						}
						log.warn("Path still not accessible: " + err);
						MessageBoxFactory.showError(null, "Unable to set read/writable directory to " + dir.getAbsolutePath());
					}
					break;

				case MISSING_DIRECTORY_TRY_AGAIN:
					err = Directories.isValid(d, badPath);
					if (err.isEmpty()) {
						return badPath;
					}
					log.warn("Path still not accessible: " + err);
					MessageBoxFactory.showError(null, badPath + " is not valid:" + err);
					break;
				}
			}

		} catch (Throwable th) {
			// Any Throwable ends the handling with null, the same result as quitting.
			log.error("Fatal error", th);
			return null;
		}

	}

	private MISSING promptMissingDirectory(Directories d, String badPath, String error, String defaultPath) {
		String name = d.displayName();
		String body = Translate.instance.format("MISSING_DIRECTORY_BODY", name, badPath, error, defaultPath);
		MISSING choice = (MISSING) MessageBoxFactory.showGeneral(null, "MISSING_DIRECTORY_TITLE", body, MISSING.values(), MISSING.MISSING_DIRECTORY_TRY_AGAIN, MessageBoxFactory.MessageDialogIcon.WARNING);
		return choice;
	}

}
