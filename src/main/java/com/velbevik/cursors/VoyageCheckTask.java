/*
 * Checks on a background thread whether a picture with the given file name is already stored, then
 * chooses the follow-up UI on the main thread. A stored picture opens the child dialog for
 * requestCode; otherwise, once storage is confirmed, the photo-source dialog or the gallery opens.
 * Message 95 is sent before the check and posted after it.
 */
package com.velbevik.cursors;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.model.Picture;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

public final class VoyageCheckTask {
	public static void runCheck(final BaseMtripFragment fragment, final String fileName, final int requestCode, final MtripDao dao) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				try {
					// Any lookup failure is swallowed and counts as not found, so the picker path
					// runs instead.
					result = Picture.existsByFileName(fileName, dao);
				} catch (Exception ex) {

				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Once the fragment's activity is gone, nothing is shown and message 95 is not
				// posted.
				if (!fragment.isActivityUnavailable()) {
					if (result) {
						AppNavigator.openChildFragmentDialog(fragment, requestCode);
					} else if (((BaseMtripActivity) fragment.getActivity()).ensureStorageAvailable()) {
						// A device without a camera goes straight to the gallery; with a camera,
						// the photo-source dialog is shown.
						if (AppUtils.hasCamera(fragment.getActivity().getApplicationContext())) {
							PhotoSourceDialog.showWithPhotoOption(fragment.getChildFragmentManager(), false);
						} else {
							AppNavigator.requestGalleryFromFragment(fragment);
						}
					}
					((BaseMtripActivity) fragment.getActivity()).postMessage(95);
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((BaseMtripActivity) fragment.getActivity()).sendEmptyMessage(95);
			}
		}.execute();

	}
}
