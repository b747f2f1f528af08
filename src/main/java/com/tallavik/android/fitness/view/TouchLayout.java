package com.tallavik.android.fitness.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Root layout of the goals screen. A touch outside the field being edited takes the focus from it
 * (so the field commits its value) and hides the keyboard. The touch itself goes on as usual.
 */
public class TouchLayout extends LinearLayout {

    private final Rect rect = new Rect();

    public TouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout takes the focus itself, so no other field picks it up.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View focused = findFocus();
        if (ev.getAction() == MotionEvent.ACTION_DOWN && focused instanceof EditText) {
            focused.getGlobalVisibleRect(rect);
            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
