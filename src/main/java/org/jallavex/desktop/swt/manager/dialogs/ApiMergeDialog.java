package org.jallavex.desktop.swt.manager.dialogs;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * Asks for the address, user name and password of a password-protected library server whose
 * books are to be merged into this library, and whether to only try (dry run).
 */
public class ApiMergeDialog extends JFaceDialog {

    /** What the user entered. */
    public static class Result {
        public String url = "";
        public String user = "";
        public String pass = "";
        public boolean dryRun = true;
    }

    private final Result initial;
    private Result result = null;
    private Text url, user, pass;
    private Button dryRun;

    ApiMergeDialog(Shell parent, Result initial) {
        super(parent);
        this.initial = initial == null ? new Result() : initial;
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | getDefaultOrientation());
    }

    /**
     * Shows the dialog with init's values.
     *
     * @return the values entered, or null when canceled
     */
    public static Result prompt(Shell shell, Result init) {
        AtomicReference<Result> r = new AtomicReference<>();
        SWTAsync.block(() -> {
            ApiMergeDialog d = new ApiMergeDialog(shell, init);
            d.open();
            r.set(d.result);
        });
        return r.get();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getString("IMPORT_URL_TITLE"));
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_BOTH);
        c.setMargins(10);

        Label info = new Label(c, SWT.WRAP);
        info.setText(Translate.instance.getTranslation("API_MERGE_BODY",
                "This server asks for a user name and password. Sign in to merge the books of its library into this library."));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        gd.widthHint = 420;
        info.setLayoutData(gd);

        url = c.newTextPair("Address");
        url.setText(initial.url);
        user = c.newTextPair("User");
        user.setText(initial.user);
        pass = c.newTextPair("Password", SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        pass.setText(initial.pass);

        dryRun = c.newCheck("Dry run");
        dryRun.setSelection(initial.dryRun);
        GridData dd = new GridData();
        dd.horizontalSpan = 2;
        dryRun.setLayoutData(dd);

        (initial.user.isEmpty() ? user : pass).setFocus();
        return c;
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        Point p = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        getShell().setSize(Math.max(p.x, convertHorizontalDLUsToPixels(300)), p.y);
    }

    @Override
    protected void okPressed() {
        String u = url.getText().trim();
        if (u.isEmpty()) {
            url.setFocus();
            return;
        }
        Result r = new Result();
        r.url = u.contains("://") ? u : "https://" + u;
        r.user = user.getText().trim();
        r.pass = pass.getText();
        r.dryRun = dryRun.getSelection();
        result = r;
        super.okPressed();
    }
}
