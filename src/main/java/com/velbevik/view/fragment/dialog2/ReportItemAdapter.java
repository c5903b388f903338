/*
 * Adapter for the report dialog's list that passes the items and context to ItemListAdapter with a
 * false flag, supplies the navigation item row layout, and keeps the dialog that created it.
 */
package com.velbevik.view.fragment.dialog2;

import android.content.Context;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.adapter.ItemListAdapter;

import java.util.List;

final class ReportItemAdapter
  extends ItemListAdapter
{
  final ReportPoiErrorDialog reportDialog;
  
  ReportItemAdapter(ReportPoiErrorDialog dialog, List list, Context context)
  {
    super(list, false, context);
    this.reportDialog = dialog;
  }
  
  public final int getItemLayout()
  {
    return R.layout.list_view_v3_item_navigation;
  }
}
