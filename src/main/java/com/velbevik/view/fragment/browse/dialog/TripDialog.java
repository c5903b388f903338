/*
 * Hosts a SkipLineListFragment inside a full-screen dialog. showCheckIn dismisses any dialog under
 * the same tag, stores the subject id and POI id in the arguments, shows the new dialog and
 * returns it. onViewCreated hands those same arguments to the child list fragment. It adds the
 * child to the trip container only when the child fragment manager holds none under its tag, so a
 * list restored after recreation is reused rather than added twice.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.browse.SkipLineListFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class TripDialog extends DialogResultHelper {
    public static TripDialog showCheckIn(FragmentManager manager, int subjectId, int poiId) {
        dismissByTag(manager, TripDialog.class.getName());
        TripDialog dialog = new TripDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putInt("ID_M_POI_KEY", poiId);
        dialog.setArguments(args);
        dialog.show(manager, TripDialog.class.getName());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager manager = this.getChildFragmentManager();
        SkipLineListFragment fragment = (SkipLineListFragment) manager.findFragmentByTag(SkipLineListFragment.class.toString());
        if (fragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            fragment = new SkipLineListFragment();
            fragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_trip, fragment, SkipLineListFragment.class.toString());
            // commit is asynchronous, so the child is not attached yet when onViewCreated returns.
            transaction.commit();
        }
    }
}
