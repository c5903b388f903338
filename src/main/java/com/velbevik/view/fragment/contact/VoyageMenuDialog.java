/*
 * Shows a list dialog of voyage menu items supplied by the caller, drops leading items according
 * to the selected tab, and runs the chosen item's action. showVoyageMenu stores the items and the
 * tab index in the fragment arguments, loadItems reads them back, and VoyageMenuAdapter binds each
 * item's translated title and symbol. A tap loads the main voyage in the background, then, if the
 * screen still exists, prepares sync for agency-message items, passes the item to
 * VoyageMenuActions.handleMenuItem and dismisses. The dialog also receives location results and,
 * for one result code, downloads travel content near that location.
 */
package com.velbevik.view.fragment.contact;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ListDialogFragment;
import com.velbevik.view.datepicker.VoyageMenuActions;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
public class VoyageMenuDialog extends ListDialogFragment<VoyageMenuItem> {


	public static void showVoyageMenu(FragmentManager fm, int selectedTab, ArrayList<VoyageMenuItem> items) {
		DialogResultHelper.dismissByTag(fm, VoyageMenuDialog.class.toString());
		VoyageMenuDialog dialog = new VoyageMenuDialog();
		Bundle args = new Bundle();
		// These argument keys must match the ones loadItems reads.
		args.putParcelableArrayList("KY_DATA", items);
		args.putInt("SELECTED_TAB_INDEX", selectedTab);
		dialog.setArguments(args);
		dialog.show(fm, VoyageMenuDialog.class.toString());
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.recycler_view_dialog_center;
	}

	@Override
	protected final RecyclerView.Adapter createAdapter(ArrayList<VoyageMenuItem> items) {
		return new VoyageMenuAdapter(items);
	}

	@Override
	public final ArrayList<VoyageMenuItem> loadItems() {
		ArrayList<VoyageMenuItem> items = new ArrayList<>();
		Bundle args = getArguments();

        int tabIndex = args.getInt("SELECTED_TAB_INDEX");
        ArrayList<VoyageMenuItem> separatedList = args.getParcelableArrayList("KY_DATA");
        // Without a stored list the dialog gets an empty list.
        if (separatedList == null) return  items;
		if (tabIndex > 0){
		    // ArrayList.clone makes a shallow copy, so removing entries leaves the argument list
		    // unchanged.
		    ArrayList<VoyageMenuItem> clonedList = (ArrayList<VoyageMenuItem>) separatedList.clone();
			if (clonedList == null) return  items; {
    			// The first tabIndex items are removed only when the list holds more than tabIndex
    			// items; e.g. 5 items with tab 2 leave items 3 to 5, while 2 items with tab 2
    			// return the whole copy.
    			int max = separatedList.size();
    			for ( int i=0; max > tabIndex &&  i < tabIndex; i++){
    				clonedList.remove(0);
    			}
            }
			return clonedList;
		} else {
			return separatedList;
		}
	}

	@Override
	public final boolean isReceiverEnabled() {
		return true;
	}

	@Override
	public final void onLocationResult(int requestCode, int resultCode, Location location) {
		// Acts only when resultCode equals that layout id. It returns early if the activity is
		// gone or checkLocation returns true, and otherwise downloads content for the location's
		// latitude and longitude.
		if (resultCode == R.layout.voyage_menu_item_layout) {
			if (isActivityGone()) return;
			BaseMtripActivity activity = (BaseMtripActivity) this.getActivity();
			boolean close = activity.checkLocation(location);
			if (close) return;
			VoyageMenuActions.downloadTravelContent((BaseMtripActivity) getActivity(), getDaoService(), location.getLatitude(), location.getLongitude());
		}
	}

	private final class VoyageMenuAdapter extends RecyclerView.Adapter {
		private final ArrayList<VoyageMenuItem> items;

		private VoyageMenuAdapter(ArrayList<VoyageMenuItem> items) {
			this.items = items;
		}


		final class VoyageMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			public final TextView titleText;
			public final TextView subtitleText;
			public int position;

			/**
			 * Text colour and the symbol font are set once per holder because they are the same
			 * for every item.
			 */
			public VoyageMenuViewHolder(View view) {
				super(view);
				this.titleText = view.findViewById(R.id.itemBtn1);
				Context context = view.getContext();
				int color = AppUtils.getColorCompat(context, R.color.TGDarkGreyColor);
				this.titleText.setTextColor(color);

				this.subtitleText = view.findViewById(R.id.iconITV);
				this.subtitleText.setTypeface(FontProvider.getMtripAncillariesFont(context));
				this.subtitleText.setTextColor(color);
				view.setOnClickListener(this);
			}

			@Override
			public final void onClick(View v) {
				// The item is looked up at click time and may be null for an out-of-range
				// position; in that case the task only dismisses the dialog.
				final VoyageMenuItem menuItem = getItem(position);
				AsyncTask task = new AsyncTask() {

					@Override
					protected final Object doInBackground(Object[] params) {

						return loadMainVoyage();
					}

					@Override
					protected final void onPostExecute(Object result) {
						super.onPostExecute((VoyageMenu) result);
						if (isActivityGone()) {
							return;
						}
						if (menuItem != null) {
							if (menuItem.isMessageAgency()) {
								// A failure in prepare is only logged, and handleMenuItem still
								// runs.
								try {
									getActivity();
									VoyageSyncHelper.prepare();
								} catch (Exception e) {
									AppUtils.logException(e, false);
								}
							}
							VoyageMenuActions.handleMenuItem((BaseMtripActivity) getActivity(), menuItem);
						}
						dismiss();
					}

					private VoyageMenu loadMainVoyage() {
						VoyageMenu mainVoyage = null;
						try {
							mainVoyage = VoyageQueries.loadMainVoyage(getDaoService());

						} catch (Exception ex) {
							AppUtils.logException(ex, false);
						}
						return mainVoyage;
					}
				};
				task.execute();

			}
		}

		private VoyageMenuItem getItem(int position) {
			if (position < 0 || items == null || position >= items.size()) {
				return null;
			} else {
				return items.get(position);
			}
		}

		@Override
		public final int getItemCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.item_list_icon_text_row, parent, false);
			return new VoyageMenuViewHolder(v);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			VoyageMenuItem item = getItem(position);
			if (item == null) {
				return;
			}
			VoyageMenuViewHolder cHolder = (VoyageMenuViewHolder) holder;
			cHolder.position = position;
			// The title is translated to the language of the locale in the activity's prefs, so
			// getActivity must be a BaseMtripActivity.
			cHolder.titleText.setText(item.getTranslation(((BaseMtripActivity) getActivity()).getPrefs().locale.getLanguage()));
			cHolder.subtitleText.setText(item.symbol);

		}

		@Override
		public final long getItemId(int position) {
			VoyageMenuItem item = getItem(position);
			// The item's sortIndex serves as its stable id, with NO_ID for an out-of-range
			// position.
			return item != null ? item.sortIndex : RecyclerView.NO_ID;
		}
	}

}
