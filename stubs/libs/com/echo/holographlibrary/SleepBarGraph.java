package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * a View (used from layouts) drawing two-part stacked bars over an axis line, scaled to the
 * largest total or to a fixed maximum.
 */
public class SleepBarGraph extends GraphView {

    public SleepBarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBars(ArrayList<SleepBar> bars) {
        this.bars = bars;
        invalidate();
    }

    /** The maximum the bars are scaled to; -1 scales them to the largest total. */
    public void setFixdMaxValue(int max) {
        fixedMax = max;
        invalidate();
    }

    public void setAxisColor(int color) {
        axisColor = color;
        invalidate();
    }
}
