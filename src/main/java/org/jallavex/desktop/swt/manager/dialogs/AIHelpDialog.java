/*
 * Provides a modeless chat window that sends typed questions to AIHelp and shows the exchange as
 * styled text. The static open method first acquires a token under a progress dialog, and it only
 * creates a window when that succeeds. A window that is already showing is brought forward
 * instead; it is tracked by a static field that the shell's dispose listener clears. Each question
 * and answer is appended to one HTML string, which renderConversation re-parses into text and
 * style ranges. The latest parse is kept so that mouse moves and clicks can map a character offset
 * back to a link URL.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.HtmlToStyle;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.AIHelp;

public class AIHelpDialog extends JFaceDialog {
    private static final Log log = LogFactory.getLog(AIHelpDialog.class);

    /**
     * The one open window, or null; open reads it to reuse a window, and the dispose listener
     * resets it to null.
     */
    private static AIHelpDialog activeInstance;

    StyledText conversation;
    StyledText inputText;
    Button askButton;

    /**
     * Holds every entry so far as one HTML string joined by "<br><br>"; it only grows, and each
     * render re-parses the whole of it.
     */
    private String conversationHtml = "";
    /**
     * Parse of the current conversationHtml, matching the text shown, so an offset in the widget
     * can be mapped to a link; it is null until the first render.
     */
    private HtmlToStyle currentHts;
    private HtmlToStyle noteHts;

    public AIHelpDialog(Shell parentShell) {
        super(parentShell);
        // Makes open() return at once instead of running its own event loop, so the static open
        // can set focus and add the dispose listener right after.
        setBlockOnOpen(false);
    }

    @Override
    protected int getShellStyle() {
        // No modal bit is set, so the parent window stays usable while the chat is open, and MIN,
        // MAX and RESIZE let it be sized like a normal window.
        return SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE;
    }

    public static void open(Shell shell) {
        // Bring existing dialog to front
        if (activeInstance != null && !activeInstance.getShell().isDisposed()) {
            activeInstance.getShell().forceActive();
            activeInstance.getShell().setVisible(true);
            activeInstance.inputText.setFocus();
            return;
        }
        // Verify connectivity — fetch a token with progress dialog
        ProgressTask tokenTask = new ProgressTask("Connecting to AI Help...") {
            public void run() {
                try {
                    setTask("Connecting to AI Help...");
                    AIHelp.instance.acquireToken();
                } catch (Throwable th) {
                    setError(th);
                }
            }
        };
        // The error is read right after this call returns, so doProgressTask must wait for the
        // task to finish; any Throwable from acquireToken is stored by setError rather than thrown
        // here.
        ProgressDialog.doProgressTask(tokenTask);
        Throwable err = tokenTask.getError();
        // On failure no dialog is created and activeInstance is left unchanged.
        if (err != null) {
            MessageBoxFactory.showGeneral(shell, org.jallavex.desktop.swt.gui.MessageBoxFactory.MessageDialogIcon.INFO, "AI_HELP_UNAVAILABLE", Translate.instance.getTranslation("AI_HELP_UNAVAILABLE") + "\n" + err.getMessage());
            return;
        }
        AIHelpDialog dlg = new AIHelpDialog(shell);
        activeInstance = dlg;
        dlg.open();
        dlg.inputText.setFocus();
        // Registered after open() because the shell exists only once the window has been created.
        dlg.getShell().addDisposeListener(e -> activeInstance = null);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getTranslation("COMMAND_AI_HELP"));
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        askButton = createButton(parent, IDialogConstants.OK_ID, Translate.instance.getTranslation("BUTTON_ASK"), true);
        // Starts disabled because the input is empty; the modify listener enables it once the
        // trimmed input is non-empty.
        askButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, Translate.instance.getTranslation("BUTTON_CLOSE"), false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite composite = GridComposite.newFillBoth(parent);

        // Conversation area
        conversation = new StyledText(composite, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
        conversation.setCaret(null);
        conversation.setEditable(false);
        conversation.setFont(FontShop.instance.dialogFont());
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 600;
        gd.minimumWidth = 800;
        gd.grabExcessVerticalSpace = true;
        conversation.setLayoutData(gd);
        conversation.addMouseListener(org.eclipse.swt.events.MouseListener.mouseUpAdapter(e -> onLinkClicked(e.x, e.y)));
        // Hovering maps the pointer to a character offset and asks the latest parse for a URL
        // there. getOffsetAtPoint throws IllegalArgumentException where no character lies under
        // the pointer; this is treated as no link, and the default cursor is restored.
        conversation.addMouseMoveListener(e -> {
            String url = "";
            try {
                int offset = conversation.getOffsetAtPoint(new org.eclipse.swt.graphics.Point(e.x, e.y));
                if (currentHts != null) url = currentHts.getURL(offset);
            } catch (IllegalArgumentException ignored) {}
            // Hand cursor when hovering over a link
            boolean hasLink = !url.isEmpty();
            conversation.setCursor(hasLink ? conversation.getDisplay().getSystemCursor(org.eclipse.swt.SWT.CURSOR_HAND) : null);
        });
        // The intro is escaped and set in italics, and it becomes the first entry, with no
        // separator before it.
        appendHtml("<i>" + escape(Translate.instance.getTranslation("AI_HELP_INTRO")) + "</i>");

        // Input area
        inputText = new StyledText(composite, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
        inputText.setFont(FontShop.instance.dialogFont());
        inputText.setWordWrap(true);
        GridData qgd = new GridData(GridData.FILL_HORIZONTAL);
        qgd.heightHint = 60;
        qgd.minimumWidth = 700;
        inputText.setLayoutData(qgd);

        String hint = Translate.instance.getTranslation("AI_HELP_HINT");
        // Draws the hint in gray over an empty field as a placeholder; it is painted, not
        // inserted, so getCharCount and the ask check still see no text.
        inputText.addPaintListener(e -> {
            if (inputText.getCharCount() == 0) {
                e.gc.setForeground(inputText.getDisplay().getSystemColor(SWT.COLOR_GRAY));
                e.gc.setFont(inputText.getFont());
                e.gc.drawString(hint, 4, 3, true);
            }
        });

        inputText.addModifyListener(e -> {
            if (askButton == null || askButton.isDisposed()) return;
            askButton.setEnabled(!inputText.getText().trim().isEmpty());
        });

        inputText.addVerifyKeyListener(e -> {
            // Plain Enter is cancelled, so it inserts no newline and asks instead, while
            // Shift+Enter keeps doit true and inserts a line break. On an empty field Enter is
            // swallowed and does nothing, since the button is then disabled.
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
                    && (e.stateMask & SWT.SHIFT) == 0) {
                e.doit = false;
                // Defer so the current key event finishes before asking.
                if (askButton != null && !askButton.isDisposed() && askButton.isEnabled()) {
                    e.display.asyncExec(this::doAsk);
                }
            }
        });

        return composite;
    }


    /** Returns an HTML escaped version of text with the first plain-text URL converted to an anchor tag. */
    private static String linkifyUrls(String text) {
        // Simple pattern covering http://, https:// URLs
        String prefix = "https://";
        int start = text.indexOf(prefix);
        if (start < 0) prefix = "http://";
        start = text.indexOf(prefix);
        if (start < 0) return escape(text);

        // URL ends at the next space
        int end = text.indexOf(' ', start);
        String url = end < 0 ? text.substring(start) : text.substring(start, end);
        String after = end < 0 ? "" : text.substring(end);

        return escape(text.substring(0, start))
                + "<a href=\"" + url + "\">" + url + "</a>"
                + escape(after);
    }

    @Override
    protected void okPressed() {
        doAsk();
    }

    /**
     * Blank input does nothing; otherwise the question is cleared from the field and shown before
     * the request runs, so it stays visible during the progress dialog.
     */
    private void doAsk() {
        String question = inputText.getText().trim();
        if (question.isEmpty()) return;

        inputText.setText("");
        appendHtml("<b>You:</b> " + escape(question));

        // Run with progress dialog (token already acquired when the dialog was opened)
        AtomicReference<JSONObject> resultRef = new AtomicReference<>();
        ProgressTask task = new ProgressTask(Translate.instance.getTranslation("AI_HELP_THINKING")) {
            public void run() {
                try {
                    setTask(Translate.instance.getTranslation("AI_HELP_THINKING"));
                    resultRef.set(AIHelp.instance.requestHelp(null, question, this));
                } catch (Throwable th) {
                    log.error("AI Help request failed", th);
                    setError(th);
                }
            }
        };
        ProgressDialog.doProgressTask(task);

        Throwable err = task.getError();
        if (err != null) {
            appendHtml("<i>Error: " + escape(err.getMessage()) + "</i>");
        } else {
            JSONObject result = resultRef.get();
            // A non-empty "error" field wins over "reply", and absent fields give ""; a null
            // result therefore takes the reply branch with an empty reply.
            String error = (result != null) ? result.optString("error", "") : "";
            String reply = (result != null) ? result.optString("reply", "") : "";
            if (!error.isEmpty()) {
                appendHtml("<i>Error: " + escape(error) + "</i>");
            } else {
                // Unlike the question and error texts, the reply is added as HTML without escape,
                // so its tags become styles and its anchors become clickable links.
                appendHtml("<b>AI Help:</b><br>" + reply);
            }
        }

        // Focus goes back to the input after the progress dialog, so the next question can be
        // typed at once.
        inputText.forceFocus();
    }

    private void appendHtml(String html) {
        // With "<i>intro</i>" stored, adding "<b>You:</b> hi" gives
        // "<i>intro</i><br><br><b>You:</b> hi"; only the first entry has no leading separator.
        conversationHtml += (conversationHtml.isEmpty() ? "" : "<br><br>") + html;
        renderConversation();
    }

    private void renderConversation() {
        // Rendering is skipped once the conversation widget is disposed.
        if (conversation.isDisposed()) return;
        HtmlToStyle hts = new HtmlToStyle(conversationHtml);
        currentHts = hts;
        conversation.setText(hts.getText());
        // If the style ranges don't fit the text, the failure is only logged, and the unstyled
        // text stays on screen.
        try {
            conversation.setStyleRanges(hts.styleArray());
        } catch (Throwable th) {
            log.warn("Error setting style ranges: " + th.getMessage());
        }
        // Scrolls to the last line so the newest entry is in view.
        conversation.setTopIndex(conversation.getLineCount() - 1);
    }

    private void onLinkClicked(int x, int y) {
        if (currentHts == null) return;
        try {
            int offset = conversation.getOffsetAtPoint(new org.eclipse.swt.graphics.Point(x, y));
            String url = currentHts.getURL(offset);
            if (url.isEmpty()) return;
            // Only http and https targets open in the browser; other hrefs are ignored.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                BrowserFactory.instance.browse(url);
            }
        } catch (IllegalArgumentException ignored) {}
    }

    private static String escape(String text) {
        if (text == null) return "";
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    protected void initializeBounds() {
        // Replaces the size computed from the layout hints with a fixed 900 by 800.
        super.initializeBounds();
        getShell().setSize(900, 800);
    }
}
