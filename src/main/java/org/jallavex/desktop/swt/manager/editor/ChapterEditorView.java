/*
 * Shows a book's chapters in a table whose titles can be edited, and works out what the dialog
 * should save. It keeps the chapters present at construction and, after autoFill, the chapters
 * fetched from audible.com by ASIN. isChanged and fetch compare the table's titles against the
 * fetched chapters when present and the originals otherwise. autoFill replaces the table rows with
 * the fetched chapters, so later title edits apply to that list. The button bar is built only when
 * useEditButtons is set.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.json.JSONArray;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.API;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;

public class ChapterEditorView extends GridComposite implements ITagView, SelectionListener {
    final Book book;
    private static final Log log = LogFactory.getLog(ChapterEditorView.class);


    /**
     * Taken from the book at construction and may be null, in which case the table stays empty and
     * no edits are detected.
     */
    final Chapters orig_chapters;


    public ChapterEditorView(Composite parent, Book b) {
        super(parent, 0, 1, false, SWT.H_SCROLL | SWT.V_SCROLL);

        book = b;
        orig_chapters = book.getChapters();

        // Outside production the chapter structure is logged for inspection.
        if (!Version.isProd)
            log.info("Inspect chapters:\n" + ChaptersUtils.instance.inspect(orig_chapters));

        GridData gd = getGridData();
        gd.heightHint = 550;
        chapterTable = new ChapterTable(this, false);
        chapterTable.init();
        if (useChapterTitleEditor) chapterTable.installEditor();

        gd = (GridData) chapterTable.getTable().getLayoutData();
        gd.heightHint = 550;

        chapterTable.addRowListener((evt, r) -> refreshButtons());

        createButtonBar();

        // Rows are filled later through the SWTAsync queue; flatten turns the chapter structure
        // into the flat list that the table displays.
        SWTAsync.queueRun(new SWTAsync("pop") {
            public void task() {
                if (orig_chapters != null)
                    chapterTable.setItems(orig_chapters.flatten());
            }
        });
    }

    /**
     * Builds another ChapterTable inside this composite and queues filling it with the given list;
     * a null list leaves that table empty.
     */
    protected void setChapters(List<Chapter> chapters) {


        ChapterTable chapterTable = new ChapterTable(this, false);
        chapterTable.init();
        if (useChapterTitleEditor) chapterTable.installEditor();

        GridData gd = (GridData) chapterTable.getTable().getLayoutData();
        gd.heightHint = 550;


        chapterTable.addRowListener((evt, r) -> refreshButtons());

        SWTAsync.queueRun(new SWTAsync("pop") {
            public void task() {
                if (chapters != null)
                    chapterTable.setItems(chapters);
            }
        });

    }

    /**
     * Indexed by CHAP_CMDS ordinal and filled only by createButtonBar.
     */
    final Button buttons[] = new Button[CHAP_CMDS.values().length];

    final ChapterTable chapterTable;
    final boolean useChapterTitleEditor = true; // disable if auto updating title causes problems

    final boolean useEditButtons = false;

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        if (selectionEvent.widget instanceof Button b) {
            // Each button carries its command as data, set when the bar is built.
            CHAP_CMDS cmd = (CHAP_CMDS) b.getData();
            doCommand(cmd);
        }
    }

    boolean changed = false;

    private void doCommand(CHAP_CMDS cmd) {
        log.info(cmd);
        // Only CHAP_TOGGLE_SECONDS has an action; the other commands are only logged.
        switch (cmd) {

            case CHAP_TOGGLE_SECONDS:
                chapterTable.toggleSeconds();
                break;
        }
    }

    private boolean isEnabled(CHAP_CMDS cmd) {
        return true;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {

    }

    enum CHAP_CMDS {CHAP_DELETE, CHAP_INSERT_BEFORE, CHAP_INSERT_AFTER, CHAP_TOGGLE_SECONDS}

    private void createButtonBar() {
        // With useEditButtons false, no bar is created and the buttons array stays all null.
        if (useEditButtons) {
            GridComposite buttonBar = newGridComposite(2, SWT.BORDER);

            GridData gd = (GridData) buttonBar.getLayoutData();
            gd.horizontalAlignment = GridData.CENTER;

            gd.horizontalSpan = 2;

            for (CHAP_CMDS c : CHAP_CMDS.values()) {
                final Button b = new Button(buttonBar, SWT.PUSH);
                b.setText(c.name());
                b.setData(c);
                b.addSelectionListener(this);
                buttons[c.ordinal()] = b;
            }
        }

    }

    @Override
    public void populate() {
        System.currentTimeMillis();
    }

    @Override
    public String isChanged() {

        // Title edits are reported before a pending audible.com update, and both outrank the empty
        // "no change" result.
        if (getModifiedChaptersOrNull() != null)
            return "chapters modified";
        if (api_chapters != null)
            return "chapters updated from audible.com";

        return "";
    }

    private Chapters getModifiedChaptersOrNull() {
        // Once autoFill has stored fetched chapters they become the base, so edits are measured
        // against what the table was last loaded with.
        Chapters base = (api_chapters != null) ? api_chapters : orig_chapters;
        if (base == null) return null;

        // Rows and chapters are paired by index, so a count mismatch reports no edits at all.
        if (chapterTable.size() != base.size()) {
            log.info("Chapter Table count and Original Chapters counts are not equal. " + chapterTable.size() + " and " + (base.size()));
            return null;
        }

        int updated = 0;
        Chapters modified = new Chapters(base);
        for (int x = 0; x < base.size(); x++) {
            String title = chapterTable.getTitle(x);
            // Empty titles are not counted as edits but are still written into modified below;
            // base titles "A","B" with table titles "A","C" give one edit and a result titled
            // "A","C", while table titles "A","" give no edits and null.
            if (!title.isEmpty() && !title.equals(base.get(x).getTitle()))
                updated++;

            Chapter c = modified.get(x);
            c.setTitle(title);
        }

        if (updated > 0) {
            log.info("Modified chapters: \nOriginal: " + ChaptersUtils.instance.compareChapters(base, modified));
            return modified;
        }

        return null;
    }

    /**
     * Stores the edited chapters, or else the chapters from audible.com, in the updated book.
     */
    @Override
    public void fetch(Book updatedBook) {

        Chapters modified = getModifiedChaptersOrNull();

        // With no title edits, chapters fetched from audible.com are saved instead.
        if (modified == null) modified = api_chapters;

        // With neither edits nor fetched chapters, updatedBook keeps whatever chapters it already
        // has.
        if (modified != null) {
            updatedBook.setChapters(modified);
        }
    }

    Chapters api_chapters = null;

    /**
     * Get chapter data from audible.com
     */
    @Override
    public void autoFill(Book b) {
        String asin = b.getAsin(); // the edited book may carry an asin the original lacks
        if (asin.isEmpty()) {
            asin = book.getAsin();
        }
        // Neither the edited book nor the original has an ASIN, so there is nothing to look up.
        if (asin.isEmpty())
            return;
        try {
            API api = APIManager.instance.anyAPI(book);
            if (api == null) {
                log.info("No API available to get chapters for " + book);
                return;
            }

            JSONArray arr = api.getChapters(asin);
            if (arr == null || arr.length() == 0) {
                log.info("No chapter data from audible.com for asin " + asin);
                return;
            }

            Chapters fetched = new Chapters(arr);

            // When the fetched chapters match the originals, api_chapters and the table are left
            // as they were.
            if (fetched.equals(orig_chapters)) {
                // already good; nothing to autofill.
                log.info("Chapters from audible.com match the existing chapters.");
                return;
            }

            log.info("Chapters from audible.com differ: " + ChaptersUtils.instance.compareChapters(orig_chapters, fetched));

            // Setting this makes isChanged report the update and lets fetch save these chapters
            // when no titles were edited.
            api_chapters = fetched;
            chapterTable.setItems(fetched.flatten());


            refreshButtons();
        } catch (Throwable th) {
            log.error("Error getting chapters from audible.com for " + book, th);
        }
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        switch (c) {
            case AUTO_FILL:
                return true;
            case PLAY: {
                TableItem[] sel = chapterTable.getSelection();
                // PLAY needs exactly one selected chapter and an existing playable file.
                if (sel.length == 1) {
                    // Playing needs a playable file on disk.
                    File f = Audible.instance.getPlayableFile(book);
                    return (f != null && f.exists());
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public void play() {
        TableItem[] sel = chapterTable.getSelection();
        if (sel.length == 1) {
            Chapter c = chapterTable.getFirstSelected();
            // Playback starts at the chapter's start offset in milliseconds.
            AudibleGUI.instance.play(book, c.start_offset_ms);
        }
    }

    @Override
    public void refreshButtons() {
        Object parentData = getParent().getData();
        if (parentData instanceof GetInfoDialog d) {
            d.refreshButtons();
        }
    }

}
