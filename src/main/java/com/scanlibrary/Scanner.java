package com.scanlibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Document filters. Each returns a new mutable ARGB_8888 bitmap of the same size, keeps alpha and
 * leaves its argument untouched.
 */
public class Scanner {

    // Luminance L = (299 R + 587 G + 114 B) / 1000.
    private static final int RED_WEIGHT = 299;
    private static final int GREEN_WEIGHT = 587;
    private static final int BLUE_WEIGHT = 114;
    private static final int WEIGHT_TOTAL = 1000;

    // Magic colours: each channel c' = clamp(1.6 c - 60, 0, 255).
    private static final float MAGIC_CONTRAST = 1.6f;
    private static final int MAGIC_OFFSET = 60;

    /**
     * Pure black or white: pixels at least as bright as the image's mean luminance become white,
     * the rest black. A uniform image becomes all white.
     */
    public static Bitmap getBWBitmap(Bitmap bitmap) {
        return whitenLight(bitmap, true);
    }

    public static Bitmap getGrayBitmap(Bitmap bitmap) {
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int l = luminance(p);
            pixels[i] = Color.argb(Color.alpha(p), l, l, l);
        }
        return toBitmap(bitmap, pixels);
    }

    /**
     * Stronger contrast that whitens the paper and deepens the ink, keeping the colours.
     */
    public static Bitmap getMagicColorBitmap(Bitmap bitmap) {
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), magic(Color.red(p)), magic(Color.green(p)),
                    magic(Color.blue(p)));
        }
        return toBitmap(bitmap, pixels);
    }

    /**
     * Pixels at least as bright as the image's mean luminance become white; the rest keep their
     * colour.
     */
    public static Bitmap getWhiteOneBitmap(Bitmap bitmap) {
        return whitenLight(bitmap, false);
    }

    /**
     * Whitens pixels with luminance at or above the mean; darker ones turn black when blackenDark,
     * otherwise they are kept.
     */
    private static Bitmap whitenLight(Bitmap bitmap, boolean blackenDark) {
        int[] pixels = getPixels(bitmap);
        long sum = 0;
        for (int p : pixels) {
            sum += luminance(p);
        }
        double mean = (double) sum / pixels.length;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            if (luminance(p) >= mean) {
                pixels[i] = Color.argb(Color.alpha(p), 255, 255, 255);
            } else if (blackenDark) {
                pixels[i] = Color.argb(Color.alpha(p), 0, 0, 0);
            }
        }
        return toBitmap(bitmap, pixels);
    }

    private static int luminance(int color) {
        return (RED_WEIGHT * Color.red(color) + GREEN_WEIGHT * Color.green(color)
                + BLUE_WEIGHT * Color.blue(color)) / WEIGHT_TOTAL;
    }

    /**
     * For example 200 → 255, 128 → 144 and 60 → 36; fractions are dropped.
     */
    private static int magic(int channel) {
        int value = (int) (MAGIC_CONTRAST * channel - MAGIC_OFFSET);
        return Math.max(0, Math.min(255, value));
    }

    private static int[] getPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Bitmap toBitmap(Bitmap source, int[] pixels) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
