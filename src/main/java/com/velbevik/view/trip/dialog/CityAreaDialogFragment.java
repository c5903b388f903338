/*
 * Dialog that lists city areas loaded from the DAO, with a title editor on its filter button.
 * onCreateDialog builds the view and creates cityAreaFilter. A change in the editor restarts
 * loader 0 with this fragment as callbacks. Results from started activities go to the editor
 * together with the nearest listener: the parent fragment first, then the activity, then this
 * fragment. CityAreaShowListener styles the buttons once the dialog is shown.
 */
package com.velbevik.view.trip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.view.datepicker.TitleEditor;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.AsyncListDialogFragment;

import java.util.List;

public class CityAreaDialogFragment extends AsyncListDialogFragment implements TitleEditor.TitleEditListener {
    /**
     * Set only in onCreateDialog and null before that, which onActivityResult checks.
     */
    private TitleEditor cityAreaFilter;

    @Override
    protected final int getLayoutResId() {
        return R.layout.list_view_v3_city_area;
    }

    @Override
    public final boolean hasTitle() {
        return false;
    }

    @Override
    public final boolean canEdit() {
        return false;
    }

    public static void open(final FragmentManager fm) {
        // Whatever the manager holds under the same class-name tag is dismissed before the new
        // instance is shown.
        dismissByTag(fm, CityAreaDialogFragment.class.toString());

        final CityAreaDialogFragment fragment = new CityAreaDialogFragment();
        fragment.setArguments(new Bundle());
        fragment.show(fm, CityAreaDialogFragment.class.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an editor, which is created in onCreateDialog, the result is dropped.
        if (cityAreaFilter == null) {
            return;
        }
        if (getParentFragment() instanceof TitleEditor.TitleEditListener) {
            cityAreaFilter.onActivityResult(requestCode, resultCode, data, (TitleEditor.TitleEditListener) getParentFragment());
        } else if (getActivity() instanceof TitleEditor.TitleEditListener) {
            cityAreaFilter.onActivityResult(requestCode, resultCode, data, (TitleEditor.TitleEditListener) getActivity());
        } else {
            cityAreaFilter.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MtripAlertDialogStyle);

        LayoutInflater inflater = (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.list_view_v3_city_area;
        // Inflated with a null parent because the AlertDialog provides the container for the view.
        final View layout = inflater.inflate(layoutId, null);

        getFragmentManager();
        final View filterButton = layout.findViewById(R.id.filterBtnLL);
        MtripDao mtripDao = getDaoService();
        // This fragment is passed as the edit listener, so its onTitleChanged runs when the editor
        // reports a change.
        cityAreaFilter = new TitleEditor(filterButton, mtripDao, false, this);

        listView = (ListView) layout.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        dialog.setView(layout);
        final AlertDialog alertDialog = dialog.create();
        // The show listener receives the created AlertDialog itself, so it can style that dialog's
        // buttons.
        alertDialog.setOnShowListener(new CityAreaShowListener(this, alertDialog));
        return alertDialog;
    }

    @Override
    protected int getResultCode() {
        return 1041;
    }

    @Override
    protected List<MarkerInfo> loadItems() {
        try {
            return CityAreaModel.getCityAreas(getDaoService());
        } catch (Exception e) {
            // Any failure returns null instead of a list, and AsyncListDialogFragment deals with
            // the null.
            return null;
        }
    }

    @Override
    public void onTitleChanged() {
        // Restarting loader 0 starts a new load with this fragment as its callbacks.
        getLoaderManager().restartLoader(0, null, this);
    }
}
