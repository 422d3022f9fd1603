/*
 * Collects an email address, a tracker issue number and a problem description, then sends them as
 * a bug report through BugReport under a progress dialog. Key and traverse events on the three
 * fields each re-run one validation method, which enables the Send button only when all fields
 * pass. Pressing Send validates again and sends. On success it shows the server's message and
 * closes; on failure it shows an error and stays open so the user can resend. A static default
 * issue number, set by reportError, pre-fills the issue field.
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.json.JSONObject;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.BugReport;
import org.jallavex.util.Platform;

public class BugReportDialog extends JFaceDialog implements Listener {

    Text email;
    Text issue;

    StyledText what;
    /**
     * Pre-fills the issue field when createDialogArea runs; it is shared by all instances and
     * stays set after use.
     */
    public static String defaultIssue = "";

    private static final Log log = LogFactory.getLog(BugReportDialog.class);

    public BugReportDialog(Shell shell) {
        super(shell);
    }

    public static void reportError(Shell shell, String defIssue) {
        // Set before the dialog is built so that createDialogArea sees it.
        defaultIssue = defIssue;
        SWTAsync.block(new SWTAsync("reportError") {
            @Override
            public void task() {
                BugReportDialog r = new BugReportDialog(shell);
                r.open();
            }
        });
    }

    public static void reportError(Shell shell) {
        reportError(shell, "");
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getTranslation("COMMAND_SEND_BUG_REPORT").replace("...", ""));
        shell.setImages(PaintShop.getAppIconList());

        // Deferred because JFace calls configureShell before the button bar exists, so getButton
        // would return null here; the later run disables Send until the fields are valid.
        SWTAsync.runLater(() -> updateSaveButton());
        SWTAsync.runLater(() -> log.info(GridComposite.inspectControl(getShell())));
    }

    private void installListener(Control c) {
        Listener l = this;

        // Traverse and key-up events re-run validation through handleEvent, so the Send button
        // follows each keystroke.
        c.addListener(SWT.Traverse, l);
        c.addListener(SWT.KeyUp, l);
    }

    protected void createButtonsForButtonBar(Composite parent) {

        createButton(parent, IDialogConstants.OK_ID, Translate.instance.getTranslation("BUTTON_SEND"), false);
        createButton(parent, IDialogConstants.CANCEL_ID, Translate.instance.getTranslation("BUTTON_CANCEL"), false);
    }

    protected void buttonPressed(int buttonId) {

        super.buttonPressed(buttonId);
    }


    /**
     * Runs the send inside a progress task and reads the error once doProgressTask returns. A
     * failure is rethrown as an Exception whose text includes the cause. On success it returns the
     * server's "msg", or a default thank-you text when that field is absent.
     */
    String sendReportWithProgress(String userReport, String email, int num) throws Exception {
        AtomicReference<String> msg = new AtomicReference<>("");

        ProgressTask task = new ProgressTask("Sending Bug Report") {
            @Override
            public void run() {
                try {
                    setTask("Sending Report...");
                    JSONObject o = new BugReport().sendReport(userReport, email, num);
                    msg.set(o.optString("msg", "Report received!\nSomeone will take a look."));
                } catch (Throwable th) {
                    log.error(th);
                    setError(th);
                }
            }
        };
        ProgressDialog.doProgressTask(task);

        Throwable th = task.getError();

        if (th != null) {
            log.error("error with send bug report", th);
            throw new Exception("Error sending bug report: " + th);
        }

        return msg.get();
    }

    private boolean updateSaveButton() {
        boolean enable = true;


        try {
            int num = Integer.parseInt(issue.getText());
            if (num < 100) enable = false;
            if (num > 10000) enable = false;

        } catch (Throwable nfe) {
            enable = false;
        }

        String em = email.getText();
        if (!em.contains("@")) enable = false;
        if (!em.contains(".")) enable = false;

        String w = what.getText();
        if (w.length() < 10) enable = false;

        Button ok = getButton(IDialogConstants.OK_ID);
        ok.setEnabled(enable);
        return enable;
    }

    protected void okPressed() {

        // Validation runs again before anything is sent, and the method returns quietly if it
        // fails.
        if (!updateSaveButton()) return;

        boolean send = true;

        int num;
        try {
            num = Integer.parseInt(issue.getText());
            // Only the lower bound is checked here; the upper bound of 10000 comes from
            // updateSaveButton above.
            if (num < 100) throw new Exception("Invalid issue number.");

        } catch (Throwable nfe) {
            MessageBoxFactory.showError(getShell(), "Issue number is required. Please use a GitHub Issue from: https://tracker.example/issues\nTo contact support or send a feature request, please use the web form at: https://support.example/contact");
            return;
        }

        String n = email.getText();

        // An email missing "@" or "." is sent as an empty string, although updateSaveButton
        // already requires both.
        if (!n.contains("@")) n = "";
        if (!n.contains(".")) n = "";

        String userReport = what.getText();

        try {
            String msg = sendReportWithProgress(userReport, n, num);
            // The server's message is shown before the dialog closes.
            MessageBoxFactory.showMessage(getShell(), SWT.ICON_INFORMATION, "Success", msg);
            log.info("sent bug report");

            super.okPressed();

            close();
        } catch (Throwable e) {
            log.error("send error", e);
            MessageBoxFactory.showError(getShell(), "Error sending bug report. \n\nPerhaps bug reporting is disabled or there is a bug in a bug reporter or a firewall or anti-virus program is blocking it.\nMore details about this error are in the debug log. \nYou can resend, or cancel. \n\nError:\n" + e);
        }

    }

    protected Control createDialogArea(Composite _parent) {
        GridComposite composite = GridComposite.newFillBoth(_parent);

        composite.newLabel("SEND_BUG").setFont(FontShop.instance.getFont(FontShop.FontType.TEXT));
        composite.newLabel("SEND_BUG2").setFont(FontShop.instance.getFont(FontShop.FontType.TEXT));

        GridComposite fields = new GridComposite(composite, 0, 2, false, 770);

        // On macOS two empty labels are added to the field grid before the first field pair.
        if (Platform.isMac()) {
            fields.newLabel("");
            fields.newLabel("");
        }

        email = fields.newTextPair("EMAIL", SWT.BORDER);


        GridData gd = (GridData) email.getLayoutData();
        gd.horizontalAlignment = SWT.LEFT;

        issue = fields.newTextPair("ISSUE_NUMBER", SWT.BORDER);
        issue.setToolTipText("Github Issue Number, from: https://tracker.example/issues");

        issue.setText(defaultIssue);

        GridComposite.setMinCharWidth(email, 32);
        GridComposite.setMinCharWidth(issue, 8);

        gd = (GridData) email.getLayoutData();
        gd.grabExcessHorizontalSpace = true;

        gd = (GridData) issue.getLayoutData();
        gd.grabExcessHorizontalSpace = true;


        fields.newLabel("BOOK_ELEM_DESCRIPTION");
        what = fields.newStyledText(true, SWT.BORDER, "PROBLEM_DESCRIPTION");
        gd = (GridData) what.getLayoutData();
        gd.heightHint = 120;
        gd.grabExcessHorizontalSpace = true;


        log.info(GridComposite.inspectControl(fields));

        installListener(email);
        installListener(issue);
        installListener(what);

        return composite;
    }

    @Override
    public void handleEvent(Event event) {
        // Every listened event re-validates, whatever its type, and the returned flag is ignored
        // here.
        updateSaveButton();
    }


}
