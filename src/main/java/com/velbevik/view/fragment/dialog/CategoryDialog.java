/*
 * Shows a list of the categories for one subject and reports the chosen one. showForSubject stores
 * the subject id in the arguments, onCreate reads it back, and onCreateView wires the list and
 * starts loader 0. The loader's background work copies the categories into an in-memory cursor,
 * with an optional leading "All" row. That cursor is swapped into CategoryAdapter, which gives the
 * "All" row a bold layout. A click sends the row's ZCATEGORY_ZIDMTRIP and the subject id to the
 * parent fragment or, failing that, to the activity, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Category;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.loader.AsyncCursorLoader;

public class CategoryDialog extends LocationFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Argument key under which showForSubject stores the subject id for onCreate to read.
     */
    private static final String KY_CURRENT_SUBJECT = "KY_CURRENT_SUBJECT";

    private CategoryAdapter adapter;

    private int subjectId;

    private ListView listView;

    public interface OnCategoryChosenListener {
        public void onCategoryChosen(int categoryIdMtrip, int subjectId);
    }

    public CategoryDialog() {
    }

    /**
     * The class name string is the tag both for dismissing through DialogResultHelper and for
     * showing, so both calls refer to the same tag.
     */
    public static void showForSubject(FragmentManager fm, int subjectId) {
        DialogResultHelper.dismissByTag(fm, CategoryDialog.class.toString());
        CategoryDialog fragment = new CategoryDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(KY_CURRENT_SUBJECT, subjectId);
        fragment.setArguments(arguments);
        fragment.show(fm, CategoryDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subjectId = getArguments().getInt(KY_CURRENT_SUBJECT);
    }

    /**
     * Drops the view references and loader 0, so a later onCreateView starts a fresh load through
     * initLoader.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        listView = null;
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_view_v3, container);
        listView = (ListView) v.findViewById(R.id.listView);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getLoaderManager().initLoader(0, null, this);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Copies the query rows into a MatrixCursor, so the query cursor can be closed in finally
        // while the adapter keeps the copied values. The "_id" column is kept because
        // CursorAdapter needs a column with that name. On any exception the error is logged and
        // null is returned, which swapCursor shows as an empty list.
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                Cursor pois = null;
                try {

                    MatrixCursor matrix = new MatrixCursor(new String[] { "_id", "ZCATEGORY_ZIDMTRIP",
                            "ZCATEGORY_ZNAME" });
                    pois = Category.queryPois(subjectId, false, getDaoService());

                    // an "All" entry is only offered when there is more than one category
                    if (pois != null && pois.getCount() > 1) {
                        // Example: with three categories the result has four rows, with "All"
                        // first as _id 0 and ZCATEGORY_ZIDMTRIP -1, so picking it reports -1. With
                        // one category the result has one row and no "All".
                        matrix.addRow(new Object[] { 0, -1, getString(R.string.All) });
                    }

                    while (pois != null && pois.moveToNext()) {
                        matrix.addRow(new Object[] { pois.getInt(pois.getColumnIndex("_id")),
                                pois.getInt(pois.getColumnIndex("ZCATEGORY_ZIDMTRIP")),
                                pois.getString(pois.getColumnIndex("ZCATEGORY_ZNAME")), });
                    }

                    return matrix;
                } catch (Exception e) {
                    AppUtils.logException(e,false);
                } finally {
                    AppUtils.closeCursor(pois);
                }
                return null;
            }
        };
    }

    /**
     * Skipped when the activity is gone or the view was destroyed, which leaves adapter null.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (!isActivityGone() && adapter != null)
            adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (!isActivityGone() && adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * getItem returns the cursor moved to pos, and a null cursor just closes the dialog. The
     * parent fragment is preferred over the activity as listener, and the dialog dismisses after
     * the callback either way.
     */
    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        Cursor cursor = (Cursor) adapter.getItem(pos);
        if (cursor == null) {
            dismiss();
            return;
        }
        if (getParentFragment() instanceof OnCategoryChosenListener) {
            ((OnCategoryChosenListener) getParentFragment()).onCategoryChosen(
                    cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP")), subjectId);
        } else if (getActivity() instanceof OnCategoryChosenListener) {
            if (getActivity() instanceof OnCategoryChosenListener)

                ((OnCategoryChosenListener) getActivity()).onCategoryChosen(
                        cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP")), subjectId);
        }

        dismiss();
    }

    /**
     * Keeps the column index of ZCATEGORY_ZNAME for the current cursor. Both cursor setters
     * refresh it before passing the cursor to the superclass, so bindView and getItemViewType read
     * the right column.
     */
    private final class CategoryAdapter extends ResourceCursorAdapter {

        private int titleColumnIndex;

        private CategoryAdapter() {

            super(CategoryDialog.this.getActivity().getApplicationContext(),
                    R.layout.list_view_v3_item_navigation_no_icon, null, 0);

            updateColumnIndex(null);

        }

        private void updateColumnIndex(Cursor c) {

            // A null cursor leaves the previous index in place. The constructor passes null, so
            // the index stays 0 until the first real cursor arrives.
            if (c == null)
                return;

            titleColumnIndex = c.getColumnIndex("ZCATEGORY_ZNAME");

        }

        /**
         * Two view types keep recycled bold and plain rows apart, so a bold view is not reused for
         * a normal category.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {

            // A row whose name matches the localized "All" string, ignoring case, gets type 0 and
            // the bold layout; every other row gets type 1.
            if (getString(R.string.All).equalsIgnoreCase(
                    ((Cursor) getItem(i)).getString(titleColumnIndex)))
                return 0;

            return 1;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int resId = getItemViewType(cursor.getPosition()) == 0 ? R.layout.list_view_v3_item_navigation_no_icon_bold
                    : R.layout.list_view_v3_item_navigation_no_icon;

            View view = inflater.inflate(resId, parent, false);
            view.setTag(new CategoryViewHolder(view));

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
            holder.title.setText(cursor.getString(titleColumnIndex));
        }

        @Override
        public void changeCursor(Cursor cursor) {
            updateColumnIndex(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            updateColumnIndex(cursor);
            return super.swapCursor(cursor);
        }
    }

    /**
     * Caches the title view so bindView does not search the row on each bind. The text colour is
     * set once, when the row is created.
     */
    static final class CategoryViewHolder {

        public final TextView title;

        public CategoryViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.itemBtn1);
            title.setTextColor(AppUtils.getColor(view.getContext(),R.color.TGDarkGreyColor));
        }
    }

    /**
     * Returns false, and location results are ignored, since the category list does not use
     * location.
     */
    @Override
    public final boolean isReceiverEnabled() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int errorCode, Location location) {
    }

}
