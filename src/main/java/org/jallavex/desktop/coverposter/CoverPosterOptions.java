/*
 * Models a poster that lays cover images out as a grid of square tiles. The image count and
 * maximum tile edge are fixed per object; tile size, rows, cols, margins, total width/height and
 * name are mutable. The change methods recompute the dependent fields and return validate()'s
 * message, where an empty string means acceptable. getPresets builds candidate layouts from exact
 * factor pairs, scaled squares, fixed pixel sizes and print sizes in inches, keeping only valid,
 * non-duplicate grids. hasMemoryForPoster estimates the heap needed to render the current
 * dimensions.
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
    private final static Log log = LogFactory.getLog(CoverPosterOptions.class);
    /**
     * Number of covers to place; rows * cols must be at least this.
     */
    public final int images;
    /**
     * Upper bound for size; validate rejects a larger tile.
     */
    public final int imageSize;
    /**
     * Edge length in pixels of each square tile.
     */
    public int size;
    public int rows;
    public int cols;

    /**
     * Pixels per inch used by getInInches. setInches uses 300 instead.
     */
    private final static int dpi = 425;

    public int top_margin, left_margin;
    public int xpadding; // padding left and right. currently 0.
    public int ypadding; // vertical padding. currently 0.
    /**
     * Total poster pixels. Usually cols * size and rows * size, but changeWidthHeight can leave
     * slack that the margins center.
     */
    public int width;
    public int height;
    public String name = ""; // e.g. 4"x6"

    // Describes how a layout of r rows and c cols fits the current width and height.
    String info(int r, int c, int s) {
        String out = "";
        float ratio = (float) width / height;
        float cf = images * ratio;
        float rf = images * ratio;

        // The s argument is overwritten by the same fit that bestSize computes. Example: width
        // 1000, height 1200, 4 rows, 3 cols gives s1 300 and s2 333, so s is 300. The grid is
        // 900x1200 and dw is 100, which is reported VALID.
        int s1 = (int) Math.floor((float) height / r);
        int s2 = (int) Math.floor((float) width / c);
        s = Math.min(s1, s2);

        int w = c * s;
        int h = r * s;
        int dw = width - w;
        int dh = height - h;
        int a = w * h;
        int b = width * height;

        out += "Size:" + s + " spaces:" + (r * c) + " Rows: " + r + " Cols: " + c +
                " [" + w + "," + h + " area=" + a + "]" +
                " target=[" + width + "," + height + " area=" + b + "]" +
                " diff=" + (b - a) + " dw=" + dw + " dh=" + dh +
                " s1=" + s1 + " s2=" + s2;

        if (dw >= 0 && dh >= 0)
            out += " VALID " + dw + ", " + dh;
        else
            out += " INVALID " + dw + ", " + dh;
        return out;
    }

    /**
     * Takes the smaller fit, so the grid stays within the current width and height. Example:
     * height 1200 with 3 rows gives 400, width 1000 with 4 cols gives 250, and the result is 250.
     */
    int bestSize(int rows, int cols)
    {
        int s1 = (int) Math.floor((float) height / rows);
        int s2 = (int) Math.floor((float) width / cols);
        return Math.min(s1, s2);
    }

    /**
     * Sizes the grid by area: the ideal tile edge is sqrt(w*h/images), and cols and rows are the
     * ceilings of w and h over it. Example: 10 images in 1000x1000 gives an edge of 316.2, a 4x4
     * grid and size 250. That leaves 6 spare cells, more than one row, so validate fails and
     * changeWidthHeight falls back.
     */
    public String changeWidthHeight2(int w, int h) {
        width = w;
        height = h;

        int area = w * h;

        // The fields already hold w and h, so they keep a zero value after this early return.
        if (w == 0 || h == 0) return "Invalid width or height";

        float sqrt = (float) Math.sqrt(((float) area) / images);
        float fc = (float) w / sqrt;
        float fr = (float) h / sqrt;
        float spaces = fc * fr;

        String out = w + "," + h + " √area=" + sqrt + " " + fc + " " + fr +
                " spaces=" + spaces +
                " size=" + size
                ;
        cols = (int) Math.ceil(fc);
        rows = (int) Math.ceil(fr);
        size = bestSize(rows, cols);

        // Clamps to the largest allowed tile and shrinks the total to fit the grid exactly.
        // Example: 10 images in 4000x4000 with imageSize 600 first fits 1000 per tile, then
        // becomes size 600 with a 2400x2400 total.
        if (size > imageSize) {
            size = imageSize;
            width = cols * size;
            height = rows * size;
        }
        String err = validate();
        // The message is only logged here. changeWidthHeight calls validate again rather than
        // using this return value.
        if (!err.isEmpty())
        {
            log.info("Error: "+err+" out="+out);
        }
        return err;
    }


    /**
     * Tries the area-based layout first and returns "" if it validates. Otherwise it recomputes
     * from the floored ideal edge, adds one row or column when short, and centers the grid with
     * margins. Margins are assigned only where there is slack, so a zero slack keeps the earlier
     * margin value.
     */
    public String changeWidthHeight(int w, int h) {
        width = w;
        height = h;

        changeWidthHeight2(w, h);

        if (validate().isEmpty()) {
            return "";
        }
        // fall back to old code. (will need replaced)
        // TODO: fixme. Handles only width and height change. Assume fixed image count.
        if (w == 0 || h == 0) return "Invalid width or height";

        String debug = "";
        float area = w * h;

        double idealSize = Math.sqrt(area / images);

        idealSize = Math.floor(idealSize);
        cols = (int) Math.floor((w / idealSize));
        rows = (int) Math.floor((h / idealSize));

        size = (int) Math.floor((double) w / cols);

        int spaces = cols * rows;
        debug = "start=" + size + " " + rows + " " + cols + " " + spaces;

        // Continuing the 10-image 1000x1000 example: edge 316 gives 3x3 and size 333. Nine spaces
        // are one short; adding a row or a column both give 12 spaces with 2 spare, and the tie
        // adds a column. Size becomes min(1000/4, 1000/3) = 250, leaving dh 250 and a top margin
        // of 125.
        if (spaces < images) {
            int needed = images - spaces;

            int t1 = (cols * (rows + 1));
            int t2 = ((cols + 1) * rows);

            int o1 = t1 - images;
            int o2 = t2 - images;

            log.info("Selecting layout " + this +
                    "\n" + info(rows, cols, size) +
                    "\n" + info(rows + 1, cols, size) +
                    "\n" + info(rows, cols + 1, size));

            if (o1 >= 0 && o2 >= 0) {
                // choose the layout with fewer empty spaces
                if (o1 < o2)
                    rows++;
                else
                    cols++;
                // Integer division, so the tile never exceeds the space available per row or
                // column.
                size = Math.min(w / cols, h / rows);
            } else {
                // When only one extension covers the images, it is used. Rounding here can make
                // the grid wider or taller than w or h; the dw/dh check below then returns an
                // error.
                if (o1 >= 0) {
                    rows++;
                    size = (int) Math.round((double) h / rows);
                } else if (o2 >= 0) {
                    cols++;
                    size = (int) Math.round((double) w / cols);
                } else {
                    // Neither one extra row nor one extra column holds all the images. The fields
                    // keep their intermediate values.
                    return "Unable to determine layout";
                }
            }
        }

        assert (cols * rows >= images);


        int dw = w - (cols * size);
        int dh = h - (rows * size);

        if (dw < 0 || dh < 0)
            return "Invalid width or height";

        // Slack wider than one tile would hold another whole column or row of tiles.
        if (dw > size || dh > size) {
            log.info("error");
            return "margin too large";
        }

        // Slack is split in half, with the odd pixel going to the right or bottom: a dh of 251
        // gives a top margin of 125.
        if (dw > 0) left_margin = dw / 2;
        if (dh > 0) top_margin = dh / 2;

        String err = validate();

        log.info("Updated " + this);

        return err;

    }

    /**
     * Cap on total width or height; it also bounds the widths used by getPercentages.
     */
    static int MAX_SIZE = 32000;
    static int MIN_IMAGE_SIZE = 16;

    /**
     * Checks run in order and the first failure is returned; "" means valid. The final checks
     * reject grids with a whole spare row or column.
     */
    public String validate() {
        if (size < MIN_IMAGE_SIZE) return "Image size too small";
        if (size > imageSize) return "size greater than image size";

        if (rows < 1 || cols < 1) return "Invalid rows or cols";

        if (top_margin < 0 || left_margin < 0) return "Invalid margins";
        if (xpadding < 0 || ypadding < 0) return "Invalid padding";
        if (width < 100 || height < 100) return "total width/height too small";
        if (width > MAX_SIZE || height > MAX_SIZE) return "total width/height too small";

        int spaces = rows * cols;

        if (spaces < images) return "Not enough spaces for images: " + (rows * cols) + " < " + images;

        int remain = spaces - images;

        if (remain > 0) {
            // More spare cells than cols means dropping a row still leaves room. Example: 10
            // images in 4x4 leaves 6 spare cells, and 16 - 4 = 12 is still at least 10.
            if (remain > cols)
                return "could remove a row";
            if (remain > rows)
                return "could remove a column";
        }

        return "";
    }

    /**
     * Check if there's enough memory available to create this poster.
     * Estimates memory usage based on poster dimensions and cover size.
     * @return true if enough memory is available, false otherwise
     */
    public boolean hasMemoryForPoster() {
        Runtime runtime = Runtime.getRuntime();

        // Available memory is the maximum heap minus what is currently in use: total heap less its
        // free part.
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // Calculate available memory
        long availableMemory = maxMemory - (totalMemory - freeMemory);

        // Estimate memory needed:
        // - Poster BufferedImage: width * height * 4 bytes (ARGB)
        // - Resize operations: need another poster copy temporarily
        // - ImageData conversions: another poster copy
        // - Individual cover images: size * size * 4 bytes each (but we only need a few at a time)

        long posterBytes = (long) width * height * 4; // ARGB = 4 bytes per pixel
        long resizeBytes = posterBytes; // Temporary copy during resize
        long imageDataBytes = posterBytes; // SWT ImageData conversion

        // Each cover is the square size we're using
        long coverBytes = (long) size * size * 4;
        long coverCacheBytes = coverBytes * 3; // Keep ~3 covers in memory at once

        long estimatedNeeded = posterBytes + resizeBytes + imageDataBytes + coverCacheBytes;

        // Add 20% safety margin
        long neededWithMargin = (long)(estimatedNeeded * 1.2);

        // Example: a 2400x2400 poster with 600-pixel tiles needs 3 × 23,040,000 bytes for the
        // poster copies plus 4,320,000 for three covers. That is 73,440,000 bytes, and 88,128,000
        // with the margin.
        return neededWithMargin <= availableMemory;
    }



    /**
     * Returns the validation message, "duplicate", or "" when added. Duplicates are judged only by
     * rows, cols and size, so the first entry is kept even when names differ.
     */
    static String addIfValid(List<CoverPosterOptions> list, CoverPosterOptions c) {

        String s = c.validate();

        if (!s.isEmpty()) {
            return s;
        }
        for (CoverPosterOptions x : list) {
            if (x.rows == c.rows && x.cols == c.cols && x.size == c.size)
                return "duplicate";
        }
        list.add(c);
        return "";
    }

    /**
     * Return a list of percentages used to generate presets for not-N^2.
     * Output is in range of 0 to 100, so image size would be image_size * result / 100.
     */
    public static List<Float> getPercentages(CoverPosterOptions o) {
        ArrayList<Float> l = new ArrayList<>();
        // Ten values from 100 down to 10, each rounded to whole pixels of the width. With width
        // 1000, p 90 gives 900 pixels and 90.0. A width over MAX_SIZE scales everything down:
        // width 64000 yields 50, 45, and so on.
        int size = Math.min(MAX_SIZE, o.width);
        if (size < 0) return l; // none

        int steps = 10;

        for (int x = 0; x < steps; x++) {
            float p = 100 - (100f * x / steps);
            int t = Math.round(size * p / 100);
            float f = (t * 100f) / o.width;
            l.add(f);
        }
        return l;
    }

    /**
     * Creates the (cols, rows) pairs that exactly fit the number of images, excluding single rows or columns.
     * e.g. 50 => (2,25) (5,10) (10,5) (25,2). Sorted by sum, at most 10 are returned.
     */
    public static List<Point> createPoints(int number) {
        Set<Point> set = new HashSet<>();

        // Tests every x from 1 to number, so this is linear in the image count.
        for (int x = 1; x <= number; x++) {
            if (number % x == 0) {
                int y = number / x;
                if (x > 1 && y > 1)
                    set.add(new Point(x, y));
            }
        }

        List<Point> points = new ArrayList<>(set);

        // Sort the points based on their sum and then based on x values
        Collections.sort(points, (a, b) -> {
            int v1 = a.x + a.y;
            int v2 = b.x + b.y;
            int v = v1 - v2;

            if (v == 0)
                v = a.x - b.x;

            return v;
        });

        // For a fixed product, the smallest sums are the most nearly square pairs, so those are
        // the ones kept.
        if (points.size() > 10) {
            return points.subList(0, 10);
        }
        return points;
    }

    public static List<CoverPosterOptions> getPresets(CoverPosterOptions def) {
        ArrayList<CoverPosterOptions> list = new ArrayList<>();
        // Zero images would give no grid, so the list is empty.
        if (def.images == 0) return list;

        List<Point> points = createPoints(def.images);
        for (Point pt : points) {
            // for each unique pair of rows & columns that can exactly balance rows and columns.

            String name = "" + pt.x + "x" + pt.y;
            CoverPosterOptions c = new CoverPosterOptions(def.images, def.imageSize);
            c.cols = pt.x;
            c.rows = pt.y;
            // bestSize uses the default width and height set by the constructor; the total then fits the grid.
            c.size = c.bestSize(pt.y, pt.x);
            // Example: 10 images with imageSize 600 start at 4 cols by 3 rows, 2400x1800. Pair
            // (2,5) then gets bestSize min(1800/5, 2400/2) = 360 and a 720x1800 total.
            c.width = c.cols * c.size;
            c.height = c.rows * c.size;
            c.name = name;

            // The message is ignored, so invalid and duplicate candidates are silently dropped.
            addIfValid(list, c); // adds if valid.
        }

        List<Float> percents = getPercentages(def);
        for (Float f : percents) {
            float p = f;
            // Each percentage scales the tile of the constructor's default grid; 50 with imageSize
            // 600 gives 300-pixel tiles.
            addIfValid(list, getSquare(def.images, def.imageSize, p));
        }

        addIfValid(list, getInPixels(def, 800, 800));
        addIfValid(list, getInPixels(def, 1024, 1024));
        if (Version.isDev) {
            addIfValid(list, getInPixels(def, 400, 400));
        }

        // Sorts by width, largest first, then by height.
        Collections.sort(list, (a, b) -> {
            int i = b.width - a.width;
            if (i == 0) i = b.height - a.height;
            return i;
        });

        // Added after the sort, so the print sizes always follow the other presets.
        addIfValid(list, getInInches(def, 8, 10));
        addIfValid(list, getInInches(def, 11, 17));
        addIfValid(list, getInInches(def, 18, 24));
        addIfValid(list, getInInches(def, 20, 40));
        return list;
    }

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

    /**
     * Converts inches at 425 dpi; 11x17 requests 4675x7225. The name uses the resulting size,
     * which may be smaller than requested when changeWidthHeight clamps the tile.
     */
    public static CoverPosterOptions getInInches(CoverPosterOptions def, float width_inches, float height_inches) {
        CoverPosterOptions c = new CoverPosterOptions(def.images, def.imageSize);
        int w = Math.round(width_inches * dpi);
        int h = Math.round(height_inches * dpi);

        // fixed pixel size for 8 x 10
        if (width_inches == 8 && height_inches == 10) {
            // Replaces the 3400x4250 that 425 dpi would give.
            w = 3400;
            h = 4400;
        }

        c.changeWidthHeight(w, h);

        String width = ((int) width_inches) + "\"" + "x" + ((int) height_inches);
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
        if (percent < 0 || percent > 200)
            System.currentTimeMillis();
        // Keeps the current rows and cols and fits the total exactly to them. Example: imageSize
        // 600 at 37.5 percent gives 225-pixel tiles.
        size = Math.round(imageSize * percent / 100);
        width = size * cols;
        height = size * rows;
        name = width + "x" + height;
    }

    /**
     * The final fields come from the source, then copy takes every mutable field; copy asserts
     * that both counts match.
     */
    public CoverPosterOptions(CoverPosterOptions in) {
        images = in.images;
        imageSize = in.imageSize;
        copy(in);
    }

    /**
     * Rows become the ceiling of images over cols: 10 images in 3 cols gives 4 rows. A cols of 0
     * throws ArithmeticException from the integer division.
     */
    public String changeCols(int v) {
        cols = v;
        rows = images / cols;

        if (images % cols != 0) {
            rows++;
        }

        width = cols * size;
        height = rows * size;

        return validate();
    }

    /**
     * Mirror of changeCols: 10 images in 4 rows gives 3 cols.
     */
    public String changeRows(int v) {
        rows = v;
        cols = images / rows;
        if (images % rows != 0) {
            cols++;
        }

        width = cols * size;
        height = rows * size;

        return validate();
    }

    /**
     * Same grid rule as changeCols, but no validation result is returned.
     */
    public void setCols(int c) {
        cols = c;
        rows = images / cols;

        if (rows * cols < images)
            rows++;

        width = (cols * size);
        height = (rows * size);
    }

    public void setRows(int r) {
        rows = r;
        cols = images / rows;

        if (rows * cols < images)
            cols++;

        width = (cols * size);
        height = (rows * size);
    }

    /**
     * Example with 3 rows and 4 cols: 8x10 inches becomes 2400x3000. The size is min(600, 1000) =
     * 600, so the total shrinks to 2400x1800.
     */
    public void setInches(float width_inches, float height_inches) {
        // these may change to better fit image size.
        width = Math.round(width_inches * 300); // 300 dpi
        height = Math.round(height_inches * 300);

        size = Math.min(width / cols, height / rows);
        width = (cols * size);
        height = (rows * size);

        name = width_inches + " by " + height_inches + " inches";
    }


    public CoverPosterOptions(int images, int imageSize) {
        this.images = images;
        this.imageSize = imageSize;
        setDefaults();
    }

    /**
     * Picks the smallest square-ish grid at full tile size. 10 images give 4 cols by 3 rows, and 9
     * give 3x3.
     */
    public void setDefaults() {
        top_margin = 0;
        left_margin = 0;
        xpadding = 0;
        ypadding = 0;
        size = imageSize;

        double sqrt = Math.sqrt(images);

        if (sqrt == (int) sqrt)
            cols = (int) sqrt;
        else
            cols = (int) Math.ceil(sqrt);

        rows = (int) Math.ceil(((double) images) / cols);
        int spaces = cols * rows;
        assert (spaces >= images);

        width = (cols * size);
        height = (rows * size);
        name = "default";
    }

    @Override
    public String toString() {
        int spaces = rows * cols;
        // Negative means spare cells, the opposite sign to the remain in validate.
        int remain = images - spaces;
        return "CoverPosterOptions{" +
                "images=" + images +
                ", imageSize=" + imageSize +
                ", size=" + size +
                ", spaces=" + spaces +
                ", remain=" + remain +
                ", rows=" + rows +
                ", cols=" + cols +
                ", top_margin=" + top_margin +
                ", left_margin=" + left_margin +
                ", xpadding=" + xpadding +
                ", ypadding=" + ypadding +
                ", total_width=" + width +
                ", total_height=" + height +
                ", name='" + name + '\'' +
                ", validation_error='" + validate() + '\'' +
                '}';
    }

    /**
     * Prints the preset lists for image counts from 10 to 100000 at a 600-pixel tile.
     */
    public static void main(String[] args) {

        int[] tests = {10, 100, 1000, 10000, 100000};
        for (int x : tests) {
            CoverPosterOptions c = new CoverPosterOptions(x, 600);
            List<CoverPosterOptions> presets = CoverPosterOptions.getPresets(c);
            for (CoverPosterOptions p : presets) {
                System.out.println(p);
            }
        }

    }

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
        String out = "";

        out += toString();

        return out;
    }

    public String changeSize(int value) {
        size = value;

        // An out-of-range size is stored but the totals keep the previous grid, so validate
        // reports the size problem.
        if (size < MIN_IMAGE_SIZE || size > imageSize)
            ;
        else {
            width = cols * size;
            height = rows * size;
        }

        return validate();
    }
}
