/*
 * Edits one planned visit. The user can move it to another trip day with the calendar, change its
 * period with radio buttons built from the subject's period types, or delete it after a yes/no
 * confirmation. Each change is written through the model classes and then reported to the host
 * through Callback2, where a parent fragment that implements it wins over the activity. The closed
 * marker shows when the place is unavailable on the selected date; both the calendar and
 * CheckedChangeListener update it.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.FontProvider;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.datepicker.DatePickerView;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class SwitchPoiDialog extends DialogResultHelper implements DatePickerView.DateChangeListener, DialogResultHelper.ResultListener {

    private RadioGroup periodGroup;

    /**
     * Package-private, like closedButton, poi and periodIndex, so the helper listeners in this
     * package can read them.
     */
    TripDateFragment calendar;

    private Trip dayModel;

    View closedButton;

    Poi poi;

    int subjectId;

    int visitId;

    int periodIndex;

    /**
     * Implemented by the parent fragment or the activity that hosts the dialog; the parent
     * fragment is tried first.
     */
    public interface Callback2 {

        void onVisitDeleted();

        void onVisitUpdated();

        void onPeriodUpdated();
    }

    public SwitchPoiDialog() {
    }

    public static void open(FragmentManager fm, int currentPeriod, int currentCategory, int visitId) {
        DialogResultHelper.dismissByTag(fm, SwitchPoiDialog.class.toString());
        SwitchPoiDialog simpleChooseDialog = new SwitchPoiDialog();
        simpleChooseDialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putInt("facebook-session", -10000);
        args.putInt("KY_PERIOD", currentPeriod);
        args.putInt("KY_CURRENT_SUBJECT", currentCategory);
        args.putInt("KY_ID_VISIT", visitId);
        simpleChooseDialog.setArguments(args);
        simpleChooseDialog.show(fm, SwitchPoiDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trip_activity_switch_poi_dialog, container, false);
        int currentDay = -1;

        final Bundle b = getArguments();
        // Holds the KY_PERIOD argument, which picks the radio button that starts checked and is
        // passed to findVisitId.
        currentDay = b.getInt("KY_PERIOD", -1);
        subjectId = b.getInt("KY_CURRENT_SUBJECT", -1);
        visitId = b.getInt("KY_ID_VISIT", -1);

        final FragmentManager fragManager = getChildFragmentManager();
        String calTag = "date_container";
        Fragment calendarTest = fragManager.findFragmentByTag(calTag);
        if (calendarTest == null) {
            calendar = new TripDateFragment();
            fragManager.beginTransaction().add(R.id.dateContainer, calendar, "date_container").commit();
        } else {
            calendar = (TripDateFragment) calendarTest;
        }
        // Re-applies the calendar's current selection, for both a new and a reused calendar.
        calendar.selectPosition(calendar.getSelectedPosition());

        TextView poiNameView = (TextView) v.findViewById(R.id.poiNameTV);
        // Runs the name query on the UI thread while the view is built.
        poiNameView.setText(Poi.loadPoiName(visitId, getDaoService()));

        periodGroup = (RadioGroup) v.findViewById(R.id.periodRG);

        v.findViewById(R.id.deleteRow).setOnClickListener(new DeleteClickListener(SwitchPoiDialog.this, fragManager));

        dayModel = Trip.getMainTrip(getDaoService());

        poi = Poi.loadPoi(visitId, getDaoService());
        closedButton = v.findViewById(R.id.closedBtn2);
        // The returned value is the key later passed to moveVisitToDay and updateVisitPeriodType.
        periodIndex = Visit.findVisitId(getDaoService(), visitId, dayModel.currentDayNumber, currentDay, dayModel.dbId);

        // dynamic options
        for (Integer periodTypeId : PeriodTypeQueries.getPeriodTypeIdsBySubject(getDaoService(), subjectId)) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.trip_journal_poi_radiobutton, null);
            button.setTypeface(FontProvider.getPrimaryArabicFont(getActivity().getApplicationContext()));
            // The button id is the period type id, which CheckedChangeListener, VisitClickListener
            // and onAccepted read back.
            button.setId(periodTypeId);
            button.setText(PeriodTypeQueries.getPeriodTypeName(getDaoService(), periodTypeId));
            button.setChecked(currentDay == periodTypeId);
            button.setOnClickListener(new VisitClickListener(SwitchPoiDialog.this));
            periodGroup.addView(button);
        }

        // Hidden until a date or period change shows it. The change listener is attached only
        // after the buttons are added and checked, so those initial checks don't fire it.
        closedButton.setVisibility(View.GONE);
        periodGroup.setOnCheckedChangeListener(new CheckedChangeListener(SwitchPoiDialog.this));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // allow for garbage collection
        this.dayModel = null;
        this.periodGroup = null;
        this.calendar = null;
        this.closedButton = null;

        this.poi = null;
    }

    @Override
    public void onResult2(int requestCode, String data, Object object) {
        // nothing
    }

    @Override
    public void onAccepted(int requestCode, String data, Object object) {
        // Only the delete confirmation from DeleteClickListener uses this request code.
        if (requestCode == R.string.Do_you_want_to_delete_this_visit_from_your_trip__) {
            int dayVisitNo = calendar.getDisplayPosition();
            // Subject 900000 always deletes as accommodation. Otherwise the checked button's
            // period type is used, which RadioGroup reports as -1 when no button is checked.
            int periodId = subjectId != 900000 ? periodGroup.getCheckedRadioButtonId() : PlaceCategory.ACCOMMODATION.id;
            final MtripDao dao = getDaoService();
            // An accommodation period deletes all accommodation visits of the trip, not just this
            // one; other periods remove only this visit on the calendar's day.
            if (PeriodTypeQueries.isAccommodationPeriodType(dao, periodId)) {
                Visit.deleteAccommodationVisits(dayModel.dbId, dao);
            } else {
                Visit.removeVisit(visitId, dayVisitNo, periodId, true, true, dayModel.dbId, true, null, dao);
            }
            if (getParentFragment() instanceof Callback2) {
                ((Callback2) getParentFragment()).onVisitDeleted();
            } else if (getActivity() instanceof Callback2) {
                ((Callback2) getActivity()).onVisitDeleted();
            }
            SwitchPoiDialog.this.dismiss();
        }
    }

    @Override
    public void onDateChanged(int position) {
        if (closedButton == null || poi == null || calendar == null || isActivityGone()) {
            return;
        }
        // Uses the period from the KY_PERIOD argument, not the currently checked button that
        // CheckedChangeListener uses.
        boolean visible = !poi.isAvailableAt(calendar.getSelectedDate(), getDaoService(), PlaceCategory.fromId(getArguments().getInt("KY_PERIOD", -1)));
        closedButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDateSettled(int position) {
        // Calendar positions start at 0 and day numbers at 1, so position 2 moves the visit to day
        // 3.
        Visit.moveVisitToDay(periodIndex, position + 1, getDaoService());
        notifyParent();
    }

    private void notifyParent() {
        if (getParentFragment() instanceof Callback2) {
            ((Callback2) getParentFragment()).onPeriodUpdated();
        } else if (getActivity() instanceof Callback2) {
            ((Callback2) getActivity()).onPeriodUpdated();
        }
    }

    @Override
    public void onDateSwipedBack(int position) {
        Visit.moveVisitToDay(periodIndex, position + 1, getDaoService());
        notifyParent();
    }

    @Override
    public void onDismissed(int requestCode) {
    }
}
