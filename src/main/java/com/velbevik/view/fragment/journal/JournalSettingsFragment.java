/*
 * Full-screen dialog for the main journal's settings. It loads the name and link count in the
 * background, then fills the view, showing the sharing options only when linkedCount is above
 * zero. Edits write through to the DAO helper as they happen: each name change renames the
 * journal, each privacy choice stores 0, 1 or 2, and the switch stores auto-sync in AppSettings.
 * Deleting goes through a confirmation dialog whose answer arrives in onResult2.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class JournalSettingsFragment extends DialogResultHelper implements DialogResultHelper.ResultListener {
	public static void open(FragmentManager fragmentManager) {
		dismissByTag(fragmentManager, JournalSettingsFragment.class.toString());
		JournalSettingsFragment fragment = new JournalSettingsFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		fragment.setArguments(new Bundle());
		fragment.show(fragmentManager, JournalSettingsFragment.class.toString());
	}
	
	public static interface OnJournalDeletedListener {
		public void onJournalDeleted();
	}
	
	/**
	 * Plain holder filled by getMainJournalInfo; linkedCount decides whether the link and sharing
	 * rows appear.
	 */
	public static final class JournalSettings {
		public String name;
		public int linkedCount;
		public int entryCount;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_trip_journal_settings_activity, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The question's string id doubles as the request code, which onResult2 matches to
				// recognise this dialog's answer.
				AppNavigator.showOkDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK),
						getString(R.string.Are_you_sure_you_want_to_delete_this_journal), R.string.Are_you_sure_you_want_to_delete_this_journal, null);
			}
		});
	}
	
	@Override
	public void onDismissed(int requestCode) { }
	
	@Override
	public void onAccepted(int requestCode, String result, Object item) { }
	
	@Override
	public void onResult2(int requestCode, String result, Object item) {
		// Deletes the journal whose id getMainJournalId returns, then notifies the activity first,
		// else the parent fragment; if neither implements OnJournalDeletedListener, nothing is
		// notified and this dialog stays open.
		if (requestCode == R.string.Are_you_sure_you_want_to_delete_this_journal) {
			getDaoHelper().deleteJournal(getDaoHelper().getMainJournalId());
			
			if (getActivity() instanceof OnJournalDeletedListener) {
				((OnJournalDeletedListener)getActivity()).onJournalDeleted();
			} else if (getParentFragment() instanceof OnJournalDeletedListener) {
				((OnJournalDeletedListener)getParentFragment()).onJournalDeleted();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new AsyncTask<Void, Void, JournalSettings>() {
			@Override
			protected JournalSettings doInBackground(Void... params) {
				return loadSettings();
			}
			
			@Override
			protected void onPostExecute(JournalSettings settings) {
				super.onPostExecute(settings);
				// getView is checked because the load can finish after the view has been
				// destroyed.
				if (settings != null && !isActivityGone() && getView() != null) {
					View view = getView();
					EditText yourTripNameET = (EditText) view.findViewById(R.id.yourTripNameET);
					yourTripNameET.setText(settings.name);
					// The watcher is added after setText, so filling the field does not trigger a
					// rename; after that, every edit renames the journal.
					yourTripNameET.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) { }
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						public void afterTextChanged(Editable s) {
							getDaoHelper().renameMainJournal(s.toString());
						}
					});
					
					if (settings.linkedCount > 0) {
						TextView journalLinkTV = (TextView) view.findViewById(R.id.journalLinkTV);
						journalLinkTV.setText(GuideUtils.getJournalUrl(getDaoHelper(), getActivity().getApplicationContext()));
					} else {
						view.findViewById(R.id.linkJournalLL).setVisibility(View.GONE);
					}
					
					final RadioGroup tripJournalPrivacyRG = (RadioGroup)view.findViewById(R.id.tripJournalPrivacyRG);
					if (settings.linkedCount > 0) {
						view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.VISIBLE);
						view.findViewById(R.id.tripJournalPrivacyRG).setVisibility(View.VISIBLE);
						view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.VISIBLE);
						view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.VISIBLE);
						
						// Posted so the check runs on a later UI pass; the listener below is
						// attached by then, so a check that changes the selection also reaches it
						// and stores the mapped value.
						tripJournalPrivacyRG.post(new Runnable() {
							public void run() {
								// Stored values 0, 1 and 2 map to public, friends-only and
								// private; any other value shows public.
								switch (getDaoHelper().getMainJournalPrivacy()) {
									case 0: tripJournalPrivacyRG.check(R.id.publicJournalRB); break;
									case 1: tripJournalPrivacyRG.check(R.id.onlyFriendsJournalRB); break;
									case 2: tripJournalPrivacyRG.check(R.id.privateJournalRB); break;
									default: tripJournalPrivacyRG.check(R.id.publicJournalRB); break;
								}
							}
						});
						tripJournalPrivacyRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							// An id outside the three buttons changes nothing.
							public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
								if (checkedId == R.id.publicJournalRB) {
									getDaoHelper().setMainJournalPrivacy(0);
								} else if (checkedId == R.id.onlyFriendsJournalRB) {
									getDaoHelper().setMainJournalPrivacy(1);
								} else if (checkedId == R.id.privateJournalRB) {
									getDaoHelper().setMainJournalPrivacy(2);
								}
							}
						});
						
						final SwitchButton autoSyncJournalSB = (SwitchButton) view.findViewById(R.id.autoSyncJournalSB);
						// The switch starts from the app-wide auto-sync setting, not from a
						// per-journal value.
						autoSyncJournalSB.setChecked(AppSettings.isAutoSyncEnabled(getActivity().getApplicationContext()));
						autoSyncJournalSB.setOnCheckedChangeListener(new SwitchButton.OnSwitchCheckedListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								AppSettings.setAutoSync(getActivity().getApplicationContext(), isChecked);
							}
						});
						
					} else {
						// An unlinked journal hides all four sharing views, and none of their
						// listeners is set up.
						view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.GONE);
						view.findViewById(R.id.tripJournalPrivacyRG).setVisibility(View.GONE);
						view.findViewById(R.id.instructVisitesJTTV).setVisibility(View.GONE);
						view.findViewById(R.id.autoSyncJournalSeparator).setVisibility(View.GONE);
					}
				}
			}
			
			private JournalSettings loadSettings() {
				try {
					// Errors are logged and null is returned, which onPostExecute treats as
					// nothing to show.
					return getDaoHelper().getMainJournalInfo();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}
		}.execute();
	}

}
