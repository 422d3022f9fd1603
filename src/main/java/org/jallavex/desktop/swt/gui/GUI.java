package org.jallavex.desktop.swt.gui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.util.Platform;

/**
 * Process-wide handles of the desktop GUI. display and shell are set by the application once the
 * SWT display and the main window exist; display stays null when the program runs without a GUI,
 * which callers check before showing dialogs.
 */
public class GUI {
    /**
     * The application's SWT display, or null when no GUI runs.
     */
    public static Display display;
    /**
     * The main window's shell, used as the parent of dialogs that have no other owner.
     */
    public static Shell shell;
    /**
     * Shortcut to the translator for UI text.
     */
    public static final Translate i18n = Translate.instance;

    public static boolean isMac() {
        return Platform.isMac();
    }
}
