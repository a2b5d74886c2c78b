/*
 * Draws a short text string centred inside a rounded, stroked frame, with all sizes in dp scaled
 * by the screen density. setRegion replaces the text and redraws. setAlpha and setColorFilter
 * apply to both paints, so the frame and the text always change together. The frame is fitted to
 * the drawable's current bounds; the 32 by 24 dp intrinsic size only suggests those bounds to the
 * host.
 */
package ru.mibevia.parom.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Menu icon showing the region code of a car number ("125" of "А123ВС125") in a frame like the
 * region box of a number plate.
 */
public class RegionDrawable extends Drawable {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final float density;
    /**
     * Starts as an empty string, so draw has text to pass before setRegion is first called.
     */
    private String region = "";

    public RegionDrawable(Context context) {
        // Every size below is a dp value times density; at density 2 the stroke is 3 px and the
        // text 22 px.
        density = context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(11 * density);
    }

    public void setRegion(String region) {
        this.region = region;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the rectangle's edge, so insetting by half its width keeps it
        // inside the bounds. The extra 3 dp vertically makes the frame shorter than the icon.
        // Example at density 2 with 64x48 px bounds: the inset is 1.5 horizontally and 7.5
        // vertically, giving a 61x33 frame.
        float inset = framePaint.getStrokeWidth() / 2;
        frame.set(getBounds());
        frame.inset(inset, inset + 3 * density);
        canvas.drawRoundRect(frame, 2 * density, 2 * density, framePaint);
        // Ascent is negative and descent positive, so subtracting their mean from centerY puts the
        // glyphs' middle on the frame's centre. With ascent -20 and descent 5, the baseline is
        // centerY + 7.5.
        float baseline = frame.centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(region, frame.centerX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (32 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (24 * density);
    }

    @Override
    public void setAlpha(int alpha) {
        framePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        framePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the stroke and the text are painted, and the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
