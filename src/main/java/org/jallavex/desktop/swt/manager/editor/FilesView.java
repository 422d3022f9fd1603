/*
 * Shows one book's folder and media files in a FilesTable above a text summary from
 * InspectEntries. The button bar runs a CMD on the first selected file, and each table row change
 * re-evaluates which buttons are enabled. Delete asks for confirmation, removes the files that
 * were deleted, updates the shared file cache and announces the book change. The enclosing
 * GetInfoDialog asks enabled(PLAY) and calls play for the selected file.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.InspectEntries;
import org.jallavex.books.Book;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.NullProgressTask;

public class FilesView extends GridComposite implements ITagView {
    private static final Log log = LogFactory.getLog(FilesView.class);

    final Book book;

    FilesTable table;

    StyledText summary;
    List<Button> buttons;

    /**
     * Declaration order sets the button order, and each button's data holds its CMD, which
     * refreshButtons reads back.
     */
    enum CMD {Refresh, Reveal, Open, Delete}

    ;

    public FilesView(Composite parent, Book b) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        book = b;

        table = new FilesTable(this);
        table.init();

        table.addRowListener((evt, row) -> refreshButtons());

        buttons = createButtonBar(0, CMD.values(), (c) -> cmd((CMD) c));
        // This must follow createButtonBar, because refreshButtons iterates over buttons.
        refreshButtons();

        summary = createStyledText(this);
        summary.setLayoutData(new GridData(GridData.FILL_BOTH));
        summary.setEditable(false);
        Layout lay = getLayout();
        System.out.println(lay);

        addKeyListener(summary);
    }

    /**
     * Joins the paths with newlines for the confirmation body. fileDeleted is reported for every
     * entry, even when File.delete fails, but only entries actually deleted are removed from the
     * table. The book state is logged before and after so the effect of the deletion is visible.
     */
    private void delete(List<FileEntry> list) {
        if (list.size() == 0)
            return;

        String names = "";
        for (FileEntry entry : list) {
            if (!names.isEmpty())
                names += "\n";
            names += entry.getAbsolutePath();
        }
        String body = Translate.instance.format("CONFIRM_DELETE_FILE_BODY", names);
        String startState = Audible.instance.getBookState(book).toString();
        boolean yn = MessageBoxFactory.showWarnYesNo(getShell(), "CONFIRM_DELETE_FILE_TITLE", body);
        if (yn) {
            for (FileEntry f : list) {
                boolean ok = f.delete();
                if (ok) {
                    table.deleteItem(f);
                    table.selectNone();
                }

                Audible.instance.bookFiles.fileDeleted(f);
            }

            // The cache is refreshed once after the loop with a progress task that reports
            // nothing.
            Audible.instance.bookFiles.updateFileCache(new NullProgressTask(), "Deleted " + names);
            BookNotifier.getInstance().bookUpdated(book);
            String endState = Audible.instance.getBookState(book).toString();
            log.info("Deleted " + names + " " + startState + " " + endState);
        }
    }

    public void cmd(CMD c) {
        log.info(c);
        // This may be null when nothing is selected; the Reveal and Delete buttons are enabled
        // only for an existing selected file.
        FileEntry f = table.getFirstSelected();

        switch (c) {
            case Refresh:
                break;
            case Reveal:
                Reveal.reveal(f);
                break;
            case Open:
                break;
            case Delete:
                delete(table.getSelectedItems());
                break;
        }
        // Runs after every command so the buttons reflect the selection left after a delete.
        refreshButtons();
    }

    @Override
    public void fetch(Book updatedBook) {
    }

    @Override
    public void autoFill(Book apiBook) {
    }

    @Override
    public void populate() {
        // The book's directory, if there is one, and its media files go into one
        // SortedFileEntryList. That list feeds both the table and the summary.
        SortedFileEntryList list = new SortedFileEntryList();

        FileEntry dir = Audible.instance.getDirectory(book);
        if (dir != null)
            list.add(dir);
        list.addAll(Audible.instance.getMediaFiles(book));

        String text = InspectEntries.inspect(list);
        table.setItems(list);

        summary.setText(text);
    }

    @Override
    public String isChanged() {
        return "";
    }

    @Override
    public boolean enabled(GetInfoCmd cmd) {
        // AUTO_FILL is never enabled here. PLAY needs exactly one selected row holding an audio
        // file that is not AAX and still exists on disk.
        switch (cmd) {
            case AUTO_FILL:
                return false;
            case PLAY:
                TableItem[] sel = table.getSelection();
                if (sel.length == 1) {
                    FileEntry f = table.getFirstSelected();
                    if (f.isAudio() && f.getFileType() != FileType.AAX) { // AAX files are not playable here
                        return f.exists();
                    }
                }

                break;
        }

        return false;
    }

    @Override
    public void play() {
        FileEntry f = table.getFirstSelected();
        if (f != null) {
            AudibleGUI.instance.playFile(book, f);
        }
    }

    @Override
    public void refreshButtons() {
        // The parent's data is checked for a GetInfoDialog so that the dialog-level buttons update
        // along with this bar.
        if (getParent().getData() instanceof GetInfoDialog d) {
            d.refreshButtons();
        }
        FileEntry fe = table.getFirstSelected();
        // A selected file that no longer exists counts as no selection.
        if (fe != null && !fe.exists())
            fe = null;

        for (Button b : buttons) {
            CMD c = (CMD) b.getData();
            switch (c) {
                case Refresh:
                    // Refresh stays enabled; every other command needs an existing selected file.
                    b.setEnabled(true);
                    break;
                default:
                    b.setEnabled(fe != null);
                    break;
            }
        }
    }
}
