package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Runnable that hands a RadioGroup back to PublishJournalFragment.showPrivacy, so the update can be
 * posted to run later.
 */
final class CheckStateRunnable implements Runnable {


  private final PublishJournalFragment fragment;
  private final RadioGroup radioGroup;


  public CheckStateRunnable(PublishJournalFragment fragment, RadioGroup radioGroup) {
    this.fragment = fragment;
    this.radioGroup = radioGroup;
  }


  @Override
  public final void run() {

    PublishJournalFragment.showPrivacy(fragment, radioGroup);

  }

}
