/*
 * Renders a grid of cover images into one PNG on the SWT GUI thread and reports progress through
 * an IProgressTask. create draws each listed file into its own cell, using the logo for any file
 * that loads as null. If the grid's natural size differs from option.width by option.height, the
 * grid is scaled to that size, and the result is then saved. Failures after the initial checks are
 * caught and not rethrown. The Throwable is kept in error, and output is set only after a
 * successful save, so callers inspect both fields once create returns.
 */
package org.jallavex.desktop.misc;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;

public class CreatePoster {
    private final static Log log = LogFactory.getLog(CreatePoster.class);

    /**
     * Layout options read by create; create also overwrites its left_margin and top_margin.
     */
    public final CoverPosterOptions option;

    /**
     * Null unless create caught a Throwable, which is then stored here.
     */
    public Throwable error = null;


    public CreatePoster(CoverPosterOptions option) {
        this.option = option;
    }

    /**
     * Set to destFile only after the PNG has been written; stays null on any failure.
     */
    public File output;


    /**
     * Must run on the GUI thread with a non-null logo. Every cell is drawn as a size by size
     * square, whatever the aspect ratio of its source.
     */
    public void create(File destFile, List<File> f, Image logo, IProgressTask pt) throws Exception {
        SWTAsync.assertGUI();

        assert (logo != null);

        log.info("Create Poster: " + option.inspect());


        pt.setTask("Creating poster " + option.name, "");


        Image poster_image = null;

        GC gc = null;


        try {


            // draw the grid of covers at full size; resized to the requested size below if needed.
            int width = (option.cols * (option.size + option.xpadding)) - option.xpadding;
            int height = (option.rows * (option.size + option.ypadding)) - option.ypadding;
            poster_image = new Image(Display.getCurrent(), width, height);
            gc = new GC(poster_image);
            // Kept in its own try so that a platform refusing antialiasing only logs the error and
            // drawing continues.
            try {
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
            } catch (Throwable ignore) {
                log.error("Error setting antialias", ignore);
            }


            // Zeroed so the grid starts at the image's top-left corner.
            option.left_margin = 0;
            option.top_margin = 0;
            for (int i = 0; i < f.size(); i++) {
                Image img = null;

                File file = (i < f.size()) ? f.get(i) : null;
                if (file != null) {
                    // The sub-task text is refreshed only when pt reports that an update is due,
                    // not for every image.
                    if (pt.needUpdate())
                        pt.setSubTask("Drawing image " + (i + 1) + " of " + f.size() + " " + file.getName());

                    img = PaintShop.loadImage(file);
                }

                // Cells fill row by row, e.g. with cols=4, i=5 gives x=1 and y=1, so x0 =
                // size+xpadding.
                int x = i % option.cols;
                int y = (i / option.cols);

                int x0 = option.left_margin + (x * (option.size + option.xpadding));
                int y0 = option.top_margin + (y * (option.size + option.ypadding));

                // missing or unreadable covers are replaced by the logo
                if (img == null) {
                    gc.drawImage(logo, 0, 0, logo.getBounds().width, logo.getBounds().height, x0, y0, option.size, option.size);
                } else {
                    gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, x0, y0, option.size, option.size);
                    // Each loaded cover is released right after drawing; the logo is not disposed
                    // here.
                    img.dispose();
                }
            }

            // Nulled after disposal so the finally block does not dispose it a second time.
            gc.dispose();
            gc = null;
            // Scaling stretches to the exact target size, so the aspect ratio changes whenever the
            // target's proportions differ from the grid's.
            if (width != option.width || height != option.height) {
                pt.setSubTask("Resizing from " + width + "x" + height + " to " + option.width + "x" + option.height);

                Image img = new Image(Display.getCurrent(), option.width, option.height);

                gc = new GC(img);

                try {
                    gc.setAntialias(SWT.ON);
                    gc.setInterpolation(SWT.HIGH);
                } catch (Throwable ignore) {
                    log.error("Error setting antialias", ignore);
                }

                gc.drawImage(poster_image, 0, 0, poster_image.getBounds().width, poster_image.getBounds().height, 0, 0, option.width, option.height);

                gc.dispose();
                gc = null;

                // The unscaled grid is freed and the variable now holds the resized image, which
                // the finally block then releases.
                poster_image.dispose();
                poster_image = img;
                System.gc();

                pt.setSubTask("Created resized poster.");

            }

            // A single frame is always written as PNG, whatever extension destFile has.
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.data = new ImageData[]{poster_image.getImageData()};

            pt.setSubTask("Saving to " + destFile.getAbsolutePath());
            imageLoader.save(destFile.getAbsolutePath(), SWT.IMAGE_PNG);


            log.info("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());
            output = destFile;
        } catch (Throwable t) {
            log.error(t);
            error = t;

        } finally {
            // This runs on success too, so poster_image is always released here after saving.
            if (gc != null)
                gc.dispose();
            if (poster_image != null)
                poster_image.dispose();

        }
    }


}
