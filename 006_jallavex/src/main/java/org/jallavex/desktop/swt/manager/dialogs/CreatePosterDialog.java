/*
 * Lets the user choose the size of a poster tiled from book cover images, then builds that poster
 * and shows it. The static open methods build the dialog on the display thread and return its
 * CoverPosterOptions only when it closes with OK; the no-argument form first collects the cover
 * files. The presets, the five numeric text fields and the option object stay in sync: populate
 * writes option into the fields, and modifyText and fetch read the fields back into option. The
 * Create button renders a poster in one of two ways, chosen by useMiniProgressBar: a CreatePoster
 * run inside a ProgressDialog task, or direct drawing with a GC and an inline progress bar.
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
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.eclipse.swt.widgets.Event;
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
    private final static int dialogMinWidth = 600;
    private final static Log log = LogFactory.getLog(CreatePosterDialog.class);

    /**
     * Read when the body is built and on each Create click; the inline progress bar exists only if
     * this was true when createBody ran, and the drawing path needs it.
     */
    static boolean useMiniProgressBar = false;

    /**
     * The switches in key, modifyValue, populate and fetch all branch on ordinal, so reordering
     * these constants changes which option field each text box edits.
     */
    enum Item {
        width, height, size, cols, rows;

        /**
         * Maps each constant by ordinal to its translation key; the fallback after the switch is
         * reachable only if constants are added without a matching case.
         */
        String key() {
            switch (this.ordinal()) {
                case 0:
                    return "LABEL_TOTAL_WIDTH";
                case 1:
                    return "LABEL_TOTAL_HEIGHT";
                case 2:
                    return "LABEL_COVER_SIZE";
                case 3:
                    return "LABEL_COLUMNS";
                case 4:
                    return "LABEL_ROWS";
            }
            assert false;
            return name();
        }
    }

    /**
     * Indexed by Item.ordinal(), one Text per field, filled in createBody.
     */
    Text[] text = new Text[Item.values().length];
    StyledText debug;
    Label error;
    Combo presetCombo;

    Button allowBlanks;
    Button shuffle;
    Button logo;

    Button createButton;

    /**
     * The larger of the caller's count and the number of files, so main passing 526 with an empty
     * list gets 526.
     */
    public final int images;

    MiniProgressBar progressBar;

    private final CoverPosterOptions option;
    private final List<CoverPosterOptions> presetList;

    /**
     * Cover files the poster is tiled from; the builders copy this list before padding or
     * shuffling it, so it is never changed here.
     */
    public final List<File> fileList;

    /**
     * Returns false when any existing preset already has the same width and height, so equal
     * monitors give one preset. Otherwise it copies the current option, resizes it and adds it
     * only when validate() returns an empty string, logging a warning when it doesn't.
     */
    boolean addIf(int w, int h, String name) {
        for (CoverPosterOptions c : presetList) {
            if (c.width == w && c.height == h)
                return false;
        }
        // Copying keeps the image count and other settings of the current option; only the
        // dimensions and the name differ.
        CoverPosterOptions p = new CoverPosterOptions(option);

        p.changeWidthHeight(w, h);
        p.name = name;
        if (p.validate().isEmpty()) {
            presetList.add(p);
            return true;
        } else
            log.warn("Error creating " + p);
        return false;
    }

    /**
     * Presets depend on option, so option must be built before getPresets and addMonitorPresets
     * run.
     */
    private CreatePosterDialog(Shell parentShell, int images, List<File> files) {
        super(parentShell);
        this.images = Math.max(files.size(), images);
        option = new CoverPosterOptions(this.images, dialogMinWidth);
        presetList = CoverPosterOptions.getPresets(option);
        fileList = files;
        addMonitorPresets();
    }

    /**
     * Adds one preset per monitor size not already present, plus one spanning the union of all
     * monitor bounds.
     */
    private void addMonitorPresets() {
        Rectangle combinedBounds = new Rectangle(0, 0, 0, 0);

        int m = 1;
        Display display = Display.getDefault();
        Monitor[] monitors = display.getMonitors();
        for (Monitor monitor : monitors) {
            Rectangle bounds = monitor.getBounds();
            // Two 1920x1080 monitors at x=0 and x=1920 give a union of 3840x1080 for the combined
            // preset.
            combinedBounds = combinedBounds.union(bounds);
            boolean added = addIf(bounds.width, bounds.height, "Monitor " + m);
            // m grows only when a preset was really added, so names stay numbered without gaps
            // even when a monitor size is skipped.
            if (added)
                m++;
        }

        addIf(combinedBounds.width, combinedBounds.height, "combined monitors");
    }

    /**
     * Collects the book's non-empty ASIN, title, product id and filename values; two books sharing
     * any one of them count as duplicates.
     */
    private static Set<String> getKeysForDuplicateCheck(Book b) {
        BookElement[] keyList = new BookElement[]{BookElement.asin, BookElement.title, BookElement.product_id, BookElement.filename};
        HashSet<String> h = new HashSet<String>(3);
        for (BookElement e : keyList) {
            String n = b.get(e);
            if (!n.isEmpty()) {
                h.add(n);
            }
        }
        return h;
    }

    /**
     * Returns an empty list when the main GUI has no instance, so the dialog can still open
     * standalone.
     */
    public static List<File> getCoverFiles() {
        if (AudibleGUI.instance == null) {
            return new ArrayList<File>();
        }

        List<Book> books = AudibleGUI.instance.getSelected();
        // With 3 books selected the whole sorted table is used instead; 5 or more selected books
        // are used as they are.
        if (books.size() < 5) {
            // user didn't select books, use entire list.
            books = BookTable.instance.sortList();
        }
        ArrayList<File> list = new ArrayList<File>();
        HashSet<String> keys = new HashSet<String>();
        int dups = 0;
        int nofile = 0;
        for (Book b : books) {
            boolean isDup = false;

            // A book is skipped if any of its keys was already recorded.
            Set<String> bookKeys = getKeysForDuplicateCheck(b);
            for (String k : bookKeys) {
                if (keys.contains(k))
                    isDup = true;
            }
            if (isDup) {
                dups++;
                continue;
            }

            // Keys are recorded only for books that have an image file, so a book with no art
            // never causes a later copy of it to be skipped.
            File f = Audible.instance.getImageFileOrNull(b);
            if (f != null) {
                list.add(f);
                keys.addAll(bookKeys);
            } else {
                nofile++;
            }
        }

        log.info("Creating Cover Art: " + list.size() + " books, missing art:" + nofile + "  files, probable duplicate books skipped: " + dups);
        return list;
    }

    /**
     * Guards modifyText: while false, setText calls made by populate do not loop back into option
     * updates.
     */
    boolean watchModify = false;

    public static CoverPosterOptions open(final Shell shell, int images, List<File> files) {
        final AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        // The dialog runs on the display thread and choice.get() below is reached only after it
        // closes, so a null result here means it was cancelled.
        Display.getDefault().syncExec(() -> {
            CreatePosterDialog dialog = new CreatePosterDialog(shell, images, files);
            dialog.open();
            if (dialog.getReturnCode() == IDialogConstants.OK_ID)
                choice.set(dialog.option);
        });

        return choice.get();
    }

    /**
     * Collects the cover files on the calling thread before the display thread builds the dialog;
     * otherwise it behaves like the three-argument open.
     */
    public static CoverPosterOptions open(final Shell shell) {
        final List<File> images = getCoverFiles();

        final AtomicReference<CoverPosterOptions> choice = new AtomicReference<>();

        Display.getDefault().syncExec(() -> {
            CreatePosterDialog dialog = new CreatePosterDialog(shell, images.size(), images);
            dialog.open();
            if (dialog.getReturnCode() == IDialogConstants.OK_ID)
                choice.set(dialog.option);
        });

        return choice.get();
    }

    /**
     * Builds the header and body, fills the fields from option, and turns on edit tracking once
     * queued UI work has run.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(Translate.instance.getString("CREATE_POSTPOSTER_DIALOG"));

        Composite area = (Composite) super.createDialogArea(parent);

        GridComposite gridComposite = new GridComposite(area, SWT.NONE);
        gridComposite.initLayoutFillMax();
        createHeader(gridComposite);

        createBody(gridComposite);
        populate();
        SWTAsync.runLater(() -> {
            watchModify = true;
        });
        return area;
    }

    /**
     * Lays out the preset combo, five labelled number fields, three check boxes, a status label,
     * the Create button and, optionally, the inline progress bar.
     */
    private void createBody(GridComposite parent) {
        GridData gd;

        GridComposite c = new GridComposite(parent, SWT.NONE);

        c.initLayout(2, false, GridData.FILL_HORIZONTAL);

        presetCombo = c.newCombo("Presets");
        for (CoverPosterOptions p : presetList) {
            presetCombo.add(p.name);
        }

        // Choosing a preset copies it wholesale into option and rewrites every field; presets were
        // validated when added, which the assert relies on.
        presetCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                int i = presetCombo.getSelectionIndex();
                if (i >= 0) {
                    CoverPosterOptions p = presetList.get(i);
                    option.copy(p);
                    String err = option.validate();
                    assert err.isEmpty();
                    populate();
                }
            }
        });

        // Each Text stores its Item as data so modifyText can tell which option field the edited
        // widget belongs to.
        for (Item i : Item.values()) {
            Text t = text[i.ordinal()] = c.newTextPair(i.key());
            t.setData(i);
            t.addModifyListener(this);

            gd = (GridData) t.getLayoutData();
            // A fresh GridData with an eight-character width hint replaces the layout data the
            // text pair was created with.
            gd = new GridData();
            gd.widthHint = GridComposite.stringWidth(t, 8);
            t.setLayoutData(gd);
        }

        GridComposite buttons = new GridComposite(c, SWT.NONE);
        buttons.initLayout(3, false, GridData.FILL_HORIZONTAL);
        buttons.gridData.horizontalSpan = 3;

        allowBlanks = buttons.newCheck("ALLOW_BLANKS");
        shuffle = buttons.newCheck("SHUFFLE");
        // Shuffle and logo start checked.
        shuffle.setSelection(true);
        logo = buttons.newCheck("ADD_LOGO");
        logo.setSelection(true);

        // In demo mode the logo box stays checked but cannot be changed, so posters there always
        // try to include the logo.
        logo.setEnabled(!AppLicense.instance.isDemo());

        c.newHorizontalSeparator();
        error = c.newLabel("");
        error.setForeground(Theme.instance.getColor(Style.error));

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        error.setLayoutData(gd);

        createButton = c.newButton("BUTTON_CREATE", () -> {
            createPoster();
        });

        if (useMiniProgressBar) {
            progressBar = new MiniProgressBar(c, false, false, SWT.BORDER);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 1;
            progressBar.setLayoutData(gd);
        }

        // SWT's select does not fire selection listeners, so the event is sent by hand to make the
        // second preset populate option and the fields.
        SWTAsync.runLater(() -> {
            // Select normal size poster.
            presetCombo.select(1);
            presetCombo.notifyListeners(SWT.Selection, new Event());
        });
    }

    private void cancelTask() {

    }


    /**
     * Set only while modifyText runs, so populate skips rewriting the field the user is typing in
     * and leaves its text and caret alone.
     */
    Item modifiedItem = null;

    /**
     * @return null if ok.
     */
    private String modifyValue(Item i) {
        // Returns an error string, or whatever the matching CoverPosterOptions change method
        // returns; modifyText treats null as success.
        Text t = text[i.ordinal()];
        String text = t.getText();

        if (text.isEmpty())
            return "no value";

        // parseInt maps any failure to -1, so a typed -1 is also reported as not integer.
        int value = parseInt(text);
        if (value == -1)
            return "not integer";

        // Width and height are changed together, keeping the other dimension from option.
        switch (i.ordinal()) {
            case 0:
                return option.changeWidthHeight(value, option.height);
            case 1:
                return option.changeWidthHeight(option.width, value);
            case 2:
                return option.changeSize(value);
            case 3:
                return option.changeCols(value);
            case 4:
                return option.changeRows(value);
        }
        assert false;
        return null;
    }

    /**
     * Applies one edited field to option, then rewrites the other fields and the status line to
     * show the result.
     */
    @Override
    public void modifyText(ModifyEvent e) {
        if (watchModify) {
            if (e.widget != null && e.widget instanceof Text) {
                Text t = (Text) e.widget;
                modifiedItem = (Item) t.getData();
                assert modifiedItem != null;

                String err = modifyValue(modifiedItem);
                log.info("modifyValue=" + t + " -> " + err);

                // validate & reformat value:
                if (err == null) {
                    // On success fetch reads every field into option and validates; populate then
                    // rewrites the other fields with option's values, which the change method may
                    // have adjusted.
                    fetch();
                    populate();
                } else {
                    populate();
                }
                // Cleared so that later populate calls, such as from a preset change, rewrite
                // every field again.
                modifiedItem = null;
            }
            log.info("modify " + e + " " + option);
        }
    }

    /**
     * When the inline progress bar is off, the work runs as a task under ProgressDialog; the
     * result is read once doProgressTask returns.
     */
    public void createPoster() {

        if (useMiniProgressBar) {
            createPosterWithProgressBar();
            return;
        }


        // Each poster is built on the GUI thread through SWTAsync.blockGet, because createPoster
        // asserts that thread; the task thread only waits on it.
        class CreatePosterTask extends ProgressTask {
            public CreatePosterTask() {
                super("Create Poster");
            }

            /**
             * Null when no poster was built, such as after an exception in run.
             */
            public File getLastFile() {
                if (poster == null)
                    return null;
                return poster.output;
            }

            public CreatePoster poster = null;

            @Override
            public void run() {
                setTask("Create Poster", "");
                // When the width equals test_magic, every preset is built in turn, and only the
                // last one's output is shown afterwards.
                boolean isTest = option.width == 12345;
                try {
                    if (isTest) {
                        for (CoverPosterOptions preset : presetList) {
                            assert preset.width != test_magic;
                            log.info("Starting " + preset.name);
                            poster = SWTAsync.blockGet(() -> {
                                return createPoster(this, preset);
                            });
                        }
                    } else {
                        poster = SWTAsync.blockGet(() -> {
                            return createPoster(this, option);
                        });
                    }
                } catch (Throwable e) {
                    setError(e);
                    log.error("Error creating poster", e);
                }
            }

        }
        CreatePosterTask createPosterTask = new CreatePosterTask();
        ProgressDialog.doProgressTask(createPosterTask);

        // Only a task without an error and with an output file leads to the image viewer.
        File f = createPosterTask.getLastFile();

        if (createPosterTask.getError() != null) {
            MessageBoxFactory.showError(getShell(), createPosterTask.getError());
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
     * Builds the list of tiles and passes it to CreatePoster.create, which writes the poster to
     * the posters directory; the file name comes from the dimensions, e.g. 1920x1080 gives
     * JallaVex_1920x1080.png.
     */
    public CreatePoster createPoster(IProgressTask task, CoverPosterOptions option) throws Exception {
        SWTAsync.assertGUI();

        CreatePoster p = new CreatePoster(option);

        File dest = new File(Directories.getPostersDir(), "JallaVex_" + option.width + "x" + option.height + ".png");

        ArrayList<File> copy = new ArrayList<>(fileList);

        boolean useLogo = logo.getSelection();
        boolean blanks = allowBlanks.getSelection();
        // Free grid cells: 10 columns by 6 rows with 52 files gives 8; a negative value means more
        // files than cells, and then no repeats are added.
        int remain = (option.cols * option.rows) - copy.size();


        // With every cell already filled by a cover, the logo is dropped so the list does not
        // exceed the grid.
        if (remain == 0 && useLogo)
            useLogo = false;

        // Example: 8 free cells with the logo checked gives 7 random repeats plus the logo,
        // filling all 60 cells; with blanks allowed no repeats are added.
        if (remain > 0 && !blanks) {
            if (useLogo)
                remain--;

            log.info("Inserting " + remain + " images into the list...");

            // Repeats are drawn from fileList, so an empty fileList adds no repeats.
            for (int i = 0; i < remain && !fileList.isEmpty(); i++) {
                // r runs from 0 to size-1, so any cover can be repeated, possibly more than once.
                int r = (int) (Math.random() * fileList.size());
                copy.add(fileList.get(r));
            }
        }

        if (shuffle.getSelection())
            Collections.shuffle(copy);

        // The null entry stands for the logo and is added after shuffling, so it is always last in
        // the list.
        if (useLogo)
            copy.add(null);

        // From here the local Image named logo shadows the check box field.
        Image logo = PaintShop.getImage("images/cover.png");
        p.create(dest, copy, logo, task);

        return p;
    }

    int test_magic = 12345;

    /**
     * Draws the poster itself with an SWT GC and reports to the inline progress bar, so it needs
     * progressBar to exist.
     */
    public void createPosterWithProgressBar() {


        // Builds a poster for each preset whose width is not test_magic, copying it into option
        // and going back through createPoster, then puts back the saved option.
        if (option.width == test_magic) {
            // loop over presets:
            CoverPosterOptions save = new CoverPosterOptions(option);
            for (CoverPosterOptions p : presetList) {
                if (p.width == test_magic)
                    continue;
                // use the preset dimensions.
                option.copy(p);
                if (debug != null)
                    debug.setText(option + "\n" + debug.getText() + "\n");

                info("Creating poster: " + p.name);
                createPoster();
            }
            option.copy(save);
            return;
        }

        progressBar.reset();

        Image logo = PaintShop.getImage("images/cover.png");
        assert(logo != null);

        // fetch reads the fields into option, so the poster reflects the current text even if a
        // preset was chosen after the last edit.
        String err = fetch();
        if (logo == null)
            err = "missing logo image";

        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), err);
            return;
        }
        log.info("Create Poster: " + option.inspect());

        info("Creating poster...");
        // One step per image plus two: the resize sets maximum-1 and the save sets the maximum.
        progressBar.setMaximum(images + 2);
        progressBar.setMinimum(0);
        progressBar.setState(SWT.NORMAL);
        progressBar.setVisible(true);
        log.info(GridComposite.inspectControl(progressBar.getParent()));

        ArrayList<File> files = new ArrayList<>();
        files.addAll(this.fileList);

        // Here the null logo slot goes in before the shuffle, so it can land in any cell, and it
        // takes one of the free cells: 8 free cells give the logo plus 7 repeats.
        int remain = (option.cols * option.rows) - files.size();

        if (remain > 0 && !allowBlanks.getSelection()) {
            // fill with random book logos.
            log.info("Inserting " + remain + " images into the list...");
            files.add(null);
            remain--;
            for (int i = 0; i < remain; i++) {
                int r = (int) (Math.random() * fileList.size());
                files.add(fileList.get(r));
            }
        }

        if (shuffle.getSelection())
            Collections.shuffle(files);

        Image posterImage = null;
        GC gc = null;

        try {

            // Grid size before scaling: 10 columns of size 180 with xpadding 10 gives 10*190-10 =
            // 1890 pixels, with no padding after the last column.
            int width = option.cols * (option.size + option.xpadding) - option.xpadding;
            int height = option.rows * (option.size + option.ypadding) - option.ypadding;

            posterImage = new Image(getShell().getDisplay(), width, height);
            gc = new GC(posterImage);

            try {
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
            } catch (Throwable th) {
                log.error("Error setting antialias", th);
            }

            // Margins on the shared option are set to zero and stay zero after this call.
            option.left_margin = 0;
            option.top_margin = 0;

            for (int i = 0; i < files.size(); i++) {
                progressBar.throwCanceled();
                Image image = null;
                File f = (i < files.size()) ? files.get(i) : null;
                if (f != null)
                    image = PaintShop.loadImage(f);

                // Cells fill row by row: with 10 columns, index 23 is column 3 of row 2, so x0 =
                // 3*190 = 570 when size is 180 and padding 10.
                int x = i % option.cols;
                int y = i / option.cols;

                int x0 = option.left_margin + (x * (option.size + option.xpadding));
                int y0 = option.top_margin + y * (option.size + option.ypadding);

                // A null entry or a file PaintShop could not load is drawn as the logo, scaled to
                // one cell.
                if (image == null) {
                    gc.drawImage(logo, 0, 0, logo.getBounds().width, logo.getBounds().height, x0, y0, option.size, option.size); // draw large
                } else {
                    gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, x0, y0, option.size, option.size); // draw large
                    // Each cover is disposed right after drawing, so at most one loaded cover
                    // holds native resources at a time.
                    image.dispose();
                }
                progressBar.setTask("Creating Poster", "Adding image " + (i + 1) + " of " + files.size());
                progressBar.setSelection(i + 1);
            }

            // gc is cleared after disposing so the finally block does not dispose it again.
            gc.dispose();
            gc = null;

            // Grid and target sizes differ, e.g. 1890 wide against 1920, so the whole grid is
            // stretched to the exact size and aspect ratio may change.
            if (width != option.width || height != option.height) {
                info("Resizing poster from " + width + "x" + height + " to " + option.width + "x" + option.height);

                Image img = new Image(getShell().getDisplay(), option.width, option.height);
                gc = new GC(img);

                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);

                gc.drawImage(posterImage,
                        0, 0, posterImage.getBounds().width, posterImage.getBounds().height,
                        0, 0, option.width, option.height);

                gc.dispose();
                posterImage.dispose();
                posterImage = img;

                progressBar.setSelection(progressBar.getMaximum() - 1);
                progressBar.throwCanceled();
            }

            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{posterImage.getImageData()};

            // Saved to the temp directory, unlike the CreatePoster path which writes to the
            // posters directory.
            File destFile = new File(Directories.getTmpDir(), "poster_" + option.width + "x" + option.height + ".png");
            info("Saving to " + destFile.getAbsolutePath());
            progressBar.throwCanceled();

            loader.save(destFile.getAbsolutePath(), SWT.IMAGE_PNG);
            System.out.println("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());

            progressBar.setSelection(progressBar.getMaximum());

            info("Revealing: " + destFile.getAbsolutePath());
            progressBar.setVisible(false);

            ImageViewerWindow.open(null, destFile);

        } catch (Throwable t) {
            log.error("Error creating poster", t);
            MessageBoxFactory.showError(getShell(), t.getMessage());
            return;
        } finally {
            // Native resources are freed and the bar is hidden on every exit, including errors and
            // cancellation.
            if (gc != null) {
                gc.dispose();
            }
            if (posterImage != null) {
                posterImage.dispose();
            }
            progressBar.setVisible(false);
        }
    }

    /**
     * Shows a status message in the normal colour, mirrors it to the progress bar when present,
     * and logs it.
     */
    private void info(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getForeground());
        if (progressBar != null)
            progressBar.setTask(s);
        log.info(s);
    }

    /**
     * Shows a message in the theme's error colour; unlike info it neither logs nor touches the
     * progress bar.
     */
    private void error(String s) {
        error.setText(s);
        error.setForeground(Theme.instance.getError());
    }

    /**
     * Validation runs on the caller's thread; the label and button updates go through
     * SWTAsync.run, and the error text is returned, empty meaning valid.
     */
    public String validate() {
        String err = option.validate();

        SWTAsync.run(() -> {
            if (err.isEmpty()) {
                info(Translate.instance.getTranslation("CLICK_CREATE_POSTER"));
            } else {
                error(err);
            }
            // Create stays disabled while option is invalid.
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
     * Writes option's five values into the text fields, except the one being edited, and then
     * revalidates.
     */
    private void populate() {

        // Without this, each setText below would fire modifyText and feed the half-updated fields
        // back into option.
        watchModify = false; // disable listeners.

        for (Item i : Item.values()) {
            if (i != modifiedItem) {
                // If it isn't changed (from modify), then set it.
                int value = 0;
                switch (i.ordinal()) {
                    case 0:
                        value = option.width;
                        break;
                    case 1:
                        value = option.height;
                        break;
                    case 2:
                        value = option.size;
                        break;
                    case 3:
                        value = option.cols;
                        break;
                    case 4:
                        value = option.rows;
                        break;
                }
                text[i.ordinal()].setText("" + value);
            }
        }
        validate();
        watchModify = true; // re-enable listeners.
    }

    /**
     * Returns -1 for text that is not an int, including empty or out-of-range input.
     */
    private int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Throwable th) {

        }
        return -1;
    }

    /**
     * The header shows the image count computed in the constructor.
     */
    private void createHeader(GridComposite parent) {
        GridComposite c = new GridComposite(parent, SWT.NONE);
        c.initLayout(1, false, GridData.FILL_HORIZONTAL);
        c.newLabel(Translate.instance.format("HEADER_LABEL", images));
    }

    /**
     * Copies all five fields into option without the adjustments made by the change methods; a
     * field that cannot be parsed becomes -1, and the result of validate is returned.
     */
    public String fetch() {
        for (Item i : Item.values()) {
            int value = parseInt(text[i.ordinal()].getText());
            switch (i.ordinal()) {
                case 0:
                    option.width = value;
                    break;
                case 1:
                    option.height = value;
                    break;
                case 2:
                    option.size = value;
                    break;
                case 3:
                    option.cols = value;
                    break;
                case 4:
                    option.rows = value;
                    break;
            }
        }
        return validate();
    }

    /**
     * Keeps the dialog open and shows the message when the fields do not validate, so open never
     * returns invalid options.
     */
    @Override
    protected void okPressed() {
        String err = fetch();
        if (!err.isEmpty()) {
            MessageBoxFactory.showError(this.getShell(), err);
            return;
        }
        super.okPressed();
    }

    /**
     * Standalone launch: directories, icons, fonts and theme are set up before the dialog, which
     * opens with 526 images and no files.
     */
    public static void main(String[] args) {
        try {
            Display display = new Display();

            Directories.initStandalone();
            PaintShop.initIcons(display);
            new FontShop(display);

            Theme.init(display);
            CoverPosterOptions options = open(null, 526, new ArrayList<>());
            if (options != null)
                log.info("Selected options: " + options);
            else
                log.info("Dialog cancelled");

            display.dispose();
        } catch (Throwable t) {
            log.error("err", t);
        }
    }

    /**
     * Returning null leaves the dialog without the standard button bar; the Create button in the
     * body is its action.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }

}
