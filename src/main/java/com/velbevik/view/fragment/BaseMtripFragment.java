/*
 * Base fragment whose helpers mostly cast getActivity() to BaseMtripActivity and delegate to it,
 * so they assume the fragment is attached to such a host. onCreate caches the host's preferences
 * in activityHelper, and onDestroy clears them. The offline flow is one chain.
 * checkInternetOrShowDialog shows a dialog with code 7. Accepting it opens wireless settings for
 * result 116, and either that result or the dialog's second result calls the onSettingsReturned
 * hook. The permission helpers return the codes 1140, 1147 or 1148 instead of booleans.
 */
package com.velbevik.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.search.SearchFragment;

public class BaseMtripFragment extends Fragment implements DialogResultHelper.ResultListener {
    /**
     * Set in onCreate from the host's getPrefs() and set to null in onDestroy. Reading it outside
     * that window gives null.
     */
    public com.velbevik.tools.AppSettings activityHelper;

    /**
     * Hook that does nothing by default. It runs after the wireless-settings screen returns
     * (request 116) or when the code-7 dialog reports its second result.
     */
    protected void onSettingsReturned() {
    }

    public final void showWarning(String warning) {
        ((BaseMtripActivity) getActivity()).trackScreenView(warning, true, false);
    }

    public final boolean checkOnline() {
        getContext();
        return AppUtils.isNetworkAvailable(getContext());
    }

    public final void showSnackbar(int userMessage) {
        ((BaseMtripActivity) getActivity()).sendEmptyMessage(userMessage);
    }

    public final boolean showAlert(String content, String title, String confirmLabel) {
        return showAlert(content, title, confirmLabel, false);
    }

    public final boolean showAlert(String content, String title, String confirmLabel, boolean isList) {
        // The result is whatever the host's matches returns. isList is false when the
        // three-argument overload is used.
        return ((BaseMtripActivity) getActivity()).matches(content, title, confirmLabel, isList);
    }

    public final boolean isInternetConnected() {
        // Passes the not-connected string resource to the host. The return value is the host's
        // answer.
        return ((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    public final boolean isOfflineMode() {
        ((BaseMtripActivity) getActivity()).getApplicationContext();
        // Returns false whatever the host's state; the context lookup above does not affect the
        // result.
        return false;
    }

    public boolean isActivityUnavailable() {
        // True when the fragment is detached or its activity is finishing. The location receiver
        // checks this before touching the activity.
        return getActivity() == null || getActivity().isFinishing();
    }

    public final boolean showMessage(String message) {
        ((BaseMtripActivity) getActivity()).launchPurchaseFlow(message, true);
        // Returns true no matter what the host's launchPurchaseFlow does.
        return true;
    }

    public final MtripDao getDatabase() {
        // Uses the application context, so the DAO instance is requested the same way from every
        // fragment.
        return MtripDao.getInstance(getActivity().getApplicationContext());
    }

    public final ImageFileCache getDataManager() {
        return GuideCache.get(getActivity()
                .getApplicationContext()).getImageCache();
    }

    public final JournalDao getTripSession() {
        return ((BaseMtripActivity) getActivity()).getDataManager();
    }

    public final void showError(int error) {
        ((BaseMtripActivity) getActivity()).postMessage(error);
    }

    public final SearchFragment.SearchCallbacks getSearchListener() {
        // Lookup order is the activity first, then the parent fragment, then the grandparent
        // fragment. A callback nested three fragments up or higher is not found and null is
        // returned.
        if (getActivity() instanceof SearchFragment.SearchCallbacks) {
            return (SearchFragment.SearchCallbacks) getActivity();
        } else {
            Fragment parent = getParentFragment();
            if (parent != null) {
                if (parent instanceof SearchFragment.SearchCallbacks) return   (SearchFragment.SearchCallbacks) parent;
                else if (parent.getParentFragment() instanceof SearchFragment.SearchCallbacks) return     (SearchFragment.SearchCallbacks)  parent.getParentFragment();
            }
            return null;
        }
    }

    public LabelSource getMtripCallbacks() {
        // The order is the reverse of getSearchListener: the parent fragment wins over the
        // activity. Returns null when neither implements LabelSource.
        if (getParentFragment() instanceof LabelSource) {
            return (LabelSource) getParentFragment();
        } else if (getActivity() instanceof LabelSource) {
            return (LabelSource) getActivity();
        } else {
            return null;
        }
    }

    public boolean handleLocation(Location location, MtripDao dataManager) {
        // Delegates to the host with its third argument fixed to false. The result is the host's
        // answer.
        return ((BaseMtripActivity) getActivity()).isAtDestination(location, dataManager, false);
    }

    public final void showPermissionPrompt() {
        ((BaseMtripActivity) getActivity()).postMessage(95);
    }

    // returns 1140 when the permission was requested, 1148 when it is missing and was not requested, 1147 when granted
    public final int requestLocationPermission(boolean showRationale) {
        // Below API 23 (M) there are no runtime permissions, so the check is skipped and the
        // permission is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The system prompt, with request code 51, is shown only when showRationale is
                // true. Otherwise the caller gets 1148 and must decide what to do itself.
                if (showRationale) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            51);
                    return 1140;
                } else {
                    return 1148;
                }
            } else {
                return 1147;
            }

        }
        return 1147;

    }

    /**
     * Unlike the location variant, this one always prompts when the permission is missing. It uses
     * the caller's requestCode, so the answer arrives in onRequestPermissionsResult with that
     * code.
     */
    public final int requestWriteStoragePermission(int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return 1140;

            } else {
                return 1147;
            }

        }
        return 1147;

    }

    @Override
    public void onDismissed(int code) {

    }

    @Override
    public void onAccepted(int code, String msg, Object callBackView) {
        // Code 7 is the code checkInternetOrShowDialog gives its dialog. Accepting opens wireless
        // settings for result 116, which onActivityResult turns into onSettingsReturned.
        if (code == 7) {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivityForResult(intent, 116);
        }
    }

    @Override
    public void onResult2(int code, String msg, Object callBackView) {
        // The dialog's second result for code 7 calls the hook directly without opening settings.
        if (code == 7) {

            onSettingsReturned();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from the settings screen, including a cancel,
        // calls the hook.
        if (requestCode == 116) {
            onSettingsReturned();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is attached by onCreate. The cast requires the host to be a
        // BaseMtripActivity.
        activityHelper = ((BaseMtripActivity) getActivity()).getPrefs();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        activityHelper = null;
    }

    public void doBack() {
        // Inside a DialogFragment, back means dismissing that dialog. Otherwise the host's back
        // handling runs.
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).handleBackButton();

        }
    }

    public final boolean checkInternetOrShowDialog() {
        Context ctx = getActivity().getApplicationContext();
        // Returns true at once when online. Otherwise it shows the code-7 dialog and returns
        // false, and the caller is expected to wait for onSettingsReturned.
        if (AppUtils.isOnline(ctx)) {
            return true;
        } else {
            // Shown through the child fragment manager with code 7, which is the value onAccepted
            // and onResult2 look for.
            AlertDialogFragment.showWithData(getChildFragmentManager(), UiHelper.getSettingsLabel(ctx), getString(R.string.try_again),
                    getString(R.string.You_are_not_connected_to_the_Internet),
                    7,
                  (String) null);
            return false;
        }
    }

    public interface DialogActionListener {
        public boolean onAccept();

        public boolean onReject();
    }

}
