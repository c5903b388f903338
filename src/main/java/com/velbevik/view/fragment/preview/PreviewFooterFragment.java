/*
 * Builds the preview footer: a premium-guide sales text, a feature list and an upgrade button.
 * Online, onCreateView passes the inflated layout to bindFooter. Offline, it hides the footer.
 * bindFooter is public and static, so any view whose layout has the same ids can be bound with it.
 * It reads the place count from AppSettings, sets both texts, wires the upgrade button to a
 * PreviewFooterUpgradeListener and hides the already-bought button.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * The Class PreviewFooterFragment that represents the footer of the preview.
 */
public class PreviewFooterFragment extends BaseMtripFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		// Like the banner, this inflate passes the container with attachToRoot false, so the
		// inflated layout is not attached to it and the returned view is the layout itself.
		final View v = inflater.inflate(R.layout.preview_footer_fragment, container, false);
		
		// The connectivity check runs only once, when the view is created; a later change of
		// connection does not show or hide the footer.
		if (isInternetConnected()) {
			
			final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			
			bindFooter(v, activity);
			
		} else {
			
			v.setVisibility(View.GONE);
		}
		
		return v;
	}

	/**
	 * The view must contain detailedInfoTV, moreItemTV, upgradeBtn and alreadyBougthBtn, and the
	 * activity must be non-null, because its strings are read through it.
	 */
	public static void bindFooter(final View v, final BaseMtripActivity activity) {
		
		final Context context = v.getContext();
		AppSession.getInstance(context);
		int endPoiId = AppSettings.getEndPoiId(context);
		
		final TextView infoTV = (TextView) v.findViewById(R.id.detailedInfoTV);
		final TextView moreItemTV = (TextView) v.findViewById(R.id.moreItemTV);
		moreItemTV.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		infoTV.setText(activity.getString(R.string.also_included_tow_points____Offline_maps___Navigation___Trip_Genius___Add_your_own_places___Sync_itineraries_between_devices));
		
		
		// A stored count that is not positive falls back to 1000. For example, an endPoiId of 0
		// puts 1000 into the text, while 250 is used as it is.
		moreItemTV.setText(activity.getString(R.string.Get__decimalValue__places_in_the_premium_guide, endPoiId > 0? endPoiId : 1000));
		
		v.findViewById(R.id.upgradeBtn).setOnClickListener(new PreviewFooterUpgradeListener(activity));
		
		// The already-bought button is always hidden in this footer, so upgrade is its only
		// action.
		v.findViewById(R.id.alreadyBougthBtn).setVisibility(View.GONE);
		
	}

	/**
	 * Unlike the banner's handler, this one does not check whether the activity is finishing. It
	 * reads the install id through the application context.
	 */
	static void onUpgradeClicked(final BaseMtripActivity activity) {
		final Context applicationContext = activity.getApplicationContext();
		AppSession.getInstance(applicationContext);
		activity.launchPurchaseFlow(AppSession.getInstallId(applicationContext), true);
	}

}
