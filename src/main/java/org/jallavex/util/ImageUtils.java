/*
 * Makes square JPEG thumbnails. Each image is read with ImageIO, scaled smoothly to siz by siz
 * pixels without keeping its aspect ratio, drawn onto an RGB canvas and written as jpg. The batch
 * path stores each failure on its task instead of throwing.
 */
package org.jallavex.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.progress.IProgressTask;

public class ImageUtils {
    private static final Log log = LogFactory.getLog(ImageUtils.class);


    /**
     * Cancellation is checked only after each thumbnail, so with a non-empty list at least one
     * task runs even when the progress task is already canceled.
     */
    public static void createThumbnails(ArrayList<ThumbnailTask> tasks, IProgressTask progress) {
        for (ThumbnailTask t : tasks) {
            progress.setSubTask("Create Thumbnail " + t.srcFile.getName());
            createThumbnail(t);
            if (progress.wasCanceled()) {
                break;
            }
        }
    }

    public static void createThumbnail(ThumbnailTask t) {
        try {
            // Any exception is recorded on the task and the batch moves on.
            createThumbnail(t.srcFile, t.destFile, t.siz);
        } catch (Exception e) {
            t.exception = e;
        }
    }

    public static void createThumbnail(File srcFile, File destFile, int siz) throws IOException {
        // ImageIO.read returns null when no reader handles the format, which becomes an
        // IOException here.
        BufferedImage src = ImageIO.read(srcFile);
        if (src == null)
            throw new IOException("Unable to read thumbnail image");
        Image scaled = src.getScaledInstance(siz, siz, Image.SCALE_SMOOTH);
        if (scaled == null)
            throw new IOException("Unable to scale thumbnail image");

        BufferedImage img = new BufferedImage(siz, siz, BufferedImage.TYPE_INT_RGB);
        if (img == null)
            throw new IOException("Unable to allocate buffered image");

        img.createGraphics().drawImage(scaled, 0, 0, null);
        ImageIO.write(img, "jpg", destFile);
    }


}
