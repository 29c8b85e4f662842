/*
 * Draws a rounded glass panel beneath the children of a vertical LinearLayout. dispatchDraw
 * rebuilds the shared rounded path for the current size, and drawGlass then clips to that path and
 * stacks its layers before super.dispatchDraw draws the children. The blur comes from a RenderNode
 * that buildBlurNode records from Wallpaper's cached snapshot. drawGlass replays that node on
 * later frames and has it recorded again only when the card's size or window position differs from
 * the recorded geometry. If the snapshot or the node is missing, the fill, gloss and rim layers
 * are still drawn.
 */
package dev.aurora.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * The frosted-glass surface used for every panel.
 *
 * Rendering is layered (bottom → top):
 *   1. a real background blur (RenderEffect) of the captured wallpaper,
 *   2. a translucent fill over the blur,
 *   3. a top "gloss" highlight and a fine rim-light border (the liquid look),
 *   4. the card's children.
 *
 * The background RenderNode + its blur only ever paint inside the rounded clip, so
 * nothing leaks outside the card and children always draw crisp on top.
 */
public final class GlassCard extends LinearLayout {

    /**
     * Blur radius in dp, converted to pixels and applied equally on both axes.
     */
    private static final float BLUR_DP = 26f;
    /**
     * Converted once in the constructor into radiusPx, which Ui.dp rounds to whole pixels.
     */
    private static final float RADIUS_DP = 28f;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the snapshot as it is stretched from half resolution to full
     * display size.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Reused buffer for getLocationInWindow, so no array is allocated per frame.
     */
    private final int[] loc = new int[2];

    private RenderNode blurNode;
    /**
     * Geometry the current blurNode was recorded for; drawGlass compares it with the live size and
     * window position.
     */
    private int nodeW, nodeH, nodeX, nodeY;
    private final float radiusPx;

    public GlassCard(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setClipToPadding(false);
        setWillNotDraw(false);
        radiusPx = Ui.dp(c, RADIUS_DP);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(Ui.dp(c, 1.1f));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path must match the current size before drawGlass clips with it; a zero-size card
        // skips the glass but still draws its children.
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            rect.set(0, 0, w, h);
            path.reset();
            path.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW);
            drawGlass(canvas, w, h);
        }
        // children draw OUTSIDE the glass clip → no fringing
        super.dispatchDraw(canvas);
    }

    private void drawGlass(Canvas canvas, int w, int h) {
        Bitmap wall = Wallpaper.snapshot(getContext());
        if (wall != null) {
            // Rebuild the blur node when first needed or when the card moved/resized.
            getLocationInWindow(loc);
            // A null node from an earlier failure also lands here, so a failed build is attempted
            // again on the next frame.
            if (blurNode == null || nodeW != w || nodeH != h || nodeX != loc[0] || nodeY != loc[1]) {
                buildBlurNode(wall, w, h, loc[0], loc[1]);
            }
            if (blurNode != null) {
                canvas.save();
                try {
                    // The node spans the full w×h box, so this clip keeps the blur out of the
                    // rounded corners; restore drops the clip before the next layers, even when
                    // drawing the node throws.
                    canvas.clipPath(path);
                    canvas.drawRenderNode(blurNode);
                } catch (Throwable ignored) {
                } finally {
                    canvas.restore();
                }
            }
        }

        // glassy translucent fill
        fill.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x22FFFFFF, 0x0AFFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        // Drawn even when no blur exists, so without a snapshot the card still shows a faint
        // top-to-bottom tint.
        canvas.drawPath(path, fill);

        // top gloss highlight
        gloss.setShader(new LinearGradient(0, 0, 0, Math.min(h, Ui.dp(getContext(), 110f)),
                new int[]{0x2CFFFFFF, 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipPath(path);
        // The band covers at most the top 110 dp, or the whole card if it is shorter; the clip
        // rounds its top corners.
        canvas.drawRect(0, 0, w, Math.min(h, Ui.dp(getContext(), 110f)), gloss);
        canvas.restore();

        // rim light border
        border.setShader(new LinearGradient(0, 0, w, h,
                new int[]{0x8AFFFFFF, 0x1CFFFFFF, 0x33FFFFFF},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // A stroke straddles its path, so half of the 1.1 dp width falls outside the rounded rect;
        // the diagonal gradient is brightest at the top-left.
        canvas.drawPath(path, border);

        // ── liquid edge: a brighter inner rim line + caustic highlights so the panel reads
        //    as a glass sheet floating over the wallpaper rather than a flat tinted box ──
        try {
            float inset = Ui.dp(getContext(), 2.4f);
            RectF inner = new RectF(inset, inset, w - inset, h - inset);
            Path innerPath = new Path();
            // Keeps the inner outline concentric: a 28 dp radius minus a 2.4 dp inset gives about
            // 25.6 dp, and never less than 1 px.
            float inr = Math.max(1f, radiusPx - inset);
            innerPath.addRoundRect(inner, inr, inr, Path.Direction.CW);
            Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(Ui.dp(getContext(), 0.9f));
            // Runs from the top-right to the bottom-left corner and is transparent at both ends,
            // so only the middle stretch of the line shows.
            rim.setShader(new LinearGradient(w, 0, 0, h,
                    new int[]{0x00FFFFFF, 0x2eFFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(innerPath, rim);
        } catch (Throwable ignored) {
            // the optional inner rim must never break card rendering
        }
        // a bright caustic streak along the top edge
        sheen.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{0x00FFFFFF, 0x4AFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        sheen.setStyle(Paint.Style.STROKE);
        sheen.setStrokeWidth(Ui.dp(getContext(), 1.2f));
        canvas.save();
        canvas.clipPath(path);
        // The streak sits 0.8 dp below the top edge, stops 20 dp short of each side and is
        // brightest at the centre.
        canvas.drawLine(Ui.dp(getContext(), 20f), Ui.dp(getContext(), 0.8f),
                w - Ui.dp(getContext(), 20f), Ui.dp(getContext(), 0.8f), sheen);
        canvas.restore();
    }

    private void buildBlurNode(Bitmap wall, int w, int h, int x, int y) {
        try {
            // Stored before recording, so drawGlass compares against the geometry of the latest
            // attempt.
            nodeW = w; nodeH = h; nodeX = x; nodeY = y;
            RenderNode node = new RenderNode("aurora-glass-" + System.identityHashCode(this));
            node.setPosition(0, 0, w, h);
            float blurPx = Ui.dp(getContext(), BLUR_DP);
            node.setRenderEffect(RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP));
            RecordingCanvas rc = node.beginRecording(w, h);
            // align: the card's own (x,y) maps to node origin
            rc.translate(-x, -y);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // wall is a downscaled snapshot; map its FULL extent to the whole screen.
            // The card is then naturally cropped out, so its edges always match the background.
            srcRect.set(0, 0, wall.getWidth(), wall.getHeight());
            // Stretching the half-size snapshot to the full display size makes each snapshot pixel
            // cover two screen pixels on each axis, and the blur hides the softness.
            dstRect.set(0, 0, dm.widthPixels, dm.heightPixels);
            rc.drawBitmap(wall, srcRect, dstRect, bitmapPaint);
            node.endRecording();
            // Assigned only after recording ends, so a failure partway through leaves blurNode
            // null and never half-built.
            blurNode = node;
        } catch (Throwable t) {
            blurNode = null; // graceful: keep flat translucent fill
        }
    }
}
