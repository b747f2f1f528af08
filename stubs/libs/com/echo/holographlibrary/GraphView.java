/*
 * Lays out bars of up to two stacked parts in equal-width slots, scaled to the largest total or a
 * fixed maximum, with the total above each bar and its name below.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Part of the stand-in for the unserved holograph chart library: what BarGraph and SleepBarGraph
 * share. Bars of up to two stacked parts fill the width in equal slots and are scaled to the
 * largest total (or a fixed maximum); a label is drawn under each named bar, kept inside the view.
 */
abstract class GraphView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float paddingBetweenBars = -1;
    private boolean showBarText = true;
    private boolean showAxisLabel = true;
    private boolean scaleAxisLabelToFit = true;
    int axisColor;
    float fixedMax = -1;
    ArrayList<? extends Bar> bars = new ArrayList<Bar>();

    GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Value of part 0 (bottom) or 1 (on top, a SleepBar's second) of bar i; not above 0 means no such part. */
    private float part(int i, int part) {
        Bar bar = bars.get(i);
        return part == 0 ? bar.value : bar instanceof SleepBar ? ((SleepBar) bar).secondValue : 0;
    }

    private int partColor(int i, int part) {
        return part == 0 ? bars.get(i).color : ((SleepBar) bars.get(i)).secondColor;
    }

    /** -1 spaces the bars automatically. */
    public void setPaddingBetweenBars(float padding) {
        paddingBetweenBars = padding;
        invalidate();
    }

    public void setShowBarText(boolean show) {
        showBarText = show;
        invalidate();
    }

    public void setShowAxisLabel(boolean show) {
        showAxisLabel = show;
        invalidate();
    }

    public void setScaleAxisLabelToFit(boolean scale) {
        scaleAxisLabelToFit = scale;
        invalidate();
    }

    private float total(int i) {
        return Math.max(part(i, 0), 0) + Math.max(part(i, 1), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = bars.size();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float top = getPaddingTop() + (showBarText ? textSize * 1.3f : 0);
        float bottom = getHeight() - getPaddingBottom() - (showAxisLabel ? textSize * 1.5f : 0);
        if (axisColor != 0) {
            paint.setColor(axisColor);
            canvas.drawLine(left, bottom, left + width, bottom, paint);
        }
        if (n == 0 || width <= 0 || bottom <= top) {
            return;
        }
        float max = fixedMax;
        if (max <= 0) {
            for (int i = 0; i < n; i++) {
                max = Math.max(max, total(i));
            }
        }
        float slot = width / n;
        float gap = paddingBetweenBars < 0 ? slot / 5 : Math.min(paddingBetweenBars, slot * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            float x = left + i * slot + gap / 2;
            float center = left + i * slot + slot / 2;
            float base = bottom;
            for (int p = 0; p < 2 && max > 0; p++) {
                float height = Math.min(Math.max(part(i, p), 0) / max, 1) * (bottom - top);
                if (height > 0) {
                    paint.setColor(partColor(i, p));
                    canvas.drawRect(x, Math.max(base - height, top), x + slot - gap, base, paint);
                    base -= height;
                }
            }
            paint.setColor(bars.get(i).labelColor);
            paint.setTextSize(textSize);
            if (showBarText && total(i) > 0) {
                canvas.drawText(NumberFormat.getNumberInstance().format(total(i)), center, base - textSize * 0.3f, paint);
            }
            String name = bars.get(i).name;
            if (showAxisLabel && name != null) {
                float w = paint.measureText(name);
                if (scaleAxisLabelToFit && w > slot) {
                    paint.setTextSize(textSize * slot / w);
                    w = slot;
                }
                float cx = Math.max(left + w / 2, Math.min(center, left + width - w / 2));
                canvas.drawText(name, cx, bottom + textSize * 1.2f, paint);
            }
        }
    }
}
