package com.velbevik.view.fragment.poi;

import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;

/**
 * Listener that shows the "more" indicator and sets an end margin on
 * the description text view when its text is ellipsized.
 */
final class EllipsisMarginListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Called back when the view's layout may have just changed, so
     * that we can determine whether the description text is truncated
     * and adjust accordingly (showing the "more" indicator and
     * adding the gap to the description text).
     */
    @Override
    public final void onGlobalLayout() {
        // ignore update when fragment is not attached anymore
        if (fragment.isActivityUnavailable()) {
            // The layout pass can come after the fragment has detached, so the views are not
            // touched then.
            return;
        }

        final Layout layout = fragment.descriptionTextView.getLayout();
        if (layout != null) {
            final int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last line's ellipsis count shows truncation, since ellipsizing happens
                // on the final visible line.
                final boolean truncated = (layout.getEllipsisCount(lines - 1) > 0);
                fragment.moreView.setVisibility(truncated ? View.VISIBLE : View.GONE);
                if (truncated) {
                    final int gap = (int)
                            fragment.getResources().getDimension(R.dimen.md_default_margin);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                            fragment.descriptionTextView.getLayoutParams();
                    layoutParams.setMarginEnd(gap);
                }
            }
        }

        // The listener removes itself after its first pass, even with no layout yet, so the margin
        // is never added twice.
        fragment.descriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    final BasePoiFragment fragment;
    EllipsisMarginListener(BasePoiFragment poiFragment) {
        fragment = poiFragment;
    }
}
