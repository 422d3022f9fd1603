/*
 * Places up to as many square tiles as fit at minSize in a width by height area. It picks the row
 * count whose cell width and height differ least and fills tiles row by row from the top-left
 * corner.
 */
package org.jallavex.desktop.coverposter;

import org.eclipse.swt.graphics.Rectangle;

public class ImageLayoutCalculator {

	public static Rectangle[] calculateImagePositions(int images, int width, int height, int minSize) {
		int maxX = width / minSize;
		int maxY = height / minSize;

		int maxImages = maxX * maxY;

		images = Math.min(images, maxImages);
		Rectangle[] out = new Rectangle[images];

		// An empty result returns before the layout loop, so cols is never used as a divisor while
		// it is 0.
		if( images == 0 ) return out;

		int rows = 0;
		int cols = 0;

		double bestLayoutRatio = Double.MAX_VALUE;

		// pick the row count whose cell width and height are closest
		for (int i = 1; i <= maxY; i++) {
			int c = (int) Math.ceil(images / (double) i);
			if( c > maxX ) c = maxX;
			if( c * i < images ) continue;

			// A smaller difference between cell width and cell height means the cells are closer
			// to square.
			double ratio = Math.abs(width / (double) c - height / (double) i);
			if( ratio < bestLayoutRatio ) {
				rows = i;
				cols = c;
				bestLayoutRatio = ratio;
			}
		}

		// Size each picture to fit the layout


		int imageSize = (Math.max(minSize, Math.min(width / cols, height / rows)));

		for (int i = 0; i < images; i++) {
			int x = (i % cols * imageSize);
			int y = (i / cols) * imageSize;
			out[i] = new Rectangle(x, y, imageSize, imageSize);
		}

		return out;
	}

	private static void bestArrangement(int width, int height, int rows, int cols, double currentRatio) {
	}

	public static void main(String[] args) {
		// Here maxX is 12 and maxY is 9. Rows 1, 2 and 3 give differences of 333, 100 and 600, so
		// a 2 by 2 grid is chosen with tiles of min(400,300)=300. The total size is 600x600.
		Rectangle[] positions = calculateImagePositions(3, 800, 600, 64);
		int mx = 0;
		int my = 0;
		for (Rectangle rect : positions) {
			int x = rect.x + rect.width;
			int y = rect.y + rect.height;

			if( x > mx )
				mx = x;
			if( y > my )
				my = y;
			System.out.println("Image at: x=" + rect.x + ", y=" + rect.y + " with size: " + rect.width + "x" + rect.height);
		}
		System.out.println("Total size: " + mx + "x" + my);
	}
}
