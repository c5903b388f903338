package com.velbevik.view.fragment.trip.userreview;

import android.content.Intent;
import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;

/**
 * Full-screen host for the user review list; when opened from a notification it clears that
 * notification.
 */
public class UserReviewListActivity extends BaseMtripActivity {
    @Override
    protected final void startBackgroundServices(Bundle bundle) {
        super.startBackgroundServices(bundle);
        setContentView(R.layout.user_review_activity);
        Analytics.logActivityView("User review list activity");
        Intent intent = getIntent();
        // -1 is the "absent" default, so only a real notification id passed in the extras triggers
        // the cancel.
        if (intent != null && intent.getIntExtra("NOTIFICATION_ID", -1) != -1) {
            NotificationHelper.cancelNotification(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
        }
    }

    @Override
    public final void handleBackButton() {
        // When this activity is the only one in its task, back goes through the splash flow
        // instead of closing onto nothing.
        if (isTaskRoot()) {
            AppNavigator.openSplashFinish(this);
            return;
        }
        finish();
    }
}
