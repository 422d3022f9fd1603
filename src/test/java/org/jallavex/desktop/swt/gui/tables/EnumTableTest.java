package org.jallavex.desktop.swt.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sorting, selection and deletion of EnumTable through its table widget (needs an X display, e.g.
 * Xvfb with DISPLAY=:99).
 */
class EnumTableTest {
    enum Col {name, hidden, length}

    record Row(String name, String length) {
    }

    static class RowTable extends EnumTable<Row, Col> {
        RowTable(Shell parent) {
            super(parent, Col.values());
        }

        @Override
        public ColumnInfo initColumnInfo(ColumnInfo i, Col c) {
            i.visible = c != Col.hidden;
            i.displayName = c.name();
            i.id = c.name();
            return i;
        }

        @Override
        public String getColumnDisplayable(Col column, Row e) {
            return column == Col.name ? e.name() : e.length();
        }

        List<String> names() {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < size(); i++)
                out.add(get(i).name());
            return out;
        }

        void clickHeader(int index) {
            table.getColumn(index).notifyListeners(SWT.Selection, new Event());
        }
    }

    static Display display;
    Shell shell;
    RowTable t;

    final Row p10 = new Row("Part 10", "9:05");
    final Row p9 = new Row("Part 9", "10:00");
    final Row p1 = new Row("part 1", "0:59");

    @BeforeAll
    static void display() {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        display = Display.getDefault();
    }

    @AfterAll
    static void dispose() {
        display.dispose();
    }

    @BeforeEach
    void table() {
        shell = new Shell(display);
        shell.setLayout(new GridLayout());
        t = new RowTable(shell);
        t.init();
        t.setItems(List.of(p10, p9, p1));
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    @Test
    void headerClickSortsInNaturalOrderAndReverses() {
        // Only visible columns become table columns.
        assertEquals(2, t.getTable().getColumnCount());
        assertEquals(List.of("Part 10", "Part 9", "part 1"), t.names());

        t.clickHeader(0);
        assertEquals(List.of("part 1", "Part 9", "Part 10"), t.names());
        t.clickHeader(0);
        assertEquals(List.of("Part 10", "Part 9", "part 1"), t.names());

        // Table column 1 is "length": times compare by the value of their digit runs.
        t.clickHeader(1);
        assertEquals(List.of("part 1", "Part 10", "Part 9"), t.names());
        assertEquals("9:05", t.getTable().getItem(1).getText(1));
    }

    @Test
    void sortCanBeDisabledOrKeptAscending() {
        t.sortDisabled = true;
        t.clickHeader(0);
        assertEquals(List.of("Part 10", "Part 9", "part 1"), t.names());

        t.sortDisabled = false;
        t.allowReverseSort = false;
        t.clickHeader(0);
        t.clickHeader(0);
        assertEquals(List.of("part 1", "Part 9", "Part 10"), t.names());
    }

    @Test
    void selectionFollowsRowsThroughResortAndDeleteRemovesTheRow() {
        t.getTable().setSelection(new int[]{0, 2});
        assertEquals(List.of(p10, p1), t.getSelectedItems());

        t.clickHeader(0);
        assertEquals(List.of(p1, p10), t.getSelectedItems());
        assertEquals(p1, t.getFirstSelected());

        t.deleteItem(p1);
        assertEquals(List.of("Part 9", "Part 10"), t.names());
        assertEquals(2, t.size());
        // The deleted row stays gone when the table is rebuilt.
        t.clickHeader(0);
        assertEquals(List.of("Part 10", "Part 9"), t.names());
    }
}
