package com.echo.holographlibrary;

import android.graphics.Color;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * one bar of a BarGraph (and a SleepBar's first part). Only named bars get a label under them.
 */
public class Bar {

    int color = Color.DKGRAY;
    int labelColor = Color.GRAY;
    String name;
    float value;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
