/*
 * Makes new ARGB bitmaps from a source: a centred circular crop, a rounded-corner copy and a box
 * blur. The two shape methods first paint an anti-aliased mask and then draw the bitmap with
 * SRC_IN, so only pixels inside the mask remain. The blur runs one sliding-window pass along rows
 * and a second along columns.
 */
package com.garvevik.wenkor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImgUtil {

	/** The largest centred circle of the bitmap, transparent outside it. */
	public static Bitmap genRoundBitmap(Bitmap bmp) {
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Crops the centre square: a 200x100 bitmap gives size 100, left 50 and top 0.
		int left = (bmp.getWidth() - size) / 2;
		int top = (bmp.getHeight() - size) / 2;
		canvas.drawBitmap(bmp, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/** The whole bitmap with its corners rounded by radius pixels. */
	public static Bitmap genRoundedCornerBitmap(Bitmap bmp, int radius) {
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}

	/** Box blur, one horizontal and one vertical pass, each pixel averaged over 2*radius+1. */
	public static Bitmap genBlurBitmap(Bitmap bmp, int radius) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pix = new int[w * h];
		bmp.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blur(pix, tmp, w, h, radius, 1, w);
		// The second call swaps the buffers and the roles of len/lines and step/lineStep, so the
		// columns of tmp are blurred back into pix.
		blur(tmp, pix, h, w, radius, w, 1);
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		output.setPixels(pix, 0, w, 0, 0, w, h);
		return output;
	}

	/**
	 * Blurs lines of len pixels along step; lines start lineStep apart. Edge pixels repeat
	 * beyond the border.
	 */
	private static void blur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		int div = 2 * radius + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				// Starting sum of the window around index 0; indices below zero are clamped to the
				// first pixel.
				int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window one pixel: it adds the pixel entering at i+radius+1 and drops
				// the one leaving at i-radius, both clamped to the line. With radius 1 (div 3) and
				// a channel line of 10, 20, 30, the start sum is 10+10+20 = 40, and the outputs
				// are 13, 20 and 26.
				int p1 = in[base + Math.min(i + radius + 1, len - 1) * step];
				int p0 = in[base + Math.max(i - radius, 0) * step];
				a += (p1 >>> 24) - (p0 >>> 24);
				r += ((p1 >> 16) & 0xff) - ((p0 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p0 >> 8) & 0xff);
				b += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}
}
