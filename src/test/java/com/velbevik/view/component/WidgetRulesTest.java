package com.velbevik.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.pager.ItemPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The shared widgets' own rules, used the way the settings, search and booking screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private static AppCompatActivity activity() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).get();
        a.setTheme(R.style.AppTheme);
        return a;
    }

    /** RoutingOptionsDialog / GeneralSettingsFragment: set the stored state, then hear each change. */
    @Test
    public void switchKeepsItsStateAndTellsTheListenerEachNewState() {
        SwitchButton sw = new SwitchButton(activity());
        sw.setChecked(true);
        final List<Boolean> heard = new ArrayList<Boolean>();
        sw.setOnCheckedChangeListener(new SwitchButton.OnSwitchCheckedListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        sw.performClick();
        assertFalse(sw.isChecked());
        sw.toggle();
        assertTrue(sw.isChecked());
        sw.setChecked(true); // no change, no call
        sw.setChecked(false);
        assertEquals(Arrays.asList(false, true, false), heard);
    }

    /** GeneralSettingsFragment: the language index may be -1; each step shows the item in the watched label. */
    @Test
    public void itemPickerStepsOnlyWithinTheListAndShowsTheSelection() {
        AppCompatActivity a = activity();
        TextView label = new TextView(a);
        TextView previous = new TextView(a);
        TextView next = new TextView(a);
        final List<String> shown = new ArrayList<String>();
        ItemPicker<String> picker = new ItemPicker<String>(Arrays.asList("English", "French", "Arabic"),
                previous, next, -1, label) {
            @Override
            protected int getInactiveColor(android.content.Context context) {
                return 0xff00ff00;
            }
        };
        label.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        assertEquals("English", picker.getSelectedItem());
        assertEquals("English", label.getText().toString());
        assertFalse(previous.isEnabled());
        assertEquals(0xff00ff00, previous.getCurrentTextColor());
        previous.performClick();
        assertEquals(0, picker.getSelectedIndex());

        next.performClick();
        next.performClick();
        next.performClick(); // at the end: ignored
        assertEquals("Arabic", picker.getSelectedItem());
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        previous.performClick();
        assertEquals(Arrays.asList("French", "Arabic", "French"), shown);
        assertEquals(1, picker.getSelectedIndex());
    }

    private static void lift(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0);
        v.dispatchTouchEvent(up);
        up.recycle();
    }

    /** Distance units and search pages: exactly one of the two toggles is selected at all times. */
    @Test
    public void toggleGroupKeepsExactlyOneButtonSelected() {
        AppCompatActivity a = activity();
        ToggleButton km = new ToggleButton(a);
        ToggleButton miles = new ToggleButton(a);
        ToggleGroup group = new ToggleGroup(km, miles);
        group.setFirstChecked(false);
        assertTrue(miles.isChecked());
        assertFalse(km.isChecked());

        km.toggle(); // the button checks itself: the other clears
        assertTrue(group.isFirstChecked());
        assertFalse(group.isSecondChecked());
        km.toggle(); // unchecking the only selected one is refused
        assertTrue(km.isChecked());
        assertFalse(miles.isChecked());

        final boolean[] accept = {true};
        final int[] calls = {0};
        group.setSecondTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                calls[0]++;
                return accept[0];
            }
        });
        lift(miles); // the screen's listener (stores miles, returns true) selects the touched button
        assertEquals(1, calls[0]);
        assertTrue(miles.isChecked());
        assertFalse(km.isChecked());

        group.setFirstTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        lift(km); // a listener that declines leaves the selection alone
        assertTrue(miles.isChecked());
        assertFalse(km.isChecked());
    }

    /** The round buttons (SquareTextView and its kin): each measure pass makes them square and asks for no other. */
    @Test
    public void aSquareTextViewMeasuresSquareWithoutAskingForAnotherLayout() {
        AppCompatActivity a = activity();
        FrameLayout host = new FrameLayout(a);
        SquareTextView square = new SquareTextView(a);
        square.setText("OK");
        host.addView(square, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        int spec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        host.measure(spec, spec);
        host.layout(0, 0, host.getMeasuredWidth(), host.getMeasuredHeight());
        // the next pass (its parent's new size) makes it square again and leaves no layout asked for
        spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
        host.measure(spec, spec);
        assertFalse(square.isLayoutRequested());
        host.layout(0, 0, host.getMeasuredWidth(), host.getMeasuredHeight());
        assertEquals(square.getWidth(), square.getHeight());
    }

    private static int dayOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    private static long daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /**
     * TowDateFragment as BookingDateActivity uses it: showDates with no stored check-in/out gives
     * tomorrow to three days on; picking one end keeps the other. (Hosted by hand in the booking
     * screen: its layout guide_booking_date holds a FrameLayout, not the fragment.)
     */
    @Test
    public void dateRangeDefaultsWithoutStoredDatesAndPickingOneEndKeepsTheOther() {
        BookingDateActivity booking = Robolectric.buildActivity(BookingDateActivity.class).setup().get();
        TowDateFragment dates = new TowDateFragment();
        booking.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dates, "dates").commitNow();
        dates.showDates(-1L, -1L, true, booking.getApplicationContext());

        assertEquals(dayOf(daysFromNow(1)), dayOf(dates.getCheckInTime()));
        assertEquals(dayOf(daysFromNow(3)), dayOf(dates.getCheckOutTime()));
        TextView arrivalDay = (TextView) dates.getView().findViewById(R.id.dayNumberArrivalTV);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(String.format("%02d", tomorrow.get(Calendar.DAY_OF_MONTH)), arrivalDay.getText().toString());

        long departure = dates.getCheckOutTime();
        long arrival = daysFromNow(10);
        dates.onDateChosen(arrival, true);
        assertEquals(arrival, dates.getArrivalMillis());
        assertEquals(departure, dates.getDepartureMillis());
        long newDeparture = daysFromNow(12);
        dates.onDateChosen(newDeparture, false);
        assertEquals(arrival, dates.getArrivalMillis());
        assertEquals(newDeparture, dates.getDepartureMillis());

        // A missing end resets both to the defaults.
        dates.showDates(arrival, -1L, true, booking);
        assertEquals(dayOf(daysFromNow(1)), dayOf(dates.getArrivalMillis()));
        assertEquals(dayOf(daysFromNow(3)), dayOf(dates.getDepartureMillis()));
    }
}
