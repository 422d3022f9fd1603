/*
 * Shows the stored account credentials as a grid with one row per account and lets the user toggle
 * accounts, rename them, delete them, reconnect failed ones, import credentials or start adding a
 * new account. The static open method first runs an account test under a progress dialog (skipped
 * in dev builds), then builds and opens the dialog inside an SWTAsync task, raising the isOpen
 * flag while it is up. Editable cells are tagged with their account and column and kept in the
 * controls set, so fetch can copy checkbox and nickname edits back into the Credentials and save
 * them. Deleting or importing rebuilds the grid through repopulate. After the dialog area is
 * built, postConstruct is queued to offer a single reconnect or relogin prompt.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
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
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleUtils;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.api.DeviceProfile;
import org.jallavex.audible.importExport.ImportCredentials;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.download.DownloadActivity;
import org.jallavex.util.Platform;

public class ManageAccountsDialog extends JFaceDialog {
    /**
     * Minimum width in dialog units. initializeBounds converts it to pixels and uses it as the
     * wrap width when computing the shell height.
     */
    private static final int dialogMinWidth = 400;

    private static final Log log = LogFactory.getLog(ManageAccountsDialog.class);


    /**
     * Each constant becomes a button-bar button, in declaration order, with id 1000 plus its
     * ordinal.
     */
    enum ManageCommand {
        Add_Account, Close
    }

    ;

    /**
     * Holds only the cells createColumn stores as its control. The logout and reload buttons and
     * the placeholder labels are left out, so fetch never sees them. The set is cleared on every
     * populate.
     */
    HashSet<Control> controls = new HashSet<>();
    ArrayList<Button> buttons = new ArrayList<>();
    AccountManager accounts = AccountManager.instance;

    private ManageAccountsDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Set just before the dialog opens and reset in a finally block, so the flag drops even if
     * open throws. openForRelogin checks it to avoid stacking a second dialog.
     */
    private static volatile boolean isOpen = false;

    GridComposite credentialsGrid;

    public static void openForRelogin() {
        if (!isOpen) { // prevent multiple relogin dialog's.
            open(AudibleGUI.instance.getShell());
        }
    }

    /**
     * The returned value comes from choice, which starts as false and is not changed by the task
     * below.
     */
    public static boolean open(Shell s) {
        AtomicReference<Boolean> choice = new AtomicReference<>();

        choice.set(false);

        // A failing account test is logged rather than rethrown, so the dialog still opens.
        try {
            if (!Version.isDev) {
                testAll();
            }
        } catch (Throwable th) {
            log.error("unexpected error testing accounts", th);
        }

        SWTAsync.block(new SWTAsync("showAccountManager") {
            public void task() {
                ManageAccountsDialog ld = new ManageAccountsDialog(s);
                isOpen = true;
                try {
                    ld.open();
                } finally {
                    isOpen = false;
                }

                // close may already have disposed the shell, so it is hidden only when it still
                // exists.
                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed()) {
                    lds.setVisible(false);
                }
            }
        });

        return choice.get();
    }


    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getString("ACCOUNTS_DIALOG_TITLE"));
        shell.setImages(PaintShop.getAppIconList());
        // Gives the shell a first size from its contents; initializeBounds later sets the final
        // size.
        shell.pack();
    }


    /**
     * Builds the area from top to bottom: info labels, a blank gap label, the credentials grid, a
     * hint shown only when some account exists, and the import button.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite composite = GridComposite.newFillBoth(parent);
        composite.setMargins(10);
        createInfoText(composite);

        composite.newLabel(); // gap

        createAccountInfo(composite);

        if (accounts.hasAnyAccounts()) {
            ManageAccountsDialog.this.addLabel(composite, "MANAGE_ACCOUNTS_MORE");
        }
        Button ib = composite.newButton("IMPORT_CREDENTIALS", this::importLibation);
        // Only the button text is rewritten here; the assert checks that the tooltip already reads
        // "Libation", and it runs only when assertions are enabled.
        ib.setText(ib.getText().replace("LIBATION", "Libation"));
        String test = ib.getToolTipText();
        assert (test.contains("Libation"));


        // Deferred so the prompts appear after the dialog contents exist.
        SWTAsync.runLater(this::postConstruct);
        return composite;
    }

    private void postConstruct() {
        // Asks at most one question. An errored or expired account takes priority over relogin
        // checks, and answering yes calls reloadCreds, which closes this dialog.
        Credentials c = accounts.getFirstErrorOrExpired();
        if (c != null) {
            String body = Translate.instance.format("RECONNECT_BODY", c.getNickName());
            boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "RECONNECT_TITLE", body);
            if (yn) {
                reloadCreds(c);
            }
            return; // no need to check for the other error.
        }

        // check all credentials to see if they need relogging.
        for (Credentials t : accounts.getCredentials()) {
            if (DownloadActivity.instance.needsRelogin(t)) {
                String body = Translate.instance.format("RELOGIN_BODY", t.getNickName());
                if (MessageBoxFactory.showGeneralYesNo(getShell(), "RELOGIN_TITLE", body)) {
                    reloadCreds(t);
                }
                return; // only ask about the first one
            }
        }
    }

    /**
     * Declaration order is the grid's column order. show always returns true, so each column gets
     * a header and a cell in every row.
     */
    enum COLS {
        active, status, region, user_id, nick_name, date, logout, reload;

        public boolean show() {
            return true;
        }
    }

    /**
     * Minimum width in characters: the larger of a per-column base and the translated label
     * length, plus 2. For example, nick_name with an 8-letter label gives max(45, 8) + 2 = 47.
     * Columns without a base use only the label, so a 6-letter status label gives 8. logout
     * returns a fixed 2 whatever its label.
     */
    int colWidth(COLS c) {
        String n = Translate.instance.labelName(c.name(), null);
        assert (n != null);
        int i = 0;

        switch (c) {
            case logout:
                return 2;
            case status:
                break;
            case user_id:
                i = 9 + 1;
                break;
            case nick_name:
                i = 40 + 5;
                break;
            case date:
                i = 15;
                break;
        }
        i = Math.max(i, n.length());
        i += 2;
        return i;
    }

    private void createAccountInfo(GridComposite parent) {

        // The column count equals the number of COLS values, so each credential's cells fill
        // exactly one grid row.
        credentialsGrid = new GridComposite(parent, SWT.BORDER, COLS.values().length, false, 1);
        populateCredentials();
    }

    /**
     * Headers come first, then one cell per column for every credential. The reload case adds an
     * empty label when no button is needed, so cells stay in step with the columns.
     */
    private void populateCredentials() {
        for (COLS c : COLS.values()) {
            if (c.show()) {
                createHeader(credentialsGrid, c);
            }
        }
        // Cleared after the headers, which are never tracked, and before the rows, so widgets
        // disposed by repopulate never reach fetch.
        controls.clear();

        for (Credentials i : accounts.getCredentials()) {
            for (COLS c : COLS.values()) {
                if (c.show()) {
                    createColumn(credentialsGrid, c, i);
                }
            }
        }
    }

    /**
     * Indexed by COLS ordinal and overwritten each time the headers are rebuilt.
     */
    Label headers[] = new Label[COLS.values().length];
    Label accountInfoMessage;
    Label reloginMessage;


    /**
     * A header tooltip is set only when a HINT_CREDS_<NAME> translation exists. The logout header
     * stays blank with a 15-pixel indent and returns before the shared setText.
     */
    private Label createHeader(GridComposite composite, COLS c) {
        Label l = composite.newLabel();
        headers[c.ordinal()] = l;
        l.setFont(FontShop.instance.tableFontBold());

        String str = "";
        String hint = "HINT_CREDS_" + c.name().toUpperCase();
        hint = Translate.instance.getTranslation(hint, null);
        if (hint != null) {
            l.setToolTipText(hint);
        }

        GridComposite.setMinCharWidth(l, colWidth(c));
        GridData gd = (GridData) l.getLayoutData();

        switch (c) {
            case active:
                str = "COL_ACTIVE";
                break;
            case status:
                str = "COL_STATUS";
                break;
            case region:
                str = "BOOK_ELEM_REGION";
                break;
            case user_id:
                str = "BOOK_ELEM_USER_ID";
                break;
            case logout:
                gd.horizontalIndent = 15;
                l.setText("");
                return l;
            case nick_name:
                str = "COL_NICK_NAME";
                break;
            case date:
                str = "COL_LAST_DATE";
                break;

        }
        l.setText(Translate.instance.getTranslation(str));

        return l;
    }

    /**
     * Only the active checkbox and nickname cells are read back. An empty nickname, or one equal
     * to the stored name, is ignored, so a blanked field keeps the old name. A save failure is
     * reported, and states are refreshed either way.
     */
    public void fetch() {
        // Called when saving credentials.
        boolean changed = false;

        for (Control c : controls) {
            COLS col = (COLS) c.getData("col");
            Credentials i = (Credentials) c.getData("account");
            switch (col) {
                case active:
                    if (i.setActive(((Button) c).getSelection())) {
                        changed = true;
                    }
                    break;
                case nick_name: {
                    String n = ((Text) c).getText();
                    if (!n.isEmpty() && !n.equals(i.getNickName())) {
                        i.setNickName(((Text) c).getText());
                        changed = true;
                    }
                }
                break;
            }
        }

        try {
            if (changed) {
                // The credentials are written only if a checkbox change was reported by setActive
                // or a nickname was replaced.
                accounts.save();
            }
        } catch (IOException e) {
            MessageBoxFactory.showError(getShell(), "Error saving credentials", e.getMessage());
        }

        // fetch latest statuses
        accounts.updateState();
    }

    /**
     * Nothing happens if the user declines. On confirmation, pending row edits are saved before
     * the account is removed and the grid is rebuilt.
     */
    private void deleteCreds(Credentials i) {
        if (MessageBoxFactory.showGeneralYesNo(getShell(), "LOGOUT_TITLE", "LOGOUT_MESSAGE")) {
            // Edits in the rows are applied before the grid is rebuilt after a confirmed delete.
            fetch();
            accounts.logoutAndDeleteCredentials(i);
            repopulate();
        }
    }

    /**
     * The dialog is closed before the reconnect starts; errors from the reconnect are shown as a
     * message box.
     */
    private void reloadCreds(Credentials i) {
        close();
        try {
            LoginGUI.reconnect(i);
        } catch (Exception e) {
            MessageBoxFactory.showError(getShell(), "Error reloading credentials", e.getMessage());
        }
    }

    /**
     * Disposes every grid child, headers included, because populateCredentials recreates the
     * headers too. The grid and the shell are then laid out again so the size follows the new row
     * count.
     */
    private void repopulate() {
        for (Control c : credentialsGrid.getChildren()) {
            c.dispose();
        }

        populateCredentials();

        updateReloginMessage();
        credentialsGrid.layout(true, true);
        getShell().layout(true, true);
    }

    /**
     * Builds one cell. Only the returned control is tagged and tracked; image buttons are created
     * without being stored.
     */
    private void createColumn(GridComposite composite, COLS c, Credentials i) {
        GridData gd;
        Control control = null;
        switch (c) {
            case active:
                Button button = composite.newCheck(null);
                button.setSelection(i.isActive());
                control = button;
                break;

            case status:
                AccountManager.CredState state = accounts.getCredState(i);
                // A throttled account whose state is OK shows the throttled label instead, with
                // the block reason as its tooltip.
                if (state == AccountManager.CredState.OK && DownloadActivity.instance.isThrottled(i)) {


                    control = composite.newLabel("ACCOUNT_STATUS_THROTTLED");
                    Theme.instance.setForeground(control, Style.error);
                    control.setToolTipText(DownloadActivity.instance.blockReason(i));
                    control.setFont(FontShop.instance.tableFont());

                } else {
                    switch (state) {
                        case OK:
                            control = composite.newLabel("OK");
                            Theme.instance.setForeground(control, Style.success);
                            break;
                        case DUPLICATE:
                            control = composite.newLabel("DUPLICATE");
                            Theme.instance.setForeground(control, Style.error);
                            break;
                        case ERROR:
                            control = composite.newLabel("MESSAGE_BOX_TITLE_ERROR");
                            Theme.instance.setForeground(control, Style.error);
                            break;
                    }
                    control.setFont(FontShop.instance.tableFont());
                }
                break;
            case region:
                control = composite.newLabel(i.getRegion().name());
                control.setFont(FontShop.instance.tableFont());

                break;
            case nick_name:
                Text text;
                // The nickname field is the only editable text cell and is bottom-aligned.
                control = text = composite.newTextInput();
                text.setText(i.getNickName());
                control.setFont(FontShop.instance.tableFont());
                gd = (GridData) control.getLayoutData();
                gd.verticalAlignment = SWT.BOTTOM;
                break;
            case user_id:
                control = composite.newLabel(i.getUserIdTruncated());
                control.setFont(FontShop.instance.tableFont());
                control.setToolTipText(i.details());
                break;
            case date:
                // A scan date of 0 means no scan has been recorded, and the cell stays blank.
                long l = i.getLastScanDate();
                String dateStr = "";
                if (l != 0) dateStr = AudibleUtils.shortLocalizedDateTimeNoSeconds(l);
                control = composite.newLabel(dateStr);
                control.setFont(FontShop.instance.tableFont());
                break;
            case logout:
                // The delete button is not stored in control, so it skips tagging and sizing
                // below.
                composite.newImageButton("images/red_trash.png", "TOOLTIP_DELETE", () -> {
                    deleteCreds(i);
                });
                break;
            case reload: {
                // The reload button is shown for errored, expired or relogin-needing accounts, and
                // always for the iPhone profile, which also gets its own tooltip.
                boolean iphone = i.getDeviceProfile() == DeviceProfile.IPHONE;
                if (i.isError() || i.isExpired() || iphone || DownloadActivity.instance.needsRelogin(i)) {
                    String tip = iphone ? "TOOLTIP_RELOAD_IPHONE" : "TOOLTIP_RELOAD";
                    composite.newImageButton("images/reload.png", tip, () -> {
                        reloadCreds(i);
                    });
                } else {
                    composite.newLabel("");
                }
                break;
            }
        }

        // Reached for the logout and reload cases, whose widgets need no tagging.
        if (control == null) {
            return;
        }

        // These tags are what fetch uses to map a widget back to its account and column.
        control.setData("account", i);
        control.setData("col", c);

        GridComposite.setMinCharWidth(control, colWidth(c));
        controls.add(control);
    }

    /**
     * The grid is rebuilt only when the import added at least one credential.
     */
    private void importLibation() {
        List<Credentials> added = ImportCredentials.importCredentialsGUI(getShell());
        if (added.isEmpty()) {
            return;
        }
        repopulate();
    }

    /**
     * Add_Account closes without calling fetch, so unsaved edits in the rows are not applied;
     * Close applies them first.
     */
    private void doCommand(ManageCommand c) {
        log.info(c);

        switch (c) {
            case Add_Account:
                close();
                LoginGUI.connectToAudibleAPI();
                break;

            case Close:
                fetch();
                close();
                break;
            default:
                assert (false);
                break;
        }
    }

    /**
     * Records which credentials hold exactly the CREDENTIAL_INVALID message formatted with their
     * nickname, runs the API test under a progress dialog, then writes those messages back so
     * those accounts keep them whatever the test sets. The result is saved afterwards.
     */
    private static void testAll() throws Exception {
        HashMap<Credentials, String> invalid = new HashMap<>();
        for (Credentials c : AccountManager.instance.getCredentials()) {
            if (c.getError().equals(Translate.instance.format("CREDENTIAL_INVALID", c.getNickName()))) {
                invalid.put(c, c.getError());
            }
        }
        ProgressDialog.doProgressTask("TEST_ALL_TITLE", task -> {
            APIManager.instance.testAll(task);
        });

        invalid.forEach(Credentials::setError);

        AccountManager.instance.save();

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).marginHeight = 10;
        ((GridLayout) parent.getLayout()).marginWidth = 10;
        for (ManageCommand c : ManageCommand.values()) {
            createButton(parent, c);
        }
    }

    Button createButton(Composite parent, final ManageCommand c) {
        // Button ids start at 1000, so Add_Account gets 1000 and Close gets 1001. The fourth
        // argument marks neither button as the default.
        Button b = createButton(parent, 1000 + c.ordinal(), Translate.instance.buttonName(c.name()), false);
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doCommand(c);
            }
        });

        // A tooltip is set only when a translation for the command exists.
        String f = Translate.instance.tipName(c.name());
        if (f != null) b.setToolTipText(f);

        b.setData("cmd", c);
        buttons.add(b);
        return b;
    }

    public void constrainShellSize() {
        super.constrainShellSize();
    }

    /**
     * The label fills the row horizontally and uses the text font.
     */
    Label addLabel(GridComposite parent, String key) {
        Label l = parent.newLabel(key);
        GridData gd = (GridData) l.getLayoutData();
        gd.horizontalAlignment = SWT.FILL;
        l.setFont(FontShop.instance.textFont());
        if (Platform.isLinux()) {
        }

        return l;
    }

    /**
     * Expects a single-column layout, so each message gets its own row, and widens the vertical
     * spacing by 5 pixels.
     */
    private void createInfoText(GridComposite composite) {
        assert (composite.gridLayout.numColumns == 1);
        composite.gridLayout.verticalSpacing += 5;

        accountInfoMessage = addLabel(composite, "ACCOUNTS_DIALOG_MESSAGE");

        reloginMessage = addLabel(composite, "ACCOUNTS_DIALOG_RELOGIN");
        Theme.instance.setForeground(reloginMessage, Style.error);
        updateReloginMessage();

        addLabel(composite, "ACCOUNTS_DIALOG_GET_STARTED");

        // Shows the license's account count and maximum only when the license asks for it.
        if (AppLicense.instance.showAccountCount()) {
            int count = AppLicense.instance.getAudibleAccountCount();
            int max = AppLicense.instance.getAudibleAccountMax();
            Label l = addLabel(composite, "");
            l.setText(Translate.instance.format("ACCOUNTS_DIALOG_COUNT", count, max));
        }
    }

    /**
     * Setting exclude along with visibility stops the hidden label from reserving an empty row.
     */
    private void updateReloginMessage() {
        boolean show = anyNeedsRelogin();

        reloginMessage.setVisible(show);
        ((GridData) reloginMessage.getLayoutData()).exclude = !show;
    }


    /**
     * Only active accounts count, so an inactive account with an error does not show the message,
     * although postConstruct still prompts for it.
     */
    private boolean anyNeedsRelogin() {
        for (Credentials c : accounts.getCredentials()) {
            if (c.isActive() && //
                    (c.isError() || DownloadActivity.instance.needsRelogin(c))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The height is computed by wrapping at the minimum width. If that minimum converts to 600
        // pixels and the unconstrained preferred width is 800, the shell gets width 800 with the
        // height computed at 600.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), -1);
        Point bz = getShell().computeSize(-1, -1);
        int bestSizeWidth = bz.x;
        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;
        getShell().setSize(bestSize.x, bestSize.y);
    }
}
