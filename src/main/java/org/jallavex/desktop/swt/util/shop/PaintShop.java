package org.jallavex.desktop.swt.util.shop;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

/**
 * Images. Named images are read from the class path under /org/jallavex/ (images/NAME.png
 * and /images/NAME.png name the same file) and cached until disposeImage; images loaded
 * from files are the caller's to dispose.
 */
public class PaintShop {
    private static final Log LOG = LogFactory.getLog(PaintShop.class);
    static final String BASE = "/org/jallavex/";
    static final String[] APP_ICONS = {"images/icon_16.png", "images/icon_32.png", "images/icon_48.png",
            "images/icon_64.png", "images/icon_128.png", "images/icon_256.png"};

    private static Display display;
    private static final Map<String, Image> images = new HashMap<>();
    private static final Set<String> missing = new HashSet<>();
    private static Image[] appIcons = new Image[0];
    private static Boolean prefer2x;

    private PaintShop() {
    }

    /**
     * Must run on the display thread before any image is asked for.
     */
    public static synchronized void initIcons(Display d) {
        display = d;
        prefer2x = null;
        List<Image> icons = new ArrayList<>();
        for (String name : APP_ICONS) {
            Image i = getImage(name);
            if (i != null) icons.add(i);
        }
        appIcons = icons.toArray(new Image[0]);
    }

    private static Display display() {
        if (display == null || display.isDisposed()) display = Display.getDefault();
        return display;
    }

    public static Image[] getAppIconList() {
        return appIcons;
    }

    static String normalize(String name) {
        while (name.startsWith("/")) name = name.substring(1);
        return name;
    }

    /**
     * The cached image, or null (logged once) when there is no such resource.
     */
    public static synchronized Image getImage(String name) {
        String key = normalize(name);
        Image i = images.get(key);
        if (i != null && !i.isDisposed()) return i;
        ImageData data = readImageData(key);
        if (data == null) {
            if (missing.add(key)) LOG.error("Missing image " + key);
            return null;
        }
        i = new Image(display(), data);
        images.put(key, i);
        return i;
    }

    private static ImageData readImageData(String key) {
        try (InputStream in = PaintShop.class.getResourceAsStream(BASE + key)) {
            if (in == null) return null;
            return new ImageData(in);
        } catch (Exception e) {
            LOG.warn("Cannot read image " + key + ": " + e.getMessage());
            return null;
        }
    }

    public static synchronized void disposeImage(String name) {
        Image i = images.remove(normalize(name));
        if (i != null && !i.isDisposed()) i.dispose();
    }

    /**
     * An image from disk, not cached: the caller disposes it. Null when the file can't be read
     * (the poster draws the logo in its place).
     */
    public static Image loadImage(File f) {
        try {
            return new Image(display(), f.getAbsolutePath());
        } catch (SWTException | IllegalArgumentException e) {
            LOG.warn("Cannot read image " + f + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * An icon drawn in one color at the given size. The SVG is used where SWT can read
     * it; otherwise the PNG of the same name. Every visible pixel gets the color, the
     * alpha is kept. Null when neither file can be read. Cached per name, color and size.
     */
    public static synchronized Image createImageFromSVG(String name, Color color, int width, int height) {
        String key = normalize(name);
        RGB rgb = color == null ? null : color.getRGB();
        String cacheKey = key + "|" + rgb + "|" + width + "x" + height;
        Image cachedImage = images.get(cacheKey);
        if (cachedImage != null && !cachedImage.isDisposed()) return cachedImage;

        ImageData src = readImageData(key);
        if (src == null && key.endsWith(".svg"))
            src = readImageData(key.substring(0, key.length() - 4) + ".png");
        if (src == null) return null;

        if (src.width != width || src.height != height) src = src.scaledTo(width, height);
        ImageData out = rgb == null ? src : tint(src, rgb);
        Image i = new Image(display(), out);
        images.put(cacheKey, i);
        return i;
    }

    /**
     * A 24-bit copy of src in the color rgb, with src's alpha (or its transparent pixel
     * as alpha 0).
     */
    static ImageData tint(ImageData src, RGB rgb) {
        PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
        ImageData out = new ImageData(src.width, src.height, 24, palette);
        int pixel = palette.getPixel(rgb);
        byte[] alpha = new byte[src.width * src.height];
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                out.setPixel(x, y, pixel);
                int a;
                if (src.alphaData != null || src.alpha != -1) a = src.getAlpha(x, y);
                else if (src.transparentPixel != -1 && src.getPixel(x, y) == src.transparentPixel) a = 0;
                else a = 255;
                alpha[y * src.width + x] = (byte) a;
            }
        }
        out.alphaData = alpha;
        return out;
    }

    /**
     * True on screens scaled to 150% or more, where icons are drawn at twice the size.
     */
    public static boolean prefer2x() {
        if (prefer2x == null) {
            boolean p = false;
            try {
                Monitor m = display().getPrimaryMonitor();
                if (m != null) p = m.getZoom() >= 150;
                else p = display().getDPI().x >= 144;
            } catch (Throwable th) {
                LOG.debug("zoom unknown: " + th.getMessage());
            }
            prefer2x = p;
        }
        return prefer2x;
    }

    public static int mult2x() {
        return prefer2x() ? 2 : 1;
    }
}
