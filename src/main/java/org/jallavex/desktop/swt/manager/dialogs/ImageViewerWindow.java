/*
 * Displays one image file in an application-modal, resizable dialog, with a row of actions above a
 * zoomable ImageViewer and an info label below it. The static open method goes through
 * SWTAsync.run. It closes the window opened last if that shell is still alive, then records and
 * opens the new one, so repeated calls replace the viewer rather than stack new ones. The dialog
 * area is built in this order: action buttons, the image loaded from the file, the viewer with
 * mouse-wheel zoom, its initial width, then the info label. Copy, reveal, save-as and delete act
 * directly on the file on disk.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.manager.views.ImageViewer;
import org.jallavex.util.Util;

public class ImageViewerWindow extends JFaceDialog {
    private static final Log log = LogFactory.getLog(ImageViewerWindow.class);

    /**
     * Window from the latest open call, kept so the next call can close it.
     */
    static ImageViewerWindow instance;

    ImageViewer imageViewer;
    final File imageFile;
    Label info;
    /**
     * Width passed to ImageViewer.setInitialSize when the dialog area is built.
     */
    int DEF_WIDTH = 800;


    public static void open(Shell s, File imageFile) {
        SWTAsync.run(new Runnable() {
            @Override
            public void run() {
                if (instance != null && instance.getShell() != null && !instance.getShell().isDisposed()) {
                    instance.close();
                }
                ImageViewerWindow w = new ImageViewerWindow(s, imageFile);
                instance = w;
                w.open();
            }
        });
    }

    protected ImageViewerWindow(Shell parentShell, File imageFile) {
        super(parentShell);
        this.imageFile = imageFile;
        setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        SWTAsync.runLater(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        // The title shows the full path of the displayed file.
        newShell.setText(imageFile.getAbsolutePath());

        newShell.setSize(800, 840);

    }

    /**
     * Works only after createDialogArea has created imageViewer; before that the field is null.
     */
    public void setScaleFactor(float f) {
        imageViewer.setScaleFactor(f);
    }

    private void saveAs() {
        String fn = imageFile.getName();
        String ext = "*" + Util.getExtensionWithDot(fn);
        String name = Translate.instance.getTranslation("SAVE_AS");

        String[] names = new String[]{"PNG"};
        String[] exts = new String[]{".png"};

        // Suggests the current file name and offers only a PNG filter; a null result means the
        // user cancelled, and nothing happens.
        File f = ChooseFile.saveAs(getShell(), name, exts, names, fn);

        if (f != null) {
            try {
                // Copies the file unchanged rather than re-encoding it, then reveals the copy; an
                // I/O failure is shown in an error box.
                FileUtils.copyFile(imageFile, f);

                Reveal.reveal(f);

            } catch (IOException e) {
                MessageBoxFactory.showError(getShell(), "Error saving file", e.getMessage());
            }

        }


    }

    private void createHeader(Composite parent) {
        // Four columns, so the four action buttons sit in one row.
        GridComposite composite = new GridComposite(parent, SWT.NONE, 4, false, 0);

        composite.newButton("COMMAND_COPY",
                () -> CommandCenter.instance.imageToClipboard(imageFile));


        composite.newButton("REVEAL",
                () -> Reveal.reveal(imageFile));

        composite.newButton("SAVE_AS",
                () -> saveAs());

        composite.newButton("DELETE",
                () -> deleteImage());
    }

    private void deleteImage() {
        if (MessageBoxFactory.showWarnYesNo(getShell(), "DELETE_IMAGE", "DELETE_IMAGE_CONFIRM")) {

            try {
                // close runs only if the delete succeeded; on failure the exception skips it, and
                // the dialog stays open with an error box.
                FileUtils.forceDelete(imageFile);
                close();
            } catch (IOException e) {
                MessageBoxFactory.showError(getShell(), "Error deleting file", e.getMessage());
            }
        }

    }

    @Override
    protected Control createDialogArea(Composite composite) {
        createHeader(composite);

        // Loaded from the file path on the current display; SWT throws if the file cannot be read
        // as an image.
        Image image = new org.eclipse.swt.graphics.Image(Display.getCurrent(), imageFile.getAbsolutePath());
        imageViewer = new ImageViewer(composite, image);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        imageViewer.setLayoutData(gd);

        imageViewer.getCanvas().addListener(SWT.MouseVerticalWheel, event -> {
            // Zooming; use finer steps at small scales
            float amt = 0.1f;
            float f = imageViewer.getScaleFactor();

            // The step is 0.1 normally and 0.01 once the scale is at or below 0.1; for example,
            // 0.1 scrolled down gives 0.09, and 0.09 scrolled up gives 0.10.
            if (f <= 0.1f) {
                amt = .01f;
            }
            // A positive wheel count zooms in; zero or negative zooms out.
            if (event.count > 0) {
                f += amt;
            } else {
                f -= amt;
            }
            setScaleFactor(f);
        });
        imageViewer.setInitialSize(DEF_WIDTH);
        // Placed below the viewer and stretched across the full width.
        info = GridComposite.newLabel(composite, "SHARE_POSTER_MESSAGE");
        info.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }

    /**
     * With an empty button bar, the window closes only through the title-bar close control or a
     * successful delete.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // no buttons.
    }

    /**
     * Standalone entry point: sets up directories for a GUI run on its own and opens the viewer
     * with no parent, only if the fixed test file exists.
     */
    public static void main(String[] args) {

        Directories.initStandaloneGUI();

        File img = new File("D:\\test.png");

        if (img.exists()) {
            open(null, img);
        }
    }
}
