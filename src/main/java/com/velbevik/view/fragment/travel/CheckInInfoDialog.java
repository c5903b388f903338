/*
 * Inflates the shared travel_info_dialog layout, puts a fixed check-in notice in its text view and
 * closes on the back button; it reads no arguments.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

/**
 * Shown instead of the airline's check-in page while departure is more than 24 hours away: online
 * check-in is not open yet.
 */
public class CheckInInfoDialog extends DialogResultHelper {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.travel_info_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.infoTV)).setText(R.string.Online_check_in_opens_24_hours_before_departure);
        // The layout must hold backBtn, and infoTV above; a missing one gives a null view, and the
        // call on it fails.
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
