/*
 * Resolves the guide cursor's column indexes once per cursor and copies each row's values into its
 * holder at bind time. The holder's click then reads those copies, so a tap needs no cursor
 * access. swapCursor resolves the indexes again before handing the cursor on. A missing column
 * gives null text or a -1 code rather than an error.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.component.list.CursorRecyclerAdapter;

/**
 * Rows of the guide home, one per guide item of the cursor from CityAreaModel.queryGuideItems.
 * A tap on the geofence item goes to onGeofenceClicked, any other item to onAction with its
 * action code, title, content keyword and target id (see GuideLinkHandler.handleAction).
 * Columns read: ZNAME (title), ZACTION (action code), ZSPECIFIC (content keyword), ZTARGET
 * (target id) and, when present, ZICON (icon glyph).
 */
final class GuideAdapter extends CursorRecyclerAdapter<GuideAdapter.ItemHolder> {

    /**
     * Receives the taps on the guide items.
     */
    interface PermissionListener {
        void onGeofenceClicked();

        /**
         * Called with the action code, the title, the content keyword and the target id, in that
         * order; the parameter names do not match these values.
         */
        void onAction(int action, String message, String target, int requestCode);
    }

    private final PermissionListener listener;
    private final LayoutInflater inflater;

    /**
     * Each index is -1 until a cursor is seen, and stays -1 when that cursor lacks the column,
     * since getColumnIndex returns -1 for an absent name.
     */
    private int nameIndex = -1;
    private int actionIndex = -1;
    private int contentIndex = -1;
    private int targetIndex = -1;
    private int iconIndex = -1;

    GuideAdapter(Cursor cursor, PermissionListener listener, Context context) {
        super(cursor);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        initColumns(cursor);
    }

    private void initColumns(Cursor cursor) {
        // A null cursor keeps the indexes of the previous one.
        if (cursor == null) {
            return;
        }
        nameIndex = cursor.getColumnIndex("ZNAME");
        actionIndex = cursor.getColumnIndex("ZACTION");
        contentIndex = cursor.getColumnIndex("ZSPECIFIC");
        targetIndex = cursor.getColumnIndex("ZTARGET");
        iconIndex = cursor.getColumnIndex("ZICON");
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indexes are updated before the base class takes the new cursor, so rows bound from it
        // read its own columns.
        initColumns(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new ItemHolder(inflater.inflate(R.layout.list_view_v3_item_navigation, parent, false));
    }

    @Override
    public void bindView(ItemHolder holder, Cursor cursor, int position) {
        // Values are kept on the holder because onClick runs later and reads them there, not from
        // the cursor. Absent columns give a null title and content and a -1 action and target.
        holder.title = nameIndex != -1 ? cursor.getString(nameIndex) : null;
        holder.action = actionIndex != -1 ? cursor.getInt(actionIndex) : -1;
        holder.content = contentIndex != -1 ? cursor.getString(contentIndex) : null;
        holder.target = targetIndex != -1 ? cursor.getInt(targetIndex) : -1;
        // The views are null when the inflated layout lacks those ids, so binding skips them.
        if (holder.titleView != null) {
            holder.titleView.setText(holder.title != null ? holder.title : "");
        }
        if (holder.iconView != null) {
            // The icon is only displayed, not stored on the holder; a missing column or a null
            // value shows empty text.
            String icon = iconIndex != -1 ? cursor.getString(iconIndex) : null;
            holder.iconView.setText(icon != null ? icon : "");
        }
    }

    /**
     * Inner rather than static, so the click can reach the adapter's listener.
     */
    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView iconView;
        final TextView titleView;
        String title;
        int action = -1;
        String content;
        int target = -1;

        ItemHolder(View itemView) {
            super(itemView);
            iconView = (TextView) itemView.findViewById(R.id.iconITV);
            titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, taps are ignored.
            if (listener == null) {
                return;
            }
            // Calling equalsIgnoreCase on the constant means a null content is not an error and
            // goes to onAction. GEOFENCE matches in any letter case, e.g. geofence.
            if ("GEOFENCE".equalsIgnoreCase(content)) {
                listener.onGeofenceClicked();
            } else {
                listener.onAction(action, title, content, target);
            }
        }
    }
}
