/*
 * Shows a trip itinerary as a sticky-header list and drives the floating BoomMenuButton and the
 * dialogs around it. When the activity is created, a background task asks the subclass for
 * cursors. The first cursor feeds the adapter and the second feeds the footer. A second task then
 * reads the current travel selection, which decides whether the menu is shown and whether it has
 * three or four buttons. Menu presses, dialog results and list choices come back through the
 * listener methods. Most of them do database work in an AsyncTask, then reload with a new
 * LoadCursorsTask or ask the TripHost to refresh. The views bound in onViewCreated, and
 * currentTrip set by the load task, are shared by all of these paths.
 */
package com.velbevik.view.fragment.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.cursors.GuideLauncher;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.Database;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.model.AppConstants;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.model.travel.TravelSelection;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.PlaceCategory;
import com.velbevik.types.ViewMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.StringChecker;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.adapter.decorator.StickyHeaderOffsetDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.poi.OnItineraryChangedListener;
import com.velbevik.view.fragment.rating.ReviewListDialog;
import com.velbevik.view.fragment.travel.TravelPickerFragment;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.CityAreaDialogFragment;
import com.velbevik.view.trip.dialog.NavigationListFragment;
import com.velbevik.view.trip.dialog.PoiDialogFragment;
import com.velbevik.view.trip.dialog.PoiVisitedDialog;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.b.l;

/**
 * Subclasses supply the cursors (loadCursors), the row adapter (createAdapter), footer binding
 * (updateFooter) and position refresh (refreshPosition); this class owns the lifecycle, menu and
 * dialog handling around them.
 */
public abstract class
        AbstractTripFragment
        extends BaseMtripFragment
        implements View.OnClickListener, DateSelectionDialog.DateSelectionListener, SubjectCategoryDialog.CategorySelectionListener, AddPlaceFragment.AddPlaceListener, DialogResultHelper.ResultListener, ListDialogFragment.ItemSelectionListener, OnItineraryChangedListener, TravelPickerFragment.ItemSelectListener, LabelSource, PoiDialogFragment.PoiActionListener, com.nightonke.boommenu.e {

  protected String tripKey;

  /**
   * Loads the list and footer cursors off the UI thread, then binds them on it. An AsyncTask can
   * run only once, so every reload in this class creates a new instance.
   */
  private final class LoadCursorsTask extends
          AsyncTask<Void, Void, Cursor[]> {

    @Override
    protected Cursor[] doInBackground(Void... params) {
      getClass().getName();
      new EmptyHolder();
      try {
        // The subclass receives num plus one, so with the default num of 1 it is called with 2. On
        // any exception the error is reported and null is returned to onPostExecute.
        return loadCursors(num + 1);
      } catch (Exception e) {
        AppUtils.reportError(e, false);
        return null;
      }
    }

    @Override
    protected void onPostExecute(Cursor[] rs) {
      super.onPostExecute(rs);
      // The task can finish after the activity is gone or after onDestroy has nulled recyclerView,
      // so binding stops here in either case.
      if (isActivityUnavailable() || recyclerView == null) {
        return;
      }
      try {
        // rs[0] is the list cursor and rs[1] the footer cursor; an exception anywhere in the
        // binding below is reported by the catch at the end.
        TripCursorAdapter tripCursorAdapter = createAdapter(rs[0]);
        recyclerView.setAdapter(tripCursorAdapter);
        StickyHeaderOffsetDecoration itemDecoration = new StickyHeaderOffsetDecoration(tripCursorAdapter, getResources().getDimension(R.dimen.edge_lenght), 783);
        recyclerView.removeItemDecoration(itemDecoration);
        // Inserted at index 0, so the sticky-header offset comes ahead of the bottom-spacing
        // decoration added in onViewCreated.
        recyclerView.addItemDecoration(itemDecoration, 0);


        // The description() key includes the current app name. A stored position is applied once
        // and then removed, so later reloads keep the user's scroll. A stored 0 is never applied,
        // because only values above zero pass the check.
        String descr = description();
        if (activityHelper.getInt(descr) > 0) {
          recyclerView.setSelection(activityHelper.getInt(descr));
          activityHelper.removeKey(descr);
        }
        // The footer is shown only when a second cursor exists, has a first row, and the
        // subclass's updateFooter accepts it; a null cursor or an empty one hides it.
        if (rs[1] != null && rs[1].moveToFirst() && updateFooter(footerView, rs[1]))
          footerView.setVisibility(View.VISIBLE);
        else footerView.setVisibility(View.GONE);


        // Runs after the list is bound and reads the current travel selection, which decides the
        // menu layout and is kept in currentTrip for handleMenuAction.
        new AsyncTask<Void, Void, TravelSelection>() {
          private TravelSelection fetchTravel() {
            try {
              return AppConstants.getCurrentTravelItem(getDatabase());
            } catch (
                    Exception e) {
              AppUtils.reportError(e, false);
              return null;
            }
          }

          @Override
          protected TravelSelection doInBackground(Void... params) {
            return this.fetchTravel();
          }

          @Override
          protected void onPostExecute(TravelSelection selection) {
            super.onPostExecute(selection);
            // A null selection, which fetchTravel also returns on failure, leaves the menu as it
            // already is and currentTrip unchanged.
            if (isActivityUnavailable() || selection == null) {
              return;
            }
            currentTrip = selection;
            String key = currentTrip.key;
            boolean enabled = selection.flag;
            if (boomMenu != null) {
              // Hidden first; only the enabled branches below make it visible again, so a
              // selection whose flag is false keeps the menu hidden.
              boomMenu.setVisibility(View.GONE);
            }
            if (enabled) {
              String[] parts = null;
              if (!CommonUtils.isBlank(key)) {
                // The key holds entries joined by "_#_", and each entry's fields are joined by
                // "---###---" with the city name first. For example,
                // "ghost_city---###---a_#_cityB---###---b" splits into two entries. The second
                // entry's first field is "cityB", so hasRealCity becomes true.
                parts = key.split("_#_");
              }
              // true once a part names a city other than the placeholder one
              boolean hasRealCity = false;
              // The loop stops at the first entry whose first field is non-blank and not
              // "ghost_city"; a blank key leaves parts null and skips the loop.
              for (int i = 0; parts != null && i < parts.length && !hasRealCity; i++) {
                String cityName = parts[i].split("---###---")[0];
                hasRealCity = !CommonUtils.isBlank(cityName) && !"ghost_city".equalsIgnoreCase(cityName);
              }

              Trip trip = getTripHost().getTrip();
              // The menu is shown only when some entry names a real city, the whole key is neither
              // blank nor "ghost_city", and the trip is missing or not a template; otherwise the
              // else branch hides it.
              if (hasRealCity && enabled && !"ghost_city".equalsIgnoreCase(key) && !CommonUtils.isBlank(key) && (trip == null || !trip.template)) {
                // Four-button layout with Genius, used for untagged or "default_new" trips when
                // the hasGenius setting is on.
                if (trip != null && GuideCache.get(getActivity().getApplicationContext()).hasGenius && ("default_new".equalsIgnoreCase(trip.tag) || AppUtils.isEmpty((CharSequence) trip.tag))) {
                  boomMenu.setVisibility(View.VISIBLE);
                  boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_4_1);
                  boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_4_2);
                  setupBoomMenu(true);
                } else {
                  // The second four-button case needs hasGenius on and an inactive selection, or a
                  // null trip. The trip's tag also must not be "organized_trip",
                  // "organized_trip_2" or "default_new". For example, with hasGenius on and the
                  // tag "organized_trip", the three-button layout below is used.
                  if (GuideCache.get(getActivity().getApplicationContext()).hasGenius
                      && (trip == null || currentTrip == null || !currentTrip.active)
                      && (trip == null || !"organized_trip".equalsIgnoreCase(trip.tag))
                      && (trip == null || !"organized_trip_2".equalsIgnoreCase(trip.tag))
                      && (trip == null || !"default_new".equalsIgnoreCase(trip.tag))) {
                    boomMenu.setVisibility(View.VISIBLE);
                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_4_1);
                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_4_2);
                    setupBoomMenu(true);
                  } else {
                    // The three-piece placement is paired with setupBoomMenu(false), which adds
                    // three buttons (Add, Smart_Order, Settings) instead of four.
                    boomMenu.setVisibility(View.VISIBLE);
                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_3_1);
                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_3_4);
                    boomMenu.setPiecePlaceEnum(com.nightonke.boommenu.c.d.DOT_3_1);
                    boomMenu.setButtonPlaceEnum(com.nightonke.boommenu.b.e.SC_3_4);
                    setupBoomMenu(false);
                  }
                }
              } else {
                boomMenu.setVisibility(View.GONE);
              }
            }
          }
        }.execute();
      } catch (Exception e) {
        AppUtils.reportError(e, false);
      }
    }
  }


  /**
   * Starts at -1. onVisitedClicked looks up the subject by this field, not by its parameter, and
   * passes whether it is positive to showDownloadOrBundle.
   */
  int poiId = -1;

  /**
   * Called on a background thread with num + 1. The result is indexed at 0 (the list) and 1 (the
   * footer, which may be null), so it needs at least two elements.
   */
  abstract protected Cursor[] loadCursors(int i);

  /**
   * Called on the UI thread with the first loaded cursor; the returned adapter is set on
   * recyclerView and also feeds the sticky-header decoration.
   */
  protected abstract TripCursorAdapter createAdapter(Cursor rs);

  /**
   * Receives the three ints from onMoreInfoClicked unchanged.
   */
  protected abstract void refreshPosition(int poiId, int visitId, int categoryId);

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The menu, footer and list are looked up from the layout inflated in onCreateView; all three
    // ids must exist there.
    boomMenu = (BoomMenuButton) view.findViewById(R.id.bmb);
    if (!AppUtils.isLowPowerDevice())
      boomMenu.setFrames(40);
    // Kept hidden until the travel-selection task after a load decides whether to show it.
    boomMenu.setVisibility(View.GONE);
    boomMenu.setOnBoomListener(this);


    this.footerView = view.findViewById(R.id.footerAccommodation);
    footerView.setVisibility(View.GONE);


    this.recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

    UtilsRecyclerView.applySpeedyLayout(recyclerView, getActivity().getApplicationContext(), true, 2);
    // 70dp of bottom space is reserved below the last row while the menu is visible, so the row
    // can scroll clear of the floating button.
    final int boomBoomSpace = AppUtils.dpToPx(70, getResources()
            .getDisplayMetrics());
    final int verticalSep = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view,
                                 RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int itemCount = state.getItemCount();

        // Only the last adapter position gets boomBoomSpace, and only while the menu is visible.
        // The itemCount > 0 guard keeps a -1 position from matching when the list is empty; every
        // other row gets verticalSep.
        int layoutPosition = parent.getChildAdapterPosition(view);
        if (itemCount > 0 && layoutPosition == (itemCount - 1) && boomMenu != null && boomMenu.getVisibility() == View.VISIBLE)
          outRect.bottom = boomBoomSpace;
        else outRect.bottom = verticalSep;
      }
    });


    recyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener() {
              @Override
              public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                getTripHost();
              }
            }
    );
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Clears a stored key built from the TripActivity class name and the current app name before
    // the first load starts; getActivity() must already be attached here.
    activityHelper.removeKey("id_poi_key_of_br_" + TripActivity.class.getName() + "_" + AppSession.getInstance(getActivity().getApplicationContext()).getAppName());
    new LoadCursorsTask().execute();
  }


  protected LayoutInflater inflater;

  /**
   * Fetched lazily from the activity. onDestroy clears it, so the next call fetches it again.
   */
  public final LayoutInflater getInflater() {
    if (this.inflater == null) {
      inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    return inflater;
  }


  @Override
  public void onItemSelected(int listId, int itemId) {
    // List 1042 saves the chosen period in the background, then opens the city area dialog. That
    // dialog opens even if the save failed, because the error is only reported.
    if (listId == 1042) {
      // Captures the chosen item as the period for the background update.
      final int period = itemId;
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {

          return updatePeriodInBackground();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
          super.onPostExecute(aVoid);
          CityAreaDialogFragment.open(getChildFragmentManager());
        }

        private Void updatePeriodInBackground() {
          try {
            Trip trip = getTripHost().getTrip();
            Trip.updatePeriod(period, trip.dbId, trip.shareId, getDatabase());
          } catch (Exception e) {
            AppUtils.reportError(e, false);
          }
          return null;
        }
      }.execute();
      return;
    }
    // List 1043240 opens the chosen guide in accommodation mode; any list id other than 1042,
    // 1043240 and 1041 is ignored below.
    if (listId == 1043240) {
      GuideLauncher.openGuideWithFlag(itemId, getActivity(), true, GuideType.ACCOMODATION);
      return;
    }
    if (listId != 1041)
      return;
    // Both 904320 (which skips the switch) and 12111112 (which breaks out of it) end at the
    // near-accommodation code after the switch. 12111111 and 12111113 return early, and any other
    // item id is opened as a guide.
    if (itemId != 904320) {
      switch (itemId) {
        case 12111111: {
          int activeSubjectId = Trip.findActiveSubjectId(getDatabase());
          // Only a positive active subject id leads anywhere; zero or negative means nothing
          // happens.
          if (activeSubjectId > 0) {
            AppNavigator.addToMyTripOnMyWay(activeSubjectId, getActivity());
          }
          return;
        }
        case 12111112:
          break;
        case 12111113:
          GuideLauncher.openGuideWithFlag(900001, getActivity(), true, GuideType.ADD_TO_MY_TRIP_FROM_FAVORITE);
          return;
        default:
          // The item id is used as the guide id; 900001 selects the favorites mode and every other
          // id the plain add-to-trip mode.
          GuideLauncher.openGuideWithFlag(itemId, getActivity(), true,
                  itemId == 900001 ? GuideType.ADD_TO_MY_TRIP_FROM_FAVORITE : GuideType.ADD_TO_MY_TRIP);
          return;
      }
    }
    int activeSubjectId = Trip.findActiveSubjectId(getDatabase());
    if (activeSubjectId > 0) {
      AppNavigator.addToMyTripNearAccommodation(activeSubjectId, getActivity());
    }
  }


  /**
   * Set by the travel-selection task after each load; until that finishes it is null, and the menu
   * actions take their inactive branches.
   */
  TravelSelection currentTrip;

  /**
   * Runs prepareSelection in the background, which switches the session to the first entry of
   * currentTrip.key. The UI step then dispatches on the button or view id. The ids compared are
   * the same constants that setupBoomMenu passes last to each button builder.
   */
  private void handleMenuAction(final int menuItemId) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return prepareSelection();
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (isActivityUnavailable()) return;
        try {
          if (menuItemId == R.id.setPeriodITV) {
            // An active selection opens the travel picker with its key and number; otherwise, or
            // with no selection yet, the navigation list is shown.
            if (currentTrip != null && currentTrip.active)
              TravelPickerFragment.showPicker(getChildFragmentManager(), currentTrip != null ? currentTrip.key : null, -1, -1, R.id.setPeriodITV, currentTrip.number);
            else
              NavigationListFragment.show47(getChildFragmentManager());
          } else if (menuItemId == R.id.genius) {
            // As with setPeriodITV: an active selection goes to the picker tagged with
            // R.id.genius, otherwise the trip genius screen opens directly.
            if (currentTrip != null && currentTrip.active)
              TravelPickerFragment.showPicker(getChildFragmentManager(), currentTrip != null ? currentTrip.key : null, -1, -1, R.id.genius, currentTrip.number);
            else
              AppNavigator.openTripGeniusFromFragment((Fragment) AbstractTripFragment.this);
          } else if (menuItemId == 18) {
            AppNavigator.openTripSettings(getActivity());
          } else if (menuItemId == R.string.Smart_Order) {
            AppNavigator.openTripSwitch(getActivity());
          }
        } catch (Exception e) {
          AppUtils.reportError(e, false);
        }
      }

      private Void prepareSelection() {

        try {
          // With no selection or key there is no guide to switch to, so the UI step runs with the
          // settings unchanged.
          if (currentTrip == null || currentTrip.key == null)
            return null;
          String firstPart = currentTrip != null ? currentTrip.key.split("_#_")[0] : null;
          String[] parts = firstPart.split("---###---");
          // Only a first entry with exactly PARTS_COUNT fields is applied, and its first field is
          // used as the app name; any other shape leaves the session alone.
          if (parts.length == AppConstants.PARTS_COUNT) {
            String appName = parts[0];
            Context ctx = getActivity().getApplicationContext();
            // The session app name, the selected-guide flag in the database and the cached guide
            // settings are all updated, so later reads see the same guide.
            AppSession.setAppName(appName, ctx);
            GuideDataAccess.updateSelectedGuideFlag(appName, getDatabase());
            GuideCache settings = GuideCache.getInstance(ctx);
            settings.reset(ctx);
          }
        } catch (Exception e) {
          AppUtils.reportError(e, false);
        }
        return null;
      }
    }.execute();
  }

  @Override
  public void onClick(View v) {

    // A null view is ignored; any other view's id goes through the same dispatch as the menu
    // buttons.
    if (v == null) {
      return;
    }
    handleMenuAction(v.getId());
  }


  /**
   * Passed to showDownloadOrBundle in onVisitedClicked; the shown code never sets it to true.
   */
  protected boolean showGenius = false;

  /**
   * Read from the "num" argument in onCreate, and loadCursors receives it plus one.
   */
  protected int num;

  protected StickyListHeadersRecyclerGridView recyclerView;

  protected View footerView;

  protected abstract boolean updateFooter(View footerView, Cursor rs);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout must contain bmb, footerAccommodation and recyclerViewList, which onViewCreated
    // looks up without null checks.
    View view = inflater.inflate(R.layout.trip_item_fixed_acco, container, false);
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments num is 1. With arguments that lack "num", Bundle.getInt returns 0, so
    // loadCursors receives 1.
    this.num = getArguments() != null ? getArguments().getInt("num") : 1;
  }

  @Override
  public void onDestroy() {
    // Detaches the adapter and drops the view references. Load tasks that finish later then see
    // recyclerView as null and stop before binding.
    super.onDestroy();
    this.inflater = null;
    if (recyclerView != null)
      this.recyclerView.detachAdapter();
    this.recyclerView = null;
    this.boomMenu = null;

  }

  @Override
  public final void onMoreInfoClicked(int listId, int itemId, int selectionId) {
    // Forwards the three ints to the subclass's refreshPosition unchanged.
    refreshPosition(listId, itemId, selectionId);
  }

  @Override
  public final void onCategorySelected(int selectionId, int subselectionId) {
    // Opens the trip dialog for a private place in the chosen category and subcategory, with -1 as
    // the first argument.
    AppNavigator.showTripDialog(-1, selectionId, subselectionId, R.string.Private_Place, getChildFragmentManager());
  }

  @Override
  public final void onDismissed(int listId) {

  }

  @Override
  public final void onAccepted(int requestCode, String message, Object data) {
    // For the owner question, the trip item dialog opens with 900000. For the delete question, the
    // message carries the visit id as text, and non-numeric text makes Integer.valueOf throw
    // NumberFormatException.
    if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__)
      AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
    else if (requestCode == R.string.Do_you_want_to_delete_this_visit_from_your_trip__ && !CommonUtils.isBlank(message)) {
      final int visitId = Integer.valueOf(message);

      // A non-positive visit id deletes nothing and only reloads the list.
      if (visitId > 0) {
        if (isActivityUnavailable())
          return;
        TripHost act = getTripHost();
        if (act == null)
          return;
        final Trip trip = act.getTrip();
        if (trip == null)
          return;
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
          @Override
          protected Boolean doInBackground(Void... params) {
            return removeFromTrip();

          }

          @Override
          protected void onPostExecute(Boolean removed) {
            super.onPostExecute(removed);
            // The list reloads either way; only a successful removal also shows the confirmation
            // toast.
            if (removed) {
              GuideUtils.showShortToastById(getActivity(), R.string.Removed_from_your_itinerary);
              new LoadCursorsTask().execute();
            } else {
              new LoadCursorsTask().execute();
            }
          }

          private Boolean removeFromTrip() {
            try {
              MtripDao db = getDatabase();
              // When the trip's current period is an accommodation period type, every
              // accommodation visit of the trip is deleted. Otherwise only this visit is removed,
              // from the current day and period.
              if (PeriodTypeQueries.isAccommodationPeriodType(db, trip.currentPeriod)) {
                return Visit.deleteAccommodationVisits(getTripHost().getTrip().dbId, db);
              } else {
                return Visit.removeVisit(visitId, trip.currentDayNumber, trip.currentPeriod, true, true, getTripHost().getTrip().dbId, true, (StringChecker) getActivity(), db);
              }
            } catch (Exception e) {
              // Any failure counts as not removed, so the list still reloads.
              AppUtils.reportError(e, false);
              return false;
            }

          }
        };
        task.execute();
      } else {
        new LoadCursorsTask().execute();
      }
    }
  }

  @Override
  public final void onResult2(int requestCode, String message,
                              Object extraData) {
    // Request 38 opens the review list for the poi id carried in the message; a blank message does
    // nothing.
    if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__)
      AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), 900000, getChildFragmentManager());
    else if (requestCode == 38) {
      if (!CommonUtils.isBlank(message))
        ReviewListDialog.showReviewListDialog(getChildFragmentManager(), Integer.valueOf(message), false);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results 30 and 3030 refresh the host. Result 645, when OK and carrying data, opens a route
    // to the stored end poi, starting at the returned coordinates. A missing extra falls back to
    // -500.0.
    if (requestCode == 30 || requestCode == 3030) {
      getTripHost().refresh();
    } else if (resultCode == Activity.RESULT_OK && requestCode == 645 && data != null) {
      org.mapsforge.a.a.a_2 point = new org.mapsforge.a.a.a_2(data.getDoubleExtra("start_lat", -500.0), data.getDoubleExtra("start_lon", -500.0));
      int endPoiId = AppSettings.getEndPoiId(getActivity().getApplicationContext());
      AppNavigator.openMapWithPoi(endPoiId, point, NavigationMode.ROUTAGE, getActivity());
    }
  }


  /**
   * Caches the cursor's column indexes and answers position and location lookups by scanning the
   * cursor. Header rows are grouped by the period type column. Each scan saves and restores the
   * cursor position so that row binding is not disturbed.
   */
  abstract class TripCursorAdapter extends CursorRecyclerAdapter implements SectionAdapter {

    protected int idColumn;
    protected int orderColumn;
    protected int poiTripIdColumn;
    protected int nameColumn;
    protected int categoryNameColumn;
    protected int ratingColumn;
    protected int dayNumberColumn;
    protected int periodTypeColumn;
    protected int pictureIdColumn;
    protected int latitudeColumn;
    protected int longitudeColumn;
    protected int positionColumn;
    protected int orderInPeriodColumn;
    protected int separatorColumn;
    protected int startingPointColumn;
    protected int hasPoiItemColumn;
    protected int cityAreaColumn;
    protected int tripIdColumn;
    protected int symbolColumn;
    protected int pictureColumn;
    protected int visitedColumn;
    protected int startTimeColumn;
    protected int municipalityColumn;
    protected int reviewableColumn;
    protected boolean showTraffic;

    public TripCursorAdapter(Cursor cursor) {
      super(cursor);
      // Column indexes are resolved before any row is read; getColumnIndex gives -1 for a column
      // the query did not return.
      bindColumns(cursor);
      GuideCache settings2 = GuideCache.get(getActivity().getApplicationContext());
      // Copied from the cached cityAreaFilter setting once, at construction; swapCursor does not
      // refresh it.
      showTraffic = settings2.cityAreaFilter;
    }

    protected void bindColumns(Cursor rs) {
      // A null cursor or a detached activity keeps the previous indexes, so a null swap leaves
      // them as they were.
      if (rs == null || isActivityUnavailable())
        return;
      this.idColumn = rs.getColumnIndex("_id");
      this.poiTripIdColumn = rs.getColumnIndex("ZA_ZIDMTRIP");
      this.ratingColumn = rs.getColumnIndex("ZA_ZRATING");
      this.nameColumn = rs.getColumnIndex("ZA_ZNAME");
      this.pictureColumn = rs.getColumnIndex("ZA_ZPICTURE");
      this.categoryNameColumn = rs.getColumnIndex("ZCATEGORY_ZNAME");
      this.dayNumberColumn = rs.getColumnIndex("ZVISIT_ZDAYNUMBER");
      this.periodTypeColumn = rs.getColumnIndex("ZVISIT_ZPERIODTYPE");
      this.orderColumn = rs.getColumnIndex("ZVISIT_ORDER_IN_VIEW");
      this.latitudeColumn = rs.getColumnIndex("ZA_ZLATITUDE");
      this.longitudeColumn = rs.getColumnIndex("ZA_ZLONGITUDE");
      this.positionColumn = rs.getColumnIndex("ZVIS_ZPOSITION");
      this.orderInPeriodColumn = rs.getColumnIndex("ZVISIT_ZORDERINPERIOD");
      this.startingPointColumn = rs.getColumnIndex("ZPOI_IS_STARTING_POINT");
      this.separatorColumn = rs.getColumnIndex("ZPOI_IS_SEPARATOR_VIEW");
      this.hasPoiItemColumn = rs.getColumnIndex("HAS_POI_ITEM");
      this.cityAreaColumn = rs.getColumnIndex("ZCITYAREA_ZNAME");
      this.tripIdColumn = rs.getColumnIndex("ZIDMTRIP");

      this.symbolColumn = rs.getColumnIndex("ZSYMBOL");
      this.visitedColumn = rs.getColumnIndex("ZPOIVISIT_ZVISITED");
      this.startTimeColumn = rs.getColumnIndex("ZVISIT_ZSTART_TIME");
      this.municipalityColumn = rs.getColumnIndex("ZA_ZMUNICIPALITY");
      this.pictureIdColumn = rs.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
      this.reviewableColumn = rs.getColumnIndex("ZA_REVIEWABLE");
    }

    /**
     * Holds the position of one scan at a time; the scans save and restore it and never nest.
     */
    private int savedPosition;

    /**
     * Order 0 gives -1 and order 1 the starting point's id. Otherwise the first row whose order
     * column equals order is found, then the scan walks back to the nearest earlier row with a
     * non-negative id. Example: ids [5, -1, 7] with the match at row 2 step to row 1 (-1), then
     * row 0, and return 5. A match on row 0 or no match returns -1.
     */
    protected final int getPositionOfOrder(final int order) {
      int[] id = new int[]{-1};
      if (order == 0)
        return -1;
      if (order == 1) {
        return getStartingPointId();
      } else {
        final Cursor cursor = getCursor();
        saveCursorPosition();
        cursor.moveToPosition(-1);
        int count = getItemCount();
        for (int position = 0; position < count; position++) {
          cursor.moveToPosition(position);
          int period = cursor.getInt(orderColumn);
          if (period == order) {
            // walk back to the nearest preceding row with a valid id
            do {
              // Stops at the top row; if every earlier row has a negative id, the last one read is
              // returned.
              if (position - 1 < 0 || position >= cursor.getCount()) {
                break;
              }
              cursor.moveToPosition(--position);
              id[0] = cursor.getInt(idColumn);
            } while (id[0] < 0);
            break;
          }
        }
        // The cursor goes back to where binding left it, so the adapter keeps reading the row it
        // expects.
        restoreCursorPosition();
        return id[0];
      }
    }


    /**
     * A cursor with fewer than two rows gives -1. The scan runs from the last row backward, so the
     * last row flagged as a starting point wins, even if its id is negative.
     */
    public final int getStartingPointId() {
      final Cursor cursor = getCursor();
      if (cursor.getCount() < 2) {
        return -1;
      }
      int[] id = new int[]{-1};
      saveCursorPosition();
      int count = getItemCount();
      for (int i = count - 1; i >= 0; --i) {
        if (cursor.moveToPosition(i)) {
          if (cursor.getInt(startingPointColumn) == 1) {
            id[0] = cursor.getInt(idColumn);
            break;
          }
        }
      }
      restoreCursorPosition();
      return id[0];
    }

    private void saveCursorPosition() {
      savedPosition = getCursor().getPosition();
    }

    private void restoreCursorPosition() {
      // A saved position of -1, or one beyond a shrunken cursor, is not restored, and the cursor
      // stays where the scan left it.
      if (savedPosition < 0 || savedPosition >= getItemCount())
        return;
      getCursor().moveToPosition(savedPosition);
    }

    @Override
    public final Cursor swapCursor(Cursor cursor) {
      // Indexes are rebound before the swap, so the new cursor's column layout is in place when
      // rows are bound.
      bindColumns(cursor);
      return super.swapCursor(cursor);
    }

    //HEADER STICKY

    @Override
    public final long getItemId2(int position) {
      // Returns the period type, the same value as getHeaderId, so every row of one period shares
      // this id and -1 stands for a missing row.
      Cursor vh = (Cursor) getItem2(position);
      return vh == null ? -1 : vh.getInt(periodTypeColumn);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent) {
      return new HeaderViewHolder(getInflater().inflate(R.layout.trip_activity_header_row_with_edge, parent, false));
    }


    @Override
    public final void onBindViewHolder2(RecyclerView.ViewHolder holder, int position) {
      final Cursor vh = (Cursor) getItem2(position);
      HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
      headerHolder.bind(vh);
    }

    @Override
    public final boolean isHeaderPosition(int position) {
      // View type 0 marks a header row.
      int type = getItemViewType(position);
      return type == 0;
    }


    @Override
    public final long getHeaderId(int position) {
      Cursor vh = (Cursor) getItem2(position);
      return vh == null ? -1 : vh.getInt(periodTypeColumn);
    }

    @Override
    public final boolean isStickyHeaderEnabled() {
      return true;
    }

    @Override
    public final int getSectionCount() {
      // The whole list is one section, and positions map to sections one to one.
      return 1;
    }

    @Override
    public final int getSectionForPosition(int i) {
      return i;
    }

    @Override
    public final int getPositionForSection(int i) {
      return i;
    }

    final class HeaderViewHolder extends RecyclerView.ViewHolder {

      public TextView label;

      public HeaderViewHolder(View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.separatorLL);

      }

      public final void bind(Cursor rs) {
        // Holders are recycled, so the label is hidden first and shown only when this row
        // qualifies.
        label.setVisibility(View.GONE);

        // The label is shown only when HAS_POI_ITEM is non-zero, the period type is not DAY and
        // the name is not blank; the name is upper-cased.
        boolean separator = rs.getInt(hasPoiItemColumn) != 0;
        if (separator) {
          int periodType = rs.getInt(TripCursorAdapter.this.periodTypeColumn);
          if (periodType != PlaceCategory.DAY.id) {
            String name = rs.getString(nameColumn);
            if (!CommonUtils.isBlank(name)) {
              label.setVisibility(View.VISIBLE);
              label.setText(name.toUpperCase());
            }
          }
        }
      }
    }

    /**
     * Uses the same lookups as getStartingPointId and getPositionOfOrder but returns coordinates.
     * For 1, only a starting-point row with a non-negative id counts. For other values, the point
     * is that of the nearest earlier row with a non-negative id. A 0, a match on row 0 or no match
     * gives null.
     */
    public final org.mapsforge.a.a.a_2 getPoiLocation(final int poiId) {
      if (poiId == 0)
        return null;
      if (poiId == 1) {
        final Cursor cursor = getCursor();
        if (cursor.getCount() < 2) {
          return null;
        }
        final org.mapsforge.a.a.a_2[] id = new org.mapsforge.a.a.a_2[]{null};
        saveCursorPosition();
        int count = getItemCount();
        for (int i = count - 1; i >= 0; --i) {
          if (cursor.moveToPosition(i) && cursor.getInt(startingPointColumn) == 1 && cursor.getInt(idColumn) >= 0) {
            id[0] = new org.mapsforge.a.a.a_2(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
            break;
          }
        }
        restoreCursorPosition();
        return id[0];
      } else {
        final Cursor cursor = getCursor();
        int[] pid = new int[]{-1};
        final org.mapsforge.a.a.a_2[] id = new org.mapsforge.a.a.a_2[]{null};
        saveCursorPosition();
        cursor.moveToPosition(-1);
        int count = getItemCount();
        for (int idx = 0; idx < count; idx++) {
          cursor.moveToPosition(idx);
          int period = cursor.getInt(orderColumn);
          if (period == poiId) {

            while (idx - 1 >= 0 && idx < cursor.getCount()) {
              cursor.moveToPosition(--idx);
              pid[0] = cursor.getInt(idColumn);
              if (pid[0] >= 0) {
                break;
              }
            }
            // Coordinates are read only when the backward walk found a non-negative id, so a run
            // of negative ids up to the top gives null.
            if (pid[0] >= 0) {
              id[0] = new org.mapsforge.a.a.a_2(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
            }
            break;
          }
        }
        restoreCursorPosition();
        return id[0];
      }
    }
  }

  @Override
  public final void onDatesSelected(int poiTripId, int periodType, int visited) {
    // The sync is started in the background and the host refreshes right away, without waiting for
    // it.
    UiHelper.syncTripInBackground((BaseMtripActivity) getActivity(), poiTripId, periodType, visited);
    getTripHost().refresh();
  }


  BoomMenuButton boomMenu;


  /**
   * Adds the buttons in order: Add, then Genius when addTypes is true, then Smart_Order and
   * Settings, giving four or three buttons to match the placement chosen in LoadCursorsTask. The
   * constant passed last to each builder is the value handleMenuAction compares against when the
   * button is pressed.
   */
  private void setupBoomMenu(boolean addTypes) {
    Context context = getActivity().getApplicationContext();
    Typeface fontPrimaryArabicSymbol = FontProvider.getPrimaryArabicFont(context);

    int mainColor = AppUtils.getColor(context, R.color.mainColor);
    int mainColor_pressed = AppUtils.getColor(context, R.color.mainColor_pressed);


    l.a_2 builder12 = (l.a_2) ((l.a_2) new l.a_2()
            .a(":")
            .a(fontPrimaryArabicSymbol)
            .c(mainColor).d(mainColor_pressed)
            .e(R.string.Add))
            .b(R.id.setPeriodITV);
    boomMenu.a(builder12.b());

    if (addTypes) {
      l.a_2 builder1 = (l.a_2) ((l.a_2) new l.a_2()
              .a("[")
              .a(fontPrimaryArabicSymbol)
              .c(mainColor).d(mainColor_pressed)
              .e(R.string.Genius))
              .b(R.id.genius);
      boomMenu.a(builder1.b());

    }


    l.a_2 builder2 = (l.a_2) ((l.a_2) new l.a_2()
            .a("E")
            .a(fontPrimaryArabicSymbol)
            .c(mainColor).d(mainColor_pressed)
            .e(R.string.Smart_Order))
            .b(R.string.Smart_Order);
    boomMenu.a(builder2.b());

    l.a_2 builder3 = (l.a_2) ((l.a_2) new l.a_2()
            .a("1")
            .a(fontPrimaryArabicSymbol)
            .c(mainColor).d(mainColor_pressed)
            .e(R.string.Settings))
            .b(18);
    boomMenu.a(builder3.b());
  }


  @Override
  public final void requestLocationPermission(int poiId) {
    // Opens the review list for the given poi id.
    ReviewListDialog.showReviewListDialog(getChildFragmentManager(), poiId, false);
  }


  @Override
  public final void onItineraryChanged() {
    // Itinerary changes, saved places and deleted places all rebuild the list through a fresh
    // load.
    new LoadCursorsTask().execute();
  }

  @Override
  public final void onPlaceSaved(int tripDbId) {
    new LoadCursorsTask().execute();
  }

  @Override
  public final void onPlaceDeleted() {
    new LoadCursorsTask().execute();
  }


  @Override
  public final void a(com.nightonke.boommenu.b.a_2 boomButton) {
    // Menu button presses use the same dispatch as view clicks, keyed by the pressed button's id.
    handleMenuAction(boomButton.getId());
  }

  /**
   * Sets the app name at once, then in the background updates the selected-guide flag, resets the
   * cached settings and fetches the download request for that app. The UI step below chooses
   * between downloading and opening a screen.
   */
  @Override
  public final void onTripSelected(final int menuItemId, final String appName, final boolean flag, final int downloadMode, int idxSection, int idxIn44, int idxIn44In, String appNameDevNotCur) {
    AppSession.setAppName(appName, getActivity().getApplicationContext());
    new AsyncTask<Void, Void, DownloadRequest>() {
      @Override
      protected DownloadRequest doInBackground(Void... params) {

        return fetchRequest();
      }

      @Override
      protected void onPostExecute(DownloadRequest request) {
        super.onPostExecute(request);
        try {
          if (isActivityUnavailable()) {
            return;
          }

          // A ready request opens the screen with no download. A request that is neither ready nor
          // queued starts a download and opens the screen. A queued request that is not ready only
          // starts the download.
          if (request != null && (request.isReady() || !request.isQueued())) {
            if (!request.isReady()) {
              DataLoader.loadDownload((BaseMtripActivity) getActivity(), request.url, false, downloadMode, false);
            }


            if (menuItemId == R.id.genius) {
              AppNavigator.openTripGeniusFromFragment((Fragment) AbstractTripFragment.this);
            } else if (menuItemId == R.string.Smart_Order) {
              AppNavigator.openTripSwitch(getActivity());

            } else if (menuItemId == R.id.setPeriodITV) {
              NavigationListFragment.show47(getChildFragmentManager());
            } else {
              // Any other id, including setPeriodITV, shows the navigation list.
              NavigationListFragment.show47(getChildFragmentManager());
            }
          } else {
            DataLoader.loadDownload((BaseMtripActivity) getActivity(), request.url, false, downloadMode, false);
          }
        } catch (Exception e) {
          AppUtils.reportError(e, false);
        }
      }

      private DownloadRequest fetchRequest() {
        try {

          GuideDataAccess.updateSelectedGuideFlag(appName, getDatabase());
          GuideCache settings = GuideCache.getInstance(getActivity().getApplicationContext());
          settings.reset(getActivity().getApplicationContext());

          DownloadRequest download = DataLoader.loadDownloadRequest(getActivity().getApplicationContext(), appName,
                  false, downloadMode, false, false);
          return download;
        } catch (
                Exception ex)

        {
          AppUtils.reportError(ex, false);

        }
        return null;
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

      }
    }.

            execute();
  }


  @Override
  public final void onVisitedClicked(final int poiId) {
    ((BaseMtripActivity) getActivity()).getApplicationContext();
    // Looks up the subject of the poiId field, not the parameter, then opens the
    // download-or-bundle flow with both ids; a failed lookup returns null and nothing opens.
    new AsyncTask<Void, Void, Integer>() {
      @Override
      protected Integer doInBackground(Void... params) {

        return fetchSubjectId();
      }

      @Override
      protected void onPostExecute(Integer subjectId) {
        super.onPostExecute(subjectId);
        if (isActivityUnavailable()) {
          return;
        }

        if (subjectId != null) {
          int cSubjectId = subjectId;
          AppNavigator.showDownloadOrBundle(poiId, AbstractTripFragment.this.poiId, cSubjectId, getActivity(),
                  showGenius, AbstractTripFragment.this.poiId > 0, ViewMode.TRIP, getChildFragmentManager());

        }
      }

      private Integer fetchSubjectId() {
        try {
          return Poi.findSubjectId(AbstractTripFragment.this.poiId, (Database) getDatabase());
        } catch (Exception ex) {

        }

        return null;
      }
    }.

            execute();
  }

  /**
   * Toggles the visited mark for the position: an unvisited one is saved as visited and opens
   * PoiVisitedDialog, and a visited one is cleared. The host refreshes in every case, including
   * failure.
   */
  @Override
  public final void onVisitRemoveClicked(final int poiPosition) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {

        return updateSaved();
      }

      @Override
      protected void onPostExecute(Boolean markedVisited) {
        super.onPostExecute(markedVisited);
        if (markedVisited) {
          PoiVisitedDialog.open(getChildFragmentManager(), poiPosition);
        }
        getTripHost().refresh();
      }

      private Boolean updateSaved() {
        try {
          boolean visited = getDatabase().hasVisitedMainTrip(poiPosition);
          if (!visited) {
            getDatabase().saveVisit(true, poiPosition, getTripHost().getTrip().dbId);
            return Boolean.TRUE;
          } else {
            getDatabase().saveVisit(false, poiPosition, getTripHost().getTrip().dbId);
          }
        } catch (Exception ex) {
          AppUtils.reportError(ex, false);

        }
        return Boolean.FALSE;
      }
    }.execute();
  }

  /**
   * The parent fragment is checked before the activity; null means neither implements TripHost.
   */
  public final TripHost getTripHost() {
    if (getParentFragment() instanceof TripHost) {
      return (TripHost) getParentFragment();
    } else if (getActivity() instanceof TripHost) {
      return (TripHost) getActivity();
    }
    return null;
  }

  @Override
  public final String title() {
    return null;
  }

  @Override
  public final String shortTitle() {
    return null;
  }

  @Override
  public final LabelSource getMtripCallbacks() {
    return this;
  }

  @Override
  public final String subtitle() {
    // Keys built from the TripActivity class name and the current app name, so switching the app
    // name in the session also switches which stored value they point to.
    return "KY_CURRENT_SUBJECT_" + TripActivity.class.getName() + "_"
            + AppSession.getInstance(getActivity().getApplicationContext()).getAppName();
  }

  @Override
  public final String description() {
    // Used by LoadCursorsTask as the key for the saved scroll position.
    return "CURRENT_POSITION_POI_" + TripActivity.class.getName() + "_"
            + AppSession.getInstance(getActivity().getApplicationContext()).getAppName();
  }
}
