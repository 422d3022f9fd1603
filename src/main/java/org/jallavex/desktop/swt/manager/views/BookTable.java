package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.audible.BookStatus;
import org.jallavex.audible.bookstatus.BookFilter;
import org.jallavex.audible.bookstatus.BookFilterListener;
import org.jallavex.audible.bookstatus.BookFilterManager;
import org.jallavex.audible.bookstatus.ViewMode;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.cache.GUICache;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.FontShop;

/**
 * The library's book table. In book mode it lists the audiobooks; in episode mode the episodes of
 * the podcast chosen in the PodcastTable. Rows pass the movie-mode screenshot filter and the
 * current BookFilterManager filter, then are sorted by the chosen column. The table is virtual:
 * rows are kept in {@link #rows} and filled in as SWT asks for them.
 * <p>
 * Selecting rows reports the selection to the BookNotifier; book events from the notifier refresh
 * the rows, and selections made elsewhere (job panel, player) are shown in the table.
 * <p>
 * Column widths, visibility and the sort are kept apart for books and episodes, and saved by
 * WindowPrefs (book_table / episode_table) through {@link #getLayoutJSON(boolean)}.
 */
public class BookTable implements BookListener, BookFilterListener {
    private static final Log LOG = LogFactory.getLog(BookTable.class);
    public static BookTable instance;

    private static final BookTableColumn[] COLUMNS = BookTableColumn.values();

    final Table table;

    /**
     * Filtered, sorted rows; row i of the table shows rows.get(i).
     */
    private List<Book> rows = new ArrayList<>();

    /**
     * Column layout and sort of one mode.
     */
    static class Layout {
        final boolean episodes;
        final int[] widths = new int[COLUMNS.length]; // pixels, 0 = default width
        final boolean[] visible = new boolean[COLUMNS.length];
        BookTableColumn sortColumn = BookTableColumn.title;
        boolean ascending = true;

        Layout(boolean episodes) {
            this.episodes = episodes;
            for (BookTableColumn c : COLUMNS) visible[c.ordinal()] = c.defaultVisible(episodes);
            if (episodes) {
                // Newest episodes first.
                sortColumn = BookTableColumn.release_date;
                ascending = false;
            }
        }

        JSONObject toJSON() {
            JSONObject o = new JSONObject();
            o.put("sort", sortColumn.name());
            o.put("ascending", ascending);
            JSONArray cols = new JSONArray();
            for (BookTableColumn c : COLUMNS) {
                JSONObject j = new JSONObject();
                j.put("name", c.name());
                j.put("width", widths[c.ordinal()]);
                j.put("visible", visible[c.ordinal()]);
                cols.put(j);
            }
            o.put("columns", cols);
            return o;
        }

        /**
         * Unknown column names are skipped, so a layout saved by another version still loads.
         */
        void fromJSON(JSONObject o) {
            if (o == null) return;
            BookTableColumn s = BookTableColumn.fromName(o.optString("sort", ""));
            if (s != null) sortColumn = s;
            ascending = o.optBoolean("ascending", ascending);
            JSONArray cols = o.optJSONArray("columns");
            if (cols == null) return;
            for (int i = 0; i < cols.length(); i++) {
                JSONObject j = cols.optJSONObject(i);
                if (j == null) continue;
                BookTableColumn c = BookTableColumn.fromName(j.optString("name", ""));
                if (c == null) continue;
                widths[c.ordinal()] = Math.max(0, j.optInt("width", 0));
                visible[c.ordinal()] = j.optBoolean("visible", visible[c.ordinal()]);
            }
            // The title column cannot be hidden.
            visible[BookTableColumn.title.ordinal()] = true;
        }
    }

    final Layout bookLayout = new Layout(false);
    final Layout episodeLayout = new Layout(true);
    /**
     * The current BookFilterManager filter; its view mode picks book or episode mode.
     */
    private BookFilter filter = BookFilterManager.instance.getFilter();
    private boolean episodeMode = filter.viewMode == ViewMode.Podcasts;
    /**
     * In episode mode, the podcast whose episodes are shown; null shows every episode.
     */
    private Book podcast = null;

    /**
     * True while this table reports its own selection, so the echo from the notifier is ignored.
     */
    private boolean notifying = false;

    private final GUICache refreshCache = new GUICache(250, () -> refresh(), "bookTable refresh");

    public BookTable(Composite parent) {
        table = new Table(parent, SWT.VIRTUAL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setFont(FontShop.instance.tableFont());
        GridComposite.setAccessibleName(table, Translate.instance.getTranslation("BOOK_TABLE", "Books"));

        bookLayout.fromJSON(WindowPrefs.book_table.getJSON());
        episodeLayout.fromJSON(WindowPrefs.episode_table.getJSON());

        for (BookTableColumn c : COLUMNS) {
            TableColumn tc = new TableColumn(table, c.isNumeric() ? SWT.RIGHT : SWT.LEFT);
            tc.setText(c.displayName());
            tc.setData(c);
            tc.setMoveable(false);
            tc.addListener(SWT.Selection, e -> sortBy(c));
            // Record user resizes in the layout of the mode shown.
            tc.addListener(SWT.Resize, e -> {
                if (isVisible(c) && tc.getWidth() > 0) layout().widths[c.ordinal()] = tc.getWidth();
            });
        }
        applyLayout();

        table.addListener(SWT.SetData, this::setData);
        table.addListener(SWT.Selection, e -> selectionChanged());
        table.addListener(SWT.DefaultSelection, e -> {
            if (!getSelectedBooks().isEmpty()) CommandCenter.instance.execute(Command.Get_Info);
        });

        instance = this;
        BookNotifier.getInstance().addListener(this);
        BookFilterManager.instance.addListener(this);
        table.addDisposeListener(e -> {
            if (instance == this) instance = null;
            BookNotifier.getInstance().removeListener(this);
            BookFilterManager.instance.removeListener(this);
        });
        refresh();
    }

    public Control getTable() {
        return table;
    }

    private Layout layout() {
        return episodeMode ? episodeLayout : bookLayout;
    }

    /**
     * In episode mode, shows the episodes of one podcast (null for all episodes).
     */
    public void showEpisodes(Book parent) {
        podcast = parent;
        if (episodeMode) refresh();
    }

    private boolean isVisible(BookTableColumn c) {
        return layout().visible[c.ordinal()];
    }

    private int defaultWidth(BookTableColumn c) {
        return GridComposite.measureStringWidth(table, "W") * c.defaultWidthChars * 3 / 4 + 12;
    }

    /**
     * Puts the widths, visibility and sort of the current mode onto the table columns. Hidden
     * columns get width 0 and cannot be resized.
     */
    private void applyLayout() {
        Layout l = layout();
        for (BookTableColumn c : COLUMNS) {
            TableColumn tc = table.getColumn(c.ordinal());
            boolean v = l.visible[c.ordinal()];
            int w = l.widths[c.ordinal()];
            tc.setResizable(v);
            // Resize events from setWidth must not overwrite the saved width.
            int saved = w;
            tc.setWidth(v ? (w > 0 ? w : defaultWidth(c)) : 0);
            l.widths[c.ordinal()] = saved;
        }
        table.setSortColumn(table.getColumn(l.sortColumn.ordinal()));
        table.setSortDirection(l.ascending ? SWT.UP : SWT.DOWN);
    }

    /**
     * Column may be a BookTableColumn or its name.
     */
    public void setColumnVisible(Object column, boolean visible) {
        BookTableColumn c = column instanceof BookTableColumn ? (BookTableColumn) column : BookTableColumn.fromName(String.valueOf(column));
        if (c == null) {
            LOG.warn("Unknown book table column: " + column);
            return;
        }
        if (c == BookTableColumn.title && !visible) return;
        SWTAsync.block(() -> {
            layout().visible[c.ordinal()] = visible;
            applyLayout();
            // Rows were filled without the hidden columns' text.
            table.clearAll();
        });
    }

    /**
     * Clicking the sorted column again reverses the order; another column sorts ascending.
     */
    void sortBy(BookTableColumn c) {
        Layout l = layout();
        if (l.sortColumn == c) {
            l.ascending = !l.ascending;
        } else {
            l.sortColumn = c;
            l.ascending = true;
        }
        applyLayout();
        refresh();
    }

    /**
     * Layout of the given mode; widths are 0 for columns the user never resized.
     */
    public JSONObject getLayoutJSON(boolean episodes) {
        return (episodes ? episodeLayout : bookLayout).toJSON();
    }

    public JSONObject debugTableWidths() {
        JSONObject o = new JSONObject();
        o.put("mode", episodeMode ? "episodes" : "books");
        o.put("rows", rows.size());
        if (table.isDisposed()) {
            o.put("disposed", true);
            return o;
        }
        o.put("table_width", table.getBounds().width);
        o.put("client_width", table.getClientArea().width);
        int total = 0;
        JSONArray cols = new JSONArray();
        for (BookTableColumn c : COLUMNS) {
            TableColumn tc = table.getColumn(c.ordinal());
            JSONObject j = new JSONObject();
            j.put("name", c.name());
            j.put("width", tc.getWidth());
            j.put("default_width", defaultWidth(c));
            j.put("visible", isVisible(c));
            total += tc.getWidth();
            cols.put(j);
        }
        o.put("columns_width", total);
        o.put("columns", cols);
        return o;
    }

    /**
     * Prepares the table for screenshots: default widths for the shown columns, sorted by title.
     * Column visibility is left as set.
     */
    public void screenshot() {
        SWTAsync.block(() -> {
            Layout l = layout();
            for (BookTableColumn c : COLUMNS) l.widths[c.ordinal()] = 0;
            l.sortColumn = BookTableColumn.title;
            l.ascending = true;
            applyLayout();
            refresh();
        });
    }

    /**
     * Rows in display order.
     */
    public List<Book> sortList() {
        return new ArrayList<>(rows);
    }

    /**
     * Selects the book's row and scrolls to it, without notifying. A book not shown selects nothing.
     */
    public void select(Book b) {
        int i = rows.indexOf(b);
        if (i < 0) {
            table.deselectAll();
            return;
        }
        table.setSelection(i);
        table.showSelection();
    }

    public List<Book> getSelectedBooks() {
        List<Book> out = new ArrayList<>();
        for (int i : table.getSelectionIndices()) {
            if (i >= 0 && i < rows.size()) out.add(rows.get(i));
        }
        return out;
    }

    private void setData(Event e) {
        TableItem item = (TableItem) e.item;
        int index = table.indexOf(item);
        if (index < 0 || index >= rows.size()) return;
        Book b = rows.get(index);
        String status = isVisible(BookTableColumn.status) ? statusText(b) : "";
        String[] text = new String[COLUMNS.length];
        for (BookTableColumn c : COLUMNS) {
            text[c.ordinal()] = isVisible(c) ? c.getText(b, status) : "";
        }
        item.setText(text);
        item.setData(b);
    }

    static String statusText(Book b) {
        Audible a = Audible.instance;
        if (a == null) return "";
        BookStatus s = a.getBookStatus(b);
        if (s == null || s.stateString == null) return "";
        // The detail follows the state, e.g. the message of a conversion that failed.
        return s.more.isEmpty() ? s.stateString : s.stateString + ": " + s.more;
    }

    private void selectionChanged() {
        List<Book> sel = getSelectedBooks();
        notifying = true;
        try {
            BookNotifier.getInstance().booksSelected(sel);
        } finally {
            notifying = false;
        }
    }

    /**
     * Rebuilds the rows from the library and redraws, keeping the selection.
     */
    public void refresh() {
        SWTAsync.assertGUI();
        if (table.isDisposed()) return;
        List<Book> selected = getSelectedBooks();

        Audible a = Audible.instance;
        List<Book> all = a == null ? new ArrayList<>() : a.getBooks();
        rows = buildRows(all, episodeMode, podcast, this::passesFilter, layout().sortColumn, layout().ascending, BookTable::statusText);

        table.setItemCount(rows.size());
        table.clearAll();
        selectRows(selected);
    }

    /**
     * The rows of one mode: movie-mode screenshot books are dropped, then books not of the mode
     * and books the filter rejects; the rest are sorted by the column.
     */
    static List<Book> buildRows(Collection<Book> all, boolean episodes, Book podcast, java.util.function.Predicate<Book> filter,
                                BookTableColumn sort, boolean ascending, java.util.function.Function<Book, String> status) {
        List<Book> list = new ArrayList<>(all);
        try {
            if (Screenshot.instance != null) Screenshot.instance.filterBooks(list);
        } catch (Exception e) {
            LOG.error("screenshot filter", e);
        }
        list.removeIf(b -> !inMode(b, episodes, podcast) || !filter.test(b));

        // Status texts are looked up once per book for the sort.
        Comparator<Book> cmp;
        if (sort == BookTableColumn.status) {
            Map<Book, String> cache = new HashMap<>();
            cmp = sort.comparator(b -> cache.computeIfAbsent(b, status));
        } else {
            cmp = sort.comparator(status);
        }
        list.sort(ascending ? cmp : cmp.reversed());
        return list;
    }

    /**
     * Podcast parents are never rows (the PodcastTable lists them). Episode mode shows only
     * episodes, of one podcast when given. In book mode the filter decides the kinds: audiobooks
     * only, unless a status filter also counts episodes.
     */
    static boolean inMode(Book b, boolean episodes, Book podcast) {
        if (b.isPodcastParent()) return false;
        if (!episodes) return true;
        if (!b.isPodcast()) return false;
        if (podcast == null) return true;
        return String.valueOf(podcast.getAsin()).equals(String.valueOf(b.getParentAsin()));
    }

    private boolean passesFilter(Book b) {
        BookFilter f = filter;
        return f == null || f.matches(b);
    }

    private void selectRows(Collection<Book> books) {
        if (books.isEmpty()) {
            table.deselectAll();
            return;
        }
        HashSet<Book> set = new HashSet<>(books);
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (set.contains(rows.get(i))) idx.add(i);
        }
        table.setSelection(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * A selection made elsewhere (job panel, player, import) is shown in the table. The echo of
     * this table's own selection is ignored.
     */
    @Override
    public void booksSelected(List<Book> list) {
        if (notifying) return;
        List<Book> copy = new ArrayList<>(list);
        SWTAsync.run(() -> {
            if (table.isDisposed()) return;
            if (new HashSet<>(copy).equals(new HashSet<>(getSelectedBooks()))) return;
            selectRows(copy);
            if (!copy.isEmpty()) table.showSelection();
        });
    }

    @Override
    public void booksUpdated() {
        refreshCache.update();
    }

    @Override
    public void bookUpdated(Book b) {
        refreshCache.update();
    }

    @Override
    public void bookAdded(Book b) {
        refreshCache.update();
    }

    @Override
    public void bookDeleted(Book b) {
        refreshCache.update();
    }

    @Override
    public void libraryChanged(Audible a) {
        refreshCache.update();
    }

    /**
     * The Podcasts view mode shows episodes; any other shows books.
     */
    @Override
    public void bookFilterChanged(BookFilter f) {
        SWTAsync.run(() -> {
            if (table.isDisposed()) return;
            filter = f;
            boolean episodes = f != null && f.viewMode == ViewMode.Podcasts;
            if (episodes != episodeMode) {
                episodeMode = episodes;
                if (!episodes) podcast = null;
                applyLayout();
            }
            refresh();
        });
    }
}
