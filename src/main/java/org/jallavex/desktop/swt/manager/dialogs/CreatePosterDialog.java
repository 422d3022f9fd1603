/*
 * Shows a dialog for choosing the size and layout of a cover-art poster, then builds the poster
 * image from a list of cover files. A static open method builds the dialog on the display thread
 * and returns the chosen options only when the dialog closes with OK. The five number fields and
 * the shared option object are kept in step by modifyText, modifyValue, fetch and populate. The
 * watchModify flag stops populate's own text changes from being handled as user edits. The create
 * button either runs the CreatePoster builder inside a progress dialog or, when useMiniProgressBar
 * is set, draws the grid here and tracks progress in an inline bar.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.coverposter.CoverPosterOptions;
import org.jallavex.desktop.coverposter.CreatePoster;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.views.BookTable;
import org.jallavex.desktop.swt.manager.views.MiniProgressBar;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.StringTools;

public class CreatePosterDialog extends JFaceDialog implements ModifyListener {

    private static final int dialogMinWidth = 600;

    private static final Log log = LogFactory.getLog(CreatePosterDialog.class);

    /**
     * Chooses the poster path: false runs createPoster through a ProgressDialog, true uses
     * createPosterWithProgressBar. When false, progressBar is never created and stays null, so any
     * code touching it must check for null.
     */
    static boolean useMiniProgressBar = false;

    /**
     * The five editable numbers; each ordinal indexes the text array, and each constant is stored
     * as widget data so modifyText can tell which field changed.
     */
    enum Item {
        width, height, size, cols, rows;

        String key() {
            switch (this) {
                case width:
                    return "LABEL_TOTAL_WIDTH";
                case height:
                    return "LABEL_TOTAL_HEIGHT";
                case size:
                    return "LABEL_COVER_SIZE";
                case cols:
                    return "LABEL_COLUMNS";
                case rows:
                    return "LABEL_ROWS";
                default:
                    assert false;
                    return name();
            }
        }
    }

    /**
     * One Text field per Item, filled by createBody in Item order.
     */
    Text text[] = new Text[Item.values().length];
    StyledText debug;
    Label error;
    Combo presetCombo;
    Button allowBlanks;
    Button shuffle;
    Button logo;
    Button createButton;
    /**
     * The larger of the requested count and the file count, so a caller can ask for a bigger
     * layout than the files on hand.
     */
    public final int images;
    MiniProgressBar progressBar;
    /**
     * The single options object the fields edit; presets are copied into it rather than replacing
     * it, and open returns it on OK.
     */
    private final CoverPosterOptions option;
    private final List<CoverPosterOptions> presetList;

    public final List<File> fileList;


    /**
     * Adds a preset of size w by h, based on the current option, unless a preset already has that
     * exact width and height or the new one fails validation. Returns true only when the preset
     * was added.
     */
    boolean addIf(int w, int h, String name) {
        for (CoverPosterOptions c : presetList) {
            if (c.width == w && c.height == h) return false; // already have this size
        }
        CoverPosterOptions p = new CoverPosterOptions(option);
        p.changeWidthHeight(w, h);
        p.name = name;

        if (p.validate().isEmpty()) {
            presetList.add(p);
            return true;
        } else {
            log.warn("Error creating " + p);
            return false;
        }
    }

    private CreatePosterDialog(Shell parentShell, int images, List<File> files) {
        super(parentShell);

        this.images = Math.max(files.size(), images);
        option = new CoverPosterOptions(this.images, dialogMinWidth);
        presetList = CoverPosterOptions.getPresets(option);
        fileList = files;

        addMonitorPresets();
    }

    /**
     * With two side-by-side 1920x1080 monitors and no preset of that size, the first monitor
     * becomes "Monitor 1", the second is skipped as a same-size duplicate, and the union of their
     * bounds adds a 3840x1080 "combined monitors" preset. The counter m only grows on an add, so
     * monitor names stay consecutive.
     */
    private void addMonitorPresets() {
        // Suggest presets for each monitor
        Rectangle combinedBounds = new Rectangle(0, 0, 0, 0);
        int m = 1;
        for (Monitor monitor : Display.getDefault().getMonitors()) {
            Rectangle bounds = monitor.getBounds();
            combinedBounds = combinedBounds.union(bounds);
            boolean added = addIf(bounds.width, bounds.height, "Monitor " + m);
            if (added) m++;
        }

        addIf(combinedBounds.width, combinedBounds.height, "combined monitors");

    }

    /**
     * Any one shared key makes two books count as duplicates, so two different books with the same
     * title are treated as one. Empty values are left out so books with a blank field do not match
     * each other.
     */
    static private Set<String> getKeysForDuplicateCheck(Book b) {
        // get a set of the non-empty identifying keys for b.
        BookElement keyList[] = {
                BookElement.asin,
                BookElement.title,
                BookElement.product_id,
                BookElement.filename
        };

        HashSet<String> h = new HashSet<>(3);
        for (BookElement e : keyList) {
            String n = b.get(e);
            if (!n.isEmpty()) {
                h.add(n);
            }
        }
        return h;
    }


    /**
     * Uses the selected books when there are at least five; with fewer, it takes every book in
     * table order from sortList. Returns an empty list when the main GUI is not running.
     */
    public static List<File> getCoverFiles() {
        if (AudibleGUI.instance == null) {
            return new ArrayList<>();
        }
        List<Book> books = AudibleGUI.instance.getSelected();
        if (books.size() < 5) {
            books = BookTable.instance.sortList();
        }
        ArrayList<File> list = new ArrayList<>();

        final HashSet<String> keys = new HashSet<>();
        int dups = 0;
        int nofile = 0;

        // Keys are recorded only for books whose image file exists, so a later copy of a book that
        // had no art can still contribute a cover.
        for (Book b : books) {
            boolean isDup = false;
            Set<String> bookKeys = getKeysForDuplicateCheck(b);
            if (b.isPodcast()) continue; // podcasts are skipped

            // For example, if an earlier book had asin A and title T, a later book with a
            // different asin but title T is counted in dups and skipped.
            for (String k : bookKeys) {
                if (keys.contains(k)) {
                    isDup = true;
                }
            }

            if (isDup) dups++;
            else {
                File f = Audible.instance.getImageFileOrNull(b);
                if (f != null) {
                    list.add(f);
                    keys.addAll(bookKeys);
                } else {
                    nofile++;
                }
            }
        }
        log.info("Creating Cover Art: " + list.size() + " books, missing art:" + nofile + "  files, probable duplicate books skipped: " + dups);
        return list;
    }

    boolean watchModify = false;

    /**
     * Blocks the caller until the dialog closes; returns null on cancel.
     */
    public static CoverPosterOptions open(final Shell shell, final int images, final List<File> files) {
        AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        // The dialog is built and opened on the display thread by syncExec, which waits for it to
        // close. The choice is set there, and only when the dialog closes with OK.
        Display.getDefault().syncExec(() -> {
            final CreatePosterDialog dialog = new CreatePosterDialog(shell, images, files);
            dialog.open();

            if (dialog.getReturnCode() == Window.OK) {
                choice.set(dialog.option);
            }
        });

        return choice.get();
    }

    /**
     * The cover files are collected on the calling thread before the dialog opens, and the image
     * count shown is the number of files found.
     */
    public static CoverPosterOptions open(final Shell shell) {
        final List<File> images = getCoverFiles();
        AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        // The dialog is built and opened on the display thread by syncExec, which waits for it to
        // close. The choice is set there, and only when the dialog closes with OK.
        Display.getDefault().syncExec(() -> {
            final CreatePosterDialog dialog = new CreatePosterDialog(shell, images.size(), images);
            dialog.open();

            if (dialog.getReturnCode() == Window.OK) {
                choice.set(dialog.option);
            }
        });

        return choice.get();
    }

    /**
     * populate sets watchModify itself; the deferred call turns it on again after any text events
     * still queued from building the widgets.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(Translate.instance.getString("CREATE_POSTPOSTER_DIALOG"));

        final Composite area = (Composite) super.createDialogArea(parent);

        GridComposite gridComposite = new GridComposite(area, SWT.NONE);
        gridComposite.initLayoutFillMax();

        createHeader(gridComposite);
        createBody(gridComposite);

        // Populate the screen
        populate();

        SWTAsync.runLater(() -> watchModify = true);

        return area;
    }


    /**
     * The combo items are added in presetList order, so a selection index maps straight to a
     * preset.
     */
    private void createBody(final GridComposite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayout(2, false, GridData.FILL_HORIZONTAL);


        presetCombo = c.newCombo("Presets");
        for (CoverPosterOptions p : presetList) {
            presetCombo.add(p.name);
        }
        presetCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                int i = presetCombo.getSelectionIndex();
                // A negative index means nothing is selected, and the current values are left
                // alone.
                if (i >= 0) {
                    CoverPosterOptions p = presetList.get(i);

                    // Copy the preset to our current option
                    option.copy(p);

                    // Abort if something is wrong
                    String err = option.validate();
                    assert (err.isEmpty());

                    // Update GUI
                    populate();
                }
            }
        });




        for (Item i : Item.values()) {
            // Each field gets this dialog as its ModifyListener, so every keystroke reaches
            // modifyText.
            Text t = text[i.ordinal()] = c.newTextPair(i.key());
            t.setData(i);
            t.addModifyListener(this);

            GridData gd = (GridData) t.getLayoutData();
            gd = new GridData();
            gd.widthHint = GridComposite.stringWidth(t, 8);
            t.setLayoutData(gd);
        }

        GridComposite buttons = new GridComposite(c, SWT.NONE);
        buttons.initLayout(3, false, GridData.FILL_HORIZONTAL);
        buttons.gridData.horizontalSpan = 3;

        allowBlanks = buttons.newCheck("ALLOW_BLANKS");

        shuffle = buttons.newCheck("SHUFFLE");
        // Shuffle and logo start checked. In demo mode the logo box cannot be changed, so it stays
        // checked and a logo cell is always requested.
        shuffle.setSelection(true);

        logo = buttons.newCheck("ADD_LOGO");
        logo.setSelection(true);
        logo.setEnabled(!AppLicense.instance.isDemo());

        c.newHorizontalSeparator();

        // This label is also the status line; info and error set its text and color.
        error = c.newLabel("");
        error.setForeground(Theme.instance.getColor(Style.error));

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        error.setLayoutData(gd);

        createButton = c.newButton("BUTTON_CREATE", () -> createPoster());

        if (useMiniProgressBar) {
            progressBar = new MiniProgressBar(c, false, false, SWT.BORDER);

            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 1;
            progressBar.setLayoutData(gd);
        }



        // Deferred so the combo and fields exist before a preset is picked and copied into option.
        SWTAsync.runLater(() -> {
            selectBestPreset();
        });

    }

    private void cancelTask() {
    }

    /**
     * Select the first preset that fits in available memory
     */
    private void selectBestPreset() {
        int selectedIndex = 1; // Default fallback

        // Find the first preset that fits in memory
        for (int i = 0; i < presetList.size(); i++) {
            CoverPosterOptions preset = presetList.get(i);
            if (preset.hasMemoryForPoster()) {
                selectedIndex = i;
                break;
            }
        }

        // If the fallback preset does not fit either, select the last one
        if (selectedIndex == 1 && presetList.size() > 1) {
            CoverPosterOptions firstPreset = presetList.get(1);
            if (!firstPreset.hasMemoryForPoster()) {
                selectedIndex = presetList.size() - 1;
                log.warn("No preset fits in memory, selecting smallest: " + presetList.get(selectedIndex).name);
            }
        }

        // Update the combo selection
        presetCombo.select(selectedIndex);

        // Copy the selected preset to our current option
        if (selectedIndex >= 0 && selectedIndex < presetList.size()) {
            CoverPosterOptions p = presetList.get(selectedIndex);
            option.copy(p);

            // Update GUI
            populate();
        }
    }

    /**
     * Build diagnostic information about memory usage
     * @param option The poster options with size information
     * @return Formatted diagnostic string
     */
    private String buildMemoryDiagnostics(CoverPosterOptions option) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        long posterMemoryMB = (long) option.width * option.height * 4L / (1024 * 1024);
        // The total is computed in bytes before converting to MB, so small covers still count.
        long totalImagesMemoryMB = (long) option.size * option.size * 4L * images / (1024 * 1024);

        StringBuilder sb = new StringBuilder();
        sb.append("Poster size: ").append(option.width).append("x").append(option.height).append("\n");
        sb.append("Images: ").append(images).append(" (").append(option.cols).append(" cols x ").append(option.rows).append(" rows)\n");
        sb.append("Cover size: ").append(option.size).append("x").append(option.size).append("\n\n");
        sb.append("Estimated poster memory: ~").append(posterMemoryMB).append(" MB\n");
        sb.append("Estimated total images memory: ~").append(totalImagesMemoryMB).append(" MB\n\n");
        sb.append("Java heap max: ").append(maxMemory / (1024 * 1024)).append(" MB\n");
        sb.append("Java heap used: ").append(usedMemory / (1024 * 1024)).append(" MB\n");
        sb.append("Java heap free: ").append(freeMemory / (1024 * 1024)).append(" MB\n\n");
        sb.append("Try reducing the poster size.");

        return sb.toString();
    }

    // The item being edited; populate() leaves its text untouched.
    Item modifiedItem = null;

    /**
     * Returns a message when the field is empty or not a number, otherwise whatever the option's
     * change method returns for the new value. A typed -1 is reported as "not integer" as well,
     * because -1 is parseInt's failure value.
     */
    private String modifyValue(Item i) {
        Text t = text[i.ordinal()];
        String text = t.getText();
        if (text.isEmpty()) {
            return "no value";
        }
        int value = parseInt(text);
        if (value == -1) {
            return "not integer";
        }

        switch (i) {
            case width:
                return option.changeWidthHeight(value, option.height);
            case height:
                return option.changeWidthHeight(option.width, value);
            case size:
                return option.changeSize(value);
            case cols:
                return option.changeCols(value);
            case rows:
                return option.changeRows(value);
        }
        assert (false);
        return null;
    }

    @Override
    public void modifyText(ModifyEvent e) {

        if (watchModify) {
            if (e.widget != null) {
                if (e.widget instanceof Text t) {
                    modifiedItem = (Item) (t.getData());
                    assert (modifiedItem != null);

                    String err = modifyValue(modifiedItem);
                    log.info("modifyValue=" + t + " -> " + err);
                    if (err == null) {
                        fetch();
                        populate();
                    } else {
                        populate();
                    }
                    modifiedItem = null;
                }
            }
            log.info("modify " + e + " " + option);
        }
    }

    /**
     * After the progress task ends, a task exception takes priority over the builder's own error
     * field. An OutOfMemoryError gets the memory estimate in its message box. On success, the last
     * written file opens in the image viewer.
     */
    public void createPoster() {
        if (useMiniProgressBar) {
            createPosterWithProgressBar();
            return;
        }

        class CreatePosterTask extends ProgressTask {
            public CreatePosterTask() {
                super("Create Poster");
            }

            /**
             * In test mode this is the output of the last preset built.
             */
            public File getLastFile() {
                if (poster == null) return null;
                return poster.output;
            }

            public CreatePoster poster = null;

            @Override
            public void run() {
                setTask("Create Poster", "");

                // A width equal to test_magic builds every preset in turn instead of the current
                // options; poster keeps only the last builder.
                final boolean isTest = option.width == test_magic;
                try {
                    if (isTest) {
                        for (CoverPosterOptions preset : presetList) {
                            assert (preset.width != test_magic);
                            log.info("Starting " + preset.name);
                            // The builder asserts the GUI thread, so each build goes through
                            // SWTAsync.blockGet from inside the task.
                            poster = SWTAsync.blockGet(() -> createPoster(this, preset));
                        }
                    } else {
                        poster = SWTAsync.blockGet(() -> createPoster(this, option));
                    }
                } catch (Throwable e) {
                    setError(e);
                    log.error("Error creating poster", e);
                }
            }
        }

        CreatePosterTask createPosterTask = new CreatePosterTask();
        ProgressDialog.doProgressTask(createPosterTask);
        File f = createPosterTask.getLastFile();
        Throwable err = createPosterTask.getError();

        if (err == null) {
            if (createPosterTask.poster != null) {
                err = createPosterTask.poster.error;
            }
        }

        if (err != null) {
            log.error("Error creating poster", err);
            if (err instanceof OutOfMemoryError) {
                String diagnostics = buildMemoryDiagnostics(option);
                MessageBoxFactory.showError(getShell(),
                    "Out of Memory Error\n\n" + diagnostics + "\n\nOriginal error: " + err.getMessage());
            } else {
                MessageBoxFactory.showError(getShell(), err);
            }
        } else {
            log.info("Completed");
            if (f != null) {
                info("Displaying Image");
                ImageViewerWindow.open(null, f);
                info("");
            }
        }

    }

    /**
     * Must run on the GUI thread. Writes JallaVex_<width>x<height>.png into the posters
     * directory.
     */
    public CreatePoster createPoster(IProgressTask task, CoverPosterOptions option) throws Exception {
        SWTAsync.assertGUI();

        CreatePoster p = new CreatePoster(option);

        File dest = new File(Directories.getPostersDir(),
                "JallaVex_" + option.width + "x" + option.height + ".png");

        // Works on a copy so the filler covers added below never touch fileList.
        ArrayList<File> copy = new ArrayList<>(fileList);
        boolean useLogo = this.logo.getSelection();
        boolean blanks = allowBlanks.getSelection();

        // number of empty cells in the grid
        int remain = (option.cols * option.rows) - copy.size();

        // A full grid has no free cell for the logo, so the logo is dropped.
        if (remain == 0 && useLogo) {
            useLogo = false; // no space.
        }

        // Example: 10 columns by 6 rows is 60 cells; with 52 files, remain is 8. With the logo on
        // and blanks off, 7 random covers are added plus the logo entry, giving 60. With blanks
        // allowed, no fillers are added but the logo entry still is. When there are more files
        // than cells, remain is negative and nothing is added.
        if (remain > 0 && !blanks) {
            if (useLogo) remain--; // save space for logo

            log.info("Inserting " + remain + " images into the list...");
            // Picks are random with repeats, so a cover can appear more than once; the empty check
            // keeps the random index from running on an empty list.
            for (int i = 0; i < remain && !fileList.isEmpty(); i++) {
                int r = (int) (Math.random() * fileList.size());
                copy.add(fileList.get(r));
            }
        }
        // Shuffling happens before the logo entry is added, so on this path the logo is always the
        // last cell.
        if (this.shuffle.getSelection()) {
            Collections.shuffle(copy);
        }

        // a null entry is drawn as the logo
        if (useLogo) copy.add(null);

        Image logo = PaintShop.getImage("images/cover.png");
        p.create(dest, copy, logo, task);

        return p;
    }

    /**
     * A width of this value in the width field switches poster creation into the test run over all
     * presets.
     */
    int test_magic = 12345;

    public void createPosterWithProgressBar() {
        // The current options are saved and restored around the loop. Each preset goes through
        // populate and then createPoster, which returns to this method with the preset's values in
        // the fields.
        if (option.width == test_magic) {
            CoverPosterOptions save = new CoverPosterOptions(option);
            // perform a test.
            // create one of each presets and make sure it works
            for (CoverPosterOptions p : presetList) {

                if (p.width == test_magic) continue; // skip this one
                option.copy(p); // copy the preset to the current option
                populate();

                if (debug != null) {
                    debug.setText(option + "\n" + debug.getText() + "\n");
                }
                info("Creating poster: " + p.name);
                createPoster();
            }
            option.copy(save);
            populate();
            return;
        }


        progressBar.reset();

        Image logo = PaintShop.getImage("images/cover.png");
        assert (logo != null);
        // fetch reads the fields into option, so the poster uses what is on screen even if no edit
        // event arrived.
        String err = fetch();
        if (logo == null) err = "missing logo image";

        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return;
        }

        log.info("Create Poster: " + option.inspect());
        info("Creating poster...");

        // One step per image, plus the resize and save steps.
        progressBar.setMaximum(images + 2);
        progressBar.setMinimum(0);
        progressBar.setState(SWT.NORMAL);
        progressBar.setVisible(true);
        log.info(GridComposite.inspectControl(progressBar.getParent()));

        // select fileList to display
        ArrayList<File> files = new ArrayList<>();
        files.addAll(fileList);

        // non blank images we could add
        int remain = (option.cols * option.rows) - files.size();
        // Unlike createPoster(task, option), the logo entry is added before the shuffle, so it can
        // land in any cell, and it always uses one of the free cells.
        if (remain > 0 && !allowBlanks.getSelection()) {
            log.info("Inserting " + remain + " images into the list...");
            if (this.logo.getSelection()) {
                files.add(null);
                remain--;
            }
            for (int i = 0; i < remain && !fileList.isEmpty(); i++) {
                int r = (int) (Math.random() * fileList.size());
                files.add(fileList.get(r));
            }
        }
        if (this.shuffle.getSelection()) {
            Collections.shuffle(files);
        }

        Image posterImage = null;
        GC gc = null;
        Image tempResizeImage = null;
        try {
            // Draw at the size of the cover grid, then scale to the poster size if they differ.
            int width = (option.cols * (option.size + option.xpadding)) - option.xpadding;
            int height = (option.rows * (option.size + option.ypadding)) - option.ypadding;

            posterImage = new Image(getShell().getDisplay(), width, height);
            gc = new GC(posterImage);

            try {
                // this can sometimes fail, but only affects quality of anti aliasing.
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
            } catch (Throwable t) {
                log.error("Error setting antialias", t);
            }

            // No margins when drawing the grid image.
            option.left_margin = 0;
            option.top_margin = 0;

            for (int i = 0; i < files.size(); i++) {
                progressBar.throwCanceled();

                Image image = null;
                try {
                    File f = i < files.size() ? files.get(i) : null;
                    if (f != null) {
                        image = PaintShop.loadImage(f);
                    }

                    // Cells fill row by row: with 10 columns, entry 23 goes to column 3, row 2, so
                    // x0 is 3 × (size + xpadding).
                    int x = i % option.cols;
                    int y = i / option.cols;

                    int x0 = option.left_margin + (x * (option.size + option.xpadding));
                    int y0 = option.top_margin + (y * (option.size + option.ypadding));

                    // missing files are drawn as the logo
                    if (image == null) {
                        gc.drawImage(logo, 0, 0, logo.getBounds().width, logo.getBounds().height,
                                x0, y0, option.size, option.size);
                    } else {
                        gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height,
                                x0, y0, option.size, option.size);
                    }

                } finally {
                    // Each cover is disposed as soon as it is drawn, so only one loaded cover is
                    // held at a time besides the poster.
                    if (image != null) image.dispose(); // free memory
                }

                String msg = "Adding image " + (i + 1) + " of " + files.size();
                progressBar.setTask("Creating Poster", msg);
                progressBar.setSelection(i + 1);
            }

            // The drawing GC must be released before the poster is read or drawn into another
            // image; setting it to null keeps the finally block from disposing it twice.
            gc.dispose();
            gc = null;


            // Now scale the image, if needed.
            if (width != option.width || height != option.height) {

                // Resize the image to match the target poster width/height.

                info("Resizing poster from " + width + "x" + height + " to " + option.width + "x" + option.height);

                // The grid image is drawn scaled into the exact target size; the two dimensions
                // scale on their own, so the covers can be stretched.
                tempResizeImage = new Image(getShell().getDisplay(), option.width, option.height);

                gc = new GC(tempResizeImage);
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);

                gc.drawImage(posterImage, 0, 0, posterImage.getBounds().width, posterImage.getBounds().height,
                        0, 0, option.width, option.height);
                gc.dispose();
                gc = null;

                // The old grid is freed and ownership moves to posterImage, so finally disposes
                // the result once and the temporary reference is cleared.
                posterImage.dispose();
                posterImage = tempResizeImage;
                tempResizeImage = null;

                progressBar.setSelection(progressBar.getMaximum() - 1);
                progressBar.throwCanceled();

            }


            // Save the image
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{posterImage.getImageData()};

            // This path writes poster_<width>x<height>.png into the temporary directory, not the
            // posters directory.
            File destFile = new File(Directories.getTmpDir(), "poster_" + option.width + "x" + option.height + ".png");
            info("Saving to " + destFile.getAbsolutePath());

            progressBar.throwCanceled();
            loader.save(destFile.getAbsolutePath(), SWT.IMAGE_PNG);

            System.out.println("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());
            progressBar.setSelection(progressBar.getMaximum());

            // show results
            info("Revealing: " + destFile.getAbsolutePath());
            progressBar.setVisible(false);

            ImageViewerWindow.open(null, destFile);

        } catch (Throwable t) {
            log.error("Error creating poster", t);
            MessageBoxFactory.showError(getShell(), t.getMessage());
            return;
        } finally {
            if (gc != null) gc.dispose();

            if (posterImage != null) {
                posterImage.dispose();
            }

            if (tempResizeImage != null) {
                tempResizeImage.dispose();
            }

            progressBar.setVisible(false);
        }
    }

    /**
     * Shows a normal status message in the error label, echoes it to the progress bar when one
     * exists, and logs it.
     */
    private void info(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getForeground());
        if (progressBar != null)
            progressBar.setTask(s);
        log.info(s);
    }

    /**
     * Shows a message in the error color without logging it.
     */
    private void error(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getError());
    }

    /**
     * Returns the option's validation message at once, where empty means valid. The label and
     * create button update through SWTAsync.run, so the button is enabled only while the options
     * are valid.
     */
    public String validate() {
        String err = option.validate();

        SWTAsync.run(() -> {
            if (err.isEmpty()) {
                info(Translate.instance.getTranslation("CLICK_CREATE_POSTER"));
            } else {
                error(err);
            }
            createButton.setEnabled(err.isEmpty());

            if (debug != null) {
                String txt = option.toString();
                txt = StringTools.wrap(txt, 100);
                debug.setText(txt);
            }
        });
        return err;
    }


    /**
     * watchModify is off while fields are rewritten, because each setText fires modifyText and
     * would otherwise be treated as a user edit. The closing validate refreshes the message and
     * the create button.
     */
    private void populate() {
        watchModify = false;
        for (Item i : Item.values()) {
            if (i != modifiedItem) {
                int value;
                switch (i) {
                    case width:
                        value = option.width;
                        break;
                    case height:
                        value = option.height;
                        break;
                    case size:
                        value = option.size;
                        break;
                    case cols:
                        value = option.cols;
                        break;
                    case rows:
                        value = option.rows;
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }

                text[i.ordinal()].setText("" + value);
            }
        }

        validate();
        watchModify = true;
    }


    /**
     * Any parse failure, including an empty or out-of-range value, returns -1.
     */
    private int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Throwable th) {
            return -1;
        }
    }

    /**
     * The header states the image count, which is the larger of the requested count and the file
     * count.
     */
    private void createHeader(final GridComposite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayout(1, false, GridData.FILL_HORIZONTAL);
        c.newLabel(Translate.instance.format("HEADER_LABEL", images));
    }


    /**
     * Copies all five fields into option without checking them first; a bad field becomes -1, and
     * the returned validation message reports it.
     */
    public String fetch() {
        for (Item i : Item.values()) {
            int value = parseInt(text[i.ordinal()].getText());
            switch (i) {
                case width:
                    option.width = value;
                    break;
                case height:
                    option.height = value;
                    break;
                case size:
                    option.size = value;
                    break;
                case cols:
                    option.cols = value;
                    break;
                case rows:
                    option.rows = value;
                    break;
                default:
                    break;
            }
        }
        return validate();
    }

    // No button bar; the create button is part of the dialog body.
    @Override
    protected Control createButtonBar(final Composite parent) {
        return null;
    }


    /**
     * Keeps the dialog open and shows the message when the current field values do not validate.
     */
    @Override
    protected void okPressed() {

        String err = fetch();
        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return;
        }
        super.okPressed();
    }

    /**
     * Runs the dialog alone for testing, with 526 images and no cover files. The directories,
     * icons, fonts and theme are set up first because the dialog uses them while building.
     */
    public static void main(String[] args) {
        try {
            Display display = new Display();
            Directories.initStandalone();
            PaintShop.initIcons(display);
            new FontShop(display);
            Theme.init(display);

            CoverPosterOptions options = open(null, 526, new ArrayList<>());
            if (options != null) {
                log.info("Selected options: " + options);
            } else
                log.info("Dialog cancelled");

            display.dispose();
        } catch (Throwable t) {
            log.error("err", t);
        }
    }

}
