package com.echo.holographlibrary;

import android.graphics.Color;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * one bar of a SleepBarGraph in two stacked parts, the first at the bottom. A second value of -1
 * (or any value not above 0) means the bar has no second part.
 */
public class SleepBar {

    int firstColor = Color.DKGRAY;
    int secondColor = Color.LTGRAY;
    int labelColor = Color.GRAY;
    String name;
    float firstValue;
    float secondValue = -1;

    public void setFirstValue(float firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(float secondValue) {
        this.secondValue = secondValue;
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setName(String name) {
        this.name = name;
    }
}
