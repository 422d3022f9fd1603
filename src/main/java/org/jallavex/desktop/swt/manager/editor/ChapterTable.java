/*
 * Shows a book's chapters in a table with title, notes, start, length and a controls column, and
 * lets the user edit titles in place. The constructor stores playerMode before initColumns,
 * because initColumnInfo reads it to hide the notes and timing columns. Each row's controls cell
 * holds a button composite placed by its own TableEditor and tracked in controlEditors, keyed by
 * chapter. Those editors are disposed when the table is repopulated or disposed. A single shared
 * TableEditor hosts the title Text; installEditor() must create it before installEditor(TableItem)
 * can use it. Durations are shown in one of three formats that toggleSeconds cycles through.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jallavex.books.Chapter;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.Util;

public class ChapterTable extends EnumTable<Chapter, ChapterColumn> {
    private static final Log log = LogFactory.getLog(ChapterTable.class);
    /**
     * getTitle reads this index, but the title editor writes to index 0 directly, so both refer to
     * the same column only while title stays first.
     */
    final int EDITABLECOLUMN = 0; // title

    /**
     * Shared title editor. It is null until installEditor() runs, and installEditor(TableItem)
     * dereferences it at once.
     */
    TableEditor editor;
    /**
     * When true, the notes, start and length columns are hidden.
     */
    final boolean playerMode;

    /**
     * One editor per chapter for the controls cell. A put for an equal chapter replaces the
     * earlier entry in the map.
     */
    private final Map<Chapter, TableEditor> controlEditors = new HashMap<>();

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, ChapterColumn c) {
        i.displayName = c.displayName();
        switch (c) {

            case title:
                i.width = 400;
                i.visible = true;
                break;
            case notes:
                i.visible = !playerMode;
                i.width = 200;
                break;
            case start_offset_ms:
            case length_ms:
                i.visible = !playerMode;
                i.width = 80;
                break;
            case controls:
                // The controls column is visible only in development builds.
                i.visible = Version.isDev;
                i.width = 120;
                break;
            default:
                // This fires only when assertions are enabled; otherwise the column keeps whatever
                // width and visibility ColumnInfo already had.
                assert false;
        }

        i.id = c.name();
        return i;
    }

    public ChapterTable(Composite p, boolean playerMode) {
        super(p, ChapterColumn.values());
        this.playerMode = playerMode;
        // Must come after the playerMode assignment, because the column visibility computed here
        // depends on it.
        initColumns();

        setPackMode(PackMode.packAways);
        grabExcessWidthColumnIndex = 0;
        allowReverseSort = false;
        sortDisabled = true;
        // df is already initialized here, since field initializers run before the constructor
        // body. CEILING rounding takes effect only beyond four decimals; a value such as 1500 ms /
        // 1000 formats as "1.5".
        df.setRoundingMode(RoundingMode.CEILING);
    }
    @Override
    public void init() {
        super.init();
        // Forces every row to be at least 30 pixels tall; rows measured taller keep their own
        // height.
        table.addListener(SWT.MeasureItem, event -> event.height = Math.max(event.height, 30)); // Adjust height as needed

        // When the table goes away, every controls editor is disposed and the map is emptied, so
        // no chapter keeps a stale editor.
        table.addDisposeListener(e -> {
            for (TableEditor editor : controlEditors.values()) {
                if (editor != null) {
                    editor.dispose();
                }
            }
            controlEditors.clear();
        });
    }

    // Override _populateDataGUI to clean up custom widgets
    @Override
    public void _populateDataGUI() {
        // Clean up existing custom editors
        for (TableEditor editor : controlEditors.values()) {
            // Each cell's composite is disposed together with its buttons before the editor
            // itself. Otherwise the old controls would stay drawn over the rows that super
            // repopulates, and setTableItems could not start from an empty map.
            if (editor != null) {
                Control control = editor.getEditor();
                if (control != null && !control.isDisposed()) {
                    control.dispose(); // Disposes of the Composite and its children
                }
                editor.dispose();
            }
        }
        controlEditors.clear();

        // Call the parent method to set new items and reinitialize editors
        super._populateDataGUI();
    }

    /**
     * Builds the controls cell from three plain SWT push buttons. Before placing the new one, it
     * first disposes any editor already stored for the same chapter, so repeated calls leave one
     * editor per chapter.
     */
    private void createControlButtons2(final TableItem item, final int colIndex, final Chapter e) {
        // Check if the TableItem is disposed
        if (item.isDisposed()) {
            return;
        }

        // Clean up any existing editor
        TableEditor existingEditor = controlEditors.get(e);
        if (existingEditor != null) {
            Control oldControl = existingEditor.getEditor();
            if (oldControl != null && !oldControl.isDisposed()) {
                oldControl.dispose();
            }
            existingEditor.dispose();
        }

        final TableEditor editor = new TableEditor(table);
        Composite composite = new Composite(table, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 1;
        layout.marginWidth = 1;
        layout.horizontalSpacing = 2;
        composite.setLayout(layout);

        Button deleteButton = new Button(composite, SWT.PUSH);
        deleteButton.setText("-");
        deleteButton.setToolTipText("Delete chapter");
        deleteButton.addListener(SWT.Selection, event -> deleteChapter(e));

        Button insertButton = new Button(composite, SWT.PUSH);
        insertButton.setText("+");
        insertButton.setToolTipText("Insert chapter");
        insertButton.addListener(SWT.Selection, event -> insertChapter(e));

        Button playButton = new Button(composite, SWT.PUSH);
        playButton.setText("\u25b6");
        playButton.setToolTipText("Play chapter");
        playButton.addListener(SWT.Selection, event -> playChapter(e));

        editor.grabHorizontal = true;
        editor.horizontalAlignment = SWT.LEFT;
        // The preferred width of the composite becomes the editor's floor, so the cell is never
        // squeezed below the three buttons.
        editor.minimumWidth = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        editor.setEditor(composite, item, colIndex);

        controlEditors.put(e, editor);

        // When the row is disposed, its composite and editor are released and the chapter's map
        // entry is dropped.
        item.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                if (editor != null) {
                    Control control = editor.getEditor();
                    if (control != null && !control.isDisposed()) {
                        control.dispose();
                    }
                    editor.dispose();
                }
                controlEditors.remove(e);
            }
        });
    }

    @Override
    public void setTableItem(TableItem item, int index, ChapterColumn column, Chapter e) {
        if (column == ChapterColumn.controls) {
            // The controls cell gets blank text because its content is the widget placed over it
            // by a TableEditor.
            item.setText(index, ""); // Empty text
        } else {
            super.setTableItem(item, index, column, e); // Handle other columns as usual
        }
    }


    /**
     * Finds item by identity among the table's items and returns the row delta steps away, clamped
     * to the first or last row. For example, with 5 rows and item at row 4, delta 1 gives 5, which
     * is clamped to 4, so the same item comes back. It returns null if item is not in the table.
     */
    TableItem getRow(TableItem i, int delta) {
        int row = -1;

        TableItem[] items = table.getItems();

        for (int x = 0; x < items.length; x++) {
            if (items[x] == i)
                row = x;
        }
        if (row == -1)
            return null;

        row = row + delta;
        if (row < 0) {
            row = 0;
        }
        if (row >= items.length)
            row = items.length - 1;


        return items[row];
    }

    /**
     * Creates the shared title editor, sized to the configured title column width, and hooks table
     * selection so the Text follows whichever row is selected. The assert rejects a second call
     * only when assertions are enabled.
     */
    void installEditor() {
        assert editor == null;
        editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = false;
        editor.minimumWidth = getColumnInfo(ChapterColumn.title).width;

        table.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ChapterTable.this.installEditor((TableItem) e.item);
            }
        });
    }

    /**
     * Replaces any open Text with a new one over column 0 of item, seeded with that cell's current
     * text and fully selected so typing overwrites it. Each keystroke writes the trimmed text back
     * into the TableItem, so an edit changes only the displayed cell here. Escape restores the
     * text captured on entry, Return closes the editor keeping the edit, and Tab moves to the
     * previous or next row.
     */
    public void installEditor(final TableItem item) {
        // Clean the current editor
        Control oldEditor = editor.getEditor();
        if (oldEditor != null) {
            oldEditor.dispose();
        }
        // A null item leaves the previous Text disposed and installs nothing.
        if (item == null)
            return; // No item selected

        final Text textEditor = new Text(table, SWT.NONE);
        textEditor.setBackground(Theme.instance.getColor(Style.background2));
        textEditor.setForeground(Theme.instance.getColor(Style.interactive));

        // Transfer any text from the relevant item
        final String origText = item.getText(0);
        textEditor.setText(origText);

        textEditor.addModifyListener(me -> {
            Text text = (Text) editor.getEditor();
            // Trimming means "  Intro " shows as "Intro" while the user is still typing.
            editor.getItem().setText(0, text.getText().trim());
        });

        textEditor.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                Control curEditor = editor.getEditor();
                // After Escape or Return the Text is disposed, so later traverse events for it are
                // ignored.
                if(curEditor.isDisposed())
                    return;

                System.out.println("traverse: " + e);


                switch (e.detail) {
                    case SWT.TRAVERSE_ESCAPE:
                        System.out.println("escape, restore to " + origText);

                        if (textEditor != null && !textEditor.isDisposed()) {
                            // Restore the original title, won't be saved.
                            item.setText(0, origText);
                            textEditor.dispose();
                        }
                        // Cancels the traversal so Escape only ends the edit and is not handled
                        // further, for example by closing a dialog.
                        e.doit = false;
                        break;
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                        // Because getRow clamps, Shift+Tab on the first row reopens the editor on
                        // that same row.
                        installEditor(getRow(item, -1));
                        break;
                    case SWT.TRAVERSE_TAB_NEXT:
                        installEditor(getRow(item, 1));
                        break;
                    case SWT.TRAVERSE_RETURN:
                        System.out.println("return");
                        e.doit = false;

                        if (textEditor != null && !textEditor.isDisposed()) {
                            textEditor.dispose();
                            // Title already saved from modify listener
                        }
                        break;
                }
            }
        });
        // The text is selected and given focus before the editor is placed, so the first keystroke
        // replaces the title.
        textEditor.selectAll();
        textEditor.setFocus();

        editor.setEditor(textEditor, item, 0);
    }


    /**
     * Reads the rendered cell text, not the Chapter; SWT throws IllegalArgumentException for a row
     * outside the table.
     */
    public String getTitle(int row) {
        TableItem ti = table.getItem(row);
        return ti.getText(EDITABLECOLUMN);
    }


    /**
     * Up to four fraction digits with no trailing zeros, used only by the seconds format.
     */
    final DecimalFormat df = new DecimalFormat("#.####");


    public String getColumnName(ChapterColumn col) {
        return col.displayName();
    }

    enum DurationFormat {
        milliseconds, seconds, hms
    }


    /**
     * Current duration format, shared by every start and length cell.
     */
    DurationFormat format = DurationFormat.hms;

    void toggleSeconds() {
        // Steps through milliseconds, seconds and hms by ordinal and wraps around; from hms, (2 +
        // 1) % 3 = 0 gives milliseconds.
        format = DurationFormat.values()[(format.ordinal() + 1) % DurationFormat.values().length];
        // The rows are re-read and redrawn so every cell is formatted again in the new format.
        List<Chapter> list = fetch();
        redrawItems(list);

    }

    /**
     * Collects the chapter behind each row, in table order.
     */
    private List<Chapter> fetch() {
        ArrayList<Chapter> list = new ArrayList<>();
        for (int x = 0; x < getTable().getItems().length; x++) {
            Chapter c = get(x);
            list.add(c);
        }
        return list;
    }

    /**
     * Formats a millisecond count in the current format. For 83500 ms, milliseconds gives "83500",
     * seconds gives "83.5", and hms is left to Util.timeString.
     */
    String displayMS(long l) {
        switch (format) {
            case seconds:
                return df.format(l / 1000.0);
            case milliseconds:
                return "" + l;
            case hms:
                return Util.instance.timeString(l, true, true);
            default:
                assert false;
        }
        // Reached only for an unexpected format when assertions are disabled.
        return "";
    }

    @Override
    public String getColumnDisplayable(ChapterColumn column, Chapter e) {
        switch (column) {
            case title:
                return e.getTitle();
            case notes:
                String notes = e.notes;
                List<Chapter> subs = e.getSubchapters();
                if (subs != null) {
                    // Any non-null subchapter list adds the count, even an empty one, which gives
                    // "(Contains 0 subchapters)".
                    notes += " (Contains " + subs.size() + " subchapters)";
                }
                // Trimming drops the leading space when notes was empty, so the cell reads
                // "(Contains 3 subchapters)".
                return notes.trim();

            case start_offset_ms:
                return displayMS(e.start_offset_ms);
            case length_ms:
                return displayMS(e.length_ms);
            case controls:
                return ""; // Empty text for controls column
            default:
                assert false;
                return "";
        }
    }


    /**
     * deleteChapter, insertChapter, editChapter and playChapter each write a log line with the
     * chapter and do nothing else.
     */
    private void deleteChapter(Chapter e) {
        log.info("Delete chapter: " + e);
    }

    private void insertChapter(Chapter e) {
        log.info("Insert chapter: " + e);
    }

    private void editChapter(Chapter e) {
        log.info("Edit chapter: " + e);
    }


    private void playChapter(Chapter e) {
        log.info("Play chapter: " + e);
    }

    /**
     * Builds the controls cell from three image buttons (delete, insert, edit) in a three-column
     * GridComposite, and records its editor under the chapter. The put overwrites any earlier
     * entry for an equal chapter.
     */
    private void createControlButtons(final TableItem item, final int colIndex, final Chapter e) {
        final TableEditor editor = new TableEditor(table);
        GridComposite gc = new GridComposite(table, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);


        gc.newImageButton("/images/red_minus.png", "CHAPTER_DELETE", () -> deleteChapter(e));
        gc.newImageButton("/images/green_plus.png", "CHAPTER_INSERT", () -> insertChapter(e));
        gc.newImageButton("/images/pencil.png", "CHAPTER_EDIT", () -> editChapter(e));


        editor.grabHorizontal = true;
        editor.horizontalAlignment = SWT.LEFT;
        editor.minimumWidth = gc.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        editor.setEditor(gc, item, colIndex);

        controlEditors.put(e, editor);

        item.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                gc.dispose();
                editor.dispose();
            }
        });
    }

    @Override
    protected void setTableItems(TableItem item, Chapter e) {
        super.setTableItems(item, e);

        int controlColumnIndex = -1;
        TableColumn[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getData() == ChapterColumn.controls) {
                controlColumnIndex = i;
                break;
            }
        }

        if (controlColumnIndex >= 0) {
            createControlButtons(item, controlColumnIndex, e);
        }
    }
}
