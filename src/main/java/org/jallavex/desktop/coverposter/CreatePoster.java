/*
 * Builds a poster by loading each listed image file and drawing it scaled into a square cell of a
 * grid sized from the options. It can then rescale the whole grid to the requested width and
 * height and writes it as a PNG. It must run on the SWT GUI thread, reports progress and honours
 * cancellation through the supplied task, and draws the logo for files that fail to load. Failures
 * inside the main work are stored in error rather than thrown, output is set only after a
 * successful save, and the finally block disposes any image and GC still held.
 */
package org.jallavex.desktop.coverposter;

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
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;

/**
 * Create cover poster based on options.
 */
public class CreatePoster {
    private final static Log log = LogFactory.getLog(CreatePoster.class);

    public final CoverPosterOptions option;
    /**
     * Holds the failure caught during create and stays null after a successful run, so callers
     * check it rather than catching.
     */
    public Throwable error = null;
    /**
     * Assigned only after the PNG was written, so it stays null when creation failed.
     */
    public File output;

    public CreatePoster(CoverPosterOptions option) {
        this.option = option;
    }


    /**
     * Only the GUI-thread check and the early progress calls can throw out of here; everything
     * inside the try block ends up in error instead.
     */
    public void create(File destFile, List<File> files, Image logo, IProgressTask task) throws Exception {
        SWTAsync.assertGUI();
        assert logo != null;
        log.info("Create Poster: " + option.inspect());

        task.setTask("Creating poster " + option.name, "");

        task.setMinimum(0);
        // One progress step per file, advanced after each cell is drawn.
        task.setMaximum(files.size());

        Image resultImage = null;
        GC resultImageGC = null;
        Image workImage = null;

        try {
            // Padding sits only between cells, so one padding is subtracted; for size 100,
            // xpadding 10 and 3 cols, width = 110 * 3 - 10 = 320.
            int width = (option.size + option.xpadding) * option.cols - option.xpadding;
            int height = (option.size + option.ypadding) * option.rows - option.ypadding;

            resultImage = new Image(Display.getCurrent(), width, height);
            resultImageGC = new GC(resultImage);
            // A failure setting drawing quality is only logged, so the poster is still drawn.
            try {
                resultImageGC.setAntialias(SWT.ON);
                resultImageGC.setInterpolation(SWT.HIGH);
            } catch (Throwable t) {
                log.error("Error setting antialias", t);
            }

            // Margins are zeroed on the shared options object, so the grid starts at the top-left
            // corner and fits the computed size exactly.
            option.left_margin = 0;
            option.top_margin = 0;


            int row, col;

            for (int i = 0; i < files.size(); i++) {
                // Checked before each image so cancelling stops the loop; the thrown exception is
                // caught below and recorded in error.
                task.throwCanceled();
                Thread.yield();


                Image image = null;
                try {
                    // The bound check always holds inside the loop, so f is null only for a null
                    // list entry, which then gets the logo.
                    File f = i < files.size() ? files.get(i) : null;

                    if (f != null) {
                        if (task.needUpdate()) {
                            task.setSubTask("Drawing image " + (i + 1) + " of " + files.size() + " " + f.getName());
                        }

                        image = PaintShop.loadImage(f);
                    }
                    // row holds the horizontal cell index and col the vertical one, filling left
                    // to right then downward; with 3 cols, i = 4 gives row 1, col 1.
                    row = i % option.cols;
                    col = i / option.cols;

                    int x = option.left_margin + row * (option.size + option.xpadding);
                    int y = option.top_margin + col * (option.size + option.ypadding);

                    // Images that fail to load are replaced by the logo.
                    if (image == null) {
                        // The whole source is stretched into a size-by-size square whatever its
                        // aspect ratio.
                        resultImageGC.drawImage(logo, 0, 0, logo.getBounds().width, logo.getBounds().height, x, y, option.size, option.size);
                    } else {
                        resultImageGC.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, x, y, option.size, option.size);
                    }
                } finally {
                    // Each loaded image is released after drawing, even when drawing throws.
                    if (image != null) image.dispose();
                }

                task.setSelection(i + 1);
            }
            // Disposed and nulled here so the finally block does not dispose it a second time.
            resultImageGC.dispose();
            resultImageGC = null;

            // Resize to the requested final size.
            if (width != option.width || height != option.height) {
                task.setSubTask("Resizing from " + width + "x" + height + " to " + option.width + "x" + option.height);
                // The grid is stretched into a new image of the requested size; the old result is
                // then disposed and swapped out, and workImage is cleared so finally does not
                // dispose the same image twice.
                workImage = new Image(Display.getCurrent(), option.width, option.height);

                resultImageGC = new GC(workImage);
                try {
                    resultImageGC.setAntialias(SWT.ON);
                    resultImageGC.setInterpolation(SWT.HIGH);
                } catch (Throwable t) {
                    log.error("Error setting antialias", t);
                }
                resultImageGC.drawImage(resultImage, 0, 0, resultImage.getBounds().width, resultImage.getBounds().height, 0, 0, option.width, option.height);
                resultImageGC.dispose();
                resultImageGC = null;

                resultImage.dispose();
                resultImage = workImage;
                workImage = null;
                task.setSubTask("Created resized poster.");
            }

            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[]{resultImage.getImageData()};

            // Saving gives no step-by-step progress, so the bar switches to indeterminate.
            task.setIndeterminate();
            task.setSubTask("Saving to " + destFile.getAbsolutePath());

            ProgressDialog.runAndPumpEvents("save poster", () -> {
                loader.save(destFile.getAbsolutePath(), SWT.IMAGE_PNG);
            });

            log.info("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());
            output = destFile;

        } catch (Throwable t) {
            log.error("Error creating poster", t);
            error = t;
        } finally {
            if (resultImageGC != null)
                resultImageGC.dispose();
            if (resultImage != null)
                resultImage.dispose();
            if (workImage != null)
                workImage.dispose();
        }
    }


}
