/*
 * Shows a recycler-list dialog of share choices: the device's current location, plus the app's
 * itinerary content when a main voyage with a non-blank subtitle is found. The base class calls
 * loadData to build the options and createAdapter to bind them, and each row's click handler acts
 * on the option's type string. Location sharing first tries the cached fresh location; if that is
 * null it starts a location request, and onLocationResult picks the share back up when a result
 * arrives under the same request code. The mailOnly flag given to show12 is carried in the
 * fragment arguments to the itinerary share call.
 */
package com.velbevik.view.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.web.WebHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareTravelInfoDialog extends RecyclerDialogFragment {

	/**
	 * Pairs a type tag, "LOC_TYPE" or "SHARE_TYPE" as built in buildShareOptions, with the label
	 * shown in the row; the click handler matches on the tag.
	 */
	public static final class ShareOption {
		String type;
		String label;
		public ShareOption(String type, String label) {
			this.type = type;
			this.label = label;
		}
	}

	@Override
	protected final Object loadData() {
		// The list returned here is what createAdapter receives and casts back to
		// ArrayList<ShareOption>.
		return buildShareOptions();
	}
	
	@Override
	protected final RecyclerView.Adapter createAdapter(Object data) {
		return new ShareOptionAdapter((ArrayList<ShareOption>) data);
	}
	
	protected final class ShareOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<ShareOption> items;
		private final int textColor;

		private ShareOptionAdapter(List<ShareOption> items) {
			this.items = items;
			// The colour is resolved once per adapter, so every holder reuses the same value.
			textColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.list_view_v3_item, parent, false);
			return new ShareOptionHolder(v);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int type = getItemViewType(position);
			if (type == 1) {
				ShareOptionHolder shareHolder = (ShareOptionHolder) holder;
				// Guards against a null list or a position past the end; in that case the row
				// keeps its previous text and type.
				ShareOption item = items != null && position < items.size() ? items.get(position) : null;
				if (item != null) {
					shareHolder.type = item.type;
					shareHolder.label.setText(item.label);
				}
			}
		}

		@Override
		public final int getItemCount() {
			return items != null ? items.size() : 0;
		}
		
		@Override
		public final int getItemViewType(int position) {
			// Every row uses the single view type 1, so the check in onBindViewHolder always
			// passes.
			return 1;
		}

		private final class ShareOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			
			public String type;
			public TextView label;
			
			public ShareOptionHolder(View convertView) {
				super(convertView);
				convertView.setOnClickListener(this);
				// The shared row layout has an icon and a label; the icon is hidden and the label
				// centred for these text-only options.
				convertView.findViewById(R.id.iconITV).setVisibility(View.GONE);
				this.label = (TextView) convertView.findViewById(R.id.itemBtn1);
				label.setTextColor(textColor);
				label.setGravity(Gravity.CENTER);
			}

			@Override
			public final void onClick(View v) {
				// Location sharing leaves dismissal to shareLocation, which dismisses only after
				// the chooser opens, so with no cached location the dialog stays up while a
				// location request runs.
				if ("LOC_TYPE".equals(type)) {
					Analytics.logActivityView("ShareTravelInfo-loc");
					shareLocation(LocationCache.getInstance().getFreshLocation());
				} else if ("SHARE_TYPE".equals(type)) {
					Analytics.logActivityView("ShareTravelInfo-trip");
					ShareHelper.shareAppContent((BaseMtripActivity) getActivity(), getArguments().getBoolean("mailOnly"));
					dismiss();
				}
			}

		}
	}
	
	public static void show12(FragmentManager fragmentManager, boolean mailOnly) {
		// Any copy already showing under the same class-name tag is dismissed first, so repeated
		// calls replace the dialog rather than stack it.
		DialogResultHelper.dismissByTag(fragmentManager, ShareTravelInfoDialog.class.toString());
		ShareTravelInfoDialog frag = new ShareTravelInfoDialog();
		Bundle args = new Bundle();
		args.putBoolean("mailOnly", mailOnly);
		frag.setArguments(args);
		frag.show(fragmentManager, ShareTravelInfoDialog.class.toString());
	}
	
	private ArrayList<ShareOption> buildShareOptions() {
		ArrayList<ShareOption> result = new ArrayList<ShareOption>();
		Cursor voyages = null;
		try {
			// The location option is added before the voyage query, so a query failure caught
			// below still leaves this row in the list.
			result.add(new ShareOption("LOC_TYPE", getString(R.string.Share_your_location)));
			VoyageMenu tmp = VoyageQueries.loadMainVoyage(getDaoService());
			// The itinerary option is offered only when a main voyage exists and its subtitle is
			// not blank.
			if (tmp != null && !CommonUtils.isBlank(tmp.subtitle)) {
				result.add(new ShareOption("SHARE_TYPE", getString(R.string.Share_your_itinerary_page)));
			}
			
		} catch (Exception e) {
			AppUtils.logException(e, false);
		} finally {
			AppUtils.closeCursor(voyages);
		}
		return result;
	}

	@Override
	public final boolean isReceiverEnabled() {
		return true;
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Returns early when the list view is gone or the activity is ending, so no adapter is set
		// on a dead view.
		if (recyclerView == null || isActivityGone()) {
			return;
		}
		recyclerView.setAdapter(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onLocationResult(int hash, int requestCode, Location location) {
		super.onLocationResult(hash, requestCode, location);
		// Only results for the request code started in shareLocation are handled, and a null
		// location is dropped instead of starting another request.
		if (requestCode == 4930 && location != null) {
			shareLocation(location);
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void shareLocation(final Location location) {
		try {
			if (location != null) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/html");
				// %f prints six decimals, so latitude 48.8566 becomes "48.856600"; the US locale
				// keeps a dot as the decimal separator whatever the device locale.
				share.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtml(getActivity().getApplicationContext().getString(
						R.string.My_current_location_tow_points_)
						+ "<br>"
						+ WebHelper.plainLink(String.format(Locale.US, "https://maps.google.com/maps?q=loc:%f+%f", location.getLatitude(), location.getLongitude()))));
				ShareHelper.startChooser(getActivity(), share);
				dismiss();
			} else {
				// With no location yet, this requests one under the code that onLocationResult
				// checks, and the share resumes there.
				startLocationService(4930, true);
			}
		} catch (Exception ex) {
			AppUtils.logException(ex, false);
		}
	}
	
}
