/*
 * A dialog that lists stored account credentials as a grid with one row per credential, showing an
 * active checkbox, a status label, region, user id, nickname field, last scan date and a delete
 * button. open() first runs a test of every account under a progress dialog when Version.isProd is
 * set, then shows the dialog through SWTAsync.block. Each row control is tagged with its
 * credential and column and kept in a shared set, which fetch() walks to copy edits back into the
 * credentials before saving. Deleting a row or importing credentials disposes the whole grid and
 * rebuilds it from AccountManager.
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
import org.jallavex.audible.importExport.ImportLibationCredentials;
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
import org.jallavex.util.Platform;

public class ManageAccountsDialog extends JFaceDialog {
    /**
     * Width in dialog units, turned into pixels in initializeBounds.
     */
    private static final int dialogMinWidth = 600;
    private final static Log log = LogFactory.getLog(ManageAccountsDialog.class);

    /**
     * Declaration order sets the order of the button bar and each button's id, which is 1000 plus
     * the ordinal.
     */
    enum ManageCommand {
        Add_Account,
        Close
    }

    /**
     * Row controls added by createColumn and cleared at the start of populateCredentials; fetch
     * reads only the nick_name and active entries.
     */
    HashSet<Control> controls = new HashSet<>();
    GridComposite credentialsGrid;

    private ManageAccountsDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Errors from the account test are logged and the dialog still opens; assert false only stops
     * the program when assertions are enabled. After ld.open() returns, the shell is hidden if it
     * is still alive.
     */
    public static boolean open(Shell s) {

        // Kept in an AtomicReference so the anonymous task and the caller can both reach it.
        final AtomicReference<Boolean> choice = new AtomicReference<>();
        choice.set(false);

        try {
            if (Version.isProd) {
                testAll();
            }
        } catch (Throwable th) {
            log.error(th);
            assert false;
        }

        SWTAsync.block(new SWTAsync("showAccountManager") {
            @Override
            public void task() {
                ManageAccountsDialog ld = new ManageAccountsDialog(s);
                ld.open();
                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed())
                {
                    lds.setVisible(false);
                }
            }
        });

        return choice.get();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText((Translate.instance.getString("ACCOUNTS_DIALOG_TITLE")));
        shell.setImages(PaintShop.getAppIconList());
    }

    /**
     * Builds a single-column stack: info labels, a blank spacer label, the credentials grid, a
     * hint shown only when accounts exist, and the import button.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite composite = GridComposite.newFillBoth(parent);
        composite.setMargins(10);
        createInfoText(composite);
        composite.newLabel();
        createAccountInfo(composite);


        if (accounts.hasAnyAccounts())
            addLabel(composite, "MANAGE_ACCOUNTS_MORE");


        Button ib = composite.newButton("IMPORT_LIBATION", this::importLibation);
        // If the translation returns, say, "Import LIBATION", the label becomes "Import Libation".
        ib.setText(ib.getText().replace("LIBATION", "Libation"));  // HACK to hack around Translate.
        return composite;
    }

    /**
     * Logs measurements only in beta builds; it reads accountInfoMessage, so createInfoText must
     * have run first.
     */
    private void checkLayout() {
        if (Version.isBeta) {
            String info = GridComposite.inspectControl(getShell());
            Point e1 = GridComposite.textExtent(accountInfoMessage, "X");
            Point e2 = GridComposite.textExtent(accountInfoMessage, "X\nY");
            Point sz = accountInfoMessage.computeSize(-1, -1);
            String more = "msg: " + sz + ", " + e1 + ", " + e2;
            log.info("AccountManager layout:" + info + "\nMore:" + more);
        }
    }

    /**
     * Order sets the left-to-right column order, the value count sets the grid's column count, and
     * ordinals index the headers array.
     */
    enum COLS {
        active,
        status,
        region,
        user_id,
        nick_name,
        date,
        logout;

        /**
         * Returns true for every column, so every column gets a header and a cell in each row.
         */
        public boolean show() {
            return true;
        }
    }

    /**
     * Minimum width in characters is the larger of a per-column base and the label length, plus 2.
     * For example, date with a 4-character label gives max(15, 4) + 2 = 17; columns with no base
     * case use label length + 2, and logout is fixed at 2.
     */
    int colWidth(COLS c) {
        String n = Translate.instance.labelName(c.name(), null);
        assert (n != null);
        int i = 0;
        switch (c) {
            case date:
                i = 15;
                break;
            case user_id:
                i = 8;
                break;
            case logout:
                return 2;
            case nick_name:
                i = 30;
                break;
        }
        i = Math.max(i, n.length());
        i += 2;
        return i;
    }

    private void createAccountInfo(GridComposite parent) {
        // One grid column per COLS value, so the header row and each credential row fill exactly
        // one grid row.
        credentialsGrid = new GridComposite(parent, SWT.BORDER, COLS.values().length, false, GridData.FILL_HORIZONTAL);
        populateCredentials();
    }

    private void populateCredentials() {
        for (COLS c : COLS.values())
            if (c.show())
                createHeader(credentialsGrid, c);

        // Clearing here drops controls disposed by repopulate, so fetch never sees controls from
        // an earlier build.
        controls.clear();
        for (Credentials i : accounts.getCredentials()) {
            for (COLS c : COLS.values())
                if (c.show())
                    createColumn(credentialsGrid, c, i);
        }
    }

    /**
     * Refilled by ordinal each time populateCredentials runs.
     */
    Label[] headers = new Label[COLS.values().length];
    private Label createHeader(GridComposite composite, COLS c) {
        Label l = composite.newLabel();
        headers[c.ordinal()] = l;
        l.setFont(FontShop.instance.tableFontBold());
        String str = "";
        // The key is built from the uppercased column name, e.g. HINT_CREDS_USER_ID; a tooltip is
        // set only when the lookup returns non-null.
        String hint = "HINT_CREDS_" + c.name().toUpperCase();
        hint = Translate.instance.getTranslation(hint, null);
        if (hint != null)
            l.setToolTipText(hint);
        GridComposite.setMinCharWidth(l, colWidth(c));
        // The cast relies on the label already carrying GridData from the layout helpers.
        GridData gd = (GridData) l.getLayoutData();
        switch (c) {
            case status:
                str = "COL_STATUS";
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
            case active:
                str = "COL_ACTIVE";
                break;
            case logout:
                // The logout header has no text; the indent puts space before the trash-button
                // column.
                gd.horizontalIndent = 15;
                l.setText("");
                return l;
            case nick_name:
                str = "COL_NICK_NAME";
                // Only the nickname column takes extra width when the dialog grows.
                gd.grabExcessHorizontalSpace = true;
                break;
        }

        l.setText(Translate.instance.getTranslation(str));


        return l;
    }


    /**
     * Copies nickname and active edits from the tracked controls into their credentials.
     * setActive's boolean result counts as a change, and the save runs only if something changed.
     * A save failure shows an error box, and updateState still runs afterwards.
     */
    public void fetch() {
        boolean changed = false;
        for (Control c : controls) {
            COLS col = (COLS) c.getData("col");
            Credentials i = (Credentials) c.getData("account");
            // Status, region, user id and date controls are tracked but fall through here with no
            // effect.
            switch (col) {
                case nick_name:
                    String n = ((Text) c).getText();
                    // An empty nickname is ignored, so clearing the field keeps the stored name.
                    if (!n.isEmpty()) {
                        if (!n.equals(i.getNickName())) {
                            i.setNickName(((Text) c).getText());
                            changed = true;
                        }
                    }
                    break;
                case active:
                    if (i.setActive(((Button) c).getSelection()))
                        changed = true;
                    break;
            }

        }

        try {
            if (changed)
                accounts.save();
        } catch (IOException e) {
            MessageBoxFactory.showError(getShell(), "Error saving credentials", e.getMessage());
        }
        accounts.updateState();
    }

    private void deleteCreds(Credentials i) {
        // Edits in the rows are applied before the grid is rebuilt after a confirmed delete.
        if (MessageBoxFactory.showGeneralYesNo(getShell(), "LOGOUT_TITLE", "LOGOUT_MESSAGE")) {
            fetch();
            accounts.logoutAndDeleteCredentials(i);
            repopulate();
        }
    }

    /**
     * Disposes every grid child, headers included, then rebuilds and lays out both the grid and
     * the shell so new or removed rows reflow.
     */
    private void repopulate() {
        for (Control c : credentialsGrid.getChildren()) {
            c.dispose();
        }

        populateCredentials();
        credentialsGrid.layout(true, true);
        getShell().layout(true, true);
    }

    AccountManager accounts = AccountManager.instance;

    /**
     * Builds one cell for one credential. Only cells that set control are tagged and tracked; the
     * logout image button leaves it null and returns before tagging, so it gets no min width and
     * fetch never sees it.
     */
    private void createColumn(GridComposite composite, COLS c, Credentials i) {
        Control control = null;

        switch (c) {
            case active:
                Button button = composite.newCheck(null);
                button.setSelection(i.isActive());
                control = button;
                break;
            case status:
                // Status text comes from AccountManager's state for this credential: OK in the
                // success colour, DUPLICATE or error in the error colour.
                switch (accounts.getCredState(i)) {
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
            case date:
                // A scan date of 0 leaves the cell empty instead of formatting a date.
                long l = i.getLastScanDate();
                String dateStr = "";
                if (l != 0)
                    dateStr = AudibleUtils.shortLocalizedDateTimeNoSeconds(l);
                control = composite.newLabel(dateStr);


                control.setFont(FontShop.instance.tableFont());
                break;
            case nick_name:
                Text text;
                control = text = composite.newTextInput();
                text.setText(i.getNickName());
                control.setFont(FontShop.instance.tableFont());
                break;
            case logout:
                composite.newImageButton("images/red_trash.png", "TOOLTIP_DELETE", () -> deleteCreds(i));
                break;
            default:
                return;
        }

        if (control == null)
            return;
        control.setData("account", i); // important to keep this in sync.
        // fetch needs both keys, "account" and "col", to map a control back to its credential and
        // field.
        control.setData("col", c);
        GridComposite.setMinCharWidth(control, colWidth(c));
        controls.add(control);
    }
    /**
     * Rebuilds the grid only when the import returned at least one credential.
     */
    private void importLibation() {
        List<Credentials> added = ImportLibationCredentials.importLibationCreds(getShell());
        if (!added.isEmpty()) {
            repopulate();
        }
    }
    /**
     * Add_Account closes without calling fetch, so row edits are not applied before the login flow
     * starts; Close applies them first.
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
                assert false;
        }
    }

    /**
     * Tests every account under a progress dialog, then saves AccountManager so the results
     * persist.
     */
    private static void testAll() throws Exception {
        ProgressDialog.doProgressTask("TEST_ALL", (task) -> {
            APIManager.instance.testAll(task);
        });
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

    ArrayList<Button> buttons = new ArrayList<>();

    Button createButton(Composite parent, ManageCommand c) {
        // Ids run from 1000 in enum order: Add_Account gets 1000 and Close gets 1001. Neither is
        // the default button, and a click routes through doCommand.
        Button b = createButton(parent, 1000 + c.ordinal(), Translate.instance.buttonName(c.name()), false);

        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                doCommand(c);
            }
        });
        // A tooltip is added only when a tip translation exists.
        String f = Translate.instance.tipName(c.name());
        if (f != null) {
            b.setToolTipText(f);
        }
        b.setData("cmd", c);
        buttons.add(b);
        return b;
    }

    @Override
    public void constrainShellSize() {
        super.constrainShellSize();
    }

    Label accountInfoMessage;

    /**
     * Creates a translated label that fills the row horizontally in the text font.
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

    private void createInfoText(GridComposite composite) {
        // Labels stack in one column; the added 5 pixels widen the gap between every row of this
        // composite.
        assert (composite.gridLayout.numColumns == 1);
        composite.gridLayout.verticalSpacing += 5;
        accountInfoMessage = addLabel(composite, "ACCOUNTS_DIALOG_MESSAGE");
        addLabel(composite, "ACCOUNTS_DIALOG_GET_STARTED");
        if (AppLicense.instance.showAccountCount()) {
            int count = AppLicense.instance.getAudibleAccountCount();
            int max = AppLicense.instance.getAudibleAccountMax();
            Label l = addLabel(composite, "");
            // The label is made with an empty key and then given formatted text, e.g. a count of 2
            // and a max of 5 passed to ACCOUNTS_DIALOG_COUNT.
            l.setText(Translate.instance.format("ACCOUNTS_DIALOG_COUNT", count, max));
        }
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Height is computed for the minimum width, then the width is raised to the shell's
        // natural width if that is larger. For example, if 600 DLUs is 900 pixels and the natural
        // width is 1100, the shell becomes 1100 wide with the height computed for 900.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);

        Point bz = getShell().computeSize(-1, -1);
        int bestSizeWidth = bz.x;

        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;

        getShell().setSize(bestSize.x, bestSize.y);
    }
}
