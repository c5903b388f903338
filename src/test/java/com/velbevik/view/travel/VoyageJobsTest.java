package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.StartDriver;
import com.velbevik.api.AccountApi;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.dao.MtripDao;
import com.velbevik.stubserver.ReplacementServer;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12 through the app as it is joined, on the replacement server's demo voyage 501. */
@RunWith(RobolectricTestRunner.class)
public class VoyageJobsTest {

    private ReplacementServer server;
    private FragmentActivity home;

    private static String key(Context c, int sk, int em, int ss) {
        return CommonUtils.buildSecretKey(c.getString(sk), c.getString(em), c.getString(ss));
    }

    @Before
    public void signIn() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        server = new ReplacementServer(0, new File("stubs/server-data"),
                key(c, R.string.GNVBOAKREWQGTEQO_sk, R.string.GNVBOAKREWQGTEQO_em, R.string.GNVBOAKREWQGTEQO_ss),
                key(c, R.string.PLGRGNNDDAR_sk, R.string.PLGRGNNDDAR_em, R.string.PLGRGNNDDAR_ss)).start();
        System.setProperty("guide.server", server.getAddress());
        home = (FragmentActivity) StartDriver.until(StartDriver.launch(), GuideActivity.class);
        // the account screen's email login (AccountJobsTest)
        assertEquals(200, AccountApi.loginWithEmail(home, "demo@libya-guide.example", "demo-traveller", MtripDao.getInstance(home)));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("guide.server");
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView && view.isShown()) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static int count(Context c, String sql) {
        Cursor cursor = MtripDao.getInstance(c).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** The travel home lists the voyages, then voyage 501 is imported as the item tasks refresh it. */
    private Activity loadVoyages() throws Exception {
        AppNavigator.openLoadVoyage(home, true);
        Activity list = StartDriver.next(home);
        assertTrue(list.getClass().getName(), list instanceof GuideLoadVoyageActivity);
        StartDriver.idle(3000);
        assertEquals(-10, VoyageSyncHelper.refreshVoyage(501, (BaseMtripActivity) list));
        return list;
    }

    @Test
    public void theUsersVoyagesAreListedAndOneImported() throws Exception {
        Activity list = loadVoyages();
        assertTrue(texts(list.getWindow().getDecorView()), texts(list.getWindow().getDecorView()).contains("Tripoli and the coast"));
        assertEquals(2, count(list, "select count(*) from ZDESTINATIONS where zname in ('Tripoli', 'Leptis Magna')"));
    }
}
