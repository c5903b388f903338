/*
 * Main journal screen where a button opens a capture menu. Each menu choice picks a subject and
 * opens the check-in list, opens the note editor, or starts a gallery pick or camera shot whose
 * result comes back through onActivityResult. Gallery and camera results become a new journal
 * entry on a background task, after which the new journal is opened or the screen is rebuilt.
 * PREF_IS_NEW_JOURNAL is set true when a new journal is begun and false once openJournalById opens
 * one. The fragment, banner and button fields are bound in startBackgroundServices and cleared in
 * onDestroy, so callbacks null-check them.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.fragment.journal.JournalMainFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;

import java.io.File;

public class GuideTripJournalMainActivity extends BaseMtripActivity implements SubjectListDialog.OnSubjectSelectedListener,
        ListDialogFragment.ItemSelectionListener, JournalMainFragment.HasEntriesListener, JournalNoteEditFragment.OnEntrySavedListener {

    @Override
    public final void handleBackButton() {
        AppNavigator.openExplorationMap((Activity) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these lets late callbacks, such as the entry-creation task, find null and skip
        // the fragment reload.
        journalMainFragment = null;
        topBanner = null;
        addNewJournalButton = null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled result leaves the list untouched,
        // whatever the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 81:
                    // The picked image arrives as the result intent's data URI, so a null intent
                    // is dropped.
                    if (data != null) {
                        AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                        createJournalFromUri(data.getData());
                    }
                    break;

                case 84:
                    AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                    // The camera result carries no URI, so the image path is read back from the
                    // C_IMAGE_FILE_NAME_ preference and wrapped as a file URI.
                    File file = new File(prefs.getString("C_IMAGE_FILE_NAME_"));
                    createJournalFromUri(AppUtils.getFileUri(getApplicationContext(), file));
                    break;

                default:
                    // Any other successful request just refreshes the entry list, if the fragment
                    // was found.
                    if (journalMainFragment != null) {
                        journalMainFragment.reloadEntries();
                    }
            }
        }
    }

    /**
     * This method creates new {@link MapMarker} with provided uri of wanted image and opens journal with it if successful
     */
    private void createJournalFromUri(final Uri uri) {
        // Runs off the main thread: onPreExecute sends message 93, doInBackground builds and saves
        // the marker, and onPostExecute posts 93 again and decides where to go next.
        new AsyncTask<Void, Void, MapMarker>() {

            @Override
            protected void onPreExecute() {
                // Returning here also skips sending 93 while the screen is closing.
                if (isFinishing()) {
                    return;
                }
                sendEmptyMessage(93);
            }

            @Override
            protected MapMarker doInBackground(final Void... params) {
                return createMarker();
            }

            @Override
            protected void onPostExecute(final MapMarker marker) {
                if (isFinishing()) {
                    return;
                }
                if (journalMainFragment != null) {
                    journalMainFragment.reloadEntries();
                }
                postMessage(93);
                // A saved marker opens its journal through openJournalById, which rebuilds the
                // screen instead when remoteId is zero or negative.
                if (marker != null) {
                    openJournalById(marker.remoteId);
                    return;
                }
                // On failure the screen is rebuilt only when no list fragment was bound; otherwise
                // the reload above already shows the current entries.
                if (journalMainFragment == null && !isFinishing()) {
                    recreateActivity();
                }
            }

            private MapMarker createMarker() {
                try {
                    // Waits 1.5 seconds before the entry is created.
                    Thread.sleep(1500);
                    MapMarker marker = new MapMarker(1);
                    marker.sourceId = CommonUtils.newLocalPngName();
                    // Without a fresh fix the marker keeps whatever coordinates its constructor
                    // gave it.
                    Location currentLoc = LocationCache.getInstance().getFreshLocation();
                    if (currentLoc != null) {
                        marker.setLatitude(currentLoc.getLatitude());
                        marker.setLongitude(currentLoc.getLongitude());
                    }
                    getDataManager().saveJournalEntryFromUri(marker, uri, getApplicationContext(), GuideTripJournalMainActivity.this, MtripDao.getInstance(getApplicationContext()));
                    return marker;
                } catch (Exception e) {
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Opens the journal with the given id, or recreates this activity if the id is not valid
     */
    private void openJournalById(final int journalId) {
        // For example, an id of 0 or -1 rebuilds this screen, while an id of 7 clears the
        // new-journal flag, makes journal 7 the main one and opens it.
        if (journalId <= 0) {
            recreateActivity();
            return;
        }
        AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", false);
        getDataManager().setMainJournal(journalId);
        AppNavigator.openJournalMain((Activity) this, true);
    }

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_trip_journal_main_activity);
        // The button must exist in this layout because it is used without a null check, while the
        // fragment may be null and is checked where it is used.
        topBanner = findViewById(R.id.topBanner);
        addNewJournalButton = findViewById(R.id.addNewJournalBtn);
        addNewJournalButton.setOnClickListener(new MainAddJournalClickListener(this));
        journalMainFragment = (JournalMainFragment) getSupportFragmentManager().findFragmentById(R.id.guideTripJournalMainFragment);
    }

    @Override
    public final void onHasEntriesChanged(final boolean visible) {
        // This callback can arrive after onDestroy has cleared the banner, hence the check.
        if (topBanner != null) {
            topBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onItemSelected(final int parentId, final int itemId) {
        // Only list 1044 is answered, and for it the new-journal flag is set before the item is
        // matched, even for an unknown item id.
        if (parentId == 1044) {
            AppSettings.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
            switch (itemId) {
                case 12111111:
                    SubjectListDialog.showDialog(getSupportFragmentManager());
                    break;

                case 12111112:
                    JournalNoteEditFragment.open(getSupportFragmentManager());
                    break;

                // Import and camera come back as requests 81 and 84 in onActivityResult.
                case 12111113:
                    AppNavigator.requestGalleryFromActivity(this);
                    break;

                case 12111114:
                    AppNavigator.takeCameraPhotoFromActivity(this);
                    break;

                default:
                    // Nothing to do here
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 12) {
            // Only the first result is checked, and a null or empty array counts as denied.
            boolean grantedPermissions = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (grantedPermissions) {
                // A grant retries the camera and returns without calling super; a denial or any
                // other request code falls through to the superclass.
                AppNavigator.takeCameraPhotoFromActivity(this);
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onSubjectSelected(final int subjId) {
        if (isFinishing()) {
            return;
        }
        String name = GuideBrowserCheckInListActivity.class.getName();
        // The subject id is stored under a key built from the check-in list activity's class name
        // and the app name, so the value is in place before that screen opens.
        AppSession.getInstance(getApplicationContext());
        prefs.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSession.getAppName(), subjId);
        AppNavigator.openCheckInList((Context) this);
    }

    @Override
    public final void onEntrySaved(final int journalId, final long dayMillis) {
        // The day passed with the saved entry is not used; the saved journal id goes through the
        // same id check as any other.
        openJournalById(journalId);
    }

    /**
     * Package-private so MainAddJournalClickListener can clear the selection directly.
     */
    JournalMainFragment journalMainFragment;
    private View topBanner;
    private View addNewJournalButton;
}
