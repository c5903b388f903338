/*
 * Shared holder type for list rows; it adds nothing to RecyclerView.ViewHolder and only passes the
 * row view on.
 */
package com.velbevik.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the row holders of the app's lists.
 */
public class BaseListHolder extends RecyclerView.ViewHolder {

    public BaseListHolder(View itemView) {
        super(itemView);
    }
}
