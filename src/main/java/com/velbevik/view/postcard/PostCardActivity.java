/*
 * Hosts the postcard screen: it sets the theme and layout when background services start, and on
 * back it returns to the intent it was launched from.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

public class PostCardActivity extends BaseMtripActivity {
    @Override
    public final void handleBackButton() {
        // Any exception while reading or starting the parent intent is logged, and the guide
        // screen opens instead.
        try {
            Intent intent = (Intent) getIntent().getParcelableExtra(
                    "KY_PARENT_INTENT");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            AppUtils.logException(e, false);
            AppNavigator.startGuideActivity(this);
        }
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        Analytics.logActivityView("Postcard");
        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.guide_post_card_activity);
    }
}
