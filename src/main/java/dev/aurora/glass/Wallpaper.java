/*
 * Paints a solid dark background and keeps a half-resolution copy of it in static fields shared by
 * every caller. snapshot compares the current display size with the size the copy was made for and
 * reuses the copy on a match. Otherwise it renders draw into a fresh half-size bitmap. GlassCard
 * stretches that bitmap back to screen size as its blur source.
 */
package dev.aurora.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.DisplayMetrics;

/**
 * Programmatic wallpaper + a snapshot pipeline.
 *
 * The wallpaper is a solid dark base. {@link #snapshot} renders it at half resolution
 * and caches the bitmap as the backdrop source for the glass panels.
 */
public final class Wallpaper {

    /**
     * cacheW and cacheH hold the full display size the bitmap was made for, not the bitmap's own
     * halved size.
     */
    private static Bitmap cache;
    private static int cacheW, cacheH;

    private Wallpaper() {}

    /** Draw the base wallpaper into any canvas (used both on-screen and into the snapshot). */
    public static void draw(Canvas canvas, int w, int h) {
        if (w <= 0 || h <= 0) return;
        Paint p = new Paint();
        p.setColor(0xFF0B0B0D);
        canvas.drawRect(0, 0, w, h, p);
    }

    private static void orb(Canvas canvas, float cx, float cy, float r, int inner, int outer) {
        // Draws a disc that fades from inner at its centre to outer at its rim; a non-positive
        // radius draws nothing.
        if (r <= 0) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new RadialGradient(cx, cy, r, new int[]{inner, outer},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, p);
    }

    /** A half-resolution, cached snapshot of the full-screen wallpaper; rebuilt when the
     *  screen size changes or the cached bitmap was recycled. */
    public static synchronized Bitmap snapshot(Context ctx) {
        // synchronized lets concurrent callers share one cache rather than each building a bitmap.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int w = Math.max(1, dm.widthPixels), h = Math.max(1, dm.heightPixels);
        if (cache != null && cacheW == w && cacheH == h && !cache.isRecycled()) return cache;
        try {
            // A 1080×2400 display gives a 540×1200 bitmap, and scaling the canvas by 0.5 lets draw
            // work in full-screen coordinates.
            int sw = Math.max(1, w / 2), sh = Math.max(1, h / 2);
            Bitmap bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.scale((float) sw / w, (float) sh / h);
            draw(c, w, h);
            cache = bmp;
            cacheW = w;
            cacheH = h;
            return cache;
        } catch (Throwable t) {
            // Any failure, out-of-memory included, returns null and leaves the previous cache as
            // it was; GlassCard then skips the blur layer.
            return null;
        }
    }
}
