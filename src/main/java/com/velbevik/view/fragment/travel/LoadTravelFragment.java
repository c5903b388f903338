/*
 * Hosts two trip-list tabs, coming trips at position 0 and past trips at 1, and keeps them in step
 * with the server. After the activity is created, a background read of local status flags picks
 * the tab to show and decides whether to download. loadTrips fetches the user's voyages off the
 * main thread, syncs them locally, retries failures and reloads the visible TripListFragment. The
 * adapter's position-to-fragment map is how both the tab listener and showPage reach the page to
 * reload. Load events from the tabs are passed up to the parent fragment or the activity.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.common.view.SlidingTabLayout;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.model.VoyageQueries;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.network.http.ApiResult;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class LoadTravelFragment extends BaseMtripFragment implements GeneralSettingsFragment.OnSettingsChangedListener, TripListFragment.LoadListener, TripListFragment.RefreshHost {
  private View coordinatorLayout;
  /**
   * True while a trip download is running; reported through isEmpty.
   */
  private boolean loading;
  private ViewPager viewPager;
  /**
   * Failed downloads in a row so far; bounds the automatic retries in loadTrips.
   */
  private int retryCount = 0;
  private SlidingTabLayout slidingTabs;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.guide_load_root_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    this.coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
    this.viewPager = (ViewPager) (view.findViewById(R.id.poinOfInterestVP));
    viewPager.setAdapter(new TravelTabsAdapter(getChildFragmentManager()));

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageSelected(int position) {
        // On each tab switch the selected list reloads and its index is saved as
        // LAST_TRAVEL_TAB_SELECTION, which onActivityCreated reads back; a page whose fragment
        // does not exist yet is neither reloaded nor saved.
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) return;
        TripListFragment f = ((TravelTabsAdapter) pagerAdapter).getPageFragment(position);
        if (f == null) return;
        f.reload();
        ((BaseMtripActivity) (getActivity())).getPrefs().setInt("LAST_TRAVEL_TAB_SELECTION", position);
      }
    };
    viewPager.removeOnPageChangeListener(mOnPageChangeListener);
    viewPager.addOnPageChangeListener(mOnPageChangeListener);

    slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
    slidingTabs.setDistributeEvenly(true);

    slidingTabs.setViewPager(viewPager);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The flags come from the database, so they are read off the main thread; onPostExecute checks
    // the activity still exists before touching views.
    new AsyncTask<Void, Void, Boolean[]>() {
      @Override
      protected Boolean[] doInBackground(Void... params) {
        return loadTravelFlags();
      }

      @Override
      protected void onPostExecute(Boolean[] flags) {
        super.onPostExecute(flags);

        if (isActivityUnavailable()) return;
        // Without a saved tab, flags[1] picks the default: true opens coming trips (0), false
        // opens past trips (1); flags[0] decides whether the page reloads and a download starts.
        showPage(((BaseMtripActivity) (getActivity())).getPrefs().getInt("LAST_TRAVEL_TAB_SELECTION", (flags[1] ? 0 : 1)), flags[0]);

        if (flags[0]) {
          loadTrips(false);
        }
      }

      private Boolean[] loadTravelFlags() {
        try {
          Intent intent = getActivity().getIntent();
          boolean force = intent != null && intent.getBooleanExtra("FORCE_DL", false);
          boolean[] flags = VoyageQueries.getMainStatusFlags(getDatabase());

          if (flags != null) {
            // A download is needed when the intent carries FORCE_DL, when flags[2] is set, or when
            // flags[0] is not; flags[1] passes through for the default tab.
            return new Boolean[]{force || flags[2] || !flags[0], flags[1]};
          }

        } catch (Exception e) {
          AppUtils.logException(e, false);
        }

        // Used when the flags are null or reading them fails: download, and default to the past
        // trips tab.
        return new Boolean[]{true, false};
      }
    }.execute();
  }

  @Override
  public final void refreshSettings() {
    // Returns if the activity or tabs are gone; otherwise rebinds the tabs to the pager and
    // downloads while staying on the current tab.
    if (isActivityUnavailable() || slidingTabs == null) return;

    slidingTabs.setViewPager(viewPager);
    loadTrips(true);
  }

  @Override
  protected final void onSettingsReturned() {
    // restoreLastPage true keeps the user on the current tab instead of the tab picked from the
    // status flags.
    loadTrips(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    viewPager = null;
    coordinatorLayout = null;
    slidingTabs = null;
  }

  /**
   * Needs viewPager set, so it must not run after onDestroy; with refresh, a page not yet created
   * returns early and the pager does not move either.
   */
  private void showPage(int position, boolean refresh) {
    PagerAdapter pagerAdapter = viewPager.getAdapter();
    if (pagerAdapter == null) return;

    if (refresh) {
      TripListFragment f = ((TravelTabsAdapter) pagerAdapter).getPageFragment(position);
      if (f == null) return;
      f.reload();
    }

    viewPager.setCurrentItem(position);
  }

  public final void loadTrips(final boolean restoreLastPage) {
    // Offline, no request is made; the current page is only reloaded.
    if (!checkInternetOrShowDialog()) {
      if (viewPager != null) {
        showPage(viewPager.getCurrentItem(), true);
      }
      return;
    }

    new AsyncTask<Void, Void, Integer[]>() {
      @Override
      protected void onPreExecute() {
        loading = true;
      }

      @Override
      protected Integer[] doInBackground(Void... params) {
        return loadTripStatus();
      }

      @Override
      protected void onPostExecute(Integer[] result) {
        if (isActivityUnavailable()) return;

        // Codes from loadTripStatus: 505 for a rejected version, -500 when the call fails or
        // throws, otherwise 204 or the sync result.
        int status = result[0];
        if (status == -500 || status == -501 || status == 505) {
          // Retry a failed load up to two times before showing an error; a rejected version is
          // not retried.
          if (retryCount < 2 && status != 505) {
            // Example: three failures in a row retry at counts 0 and 1; the third shows the error
            // and resets the count to 0.
            retryCount++;
            loadTrips(restoreLastPage);
            return;
          }
          retryCount = 0;

          // -501 and 505 get the general error message; -500 gets the connection message.
          if (status == -501 || status == 505) {
            Snackbar.make(coordinatorLayout,
                    getString(R.string.An_error_has_occured__please_try_later),
                    Snackbar.LENGTH_SHORT).show();
          } else {
            Snackbar.make(coordinatorLayout,
                    getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@helpdesk.example"),
                    Snackbar.LENGTH_SHORT).show();
          }

          showPage(viewPager.getCurrentItem(), true);
          return;
        }

        // -10 opens the voyage screen instead of showing a tab.
        if (status == -10) {
          AppNavigator.openVoyage((Context) getActivity());
          return;
        }

        loading = false;
        // result[1] is the tab picked from the status flags: 1 (past trips) when flags[1] is
        // false, else 0.
        showPage(restoreLastPage ? viewPager.getCurrentItem() : result[1], true);

        super.onPostExecute(result);
      }

      private Integer[] loadTripStatus() {
        // Returned when the activity is gone; onPostExecute checks the activity again before using
        // the result.
        if (isActivityUnavailable()) return new Integer[]{-1, -1};

        try {
          ApiResult ret = VoyageApi.getUserVoyages(getActivity().getApplicationContext());

          if (ret != null && !isActivityUnavailable()) {
            // Checked before any success test, so a rejected version reports 505 whatever the
            // body.
            if (ret.isVersionRejected())
              return new Integer[]{505, -1};

            boolean[] flags = VoyageQueries.getMainStatusFlags(getDatabase());

            // 204, a blank body or "[]" all mean nothing to sync and report 204; only a non-empty
            // success body is parsed and passed to syncVoyages, whose return value becomes the
            // status.
            if (ret.isSuccess() && ret.statusCode == 204) {
              return new Integer[]{204, (flags != null && !flags[1] ? 1 : 0)};
            } else if (ret.isSuccess() && !CommonUtils.isBlank((String) ret.body) && !"[]".equalsIgnoreCase((String) ret.body)) {
              int retCode = VoyageSyncHelper.syncVoyages(new JSONObject((String) ret.body), (BaseMtripActivity) getActivity());
              return new Integer[]{retCode, (flags != null && !flags[1] ? 1 : 0)};
            } else {
              return new Integer[]{204, (flags != null && !flags[1] ? 1 : 0)};
            }
          }
        } catch (Exception e) {
          AppUtils.logException(e, false);
        }

        // Reached when the response is null, the activity went away, or anything above threw,
        // including bad JSON; all count as a retryable failure.
        return new Integer[]{-500, -1};
      }
    }.execute();
  }

  @Override
  public final void onRefreshRequested() {
    // A refresh request keeps the current tab.
    loadTrips(true);
  }

  @Override
  public final boolean isEmpty() {
    // Returns the loading flag, so it is true while a download runs.
    return loading;
  }

  @Override
  public final void onDataLoaded2() {
    // Goes to the parent fragment if it listens, else to the activity; if neither implements
    // LoadListener the event is dropped.
    if (getParentFragment() instanceof TripListFragment.LoadListener) {
      ((TripListFragment.LoadListener) (getParentFragment())).onDataLoaded2();
    } else if (getActivity() instanceof TripListFragment.LoadListener) {
      ((TripListFragment.LoadListener) (getActivity())).onDataLoaded2();
    }
  }

  @Override
  public final void onDataCleared() {
    // Same forwarding rule as onDataLoaded2.
    if (getParentFragment() instanceof TripListFragment.LoadListener) {
      ((TripListFragment.LoadListener) (getParentFragment())).onDataCleared();
    } else if (getActivity() instanceof TripListFragment.LoadListener) {
      ((TripListFragment.LoadListener) (getActivity())).onDataCleared();
    }
  }

  /**
   * Pager adapter for the two tabs; fragments keeps the live fragment per position so the outer
   * fragment can reach a page and reload it.
   */
  private final class TravelTabsAdapter extends FragmentStatePagerAdapter {
    private final boolean hasComingTrips;
    SparseArray<TripListFragment> fragments = new SparseArray<>();

    public TravelTabsAdapter(FragmentManager fm) {
      super(fm);
      // Always false, so getItem passes false as the second argument for every tab.
      this.hasComingTrips = false;
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager drop and rebuild every page when the adapter's data changes,
      // instead of keeping existing fragments.
      return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
      boolean comingTrip = position == 0;

      TripListFragment accountTabFragment = TripListFragment.newInstance(comingTrip, (comingTrip && hasComingTrips));
      fragments.put(position, accountTabFragment);
      return accountTabFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // Recorded here as well as in getItem because a fragment restored from saved state comes
      // back through super without getItem being called.
      TripListFragment f = (TripListFragment) super.instantiateItem(container, position);
      fragments.put(position, f);
      return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // After removal getPageFragment returns null for that position, which its callers check.
      fragments.remove(position);
    }

    public TripListFragment getPageFragment(int position) {
      return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return position == 0 ? LoadTravelFragment.this.getString(R.string.Coming_trips) : LoadTravelFragment.this.getString(R.string.Past_trips);
    }

    @Override
    public int getCount() {
      // Matches getPageTitle: position 0 is coming trips, any other position past trips.
      return 2;
    }
  }
}
