package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.LayoutShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.desktop.swt.util.shop.WidgetShop;

/**
 * Base dialog that applies the app theme, icons, fonts, translated OK/Cancel labels and shell
 * positioning.
 */
public class JFaceDialog extends Dialog {
    /**
     * Creates a dialog instance. Note that the window will have no visual
     * representation (no widgets) until it is told to open. By default,
     * <code>open</code> blocks for dialogs.
     *
     * @param parentShell the parent shell, or <code>null</code> to create a top-level
     *                    shell
     */
    protected JFaceDialog(Shell parentShell) {

        super(parentShell);


    }

    private static final Log log = LogFactory.getLog(JFaceDialog.class);


    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Runs after the default bounds are computed so the custom position overrides them.
        LayoutShop.positionShell(getShell());
    }


    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button b = super.createButton(parent, id, label, defaultButton);

        // OK and Cancel labels are replaced with translations; other buttons keep the label passed
        // in.
        switch (id) {
            case IDialogConstants.OK_ID:
                b.setText(Translate.instance.getTranslation("BUTTON_OK"));
                break;
            case IDialogConstants.CANCEL_ID:
                b.setText(Translate.instance.getTranslation("BUTTON_CANCEL"));
                break;
        }

        // The tooltip is looked up from the original label, not the translated text.
        String tip = Translate.instance.tipName(label);
        if (tip != null) b.setToolTipText(tip);
        b.setFont(FontShop.instance.dialogFont());

        // apply the dialog font to the button bar too.
        parent.setFont(FontShop.instance.dialogFont());

        return b;
    }


    /**
     * Configure the shell prior to its first opening: applies the theme
     * and the application icons.
     *
     * @param newShell the shell
     */
    @Override
    protected void configureShell(Shell newShell) {
        // Theme and icons are set before the superclass configures the shell.
        Theme.instance.configureShell(newShell, false);
        newShell.setImages(PaintShop.getAppIconList());
        super.configureShell(newShell);

    }

    public void applyTheme() {
        Theme.instance.applyTheme(getShell());
    }

    /**
     * Creates the dialog, then applies the theme and dialog tweaks.
     */
    @Override
    public void create() {
        super.create();
        applyTheme();
        WidgetShop.tweakDialog(this);
    }
}
