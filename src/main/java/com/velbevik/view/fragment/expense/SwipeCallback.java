/*
 * Turns a left swipe on an expense row into a removal request on the fragment's ExpenseAdapter and
 * paints a background in the destructive colour with a white clear icon behind the sliding row.
 * With undo enabled the row is only marked and its deletion scheduled; otherwise it is removed
 * from the list at once. Rows already marked report no swipe directions, so they cannot be swiped
 * again.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

final class SwipeCallback extends ItemTouchHelper.SimpleCallback {
	final ExpenseListFragment f;
	Drawable background;
	/**
	 * Set once the drawables and margin are built on the first draw, so later frames reuse them.
	 */
	boolean initialized;
	Drawable deleteIcon;
	int iconMargin;

	SwipeCallback(ExpenseListFragment f) {
		// No drag directions and only left swipes; onMove refuses every move, so rows cannot be
		// reordered.
		super(0, ItemTouchHelper.LEFT);
		this.f = f;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
		int position = viewHolder.getAdapterPosition();
		ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) f.recyclerView.getAdapter();

		if (adapter.undoEnabled) {
			adapter.markForRemoval(position);
		} else {
			adapter.removeItem(position);
		}
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
							float dX, float dY, int actionState, boolean isCurrentlyActive) {

		View itemView = viewHolder.itemView;
		// A holder with no adapter position, for example while its row is being removed, gets
		// nothing drawn.
		if (viewHolder.getAdapterPosition() == -1) {
			return;
		}

		if (!initialized) {
			background = new ColorDrawable(AppUtils.getColor(f.getActivity().getApplicationContext(), R.color.buttonDestructiveColor));

			Context context = f.getActivity().getApplicationContext();
			deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_24dp);
			if (deleteIcon != null) {
				deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			}
			iconMargin = (int) f.getResources().getDimension(R.dimen.ic_clear_margin);

			initialized = true;
		}

		// draw background
		background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
		// The bounds run from right + dX to the right edge, and dX is negative for a left swipe,
		// so a row ending at x=1080 dragged by -300 gets a strip from 780 to 1080 that grows with
		// the swipe.
		background.draw(c);

		// draw x mark
		int itemHeight = itemView.getBottom() - itemView.getTop();
		int intrinsicWidth = deleteIcon.getIntrinsicWidth();
		int intrinsicHeight = deleteIcon.getIntrinsicWidth();

		// The icon sits iconMargin from the row's right edge and is centred vertically: a 200px
		// row with a 48px icon gets its top 76px below the row top.
		int xMarkLeft = itemView.getRight() - iconMargin - intrinsicWidth;
		int xMarkRight = itemView.getRight() - iconMargin;
		int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
		int xMarkBottom = xMarkTop + intrinsicHeight;
		deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

		deleteIcon.draw(c);

		// Called after painting, so the default implementation moves the row over the drawn
		// background.
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		int position = viewHolder.getAdapterPosition();
		ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) recyclerView.getAdapter();
		// A row already waiting for its delayed delete returns 0 swipe directions, so it cannot be
		// swiped again before undo or removal.
		if (adapter.undoEnabled && adapter.isMarkedForRemoval(position)) {
			return 0;
		} else {
			return super.getSwipeDirs(recyclerView, viewHolder);
		}
	}

}
