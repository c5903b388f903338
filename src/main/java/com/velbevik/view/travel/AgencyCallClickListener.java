/*
 * Click listener that opens the website of the agency captured at construction. It passes the
 * stored activity and agency to GuideYourAgencyActivity.openWebsite.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyCallClickListener implements View.OnClickListener
{

    private final GuideYourAgencyActivity activity;
    /**
     * Fixed agency for this listener, so each agency row needs its own instance.
     */
    private final GroupInfo agency;

   public AgencyCallClickListener(final GuideYourAgencyActivity activity, final GroupInfo agency) {
       super();
       this.activity = activity;
       this.agency = agency;
   }

   @Override
   public final void onClick(final View v) {
       GuideYourAgencyActivity.openWebsite(this.activity, this.agency);
   }

}
