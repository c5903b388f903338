/*
 * Sets up and launches an automatic itinerary calculation from the user's trip dates, per-category
 * intensities, overall visit intensity, favorites options, accommodation and starting point.
 * startBackgroundServices wires the views to persisted settings, starts TripGeniusLoadTask to fill
 * in dates, favorites state and accommodation, and starts loader 0, whose category cursor feeds
 * CategoryCursorAdapter. The launch button shows a cancellable wait dialog and runs
 * calculationTask on a new thread. computeItinerary reads dateFragment, onlyFavorites and
 * startLocation, then posts finishTask to the UI thread. finishGenius closes the dialog and stops
 * early if ItineraryGenerator.cancelled was set by the dialog's callbacks. onDestroy nulls the
 * view fields, so the asynchronous callbacks check for null and isFinishing.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.dao.MtripDao;
import com.velbevik.itinerary.ItineraryGenerator;
import com.velbevik.model.Category;
import com.velbevik.model.Poi;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.LoadingDialog;
import com.velbevik.view.fragment.dialog.StartingPointDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.map.PositionFromMapDialog;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.trip.dialog.AccommodationDialog;

import java.util.HashMap;

public class TripGeniusActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                     View.OnClickListener,
                                                                     SwitchButton.OnSwitchCheckedListener,
                                                                     SubjectCategoryDialog.CategorySelectionListener,
                                                                     StartingPointDialog.StartingPointListener,
                                                                     ListDialogFragment.ItemSelectionListener,
                                                                     PositionFromMapDialog.PositionListener {

    /**
     * Filled with the trip's start and end days by TripGeniusLoadTask and read by
     * computeItinerary.
     */
    TowDateFragment dateFragment;

    private LinearListView categoriesList;

    /**
     * Set once in startBackgroundServices; TripGeniusLoadTask updates the accommodation text only
     * when this is true.
     */
    boolean hasAccommodation;

    /**
     * Written by TripGeniusLoadTask's background work and by the onlyUsedFavorite switch; when
     * true, computeItinerary passes favorites mode 2 instead of the stored setting.
     */
    boolean onlyFavorites;

    /**
     * True only when favorites exist; TripGeniusLoadTask computes it and uses it to enable or
     * disable the only-favorites switch.
     */
    boolean canUseFavorites;

    /**
     * Posted to the UI thread at the end of computeItinerary; onDestroy sets it to null.
     */
    Runnable finishTask = new TripGeniusStartRunnable(this);

    /**
     * Created in startBackgroundServices; every launch click starts it on a fresh Thread.
     */
    private Runnable calculationTask;

    TextView accommodationText;

    private View separator;

    private View favoritesSeparator;

    private View favoriteTypeLayout;

    SwitchButton onlyUsedFavoriteSwitch;

    View onlyUseFavHelper;

    private TextView startingPointText;

    /**
     * Null means no explicit point, as after choosing the accommodation or before a map pick;
     * otherwise computeItinerary hands it to a_2.
     */
    Location startLocation;

    /**
     * Shows one row per category with a name and an intensity seek bar. Intensities are cached in
     * a map keyed "U_INTENSITY_<id>" and default to 2.5. A stored intensity x shows as progress
     * x*24, so 2.5 appears as 60. On release, the progress is divided by 24, so progress 48 is
     * saved as 2.0.
     */
    private final class CategoryCursorAdapter extends ResourceCursorAdapter {

        private int categoryNameColumn;

        private int categoryIdColumn;

        private final HashMap<String, Float> intensityByCategory = new HashMap<String, Float>();

        private CategoryCursorAdapter(Cursor cursor) {
            super(TripGeniusActivity.this.getApplicationContext(), R.layout.trip_genius_items, cursor, 0);
            loadIntensities(cursor);
        }

        /**
         * Walks the rows with moveToNext from the cursor's current position, so a fresh cursor at
         * position -1 contributes every row. CursorAdapter repositions the cursor itself before
         * each bindView. A null cursor returns early and keeps the previous entries.
         */
        private void loadIntensities(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            // Column indexes are cached for bindView; the id column is needed before the loop, and
            // the name column is looked up afterwards.
            this.categoryIdColumn = cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP");
            while (cursor != null & cursor.moveToNext()) {
                // This key format must match the keys used when saving in onStopTrackingTouch and
                // when reading in bindView.
                String KEY_INTENSITY = "U_INTENSITY_" + cursor.getInt(this.categoryIdColumn);
                this.intensityByCategory.put(KEY_INTENSITY, AppSettings.getFloat(TripGeniusActivity.this.getApplicationContext(), KEY_INTENSITY, 2.5F));
            }
            this.categoryNameColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trip_genius_items, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(v);

            // Only onStopTrackingTouch writes, so a drag is persisted once, on release. It reads
            // holder.categoryId at that moment, so a recycled row saves under the category
            // currently bound to it.
            holder.intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AppSettings.setIntensity(TripGeniusActivity.this.getApplicationContext(), holder.categoryId, (float) (seekBar.getProgress() / 24.0));
                    CategoryCursorAdapter.this.intensityByCategory.put("U_INTENSITY_" + holder.categoryId, (float) (seekBar.getProgress() / 24.0));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ItemViewHolder holder = (ItemViewHolder)view.getTag();

            // Stored on the holder so that the seek bar listener attached in newView saves under
            // this row's category.
            holder.categoryId = cursor.getInt(this.categoryIdColumn);

            String name = cursor.getString(this.categoryNameColumn);
            holder.nameText.setText(name);

            Float intensity = this.intensityByCategory.get("U_INTENSITY_" + holder.categoryId);
            // Falls back to the same 2.5 default used in loadIntensities when the map has no entry
            // for this category.
            if (intensity == null) {
                intensity = 2.5F;
            }
            // Converts the intensity into seek bar units; for example, 2.5 * 24 gives progress 60.
            holder.intensityBar.setProgress((int)(intensity * 24.0));
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The cache is refreshed before the adapter takes the new cursor, so rows bound
            // afterwards find their intensities.
            loadIntensities(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            loadIntensities(cursor);
            return super.swapCursor(cursor);
        }

        private final class ItemViewHolder {
            public final TextView nameText;

            public final SeekBar intensityBar;

            protected Integer categoryId;

            public ItemViewHolder(View view) {
                this.nameText = (TextView) view.findViewById(R.id.itemName);
                this.intensityBar = (SeekBar) view.findViewById(R.id.itemSB);
            }
        }

    }

    /**
     * Builds a fresh adapter for every result. The update is skipped while finishing or after
     * onDestroy has nulled the list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (!isFinishing() && this.categoriesList != null) {
            if (data == null) {
                this.categoriesList.setAdapter(null);
            } else {
                this.categoriesList.setAdapter(new CategoryCursorAdapter(data));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.launchBtn:
                Analytics.logUserAction("Genius start");
                // The wait dialog's request code is the message's string id, which onResult2 and
                // onDismissed compare against to raise the cancel flag.
                AppNavigator.showListDialog(getSupportFragmentManager(),
                                            getString(R.string.Cancel),
                                            getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary),
                                            R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary);
                // A new thread is started on every click; the calculation runs off the UI thread.
                new Thread(this.calculationTask).start();
                break;
            case R.id.selectedStartingPointBtn:
                StartingPointDialog.showStartingPoint(getSupportFragmentManager());
                break;
        }
    }

    @Override
    public final void handleBackButton() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 stops further onLoadFinished or onLoaderReset callbacks into this
        // dead activity.
        this.getSupportLoaderManager().destroyLoader(0);

        this.dateFragment = null;
        this.calculationTask = null;
        this.categoriesList = null;
        this.separator = null;
        this.finishTask = null;
        this.favoritesSeparator = null;
        this.favoriteTypeLayout = null;
        this.accommodationText = null;
        this.onlyUsedFavoriteSwitch = null;
        this.onlyUseFavHelper = null;
        this.startingPointText = null;
        this.startLocation = null;
    }

    @Override
    public final void onResult2(int requestCode, String data, Object result) {
        super.onResult2(requestCode, data, result);

        // Listener click on dialog click
        if (requestCode == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            // Any result from the wait dialog cancels the calculation in progress.
            ItineraryGenerator.cancelled = true;
        }
    }

    @Override
    public final void onDismissed(int requestCode) {
        super.onDismissed(requestCode);

        // Listener dialog dismissed
        if (requestCode == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            // Dismissing the wait dialog cancels the calculation in the same way as a dialog
            // result does.
            ItineraryGenerator.cancelled = true;
        }
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.trip_genius_activity);
        Analytics.logActivityView("Genius");

        MtripDao.getInstance(this.getApplicationContext());

        this.calculationTask = new TripGeniusSecondRunnable(this);
        this.separator = findViewById(R.id.separatorLL);
        this.favoritesSeparator = findViewById(R.id.separatorLLFav);
        this.favoriteTypeLayout = findViewById(R.id.favoriteTypeLL);

        findViewById(R.id.launchBtn).setOnClickListener(this);

        this.categoriesList = (LinearListView)findViewById(R.id.categoriesPrefLV);
        this.accommodationText = (TextView)findViewById(R.id.selectedAccommodationTV);
        this.dateFragment = (TowDateFragment)this.getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        GuideCache settings = GuideCache.get(getApplicationContext());

        // Accommodation choice is only offered when startingPointEnabled or hasGenius is set.
        this.hasAccommodation = settings.startingPointEnabled || settings.hasGenius;
        // When accommodation is not offered, its button and separator are hidden; otherwise the
        // button opens the accommodation flow through TripGeniusClickListener.
        if (!this.hasAccommodation) {
            hideAccommodation();
        } else {
            findViewById(R.id.selectedAccommodationBtn).setOnClickListener(new TripGeniusClickListener(this));
        }

        // On a new activity onlyFavorites is still false here, because the load task has not run
        // yet. Later, the load task's setChecked can trigger onCheckedChanged, which hides the
        // category section.
        int showCategories = this.onlyFavorites ? View.GONE : View.VISIBLE;
        this.categoriesList.setVisibility(showCategories);
        this.favoritesSeparator.setVisibility(showCategories);
        this.favoriteTypeLayout.setVisibility(showCategories);

        SwitchButton favoriteSwitch = (SwitchButton)findViewById(R.id.favoriteSB);
        // Both switches persist as int 1 or 0, with a default of 1, which means on.
        favoriteSwitch.setChecked(AppSettings.getInt(getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1) == 1);
        favoriteSwitch.setOnCheckedChangeListener(this);
        SwitchButton overwriteVisitSwitch = (SwitchButton)findViewById(R.id.overwriteVisitSB);
        overwriteVisitSwitch.setChecked(AppSettings.getInt(getApplicationContext(), "U_DO_REGENERATE", 1) == 1);
        overwriteVisitSwitch.setOnCheckedChangeListener(this);

        this.onlyUsedFavoriteSwitch = (SwitchButton)findViewById(R.id.onlyUsedFavorite);
        this.onlyUsedFavoriteSwitch.setOnCheckedChangeListener(this);
        this.onlyUseFavHelper = findViewById(R.id.helperOnlyUseFav);

        // The starting point button and its separator are hidden unconditionally.
        findViewById(R.id.selectedStartingPointBtn).setVisibility(View.GONE);
        findViewById(R.id.separatorLLStartingPoinTrue).setVisibility(View.GONE);

        final TextView intensityText = (TextView)findViewById(R.id.visitIntensityValueTV);

        double minIntensity;
        try {
            // The lower bound of the visit intensity is parsed from a string resource; if parsing
            // fails, 0.85 is used.
            minIntensity = Double.valueOf(getString(R.string.mtrip_min_do_intensity));
        } catch (Exception e) {
            AppUtils.logException(e, false);
            minIntensity = 0.85;
        }
        final double MIN_DO_INTENSITY = minIntensity;

        float intensity = AppSettings.getFloat(getApplicationContext(), "U_DO_INTENSITY", 1.0F);
        final SeekBar intensityBar = (SeekBar)findViewById(R.id.visitIntensitySB);
        // Maps the stored intensity to progress as (intensity - min) * 120. For example, a stored
        // 1.0 with min 0.85 gives progress 18, and saving maps it back to 0.85 + 18/120 = 1.0.
        intensityBar.setProgress((int)((intensity - MIN_DO_INTENSITY) * 120));
        final int max = intensityBar.getMax();
        setIntensityLabel(intensityText, intensityBar.getProgress(), max);

        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setIntensityLabel(intensityText, progress, max);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes only when the touch ends, using the inverse of the progress mapping
                // applied above.
                AppSettings.setFloat(getApplicationContext(), "U_DO_INTENSITY", (float)(MIN_DO_INTENSITY + (seekBar.getProgress() / 120D)));
            }
        });

        // The load task fills the dates, the favorites switch and the accommodation text
        // asynchronously.
        new TripGeniusLoadTask(this).execute();

        this.getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Splits the bar into thirds of max. With max 120, progress 0–40 is low, 41–80 is middle and
     * 81 or more is high; the first branch already takes a progress equal to max/3.
     */
    private static void setIntensityLabel(TextView text, int progress, int max) {
        if (progress <= max / 3) {
            text.setText(R.string.low);
        } else if (progress >= max / 3 && progress <= (max / 3) * 2) {
            text.setText(R.string.middle);
        } else {
            text.setText(R.string.high);
        }
    }

    /**
     * Used when accommodation is not offered, and by TripGeniusLoadTask once an accommodation is
     * already known.
     */
    final void hideAccommodation() {
        findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
        findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
    }

    @Override
    public final void onCategorySelected(int subjectId, int categoryId) {
        AppNavigator.showTripDialog(-1, subjectId, categoryId, R.string.Private_Place, getSupportFragmentManager());
    }

    @Override
    public final void onItemSelected(int id, int value) {
        // Only selections from list 1040 are handled; any other list id or value does nothing.
        if (id == 1040) {
            switch(value) {
                case 900000:
                case 12111111:
                    // Values 900000 and 12111111 share this path. It checks off the UI thread
                    // whether any accommodation POIs exist. If none do, it opens the trip dialog
                    // for subject 102 and category 900000. Otherwise, it opens guide 900000 with
                    // the ACCOMODATION_GENIUS type.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return Poi.hasAccommodationPois(MtripDao.getInstance(TripGeniusActivity.this.getApplicationContext()));
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // The query may finish after the activity has started finishing, so
                            // nothing is shown in that case.
                            if (isFinishing()) {
                                return;
                            }
                            if (!result) {
                                AppNavigator.showTripDialog(-1,
                                                            102,
                                                            900000,
                                                            R.string.Private_Place, getSupportFragmentManager());
                                return;
                            }
                            GuideLauncher.openGuideWithFlag(900000,
                                            TripGeniusActivity.this,
                                            true,
                                            GuideType.ACCOMODATION_GENIUS);
                        }
                    }.execute();
                    break;
                case 12111112:
                    // Value 12111112 opens the category chooser for subject 900000; the choice
                    // then comes back through onCategorySelected.
                    SubjectCategoryDialog.showForSubject(getSupportFragmentManager(),
                                         900000);
                    break;
                case 12111113:
                    GuideLauncher.openGuideWithFlag(900001,
                                    this,
                                    false,
                                    GuideType.ACCOMODATION_GENIUS);
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args; the category cursor is built on the loader's background thread.
        return new AsyncCursorLoader(this) {

            @Override
            public Object loadInBackground() {
                return AppUtils.prepareCursor(Category.queryGeniusCategories(MtripDao.getInstance(TripGeniusActivity.this.getApplicationContext())));
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.categoriesList != null) {
            this.categoriesList.setAdapter(null);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == null) {
            return;
        }

        switch (buttonView.getId()) {
        case R.id.favoriteSB:
            AppSettings.setInt(getApplicationContext(), "U_DO_INCLUDE_FAVORITES", isChecked ? 1 : 0);
            break;

        case R.id.onlyUsedFavorite:
            int flag = isChecked ? View.GONE : View.VISIBLE;
            this.separator.setVisibility(flag);
            this.favoritesSeparator.setVisibility(flag);
            this.favoriteTypeLayout.setVisibility(flag);
            this.prefs.setBoolean("KY_IS_ONLY_FAV", isChecked);
            this.onlyFavorites = isChecked;
            this.categoriesList.setVisibility(flag);
            break;

        case R.id.overwriteVisitSB:
            AppSettings.setInt(getApplicationContext(), "U_DO_REGENERATE", isChecked ? 1 : 0);
            break;
        }
    }

    @Override
    public final void onYourAccommodation() {
        if (isFinishing()) {
            return;
        }
        // Clearing the location means computeItinerary does not pass a custom start location.
        this.startLocation = null;
        if (this.startingPointText != null) {
            this.startingPointText.setText(R.string.Start_from_accommodation);
        }
    }

    @Override
    public final void onCurrentLocationSet(Location location) {
        if (isFinishing()) {
            return;
        }
        this.startLocation = location;
        if (this.startingPointText != null) {
            this.startingPointText.setText(R.string.Start_from_current_location);
        }
    }

    @Override
    public final void onLocateOnMap() {
        if (isFinishing()) {
            return;
        }
        // The previous location is cleared before the map dialog opens; onPositionSelected sets a
        // new one if the user picks a point.
        this.startLocation = null;
        if (this.startingPointText != null) {
            this.startingPointText.setText("");
        }
        PositionFromMapDialog.open(getSupportFragmentManager());
    }

    @Override
    public final void onPositionSelected(double lat, double lng) {
        // Creates a Location that carries only latitude and longitude, with the GPS provider name.
        this.startLocation = new Location(LocationManager.GPS_PROVIDER);
        this.startLocation.setLatitude(lat);
        this.startLocation.setLongitude(lng);
        if (this.startingPointText != null) {
            this.startingPointText.setText(R.string.Start_from_custom_location);
        }
    }

    // Called on the UI thread once the itinerary calculation is over
    static void finishGenius(TripGeniusActivity activity) {
        // Returns without touching the UI if the activity is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        // The dialog is dismissed before the cancel check, so it also closes when the user
        // cancelled.
        LoadingDialog.dismissLoading(activity.getSupportFragmentManager());
        if (ItineraryGenerator.cancelled) {
            return;
        }
        activity.matches("Itinerary", "create", "Genius", true);
        // In the ACCOMODATION_GENIUS flow the guide type is reset and the trip or map is opened.
        // Otherwise the activity returns RESULT_OK to its caller.
        if (AppState.getInstance().guideType == GuideType.ACCOMODATION_GENIUS) {
            AppState.getInstance().guideType = null;
            AppNavigator.openTripOrMap(activity, true);
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    // Runs on a worker thread, then posts finishTask to the UI thread
    static void computeItinerary(TripGeniusActivity activity) {
        // Any exception is logged, and finishTask is still posted afterwards, so the UI thread is
        // notified either way.
        try {
            Context applicationContext = activity.getApplicationContext();
            MtripDao dao = MtripDao.getInstance(activity.getApplicationContext());
            long startDate = activity.dateFragment.getStartDate();
            long endDate = activity.dateFragment.getEndDate();
            // Favorites mode is 2 when only favorites are used; otherwise it is the stored 0 or 1
            // setting.
            int favoritesMode = activity.onlyFavorites ? 2
                    : AppSettings.getInt(activity.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
            if (activity.startLocation != null) {
                Location location = activity.startLocation;
                new org.mapsforge.a.a.a_2(location);
            }
            // The generator receives the context, the DAO, the date range from dateFragment and
            // the favorites mode.
            new ItineraryGenerator(applicationContext, dao, startDate, endDate, favoritesMode);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        activity.runOnUiThread(activity.finishTask);
    }

    static void showAccommodationDialog(TripGeniusActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The dialog is tagged with the string form of its class.
        new AccommodationDialog().show(fragmentManager, AccommodationDialog.class.toString());
    }
}
