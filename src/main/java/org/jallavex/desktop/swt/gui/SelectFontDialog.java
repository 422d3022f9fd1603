/*
 * Lets the user pick a font family and size from two single-selection tables, with a live preview
 * below them. The font and size lists come from FontShop at construction and stay fixed for the
 * dialog's life. fontInfo holds the current choice and is replaced on each table selection or
 * Default press. A table selection goes through widgetSelected to changed(), which rebuilds
 * fontInfo, refreshes the preview and notifies the FontChanged listener right away, before OK is
 * pressed. populate() selects the rows matching fontInfo, so its name and size must appear in
 * those lists.
 */
package org.jallavex.desktop.swt.gui;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.util.shop.FontInfo;
import org.jallavex.desktop.swt.util.shop.FontShop;

public class SelectFontDialog extends JFaceDialog implements SelectionListener {
    private static final Log log = LogFactory.getLog(SelectFontDialog.class);
    /**
     * Rows of fontTable are added in this list's order, so an index into it is also a row index.
     */
    final List<String> fonts;
    final int sizes[];
    final FontChanged fontChangedListener;

    FontInfo fontInfo;
    private Table fontTable;
    private Table sizeTable;
    private StyledText sample;
    public interface FontChanged {
        void changed(FontInfo info);
    }
    public SelectFontDialog(Shell parentShell) {
        // Starts from FontShop's current font and a listener that ignores changes.
        this(parentShell, FontShop.instance.getFontInfo(),  new FontChanged() {
            @Override
            public void changed(FontInfo info) {

            }
        });
    }

    public SelectFontDialog(Shell parentShell, FontInfo input, FontChanged listener) {
        super(parentShell);
        sizes = FontShop.instance.getSizeList();
        fonts = FontShop.instance.getFontNames();

        fontInfo = input;
        fontChangedListener = listener;

    }

    /**
     * Linear search for the current size; for sizes {8, 10, 12} and size 12 it returns 2. An
     * absent size gives -1, and the assert stops it only when assertions are enabled.
     */
    int getSizeIndex() {
        int v = fontInfo.getFontSize();
        for (int x = 0; x < sizes.length; x++) {
            if (sizes[x] == v)
                return x;
        }
        assert false;
        return -1;
    }

    /**
     * indexOf compares with equals, so the name must match a listed name exactly.
     */
    int getFontIndex() {
        int i = fonts.indexOf(fontInfo.getFontName());
        assert i != -1;
        return i;
    }

    @SuppressWarnings("null")
    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite gc = new GridComposite(parent, SWT.NONE);
        gc.initLayout(2, false, SWT.HORIZONTAL | SWT.VERTICAL);

        GridData gd = gc.getGridData();
        gd.heightHint = 500;



        fontTable = new Table(gc, SWT.BORDER | SWT.SINGLE);
        sizeTable = new Table(gc, SWT.BORDER | SWT.SINGLE);
		

		GridComposite.setAccessibleName(fontTable, Translate.instance.getTranslation("FONT", "Font"));
		GridComposite.setAccessibleName(sizeTable, Translate.instance.getTranslation("SIZE", "Size"));
		
		


        fontTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		for (String fontName:fonts) {
			TableItem item = new TableItem(fontTable, SWT.NONE);
			// Each row is drawn in its own 12-point font so the list previews every face; SWT
			// fonts are OS resources, so the dispose listener frees each one along with its row.
			final Font font = new Font(parent.getDisplay(), fontName, 12, SWT.NONE);			
			item.setText(fontName);
			item.setFont(font);
			item.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
			item.setData(fontName);
		}
			

        sizeTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (int sz : sizes) {
			TableItem item = new TableItem(sizeTable, SWT.NONE);
			item.setText("" + sz);
			// The size is stored as row data, but changed() parses the row text instead.
			item.setData(sz);            
        }



        sample = new StyledText(gc, SWT.NONE);


        GridComposite.setAccessibleName(sample, Translate.instance.getTranslation("PREVIEW", "Preview"));

        updateSample();

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 100;
        gd.horizontalSpan = 2;
        sample.setLayoutData(gd);



        fontTable.addSelectionListener(this);
        sizeTable.addSelectionListener(this);





        populate();

        return gc;
    }

    private void updateSample() {

        sample.setText("The Quick Brown Fox Jumps Over the Lazy Dog.\nFont: " + fontInfo);

        Font font = FontShop.instance.getFont(fontInfo);

        sample.setFont(font);
        sample.layout();

    }

    private void populate() {

        fontTable.setSelection(getFontIndex());
        sizeTable.setSelection(getSizeIndex());

        fontTable.showSelection();
        sizeTable.showSelection();
		
		updateSample();

    }

    @Override
    public void create() {
        super.create();
        Shell s = getShell();
        s.setText(Translate.instance.getTranslation("SET_FONT"));
        s.setData("NOFONT", "");
        populate();
        Screenshot.ready(Screenshot.Target.fonts, s);
    }

    @Override
    protected void okPressed() {

        super.okPressed();
    }

    /**
     * Needs exactly one row selected in each table, which the SWT.SINGLE tables normally ensure.
     * The size comes from the row text, so row "12" with "Serif" selected gives FontInfo("Serif",
     * 12). The listener fires on every pick, even if the dialog is later cancelled.
     */
    public void changed() {
        TableItem[] sizeSel = sizeTable.getSelection();
        TableItem[] fontSel = fontTable.getSelection();

        if (sizeSel.length == 1 && fontSel.length == 1) {
            int sz = Integer.parseInt(sizeSel[0].getText());
            String name = fontSel[0].getText();

            fontInfo = new FontInfo(name, sz);
            log.info("changed font:" + fontInfo);
            updateSample();
            fontChangedListener.changed(fontInfo);
        } else {
            log.error("Expected selection lengths of 1 for " + sizeSel + " and " + fontSel);
            assert false;
        }
    }

    /**
     * Returns the last choice even after Cancel, since nothing restores the starting fontInfo.
     */
    public FontInfo getResults() {
        return fontInfo;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {

        changed();
    }

    /**
     * Double-click or Enter on a row does nothing beyond the selection already handled.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Id 3 is not a standard dialog id, so this button's own listener handles it instead of
        // the dialog's button handling. It resets to a copy of the system font info, reselects the
        // matching rows and notifies the listener. The system font and size must be in the lists
        // for populate() to find them.
        Button reset = createButton(parent, 3, Translate.instance.getTranslation("DEFAULT", "Default"), false);
        reset.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                fontInfo = new FontInfo(FontShop.instance.getSystemFontInfo());

                populate();
                fontChangedListener.changed(fontInfo);
            }
        });
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

    }

}
