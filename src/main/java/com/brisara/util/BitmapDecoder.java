/*
 * Turns a buffer of three bytes per pixel into opaque ARGB pixels and then an Android Bitmap,
 * flipping the rows top to bottom.
 */
package com.brisara.util;

import android.graphics.Bitmap;

public class BitmapDecoder
{
	public BitmapDecoder() {
		super();
	}

	public static int swapNibbles(byte value) {
		int low = value & 0xF;// 15
		int high = value >> 4 & 0xF;
		// Reassembles the same two nibbles in the same order, so the result is just the unsigned
		// byte: 0xA5 gives 165.
		return high * 16 + low;
	}

	public static int[] toArgbPixels(byte[] rgb,
			int width, int height) {
		int byteCount = rgb.length;
		int[] pixels;
		if (byteCount == 0) {
			pixels = null;
		} else {
			// rgb must hold at least width*height*3 bytes; an empty buffer yields null, and
			// toBitmap then returns null.
			pixels = new int[byteCount / 3];
			for (int row = 0; row < height; row++) {
				int rowStart = row * width;
				for (int col = 0; col < width; col++) {
					int srcOffset = (rowStart + col) * 3;
					int red = swapNibbles(rgb[srcOffset]);
					int green = swapNibbles(rgb[(srcOffset + 1)]);
					int blue = swapNibbles(rgb[(srcOffset + 2)]);
					int argb = 0xFF000000 | red << 16 | green << 8 | blue;
					// rows are stored bottom-up
					int destIndex = (height - row - 1) * width + col;
					pixels[destIndex] = argb;
				}
			}
		}
		return pixels;
	}

	public static Bitmap toBitmap(byte[] rgb,
			int width, int height) {
		Bitmap bitmap = null;
		int[] pixels = toArgbPixels(rgb, width,
				height);
		if (pixels == null) {
			bitmap = null;
		} else {
			bitmap = Bitmap.createBitmap(pixels, 0, width,
					width, height, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
}
