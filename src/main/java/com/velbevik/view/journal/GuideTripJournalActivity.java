/*
 * Shows a trip journal as a date strip above either a paged list or a map, and remembers the
 * chosen mode in settings under "IS_MAP_MODE" plus the class name. On creation a background check
 * of the first entry either resets the journal and navigates away or reveals the publish and share
 * controls and resumes a stored POI share. Gallery (81) and camera (84) results become journal
 * markers on background threads. The date saved under "KY_T_J_D" then drives refreshJournal.
 * handlePublish posts to Facebook, while handleShare saves the same content through the DAO, and
 * both read and remove the stored POI id.
 */
package com.velbevik.view.journal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.FacebookException;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.compass.NetworkChecks.FacebookCallback2;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Poi;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.calendar.JournalDateFragment;
import com.velbevik.view.datepicker.DatePickerView;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialogs.JournalShareLinkDialog;
import com.velbevik.view.fragment.dialogs.SubjectListDialog;
import com.velbevik.view.fragment.journal.EntryEditorFragment;
import com.velbevik.view.fragment.journal.JournalNoteEditFragment;
import com.velbevik.view.fragment.journal.JournalPagerFragment;
import com.velbevik.view.fragment.journal.JournalSettingsFragment;
import com.velbevik.view.fragment.journal.PublishJournalDialog;
import com.velbevik.view.fragment.journal.PublishJournalFragment;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.map.locate.MapJournalFragment;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fragments and dialogs call back into this activity through the implemented listener
 * interfaces, so most public methods here are callbacks rather than entry points.
 */
public class GuideTripJournalActivity extends BaseFacebookActivity implements DatePickerView.DateChangeListener, SubjectListDialog.OnSubjectSelectedListener, ListDialogFragment.ItemSelectionListener, JournalNoteEditFragment.OnEntrySavedListener, EntryEditorFragment.EntryEditorListener, JournalSettingsFragment.OnJournalDeletedListener, PublishJournalDialog.PublishCallback, LoginSelectionFragment.OnSelectionListener {
	
	/**
	 * Found by id in the layout and set to null in onDestroy, which is why the later callers test
	 * it for null first.
	 */
	JournalDateFragment journalDateFragment;
	private TextView publishTripText;
	private View shareButton;
	/**
	 * POI id waiting to be shared, read from settings or from a result intent; values of zero or
	 * below mean nothing is pending.
	 */
	private int pendingPoiId;
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.guide_trip_journal_activity);
		journalDateFragment = (JournalDateFragment) getSupportFragmentManager().findFragmentById(R.id.journalDateFragment);
		publishTripText = (TextView)findViewById(R.id.publishTripTV);
		final View publishTripBtn = findViewById(R.id.publishTripBtn);
		publishTripBtn.setOnClickListener(new JournalActionClickListener(this));
		findViewById(R.id.settingsIV).setOnClickListener(new JournalCancelClickListener(this));
		final ToggleButton mapToggle = (ToggleButton)findViewById(R.id.mapBtn);
		mapToggle.setOnClickListener(new JournalToggleClickListener(this, mapToggle));	
		// Without a camera the button is hidden, so request code 84 can't start from this screen's
		// button.
		if (!AppUtils.hasCamera(getApplicationContext()))
			findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
		else
			findViewById(R.id.takePictureBtn).setOnClickListener(new JournalOptionClickListener(this));
		findViewById(R.id.addNewEntryBtn).setOnClickListener(new JournalEditClickListener(this));
		shareButton = findViewById(R.id.shareJournalBtn);
		shareButton.setOnClickListener(new JournalMapClickListener(this));
		// getFirstEntryInfo runs off the main thread; only indexes 0 and 2 of the returned flags
		// are read in onPostExecute.
		new AsyncTask<Void,Void,Boolean[]>() {

			@Override
			protected Boolean[] doInBackground(Void... params) {
				// A finishing activity or any exception yields null, which onPostExecute treats
				// the same as a journal without entries.
				try {
					if (!isFinishing())
						return getJournalManager().getFirstEntryInfo();
				} catch (Exception e) {	}
				return null;
			}
			
			@Override
			protected void onPostExecute(Boolean[] result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					// A null result or a false first flag calls resetJournalState, which clears
					// the stored view keys and navigates to another screen.
					if (!(result != null && result[0]))
						resetJournalState();
					else {
						// The journal has entries, so it can be published. The third flag of the
						// publish state decides whether the share button shows and whether the
						// label reads Sync rather than Publish.
						shareButton.setVisibility((result[2])?View.VISIBLE:View.GONE);
						publishTripBtn.setVisibility(View.VISIBLE);
						switchView(mapToggle.isChecked());
						publishTripText.setText((result[2])?R.string.Sync:R.string.Publish);
						// A positive id means a share was requested earlier, for example by result
						// 249 with the "send_by_fbk" action.
						int poiId = settings.getSouldShareOnFb();
						if (poiId > 0) {
							pendingPoiId = poiId;
							// The pending POI id stays stored: handlePublish or handleShare reads it
							// again and removes it, so it is shared only once.
							requestFacebookShare(310);
						}
					}
				}
			}
			
		}.execute();
		// setChecked does not fire the OnClickListener, so restoring the stored mode does not
		// write the setting back or switch fragments by itself.
		mapToggle.setChecked(settings.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false));
	}
	
	/**
	 * Request codes 311, 303 and 315 go to the base class. Code 3041 shares a stored picture, and
	 * the remaining codes first consume the stored POI id and then build a post for 314, 310 or
	 * 304. Any exception is logged and swallowed, so a failed post leaves no retry.
	 */
	@Override
	protected final void handlePublish(int requestCode){
		try {
			if ((requestCode == 311) || (requestCode == 303) || (requestCode == 315)) {
				super.handlePublish(requestCode);
				return;
			}
			final MtripDao dao = MtripDao.getInstance(getApplicationContext());
			switch (requestCode) {
				case 3041:
					// The picture name is removed before posting, so a second call with the same
					// code finds it blank and returns.
					final String picName_ = settings.getFbSharePicName();
					if (CommonUtils.isBlank(picName_)) return;
					settings.removeFbSharePicName();
					final ArrayList<String>list = new ArrayList<String>();
					list.add(picName_);
					// facebookAvailable, from the base class, picks between posting the bitmap
					// through publishPhoto and handing a one-item list to the system share helper.
					if (facebookAvailable) 
						publishPhoto(getJournalManager().loadBitmap(picName_, getApplicationContext()), requestCode);
					else
						ShareHelper.sharePictures(this, list);
					break;
				default:
					// The id is removed from settings before anything is posted, so each stored
					// request is acted on once. A POI already marked as shared only gets the
					// "Published on Facebook" toast.
					pendingPoiId = settings.getSouldShareOnFb();
					if (pendingPoiId <= 0) return;
					settings.removeSouldShareOnFb();
					if (getJournalManager().isSharedOnFacebook(Poi.getTripPoiId(pendingPoiId, dao))) {
						GuideUtils.showShortToastById(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
						return;
					}
					final Poi poi_ = Poi.findPoi(pendingPoiId, dao);
					// An id that no longer resolves to a POI ends the request silently, and the
					// stored id is already gone.
					if (poi_ == null) return;
					switch (requestCode) {
						case 314:
							final Context applicationContext = getApplicationContext();
							// The entry is looked up by the POI's mtripId. Its categoryId becomes
							// the link path, the picture lookup key and the key marked as shared
							// on success.
							final MapMarker marker = getJournalManager().getEntryByPoi(poi_.mtripId);
							final String langCode = AppSettings.getLocale(applicationContext).getLanguage();
							// Path segments follow in order: categoryId, the locale's language
							// code, then the selected guide SKU.
							final String link = "https://guide-host.example/redirect_to_poi/"+marker.categoryId+"/"+langCode+"/"+GuideDataAccess.getSelectedGuideSku(dao);
							shareLink(requestCode, marker.label, link, Poi.queryPicturePath(dao, marker.categoryId), marker.comment, new FacebookCallback2() {
								
								@Override
								public void onSuccess(Object result) {
									// Only success marks the category as shared. Error and cancel
									// do nothing, and the pending id was already cleared, so
									// neither case brings the request back.
									if (marker == null || isFinishing()) return;
									GuideUtils.showShortToastById(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
									getJournalManager().markSharedOnFacebook(marker.categoryId); 
								}
								
								@Override
								public void onError(FacebookException error) {/*IGNORE*/}
								
								@Override
								public void onCancel() {/*IGNORE*/}
							});
							break;
						case 310:
							final String guideName_ = GuideDataAccess.getSelectedGuideName(true, dao);
							final MapMarker marker_ = getJournalManager().getEntryByPoi(poi_.mtripId);
							// The feed bundle uses the keys link, caption, description, message,
							// picture and name, which publishFeed receives together with the
							// request code.
							final Bundle params = new Bundle();
							MtripDao.getInstance(getApplicationContext());
							final String guideUrl = "";
							params.putString("link", GuideUtils.ensureHttpsUrl(guideUrl));
							params.putString("caption", GuideUtils.getUrlScheme(guideUrl));
							// A blank entry comment is replaced by GuideUtils.getEmptyText, so the
							// description key is always set.
							if (!CommonUtils.isBlank(marker_.comment)) params.putString("description", CommonUtils.nullToEmpty(marker_.comment));	
							else params.putString("description", GuideUtils.getEmptyText());
							params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
							params.putString("picture", "https://www.guide-host.example/redirect_to_poi_picture/"+marker_.categoryId);
							params.putString("name", marker_.label+" - "+guideName_);
							publishFeed(params, requestCode);
							break;
						case 304:
							// Shows progress indicator 95, the same id the photo import tasks show
							// and hide.
							showProgress(95);
							final Bundle params_ = new Bundle();
							MtripDao.getInstance(getApplicationContext());
							final String guideUrl_ = "";
							params_.putString("link", GuideUtils.ensureHttpsUrl(guideUrl_));
							params_.putString("caption", GuideUtils.getUrlScheme(guideUrl_));
							params_.putString("picture", "https://www.guide-host.example/redirect_to_poi_picture/"+poi_.mtripId);
							// The post name is the POI name, then " - ", then the selected guide
							// name.
							params_.putString("name", Poi.getPoiName(poi_.mtripId, dao)+" - "+GuideDataAccess.getSelectedGuideName(true, dao));
							publishFeed(params_, requestCode);
							break;
					}
					break;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
	
	@Override
	protected final void handleShare(int requestCode){
		if ((requestCode == 311) || (requestCode == 303) || (requestCode == 315)) {
			super.handleShare(requestCode);
			return;
		}
		try {
			final MtripDao dao = MtripDao.getInstance(getApplicationContext());
			switch (requestCode) {
				case 304:
					final Bundle params = new Bundle();
					// The picture name is read and removed in one step and saved under the key
					// "picture_" plus the name, flagged as a journal entry.
					final String fbShareData = settings.getFbSharePicName();
					settings.removeFbSharePicName();
					params.putString("picture_local", fbShareData);
					params.putString("is_journal_entry", "true");
					dao.savePost("picture_"+fbShareData, params);
					break;
				case 314:
				case 310:
					// Codes 314 and 310 both consume the stored POI id exactly as handlePublish
					// does, then build the same bundle as case 310 there.
					pendingPoiId = settings.getSouldShareOnFb();
					if (pendingPoiId <= 0) return;
					settings.removeSouldShareOnFb();
					if (getJournalManager().isSharedOnFacebook(Poi.getTripPoiId(pendingPoiId, dao))) {
						GuideUtils.showShortToastById(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
						return;
					}
					final Poi poi_ = Poi.findPoi(pendingPoiId, dao);
					if (poi_ == null) return;
					final String guideName_ = GuideDataAccess.getSelectedGuideName(true, dao);
					final MapMarker marker_ = getJournalManager().getEntryByPoi(poi_.mtripId);
					final Bundle params_ = new Bundle();
					MtripDao.getInstance(getApplicationContext());
					final String guideUrl = "";
					params_.putString("link", GuideUtils.ensureHttpsUrl(guideUrl));
					params_.putString("caption", GuideUtils.getUrlScheme(guideUrl));
					if (!CommonUtils.isBlank(marker_.comment)) params_.putString("description", CommonUtils.nullToEmpty(marker_.comment));	
					else params_.putString("description", GuideUtils.getEmptyText());
					params_.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
					params_.putString("picture", "https://www.guide-host.example/redirect_to_poi_picture/"+marker_.categoryId);
					params_.putString("name", marker_.label+" - "+guideName_);
					// Check-in posts are keyed by "check_in_" plus the entry's groupId.
					dao.savePost("check_in_"+marker_.groupId, params_);
					break;
			}
			// This toast is reached after either case and also for codes matched by neither; the
			// early returns above skip it.
			GuideUtils.showShortToastById(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
	
	@Override
	protected final void onSessionStateChanged() {/*IGNORE*/}

	/**
	 * true selects the map and false selects the list. An existing fragment found by tag is
	 * reused, so its state survives repeated toggling.
	 */
	public final void switchView(final boolean flipMode) {
		if (flipMode) {
			final Context context = getApplicationContext();
			Fragment frg_ = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
			swapFragment((frg_ == null)?new MapJournalFragment():frg_, "CURRENT_FRAGMENT_MAP", flipMode);
		} else {
			JournalPagerFragment frg = (JournalPagerFragment)getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
			swapFragment((frg == null)?new JournalPagerFragment():frg, "CURRENT_FRAGMENT_LIST", flipMode);
		}
	}
	
	/**
	 * Hides the fragment under the other tag and then adds or shows the target, so at most one of
	 * the two is visible in fragment_container.
	 */
	private void swapFragment(Fragment fragment, String tag, boolean flipMode) {
		
		Fragment activeFragment;//Can be ListFragment as well as MapFragment
		if (flipMode)
			activeFragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
		else
			activeFragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
			
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	
		// Hiding only a visible fragment avoids queuing a redundant operation in the transaction.
		if ((activeFragment != null) && (!activeFragment.isHidden()))
			transaction.hide(activeFragment);
	
		// The first add registers the tag, which later lookups by findFragmentByTag depend on.
		if (!fragment.isAdded())
			transaction.add(R.id.fragment_container,fragment, tag);
		else
			transaction.show(fragment);

		transaction.commit();
		// Running the transaction at once lets a caller such as onMapToggleClicked find the
		// fragment by tag on the very next line.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * The stored time is what refreshJournal later hands to the date strip; every call also shows
	 * the "Added to your Journal" toast.
	 */
	private void saveJournalDate(final long localTime) {
		final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		appSettings.setLong("KY_T_J_D", localTime);
		GuideUtils.showShortToastById(GuideTripJournalActivity.this, R.string.Added_to_your_Journal);
	}
	
	/**
	 * The date strip is reloaded at the stored date and the list fragment reloads its dates when
	 * present; the map fragment is not touched here.
	 */
	public final void refreshJournal() {
		if (isFinishing()) return;
		if (journalDateFragment != null) journalDateFragment.reloadForDate(new Date(settings.getLong("KY_T_J_D")));
		final JournalPagerFragment frg = (JournalPagerFragment)getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
		if (frg != null) frg.loadDates();
	}

	@Override
	public final void onDateChanged(final int index) {
		refreshCurrentFragment(index);
	}
	
	@Override
	public final void onDateSettled(final int index) {
		refreshCurrentFragment(index);
	}
	
	@Override
	public final void onDateSwipedBack(final int index) {
		refreshCurrentFragment(index);
	}
	
	/**
	 * The mode comes from settings, not from the toggle, so onMapToggleClicked must store the
	 * setting before calling this. In map mode the index is turned into a date through the strip;
	 * in list mode it is used as a page index. A missing fragment makes this a no-op.
	 */
	final void refreshCurrentFragment(final int index) {
		final boolean isMapMode = settings.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false);
		Fragment frg;
		if (isMapMode) {
			frg = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
			if (frg == null) return;
			((MapJournalFragment)frg).showDate(journalDateFragment.getDateAt(index));
		} else {
			frg = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
			if (frg == null) return;
			final JournalPagerFragment slider = (JournalPagerFragment)frg;
			slider.selectPage(index);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		publishTripText = null;
		journalDateFragment = null;
		shareButton = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 81:
					final Uri selectedImage = imageReturnedIntent.getData();
					final AsyncTask<Void,Void,MapMarker>task = 
						new AsyncTask<Void,Void,MapMarker>() {
							@SuppressLint("SimpleDateFormat")
							private MapMarker loadPhotoMarker() {
								MapMarker marker = new MapMarker(1);
								marker.sourceId = CommonUtils.newLocalPngName();
								try {
									final String filePath = AppUtils.getPath(selectedImage, GuideTripJournalActivity.this);
									// A null path throws on purpose, so the catch block's media
									// store fallback runs.
									if (filePath == null) throw new Exception();
									final File file = new File(filePath);
									final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
									final a_2 recordLocation = new a_2(exif);
									if (recordLocation.i()) {
										marker.setLatitude(recordLocation.getLatitude());
										marker.setLongitude(recordLocation.getLongitude());
									} else {
										final Location location = LocationCache.getInstance().getFreshLocation();
										if (location != null){
											marker.setLatitude(location.getLatitude());
											marker.setLongitude(location.getLongitude());
										}
									}
									// The EXIF "DateTime" value is parsed with the pattern
									// "yyyy:MM:dd HH:mm:ss" in the default time zone; a blank
									// value leaves the marker time unset.
									final String dateTaken = exif.getAttribute("DateTime");
									if (!CommonUtils.isBlank(dateTaken)) {
										final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
										marker.setTimeFromLocal(sdf.parse(dateTaken).getTime());
									}
								} catch (Exception e) {
									// no readable EXIF data: use the current location and the media store's date
									Cursor cursor = null;
									final Location location = LocationCache.getInstance().getFreshLocation();
									if (location != null){
										marker.setLatitude(location.getLatitude());
										marker.setLongitude(location.getLongitude());
									}
									// DATE_ADDED is in seconds, so it is multiplied by 1000; for
									// example 1500000000 becomes 1500000000000 ms.
									try {
										String[] filePathColumn = {MediaStore.Images.ImageColumns.DATE_ADDED};
										cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
										// A null cursor saves the entry at once without a time;
										// the finally block still runs and closes nothing.
										if (cursor == null) return getJournalManager().saveJournalEntryFromUri(marker, selectedImage, getApplicationContext(), GuideTripJournalActivity.this, MtripDao.getInstance(getApplicationContext()));
										cursor.moveToFirst();
										final int dateAdded = cursor.getColumnIndex(filePathColumn[0]);
										if (dateAdded != -1)
											marker.setTimeFromLocal((cursor.getLong(dateAdded))*1000);
									} catch (Exception e_) {AppUtils.logException(e, false);
									} finally {AppUtils.closeCursor(cursor);}
								} 
								// The entry is saved with whatever location and time were found,
								// possibly neither, and the result is handed to onPostExecute.
								return getJournalManager().saveJournalEntryFromUri(marker, selectedImage, getApplicationContext(), GuideTripJournalActivity.this, MtripDao.getInstance(getApplicationContext()));
							}
							@Override
							protected MapMarker doInBackground(Void... params) {
								return loadPhotoMarker();
							}
							@Override
							protected void onPostExecute(MapMarker result) {
								// When the marker has no local time, the current time is used, so
								// the strip always moves to some date. Progress 95 is hidden in
								// finally, but only while the activity is not finishing.
								MapMarker marker = result;
								if (!isFinishing()) {
									try {
										boolean expandPhotos = true;
										Date localTime;
										if (expandPhotos && (marker != null) && (marker.getLocalTime() != null)) localTime = marker.getLocalTime();
										else localTime = new Date();
										if (localTime != null) {
											saveJournalDate(localTime.getTime());
											refreshJournal();
										}
										if (expandPhotos) GuideUtils.showShortToastById(GuideTripJournalActivity.this, R.string.Added_to_your_Journal);
									} catch (Exception e) {
										AppUtils.logException(e, false);
									} finally {
										hideProgress(95);
									}
								}
							}
							@Override
							protected void onPreExecute() {
								showProgress(95);
							}
						};
						task.execute();
					break;
				case 84:
					// The camera image path is read from the setting "C_IMAGE_FILE_NAME_" and
					// turned into a content URI before the task starts.
					File file = new File(settings.getString("C_IMAGE_FILE_NAME_"));
					final Uri uri = AppUtils.getUriForFile(getApplicationContext(), file);
					final AsyncTask<Void,Void,MapMarker>task_ = 
							new AsyncTask<Void,Void,MapMarker>() {
								private MapMarker loadCameraMarker() {
										MapMarker marker = new MapMarker(1);
										Cursor cursor = null;
									try {
										// Waits 1.5 seconds on the background thread. If the
										// activity finishes meanwhile, it returns null without
										// saving, and onPostExecute then does nothing.
										Thread.sleep(1500);
										if (isFinishing()) return null;
										marker.sourceId = CommonUtils.newLocalPngName();
										final Location location = LocationCache.getInstance().getFreshLocation();
										if (location != null){
											marker.setLatitude(location.getLatitude());
											marker.setLongitude(location.getLongitude());
										}
										// Unlike the gallery path, there is no EXIF read here: the
										// location comes from the cache and the time from the
										// media store's DATE_ADDED.
										String[] filePathColumn = {MediaStore.Images.ImageColumns.DATE_ADDED};
										cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
										if (cursor == null) return getJournalManager().saveJournalEntryFromUri(marker, uri, getApplicationContext(), GuideTripJournalActivity.this, MtripDao.getInstance(getApplicationContext()));
										cursor.moveToFirst();
										final int dateAdded = cursor.getColumnIndex(filePathColumn[0]);
										if (dateAdded != -1)
											marker.setTimeFromLocal((cursor.getLong(dateAdded))*1000);
									} catch (Exception e_) {AppUtils.logException(e_, false);
									} finally {AppUtils.closeCursor(cursor);}
									return getJournalManager().saveJournalEntryFromUri(marker, uri, getApplicationContext(), GuideTripJournalActivity.this, MtripDao.getInstance(getApplicationContext()));
								}
								@Override
								protected MapMarker doInBackground(Void... params) {
									return loadCameraMarker();
								}
								@Override
								protected void onPostExecute(MapMarker result) {
									MapMarker marker = result;
									if (!isFinishing()) {
										try {
											final Date localTime;
											if ((marker != null) && (marker.getLocalTime() != null)) localTime = marker.getLocalTime();
											else localTime = new Date();
											if (localTime != null) {
												saveJournalDate(localTime.getTime());
												refreshJournal();
											}
										} catch (Exception e) {
											AppUtils.logException(e, false);
										} finally {
											hideProgress(95);
										}
									}
								}
								@Override
								protected void onPreExecute() {
									showProgress(95);
								}
							};
							task_.execute();
					break;
				case 44:
					break;
				
				case 249:
					if (imageReturnedIntent != null) {
						// A missing "date" extra gives -1, which is stored unchanged as the
						// journal date.
						final long localTime = imageReturnedIntent.getLongExtra("date", -1);
						saveJournalDate(localTime);
						String action = imageReturnedIntent.getAction();
						// The POI id is stored here for handlePublish or handleShare to consume
						// later. An id of zero or below returns from the whole method, skipping
						// refreshJournal, updatePublishLabel and super.
						if ("send_by_fbk".equalsIgnoreCase(action)) {
							pendingPoiId = imageReturnedIntent.getIntExtra("ID_POI_KEY", -1);
							if (pendingPoiId <= 0) return;
							settings.setSouldShareOnFb(pendingPoiId);
						}
					}
					refreshJournal();
					break;
				default:
					// Any other OK result reloads the strip at its currently selected date.
					if (journalDateFragment != null)
						journalDateFragment.reloadForDate(journalDateFragment.getSelectedDate());
					break;
			}
		}
		updatePublishLabel();
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
	
	@Override
	public final void updatePublishLabel() {
		if (publishTripText != null)
			new AsyncTask<Void,Void,String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						return getString(getJournalManager().hasMainJournalShare()?R.string.Sync:R.string.Publish);
					} catch (Exception e) {AppUtils.logException(e, false);return null;}
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (!isFinishing() && !CommonUtils.isBlank(result) && (publishTripText != null))
						publishTripText.setText(result);
				}
			}.execute();
	}

	@Override
	public void resetJournalState() {
		settings.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(), "IS_MAP_MODE"+GuideTripJournalActivity.class.getName()});
		settings.setBoolean("is_edit_mode", false);
		AppNavigator.openJournalOrMain(this);
	}

	@Override
	public final boolean isShareEnabled() {
		return true;
	}

	@Override
	public final void onPublished() {
		JournalShareLinkDialog.showDialog(getSupportFragmentManager());
	}
	
	@Override
	public final void onSelectionMade(final int requestCode, final int selectedItemIndex) {
		// Item 53 matches the code passed to LoginSelectionDialog in onPublishTripClicked. The
		// publish form opens only once credentials exist.
		if ((selectedItemIndex == 53) && AppSettings.hasUserCredentials(getApplicationContext()))
			PublishJournalFragment.open(getSupportFragmentManager());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((grantResults == null) || (grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		switch (requestCode) {
			case 12:
				// 12 is the camera permission asked by takeCameraPhotoFromActivity: take the photo now.
				AppNavigator.takeCameraPhotoFromActivity(this);
				break;
		}
	}

	@Override
	public final void onSubjectSelected(final int subjectId) {
		if (isFinishing()) return;
		final Context applicationContext = getApplicationContext();
	    settings.setInt("KY_CURRENT_SUBJECT_" + GuideBrowserCheckInListActivity.class.getName() + "_"+AppSession.getInstance(applicationContext).getAppName(), subjectId);
		AppNavigator.openCheckInList(this);
	}

	@Override
	public final void onItemSelected(final int requestCode, final int itemId) {
		switch (requestCode) {
			case 1044:
				switch (itemId) {
					case 12111111:
						SubjectListDialog.showDialog(getSupportFragmentManager());
						break;
					case 12111112:
						JournalNoteEditFragment.open(getSupportFragmentManager());
						break;
					case 12111113:
						AppNavigator.requestGalleryFromActivity(this);
						break;
				}
			break;
		}
	}

	@Override
	public final void onEntrySaved(final int entryMediaId, final long dateTime) {
		saveJournalDate(dateTime);
		refreshJournal();
	}

	@Override
	public void onJournalDeleted() {
		AppNavigator.openJournal(this);
	}

	@Override
	public final void onDayChanged(final int direction) {
		if (journalDateFragment != null) journalDateFragment.selectPosition(direction);
	}

	@Override
	public final void onRefreshRequested() {
		refreshJournal();
	}

	/**
	 * Does nothing unless checkConnection returns true. With credentials and an existing main
	 * share it calls showNoInternetDialog; with credentials and no share it opens the publish
	 * form. Without credentials it shows the login dialog with code 53, whose answer comes back to
	 * onSelectionMade.
	 */
	void onPublishTripClicked() {
		if (checkConnection(R.string.You_are_not_connected_to_the_Internet)) {
			if (AppSettings.hasUserCredentials(getApplicationContext())) {
				if (getJournalManager().hasMainJournalShare()) {
					AppNavigator.showNoInternetDialog(this);
					return;
				}
				PublishJournalFragment.open(getSupportFragmentManager());
				return;
			}
			LoginSelectionDialog.show(getSupportFragmentManager(), 53, 53);
		}
	}

	void onSettingsClicked() {
		JournalSettingsFragment.open(getSupportFragmentManager());
	}

	void onMapToggleClicked(final ToggleButton button) {
		// The setting is written first because refreshCurrentFragment reads the mode from
		// settings. switchView commits synchronously, so the fragment it selects already exists
		// when the index is applied.
		settings.setBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), button.isChecked());
		switchView(button.isChecked());
		refreshCurrentFragment(journalDateFragment.getSelectedIndex());
	}

	void onTakePictureClicked() {
		// The shot comes back under request code 84, read in onActivityResult.
		AppNavigator.takeCameraPhotoFromActivity(this);
	}

	void onAddEntryClicked() {
		// The add menu (list 1044: check-in, note, import) answered in onItemSelected.
		AppNavigator.showJournalDialog(this);
	}

	void onShareJournalClicked() {
		// Opens the same share link dialog that onPublished shows.
		JournalShareLinkDialog.showDialog(getSupportFragmentManager());
	}

}
