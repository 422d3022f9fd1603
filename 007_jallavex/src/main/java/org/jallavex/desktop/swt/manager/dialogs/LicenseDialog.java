/*
 * A modal SWT dialog shows the application's license state, lets the user paste and activate a
 * license code, and offers purchase, upgrade, refund and help links. createDialogArea builds a
 * message area, info label pairs, a state-dependent buy, upgrade or downgrade section, the code
 * input and a help link, while createButtonsForButtonBar adds command buttons that route through
 * doCommand. After sizing, constrainShellSize loads the stored code, calls refresh and registers
 * the dialog as a license listener; close unregisters it. Activation runs in a progress task off
 * the GUI thread and posts refresh back through SWTAsync, and licenseChanged does the same for
 * outside license updates.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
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
import org.jallavex.util.StringTools;

public class LicenseDialog extends JFaceDialog implements ILicenseListener {
    /**
     * Minimum width in dialog units; initializeBounds converts it to pixels and widens further if
     * the shell's preferred width is larger.
     */
    final static private int dialogMinWidth = 320;
    private static final Log log = LogFactory.getLog(LicenseDialog.class);
    /**
     * When true, which is the default in dev builds, the Delete command gets a button.
     */
    public static boolean DEBUG = Version.isDev;
    /**
     * Any input containing this word, in any case, runs the refund flow instead of activation and
     * also enables the Activate button.
     */
    final String refund = "refund";
    AppLicense lm = AppLicense.instance;
    StyledText text;
    Button activateButton;
    Label purchaseLink, infoLink, downgradeLink;
    /**
     * Holds the value labels of displayed Info rows, packed from index 0 in enum order; createInfo
     * replaces the array, so unused trailing slots stay null and refresh skips them.
     */
    Label[] info_label = new Label[Info.values().length];
    private Text code;
    /**
     * Every button made by createButton(Composite, LicenseCommand), including the inline Activate
     * button; refreshButtons walks this list.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();

    private LicenseDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Creates and opens the dialog through SWTAsync.block; once open returns, a shell that is
     * still alive is hidden rather than disposed here.
     */
    public static void showLicenseDialog(final Shell s) {
        // AppLicense.screenshot is called before the dialog is built, so the dialog reflects
        // whatever state that call sets.
        if (Screenshot.instance.image) AppLicense.instance.screenshot();

        SWTAsync.block(new SWTAsync("showLicenseDialog") {
            @Override
            public void task() {
                LicenseDialog ld = new LicenseDialog(s);
                ld.open();
                final Shell lds = ld.getShell();
                if (lds != null && lds.isDisposed() == false) {
                    lds.setVisible(false);
                }
            }
        });
    }

    /**
     * Declining leaves the dialog open; on confirmation the Audible converted count goes with the
     * request, a non-empty returned string is shown as information, and the dialog closes either
     * way.
     */
    public void refund() {
        boolean ok = MessageBoxFactory.showGeneralYesNo(getShell(), "Request Refund", "Are you sure you wish to request a product refund?\nRefunds are at the sole discretion of JallaVex.");
        if (ok) {

            int count = Audible.instance.getConvertedCount();
            String err = AppLicense.instance.requestRefund(count);
            if (err.isEmpty() == false)
                MessageBoxFactory.showInformation(getShell(), "", err);


            getShell().close();
        }

    }

    /**
     * Refund input short-circuits to refund before any progress task starts.
     */
    private void activate(String value) {
        if (value.toLowerCase().contains(refund)) {
            refund();
            return;
        }

        // Runs as a progress task with no parent shell, off the GUI thread, so every widget update
        // is posted through SWTAsync.run.
        ProgressDialog.doProgressTask(null, new ProgressTask("Activating...") {
            boolean canceled = false;

            public void userCanceled() {
                super.userCanceled();
                canceled = true;
            }

            public void run() {
                setTask("Registering", "");
                // Empty values do nothing beyond setting the task label; activate() already
                // filters blank input, so this only guards direct callers.
                if (value.isEmpty()) return;

                try {
                    // The license listener may also fire on success; refresh is posted regardless
                    // so labels and buttons match the stored license.
                    lm.createOrUpdateLicense(value);
                    SWTAsync.run(() -> refresh());
                } catch (Throwable th) {
                    // refresh runs on failure too, so the shown fields match whatever license
                    // state remains after the failed attempt.
                    SWTAsync.run(() -> refresh());

                    // The translated template gets the exception's localized message as its one
                    // format argument; the raw value only goes to the log.
                    String msg = String.format(Translate.instance.getTranslation("UNABLE_TO_ACTIVATE"), th.getLocalizedMessage());
                    log.error(msg + "\nValue=" + value, th);
                    MessageBoxFactory.showError(LicenseDialog.this.getShell(), "ACTIVATION_ERROR", msg);
                }
            }
        });
    }

    /**
     * Reads and trims the input field; blank input is ignored without any message.
     */
    private void activate() {
        String reg = code.getText().trim();
        if (reg.isEmpty()) return;
        activate(reg);
    }

    /**
     * Must run on the GUI thread, and returns early when the shell is disposed, for example when a
     * posted refresh arrives after the dialog closed.
     */
    private void refresh() {
        SWTAsync.assertGUI();
        if (getShell().isDisposed()) return;

        for (Label l : info_label) {
            if (l != null) {
                // Each value label carries its Info key as widget data, set in createInfo, which
                // selects the text getValue returns.
                Info i = (Info) l.getData();
                assert (i != null);
                String value = getValue(i);
                l.setText(value);
            }
        }

        String lic = lm.getLicenseCode();
        String ext = code.getText();
        // The field takes the stored code only when both are non-empty, so an empty field stays
        // empty and an empty stored code never clears user input.
        if (!ext.isEmpty() && !lic.isEmpty()) {
            code.setText(lic.trim());
        }
        code.setFocus();
        log.info("select all " + code.getText() + " " + code.getSelection());
        if (infoLink != null) infoLink.setText(licenseInfoLink());
        if (downgradeLink != null) {
            // The downgrade label shows the same help link as infoLink and is hidden once the
            // license turns valid; nothing here shows it again.
            downgradeLink.setText(licenseInfoLink());

            if (lm.getState() == org.jallavex.license.State.valid)
                downgradeLink.setVisible(false);
        }
        refreshButtons();
    }

    /**
     * Left empty so JFace's id-based button handling does nothing; actions come from the selection
     * listener each button gets in createButton.
     */
    @Override
    protected void buttonPressed(int buttonId) {
    }

    private void doCommand(LicenseCommand c) {
        switch (c) {
            case Purchase:
                purchase();
                break;
            case Upgrade:
                upgrade();
                break;

            // A failed delete is printed and trips an assertion only when assertions are enabled;
            // otherwise the dialog carries on.
            case Delete:
                try {
                    lm.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    assert (false);
                }
                break;
            case Activate:
                activate();
                break;
            case Close: {
                close();
                break;
            }
            default:
                assert (false);
                break;
        }

    }

    /**
     * Removing the listener pairs with addListener in constrainShellSize, so later license changes
     * stop posting refreshes to this dialog.
     */
    @Override
    public boolean close() {
        SWTAsync.assertGUI();
        lm.removeListener(this);
        return super.close();
    }

    /**
     * Closes first, then opens the purchase link in the browser.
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
     * Decides which commands get a bar button; Activate is false because createCodeInput puts that
     * button beside the text field.
     */
    boolean displayButton(LicenseCommand c) {
        switch (c) {
            case Purchase:
                return lm.canPurchase();
            case Upgrade:
                return lm.canUpgrade();
            case Delete:
                return DEBUG;
            case Activate:
                return false;  // we display our own button instead.
            case Close:
                return true;
            default:
                assert (false);
        }
        // Reached only for an unexpected command with assertions off, in which case the button is
        // shown.
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).marginHeight = 10;
        ((GridLayout) parent.getLayout()).marginWidth = 10;

        // Buttons appear in enum order, Purchase, Close, Delete, Upgrade, each subject to
        // displayButton.
        for (LicenseCommand c : LicenseCommand.values()) {
            if (displayButton(c)) createButton(parent, c);
        }
    }

    Button createButton(Composite parent, final LicenseCommand c) {
        // The id is 1000 plus the command's ordinal, so Upgrade at ordinal 4 gets 1004 and each
        // command has its own id.
        Button b = createButton(parent, 1000 + c.ordinal(), Translate.instance.buttonName(c.name()), false);
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                doCommand(c);
            }
        });
        // Stored under "cmd" so refreshButtons can read the command back from the button.
        b.setData("cmd", c);
        buttons.add(b);
        return b;

    }

    /**
     * Adds a label pair whose link closes the dialog and opens the purchase page when clicked.
     */
    GridComposite createBuy(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        gc.newLabel("PURCHASE_ONLINE");
        purchaseLink = gc.newLabel(lm.getPurchaseLink());
        Theme.instance.setForeground(purchaseLink, Style.interactive);

        purchaseLink.addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent mouseEvent) {
                purchase();
            }
        });

        return gc;

    }

    GridComposite createUpgrade(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        gc.newLabel("UPGRADE_ONLINE");
        // Kept in the same field as the purchase link; createDialogArea builds at most one of the
        // buy and upgrade sections per dialog.
        purchaseLink = gc.newLabel(lm.getUpgradeLink());
        Theme.instance.setForeground(purchaseLink, Style.interactive);

        purchaseLink.addMouseListener(new MouseAdapter() {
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
     * Returns the value label of a new pair, blank until refresh sets its text; clicking computes
     * licenseInfoLink at that moment, so the current license code is used.
     */
    Label createInfoLink(GridComposite gc, String title) {
        Label l = gc.newLabelPair(title);
        l.setText("");
        Theme.instance.setForeground(l, Style.interactive);

        l.addMouseListener(new MouseAdapter() {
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
     * Appends the current license code as a license query parameter when one exists; with no code
     * the base address comes back unchanged.
     */
    private String licenseInfoLink() {
        String u = "https://vendor-site.example/license";
        String lc = AppLicense.instance.getLicenseCode();
        if (lc.isEmpty() == false) u += "?license=" + lc;
        return u;
    }

    GridComposite createInfo(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

        // Rebuilt with a slot for every Info value even though only displayed rows fill one.
        info_label = new Label[Info.values().length];

        int index = 0;
        for (Info e : Info.values()) {
            if (e.display()) {
                String labelName = labelName(e);

                Label[] arr = gc.createNewLabelPair(labelName, SWT.NONE);
                Label l = arr[0];
                // Tooltip key is TIP_LICENSE_ plus the upper-cased name, so Order_Reference reads
                // TIP_LICENSE_ORDER_REFERENCE, with an empty default.
                l.setToolTipText(Translate.getInstance().getTranslation("TIP_LICENSE_" + e.name().toUpperCase(), ""));
                Label d = arr[1];
                // Placeholder until refresh replaces it with getValue's text.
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
        GridComposite composite = GridComposite.newFillBoth(parent);
        createInfoText(composite);
        createInfo(composite);

        // expired_bad gets upgrade and downgrade rows, expired_ok only upgrade, valid none, and
        // every other state the purchase row; the choice is fixed when the dialog is built.
        switch (lm.getState()) {
            case expired_bad:
                createUpgrade(composite);
                createDowngrade(composite);
                break;
            case expired_ok:
                createUpgrade(composite);
                break;
            case valid:
                break;
            default:
                createBuy(composite);
                break;

        }

        createCodeInput(composite);
        createHelp(composite);
        return composite;
    }

    /**
     * The first fill of code and labels is deferred with runLater until after sizing, and the
     * listener is added here, so refreshes from licenseChanged only come once the widgets exist.
     */
    @Override
    public void constrainShellSize() {
        super.constrainShellSize();
        SWTAsync.runLater(() -> {
            code.setText(lm.getLicenseCode());
            // The dash placeholder from createCodeInput must be gone once the stored code is
            // loaded.
            assert (code.getText().contains("---") == false);
            refresh();
            Screenshot.ready(Screenshot.Target.license, getShell());
        });
        lm.addListener(this);
    }

    public static String getMessage(org.jallavex.license.State s) {
        // Key is LICENSE_ plus the upper-cased state name, so valid reads LICENSE_VALID.
        String r = Translate.getInstance().getTranslation("LICENSE_" + s.name().toUpperCase());
        return r;
    }

    void setLicenseStateMessage() {

        String msg = getMessage(lm.getState());
        switch (lm.getState()) {
            case valid:
                if (lm.getSource() == Source.donation) {
                    msg += "\nThank you for being an original donor!";
                }
                break;
        }

        // Wraps at 300 and pads to six lines so the text area keeps a steady height; a two-line
        // message gets four newlines, while seven lines give a negative add and no padding.
        String m = StringTools.wrap(msg, 300);
        int lines = 6;
        int len = m.split("\n").length;
        int add = (lines - len);
        for (int x = 0; x < add; x++) m += "\n";

        text.setText(m);
    }

    private void createInfoText(GridComposite composite) {
        int style = SWT.MULTI | SWT.READ_ONLY | SWT.WRAP;

        text = composite.newTextArea(false, style, "");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        text.setLayoutData(gd);
        // A seven-line placeholder sizes the area before setLicenseStateMessage replaces it.
        text.setText("\n\n\n\n\n\n.");
        setLicenseStateMessage();
    }

    private void createCodeInput(GridComposite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 3, false, 0);
        gc.getGridData().verticalAlignment = GridData.CENTER;
        gc.getGridData().heightHint = 50;
        gc.newLabel(GUI.i18n.getTranslation("LABEL_LICENSE") + ":");
        code = gc.newTextInput();
        // Input is capped at 42 characters; the dash placeholder fits and is replaced by the
        // stored code after sizing.
        code.setTextLimit(42);
        code.setText("-------------------------------------");
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        code.setLayoutData(gd);
        code.setFont(FontShop.instance.dialogFont());
        code.setToolTipText(Translate.instance.getString("PASTE_LICENSE"));
        // Every edit re-evaluates whether Activate is enabled.
        code.addModifyListener(e -> refreshButtons());
        activateButton = createButton(gc, LicenseCommand.Activate);

    }

    private void refreshButtons() {
        if (activateButton != null) {
            String c = code.getText().toLowerCase().trim();
            // Enabled only for a trimmed code of exactly 14 characters or one containing the
            // refund word, so a 13-character code leaves Activate disabled.
            activateButton.setEnabled(c.length() == 14 || c.contains(refund));
        }

        for (Button b : buttons) {
            boolean hide = false; // by default, we don't hide the button

            LicenseCommand c = (LicenseCommand) b.getData("cmd");
            switch (c) {
                case Purchase:
                    hide = !lm.canPurchase();
                    break;
                case Upgrade:
                    hide = !lm.canUpgrade();
                    break;
            }
            // Buttons are only ever hidden here, never shown again, so a command that becomes
            // unavailable stays hidden while the dialog is open.
            if (hide) b.setVisible(false);
        }
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Height comes from the minimum width converted to pixels; width then grows to the shell's
        // preferred width if larger, so with 480 minimum and 560 preferred the shell is 560 wide
        // at the height computed for 480.
        final Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), -1);

        int bestSizeWidth = getShell().computeSize(-1, -1).x;
        if (bestSizeWidth > bestSize.x) bestSize.x = bestSizeWidth;

        getShell().setSize(bestSize.x, bestSize.y);
    }

    /**
     * Most rows go through a license Field and getDisplayValue; the update date, version, release
     * date, debug and accounts rows return directly.
     */
    String getValue(Info i) {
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
                return "4.1.1";
            case JallaVex_Release_Date:
                return "2024-03-04";
            case Debug:
                return lm.getDebug();
            case Accounts:
                // Shown as used over maximum, such as 2/3; dev builds append the license data's
                // hash set.
                String act = lm.getAudibleAccountCount() + "/" + lm.getAudibleAccountMax();
                if (Version.isDev) act += " " + lm.getLicense().data().getHashSet();
                return act;
            default:
                assert (false);
        }
        if (f != null) return lm.getDisplayValue(f);
        assert (false);
        // Fallback for an unmapped row when assertions are off.
        return "???";
    }

    @Override
    protected void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

        // Each bar button is at least 61 dialog units wide, or its preferred width if that is
        // larger.
        int minimumWidth = convertHorizontalDLUsToPixels(61);
        data.minimumWidth = Math.max(minimumWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    /**
     * May be called from any thread, so both updates are posted to the GUI thread; refresh returns
     * early if the shell is already disposed.
     */
    @Override
    public void licenseChanged(AppLicense s, org.jallavex.license.State prevState, org.jallavex.license.State newState) {
        SWTAsync.run(() -> {
            refresh();
            setLicenseStateMessage();
        });
    }

    /**
     * Declaration order sets the bar button order and the ids in createButton, so reordering
     * changes both.
     */
    enum LicenseCommand {
        Purchase,
        Activate,
        Close,
        Delete,
        Upgrade
    }

    enum Info {
        State,
        Name,
        Created,

        Free_Updates_Until,
        Order_Reference,
        JallaVex_Version,
        JallaVex_Release_Date,
        Accounts,
        Debug;

        /**
         * State, name and created rows always show; update date, version and release date rows
         * show outside demo state; reference and debug rows only in dev builds; accounts in dev
         * builds or when the license asks for it.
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
                case Order_Reference:
                case Debug:
                    return Version.isDev;
                case Accounts:
                    return Version.isDev || AppLicense.instance.showAccountCount();
            }
            assert (false);
            return true;
        }

    }

    /**
     * Fonts, theme and dialog tweaks are applied after the standard creation, so they reach the
     * widgets from createDialogArea and the button bar.
     */
    public void create() {
        super.create();
        FontShop.instance.applyFonts(getShell());
        Theme.instance.applyTheme(getShell());
        WidgetShop.tweakDialog(this);
    }


}
