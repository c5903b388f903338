/*
 * Static helpers that prepare a RecyclerView as a vertical list. applySpeedyLayout and its four
 * aliases install SpeedyLinearLayoutManager and a spacing decoration whose gap size and top gap
 * depend on a numeric source type. setupLinearList instead installs a plain LinearLayoutManager
 * with a DividerItemDecoration built from dimension and color resources. SpeedyLinearLayoutManager
 * reuses one scroller with a tiny time per pixel, so smooth scrolls end almost at once.
 */
package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public final class UtilsRecyclerView {
	public static void applySpeedyLayout(RecyclerView recyclerView, Context context, boolean ignoreSectionHeaders, int sourceType) {
		// Tells RecyclerView that adapter changes do not change its own size, letting it skip some
		// layout passes.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context));
		addDividerDecoration(recyclerView, context.getResources(), ignoreSectionHeaders, sourceType);
	}

	/** Same as applySpeedyLayout. */
	public static void setup(RecyclerView recyclerView, Context context, boolean ignoreSectionHeaders, int sourceType) {
		applySpeedyLayout(recyclerView, context, ignoreSectionHeaders, sourceType);
	}

	/** Same as applySpeedyLayout. */
	public static void setupList(RecyclerView recyclerView, Context context, boolean ignoreSectionHeaders, int sourceType) {
		applySpeedyLayout(recyclerView, context, ignoreSectionHeaders, sourceType);
	}

	/** Same as applySpeedyLayout. */
	public static void setupRecyclerView(RecyclerView recyclerView, Context context, boolean ignoreSectionHeaders, int sourceType) {
		applySpeedyLayout(recyclerView, context, ignoreSectionHeaders, sourceType);
	}

	/** Same as applySpeedyLayout. */
	public static void initRecyclerView(RecyclerView recyclerView, Context context, boolean ignoreSectionHeaders, int sourceType) {
		applySpeedyLayout(recyclerView, context, ignoreSectionHeaders, sourceType);
	}

	/**
	 * The decoration only sets offsets and draws nothing, so the gaps show whatever lies behind
	 * the items.
	 */
	public static void addDividerDecoration(RecyclerView recyclerView, Resources resources, final boolean ignoreSectionHeaders, final int sourceType) {
		final int dividerHeight;
		// Source types 2 and 3 use the dimension resource, truncated to whole pixels; 1, 4 and
		// every other value get 1 dp.
		if (2 == sourceType || 3 == sourceType) {
			dividerHeight = (int) resources.getDimension(R.dimen.dip_margin_left_nav);
		} else if (1 == sourceType || 4 == sourceType) {
			dividerHeight = AppUtils.dpToPx(1, resources.getDisplayMetrics());
		} else {
			dividerHeight = AppUtils.dpToPx(1, resources.getDisplayMetrics());
		}

		// dividerHeight and sourceType are fixed when the decoration is created, so later resource
		// changes do not reach it.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				final int pos = parent.getChildAdapterPosition(view);

				// Headers keep no offsets only when skipping is requested and the adapter is a
				// SectionAdapter; otherwise headers get the same gap as items.
				if (ignoreSectionHeaders) {
					RecyclerView.Adapter adapterNoAssert = parent.getAdapter();

					if (adapterNoAssert instanceof SectionAdapter) {
						SectionAdapter adapter = (SectionAdapter) adapterNoAssert;
						if (adapter.isHeader(pos)) {
							return;
						}
					}
				}

				outRect.bottom = dividerHeight;
				outRect.left = 0;
				outRect.right = 0;

				// The first item also gets a top gap, except for source types 3 and 4.
				if (pos == 0) {
					if (3 != sourceType && 4 != sourceType) {
						outRect.top = dividerHeight;
					}
				}
			}
		});
	}

	public static void setupLinearList(RecyclerView recyclerView, Context context) {
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		Resources resources = context.getResources();
		int dividerMargin = (int) resources.getDimension(R.dimen.dip_margin_left_nav);
		recyclerView.setBackgroundColor(Color.TRANSPARENT);
		int iconSpaceForSeparator = (int) resources.getDimension(R.dimen.icon_space_width_for_separtor);
		// The color is read through the RecyclerView's own context rather than the context passed
		// in.
		int separatorColor = AppUtils.getColor(recyclerView.getContext(), R.color.light_light_gray);
		recyclerView.addItemDecoration(new DividerItemDecoration(separatorColor, iconSpaceForSeparator, dividerMargin));
	}

	/**
	 * LinearLayoutManager whose smooth scrolls all run through one custom scroller.
	 */
	public static class SpeedyLinearLayoutManager extends LinearLayoutManager {
		// Default contsructor aliases
		public SpeedyLinearLayoutManager(Context context) {
			super(context);
			smoothScroller = createScroller(context);
		}

		public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
			smoothScroller = createScroller(context);
		}

		public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
			smoothScroller = createScroller(context);
		}

		private LinearSmoothScroller createScroller(Context context) {
			return new LinearSmoothScroller(context) {
				// A tiny time per pixel makes the smooth scroll almost instant.
				@Override
				protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
					// This value is milliseconds per pixel: at 480 dpi it is about 2e-7 ms, so
					// even 10,000 px take around 0.002 ms.
					return 0.0001f / displayMetrics.densityDpi;
				}

				@Override
				public PointF computeScrollVectorForPosition(int targetPosition) {
					return super.computeScrollVectorForPosition(targetPosition);
				}
			};
		}

		/**
		 * Being final, it is assigned in every constructor, and one instance serves all smooth
		 * scrolls of this manager.
		 */
		final LinearSmoothScroller smoothScroller;

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			// The target is reset on each call before the shared scroller starts.
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}
	}
}
