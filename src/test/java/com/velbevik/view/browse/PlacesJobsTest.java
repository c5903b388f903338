package com.velbevik.view.browse;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.types.GuideType;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.guide.GuideActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3-5 from the launcher on the bundled guide: a subject's browse list and a place's detail. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void theBrowseListOfASubjectShowsItsPlaces() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        StartDriver.idle(2000);
        AppNavigator.openBrowserList(home, true, GuideType.GUIDE, 1, -1);
        Activity list = StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof GuideBrowserListActivity);
        StartDriver.idle(3000);

        Set<String> sights = new HashSet<>();
        Cursor c = MtripDao.getInstance(list).rawQuery("select zname from zpoi where zsubject = 1", null);
        while (c.moveToNext()) {
            sights.add(c.getString(0));
        }
        c.close();
        List<TextView> titles = new ArrayList<>();
        titles(list.findViewById(R.id.recyclerViewList), titles);
        assertTrue(titles.size() > 0);
        for (TextView title : titles) {
            assertTrue(title.getText().toString(), sights.contains(title.getText().toString()));
        }
    }

    private static void titles(View view, List<TextView> out) {
        if (view.getId() == R.id.poiTitleTV) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aPlaceOpensWithItsName() throws Exception {
        FragmentActivity home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        assertTrue(home.getClass().getName(), home instanceof GuideActivity);
        StartDriver.idle(2000);

        // As the house ad's mtrip:// link opens a place (GuideAdsActivity): Red Castle, subject Sights.
        PoiDialogFragment.showPoiWithPager(home.getSupportFragmentManager(), 61000, 1001, 1, false, 0);
        StartDriver.idle(3000);
        DialogFragment shown = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(PoiDialogFragment.class.getName());
        StringBuilder text = new StringBuilder();
        texts(shown.getDialog().getWindow().getDecorView(), text);
        assertTrue(text.toString(), text.toString().contains("Red Castle (Assaraya al-Hamra)"));
    }
}
