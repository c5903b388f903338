package com.velbevik.view.fragment.trip.userreview;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Dialog that hosts UserReviewListFragment; the fragment's back button dismisses this dialog
 * through closeReviewList.
 */
public class UserReviewListDialog extends DialogResultHelper {
    public static void showListDialog(FragmentManager fm) {
        // Any list dialog already open is dismissed first, so only one is shown at a time.
        dismissByTag(fm, UserReviewListDialog.class.toString());
        final UserReviewListDialog dialog = new UserReviewListDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fm, UserReviewListDialog.class.toString());
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.logActivityView("User review list dialog");
        // Clears the notification with this fixed id, which points to this list.
        NotificationHelper.cancelNotification(getActivity().getApplicationContext(), 13241);
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_review_activity_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final UserReviewListFragment frag = (UserReviewListFragment) getChildFragmentManager().findFragmentByTag(
                UserReviewListFragment.class.toString());
        // After a recreation the child manager restores the fragment under this tag, so it is
        // added only when absent to avoid a duplicate.
        if (frag == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            UserReviewListFragment newFrag = new UserReviewListFragment();
            // The dialog's arguments, an empty bundle from showListDialog, are handed to the
            // fragment.
            newFrag.setArguments(getArguments());
            ft.add(R.id.fragment_container_edit, newFrag, UserReviewListFragment.class.toString());
            ft.commit();
        }
    }
}
