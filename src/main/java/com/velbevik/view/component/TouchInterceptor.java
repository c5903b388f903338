/*
 * Drag state lives in a few fields shared by the touch handlers and dispatchDraw: dragging decides
 * whether touches are taken, dragPosition tracks the list position under the finger, and dragTop
 * is where the row bitmap is painted. The list reorders nothing itself; rows move only as the
 * adapter changes its data in onItemMove.
 */
package com.velbevik.view.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view whose rows can be dragged to another place. A row's drag handle calls startDrag on
 * touch down; while the finger moves, a copy of the row follows it, and each time it passes over
 * another row the adapter (a DragSortListener) is told to move the item. On release the copy
 * slides into place and the adapter hears onDragFinished.
 */
public class TouchInterceptor extends ListView {

    /**
     * Implemented by the adapter of a TouchInterceptor.
     */
    public interface DragSortListener {
        /**
         * The dragged item, with the given id, passed from one list position to another.
         */
        void onItemMove(int fromIndex, int toIndex, long id);

        /**
         * The finger was lifted.
         */
        void onDragFinished();
    }

    private boolean dragging;
    private int dragPosition = INVALID_POSITION;
    /**
     * The int id passed to startDrag is widened to long and handed back unchanged in every
     * onItemMove.
     */
    private long dragItemId;
    private Bitmap dragBitmap;
    private float dragTop;
    /** Distance between the finger and the top of the dragged row. */
    private float touchOffset;
    private final Paint dragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ValueAnimator settleAnimator;

    public TouchInterceptor(Context context) {
        super(context);
    }

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts dragging the given row, which belongs to the item with the given id.
     */
    public void startDrag(View row, int id, MotionEvent event) {
        int position = getPositionForView(row);
        // A row that is not a child of this list is ignored and no drag starts.
        if (position == INVALID_POSITION) {
            return;
        }
        // Cancelling first matters: ValueAnimator.cancel runs onAnimationEnd, which clears the
        // drag image, so it has to happen before the new snapshot is stored or the new bitmap
        // would be recycled.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        dragging = true;
        dragPosition = position;
        dragItemId = id;
        dragTop = row.getTop();
        // Both values are screen coordinates, so this is the finger's distance below the row's top
        // edge; dragTo subtracts it from each y to keep the bitmap under the same point.
        touchOffset = event.getRawY() - locationOnScreenY(row);
        dragBitmap = snapshot(row);
        dragPaint.setAlpha(200);
        invalidate();
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag is on, the whole gesture comes to this list's onTouchEvent and no child sees
        // it.
        if (dragging) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragTo(ev.getY());
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void dragTo(float y) {
        dragTop = y - touchOffset;
        // The row is looked up at the horizontal middle, so only the finger's height matters;
        // INVALID_POSITION, such as over a gap, keeps the old target.
        int target = pointToPosition(getWidth() / 2, (int) y);
        if (target != INVALID_POSITION && target != dragPosition) {
            int from = dragPosition;
            dragPosition = target;
            ListAdapter adapter = getAdapter();
            if (adapter instanceof DragSortListener) {
                ((DragSortListener) adapter).onItemMove(from, target, dragItemId);
            }
        }
        // Scrolls when the finger reaches the top or bottom edge.
        int edge = getHeight() / 8;
        // Example: with a height of 800 the edge band is 100 px, and each move inside it scrolls
        // 50 px over 50 ms.
        if (y < edge) {
            smoothScrollBy(-edge / 2, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 2, 50);
        }
        invalidate();
    }

    private void stopDrag() {
        dragging = false;
        // The adapter hears onDragFinished before the settle animation starts, while the bitmap is
        // still drawn.
        ListAdapter adapter = getAdapter();
        if (adapter instanceof DragSortListener) {
            ((DragSortListener) adapter).onDragFinished();
        }
        // The target row's child index is its position minus the first visible one; getChildAt
        // gives null when that row is scrolled off, and the bitmap then settles where it already
        // is.
        View target = dragPosition == INVALID_POSITION ? null : getChildAt(dragPosition - getFirstVisiblePosition());
        float endTop = target != null ? target.getTop() : dragTop;
        settleAnimator = ValueAnimator.ofFloat(dragTop, endTop);
        settleAnimator.setDuration(150);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragTop = (Float) animation.getAnimatedValue();
            }
        });
        settleAnimator.addUpdateListener(new AnimationInvalidator(this));
        settleAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                clearDragImage();
            }
        });
        settleAnimator.start();
    }

    private void clearDragImage() {
        if (dragBitmap != null && !dragging) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        dragPosition = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragTop, dragPaint);
        }
    }

    private static Bitmap snapshot(View row) {
        // Bitmap.createBitmap rejects a zero size, so an unmeasured row still gets a 1 by 1
        // bitmap.
        int w = Math.max(1, row.getWidth());
        int h = Math.max(1, row.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static float locationOnScreenY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
