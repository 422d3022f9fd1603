/*
 * Lists book files as rows showing type, size and absolute path. The rows are sortable in both
 * directions, and the path column takes the spare width. init adds copy/paste listeners and a drag
 * source that exports the absolute paths of the selected entries.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.Kind;
import org.jallavex.desktop.swt.gui.DragHelper;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;

public class FilesTable extends EnumTable<FileEntry, FilesColumn> {

    private static final Log log = LogFactory.getLog(FilesTable.class);
    /**
     * Index of the path column, used both for the spare width and by getTitle.
     */
    final int TEXT_COLUMN = 2;

    public FilesTable(Composite p) {
        super(p, FilesColumn.values());
        setPackMode(PackMode.packAways);
        grabExcessWidthColumnIndex = TEXT_COLUMN;
        allowReverseSort = true;
        sortDisabled = false;
    }

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, FilesColumn c) {
        i.displayName = c.displayName();
        // The size column keeps this width of 50; every other column is widened to 100 in the
        // switch below.
        i.width = 50;
        switch (c) {
            case size:
                break;

            default:
                i.width = 100;
                break;
        }
        i.id = c.name();
        return i;
    }

    @Override
    public void init(int attributes) {
        super.init(attributes);
        setNoScroll(true);

        CommandCenter.instance.addCopyPasteListeners(getTable(), true, true, true, false);

        new DragHelper(getTable()) {
            @Override
            public List<String> getFilesToDrag() {
                // Selected entries are mapped through File::getAbsolutePath into the list of paths
                // that are dragged.
                return getSelectedItems().stream().map(File::getAbsolutePath).toList();
            }
        };
    }

    public String getTitle(int row) {
        TableItem ti = table.getItem(row);
        return ti.getText(TEXT_COLUMN);
    }

    @Override
    public String getColumnDisplayable(FilesColumn column, FileEntry e) {
        switch (column) {
            case size:
                // Directories show a blank size; files show File.length() as a plain number with
                // no unit.
                if (e.isDir())
                    return "";
                return "" + e.length();
            case path:
                return e.getAbsolutePath();
            case file_type:
                // The file type's display name is preferred; when there is none, the name of the
                // kind is used.
                FileType ft = e.getFileType();
                if (ft != null)
                    return ft.displayName();
                Kind fk = e.getKind();
                if (fk != null)
                    return fk.name();

                assert false;
                return "";
            default:
                assert false;
                return "";
        }

    }
}
