/*
 * Builds and shows an information dialog whose message is assembled from translated strings, with
 * three buttons that lead to purchase, to license registration, or to nothing. showDialog runs
 * this work inside an SWTAsync task named "demo alert". The task opens the dialog on the main GUI
 * shell and maps the pressed button's index to a CommandCenter command. Above the button bar,
 * createCustomArea adds a row with a clickable purchase link; clicking it closes the dialog before
 * calling BrowserFactory.purchase.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;

public class DemoAlertDialog extends MessageDialog {
    /**
     * License singleton, used here only to supply the text of the purchase link label.
     */
    AppLicense lm = AppLicense.instance;

    public DemoAlertDialog(Shell parentShell, String dialogTitle,
                           Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
                           int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
                dialogImageType, dialogButtonLabels, defaultIndex);
    }


    public static void showDialog(Command cmd) {
        SWTAsync.block(new SWTAsync("demo alert") {
            @Override
            public void task() {

                Translate i18n = Translate.getInstance();

                String body = "";

                // Message layout: body text, a blank line, the header, a blank line, one bulleted
                // line each for DEMO_FEATURE1 to DEMO_FEATURE4, then the footer and two newlines.
                body += i18n.getString("DEMO_BODY") + "\n\n";
                body += i18n.getString("DEMO_HEADER") + "\n\n";
                for (int x = 1; x <= 4; x++) {
                    String f = i18n.getString("DEMO_FEATURE" + x);

                    body += "  •  " + f + "\n";
                }
                body += i18n.getString("DEMO_FOOTER") + "\n\n";

                String dialogTitle = i18n.getString("DEMO_TITLE");
                Image dialogTitleImage = null;

                int dialogImageType = MessageDialog.INFORMATION;

                // The index returned by open is the button's array position, so 0 is purchase, 1
                // is register and 2 is OK, matching the switch below.
                String[] buttons = new String[]{
                        Translate.instance.getTranslation("COMMAND_PURCHASE"), Translate.instance.getTranslation("COMMAND_REGISTER"), "OK"
                };


                // The last argument, 1, makes the register button the default one.
                DemoAlertDialog m = new DemoAlertDialog(AudibleGUI.instance.getShell(), dialogTitle, dialogTitleImage, body, dialogImageType, buttons, 1);
                int choice = m.open();
                switch (choice) {
                    case 0:
                        CommandCenter.instance.execute(Command.Purchase);
                        break;
                    case 1:
                        CommandCenter.instance.execute(Command.License);
                        break;
                    // OK only dismisses the dialog and runs no command.
                    case 2:
                        break;
                    default:
                        assert (false);
                }


            }

        });
    }

    /**
     * Closes the dialog first, so it is gone before the purchase action runs.
     */
    private void purchase() {
        close();
        BrowserFactory.instance.purchase();
    }

    /**
     * Two-column row across the width: a translated caption, then the purchase link label styled
     * as interactive, which acts on mouse release.
     */
    GridComposite createPurchaseButton(Composite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        gc.newLabel("PURCHASE_ONLINE");
        Label b = gc.newLabel(lm.getPurchaseLink());
        Theme.instance.setForeground(b, Style.interactive);
        b.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                purchase();
            }
        });


        return gc;
    }

    /**
     * Creates and returns the contents of the upper area of the dialog's area
     * (above the button bar), holding the purchase link.
     *
     * @param parent the parent composite to contain the custom area
     * @return the custom area control
     */
    @Override
    protected Control createCustomArea(Composite parent) {
        Composite c = createPurchaseButton(parent);
        return c;
    }
}
