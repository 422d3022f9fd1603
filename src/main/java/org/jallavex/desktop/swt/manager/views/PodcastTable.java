package org.jallavex.desktop.swt.manager.views;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.cache.GUICache;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.FontShop;

/**
 * List of podcasts (podcast parent books, ignored ones left out) shown beside the BookTable in
 * podcast view. Each row
 * shows the podcast name, its episode count and its newest episode date. Selecting a podcast shows
 * its episodes in the BookTable and reports the podcast to the BookNotifier. Column widths and the
 * sort are saved by WindowPrefs.podcast_table through {@link #toJSON()}.
 */
public class PodcastTable implements BookListener {
    private static final Log LOG = LogFactory.getLog(PodcastTable.class);
    public static PodcastTable instance;

    enum Col {
        title(30), episodes(8), latest(11);

        final int widthChars;

        Col(int w) {
            widthChars = w;
        }

        String displayName() {
            switch (this) {
                case episodes:
                    return Translate.instance.getTranslation("PODCAST_EPISODES", "Episodes");
                case latest:
                    return Translate.instance.getTranslation("PODCAST_LATEST", "Latest");
                default:
                    return Translate.instance.getTranslation("PODCAST_TITLE", "Podcast");
            }
        }
    }

    /**
     * One podcast with the episode data shown in its row.
     */
    static class Row {
        final Book podcast;
        int episodes = 0;
        String latest = "";

        Row(Book podcast) {
            this.podcast = podcast;
        }

        String text(Col c) {
            switch (c) {
                case episodes:
                    return String.valueOf(episodes);
                case latest:
                    return latest;
                default:
                    return podcast.getFullTitle();
            }
        }
    }

    final Table table;
    List<Row> rows = new ArrayList<>();
    Col sortColumn = Col.title;
    boolean ascending = true;
    final int[] widths = new int[Col.values().length];

    private final GUICache refreshCache = new GUICache(250, () -> refresh(), "podcastTable refresh");

    public PodcastTable(Composite parent) {
        table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setFont(FontShop.instance.tableFont());
        GridComposite.setAccessibleName(table, Translate.instance.getTranslation("PODCAST_TABLE", "Podcasts"));

        fromJSON(WindowPrefs.podcast_table.getJSON());

        int charWidth = GridComposite.measureStringWidth(table, "W") * 3 / 4;
        for (Col c : Col.values()) {
            TableColumn tc = new TableColumn(table, c == Col.episodes ? SWT.RIGHT : SWT.LEFT);
            tc.setText(c.displayName());
            int w = widths[c.ordinal()];
            tc.setWidth(w > 0 ? w : charWidth * c.widthChars + 12);
            tc.addListener(SWT.Resize, e -> widths[c.ordinal()] = tc.getWidth());
            tc.addListener(SWT.Selection, e -> sortBy(c));
        }
        showSort();

        table.addListener(SWT.Selection, e -> {
            Book b = getSelected();
            if (BookTable.instance != null) BookTable.instance.showEpisodes(b);
            if (b != null) BookNotifier.getInstance().bookSelected(b);
        });

        instance = this;
        BookNotifier.getInstance().addListener(this);
        table.addDisposeListener(e -> {
            if (instance == this) instance = null;
            BookNotifier.getInstance().removeListener(this);
        });
        refresh();
    }

    public Table getTable() {
        return table;
    }

    public Book getSelected() {
        int i = table.getSelectionIndex();
        return i >= 0 && i < rows.size() ? rows.get(i).podcast : null;
    }

    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put("sort", sortColumn.name());
        o.put("ascending", ascending);
        JSONArray cols = new JSONArray();
        for (Col c : Col.values()) {
            JSONObject j = new JSONObject();
            j.put("name", c.name());
            j.put("width", widths[c.ordinal()]);
            cols.put(j);
        }
        o.put("columns", cols);
        return o;
    }

    private void fromJSON(JSONObject o) {
        if (o == null) return;
        for (Col c : Col.values()) {
            if (c.name().equals(o.optString("sort"))) sortColumn = c;
        }
        ascending = o.optBoolean("ascending", true);
        JSONArray cols = o.optJSONArray("columns");
        if (cols == null) return;
        for (int i = 0; i < cols.length(); i++) {
            JSONObject j = cols.optJSONObject(i);
            if (j == null) continue;
            for (Col c : Col.values()) {
                if (c.name().equals(j.optString("name"))) widths[c.ordinal()] = Math.max(0, j.optInt("width", 0));
            }
        }
    }

    void sortBy(Col c) {
        if (sortColumn == c) ascending = !ascending;
        else {
            sortColumn = c;
            ascending = true;
        }
        showSort();
        refresh();
    }

    private void showSort() {
        table.setSortColumn(table.getColumn(sortColumn.ordinal()));
        table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);
    }

    /**
     * One row per podcast parent, with the count and newest release date of its episodes, which
     * are matched by parent ASIN.
     */
    static List<Row> buildRows(List<Book> books, Col sort, boolean ascending) {
        Map<String, Row> byAsin = new HashMap<>();
        List<Row> out = new ArrayList<>();
        for (Book b : books) {
            if (b.isPodcastParent() && !b.isIgnored()) {
                Row r = new Row(b);
                out.add(r);
                byAsin.put(String.valueOf(b.getAsin()), r);
            }
        }
        for (Book b : books) {
            if (b.isPodcastParent() || !b.isPodcast()) continue;
            Row r = byAsin.get(String.valueOf(b.getParentAsin()));
            if (r == null) continue;
            r.episodes++;
            String d = b.getReleaseDateSortable();
            if (d != null && d.compareTo(r.latest) > 0) r.latest = d;
        }
        Comparator<Row> cmp;
        switch (sort) {
            case episodes:
                cmp = Comparator.comparingInt(r -> r.episodes);
                break;
            case latest:
                cmp = Comparator.comparing(r -> r.latest);
                break;
            default:
                cmp = Comparator.comparing(r -> r.podcast.getFullTitle(), String.CASE_INSENSITIVE_ORDER);
                break;
        }
        out.sort(ascending ? cmp : cmp.reversed());
        return out;
    }

    /**
     * Rebuilds the rows from the library, keeping the selected podcast.
     */
    public void refresh() {
        if (table.isDisposed()) return;
        Book selected = getSelected();
        Audible a = Audible.instance;
        rows = a == null ? new ArrayList<>() : buildRows(a.getBooks(), sortColumn, ascending);
        table.removeAll();
        int sel = -1;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            TableItem item = new TableItem(table, SWT.NONE);
            for (Col c : Col.values()) item.setText(c.ordinal(), r.text(c));
            item.setData(r.podcast);
            if (r.podcast.equals(selected)) sel = i;
        }
        if (sel >= 0) table.setSelection(sel);
        LOG.debug("podcasts: " + rows.size());
    }

    @Override
    public void booksSelected(List<Book> list) {
        // A podcast selected elsewhere is shown selected here.
        if (list.size() != 1 || !list.get(0).isPodcastParent()) return;
        Book b = list.get(0);
        SWTAsync.run(() -> {
            if (table.isDisposed() || b.equals(getSelected())) return;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).podcast.equals(b)) {
                    table.setSelection(i);
                    table.showSelection();
                    return;
                }
            }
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
}
