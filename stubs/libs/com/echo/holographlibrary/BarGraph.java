package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * a View (used from layouts) drawing its bars scaled to the largest value.
 */
public class BarGraph extends GraphView {

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        invalidate();
    }
}
