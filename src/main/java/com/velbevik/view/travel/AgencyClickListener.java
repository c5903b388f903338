/*
 * Click listener that shows the about screen of the given GuideYourAgencyActivity. It holds no
 * agency, so one instance can serve any view.
 */
package com.velbevik.view.travel;

import android.view.View;

final class AgencyClickListener implements View.OnClickListener
{

    private final GuideYourAgencyActivity activity;

    public AgencyClickListener(final GuideYourAgencyActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        GuideYourAgencyActivity.showAbout(this.activity);
    }

}
