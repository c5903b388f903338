/*
 * Shows a dialog list of travel items parsed from one delimited string and reports the tapped item
 * to a listener. showPicker packs the string and the ids into the fragment arguments. loadData
 * parses them into TravelItems, createAdapter wraps that list, and each ItemHolder shows a title
 * and an image. A tap passes the item key and timestamp, plus the stored argument values, to an
 * ItemSelectListener on the parent fragment or else the activity, then closes the dialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.AppConstants;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.dialog.RecyclerDialogFragment;

import java.util.ArrayList;

public class TravelPickerFragment extends RecyclerDialogFragment {
	/** Fields of one "---###---" record: key, title, timestamp and type. */
	private static final int ITEM_FIELD_COUNT = 4;

	/**
	 * One parsed record; equals decides which records parseItems treats as duplicates.
	 */
	public final static class TravelItem {
		public String key;
		public String title;
		public int timestamp;
		public String type;

		public TravelItem(final String key, final String title, final int timestamp,
				final String type) {
			this.key = key;
			this.title = title;
			this.timestamp = timestamp;
			this.type = type;
		}

		/**
		 * Keys match ignoring case, and a null key on this side counts as empty. Key "ghost_city"
		 * also needs equal timestamps, so two ghost_city records stamped 10 and 20 both stay in
		 * the list, while "Rome" and "ROME" collapse to one.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o == null || !(o instanceof TravelItem)) {
				return false;
			}
			final TravelItem that = (TravelItem) o;
			final boolean equals = CommonUtils.nullToEmpty(this.key).equalsIgnoreCase(that.key);
			if (equals && "ghost_city".equalsIgnoreCase(this.key)) {
				return this.timestamp == that.timestamp; // equal keys are not enough
			}
// only use key to provide uniqueness on user's travels list
			return equals;
		}
	}

	public interface ItemSelectListener {
		void onTripSelected(int type, String data, boolean needInitSettings, int timestamp, int voyage_id,
				int day_number, int destination_pk, String travel_type);
	}

	public TravelPickerFragment() {
		super();
	}

	/**
	 * Builds the picker with its input in the arguments bundle, which parseItems and onClick read
	 * back, and shows it under the class-name tag.
	 */
	public static void showPicker(final FragmentManager fragmentManager, final String json,
			final int voyage_id, final int day_number, final int type,
			final String travelType) {

		// The tag matches the one passed to show below, so this call targets a picker left open by
		// an earlier showPicker.
		dismissByTag(fragmentManager, TravelPickerFragment.class.toString());

		final TravelPickerFragment fragment = new TravelPickerFragment();

		final Bundle arguments = new Bundle();
		arguments.putString("KY_DATA", json);
		arguments.putInt("voyage_id", voyage_id);
		arguments.putInt("day_number", day_number);
		arguments.putInt("view_id", type);
		arguments.putString("travel_type", travelType);

		fragment.setArguments(arguments);
		fragment.show(fragmentManager, TravelPickerFragment.class.toString());
	}

	@Override
	protected final RecyclerView.Adapter createAdapter(final Object data) {
		@SuppressWarnings("unchecked")
		final ArrayList<TravelItem> list = (ArrayList<TravelItem>) data;
		return new TravelPickerFragment.ItemAdapter(list);
	}

	/**
	 * Splits KY_DATA into segments on "_#_" and each segment into fields on "---###---". For
	 * "k1---###---Rome---###---5---###---city_#_k2---###---Oslo", the first segment gives
	 * TravelItem(k1, Rome, 5, city) and the second, with only two fields, is dropped.
	 */
	private ArrayList<TravelItem> parseItems() {
		final ArrayList<TravelItem> list = new ArrayList<>();
		try {
			final Bundle arguments = super.getArguments();
			final String dataStr = arguments.getString("KY_DATA");
			final String[] splitedStr = dataStr.split("_#_");
			for (final String itemSegment : splitedStr) {
				final String[] fields = itemSegment.split("---###---");
				// String.split drops trailing empty strings, so a segment whose last field is
				// empty yields three fields and is skipped as well.
				if (fields.length == ITEM_FIELD_COUNT) {
					final TravelItem item = new TravelItem(fields[0], fields[1],
							CommonUtils.toIntOrMinusOne(fields[2]), fields[3]);
					// contains uses TravelItem.equals, so the first of any duplicates is kept and
					// input order is preserved.
					if (!list.contains(item)) {
						list.add(item);
					}
				}
			}
		} catch (final Exception exception) {
			AppUtils.logException(exception, false);
		}
		return list;
	}

	@Override
	protected final Object loadData() {
		return this.parseItems();
	}

	protected final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final ArrayList<TravelItem> items;

		ItemAdapter(final ArrayList<TravelItem> items) {
			this.items = items;
		}

		@Override
		public final int getItemCount() {
			if (this.items != null) {
				return this.items.size();
			}
			return 0;
		}

		/**
		 * Returns null past the end; onClick rejects negative positions before calling this.
		 */
		public final TravelItem getItem(final int position) {
			if (this.items != null && position < this.items.size()) {
				return this.items.get(position);
			}
			return null;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
			return new ItemHolder(inflater.inflate(R.layout.list_view_item_rounded_picture, parent, false));
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			final ItemHolder itemHolder = (ItemHolder) holder;
			final TravelItem item = this.items.get(position);
			itemHolder.button.setText(item.title);
			itemHolder.loadImage(item.key, item.timestamp, item.type);
		}
	}

	public final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView button;
		private final CircleImageView image;

		public ItemHolder(final View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			this.button = (TextView) itemView.findViewById(R.id.itemBtn1);
			this.image = (CircleImageView) itemView.findViewById(R.id.travelImg);
			this.image.setNoImageIcon("~");
			this.image.setImageCallBack(new ImageCallback() {
				@Override
				public final boolean onImageFailed() {
					if (isActivityGone()) {
						return false;
					}
					ItemHolder.this.image.setVisibility(View.VISIBLE);
					ItemHolder.this.image.setImageBitmap(
							AppUtils.decodeBitmap(TravelPickerFragment.this.getResources(),
							R.drawable.default_destination_bkg));
					return false;
				}
				@Override
				public final void onImageLoaded() {
				}
			});
		}

		/**
		 * A ghost_city item's image name combines its key and timestamp and is loaded with the
		 * item type; other items use the key alone, or an empty name for a blank key, with
		 * "graphics".
		 */
		public final void loadImage(final String key, final int timestamp, final String type) {
			final Context context = TravelPickerFragment.this.getActivity().getApplicationContext();
			if ("ghost_city".equalsIgnoreCase(key)) {
				ImageLoader.loadImageForPath(
						StoragePaths.getInstance(context).appendHeaderSuffix(key + "_" + timestamp),
						type, this.image, StoragePaths.getInstance(context).getGraphicsPath());
			} else {
				final String fileName;
				if (!CommonUtils.isBlank(key)) {
					fileName = StoragePaths.getInstance(context).appendHeaderSuffix(key);
				} else {
					fileName = "";
				}
				ImageLoader.loadImageForPath(fileName, "graphics", this.image,
						StoragePaths.getInstance(context).getGraphicsPath());
			}
		}

		@Override
		public final void onClick(final View v) {
			// The guards drop taps after the activity is gone, while the holder has no adapter
			// position, or when the row's item is missing.
			if (isActivityGone() || recyclerView == null) {
				return;
			}

			final int position = this.getAdapterPosition();
			if (position < 0) {
				return;
			}
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				return;
			}
			final TravelItem item = ((ItemAdapter) adapter).getItem(position);
			if (item == null) {
				return;
			}

			final Bundle arguments = getArguments();
			// The parent fragment is preferred over the activity; needInitSettings is always true
			// here.
			if (TravelPickerFragment.this.getParentFragment() instanceof ItemSelectListener) {
				((ItemSelectListener) TravelPickerFragment.this.getParentFragment()).onTripSelected(arguments.getInt("view_id"), item.key, true,
						item.timestamp, arguments.getInt("voyage_id"), arguments.getInt("day_number"),
						arguments.getInt("destination_pk"), arguments.getString("travel_type"));
			} else if (TravelPickerFragment.this.getActivity() instanceof ItemSelectListener) {
				((ItemSelectListener) TravelPickerFragment.this.getActivity()).onTripSelected(arguments.getInt("view_id"), item.key, true,
						item.timestamp, arguments.getInt("voyage_id"), arguments.getInt("day_number"),
						arguments.getInt("destination_pk"), arguments.getString("travel_type"));
			}
			// Dismisses even when neither the parent nor the activity is a listener.
			TravelPickerFragment.this.dismiss();
		}
	}
}
