/*
 * Click handler for the add-picture button. It passes image picking to AppNavigator along with the
 * edit fragment's parent fragment, cast to LocationFragment, and the application context.
 */
package com.velbevik.view.fragment.expense;

import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.view.fragment.dialog.LocationFragment;

final class AddPictureClickListener implements View.OnClickListener {
    private final ExpenseEditFragment fragment;

    public AddPictureClickListener(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The cast throws ClassCastException when the parent fragment is not a LocationFragment.
        AppNavigator.pickImageIfStorageGranted((LocationFragment) fragment.getParentFragment(), fragment.getActivity().getApplicationContext());
    }
}
