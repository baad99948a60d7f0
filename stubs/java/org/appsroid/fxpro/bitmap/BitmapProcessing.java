/*
 * Stand-in for the fxpro image effects (org.appsroid.fxpro.bitmap), which are not served: a 3x3
 * sharpening filter.
 */
package org.appsroid.fxpro.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapProcessing {

    /**
     * A sharpened copy: each pixel is 5 times itself minus its four neighbours, per channel,
     * clamped to 0..255. Edge pixels reuse their nearest neighbours; alpha is kept.
     */
    public static Bitmap sharpen(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = in[y * w + x];
                int up = in[Math.max(y - 1, 0) * w + x];
                int down = in[Math.min(y + 1, h - 1) * w + x];
                int left = in[y * w + Math.max(x - 1, 0)];
                int right = in[y * w + Math.min(x + 1, w - 1)];
                int r = clamp(5 * Color.red(c) - Color.red(up) - Color.red(down) - Color.red(left) - Color.red(right));
                int g = clamp(5 * Color.green(c) - Color.green(up) - Color.green(down) - Color.green(left) - Color.green(right));
                int b = clamp(5 * Color.blue(c) - Color.blue(up) - Color.blue(down) - Color.blue(left) - Color.blue(right));
                out[y * w + x] = Color.argb(Color.alpha(c), r, g, b);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
