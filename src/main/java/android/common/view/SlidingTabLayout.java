/*
 * Builds a row of text tabs from a ViewPager's adapter and keeps it in step with the pager.
 * setViewPager fills the inner TabStrip and registers PageListener. From then on, each pager
 * scroll or selection goes to TabStrip.onPageScrolled, which marks the selected tab and redraws
 * the bar, and to scrollToTab, which scrolls this view. The click handlers read the viewPager
 * field when tapped, so a tap always goes to whichever pager is set at that moment.
 */
package android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page, titled with the adapter's page title. A tap on a
 * tab shows its page; a bar under the tabs follows the pager while it scrolls, and the strip
 * scrolls to keep the selected tab in view. With distributeEvenly the tabs share the width.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view, and every tab is a child of it. Tabs are added in page
     * order, so a tab's index equals its pager position.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Read only while setViewPager builds the tabs, so it must be set before that call to take
     * effect.
     */
    private boolean distributeEvenly;
    /**
     * One listener instance, so the same object can be removed from the old pager when another is
     * set.
     */
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, which the equal weights of
        // distributeEvenly need to spread the tabs over.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds the tabs from the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager) {
        // Detaching first stops the previous pager from moving a strip that no longer shows its
        // pages.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();
        viewPager = pager;
        // With a null pager the strip stays empty and no listener is registered.
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs at all.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = createTab(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title gives an empty tab, and titles are uppercased with the default locale.
            tab.setText(title == null ? "" : title.toString().toUpperCase());
            if (distributeEvenly) {
                // Zero width with weight 1 lets LinearLayout split the width equally; for example,
                // three tabs in 900 px get 300 px each.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tab.setLayoutParams(lp);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            tabStrip.addView(tab);
        }
        // Marks the pager's current page as selected and places the bar under it before any scroll
        // event arrives.
        tabStrip.onPageScrolled(pager.getCurrentItem(), 0f);
    }

    private TextView createTab(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        // 16 dp converted to pixels, for example 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    /**
     * Scrolls so the point being followed sits a third of the view's width in from the left edge.
     */
    private void scrollToTab(int position, float offset) {
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View tab = tabStrip.getChildAt(position);
        // Example: tab left 400, width 200 and offset 0.5 give a target of 500; in a 900 px view
        // the scroll x is 500 - 300 = 200. Near the start, max(0, ...) keeps the scroll from going
        // negative.
        int target = tab.getLeft() + (int) (offset * tab.getWidth());
        scrollTo(Math.max(0, target - getWidth() / 3), 0);
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A settled selection has no offset, so the bar snaps fully under the chosen tab.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Row of tabs that draws the selection bar under the selected tab.
     */
    private static final class TabStrip extends LinearLayout {
        private final Paint barPaint = new Paint();
        private final int barHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the bar would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // 3 dp converted to pixels, measured up from the strip's bottom edge.
            barHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
            barPaint.setColor(Color.WHITE);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Exactly one tab is flagged selected, so selector-based styling can mark it.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Guards against a position past the last tab, for example after the tabs were rebuilt
            // with fewer pages.
            if (getChildCount() == 0 || selectedPosition >= getChildCount()) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Between pages the bar blends this tab's edges with the next tab's edges. The last
            // tab has no next tab, so it keeps its own edges.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Example: offset 0.25, this tab spanning 0..100 and the next spanning 100..250
                // give a left edge of 25 and a right edge of 137.5.
                left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
            }
            canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), barPaint);
        }
    }
}
