/*
 * Draws thin separators between RecyclerView rows. getItemOffsets reserves height pixels below
 * every row except the last, and onDraw paints a rectangle into that gap for each child on screen.
 * Both methods decide from the row's adapter position and the adapter's item count, so they always
 * agree on which rows get a line.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * One-pixel separator line under each row but the last, starting after the row's icon space and
 * stopping a margin before the right edge.
 */
public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int leftInset;
    private final int rightMargin;
    private final int height = 1;

    public DividerItemDecoration(int color, int leftInset, int rightMargin) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.leftInset = leftInset;
        this.rightMargin = rightMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // With 5 items, positions 0 to 3 get a 1-pixel bottom gap and position 4 gets none. A row
        // without an adapter position (-1), or a list with no adapter, gets no gap.
        outRect.set(0, 0, 0, position >= 0 && position < count - 1 ? height : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + leftInset;
        int right = parent.getWidth() - parent.getPaddingRight() - rightMargin;
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // This is the same test as in getItemOffsets, so a line is only drawn where a gap was
            // reserved.
            if (position < 0 || position >= count - 1) {
                continue;
            }
            // The line starts just below the child's bottom margin, which is the top of the gap
            // reserved in getItemOffsets.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
