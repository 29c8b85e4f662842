/*
 * Draws a round status indicator in an accent color. It paints a fading glow disc, then a sphere
 * shaded as if lit from the top-left, then a thin white rim and a small highlight dot. Every size
 * is derived from the view's shorter side.
 */
package dev.aurora.glass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * A small "liquid orb" status indicator. Two layers: a soft glow ring
 * and a glossy sphere with a specular highlight.
 */
public final class StatusOrb extends View {
    private int accent = 0xFF9AA3D8;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StatusOrb(Context c) {
        super(c);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setAccent(int color) {
        // Redraws only when the color actually changes.
        if (accent != color) {
            accent = color;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f;
        // For a 40×40 px view, r is 20 and the sphere radius is 14, which leaves the outer 6 px
        // for the glow.
        float ball = r * 0.70f;

        // soft outer glow
        p.setStyle(Paint.Style.FILL);
        // Fades from the accent at 55% of its own alpha at the centre to fully transparent at the
        // edge.
        p.setShader(new RadialGradient(cx, cy, r, new int[]{Ui.alpha(accent, 0.55f), 0x00000000},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, p);

        // glossy sphere: radial fill offset toward top-left to simulate a light source
        p.setShader(new RadialGradient(cx - ball * 0.34f, cy - ball * 0.42f, ball * 1.85f,
                new int[]{Ui.mix(accent, 0xFFFFFFFF, .70f), accent,
                        Ui.mix(accent, 0xFF03050E, .55f)},
                new float[]{0f, .52f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, ball, p);

        // rim light
        p.setShader(null);
        // The shared paint still holds the sphere shader, which would override setColor; the
        // shader is cleared on the line above before switching to a plain stroke.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Ui.dp(getContext(), 1.1f));
        p.setColor(0x70FFFFFF);
        canvas.drawCircle(cx, cy, ball - 0.6f, p);

        // specular glint
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x50FFFFFF);
        canvas.drawCircle(cx - ball * 0.30f, cy - ball * 0.36f, ball * 0.22f, p);
    }
}
