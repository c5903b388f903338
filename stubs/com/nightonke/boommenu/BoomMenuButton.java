/*
 * Stand-in for the BoomMenu library's menu button (com.nightonke.boommenu.BoomMenuButton): a small
 * working menu widget. Closed, it is a round button showing one dot per piece; a click opens a
 * popup over it holding the buttons made from the added builders, laid out by the button-place
 * enum; a click on one of them closes the popup and calls the boom listener with that button.
 * Setting the piece-place enum starts a new set of buttons (the piece count is the number of
 * buttons the menu holds), so the app can set the menu up again without duplicates.
 * Members as the app calls them: setPiecePlaceEnum, setButtonPlaceEnum, setFrames (length of the
 * opening animation in 60-per-second frames), setOnBoomListener, a(builder) = add a button.
 */
package com.nightonke.boommenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nightonke.boommenu.b.l;

import java.util.ArrayList;
import java.util.List;

public class BoomMenuButton extends View implements View.OnClickListener {
    private final List<l.a_2> builders = new ArrayList<>();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private com.nightonke.boommenu.c.d piecePlace = com.nightonke.boommenu.c.d.DOT_4_1;
    private com.nightonke.boommenu.b.e buttonPlace = com.nightonke.boommenu.b.e.SC_4_2;
    private int frames = 30;
    private e onBoomListener;
    private PopupWindow popup;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.rgb(0x33, 0x66, 0x99));
        dotPaint.setColor(Color.WHITE);
        setClickable(true);
        setOnClickListener(this);
    }

    public void setPiecePlaceEnum(com.nightonke.boommenu.c.d piecePlace) {
        this.piecePlace = piecePlace;
        builders.clear();
        invalidate();
    }

    public void setButtonPlaceEnum(com.nightonke.boommenu.b.e buttonPlace) {
        this.buttonPlace = buttonPlace;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public void setOnBoomListener(e listener) {
        this.onBoomListener = listener;
    }

    public void a(l.a_2 builder) {
        builders.add(builder);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.85f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        int count = piecePlace.pieceCount;
        float dot = radius / 8f;
        float spacing = dot * 3f;
        float startX = cx - spacing * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, dot, dotPaint);
        }
    }

    @Override
    public void onClick(View v) {
        boom();
    }

    /** Opens the menu: one popup holding the buttons, in rows of the button-place column count. */
    private void boom() {
        if (builders.isEmpty() || (popup != null && popup.isShowing())) {
            return;
        }
        Context context = getContext();
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setGravity(Gravity.CENTER);
        rows.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        LinearLayout row = null;
        int shown = Math.min(builders.size(), piecePlace.pieceCount);
        for (int i = 0; i < shown; i++) {
            if (i % buttonPlace.columns == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER);
                rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final l button = builders.get(i).a(context);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    dismiss();
                    if (onBoomListener != null) {
                        onBoomListener.a(button);
                    }
                }
            });
            row.addView(button);
        }
        rows.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                dismiss();
            }
        });
        popup = new PopupWindow(rows, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(this, Gravity.CENTER, 0, 0);
        rows.setAlpha(0f);
        rows.animate().alpha(1f).setDuration(Math.max(0, frames) * 1000L / 60L).start();
    }

    private void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
