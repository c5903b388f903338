/*
 * Full-screen viewer for the photos attached to one point of interest, whose id comes from the
 * "ID_POI_KEY" argument. A cursor from getPhotoCursor feeds the inner PhotoCursorPager. Whenever
 * the selection changes, the pager loads the image, the "n/total" label and the caption, and sets
 * which edit, delete and info icons show. The click listener classes in this package read the
 * package-visible photoPager field, and their dialogs report back through onResult2, onNoteSaved,
 * onItemSelected and onPhotoSourceSelected. Imported photos arrive through MapImportTask
 * callbacks, and list changes are reported to an OnPhotoActionListener host.
 */
package com.velbevik.view.fragment.poiphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Picture;
import com.velbevik.share.ShareHelper;
import com.velbevik.task.MapImportTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.GuideSource;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPager;
import com.velbevik.view.fragment.FacebookShareFragment;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.picture.CaptionDialog;

import java.io.File;
import java.text.DateFormat;

public class PoiPhotoFragment
		extends FacebookShareFragment
		implements
			GestureDetector.OnGestureListener,
			MapImportTask.ImportCallback,
			CaptionDialog.OnNoteSavedListener,
			PhotoSourceDialog.PhotoSourceListener,
			ListDialogFragment.ItemSelectionListener {

	private ZoomableImageView photoImageView;
	private DateFormat dateFormat;
	private View deleteIcon;
	private View editCaptionIcon;
	/**
	 * Flipped by each single tap. updateComment also reads it, so the caption is hidden while the
	 * screen is in full-screen mode.
	 */
	private boolean fullScreen;
	private GestureDetector gestureDetector;
	private View infoButton;
	private View locateIcon;
	private TextView photoCountText;
	/**
	 * Package-visible so the click listeners can read the current file name and position. It is
	 * created in onViewCreated, so it is null before then; several methods here check for that.
	 */
	PhotoCursorPager photoPager;
	private TextView commentText;

	@Override
	public final boolean isAborted() {
		return isActivityUnavailable();
	}

	/**
	 * A result code of -110 skips the refresh. Any other result reloads the cursor, selects the
	 * imported file, and tells the listening activity, or failing that the fragment two levels up,
	 * that the list changed.
	 */
	@Override
	public final void onImportResult(Integer requestCode, Integer resultCode, String fileName) {
		switch (resultCode) {
			case -110 :
				break;
			default : {
				Cursor cursor = getPhotoCursor();

				// Picture.indexOfFileName gives the row of the imported file. If that index falls
				// outside the rows, setCursor leaves the pager as it was.
				photoPager.setCursor(cursor, Picture.indexOfFileName(fileName, cursor));
				if (getActivity() instanceof OnPhotoActionListener) {
					((OnPhotoActionListener) getActivity()).onPhotoListChanged();
				} else if (getParentFragment() != null
						&& getParentFragment().getParentFragment() instanceof OnPhotoActionListener) {
					((OnPhotoActionListener) getParentFragment().getParentFragment()).onPhotoListChanged();
				}
			}
		}
		showError(93);
	}

	@Override
	public final void onImportStarted(int code) {
		showSnackbar(93);
	}

	/**
	 * Lists the pictures of the point of interest named in the arguments, using -1 when the key is
	 * missing. Every reload in this class goes through this method, and subclasses may override
	 * it.
	 */
	protected Cursor getPhotoCursor() {
		return Picture.queryPicturesByPoi(getArguments().getInt("ID_POI_KEY", -1), getDatabase());
	}

	/**
	 * Handles two dialogs whose request codes are the string ids of their messages: the delete
	 * confirmation and the outside-the-map location prompt.
	 */
	@Override
	public final void onResult2(int requestCode, String fileName, Object passback) {
		super.onResult2(requestCode, fileName, passback);
		if (requestCode == R.string.Are_you_sure_to_delete_this_picture) {
			// Works out the selection to restore after the deletion. With 5 photos, deleting index
			// 4 steps back to 3, and deleting index 2 keeps 2, which then points at the following
			// photo. With a single photo the index stays 0, but the screen closes instead.
			int selectedlPicIndex = photoPager.getPosition();
			int count = photoPager.getCount();
			if (selectedlPicIndex == count - 1 && count > 1) {
				selectedlPicIndex--;
			} else if (selectedlPicIndex >= count - 1) {
				selectedlPicIndex = count - 1;
			}

			// The parameter is overwritten with the pager's current file, so this branch deletes
			// the photo on screen rather than whatever name the dialog passed back.
			fileName = photoPager.getCurrent();
			Picture.deleteByFileName(fileName, getDatabase());
			// The cached image files for the name are removed after the database row.
			ImageFileCache.deleteBothVariants(fileName, getActivity().getApplicationContext());

			GuideUtils.showShortToastById(getActivity(), R.string.Done);

			if (getActivity() instanceof OnPhotoActionListener) {
				((OnPhotoActionListener) getActivity()).onPhotoListChanged();
			} else if (getParentFragment() != null
					&& getParentFragment().getParentFragment() instanceof OnPhotoActionListener) {
				((OnPhotoActionListener) getParentFragment().getParentFragment()).onPhotoListChanged();
			}

			// Deleting the only photo leaves nothing to show, so the screen closes the same way
			// the back button closes it. Otherwise a fresh cursor is loaded at the adjusted index.
			if (count == 1) {
				if (getParentFragment() instanceof DialogFragment) {
					((DialogFragment) getParentFragment()).dismiss();
				} else {
					((BaseMtripActivity) getActivity()).handleBackButton();
				}
			} else {
				photoPager.setCursor(getPhotoCursor(), selectedlPicIndex);
			}
		}
		if (requestCode == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
			if (isActivityUnavailable()) {
				return;
			}
			try {
				// the passback string holds "latitude;longitude"
				if (fileName != null) {
					String[] coordinates = fileName.split(";");
					if (coordinates != null && coordinates.length == 2) {
						// Commas are turned into dots so that a coordinate written with a comma
						// decimal separator still forms a valid query; for example "48,85" becomes
						// "48.85".
						AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s,%s",
								coordinates[0].replace(',', '.'),
								coordinates[1].replace(',', '.')),
								getActivity());
						return;
					}
				}

				// Without a usable passback, the coordinates are read again from the current
				// picture's row. Any exception on this path is logged by the catch below.
				Picture picture = Picture.findByFileName(getDatabase(), photoPager.getCurrent());

				AppNavigator.openUriExternal(String.format("https://maps.google.com/maps?q=%s,%s",
						String.valueOf(picture.getLatitude()).replace(',', '.'),
						String.valueOf(picture.getLongitude()).replace(',', '.')),
						getActivity());
			} catch (Exception ex) {
				AppUtils.handleException(ex, false);
			}
			return;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.logActivityView("Poi-Photo");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// 9090 is the request code onItemSelected passes to requestWriteStoragePermission. An
		// empty or denied result shows a dialog offering the settings; a granted one shares the
		// current photo.
		if (requestCode == 9090) {
			if ((grantResults == null || grantResults.length <= 0) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				((BaseMtripActivity) getActivity()).showDialog(getString(R.string.Cancel), getString(R.string.Settings),
						getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
								getString(R.string.app_icone_name)),
						1447);
				return;
			}
			if (photoPager != null) {
				ShareHelper.sharePicture((BaseMtripActivity) getActivity(),
						photoPager.getCurrent());
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_poi_photo_activity_new, container, false);
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		super.onViewCreated(fragmentView, savedInstanceState);

		final Context context = getActivity().getApplicationContext();

		fragmentView.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		// If building the format fails, the error is logged and dateFormat stays null;
		// updateComment passes it to AppUtils.formatDate as it is.
		try {
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
		} catch (Exception ex) {
			AppUtils.handleException(ex, false);
		}

		// A negative selection in the arguments is clamped to the first photo.
		int currentSelection = getArguments().getInt("current_selection", 0);
		if (currentSelection < 0) {
			currentSelection = 0;
		}

		locateIcon = fragmentView.findViewById(R.id.locateOnMapIV);
		editCaptionIcon = fragmentView.findViewById(R.id.editCaptionIV);
		deleteIcon = fragmentView.findViewById(R.id.deleteIV);

		infoButton = fragmentView.findViewById(R.id.infoIB);
		infoButton.setOnClickListener(new InfoClickListener(this));
		infoButton.setVisibility(View.GONE);

		commentText = (TextView) fragmentView.findViewById(R.id.commentTV);
		commentText.setTypeface(FontProvider.getFourthArabicFont(context));

		photoImageView
				= (ZoomableImageView) fragmentView.findViewById(R.id.photoImageView);
		fullScreen = false;
		// Taps and flings on the photo reach this fragment's OnGestureListener methods through the
		// touch listener set below.
		gestureDetector = new GestureDetector(context, this);
		fragmentView.findViewById(R.id.takePictureBtn).setOnClickListener(new TakePictureClickListener(this));

		photoCountText = (TextView) fragmentView.findViewById(R.id.titleNumberOfPhotos);
		RelativeLayout previousPictureRL = (RelativeLayout) fragmentView.findViewById(R.id.previousPictureRL);
		RelativeLayout nextPictureRL = (RelativeLayout) fragmentView.findViewById(R.id.nextPictureRL);
		// Created only after commentText, photoCountText, photoImageView and the icons are
		// assigned, because its constructor calls setPosition, which loads the image and updates
		// the count and comment views. "ZIMAGEFILENAME" is the column the pager reads file names
		// from.
		photoPager = new PhotoCursorPager(getPhotoCursor(),
				previousPictureRL,
				nextPictureRL,
				currentSelection,
				"ZIMAGEFILENAME");
		photoImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		locateIcon.setOnClickListener(new LocateClickListener(this));
		editCaptionIcon.setOnClickListener(new EditCaptionClickListener(this));
		deleteIcon.setOnClickListener(new DeleteClickListener(this));
		fragmentView.findViewById(R.id.shareIV).setOnClickListener(new ShareClickListener(this));
	}

	/**
	 * Returns an empty string before onViewCreated has created the pager.
	 */
	public final String getCurrentPicturePath() {
		if (photoPager == null) {
			return "";
		}
		return photoPager.getCurrent();
	}

	/**
	 * Returning true makes the touch listener consume the down event, so the view keeps receiving
	 * the rest of the gesture for taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float x, float y) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	/**
	 * Each tap switches between full-screen and normal mode. The window flags, both banners and
	 * the banner background change together, and updateComment then hides or restores the caption
	 * for the new state.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		fullScreen = !fullScreen;
		final boolean fullScreen = this.fullScreen;

		final View downBanner = getView().findViewById(R.id.bannerDownGuidePhotoLL);
		final View topBanner = getView().findViewById(R.id.bannerTopGuidePhotoLL);
		final View backgroundBanner = getView().findViewById(R.id.backgroundBannerTopIV);
		final Window w = getActivity().getWindow();

		if (fullScreen) {
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			topBanner.setVisibility(View.GONE);
			downBanner.setVisibility(View.GONE);
			backgroundBanner.setVisibility(View.GONE);
		} else {
			w.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			topBanner.setVisibility(View.VISIBLE);
			downBanner.setVisibility(View.VISIBLE);
			backgroundBanner.setVisibility(View.VISIBLE);
		}

		if (photoPager != null) {
			photoPager.updateComment();
		}
		return true;
	}

	/**
	 * Horizontal swipes page through the photos. More than 250 px of vertical travel rejects the
	 * fling. Over 120 px of horizontal travel at more than 200 px/s moves to the next photo when
	 * swiping left and the previous one when swiping right; for example, x going from 400 to 250
	 * at 900 px/s moves next. The method always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
			if (photoPager != null) {
				photoPager.moveNext();
			}
		} else if ((e2.getX() - e1.getX() > 120) && Math.abs(velocityX) > 200) {
			if (photoPager != null) {
				photoPager.movePrevious();
			}
		} else if ((e1.getY() - e2.getY() > 120) && Math.abs(velocityX) > 200) {} else if (e2.getY() - e1.getY() > 120) {
			Math.abs(velocityX);
		}

		return false;
	}

	/**
	 * Only RESULT_OK results are handled here. Codes 84 and 923 return after handling, while 81
	 * and 83 also reach the superclass, as does every other result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// picture picked from the gallery
				case 81 :
				case 83 :
					if (result != null) {
						// Gallery and camera imports both run with request code 83 and the POI id,
						// and report back through onImportResult and onImportStarted.
						new MapImportTask(
								83,
								this)
						.
								execute(result.getData(),
										getArguments().getInt(
												"ID_POI_KEY", -1));
					}

					break;
				// picture taken with the camera
				case 84 :
					// The camera image path is read from the activity's preferences under
					// "C_IMAGE_FILE_NAME_" and turned into a Uri for the import.
					File file = new File(((BaseMtripActivity) getActivity()).getPrefs().getString(
							"C_IMAGE_FILE_NAME_"));
					Uri imageUri = AppUtils.getImageUri(getActivity()
							.getApplicationContext(), file);
					new MapImportTask(
							83,
							this)
							.execute(imageUri, getArguments().getInt(
									"ID_POI_KEY", -1));
					return;
				// location chosen on the map
				case 923 :
					if (result != null) {
						Bundle locationBundle = result
								.getBundleExtra("LOCATION_BUNDLE_KEY");
						if (locationBundle != null) {
							double lat = locationBundle
									.getDouble("center_latitude_key");
							double lng = locationBundle
									.getDouble(
											"center_longitude_key");

							// The centre chosen on the map becomes the current photo's stored
							// location and is saved at once.
							Picture picture = Picture.findByFileName(getDatabase(), photoPager.getCurrent());
							picture.setLatitude(lat);
							picture.setLongitude(lng);

							Picture.savePicture(picture, false, getDatabase());
						}
					}
					return;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Closes the pager, which holds the photo cursor, then drops the view references and the date
	 * format.
	 */
	@Override
	public void onDestroy() {
		if (photoPager != null) {
			photoPager.close();
		}
		dateFormat = null;
		deleteIcon = null;
		editCaptionIcon = null;
		locateIcon = null;
		infoButton = null;
		super.onDestroy();
	}

	/**
	 * Code 304, the code onItemSelected passes to shareWithLogin, shares the current photo's
	 * bitmap. Every code is still passed to the superclass afterwards.
	 */
	@Override
	protected final void shareContent(int requestCode) {
		if (requestCode == 304) {
			String fileNameForSelectedPicture = photoPager.getCurrent();
			sharePhoto(getDataManager().loadBitmap(fileNameForSelectedPicture, getActivity().getApplicationContext()),
					requestCode);
		}
		super.shareContent(requestCode);
	}

	/**
	 * For code 304, stores the current file name and the POI id, as a string that is "-1" when the
	 * argument is missing, as a pending post keyed "picture_" plus the file name. Sharing the same
	 * photo again therefore reuses one key.
	 */
	@Override
	protected final void queueShare(int requestCode) {
		if (requestCode == 304) {
			Bundle b = new Bundle();
			String fileName = photoPager.getCurrent();
			b.putString("picture_local", fileName);
			b.putString("poi_id", getArguments().getInt("ID_POI_KEY", -1) + "");
			getDatabase().savePost("picture_" + fileName, b);
		}
		super.queueShare(requestCode);
	}

	/**
	 * Handles the share options list, request code 1046. One entry opens the postcard screen for
	 * the current file, one shares the file after a storage permission check, and one shares
	 * through shareWithLogin with code 304. Other positions are ignored.
	 */
	@Override
	public final void onItemSelected(int requestCode, int position) {
		if (requestCode == 1046) {
			switch (position) {
				case 12111111 :
					AppNavigator.openPostCardWithFile(getArguments().getInt(
							"ID_POI_KEY",
							-1), getActivity(),
							photoPager.getCurrent(), GuideSource.MORE_PICTURE, getActivity().getIntent());
					break;
				case 12111112 :
					// The returned code picks the path. 1140 does nothing here, 1149 shows the
					// dialog offering the settings, and any other value shares at once; 9090 is
					// the code onRequestPermissionsResult looks for.
					int permissionCode = requestWriteStoragePermission(9090);
					switch (permissionCode) {

						case 1140 :
							break;
						case 1149 :
							AppNavigator.showOkDialog(getChildFragmentManager(),
									getString(R.string.Cancel),
									getString(R.string.Settings),
									getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
											getString(R.string.app_icone_name)),
									1447,
									null);
							break;
						default :
							ShareHelper.sharePicture((BaseMtripActivity) getActivity(),
									photoPager.getCurrent());
					}
					break;

				case 12111113 :
					shareWithLogin(304);
					break;
				default :
					break;
			}
		}
	}

	/**
	 * The first parameter is used as the picture's file name to find its row. The notes become the
	 * caption and the date replaces the picture's time before the save; then the count label and
	 * caption are redrawn.
	 */
	@Override
	public final void onNoteSaved(String planTitle, String planNotes, long date) {
		MtripDao daos = getDatabase();
		Picture picture = Picture.findByFileName(daos, planTitle);
		picture.setTimeMillis(date);
		picture.caption = planNotes;

		Picture.savePicture(picture, false, daos);

		if (photoPager != null) {
			photoPager.updatePhotoCount();
			photoPager.updateComment();
		}
	}

	/**
	 * Position 0 of the photo source dialog opens the gallery and 1 the camera; other positions
	 * are ignored.
	 */
	@Override
	public final void onPhotoSourceSelected(int position) {
		if (position == 0) {
			AppNavigator.requestGalleryFromFragment(this);
		} else if (position == 1) {
			AppNavigator.takeCameraPhotoFromBaseFragment(this);

		}
	}

	@Override
	public final Context getContext2() {
		return getActivity().getApplicationContext();
	}

	/**
	 * Implemented by the host activity or by the fragment two levels up. It is notified after an
	 * import result other than -110 and after each deletion.
	 */
	public static interface OnPhotoActionListener {

		public abstract void onPhotoListChanged();

	}

	/**
	 * Connects CursorPager's navigation to this screen's views. Each position change loads the
	 * image and refreshes the n/total label and the caption. The enable hooks tint the arrow text
	 * and enable or disable the arrow containers.
	 */
	final class PhotoCursorPager
			extends
			CursorPager {

		public PhotoCursorPager(Cursor cursor, View previousView, View nextView, int selection, String imageFileColumn) {
			super(cursor, previousView, nextView, selection, imageFileColumn);
			setPosition(position);
		}

		/**
		 * Shows the 1-based position over the row count; for example, position 2 of 5 rows gives
		 * "3/5". An empty cursor or a position past the end clears the label.
		 */
		private void updatePhotoCount() {
			int total = cursor.getCount();
			int selected = getPosition() + 1;
			if (total > 0 && selected <= total) {
				photoCountText.setText(String.format("%d/%d", selected, total));
			} else {
				photoCountText.setText("");
			}
		}

		/**
		 * The caption is hidden in full-screen mode and for pictures with a positive mtripId.
		 * Otherwise it shows the caption and date separated by a blank line, or whichever of the
		 * two exists, and it is hidden when neither does.
		 */
		private void updateComment() {

			Picture picture = Picture.findByFileName(getDatabase(), getCurrent());

			if (fullScreen || (picture != null && picture.mtripId > 0)) {
				commentText.setVisibility(View.GONE);
				return;
			}

			String caption = null;
			String date = null;

			if (picture != null) {
				commentText.setVisibility(View.VISIBLE);
				boolean captionSet = picture.caption != null && picture.caption.length() > 0;
				if (captionSet) {
					caption = picture.caption;
				}
				if (picture.getLocalTime() != null) {
					date = AppUtils.formatDate("EEEE MMM. d H:mm",
							picture.getLocalTime(),
							dateFormat,
							getActivity().getApplicationContext());
				}
			}

			if (caption != null && date != null) {
				commentText.setText(String.format("%s\n\n%s", caption, date));
			} else if (caption != null) {
				commentText.setText(caption);
			} else if (date != null) {
				commentText.setText(date);
			} else {
				commentText.setVisibility(View.GONE);
			}
		}

		@Override
		public final void setCursor(Cursor cursor, int newSelection) {
			// A selection outside the cursor's rows leaves the pager unchanged.
			if (cursor != null
					&& cursor.getCount() != 0
					&& newSelection >= 0 && newSelection < cursor.getCount()) {
				cursor.moveToPosition(newSelection);
			} else {
				return;
			}

			String fileName
					= cursor.getString(
							cursor.getColumnIndex(columnName));

			// The ZIDMTRIP value tells showPhoto whether the delete and edit icons are offered for
			// this row.
			int picturePkID = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));

			showPhoto(fileName, picturePkID);

			super.setCursor(cursor, newSelection);

			updatePhotoCount();
			updateComment();
		}

		/**
		 * Does nothing for a missing or empty cursor. Unlike setCursor, it loads the image through
		 * loadImageByMode and does not call showPhoto, so the icon visibility is not updated here.
		 */
		@Override
		public final void setPosition(final int selection) {
			if (cursor == null || cursor.getCount() == 0) {
				return;
			}
			cursor.moveToPosition(selection);
			ImageLoader.loadImageByMode(
					cursor.getString(cursor.getColumnIndex(columnName)),
					photoImageView,
					false);

			updatePhotoCount();
			updateComment();

			super.setPosition(selection);
		}

		/**
		 * loadCurrentPhoto takes the ZIDMTRIP id from whichever cursor row it is on at the time of
		 * the call.
		 */
		@Override
		public final void onMovedPrevious() {
			loadCurrentPhoto();
			updatePhotoCount();
			updateComment();
		}

		private void loadCurrentPhoto() {
			String fileName = getCurrent();
			// Without a cursor the id stays -1, which showPhoto treats as a local picture and
			// offers delete and edit for it.
			int pk = -1;
			if (cursor != null) {
				pk = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
			}

			showPhoto(fileName, pk);
		}

		@Override
		public final void onMovedNext() {
			loadCurrentPhoto();
			updatePhotoCount();
			updateComment();
		}

		/**
		 * Tints the arrow text inside the container with CursorPager's enabled or disabled colour,
		 * then enables or disables the container. A view that is not a ViewGroup only has its
		 * enabled state set.
		 */
		@Override
		public final void setNextEnabled(View view, boolean flag) {
			if (view instanceof ViewGroup) {
				TextView textView = (((TextView) ((ViewGroup) view).
						findViewById(R.id.nextPictureIV)));
				if (flag) {
					textView.setTextColor(enabledColor);
				} else {
					textView.setTextColor(disabledColor);
				}
			}
			view.setEnabled(flag);
		}

		/**
		 * Mirrors setNextEnabled for the previous arrow's container and text.
		 */
		@Override
		public final void setPreviousEnabled(View view, boolean flag) {
			if (view instanceof ViewGroup) {
				TextView textView = (((TextView) ((ViewGroup) view)
						.findViewById(R.id.previousPictureIV)));
				if (flag) {
					textView.setTextColor(enabledColor);
				} else {
					textView.setTextColor(disabledColor);
				}
			}
			view.setEnabled(flag);
		}

		private void showPhoto(String fileName, int fromServerPK) {
			ImageLoader.loadImage(photoImageView, fileName, fromServerPK);

			if (locateIcon != null) {
				locateIcon.setVisibility(View.GONE);
			}

			try {
				infoButton.setVisibility(CommonUtils.isBlank(Picture.getCopyrightInfo(getDatabase(), fileName)) ? View.GONE
						: View.VISIBLE);
				// pictures coming from the server can't be deleted or edited
				if (fromServerPK <= 0) {
					deleteIcon.setVisibility(View.VISIBLE);
					editCaptionIcon.setVisibility(View.VISIBLE);
				} else {
					deleteIcon.setVisibility(View.GONE);
					editCaptionIcon.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// If the lookup throws, only the info button is hidden; the delete and edit icons
				// keep their last state.
				if (infoButton != null) {
					infoButton.setVisibility(View.GONE);
				}
			}
		}

	}
}
