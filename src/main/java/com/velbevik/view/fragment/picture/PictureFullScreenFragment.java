/*
 * Abstract full-screen picture viewer. Subclasses supply the picture cursor, the DAO and the load,
 * save, delete, location and result hooks. The inner CursorPager subclass pages through the
 * cursor's ZIMAGEFILENAME column and keeps the photo, the "n/total" counter and the caption in
 * step. Touches on the photo go through a GestureDetector, so horizontal flings page and single
 * taps toggle full-screen mode. Toolbar buttons open caption, delete, share and locate flows whose
 * answers return through onResult2, onItemSelected, onActivityResult and
 * onRequestPermissionsResult, keyed by request codes or string resource ids. The slider is built
 * in onActivityCreated, once the view exists, and closed and cleared in onDestroy, so several
 * handlers check it for null.
 */
package com.velbevik.view.fragment.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.BaseDao;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.JournalDao;
import com.velbevik.model.Picture;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.album.ShareOptionsDialog;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPager;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.journal.AlbumFragment;
import com.velbevik.view.fragment.journal.EntryEditorFragment;
import com.velbevik.view.journal.GuideTripJournalAlbumActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteAlbumActivity;

import java.io.File;

public abstract class PictureFullScreenFragment extends FacebookShareFragment implements GestureDetector.OnGestureListener,
				MapImportTask.ImportCallback, CaptionDialog.OnNoteSavedListener, DialogResultHelper.ResultListener,
				ListDialogFragment.ItemSelectionListener {
	
	/**
	 * Start row taken from the "current_selection" argument, raised to 0 when negative.
	 */
	protected int selectedIndex;
	/**
	 * True while the banners are hidden; the slider's updateComment reads it to hide the caption.
	 */
	private boolean fullScreen;
	private GestureDetector  gestureDetector;
	
	/**
	 * Package-private so LocateOnMapListener can read the current file name and position. It is
	 * null before onActivityCreated and after onDestroy.
	 */
	PictureSliderAdapter slider;

	private TextView commentView;

	private TextView photoCountView;

	private ZoomableImageView photoView;
		
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_album_picture_full_sreen_activity, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Context applicationContext = getActivity().getApplicationContext();
		commentView = (TextView) view.findViewById(R.id.commentTV);
		commentView.setTypeface(FontProvider.getPrimaryArabicFont(applicationContext));
		
		
		photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
		
        fullScreen = false;
        gestureDetector = new GestureDetector(getActivity().getApplicationContext(), this); 
        
        // The camera button is always hidden here, but it is still wired to TakePictureListener.
        View button = view.findViewById(R.id.takePictureBtn);
        AppUtils.isCameraCanBeStarted(applicationContext);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new TakePictureListener(this)); 	
        
        photoCountView = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
        
        // Every touch on the photo is forwarded to the detector, which lets onDown, onFling and
        // onSingleTapUp below drive paging and full-screen toggling.
        photoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
        
        View locateOnMapIV = view.findViewById(R.id.locateOnMapIV);
        locateOnMapIV.setVisibility(View.VISIBLE);
        locateOnMapIV.setOnClickListener(new LocateOnMapListener(this));
        
        // The slider is read when the button is clicked, not when it is wired, because it is only
        // created later in onActivityCreated.
        view.findViewById(R.id.editCaptionIV).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				CaptionDialog.open(getChildFragmentManager(), slider.getCurrent());
			}
		});
    	
        view.findViewById(R.id.deleteIV).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The string resource id doubles as the request code, and onResult2 matches it to
				// carry out the deletion.
				AppNavigator.showCancelOkDialog(getChildFragmentManager(),
						getString(R.string.delete),
						getString(R.string.Are_you_sure_to_delete_this_picture), R.string.Are_you_sure_to_delete_this_picture,
						getActivity().getApplicationContext());
			}
		});
        
        view.findViewById(R.id.shareIV).setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// hasPicture decides per file whether there is anything to share. The option
				// chosen in the share dialog comes back through onItemSelected.
				if (hasPicture(slider.getCurrent())) {
					ShareOptionsDialog.show4(getChildFragmentManager());
				} else {
					AppNavigator.showInfoDialogOnly(((BaseMtripActivity) getActivity()), getString(R.string.No_Pictures));
				}
			}
		});
	}

	protected abstract boolean hasPicture(String filename);
	
	@Override
	public final void onItemSelected(final int requestCode, final int resultCode) {
		// Only request 1046 is handled. The postcard route forwards the activity's intent only
		// outside journal mode, and email builds its intent off the main thread in ShareTask.
		if (requestCode == 1046) {
			switch (resultCode) {
				case 12111111:// postcard
					if (isJournalMode()) {
						AppNavigator.openPostCardJournal(getArguments().getInt("id_poi_key_of_br"), getActivity(), slider.getCurrent(), GuideSource.MORE_PICTURE);
					}else {
						AppNavigator.openPostCardWithFile(getArguments().getInt("id_poi_key_of_br"), getActivity(), slider.getCurrent(), GuideSource.MORE_PICTURE,((BaseMtripActivity)getActivity()).getIntent());
					}
					break;
				case 12111112:// email
					if (slider != null) {
							new ShareTask().execute(slider.getCurrent());
					}
					break;
				case 12111113:// facebook
					// 304 is the same request code that shareContent answers by loading and
					// posting the current bitmap.
					shareWithLogin(304);				
					break;
	
				default:
					break;
			}
	
		}
	}
	
	/**
	 * Journal mode holds when this fragment is an AlbumFragment or is hosted by either journal
	 * album activity. It selects the postcard route and the bitmap source used in ShareTask.
	 */
	private boolean isJournalMode() {
		return this instanceof AlbumFragment || 
				getActivity() instanceof GuideTripJournalAlbumActivity ||
				getActivity() instanceof GuideTripJournalEditNoteAlbumActivity;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK with codes 84, 91 or 923 is handled here. Everything else, including a
		// cancelled result for those codes, goes to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 84) {
				Intent intent = new Intent();
				// Request 84 rebuilds a file Uri from the path kept in the activity's prefs under
				// C_IMAGE_FILE_NAME_ and hands it to the subclass through sendResult.
				final String imagePath =((BaseMtripActivity) getActivity()).getPrefs().getString("C_IMAGE_FILE_NAME_");
				Uri fileUri = AppUtils.getFileUri(getActivity().getApplicationContext(),new File(imagePath));
				intent.setData(fileUri);
				
				sendResult(intent);
				return;
			} else if (requestCode == 91) {
				shareWithLogin(304);
				return;
			}else if (requestCode == 923) {
				if (data != null) {
					// Request 923 applies the centre coordinates from the returned location bundle
					// to the current picture. Missing data or a missing bundle leaves the picture
					// unchanged.
					Bundle locationBundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
					if (locationBundle != null) {
						setLocation(locationBundle.getDouble("center_latitude_key"),
								locationBundle.getDouble("center_longitude_key"), slider.getCurrent());
					}
				}
				
				return;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 9090 shares by email only if the first requested permission was granted.
		// Otherwise it shows a Cancel/Settings dialog under request code 1447.
		if (requestCode == 9090) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start share
    			if (slider != null) {
    					new ShareTask().execute(slider.getCurrent());
    			}
            } else {
                // Share was requested,  but request was denied.
            	((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings),
						getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, 
								getString(R.string.app_icone_name)),
								1447);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The slider is closed before the fields are cleared. After that, onNoteSaved finds a null
		// slider and returns early.
		if (slider != null) 
			slider.close();
		
		photoCountView = null;
		commentView = null;
		photoView = null;
		slider = null;
		gestureDetector = null;
		gestureDetector = null;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onViewCreated, so getView() can supply the previous and next buttons for the
		// slider.
		selectedIndex = getArguments().getInt("current_selection");
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		slider = new PictureSliderAdapter(getCursor(), getView().findViewById(R.id.previousPictureRL),
				getView().findViewById(R.id.nextPictureRL), selectedIndex, "ZIMAGEFILENAME");
	}
	
	@Override
	public boolean onDown(final MotionEvent e) {
		// Returning true claims the gesture. Otherwise the touch listener would return false on
		// ACTION_DOWN, and the detector would not get the later events that onFling and
		// onSingleTapUp depend on.
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// Flings that drift more than 250 px vertically are ignored. A leftward move over 120 px
		// with more than 200 px/s horizontal speed pages forward, and a rightward one pages back.
		// For example, x going from 400 to 250 with velocityX -800 calls moveNext.
		if(Math.abs(e1.getY()-e2.getY()) > 250.0F)
			return false;
		
		if(e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {            	
            if (slider !=null) {
            	slider.moveNext();
            }
		} else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
			if (slider !=null) {
				slider.movePrevious();
			}
		}
		
		// Vertical swipes are not handled
		if(e1.getY() - e2.getY() > 120.0F && Math.abs(velocityX) > 200.0F){
		} else if (e2.getY() - e1.getY() > 120.0F && Math.abs(velocityX) > 200.0F) {
		}
		return false;
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
        // Each tap flips the mode. Full screen adds FLAG_FULLSCREEN and hides both banners and the
        // top background; the other mode forces non-full-screen and shows them again.
        fullScreen = !fullScreen;
        
        boolean fullscreen = fullScreen;
		View bannerDown = getView().findViewById(R.id.bannerDownGuidePhotoLL);
		View bannerTop = getView().findViewById(R.id.bannerTopGuidePhotoLL);
		View topBackground = getView().findViewById(R.id.backgroundBannerTopIV);
		Window window = getActivity().getWindow();
		
        if (fullscreen) {
             // If we are in fullscreen mode
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			bannerTop.setVisibility(View.GONE);
			bannerDown.setVisibility(View.GONE);
			topBackground.setVisibility(View.GONE);
        }
        else {
        	int style = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        	
			window.addFlags(style);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			bannerTop.setVisibility(View.VISIBLE);
			bannerDown.setVisibility(View.VISIBLE);
			topBackground.setVisibility(View.VISIBLE);
        }
        // The caption follows the mode through updateComment: it is hidden in full screen and
        // redrawn otherwise.
        if (slider != null) {
        	slider.updateComment();
		}
        return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}
	
	/**
	 * Ties CursorPager paging to the fragment's views, using the inherited cursor, columnName,
	 * position and enabled/disabled colours.
	 */
	private final class PictureSliderAdapter extends CursorPager {
		public PictureSliderAdapter(Cursor cursor, View prevBtn, View nextBtn, int startPosition,  String strg) {
			super(cursor, prevBtn, nextBtn, startPosition, strg);
			// Re-applies the inherited position through the override below, so the first photo,
			// counter and caption are drawn during construction.
			setPosition(position);
		}

		@Override
		public final void setPosition(int newPosition) {
			// A null or empty cursor leaves the views untouched. Otherwise the cursor is moved
			// first, so the file name comes from the requested row before the superclass records
			// the position.
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}else {
				cursor.moveToPosition(newPosition);
				String path = cursor.getString(cursor.getColumnIndex(columnName));
				showPhoto(path);
				updateCounter();
				updateComment();
				super.setPosition(newPosition);
			}
		}

		private void updateCounter() {
			// For example, position 2 in a 5-row cursor shows "3/5". A zero count or a position
			// past the end clears the text.
			final int total = cursor.getCount();
			// Counting from 0 looks strange for the user
			final int current = getPosition() + 1;
			// Do not show "0/0" if no pictures are available
			if (total > 0 && current <= total) {
				photoCountView.setText(String.format("%d/%d", current, total));
			} else {
				photoCountView.setText("");
			}
		}

		private void updateComment() {
			// Shared by paging, tapping and caption edits, so the caption stays hidden whenever
			// full screen is on.
			if (fullScreen) {
				commentView.setVisibility(View.GONE);
			}else {
				showComment(getCurrent(), commentView);
			}
		}

		@Override
		public final void setNextEnabled(View v, boolean isEnabled) {
			// Only a ViewGroup gets its inner arrow text recoloured. Any view is enabled or
			// disabled, so clickability matches the colour.
			if (v instanceof ViewGroup) {
				TextView next = (TextView) ((ViewGroup)v).findViewById(R.id.nextPictureIV);
				if (isEnabled) {
					next.setTextColor(enabledColor);
				}else {
					next.setTextColor(disabledColor);
				}
			}
			v.setEnabled(isEnabled);
		}

		@Override
		public final void setPreviousEnabled(View v, boolean isEnabled) {
			// Mirrors setNextEnabled for the previous button's inner text.
			if (v instanceof ViewGroup) {
				TextView prev = (TextView) ((ViewGroup)v).findViewById(R.id.previousPictureIV);
				if (isEnabled) {
					prev.setTextColor(enabledColor);
				}else {
					prev.setTextColor(disabledColor);
				}
			}
			v.setEnabled(isEnabled);
		}

		@Override
		public final void onMovedNext() {
			// Both move callbacks redraw the same three parts from the current file name.
			showCurrentPhoto();
			updateCounter();
			updateComment();
		}

		@Override
		public final void onMovedPrevious() {
			showCurrentPhoto();
			updateCounter();
			updateComment();
		}

		private void showCurrentPhoto() {
			showPhoto(getCurrent());
		}
		
		private void showPhoto(String path) {
			// The file name becomes a path through EntryEditorFragment.getImagePath. The loader
			// mode depends on whether the subclass DAO is a JournalDao.
			ImageLoader.loadImageByMode(EntryEditorFragment.getImagePath(path), photoView, getDao() instanceof JournalDao);
		}

		@Override
		public final void setCursor(Cursor cursor, int position) {
			// Ignores empty cursors and positions outside the cursor's rows.
			if (cursor == null || cursor.getCount() == 0 || position < 0 || position >= cursor.getCount()) {
				return;
			}else {
				// Used after deletion and import. The new cursor is positioned and its photo shown
				// before the superclass takes it, and then the counter and caption are refreshed.
				cursor.moveToPosition(position);
				showPhoto(cursor.getString(cursor.getColumnIndex(columnName)));
				super.setCursor(cursor, position);
				updateCounter();
				updateComment();
			}
		}
	}
	
	@Override
	protected final void shareContent(int requestCode) {
		// Request 304 loads the current picture through the subclass DAO and posts it. The
		// superclass shareContent runs afterwards for every code.
		if (requestCode == 304) {
			String filename = slider.getCurrent();
			
			Bitmap bitmap = getDao().loadBitmap(filename, getActivity().getApplicationContext());

			sharePhoto(bitmap, requestCode);
		}
		super.shareContent(requestCode);
	}
		
	@Override
	protected final void queueShare(int requestCode) {
		// Request 305 stores a pending post keyed "postcard_" plus the file name, with the file
		// under picture_local. The toast is shown for every code.
		if (requestCode == 305) {
			Bundle params = new Bundle();
			String fileName = slider.getCurrent();
			params.putString("picture_local", fileName);

			getDatabase().savePost("postcard_".concat(String.valueOf(fileName)), params);
		}
		GuideUtils.showShortToastById(getActivity(),
				R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
	}

	@Override
	public final void onNoteSaved(String filename, String caption, long timeMillis) {
		if (slider == null) {
			return;
		}
		
		// findItem's result is used without a null check, so the file name must match a stored
		// picture. The dialog's time and caption are saved before the views are redrawn.
		Picture pic = findItem(filename);
		
		pic.setTimeMillis(timeMillis);
		pic.caption = caption;

		saveItem(pic);
		
		slider.updateCounter();
		slider.updateComment();
	}
	
	protected abstract void showComment(String filename, TextView commentTV);
	
	protected abstract org.mapsforge.a.a.a_2 getCurrentLocation();

	@Override
	public final void onResult2(int requestCode, String tag, Object data) {
		if (requestCode == R.string.Are_you_sure_to_delete_this_picture) {
			// The target position is computed before deleting. Deleting the last of 5 (position 4)
			// moves to 3; a middle index is kept, so the next picture slides into it; a single
			// picture stays at 0.
			int position = slider.getPosition();
			int count = slider.getCount();
			
			if (position == count - 1 && count > 1) {
				position =count - 2;
			}else if (position >= count - 1){
				position = count - 1;
			}
			
			// A failed delete only shows an error message; the refresh below still runs.
			if (!deletePicture(slider.getCurrent())) {
				((BaseMtripActivity) getActivity()).showErrorMessage(R.string.The_picture_can_t_be_deleted__Please_try_later);
			}
			
			// An EntryEditorListener activity refreshes itself. Otherwise, deleting the only
			// picture closes the parent dialog or goes back, and any other count reloads the
			// cursor at the computed position.
			if (getActivity() instanceof EntryEditorFragment.EntryEditorListener) {
				((EntryEditorFragment.EntryEditorListener) getActivity()).onRefreshRequested();
			}else if (count == 1) {
				if (getParentFragment() instanceof DialogFragment) {
					((DialogFragment)getParentFragment()).dismiss();
				}else {
					((BaseMtripActivity) getActivity()).handleBackButton();
				}
			}else {
				slider.setCursor(getCursor(), position);
			}
		}
		// Answers the outside-map dialog opened by LocateOnMapListener, and does nothing without
		// internet. A tag like "32.5;13.1" splits into two parts, commas become dots, and a
		// maps.google.com query for that point is opened externally. Any other tag falls back to
		// getCurrentLocation.
		if (requestCode == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
			if(!isInternetConnected()) return;
			
			try{
				String [] items = null;
				if (tag != null) {
					items = tag.split(";");
				}
				
				if (items != null && items.length == 2) {
					AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s,%s",
							items[0].replace(',', '.'),
							items[1].replace(',', '.')), getActivity());
				}else {
					org.mapsforge.a.a.a_2 location = getCurrentLocation();
					if (location != null) {
						AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s,%s", 
								String.valueOf(location.getLatitude()).replace(',','.'), 
								String.valueOf(location.getLongitude()).replace(',', '.')), getActivity());
					}
				}
			
			}catch (Exception e) {
				// Any parsing or launch failure is logged, not rethrown.
				AppUtils.logException(e, false);
			}	
		}
	}
	
	@Override
	public final void onAccepted(int requestCode, String tag, Object data) {
	}

	@Override
	public final void onDismissed(int requestCode) {
	}
	
	@Override
	public final boolean isAborted() {
		// The import task's abort check is whether the activity is unavailable.
		return isActivityUnavailable();
	}

	@Override
	public final void onImportResult(Integer type, Integer importedCount, String filename) {
		// Any count other than -110 reloads the cursor and moves the slider to the imported file's
		// row. setCursor ignores the call if that index is out of range.
		if(!importedCount.equals(-110)){	
			Cursor cursor = getCursor();
			slider.setCursor(cursor, Picture.indexOfFileName(filename, cursor));
		}
	}

	@Override
	public final void onImportStarted(int overallFiles) {
		showSnackbar(93);
	}

	@Override
	public final Context getContext2() {
		// Always the application context, never the activity itself.
		return getActivity().getApplicationContext();
	}
	
	/**
	 * LocateOnMapListener reads the current picture through loadItem, while onNoteSaved uses
	 * findItem.
	 */
	protected abstract Picture loadItem(String filename);
	
	protected abstract Picture findItem(String filename);
	
	protected abstract void saveItem(Picture item);
	
	protected abstract Cursor getCursor();
	
	protected abstract BaseDao getDao();
	
	protected abstract boolean deletePicture(String item);
	
	/**
	 * Receives the coordinates returned by request 923 for the current file name.
	 */
	protected abstract void setLocation(double latitude, double longitude, String filename);
	
	protected abstract void sendResult(Intent data);
	
	/**
	 * Called by LocateOnMapListener after an in-map picture's coordinates are stored.
	 */
	protected abstract void updateItem(int position, Picture picture);
	
	/**
	 * Builds an image share intent off the main thread for the file name passed to execute, then
	 * starts it on the main thread.
	 */
	public final class ShareTask  extends AsyncTask {
		@Override
		protected final void onPreExecute() {
	    	// The snackbar only appears when the activity is available and online; doInBackground
	    	// runs either way.
	    	if (isActivityUnavailable()) {
				return;
			}
			if (!isInternetConnected()) {
				return;
			}
			showSnackbar(93);
	        super.onPreExecute();
	    }
		
		public ShareTask() {}
		
		@Override
		protected final Object doInBackground(Object... params) {
			return buildShareIntent(params);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Intent intent  = (Intent) result;
			if (isActivityUnavailable()) {
				return;
			}
			((BaseMtripActivity) getActivity()).isValid("Picture", "Share", "Email");
			
			// A null intent skips startActivity, and showError(93) runs whether or not an intent
			// was started.
			if (intent != null) {
				startActivity(intent);
			}
			showError(93);
			super.onPostExecute(result);
		}
		
		/**
		 * Returns null on an exception or when no file name is given. Otherwise it returns the
		 * intent even when no bitmap loaded, in which case the intent has no EXTRA_STREAM.
		 */
		private Intent buildShareIntent(Object... params) {
			try {
				if (params != null && params.length > 0) {
					String filename = (String) params[0];
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					Context context = getActivity().getApplicationContext(); 
					Bitmap bitmap = null;
					// Journal pictures come from the trip session; other pictures load through the
					// data manager only if ImageFileCache finds the file. The bitmap is inserted
					// into MediaStore with the caption as its description, and the returned Uri
					// becomes the stream.
					if (isJournalMode()) {
						bitmap = getTripSession().loadBitmap(filename, context);
						if (bitmap != null) {
							shareIntent.putExtra(Intent.EXTRA_STREAM, 
								Uri.parse(MediaStore.Images.Media
									.insertImage(getActivity().getContentResolver(), 
										bitmap, filename, Picture.getCaptionByFileName(getDatabase(), filename))));
				        	
						}
					}else {
						if (ImageFileCache.fileExists(filename, context)) {
							bitmap = getDataManager().loadBitmap(filename, context);
							if (bitmap != null) {
								shareIntent.putExtra(Intent.EXTRA_STREAM, 
									Uri.parse(MediaStore.Images.Media
										.insertImage(getActivity().getContentResolver(), 
											bitmap, filename, Picture.getCaptionByFileName(getDatabase(), filename))));
							}
						}
					}
					return shareIntent;
				}
				
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
			return null;
		}
	}
}
