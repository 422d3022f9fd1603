/*
 * Shows a license dialog that displays the current license state and details, accepts a typed or
 * pasted license code for activation, and offers purchase, upgrade, downgrade and help links
 * chosen by the license state. Opening runs on the GUI thread; once the shell is sized, the code
 * field is filled from the stored license and the dialog registers as a license listener. From
 * then on, license changes refresh the labels and the message, and the first move into the valid
 * state closes the dialog and shows a thank-you. Activation runs inside a progress task, and both
 * its success and failure paths post a refresh back through SWTAsync. Button state is recomputed
 * from the code field, the clipboard and the license on every edit and refresh, and closing may
 * first start activation of an unsaved code, then unregisters the listener and disposes the
 * clipboard.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.license.ILicenseListener;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.desktop.swt.util.shop.WidgetShop;
import org.jallavex.license.Field;
import org.jallavex.license.Source;
import org.jallavex.license.State;
import org.jallavex.util.StringTools;

public class LicenseDialog extends JFaceDialog implements ILicenseListener {
    private static final int dialogMinWidth = 320;
    private static final Log log = LogFactory.getLog(LicenseDialog.class);
    /**
     * Public and mutable; it decides whether the Delete button is shown, and it starts from the
     * dev-build flag.
     */
    public static boolean DEBUG = Version.isDev;
    /**
     * Any entered code containing this word, in any case, requests a refund instead of activating,
     * and it also enables the Activate button whatever the code's length.
     */
    final String refund = "refund";

    AppLicense lm = AppLicense.instance;

    StyledText text;

    Button activateButton;
    Button pasteButton;
    Button purchaseButton;
    Label purchaseLink;
    Label infoLink;
    Label downgradeLink;

    /**
     * Holds one slot per Info constant. createInfo replaces this array and fills only the leading
     * slots for constants that display, so the trailing slots stay null and refresh skips them.
     */
    Label[] info_label = new Label[Info.values().length];

    private Text code;
    /**
     * Collects every button made through createButton, including Activate in the code row, so
     * refreshButtons can walk them by their "cmd" data.
     */
    ArrayList<Button> buttons = new ArrayList<>();
    /**
     * Created lazily by the first clipboard read and disposed in close.
     */
    private Clipboard clipboard;

    private LicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * In screenshot mode the license is first put into its screenshot state. Creation and open run
     * inside SWTAsync.block, and once open returns, the shell is hidden if it still exists.
     */
    public static void showLicenseDialog(final Shell s) {

        if (Screenshot.instance.image)
            AppLicense.instance.screenshot();

        SWTAsync.block(new SWTAsync("showLicenseDialog") {
            public void task() {
                LicenseDialog ld = new LicenseDialog(s);
                ld.open();
                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed()) {
                    lds.setVisible(false);
                }
            }
        });
    }

    /**
     * The user must confirm first. On yes, the converted-book count goes with the refund request,
     * a non-empty return is shown as a message, and the dialog closes whether or not an error came
     * back.
     */
    public void refund() {
        boolean ok = MessageBoxFactory.showGeneralYesNo(getShell(), "Request Refund", "Are you sure you wish to request a product refund?\nRefunds are at the sole discretion of JallaVex.");

        if (ok) {
            int count = Audible.instance.getConvertedCount();
            String err = AppLicense.instance.requestRefund(count);
            if (!err.isEmpty())
                MessageBoxFactory.showInformation(getShell(), "", err);

            getShell().close();
        }
    }

    /**
     * The refund word is checked before any progress task starts. Otherwise, registration runs in
     * a ProgressTask, and a failure message is built from the translated template plus the
     * exception's localized message.
     */
    private void activate(final String value) {
        if (value.toLowerCase().contains(refund)) {
            refund();
            return;
        }

        ProgressDialog.doProgressTask(null, new ProgressTask("Activating...") {
            boolean canceled = false;

            @Override
            public void userCanceled() {
                super.userCanceled();
                canceled = true;
            }

            @Override
            public void run() {
                setTask("Registering", "");
                // A blank value ends the task without contacting the license manager or
                // refreshing.
                if (value.isEmpty())
                    return;

                try {
                    lm.createOrUpdateLicense(value);

                    // have to do this asynchronously..
                    SWTAsync.run(LicenseDialog.this::refresh);
                } catch (Throwable th) {
                    // The failure path also refreshes, so the labels reflect whatever state
                    // createOrUpdateLicense left behind.
                    SWTAsync.run(LicenseDialog.this::refresh);

                    String msg = String.format(Translate.instance.getTranslation("UNABLE_TO_ACTIVATE"), th.getLocalizedMessage());

                    // "PKIX" in the exception text marks a certificate-path failure from Java's
                    // TLS stack, and a "status code 5" prefix matches server responses such as 500
                    // or 503. Both append the same firewall hint.
                    if (th.toString().contains("PKIX"))
                        msg += "\n\n" + Translate.instance.getTranslation("CHECK_FIREWALL");

                    if (th.toString().contains("status code 5"))
                        msg += "\n\n" + Translate.instance.getTranslation("CHECK_FIREWALL");

                    log.error(msg, th);
                    MessageBoxFactory.showError(getShell(), "ACTIVATION_ERROR", msg);
                }
            }
        });
    }

    /**
     * Reads the trimmed field and does nothing when it is blank; this is the path the Activate
     * button takes.
     */
    private void activate() {
        String reg = code.getText().trim();
        if (reg.isEmpty())
            return;

        activate(reg);
    }

    /**
     * Returns early when the shell is missing or disposed, because license callbacks and
     * activation results can arrive after the dialog has closed. Each info label carries its Info
     * in its data, and its text is recomputed through getValue.
     */
    private void refresh() {
        SWTAsync.assertGUI();

        Shell shell = getShell();

        if (shell == null)
            return;

        if (shell.isDisposed())
            return;

        for (Label l : info_label) {
            if (l != null) {
                Info i = (Info) l.getData();
                assert i != null;
                String value = getValue(i);
                l.setText(value);

            }
        }

        String lic = lm.getLicenseCode();
        String ext = code.getText();
        // The field is replaced with the stored code only when both the field and the stored code
        // are non-empty, so a user who cleared the field is not refilled.
        if (!ext.isEmpty() && !lic.isEmpty()) {
            code.setText(lic.trim());
        }

        code.setFocus();
        log.info("select all " + code.getSelection());
        if (infoLink != null)
            infoLink.setText(licenseInfoLink());

        // Both link labels get the help address with the current code appended. The downgrade link
        // is hidden once the license is valid, because it is only built for expired states.
        if (downgradeLink != null) {
            downgradeLink.setText(licenseInfoLink());

            if (lm.getState() == State.valid)
                downgradeLink.setVisible(false);
        }
        refreshButtons();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // buttons are handled by their own selection listeners
    }

    /**
     * Dispatches a button's command. A Delete failure prints its stack trace and trips the
     * assertion only when assertions are enabled.
     */
    private void doCommand(LicenseCommand c) {

        switch (c) {
            case Purchase:
                purchase();
                break;

            case Delete:
                try {
                    lm.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    assert false;
                }
                break;

            case Upgrade:
                upgrade();
                break;

            case Activate:
                activate();
                break;

            case Close:
                close();
                break;

            default:
                assert false;
                break;
        }
    }

    /**
     * When the field holds a well-formed code that differs from the stored one, activation starts
     * without asking if no license is stored, and otherwise only after a yes. Closing then
     * continues while activation runs, and the later refresh bails out on the disposed shell.
     */
    private boolean verifyClose() {
        String code = this.code.getText().trim();
        String current = lm.getLicenseCode();
        if (!code.equals(current) && AppLicense.validLicenseFormat(code)) {

            // code field isn't blank and doesn't match the current code.

            boolean yn = current.isEmpty() || MessageBoxFactory.showGeneralYesNo(getShell(), "ACTIVATE_LICENSE", "ACTIVATE_LICENSE_BODY");

            if (yn)
                activate(code);
        }

        return true;
    }

    /**
     * Returns false when the shell is already gone, so a second close, for example from purchase
     * followed by a listener callback, does nothing.
     */
    @Override
    public boolean close() {
        SWTAsync.assertGUI();

        if (getShell() == null)
            return false;

        if (getShell().isDisposed())
            return false;

        boolean contin = verifyClose();
        if (!contin)
            return false;

        // The listener is removed before the shell closes, so licenseChanged stops posting
        // refreshes to a dead dialog.
        lm.removeListener(this);
        if (clipboard != null && !clipboard.isDisposed()) {
            clipboard.dispose();
            clipboard = null;
        }
        return super.close();
    }

    /**
     * Closes first so the dialog is gone before the browser opens the purchase page. upgrade
     * follows the same order for the upgrade page.
     */
    private void purchase() {
        close();
        AudibleGUI.instance.browse(lm.getPurchaseLink());
    }

    private void upgrade() {
        close();
        AudibleGUI.instance.browse(lm.getUpgradeLink());
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        shell.setText(Translate.instance.getTranslation("ACTIVATE_LICENSE"));
        shell.setImages(PaintShop.getAppIconList());
    }

    /**
     * Activate is excluded here because createCodeInput places it beside the code field. Upgrade
     * and Purchase depend on the license, and Delete appears only when DEBUG is set.
     */
    boolean displayButton(LicenseCommand c) {
        switch (c) {
            case Close:
                return true;
            case Activate:
                return false;
            case Upgrade:
                return lm.canUpgrade();
            case Purchase:
                return lm.canPurchase();
            case Delete:
                return DEBUG;
            default:
                assert false;
        }
        return true;
    }

    /**
     * Buttons are created in enum order, skipping any that displayButton rejects. Only the
     * Purchase button is kept in a field, so refreshButtons can disable it while a code is
     * entered.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).marginHeight = 10;
        ((GridLayout) parent.getLayout()).marginWidth = 10;
        for (LicenseCommand c : LicenseCommand.values()) {
            if (displayButton(c)) {
                Button b = createButton(parent, c);

                if (c == LicenseCommand.Purchase)
                    purchaseButton = b;
            }
        }
    }

    Button createButton(Composite parent, LicenseCommand c) {
        // Button ids are 1000 plus the command's ordinal, for example Close gives 1002 and Upgrade
        // gives 1004, so each command has its own id. The default JFace handling is bypassed by
        // the empty buttonPressed, and the work is done by the selection listener added below.
        Button b = createButton(parent, 1000 + c.ordinal(), Translate.instance.buttonName(c.name()), false);
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doCommand(c);
            }
        });

        b.setData("cmd", c);
        buttons.add(b);
        return b;
    }


    /**
     * Builds a two-column row with a prompt and the purchase address as a themed label; a mouse-up
     * on it runs purchase, which closes the dialog before browsing.
     */
    GridComposite createBuy(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        gc.newLabel("PURCHASE_ONLINE");

        purchaseLink = gc.newLabel(lm.getPurchaseLink());
        Theme.instance.setForeground(purchaseLink, Style.interactive);
        purchaseLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                purchase();
            }
        });

        return gc;
    }


    /**
     * Reuses the purchaseLink field. createDialogArea builds either this row or the buy row, never
     * both, so the field always points at the row that exists.
     */
    GridComposite createUpgrade(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        gc.newLabel("UPGRADE_ONLINE");

        purchaseLink = gc.newLabel(lm.getUpgradeLink());
        Theme.instance.setForeground(purchaseLink, Style.interactive);
        purchaseLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                upgrade();
            }
        });

        return gc;
    }

    GridComposite createHelp(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        infoLink = createInfoLink(gc, "LICENSE_HELP");
        return gc;
    }

    /**
     * The label text is blanked here and filled by refresh. A click opens licenseInfoLink as
     * computed at click time, so it always carries the latest code.
     */
    Label createInfoLink(GridComposite gc, String title) {
        Label l = gc.newLabelPair(title);
        l.setText("");
        Theme.instance.setForeground(l, Style.interactive);
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                AudibleGUI.instance.browse(licenseInfoLink());
            }
        });
        return l;
    }

    GridComposite createDowngrade(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        downgradeLink = createInfoLink(gc, "LICENSE_DOWNGRADE");

        return gc;
    }

    /**
     * Adds the current license code as a "license" query parameter only when one exists; otherwise
     * the bare address is returned.
     */
    private String licenseInfoLink() {
        String u = "https://vendor.example/license";
        String lc = AppLicense.instance.getLicenseCode();
        if (!lc.isEmpty()) {
            u += "?license=" + lc;
        }
        return u;
    }


    /**
     * Value labels start as dashes and get their Info in their data, so refresh can fill them.
     * index advances only for displayed constants, which packs the filled slots at the front of
     * the array.
     */
    GridComposite createInfo(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

        info_label = new Label[Info.values().length];
        int index = 0;
        for (Info e : Info.values()) {

            if (e.display()) {
                String labelName = labelName(e);
                Label[] arr = gc.createNewLabelPair(labelName, SWT.NONE);
                Label l = arr[0];

                // is there a tool tip?
                l.setToolTipText(Translate.getInstance().getTranslation("TIP_LICENSE_" + e.name().toUpperCase(), ""));

                Label d = arr[1];

                d.setText("----------");
                d.setData(e);
                info_label[index++] = d;
            }
        }
        return gc;
    }

    private String labelName(Info e) {
        return Translate.getInstance().labelName(e.name().toUpperCase());
    }


    @Override
    protected Control createDialogArea(Composite parent) {

        // The call order fixes the vertical layout: state message, details, state-specific links,
        // code row, then help.
        GridComposite composite = GridComposite.newFillBoth(parent);
        createInfoText(composite);
        createInfo(composite);

        // show upgrade and downgrade options down here..
        switch (lm.getState()) {
            case valid:
                break; // if they are valid, then they have everything already.
            // A badly expired license gets both upgrade and downgrade links, and an acceptably
            // expired one only upgrade. Every state other than valid or expired falls through to
            // the plain buy link.
            case expired_bad:
                createUpgrade(composite);
                createDowngrade(composite);
                break;
            case expired_ok:
                createUpgrade(composite);
                break;
            default:
                // show simple buy link
                createBuy(composite);
                break;
        }


        createCodeInput(composite);
        createHelp(composite);
        return composite;
    }

    /**
     * The code field is filled later than sizing so the dash placeholder set in createCodeInput
     * still governs the computed width. The listener is registered here and removed in close.
     */
    @Override
    public void constrainShellSize() {
        super.constrainShellSize();

        SWTAsync.runLater(() -> {

            code.setText(lm.getLicenseCode());
            assert (!code.getText().contains("---"));
            refresh();
            Screenshot.ready(Screenshot.Target.license, getShell());
        });
        lm.addListener(this);
    }

    public static String getMessage(State s) {
        String r = Translate.getInstance().getTranslation("LICENSE_" + s.name().toUpperCase());
        return r;
    }

    /**
     * Pads the wrapped message to six lines so the text area keeps a steady height. For example, a
     * two-line message gets four newlines, while one of six or more gets none, because add is zero
     * or negative.
     */
    void setLicenseStateMessage() {
        String msg = getMessage(lm.getState());

        switch (lm.getState()) {

            case valid:
                if (lm.getSource() == Source.donation) {
                    msg += "\nThank you for being an original donor!";
                }
                break;

            default:
                break;
        }
        String m = StringTools.wrap(msg, 300);

        int lines = 6;
        int len = m.split("\n").length;

        int add = lines - len;
        for (int x = 0; x < add; x++) {
            m += "\n";
        }
        text.setText(m);
    }

    private void createInfoText(GridComposite composite) {

        int style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;
        text = composite.newStyledText(false, style, "");

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        text.setLayoutData(gd);

        // Seven placeholder lines set the area's initial height before the real message replaces
        // them.
        text.setText("\n\n\n\n\n\n.");
        setLicenseStateMessage();
    }

    /**
     * Builds a four-column row: label, code field, Paste and Activate. Every modification re-runs
     * refreshButtons, so Activate and Purchase track the typed text. Activate is made through
     * createButton, so it is in the buttons list and dispatches through doCommand.
     */
    private void createCodeInput(GridComposite parent) {

        GridComposite gc = new GridComposite(parent, SWT.NONE, 4, false, SWT.NONE);

        gc.getGridData().verticalAlignment = GridData.CENTER;
        gc.getGridData().heightHint = 50;
        gc.newLabel(GUI.i18n.getTranslation("LABEL_LICENSE") + ":");

        code = gc.newTextInput(SWT.BORDER);
        code.setTextLimit(42);
        code.setText("-------------------------------------");
        GridData gd = new GridData(SWT.FILL);
        code.setLayoutData(gd);
        code.setFont(FontShop.instance.dialogFont());
        code.setToolTipText(Translate.instance.getString("PASTE_LICENSE"));


        code.addModifyListener(e -> refreshButtons());

        pasteButton = gc.newButton("COMMAND_PASTE");
        pasteButton.setToolTipText(Translate.instance.getString("PASTE_LICENSE_HINT"));
        pasteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                pasteFromClipboard();
            }
        });

        activateButton = createButton(gc, LicenseCommand.Activate);
    }

    /**
     * Returns the trimmed clipboard text, or an empty string when the clipboard holds no text or
     * reading it throws; the failure is logged only at debug level.
     */
    private String getClipboardText() {
        if (clipboard == null) {
            clipboard = new Clipboard(getShell().getDisplay());
        }
        try {
            Object contents = clipboard.getContents(TextTransfer.getInstance());
            if (!(contents instanceof String))
                return "";

            return ((String) contents).trim();
        } catch (Exception e) {
            log.debug("Error reading clipboard", e);

        }
        return "";
    }

    private boolean isValidLicenseInClipboard() {
        String clipboardText = getClipboardText();
        return AppLicense.validLicenseFormat(clipboardText);
    }

    /**
     * Clipboard text without a valid license format is ignored, so Paste never replaces the field
     * with unrelated text.
     */
    private void pasteFromClipboard() {
        String clipboardText = getClipboardText();
        if (AppLicense.validLicenseFormat(clipboardText)) {
            code.setText(clipboardText);
            code.setFocus();
        }
    }


    /**
     * Activate is enabled when the trimmed code is exactly 14 characters or contains the refund
     * word, for example "abcd-efgh-ijkl". Purchase gets the opposite state. Paste is enabled only
     * when the clipboard currently holds a valid-format code, so the clipboard is read on every
     * call.
     */
    private void refreshButtons() {

        if (activateButton != null) {
            String c = code.getText().toLowerCase().trim();
            boolean activeEnabled = c.length() == 14 || c.contains(refund);
            activateButton.setEnabled(activeEnabled);


            if (purchaseButton != null)
                purchaseButton.setEnabled(!activeEnabled);
        }
        if (pasteButton != null) {
            pasteButton.setEnabled(isValidLicenseInClipboard());
        }

        // Purchase and Upgrade buttons are hidden once the license disallows them; this loop never
        // makes a button visible again.
        for (Button b : buttons) {
            boolean hide = false;
            LicenseCommand c = (LicenseCommand) b.getData("cmd");
            switch (c) {
                case Purchase:
                    hide = !lm.canPurchase();
                    break;
                case Upgrade:
                    hide = !lm.canUpgrade();
                    break;

                default:
                    break;
            }
            if (hide) b.setVisible(false);
        }


    }


    /**
     * Sizes the shell to the dialog's minimum width, converted from dialog units, unless the
     * content's natural width is larger; the height follows the chosen width.
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), -1);

        // Check to see if the width that we just computed is smaller than the width requested by the content
        // of the first button bar we created. If it is, then set the width to be equal to this width
        int bestSizeWidth = getShell().computeSize(-1, -1).x;
        if (bestSizeWidth > bestSize.x) {
            bestSize.x = bestSizeWidth;
        }

        // Set the width and height of the newly layed out content
        getShell().setSize(bestSize.x, bestSize.y);
    }

    /**
     * Most entries map to a license Field and are formatted by getDisplayValue, while the others
     * are computed directly and returned. An unmapped constant trips the assertion and shows
     * "???".
     */
    String getValue(final Info i) {
        Field f = null;
        switch (i) {
            case State:
                f = Field.state;
                break;
            case Name:
                f = Field.name;
                break;
            case Created:
                f = Field.created;
                break;
            case Free_Updates_Until:
                return lm.getFreeUpdatesUntilDateString();
            case Order_Reference:
                f = Field.reference;
                break;
            case JallaVex_Version:
                return "5.3";
            case JallaVex_Release_Date:
                return AppLicense.instance.getReleaseDateAsFormattedString();
            case Accounts:
                // Shown as used over allowed, for example 1/3; dev builds append the license's
                // hash set.
                String act = lm.getAudibleAccountCount() + "/" + lm.getAudibleAccountMax();

                if (Version.isDev && lm.getLicense() != null) {
                    act += " " + lm.getLicense().data().getHashSet();
                }
                return act;
            case Debug:
                return lm.getDebug();

            default:
                assert (false); //missing enum.
                break;
        }

        if (f != null) return lm.getDisplayValue(f);
        assert (false);
        return "???";
    }

    @Override
    protected void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int minimumWidth = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        data.minimumWidth = Math.max(minimumWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    /**
     * Ensures the thank-you runs only once, even when several transitions into valid arrive.
     */
    boolean thanked = false;

    public void thankyou() {
        if (!thanked) {
            thanked = true;
            close();
            // Closes first, then posts the message box to run later, so it appears after the
            // dialog has gone.
            SWTAsync.runLater(() -> MessageBoxFactory.showInformation(getShell(), "LICENSE_ACCEPTED_TITLE", "LICENSE_ACCEPTED_BODY"));


        }
    }

    /**
     * The widget work is routed through SWTAsync.run. The thank-you fires only when the new state
     * is valid and differs from the previous one, so repeated valid notifications just refresh.
     */
    @Override
    public void licenseChanged(AppLicense s, State prevState, State newState) {

        SWTAsync.run(() -> {
            refresh();
            setLicenseStateMessage();
            if (newState.equals(State.valid) && (!newState.equals(prevState))) {
                thankyou();
            }
        });
    }

    /**
     * The declaration order sets both the button order in the button bar and each button's id
     * offset.
     */
    enum LicenseCommand {

        Purchase, Activate, Close, Delete, Upgrade

    }

    enum Info {
        State, Name, Created, Free_Updates_Until, Order_Reference, JallaVex_Version, JallaVex_Release_Date, Accounts, Debug;

        /**
         * Update, version and release-date rows are hidden in the demo state. Debug and order
         * reference appear only in dev builds, and accounts appear in dev builds or when the
         * license asks for the count.
         */
        boolean display() {
            switch (this) {
                case State:
                case Name:
                case Created:
                    return true;

                case Free_Updates_Until:
                case JallaVex_Version:
                case JallaVex_Release_Date:
                    return !AppLicense.instance.getState().equals(org.jallavex.license.State.demo);
                case Debug:
                case Order_Reference:
                    return Version.isDev;
                case Accounts:
                    return Version.isDev || AppLicense.instance.showAccountCount();

            }
            assert (false);
            return true;
        }

    }


    /**
     * Fonts, theme and dialog tweaks are applied after super.create, so the widgets they style
     * already exist.
     */
    @Override
    public void create() {
        super.create();
        FontShop.instance.applyFonts(getShell());
        Theme.instance.applyTheme(getShell());
        WidgetShop.tweakDialog(this);
    }
}
