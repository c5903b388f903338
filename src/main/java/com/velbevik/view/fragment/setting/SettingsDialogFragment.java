/*
 * Full-screen dialog that hosts GeneralSettingsFragment as a child and acts as its
 * OnSettingsChangedListener. A settings change resets the dialog title to the newly localized
 * text. It then passes refreshSettings to the parent fragment, or to the activity when the parent
 * doesn't implement the interface. Dialog results go to the host BaseMtripActivity, with the
 * log-out question routed to its online check.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment.OnSettingsChangedListener;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class SettingsDialogFragment extends DialogResultHelper implements DialogResultHelper.ResultListener
		, GeneralSettingsFragment.OnSettingsChangedListener
{
    private TextView titleView;

    public static void showSettingsDialog(FragmentManager fm)
    {
        // Any dialog already shown under this class's tag is dismissed first; the new instance is
        // shown under that tag with an empty argument bundle.
        dismissByTag(fm, SettingsDialogFragment.class.toString());

        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
        settingsDialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        settingsDialogFragment.setArguments(bundle);
        settingsDialogFragment.show(fm, SettingsDialogFragment.class.toString());
    }

    @Override
    public final void onAccepted(int questionId, String questionText, Object returnParam)
    {
        if (questionId == R.string.Log_out_from_account)
        {
            ((BaseMtripActivity) getActivity()).runOnlineCheck();
        }
        else
        {
            ((BaseMtripActivity) getActivity()).onAccepted(questionId, questionText, returnParam);
        }
    }

    @Override
    public final void onResult2(int questionId, String questionText, Object returnParam)
    {
        ((BaseMtripActivity) getActivity()).onResult2(questionId, questionText, returnParam);
    }

    /**
     * Unlike MoreDialogFragment, this dialog passes dismissed questions on to the activity.
     */
    @Override
    public final void onDismissed(int questionId)
    {
        ((BaseMtripActivity) getActivity()).onDismissed(questionId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        titleView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsBackClickListener(this));

        GeneralSettingsFragment fragment = (GeneralSettingsFragment) getChildFragmentManager()
                .findFragmentByTag(GeneralSettingsFragment.class.toString());
        // After recreation, the child FragmentManager restores the earlier GeneralSettingsFragment
        // under this tag, so adding a new one would stack a second copy in the container.
        if (fragment == null) // add only if not already present
        {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_general_settings, new GeneralSettingsFragment()
                    , GeneralSettingsFragment.class.toString());
            transaction.commit();
        }

        titleView = (TextView) view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public final void refreshSettings()
    {
        // The title was resolved under the previous language; titleView is null before
        // onViewCreated and after onDestroy, hence the check.
        if (titleView != null)
            titleView.setText(R.string.Settings);

        if (getParentFragment() instanceof OnSettingsChangedListener)
            ((OnSettingsChangedListener)getParentFragment()).refreshSettings();
        else if (getActivity() instanceof OnSettingsChangedListener)
            ((OnSettingsChangedListener)getActivity()).refreshSettings();
    }
}
