/*
 * Lists ancillary links from the DAO in a cursor-backed dialog; tapping a row, or a load that
 * yields exactly one row, opens that row's url in a web dialog through AppNavigator and dismisses
 * the picker. loadCursor turns queryAncillaries into a Cursor on the loader thread, and
 * applyCursor hands it to the base class before checking for a single row. ItemCursorAdapter
 * re-reads its column indexes whenever a cursor is set, and ViewHolder styles each row. showDialog
 * replaces any picker already shown under the same tag.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

/**
 * {@link DialogFragment} for selecting ancillary or link
 */
public class LinkPickerDialogFragment extends CursorListFragment {
  /**
   * Adapter for displaying links
   */
  private final class ItemCursorAdapter extends ResourceCursorAdapter {
    /**
     * Column indexes looked up by name; getColumnIndex gives -1 when a column is absent.
     */
    private int titleColumn;
    private int iconColumn;

    private ItemCursorAdapter() {
      // Starts with no cursor, so bindColumns(null) returns at once and both indexes stay 0 until
      // swapCursor or changeCursor supplies one.
      super(getActivity().getApplicationContext(), R.layout.list_view_v3_item, null, 0);

      /* init binding resources */
      bindColumns(null);
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.ResourceCursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Each new row gets a ViewHolder tag so bindView avoids repeated findViewById calls.
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = li.inflate(R.layout.list_view_v3_item, parent, false);
      v.setTag(new ViewHolder(v));
      return v;
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.ResourceCursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
      // Relies on the tag set in newView; rows from elsewhere would fail the cast.
      ViewHolder vh = (ViewHolder) view.getTag();
      vh.titleView.setText(cursor.getString(titleColumn));
      vh.iconView.setText(cursor.getString(iconColumn));
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#changeCursor(android.database.Cursor)
     */
    @Override
    public final void changeCursor(Cursor cursor) {
      /* rebind columns */
      bindColumns(cursor);
      // Columns are rebound before super so any rebinding triggered by the change reads the new
      // indexes.
      super.changeCursor(cursor);
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#swapCursor(android.database.Cursor)
     */
    @Override
    public final Cursor swapCursor(Cursor cursor) {
      /* rebind columns */
      bindColumns(cursor);
      // Same ordering as changeCursor: new indexes first, then the cursor swap that refreshes the
      // rows.
      return super.swapCursor(cursor);
    }

    /**
     * Init binding resources
     * 
     * @param cursor {@link Cursor}
     */
    private final void bindColumns(Cursor cursor) {
      // A null cursor keeps the previous indexes rather than resetting them.
      if (cursor == null) {
        return;
      }
      titleColumn = cursor.getColumnIndex("title");
      iconColumn = cursor.getColumnIndex("icon");
    }
  
  };

  /**
   * Holder from view
   */
  public final static class ViewHolder {

    public final TextView titleView;
    public final TextView iconView;

    public ViewHolder(final View view) {
      // Title and icon share the dark grey color; the icon text is drawn with the ancillaries
      // font.
      titleView = (TextView) view.findViewById(R.id.itemBtn1);

      final Context context = view.getContext();
      final int color = AppUtils.getColor(context, R.color.TGDarkGreyColor);
      titleView.setTextColor(color);

      iconView = (TextView) view.findViewById(R.id.iconITV);
      iconView.setTypeface(FontProvider.getMtripAncillariesFont(context));
      iconView.setTextColor(color);
    }
  };

  public LinkPickerDialogFragment() {
    super();
  }

  /**
   * Dismiss any active picker dialog and show a fresh one<br>
   * 
   * @param fm {@link FragmentManager}
   */
  public static void showDialog(final FragmentManager fm) {

    // Class.toString yields "class " plus the full class name, a tag shared by every instance, so
    // at most one picker stays open.
    final String tag = LinkPickerDialogFragment.class.toString();

    /* dismiss previous picker dialog if exists */
    DialogResultHelper.dismissByTag(fm, tag);

    /* create new picker dialog */
    final LinkPickerDialogFragment dialog = new LinkPickerDialogFragment();
    // An empty bundle, so the argument-based result helpers find arguments but no stored keys.
    dialog.setArguments(new Bundle());
    dialog.show(fm, tag);
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.CursorListFragment#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // For a cursor adapter getItem returns the shared cursor moved to that row.
    final Cursor cursor = (Cursor) adapter.getItem(position);
    if (cursor != null) {

      final String url = cursor.getString(cursor.getColumnIndex("url"));
      final String title = cursor.getString(cursor.getColumnIndex("title"));
      AppNavigator.showWebDialogSimple(getActivity().getSupportFragmentManager(), title, url, false);
    }
    // Dismisses even when no row cursor was available.
    dismiss();
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.CursorListFragment#loadCursor()
   */
  @Override
  protected final Cursor loadCursor() {
    // Runs in the base loader's background thread; any exception there makes the base loader
    // deliver null.
    return AppUtils.toCursor(AncillaryInfo.queryAncillaries(MtripDao.getInstance(getActivity().getApplicationContext())));
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.CursorListFragment#applyCursor(android.support.v4.content.Loader, android.database.Cursor)
   */
  @Override
  public final void applyCursor(Loader<Cursor> loader, Cursor data) {
    // The base class swaps the cursor only if the activity is present and an adapter exists, but
    // the single-row check below runs either way. A count of 1 opens that row and dismisses;
    // counts of 0 or 2 leave the list showing.
    super.applyCursor(loader, data);

    if (data != null && data.getCount() == 1 && data.moveToFirst()) {
      final String url = data.getString(data.getColumnIndex("url"));
      final String title = data.getString(data.getColumnIndex("title"));
      AppNavigator.showWebDialogSimple(getActivity().getSupportFragmentManager(), title, url, false);
      dismiss();
    }
  }

  /* (non-Javadoc)
   * @see com.velbevik.view.fragment.dialog.CursorListFragment#createAdapter()
   */
  @Override
  protected final ResourceCursorAdapter createAdapter() {
    // Created in ListDialogFragment.onCreateDialog with no cursor, so its count is 0 there and the
    // base class's one-item shortcut never fires; applyCursor handles the single-row case instead.
    return new ItemCursorAdapter();
  }

  @Override
  protected final int getResultCode() {
    // Returned as the request id; this class's own onItemClick reports no selection, so only
    // inherited code calling getResultCode uses it.
    return 104943;
  }
}
