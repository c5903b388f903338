/*
 * Saves the main trip by syncing maps inside a waiting dialog, after first making sure the trip
 * has a name. If the name is blank, an ItineraryNameDialog asks for one, and its result under code
 * 570139 renames the trip when needed and then starts the sync. A blank answer shows an error
 * dialog whose code, Missing_informations, reopens the name dialog, so the prompt repeats until a
 * name is given. When onCouponApplied runs, an analytics event and a toast are sent, a
 * SaveListener is notified, and the dialog closes.
 */
package com.velbevik.view.fragment.syncdialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;

public class SaveItineraryFragment extends WaitingTaskDialog implements DialogResultHelper.ResultListener {

    public static void showDialog(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, SaveItineraryFragment.class.toString());
        SaveItineraryFragment df = new SaveItineraryFragment();
        Bundle args = new Bundle();
        df.setArguments(args);
        df.show(fm, SaveItineraryFragment.class.toString());
    }

    @Override
    protected final void onCouponApplied() {
        ((BaseMtripActivity)getActivity()).sendEvent("Itinerary", "Save", "", true, false);
        GuideUtils.showShortToastById(getActivity(), R.string.Your_Itinerary_has_been_saved);

        // The parent fragment takes precedence, and the activity is notified only when the parent
        // is not a SaveListener, so at most one listener hears about the save.
        if (getParentFragment() instanceof SaveListener) {
            ((SaveListener)getParentFragment()).onSaveConfirmed();
        } else if (getActivity() instanceof SaveListener) {
            ((SaveListener)getActivity()).onSaveConfirmed();
        }

        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Trip trip = Trip.getMainTrip(getDaoService());
        if (!CommonUtils.isBlank(trip.name)) {
            SyncLauncher.syncMaps(getActivity().getApplicationContext());
        } else {
            ItineraryNameDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getChildFragmentManager(), ItineraryNameDialog.class.toString());
        }
    }

    @Override
    public final void onResult2(int position, String data, Object extra) {
        switch (position) {
            case R.string.Missing_informations:
                // The prompt reopens on the activity's fragment manager, unlike the first prompt
                // in onViewCreated, which uses the child manager.
                ItineraryNameDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getActivity().getSupportFragmentManager(), ItineraryNameDialog.class.toString());
                return;
            case 570139: {
                if (CommonUtils.isBlank(data)) {
                    AppNavigator.showErrorDialog(getActivity().getSupportFragmentManager(), getString(R.string.OK), getString(R.string.Please_fill_every_fields), R.string.Missing_informations);
                    return;
                }

                MtripDao dao = getDaoService();
                Trip trip = Trip.getMainTrip(dao);

                // The rename runs only when the name differs ignoring case, so a change from
                // "Rome" to "rome" skips it. The in-memory name is set even if renameTrip returns
                // false, and the trip is touched only on success; the sync starts either way.
                if (!data.equalsIgnoreCase(trip.name)) {
                    trip.name = data;
                    if (Trip.renameTrip(dao, data, trip.dbId, trip.shareId)) {
                        Trip.touchMainTrip(dao);
                    }
                }

                SyncLauncher.syncMaps(getActivity().getApplicationContext());
                return;
            }
        }
    }

    @Override
    public final void onDismissed(int position) {

    }

    @Override
    public final void onAccepted(int position, String text, Object bundle) {
        // Accepting under code 570139 cancels pending tasks and closes without saving.
        if (position == 570139) {
            new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString()).append(".cancel() ");
            AppUtils.cancelPendingTasks();
            dismiss();
        }
    }

    public interface SaveListener {
        void onSaveConfirmed();
    }
}
