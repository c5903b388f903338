/*
 * Shows a text handed over in the launching intent's "KY_TEXT" extra in a single TextView, after
 * building the layout and logging the screen view from startBackgroundServices; the back button
 * simply closes the screen.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

public class GuideAboutYourVoyageActivity extends BaseMtripActivity {

    @Override
    public final void handleBackButton() {
        finish();
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_about_your_voyage);
        Analytics.logActivityView("About travel");

        TextView descriptionTV = (TextView) findViewById(R.id.descriptionTV);
        String description = getIntent().getStringExtra("KY_TEXT");
        descriptionTV.setText(description);
    }
}
