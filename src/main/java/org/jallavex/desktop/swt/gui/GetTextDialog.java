package org.jallavex.desktop.swt.gui;

import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.manager.dialogs.TextInputDialog;

/**
 * Asks the user for one line of text.
 */
public class GetTextDialog {
    /**
     * Minimum dialog width, in dialog units.
     */
    static final int MIN_WIDTH = 300;

    /**
     * Shows title and message (translation keys or text) above a text field holding text, and
     * returns the entered text, or null when the dialog was cancelled. maxLength limits the input.
     */
    public static String getText(Shell shell, String title, String message, String text, int maxLength) {
        String result = TextInputDialog.getTextInput(shell, title, message, text == null ? "" : text, maxLength, MIN_WIDTH);
        if (result != null && result.length() > maxLength)
            result = result.substring(0, maxLength);
        return result;
    }
}
