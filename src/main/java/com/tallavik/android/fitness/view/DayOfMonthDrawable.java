/*
 * A Drawable whose only content is a text string. setDayOfMonth replaces the string and
 * invalidates. Each draw then sizes the text and centres it from the current bounds.
 */
package com.tallavik.android.fitness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The day number drawn inside the "Today" calendar icon of the action bar, centred in the layer's
 * bounds, in white bold text half the layer's height.
 */
public class DayOfMonthDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String dayOfMonth = "1";

    public DayOfMonthDrawable(Context context) {
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDayOfMonth(String day) {
        dayOfMonth = day;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The size is worked out again on every draw, so it follows bound changes: bounds 48 px
        // tall give 24 px text.
        paint.setTextSize(bounds.height() * 0.5f);
        // textBounds is a reused field, so draw allocates no Rect each frame.
        paint.getTextBounds(dayOfMonth, 0, dayOfMonth.length(), textBounds);
        // Text is drawn on its baseline. Subtracting the glyphs' own vertical centre, which is
        // negative because it lies above the baseline, moves them down until the ink is centred.
        canvas.drawText(dayOfMonth, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the glyph pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
