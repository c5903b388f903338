/*
 * A ListView that changes only the declared type of getAdapter, so callers get a BaseAdapter and
 * can call notifyDataSetChanged without casting; the constructors only pass their arguments
 * through.
 */
package com.velbevik.view.fragment.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * The chat's message list: a ListView whose adapter is handed back as the BaseAdapter it is, so
 * listeners can tell it that its data changed.
 */
public class MessageListView extends ListView {

    public MessageListView(Context context) {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseAdapter getAdapter() {
        // Only a BaseAdapter may be set on this list; any other adapter makes this cast throw
        // ClassCastException.
        return (BaseAdapter) super.getAdapter();
    }
}
