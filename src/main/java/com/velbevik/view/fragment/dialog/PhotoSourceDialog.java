/*
 * Builds a list alert dialog that offers picking an album photo, snapping a photo and, when
 * requested, keeping the default photo. A tap goes through PhotoSourceClickListener to
 * dismissPhotoSource. That method reports the item index to the activity or else the parent
 * fragment, then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class PhotoSourceDialog extends AlertDialogFragment {

    public static void showWithPhotoOption(FragmentManager fm, boolean keepPoiPhoto) {
        PhotoSourceDialog.dismissByTag(fm, PhotoSourceDialog.class.toString());
        final PhotoSourceDialog dialog = new PhotoSourceDialog();
        final Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        // buildDialog reads this flag to choose between two and three items.
        args.putBoolean("includeKeepPoiPhoto", keepPoiPhoto);
        dialog.setArguments(args);
        dialog.show(fm, PhotoSourceDialog.class.toString());
    }

    @Override
    protected final AlertDialog buildDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        // The array order defines the index sent to the listener: 0 is the album, 1 is snapping a
        // photo, and 2 is keeping the default photo, which exists only when includeKeepPoiPhoto is
        // true.
        final CharSequence[] items = getArguments().getBoolean("includeKeepPoiPhoto") ? new CharSequence[] {
            getString(R.string.Select_a_photo_from_your_album),
            getString(R.string.Snap_a_photo),
            getString(R.string.Keep_the_default_photo)
        } : new CharSequence[] {
            getString(R.string.Select_a_photo_from_your_album),
            getString(R.string.Snap_a_photo)
        };
        builder.setItems(items, new PhotoSourceClickListener(this));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PhotoSourceShowListener(this, dialog));
        return dialog;
    }

    public interface PhotoSourceListener {
        void onPhotoSourceSelected(int result);
    }

    /**
     * Unlike InAppGuideDialog.selectOption, the activity is checked before the parent fragment.
     * Any exception from the listener or from dismiss is reported and swallowed.
     */
    static void dismissPhotoSource(PhotoSourceDialog photoSourceDialog, int which) {
        try {
            if (photoSourceDialog.getActivity() instanceof PhotoSourceListener) {
                ((PhotoSourceListener) photoSourceDialog.getActivity()).onPhotoSourceSelected(which);
            } else if (photoSourceDialog.getParentFragment() instanceof PhotoSourceListener) {
                ((PhotoSourceListener) photoSourceDialog.getParentFragment()).onPhotoSourceSelected(which);
            }
            photoSourceDialog.dismiss();
        } catch (Exception e) {
            AppUtils.reportError(e, false);
        }
    }
}
