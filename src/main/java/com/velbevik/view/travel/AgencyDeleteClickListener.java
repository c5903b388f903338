/*
 * Click listener that starts mailing the agency captured at construction. It hands the stored
 * activity and agency to GuideYourAgencyActivity.mailAgency.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.model.GroupInfo;

final class AgencyDeleteClickListener implements View.OnClickListener
{

    private final GuideYourAgencyActivity activity;
    /**
     * Fixed agency for this listener, so each agency row needs its own instance.
     */
    private final GroupInfo agency;

   public AgencyDeleteClickListener(final GuideYourAgencyActivity activity, final GroupInfo agency) {
       super();
       this.activity = activity;
       this.agency = agency;
   }

   @Override
   public final void onClick(final View v) {
       GuideYourAgencyActivity.mailAgency(this.activity, this.agency);
   }

}
