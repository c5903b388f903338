/*
 * Base for pagers driven by a previous and a next control. bindViews wires both views, and their
 * direct children, to listeners that call movePrevious or moveNext. Subclasses hold the items and
 * decide how position and current change. enabledColor and disabledColor are resolved here for
 * subclasses to use when they draw the enable state.
 */
package com.velbevik.view.component.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public abstract class NavigablePager<T> {

	protected int enabledColor;
	protected int disabledColor;
	protected int position;
	protected T current;

	protected View previousView;
	protected View nextView;

	/**
	 * Skips a view that is still null, as it is before bindViews.
	 */
	public final void setVisibility2(int visibility) {
		if (nextView != null)
			nextView.setVisibility(visibility);
		if (previousView != null)
			previousView.setVisibility(visibility);

	}

	/**
	 * Must run before any move or enable call, since nextView and previousView stay null until
	 * then; both arguments must be non-null.
	 */
	protected void bindViews(View previous, View next) {
		enabledColor = resolveEnabledColor(previous.getContext());
		disabledColor = resolveDisabledColor(previous.getContext());

		nextView = next;
		previousView = previous;

		// Only the first level of children gets the listener, so a tap on a child that takes
		// clicks still pages.
		if (next instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) next;
			for (int i = 0, count = group.getChildCount(); i < count; i++) {
				group.getChildAt(i).setOnClickListener(nextListener);
			}
		}

		if (previous instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) previous;
			for (int i = 0, count = group.getChildCount(); i < count; i++) {
				group.getChildAt(i).setOnClickListener(previousListener);
			}
		}

		previous.setOnClickListener(previousListener);
		next.setOnClickListener(nextListener);

	}

	protected int resolveEnabledColor(Context context) {
		return AppUtils.getColor(context, R.color.MainTxtWhiteColor);
	}

	protected int resolveDisabledColor(Context context) {
		return AppUtils.getColor(context, R.color.TGLightGreyColor);
	}

	protected abstract void setNextEnabled(View nextView, boolean enabled);

	protected abstract void setPreviousEnabled(View previousView, boolean enabled);

	protected abstract void onMovedNext();

	protected abstract void onMovedPrevious();

	public final T getCurrent() {
		return current;
	}

	protected abstract void moveNext();

	public abstract void movePrevious();

	/**
	 * Field initializers run before any subclass constructor body, so these exist when subclass
	 * constructors call bindViews.
	 */
	final View.OnClickListener previousListener = new PreviousClickListener(this);
	final View.OnClickListener nextListener = new NextClickListener(this);

}
