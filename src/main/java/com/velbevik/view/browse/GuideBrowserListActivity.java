/*
 * General guide browser whose back action depends on the guide type held in the shared AppState.
 * After the fragment declines the back press, the add-to-trip types open the trip or map, and the
 * two accommodation types open the trip or its genius variant. FAVORITE_LIST resets subject
 * selection in the background before opening the guide, GUIDE opens the guide directly, and any
 * other type cancels and finishes.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.types.GuideType;
import com.velbevik.view.fragment.browse.GuideBrowserFragment;

/**
 * Activity class for guide browsers
 */
public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {

  @Override
  protected final Fragment createFragment() {
    return new GuideBrowserFragment();
  }

  @Override
  public final void handleBackButton() {
    if (browserFragment != null && browserFragment.onAccept()) {
      return;
    }

    GuideType guideType = AppState.getInstance().guideType;

    // An unset guide type falls through to the GUIDE case and opens the guide activity.
    if (guideType == null) {
      // Default is guide
      guideType = GuideType.GUIDE;
    }

    switch (guideType) {
    case ADD_TO_MY_TRIP:
    case ADD_TO_MY_TRIP_FROM_FAVORITE:
      AppNavigator.openTripOrMap(this, true);
      break;

    case ACCOMODATION:
      AppNavigator.openTrip(this, true);
      break;

    case ACCOMODATION_GENIUS:
      AppNavigator.openTripGenius(this, true, -1);
      break;

    case FAVORITE_LIST:

      // Same reset as the geofence browser: display-all on and every subject selected, done off
      // the main thread before the guide opens.
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          return updateSubjectSelection();
        }

        @Override
        protected void onPostExecute(Void asyncResult) {
          super.onPostExecute(asyncResult);
          if (!isFinishing()) {
            AppNavigator.startGuideActivity(GuideBrowserListActivity.this);
          }
        }

        private Void updateSubjectSelection() {
          try {
            // Show all subjects and mark every subject as selected
            AppSettings prefs = AppSettings.getInstance(getApplicationContext());
            prefs.setBoolean("DISPLAY_ALL_PARAM", true);

            MtripDao dao = MtripDao.getInstance(getApplicationContext());
            dao.execSql("update zsubject set ZISSELECTEDBYUSER=1");
          } catch (Exception e) {
            // Unlike the geofence browser, failures are logged, and the guide still opens
            // afterwards.
            AppUtils.logException(e, false);
          }
          return null;
        }

      }.execute();
      break;

    case GUIDE:
      AppNavigator.startGuideActivity(this);
      break;

    default:
      // Any type without its own case reports RESULT_CANCELED to the caller before closing.
      setResult(RESULT_CANCELED);
      finish();
    }
  }
}
