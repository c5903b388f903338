/*
 * Forwards each check change in a RadioGroup to PublishJournalFragment.onPrivacyChanged, passing
 * only the fragment and the newly checked id.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {


  private final PublishJournalFragment fragment;


  public RadioCheckListener(PublishJournalFragment fragment) {
    this.fragment = fragment;
  }


  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {

    PublishJournalFragment.onPrivacyChanged(fragment, checkedId);

  }

}
