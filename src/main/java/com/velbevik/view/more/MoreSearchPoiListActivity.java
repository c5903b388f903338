/*
 * Hosts the POI search screen and keeps its search state in preferences. Startup and the back
 * button clear that state, and choosing a search result opens the street route and stores the
 * result id and query. A chosen subject opens its category dialog, and a chosen category opens the
 * trip dialog. The preference keys and the label strings are built from the class name and the app
 * name.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.DataLoader;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.skobbler.ngx.search.SKSearchResult;

public class MoreSearchPoiListActivity extends BaseMtripActivity implements SubjectCategoryDialog.CategorySelectionListener,
        AddPlaceFragment.AddPlaceListener, SubjectListDialog.OnSubjectSelectedListener, SearchFragment.SearchCallbacks, LabelSource {

    @Override
    protected final void startBackgroundServices(Bundle args) {
        super.startBackgroundServices(args);
        trackScreenView("Search", true, false);
        // The reset that follows passes false first, so applyPoiSearchState takes its clearing
        // branch and the true and empty query are never stored.
        this.setContentView(R.layout.more_search_poi_list_activity);
        //reset poi search screen state information every time this activity starts
        applyPoiSearchState(false ,  -1, true, "");
    }

    @Override
    public final void onCategorySelected(int subjectId, int categoryId) {
        // The subject and category pair goes to the trip dialog, with the other two positions
        // passed as -1.
        AppNavigator.showTripDialog(-1, subjectId, categoryId, -1, getSupportFragmentManager());
    }

    @Override
    public final void onSubjectSelected(int subject) {
        // A picked subject opens the category dialog for that subject, the step before
        // onCategorySelected.
        SubjectCategoryDialog.showForSubject(getSupportFragmentManager(), subject);
    }

    @Override
    public final void handleBackButton() {
        // The stored search state is cleared before leaving for the guide screen, so a later visit
        // does not resume the old search.
        applyPoiSearchState(false, -1, false, "");
        AppNavigator.startGuideActivity(this);
    }

    @Override
    public final void onPlaceSaved(int id) {
        // The search fragment is looked up by its layout id and its pages are refreshed, so a
        // newly saved place shows up; the saved id itself is not used.
        SearchFragment fragment =(SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchPoiFragment);
        fragment.refreshPages();
    }

    @Override
    public final void onPlaceDeleted() { }

    @Override
    public final void onLocationAction() {
        super.onLocationAction();
        // After the base location handling, data is reloaded through DataLoader.
        DataLoader.load(this);
    }

    @Override
    public final void onSearchFilterChanged(int poiId, int position, int mtripPoiId, String query) {
        PoiDialogFragment.showPoiFiltered(getSupportFragmentManager(), poiId, mtripPoiId, position, query);
    }

    @Override
    public final void onResultSelected(SKSearchResult searchResult, String query) {
        // The route opens first, then the result is recorded: KY_IS_POI_SEARCH is set to false,
        // the result id is cast to int as the selected poi, and the query is stored under the
        // message key.
        AppNavigator.openMapRoute(NavigationMode.STREETS, MoreSearchPoiListActivity.this);
        applyPoiSearchState(true, (int)searchResult.getId(), false, query);
    }

    @Override
    public final String title() {
        // Both titles are null for this LabelSource, while subtitle and description return key
        // strings.
        return null;
    }

    @Override
    public final String shortTitle() {
        return null;
    }

    /**
     * Auxiliary method to do all actions related to saving the poi searching state
     * @param InPoiSearchingMode true if we are searching poi
     * @param selectedPoiId  -1 by default, the id of the poi that was just clicked
     * @param isFreshState value stored under KY_IS_POI_SEARCH when entering poi searching mode
     * @param query the text that was used for the query
     */
    private void applyPoiSearchState(boolean InPoiSearchingMode , int selectedPoiId, boolean isFreshState, String query) {
        // Only the true branch uses isFreshState and query; the false branch clears the state
        // whatever those two hold.
        if(InPoiSearchingMode) {
            prefs.setBoolean("KY_IS_POI_SEARCH", isFreshState);
            AppSettings.setSelectedPoiId(selectedPoiId, getApplicationContext());
            prefs.setSecureString2(getMessageKey(), query);
        }
        else {
            AppSettings.setSelectedPoiId(-1, getApplicationContext());
            AppSettings.setSelection(2, -1, getApplicationContext());
            // Once both keys are removed, getQuery returns an empty string.
            prefs.removeKeys(new String[]{"KY_IS_POI_SEARCH", getMessageKey()});
        }
    }

    @Override
    public final String subtitle() {
        // For an app name A this gives
        // KY_CURRENT_SUBJECT_com.velbevik.view.more.MoreSearchPoiListActivity_A, so each screen
        // and app gets its own key.
        String clsName = getClass().getName();
        // The session instance is requested first and its result dropped; the app name is then
        // read through the static accessor.
        AppSession.getInstance(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + clsName + "_" + AppSession.getAppName();
    }

    @Override
    public final String description() {
        String clsName = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + clsName+ "_" + AppSession.getAppName();
    }

    /**
     * The same name is used by the write in applyPoiSearchState and the read in getQuery.
     */
    private String getMessageKey() {
        String clsName = getClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "mess_"+clsName+ "_" + AppSession.getAppName();
    }

    @Override
    public final String getQuery() {
        // Returns "" when the key has been removed or never written.
        return prefs.getString(getMessageKey(), "");
    }

}
