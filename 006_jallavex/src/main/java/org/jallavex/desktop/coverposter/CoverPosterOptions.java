/*
 * Lays out a fixed number of square cover images as a grid poster and derives rows, columns, cell
 * size and total pixel size from whichever of these a caller changes. The change methods update
 * the shared public layout fields and then return validate()'s message, where an empty string
 * means the layout is accepted. Most of them recompute width and height as cols*size and
 * rows*size. getPresets builds candidate layouts from factor grids, percentage scalings and fixed
 * pixel or inch sizes, and keeps only valid, non-duplicate ones through addIfValid.
 */
package org.jallavex.desktop.coverposter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Point;
import org.jallavex.desktop.swt.manager.Version;

public class CoverPosterOptions {

	private static final Log log = LogFactory.getLog(CoverPosterOptions.class);
	public final int images;     // images in poster
	public final int imageSize;  // image size
	public int size; // size of image in poster

	public int rows; // rows in poster
	public int cols; // columns in poster
	/**
	 * Used only by getInInches: for example, 11 by 17 inches becomes 4675 by 7225 pixels before
	 * layout.
	 */
	private static final int dpi = 425; // print resolution
	public int top_margin; // top margin
	public int left_margin; // left margin
	public int xpadding; // padding between images
	public int ypadding; // padding between images

	public int width; // total width
	public int height; // total height
	public String name = ""; // name of poster

	/**
	 * The final fields are taken from the source before copy runs, because copy asserts that they
	 * already match.
	 */
	public CoverPosterOptions(CoverPosterOptions in) {
		this.images = in.images;
		this.imageSize = in.imageSize;
		copy(in);
	}

	/**
	 * The row count is a ceiling division: 10 images with v=3 gives 10/3=3, the remainder 1 adds a
	 * row, so the grid is 4 by 3 with 12 cells. A v of zero throws ArithmeticException from the
	 * integer division.
	 */
	public String changeCols(int v) {


		cols = v;
		rows = images / cols; // Optimal number of rows
		if( images % (cols) != 0 ) rows++;  // room for the remainder
		width = cols * size;
		height = rows * size;

		return validate();
	}


	/**
	 * This mirrors changeCols with the roles swapped: 10 images with v=4 gives cols 2+1=3, so the
	 * grid has 12 cells.
	 */
	public String changeRows(int v) {
		rows = v;
		cols = images / rows; // Optimal number of columns
		if( images % (rows) != 0 ) cols++;  // room for the remainder
		width = cols * size;
		height = rows * size;
		return validate();
	}


	/**
	 * Builds a diagnostic line for changeWidthHeight's log. The s argument is replaced by the
	 * largest cell that fits r by c inside the current width and height. The line reads VALID when
	 * that grid leaves no negative leftover.
	 */
	String info(int r, int c, int s) {
		String out = "";
		float ratio = width / (float) height;
		float cf = images * ratio;
		float rf = images * ratio;

		int s1 = (int) Math.floor(height / (float) r);
		int s2 = (int) Math.floor(width / (float) c);

		s = Math.min(s1, s2);

		int w = c * s;
		int h = r * s;
		int dw = width - w;
		int dh = height - h;
		int a = w * h;
		int b = width * height;


		out += "Size:" + s + " spaces:" + (r * c) + " Rows: " + r + " Cols: " + c + " [" + w + "," + h + " area=" + a + "] target=[" + width + "," + height
				+ " area=" + b + "] diff=" + (b - a) + " dw=" + dw + " dh=" + dh + " s1=" + s1 + " s2=" + s2;

		if( dw >= 0 && dh >= 0 )
			out += " VALID " + dw + ", " + dh;
		else
			out += " INVALID " + dw + ", " + dh;

		return out;

	}

	// returns the largest cell size that fits this layout in either dimension.
	int bestSize(int r, int c) {
		// For example, height 1000 and width 800 with r=3 and c=2 give s1=333 and s2=400, so the
		// result is 333.
		int s1 = (int) Math.floor(height / (float) r);
		int s2 = (int) Math.floor(width / (float) c);
		return Math.min(s1, s2);
	}


	// Uses the square root of the area per image to choose the grid.
	public String changeWidthHeight2(int w, int h) {
		// Width and height are stored before the zero check, so a zero input still overwrites
		// them.
		width = w;
		height = h;

		int area = (w * h);

		if( w == 0 || h == 0 ) return "Invalid width or height";

		// This is the side of a square whose area is the area per image. For example, 1000x800
		// with 20 images gives sqrt(40000)=200, fc=5 and fr=4, and bestSize(4,5) then returns 200.
		float sqrt = (float) (Math.sqrt( (float) area / images));
		float fc = w / sqrt;
		float fr = h / sqrt;
		float spaces = fc * fr;

		String out = w + "," + h + " √area=" + sqrt + " " + fc + " " + fr + " spaces=" + spaces + " size=" + size;

		// Rounding both up keeps cols*rows at least fc*fr, which equals the image count.
		cols = ((int) Math.ceil(fc));
		rows = ((int) Math.ceil(fr));

		size = bestSize(rows, cols);

		// Cells never exceed the images' native size, so the poster shrinks to fit the grid rather
		// than upscaling.
		if( size > imageSize ) {

			size = imageSize;

			width = cols * size;
			height = rows * size;

		}

		String err = validate();
		if( !err.isEmpty() ) {

			log.info("Error: " + err + " out=" + out);
		}
		return err;
	}


	public String changeWidthHeight(int w, int h) {
		// Compute the optimal layout for the given width and height.
		width = w;
		height = h;

		// The square-root layout is tried first and kept when it validates. Otherwise the
		// floor-based search below starts again from w and h.
		changeWidthHeight2(w, h);

		if( validate().isEmpty() ) return "";


		if( w == 0 || h == 0 ) return "Invalid width or height";

		String debug = "";

		float area = (w * h);
		// Traced here, 1000x800 with 12 images gives idealSize floor(258.2)=258, cols 3, rows 3
		// and size 333. That leaves 9 cells, so an extra row or column is needed.
		double idealSize = Math.sqrt( area / images);
		idealSize = Math.floor(idealSize);


		cols = ((int) Math.floor(w / idealSize));
		rows = ((int) Math.floor(h / idealSize));
		size = (int) Math.floor(w / (double) cols);

		int spaces = (cols * rows);
		debug = "start=" + size + " " + rows + " " + cols + " " + spaces;


		// if not using all cells
		if( spaces < images ) {

			int needed = images - spaces; // how many more cells needed
			int t1 = cols * (rows + 1); // extra row
			int t2 = (cols + 1) * rows; // extra column

			int o1 = t1 - images;
			int o2 = t2 - images;

			log.info("Selecting layout " + this + "\n" + info(rows, cols, size) + "\n" + info(rows + 1, cols, size)
					+ "\n" + info(rows, cols + 1, size));

			// The extra row or column is chosen by which leaves fewer empty cells, and a tie adds
			// a column. In the 12-image case, o1=o2=0, so cols becomes 4 and size becomes
			// floor(1000/4)=250.
			if( o1 >= 0 && o2 >= 0 ) {
				if( o1 < o2 ) {
					rows++;
					size = (int) Math.floor(h / (double) rows);
				} else {
					cols++;
					size = (int) Math.floor(w / (double) cols);
				}
			} else if( o1 >= 0 ) {
				rows++;
				// Rounding rather than flooring can make rows*size exceed h. The negative-margin
				// check below then rejects the layout.
				size = (int) Math.round(h / (double) rows);
			} else {
				if( o2 < 0 ) { // no layout with one extra row or column fits
					return "Unable to determine layout";
				}
				cols++;
				size = (int) Math.round(w / (double) cols);

			}
		}
		assert (cols * rows >= images); // just make sure we haven't messed up

		// Leftover pixels become margins. A leftover wider than a cell is refused, and half of it
		// goes to the left or top so the grid is centred. In the 12-image case, the vertical
		// leftover is 800-3*250=50, so top_margin is 25.
		int horizontalMargin = w - (cols * size);
		int verticalMargin = h - (rows * size);

		if( horizontalMargin < 0 || verticalMargin < 0 ) return "Invalid width or height";
		if( horizontalMargin > size || verticalMargin > size ) {
			log.info("error");
			return "margin too large";
		}

		if( horizontalMargin > 0 ) left_margin = horizontalMargin / 2;
		if( verticalMargin > 0 ) top_margin = verticalMargin / 2;

		String err = validate();
		log.info("Updated " + this);
		return err;
	}

	/**
	 * These bounds are static but not final, and validate reads them on each call.
	 */
	static int MAX_SIZE = 32000;
	static int MIN_IMAGE_SIZE = 16;

	/**
	 * The checks run in a fixed order and the first failure's message is returned.
	 */
	public String validate() {

		if( size < MIN_IMAGE_SIZE ) return "Image size too small";
		if( size > imageSize ) return "size greater than image size";

		if( rows < 1 || cols < 1 ) return "Invalid rows or cols";

		if( top_margin < 0 || left_margin < 0 ) return "Invalid margins";
		if( xpadding < 0 || ypadding < 0 ) return "Invalid padding";

		if( width < 100 || height < 100 ) return "total width/height too small";
		if( width > MAX_SIZE || height > MAX_SIZE ) return "total width/height too large";

		int spaces = (rows * cols);

		if( spaces < images ) {
			return "Not enough spaces for images: " + (rows * cols) + " < " + images;
		}
		// check for extra spaces
		int remain = spaces - images;
		// Spare cells are reported when they could fill a whole row or column. For example, 10
		// images in a 4 by 4 grid leave 6 spare, which is more than cols=4, so the result is
		// "could remove a row".
		if( remain > 0 ) {
			if( remain > cols ) {
				return "could remove a row";
			}
			if( remain > rows ) {
				return "could remove a column";
			}
		}


		return "";
	}

	/**
	 * The returned string says why c was not added. Duplicates are judged only by rows, cols and
	 * size, so layouts that differ only in name or margins count as the same.
	 */
	static String addIfValid(List<CoverPosterOptions> list, CoverPosterOptions c) {
		String s = c.validate();
		if( !s.isEmpty() ) return s;
		// don't add duplicates
		for (CoverPosterOptions x : list) {
			if (x.rows == c.rows && x.cols == c.cols && x.size == c.size) {
				return "duplicate";
			}
		}
		list.add(c);
		return "";
	}

	/**
	 * Yields ten percentages, from 100 down to 10, each scaled by min(MAX_SIZE, width)/width. For
	 * example, width 40000 caps size at 32000, so the first entry is 80. getPresets passes them to
	 * getSquare, which applies them to imageSize.
	 */
	public static List<Float> getPercentages(CoverPosterOptions o) {
		ArrayList<Float> l = new ArrayList<>();

		// try for largest sized poster
		int size = Math.min(MAX_SIZE, o.width);
		if( size < 0 ) return l; // none valid


		// create percentages in equal steps
		int steps = 10;

		for (int x = 0; x < steps; x++) {
			float p = 100 - 100.0f * x / steps;
			int t = Math.round(size * p / 100.0f); // For a given # of pixels, how large can each image be resized to be
			float f = t * 100.0f / o.width; // Store that max-attainable size, as a percent of base size.
			l.add(f);
		}

		return l;
	}

	/**
	 * Collects factor pairs x*y == number with both above 1, so a prime count yields none. Pairs
	 * are ordered by x+y, then by x: 12 gives (3,4), (4,3), (2,6), (6,2). At most 10 are returned,
	 * and a longer list is cut down to a subList view.
	 */
	public static List<Point> createPoints(int number) {
		Set<Point> set = new HashSet<>();

		for (int x = 1; x <= number; x++) {
			if( number % x == 0 ) {
				int y = number / x;
				if(x > 1 && y > 1) {
					set.add(new Point(x, y));
				}
			}
		}

		ArrayList<Point> points = new ArrayList<>(set);
		Collections.sort(points, (a, b) -> {
			var v1 = a.x + a.y;
			var v2 = b.x + b.y;
			var v = v1 - v2;
			if( v == 0 ) v = a.x - b.x;
			return v;
		});

		if( points.size() > 10 ) {
			return points.subList(0, 10);
		}
		return points;
	}

	/**
	 * Factor grids, percentage squares and pixel presets are sorted by width and then height, both
	 * descending. The inch presets are added after that sort, so they always come last. Zero
	 * images yields an empty list.
	 */
	public static List<CoverPosterOptions> getPresets(CoverPosterOptions def) {
		ArrayList<CoverPosterOptions> list = new ArrayList<>();
		if( def.images == 0 ) return list;

		List<Point> points = createPoints(def.images);


		for (Point pt : points) {
			String name = pt.x + "x" + pt.y;
			CoverPosterOptions c = new CoverPosterOptions(def.images, def.imageSize);
			c.cols = pt.x;
			c.rows = pt.y;
			// The new options still hold setDefaults' width and height, so the cell size is the
			// largest that fits this grid inside that default footprint.
			c.size = c.bestSize(pt.y, pt.x);
			c.width = c.cols * c.size;
			c.height = c.rows * c.size;
			c.name = name;
			addIfValid(list, c);
		}

		List<Float> percents = getPercentages(def);
		for (Float f : percents) {
			float p = f;
			addIfValid(list, getSquare(def.images, def.imageSize, p));
		}

		// default sizes if possible, but no guarantee.
		addIfValid(list, getInPixels(def, 800, 800));
		addIfValid(list, getInPixels(def, 1024, 1024));
		if( Version.isDev)
			addIfValid(list, getInPixels(def, 400, 400));

		Collections.sort(list, (a, b) -> {
			int i = b.width - a.width;
			if( i == 0 )
				i = b.height - a.height;
			return i;
		});

		addIfValid(list, getInInches(def, 8, 10));
		addIfValid(list, getInInches(def, 11, 17));
		addIfValid(list, getInInches(def, 18, 24));
		addIfValid(list, getInInches(def, 20, 40));

		return list;
	}

	/**
	 * The default rows and columns are kept and only the cell size is scaled.
	 */
	public static CoverPosterOptions getSquare(int images, int imageSize, float percent) {
		CoverPosterOptions c = new CoverPosterOptions(images, imageSize);

		c.makeSquare(percent);

		return c;
	}

	public static CoverPosterOptions getSquare(int images, int imageSize, int width, int height) {
		CoverPosterOptions c = new CoverPosterOptions(images, imageSize);
		c.changeWidthHeight(width, height);
		return c;

	}

	String sizeString() {
		return width + "x" + height;
	}

	public static CoverPosterOptions getInInches(CoverPosterOptions def, float width_inches, float height_inches) {
		CoverPosterOptions c = new CoverPosterOptions(def.images, def.imageSize);

		int w = Math.round(width_inches * dpi);
		int h = Math.round(height_inches * dpi);

		// For 8 by 10 inches the fixed 3400x4400 replaces the 3400x4250 that dpi would give.
		if( width_inches == 8 && height_inches == 10 ) {
			w = 3400;
			h = 4400;
		}

		c.changeWidthHeight(w, h);


		// The name starts from the pixel size the layout ended with, not the requested one.
		String width = (int) width_inches + "\"x" + (int) height_inches;
		width += "\"";
		c.name = c.sizeString() + " (" + width + ")";

		return c;

	}

	public static CoverPosterOptions getInPixels(CoverPosterOptions def, int w, int h) {
		CoverPosterOptions c = new CoverPosterOptions(def.images, def.imageSize);
		c.changeWidthHeight(w, h);
		c.name = c.sizeString();
		return c;
	}

	public void makeSquare(float percent) {
		if( percent < 0 || percent > 200 ) System.currentTimeMillis();
		// For example, imageSize 600 at 50 percent gives size 300 and a width of 300*cols.
		size = Math.round(imageSize * percent / 100);
		width = size * cols;
		height = size * rows;
		name = width + "x" + height;
	}

	/**
	 * Uses the same ceiling division as changeCols, but without validation.
	 */
	public void setCols(int c) {
		cols = c;
		rows = images / cols; // Optimal number of rows
		if( (rows * cols) < images ) rows++;  // room for the remainder
		width = cols * size;
		height = rows * size;
	}

	public void setRows(int r) {

		rows = r;
		cols = images / rows; // number of columns
		// Adds a column when rows*cols is short of images.
		if( (rows * cols) < images ) cols++;  // room for the remainder

		width = cols * size;
		height = rows * size;
	}

	/**
	 * Converts at 300 per inch and then snaps down to whole cells. For example, 8 by 10 inches on
	 * a 3 by 4 grid gives 2400x3000, size min(800,750)=750, and 2250x3000 in the end.
	 */
	public void setInches(float width_inches, float height_inches) {
		width = Math.round(width_inches * 300);
		height = Math.round(height_inches * 300);

		size = Math.min(width / cols, height / rows);

		width = size * cols;
		height = size * rows;
		name = width_inches + " by " + height_inches + " inches";
	}


	public CoverPosterOptions(int images, int imageSize) {
		this.images = images;
		this.imageSize = imageSize;
		setDefaults();
	}

	/**
	 * Picks a near-square grid: 10 images give sqrt 3.16, so cols is 4, rows is ceil(10/4)=3, and
	 * there are 12 cells. Zero images leave rows and cols at 0.
	 */
	public void setDefaults() {

		// default values
		top_margin = 0;
		left_margin = 0;
		xpadding = 0;
		ypadding = 0;

		size = imageSize; // Default size of each image
		double sqrt = Math.sqrt(images);
		if( sqrt == (int) sqrt ) {
			cols = (int) sqrt;
			rows = (int) sqrt;
		} else {
			cols = (int) Math.ceil(sqrt);
			rows = (int) Math.ceil((double) images / cols);
		}

		int s = (rows * cols);

		assert (s >= images);

		width = cols * size;
		height = rows * size;
		name = "default";
	}


	@Override
	public String toString() {

		int spaces = (rows * cols);
		// A negative remain means there are spare cells. The string also runs validate, so it
		// always shows the current error.
		int remain = images - spaces;

		return "CoverPosterOptions{" + "images=" + images + ", imageSize=" + imageSize + ", size=" + size + ", spaces=" + spaces + ", remain=" + remain
				+ ", rows=" + rows + ", cols=" + cols + ", top_margin=" + top_margin + ", left_margin=" + left_margin + ", xpadding=" + xpadding
				+ ", ypadding=" + ypadding + ", total_width=" + width + ", total_height=" + height + ", name='" + name + '\'' + ", validation_error='"
				+ validate() + '\'' + '}';
	}

	/**
	 * Prints every preset for several image counts, each with 600-pixel images.
	 */
	public static void main(String[] args) {
		int tests[] = new int[]{10, 100, 1000, 10_000, 100_000};

		for (int x : tests) {
			CoverPosterOptions c = new CoverPosterOptions(x, 600);

			List<CoverPosterOptions> presets = getPresets(c);
			for (CoverPosterOptions p : presets) {
				System.out.println(p);
			}

		}
	}

	/**
	 * Copies every mutable field. The final counts cannot be reassigned, so they are only asserted
	 * equal.
	 */
	public void copy(CoverPosterOptions p) {
		assert (images == p.images);
		assert (imageSize == p.imageSize);

		size = p.size;
		rows = p.rows;
		cols = p.cols;
		top_margin = p.top_margin;
		left_margin = p.left_margin;
		xpadding = p.xpadding;
		ypadding = p.ypadding;
		width = p.width;
		height = p.height;
		name = p.name;
	}

	public String inspect() {
		String out = toString();
		return out;
	}

	/**
	 * An out-of-range size is still stored so that validate reports it, but width and height keep
	 * their previous values.
	 */
	public String changeSize(int value) {
		// resize; totals only change for a valid size
		size = value;
		if( size >= MIN_IMAGE_SIZE && size <= imageSize ) {
			width = cols * size;
			height = rows * size;
		}
		return validate();
	}
}
