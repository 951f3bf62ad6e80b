package com.brinotro.xdddev.jia.newadd.utils;

import android.graphics.Bitmap;

/**
 * Blurs a picture for use as a soft background behind the sharp one. The picture is first shrunk,
 * which makes the blur cheap and wider, then three box blurs in each direction (close to a
 * Gaussian) are applied. The result is the small bitmap; an ImageView scales it back up.
 */
public class FastBlurUtil {

    /** The picture is shrunk to a quarter of its width and height before blurring. */
    private static final int SCALE_DOWN = 4;

    private static final int PASSES = 3;

    private FastBlurUtil() {
    }

    /**
     * @param radius blur radius in pixels of the shrunk picture; 0 or less only shrinks it.
     * @return a new bitmap, or null when source is null.
     */
    public static Bitmap toBlur(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int width = Math.max(1, source.getWidth() / SCALE_DOWN);
        int height = Math.max(1, source.getHeight() / SCALE_DOWN);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) {
            scaled.recycle();
        }

        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            for (int i = 0; i < PASSES; i++) {
                blurHorizontal(pixels, buffer, width, height, radius);
                blurVertical(buffer, pixels, width, height, radius);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Each output pixel is the mean of the 2 * radius + 1 pixels around it in its row; pixels past
     * the edge repeat the edge pixel. A running sum keeps this linear in the row length.
     */
    private static void blurHorizontal(int[] src, int[] dst, int width, int height, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + clamp(i, width - 1)];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                dst[row + x] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int in = src[row + clamp(x + radius + 1, width - 1)];
                int out = src[row + clamp(x - radius, width - 1)];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /** The same as blurHorizontal, down each column. */
    private static void blurVertical(int[] src, int[] dst, int width, int height, int radius) {
        int div = 2 * radius + 1;
        for (int x = 0; x < width; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[clamp(i, height - 1) * width + x];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            for (int y = 0; y < height; y++) {
                dst[y * width + x] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int in = src[clamp(y + radius + 1, height - 1) * width + x];
                int out = src[clamp(y - radius, height - 1) * width + x];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int value, int max) {
        return value < 0 ? 0 : (value > max ? max : value);
    }
}
