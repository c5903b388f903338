/*
 * Holds a full-width header row of a list, colors its label with the top-bar background and
 * bottom-bar text colors, and lets setTitle change its text.
 */
package com.velbevik.view.fragment.browse.poi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public final class SeparatorViewHolder
        extends RecyclerView.ViewHolder {
  final TextView label;

  public SeparatorViewHolder(View itemView) {
    super(itemView);
    this.label = (TextView) itemView.findViewById(R.id.separatorLL);

    final Context context = itemView.getContext();

    label.setBackgroundColor(AppUtils.getColor(context, R.color.TGTopBarBkgColor));
    label.setTextColor(AppUtils.getColor(context,R.color.bottomBarTextIconColor));

    // Full span makes the header stretch across every column of a StaggeredGridLayoutManager
    // instead of sitting in one; these params replace whatever params the view had before.
    final StaggeredGridLayoutManager.LayoutParams lp =
            new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    lp.setFullSpan(true);
    itemView.setLayoutParams(lp);

  }

  public final void setTitle(final String title){
    label.setText(title);
  }
}
