/*
 * Shows a list dialog of the current user's group contacts (phones, emails, websites), followed by
 * an optional guide entry taken from the main voyage, and acts on taps. loadItems builds
 * ContactItem rows from the group's contacts JSON, and createAdapter wraps a row list in
 * ContactAdapter, which binds and handles clicks. Tapping a contact passes its type and method to
 * AppUtils.openLink. Tapping the guide row loads the main voyage in the background, then opens the
 * guide agency screen and dismisses the dialog.
 */
package com.velbevik.view.fragment.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.VoyageSyncHelper;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenu;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ListDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class ContactMenuDialog extends ListDialogFragment<ContactMenuDialog.ContactItem> {


	public static void showContactMenu(FragmentManager fm) {
		// The class name serves as the fragment tag for both dismissByTag and show, so an earlier
		// instance under that tag is targeted before the new one is shown.
		DialogResultHelper.dismissByTag(fm, ContactMenuDialog.class.toString());
		ContactMenuDialog dialog = new ContactMenuDialog();
		Bundle args = new Bundle();
		dialog.setArguments(args);
		dialog.show(fm, ContactMenuDialog.class.toString());
	}

	@Override
	protected final boolean usesDefaultLayout() {
		return true;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.recycler_view_dialog_center;
	}

	@Override
	protected final RecyclerView.Adapter createAdapter(ArrayList<ContactItem> items) {
		return new ContactAdapter(items);
	}

	@Override
	public final ArrayList<ContactItem> loadItems() {
		ArrayList<ContactItem> items = new ArrayList<>();
		// index starts at 1 and is incremented across all sections, so every row gets a distinct
		// id that getItemId returns; e.g. two phones and one email get 1, 2, 3, and a guide row
		// then gets 4.
		int index = 1;

		GroupInfo info = GroupInfo.loadForCurrentUser(getDaoService());
		if (info != null) {

			JSONObject contacts = info.contacts;
			if (contacts != null) {

				JSONArray phones = contacts.optJSONArray("phone");
				// A missing "phone" array fails the loop condition and adds no rows. Only entry 0
				// of each section gets the section title and isFirst true, so the header and icon
				// appear once per group; e.g. phones [A, B] become ("Phone", A, true) and ("", B,
				// false).
				for (int i = 0; phones != null && i < phones.length(); i++) {
					JSONObject object = phones.optJSONObject(i);
					// The short string after the type is stored as the row's icon text and is
					// drawn only on the first row of the section.
					items.add(new ContactItem(i == 0 ? getString(R.string.Phone) : "", object.optString("contact_method"), object.optString("contact_label"), "phone", "/", index++, i == 0));
				}
				JSONArray emails = contacts.optJSONArray("email");
				for (int i = 0; emails != null && i < emails.length(); i++) {
					JSONObject object = emails.optJSONObject(i);
					items.add(new ContactItem(i == 0 ? getString(R.string.Email) : "", object.optString("contact_method"), object.optString("contact_label"), "email", "ö", index++, i == 0));
				}
				JSONArray websites = contacts.optJSONArray("website");
				for (int i = 0; websites != null && i < websites.length(); i++) {
					JSONObject object = websites.optJSONObject(i);
					items.add(new ContactItem(i == 0 ? getString(R.string.Website) : "", object.optString("contact_method"), object.optString("contact_label"), "website", "Q", index++, i == 0));
				}
			}
		}

		// The guide row is appended last, and only when a main voyage exists and has a guide item.
		// It uses the item's name as title and its symbol as icon, has empty method and label, and
		// has isFirst true so its icon is shown.
		VoyageMenu mainVoyage = VoyageQueries.loadMainVoyage(getDaoService());
		if (mainVoyage != null) {
			VoyageMenuItem item = mainVoyage.getGuideItem();
			if (item != null) {
				items.add(new ContactItem(item.name, "", "", "talk_to_us", item.symbol, index++, true));
			}
		}


		return items;
	}


	private final class ContactAdapter extends RecyclerView.Adapter {
		private final ArrayList<ContactItem> items;

		private ContactAdapter(ArrayList<ContactItem> items) {
			this.items = items;
		}

		/**
		 * Each holder is its own click listener, and the row it acts on comes from the position
		 * field.
		 */
		final class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			final TextView sectionTitle;
			final TextView titleText;
			final TextView contentText;
			final TextView iconText;
			/**
			 * Written by onBindViewHolder and read by onClick; getItem bounds-checks it, so a
			 * click on an unbound or stale position does nothing.
			 */
			public int position;

			public ContactViewHolder(View itemView) {
				super(itemView);
				this.contentText = itemView.findViewById(R.id.group_contact_item_content_tv);
				this.sectionTitle = itemView.findViewById(R.id.group_contact_section_title_Tv);
				this.titleText = itemView.findViewById(R.id.group_contact_item_title_tv);
				this.iconText = itemView.findViewById(R.id.iconITV);
				itemView.setOnClickListener(this);
			}

			@Override
			public final void onClick(View v) {
				ContactItem item = getItem(position);
				if (item != null) {
					if ("talk_to_us".equalsIgnoreCase(item.type)) {
						// The main voyage is loaded off the UI thread, and navigation happens in
						// onPostExecute on the UI thread.
						AsyncTask task = new AsyncTask() {

							@Override
							protected final Object doInBackground(Object[] params) {

								return loadMainVoyage();
							}

							@Override
							protected final void onPostExecute(Object result) {
								super.onPostExecute((VoyageMenu) result);
								// Stops here if the host activity is gone, so getActivity is not
								// cast and used for navigation after the screen has closed.
								if (isActivityGone()) {
									return;
								}
								// A failure in prepare is only logged, so the guide agency screen
								// still opens and the dialog is still dismissed.
								try {
									getActivity();
									VoyageSyncHelper.prepare();
								} catch (Exception e) {
									AppUtils.logException(e, false);
								}

								AppNavigator.openGuideAgency((BaseMtripActivity) getActivity());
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
					} else {
						// Every non-guide row hands its type and contact_method value to openLink,
						// which decides how to open it.
						AppUtils.openLink(item.type, item.method, (BaseMtripActivity) getActivity());
						return;
					}

				}
			}
		}

		/**
		 * Returns null for a negative or too-large position or a null list, so callers can skip a
		 * row instead of throwing.
		 */
		private ContactItem getItem(int position) {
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
			View v = vi.inflate(R.layout.item_group_contact_menu, parent, false);
			return new ContactViewHolder(v);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ContactItem item = getItem(position);
			if (item == null) {
				return;
			}
			ContactViewHolder cHolder = (ContactViewHolder) holder;
			cHolder.position = position;

			// Phone rows show the section title, label and method, each one only when it is
			// non-blank. Every other type hides the title and label views and shows the item's
			// title in the content view.
			if ("phone".equalsIgnoreCase(item.type)) {
				if (CommonUtils.isBlank(item.title)) {
					cHolder.sectionTitle.setVisibility(View.GONE);
				} else {
					cHolder.sectionTitle.setVisibility(View.VISIBLE);
					cHolder.sectionTitle.setText(item.title);
				}
				if (CommonUtils.isBlank(item.label)) {
					cHolder.titleText.setVisibility(View.GONE);
				} else {
					cHolder.titleText.setVisibility(View.VISIBLE);
					cHolder.titleText.setText(item.label);
				}
				if (CommonUtils.isBlank(item.method)) {
					cHolder.contentText.setVisibility(View.GONE);
				} else {
					cHolder.contentText.setVisibility(View.VISIBLE);
					cHolder.contentText.setText(item.method);

				}
			} else {
				cHolder.sectionTitle.setVisibility(View.GONE);
				cHolder.titleText.setVisibility(View.GONE);
				if (CommonUtils.isBlank(item.title)) {
					cHolder.contentText.setVisibility(View.GONE);
				} else {
					cHolder.contentText.setVisibility(View.VISIBLE);
					cHolder.contentText.setText(item.title);
				}
			}

			// The icon shows only on the first row of a section and only when it is non-blank.
			// INVISIBLE is used rather than GONE, so the view keeps its space in the layout.
			if (!item.isFirst || CommonUtils.isBlank(item.icon)) {
				cHolder.iconText.setVisibility(View.INVISIBLE);
			} else {
				cHolder.iconText.setVisibility(View.VISIBLE);
				cHolder.iconText.setText(item.icon);
			}

			// The typeface is set on every bind because recycled holders can move between guide
			// rows and contact rows.
			if ("talk_to_us".equalsIgnoreCase(item.type)) {
				cHolder.iconText.setTypeface(FontProvider.getMtripAncillariesFont(getContext()));
			} else {
				cHolder.iconText.setTypeface(FontProvider.getMtripFont(getContext()));
			}
		}

		@Override
		public final long getItemId(int position) {
			ContactItem item = getItem(position);
			// Returns the id assigned in loadItems, or NO_ID for an out-of-range position.
			return item != null ? item.id : RecyclerView.NO_ID;
		}
	}


	/**
	 * An immutable row model: title is the section header (empty after the first row), method is
	 * the value shown and opened, type selects both binding and click behaviour, and isFirst
	 * controls whether the icon appears.
	 */
	public static final class ContactItem {
		final String method;
		final String label;
		final String type;
		final int id;
		final boolean isFirst;
		final String title;
		final String icon;

		ContactItem(String title, String method, String label, String type, String icon, int id, boolean isFirst) {
			this.method = method;
			this.label = label;
			this.type = type;
			this.id = id;
			this.isFirst = isFirst;
			this.title = title;
			this.icon = icon;
		}

	}
}
