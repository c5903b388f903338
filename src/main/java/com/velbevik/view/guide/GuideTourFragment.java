/*
 * Shows the rows from Poi.queryBookedPoiPrices in a RecyclerView, with one extra "more" cell after
 * the last row. The loader with id 0 starts in onActivityCreated and reads the cursor on a
 * background thread. onLoadFinished then wraps that cursor in a new MoreAdapter. Tapping a row
 * first updates the tag selection in an AsyncTask and then opens PoiDialogFragment for that row.
 * onLoaderReset and onDestroy detach the adapter, and onDestroy also nulls recyclerView so that
 * later loader callbacks do nothing.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.TagQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

public final class GuideTourFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_tour_activities_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.moreListView);
        recyclerView.setHasFixedSize(true);
        // Converts 6 dp to pixels once per view creation; the decoration below captures this
        // value.
        final int spacing = AppUtils.dpToPx(6, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect,
                                       View view, RecyclerView parent, RecyclerView.State state) {
                // Each child gets a right-hand gap of spacing pixels, and its bottom and left
                // offsets are zero; top is not assigned here.
                outRect.bottom = 0;
                outRect.left = 0;
                outRect.right = spacing;
                outRect.left = 0;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 with no arguments; onDestroy destroys the same id.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {

            @Override
            public Object loadInBackground() {
                // Runs on the loader's background thread, not the main thread.
                return loadCursor();
            }

            private Cursor loadCursor() {
                try {
                    // On any exception the error is logged and a null cursor is returned, which
                    // onLoadFinished still passes to a new MoreAdapter.
                    return AppUtils.prepareCursor(Poi.queryBookedPoiPrices(getDatabase()));
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Drops results that arrive once the activity is unavailable or once onDestroy has cleared
        // recyclerView.
        if (isActivityUnavailable() || recyclerView == null) {
            return;
        }
        // Each finished load installs a fresh adapter instead of swapping the cursor into the
        // existing one.
        recyclerView.setAdapter(new MoreAdapter(data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (isActivityUnavailable() || null == recyclerView) {
            return;
        } else {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the loader before the view reference is dropped, so no further callbacks reach
        // this fragment's list.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
    }

    /**
     * Binds cursor rows to ItemHolder cells and adds one trailing MORE_TYPE cell. It looks up
     * column positions by name each time a cursor is supplied.
     */
    final class MoreAdapter extends CursorRecyclerAdapter {

        /**
         * View type reserved for the trailing "more" cell.
         */
        private static final int MORE_TYPE = 10;

        private int mtripIdIndex;

        private int idIndex;

        /**
         * These defaults stay in effect only when initColumns receives a null cursor; in that case
         * idIndex and mtripIdIndex stay 0.
         */
        private int nameIndex = 1;

        private int pictureIndex = 2;

        private int pictureIdIndex = 3;

        private MoreAdapter(Cursor cursor) {
            super(cursor);
            initColumns(cursor);
        }

        private void initColumns(Cursor data) {
            if (null == data) {
                return;
            }
            // getColumnIndex returns -1 for a column the query does not supply.
            idIndex = data.getColumnIndex("_id");
            nameIndex = data.getColumnIndex("ZA_ZNAME");
            pictureIndex = data.getColumnIndex("ZA_ZPICTURE");
            pictureIdIndex = data.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            mtripIdIndex = data.getColumnIndex("ZIDMTRIP");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The "more" cell is sized to a fifth of the screen height and a third of its width;
            // for example, a 1920 by 1080 px screen gives a 384 px high, 360 px wide cell.
            if (viewType == MORE_TYPE) {
                LayoutInflater inflater = (LayoutInflater) GuideTourFragment.this.getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.guide_tour_and_activities_more_item_row, parent, false);
                view.getLayoutParams().height = activityHelper.screenHeight / 5;
                view.getLayoutParams().width = activityHelper.screenWidth / 3;
                view.setOnClickListener(new MoreClickListener(this));
                // Uses an empty anonymous holder because bindView never binds data into this cell.
                return new RecyclerView.ViewHolder(view) {
                };
            } else {
                return new ItemHolder(
                        ((LayoutInflater) GuideTourFragment.this.getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.guide_tour_and_activities_row, parent, false));
            }
        }

        public int getItemViewType(int position) {
            // The last position is always the "more" cell; for example, a 4-row cursor gives 5
            // items, and position 4 returns MORE_TYPE.
            if (position == getItemCount() - 1) {
                return MORE_TYPE;
            }
            return super.getItemViewType(position);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Refreshes the indexes before the swap so that later binds read the new cursor's
            // columns.
            initColumns(cursor);
            return super.swapCursor(cursor);
        }

        // One extra row at the end for the "more" item.
        public int getItemCount() {
            return super.getItemCount() + 1;
        }

        @Override
        public void bindView(RecyclerView.ViewHolder viewHolder, Cursor data, int position) {
            // The "more" cell has no cursor row, so it returns before any column is read.
            if (getItemViewType(position) == MORE_TYPE) {
                return;
            }
            ItemHolder holder = (ItemHolder) viewHolder;
            ImageLoader.loadImageForPath(holder.photoView, data.getString(pictureIndex), data.getInt(pictureIdIndex));
            holder.titleView.setText(data.getString(nameIndex));
            // Stores both ids on the holder so that onClick can use them without the cursor.
            holder.mtripId = data.getInt(mtripIdIndex);
            holder.id = data.getInt(idIndex);
        }

        /**
         * Row cell that sizes itself from the screen dimensions, falls back to a default image
         * when loading fails, and handles its own clicks.
         */
        final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public int id;

            public int mtripId;

            public final TextView titleView;

            public ImageViewWithCallBack photoView;

            public ItemHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.titleNameTV);
                photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);

                // The row is a fifth of the screen high and half the width minus a twentieth; for
                // a 1080 px width that is 540 - 54 = 486 px. The photo is then given the same
                // size.
                view.getLayoutParams().height = activityHelper.screenHeight / 5;
                view.getLayoutParams().width =
                        activityHelper.screenWidth / 2 -
                                (activityHelper.screenWidth / 20);
                photoView.getLayoutParams().height = view.getLayoutParams().height;
                photoView.getLayoutParams().width = view.getLayoutParams().width;

                photoView.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onImageLoaded() {

                    }

                    @Override
                    public boolean onImageFailed() {
                        // When the image fails to load, shows the bundled default destination
                        // background instead.
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(AppUtils.decodeResource(getResources(),
                                R.drawable.default_destination_bkg));
                        return false;
                    }
                });

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Runs the tag update off the main thread and opens the dialog only after the
                // update finishes, in onPostExecute.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return updateSelection();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Skips the dialog when the activity became unavailable during the
                        // background work.
                        if (!isActivityUnavailable()) {
                            // Passes this row's id, mtrip id and current adapter position to the
                            // pager dialog.
                            PoiDialogFragment.showPoiWithPager(getChildFragmentManager(), 1000, id,
                                    mtripId, true, getAdapterPosition());
                        }
                    }

                    private Void updateSelection() {
                        try {
                            // Any exception is logged and swallowed, so onPostExecute still runs
                            // and the dialog still opens.
                            Context context = getActivity().getApplicationContext();
                            TagQueries.updateTagSelection(mtripId, false, -1, MtripDao.getInstance(context),
                                    Boolean.TRUE);
                        } catch (Exception ex) {
                            AppUtils.logException(ex, false);
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }
}
