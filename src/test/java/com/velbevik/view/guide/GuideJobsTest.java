/*
 * Robolectric tests that start the app from its launcher through StartDriver and check the bundled
 * guide's screens: home items, the house ad, article dialogs and pages, general info, help, saved
 * items, the About text and permission refusals. Each test reaches a screen, clicks as a user
 * would, and asserts on the next activity, the dialog fragment shown, or the HTML a WebView shadow
 * recorded. The static helpers do the lookups. find and first walk the view tree depth first,
 * clickRow turns a text into a row click, shown searches nested fragment managers, and itemNames
 * reads the home items from the database. The DAO and settings outlive a single test, so the tests
 * that change rows, the user language or the Facebook token put them back in finally blocks.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.lybianspider.guide.libya.R;
import com.velbevik.StartDriver;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideTreeArticleListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.fragment.article.ArticleListDialog;
import com.velbevik.view.fragment.article.GuideInfoDialog;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2, 7 and 18 from the launcher on the bundled guide: home items, house ad, articles, web pages. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    /** The visible view showing the text, searched depth first. */
    static View find(View view, String text) {
        // Only a TextView that isShown matches, and isShown also requires every ancestor to be
        // visible, so hidden copies of the same text are skipped. contentEquals compares
        // characters, so styled (spanned) text still matches a plain String.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are tried in index order and the first hit returns, so when the text appears
        // twice the one earlier in tree order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no shown TextView holds the text; callers either assert on it or use it as
        // the expected absence.
        return null;
    }

    /** Clicks the list row holding the text (the row is the view under the list). */
    static void clickRow(View root, String text) {
        View view = find(root, text);
        // The text is the assertion message, so a failure names the row that was missing.
        assertNotNull(text, view);
        // Climbs from the matched TextView up to the list's direct child, which is the row. The
        // text must lie inside a RecyclerView or an AdapterView for the climb to stop on a row.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)
                && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        // AdapterView rows report clicks through the list's OnItemClickListener, so
        // performItemClick is called with the row's position and id. RecyclerView rows carry their
        // own listeners, so the row view is clicked directly.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    static FragmentActivity home() throws Exception {
        // StartDriver.until advances from the launch screen until a GuideActivity; the assert
        // below reports the class actually reached if it stopped elsewhere.
        Activity home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        if (!"en".equals(AppSettings.getLocale(home).getLanguage())) {
            // the app keeps the language of an earlier test class (settings live in singletons)
            AppSettings.getInstance(home).updateLanguage("en", home);
            // Launches again so the home is built with English strings after the language change.
            home = StartDriver.until(StartDriver.launch(), GuideActivity.class);
        }
        // The class name is the message, so a wrong landing screen is named in the failure.
        assertTrue(home.getClass().getName(), home instanceof GuideActivity);
        // Lets the home's posted work run before tests read its list.
        StartDriver.idle(2000);
        return (FragmentActivity) home;
    }

    /**
     * Depth first over fragments and each one's child fragments; the first instance of type is
     * returned cast to DialogFragment, so type must be a DialogFragment class. Returns null when
     * none is attached.
     */
    static DialogFragment shown(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
            DialogFragment inner = shown(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The home items' names in the user's language (an earlier test class may have left another one). */
    static List<String> itemNames(Activity home) {
        List<String> names = new ArrayList<>();
        // Names come back in the query's order, which is the order the tests index into (items 1,
        // 6 and 8). Reading them from the database keeps the expected texts in whatever language
        // is current.
        Cursor items = CityAreaModel.queryGuideItems(MtripDao.getInstance(home));
        while (items.moveToNext()) {
            names.add(items.getString(items.getColumnIndex("ZNAME")));
        }
        // Closes the cursor once all rows are read, so the database handle isn't left open between
        // tests.
        items.close();
        return names;
    }

    @Test
    public void theHomeListsTheGuideItemsAndASubjectOpensItsList() throws Exception {
        FragmentActivity home = home();
        View list = home.findViewById(R.id.recyclerViewList);
        List<String> names = itemNames(home);
        // The first nine items must be shown in the recycler; the guide needs at least nine items
        // or subList throws.
        for (String item : names.subList(0, 9)) {
            assertNotNull(item, find(list, item));
        }
        // Item 1 is the subject that opens a browse list; StartDriver.next returns the activity
        // started from home.
        clickRow(list, names.get(1));
        Activity next = StartDriver.next(home);
        assertTrue(next.getClass().getName(), next instanceof GuideBrowserListActivity);
    }

    @Test
    public void theHouseAdShowsItsPictureThenMovesOnToTheHome() throws Exception {
        // Stops at the ad screen instead of running on to the home.
        Activity ad = StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        assertTrue(ad.getClass().getName(), ad instanceof GuideAdsActivity);
        StartDriver.idle(1000);
        ImageView picture = ad.findViewById(R.id.pictureAttractionDescription);
        // the image loader decodes on its own thread: wait for it in real time, the ad's clock stands
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(picture.getDrawable());
        // With the picture shown, the next screen after the ad must be the home.
        Activity home = StartDriver.next(ad);
        assertTrue(home instanceof GuideActivity);

        // a tap on the ad (shown at each start) opens its link in the app's web page
        ad = StartDriver.until(StartDriver.launch(), GuideAdsActivity.class);
        StartDriver.idle(1000);
        StartDriver.tap(ad, R.id.pictureAttractionDescription);
        Activity page = StartDriver.next(ad);
        assertTrue(page.getClass().getName(), page instanceof InternalWebViewActivity);
        // Takes the first WebView anywhere under the container, so extra wrapping layouts don't
        // break the lookup.
        WebView web = first(page.findViewById(R.id.webviewLL), WebView.class);
        // getLastLoadedUrl is what the shadow recorded from loadUrl: the ad's link.
        assertEquals("https://travelguide.example/libya", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anArticleCategoryOfTheHomeListsItsArticlesAndOneOpensWithItsText() throws Exception {
        FragmentActivity home = home();
        // Item 6 is the article category; its name is taken from the database so the dialog's
        // title check matches.
        String category = itemNames(home).get(6);
        clickRow(home.findViewById(R.id.recyclerViewList), category);
        StartDriver.idle(1000);
        DialogFragment articles = shown(home.getSupportFragmentManager().getFragments(), GuideInfoDialog.class);
        assertNotNull(articles);
        // A dialog draws in its own window, so its rows are searched from the dialog's decor view,
        // not the activity's.
        View root = articles.getDialog().getWindow().getDecorView();
        assertNotNull(find(root, category));
        assertNotNull(find(root, "Getting there"));
        assertNotNull(find(root, "Climate"));
        // an article with articles under it lists them
        clickRow(root, "Getting there");
        StartDriver.idle(1000);
        DialogFragment under = shown(home.getSupportFragmentManager().getFragments(), ArticleListDialog.class);
        clickRow(under.getDialog().getWindow().getDecorView(), "By air");
        StartDriver.idle(1000);
        // The article's text dialog is a child fragment of the article list dialog, so the search
        // starts at that dialog's child manager.
        DialogFragment text = shown(under.getChildFragmentManager().getFragments(), WebViewDialog.class);
        // getLastLoadDataWithBaseURL().data is the HTML string the WebView was handed with
        // loadDataWithBaseURL.
        String html = shadowOf(first(text.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Flights land at Mitiga"));
        // Closes the nested list before clicking in the category dialog again.
        under.dismiss();

        // An article without articles under it opens as its own activity instead of a dialog.
        clickRow(root, "Money");

        Activity page = StartDriver.next(home);
        assertTrue(page.getClass().getName(), page instanceof InfoTabWebViewActivity);
        assertEquals("Money", ((TextView) page.findViewById(R.id.titleTV)).getText().toString());
        // The article HTML travels in the intent extra data_web_view_key.
        assertTrue(page.getIntent().getStringExtra("data_web_view_key").contains("Libyan dinar (LYD)"));
        // the page loads the article's HTML with the guide's style sheets
        StartDriver.idle(1000);
        String shown = shadowOf(first(page.findViewById(R.id.webviewLL), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Libyan dinar (LYD)"));
        // The two stylesheet links show the page wraps the article in the guide's CSS before
        // loading it.
        assertTrue(shown, shown.contains("file:///android_asset/css/new_global.css"));
        assertTrue(shown, shown.contains("file:///android_asset/css/custom.css"));
        // open throws IOException if the asset is missing, so this checks the linked stylesheet
        // ships with the app.
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("css/new_global.css"));
    }

    @Test
    public void anArticleLinkOpensTheArticle() throws Exception {
        // Uses StartDriver.home, not this class's home helper, so no switch to English happens
        // here.
        Activity home = StartDriver.home();
        // the home item "Money" links "article###2": the article by its mTrip id
        StartDriver.tap(home, "Money");
        Activity page = StartDriver.next(home);
        assertTrue(page.getClass().getName(), page instanceof InfoTabWebViewActivity);
        assertTrue(page.getIntent().getStringExtra("data_web_view_key").contains("Libyan dinar (LYD)"));
    }

    @Test
    public void anArticleLinkOpensTheArticleWrittenInAnotherLanguageThanTheUsers() throws Exception {
        Activity home = StartDriver.home();
        MtripDao dao = MtripDao.getInstance(home);
        // The user reads French, one of the guide's languages (as Settings sets it); "Money" is written in English only.
        LanguageQueries.setUserLanguage(dao, "fr");
        try {
            StartDriver.tap(home, "Money");
            Activity page = StartDriver.next(home);
            assertTrue(page.getClass().getName(), page instanceof InfoTabWebViewActivity);
            assertTrue(page.getIntent().getStringExtra("data_web_view_key").contains("Libyan dinar (LYD)"));
        } finally {
            LanguageQueries.setUserLanguage(dao, "en");
        }
    }

    @Test
    public void generalInfoListsTheGuideArticlesAndOneShowsItsText() throws Exception {
        // Back on the More panel opens the general info
        FragmentActivity info = (FragmentActivity) StartDriver.back(StartDriver.openMorePanel(home()));
        assertTrue(info.getClass().getName(), info instanceof GeneralInfoActivity);
        StartDriver.idle(1000);
        View list = info.findViewById(R.id.moreListView);
        assertNotNull(find(list, "Getting there"));
        clickRow(list, "Climate");
        StartDriver.idle(1000);
        // Any DialogFragment matches; the first one found in the fragment tree is taken as the
        // article page.
        DialogFragment page = shown(info.getSupportFragmentManager().getFragments(), DialogFragment.class);
        assertNotNull(page);
        WebView web = first(page.getDialog().getWindow().getDecorView(), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Mediterranean climate"));
        // Dismissed so the next click lands on the list and not on the dialog.
        page.dismiss();

        // an article with articles under it opens them in the article tree list
        clickRow(list, "Getting there");
        // This time the click starts an activity, the tree list, rather than showing a dialog.
        FragmentActivity tree = (FragmentActivity) StartDriver.next(info);
        assertTrue(tree.getClass().getName(), tree instanceof GuideTreeArticleListActivity);
        assertEquals("Getting there", ((TextView) tree.findViewById(R.id.titleDescription)).getText().toString());
        // The tree list uses the same list id as general info, and its rows open article dialogs
        // in the same way.
        clickRow(tree.findViewById(R.id.moreListView), "By road");
        StartDriver.idle(1000);
        page = shown(tree.getSupportFragmentManager().getFragments(), DialogFragment.class);
        html = shadowOf(first(page.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("coastal highway"));
    }

    @Test
    public void theHelpListShowsTheHelpArticlesAndOneOpens() throws Exception {
        // fromMorePanel opens the More panel from the home and taps the Help entry.
        FragmentActivity help = (FragmentActivity) StartDriver.fromMorePanel(home(), "Help");
        assertTrue(help.getClass().getName(), help instanceof HelpListActivity);
        StartDriver.idle(1000);
        View root = help.getWindow().getDecorView();
        // Searches the whole window, since the help rows can sit in any list under the decor view.
        assertNotNull(find(root, "Using the guide offline"));
        clickRow(root, "Saving places");
        StartDriver.idle(1000);
        DialogFragment page = shown(help.getSupportFragmentManager().getFragments(), DialogFragment.class);
        String html = shadowOf(first(page.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("heart of a place"));
    }

    /** The first view of the type in the tree, depth first. */
    static <T> T first(View view, Class<T> type) {
        // The view itself is tested first, so a view of the asked type is returned at once; the
        // loop's ViewGroup check skips leaf views.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void savedItemsAreListedSharedAndDeleted() throws Exception {
        // The finally block only clears the Facebook token; the saved posts stay in the database.
        try {
            FragmentActivity home = home();
            MtripDao dao = MtripDao.getInstance(home);
            Bundle post = new Bundle();
            post.putString("link", "https://travelguide.example/journal");
            // savePost returns true when the post is stored. Three link posts plus the check-in
            // below make four saved items.
            assertTrue(dao.savePost("link_journal", post));
            assertTrue(dao.savePost("link_dashboard", post));
            assertTrue(dao.savePost("link_itinerary", post));
            // a check-in the journal kept to share later (offline), under the keys it stores
            Bundle checkIn = new Bundle();
            // The check-in's link is empty; its text is kept under message and name.
            checkIn.putString("link", "");
            checkIn.putString("message", home.getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
            checkIn.putString("name", "Red Castle - Libya");
            assertTrue(dao.savePost("check_in_7", checkIn));
            // The journal link's row title, used below to find that row.
            String title = home.getString(R.string.Link_to_your_journal);
            // the update dialog of the More panel lists the saved items
            Activity more = StartDriver.openMorePanel(home);
            StartDriver.tap(more, home.getString(R.string.Update_Content___Sync));
            StartDriver.tap(more, R.id.listSharedBtn);
            // The saved-items screen opened from the update dialog; its data manager provides the
            // journal URL checked below.
            BaseMtripActivity saved = (BaseMtripActivity) StartDriver.next(more);
            StartDriver.idle(1000);
            View list = saved.findViewById(R.id.itemsLV);
            // The row is the title TextView's parent; the share and delete buttons are looked up
            // inside it.
            View row = (View) find(list, title).getParent();

            // Saved posts are shared on Facebook: with no Facebook session its login opens first,
            row.findViewById(R.id.shareBtn).performClick();
            // getNextStartedActivityForResult removes the recorded start it returns, so each later
            // call sees the next share.
            Intent facebook = shadowOf(saved).getNextStartedActivityForResult().intent;
            assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
            // then, logged in, the SDK's share dialog gets the link to the user's journal (the
            // app's INTERNET permission is granted at install, as a normal permission is).
            shadowOf(saved.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
            // The token uses the SDK's own application id so the SDK accepts it as the current
            // session.
            AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "traveller",
                    null, null, null, null, null, null));
            row.findViewById(R.id.shareBtn).performClick();
            facebook = shadowOf(saved).getNextStartedActivityForResult().intent;
            assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
            // NativeProtocol reads the method arguments the SDK packed into the intent; params
            // holds the share's link and quote.
            Bundle shared = NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle("params");
            assertEquals("https://" + GuideUtils.getJournalUrl(saved.getDataManager(), saved), shared.getString("link"));
            assertEquals(saved.getString(R.string.I_just_published_my_trip_journal_with_pictures__notes_and_visits__), shared.getString("quote"));
            // saved dashboard and itinerary links are shared as theirs
            int[][] links = {{R.string.your_online_dashboard, R.string.Check_out_my_trip_dashboard__},
                    {R.string.Link_to_your_itinerary, R.string.Check_out_my_itinerary__}};
            for (int[] link : links) {
                ((View) find(list, home.getString(link[0])).getParent()).findViewById(R.id.shareBtn).performClick();
                facebook = shadowOf(saved).getNextStartedActivityForResult().intent;
                shared = NativeProtocol.getMethodArgumentsFromIntent(facebook).getBundle("params");
                assertEquals(saved.getString(link[1]), shared.getString("quote"));
            }
            // a saved check-in is shared with the content the journal stored
            ((View) find(list, home.getString(R.string.Check_In_at_tow_points__STRING, "Red Castle - Libya")).getParent()).findViewById(R.id.shareBtn).performClick();
            shared = NativeProtocol.getMethodArgumentsFromIntent(shadowOf(saved).getNextStartedActivityForResult().intent).getBundle("params");
            assertEquals(home.getString(R.string.Check_out_the_place_I_have_visited_during_my_trip), shared.getString("link"));

            // A long click on the journal row shows its delete button.
            row.performLongClick();
            StartDriver.idle(200);
            // The row is looked up again after the long click, in case the list rebound its views.
            row = (View) find(list, title).getParent();
            row.findViewById(R.id.deleteBtn).performClick();
            StartDriver.idle(1000);
            // Four posts were saved above and one row is deleted, leaving 3.
            assertEquals(3, dao.getSavedItems().size());
        } finally {
            // Clears the session so later tests start logged out.
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void withNoHouseAdTheAdScreenGoesStraightOnToTheHome() throws Exception {
        MtripDao dao = MtripDao.getInstance(home());
        // With this row inactive the launch must reach the home without showing the ad; finally
        // makes it active again.
        dao.execSQL("update zpoi set zisactive = 0 where zidmtrip = 9001");
        try {
            Activity shown = StartDriver.launch();
            String screens = "";
            // At most five steps. Each step's screen name is appended, so only "GuideActivity "
            // passes; an ad first would give "GuideAdsActivity GuideActivity ".
            for (int i = 0; i < 5 && !(shown instanceof GuideActivity); i++) {
                shown = StartDriver.next(shown);
                screens += shown.getClass().getSimpleName() + " ";
            }
            assertEquals("GuideActivity ", screens);
        } finally {
            dao.execSQL("update zpoi set zisactive = 1 where zidmtrip = 9001");
        }
    }

    @Test
    public void backOnTheHomeKeepsTheUsersDataForTheNextStart() throws Exception {
        FragmentActivity home = home();
        // Marks a favourite directly in the database, so the test sees only whether leaving the
        // home keeps it.
        MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 1 where zidmtrip = 1002");
        try {
            StartDriver.back(home);
            // Back on the home finishes it.
            assertTrue(home.isFinishing());
            // home() launches the app again, and the row is read through that new start.
            Cursor c = MtripDao.getInstance(home()).rawQuery("select zfavorite from zpoi where zidmtrip = 1002", null);
            assertTrue(c.moveToFirst());
            // The favourite flag is still 1 after the restart.
            assertEquals(1, c.getInt(0));
            c.close();
        } finally {
            // Puts the favourite back to 0 so later tests start from the bundled data.
            MtripDao.getInstance(home).execSQL("update zpoi set zfavorite = 0 where zidmtrip = 1002");
        }
    }

    @Test
    public void theMorePanelsAboutShowsTheGuidesAboutText() throws Exception {
        FragmentActivity more = (FragmentActivity) StartDriver.openMorePanel(home());
        StartDriver.tap(more, "About");
        StartDriver.idle(1000);
        // The About entry shows its text in a WebViewDialog on the More panel.
        DialogFragment about = shown(more.getSupportFragmentManager().getFragments(), WebViewDialog.class);
        assertNotNull(about);
        String html = shadowOf(first(about.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("places, articles and maps that work offline"));
    }

    @Test
    public void homeItemAndPermissionRules() throws Exception {
        FragmentActivity home = home();
        // the category item has no action: nothing opens
        clickRow(home.findViewById(R.id.recyclerViewList), itemNames(home).get(8));
        StartDriver.idle(1000);
        // Null means the application recorded no activity start.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(null, shown(home.getSupportFragmentManager().getFragments(), DialogFragment.class));

        // a refused augmented reality request (54) asks for the permission it was about
        String app = home.getString(R.string.app_icone_name);
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // Calls the result callback as the system would after a refusal. Each permission named in
        // the request gets its own message with the app's name.
        home.onRequestPermissionsResult(54, new String[] {"android.permission.CAMERA"}, refused);
        StartDriver.idle(500);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, app)));
        // Dismissed so the next latest dialog is the location message.
        ShadowDialog.getLatestDialog().dismiss();
        home.onRequestPermissionsResult(54, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, refused);
        StartDriver.idle(500);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, app)));
    }
}
