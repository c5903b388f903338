/*
 * Runs the travel timeline screen. One loader query reads the current voyage's destinations into a
 * cursor and a VoyageMenu, and onLoadFinished passes both to a TravelItemReader adapter shown in a
 * sticky-header recycler grid. Two local broadcast receivers are registered only between onResume
 * and onPause. They react to sync and download progress by restarting the loader under different
 * ids, showing error dialogs and passing intents to the visible download rows. Scrolling fades the
 * header background and recolors its buttons; the last visible position is saved on pause and
 * restored once after the next load. Views set up in startBackgroundServices are nulled in
 * onDestroy, so many callbacks check isFinishing or null before touching them.
 */
package com.velbevik.view.travel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DirectionsHelper;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.AppConstants;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.accommodation.AccoSearchFragment;
import com.velbevik.view.fragment.accommodation.DialogHelper;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.accommodation.TravelEditor;
import com.velbevik.view.fragment.contact.VoyageMenuDialog;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.TripServiceDialog;
import com.velbevik.view.fragment.flight.FlightSearchDialog;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;
import com.velbevik.view.fragment.map.CruiseRouteMapDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.travel.TravelPickerFragment;
import com.velbevik.view.loader.AsyncCursorResultLoader;
import com.velbevik.view.loader.AsyncCursorResultLoader.LoaderResult;
import com.velbevik.view.travel.pager.TravelItemReader;
import com.velbevik.view.travel.holder.DownloadItemHolder;
import com.velbevik.view.travel.tracking.TrackingCheckTask;
import com.velbevik.view.travel.tracking.TravelLoaderResult;
import com.velbevik.view.weather.WeatherDialogFragment;

import java.io.File;

/**
 * The activity is the loader callback and the listener for the editors, dialogs, settings and
 * tracking task it opens. The flight, accommodation and transport callbacks further down each end
 * in reloadVoyage, so a saved, updated or deleted entry shows up in the timeline.
 */
public class GuideVoyageActivity extends BaseLocationActivity
        implements 
        LoaderManager.LoaderCallbacks<LoaderResult<VoyageMenu>>, ScrollViewParallaxAnim.ScrollListener, TravelEditor.EditCloseListener,
        TransportFormFragment.TransportFormListener, AccoSearchFragment.AccoActionListener, TripServiceDialog.OnOptionSelectedListener,
        ListDialogFragment.ItemSelectionListener, FlightSearchDialog.FlightDialogListener,
        JournalNoteEditFragment.OnEntrySavedListener, CruiseRouteMapDialog.DialogDismissListener, GeneralSettingsFragment.OnSettingsChangedListener,
        TravelPickerFragment.ItemSelectListener, TravelLoaderResult, TrackingCheckTask.TrackingHost
{

    /**
     * ColorStateList takes the first state set that matches, so the order matters. A pressed view
     * gets the first color and a disabled view the second. The empty set matches every state, so
     * it must come last, where it acts as the fallback color for the normal state.
     */
    private final int[][] textColorStates = new int[][] {
            new int[] { android.R.attr.state_pressed },
            new int[] { -android.R.attr.state_enabled},
            new int[] { } // default
    };

    /**
     * Holds the timeline rows. onDestroy sets it to null, so both receivers and scrollToPosition
     * check for null before using it.
     */
    StickyListHeadersRecyclerGridView recyclerView;
    private View headerLayout;



    private DotProgressView loadingProgress;
    private SwipeRefreshLayout swipeRefresh;


    /**
     * headerColor is the fully opaque top-bar color. The three channels are kept apart so onScroll
     * can rebuild the same color with any alpha.
     */
    private int headerColor;
    private int headerRed;
    private int headerGreen;
    private int headerBlue;

    /**
     * In the header text ColorStateList these are the pressed color and the disabled color; only
     * the third, default color changes with scrolling.
     */
    private int darkGreyColor;
    private int lightGreyColor;


    private TravelItemReader.DayNotes headerHolder;
    private TravelItemReader adapter;
    private TextView uploadGuideButton;
    private TextView myTripTitleView;
    private TextView settingView;
    private View myTripLayout;
    /**
     * When true, onPause does not save the scroll position. handleBackButton and
     * suppressScrollSave() set it, so leaving that way does not bring back an old position on the
     * next visit.
     */
    private boolean suppressScrollSave = false;
    private View remenberShipLayout;
    private View directionToShipButton;
    SwitchButton remenberShipSwitch;
    private View remenberShipButton;

    /**
     * restartLoader drops any running loader with the same id. onCreateLoader builds the same
     * query for every id, so the id only decides which follow-up steps onLoadFinished runs.
     */
    private void restartLoader2(int id) {
        getSupportLoaderManager().restartLoader(id, null, this);
    }

    /**
     * Turns a finished query into adapter and header state. It also restores a saved scroll
     * position and starts the trip selector or sync preparation for some loader ids. The finally
     * block runs on every exit, the early returns included.
     */
    @Override
    public void onLoadFinished(Loader<LoaderResult<VoyageMenu>> loader, LoaderResult<VoyageMenu> result) {
        getClass().getName();
        loader.getId();
        new EmptyHolder((byte) 0);

        try {
            // A result that arrives after the activity is finishing, or after onDestroy cleared
            // swipeRefresh, is dropped here.
            if(isFinishing() || swipeRefresh ==null) {
                return;
            }

            loading = false;
            // A null result means the query found no row or failed. Clearing the cursor and the
            // header empties the screen rather than leaving the previous voyage on display.
            if(result==null) {
                if(adapter !=null) {
                    adapter.swapCursor(null);                    
                }
                if (headerHolder != null) {
                    headerHolder.clear();
                }
                return;
            }

            // The first result creates the adapter and attaches it. Later results go through
            // updateResult, so the adapter and its listener are kept across reloads.
            if (adapter == null) {
                adapter = new TravelItemReader(result.cursor, result.data, getApplicationContext(), adapterListener);
                recyclerView.setAdapter(adapter);
            } else {
            	adapter.updateResult(result);
            }

            // A position saved by onPause or by mode 502 is restored only when it is above 0 and
            // the result has rows. For example, a saved value of 12 scrolls smoothly toward row
            // 12, and VoyageDelayedRunnable gets the same 12 after 100 ms.
            int scroll = prefs.getInt("KY_KEY_SCROLL_STATE_TRAVEL");
            if(scroll > 0 && result.getCount()>0) {
                this.recyclerView.smoothScrollToPosition(scroll);

                recyclerView.postDelayed(new VoyageDelayedRunnable(this, scroll), 100);
                // Removing the key makes the restore happen once; later reloads keep the current
                // position.
                prefs.removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
            }

            // Ids 2 and 3 come from mode 554 in modeReceiver. Either one opens the trip selector
            // after the data is shown.
            if(loader.getId() == 3 || loader.getId() == 2) {
                TravelTasks.loadTripSelector(this);
                if(result.data != null && !result.data.isEnded()) {
                    TravelTasks.emptyAction();
                }
            }

            // Only id 2 with voyage data prepares sync. A failure there is reported through
            // handleException and does not stop the rest of the method.
            if(loader.getId() == 2 && result.data != null ) {
                try {
                    VoyageSyncHelper.prepare();
                }catch (Exception e) {
                    AppUtils.handleException(e, false);
                }
            }

        } finally {
            // Because && binds tighter than ||, the dots stop when the result has rows and the
            // first column of the current cursor row is above 0, or when loader 5 delivered the
            // result. A result or its data being null always keeps the dots running.
            if(result != null && result.data != null && 
                    (result.getCount()>0 && result.cursor!=null&& result.cursor.getInt(0)>0 || loader.getId() == 5)) {
                if(loadingProgress !=null) {
                    loadingProgress.stop();
                }
            }

            // The remember-ship row follows the offline-map flag of each result; a null result or
            // null data hides it.
            updateRememberShip(result != null && result.data != null && result.data.offlineMapEnabled);
        }
    }

    /**
     * Shows or hides the remember-ship row. When the row is shown, the switch and the directions
     * button both follow whether the loaded voyage has a valid offline map, so they cannot
     * disagree.
     */
    private void updateRememberShip(boolean offlineMapEnabled) {
        if(!offlineMapEnabled) {
            remenberShipLayout.setVisibility(View.GONE);
        } else {
            remenberShipLayout.setVisibility(View.VISIBLE);
            if(getVoyage() != null && getVoyage().isOfflineMapValid()) {
                remenberShipSwitch.setChecked(true);
                directionToShipButton.setVisibility(View.VISIBLE);
            } else {

                remenberShipSwitch.setChecked(false);
                directionToShipButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tears down the timeline before moving to a cruise itinerary or to the trip list. Setting
     * hasLoaded makes downloadReceiver stop passing intents to rows that are about to go away. The
     * open cruise map fragment is removed by its tag.
     */
    public final void clearCruiseView() {
        remenberShipLayout.setVisibility(View.GONE);
        getSupportLoaderManager().destroyLoader(0);
        hasLoaded = true;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        Fragment f = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP_CRUISE");
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    /** The tracking check runs: the loading dots show while it is busy. */
    @Override
    public final void setBusy(boolean busy) {
        if (loadingProgress == null) {
            return;
        }
        if (busy) {
            loadingProgress.start();
        } else {
            loadingProgress.stop();
        }
    }

    /**
     * Puts the UI back to idle: the dots stop, the trip card can be tapped again, and the
     * pull-to-refresh spinner ends.
     */
    public final void hideLoading() {
        if(this.loadingProgress !=null) {
            loadingProgress.stop();
        }
        if(myTripLayout != null)
            myTripLayout.setEnabled(true);
        setRefreshing(false);
    }

    /**
     * Idle UI first, then a fresh query under the given id, so that id's follow-up steps in
     * onLoadFinished run.
     */
    public final void reloadWithLoader(int loaderId) {

        hideLoading();


        restartLoader2(loaderId);
    }

    @Override
    public final void onEntrySaved(int index, long id) {
        TravelTasks.openAsMainJournal(this, index);
    }

    /**
     * Called by the parallax scroll listener set up in startBackgroundServices. The fade distance
     * is four header heights.
     */
    @Override
    public final void onScroll(int scrollY) {
        if (headerLayout == null) {
            return;
        }

        // Moving the header by the list's own scrollY keeps it fixed on screen while the content
        // scrolls under it.
        headerLayout.setTranslationY(recyclerView.getScrollY());


        // background Alpha
        int slide = headerLayout.getHeight()*4;
        // Example with a 50 px header: slide is 200, and scrollY 100 gives a = (int)(255 ×
        // 100/200) = 127, a half-transparent top-bar color. Past 200 px the plain opaque
        // headerColor is used.
        if(scrollY > slide) {
            headerLayout.setBackgroundColor(headerColor);
        } else {
            final int MAX_A = 255;
            int maxValue = Math.min(Math.max(scrollY, 0), slide);
            int a = (int) (MAX_A * ((float)maxValue/ (float)slide));
            int bkgColor = Color.argb(a, headerRed, headerGreen, headerBlue);
            headerLayout.setBackgroundColor(bkgColor);
        }

        // do not apply this part when collapsed
        if(adapter!=null && adapter.isCollapsed()) {
            return;
        }

        // textAlpha grows with scrollY in the same way as the background alpha and is clamped to
        // 0..255; it only chooses between the two branches below.
        int textAlpha = Math.max(0, Math.min(255,(int) ((255 * ((float)Math.min(scrollY, slide)/ (float)slide)))));
        int halfSlide = slide/2;
        // imgAlpha is scrollY clamped to the range 60..halfSlide and scaled to 0..255. With slide
        // 200 and scrollY 20 it becomes 60, then (int)(255 × 60/100) = 153, so iconLigthAlpha is
        // 102.
        int imgAlpha =  Math.max(scrollY, 60);
        imgAlpha = Math.min(imgAlpha, halfSlide);
        imgAlpha =  (int)(255 * ((float)imgAlpha/ (float)halfSlide));
        int iconLigthAlpha = Math.max(0, Math.min(255,255-imgAlpha));

        ColorStateList state;
        // Near the top the default color is the dark grey with alpha at least 35, fading out as
        // the user scrolls. Further down it switches to white, fading in with alpha at least 30.
        // With slide 200 and scrollY 100, textAlpha is 127, so the white branch applies and gives
        // alpha 30.
        if(textAlpha<127) {
            int rgb = darkGreyColor;

            // Takes the red, green and blue bytes out of the packed ARGB int, dropping its own
            // alpha so the computed alpha can replace it.
            int newIconColor = Color.argb(Math.max(35, iconLigthAlpha), (rgb >> 16) & 0xFF,
                    (rgb >> 8) & 0xFF,
                    (rgb >> 0) & 0xFF);

            state = new ColorStateList(
                    textColorStates,
                    new int[] {
                            darkGreyColor,
                            lightGreyColor,
                            newIconColor
                    }
                    );
        } else {
            // Mirrors imgAlpha from the bottom of the fade: the distance left before slide,
            // clamped to 60..halfSlide, is scaled to 0..255 and then inverted.
            int darkAlpha = (int)(255 * ((float)Math.min(Math.max(slide - scrollY, 60), halfSlide)/ (float)halfSlide));
            int iconDarkAlpha = 255-Math.max(0, Math.min(255, darkAlpha));
            state = new ColorStateList(
                    textColorStates,
                    new int[] {
                             darkGreyColor,
                             lightGreyColor,
                             Color.argb(Math.max(30, iconDarkAlpha), 255, 255, 255)
                    }
                    );
        }

        if(myTripTitleView!=null) {
            myTripTitleView.setTextColor(state);
        }

        uploadGuideButton.setTextColor(state);
        settingView.setTextColor(state);
    }

  
    /**
     * Destroying loader 0 and setting hasLoaded stop late results and download updates. The
     * adapter is released and the view fields, receivers and listener are nulled so nothing keeps
     * a reference to the destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(0);
        hasLoaded = true;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        swipeRefresh = null;
        downloadFilter = null;
        modeFilter = null;
        downloadReceiver =null;
        uploadGuideButton = null;
        loadingProgress = null;
        myTripTitleView  =null;
        settingView = null;
        myTripLayout = null;
        headerHolder = null;
        headerLayout = null;
        adapterListener = null;

        remenberShipSwitch = null;
        directionToShipButton = null;
        remenberShipLayout = null;
        remenberShipButton = null;
    }

    /**
     * Sync and mode events use one action and download events another. Both receivers read the
     * integer mode from the "fbMode" extra, which defaults to -1.
     */
    private IntentFilter modeFilter = new IntentFilter("com.velbevik.dl6");
    private IntentFilter downloadFilter = new IntentFilter("com.velbevik.dl");
    /**
     * Maps each sync mode to a UI reaction. Unknown modes, including -1 for a missing extra, do
     * nothing.
     */
    private final BroadcastReceiver modeReceiver =
            new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            if (isFinishing()) {
                return;
            }
            int dlettat = intent.getIntExtra("fbMode", -1);

            getClass().getName();
            new EmptyHolder((byte) 0);
            // Mode 124 only starts the pull-to-refresh spinner; a later mode that calls
            // hideLoading ends it.
            if(dlettat == 124) {
                setRefreshing(true);

            } else if(dlettat == 121121) {
                showDialog(
                        UiHelper.getSettingsLabel(context),
                        getString(R.string.try_again),
                        getString(R.string.You_are_not_connected_to_the_Internet),
                        7);
                    hideLoading();
                    restartLoader2(5);

            } else if(dlettat == 121) {
                // For mode 121 the error toast appears only if ensureNetwork returns true; the
                // reload with id 5 happens either way.
                if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    GuideUtils.showShortToastById(GuideVoyageActivity.this, R.string.An_error_has_occured__please_try_later);
                }
                hideLoading();
                restartLoader2(5);
            } else if(dlettat == 122) {
                reloadWithLoader(5);
            } else if(dlettat == 554) {

                // Mode 554 reads the "voy_id1" flag: true reloads with id 2, which adds sync
                // preparation, and false reloads with id 3. Both ids open the trip selector.
                boolean voyageFound = intent.getBooleanExtra("voy_id1", false);

                hideLoading();
                restartLoader2(voyageFound ? 2:3);

            }  else if(dlettat == 502) {

                // Mode 502 saves the last fully visible row before reloading, but only if no
                // position is already waiting. An earlier saved value is therefore kept for
                // onLoadFinished to restore.
                if( recyclerView!=null) {
                    int scroll = recyclerView.getLastCompletelyVisiblePosition();
                    if(scroll > 0 && prefs.getInt("KY_KEY_SCROLL_STATE_TRAVEL")<=0) {
                        prefs.setInt("KY_KEY_SCROLL_STATE_TRAVEL", scroll);
                    }
                }
                hideLoading();
                restartLoader2(5);
            } else if(dlettat == 501) {
                // Mode 501 restarts loader 4 without calling hideLoading, so the spinner and the
                // dots keep their state.
                getSupportLoaderManager().restartLoader(4, null, GuideVoyageActivity.this);
            } else if(dlettat == 500) {
                reloadWithLoader(1);
            }
        }
    };

    /**
     * Shows download errors and limits, re-enables the trip card, and then passes every download
     * broadcast to the visible row holders so they can update their progress.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (isFinishing()) {
                    return;
                }

                int mode = intent.getIntExtra("fbMode", -1);

                // Mode 121 builds the download-error text from the file-name extra. An ok-dialog
                // with request id 2110 offers a retry, which onResult2 handles.
                if(mode == 121) {
                    if(myTripLayout!=null) {
                        myTripLayout.setEnabled(true);
                    }
                    // The info line starts empty and gets a trailing newline. If reading the extra
                    // throws, the exception is reported and the dialog is still shown with
                    // whatever the message holds.
                    String message = "";
                    try {
                        message = intent.getStringExtra("BRODCAST_INFO_INTENT");
                        message +=  "\n";
                    } catch (Exception e) {
                        AppUtils.handleException(e, false);
                    }
                    AppNavigator.showOkDialog(getSupportFragmentManager(), getString(R.string.Contact_us), getString(R.string.try_again),
                            getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                                    intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "support@travelapp.example") + "\n"  + message,
                    2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));

                } else if(mode == 131) {
                    if(myTripLayout!=null) {
                        myTripLayout.setEnabled(true);
                    }
                    showDownloadError(intent);
                } else if(mode == 133) {
                    AppNavigator.showErrorDialog(getSupportFragmentManager(), getString(R.string.OK),
                            getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n"
                            + getString(R.string.Please_contact_your_agency),R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);

                } else if(mode == 126 || mode == 126126126) {
                    // Modes 126 and 126126126 only make the trip card clickable again.
                    if(myTripLayout!=null) {
                        myTripLayout.setEnabled(true);
                    }

                } else if(mode == 130) {
                    if(myTripLayout!=null) {
                        myTripLayout.setEnabled(true);
                    }
                    showTryAgainDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                } else if(mode == 121121) {
                    showDialog(
                            UiHelper.getSettingsLabel(getApplicationContext()),
                            getString(R.string.try_again),
                            getString(R.string.You_are_not_connected_to_the_Internet),
                            7);
                }

                // Passing to the rows stops once the list is gone, the activity is finishing, or
                // clearCruiseView, onDestroy or setHasLoaded has set hasLoaded.
                if(recyclerView==null || isFinishing() || hasLoaded) {
                    return;
                }

                // forward the broadcast to the visible download holders
                int first = recyclerView.getFirstVisiblePosition();
                // Adapter positions first..last map to child indexes 0..last-first. The range is
                // widened by one when a child exists there. For example, first 0, last 3 and 5
                // children move last to 4, so child 4 gets the intent as well.
                int last = recyclerView.getLastVisiblePosition();
                if(last + 1 < recyclerView.getChildCount()) {
                    last++;
                }
                for(int i=first; !isFinishing() && i<=last; i++) {
                    // The loop stops as soon as a reload begins (loading) or the view is cleared,
                    // because row tags may no longer match the data.
                    int index = i - first;
                    if(index>=recyclerView.getChildCount() || loading || hasLoaded) {
                        break;
                    }
                    View view = recyclerView.getChildAt(index);
                    if (view != null) {
                        Object tag = view.getTag();
                        if(tag instanceof DownloadItemHolder) {

                            ((DownloadItemHolder) tag).handleIntent(intent);
                        }
                    }
                }

                // Mode 122 forces a redraw of the whole list after the rows have handled it.
                if(intent.getIntExtra("fbMode", -1) == 122) {
                    recyclerView.postInvalidate();
                }
            }catch (Exception e) {
                AppUtils.handleException(e,false);
            }
        }
    };


    /**
     * The menu item layout id is used as the request code. A location that checkLocation rejects,
     * or an activity that is finishing, starts no download; otherwise the travel content is
     * downloaded for the found latitude and longitude.
     */
    @Override
    public final void onLocationResult(int requestOrigin, int requestCode, Location currentLoc) {
        if(requestCode == R.layout.voyage_menu_item_layout) {
            if (isFinishing() || checkLocation(currentLoc)) {
                return;
            }
            VoyageMenuActions.downloadTravelContent(this,
                    MtripDao.getInstance(getApplicationContext()),
                    currentLoc.getLatitude(),
                    currentLoc.getLongitude());
        }
    }


    /**
     * Passes the adapter's row events to TravelTasks, AppNavigator and the dialog helpers, with
     * this activity as the context and the fragment host.
     */
    private TravelItemReader.ItemListener adapterListener = new TravelItemReader.ItemListener() {

        @Override
        public void onTransportDetail(String date, int transport) {
            TravelTasks.showTransportDetail(GuideVoyageActivity.this, getSupportFragmentManager(), date, transport);
        }

        @Override
        public void onTripClick(int voyageId, int voyIdOnlineRef,int cruise_id, int guideId, int voyiPlan, boolean discount_md, int day, String trip_id) {
            TravelTasks.startGuideDownload(voyageId, voyIdOnlineRef, cruise_id, guideId, voyiPlan, discount_md, day, trip_id, GuideVoyageActivity.this);
        }

        @Override
        public void onCityInfoClick(int voyageId) {
            TravelTasks.showCityInfo(GuideVoyageActivity.this, voyageId);
        }

        @Override
        public void onSurveyRequested() {
            TravelTasks.showSatisfactionSurvey(GuideVoyageActivity.this);
        }

        @Override
        public void onAbortRequested() {
            AppNavigator.showAbortDownloadDialog(GuideVoyageActivity.this);
        }

        @Override
        public void onMoreClick(int index) {
            // The More menu needs loaded voyage data; it is skipped until the adapter has a
            // VoyageMenu.
            if(isFinishing() || adapter ==null || adapter.getVoyageMenu()==null) {
                return;
            }
            VoyageMenuDialog.showVoyageMenu(getSupportFragmentManager(), index, adapter.getVoyageMenu().getMenuItems()); 
        }


        @Override
        public void onShoreTrips(int guideId, String query) {
            TravelTasks.showShoreTrips(GuideVoyageActivity.this, guideId, query);
        }

        @Override
        public void onShoreTripsByName(String name, int guideId) {
            TravelTasks.showShoreTrips(GuideVoyageActivity.this, guideId, name);
        }

        // Lets the adapter apply its own header text colors, for example when collapsed rows make
        // onScroll skip recoloring. It is ignored once the views are gone.
        @Override
        public void setTextColors(ColorStateList state) {
            if(isFinishing() || myTripTitleView == null || uploadGuideButton == null || settingView==null) {
                return;
            }
            myTripTitleView.setTextColor(state);
            uploadGuideButton.setTextColor(state);
            settingView.setTextColor(state);
        }

        @Override
        public void onCruiseItinerary(int cruiseId) {
            // The current timeline is cleared before the itinerary opens, so no loader or download
            // update keeps working on it.
            clearCruiseView();
            AppNavigator.openCruiseItinerary(GuideVoyageActivity.this, cruiseId);

        }

        @Override
        public void onVoyageShare(String sharedTitle, String sharedUrl, int guideId) {

            TravelTasks.showVoyageShare(GuideVoyageActivity.this, sharedTitle, sharedUrl, guideId);
        }

        @Override
        public void onMenuItemClick(VoyageMenuItem menu) {
            // An agency message item prepares sync before the menu action runs.
            if(menu.isMessageAgency()) {
            	VoyageSyncHelper.prepare();
            }
            VoyageMenuActions.handleMenuItem(GuideVoyageActivity.this, menu);
        }

        @Override
        public void onVoyageClick(View v, TravelItemReader.VoyageItem event) {
            TravelTasks.onVoyageItemClick(v, event, GuideVoyageActivity.this);
        }

        @Override
        public void onDetailClick(View v, TravelItemReader.DetailInfo event) {
            TravelTasks.onOtherItemClick(v, event, GuideVoyageActivity.this);
        }

        @Override
        public void onCityClick(View v, TravelItemReader.CityItem event, int guideId) {
            TravelTasks.onItemClick(v, event, guideId, GuideVoyageActivity.this);
        }

        // Returns 1 rather than 0 when there is no header view yet.
        @Override
        public int getHeaderHeight() {
            return headerLayout == null ? 1: headerLayout.getMeasuredHeight();
        }

        @Override
        public void onMapPointClick(org.mapsforge.a.a.a_2 p) {
            // The weather dialog opens only when p.i() is true. Its tag joins the two coordinates
            // with an underscore, for example "12.5_3.25".
            if (!p.i()){
                return;
            }
            WeatherDialogFragment.showWeather(getSupportFragmentManager(), p.getLatitude(), p.getLongitude(), p.getLatitude() +"_"+ p.getLongitude());
        }
    };

    /**
     * hasLoaded is cleared so download broadcasts are passed to rows again. Both receivers are
     * registered only while the activity is in the foreground, which pairs with onPause.
     */
    @Override
    protected void onResume() {

        super.onResume();


        hasLoaded = false;
        LocalBroadcastManager lbm =LocalBroadcastManager.getInstance(getApplicationContext());

        lbm.registerReceiver(modeReceiver, modeFilter);
        lbm.registerReceiver(downloadReceiver, downloadFilter);
    }

    /**
     * Unregisters the receivers in the reverse order and saves the last fully visible row so
     * onLoadFinished can return to it later.
     */
    @Override
    protected void onPause(){
        super.onPause();


        LocalBroadcastManager lbm =LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.unregisterReceiver(downloadReceiver);
        lbm.unregisterReceiver(modeReceiver);
        if(!suppressScrollSave && recyclerView != null) {
            prefs.setInt("KY_KEY_SCROLL_STATE_TRAVEL", recyclerView.getLastCompletelyVisiblePosition());
        }


    }

    /**
     * Marks the scroll position as not to be saved before leaving for the voyage loading screen.
     */
    @Override
    public final void handleBackButton() {
        suppressScrollSave = true;
        AppNavigator.openLoadVoyage(this, false);
    }

    private static final int ACTIVITY_FOR_RTESULT_ACTION_TAKE_PICTURE = 84;
    private static final int ACTIVITY_FOR_RTESULT_ACTION_UPLOAD_PICTURE = 81;
    private static final int ACTIVITY_FOR_RESULT_FB_SDK = 115;
    /**
     * Request 115 restarts the location service with request 3992 whatever the result code. For 81
     * and 84 a successful result sets the new-journal flag in AppSettings and imports the picture
     * URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACTIVITY_FOR_RESULT_FB_SDK) {
            LocationService.startServiceWithRequest(this, true, 3992);
        } else {
            Context ctx = getApplicationContext();
            if (requestCode == ACTIVITY_FOR_RTESULT_ACTION_UPLOAD_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
                AppSettings.getInstance(ctx).setBoolean("PREF_IS_NEW_JOURNAL", true);
                Uri uri = data.getData();
                TravelTasks.importTripFromUri(this, uri);
            } else if (requestCode == ACTIVITY_FOR_RTESULT_ACTION_TAKE_PICTURE && resultCode == Activity.RESULT_OK){
                AppSettings.getInstance(ctx).setBoolean("PREF_IS_NEW_JOURNAL", true);
                // A camera result carries no data, so the file name stored in prefs before the
                // capture is used to rebuild the image URI.
                Uri capturedImageUri = AppUtils.getFileUri(ctx, new File(prefs.getString("C_IMAGE_FILE_NAME_")));
                TravelTasks.importTripFromUri(this, capturedImageUri);
            }
        }
    }

    /**
     * Every start begins a forced sync unless a download is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
            SyncLauncher.startForcedDownload(getApplicationContext(), false, false, false);

        }
    }

    public final void suppressScrollSave() {
        this.suppressScrollSave = true;
    }

    /**
     * Dialog request ids here are the string resource ids of the question shown. Accepting the
     * proceed question stores the current time under "LAST_TIM_POPUP", and accepting the
     * location-tracking notice stores 2 under "UTA".
     */
    @Override
    public final void onAccepted(int requestId, String tag, Object extras) {
        if(requestId == R.string.Do_you_want_to_proceed_now__) {

            AppSettings.getInstance(getApplicationContext()).setLong("LAST_TIM_POPUP", System.currentTimeMillis());

        } else if(requestId == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
            prefs.setInt("UTA", 2);

        }  else {
            super.onAccepted(requestId, tag, extras);
        }
    }

    /**
     * The other answer to the same dialogs. Proceed updates tracking and reloads, but only with a
     * network. The tracking notice stores 3 and starts the location service. Dialog 2110, the
     * download-error retry, resumes the download and forces a sync. All other ids go to the
     * superclass.
     */
    @Override
    public final void onResult2(int requestId, String tag, Object data) {
        if(requestId == R.string.Do_you_want_to_proceed_now__) {


            if (ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                VoyageSyncHelper.updateTracking(this, false);
                reloadVoyage();
            }

        } else if(requestId == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
            prefs.setInt("UTA", 3);
            LocationService.startServiceWithRequest(this, true, 3992);
        } else if(requestId == 2110) {
            if(DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
                DownloadLauncher.startDownload(getApplicationContext());
            }
            SyncLauncher.startForcedDownload(getApplicationContext(), false, false, false);

        } else {
            super.onResult2(requestId, tag, data);
        }
    }

    /**
     * Resets the adapter, then re-queries with loader id 20, the same id used on startup, which
     * runs none of the follow-up steps for ids 2, 3 or 5.
     */
    private void reloadVoyage() {

        if(adapter!=null) {
            adapter.reset();
        }
        getSupportLoaderManager().restartLoader(20, null, this);
    }

    private static final int REQUEST_LOCATION_UPDATE_POI = 52;
    private static final int REQUEST_LOCATION_UPDATE_EXPLORATION = 12;
    private static final int REQUEST_LOCATION_UPDATE_REMEMBER_SHIP = 5151;

    /**
     * Only the first grant result is checked. A grant for 12 opens the exploration map, 553 runs
     * the location menu item, and 51 or 5151 start the location service. A denial for 12 alone
     * explains how to turn the permission on in settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults != null &&
                grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if(requestCode == REQUEST_LOCATION_UPDATE_EXPLORATION){
                AppNavigator.openExplorationMap(this);
            } else if (requestCode == 553) {
                VoyageMenuActions.handleLocationItem(this);
            } else if(requestCode == 51 || requestCode == REQUEST_LOCATION_UPDATE_REMEMBER_SHIP) {
                LocationService.startServiceWithRequest(this, true, 3992);
            }
        } else  {
            if(requestCode == REQUEST_LOCATION_UPDATE_EXPLORATION) {
                showDialog(getString(R.string.Cancel), getString(R.string.Settings), 
                        getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446); 
            }
        }

    }

    /**
     * Without a network the spinner stops at once; otherwise a forced sync is started with all
     * three flags set.
     */
    final void checkNetworkAndRefresh() {

        if (!ensureNetwork(R.string.No_network_is_detected)) {
            setRefreshing(false);
        } else {
            SyncLauncher.startForcedDownload(getApplicationContext(), true, true, true);
        }
    }

    private void setRefreshing(boolean refresh) {
        if(swipeRefresh!=null) {
            swipeRefresh.setRefreshing(refresh);
        }
    }


    /**
     * Builds the screen: it inflates the layout, reads the colors, wires the list, header and
     * remember-ship listeners, and then starts the first query. Views must be found before the
     * loader is restarted, because onLoadFinished uses them.
     */
    @Override
    public final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        Analytics.logActivityView("Travel");
        setContentView(R.layout.guide_voyage_activity);
        Context context = getApplicationContext();

        headerLayout = findViewById(R.id.headerLL);
        darkGreyColor =  AppUtils.getColor(context, R.color.darkGreyColor);
        lightGreyColor = AppUtils.getColor(context, R.color.ultraLightGreyColor);
        int color = AppUtils.getColor(context, R.color.TGTopBarBkgColor);
        // Splits the packed top-bar color into its channels. For example 0xFF3366CC gives red
        // 0x33, green 0x66 and blue 0xCC.
        headerRed = (color >> 16) & 0xFF;
        headerGreen = (color >> 8) & 0xFF;
        headerBlue = (color >> 0) & 0xFF;
        headerColor = Color.argb(255, headerRed, headerGreen, headerBlue);

        loadingProgress = (DotProgressView) findViewById(R.id.loadingViewProgress);

        setLocale(AppSettings.getLocale(context));

        settingView = (TextView) findViewById(R.id.settingTv);
        settingView.setOnClickListener(new GuideVoyageClickListener(this));

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The refresh spinner appears 24 dp down, converted to pixels for this screen's density.
        swipeRefresh.setProgressViewOffset(false, 0, AppUtils.dpToPx(24, getResources().getDisplayMetrics()));
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
        swipeRefresh.setColorSchemeResources(R.color.mainColor);
        swipeRefresh.setOnRefreshListener(new VoyageRefreshListener(this));
        swipeRefresh.setDistanceToTriggerSync(prefs.swipeDistance);

        recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // pull-to-refresh only while the list is at its top
                boolean isTop = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0;
                // Keeps pull-to-refresh enabled during a running refresh even when the list has
                // scrolled away from the top, so the spinner is not cut short.
                swipeRefresh.setEnabled(isTop || swipeRefresh.isRefreshing());
            }
        });

        // The parallax listener moves the points-of-interest pager and calls onScroll on this
        // activity for the header fade.
        recyclerView.addOnScrollListener(new StickyListHeadersRecyclerGridView.ParallaxScrollListener(findViewById(R.id.poinOfInterestVP))
        .setParallaxListener(this));
        recyclerView.setNestedScrollingEnabled(false);
        UtilsRecyclerView.applySpeedyLayout(this.recyclerView, context, false, 3);


        uploadGuideButton = (TextView) findViewById(R.id.uploadGuideBtn);
        myTripTitleView  = (TextView) findViewById(R.id.myTripTitleTv);

        myTripLayout = findViewById(R.id.myTripLL);
        myTripLayout.setOnClickListener(new VoyageCardClickListener(this));
        myTripLayout.setEnabled(true);

        remenberShipLayout = findViewById(R.id.remenber_ship_location_ll);
        remenberShipButton = findViewById(R.id.remenberShipBtn);
        remenberShipButton.setOnClickListener(new VoyageMapClickListener(this));
        remenberShipSwitch = (SwitchButton) findViewById(R.id.remenberShipLocationSB);
        remenberShipSwitch.setOnClickListener(new VoyageShareClickListener(this));
        directionToShipButton = findViewById(R.id.directionToShipBtn);
        directionToShipButton.setOnClickListener(new VoyageBookClickListener(this));

        // The remember-ship row starts hidden until a result with an enabled offline map arrives.
        updateRememberShip(false);
        getSupportLoaderManager().restartLoader(20, null, this);

        // Queues event 11 once the layout is ready.
        EventIntentService.enqueueEvent(context, 11);
    }

    /**
     * Closing the cruise route map re-queries with id 5, so a changed ship stop shows up.
     */
    @Override
    public final void onDialogDismissed() {
        restartLoader2(5);
    }

    /**
     * Set to true on the loader's background thread and to false in onLoadFinished. While it is
     * true, downloadReceiver does not pass updates to rows.
     */
    private boolean loading = true;

    /**
     * Every id gets the same loader. forceLoad in onStartLoading makes each start run a new query
     * instead of reusing a cached result.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<LoaderResult<VoyageMenu>> onCreateLoader(int id, Bundle args) {


        Loader<LoaderResult<VoyageMenu>> loader = new AsyncCursorResultLoader<VoyageMenu>(
                getApplicationContext()) {

            @Override
            public LoaderResult<VoyageMenu> loadInBackground() {
                return loadVoyageResult();
            }

            private LoaderResult<VoyageMenu> loadVoyageResult() {

                // Marks a query as running before touching the database, so row updates stop until
                // the result is delivered.
                loading = true;
                getClass().getName();
                new EmptyHolder();
                Cursor c = null;
                try {

                    MtripDao dao = MtripDao.getInstance(GuideVoyageActivity.this.getApplicationContext());
                    c = AppConstants.queryDestinations(dao);
                    // An empty or null cursor is closed and turned into a null result, which
                    // onLoadFinished treats as no voyage.
                    if(c == null || !c.moveToFirst()) {
                        if (c != null) {
                            c.close();
                        }
                        return null;
                    }

                    VoyageMenu data = VoyageQueries.readVoyage(dao.context, c);
                    // On success the cursor stays open and passes, inside the result, to the
                    // adapter that shows it.
                    return new LoaderResult<VoyageMenu>(c, data);
                } catch(Exception e) {
                    // Any failure closes the cursor if it is still open, reports the exception and
                    // returns a null result.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    AppUtils.handleException(e, false);
                }
                return null;
            }

            @Override
            protected void onStartLoading() {
                forceLoad();
                super.onStartLoading();
            }
        };
        return loader;
    }

    /**
     * Clears the adapter's cursor and the header when the loader's data becomes invalid, unless
     * the activity is finishing.
     */
    @Override
    public void onLoaderReset(Loader<LoaderResult<VoyageMenu>> loader) {
        if (isFinishing()) {
            return;
        }
        if(adapter != null) {

            adapter.swapCursor(null);
        }
        if(headerHolder!=null) {
            headerHolder.clear();
        }

    }

    /**
     * Without a network nothing opens. "Plane" and "accommodation" are compared ignoring case. Any
     * other non-blank category opens the accommodation dialog with -1 and that category, but only
     * when checkPlayServices returns true; a blank category does nothing.
     */
    @Override
    public final void onOptionSelected(String category) {
        if(!ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        if("Plane".equalsIgnoreCase(category)) {
            FlightSearchDialog.show(getSupportFragmentManager());
        } else if("accommodation".equalsIgnoreCase(category)) {
            if(checkPlayServices()) {
                TravelEditor.open(getSupportFragmentManager());
            }

        } else if(!CommonUtils.isBlank(category) && checkPlayServices()) {
            DialogHelper.showAccoDialog(getSupportFragmentManager(), -1, category, null);

        }

    }


    @Override
    public final void onCancelRequested() {
        GuideUtils.showShortToast(this, getString(R.string.The_flight_has_been_created));
        reloadVoyage();
    }

    @Override
    public final void onSearchRequested2() {
        GuideUtils.showShortToast(this, getString(R.string.The_flight_has_been_updated));
        reloadVoyage();
    }

    @Override
    public final void onAccoAdded() {
        GuideUtils.showShortToast(this, getString(R.string.The_accommodation_has_been_created));
        reloadVoyage();
    }

    @Override
    public final void onAccoUpdated() {
        GuideUtils.showShortToast(this, getString(R.string.The_accommodation_has_been_updated));
        reloadVoyage();
    }

    @Override
    public final void onAccoDeleted() {
        reloadVoyage();
    }

    @Override
    public final void onTransportSaved() {
        GuideUtils.showShortToast(this, getString(R.string.Done));
        reloadVoyage();
    }

    @Override
    public final void onTransportCancelled() {
        GuideUtils.showShortToast(this, getString(R.string.Done));
        reloadVoyage();
    }

    @Override
    public final void onTransportDeleted() {
        GuideUtils.showShortToast(this, getString(R.string.Done));
        reloadVoyage();
    }

    @Override
    public final void onEditClosed() {
        TravelEditor.dismissByTag(getSupportFragmentManager(), TravelEditor.class.toString());
    }

    /**
     * Only list request 1044 is handled; its three item ids open the journal note editor, the
     * journal or the exploration map.
     */
    @Override
    public final void onItemSelected(int requestCode, int id) {
        if(requestCode == 1044) {
            if(id == 12111112) {
                JournalNoteEditFragment.open(getSupportFragmentManager());
            } else if(id == 12111113) {
                AppNavigator.openJournal(this);
            } else if(id == 12111114) {
                AppNavigator.openExplorationMap(this);
            }
        }
    }


    /**
     * After a settings change the title text is reloaded, a network sync is started if possible,
     * and the timeline is queried again.
     */
    @Override
    public final void refreshSettings() {
        if(myTripTitleView!=null) {
            myTripTitleView.setText(R.string.My_Trips);
        }
        checkNetworkAndRefresh();
        reloadVoyage();
    }
    @Override
    public final void onTripSelected(int idNew, String guid, boolean haveItinerary, int cruiseId, int guideType, int cType, int guideTripId, String shipName) {
        TravelTasks.openTripDetail(this, idNew, guid, haveItinerary, cruiseId, guideType, cType, guideTripId, shipName);
    }

    @Override
    public final void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }



    /**
     * Finds the user's position for the remember-ship map. A checker result of 1140 or 1148 ends
     * here. 1149 shows the settings dialog 1445, and a failed location check stops early.
     */
    final void requestLocation() {

        int checker = requestLocationPermission(true, REQUEST_LOCATION_UPDATE_POI);
        if(checker != 1140 && checker != 1148) {
            // the location permission can only be granted from the app settings
            if (checker == 1149) {
                Context context = getApplicationContext();
                AppNavigator.showOkDialog(getSupportFragmentManager(), context.getString(R.string.Cancel), context.getString(R.string.Settings), 
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)), 1445, null); 
                return;
            }

            if(ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
                return;
            }

            // Message 95 is sent before the last-location request; onLastLocation posts 95 again
            // when the answer arrives.
            sendEmptyMessage(95);
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            fusedLocationClient.getLastLocation()
            .addOnSuccessListener(this, new VoyageLocationListener(this));

            // The route map dialog opens at once with -500.0 for both coordinates and -1 as the
            // time, before the location arrives; onLastLocation opens it again with the found
            // coordinates.
            CruiseRouteMapDialog.open(getSupportFragmentManager(), -500.0, -500.0, -1L);
        }
    }

    /**
     * The voyage data comes from the adapter, so it is null before the first result and after
     * clearCruiseView or onDestroy.
     */
    @Override
    public final VoyageMenu getVoyage() {

       return adapter == null ? null : adapter.getVoyageMenu();
        
    }

    void openSettings() {
        SettingsDialogFragment.showSettingsDialog(getSupportFragmentManager());
    }

    /** The voyage's menu: all its entries, as the timeline's More (onMoreClick) shows them. */
    void handleContextualMenu() {
        adapterListener.onMoreClick(0);
    }

    /**
     * A forced sync starts only when no download is running. During a download the pull gesture
     * just ends.
     */
    void refreshVoyages() {
        if (!DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
            checkNetworkAndRefresh();
            return;
        }
        setRefreshing(false);
    }

    /**
     * The timeline is torn down before checking the network and downloading, so old rows stop
     * getting updates.
     */
    void openMyTrips() {
        clearCruiseView();
        TravelTasks.checkInternetAndDownload(this);
    }

    /**
     * Does nothing unless the switch is on. A valid stored ship location opens the map there with
     * the time saved under "key.SAVE_TIME"; without one, a new location is requested.
     */
    void showRememberedShip() {
        if (remenberShipSwitch.isChecked()) {
            VoyageMenu voyage = getVoyage();
            if (voyage == null || !voyage.isOfflineMapValid()) {
                requestLocation();
                return;
            }
            org.mapsforge.a.a.a_2 shipLocation = voyage.offlineMap;
            CruiseRouteMapDialog.open(getSupportFragmentManager(), shipLocation.getLatitude(), shipLocation.getLongitude(),
                    prefs.getLong("key.SAVE_TIME"));
        }
    }

    /**
     * With a valid stored ship location, the switch clears the stop, cancels the cruise alarm and
     * reloads with id 5, which hides the directions button. Otherwise it requests a location to
     * store.
     */
    void toggleRememberShip() {
        VoyageMenu voyage = getVoyage();
        if (voyage != null && voyage.isOfflineMapValid()) {
            VoyageQueries.clearShipStop(MtripDao.getInstance(getApplicationContext()));
            CruiseReceiver.cancelCruise(getApplicationContext());
            restartLoader2(5);
            return;
        }
        requestLocation();
    }

    /**
     * Directions are offered to the voyage's offline-map point, whatever its validity; nothing
     * happens before the voyage is loaded.
     */
    void showDirectionToShip() {
        VoyageMenu voyage = getVoyage();
        if (voyage != null) {
            DirectionsHelper.showDirections(this, voyage.offlineMap);
        }
    }

    /**
     * The map dialog opens only for a location that MapUtils.isValidLocation accepts; otherwise a
     * toast says the location could not be found.
     */
    void onLastLocation(Location location) {
        postMessage(95);
        if (MapUtils.isValidLocation(location)) {
            CruiseRouteMapDialog.open(getSupportFragmentManager(), location.getLatitude(), location.getLongitude(),
                    prefs.getLong("key.SAVE_TIME"));
            return;
        }
        GuideUtils.showShortToast(this, getString(R.string.We_are_unable_to_find_your_location));
    }

    /**
     * Selection errors are reported and not rethrown, so a bad position cannot close the screen.
     */
    void scrollToPosition(int position) {
        try {
            if (!isFinishing() && recyclerView != null) {
                recyclerView.setSelectionNew(position);
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }

    /**
     * Pages cross-fade instead of sliding. Within one page width of the center, the negative
     * translation cancels the pager's own scroll so the page stays put while its alpha goes from 1
     * to 0. Outside that range it is moved and fully hidden.
     */
    public final static class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View view, float position) {
            if (position <= -1.0F || position >= 1.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0.0F);
            } else if (position == 0.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0F);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setTranslationX(view.getWidth() * -position);
                // For example, position 0.25 sets alpha to 0.75 and translationX to a quarter
                // width backwards, which holds the page in place.
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

}
