/*
 * Lets the user swap the visits of two trip days. A child calendar fragment picks the target day,
 * and each date change that has a selection is written to the main trip as its current day. The
 * switch button swaps the day shown on opening with the calendar's position, shows a toast,
 * reports the result and dismisses. onDestroy clears the fields so that late calendar callbacks
 * are ignored.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.Trip;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.datepicker.DatePickerView;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class SwitchDayDialog extends DialogResultHelper implements DatePickerView.DateChangeListener {

    private TripDateFragment calendar;

    private Trip dayModel;

    public SwitchDayDialog() {
    }

    public static void open(FragmentManager fm) {
        // Dismisses whatever is shown under the "loading" tag, while this dialog itself is shown
        // under its class-name tag.
        DialogResultHelper.dismissByTag(fm, "loading");
        SwitchDayDialog simpleChooseDialog = new SwitchDayDialog();
        simpleChooseDialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putInt("facebook-session", 1048);
        simpleChooseDialog.setArguments(args);
        simpleChooseDialog.show(fm, SwitchDayDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trip_activity_switch_day_dialog, container, false);

        final FragmentManager fragManager = getChildFragmentManager();
        String calTag = "date_container";
        // On re-creation the child fragment manager still holds the calendar, so it is reused
        // rather than added a second time.
        Fragment calendarTest = fragManager.findFragmentByTag(calTag);
        if (calendarTest == null) {
            calendar = new TripDateFragment();
            fragManager.beginTransaction().add(R.id.dateContainer, calendar, "date_container").commit();
        } else {
            calendar = (TripDateFragment) calendarTest;
        }

        // Loaded once per view creation; onDateChanged writes the picked day into this same
        // object, as the trip's current day.
        dayModel = Trip.getMainTrip(getDaoService());
        // The day shown when the dialog opens is the one swapped with the picked day.
        final int openedDay = dayModel.currentDayNumber;

        View thisView = v.findViewById(R.id.switchDayBtn);
        thisView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVisitDay = openedDay;
                int toVisitDay = calendar.getDisplayPosition();
                // Both days must be positive, otherwise days 1 and 2 are swapped. Example: opened
                // on day 3 with the calendar at 5 swaps days 3 and 5; opened on day 0 swaps days 1
                // and 2.
                if (currentVisitDay > 0 && toVisitDay > 0) {
                    Trip.swapVisitDays(currentVisitDay, toVisitDay, getDaoService());
                } else {
                    Trip.swapVisitDays(1, 2, getDaoService());
                }

                GuideUtils.showShortToastById(getActivity(), R.string.Your_days_have_been_switched);
                notifyResult(SwitchDayDialog.this);
                SwitchDayDialog.this.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // allow for cleanup of all resources
        dayModel = null;
        calendar = null;
    }

    @Override
    public void onDateChanged(int position) {
        // Both fields are null once onDestroy has run.
        if (dayModel == null || calendar == null) {
            return;
        }

        // Without a selection nothing is stored.
        if (!calendar.hasSelection()) {
            return;
        }

        // Updates both the in-memory trip and the stored current day, keyed by the trip's dbId and
        // shareId.
        dayModel.currentDayNumber = calendar.getDisplayPosition();
        Trip.setCurrentDayInRange(getDaoService(), dayModel.currentDayNumber, dayModel.dbId, dayModel.shareId);
    }

    @Override
    public void onDateSettled(int position) {
        // nothing
    }

    @Override
    public void onDateSwipedBack(int position) {
        // nothing
    }

}
