/*
 * Click handler holding a PublishJournalFragment and passing it to that class's static publish
 * method on every tap.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class PublishClickListener implements View.OnClickListener {
	private final PublishJournalFragment fragment;
	
	public PublishClickListener(PublishJournalFragment publishJournalFragment) {
		this.fragment = publishJournalFragment;
	}
	
	public void onClick(View v) {
		PublishJournalFragment.publish(fragment);
	}
}
