package org.jallavex.desktop.swt.manager.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.TagEditor;
import org.jallavex.desktop.swt.layout.GridComposite;

import java.util.EnumMap;
import java.util.Map;

/** The Tags tab of Get Info: one field for each element whose tag can be edited. */
public class TagEditorView extends GridComposite implements ITagView {
    final Book book;
    final Map<BookElement, Text> fields = new EnumMap<>(BookElement.class);

    public TagEditorView(Composite parent, int style, Book book) {
        super(parent, style, 2, false, GridData.FILL_BOTH);
        this.book = book;
        for (BookElement e : TagEditor.instance.getEditableElements()) {
            Text t = newTextPair("BOOK_ELEM_" + e.name().toUpperCase());
            t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            fields.put(e, t);
        }
        populate();
    }

    @Override
    public void populate() {
        for (Map.Entry<BookElement, Text> f : fields.entrySet()) f.getValue().setText(book.get(f.getKey()));
    }

    /** The text shown for an element; "" for one that has no field. */
    public String fetch(BookElement e) {
        Text t = fields.get(e);
        return t == null ? "" : t.getText().trim();
    }

    public void setText(BookElement e, String value) {
        Text t = fields.get(e);
        if (t != null) t.setText(value == null ? "" : value);
    }

    @Override
    public void fetch(Book updatedBook) {
        for (BookElement e : fields.keySet()) {
            if (!fetch(e).equals(book.get(e))) updatedBook.set(e, fetch(e));
        }
    }

    /** Fills the fields from the service's record of the book, where it knows a value. */
    @Override
    public void autoFill(Book apiBook) {
        for (BookElement e : fields.keySet()) {
            String v = apiBook.get(e);
            if (!v.isEmpty()) setText(e, v);
        }
    }

    /** Fill from Audible fills these fields, as on the other tabs that it fills. */
    @Override
    public boolean enabled(GetInfoCmd cmd) {
        return cmd == GetInfoCmd.AUTO_FILL;
    }

    /** The names of the elements whose field differs from the book; "" when none does. */
    @Override
    public String isChanged() {
        StringBuilder sb = new StringBuilder();
        for (BookElement e : fields.keySet()) {
            if (!fetch(e).equals(book.get(e))) sb.append(e.name()).append(' ');
        }
        return sb.toString().trim();
    }
}
