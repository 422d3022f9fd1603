/*
 * Runs a modal dialog for external-browser login that shows the request URL read-only, with
 * buttons to open it in a browser or copy it to the clipboard. Below that is a text box where the
 * user pastes the URL the browser ended on. The OK button stays enabled only while the pasted text
 * passes update()'s check, and pressing it stores the text in result before the dialog closes.
 * showDialog opens the dialog through SWTAsync.block and returns that text, or null if the dialog
 * closed any other way. The dialog owns a small monospaced font created in the constructor and
 * disposed in close().
 */
package org.jallavex.desktop.swt.manager.login;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;

public class LoginExternalDialog extends JFaceDialog {
    final String requestURL;
    Text responseURL;
    /**
     * Stays null unless OK was pressed.
     */
    String result = null; // the result
    /**
     * Created in createOpenCopyButtons and made visible by the copy button's handler.
     */
    Label copied = null;
    /**
     * Assigned only when the button bar is built; update() dereferences it, so update must not run
     * before then.
     */
    Button okButton;
    final Font smallFont;

    public LoginExternalDialog(Shell shell, String url) {
        super(shell);
        requestURL = url;
        // Owned by this dialog and disposed in close().
        smallFont = new Font(Display.getCurrent(), "Courier New", 9, SWT.NORMAL);
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getString("EXT_TITLE"));
    }

    /**
     * The message argument is the request URL shown to the user; the AtomicReference lets the
     * lambda pass the pasted text back, and it stays null on cancel.
     */
    public static String showDialog(Shell shell, String message) {
        final AtomicReference<String> result = new AtomicReference<>();

        SWTAsync.block(() -> {
            LoginExternalDialog gp = new LoginExternalDialog(shell, message);
            int i = gp.open();
            if (i == Window.OK) {
                result.set(gp.result);
            }
        });
        return result.get();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout) parent.getLayout()).marginHeight = 10;
        ((GridLayout) parent.getLayout()).marginWidth = 10;

        createButton(parent, CANCEL, Translate.instance.getTranslation("BUTTON_CANCEL"), false);
        okButton = createButton(parent, OK, Translate.instance.getTranslation("BUTTON_OK"), true);
        // JFace builds the dialog area before the button bar, so responseURL already exists here;
        // with empty text the OK button starts disabled.
        update();
    }

    protected GridComposite createTop(Composite parent) {
        GridComposite top = new GridComposite(parent, 1, 2, false, GridData.FILL_HORIZONTAL);
        Color bc = JFaceColors.getBannerBackground(Display.getCurrent());
        Color fc = JFaceColors.getBannerForeground(Display.getCurrent());
        top.setBackground(bc);
        top.setForeground(fc);
        GridData gridData = top.getGridData();
        top.getGridData().verticalIndent = 0;
        gridData.horizontalIndent = 0;

        int style = SWT.READ_ONLY | SWT.MULTI | SWT.WRAP;
        // Wraps the welcome text at 80 columns.
        String msg = Translate.instance.getTranslationWrap("EXT_LOGIN_WELCOME", 80);
        StyledText stext = top.newStyledText(false, style, msg);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        stext.setLayoutData(gd);
        stext.setBackground(bc);

        return top;
    }

    /**
     * Sizes the control to about 100 characters by 8 lines of the small font: if "X" measures 7 by
     * 15 pixels, the hints become 700 by 120. The control's layout data must already be a
     * GridData.
     */
    void setLargeTextSize(Control control) {
        control.setFont(smallFont);

        int w = GridComposite.measureStringWidth(control, "X");
        int h = GridComposite.measureStringHeight(control, "X");
        GridData gd = (GridData) control.getLayoutData();
        gd.widthHint = 100 * w;
        gd.heightHint = 8 * h;
        SWTAsync.runLater(() -> control.setFont(smallFont));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite top = GridComposite.newFillHorizontal(parent);
        createTop(top);

        GridComposite c = new GridComposite(parent, SWT.BORDER, 1, false, GridData.FILL_HORIZONTAL);

        Text reqText = c.newText(SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP, requestURL);
        setLargeTextSize(reqText);

        createOpenCopyButtons(c);

        Label s = c.newLabel("EXT_LOGIN_SUCCESS");
        s.setFont(FontShop.instance.dialogFont());
        c.newImage(PaintShop.getImage("images/looking.png"));
        Control paste = c.newLabel("EXT_LOGIN_PASTE");
        paste.setFont(FontShop.instance.dialogFont());

        GridComposite border = GridComposite.newFillHorizontal(c);
        // These indents apply to the bordered container c, not to the paste box.
        c.gridData.horizontalIndent = 4;
        c.gridData.verticalIndent = 4;

        border.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        Theme.instance.setBackground(border, Style.background2);

        responseURL = border.newText(SWT.BORDER | SWT.MULTI | SWT.WRAP, "");
        responseURL.setMessage(Translate.instance.getTranslation("EXT_RESPONSE_MESSAGE"));
        setLargeTextSize(responseURL);

        // Rechecks the pasted text on every edit, so OK turns on or off as the user types.
        responseURL.addModifyListener(e -> update());
        SWTAsync.runLater(() -> {
            responseURL.setFocus();
            c.debugLayout();
        });

        return c;
    }

    void update() {
        String u = responseURL.getText();

        // https://www.audible.com/ap/maplanding?openid.oa2.access_token=
        boolean ok = false;
        if (u.startsWith("https://") && u.contains("openid") && !u.equals(requestURL)) ok = true;
        okButton.setEnabled(ok);
    }

    private void createOpenCopyButtons(GridComposite parent) {
        GridComposite c = new GridComposite(parent, SWT.CENTER, 4, false, GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);

        c.newButton("EXT_OPEN", () -> BrowserFactory.instance.browse(requestURL));
        c.newLabel(" or ");
        c.newButton("EXT_COPY_URL", () -> {
            CommandCenter.instance.setClipboard(requestURL);
            // Once shown, the "copied" label stays visible for the rest of the dialog's life.
            copied.setVisible(true);
        });

        c.gridData.horizontalAlignment = SWT.CENTER;

        copied = c.newLabel("EXT_COPIED");
        copied.setVisible(false);
        Theme.instance.setForeground(copied, Style.success);
        GridData gd = (GridData) copied.getLayoutData();
        gd.horizontalIndent = 32;
    }

    protected void buttonPressed(int buttonId) {
        // find out which button was pressed and handle it
        switch (buttonId) {
            case IDialogConstants.OK_ID:
                // Reads the text before okPressed closes the dialog, because the widget is
                // disposed once the shell closes.
                result = responseURL.getText();
                okPressed();
                break;

            case IDialogConstants.CANCEL_ID:
                cancelPressed();
                break;

            default:
                break;
        }
    }

    public boolean close() {
        boolean b = super.close();
        // Disposed after super.close() so the font is not released while the dialog's widgets
        // still use it; close's result is passed back unchanged.
        smallFont.dispose();
        return b;
    }
}
