/*
 * Draws progress / max as a clockwise arc from the top over a grey ring.
 */
package com.devadvance.circularseekbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the unserved circular seek bar library, written from its caller (FragmentSummary),
 * which uses it as a progress ring: a grey ring with an arc from the top, clockwise, for
 * progress / max. setProgress can animate the arc from where it was drawn last.
 */
public class CircularSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private float shown;
    private ValueAnimator animator;

    /**
     * This stub ignores the XML attributes and handles no touch, so its colours are fixed and
     * nothing can be dragged, unlike the library view.
     */
    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress, boolean animate) {
        this.progress = progress;
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            shown = progress;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(shown, progress);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = (size - stroke) / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        if (max > 0 && shown > 0) {
            paint.setColor(0xFF4CAF50);
            canvas.drawArc(oval, -90, 360 * Math.min(shown / max, 1f), false, paint);
        }
    }
}
