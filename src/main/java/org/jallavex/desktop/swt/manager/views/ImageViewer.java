/*
 * Shows one image in a scrollable canvas, scaled down to fit the window and pannable by dragging
 * with the first mouse button. The constructor wires the canvas paint, mouse and shell resize
 * listeners, while setScaleFactor picks the scale, builds the scaled copy, sizes the canvas and
 * notifies the scale listener. Painting uses the scaled copy while it exists and is not disposed,
 * otherwise the original. Shell resizes run setScaleFactor again, and setInitialSize sizes the
 * scroller and schedules an automatic fit for later. The viewer owns the image it is given and
 * disposes it, along with any scaled copy, when it is disposed.
 */
package org.jallavex.desktop.swt.manager.views;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.layout.GridComposite;

public class ImageViewer extends GridComposite {
	final Image image;
	/**
	 * Copy of image at the current scale; setScaleFactor disposes and replaces it, and leaves it
	 * disposed rather than null when no new copy is made.
	 */
	Image scaledImage;
	ScrolledComposite scrolledComposite;
	final Canvas canvas;
	private static final Log log = LogFactory.getLog(ImageViewer.class);
	/**
	 * Pointer position in canvas coordinates at the button press, or null when no drag is in
	 * progress; MouseMove sets it if the press was missed.
	 */
	Point startClick;
	/**
	 * Current scale as a fraction of full size, 0 until the first fit; once setScaleFactor stores
	 * a value it lies above 0 and at most 1.
	 */
	float scaleFactor = 0;
	String scaleString = "";

	public ImageViewer(Composite p, Image image) {
		super(p, SWT.NONE);
		this.image = image;
		Shell s = getShell();

		// The shell can grow at most 100 pixels past the image in each direction, so the window
		// never gets much larger than the picture at full size.
		s.setMaximumSize(image.getBounds().width + 100, image.getBounds().height + 100);
		initLayoutFillMax();

		scrolledComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

		scrolledComposite.setExpandHorizontal(false);
		scrolledComposite.setExpandVertical(false);

		GridData sg = new GridData(SWT.FILL, SWT.FILL, true, true);
		scrolledComposite.setLayoutData(sg);

		canvas = new Canvas(scrolledComposite, SWT.NONE);
		scrolledComposite.setContent(canvas);
		scrolledComposite.setMinSize(image.getBounds().width, image.getBounds().height);

		// Draws at the canvas origin; scrolling moves the canvas inside the ScrolledComposite, so
		// no offset is needed here.
		canvas.addPaintListener(e -> {
			log.info("paintListener");
			check();
			if (scaledImage != null && !scaledImage.isDisposed()) {
				e.gc.drawImage(scaledImage, 0, 0);
			} else if (image != null && !image.isDisposed()) {
				e.gc.drawImage(image, 0, 0);
			} else {
				assert false;
			}
		});
		// Press and release bracket a drag: the press records the anchor, and the release clears
		// it so the next drag starts fresh.
		canvas.addListener(SWT.MouseDown, event -> {
			startClick = new Point(event.x, event.y);
		});
		canvas.addListener(SWT.MouseUp, event -> {
			startClick = null;
		});

		s.addListener(SWT.Resize, event -> {
			check();
			log.info("resize");

			// reset the current scale so setScaleFactor recomputes it for the new size
			float save = scaleFactor;
			scaleFactor = 0;

			// A scale of 0 or less, as before the first fit, becomes 0.1; setScaleFactor then
			// raises any value below fit-to-window up to the fit.
			if (save <= 0) {
				save = .1f;
			}

			setScaleFactor(save);
		});

		canvas.addListener(SWT.MouseMove, event -> {
			// Only moves with the first button held pan the view.
			if ((event.stateMask & SWT.BUTTON1) != 0) {
				if (startClick == null) {
					// just start
					startClick = new Point(event.x, event.y);
					return;
				}

				int dx = event.x - startClick.x;
				int dy = event.y - startClick.y;

				// Moving the origin against the drag makes the content follow the pointer:
				// dragging 30 pixels right lowers origin.x by 30.
				Point origin = scrolledComposite.getOrigin();
				origin.x -= dx;
				origin.y -= dy;

				// don't allow panning to far out:
				Image shown = scaledImage != null && !scaledImage.isDisposed() ? scaledImage : image;
				origin = checkBounds(origin, scrolledComposite.getClientArea(), new Point(shown.getBounds().width, shown.getBounds().height));

				scrolledComposite.setOrigin(origin);
			}
		});

		// The viewer takes ownership of the image passed in, so callers must not use it after the
		// viewer is disposed.
		addDisposeListener(e -> {
			if (image != null)
				image.dispose();
			if (scaledImage != null)
				scaledImage.dispose();
		});
	}

	/**
	 * Clamps origin in place on each axis to the range 0 to image size minus client size. With an
	 * image 1000 wide in a client area 400 wide, x is kept within 0..600, so -50 becomes 0 and 700
	 * becomes 600; an image narrower than the client area pins x at 0.
	 */
	private Point checkBounds(Point origin, Rectangle clientArea, Point imageSize) {
		int maxX = Math.max(0, imageSize.x - clientArea.width);
		int maxY = Math.max(0, imageSize.y - clientArea.height);

		origin.x = Math.min(Math.max(0, origin.x), maxX);
		origin.y = Math.min(Math.max(0, origin.y), maxY);
		return origin;
	}

	/**
	 * percent used: .1f = 10%
	 */
	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * scale percent and displayed size, e.g. "50% 800x600"
	 */

	public String getScaleString() {
		return scaleString;
	}

	/**
	 * Single listener, replaced by each setOnScaleChanged call, that receives the stored scale.
	 */
	private java.util.function.Consumer<Float> onScaleChanged;

	public void setOnScaleChanged(java.util.function.Consumer<Float> listener) {
		onScaleChanged = listener;
	}

	private void fireScaleChanged() {
		if (onScaleChanged != null)
			onScaleChanged.accept(scaleFactor);
	}

	/**
	 * Logs the origin, client area, scroller size and canvas bounds for layout diagnosis; it
	 * changes nothing.
	 */
	void check() {
		Rectangle cbounds = canvas.getBounds();

		if (cbounds.width < 100) {
			log.info("Canvas too small: " + cbounds);
		}
		log.info("check: origin=" + scrolledComposite.getOrigin() + " clientArea=" + scrolledComposite.getClientArea() + " scrolledComposite size=" + scrolledComposite.getSize()
				+ " canvas=" + cbounds);
	}

	/**
	 * Clamps the request to between fit-to-window and 1, where 0 or less means fit, then rebuilds
	 * the copy and sizes the canvas. Example: client area 800x600 and image 1600x1600 give ws 0.5,
	 * hs 0.375 and minScale 0.375; a request of 0 becomes 0.375, the string starts "37%", the copy
	 * is 600x600 and the string ends " 600x600".
	 */
	public void setScaleFactor(float scaleFactor) {

		Rectangle clientArea = scrolledComposite.getClientArea();


		// Before the scroller is laid out, its client area is empty and nothing can be fitted, so
		// the call returns with the scale unchanged.
		if (clientArea.width == 0) {
			// client area was 0.
			log.info("Zero client area");
			clientArea = scrolledComposite.getShell().getBounds();
			return;
		}

		// Compute best fit to client area based on width/height.
		// These may not be possible...but use anyway just in case.
		float ws = (float) clientArea.width / image.getBounds().width;
		float hs = (float) clientArea.height / image.getBounds().height;

		assert ws > 0 && hs > 0;
		float minScale = Math.min(ws, hs);
		if (minScale <= 0) {
			minScale = 0.1f;
		}

		if (scaleFactor <= 0) {
			scaleFactor = minScale;
		}

		if (scaleFactor > 1) {
			scaleFactor = 1;
		}

		assert scaleFactor > 0 && scaleFactor <= 1;
		// Scales below fit-to-window are raised to it, so the image never shrinks below the size
		// that fills the client area.
		if (scaleFactor < minScale) {
			scaleFactor = minScale;
		}

		// very crude
		scaleString = (int) (scaleFactor * 100) + "%";

		// When the image is smaller than the client area, minScale exceeds 1 and the step above
		// lifts the scale past 1; this caps it back at full size.
		if (scaleFactor > 1) {
			scaleFactor = 1;
			scaleString = "100%";
		}

		// An unchanged scale still notifies the listener but keeps the current copy and canvas
		// size.
		if (this.scaleFactor == scaleFactor) {
			fireScaleChanged();
			return; // no change.
		}

		this.scaleFactor = scaleFactor;
		if (scaledImage != null) {
			scaledImage.dispose();
		}

		Rectangle bounds = image.getBounds();
		// At scale 1 the original is shown at its own bounds. A scaled size of 300 pixels or less
		// on either side makes no copy, so painting falls back to the original and the canvas
		// keeps the original size.
		if (scaleFactor != 1) {
			int w = (int) (image.getBounds().width * scaleFactor);
			int h = (int) (image.getBounds().height * scaleFactor);

			if (w > 300 && h > 300) // skip scaling when too small
			{
				ImageData data = image.getImageData().scaledTo(w, h);
				scaledImage = new Image(getShell().getDisplay(), data);
				bounds = scaledImage.getBounds();
			}
		}


		scaleString += " " + bounds.width + "x" + bounds.height;
		log.info("Scale image to: " + scaleFactor + " -> " + bounds.width + "x" + bounds.height);


		// The scroller scrolls over the canvas size, and the minimum size matches it.
		scrolledComposite.setMinSize(bounds.width, bounds.height);
		canvas.setSize(bounds.width, bounds.height);

		scrolledComposite.redraw();

		fireScaleChanged();
		check();
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/*
	 * ... init size before viewer loaded.
	 */
	public void setInitialSize(int width) {
		// Height follows the image's aspect ratio: a 1600x1200 image with width 800 gives ratio
		// 1.333 and height 600. The fit waits for the delayed runLater because setScaleFactor does
		// nothing while the client area is still zero.
		Rectangle ib = image.getBounds();

		float ratio = (float) ib.width / (float) ib.height;

		int height = (int) (width / ratio);
		scrolledComposite.getContent().getSize();

		scrolledComposite.setMinSize(width, height);
		scrolledComposite.setSize(width, height);

		SWTAsync.runLater(() -> {
			setScaleFactor(0); // auto fit
			redraw();

			// why is this coming back as 0 size?
			log.info("run later: canvas=" + canvas.getBounds() + ", " + scrolledComposite.getBounds());
		}, 1000);

	}
}
