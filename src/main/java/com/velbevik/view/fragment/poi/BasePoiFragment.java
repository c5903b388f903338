/*
 * Drives one POI detail page through a fixed sequence. loadPoi starts LoadPoiTask, which reads the
 * POI, its trip membership and an hours text off the main thread. onPoiLoaded stores these and
 * posts ScheduledUpdateRunnable so that updateView binds the views after layout. It also hands a
 * fresh cached location on and starts OpeningHoursTask, whose progress arrays updateOpeningHours
 * turns into the closed label and the tour and offer lists. The fragment instance is the shared
 * state: static helpers and the small task and listener classes receive it and check
 * isActivityUnavailable before touching views. onResume re-runs the load through a posted refresh,
 * and onDestroy removes pending posts and cancels the hours task before it nulls the views.
 */
package com.velbevik.view.fragment.poi;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.Database;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.RoundedBkgLinearLayout;

import java.util.ArrayList;

/**
 * One place's detail page: loads the POI by id off the main thread, then shows its picture,
 * name, category, city, opening hours (closed today or tomorrow from OpeningHoursTask), the
 * description with a "more" marker when cut (EllipsisMarginListener), address, extra info, the
 * compass with the distance, and the guide's top tours and offers. The buttons are handled by
 * PoiDetailBaseFragment.onClick.
 */
public abstract class BasePoiFragment extends PoiDetailBaseFragment {

    /**
     * Id of the POI shown ("num" in the arguments, see PoiBaseFragment.onCreate).
     */
    protected int poiId = -1;
    /**
     * Dialog mode the page was opened in; 151000 pages show no offers.
     */
    int poiMode;
    /**
     * True while OpeningHoursTask runs.
     */
    boolean loading;
    /**
     * Package-private, unlike the other views, so classes in this package that receive the
     * fragment can reach the description and its more marker.
     */
    TextView descriptionTextView;
    View moreView;

    private TextView nameTextView;
    private TextView closedTextView;
    private TextView hoursTextView;
    private TextView addressTextView;
    private TextView extraInfoTextView;
    private ViewGroup toursLayout;
    private ViewGroup offersLayout;
    /**
     * At most one hours task runs: a new load cancels the previous one, and onDestroy cancels the
     * last.
     */
    private OpeningHoursTask hoursTask;
    /**
     * Set by the first load result, even when no POI was found. Together with poi != null it
     * decides whether onResume reloads.
     */
    private boolean loadedOnce;
    /**
     * Runs the posted update and refresh runnables on the main thread after the current call
     * returns.
     */
    private final Handler scheduler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied from the inherited modePoiDialog when the fragment is created.
        poiMode = modePoiDialog;
        showDescription = true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.guide_html_poi_fragment;
    }

    @Override
    protected void setupViews(View rootView) {
        imageContainerView = rootView.findViewById(R.id.pictureContainerFL);
        imageView = (ImageViewWithCallBack) rootView.findViewById(R.id.pictureAttractionDescription);
        imageView.setImageCallBack(callback);
        suggestedButton = rootView.findViewById(R.id.suggestedBtn);
        roundedBkgLayout = (RoundedBkgLinearLayout) rootView.findViewById(R.id.compassLL);
        compassView = (CompassView) rootView.findViewById(R.id.compassV);
        infoTextView = (TextView) rootView.findViewById(R.id.contactInfo);
        nameTextView = (TextView) rootView.findViewById(R.id.poiNameTV);
        secondaryTextView = (TextView) rootView.findViewById(R.id.poiCategoryTV);
        tertiaryTextView = (TextView) rootView.findViewById(R.id.poiCityTV);
        closedTextView = (TextView) rootView.findViewById(R.id.closedTV);
        hoursTextView = (TextView) rootView.findViewById(R.id.hoursTV);
        descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTV);
        moreView = rootView.findViewById(R.id.chevronTV);
        addressTextView = (TextView) rootView.findViewById(R.id.addressTV);
        extraInfoTextView = (TextView) rootView.findViewById(R.id.extraInfoTV);
        toursLayout = (ViewGroup) rootView.findViewById(R.id.toursLL);
        offersLayout = (ViewGroup) rootView.findViewById(R.id.offersLL);

        rootView.findViewById(R.id.descriptionInc).setOnClickListener(new DetailClickListener(this));
        secondaryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (poi != null && !isActivityUnavailable()) {
                    // Works only after a POI has loaded.
                    new BrowseCategoryTask(BasePoiFragment.this).execute();
                }
            }
        });
        // Each of these buttons goes to this fragment's onClick. An id missing from the layout is
        // skipped by the null check below.
        int[] buttons = {R.id.nearByInc, R.id.chevronTV, R.id.routeBtn, R.id.editPoiBtn, R.id.locateOnMapBtn,
                R.id.reportErrorBtn, R.id.bookNowBarBtn, R.id.numberOfVotesTV, R.id.rateItPoiDetailBtn,
                R.id.bookInfoBtn, R.id.contactInfo, R.id.pictureAttractionDescription, R.id.suggestedBtn};
        for (int id : buttons) {
            View button = rootView.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        ((TextView) rootView.findViewById(R.id.routeBtn)).setText(R.string.Route);
        ((TextView) rootView.findViewById(R.id.rateItPoiDetailBtn)).setText(R.string.Rate_it__);
    }

    @Override
    protected void loadPoi(int id) {
        // Recorded before the task starts, so poiId holds the requested id while loading and also
        // when the POI is not found.
        poiId = id;
        new LoadPoiTask(this, id).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on a loaded page (after editing, rating or a favourite change elsewhere) the data
        // is read again.
        if (loadedOnce && poi != null) {
            // Posted rather than run directly, so the reload starts after onResume returns. A page
            // whose POI never loaded is not refreshed.
            scheduler.post(new ScheduledRefreshRunnable(this));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recomputed on every visibility change, so the flag follows whether the loaded POI has
        // coordinates.
        locationIgnored = !hasLocation;
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed first, so no scheduled update or refresh runs against the
        // views nulled below.
        scheduler.removeCallbacksAndMessages(null);
        if (hoursTask != null) {
            hoursTask.cancel();
            hoursTask = null;
        }
        super.onDestroy();
        // The views are dropped after super.onDestroy. updateView and updateOpeningHours test
        // nameTextView and closedTextView for null to notice this.
        descriptionTextView = null;
        moreView = null;
        nameTextView = null;
        closedTextView = null;
        hoursTextView = null;
        addressTextView = null;
        extraInfoTextView = null;
        toursLayout = null;
        offersLayout = null;
    }

    /**
     * Photos were added or removed in the photo screen: the picture may have changed.
     */
    @Override
    public void onPhotoListChanged() {
        reloadPoi();
    }

    /**
     * Adds the POI to the main trip on the given day and period, unless it is already there.
     */
    public final void addToTrip(int dayNumber, int periodType) {
        if (poi != null) {
            new AddToTripTask(this, dayNumber, periodType).execute();
        }
    }

    private void onPoiLoaded(Poi loaded, boolean inTrip, String hoursText) {
        // A null result clears any POI shown before, and only loadedOnce is updated then.
        poi = loaded;
        loadedOnce = true;
        if (poi == null) {
            return;
        }
        poi.usedInTrip = inTrip;
        // The pager shows its favourite state only when this page is a PoiFragment inside a
        // CouponPagerFragment.
        if (getParentFragment() instanceof CouponPagerFragment && this instanceof PoiFragment) {
            ((CouponPagerFragment) getParentFragment()).showFavorite((PoiFragment) this);
        }
        // Coordinates that MapUtils rejects leave hasLocation false, which hides the route and map
        // buttons in updateView.
        hasLocation = MapUtils.isValidCoordinate(poi.getLatitude(), poi.getLongitude());
        locationIgnored = !hasLocation;
        if (hoursTextView != null) {
            BrowseText.set(hoursTextView, hoursText);
            hoursTextView.setText(AppUtils.fromHtml(hoursText)); // the rules' text is HTML (colour, <br>)
        }
        // Bound once the layout pass is done, so the ellipsis of the description can be measured.
        scheduler.post(new ScheduledUpdateRunnable(this));

        // A fresh cached location goes to onLocationResult right away instead of waiting for the
        // next update. It is skipped when the POI has no coordinates.
        Location location = LocationCache.getInstance().getFreshLocation();
        if (location != null && hasLocation) {
            onLocationResult(5000, 0, location);
        }

        // Cancels an hours task of an earlier load, so its late progress cannot overwrite this
        // POI's labels.
        if (hoursTask != null) {
            hoursTask.cancel();
        }
        // Stays -1 when the main trip cannot be read, and the hours task is still started with
        // that value.
        int dayNumber = -1;
        try {
            dayNumber = Trip.getMainTrip(getDatabase()).currentDayNumber;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        hoursTask = new OpeningHoursTask(this, dayNumber);
        hoursTask.execute2();
    }

    /**
     * Binds the loaded POI to the views.
     */
    static void updateView(BasePoiFragment fragment) {
        // Returns silently when the view is gone (nameTextView nulled) or nothing is loaded, so a
        // late posted update has no effect.
        if (fragment.isActivityUnavailable() || fragment.poi == null || fragment.nameTextView == null) {
            return;
        }
        final Poi poi = fragment.poi;
        fragment.nameTextView.setText(poi.name);
        BrowseText.set(fragment.secondaryTextView, poi.categoryName);
        // Example: a blank cityName with a municipality set shows the municipality, and both blank
        // hide the city line.
        BrowseText.set(fragment.tertiaryTextView, !CommonUtils.isBlank(poi.cityName) ? poi.cityName : poi.municipality);

        // A non-null full description wins even when it is blank. The description block is then
        // hidden and the short text is not tried.
        String description = poi.description != null ? poi.description : poi.shortDescription;
        if (CommonUtils.isBlank(description)) {
            fragment.getView().findViewById(R.id.descriptionInc).setVisibility(View.GONE);
        } else {
            fragment.getView().findViewById(R.id.descriptionInc).setVisibility(View.VISIBLE);
            // HTML collapses plain line breaks, so each newline becomes <br/> before fromHtml to
            // keep the paragraphs.
            fragment.descriptionTextView.setText(AppUtils.fromHtml(description.replaceAll("\n", "<br/>")));
            // The listener is added after the text is set, so it measures the laid-out
            // description.
            fragment.descriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsisMarginListener(fragment));
        }

        Spanned address = fragment.buildAddressText();
        // A null address hides the line, and the text is set either way.
        fragment.addressTextView.setVisibility(address != null ? View.VISIBLE : View.GONE);
        fragment.addressTextView.setText(address);
        Spanned extra = fragment.buildExtraInfo();
        Spanned categories = fragment.buildDescriptionText();
        // StringBuilder keeps only the characters of the Spanned parts, not their styling.
        // Example: extra "A" and categories "B" give "A\nB", categories alone give "B", and
        // neither hides the view.
        StringBuilder extraText = new StringBuilder();
        if (extra != null) {
            extraText.append(extra);
        }
        if (categories != null) {
            extraText.append(extraText.length() > 0 ? "\n" : "").append(categories);
        }
        BrowseText.set(fragment.extraInfoTextView, extraText.toString());

        View votes = fragment.getView().findViewById(R.id.numberOfVotesTV);
        if (votes instanceof TextView) {
            // A count of 0 or less hides the votes text.
            BrowseText.set((TextView) votes, poi.ratingCount > 0 ? String.valueOf(poi.ratingCount) : null);
        }
        View book = fragment.getView().findViewById(R.id.bookNowBarBtn);
        // Booking is offered only for a positive bookingId. The route and map buttons follow
        // hasLocation from onPoiLoaded.
        book.setVisibility(poi.bookingId > 0 ? View.VISIBLE : View.GONE);
        fragment.getView().findViewById(R.id.routeBtn).setVisibility(fragment.hasLocation ? View.VISIBLE : View.GONE);
        fragment.getView().findViewById(R.id.locateOnMapBtn).setVisibility(fragment.hasLocation ? View.VISIBLE : View.GONE);
        // Editing is offered only for private or owned POIs.
        fragment.getView().findViewById(R.id.editPoiBtn).setVisibility(poi.isPrivate || poi.isOwned ? View.VISIBLE : View.GONE);

        // A blank picture name reports an image error and no load is attempted.
        if (CommonUtils.isBlank(poi.picture)) {
            fragment.sendImageError();
        } else {
            fragment.sendPhotoLoading();
            ImageLoader.loadImageByMode(poi.picture, fragment.imageView, false);
        }
        // Called last, once all POI fields are bound.
        fragment.onLocationChanged();
    }

    /**
     * Reads the POI again from the database.
     */
    static void refreshData(BasePoiFragment fragment) {
        // Skipped once the activity is unavailable.
        if (!fragment.isActivityUnavailable()) {
            fragment.reloadPoi();
        }
    }

    /**
     * A tap on the description opens it in full.
     */
    static void handleDetailClick(BasePoiFragment fragment) {
        if (fragment.isActivityUnavailable() || fragment.poi == null || fragment.getView() == null) {
            return;
        }
        // Reuses the shared onClick path with the description block, as if that view had been
        // tapped.
        fragment.onClick(fragment.getView().findViewById(R.id.descriptionInc));
    }

    /**
     * Progress of OpeningHoursTask: 1119 (closed flag, colour, label), 1117 (top tours) and
     * 121212 (offers, range tag).
     */
    @SuppressWarnings("unchecked")
    static void updateOpeningHours(BasePoiFragment fragment, Object[] results, int dayNumber) {
        // Each result is an array whose first element is the code. An empty array, or views
        // already destroyed, end the call here.
        if (fragment.isActivityUnavailable() || results == null || results.length == 0 || fragment.closedTextView == null) {
            return;
        }
        int code = (Integer) results[0];
        switch (code) {
            case 1119:
                boolean closed = (Boolean) results[1];
                // Example: {1119, true, colour, label} shows the label in that colour, while
                // {1119, false} hides it and clears its text. Elements 2 and 3 are read only when
                // the flag is true.
                if (closed) {
                    fragment.closedTextView.setVisibility(View.VISIBLE);
                    fragment.closedTextView.setTextColor((Integer) results[2]);
                    fragment.closedTextView.setText((String) results[3]);
                } else {
                    fragment.closedTextView.setVisibility(View.GONE);
                    fragment.closedTextView.setText(null);
                }
                break;
            case 1117:
                // Element 1 is the list of POIs. Tours and offers use the same row builder, each
                // in its own layout.
                fillPoiList(fragment, fragment.toursLayout, (ArrayList<Poi>) results[1]);
                break;
            case 121212:
                fillPoiList(fragment, fragment.offersLayout, (ArrayList<Poi>) results[1]);
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }

    private static void fillPoiList(final BasePoiFragment fragment, ViewGroup layout, ArrayList<Poi> pois) {
        if (layout == null) {
            return;
        }
        // Old rows are removed first, so repeated progress replaces the list instead of appending.
        // A null list leaves it empty.
        layout.removeAllViews();
        if (pois == null) {
            return;
        }
        for (final Poi item : pois) {
            // One plain TextView per POI, showing only its name.
            TextView row = new TextView(layout.getContext());
            row.setText(item.name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!fragment.isActivityUnavailable()) {
                        // The dialog goes to this page's child fragment manager with the tapped
                        // POI's poiId and subjectId.
                        com.velbevik.view.fragment.dialog2.PoiDialogFragment.showPoiWithPager(
                                fragment.getChildFragmentManager(), 11000, item.poiId, item.subjectId, false, 0);
                    }
                }
            });
            layout.addView(row);
        }
    }

    /**
     * Reads the POI, whether it is in the trip and its opening hours text off the main thread.
     */
    private static final class LoadPoiTask extends AsyncTask<Void, Void, Object[]> {
        private final BasePoiFragment fragment;
        private final int id;

        LoadPoiTask(BasePoiFragment fragment, int id) {
            this.fragment = fragment;
            this.id = id;
        }

        @Override
        protected Object[] doInBackground(Void... params) {
            try {
                // A page that has lost its activity skips the database work.
                if (fragment.isActivityUnavailable()) {
                    return null;
                }
                Poi loaded = Poi.loadPoi(id, (Database) fragment.getDatabase());
                // An unknown id ends like a failure, with null, which onPostExecute turns into
                // onPoiLoaded(null, ...).
                if (loaded == null) {
                    return null;
                }
                boolean inTrip = Trip.hasVisitForPoi(loaded, fragment.getDatabase());
                String hours = loaded.buildHoursText(fragment.getDatabase(), fragment.getActivity().getApplicationContext());
                // Packs the values in the order onPostExecute unpacks them: POI, in-trip flag,
                // hours text.
                return new Object[]{loaded, inTrip, hours};
            } catch (Exception e) {
                AppUtils.logException(e, false);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // A result that arrives after the activity is gone is dropped without touching the
            // fragment.
            if (fragment.isActivityUnavailable()) {
                return;
            }
            if (result == null) {
                // Passes null, so the fragment clears its POI but still marks the load as done.
                fragment.onPoiLoaded(null, false, null);
                return;
            }
            fragment.onPoiLoaded((Poi) result[0], (Boolean) result[1], (String) result[2]);
        }
    }

    /**
     * Shows a text, or hides its view when there is none.
     */
    private static final class BrowseText {
        static void set(TextView view, String text) {
            if (view == null) {
                return;
            }
            // Blank text hides the view and leaves its old text in place. Otherwise the view is
            // shown with the new text.
            if (CommonUtils.isBlank(text)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            }
        }
    }
}
