package cz.dalvenex.core.image;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Blurs a mutable bitmap in place: a box blur run twice across and twice down comes close to a
 * gaussian. Pixels beyond the edges count as the given colour, so the edges fade into it.
 */
public class GaussianBlur
{
	private static final int RADIUS = 16;

	public void fastblur(Bitmap bitmap, int colour)
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for(int pass = 0; pass < 4; pass++)
		{
			// Each pass blurs the rows and hands them back turned, so the next pass blurs the columns.
			pixels = pass % 2 == 0 ? blurRows(pixels, w, h, colour) : blurRows(pixels, h, w, colour);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Averages every pixel of a w x h image with RADIUS pixels each side in its row, channel by channel;
	 * returns the result transposed, h x w.
	 */
	private static int[] blurRows(int[] in, int w, int h, int edge)
	{
		int[] out = new int[in.length];
		int[] sum = new int[4];
		int size = 2 * RADIUS + 1;
		for(int y = 0; y < h; y++)
		{
			int row = y * w;
			Arrays.fill(sum, 0);
			for(int x = -RADIUS; x <= RADIUS; x++)
				add(sum, x < 0 || x >= w ? edge : in[row + x], 1);
			for(int x = 0; x < w; x++)
			{
				int p = 0;
				for(int c = 0; c < 4; c++)
					p |= ((sum[c] + RADIUS) / size) << (c * 8);
				out[x * h + y] = p;
				int next = x + RADIUS + 1, last = x - RADIUS;
				add(sum, next >= w ? edge : in[row + next], 1);
				add(sum, last < 0 ? edge : in[row + last], -1);
			}
		}
		return out;
	}

	private static void add(int[] sum, int pixel, int sign)
	{
		for(int c = 0; c < 4; c++)
			sum[c] += sign * ((pixel >>> (c * 8)) & 0xff);
	}
}
