/*
 * Checks the start of the app under Robolectric: StartDriver launches and follows screens until
 * the guide home or the ads screen shows. The tests then compare the bundled guide's zguide row
 * and the home list with the app database. The database persists across launches within a test,
 * which lets the second test rename the row and see a relaunch leave it alone.
 */
package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.view.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher, the first-run install of the bundled guide, and the guide home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The bundled guide's zsku, by which every query here picks its zguide row.
     */
    private static final String SKU = "libya_guide_libyan_spider";

    private static String guideRow(MtripDao dao) {
        // Name, selected flag and download status joined by "/", such as "Libya/1/10", or null
        // when no row has the SKU; the cursor is closed in both cases.
        Cursor c = dao.rawQuery("select zname, zisselected, zdownloadstatus from zguide where zsku = ?", new String[] {SKU});
        try {
            return c.moveToFirst() ? c.getString(0) + "/" + c.getInt(1) + "/" + c.getInt(2) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void theLauncherReachesTheGuideHomeListingTheBundledGuideItems() throws Exception {
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        assertTrue(home.getClass().getName(), home instanceof GuideActivity);
        // Idling lets the list finish loading before its adapter is counted.
        StartDriver.idle(3000);

        RecyclerView items = home.findViewById(R.id.recyclerViewList);
        Cursor expected = CityAreaModel.queryGuideItems(MtripDao.getInstance(home));
        assertTrue(expected.getCount() > 0);
        // The home list shows one item per row of the guide items query, no more and no fewer.
        assertEquals(expected.getCount(), items.getAdapter().getItemCount());
        expected.close();
    }

    @Test
    public void theFirstRunInstallsAndSelectsTheBundledGuideOnce() throws Exception {
        StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        MtripDao dao = MtripDao.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("Libya/1/10", guideRow(dao));

        // The rename marks the row; it survives the second launch with its flag and status, so the
        // first-run install is not repeated.
        dao.execSQL("update zguide set zname = ? where zsku = ?", new Object[] {"Kept", SKU});
        Activity shown = StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        assertTrue(shown instanceof GuideAdsActivity);
        assertEquals("Kept/1/10", guideRow(dao));
    }

    @Test
    public void withoutANetworkTheSplashStillOpensTheBundledGuide() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null network is set before the launch, so the splash reaching GuideAdsActivity shows
        // it does not need a connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity shown = StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        assertTrue(shown.getClass().getName(), shown instanceof GuideAdsActivity);
    }
}
