/*
 * Shows the help list layout once the base activity's background startup has run, and answers the
 * back button by opening the more panel.
 */
package com.velbevik.view.more;

import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

public class HelpListActivity extends BaseMtripActivity {

	@Override
	protected final void startBackgroundServices(Bundle args) {
		super.startBackgroundServices(args);
		
		setContentView(R.layout.more_panel_help_list_activity);
	}

	@Override
	public final void handleBackButton() {
		AppNavigator.openMorePanel(this);
	}

}
