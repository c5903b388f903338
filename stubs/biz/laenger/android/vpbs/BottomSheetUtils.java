/*
 * Stand-in for the vpbs library's helper (biz.laenger.android.vpbs.BottomSheetUtils): a small
 * working replacement for the served design library's BottomSheetBehavior. That behavior drags
 * along with the first nested-scrolling view it finds inside the sheet, which in a ViewPager may
 * be a page off screen. setupViewPager(pager) keeps nested scrolling on only in the page shown
 * (turning it back on where it was on before) and lays the sheet out again when the page
 * changes, so the sheet follows the visible page. Without a bottom sheet above the pager it does
 * nothing.
 */
package biz.laenger.android.vpbs;

import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    public static void setupViewPager(final ViewPager viewPager) {
        final View bottomSheet = findBottomSheetParent(viewPager);
        if (bottomSheet == null) {
            return;
        }
        final Map<View, Boolean> disabled = new WeakHashMap<>();
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                View current = currentPage(viewPager);
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    View page = viewPager.getChildAt(i);
                    if (page == current) {
                        restore(page, disabled);
                    } else {
                        disable(page, disabled);
                    }
                }
                bottomSheet.requestLayout();
            }
        };
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.post(update);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.post(update);
                }
            }
        });
        viewPager.post(update);
    }

    /** The nearest ancestor laid out by a CoordinatorLayout with a BottomSheetBehavior. */
    private static View findBottomSheetParent(View view) {
        View current = view;
        while (current != null) {
            ViewGroup.LayoutParams params = current.getLayoutParams();
            // This accepts a plain BottomSheetBehavior; the library's helper looks for its own
            // ViewPagerBottomSheetBehavior and, on a page change, has that behavior pick the
            // scrolling child again instead of turning nested scrolling off and on.
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
                return current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /** The page child whose left edge is nearest the pager's scroll position. */
    private static View currentPage(ViewPager viewPager) {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) params).isDecor) {
                continue;
            }
            int distance = Math.abs(child.getLeft() - viewPager.getScrollX());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    private static void disable(View view, Map<View, Boolean> disabled) {
        if (ViewCompat.isNestedScrollingEnabled(view)) {
            ViewCompat.setNestedScrollingEnabled(view, false);
            disabled.put(view, Boolean.TRUE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                disable(group.getChildAt(i), disabled);
            }
        }
    }

    private static void restore(View view, Map<View, Boolean> disabled) {
        if (disabled.remove(view) != null) {
            ViewCompat.setNestedScrollingEnabled(view, true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                restore(group.getChildAt(i), disabled);
            }
        }
    }
}
