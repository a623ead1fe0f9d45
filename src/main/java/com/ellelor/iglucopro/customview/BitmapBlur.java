/*
 * blur copies the pixels into one int array, runs blurLines across the rows and then down the
 * columns of that same array, and writes the array back. The column pass therefore works on values
 * that are already row-blurred. blurLines keeps a running sum per channel over a window of
 * 2*radius+1 pixels and slides it one pixel at a time, so the work per pixel does not grow with
 * the radius.
 */
package com.ellelor.iglucopro.customview;

import android.graphics.Bitmap;

/**
 * Box blur for the popup background: each pixel becomes the average of the pixels within radius
 * of it, first along the rows and then along the columns (edges repeat the border pixel). With
 * canReuseInBitmap the given mutable bitmap is blurred in place; otherwise a copy is blurred.
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        Bitmap result = canReuseInBitmap ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        blurLines(pixels, width, height, radius, 1, width);
        // Swapping length and count and using step width and lineStep 1 turns the row pass into a
        // column pass over the same array.
        blurLines(pixels, height, width, radius, width, 1);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // Blurs `count` lines of `length` pixels; pixels of one line lie `step` apart, lines `lineStep`.
    private static void blurLines(int[] pixels, int length, int count, int radius, int step, int lineStep) {
        int[] line = new int[length];
        int size = 2 * radius + 1;
        for (int l = 0; l < count; l++) {
            for (int i = 0; i < length; i++) line[i] = pixels[l * lineStep + i * step];
            int[] sum = new int[4];
            // The window is primed for pixel 0 with indexes clamped into the line. With radius 1
            // it holds line[0] twice and line[1] once, because index -1 clamps to 0.
            for (int i = -radius; i <= radius; i++) add(sum, line[Math.max(0, Math.min(length - 1, i))], 1);
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel average. Radius 0 gives size 1, which
                // leaves the pixels unchanged.
                pixels[l * lineStep + i * step] = (sum[0] / size) << 24 | (sum[1] / size) << 16 | (sum[2] / size) << 8 | sum[3] / size;
                // The sum slides right: the pixel entering at i+radius+1 is added and the one
                // leaving at i-radius is removed, both clamped to the line's ends.
                add(sum, line[Math.min(length - 1, i + radius + 1)], 1);
                add(sum, line[Math.max(0, i - radius)], -1);
            }
        }
    }

    private static void add(int[] sum, int pixel, int sign) {
        // The unsigned shift keeps alpha in 0..255 when the pixel's top bit is set.
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xff);
        sum[2] += sign * ((pixel >> 8) & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }
}
