/*
 * Lists trip journals in a recycler view fed by loader 0. After each load it switches between the
 * entries layout and the empty layout and tells the host activity through HasEntriesListener.
 * onResume and every delete path reload through reloadEntries. Long press marks one journal as
 * selected and reveals its delete button, and the next touch or tap clears that state, which all
 * row holders share through selectionActive and selectedId. Swiping a row left shows a snackbar,
 * and the journal is deleted only when it times out, while Cancel rebinds the rows.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class JournalMainFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks {
    /**
     * selectionActive and selectedId change together. Long press sets true and the journal id, and
     * every clearing path sets false and -1.
     */
    private boolean selectionActive;
    private long selectedId;
    /**
     * Created in onCreateView, used by bind for the start and end dates, and nulled in onDestroy.
     */
    private DateFormat dateFormat;
    private ViewGroup noEntriesLayout;
    private ViewGroup entriesLayout;
    private StickyListHeadersRecyclerGridView recyclerView;
    private JournalAdapter adapter;

    public JournalMainFragment() {
    }

    /**
     * onLoadFinished casts the host activity to this after every load, so the activity must
     * implement it. b is true when the adapter has at least one item.
     */
    public interface HasEntriesListener {
        void onHasEntriesChanged(boolean b);
    }

    /**
     * Starts with no cursor. Column indexes are only filled in once a non-null cursor is swapped
     * in.
     */
    private final class JournalAdapter extends CursorRecyclerAdapter {
        private int idIndex;
        private int titleIndex;
        private int noteCountIndex;
        private int placeCountIndex;
        private int pictureCountIndex;
        private int startDateIndex;
        private int endDateIndex;
        private int pathIndex;

        public JournalAdapter() {
            super(null);
            this.setColumnIndexes(null);
        }

        /**
         * A null cursor leaves the previous indexes untouched. Note that the place count is last,
         * at 7, after the path column.
         */
        private void setColumnIndexes(Cursor cursor) {
            if (cursor == null)
                return;
            // Fixed column order of the journal query
            idIndex = 0;
            titleIndex = 1;
            noteCountIndex = 2;
            pictureCountIndex = 3;
            startDateIndex = 4;
            endDateIndex = 5;
            pathIndex = 6;
            placeCountIndex = 7;
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // Indexes are set before the base adapter receives the cursor, so they are already in
            // place for it.
            setColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            // Holders are reused across rows, so visibility is restored on every bind.
            holder.itemView.setVisibility(View.VISIBLE);
            ((JournalViewHolder) holder).bind(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            return new JournalViewHolder(layoutInflater.inflate(R.layout.guide_trip_journal_main_activity_row, parent, false));
        }

        /**
         * Holds one row's views. journalId is overwritten on every bind and read by the click,
         * long-click, delete and swipe handlers, so it always refers to the row currently bound.
         */
        private final class JournalViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnLongClickListener {

            private final ViewGroup deleteLayout;
            private final View deleteButton;
            public final View swipingLayout;
            public final View undoLayout;
            public final TextView titleView;
            public final TextView placeCountView;
            public final TextView noteCountView;
            public final TextView pictureCountView;
            public final TextView userPathView;
            public final ImageView photoView;
            public final TextView dateView;
            protected int journalId;

            public JournalViewHolder(View itemView) {
                super(itemView);
                swipingLayout = itemView.findViewById(R.id.swiping_layout);
                undoLayout = itemView.findViewById(R.id.undo);
                // The undo strip starts hidden. Its button only clears the selection and rebinds,
                // without touching any data.
                undoLayout.setVisibility(View.GONE);
                itemView.findViewById(R.id.undo_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View viewClicked) {
                        selectedId = -1;
                        selectionActive = false;
                        JournalAdapter.this.notifyDataSetChanged();
                        undoLayout.setVisibility(View.GONE);
                    }
                });


                // An ACTION_DOWN while a row is selected clears the selection and returns true.
                // That consumes the touch, so no click or long click fires from it.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        AppUtils.logTrace();
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && selectionActive) {
                            selectionActive = false;
                            selectedId = -1;
                            JournalAdapter.this.notifyDataSetChanged();
                            return true;
                        }
                        return false;
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.logTrace();
                        // A tap while a row is selected only clears the selection and does not
                        // open anything.
                        if (selectionActive) {
                            selectionActive = false;
                            selectedId = -1;
                            adapter.notifyDataSetChanged();
                            return;
                        }

                        AppSettings.getInstance(getActivity().getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", false);
                        // The tapped journal becomes the main one off the main thread. Any exception is
                        // swallowed, and navigation in onPostExecute still happens afterwards.
                        new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object[] params) {
                                try {
                                    getTripSession().removeJournal(journalId);
                                } catch (Exception e) {
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                super.onPostExecute(result);
                                AppNavigator.openJournalMain(getActivity(), true);
                            }
                        }.execute();
                    }
                });
                itemView.setOnLongClickListener(this);
                deleteLayout = (ViewGroup) itemView.findViewById(R.id.deleteLL);
                deleteButton = itemView.findViewById(R.id.deleteBtn);
                deleteButton.setOnClickListener(this);
                titleView = (TextView) itemView.findViewById(R.id.titleTripJournalTV);
                photoView = (ImageView) itemView.findViewById(R.id.photoIV);
                // The photo is a third of the screen width tall. For example, a 1080 px wide
                // screen gives 360 px.
                int height = activityHelper.screenWidth / 3;
                photoView.getLayoutParams().height = height;

                placeCountView = (TextView) itemView.findViewById(R.id.numberOfPlaceTV);
                noteCountView = (TextView) itemView.findViewById(R.id.numberOfNoteTV);
                pictureCountView = (TextView) itemView.findViewById(R.id.numberOfPictureTV);
                userPathView = (TextView) itemView.findViewById(R.id.userPathTV);
                dateView = (TextView) itemView.findViewById(R.id.tripDateTV);
            }

            /**
             * Returning true consumes the long press, so no click follows it. The rebind shows the
             * delete button on this row only.
             */
            @Override public boolean onLongClick(View v) {
                selectionActive = true;
                selectedId = journalId;
                adapter.notifyDataSetChanged();
                return true;
            }

            public void bind(Cursor cursor) {
                undoLayout.setVisibility(View.GONE);
                swipingLayout.setVisibility(View.VISIBLE);
                swipingLayout.setTranslationX(0);
                // The id must be read before anything else in bind, since every listener on this
                // holder relies on it.
                journalId = cursor.getInt(idIndex);
                new StringBuilder("ViewCacheAdapter.onBindView:").append(journalId);

                AppUtils.logTrace();

                String journalName = cursor.getString(titleIndex);
                titleView.setText(journalName);


                int placeCount = cursor.getInt(placeCountIndex);
                placeCountView.setText(String.valueOf(placeCount));
                int noteCount = cursor.getInt(noteCountIndex);
                noteCountView.setText(String.valueOf(noteCount));
                int pictureCount = cursor.getInt(pictureCountIndex);
                pictureCountView.setText(String.valueOf(pictureCount));

                // Both stored millis are passed through CommonUtils.localToGmt before formatting.
                long startTimestamp = cursor.getLong(startDateIndex);
                Date startTime = new Date((startTimestamp));
                startTime = new Date(CommonUtils.localToGmt(startTime.getTime()));
                long endTimestamp = cursor.getLong(endDateIndex);
                Date endTime = new Date(endTimestamp);
                endTime = new Date(CommonUtils.localToGmt(endTime.getTime()));

                // Compares day, month and year through the Date getters. The same day shows one
                // uppercased date, and different days show "START | END", each uppercased in the
                // default locale.
                if (startTime.getDate() == endTime.getDate() && startTime.getMonth() == endTime.getMonth() && startTime.getYear() == endTime.getYear()) {
                    dateView.setText(dateFormat.format(startTime).toUpperCase(Locale.getDefault()));
                } else {
                    dateView.setText(String.format("%s | %s", dateFormat.format(startTime).toUpperCase(Locale.getDefault()), dateFormat.format(endTime).toUpperCase(Locale.getDefault())));
                }


                // The journalId >= 0 check keeps the -1 cleared value from ever matching a row.
                if (selectionActive && journalId >= 0 && selectedId == journalId) {
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    deleteLayout.setVisibility(View.GONE);
                }


                String entryPicture = cursor.getString(pathIndex);
                // The picture count decides the image. With zero pictures the background and
                // bitmap are cleared and the view hidden, so a reused holder does not keep a
                // previous journal's photo.
                if (pictureCount > 0) {
                    String imageName = EntryEditorFragment.resolvePicturePath(entryPicture);
                    photoView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageByMode(imageName, photoView, true);

                } else {
                    photoView.setBackgroundDrawable(null);
                    photoView.setImageBitmap(null);
                    photoView.setBackgroundResource(0);
                    photoView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View v) {
                new StringBuilder("ViewCacheAdapter.onClick.onClick:").append(v.getId());
                AppUtils.logTrace();
                int i = v.getId();
                if (i == R.id.deleteBtn) {
                    getTripSession().deleteJournal(journalId);
                    selectedId = -1;
                    selectionActive = false;
                    reloadEntries();
                }
            }

        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cursor is taken as given, null or not.
        Cursor cursor = null != data ? (Cursor) data : null;
        // Skips the update while the activity finishes, or once onDestroy has nulled the adapter.
        if (((BaseMtripActivity)getActivity()).isFinishing()) {
            return;
        }
        if (null == adapter) {
            return;
        }

        adapter.swapCursor(cursor);
        // Zero items, including a null cursor, shows the empty layout and reports false to the
        // activity.
        if (null == adapter || adapter.getItemCount() <= 0) {
            noEntriesLayout.setVisibility(View.VISIBLE);
            entriesLayout.setVisibility(View.GONE);
            ((HasEntriesListener) getActivity()).onHasEntriesChanged(false);
        } else {
            noEntriesLayout.setVisibility(View.GONE);
            entriesLayout.setVisibility(View.VISIBLE);
            ((HasEntriesListener) getActivity()).onHasEntriesChanged(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.guide_trip_journal_main_activity_fragment, container, false);
        ImageView headerImageView = (ImageView) view.findViewById(R.id.headerIV);
        headerImageView.getLayoutParams().height = (activityHelper.screenWidth) / AppSettings.getProductId();
        headerImageView.getLayoutParams().height = (activityHelper.screenWidth) / AppSettings.getProductId();
        Context applicationContext = getActivity().getApplicationContext();
        AppSession.getInstance(applicationContext);
        String fileName = AppSession.getAppName();
        ImageLoader.loadBlurredImage(StoragePaths.getInstance(applicationContext)
                        .appendHeaderSuffix(fileName),
                "graphics",
                headerImageView, StoragePaths.getInstance(applicationContext).getGraphicsPath());

        dateFormat = AppUtils.createDateFormat(getActivity().getApplicationContext());

        noEntriesLayout = (ViewGroup) view.findViewById(R.id.noJournalEntryLL);
        entriesLayout = (ViewGroup) view.findViewById(R.id.journalEntryLL);

        // Both layouts stay invisible until the first load picks one, so neither flashes before
        // data arrives.
        noEntriesLayout.setVisibility(View.INVISIBLE);
        entriesLayout.setVisibility(View.INVISIBLE);
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applySpeedyLayout(recyclerView, getActivity().getApplicationContext(), true, 2);


        adapter = new JournalAdapter();
        recyclerView.setAdapter(adapter);

        final View coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        // Drag is declared DOWN but disabled by isLongPressDragEnabled and onMove, so only a left
        // swipe has any effect.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Only the foreground swipingLayout is handed to the default UI util, so the row's
                // background stays in place.
                if (viewHolder != null) {
                    final View foregroundView = ((JournalAdapter.JournalViewHolder) viewHolder).swipingLayout;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The id is copied now because the holder may be bound to another journal by the
                // time the snackbar is dismissed.
                final int journalId = ((JournalAdapter.JournalViewHolder) viewHolder).journalId;
                Snackbar.make(coordinatorLayout, getString(R.string.Done), Snackbar.LENGTH_LONG).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // The journal is only deleted once the undo snackbar has timed out
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                            try {
                                getTripSession().deleteJournal(journalId);
                                // Checked after the delete, so the journal is still removed when
                                // the activity is gone and only the reload is skipped.
                                if (isActivityUnavailable()) return;
                                selectedId = -1;
                                selectionActive = false;
                                reloadEntries();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).setAction(getString(R.string.Cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel drops the pending removed position and rebinds, which brings the
                        // row back.
                        adapter.clearRemovedPosition();
                        selectedId = -1;
                        selectionActive = false;
                        adapter.notifyDataSetChanged();
                    }
                }).show();
                // The removed position is set after show, from the holder's current adapter
                // position.
                adapter.setRemovedPosition(viewHolder.getAdapterPosition());
            }
        };


        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Loader id 0 is shared with reloadEntries and onDestroy.
        getLoaderManager().initLoader(0, null, this);
        // The camera button is hidden entirely when a picture cannot be taken.
        if (!AppUtils.canTakePicture(getActivity().getApplicationContext())) {
            view.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.takePictureBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppNavigator.takeCameraPhotoFromActivity((BaseMtripActivity) getActivity());
                }
            });
        }
        view.findViewById(R.id.importPictureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.requestGalleryFromActivity(getActivity());
            }
        });
        view.findViewById(R.id.writeANoteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JournalNoteEditFragment.open(getActivity().getSupportFragmentManager());
            }
        });
        view.findViewById(R.id.checkInBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectListDialog.showDialog(getActivity().getSupportFragmentManager());
            }
        });
        // The current time is stored under KY_T_J_D each time this view is built.
        AppSettings.getInstance(getActivity().getApplicationContext()).setLong("KY_T_J_D", new Date().getTime());
        return view;
    }

    /**
     * Does nothing when the activity is unavailable. Otherwise restartLoader drops the current
     * load and queries the journal list again.
     */
    public final void reloadEntries() {
        if (isActivityUnavailable()) return;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Journal");
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up journals changed elsewhere.
        reloadEntries();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Destroys loader 0, detaches the adapter and nulls the fields, so any later onLoadFinished or
     * onLoaderReset sees a null adapter and returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        dateFormat = null;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (adapter != null) {
            adapter.swapCursor(null);
            adapter = null;
        }
        if (noEntriesLayout != null) {
            noEntriesLayout.removeAllViews();
            noEntriesLayout = null;
        }
        if (entriesLayout != null) {
            entriesLayout.removeAllViews();
            entriesLayout = null;
        }
    }

    /**
     * The query runs off the main thread. Its column order must match the fixed indexes in
     * setColumnIndexes.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                return AppUtils.wrapCursor(getTripSession().getJournalListCursor());
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // After onDestroy the adapter is null, so there is nothing to release.
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(null);
    }

    /**
     * Public entry point for clearing the selection. It rebinds only when a row is actually
     * selected and the adapter still exists.
     */
    public final void clearSelection() {
        if (selectionActive && adapter != null) {
            selectionActive = false;
            selectedId = -1;
            adapter.notifyDataSetChanged();
        }
    }

}
