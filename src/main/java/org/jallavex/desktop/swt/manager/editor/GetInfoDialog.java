/*
 * Modal book editor dialog that shows one tab per EditorTabs value. Each tab is an ITagView built
 * from the original book, and confirmed edits are written into a deep clone. Views are created and
 * populated in createDialogArea, and fetch later copies their values into the clone once
 * askSaveChanges gets a Yes. The static show method opens the dialog and, once open returns with
 * both saveChanges and changed set, retags the book inside a progress task, offering a retry after
 * each failure. The command buttons act on the active tab's view, and autoFill loads product data
 * by asin into every view.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.BookReport;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.APIToBook;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.BookMerge;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.UpdateMetaData;
import org.jallavex.desktop.swt.gui.GetTextDialog;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.util.shop.WidgetShop;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;

public class GetInfoDialog extends JFaceDialog implements SelectionListener {
    private static final Log log = LogFactory.getLog(GetInfoDialog.class);
    /**
     * The book as passed in; views are built from it and it serves as the baseline for the retag.
     */
    final Book existingBook;
    /**
     * Deep clone that receives the edited values through fetch and is handed to the retag in show.
     */
    final Book updatedBook;

    /**
     * Set in askSaveChanges after fetch, and true only when the views still report differences;
     * show saves only when both this and saveChanges are true.
     */
    public boolean changed = false;
    boolean saveChanges = false;
    boolean saveError = false;

    File imageFile;
    CTabFolder tabFolder;

    EditorTabs activeTab = EditorTabs.TAGS;

    /**
     * Points at the most recently constructed dialog, assigned in the constructor.
     */
    public static GetInfoDialog instance;

    public enum EditorTabs {
        TAGS, SUMMARY, NOTES, IMAGE, FILES, CHAPTERS, ANNOTATIONS, DETAILS;

        public String displayName() {
            if (this == ANNOTATIONS) {
                long now = System.currentTimeMillis();
            }
            // Looks up "TAB_" plus the constant name first and falls back to the bare name, so
            // TAGS tries TAB_TAGS and then TAGS.
            String f = Translate.instance.getTranslation("TAB_" + name().toUpperCase(), "");
            if (f.isEmpty()) f = Translate.instance.getTranslation(name().toUpperCase());
            assert f != null;
            return f;
        }
    }

    /**
     * Indexed by EditorTabs ordinal and filled in createDialogArea, so it has one slot for each
     * tab.
     */
    ITagView[] views = new ITagView[EditorTabs.values().length];


    public GetInfoDialog(Shell parent, Book b, File curImage) {
        super(parent);

        int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
        style |= getDefaultOrientation();
        style |= SWT.CLOSE;
        style |= SWT.RESIZE;

        setShellStyle(style);

        existingBook = b;
        // Edits go to this clone, so the caller's book keeps its values unless show later retags
        // it.
        updatedBook = b.cloneDeep();
        imageFile = curImage;
        instance = this;
        debug("initial GetInfoDialog() created.");
    }

    private void debug(Object m) {
        // Logs only in beta builds, so these traces cost nothing otherwise.
        if (Version.isBeta) log.info("GetInfoDialog: " + m);
    }


    @Override
    public void create() {
        debug("create start");
        super.create();
        debug("apply theme start");
        // Runs after super.create because the shell exists only from that point on.
        Theme.instance.applyTheme(getShell());
        debug("theme applied");

        WidgetShop.tweakDialog(this);

        if (Screenshot.instance.image) {
            Screenshot.ready(Screenshot.Target.get_info, getShell());
        }


        debug("apply theme created");
    }

    public static String runTests() throws Exception {
        // Tests the first book currently selected in the main window.
        Book b = AudibleGUI.instance.getSelected().get(0);
        return runTest(b);
    }

    @Override
    public boolean close() {
        // Already closed by askSaveChanges (answered No): its views are gone, nothing to ask.
        if (getShell() == null) return super.close();
        if (!askSaveChanges()) return false;
        boolean b = super.close();
        return b;
    }

    public static String runTest(Book b) throws Exception {
        // Retagging is exercised on the converted output, so a book without one is rejected up
        // front.
        File converted = Audible.instance.getConvertDestination(b);
        if (converted == null) throw new Exception("Expected converted file");

        Book changed = b.cloneDeep();
        UpdateMetaData.modifyTestTags(changed);

        // Switches Directories to read-only mode before the retag runs.
        Directories.setReadOnly(true);
        IProgressTask task = new NullProgressTask();
        File imageFile = null;

        // Runs with no new image, a no-op progress task and false for the flag that show passes as
        // true.
        b = Audible.instance.updateBookAndRetag(changed, b, imageFile, false, task);

        BookReport.instance.bookReport(b, true, task);
        // Returns the probe result of the converted file as text from toString(1).
        return FFProbe.probe(converted.getAbsolutePath()).toString(1);
    }

    public static void show(final Shell s, final Book b, File curImage) {
        assert (b != null);
        if (b == null) return;
        final GetInfoDialog p = new GetInfoDialog(s, b, curImage);

        p.open();
        // These flags are read after open returns, and both are set only by a Yes answer in
        // askSaveChanges.
        if (p.saveChanges && p.changed) {
            b.getLocked();
            // Unlocks the book before retagging; askSaveChanges may already have set locked on the
            // clone that supplies the new values.
            b.setLocked(false);
            boolean done = false;
            while (!done) {
                try {

                    log.info("Calling updateBookAndRetag");
                    // Retags using the clone's values, the original book and any image chosen on
                    // the image tab, under a progress dialog keyed UPDATING_BOOK.
                    ProgressDialog.doProgressTask("UPDATING_BOOK", (i) -> Audible.instance.updateBookAndRetag(p.updatedBook, p.existingBook, p.imageFile, true, i));

                    done = true;
                } catch (Exception e) {
                    log.error("Error updating book", e);
                    String err = "Error updating book: \n" + e.getMessage() + " \n\nTry again?";
                    // A Yes answer leaves done false, so the loop repeats the whole retag; No ends
                    // it and the edits are dropped.
                    boolean yn = MessageBoxFactory.showGeneralYesNo(s, "MESSAGE_BOX_TITLE_ERROR", err, false);
                    if (!yn) {
                        done = true;
                    }
                }
            }
        }
    }

    public void play() {
        // Forwards to the view of the tab last recorded in activeTab.
        activeView().play();
    }

    public void autoFill() {

        API api = APIManager.instance.anyAPI(existingBook);
        if (api == null) {
            log.error("No API found for book: " + existingBook.getFullTitle());
            MessageBoxFactory.showError(getShell(), "NOT_CONNECTED");
            return;
        }

        // (1) if info_link contains asin, use that. look for asin in url /audiiobooks/blha/asinpart or r/asinpart
        // (2) search for current title and author in the browser.
        // (3) paste info link or asin from web browser.

        TagEditorView tev = (TagEditorView) views[EditorTabs.TAGS.ordinal()];
        // The asin field wins; the info link is parsed only when that field is empty.
        String asin = tev.fetch(BookElement.asin).toString();
        if (asin.isEmpty()) {
            String link = tev.fetch(BookElement.info_link).toString();
            if (link.contains("audible")) {
                // Cuts the query and keeps the text after the last slash, so a link ending in
                // /Title/XYZ?ref=1 yields XYZ; a link without a slash leaves asin empty.
                int ch = link.indexOf('?');
                if (ch != -1) link = link.substring(0, ch);
                ch = link.lastIndexOf('/');
                if (ch != -1) asin = link.substring(ch + 1);
            }
        }

        if (StringUtils.isNotEmpty(asin)) {
            // Writing the asin into the clone lets getProductInfo look the product up by it.
            updatedBook.setAsin(asin);
            try {

                JSONObject j = getProductInfo(updatedBook);
                Book apiBook = APIToBook.instance.parseBook(j, api.getRegion());

                if (apiBook == null) {
                    log.info("Unable to get full book info from audible api." + j);
                    MessageBoxFactory.showInformation("Sorry, unable to get audible product information for asin:" + asin + "\n\nCheck to see if the book is (still) available on Audible or if the ASIN is valid.");
                } else {
                    String compare = BookMerge.instance.compare(apiBook, existingBook);
                    log.info("comparing book1 (new information) with book2 (existing information):\n" + compare);

                    // Throwing here ends up in the Throwable handler below, so a mismatched
                    // product only raises an error box and no view is filled.
                    if (!apiBook.getAsin().equals(asin)) {
                        throw new Exception("Expected asin to match:" + asin + " " + apiBook.getAsin());
                    }
                    // populate tags, etc.
                    for (ITagView t : views) {
                        // Every created view copies the fetched values into its own controls;
                        // isChanged then reports what differs.
                        if (t != null) t.autoFill(apiBook);
                    }

                    String changed = isChanged();
                    if (!changed.isEmpty()) {
                        log.info("Changes detected: " + changed);
                        String body = Translate.instance.getTranslation("AUTO_FILL_CHANGED");
                        body += "\nChanged:\n" + changed;
                        MessageBoxFactory.showInformation(getShell(), "BUTTON_AUTO_FILL", body);
                    }

                }
            } catch (Throwable th) {
                log.error("Error auto filling from audible.com", th);
                MessageBoxFactory.showError(null, "Error", "Error auto filling from audible.com", th);
            }

        } else {
            // Try to auto fill by searching. If no good, user can paste in asin or link.
            String q = existingBook.getFullTitle() + " " + existingBook.getAuthor();

            // With no asin, a web search on title and author is opened, if the region has a search
            // link, and the user is asked for an asin or a link.
            String url = APIManager.instance.getSearchWebLink(api.getRegion(), q.trim());
            if (!url.isEmpty()) BrowserFactory.instance.browse(url);
            String text = GetTextDialog.getText(getShell(), "BUTTON_AUTO_FILL", "AUTO_FILL_ASIN", "", 1024);
            if (text != null && !text.isEmpty()) {
                text = text.trim();

                if (text.startsWith("http")) {
                    // Drops the query part before storing the link, so the next pass can take the
                    // last path segment as the asin.
                    if (text.contains("?")) text = text.substring(0, text.indexOf('?'));
                    tev.setText(BookElement.info_link, text);
                    // The recursive call goes through the asin branch only when the link passes
                    // the host check; otherwise it returns to this search branch and prompts
                    // again.
                    autoFill(); // try again with url in text field.
                } else {
                    // Any non-link text of exactly ten characters is taken as an asin; other text
                    // is logged and ignored.
                    if (text.length() == 10)  // audible asin length
                    {
                        tev.setText(BookElement.asin, text);
                        autoFill(); // try again with asin in text.
                    } else {
                        log.error("Invalid text for autofill. Expected ASIN or URL: " + text);
                    }
                }
            }
        }


    }


    public void autoFill_OLD() {
        API api = APIManager.instance.anyAPI(existingBook);
        if (api == null) {
            log.error("No API found for book: " + existingBook.getFullTitle());
            MessageBoxFactory.showError(getShell(), "NOT_CONNECTED");
            return;
        }

        // if info_link contains asin, use that. look for asin in url /audiiobooks/blha/asinpart or r/asinpart

        TagEditorView tev = (TagEditorView) views[EditorTabs.TAGS.ordinal()];
        String asin = tev.fetch(BookElement.asin).toString();
        if (asin.isEmpty()) {
            String link = tev.fetch(BookElement.info_link).toString();
            if (link.contains("audible")) {
                int ch = link.indexOf('?');
                if (ch != -1) link = link.substring(0, ch);
                ch = link.lastIndexOf('/');
                if (ch != -1) asin = link.substring(ch + 1);
            }
        }

        if (StringUtils.isNotEmpty(asin)) {
            updatedBook.setAsin(asin);
            try {

                JSONObject j = getProductInfo(updatedBook);
                Book apiBook = APIToBook.instance.parseBook(j, api.getRegion());

                if (apiBook == null) {
                    log.info("Unable to get full book info from audible api." + j);
                    MessageBoxFactory.showInformation("Sorry, unable to get audible product information for asin:" + asin + "\n\nCheck to see if the book is (still) available on Audible or if the ASIN is valid.");
                } else {
                    String compare = BookMerge.instance.compare(apiBook, existingBook);
                    log.info("comparing book1 (new information) with book2 (existing information):\n" + compare);

                    if (!apiBook.getAsin().equals(asin)) {
                        throw new Exception("Expected asin to match:" + asin + " " + apiBook.getAsin());
                    }
                    // populate tags, etc.
                    for (ITagView t : views) {
                        if (t != null) t.autoFill(apiBook);
                    }

                    String changed = isChanged();
                    if (!changed.isEmpty()) {
                        log.info("Changes detected: " + changed);
                        MessageBoxFactory.showInformation(getShell(), "BUTTON_AUTO_FILL", "AUTO_FILL_CHANGED");
                    }

                }
            } catch (Throwable th) {
                log.error("Error auto filling from audible.com", th);
                MessageBoxFactory.showError(null, "Error", "Error auto filling from audible.com", th);
            }

        } else {
            // Search in the browser; the user then enters the asin or link.
            String q = existingBook.getFullTitle() + " " + existingBook.getAuthor();

            String url = APIManager.instance.getSearchWebLink(api.getRegion(), q.trim());
            if (!url.isEmpty()) BrowserFactory.instance.browse(url);
            // Unlike autoFill, this branch only shows a message and stores nothing the user
            // enters.
            MessageBoxFactory.showInformation(null, "BUTTON_AUTO_FILL", "AUTO_FILL_ASIN");
        }


    }

    private JSONObject getProductInfo(Book b) {
        // Product data comes from whichever API the manager picks for this book's asin.
        JSONObject j = APIManager.instance.getBestProductInfo(b);
        return j;
    }

    private void populate() {
        // Views touch widgets, so this must run on the GUI thread.
        SWTAsync.assertGUI();


        for (ITagView t : views) {
            // Slots are null until createDialogArea has filled them, hence the check.
            if (t != null) t.populate();
        }
    }

    private void fetch() {
        for (ITagView v : views) {
            // Each view writes its edited values into the clone; this relies on every slot having
            // been filled by createDialogArea.
            v.fetch(updatedBook);
        }

        // The image view keeps a newly chosen file separately, and it replaces the image passed to
        // the retag only when one was chosen.
        File f = imageEditorView.newImage; // this tab is a bit different and handes file changes.
        if (f != null) imageFile = f;
    }


    private String isChanged() {
        String changes = "";
        for (ITagView t : views) {
            if (t != null) {
                String c = t.isChanged();
                // Joins the non-empty reports with spaces and trims the result, so an empty string
                // means no view reports a change.
                if (c.isEmpty() == false) changes += c + " ";
            }
        }
        return changes.trim();
    }

    @Override
    protected void okPressed() {
        // A No answer has already closed the dialog; forcing saveChanges true keeps close from
        // prompting again, while show still saves only if a Yes answer set changed.
        askSaveChanges();
        saveChanges = true;
        super.okPressed();
    }

    /**
     * Filled in GetInfoCmd order, so a button's index equals its command's ordinal; refreshButtons
     * relies on this.
     */
    ArrayList<Button> buttons = new ArrayList<>();

    TagEditorView tagEditorView;
    ImageEditorView imageEditorView;
    ChapterEditorView chapterEditorView;
    TextEditorView summaryEditorView;
    TextEditorView notesEditorView;
    FilesView filesView;


    protected void execute(GetInfoCmd c) {
        switch (c) {

            case AUTO_FILL:
                autoFill();
                break;
            case PLAY:
                play();
                break;

            default:
                break;
        }

    }

    // Create the buttons for the button bar
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        for (GetInfoCmd c : GetInfoCmd.values()) {
            Button b;
            // Uses NO_ID so these buttons bypass the OK and cancel handling; each one runs its
            // command through execute.
            b = createButton(parent, IDialogConstants.NO_ID, Translate.instance.getTranslation("BUTTON_" + c.name()), false);
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    execute(c);
                }
            });
            b.setToolTipText(Translate.instance.getTranslation("TIP_" + c.name()));
            buttons.add(b);
        }

        String dismiss = Translate.instance.getString("BUTTON_CANCEL");
        String saveChanges = Translate.instance.getString("BUTTON_SAVE_CHANGES");
        createButton(parent, IDialogConstants.OK_ID, saveChanges, false);
        // Cancel is created last and made the default button.
        createButton(parent, IDialogConstants.CANCEL_ID, dismiss, true);
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        tabFolder = new CTabFolder(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        tabFolder.setLayoutData(gd);

        for (EditorTabs t : EditorTabs.values()) {
            Control tab;
            CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);

            tabItem.setText(t.displayName());
            tabItem.setToolTipText(Translate.instance.getString("TOOLTIP_" + t.name()));
            tabItem.setData(t);

            // Only TAGS and DETAILS are wrapped for scrolling; other views sit directly in the tab
            // folder.
            if (needScroll(t)) {
                ScrolledComposite scrolledComposite = new ScrolledComposite(tabFolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
                scrolledComposite.setExpandHorizontal(true);
                scrolledComposite.setExpandVertical(true);
                scrolledComposite.setAlwaysShowScrollBars(false);

                tab = createTab(t, scrolledComposite);

                // The minimum size is taken from the view's preferred size, so scroll bars appear
                // whenever the tab is smaller than that.
                scrolledComposite.setMinSize(tab.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                scrolledComposite.setContent(tab);

                tabItem.setControl(scrolledComposite);
            } else {
                tab = createTab(t, tabFolder);
                tabItem.setControl(tab);
            }
            gd = new GridData();

            tab.setLayoutData(gd);
            tab.setData(t);
            // The cast requires every control returned by createTab to implement ITagView.
            views[t.ordinal()] = (ITagView) tab;

        }

        tabFolder.setSelection(0);
        tabFolder.setHighlightEnabled(false);

        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                CTabItem tab = tabFolder.getSelection();
                Object data = tab.getData();
                String text = tab.getText();
                // The enum stored as the tab item's data identifies the chosen tab.
                tabChanged((EditorTabs) data);
                System.out.println(text + " " + tab + " -> " + data);
            }
        });

        // Runs only after all views exist so each one can be populated.
        populate();


        return tabFolder;
    }

    private boolean needScroll(EditorTabs t) {
        switch (t) {
            case TAGS:
                return true;
            case DETAILS:
                return true;
            default:
                return false;

        }

    }


    public void setTab(EditorTabs t) {
        // SWT does not fire selection events for a programmatic setSelection, so activeTab is
        // assigned here and tabChanged does not run.
        tabFolder.setSelection(t.ordinal());
        activeTab = t;
    }


    ITagView activeView() {
        return views[activeTab.ordinal()];
    }


    public void refreshButtons() {
        for (Button b : buttons) {
            // Maps each button back to its command by list position, then enables it only if the
            // active view accepts that command.
            GetInfoCmd c = GetInfoCmd.values()[buttons.indexOf(b)];
            b.setEnabled(activeView().enabled(c));
        }
    }


    void tabChanged(EditorTabs e) {
        activeTab = e;
        refreshButtons();
        // Buttons are refreshed before the newly selected view is activated.
        views[e.ordinal()].activate();

    }

    private Control createTab(EditorTabs t, Composite parent) {
        assert (parent != null);
        // Stores the dialog as the parent's data, where views created under it can read it.
        parent.setData(this);

        switch (t) {
            case TAGS:
                // Only some views are also kept in fields; imageEditorView must be set here
                // because fetch reads it.
                tagEditorView = new TagEditorView(parent, SWT.NONE, existingBook);
                return tagEditorView;
            case SUMMARY:
                summaryEditorView = new TextEditorView(parent, existingBook, BookElement.summary);
                return summaryEditorView;
            case NOTES:
                notesEditorView = new TextEditorView(parent, existingBook, BookElement.notes);
                return notesEditorView;
            case IMAGE:
                imageEditorView = new ImageEditorView(parent, existingBook);
                return imageEditorView;
            case FILES:
                filesView = new FilesView(parent, existingBook);
                return filesView;
            case CHAPTERS:
                chapterEditorView = new ChapterEditorView(parent, existingBook);
                return chapterEditorView;
            case ANNOTATIONS:
                return new AnnotationView(parent, existingBook);
            case DETAILS:
                return new DetailsView(parent, existingBook);
            default:

                throw new RuntimeException("could not create tab " + t);
        }
    }

    @Override
    protected Control createContents(Composite parent) {

        Shell shell = (Shell) parent;
        shell.setText(Translate.instance.getTranslation("EDIT_BOOK_DIALOG"));
        shell.setMinimumSize(600, 0);
        Rectangle db = shell.getDisplay().getBounds();
        // Caps the shell at 80% of the display in each dimension, for example 1536 by 864 on a
        // 1920 by 1080 display.
        shell.setMaximumSize((int) (db.width * 0.80), (int) (db.height * 0.80));

        Control c = super.createContents(parent);
        debug("packing");
        this.update();

        return c;
    }


    private void update() {
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        update();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {

    }

    public void run() {
        // Creates its own display and shell and runs the SWT event loop until that shell is
        // disposed.
        Display display = new Display();
        Shell shell = new Shell(display);

        shell.setLayout(new FillLayout());
        shell.setText("Complex Tabs");
        createContents(shell);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    public static void main(String[] args) {
        try {
            Directories.initStandaloneGUI();

            String json = "{\n" +
                    "  \"summary\": \"In \\nThe Righteous Mind, social psychologist Jonathan Haidt explores the origins of our divisions and points the way forward to mutual understanding. His starting point is moral intuition - the nearly instantaneous perceptions we all have about other people and the things they do. These intuitions feel like self-evident truths, making us righteously certain that those who see things differently are wrong. Haidt shows us how these intuitions differ across cultures, including the cultures of the political left and right.\",\n" +
                    "  \"copyright\": \"\u00a92012 Jonathan Haidt (P)2012 Gildan Media LLC\",\n" +
                    "  \"author\": \"Jonathan Haidt\",\n" +
                    "  \"description\": \"In The Righteous Mind, social psychologist Jonathan Haidt explores the origins of our divisions and points the way forward to mutual understanding....\",\n" +
                    "  \"title\": \"The Righteous Mind: Why Good People Are Divided by Politics and Religion\",\n" +
                    "  \"title_short\": \"The Righteous Mind: Why Good People Are Divided by Politics and Religion\",\n" +
                    "  \"duration\": \"11:01:09\",\n" +
                    "  \"filename\": \"The Righteous Mind\",\n" +
                    "  \"narrated_by\": \"Jonathan Haidt\",\n" +
                    "  \"release_date\": \"23-JUL-2012\",\n" +
                    "  \"product_id\": \"BK_GDAN_000759\",\n" +
                    "  \"publisher\": \"Gildan Media, LLC\",\n" +
                    "  \"asin\": \"B008O8964Q\",\n" +
                    "  \"purchase_date\": \"2019-07-03\"\n" +
                    " }";

            JSONObject j = new JSONObject(json);

            // Builds a book from sample JSON and opens the editor with no parent shell and no
            // image.
            Book b = new Book(j);
            GetInfoDialog p = new GetInfoDialog(null, b, null);
            p.open();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    boolean wasClosed = false;

    boolean askSaveChanges() {
        // Once saving has been decided, later close and cancel calls pass straight through.
        if (saveChanges) return true;
        String changes = isChanged();
        log.info("Changes: " + changes);

        if (changes.isEmpty()) return true;

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "UNSAVED_CHANGES_TITLE", "UNSAVED_CHANGES_BODY", false);

        if (yn) {

            try {
                // Copies the view values into the clone first, then checks for differences again
                // to decide whether to save.
                fetch();
                // then try to set locked
                changed = !isChanged().isEmpty();
                if (changed && !existingBook.getLocked()) {
                    log.info("saveChanges:, setting locked to true. changed=" + changed);
                    // Locks the clone only when there are changes and the original was not locked.
                    updatedBook.setLocked(true);
                }
                saveChanges = true;

            } catch (Throwable th) {
                log.error(th);
                // A failure here leaves saveChanges false, so the edits are not saved.
                MessageBoxFactory.showError(getShell(), th);

            }

        } else {
            saveChanges = false;
            // Calls the inherited close directly so the overridden close does not prompt a second
            // time.
            super.close();
        }
        return true;

    }

    @Override
    protected void cancelPressed() {
        // After a Yes answer, super.cancelPressed still closes the dialog, and show then saves
        // because saveChanges and changed are set.
        if (!askSaveChanges()) return;
        super.cancelPressed();

    }


}
