package com.echo.holographlibrary;

import android.graphics.Color;

/**
 * Stand-in for the unserved holograph chart library, written from its caller (FragmentSummary):
 * one bar of a SleepBarGraph in two stacked parts, the first (the Bar's value and colour) at the
 * bottom. A second value of -1 (or any value not above 0) means the bar has no second part.
 */
public class SleepBar extends Bar {

    int secondColor = Color.LTGRAY;
    float secondValue = -1;

    public void setFirstValue(float firstValue) {
        setValue(firstValue);
    }

    public void setSecondValue(float secondValue) {
        this.secondValue = secondValue;
    }

    public void setFirstColor(int firstColor) {
        setColor(firstColor);
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }
}
