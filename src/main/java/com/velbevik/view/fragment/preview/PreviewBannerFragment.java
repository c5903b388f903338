/*
 * Shows an upgrade banner on the preview, but only while the device is online. When connected, it
 * fills in the banner's text and gives the upgrade button a PreviewUpgradeClickListener that holds
 * the inflated view and the host activity. When offline, it hides the banner. onUpgradeClicked is
 * the static entry that starts the purchase flow with the app's install id.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSession;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * The Class PreviewBannerFragment that represents the upgrade banner of the preview.
 */
public class PreviewBannerFragment extends BaseMtripFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.previousbarll, container, false);
		
		// Offline, the banner is set to GONE rather than INVISIBLE, so it takes no space in the
		// layout.
		if (isInternetConnected()) {
			
			final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			
			((TextView) v.findViewById(R.id.moreItemTV)).setText(v.getContext().getString(R.string.Get_OFFLINE_maps___navigation_with_additional_features_and_content));
			
			v.setVisibility(View.VISIBLE);
			v.findViewById(R.id.upgradeBtn).setOnClickListener(new PreviewUpgradeClickListener(v, activity));
			
		} else {
			
            v.setVisibility(View.GONE);
		}
		
		
		return v;
	}

	/**
	 * Starts the purchase only while the view has a context and the activity exists and is not
	 * finishing.
	 */
	static void onUpgradeClicked(final View v, final BaseMtripActivity activity) {
		final Context context = v.getContext();
		// ignore clicks once the activity is gone
		if (context != null && activity != null && !activity.isFinishing()) {
			AppSession.getInstance(context);
			activity.launchPurchaseFlow(AppSession.getInstallId(context), true);
		}
	}

}
