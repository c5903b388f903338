/*
 * Click listener that calls the agency captured at construction. It hands the stored activity and
 * agency to GuideYourAgencyActivity.callAgency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyEditClickListener implements View.OnClickListener
{

    private final GuideYourAgencyActivity activity;
    /**
     * Fixed agency for this listener, so each agency row needs its own instance.
     */
    private final GroupInfo agency;

    public AgencyEditClickListener(final GuideYourAgencyActivity activity, final GroupInfo agency) {
        super();
        this.activity = activity;
        this.agency = agency;
    }

    @Override
    public final void onClick(final View v) {
        GuideYourAgencyActivity.callAgency(this.activity, this.agency);
    }

}
