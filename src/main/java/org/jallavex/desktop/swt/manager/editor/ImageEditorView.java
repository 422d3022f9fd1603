package org.jallavex.desktop.swt.manager.editor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The Image tab of Get Info: the book's cover, and a new cover chosen from a file or fetched with Auto Fill. */
public class ImageEditorView extends GridComposite implements ITagView {
    private static final Log log = LogFactory.getLog(ImageEditorView.class);
    final Book book;
    final Label picture;
    /** The cover chosen here; null while the cover is unchanged. */
    public File newImage;
    private Image shown;

    public ImageEditorView(Composite parent, Book book) {
        super(parent, SWT.NONE, 1, false, GridData.FILL_BOTH);
        this.book = book;
        picture = new Label(this, SWT.CENTER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 400;
        gd.heightHint = 400;
        picture.setLayoutData(gd);
        Button choose = GridComposite.newButton(this, SWT.PUSH, "CHOOSE_IMAGE");
        choose.addListener(SWT.Selection, e -> {
            File f = ChooseFile.chooseFile(getShell(), Translate.instance.getString("CHOOSE_IMAGE"),
                    new String[]{"*.jpg;*.jpeg;*.png"}, new String[]{"Images"}, null);
            if (f != null) setImage(f);
        });
        addDisposeListener(e -> {
            if (shown != null) shown.dispose();
        });
        populate();
    }

    @Override
    public void populate() {
        File current = Audible.instance == null ? null : Audible.instance.getImageFileDest(book);
        show(newImage != null ? newImage : current);
    }

    void setImage(File f) {
        newImage = f;
        show(f);
    }

    private void show(File f) {
        if (shown != null) shown.dispose();
        shown = null;
        picture.setImage(null);
        if (f == null || !f.isFile()) {
            picture.setText(Translate.instance.getString("NO_IMAGE"));
            return;
        }
        try {
            ImageData d = new ImageData(f.getAbsolutePath());
            int size = 400;
            if (d.width > size || d.height > size) {
                double s = Math.min(size / (double) d.width, size / (double) d.height);
                d = d.scaledTo((int) (d.width * s), (int) (d.height * s));
            }
            shown = new Image(getDisplay(), d);
            picture.setImage(shown);
        } catch (Exception e) {
            log.error("unable to show " + f, e);
            picture.setText(f.getName());
        }
        layout();
    }

    @Override
    public void fetch(Book updatedBook) {
    }

    /** Fetches the cover from the service's record of the book. */
    @Override
    public void autoFill(Book apiBook) {
        String url = apiBook.get(BookElement.image_url);
        if (url.isEmpty()) return;
        File f = Directories.TMP.getFile(book.getKey() + "_cover.jpg");
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setImage(f);
        } catch (Exception e) {
            log.error("unable to fetch cover " + url, e);
            MessageBoxFactory.showError(getShell(), e);
        }
    }

    @Override
    public String isChanged() {
        return newImage == null ? "" : "image";
    }
}
