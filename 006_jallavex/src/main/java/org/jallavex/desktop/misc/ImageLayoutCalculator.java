/*
 * Computes square, equal-sized cells for up to a given number of images inside a width x height
 * area, each cell at least minSize on a side. The count is capped at how many minSize cells fit.
 * The row count is chosen so that a cell's width and height come out closest to each other, and
 * cells are placed row by row from the top-left corner. main prints the layout for 3 images in
 * 800x600. The trace: rows=2 and cols=2 give cells 300 on a side at (0,0), (300,0) and (0,300), so
 * the total is 600x600.
 */
package org.jallavex.desktop.misc;

import org.eclipse.swt.graphics.Rectangle;

public class ImageLayoutCalculator {

    public static Rectangle[] calculateImagePositions(int images, int width, int height, int minSize) {
        // minSize must be positive; zero throws ArithmeticException here.
        int maxX = width / minSize;
        int maxY = height / minSize;
        int maxImages = maxX * maxY;

        // Surplus images are dropped, so the returned array can be shorter than requested.
        images = Math.min(images, maxImages);

        Rectangle[] out = new Rectangle[images];
        if (images == 0) {
            return out;
        }

        int rows = 0;
        int cols = 0;
        double bestLayoutRatio = Double.MAX_VALUE;

        // pick the row count whose cells come closest to square
        for (int i = 1; i <= maxY; i++) {
            // For 3 images and 2 rows, this gives ceil(1.5) = 2 columns.
            int c = (int) Math.ceil((double) images / i);
            if (c > maxX) {
                c = maxX;
            }

            // This is the gap between cell width and cell height. For 800x600 it is |400-300| =
            // 100 for 2 rows against |266.7-600| = 333.3 for 1 row.
            double ratio = Math.abs((double) width / c - (double) height / i);
            // With a strict comparison, a tie keeps the smaller row count.
            if (ratio < bestLayoutRatio) {
                rows = i;
                cols = c;
                bestLayoutRatio = ratio;
            }
        }

        // The side is the smaller cell dimension, so the square fits both ways, but never less
        // than minSize.
        int imageSize = Math.max(minSize, Math.min(width / cols, height / rows));

        for (int i = 0; i < images; i++) {
            int x = i % cols * imageSize;
            int y = i / cols * imageSize;

            out[i] = new Rectangle(x, y, imageSize, imageSize);
        }

        return out;
    }

    private static void bestArrangement(int width, int height, int rows, int cols, double currentRatio) {
    }

    public static void main(String[] args) {
        Rectangle[] positions = calculateImagePositions(3, 800, 600, 64);

        int mx = 0;
        int my = 0;
        for (Rectangle rect : positions) {
            int x = rect.x + rect.width;
            int y = rect.y + rect.height;
            if (x > mx) mx = x;
            if (y > my) my = y;

            System.out.println("Image at: x=" + rect.x + ", y=" + rect.y + " with size: " + rect.width + "x" + rect.height);
        }
        System.out.println("Total size: " + mx + "x" + my);
    }
}
