/*
 * Builds the more panel: after the base startup it logs a view named "More", sets its layout and
 * places a FacebookAvatarFragment in the fragment container. It also reacts to login selection
 * results and routes the back button to the general info screen.
 */
package com.velbevik.view.more;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.login.FacebookAvatarFragment;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.login.LoginSelectionFragment;

public class MorePanelListActivity extends BaseMtripActivity implements LoginSelectionFragment.OnSelectionListener {

    @Override
    protected final void startBackgroundServices(Bundle args) {
        super.startBackgroundServices(args);
        // The view is logged on each startup, before the layout is set.
        Analytics.logActivityView("More");
        setContentView(R.layout.more_panel_list_activity);

        // The avatar fragment is added only when the container has none, so a recreated
        // activity keeps the restored instance.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, new FacebookAvatarFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public final void handleBackButton() {
        // Back does not finish this screen; it opens the general info screen, passing an empty
        // string and "1" as given.
        AppNavigator.openGeneralInfo(this, "", "1");
    }

    @Override
    public final void onSelectionMade(int id, int requestCode) {
        // Only request code 54 is acted on, by recreating the activity so the screen is built
        // again; other codes and the selected id are ignored.
        switch (requestCode){
            case 54:
                this.recreateActivity();
        }
    }
}
