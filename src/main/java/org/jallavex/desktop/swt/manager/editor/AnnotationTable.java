/*
 * Shows a book's annotations as table rows, with columns taken from AnnotationColumn in
 * declaration order. initColumnInfo sets each column's width and whether it starts visible, and
 * gives headings only to visible columns. getColumnDisplayable turns one field of an Annotation
 * into cell text for each column. init adds an accessible name and copy listeners to the
 * underlying SWT table.
 */
package org.jallavex.desktop.swt.manager.editor;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.books.Annotation;
import org.jallavex.books.AnnotationUtils;
import org.jallavex.desktop.swt.gui.tables.ColumnInfo;
import org.jallavex.desktop.swt.gui.tables.EnumTable;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;

public class AnnotationTable extends EnumTable<Annotation, AnnotationColumn> {

    private static final Log log = LogFactory.getLog(org.jallavex.desktop.swt.manager.editor.AnnotationTable.class);
    /**
     * Index 3 is text's position in AnnotationColumn's declaration order, which is the order
     * passed to the superclass; reordering the enum moves the column this points at.
     */
    final int TEXT_COLUMN=3;

    public AnnotationTable(Composite parent) {
        super(parent, AnnotationColumn.values());
        this.setPackMode(PackMode.packAways);
        // The text column takes up any spare table width.
        grabExcessWidthColumnIndex = TEXT_COLUMN;
        allowReverseSort = true;
        sortDisabled = false;
    }

    @Override
    public ColumnInfo initColumnInfo(ColumnInfo i, AnnotationColumn c) {
        switch (c) {
            case text -> {
                i.width = 200;
            }
            case note -> {
                i.width = 200;
            }
            case title -> {
                i.width = 150;
            }
            case type -> {
                i.width = 50;
            }
            case date -> {
                i.width = 150;
            }
            case creationTime, lastModificationTime -> {
                i.visible = false;
                i.width = 150;
            }
            case endPosition -> {
                i.visible = false;
                i.width = 100;
            }
            case annotationId -> {
                i.visible = false;
            }
            // Only startPosition reaches this branch, because every other constant has its own
            // case above.
            default -> i.width = 100;
        }
        // Hidden columns skip displayName, so no translation is looked up for them and a missing
        // key such as "ENDPOSITION" cannot throw here.
        if (i.visible) {
            i.displayName = c.displayName();
        }
        // The column id is the enum constant name, for example "lastModificationTime".
        i.id = c.name();
        return i;
    }

    @Override
    public void init(int attributes) {
        super.init(attributes);
        setAccessibleName(Translate.instance.getTranslation("ANNOTATIONS", "Annotations"));
        setNoScroll(true);
        CommandCenter.instance.addCopyPasteListeners(getTable(), true, true, true, false);
    }

    /**
     * Returns the cell in the text column for the given row, so the value is the annotation text,
     * not its title field.
     */
    public String getTitle(int row) {

        TableItem ti = table.getItem(row);
        return ti.getText(TEXT_COLUMN);
    }

    @Override
    public String getColumnDisplayable(AnnotationColumn column, Annotation e) {
        switch (column) {
            case text -> {
                return e.text;
            }
            case note -> {
                return e.note;
            }
            case title -> {
                return e.title;
            }
            case type -> {
                // Every occurrence of "audible." is removed, so "audible.bookmark" shows as
                // "bookmark"; web bookmarks built with type "bookmark" are unchanged.
                return e.type.replace("audible.", "");
            }
            case date -> {
                return AnnotationUtils.instance.dateString(e);
            }
            case creationTime -> {
                return e.creationTime;
            }
            case endPosition -> {
                return e.endPosition;
            }
            case lastModificationTime -> {
                return e.lastModificationTime;
            }
            case annotationId -> {
                return e.annotationId;
            }
            case startPosition -> {
                return e.startString();
            }
            // All ten constants have cases above, so this branch is only reached if a constant is
            // added without a case.
            default -> {
                assert (false);
                return "";
            }
        }

    }

    @Override
    public ArrayList<Annotation> sortList() {
        // Returns the superclass's sorted list unchanged.
        ArrayList<Annotation> copy = super.sortList();
        return copy;
    }

    @Override
    public void _populateDataGUI() {
        super._populateDataGUI();

    }


}
