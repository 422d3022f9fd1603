/*
 * Modal JFace dialog that asks the user to pick one of several options with radio buttons and
 * returns the data of the selected one. showRadioDialog builds and opens it inside SWTAsync.block,
 * copies result out through an AtomicReference, and hides a shell that has not been disposed.
 * okPressed reads the selected radio into result, and cancelPressed resets it to null. createTop
 * is an empty hook that createDialogArea calls before the radio group, so subclasses can add
 * content above it.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.util.shop.LayoutShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;

public class RadioOptionDialog extends Dialog implements SelectionListener {
    final String title;
    final String body;
    final int width;
    StyledText msgText;
    /**
     * Stays null until OK is pressed, and is set back to null on cancel.
     */
    Object result = null;
    private static final Log log = LogFactory.getLog(RadioOptionDialog.class);

    final Object[] options;
    /**
     * Index of the radio that starts selected; an index outside 0 to options.length - 1 leaves no
     * radio selected.
     */
    final int initialRadio;
    Button[] radios;


    public RadioOptionDialog(Shell parentShell, String title, String body, int min_width, Object[] options, int initialRadio) {
        super(parentShell);
        this.options = options;
        this.initialRadio = initialRadio;
        int style = (SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL) | getDefaultOrientation();
        // Clearing SWT.CLOSE removes the title-bar close button while keeping the trim and
        // application modality.
        style = style & (~SWT.CLOSE);
        setShellStyle(style);
        this.title = title;
        this.body = body;
        // Minimum width in dialog units, converted to pixels in initializeBounds.
        this.width = min_width;
    }

    public static Object showRadioDialog(final Shell parentShell, final String title, final String body, final int min_width, final Object[] options, final int initialRadio) {
        AtomicReference<Object> choice = new AtomicReference<>();
        // open blocks until the dialog closes, so result already holds the final choice when it is
        // copied into the AtomicReference.
        SWTAsync.block(new SWTAsync("showRadioDialog") {
            public void task() {
                RadioOptionDialog ld = new RadioOptionDialog(parentShell, title, body, min_width,
                        options, initialRadio);
                ld.open();
                choice.set(ld.result);
                Shell lds = ld.getShell();

                // Hides the shell only if it still exists and has not been disposed.
                if (lds != null && !lds.isDisposed())
                    lds.setVisible(false);


            }
        });

        Object c = choice.get();


        return c;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getString(title));
        shell.setImages(PaintShop.getAppIconList());
        LayoutShop.positionShell(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite composite = GridComposite.newFillBoth(parent);
        GridData gd = composite.gd();
        gd.horizontalIndent = 5;
        gd.verticalIndent = 5;
        createTop(composite);
        createRadioGroup(composite);
        return composite;
    }

    /**
     * @inheritDoc
     */
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        if (Theme.instance != null)
            Theme.instance.applyTheme(getShell()); // apply
        return c;
    }

    protected void createTop(GridComposite composite) {

    }

    protected void createRadioGroup(GridComposite c) {
        // The loop below indexes radios by option position, so the group must return at least one
        // button per option.
        radios = c.newRadioGroup(body, options, null, true);

        for (int i = 0; i < options.length; i++) {
            radios[i].setSelection(i == initialRadio);
            radios[i].addSelectionListener(this);
        }
    }


    protected void initializeBounds() {
        super.initializeBounds();
        // Height is computed for the minimum width, and the width grows to the natural width when
        // that is larger: for example, a 400-pixel minimum and a 450-pixel natural width give 450.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(width), SWT.DEFAULT);
        int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;

        getShell().setSize(bestSize.x, bestSize.y);
    }


    @Override
    protected void okPressed() {
        // Fills result only if it has not been set yet; the data comes from the selected radio.
        if (result == null) {
            result = GridComposite.getRadioData(radios);
        }

        super.okPressed();
    }

    /**
     * @inheritDoc
     */
    protected void cancelPressed() {
        result = null;
        super.cancelPressed();
    }

    /**
     * Selection events do nothing; the choice is read only when OK is pressed.
     */
    public void widgetSelected(final SelectionEvent selectionEvent) {

    }

    public void widgetDefaultSelected(final SelectionEvent selectionEvent) {

    }

}
