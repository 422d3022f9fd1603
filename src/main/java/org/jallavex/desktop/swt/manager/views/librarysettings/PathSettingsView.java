/*
 * Edits the audiobook and podcast folder patterns and the one-book-per-directory flag of a
 * LibraryRecord. A preset combo picks a sample strategy, and changed fills the audiobook pattern
 * from that preset and enables editing only for the custom preset. In that mode a macro combo
 * inserts placeholders into whichever text field last had focus. fetch copies the fields into a
 * record. validate, verify and preview each build a BookFileNameStrategy from a fresh record
 * filled this way, so they reflect the unsaved contents of the fields.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.filenaming.BookFileNameStrategy;
import org.jallavex.filenaming.PathParser;
import org.jallavex.filenaming.SampleStrategies;
import org.jallavex.filenaming.SampleStrategy;
import org.jallavex.library.LibraryRecord;

/**
 * Show path pattern settings for FileNameStrategy.
 */
public class PathSettingsView extends GridComposite implements FocusListener {
    private static final Log log = LogFactory.getLog(PathSettingsView.class);

    Text audiobooks, podcasts;
    /**
     * Set by focusGained for either text field and not cleared on focus loss, so the last focused
     * field stays the target for macro insertion.
     */
    Text activeText = null;
    Button oneBookPerDirectory;
    Button includeCoverImage;
    public Combo strategyPresetCombo;
    Button previewButton;
    PathMacroCombo customMacroCombo;
    Label customHint;

    public PathSettingsView(Composite parent) {
        super(parent, SWT.NONE);

        initLayout(1, false, GridData.FILL_HORIZONTAL);
        // Sets the minimum width on this view's own GridData.
        gd().minimumWidth = 600;
        GridComposite row = new GridComposite(this, SWT.NONE, 4, false, GridData.FILL_HORIZONTAL);

        strategyPresetCombo = GridComposite.newCombo(row, "FILE_NAMING_PRESETS", SampleStrategies.instance.displayNames(),
                null, e -> {
                    int index = strategyPresetCombo.getSelectionIndex();
                    // Maps the selected index straight into SampleStrategy.values(), so the combo
                    // items must appear in enum order.
                    SampleStrategy s = SampleStrategy.values()[index];
                    changed(s);
                });


        customHint = row.newLabel("CUSTOM_HINT_TEXT");
        customHint.setFont(FontShop.instance.dialogFont());
        customMacroCombo = new PathMacroCombo(row, s -> {
            if (activeText != null) {
                String cur = activeText.getText();
                int caret = activeText.getCaretPosition();
                // The caret must be at or before ".{ext}": "{title}.{ext}" gives ext = 7 and
                // accepts caret 0 to 7. Without the extension, ext is -1 and nothing is inserted.
                int ext = cur.lastIndexOf(".{ext}");

                // only insert macros before the extension
                if (caret <= ext) {
                    // After the macro is inserted at the caret, verify runs a check on the
                    // pattern; its returned message is not used here.
                    activeText.insert(s);
                    verify();
                }


            } else {
                log.warn("No active text found?");
            }

        });

        row = new GridComposite(this, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

        audiobooks = row.newTextPair("AUDIOBOOKS");
        audiobooks.addFocusListener(this);
        podcasts = row.newTextPair("PODCASTS");
        // Gives a default podcast path up front; populate overwrites it later.
        podcasts.setText(SampleStrategies.instance.defaultPodcastPath());
        podcasts.addFocusListener(this);


        oneBookPerDirectory = row.newCheck("ONE_BOOK_PER_DIRECTORY");
        GridData gd = (GridData) oneBookPerDirectory.getLayoutData();
        // The check box spans one column of this two-column row.
        gd.horizontalSpan = 1;

    }

    public String preview() {
        // Builds a strategy from the current field contents and passes it to the GUI's file
        // reorganization.
        return AudibleGUI.instance.reorganizeFilesGUI(fetchStrategy());
    }

    private BookFileNameStrategy fetchStrategy() {

        // A scratch record, so reading the fields never changes the library record being edited.
        LibraryRecord r = new LibraryRecord();
        fetch(r);
        BookFileNameStrategy strategy = new BookFileNameStrategy(r);
        return strategy;
    }


    private void changed(SampleStrategy s) {
        log.info("Changed to " + s);
        PathParser p = SampleStrategies.instance.getPathParser(s);
        boolean oneDirPerBook = SampleStrategies.instance.isOneBookPerDirectory(s);
        boolean custom = s == SampleStrategy.custom;

        strategyPresetCombo.setText(SampleStrategies.instance.displayName(s));
        // Non-custom presets overwrite the audiobook pattern, while custom keeps what the user
        // typed; the podcast path is never changed here.
        if (!custom) {
            audiobooks.setText(p.getInput());
        }
        oneBookPerDirectory.setSelection(oneDirPerBook);

        // The editing controls are enabled only for the custom preset and are disabled for every
        // other preset.
        audiobooks.setEnabled(custom);
        customMacroCombo.setEnabled(custom);
        podcasts.setEnabled(custom);
        oneBookPerDirectory.setEnabled(custom);
        customHint.setVisible(custom);
        customMacroCombo.combo.setVisible(custom);

    }

    public void populate(LibraryRecord library) {
        // Empty stored paths fall back to the defaults, so neither field is left blank after
        // loading.
        if (library.getBooksPath().isEmpty()) audiobooks.setText(SampleStrategies.instance.defaultBooksPath());
        else audiobooks.setText(library.getBooksPath());

        if (library.podcasts_path.isEmpty()) podcasts.setText(SampleStrategies.instance.defaultPodcastPath());
        else podcasts.setText(library.podcasts_path);

        oneBookPerDirectory.setSelection(library.isOneBookPerDirectory());

        // The preset is looked up from the stored books path, not from the default shown when that
        // path is empty.
        SampleStrategy s = SampleStrategies.instance.findStrategy(library.getBooksPath());


        strategyPresetCombo.setText(SampleStrategies.instance.displayName(s));
        changed(s);
    }


    public String verify() {
        String err = "";
        BookFileNameStrategy s = fetchStrategy();
        // fetchStrategy always returns a new object, so err comes from the strategy's own check.
        if (s != null) err = s.verify();
        return err;
    }

    private SampleStrategy fetchSampleStrategy() {
        int i = strategyPresetCombo.getSelectionIndex();
        // An index of -1 means nothing is selected, and null is returned.
        if (i >= 0) {
            return SampleStrategy.values()[i];
        }
        return null;
    }

    public LibraryRecord fetch(LibraryRecord library) {
        fetchSampleStrategy();

        library.setBooksPath(audiobooks.getText());
        library.setPodcastsPath(podcasts.getText());
        library.setOne_book_per_directory(oneBookPerDirectory.getSelection());
        return library;
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Only the audiobook and podcast fields register this listener, so the cast to Text holds.
        activeText = (Text) e.widget;
        log.info("Active text: " + activeText);
    }

    @Override
    public void focusLost(FocusEvent e) {

    }

    public String validate() {
        // Performs the same check as verify, without the null guard.
        return fetchStrategy().verify();
    }
}
