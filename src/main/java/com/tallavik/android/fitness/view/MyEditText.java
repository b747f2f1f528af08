package com.tallavik.android.fitness.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A number field that refuses typed or pasted text whose value would fall outside the range set
 * by setRange (min included, max excluded). Deleting is always allowed; the owner corrects an
 * empty or too low value when the field is committed.
 */
public class MyEditText extends EditText {

    private int min;
    private int maxExclusive = Integer.MAX_VALUE;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        InputFilter[] filters = getFilters();
        InputFilter[] all = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, all, 0, filters.length);
        all[filters.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (start == end) {
                    return null;
                }
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                try {
                    int value = Integer.parseInt(result);
                    if (value >= min && value < maxExclusive) {
                        return null;
                    }
                } catch (NumberFormatException e) {
                    // not a number: refused
                }
                return dest.subSequence(dstart, dend);
            }
        };
        setFilters(all);
    }

    public void setRange(int min, int maxExclusive) {
        this.min = min;
        this.maxExclusive = maxExclusive;
    }
}
