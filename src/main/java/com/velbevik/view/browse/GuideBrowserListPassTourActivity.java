/*
 * Pass-tour browser whose unaccepted back press reopens the browser list as GUIDE type. The list
 * opens at the subject index stored in preferences.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.GuideType;
import com.velbevik.view.fragment.browse.PassTourListFragment;

public class GuideBrowserListPassTourActivity extends BaseGuideBrowserListActivity {

	@Override
	protected final Fragment createFragment() {
		return new PassTourListFragment();
	}

	@Override
	public final void handleBackButton() {
		if (browserFragment != null && browserFragment.onAccept()) {
			return;
		}

		GuideType guideType = GuideType.GUIDE;
		
		// Settings object inherited from the base activity, read below for the saved subject.
		final AppSettings prefs = this.prefs;

		// Runs before AppSession.getAppName is read for the key.
		AppSession.getInstance(getApplicationContext());
		// The key joins the prefix, the guide type, GuideBrowserListActivity's class name and the
		// app name, so it reads the subject stored under that activity's key and not under this
		// class's name.
		String ky_param_current_subeject = "KY_CURRENT_SUBJECT_" + guideType + "_" +
				GuideBrowserListActivity.class.getName() + "_" +
				AppSession.getAppName();

		AppNavigator.openBrowserList(this, true, guideType, 
		    		prefs.getInt(ky_param_current_subeject),-1);
	}

    @Override
    protected final String getBrowseTag() {
        return "Browse-pass-tour";
    }
	
}
