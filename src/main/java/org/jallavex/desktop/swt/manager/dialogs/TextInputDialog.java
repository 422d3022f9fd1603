/*
 * Modal dialog that shows a translated message above a one-line text field filled with initial
 * text, and returns what the user typed. getTextInput builds and opens it inside SWTAsync.block,
 * copies result out through an AtomicReference, and hides a shell that has not been disposed. The
 * result is null unless OK was pressed.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.StringTools;

/**
 * A generic dialog.
 */
public class TextInputDialog extends JFaceDialog {
    final String title;
    final String body;
    final String initialText;
    final int width;
    final int maxTextLength;

    StyledText msgText;
    Text name;
    /**
     * Stays null until okPressed copies the field's text, so cancelling returns null.
     */
    String result = null;
    private static final Log log = LogFactory.getLog(TextInputDialog.class);

    public TextInputDialog(Shell parentShell, String title, String body, String initialText, int maxTextLength, int min_width) {
        super(parentShell);
        int style = (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL) | getDefaultOrientation();
        // Clearing SWT.CLOSE removes the close button, leaving the dialog's own buttons to end it.
        style = style & (~SWT.CLOSE);
        setShellStyle(style);
        this.title = title;
        this.body = body;
        this.initialText = initialText;
        this.width = min_width;
        this.maxTextLength = maxTextLength;
    }

    public static String getTextInput(final Shell parentShell, final String title, final String body, final String initalText, final int maxTextLength, final int min_width) {
        AtomicReference<String> choice = new AtomicReference<>();
        // open blocks until the dialog closes, so result is final when it is copied into the
        // AtomicReference.
        SWTAsync.block(new SWTAsync("getTextInput") {
            public void task() {
                TextInputDialog ld = new TextInputDialog(parentShell, title, body, initalText, maxTextLength, min_width);
                ld.open();
                choice.set(ld.result);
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
        shell.setText(Translate.instance.getString(title));
        shell.setImages(PaintShop.getAppIconList());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite composite = GridComposite.newFillBoth(parent);
        GridData gd = composite.gd();
        gd.horizontalIndent = 5;
        gd.verticalIndent = 5;
        createInfoText(composite);
        createTextInput(composite);
        return composite;
    }


    protected void createInfoText(GridComposite composite) {
        int style = SWT.WRAP | SWT.MULTI | SWT.READ_ONLY;
        // The body is translated first and then wrapped at 100 characters.
        String t = StringTools.wrap(Translate.instance.getTranslation(body), 100);
        msgText = composite.newStyledText(false, style, t);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.minimumWidth = 200;
        // A minimum of 200 × 90 pixels keeps the message area visible even when the text is short.
        gd.minimumHeight = 90;
        msgText.setLayoutData(gd);
        msgText.setFont(FontShop.instance.dialogFont());

        // Matching the shell background makes the read-only text look like part of the dialog
        // rather than an input box.
        Color bg = composite.getShell().getBackground();
        if (bg != null)
            msgText.setBackground(bg);

    }

    protected void createTextInput(GridComposite c) {
        // Reassigns c to a nested two-column composite that fills horizontally, and places the
        // input field inside it.
        c = new GridComposite(c, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        name = GridComposite.newTextInput(c, null, SWT.BORDER);
        // initialText must not be null, because SWT's Text.setText rejects null; selectAll then
        // lets the first keystroke replace the prefilled text.
        name.setText(initialText);
        name.selectAll();
        name.forceFocus();
    }

    protected void initializeBounds() {
        super.initializeBounds();
        // Same sizing rule as the radio dialog: height is computed at the minimum DLU width, and
        // the width is raised to the natural width when that is larger.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(width), SWT.DEFAULT);
        int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;

        getShell().setSize(bestSize.x, bestSize.y);


    }

    @Override
    protected void okPressed() {
        // The text is read before super.okPressed closes the dialog, because its widgets are
        // disposed after that.
        result = name.getText();
        super.okPressed();
    }

    public String getResult() {
        return result;
    }


}
