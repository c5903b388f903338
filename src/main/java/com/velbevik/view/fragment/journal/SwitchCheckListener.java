/*
 * Relays each checked-state change of a SwitchButton to PublishJournalFragment.onAutoSyncChanged
 * with the owning fragment and the new state; the button itself is not passed on.
 */
package com.velbevik.view.fragment.journal;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

final class SwitchCheckListener implements SwitchButton.OnSwitchCheckedListener {


  private final PublishJournalFragment fragment;
  

  public SwitchCheckListener(PublishJournalFragment fragment) {
    this.fragment = fragment;
  }


  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    PublishJournalFragment.onAutoSyncChanged(fragment, isChecked);

  }

}
