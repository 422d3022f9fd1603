package org.jallavex.desktop.swt.gui.tables;

/**
 * How an EnumTable shows one column: header text, id, whether it is shown, and its width in
 * pixels. EnumTable.initColumnInfo fills one per column.
 */
public class ColumnInfo {
    public String displayName = "";
    public String id = "";
    public boolean visible = true;
    public int width = 100;

    @Override
    public String toString() {
        return id + "(" + displayName + ", " + width + (visible ? "" : ", hidden") + ")";
    }
}
