/*
 * Holds one LinearLayout strip of TextView tabs inside a horizontal scroll view. The pager's
 * page-change listener and tab clicks both lead to select, which restyles the old and new tab,
 * marks a scroll as pending and requests layout and redraw. onLayout then does the centring scroll
 * once the tabs have their positions. dispatchDraw paints the underline under the selected tab
 * after the children are drawn.
 */
package com.tallavik.android.fitness.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs over a ViewPager, one per page, titled by the adapter's getPageTitle.
 * The selected page's tab is bold and underlined and scrolled into the middle; tapping a tab
 * selects its page. setViewPager builds the tabs again each time it is called, for a new adapter.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    /**
     * -1 means no tab; tab(-1) returns null, so select and the drawing code skip it.
     */
    private int selected = -1;
    /**
     * Set by select and cleared by onLayout, so the centring scroll happens once per selection and
     * only after layout.
     */
    private boolean scrollPending;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // The old pager must lose the listener, or its page changes would keep selecting tabs in
        // this strip.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        // Reset because the previous index refers to tabs that were just removed.
        selected = -1;
        // 12 dp in pixels. Tabs get 1.5 times that at the sides: at density 2 that is 24 px top
        // and bottom and 24 + 12 = 36 px left and right.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs but still gets the listener below.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding + padding / 2, padding, padding + padding / 2, padding);
            tab.setAlpha(0.6f);
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves the pager; restyling comes back through the page listener.
                    SlidingTabLayout.this.viewPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tab);
        }
        viewPager.addOnPageChangeListener(pageListener);
        // Styles the tab of the page already showing, since no page-change event reports it.
        select(viewPager.getCurrentItem());
    }

    /**
     * The tab of page position, or null when there is none.
     */
    private TextView tab(int position) {
        return position >= 0 && position < tabStrip.getChildCount() ? (TextView) tabStrip.getChildAt(position) : null;
    }

    private void select(int position) {
        TextView old = tab(selected);
        if (old != null) {
            old.setTypeface(Typeface.DEFAULT);
            old.setAlpha(0.6f);
        }
        selected = position;
        TextView tab = tab(position);
        // selected still keeps the position when it has no tab, such as an out-of-range page.
        if (tab == null) {
            return;
        }
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAlpha(1f);
        scrollPending = true;
        // The layout pass lets onLayout centre the tab at its laid-out position.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View tab = tab(selected);
        if (scrollPending && tab != null) {
            scrollPending = false;
            // With a tab at left 400, width 200, in a view 600 wide: 400 + 100 - 300 = 200.
            // HorizontalScrollView clamps values outside its scroll range.
            scrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the bar lies over them.
        super.dispatchDraw(canvas);
        TextView tab = tab(selected);
        if (tab != null) {
            // A 3 dp bar on the bottom edge, spanning the tab's left to right and coloured like
            // its text.
            float height = 3 * getResources().getDisplayMetrics().density;
            indicatorPaint.setColor(tab.getCurrentTextColor());
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
