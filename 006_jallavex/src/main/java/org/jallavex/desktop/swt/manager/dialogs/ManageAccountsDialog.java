/*
 * Shows a dialog that lists each stored account credential as one row of a grid, with one column
 * per COLS constant. From it the user can toggle accounts active, rename them, delete them,
 * reconnect broken ones, import credentials or add a new account. open first runs an account test
 * pass outside dev builds, then builds the dialog and blocks on it through SWTAsync.
 * populateCredentials fills the grid and records the data-bearing cells in controls, tagged with
 * "account" and "col", which fetch reads back when Close is pressed. Deleting or importing
 * rebuilds the grid through repopulate; adding or reconnecting closes the dialog and hands control
 * to LoginGUI.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.IOException;
import java.util.ArrayList;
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
import org.jallavex.audible.importExport.ImportCredentials;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.Platform;

public class ManageAccountsDialog extends JFaceDialog {

    /**
     * Given in dialog units and converted to pixels in initializeBounds.
     */
    private static final int dialogMinWidth = 400;
    private static final Log log = LogFactory.getLog(ManageAccountsDialog.class);

    /**
     * One bar button is made per constant, in declaration order, with id 1000 plus the ordinal.
     */
    enum ManageCommand {
        Add_Account, Close
    }

    /**
     * Data-bearing cells of the rows now shown; cleared on every populate, so fetch only reads
     * live widgets of the current grid.
     */
    HashSet<Control> controls = new HashSet<Control>();
    ArrayList<Button> buttons = new ArrayList<Button>();
    AccountManager accounts = AccountManager.instance;
    GridComposite credentialsGrid;

    private ManageAccountsDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * A Throwable from testAll is logged and swallowed, so the dialog still opens when the test
     * pass fails. After the dialog's open returns, its shell is hidden if it still exists. The
     * result is whatever choice holds, which starts as false.
     */
    public static boolean open(Shell s) {
        AtomicReference<Boolean> choice = new AtomicReference<Boolean>();
        choice.set(false);

        try {
            if (!Version.isDev)
                testAll();
        } catch (Throwable th) {
            log.error("unexpected error testing accounts", th);
        }
        SWTAsync.block(new SWTAsync("showAccountManager") {
            @Override
            public void task() {
                ManageAccountsDialog ld = new ManageAccountsDialog(s);
                ld.open();
                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed())
                    lds.setVisible(false);
            }
        });
        return choice.get();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        shell.setText(Translate.instance.getString("ACCOUNTS_DIALOG_TITLE"));

        shell.setImages(PaintShop.getAppIconList());
        shell.pack();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        GridComposite composite = GridComposite.newFillBoth(parent);
        composite.setMargins(10);

        createInfoText(composite);

        // Empty label used as a vertical spacer between the info text and the grid.
        composite.newLabel();
        createAccountInfo(composite);
        // The extra hint is shown only when at least one account exists.
        if (accounts.hasAnyAccounts())
            addLabel(composite, "MANAGE_ACCOUNTS_MORE");

        Button ib = composite.newButton("IMPORT_CREDENTIALS", () -> importLibation());
        // Only the letter case of that one word in the visible button text changes; the
        // translation key is untouched.
        ib.setText(ib.getText().replace("LIBATION", "Libation"));
        String test = ib.getToolTipText();
        assert (test.contains("Libation"));

        // Deferred so the reconnect prompt runs after the dialog area has been built and returned.
        SWTAsync.runLater(() -> postConstruct());
        return composite;
    }

    /**
     * Only the first credential in error or expired state is offered; accepting closes this dialog
     * and starts a reconnect for it.
     */
    private void postConstruct() {
        Credentials c = accounts.getFirstErrorOrExpired();
        if (c != null) {
            String body = Translate.instance.format("RECONNECT_BODY", c.getNickName());
            boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "RECONNECT_TITLE", body);
            if (yn) {
                reloadCreds(c);
            }
        }

    }

    /**
     * Declaration order is the column order of the grid, and the grid is created with one column
     * per constant, so every constant must produce exactly one cell per row.
     */
    enum COLS {
        active,
        status, // credentials state
        region,
        user_id, nick_name, date, logout, reload;

        public boolean show() {
            return true;
        }
    }

    /**
     * Width in characters: nick_name starts at 45, date at 15, user_id at 10, the rest at 0, then
     * it is raised to the translated header length and padded by 2. For user_id with a 7-letter
     * header, max(10, 7) + 2 = 12. logout returns 2 before any of this.
     */
    int colWidth(COLS c) {
        String n = Translate.instance.labelName(c.name(), null);
        assert n != null;
        int i = 0;
        switch (c) {
            case nick_name:
                i = 45;
                break;
            case date:
                i = 15;
                break;
            case user_id:
                i = 10;
                break;
            case logout:
                return 2;
        }
        i = Math.max(i, n.length());
        i = i + 2;
        return i;
    }

    private void createAccountInfo(GridComposite parent) {
        // Bordered grid whose column count equals the number of COLS constants.
        credentialsGrid = new GridComposite(parent, SWT.BORDER, COLS.values().length, false, 1);

        populateCredentials();
    }

    private void populateCredentials() {
        // create header
        for (COLS c : COLS.values()) {
            if (c.show())
                createHeader(credentialsGrid, c);
        }
        // Header labels are not put in controls, so fetch never sees them.
        controls.clear();

        // create items
        for (Credentials i : accounts.getCredentials())
            // add a row
            for (COLS c : COLS.values())
                if (c.show())
                    createColumn(credentialsGrid, c, i);
    }

    /**
     * Indexed by COLS ordinal; filled by createHeader.
     */
    Label[] headers = new Label[COLS.values().length];
    Label accountInfoMessage;

    private Label createHeader(GridComposite composite, COLS c) {
        Label l = composite.newLabel();
        headers[c.ordinal()] = l;
        l.setFont(FontShop.instance.tableFontBold());
        String str = "";

        // set tooltip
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
            case nick_name:
                str = "COL_NICK_NAME";
                break;
            case date:
                str = "COL_LAST_DATE";
                break;
            case user_id:
                str = "BOOK_ELEM_USER_ID";
                break;
            case region:
                str = "BOOK_ELEM_REGION";
                break;
            case logout:
                // The logout header has no text and a 15-pixel indent, and returns before the
                // translation lookup below.
                gd.horizontalIndent = 15;
                l.setText("");
                return l;
        }
        l.setText(Translate.instance.getTranslation(str));
        return l;
    }

    /**
     * Copies checkbox states and nick names from the grid back into the credentials. An empty or
     * unchanged nick name is skipped, and setActive's return value tells whether the flag changed.
     * Saving happens only when something changed, and an IOException is shown in a message box
     * instead of being thrown. updateState runs in every case.
     */
    public void fetch() {

        boolean changed = false;
        for (Control c : controls) {
            COLS col = (COLS) c.getData("col");
            Credentials i = (Credentials) c.getData("account");
            switch (col) {
                case active:
                    if (i.setActive(((Button) c).getSelection()))
                        changed = true;
                    break;
                case nick_name:
                    String n = ((Text) c).getText();
                    if (!n.isEmpty() && !n.equals(i.getNickName())) {
                        i.setNickName(((Text) c).getText());
                        changed = true;
                    }

                    break;
                case date:
                break;

            }
        }


        // save changes if something was different
        try {
            if (changed)
                accounts.save();
        } catch (IOException e) {
            MessageBoxFactory.showError(getShell(), "Error saving credentials", e.getMessage());
        }

        // AccountManager might have cleared the error state which needs to be updated graphically.
        accounts.updateState();
    }

    /**
     * The grid is rebuilt even when the user declines, in which case it comes back unchanged.
     */
    private void deleteCreds(Credentials i) {
        if (MessageBoxFactory.showGeneralYesNo(getShell(), "LOGOUT_TITLE", "LOGOUT_MESSAGE"))
            accounts.logoutAndDeleteCredentials(i);

        // need to rebuild the grid
        repopulate();
    }


    /**
     * Closes this dialog before handing over to LoginGUI.reconnect; any exception from it is shown
     * in a message box.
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
     * Disposes every child, headers included, because populateCredentials recreates the headers
     * too. Both the grid and the shell are laid out again so the shell fits the new row count.
     */
    private void repopulate() {
        for (Control c : credentialsGrid.getChildren()) {
            c.dispose();
        }
        populateCredentials();
        credentialsGrid.layout(true, true);
        getShell().layout(true, true);
    }

    private void createColumn(GridComposite composite, COLS c, Credentials i) {
        Control control = null;

        switch (c) {
            case active:
                // Active
                Button button = composite.newCheck(null);
                button.setSelection(i.isActive());
                control = button;
                break;

            // Each state gets a translation key as text, green for OK and the error style for
            // DUPLICATE and ERROR.
            case status: // label colored by credential state
                AccountManager.CredState state = accounts.getCredState(i);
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
                break;


            case region:
                control = composite.newLabel(i.getRegion().name());
                control.setFont(FontShop.instance.tableFont());
                break;

            case user_id:
                control = composite.newLabel(i.getUserIdTruncated());
                control.setFont(FontShop.instance.tableFont());
                control.setToolTipText(i.details());
                break;
            case nick_name:
                Text text;
                // The only editable text cell; fetch reads it back as the nick name.
                control = text = composite.newTextInput();
                text.setText(i.getNickName());
                control.setFont(FontShop.instance.tableFont());
                GridData gd = (GridData) control.getLayoutData();
                // SWT.BOTTOM aligns the text input to the bottom of its
                // cell.
                gd.verticalAlignment = SWT.BOTTOM;
                break;
            case date:
                // A scan date of 0 leaves the cell empty.
                long l = i.getLastScanDate();
                String dateStr = "";
                if (l != 0)
                    dateStr = AudibleUtils.shortLocalizedDateTimeNoSeconds(l);
                control = composite.newLabel(dateStr);
                control.setFont(FontShop.instance.tableFont());
                break;
            case logout:
                // The delete and reload buttons are not assigned to control, so they get no data,
                // skip the width hint and are never seen by fetch.
                composite.newImageButton("images/red_trash.png", "TOOLTIP_DELETE", () -> deleteCreds(i));
                break;
            case reload:
                // A reload button appears only for credentials in error or expired; otherwise an
                // empty label fills the cell so the next row still starts in the first column.
                if (i.isError() || i.isExpired())
                    composite.newImageButton("images/reload.png", "TOOLTIP_RELOAD", () -> reloadCreds(i));
                else
                    composite.newLabel("");
                break;
        }

        if (control == null)
            return;

        // fetch uses these two keys to map a widget back to its credential and column.
        control.setData("account", i);
        control.setData("col", c);
        GridComposite.setMinCharWidth(control, colWidth(c));

        controls.add(control);
    }


    private void importLibation() {
        // The grid is rebuilt only when at least one credential was added.
        List<Credentials> added = ImportCredentials.importCredentialsGUI(getShell());
        if (!added.isEmpty())
            repopulate();
    }


    /**
     * Add_Account closes without calling fetch, so unsaved grid edits are dropped; Close saves
     * them first.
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
        }
    }

    private static void testAll() throws Exception {
        // The API test runs under a progress dialog, and the account manager is saved once it
        // finishes.
        ProgressDialog.doProgressTask("TEST_ALL_TITLE", (IProgressTask task) -> {
            APIManager.instance.testAll(task);
        });
        AccountManager.instance.save();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).marginHeight = 10;
        ((GridLayout) parent.getLayout()).marginWidth = 10;

        // One button per ManageCommand, in enum order.
        for (ManageCommand c : ManageCommand.values())
            createButton(parent, c);
    }

    Button createButton(Composite parent, ManageCommand c) {
        boolean defaultButton = false;
        // Ids come out as 1000 for Add_Account and 1001 for Close; neither is made the default
        // button.
        Button b = createButton(parent, 1000 + c.ordinal(), Translate.instance.buttonName(c.name()), defaultButton);
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doCommand(c);
            }
        });

        // A null tooltip translation leaves the button without a tooltip.
        String f = Translate.instance.tipName(c.name());
        if (f != null)
            b.setToolTipText(f);
        b.setData("cmd", c);
        buttons.add(b);
        return b;
    }

    @Override
    public void constrainShellSize() {
        super.constrainShellSize();
    }

    Label addLabel(GridComposite parent, String key) {
        Label l = parent.newLabel(key);
        GridData gd = (GridData) l.getLayoutData();
        // FILL lets the text take the full row width, so long messages are laid out across the
        // dialog.
        gd.horizontalAlignment = GridData.FILL;
        l.setFont(FontShop.instance.textFont());
        if (Platform.isLinux()) {
        }

        return l;
    }

    private void createInfoText(GridComposite composite) {
        // Expects a single-column composite; the extra 5 pixels of spacing apply between all rows
        // of it, the grid included.
        assert (composite.gridLayout.numColumns == 1);

        composite.gridLayout.verticalSpacing += 5;


        accountInfoMessage = addLabel(composite, "ACCOUNTS_DIALOG_MESSAGE");

        addLabel(composite, "ACCOUNTS_DIALOG_GET_STARTED");

        // The count line appears only when the license says so, formatted with the current count
        // and the maximum.
        if (AppLicense.instance.showAccountCount()) {
            int count = AppLicense.instance.getAudibleAccountCount();
            int max = AppLicense.instance.getAudibleAccountMax();
            Label l = addLabel(composite, "");

            l.setText(Translate.instance.format("ACCOUNTS_DIALOG_COUNT", count, max));
        }
    }

    /**
     * Width is the larger of the converted minimum width and the shell's natural width; height is
     * computed for the minimum width. If 400 dialog units convert to 600 pixels and the natural
     * width is 720, the shell is 720 wide with the height measured at 600.
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();

        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
        Point bz = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

        int bestSizeWidth = bz.x;
        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;

        getShell().setSize(bestSize.x, bestSize.y);

    }
}
