package org.jallavex.desktop.coverposter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** How a cover poster is laid out: the grid the options choose, and where CreatePoster draws each cover. */
class PosterLayoutTest {

    @Test
    void optionsChooseANearSquareGridThatHoldsEveryCover() {
        // 10 covers: 4 columns, rows rounded up to 3, at the covers' own size.
        CoverPosterOptions o = new CoverPosterOptions(10, 600);
        assertEquals(4, o.cols);
        assertEquals(3, o.rows);
        assertEquals(2400, o.width);
        assertEquals(1800, o.height);
        assertEquals("", o.validate());

        // Three columns need four rows for ten covers.
        assertEquals("", o.changeCols(3));
        assertEquals(4, o.rows);
        assertEquals(1800, o.width);

        o.rows = 2;
        assertTrue(o.validate().startsWith("Not enough spaces"));
        o.rows = 4;
        assertEquals("Image size too small", o.changeSize(10));
        // A grid with a whole row to spare is refused, and more rows than covers keep one column.
        o.size = 600;
        o.rows = 5;
        o.cols = 5;
        assertEquals("could remove a row", o.validate());
        o.setRows(20);
        assertEquals(1, o.cols);
        // With no covers no size fits, and the dialog still opens.
        assertEquals("size greater than image size", new CoverPosterOptions(0, 600).changeWidthHeight(1600, 1000));

        // Exact grids leave out single rows and columns, the squarest first.
        List<Point> points = CoverPosterOptions.createPoints(12);
        assertEquals(List.of(new Point(3, 4), new Point(4, 3), new Point(2, 6), new Point(6, 2)), points);
        assertTrue(CoverPosterOptions.createPoints(7).isEmpty());

        // Every preset offered is valid and holds all covers.
        for (CoverPosterOptions p : CoverPosterOptions.getPresets(new CoverPosterOptions(10, 600))) {
            assertEquals("", p.validate(), p.name);
            assertTrue(p.rows * p.cols >= 10, p.name);
            // The grid fits the poster, with less than a cell left over, so no cover is stretched.
            int dw = p.width - p.cols * p.size, dh = p.height - p.rows * p.size;
            assertTrue(dw >= 0 && dh >= 0 && dw <= p.size && dh <= p.size, p.toString());
        }
    }

    static File png(File dir, String name, RGB rgb) {
        Display d = Display.getDefault();
        Image img = new Image(d, 20, 20);
        GC gc = new GC(img);
        Color c = new Color(d, rgb);
        gc.setBackground(c);
        gc.fillRectangle(0, 0, 20, 20);
        gc.dispose();
        ImageLoader l = new ImageLoader();
        l.data = new ImageData[]{img.getImageData()};
        File f = new File(dir, name);
        l.save(f.getAbsolutePath(), SWT.IMAGE_PNG);
        img.dispose();
        return f;
    }

    static RGB at(ImageData d, int x, int y) {
        return d.palette.getRGB(d.getPixel(x, y));
    }

    @Test
    void coversFillTheGridRowByRowAndTheLogoTakesEmptyCells() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        File dir = Files.createTempDirectory("jallavex_poster").toFile();
        try {
            RGB red = new RGB(255, 0, 0), green = new RGB(0, 255, 0), blue = new RGB(0, 0, 255), logoColor = new RGB(255, 255, 0);
            File r = png(dir, "r.png", red), g = png(dir, "g.png", green), b = png(dir, "b.png", blue);
            Image logo = new Image(Display.getDefault(), new ImageData(png(dir, "logo.png", logoColor).getAbsolutePath()));

            // 3 columns x 2 rows of 40 px cells, 10 px apart: 140 x 90.
            CoverPosterOptions o = new CoverPosterOptions(5, 40);
            o.cols = 3;
            o.rows = 2;
            o.size = 40;
            o.xpadding = 10;
            o.ypadding = 10;
            o.width = 140;
            o.height = 90;
            CreatePoster p = new CreatePoster(o);
            File out = new File(dir, "poster.png");
            // A missing cover (null) and one that can't be read are drawn as the logo.
            p.create(out, Arrays.asList(r, g, b, null, new File(dir, "missing.png"), r), logo, new NullProgressTask());
            assertNull(p.error);
            assertEquals(out, p.output);
            ImageData d = new ImageData(out.getAbsolutePath());
            assertEquals(140, d.width);
            assertEquals(90, d.height);
            RGB[] expected = {red, green, blue, logoColor, logoColor, red};
            for (int i = 0; i < 6; i++)
                assertEquals(expected[i], at(d, 20 + 50 * (i % 3), 20 + 50 * (i / 3)), "cell " + i);

            // A total size other than the grid's scales the whole grid to it.
            o.width = 280;
            o.height = 180;
            p.create(out, Arrays.asList(r, g, b, r, g, b), logo, new NullProgressTask());
            d = new ImageData(out.getAbsolutePath());
            assertEquals(280, d.width);
            assertEquals(180, d.height);
            assertEquals(blue, at(d, 240, 40));
            assertEquals(red, at(d, 40, 140));
            logo.dispose();
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }
}
