/*
 * Click handler that closes the given PublishJournalFragment dialog by calling its dismiss method
 * when tapped.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	private final PublishJournalFragment fragment;
	
	public BackClickListener(PublishJournalFragment publishJournalFragment) {
		this.fragment = publishJournalFragment;
	}
	
	public void onClick(View v) {
		fragment.dismiss();
	}
}
