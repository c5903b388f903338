/*
 * Full-screen dialog that names, configures and publishes the main journal. onViewCreated wires
 * separate listener objects that each hold this fragment, and the static helpers below take the
 * fragment as an argument to do the work. publish saves the typed name and opens
 * PublishJournalDialog when the network is available. showPrivacy, onPrivacyChanged and
 * onAutoSyncChanged read and write the privacy value and the auto-sync setting. The journal name
 * is loaded in the background and saved again on every edit.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class PublishJournalFragment extends DialogResultHelper  {
	public static void open(FragmentManager fragmentManager) {
		dismissByTag(fragmentManager, PublishJournalFragment.class.toString());
		PublishJournalFragment fragment = new PublishJournalFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		fragment.setArguments(new Bundle());
		fragment.show(fragmentManager, PublishJournalFragment.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_publish_journal_activity, container, false);
	}
	
	/**
	 * Package-visible so publish can read it; it is set in onViewCreated and cleared in onDestroy.
	 */
	EditText nameEdit;
	
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		rootView.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(PublishJournalFragment.this));
		nameEdit = (EditText) rootView.findViewById(R.id.yourTripNameET);
		rootView.findViewById(R.id.publishJournalBtn).setOnClickListener(new PublishClickListener(PublishJournalFragment.this));
		
		RadioGroup tripJournalPrivacyRG = (RadioGroup)rootView.findViewById(R.id.tripJournalPrivacyRG);
		tripJournalPrivacyRG.post(new CheckStateRunnable(PublishJournalFragment.this, tripJournalPrivacyRG));
		tripJournalPrivacyRG.setOnCheckedChangeListener(new RadioCheckListener(PublishJournalFragment.this));
		
		final SwitchButton autoSyncJournalSB = (SwitchButton) rootView.findViewById(R.id.autoSyncJournalSB);
		// Starts from the app-wide auto-sync setting.
		autoSyncJournalSB.setChecked(AppSettings.isAutoSyncEnabled(getActivity().getApplicationContext()));
		autoSyncJournalSB.setOnCheckedChangeListener(new SwitchCheckListener(PublishJournalFragment.this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing it lets a settings load that finishes after destruction see null and skip
		// filling the field.
		this.nameEdit = null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new AsyncTask<Void, Void, JournalSettingsFragment.JournalSettings>() {
			@Override
			protected JournalSettingsFragment.JournalSettings doInBackground(Void... params) {
				return loadSettings();
			}
			
			@Override
			protected void onPostExecute(JournalSettingsFragment.JournalSettings settings) {
				super.onPostExecute(settings);
				// setText runs before the watcher is added, so the loaded name is not written
				// back; each later edit renames the journal.
				if (settings != null && !isActivityGone() && nameEdit != null) {
					nameEdit.setText(settings.name);
					nameEdit.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) { }
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						public void afterTextChanged(Editable s) {
							getDaoHelper().renameMainJournal(s.toString());
						}
					});
				}
			}
			
			private JournalSettingsFragment.JournalSettings loadSettings() {
				try {
					return getDaoHelper().getMainJournalInfo();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Needs a live view, since it reads nameEdit directly. The name is saved before the network
	 * check, so it persists even when publishing cannot go ahead; the dialog opens only if
	 * ensureNetwork returns true.
	 */
	static void publish(PublishJournalFragment fragment) {
		fragment.getDaoHelper().renameMainJournal(fragment.nameEdit.getText().toString());
		
		boolean isNetAvailable = ((BaseMtripActivity)fragment.getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
		if (isNetAvailable) {
			PublishJournalDialog.show33(fragment.getChildFragmentManager());
		}
	}
	
	static void showPrivacy(PublishJournalFragment fragment, RadioGroup group) {
		// 0, 1 and 2 select public, friends-only and private; any other stored value shows public.
		switch (fragment.getDaoHelper().getMainJournalPrivacy()) {
			case 0: group.check(R.id.publicJournalRB); return;
			case 1: group.check(R.id.onlyFriendsJournalRB); return;
			case 2: group.check(R.id.privateJournalRB); return;
			default: group.check(R.id.publicJournalRB); return;
		}
	}
	
	/**
	 * The same 0/1/2 mapping in reverse; an id that matches none of the buttons stores nothing.
	 */
	static void onPrivacyChanged(PublishJournalFragment fragment, int checkedId) {
		if (checkedId == R.id.onlyFriendsJournalRB) {
			fragment.getDaoHelper().setMainJournalPrivacy(1);
		} else if (checkedId == R.id.privateJournalRB) {
			fragment.getDaoHelper().setMainJournalPrivacy(2);
		} else if (checkedId == R.id.publicJournalRB) {
			fragment.getDaoHelper().setMainJournalPrivacy(0);
		}
	}
	
	static void onAutoSyncChanged(PublishJournalFragment fragment, boolean isChecked) {
		// Writes the app-wide setting through the activity's application context, so the fragment
		// must be attached.
		AppSettings.setAutoSync(fragment.getActivity().getApplicationContext(), isChecked);
	}
}
