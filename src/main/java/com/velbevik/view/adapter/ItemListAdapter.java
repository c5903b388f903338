/*
 * Adapts a list of MarkerInfo to ListView rows. Each row is inflated once from getItemLayout and
 * gets the icon font when it is created. On every getView it is refilled with the item's title and
 * subtitle. Item ids come from MarkerInfo.id and are declared stable. Rows of hidden items are
 * disabled, and with showSelection the row's activated state mirrors the item's selected flag.
 */
package com.velbevik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.detail.MarkerInfo;

import java.util.List;

/**
 * List of MarkerInfo rows: the title (an icon glyph) in R.id.iconITV with the Mtrip icon font,
 * the subtitle in R.id.itemBtn1. The item id is the MarkerInfo id, so a click reports it.
 * Subclasses pick the row layout with getItemLayout.
 */
public class ItemListAdapter extends ArrayAdapter<MarkerInfo> {

    private final boolean showSelection;
    private final LayoutInflater inflater;

    /**
     * @param showSelection marks the rows of selected items as activated
     */
    public ItemListAdapter(List<MarkerInfo> items, boolean showSelection, Context context) {
        // Resource 0 is passed because getView is overridden and inflates getItemLayout itself, so
        // ArrayAdapter never inflates that resource.
        super(context, 0, items);
        this.showSelection = showSelection;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Row layout; it should hold R.id.iconITV and R.id.itemBtn1.
     */
    public int getItemLayout() {
        return R.layout.list_view_v3_item;
    }

    @Override
    public long getItemId(int position) {
        MarkerInfo item = getItem(position);
        // A null entry in the list yields -1 instead of a NullPointerException.
        return item == null ? -1 : item.id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        MarkerInfo item = getItem(position);
        // Only non-null items whose visible flag is set can be clicked.
        return item != null && item.visible;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // The typeface is set only when a row is first inflated. Recycled rows keep it, so only
        // the texts and the activated state are refilled below.
        if (view == null) {
            view = inflater.inflate(getItemLayout(), parent, false);
            TextView icon = (TextView) view.findViewById(R.id.iconITV);
            if (icon != null) {
                icon.setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
            }
        }
        MarkerInfo item = getItem(position);
        TextView icon = (TextView) view.findViewById(R.id.iconITV);
        TextView label = (TextView) view.findViewById(R.id.itemBtn1);
        if (icon != null) {
            icon.setText(item == null ? "" : item.title);
        }
        if (label != null) {
            label.setText(item == null ? "" : item.subtitle);
        }
        // Without showSelection the activated state is never touched and stays as the inflated
        // layout left it.
        if (showSelection) {
            view.setActivated(item != null && item.selected);
        }
        return view;
    }
}
