package org.jallavex.desktop.swt.manager.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;

/** A Get Info tab that edits one text element of a book, such as its summary or notes. */
public class TextEditorView extends GridComposite implements ITagView {
    final Book book;
    final BookElement element;
    final StyledText text;

    public TextEditorView(Composite parent, Book book, BookElement element) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        this.book = book;
        this.element = element;
        text = newStyledText(true, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER, book.get(element));
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = TARGET_WIDTH;
        gd.heightHint = SUMMARY_HEIGHT;
        text.setLayoutData(gd);
        GridComposite.setAccessibleName(text, Translate.instance.getString(element.name().toUpperCase()));
    }

    @Override
    public void populate() {
        text.setText(book.get(element));
    }

    @Override
    public void fetch(Book updatedBook) {
        if (!isChanged().isEmpty()) updatedBook.set(element, text.getText());
    }

    @Override
    public void autoFill(Book apiBook) {
        String v = apiBook.get(element);
        if (!v.isEmpty()) text.setText(v);
    }

    @Override
    public String isChanged() {
        return text.getText().equals(book.get(element)) ? "" : element.name();
    }
}
