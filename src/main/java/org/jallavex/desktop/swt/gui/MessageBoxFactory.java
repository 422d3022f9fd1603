package org.jallavex.desktop.swt.gui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;

/**
 * Modal message boxes that may be called from any thread: the dialog is shown on the display
 * thread and the caller waits for the answer. Titles, messages and button labels may be
 * translation keys (upper case words such as "LOGOUT_TITLE") or plain text; keys are translated,
 * plain text is shown as it is. A null parent means the active shell, or the main window.
 */
public class MessageBoxFactory {
    private static final Log LOG = LogFactory.getLog(MessageBoxFactory.class);

    /**
     * The icon shown beside the message.
     */
    public enum MessageDialogIcon {
        NONE(MessageDialog.NONE), INFO(MessageDialog.INFORMATION), WARNING(MessageDialog.WARNING), ERROR(MessageDialog.ERROR), QUESTION(MessageDialog.QUESTION);

        final int kind;

        MessageDialogIcon(int kind) {
            this.kind = kind;
        }

        /**
         * The icon for an SWT.ICON_* style bit.
         */
        static MessageDialogIcon fromSWT(int icon) {
            if ((icon & SWT.ICON_ERROR) != 0)
                return ERROR;
            if ((icon & SWT.ICON_WARNING) != 0)
                return WARNING;
            if ((icon & SWT.ICON_QUESTION) != 0)
                return QUESTION;
            if ((icon & SWT.ICON_INFORMATION) != 0)
                return INFO;
            return NONE;
        }
    }

    // ---- errors

    public static void showError(Shell shell, String message) {
        showError(shell, "MESSAGE_BOX_TITLE_ERROR", message);
    }

    public static void showError(Shell shell, String title, String message) {
        LOG.info("showError: " + title + ": " + message);
        show(shell, MessageDialogIcon.ERROR, title, message, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    public static void showError(Shell shell, Throwable th) {
        showError(shell, "MESSAGE_BOX_TITLE_ERROR", errorText(th), th);
    }

    /**
     * Logs the throwable and shows the message followed by the throwable's text (unless the
     * message already contains it).
     */
    public static void showError(Shell shell, String title, String message, Throwable th) {
        LOG.error(title + ": " + message, th);
        String body = message == null ? "" : translate(message);
        String err = errorText(th);
        if (!body.contains(err))
            body = body.isEmpty() ? err : body + "\n\n" + err;
        show(shell, MessageDialogIcon.ERROR, title, body, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    /**
     * Error box with the given buttons. Returns the index of the pressed button, or -1 when the
     * box was closed without one.
     */
    public static int showError(Shell shell, String title, String message, String[] buttons, int defaultIndex) {
        LOG.info("showError: " + title + ": " + message);
        return show(shell, MessageDialogIcon.ERROR, title, message, buttons, defaultIndex);
    }

    // ---- general

    public static void showGeneral(Shell shell, MessageDialogIcon icon, String title, String message) {
        show(shell, icon, title, message, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    /**
     * Box with one button per label. Returns the index of the pressed button, or -1 when closed
     * without one.
     */
    public static int showGeneral(Shell shell, String title, String message, String[] buttons, int defaultIndex, MessageDialogIcon icon) {
        return show(shell, icon, title, message, buttons, defaultIndex);
    }

    /**
     * Box with one button per choice (labelled with the translated choice name). Returns the
     * chosen value, or null when closed without a choice.
     */
    public static <T> T showGeneral(Shell shell, String title, String message, T[] choices, T defaultChoice, MessageDialogIcon icon) {
        String[] labels = new String[choices.length];
        int def = 0;
        for (int i = 0; i < choices.length; i++) {
            labels[i] = String.valueOf(choices[i]);
            if (choices[i] == defaultChoice)
                def = i;
        }
        int r = show(shell, icon, title, message, labels, def);
        return r < 0 ? null : choices[r];
    }

    // ---- yes / no

    public static boolean showGeneralYesNo(Shell shell, String title, String message) {
        return showGeneralYesNo(shell, title, message, true);
    }

    /**
     * Question with Yes and No; defaultYes picks the default button. Closing the box counts as No.
     */
    public static boolean showGeneralYesNo(Shell shell, String title, String message, boolean defaultYes) {
        return yesNo(shell, MessageDialogIcon.QUESTION, title, message, defaultYes);
    }

    /**
     * Warning with Yes and No, No being the default. Closing the box counts as No.
     */
    public static boolean showWarnYesNo(Shell shell, String title, String message) {
        return yesNo(shell, MessageDialogIcon.WARNING, title, message, false);
    }

    // ---- information / warning

    public static void showInformation(String message) {
        showInformation(null, "MESSAGE_BOX_TITLE_INFO", message);
    }

    public static void showInformation(Shell shell, String title, String message) {
        show(shell, MessageDialogIcon.INFO, title, message, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    public static void showWarning(Shell shell, String title, String message) {
        LOG.info("showWarning: " + title + ": " + message);
        show(shell, MessageDialogIcon.WARNING, title, message, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    /**
     * Box with an SWT.ICON_* icon and an OK button.
     */
    public static void showMessage(Shell shell, int swtIcon, String title, String message) {
        show(shell, MessageDialogIcon.fromSWT(swtIcon), title, message, new String[]{IDialogConstants.OK_LABEL}, 0);
    }

    // ---- implementation

    private static boolean yesNo(Shell shell, MessageDialogIcon icon, String title, String message, boolean defaultYes) {
        int r = show(shell, icon, title, message, new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, defaultYes ? 0 : 1);
        return r == 0;
    }

    /**
     * Shows the box on the display thread and returns the pressed button's index, or -1 when the
     * box was closed (or could not be shown).
     */
    static int show(Shell shell, MessageDialogIcon icon, String title, String message, String[] buttons, int defaultIndex) {
        String t = translate(title);
        String m = translate(message);
        String[] labels = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++)
            labels[i] = translate(buttons[i]);
        int def = (defaultIndex >= 0 && defaultIndex < labels.length) ? defaultIndex : 0;
        int kind = icon == null ? MessageDialog.NONE : icon.kind;

        Integer r = SWTAsync.blockGetQuiet(() -> {
            MessageDialog d = new MessageDialog(parent(shell), t, null, m, kind, def, labels);
            return d.open();
        });
        if (r == null || r < 0 || r >= labels.length)
            return -1;
        return r;
    }

    /**
     * The given shell when usable, else the active shell, else the main window (may be null).
     */
    static Shell parent(Shell shell) {
        if (shell != null && !shell.isDisposed())
            return shell;
        Display d = Display.getCurrent();
        Shell active = d == null ? null : d.getActiveShell();
        if (active != null && !active.isDisposed())
            return active;
        if (GUI.shell != null && !GUI.shell.isDisposed())
            return GUI.shell;
        return null;
    }

    /**
     * Translates translation keys (upper case letters, digits and underscores); other text is
     * returned unchanged.
     */
    static String translate(String s) {
        if (s == null)
            return "";
        if (!s.matches("[A-Z][A-Z0-9_]*"))
            return s;
        return Translate.instance.getTranslation(s, defaultText(s));
    }

    /**
     * English fallback for the keys this class uses itself; other keys fall back to themselves.
     */
    private static String defaultText(String key) {
        return switch (key) {
            case "MESSAGE_BOX_TITLE_ERROR" -> "Error";
            case "MESSAGE_BOX_TITLE_INFO" -> "Information";
            default -> key;
        };
    }

    private static String errorText(Throwable th) {
        if (th == null)
            return "";
        String m = th.getLocalizedMessage();
        if (m == null || m.isBlank())
            return th.getClass().getSimpleName();
        return m;
    }
}
