/*
 * Reads the selected guide name in the background, uppercased in the default locale, and checks
 * whether network and location are both available. It then hands [name, Boolean] to
 * GuideActivityFragment.updateLocalInfo on the main thread. The fragment is held weakly, and its
 * availability is checked both before the work and before delivery.
 */
package com.velbevik.view.guide.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class LoadInfoTask extends AsyncTask<Void, Void, Object[]> {

    WeakReference<GuideActivityFragment> fragmentRef;

    public LoadInfoTask(GuideActivityFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadInfo();
    }

    @Override
    protected void onPostExecute(Object[] objects) {
        super.onPostExecute(objects);

        // A null result means the fragment was gone or an exception occurred, and nothing is
        // delivered.
        if (fragmentRef == null || objects == null) {
            return;
        }

        GuideActivityFragment fragment = fragmentRef.get();

        if (null == fragment || fragment.isActivityUnavailable()) {
            return;
        } else {
            fragment.updateLocalInfo(objects);
        }
    }

    private Object[] loadInfo() {
        try {
            GuideActivityFragment fragment = fragmentRef.get();
            if (null == fragment || fragment.isActivityUnavailable()) {
                return null;
            }

            Context appContext = fragment.getActivity().getApplicationContext();
            String name = GuideDataAccess.getSelectedGuideName(true, fragment.getDatabase()).toUpperCase(Locale
                    .getDefault());
            // Element 0 is the uppercased name, and element 1 is true only when network and
            // location are both enabled.
            return new Object[]{
                    name, AppUtils.isNetworkAvailable(appContext) && AppUtils.isLocationEnabled(appContext)
            };
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
            return null;
        }
    }
}
