package org.jallavex.desktop.swt.gui.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table of rows of type T whose columns are the constants of the enum C. Subclasses say how a
 * column looks (initColumnInfo) and what a cell shows (getColumnDisplayable).
 * <p>
 * Use: construct, optionally set the fields below, call init(), then setItems(). Only visible
 * columns become table columns, in the enum's order, so a table column index counts visible
 * columns only. Each TableItem carries its row object as data, each TableColumn its enum
 * constant.
 * <p>
 * Clicking a header sorts by that column (unless sortDisabled); clicking it again reverses the
 * order when allowReverseSort. Cells are compared as text in natural order: case-insensitive, with
 * runs of digits compared by value ("Part 9" before "Part 10", "9:05" before "10:00"). Rows that
 * compare equal keep the order they were given in.
 */
public abstract class EnumTable<T, C extends Enum<C>> {
    private static final Log LOG = LogFactory.getLog(EnumTable.class);

    /**
     * When column widths follow the content.
     */
    public enum PackMode {
        /**
         * Widths stay as ColumnInfo sets them.
         */
        packNever,
        /**
         * Every time rows are filled in, each column is widened to fit its content (never below
         * its ColumnInfo width).
         */
        packAways
    }

    protected final Composite parent;
    protected final C[] columns;
    protected Table table;

    /**
     * Table column index that takes the width left over when the table is wider than its
     * columns; -1 for none.
     */
    protected int grabExcessWidthColumnIndex = -1;
    /**
     * Whether clicking the sorted column's header again reverses the order.
     */
    protected boolean allowReverseSort = true;
    /**
     * When true, header clicks don't sort and rows stay in the given order.
     */
    protected boolean sortDisabled = false;

    private PackMode packMode = PackMode.packNever;
    private boolean noScroll = false;

    private final Map<C, ColumnInfo> columnInfo = new HashMap<>();
    private final List<C> visibleColumns = new ArrayList<>();
    /**
     * Width each table column wants (ColumnInfo width, or packed content width).
     */
    private final Map<C, Integer> wantedWidth = new HashMap<>();

    private List<T> items = new ArrayList<>();
    private C sortColumn = null;
    private boolean sortReverse = false;
    private final List<BiConsumer<Event, T>> rowListeners = new ArrayList<>();

    public EnumTable(Composite parent, C[] columns) {
        this.parent = parent;
        this.columns = columns;
    }

    /**
     * Fills in how column c is shown; info comes with the defaults (visible, width 100).
     */
    public abstract ColumnInfo initColumnInfo(ColumnInfo info, C column);

    /**
     * The text of row e's cell in column.
     */
    public abstract String getColumnDisplayable(C column, T e);

    /**
     * Asks initColumnInfo for every column. init() calls it when the subclass has not.
     */
    public void initColumns() {
        columnInfo.clear();
        visibleColumns.clear();
        for (C c : columns) {
            ColumnInfo i = initColumnInfo(new ColumnInfo(), c);
            columnInfo.put(c, i);
            if (i.visible)
                visibleColumns.add(c);
        }
    }

    public ColumnInfo getColumnInfo(C column) {
        if (columnInfo.isEmpty())
            initColumns();
        return columnInfo.get(column);
    }

    /**
     * Creates the table with a multi-selection, full-row style.
     */
    public void init() {
        init(SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    }

    /**
     * Creates the table with the given SWT style, its columns and listeners. The table fills its
     * cell of the parent's GridLayout.
     */
    public void init(int attributes) {
        if (columnInfo.isEmpty())
            initColumns();

        table = new Table(parent, attributes);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        for (C c : visibleColumns) {
            ColumnInfo i = columnInfo.get(c);
            TableColumn tc = new TableColumn(table, SWT.LEFT);
            tc.setText(i.displayName == null ? "" : i.displayName);
            tc.setWidth(i.width);
            tc.setData(c);
            tc.setMoveable(false);
            wantedWidth.put(c, i.width);
            tc.addListener(SWT.Selection, e -> headerClicked(tc));
        }

        table.addListener(SWT.Selection, this::rowSelected);
        table.addListener(SWT.Resize, e -> fitColumns());
    }

    public Table getTable() {
        return table;
    }

    public void setPackMode(PackMode mode) {
        packMode = mode;
    }

    /**
     * With noScroll, the grab column also shrinks so that all columns fit the table's width and
     * no horizontal scrolling is needed.
     */
    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
        if (table != null)
            fitColumns();
    }

    /**
     * The name screen readers announce for the table.
     */
    public void setAccessibleName(String name) {
        table.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                if (e.childID == ACC.CHILDID_SELF)
                    e.result = name;
            }
        });
    }

    /**
     * Called with the event and the row object when the user selects a row.
     */
    public void addRowListener(BiConsumer<Event, T> listener) {
        rowListeners.add(listener);
    }

    /**
     * Replaces the rows and shows them, sorted by the current sort column.
     */
    public void setItems(Collection<? extends T> list) {
        items = new ArrayList<>(list);
        _populateDataGUI();
    }

    /**
     * A copy of the rows in display order: sorted by the sort column when sorting is on,
     * otherwise as given.
     */
    public ArrayList<T> sortList() {
        ArrayList<T> copy = new ArrayList<>(items);
        if (!sortDisabled && sortColumn != null) {
            C col = sortColumn;
            Comparator<T> cmp = (a, b) -> compareNatural(getColumnDisplayable(col, a), getColumnDisplayable(col, b));
            if (sortReverse)
                cmp = cmp.reversed();
            copy.sort(cmp);
        }
        return copy;
    }

    /**
     * Rebuilds the table rows from sortList(), keeping the selected rows selected, then adjusts the
     * column widths.
     */
    public void _populateDataGUI() {
        if (table == null || table.isDisposed())
            return;
        List<T> selected = getSelectedItems();
        table.setRedraw(false);
        try {
            table.removeAll();
            List<TableItem> reselect = new ArrayList<>();
            for (T e : sortList()) {
                TableItem ti = new TableItem(table, SWT.NONE);
                setTableItems(ti, e);
                if (selected.contains(e))
                    reselect.add(ti);
            }
            if (!reselect.isEmpty())
                table.setSelection(reselect.toArray(new TableItem[0]));
            packColumns();
        } finally {
            table.setRedraw(true);
        }
        fitColumns();
    }

    /**
     * Fills one row: stores e as the item's data and sets every visible column's cell.
     */
    protected void setTableItems(TableItem item, T e) {
        item.setData(e);
        for (int i = 0; i < visibleColumns.size(); i++) {
            setTableItem(item, i, visibleColumns.get(i), e);
        }
    }

    /**
     * Sets the cell at table column index to column's text for e.
     */
    public void setTableItem(TableItem item, int index, C column, T e) {
        String s = getColumnDisplayable(column, e);
        item.setText(index, s == null ? "" : s);
    }

    /**
     * Redraws the existing rows from list (one object per row, in row order), e.g. after the
     * display format changed. A list of another length refills the table instead.
     */
    public void redrawItems(List<T> list) {
        if (list.size() != table.getItemCount()) {
            setItems(list);
            return;
        }
        items = new ArrayList<>(list);
        TableItem[] rows = table.getItems();
        for (int i = 0; i < rows.length; i++)
            setTableItems(rows[i], list.get(i));
    }

    /**
     * Removes row e (the table row that carries it) from the table.
     */
    public void deleteItem(T e) {
        items.remove(e);
        for (TableItem ti : table.getItems()) {
            if (e.equals(ti.getData())) {
                ti.dispose();
                break;
            }
        }
    }

    /**
     * The row object at table row index.
     */
    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) table.getItem(index).getData();
    }

    /**
     * The number of rows shown.
     */
    public int size() {
        return table.getItemCount();
    }

    public TableItem[] getSelection() {
        return table.getSelection();
    }

    /**
     * The first selected row object in display order, or null.
     */
    @SuppressWarnings("unchecked")
    public T getFirstSelected() {
        if (table == null || table.isDisposed())
            return null;
        int i = table.getSelectionIndex();
        if (i < 0)
            return null;
        int[] all = table.getSelectionIndices();
        for (int x : all)
            i = Math.min(i, x);
        return (T) table.getItem(i).getData();
    }

    /**
     * The selected row objects, in display order.
     */
    @SuppressWarnings("unchecked")
    public List<T> getSelectedItems() {
        List<T> out = new ArrayList<>();
        if (table == null || table.isDisposed())
            return out;
        int[] idx = table.getSelectionIndices();
        java.util.Arrays.sort(idx);
        for (int i : idx)
            out.add((T) table.getItem(i).getData());
        return out;
    }

    public void selectNone() {
        table.deselectAll();
    }

    /**
     * Compares cell texts in natural order: case-insensitive, runs of digits compared by numeric
     * value. Null counts as empty.
     */
    public static int compareNatural(String a, String b) {
        if (a == null)
            a = "";
        if (b == null)
            b = "";
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i, sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i)))
                    i++;
                while (j < b.length() && Character.isDigit(b.charAt(j)))
                    j++;
                String na = stripZeros(a.substring(si, i));
                String nb = stripZeros(b.substring(sj, j));
                if (na.length() != nb.length())
                    return na.length() < nb.length() ? -1 : 1;
                int c = na.compareTo(nb);
                if (c != 0)
                    return c;
            } else {
                int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (c != 0)
                    return c;
                i++;
                j++;
            }
        }
        // The shorter text (a prefix of the other) comes first.
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static String stripZeros(String digits) {
        int k = 0;
        while (k < digits.length() - 1 && digits.charAt(k) == '0')
            k++;
        return digits.substring(k);
    }

    private void headerClicked(TableColumn tc) {
        if (sortDisabled)
            return;
        @SuppressWarnings("unchecked")
        C c = (C) tc.getData();
        if (c == sortColumn) {
            if (!allowReverseSort)
                return;
            sortReverse = !sortReverse;
        } else {
            sortColumn = c;
            sortReverse = false;
        }
        table.setSortColumn(tc);
        table.setSortDirection(sortReverse ? SWT.DOWN : SWT.UP);
        _populateDataGUI();
    }

    @SuppressWarnings("unchecked")
    private void rowSelected(Event evt) {
        T row = null;
        if (evt.item != null && !evt.item.isDisposed())
            row = (T) evt.item.getData();
        if (row == null)
            row = getFirstSelected();
        if (row == null)
            return;
        for (BiConsumer<Event, T> l : new ArrayList<>(rowListeners)) {
            try {
                l.accept(evt, row);
            } catch (Throwable th) {
                LOG.error("row listener", th);
            }
        }
    }

    /**
     * In packAways mode, widens each column to its content, never below its ColumnInfo width.
     */
    private void packColumns() {
        if (packMode != PackMode.packAways)
            return;
        TableColumn[] cols = table.getColumns();
        for (int i = 0; i < cols.length && i < visibleColumns.size(); i++) {
            C c = visibleColumns.get(i);
            cols[i].pack();
            int w = Math.max(cols[i].getWidth(), columnInfo.get(c).width);
            cols[i].setWidth(w);
            wantedWidth.put(c, w);
        }
    }

    /**
     * Gives the grab column the width the other columns leave free: at least its wanted width,
     * unless noScroll asks for everything to fit.
     */
    private void fitColumns() {
        if (table == null || table.isDisposed())
            return;
        TableColumn[] cols = table.getColumns();
        int g = grabExcessWidthColumnIndex;
        if (g < 0 || g >= cols.length)
            return;
        int client = table.getClientArea().width;
        if (client <= 0)
            return;
        int others = 0;
        for (int i = 0; i < cols.length; i++) {
            if (i != g)
                others += cols[i].getWidth();
        }
        int free = client - others;
        int wanted = wantedWidth.getOrDefault(visibleColumns.get(g), cols[g].getWidth());
        int w = noScroll ? Math.max(free, 20) : Math.max(free, wanted);
        if (w != cols[g].getWidth())
            cols[g].setWidth(w);
    }
}
