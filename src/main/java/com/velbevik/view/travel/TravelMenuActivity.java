/*
 * Shows the travel home menu as a vertical list whose first row may be an auto-scrolling image
 * pager, and routes taps to voyage, map and journal actions. A loader builds the menu off the main
 * thread from header pictures and menu items saved in settings, falling back to the group's big
 * picture; a failed or empty result sends the user to the load-voyage screen instead. Picked or
 * captured photos become journal entries through a background task, which then selects that
 * journal and opens the trip or map. Permission, location and dialog callbacks dispatch on fixed
 * request codes to the matching navigation or download actions.
 */
package com.velbevik.view.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.MapMarker;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;
import com.velbevik.view.travel.pager.TripPagerAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Silences the lint warning raised by the anonymous loader and AsyncTasks below, which keep an
 * implicit reference to this activity while they run.
 */
@SuppressLint("StaticFieldLeak")
public class TravelMenuActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<ArrayList<VoyageMenuItem>>,
        ListDialogFragment.ItemSelectionListener, JournalNoteEditFragment.OnEntrySavedListener {

    /**
     * Filled by the loader on a background thread and read by the adapter when it builds the pager
     * row; onDestroy nulls it.
     */
    private VoyageMenu voyageMenu = new VoyageMenu();

    private RecyclerView recyclerView;

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        // The layout must contain the listView RecyclerView, because the loader started below
        // delivers its rows into it.
        this.setContentView(R.layout.recycler_view_dialog_center);
        this.recyclerView = (RecyclerView) findViewById(R.id.listView);
        this.recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);

        final int topMargin = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);

        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // Uses the adapter position, not the child index, so only the first item gets the
                // extra top margin even after views are recycled; views being removed report -1
                // and get no offset.
                int position = parent.getChildAdapterPosition(view);

                if (position == 0) {
                    outRect.top = topMargin;
                }
            }
        });

        // Loader id 0 must match destroyLoader(0) in onDestroy.
        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<VoyageMenuItem>> onCreateLoader(int id, Bundle args) {

        return new AsyncTaskLoader<ArrayList<VoyageMenuItem>>(this) {

            @Override
            public final ArrayList<VoyageMenuItem> loadInBackground() {
                return this.loadMenuItems();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // No result is cached, so every start of loading forces a fresh background load.
                this.forceLoad();
            }

            // Builds the menu in this order: header images, then the group-logo fallback, then the
            // items. Any exception leaves the result null, which onLoadFinished treats like an
            // empty menu.
            private ArrayList<VoyageMenuItem> loadMenuItems() {

                ArrayList<VoyageMenuItem> menuItems = null;

                try {

                    String headerJson = prefs.getString("KEY_LOGIN_MOBILE_HEADER_PICTURES");

                    // Header pictures count as present only when the stored JSON is neither blank
                    // nor the empty array; for example "[]" gives headerOK false and skips
                    // loadImages.
                    boolean headerOK = !(CommonUtils.isBlank(headerJson) || "[]".equalsIgnoreCase(headerJson));

                    if (headerOK) {

                        voyageMenu.loadImages(new JSONArray(headerJson));
                    }

                    // May be null; then the logo fallback is skipped and hasContact below is
                    // false.
                    GroupInfo groupInfo = GroupInfo.loadForCurrentUser(MtripDao.getInstance(getApplicationContext()));

                    if (groupInfo != null) {

                        // without header pictures, fall back to the group's big picture
                        if (!headerOK || !voyageMenu.hasImages()) {

                            String pictureBigUrl = groupInfo.pictureBig;

                            if (!CommonUtils.isBlank(pictureBigUrl)) {

                                // The fallback is a single page at key 0 shown as a logo.
                                // showsGroupLogo later sets the pager height from 25% of the
                                // screen height instead of 35%.
                                SparseArray<ImageFragment.ImageFragmentArgs> fragmentArgs = new SparseArray<>();

                                ImageFragment.ImageFragmentArgs args = new ImageFragment.ImageFragmentArgs();

                                args.pictureName = groupInfo.getLogoFileName();
                                args.pictureUrl = pictureBigUrl;
                                args.showAsLogo = true;

                                fragmentArgs.put(0, args);

                                voyageMenu.showsGroupLogo = true;
                                voyageMenu.setImages(fragmentArgs);
                            }
                        }
                    }

                    Context appContext = getApplicationContext();

                    String menuItemsJson = AppSettings.getInstance(appContext).getString("KEY_MENU_ITEMS");

                    if (!(CommonUtils.isBlank(menuItemsJson) || "[]".equalsIgnoreCase(menuItemsJson))) {

                        JSONArray itemsArray = new JSONArray(menuItemsJson);

                        // Contact items need at least one of website, email or phone in the group
                        // contacts; a null group or contacts object gives false.
                        boolean hasContact = groupInfo != null && groupInfo.contacts != null
                                && (groupInfo.contacts.has("website") || groupInfo.contacts.has("email")
                                || groupInfo.contacts.has("phone"));
                        // Fixed to true here, unlike hasContact, which depends on the group.
                        boolean hasFuturMap = true;

                        voyageMenu.buildMenu(itemsArray, headerOK, false, appContext, hasContact, hasFuturMap);

                    }

                    // Read even when no menu JSON was stored, so the result is whatever items
                    // voyageMenu already holds.
                    menuItems = voyageMenu.getMenuItems();

                } catch (Exception e) {
                    // NOP
                }

                return menuItems;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<VoyageMenuItem>> loader, ArrayList<VoyageMenuItem> data) {

        // Guards against delivery after onDestroy has nulled the view, or while the activity is
        // closing.
        if (recyclerView == null || this.isFinishing()) {
            return;
        }

        // A null result (the load failed) or an empty list means there is nothing to show, so the
        // list is cleared and the load-voyage screen opens.
        if (data == null || data.isEmpty()) {
            recyclerView.setAdapter(null);
            AppNavigator.openLoadVoyage((Context) this, true);
        } else {
            MenuAdapter menuAdapter = new MenuAdapter(data);
            recyclerView.setAdapter(menuAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<VoyageMenuItem>> loader) {

        if (recyclerView == null || this.isFinishing()) {
            return;
        }

        recyclerView.setAdapter(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With recyclerView null, any loader callback arriving late returns early at its null
        // check.
        voyageMenu = null;
        recyclerView = null;
        this.getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onItemSelected(int requestCode, int position) {

        // Only the list dialog with request code 1044 is handled. Its position carries one of the
        // item codes below rather than a list index, and any other value does nothing.
        switch (requestCode) {
            case 1044:
                switch (position) {
                    case 12111114:
                        AppNavigator.openExplorationMap(this);
                        break;
                    case 12111113:
                        AppNavigator.openVoyage(this);
                        break;
                    case 12111112:
                        JournalNoteEditFragment.open(getSupportFragmentManager());
                        break;
                }

                break;
        }
    }

    @Override
    public void handleBackButton() {
        this.finish();
    }

    /**
     * Handles the result of taking or picking a photo
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored; both handled codes mark a new journal before processing
        // the image.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 84 ignores the returned intent and rebuilds the image URI from the file
                // path saved in prefs under C_IMAGE_FILE_NAME_.
                case 84:

                    AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);

                    String fileName = prefs.getString("C_IMAGE_FILE_NAME_");

                    File img = new File(fileName);

                    Uri uri = AppUtils.toFileUri(getApplicationContext(), img);

                    this.processPickedImage(uri);
                    break;
                // Code 81 takes the image URI from the returned intent, so a missing intent ends
                // handling before the journal flag is set.
                case 81:

                    if (data == null) {
                        return;
                    }

                    AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);

                    this.processPickedImage(data.getData());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the image into a journal entry in the background, then selects that journal. Message
     * 93 is sent before the work and posted again after it; both steps are skipped if the activity
     * is finishing.
     */
    private void processPickedImage(final Uri uri) {

        new AsyncTask<Void, Void, MapMarker>() {

            @Override
            protected final void onPreExecute() {

                if (isFinishing()) {
                    return;
                }

                sendEmptyMessage(93);
            }

            @Override
            protected final MapMarker doInBackground(Void... params) {
                return this.createMarker();
            }

            @Override
            protected final void onPostExecute(MapMarker marker) {

                if (isFinishing()) {
                    return;
                }

                postMessage(93);

                if (marker != null) {
                    selectItem(marker.remoteId);
                }

            }

            // Waits 1.5 s, then builds a marker with a new local PNG name and saves it with the
            // image. Any failure is reported and yields null, so nothing gets selected.
            private MapMarker createMarker() {

                try {

                    Thread.sleep(1_500);

                    MapMarker marker = new MapMarker(1);

                    marker.sourceId = CommonUtils.newLocalPngName();

                    Location freshLocation = LocationCache.getInstance().getFreshLocation();

                    // Without a fresh fix, the marker keeps the coordinates its constructor set.
                    if (freshLocation != null) {
                        marker.setLatitude(freshLocation.getLatitude());
                        marker.setLongitude(freshLocation.getLongitude());
                    }

                    MtripDao mtripDao = MtripDao.getInstance(getApplicationContext());

                    return getDataManager().saveJournalEntryFromUri(marker, uri, getApplicationContext(), TravelMenuActivity.this, mtripDao);

                } catch (Exception e) {
                    AppUtils.reportError(e, false);
                }

                return null;
            }
        }.execute();
    }

    private void selectItem(int id) {

        // The id becomes the main journal before the trip or map screen opens.
        this.getDataManager().setMainJournal(id);

        AppNavigator.openTripOrMap(this, false);
    }

    @Override
    public void onEntrySaved(int requestId, long id) {
        // The request id, not the long id, is used as the journal to select.
        this.selectItem(requestId);
    }

    /**
     * Event launched when location listener has finished processing
     */
    @Override
    public final void onLocationResult(int requestOrigin, int requestCode, Location currentLocation) {

        // Check caller
        if (requestCode == R.layout.voyage_menu_item_layout) {

            // Prevent crash if we have already exited the menu
            if (this.isFinishing()) {
                return;
            }

            // Check if location returned by GPS service is valid
            boolean locationUnusable = this.checkLocation(currentLocation);

            // Return if a problem has been detected in controls above
            if (locationUnusable) {
                return;
            }

            Context applicationContext = this.getApplicationContext();

            MtripDao mtripDao = MtripDao.getInstance(applicationContext);

            // The coordinates of the location that passed checkLocation are what the travel
            // content download is based on.
            VoyageMenuActions.downloadTravelContent(this, mtripDao, currentLocation.getLatitude(), currentLocation.getLongitude());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; a null or empty array counts as denied.
        if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                // Denied request 12, whose dialog text refers to the camera, offers a dialog
                // leading to settings with code 1446; denials for any other code end silently.
                case 12:
                    showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
                    return;

            }

            return;
        }

        // Granted: 12 opens the exploration map and 553 runs the location menu item; other codes
        // do nothing.
        switch (requestCode) {
            case 12:
                AppNavigator.openExplorationMap(this);
                break;
            case 553:
                VoyageMenuActions.handleLocationItem(this);
                break;
        }

    }

    /**
     * Rows come from the loader's list. The item whose sortIndex is -121 is drawn as the image
     * pager, and all others as icon-and-text rows.
     */
    final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<VoyageMenuItem> items;

        private MenuAdapter(ArrayList<VoyageMenuItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RecyclerView.ViewHolder holder;

            switch (viewType) {
                case 1:
                    View pagerView = mInflater.inflate(R.layout.view_pager_row, parent, false);
                    // The pager takes the images voyageMenu holds at creation time;
                    // onBindViewHolder does not update pager rows afterwards.
                    holder = new PagerViewHolder(pagerView, voyageMenu.getImages());
                    break;

                default:
                    View iconTextItemRow = mInflater.inflate(R.layout.item_list_icon_text_row, parent, false);
                    holder = new ItemViewHolder(iconTextItemRow);
                    break;
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final VoyageMenuItem item = getItem(position);

            // Pager rows are fully set up in their constructor, so binding only fills text rows.
            // Storing the position lets the click handler look the item up.
            if (item != null && getItemViewType(position) != 1) {

                ItemViewHolder ivh = (ItemViewHolder) holder;

                ivh.position = position;

                TravelMenuActivity menuActivity = getActivity();

                // The title is translated for the language of the locale in prefs, and the icon
                // text is drawn with the ancillaries font set in ItemViewHolder.
                ivh.titleView.setText(item.getTranslation(menuActivity.getPrefs().locale.getLanguage()));
                ivh.iconView.setText(item.symbol);

            }

        }

        @Override
        public final int getItemViewType(int position) {

            long id = this.getItemId(position);

            int viewType = 0;

            // -121 is the sortIndex that marks the pager item.
            if (id == -121L) {
                viewType = 1;
            }

            return viewType;
        }

        @Override
        public final long getItemId(int position) {

            VoyageMenuItem item = this.getItem(position);

            // Positions outside the list give -1, which getItemViewType maps to a text row.
            long id = -1;

            if (item != null) {
                id = item.sortIndex;
            }

            return id;
        }

        @Override
        public final int getItemCount() {

            int count = 0;

            if (items != null) {
                count = items.size();
            }

            return count;
        }

        private VoyageMenuItem getItem(int position) {

            VoyageMenuItem item = null;

            // Out-of-range positions or a null list return null instead of throwing.
            if (position >= 0 && items != null && position < items.size()) {
                item = this.items.get(position);
            }

            return item;
        }

        private TravelMenuActivity getActivity() {
            return TravelMenuActivity.this;
        }

        final class PagerViewHolder extends RecyclerView.ViewHolder {

            /**
             * Swipe ViewPager
             */
            private final ViewPager pager;

            private final AutoScrollRunnable autoScroll;

            @SuppressLint("ClickableViewAccessibility")
            PagerViewHolder(View v, SparseArray<ImageFragment.ImageFragmentArgs> fragmentArgs) {

                super(v);

                this.pager = v.findViewById(R.id.poinOfInterestVP);

                if (voyageMenu.showsGroupLogo) {
                    // Pager height is the larger of a share of the screen height and 180 dp: 25%
                    // with the group logo, 35% otherwise. For example, a 1920 px screen at density
                    // 3 gives max(480, 540) = 540 px with the logo and max(672, 540) = 672 px
                    // without.
                    this.pager.getLayoutParams().height = Math.max((int) (AppSettings.getInstance(getApplicationContext()).screenHeight * 0.25), AppUtils.dpToPx(180, getResources().getDisplayMetrics()));
                } else {
                    this.pager.getLayoutParams().height = Math.max((int) (AppSettings.getInstance(getApplicationContext()).screenHeight * 0.35), AppUtils.dpToPx(180, getResources().getDisplayMetrics()));
                }

                // One shared touch listener instance serves every pager.
                this.pager.setOnTouchListener(PagerTouchListener.INSTANCE);

                /* Used to create the ImageSlider animation */
                ViewPager.PageTransformer transformer = new GuideVoyageActivity.FadePageTransformer();

                this.pager.setPageTransformer(false, transformer);

                this.pager.setAdapter(new TripPagerAdapter(getSupportFragmentManager(), fragmentArgs));

                this.pager.setCurrentItem(0);

                this.autoScroll = new AutoScrollRunnable(this);

                // Auto-scroll starts after 5 s only when there are at least two images; with one
                // image the runnable is created but never posted.
                if (fragmentArgs != null && fragmentArgs.size() > 1) {
                    // Auto start of viewpager
                    v.postDelayed(this.autoScroll, 5000);
                }
            }
        }

        final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public int position;

            public final TextView titleView;
            public final TextView iconView;

            public ItemViewHolder(View v) {

                super(v);

                this.titleView = v.findViewById(R.id.itemBtn1);
                int color = AppUtils.getColor(v.getContext(), R.color.TGDarkGreyColor);
                this.titleView.setTextColor(color);

                this.iconView = v.findViewById(R.id.iconITV);
                this.iconView.setTypeface(FontProvider.getMtripAncillariesFont(v.getContext()));
                this.iconView.setTextColor(color);

                v.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {

                // The position was stored at bind time; an out-of-range position yields null, and
                // then no action runs.
                final VoyageMenuItem menuItem = getItem(position);

                // The main voyage is loaded off the main thread first. The action then runs
                // whatever the load returned, and is skipped only when the activity is finishing
                // or the item is null.
                new AsyncTask<Void, Void, VoyageMenu>() {

                    @Override
                    protected VoyageMenu doInBackground(Void... voids) {
                        return this.loadVoyageMenu();
                    }

                    private VoyageMenu loadVoyageMenu() {

                        VoyageMenu voyageMenu = null;

                        try {
                            MtripDao mtripDao = MtripDao.getInstance(getApplicationContext());
                            voyageMenu = VoyageQueries.loadMainVoyage(mtripDao);
                        } catch (Exception e) {
                            AppUtils.reportError(e, false);
                        }

                        return voyageMenu;
                    }

                    @Override
                    protected void onPostExecute(VoyageMenu voyageMenu) {

                        super.onPostExecute(voyageMenu);

                        if (isFinishing()) {
                            return;
                        }

                        if (menuItem != null) {

                            // Agency message items prepare voyage sync first; a failure there is
                            // reported but does not stop the action.
                            if (menuItem.isMessageAgency()) {

                                try {
                                    VoyageSyncHelper.prepare();
                                } catch (Exception e) {
                                    AppUtils.reportError(e, false);
                                }
                            }

                            VoyageMenuActions.handleMenuItem(TravelMenuActivity.this, menuItem);
                        }
                    }
                }.execute();

            }
        }

    }

    /**
     * Cycles the pager every 5 s. Holding the view holder weakly lets a recycled or discarded row
     * be collected while a post is pending.
     */
    private static final class AutoScrollRunnable implements Runnable {

        private final WeakReference<MenuAdapter.PagerViewHolder> holder;
        /**
         * Starts at 1 because page 0 is already shown when the pager is set up.
         */
        private int currentPage = 1;

        private AutoScrollRunnable(MenuAdapter.PagerViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public final void run() {

            MenuAdapter.PagerViewHolder holder = this.holder.get();

            // Each early return skips the repost at the end. The cycle therefore stops once the
            // holder is gone or has no view, pager or adapter, or has fewer than two pages.
            if (holder == null) {
                return;
            }

            View itemView = holder.itemView;

            if (itemView == null) {
                return;
            }

            // Remove pending scheduled instances of this runnable
            itemView.removeCallbacks(this);

            ViewPager pager = holder.pager;

            if (pager == null) {
                return;
            }

            PagerAdapter adapter = pager.getAdapter();

            if (adapter == null) {
                return;
            }

            // Trace with 3 pages: the first runs move to pages 1 and 2 with animation; then
            // currentPage is 3, so it resets to 0 and jumps back without animation, leaving
            // currentPage at 1 for the next cycle.
            int pageCount = adapter.getCount();

            // Immediately abort if no need to scroll
            if (pageCount < 2) {
                return;
            }

            // Wrap around after the last page
            if (this.currentPage >= pageCount) {

                // Reinitialize counter
                this.currentPage = 0;

                // Restart scrolling at first page with no animation
                pager.setCurrentItem(this.currentPage);

            } else {

                // Scroll to next page
                pager.setCurrentItem(this.currentPage, true);

            }

            // Increment scrollable pages index
            this.currentPage++;

            // Schedule next instance
            itemView.postDelayed(this, 5000);
        }
    }

}
