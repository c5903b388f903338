/*
 * Forwards a click on a row's delete button to the callbacks, passing the poiId the holder carries
 * at click time rather than when the listener was built.
 */
package com.velbevik.view.fragment.browse.poi;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
  private final PoiViewHolder holder;
  private final PoiViewHolder.Callbacks listener;

  public ItemClickListener(PoiViewHolder holder, PoiViewHolder.Callbacks listener) {
    this.holder = holder;
    this.listener = listener;
  }

  @Override
  public final void onClick(View view) {
    this.listener.onDeleteItem(this.holder.poiId);
  }
}
