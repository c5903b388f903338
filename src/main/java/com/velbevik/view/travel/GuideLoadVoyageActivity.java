/*
 * Start screen for loading a voyage: startBackgroundServices builds the layout, hides the booking,
 * import, welcome and time-left views, sizes the header logo, then starts two independent
 * background loads, the voyage-info AsyncTask and BookingPageLoadTask. The voyage info is gathered
 * on a worker thread from the DAO, preferences, the current user's group info and the days until
 * the next voyage, then applied on the main thread, where the welcome and countdown views appear
 * only when their text is non-blank. The settings, data-loaded and data-cleared callbacks re-run
 * or undo parts of this, and later loads skip the logo. onDestroy nulls the view fields, and the
 * callbacks check them before touching views.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.travel.TripListFragment;
import com.velbevik.view.travel.VoyageHeader.VoyageInfo;

import java.io.File;

/**
 * Acts as both the settings-changed listener and the trip-list load listener; those callbacks
 * below re-run the voyage-info load or hide the countdown.
 */
public class GuideLoadVoyageActivity extends BaseMtripActivity
                                    implements GeneralSettingsFragment.OnSettingsChangedListener
                                                , TripListFragment.LoadListener {

    /**
     * View fields are null before startBackgroundServices runs and again after onDestroy, which is
     * why the async callbacks test them for null.
     */
    private ImageView headerLogo;
    TextView          bookAFlightButton;
    private TextView  bookAFlightFixedButton;
    private TextView  importTravelButton;
    private TextView  welcomeUserView;
    private TextView  timeLeftView;

    @Override
    public final void handleBackButton() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the references lets an AsyncTask that finishes after destruction see null
        // fields and return without updating detached views.
        headerLogo              = null;
        timeLeftView            = null;
        welcomeUserView         = null;
        bookAFlightButton       = null;
        bookAFlightFixedButton  = null;
        importTravelButton      = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference key is removed every time the activity is created, including after a
        // configuration change.
        prefs.removeKey("LAST_TIM_POPUP");
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        setContentView(R.layout.guide_load_voyage_activity);
        Analytics.logActivityView("Load travel");

        findViewById(R.id.homeBtn).setVisibility(View.GONE);
        findViewById(R.id.settingTv).setOnClickListener(new GuideLoadVoyageClickListener(this));
        headerLogo              = (ImageView) findViewById(R.id.hearderLogoIV);
        bookAFlightButton       = (TextView) findViewById(R.id.bookAFlightBTN);
        bookAFlightFixedButton  = (TextView) findViewById(R.id.bookAFlightFixedBTN);
        importTravelButton      = (TextView) findViewById(R.id.importTravelBtn);
        // Both booking buttons start hidden, and nothing in this class makes them visible again.
        bookAFlightButton.setVisibility(View.GONE);
        bookAFlightFixedButton.setVisibility(View.GONE);
        welcomeUserView         = (TextView) findViewById(R.id.welcome_user_tv);
        timeLeftView            = (TextView) findViewById(R.id.time_left_before_dep_tv);
        // These stay hidden until onPostExecute finds a non-blank user name or countdown text.
        welcomeUserView.setVisibility(View.GONE);
        timeLeftView.setVisibility(View.GONE);

        Context applicationContext = getApplicationContext();
        // Header logo: at least a quarter of the screen height, half of the screen width
        headerLogo.getLayoutParams().height = Math.max((int)(AppSettings.getInstance(applicationContext).screenHeight * 0.25),
                                               AppUtils.dpToPx(150, getResources().getDisplayMetrics())
                                               );
        // Integer division, so an odd width such as 1081 px gives 540 px.
        headerLogo.getLayoutParams().width = AppSettings.getInstance(applicationContext).screenWidth / 2;

        // The two loads run independently, so the booking page and the voyage info may finish in
        // either order; only this first call loads the logo.
        loadVoyageInfo(true);
        loadBookingPage();
        importTravelButton.setVisibility(View.GONE);
    }

    /**
     * Runs fetchVoyageInfo off the main thread and applies the result in onPostExecute;
     * shouldShowLogo controls both whether the agency logo is looked up and whether it is shown.
     */
    private void loadVoyageInfo(final boolean shouldShowLogo) {

        new AsyncTask<Void, Void, VoyageInfo>() {
            @Override
            protected VoyageInfo doInBackground(Void... params) {
                return fetchVoyageInfo();
            }

            @Override
            protected void onPostExecute(VoyageInfo result) {
                super.onPostExecute(result);
                // Nothing is applied once the activity is finishing, because its views are about
                // to go away.
                if (isFinishing() || result == null) return;

                if (shouldShowLogo && !CommonUtils.isBlank(result.logoFileName)) {
                    if (headerLogo != null) {
                        headerLogo.setVisibility(View.VISIBLE);
                        ImageLoader.loadImageForPath(result.logoFileName, result.logoUrl, headerLogo
                                , StoragePaths.getInstance(getApplicationContext()).getGraphicsPath());
                    }
                }

                // Checked again after the logo step, since onDestroy nulls these fields and the
                // task can complete after that.
                if (isFinishing() || welcomeUserView == null || timeLeftView == null) {
                    return;
                }

                // check if we have a name of the user
                if (!CommonUtils.isBlank(result.userName)) {
                    // show welcome message
                    welcomeUserView.setVisibility(View.VISIBLE);
                    welcomeUserView.setText(getString(R.string.Welcome_STRING__, result.userName));
                } else {
                    welcomeUserView.setVisibility(View.GONE);
                }

                if (CommonUtils.isBlank(result.timeLeftText)) {
                    timeLeftView.setVisibility(View.GONE);
                } else {
                    timeLeftView.setText(result.timeLeftText);
                    timeLeftView.setVisibility(View.VISIBLE);
                }


            }

            // Always returns an object; on any exception the error is reported and the fields set
            // before the failure are kept, while the rest stay null so their views end up hidden.
            private VoyageInfo fetchVoyageInfo() {

                VoyageInfo voyageInfo = new VoyageInfo();

                try {
                    MtripDao mtripDao = MtripDao.getInstance(getApplicationContext());

                    // get user name
                    voyageInfo.userName = getPrefs().getUser(mtripDao.context).getCountry(mtripDao.context);

                    if (shouldShowLogo) {
                        GroupInfo agency = GroupInfo.loadForCurrentUser(mtripDao);

                        if (agency != null) {
                            StoragePaths storagePaths = StoragePaths.getInstance(mtripDao.context);
                            // check if logo picture is available
                            File logoFile = new File(storagePaths.getGraphicsPath() + "/"
                                                                                + agency.getLogoFileName());
                            // The logo is used when a file named after the agency logo exists
                            // under the graphics path or a pictureBig URL is set; otherwise
                            // logoFileName stays null and onPostExecute leaves the header logo
                            // untouched.
                            if (logoFile.exists() || !CommonUtils.isBlank(agency.pictureBig)) {
                                voyageInfo.logoFileName = agency.getLogoFileName();
                                voyageInfo.logoUrl = agency.pictureBig;
                            }
                        }
                    }

                    int daysUntilTrip = VoyageQueries.getDaysUntilNextVoyage(mtripDao);
                    // Zero or negative days leave timeLeftText null, which hides the countdown;
                    // for 3 days the string resource receives "3" as its argument.
                    if (daysUntilTrip > 0) {
                        // construct time left before start of a trip in days
                        voyageInfo.timeLeftText =
                                getString(R.string.Your_next_trip_starts_in_STRING_days, String.valueOf(daysUntilTrip));
                    }
                } catch (Exception e) {
                    AppUtils.reportError(e, false);
                }

                return voyageInfo;
            }
        }.execute();
    }

    private void loadBookingPage() {
        new BookingPageLoadTask(this).execute();
    }


    /**
     * Reloads the booking page, resets the import button text, reloads the voyage info without the
     * logo and passes the refresh on to the fragment in the root container.
     */
    @Override
    public final void refreshSettings() {

        loadBookingPage();

        // set text presentation for import button
        if (importTravelButton != null) {
            importTravelButton.setText(R.string.Import_a_trip);
        }
        loadVoyageInfo(false);
        // refresh fragment
        GeneralSettingsFragment.OnSettingsChangedListener fragment =
                (GeneralSettingsFragment.OnSettingsChangedListener) getSupportFragmentManager()
                        .findFragmentById(R.id.guideLoadVoyageRoot);
        if (fragment != null) {
            fragment.refreshSettings();
        }
    }

    @Override
    public final void onDataLoaded2() {
        // New trip data can change the days-until-departure text, so the voyage info is reloaded,
        // but without the logo.
        loadVoyageInfo(false);
    }

    @Override
    public final void onDataCleared() {
        // Only the countdown is hidden; the welcome text and logo stay as they are.
        if (!isFinishing() && timeLeftView != null) {
            timeLeftView.setVisibility(View.GONE);
        }
    }

    static void openSettings(GuideLoadVoyageActivity activity) {
        SettingsDialogFragment.showSettingsDialog(activity.getSupportFragmentManager());
    }
}
