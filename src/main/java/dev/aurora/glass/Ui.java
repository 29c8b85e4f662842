/*
 * Static helpers for the glass views. dp converts dp values to whole pixels, and text builds
 * styled TextViews. pressable attaches a touch listener that scales the view, and the drawable
 * builders return rounded GradientDrawables. alpha and mix do per-channel arithmetic on packed
 * ARGB ints.
 */
package dev.aurora.glass;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/** Small helpers shared by the glass views. */
public final class Ui {
    private Ui() {}

    public static int dp(Context c, float v) {
        // Rounded to the nearest pixel: 1.1 dp at density 3.0 is 3.3, which becomes 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    public static TextView text(Context c, String s, float sp, int color, int weightIdx) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        String fam;
        // 1 is medium, 2 light and 3 monospace; any other value falls back to plain sans-serif.
        switch (weightIdx) {
            case 1: fam = "sans-serif-medium"; break;
            case 2: fam = "sans-serif-light"; break;
            case 3: fam = "monospace"; break;
            default: fam = "sans-serif"; break;
        }
        tv.setTypeface(Typeface.create(fam, Typeface.NORMAL));
        // Sizes above 12.5 sp and below 16 sp keep the default letter spacing.
        if (sp >= 24) tv.setLetterSpacing(-0.020f);
        else if (sp >= 16) tv.setLetterSpacing(-0.004f);   // modern negative tracking for title/body
        else if (sp <= 12.5f) tv.setLetterSpacing(0.035f); // subtle positive tracking for sub/meta
        return tv;
    }

    /** Press feedback with spring-back: scale down on touch, elastic rebound on release. */
    public static void pressable(View v) {
        if (v == null) return;
        // Replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                        } catch (Throwable ignored) {}
                        // Cancelling first stops a running release animation, so press and release
                        // never fight over scale.
                        view.animate().cancel();
                        view.animate().scaleX(0.965f).scaleY(0.965f).setDuration(90)
                                .setInterpolator(new DecelerateInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().cancel();
                        // Returns to full size over 230 ms, overshooting slightly before settling.
                        view.animate().scaleX(1f).scaleY(1f).setDuration(230)
                                .setInterpolator(new OvershootInterpolator(1.3f)).start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().cancel();
                        // A cancelled gesture returns to full size without the overshoot.
                        view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                    default: break;
                }
                // Returning false leaves the event unconsumed, so click handling still receives
                // it.
                return false;
            }
        });
    }

    public static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(color);
        g.setCornerRadius(radiusPx);
        return g;
    }

    public static GradientDrawable roundStroke(int color, int stroke, float strokeW, float radiusPx) {
        GradientDrawable g = round(color, radiusPx);
        // The width is rounded but kept at least 1 px, so 0.4 becomes 1 instead of vanishing.
        g.setStroke(Math.max(1, Math.round(strokeW)), stroke);
        return g;
    }

    /** A liquid-glass button surface: vertical gradient + soft border. */
    public static GradientDrawable liquid(int top, int bottom, int stroke, float radiusPx, float strokeW) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(radiusPx);
        g.setStroke(Math.max(1, Math.round(strokeW)), stroke);
        return g;
    }

    public static GradientDrawable linear(int[] colors, GradientDrawable.Orientation o, float radiusPx) {
        GradientDrawable g = new GradientDrawable(o, colors);
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(radiusPx);
        return g;
    }

    public static int alpha(int color, float a) {
        // Scales only the alpha byte: 0xFF9AA3D8 at 0.55 gives 255×0.55 = 140.25, which rounds to
        // 140 (0x8C), so the result is 0x8C9AA3D8.
        int aa = Math.round(((color >>> 24) & 0xff) * a);
        return (aa << 24) | (color & 0x00FFFFFF);
    }

    public static int mix(int c1, int c2, float t) {
        // Each channel is a linear blend truncated to an int: red 154 mixed 0.70 toward white is
        // 154×0.3 + 255×0.7 ≈ 224.7, which becomes 224.
        int r = (int) (((c1 >> 16) & 0xff) * (1 - t) + ((c2 >> 16) & 0xff) * t);
        int g = (int) (((c1 >> 8) & 0xff) * (1 - t) + ((c2 >> 8) & 0xff) * t);
        int b = (int) (((c1) & 0xff) * (1 - t) + ((c2) & 0xff) * t);
        // The unsigned shift keeps the alpha byte from carrying the sign bit; the other channels
        // are masked with 0xff, so a signed shift is enough for them.
        int aa = (int) (((c1 >>> 24) & 0xff) * (1 - t) + ((c2 >>> 24) & 0xff) * t);
        return (aa << 24) | (r << 16) | (g << 8) | b;
    }
}
