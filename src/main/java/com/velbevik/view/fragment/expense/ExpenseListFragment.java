/*
 * Shows the current user's expenses in a full-screen dialog, grouped under sticky section headers,
 * with swipe-to-delete and undo, a total and a button that emails an expense report. A loader
 * reads rows from the local database and inserts separator rows for the chosen sort order; a
 * code-8 broadcast or a new sort order restarts it. A swiped row is only marked for two seconds so
 * undo can cancel it, then DeleteExpenseTask deletes it on the server and, on success, locally.
 * The send button's task refetches expenses, then uploads zipped receipts to S3 or, with none,
 * requests the email directly.
 */
package com.velbevik.view.fragment.expense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.MyDefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.lybianspider.guide.libya.R;
import com.velbevik.api.ExpenseApi;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.expense.Expense;
import com.velbevik.model.expense.ExpenseCategory;
import com.velbevik.model.expense.ExpenseField;
import com.velbevik.model.expense.ExpenseHelper;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.S3Uploader;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.StickyHeaderOffsetDecoration;
import com.velbevik.view.component.IconExpenseTextView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;
import com.velbevik.model.VoyageQueries;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExpenseListFragment extends DialogResultHelper implements
        LoaderManager.LoaderCallbacks<ArrayList<Expense>>,
        DialogResultHelper.ResultListener,
        ExpenseEditFragment.Host,
        DateFilterDialog.DateOptionListener {
    /**
     * Action of the local broadcasts handled by transferReceiver, which is registered only between
     * onResume and onPause.
     */
    private final IntentFilter filter = new IntentFilter("com.velbevik.dl3");
    View coordinatorLayout;
    StickyListHeadersRecyclerGridView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private StickyHeaderOffsetDecoration itemDecoration;
    private TextView totalAmountView;
    private CurrencyInfo settings;
    WaitingButton sendButton;
    private NumberFormat currencyFormat;
    private View emptyView;
    private View filterButton;

    /**
     * Handles the integer fbMode extra: 8 restarts the expense loader so the list rereads the
     * database, 88 shows the connection-failure snackbar when the coordinator view exists, and any
     * other value, including the -1 default for a missing extra, is ignored.
     */
    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (isActivityGone()) return;
            int code = intent.getIntExtra("fbMode", -1);
            if (code == 8) {
                getLoaderManager().restartLoader(0, null, ExpenseListFragment.this);
            } else if (coordinatorLayout != null && code == 88) {
                Snackbar.make(coordinatorLayout,
                        getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "help@travelapp.example"),
                        Snackbar.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Current sort order; it picks both the query order and which separators loadExpenses inserts.
     * onCreate reads it from settings, and onDateSelected replaces and saves it.
     */
    ExpenseField sortOrder = ExpenseField.DATE;
    /**
     * Cached main voyage id; -1 means it has not been looked up yet.
     */
    private int voyageId = -1;
    /**
     * Handed to importVoyageExpenses during export; each transfer reaching COMPLETED rebinds every
     * row while the activity is present, and progress and errors are ignored.
     */
    private TransferListener transferListener = new TransferListener() {

        @Override
        public void onStateChanged(int id, TransferState state) {

            if (state == TransferState.COMPLETED) {
                if (isActivityGone()) return;
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {

        }

    };

    @Override
    public void onLoadFinished(Loader<ArrayList<Expense>> loader, ArrayList<Expense> result) {
        // The loader built in onCreateLoader always delivers an ArrayList<Expense>, which may be
        // empty but is never null.
        ArrayList<Expense> newItems = result;
        // A load can finish after the fragment lost its activity or its views, so the result is
        // then dropped.
        if (isActivityGone()) return;
        if (recyclerView == null) {
            return;
        }

        // Loading is over, so the spinner stops; without a refresh layout the view was never set
        // up and nothing is shown.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        } else {
            return;
        }
        // Each load gets a new adapter, so the undo marks and pending-removal map of the previous
        // adapter are not carried over.
        ExpenseAdapter adapter = new ExpenseAdapter(newItems);
        recyclerView.setAdapter(adapter);

        // The sticky-header decoration is built around one adapter, so the old one is removed and
        // a new one is inserted at index 0 for the new adapter.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        itemDecoration = new StickyHeaderOffsetDecoration(adapter, 0.0F, 456);
        recyclerView.addItemDecoration(itemDecoration, 0);
        // The total is recomputed from the database, as the loaded rows may have changed it.
        updateTotal();
    }

    /**
     * Adapter over the loaded rows, in which rows flagged deleted are section separators, plus the
     * undo state for swiped rows.
     */
    final class ExpenseAdapter extends RecyclerView.Adapter implements SectionAdapter {
        private final ArrayList<Expense> items;
        /**
         * Created with the current thread's looper, which is the main thread in onLoadFinished, so
         * scheduled deletions run on the main thread alongside the list updates.
         */
        private final Handler handler = new Handler();

        private ExpenseAdapter(ArrayList<Expense> items) {
            this.items = items;
            removedItems = new ArrayList<>();
        }


        /**
         * Read by SwipeCallback: while true a swipe only marks a row and schedules its deletion
         * instead of removing it at once.
         */
        boolean undoEnabled = true;
        /**
         * Maps each marked row to its scheduled runnable so the undo button can cancel it.
         */
        HashMap<Expense, Runnable> pendingRemovals = new HashMap<>();
        /**
         * Rows currently showing the undo button instead of their content.
         */
        List<Expense> removedItems;


        /**
         * Marks the row at position, rebinds it in its undo state and schedules its removal and
         * server delete 2000 ms later. A row already marked returns early, so repeated swipes
         * schedule only one delete.
         */
        public void markForRemoval(final int position) {
            final Expense expense = items.get(position);
            if (removedItems.contains(expense)) return;

            removedItems.add(expense);
            notifyItemChanged(position);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The position is looked up again when the delay ends because rows removed
                    // during the wait shift it: a row marked at 5 is found at 4 if row 2 was
                    // removed meanwhile.
                    int index = items.indexOf(expense);
                    removeItem(index);
                    // Server and local deletion run on a background task, which only updates the
                    // total and syncs if the server accepts the delete.
                    DeleteExpenseTask undoTask = new DeleteExpenseTask(ExpenseListFragment.this);
                    undoTask.execute(new Expense[]{expense});
                }
            };
            handler.postDelayed(runnable, 2000);
            pendingRemovals.put(expense, runnable);
        }

        /**
         * Drops the row at index from the undo marks and from the list, then notifies the removal
         * so the item animator can play it.
         */
        public void removeItem(final int index) {
            final Expense expense = items.get(index);

            if (removedItems.contains(expense))
                removedItems.remove(expense);
            if (items.contains(expense)) {
                items.remove(index);
                notifyItemRemoved(index);
            }
        }

        /**
         * Lets SwipeCallback disable swiping on a row that is already waiting for deletion.
         */
        public boolean isMarkedForRemoval(final int position) {
            Expense expense = items.get(position);
            return removedItems.contains(expense);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 0 is a separator row and gets the header layout; all other types get the
            // expense layout.
            if (viewType == 0) {
                View v = ((LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_hearder, parent, false);
                return new GuideIAMtripActivity.HeaderViewHolder(v);
            }
            View mainView = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.expense_item_layout, parent, false);
            // Listeners are set once per holder here and read holder.expense at click time, so
            // they follow whichever row the holder is currently bound to.
            final ExpenseViewHolder holder = new ExpenseViewHolder(mainView);

            //Undo button action on remove
            holder.undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo cancels the scheduled runnable when one is found, forgets it and clears
                    // the row's mark.
                    Runnable pendingRemovalRunnable = pendingRemovals.get(holder.expense);
                    pendingRemovals.remove(holder.expense);
                    if (pendingRemovalRunnable != null)
                        handler.removeCallbacks(pendingRemovalRunnable);
                    removedItems.remove(holder.expense);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(items.indexOf(holder.expense));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

            // Type -1 means the position has no row, so nothing is bound.
            final int type = getItemViewType(position);
            final Expense expense = getItem(position);
            if (type == 0) {
                final GuideIAMtripActivity.HeaderViewHolder holder = (GuideIAMtripActivity.HeaderViewHolder) viewHolder;
                // Separators show their label upper-cased in the header layout; a blank label
                // shows empty text.
                String title = expense.tag;
                if (!CommonUtils.isBlank(title)) {
                    holder.titleView.setText(title.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
            } else if (type != -1) {
                ExpenseViewHolder holder = (ExpenseViewHolder) viewHolder;
                // INVISIBLE keeps the row's height while the undo button takes its place, so the
                // list does not shift until the delayed removal.
                if (removedItems.contains(expense)) {
                    holder.mainLayout.setVisibility(View.INVISIBLE);
                    holder.undoButton.setVisibility(View.VISIBLE);
                } else {
                    holder.mainLayout.setVisibility(View.VISIBLE);
                    holder.undoButton.setVisibility(View.INVISIBLE);
                }
                holder.bind(expense);
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Row types: -1 for a position outside the list, 0 for a separator, 1001 for an
            // expense.
            Expense item = getItem(position);
            if (item == null) return -1;

            if (item.deleted) { // header row
                return 0;
            }
            return 1001;
        }

        @Override
        public int getItemCount() {
            // Besides counting rows, this sets the empty view and filter button each time
            // RecyclerView asks: the empty view shows only with no rows and no refresh in
            // progress, the filter button only when rows, separators included, exist. With no list
            // at all the empty view follows the spinner alone.
            int size = 0;
            if (items != null) {
                size = items.size();
                if (emptyView != null && refreshLayout != null) {
                    emptyView.setVisibility(size <= 0 && !refreshLayout.isRefreshing() ? View.VISIBLE : View.GONE);
                    filterButton.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                }
            } else if (emptyView != null && refreshLayout != null) {
                emptyView.setVisibility(refreshLayout.isRefreshing() ? View.GONE : View.VISIBLE);
                filterButton.setVisibility(View.GONE);
            }

            return size;
        }

        private Expense getItem(int index) {
            // Bounds-checked lookup: -1 from a holder without a position, or any index past the
            // end, returns null rather than throwing.
            if (index < 0 || items == null || index >= items.size()) return null;
            return items.get(index);
        }

        @Override
        public long getSectionId(int position) {
            final Expense expense = getItem(position);
            if (expense == null) return -200;
            return expense.sortOrder;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Sticky headers reuse the separator layout and holder.
            View v = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_hearder, parent, false);
            RecyclerView.ViewHolder vh = new GuideIAMtripActivity.HeaderViewHolder(v);
            return vh;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Fills the sticky header with the upper-cased tag of the row at position, or empty
            // text when the row is missing or its tag is blank.
            final Expense expense = getItem(position);

            final GuideIAMtripActivity.HeaderViewHolder holder = (GuideIAMtripActivity.HeaderViewHolder) viewHolder;
            if (expense != null) {
                String title = expense.tag;
                if (!CommonUtils.isBlank(title)) {
                    holder.titleView.setText(title.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
            } else {
                holder.titleView.setText("");
            }
        }

        @Override
        public boolean isHeaderPosition(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public boolean isGroupingEnabled() {
            // Grouping is off only for the TYPE order; loadExpenses adds no separators for it
            // either, since its switch has no TYPE case.
            return sortOrder != ExpenseField.TYPE;
        }

        @Override
        public long getHeaderId(int position) {
            final Expense expense = getItem(position);
            if (expense == null) return -200;
            return expense.sortOrder;
        }

        @Override
        public int getHeaderCount() {
            return 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return position;
        }

        @Override
        public int getPositionForSection(int section) {
            return section;
        }

    }

    /**
     * Holder for one expense row; a tap opens CurrencyDialogFragment with the row's local id,
     * while the add button passes null.
     */
    private final class ExpenseViewHolder extends RecyclerView.ViewHolder
            implements
            View.OnClickListener {
        public final PositionImageView photoView;
        public final TextView titleView;
        public final TextView amountView;
        public final TextView vendorView;
        public final TextView currencyView;
        private final IconExpenseTextView paymentIconView;
        public Expense expense;
        private final View undoButton;
        private final View mainLayout;

        public ExpenseViewHolder(View itemView) {
            super(itemView);
            // The view's tag points back to its holder, and the holder handles the row's clicks.
            itemView.setTag(this);
            itemView.setOnClickListener(this);

            photoView = (PositionImageView) itemView.findViewById(R.id.photoIV);
            // The placeholder text is drawn in the expenses font at 30dp converted to pixels for
            // the screen density.
            photoView.setTextSize(AppUtils.dpToPx(30, getResources().getDisplayMetrics()));
            photoView.placeholderText = "g";
            photoView.setTypeface(FontProvider.getExpensesFont(getContext().getApplicationContext()));
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoadSuccess() {
                }

                @Override
                public boolean onLoadFailed() {
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(null);
                    return false;
                }
            });

            titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
            amountView = (TextView) itemView.findViewById(R.id.amountTV);
            vendorView = (TextView) itemView.findViewById(R.id.vendorTV);
            currencyView = (TextView) itemView.findViewById(R.id.currencyTV);
            paymentIconView = (IconExpenseTextView) itemView.findViewById(R.id.paymentIconTV);

            undoButton = itemView.findViewById(R.id.undo_button);
            mainLayout = itemView.findViewById(R.id.item_main_ll);
        }

        /**
         * Stores the expense for onClick and copies its category name, amount, vendor, payment
         * symbol, currency and receipt into the views.
         */
        public final void bind(Expense expense) {
            getClass().getName();
            new EmptyHolder();
            this.expense = expense;

            ExpenseCategory expenseCategory = expense.category;
            if (expenseCategory != null) {
                titleView.setText(expenseCategory.name);
            }
            // Only positive amounts are written. With a valid currency the shared formatter
            // formats the amount in that currency; a missing or invalid currency, or a null
            // currencyFormat after a failed onCreate, throws and falls back to the plain string
            // form of the amount.
            if (expense.amount > 0) {
                try {
                    if (expense.currency == null || !expense.currency.isValid()) {
                        throw new Exception();
                    }
                    // currencyFormat is shared by all rows, so its currency is set again for each
                    // row before formatting.
                    currencyFormat.setCurrency(Currency.getInstance(expense.currency.name));
                    amountView.setText(currencyFormat.format(expense.amount));
                } catch (Exception ex) {
                    amountView.setText(String.format("%s", expense.amount));
                }
            }
            vendorView.setText(expense.vendor);
            if (expense.paymentMode != null) {
                paymentIconView.setText(expense.paymentMode.symbol);
            }
            if (expense.currency != null) {
                currencyView.setText(expense.currency.name);
            }
            // A receipt is loaded from the receipt folder of the row's voyage and owner; rows
            // without one clear the image, so a recycled holder does not keep the previous row's
            // picture.
            if (!CommonUtils.isBlank(expense.receiptPath)) {
                Context context = getActivity().getApplicationContext();
                String receiptDir = StoragePaths.getInstance(context).getReceiptPicDir(expense.voyageId, expense.ownerId);
                ImageLoader.loadImageDefault(expense.receiptName, expense.receiptPath, photoView, receiptDir);
            } else {
                photoView.setImageBitmap(null);
            }
        }

        @Override
        public final void onClick(View v) {
            CurrencyDialogFragment.show(getChildFragmentManager(), expense.localId);

        }

    }

    /**
     * Dismisses any dialog shown under this class's tag, then shows a new instance under the same
     * tag with the full-screen dialog style and an empty argument bundle.
     */
    public static void show(FragmentManager fm) {
        dismissByTag(fm, ExpenseListFragment.class.toString());
        ExpenseListFragment frag = new ExpenseListFragment();
        frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        frag.setArguments(new Bundle());
        frag.show(fm, ExpenseListFragment.class.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so the two calls stay
        // balanced and broadcasts are handled only while resumed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(transferReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(transferReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader goes first so no more results arrive; the fields are then nulled, and several
        // callbacks check these fields for null before using them.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.detachAdapter();
        }
        recyclerView = null;
        refreshLayout = null;
        itemDecoration = null;
        totalAmountView = null;
        settings = null;
        sendButton = null;
        emptyView = null;
        currencyFormat = null;
        filterButton = null;

        sortOrder = null;
        transferListener = null;
        coordinatorLayout = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());
        // The saved order is stored as a resource id, the same value onDateSelected writes.
        sortOrder = ExpenseField.fromResourceId(settings.getInt("CURRENT_EXPENSE_ORDER"));

        try {
            // Currency formatter for the app's locale with no minimum integer or fraction digits,
            // so 12 formats without decimals and 0.5 without a leading zero; if this throws,
            // currencyFormat stays null and rows fall back to plain amounts.
            currencyFormat = NumberFormat.getCurrencyInstance(settings.locale);
            currencyFormat.setMinimumIntegerDigits(0);
            currencyFormat.setMinimumFractionDigits(0);
        } catch (Exception ex) {
            AppUtils.printStackTrace(ex, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("Expense");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.expenses_list_dialog, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The coordinator view anchors the snackbars this fragment and its tasks show.
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));

        filterButton = view.findViewById(R.id.filterBtn);
        filterButton.setOnClickListener(new FirstActionClickListener(this));

        emptyView = view.findViewById(R.id.emptyViewLL);
        emptyView.setOnClickListener(new SecondActionClickListener(this));

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // The pull distance that triggers a refresh is 128dp converted to pixels.
        refreshLayout.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        recyclerView.setItemAnimator(new MyDefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        final int listDividerHeight = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        // Spacing: separators get none; an expense gets listDividerHeight below it when its synced
        // flag is false, and position 0 also gets it on top. loadExpenses sets synced on the last
        // row before each separator, so the end of a section gets no bottom gap.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter instanceof SectionAdapter) {
                    SectionAdapter sectionAdapter = ((SectionAdapter) adapter);
                    if (sectionAdapter.isHeaderPosition(position)) {
                        return;
                    }
                }

                final Expense item = ((ExpenseAdapter) parent.getAdapter()).getItem(position);
                if (item != null && !item.synced) {
                    outRect.bottom = listDividerHeight;
                }
                outRect.left = 0;
                outRect.right = 0;
                if (position == 0) {
                    outRect.top = listDividerHeight;
                }
            }
        });

        // Swipes are handled by SwipeCallback, which calls back into the current ExpenseAdapter.
        SwipeCallback callback = new SwipeCallback(this);
        ItemTouchHelper itemTouchher = new ItemTouchHelper(callback);
        itemTouchher.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrencyDialogFragment.show(getChildFragmentManager(), null);
            }
        });

        totalAmountView = (TextView) view.findViewById(R.id.totalAmountTV);
        sendButton = (WaitingButton) view.findViewById(R.id.waitingSendBtn);
        // The button is restored explicitly with showButton by handleExportResult,
        // SendExpenseReportTask and UploadListener.
        sendButton.setAutoEndLoading(false);
        sendButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public final void onStart() {
            }

            @Override
            public final boolean shouldRun() {
                final BaseMtripActivity baseActivity = (BaseMtripActivity) getActivity();
                if (baseActivity.ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    ItineraryNameDialog dialog = ItineraryNameDialog
                            .newInstance(getString(R.string.Send_the_expense_report_to_tow_points_),
                                    AppSettings.getInstance(getActivity().getApplicationContext())
                                            .getSecureStringOrEmpty("KY_EX_T_S_DATA"),
                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                                    getString(R.string.email_address));
                    dialog.show(getChildFragmentManager(), ItineraryNameDialog.class.toString());
                }
                return false;
            }


            @Override
            public final Object compute() {
                return buildExportData();
            }

            // Refetches the voyage's expenses, imports them and prepares the receipts archive; the
            // resulting status code tells handleExportResult what to do next. An exception leaves
            // the result without a body.
            private ApiResult<ExportData> buildExportData() {
                ApiResult<ExportData> result = new ApiResult<>();
                getClass().getName();
                new EmptyHolder();
                try {
                    final Context context = getActivity().getApplicationContext();
                    AppSettings appSettings = AppSettings.getInstance(context);
                    // The fetch time is reset to -1 first and set to now only after the import, so
                    // a failed refetch leaves the data marked stale and the next opening fetches
                    // again.
                    appSettings.setLong("LAST_EXPENSE_FETCH", -1);
                    final int voyageId = getVoyageId();
                    ApiResult response = ExpenseApi.getExpenses(voyageId, context);
                    final int userId = appSettings.getUser(context).id;
                    final ExportData exportData = new ExportData();
                    if (response != null && response.isSuccess()) {
                        MtripDao daoHelper = getDaoService();
                        JSONObject jsonObject = new JSONObject((String) response.body);
                        boolean success = true;
                        // The non-short-circuit & still runs the import, and since success starts
                        // true it ends up as the import's own result.
                        success = ExpenseHelper.importVoyageExpenses(daoHelper, jsonObject, voyageId, userId, context, transferListener) & success;
                        appSettings.setLong("LAST_EXPENSE_FETCH", System.currentTimeMillis());
                        // For user 7 and voyage 42 the key is
                        // user_pictures/7/voyages/42/receipts.zip, and the local file is
                        // receipts_7_42.zip under the receipt picture root.
                        exportData.remoteKey = String.format("user_pictures/%d/voyages/%d/receipts.zip", userId, voyageId);

                        exportData.localZipPath = StoragePaths.getInstance(context).getReceiptPicRoot() +
                                "/receipts_" + userId + "_" + voyageId + ".zip";
                        String receiptPicDir = StoragePaths.getInstance(context).getReceiptPicDir(voyageId, userId);
                        File zipFile = new File(exportData.localZipPath);
                        // An archive left by an earlier export is deleted first so an older
                        // archive is not reused.
                        zipFile.delete();
                        boolean hasReceipts = ExpenseHelper.hasVoyageImages(getDaoService(), voyageId, userId);
                        // With no receipts the remote archive is deleted from the bucket instead
                        // and the status becomes 201, so the email is requested without an upload;
                        // a failed zip turns success false and the status 401.
                        if (!hasReceipts) {
                            S3Uploader.getS3Client(context).deleteObject("files.tourguide.example", exportData.remoteKey);
                        } else {
                            success &= CommonUtils.zipDirectory(receiptPicDir, exportData.localZipPath);
                        }
                        exportData.email = appSettings.getSecureStringOrEmpty("KY_EX_T_S_DATA");
                        exportData.voyageId = voyageId;
                        exportData.language = appSettings.locale.getLanguage();
                        result.body = exportData;
                        result.statusCode = success ?
                                (hasReceipts ? 200 : 201) // hasReceipts 200, else 201, error 401
                                : 401;
                    } else {
                        // A failed fetch sets 401 without a body, and handleExportResult takes its
                        // error branch because body is null.
                        result.statusCode = 401;
                    }
                } catch (Exception ex) {
                    AppUtils.printStackTrace(ex, false);
                }
                return result;
            }

            @Override
            public final boolean isSuccess(Object res) {
                return handleExportResult((ApiResult<ExportData>) res);
            }

            private boolean handleExportResult(ApiResult<ExportData> result) {
                // A missing result, failed status or missing body restores the button and shows an
                // error snackbar; 201 requests the email at once; any other successful status
                // uploads the zip privately to S3 and leaves the email to UploadListener once the
                // upload completes. Every path returns false.
                if (isActivityGone()) return false;
                Context context = getActivity().getApplicationContext();
                try {
                    if (result == null || !result.isSuccess() || result.body == null) {
                        if (sendButton != null) {
                            sendButton.showButton();
                        }
                        Snackbar.make(coordinatorLayout,
                                getString(R.string.There_was_an_error_while_sending_your_expense_report),
                                Snackbar.LENGTH_SHORT).show();
                    } else if (result.statusCode == HttpURLConnection.HTTP_CREATED) {
                        SendExpenseReportTask task = new SendExpenseReportTask(ExpenseListFragment.this, result.body);
                        task.execute();
                    } else {
                        // The archive is uploaded with a zip content type.
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentType("application/zip");

                        TransferUtility transferUtility = TransferUtility.builder()
                                .s3Client(S3Uploader.getS3Client(context))
                                .context(context)
                                .build();
                        File zippedFile = new File(result.body.localZipPath);
                        String remoteKey = result.body.remoteKey;

                        TransferObserver observer = transferUtility.upload(
                                "files.tourguide.example",
                                remoteKey,
                                zippedFile,
                                metadata,
                                CannedAccessControlList.Private);
                        // The button stays in its waiting state here; UploadListener restores it
                        // on error, and SendExpenseReportTask after the email request.
                        observer.setTransferListener(new UploadListener(ExpenseListFragment.this, result.body));
                    }
                } catch (Exception ex) {
                    AppUtils.printStackTrace(ex, false);
                }
                return false;
            }
        });

        try {
            // A server fetch happens only when online and the last fetch is unset or old: a value
            // below 2 covers the -1 default and the reset during export, otherwise at least 600
            // seconds must have passed, so a fetch 9 minutes ago is skipped and one 11 minutes ago
            // triggers a sync.
            final Context context = getActivity().getApplicationContext();
            final long lastFetch = AppSettings.getInstance(context)
                    .getLong("LAST_EXPENSE_FETCH", -1);
            boolean shouldFetchFromServer = AppUtils.isOnline(context)
                    && (lastFetch < 2
                    || CommonUtils.secondsBetween(lastFetch, System.currentTimeMillis()) >= 600);
            // Get database results
            getLoaderManager().initLoader(0, null, this);

            // The spinner runs until onLoadFinished stops it, and while it runs getItemCount keeps
            // the empty view hidden.
            refreshLayout.setRefreshing(true);
            if (shouldFetchFromServer) {
                SyncLauncher.syncPois(getActivity().getApplicationContext());
            }
        } catch (Exception ex) {
            AppUtils.printStackTrace(ex, false);
        }
    }

    public final int getVoyageId() {
        // the current (main) voyage, whose expenses the list shows
        if (voyageId == -1) {
            voyageId = VoyageQueries.getMainVoyageId(getDaoService());
        }
        return voyageId;
    }

    @Override
    public final void onAccepted(int switchId, String object, Object tag) {
    }

    @Override
    public final void onDismissed(int switchId) {
    }

    @Override
    public final void onResult2(int switchId, String object, Object tag) {
        if (switchId == 570139) {
            AppSettings.getInstance(getActivity().getApplicationContext())
                    .setSecureString("KY_EX_T_S_DATA", object);
            sendButton.startWaiting(true);
            return;
        }
        BaseMtripActivity host = (BaseMtripActivity) getActivity();
        host.onResult2(switchId, object, tag);
    }

    @Override
    public Loader<ArrayList<Expense>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<Expense>>(getActivity().getApplicationContext()) {
            @Override
            public final ArrayList<Expense> loadInBackground() {
                return loadExpenses();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            // Reads the user's expenses in sortOrder order and inserts a separator row before the
            // first row of each new label. Separators have deleted set, the label as tag and
            // sortOrder ids counting down from -101; the row just before each separator gets
            // synced set. For DATE, rows Mon, Mon, Tue give [sep -101 Mon, Mon, Mon, sep -102 Tue,
            // Tue]. A label already seen adds no second separator, and DATE rows without a date
            // get none.
            private ArrayList<Expense> loadExpenses() {
                ArrayList<Expense> allRows = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Context context = getActivity().getApplicationContext();
                    cursor = ExpenseHelper.queryExpenses(getDaoService(), sortOrder,
                            AppSettings.getInstance(context).getUser(context).id);

                    ArrayList<String> sections = new ArrayList<>();

                    Expense row;
                    int index = -100;
                    while (cursor != null && cursor.moveToNext()) {
                        row = ExpenseHelper.expenseFromCursor(cursor);

                        if (sortOrder != null) {
                            switch (sortOrder) {
                                case DATE: {
                                    if (row.expenseDate != null) {
                                        String label = AppUtils.getDateFormat(context)
                                                .format(row.expenseDate);
                                        if (!sections.contains(label)) {
                                            Expense separator = new Expense();
                                            separator.sortOrder = --index;
                                            separator.deleted = true;
                                            separator.tag = label;
                                            if (allRows.size() > 0) {
                                                allRows.get(allRows.size() - 1).synced = true;
                                            }
                                            allRows.add(separator);
                                            sections.add(label);
                                        }
                                    }
                                }
                                break;

                                case PAYMENT_METHOD: {
                                    String label = row.paymentMode.name;
                                    // A blank payment mode name is grouped under the localised
                                    // Other label.
                                    if (CommonUtils.isBlank(label)) {
                                        label = getString(R.string.Other);
                                    }
                                    if (!sections.contains(label)) {
                                        Expense separator = new Expense();
                                        separator.sortOrder = --index;
                                        separator.deleted = true;
                                        separator.tag = label;
                                        if (allRows.size() > 0) {
                                            allRows.get(allRows.size() - 1).synced = true;
                                        }
                                        allRows.add(separator);
                                        sections.add(label);
                                    }
                                }
                                break;

                                case CURRENCY: {
                                    String label = row.currency.name;
                                    if (!sections.contains(label)) {
                                        Expense separator = new Expense();
                                        separator.sortOrder = --index;
                                        separator.deleted = true;
                                        separator.tag = label;
                                        if (allRows.size() > 0) {
                                            allRows.get(allRows.size() - 1).synced = true;
                                        }
                                        allRows.add(separator);
                                        sections.add(label);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        // The row itself always follows any separator just added for it.
                        allRows.add(row);
                    }
                } catch (Exception ex) {
                    AppUtils.printStackTrace(ex, false);
                } finally {
                    if (cursor != null) cursor.close();
                }
                return allRows;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isActivityGone()) return;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Computes the total in the background and shows it; a blank total disables the send button,
     * while a gone activity or missing total view leaves everything as it is.
     */
    final void updateTotal() {
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected final String doInBackground(Void[] params) {
                return computeTotal();
            }

            @Override
            protected final void onPostExecute(String total) {
                super.onPostExecute(total);
                if (isActivityGone()) return;
                if (total == null) return;
                if (totalAmountView == null) return;
                totalAmountView.setText(total);
                sendButton.setEnabled(!CommonUtils.isBlank(total));
            }

            private String computeTotal() {
                String text = "";
                try {
                    // The locale currency info is looked up once and cached; it is cleared again
                    // only in onDestroy.
                    if (settings == null) {
                        settings = CurrencyInfo.fetchForLocale(getDaoService());
                    }
                    CurrencyInfo currencyDefault = settings;
                    // Without currency info the total stays empty, which disables the send button.
                    if (currencyDefault == null) return text;
                    final Context context = getActivity().getApplicationContext();
                    double totalAmount = ExpenseHelper.sumVoyageAmount(getDaoService(),
                            getVoyageId(),
                            AppSettings.getInstance(context).getUser(context).id,
                            currencyDefault);
                    // Only a positive sum is shown, as the Total label, then ': ~', then the sum
                    // formatted for the default currency; a zero or negative sum leaves the text
                    // empty.
                    if (totalAmount > 0) {
                        text = getString(R.string.Total) + ": ~" + GuideUtils.getCachedCurrencyFormat(context,
                                currencyDefault.name).format(totalAmount);
                    }

                } catch (Exception ex) {
                    AppUtils.printStackTrace(ex, false);
                }
                return text;
            }
        };
        task.execute();
    }

    @Override
    public final void onDateSelected(ExpenseField sortOrder) {
        // Saves the order under the key onCreate reads, then restarts the loader so the separators
        // are rebuilt for it.
        if (isActivityGone() || sortOrder == null) return;
        AppSettings settings = ((BaseMtripActivity) getActivity()).getPrefs();
        settings.setInt("CURRENT_EXPENSE_ORDER", sortOrder.resourceId);
        this.sortOrder = sortOrder;

        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public final void onDone() {
        // Shows the spinner and starts a sync, only while the refresh layout exists and the
        // activity is present.
        if (refreshLayout != null && !isActivityGone()) {
            refreshLayout.setRefreshing(true);
            SyncLauncher.syncPois(getActivity().getApplicationContext());
        }
    }

    final void showSortDialog() {
        // The current order is passed to the sort dialog; onDateSelected applies a new one.
        DateFilterDialog.showDateFilter(getChildFragmentManager(), sortOrder);
    }

    final void showAddExpense() {
        CurrencyDialogFragment.show(getChildFragmentManager(), null);
    }

    final void syncExpenses() {
        SyncLauncher.syncPois(getActivity().getApplicationContext());
    }

    /**
     * Data handed from buildExportData to the upload and email steps: recipient address, voyage
     * id, S3 key and local path of the receipts zip, and the locale's language code.
     */
    final static class ExportData {
        String email;
        int voyageId;
        String remoteKey;
        String localZipPath;
        String language;
    }
}
