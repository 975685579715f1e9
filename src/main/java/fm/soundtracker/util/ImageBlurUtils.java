package fm.soundtracker.util;

import android.graphics.Bitmap;

/**
 * Box blur for the blurred cover backgrounds.
 */
public final class ImageBlurUtils {

	private ImageBlurUtils() {
	}

	/**
	 * Blurs a mutable bitmap in place with a box of 2 * radius + 1 pixels, once across and once
	 * down, and returns it. The result is opaque. A radius below 1 leaves the bitmap as it is.
	 */
	public static Bitmap blurfast2(Bitmap bmp, int radius) {
		if (radius < 1) {
			return bmp;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRowsTransposed(pixels, transposed, w, h, radius);
		blurRowsTransposed(transposed, pixels, h, w, radius);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return bmp;
	}

	/**
	 * Blurs each row of in (w x h) with a running sum and writes it as a column of out (h x w).
	 * Pixels beyond an edge repeat the edge pixel.
	 */
	private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = 0xff000000 | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int pIn = in[row + Math.min(x + radius + 1, w - 1)];
				int pOut = in[row + Math.max(x - radius, 0)];
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
