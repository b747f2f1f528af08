package com.echo.holographlibrary;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * a View (used from layouts) drawing its bars scaled to the largest value.
 */
public class BarGraph extends GraphView {

    private ArrayList<Bar> bars = new ArrayList<Bar>();

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBars(ArrayList<Bar> bars) {
        this.bars = bars;
        invalidate();
    }

    @Override
    int barCount() {
        return bars.size();
    }

    @Override
    float part(int i, int part) {
        return part == 0 ? bars.get(i).value : 0;
    }

    @Override
    int partColor(int i, int part) {
        return bars.get(i).color;
    }

    @Override
    String name(int i) {
        return bars.get(i).name;
    }

    @Override
    int labelColor(int i) {
        return bars.get(i).labelColor;
    }
}
