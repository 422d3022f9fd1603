/*
 * Shows one book's annotations, plus bookmarks synced from web play clients, in a table with a
 * text area below it. The constructor builds both widgets and defers populate through
 * SWTAsync.runLater. Clicking a row puts that annotation's text into the text area and asks the
 * enclosing GetInfoDialog to refresh its buttons. The dialog commands use enabled, play and
 * autoFill; autoFill reloads annotations through APIManager and then repopulates the view.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.Audible;
import org.jallavex.audible.APIManager;
import org.jallavex.books.Annotation;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;

public class AnnotationView extends GridComposite implements ITagView, SelectionListener {
    final Book book;
    private static final Log log = LogFactory.getLog(AnnotationView.class);

    public AnnotationView(Composite parent, Book b) {
        // One-column grid with both scroll bars, so the table and the text area stack vertically.
        super(parent, 0, 1, false, SWT.H_SCROLL | SWT.V_SCROLL);

        book = b;

        GridData gd = getGridData();
        gd.heightHint = 550;

        table = new AnnotationTable(this);
        table.init();
        gd = (GridData) table.getTable().getLayoutData();
        gd.heightHint = 550;

        table.addRowListener((evt, r) -> rowClicked(r));

        text = newStyledText(false, SWT.V_SCROLL | SWT.MULTI, "");
        gd = (GridData) text.getLayoutData();
        gd.heightHint = 200;

        // The table and text area already exist at this point, so the deferred populate can fill
        // them.
        SWTAsync.runLater(() -> populate());
    }


    final AnnotationTable table;

    StyledText text;

    @Override
    public void play() {
        // Only the first selected annotation is played, even when several rows are selected.
        Annotation a = table.getFirstSelected();
        if (a != null) {
            AudibleGUI.instance.playAnnotation(book, a);
        }
    }

    private void rowClicked(Annotation a) {
        // Replaces the text area's contents, including the "no annotations" message that populate
        // may have written there.
        text.setText(a.text);
        refreshButtons();
    }

    @Override
    public void refreshButtons() {
        Object parentData = getParent().getData();
        // Only a GetInfoDialog stored as the parent's data is told to refresh; any other parent
        // data is ignored.
        if (parentData instanceof GetInfoDialog d) {
            d.refreshButtons();
        }
    }

    @Override
    public boolean enabled(GetInfoCmd c) {
        // Commands other than AUTO_FILL and PLAY fall out of the switch and return false below.
        switch (c) {
            case AUTO_FILL:
                return true;
            case PLAY: {
                List<Annotation> sel = table.getSelectedItems();
                // PLAY needs exactly one selected row; zero or several rows disable it.
                if (sel.size() == 1) {
                    // Playing needs a playable file on disk.
                    File f = Audible.instance.getPlayableFile(book);
                    if (f != null && f.exists()) {
                        return true;
                    }
                }
                return false;
            }

        }
        return false;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {
    }

    @Override
    public void populate() {
        // 1. Audible annotations.
        java.util.List<Annotation> annotations = new java.util.ArrayList<>(book.getAnnotationList());
        // 2. Bookmarks synced from web play clients.
        annotations.addAll(webBookmarks());

        // The list is a new ArrayList, so adding web bookmarks leaves the book's own annotation
        // list unchanged.
        table.setItems(annotations);
        // A non-empty list leaves the text area untouched until a row is clicked.
        if (annotations.isEmpty()) {
            text.setText(Translate.instance.getTranslation("NO_ANNOTATIONS"));
        }
    }

    /** All bookmarks synced from web play clients for this book (across users). */
    private java.util.List<Annotation> webBookmarks() {
        // Any failure is logged, and the bookmarks collected before it are still returned, so a
        // missing or unreadable store yields an empty or partial list.
        java.util.List<Annotation> out = new java.util.ArrayList<>();
        try {
            org.jallavex.webserver.progress.BookmarkStore store =
                    new org.jallavex.webserver.progress.BookmarkStore(Audible.instance.getBaseDirectory());
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (org.jallavex.webserver.progress.BookmarkStore.Bookmark b
                    : store.getForItemAllUsers(org.jallavex.webserver.abs.AbsSerializer.itemId(book))) {
                Annotation a = new Annotation();
                a.type = "bookmark";
                a.text = b.title;
                // Bookmark time is in seconds and startPosition is in milliseconds; 12.5 becomes
                // 12500, and the cast drops any fraction of a millisecond.
                a.startPosition = (long) (b.time * 1000);
                // createdAt is read as epoch milliseconds; zero or negative gives an empty
                // creation time.
                a.creationTime = b.createdAt > 0 ? fmt.format(new java.util.Date(b.createdAt)) : "";
                // The id joins user and time, so two users marking the same second get different
                // ids.
                a.annotationId = "web-" + b.userId + "-" + b.time;
                out.add(a);
            }
        } catch (Exception e) {
            log.error("web bookmarks", e);
        }
        return out;
    }

    @Override
    public String isChanged() {
        // The empty string reports no unsaved changes; annotations are never written back from
        // this view.
        return "";
    }

    @Override
    public void fetch(Book updatedBook) {
        // No fetch needed for this view
    }

    @Override
    public void autoFill(Book b) {
        try {
            // Loads annotations for the view's own book, not the b argument, and then repopulate
            // reads the book's list again.
            APIManager.instance.getAnnotations(book);
            // Refresh the GUI with the book's updated annotation list.
            populate();
        } catch (Exception e) {
            log.error(e);
        }
    }

}
