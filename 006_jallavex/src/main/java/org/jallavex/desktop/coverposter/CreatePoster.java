/*
 * Renders a poster JPEG from a list of image files on the SWT GUI thread, using a
 * CoverPosterOptions layout. Each file is drawn row-major into its own cell of a canvas sized from
 * rows, cols, size and padding, and the logo stands in for any file that fails to load. The canvas
 * is rescaled to the option's totals when they differ, then saved. Failures are caught and stored
 * in error rather than thrown, and output is set only after a successful save.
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
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.progress.IProgressTask;

public class CreatePoster {
	private static final Log log = LogFactory.getLog(CreatePoster.class);


	public final CoverPosterOptions option;
	/**
	 * Callers read these after create returns, since create catches every Throwable itself.
	 */
	public Throwable error = null;
	public File output;

	public CreatePoster(CoverPosterOptions option) {
		this.option = option;
	}


	/**
	 * Must run on the GUI thread because it allocates SWT images and GCs on the current Display.
	 */
	public void create(File destFile, List<File> files, Image logo, IProgressTask task) throws Exception {

		SWTAsync.assertGUI();

		assert (logo != null);

		log.info("Create Poster: " + option.inspect());

		task.setTask("Creating poster " + option.name, "");

		Image posterImage = null;
		GC gc = null;
		try {
			// Cells plus padding between them, with none after the last cell, e.g. 4 columns of
			// 200 with xpadding 10 gives 4*210-10 = 830.
			int width = option.cols * (option.size + option.xpadding) - option.xpadding;
			int height = option.rows * (option.size + option.ypadding) - option.ypadding;
			posterImage = new Image(Display.getCurrent(), width, height);

			gc = new GC(posterImage); // Updating directly on the posterImage
			// May not be supported on every platform
			try {
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
			} catch (Throwable th) {
				log.error("Error setting antialias", th);

			}
			// Draw each file directly onto the poster
			option.left_margin = 0;
			option.top_margin = 0;

			for (int i = 0; i < files.size(); i++) {
				Image image = null;
				File f = i < files.size() ? files.get(i) : null;
				if( f != null ) {
					if( task.needUpdate() ) task.setSubTask("Drawing image " + (i + 1) + " of " + files.size() + " " + f.getName());
					image = PaintShop.loadImage(f);
				}

				// Row-major placement: with 4 columns, index 6 lands in column 2, row 1.
				int x = i % option.cols;
				int y = i / option.cols;
				int x0 = option.left_margin + x * (option.size + option.xpadding);
				int y0 = option.top_margin + y * (option.size + option.ypadding);

				// A null image from PaintShop.loadImage, or a missing file entry, draws the logo
				// scaled into the cell.
				if( image == null ) {
					// if the image could not be loaded, use the logo
					gc.drawImage(logo, 0 // src_x
							, 0 // src_y
							, logo.getBounds().width // src_width
							, logo.getBounds().height // src_height
							, x0, y0, option.size, option.size); // Destination rectangle

				} else {
					// Draw directly onto the GC of posterImage
					gc.drawImage(image, 0 // src_x
							, 0 // src_y
							, image.getBounds().width // src_width
							, image.getBounds().height // src_height

							, x0, y0, option.size, option.size); // Destination rectangle
					// Each loaded image is disposed right after drawing, so only one is held at a
					// time.
					image.dispose();
				}
			}

			gc.dispose(); // Dispose GC after drawing onto posterImage
			gc = null;

			// The totals include margins and may differ from the padded grid, so the poster is
			// scaled, possibly stretched, to exactly option.width by option.height.
			if( width != option.width || height != option.height ) {
				task.setSubTask("Resizing from " + width + "x" + height + " to " + option.width + "x" + option.height);
				Image img = new Image(Display.getCurrent(), option.width, option.height);
				gc = new GC(img);

				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);

				gc.drawImage(posterImage, 0 // src_x
						, 0 // src_y
						, posterImage.getBounds().width // src_width
						, posterImage.getBounds().height // src_height
						, 0 // dest_x
						, 0 // dest_y
						, option.width // dest width ... Resize
						, option.height); // dest height
				gc.dispose();
				gc = null;

				posterImage.dispose();
				// The unscaled image is disposed and replaced, so the finally block releases only
				// the image still in use.
				posterImage = img;
				task.setSubTask("Created resized poster.");
			}

			ImageLoader loader = new ImageLoader();

			loader.data = new ImageData[]{posterImage.getImageData()};
			task.setSubTask("Saving to " + destFile.getAbsolutePath());
			// Always encoded as JPEG, whatever extension destFile has.
			loader.save(destFile.getAbsolutePath(), SWT.IMAGE_JPEG);
			log.info("Wrote " + destFile.getAbsolutePath() + " bytes= " + destFile.length());
			output = destFile;
		} catch (Throwable th) {
			log.error(th);
			error = th;
		} finally {
			// Both handles are nulled after each normal dispose, so this releases only what an
			// exception left open.
			if( gc != null ) gc.dispose();
			if( posterImage != null ) posterImage.dispose();
		}

	}

}
