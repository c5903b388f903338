/*
 * Lists the user's saved posts, loaded from MtripDao.getSavedItems by loader 0, which starts in
 * startBackgroundServices. Each row shows a title, an optional image and a share button. A long
 * press puts one row into selection mode, where a delete button replaces share. Delete removes the
 * stored row and restarts the loader, and an empty result closes the screen through
 * handleBackButton. Share maps the item's type prefix to an action code for startPost, and
 * submitPost builds the posted content from selectedItem's JSON.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class SavedItemsActivity extends BaseFacebookActivity implements LoaderManager.LoaderCallbacks<ArrayList<SavedItemsActivity.SavedItem>> {

	private ListView listView;
	/**
	 * Set by the last share or delete tap; submitPost reads its JSON.
	 */
	private SavedItem selectedItem;
	private boolean selectionMode;
	/**
	 * Row in selection mode, or -1 when none; ArrayAdapter's item id is the row position.
	 */
	private long selectedItemId;

	/**
	 * One saved post. type is its stored key, used both to delete it and to choose the share
	 * action. json holds its data, and isLocal tells ImageLoader how to treat imageUrl.
	 */
	public static final class SavedItem {
		public String title;
		public String imageUrl;
		public boolean isLocal;
		public String type;
		public String json;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<SavedItem>> loader, ArrayList<SavedItem> data) {
		if (listView == null || isFinishing()) {
			return;
		}
		if (data == null || data.size() <= 0) {
			// An empty or failed load closes the screen. Selection mode is off at that point, on
			// first load and after a delete, so handleBackButton simply finishes.
			handleBackButton();
			return;
		}
		listView.setAdapter(new SavedItemAdapter(data));
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<SavedItem>> loader) {
		if (listView == null || isFinishing()) {
			return;
		}
		listView.setAdapter(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportLoaderManager().destroyLoader(0);
		listView = null;
		selectedItem = null;
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {

		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.saved_items_activity);

		listView = (ListView) findViewById(R.id.itemsLV);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Handle back press
	 */
	@Override
	public final void handleBackButton() {
		// The first back press in selection mode only leaves it and redraws the rows so share
		// buttons come back.
		if (selectionMode) {
			selectionMode = false;
			selectedItemId = -1;
			if (listView != null && listView.getAdapter() != null) {
				((SavedItemAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
			return;
		}
		finish();
	}

	@Override
	protected final void submitPost(int action) {
		try {
			String path;
			switch (action) {
			// Picture and postcard actions post the local picture file named by picture_local,
			// after the settings resolve its path. Other actions post text built from the JSON.
			case 304:
			case 305:
				final JSONObject json = new JSONObject(selectedItem.json);
				path = json.optString("picture_local");
				path = getSettings().resolvePath(path, getApplicationContext());
				postItem(path, action);
				break;
			default:
				if (selectedItem != null) {
					final JSONObject postJson = new JSONObject(selectedItem.json);
					path = AppUtils.getPostContent(postJson);
					postItem(path, action);
				}
				break;
			}
		} catch (final Exception e) {
			AppUtils.logException(e, false);
		}
	}

	@Override
	public final boolean showsToolbar() {
		return true;
	}

	@Override
	public Loader<ArrayList<SavedItem>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<SavedItem>>(this) {

			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}

			@Override
			public final ArrayList<SavedItem> loadInBackground() {
				return loadSavedItems();
			}

			private ArrayList<SavedItem> loadSavedItems() {
				try {
					return MtripDao.getInstance(getApplicationContext()).getSavedItems();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}
		};
	}

	private final class SavedItemAdapter extends ArrayAdapter<SavedItem> {

		private SavedItemAdapter(ArrayList<SavedItem> data) {
			super(getApplicationContext(), R.layout.saved_items_row, data);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			SavedItemHolder holder;
			if (view == null) {
				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.saved_items_row, parent, false);
				holder = new SavedItemHolder(view);
				// Listeners are attached once per inflated row and read the holder's position,
				// which getView updates on every bind. A recycled row therefore acts on the item
				// it currently shows.
				final SavedItemHolder current = holder;
				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {

						selectionMode = true;

						selectedItemId = SavedItemAdapter.this.getItemId(current.position);

						if (listView != null && listView.getAdapter() != null) {

							((SavedItemAdapter) listView.getAdapter()).notifyDataSetChanged();
						}

						return true;
					}
				});

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						if (selectionMode) {
							selectionMode = false;
							selectedItemId = -1L;
							if (listView != null && listView.getAdapter() != null) {
								((SavedItemAdapter) listView.getAdapter()).notifyDataSetChanged();
							}
						}						
					}
				});

				holder.deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						selectedItem = ((SavedItemAdapter) listView.getAdapter()).getItem(current.position);

						MtripDao mtripDao = MtripDao.getInstance(getApplicationContext());
						// The saved post is the parameter row keyed by its type ("post_...").
						mtripDao.delete(getString(R.string.ZPARAM_TAB_NAME), getString(R.string.ZKEY_COLUM_NAME) + " = ?", new String[]{selectedItem.type});

						selectedItemId = -1L;
						selectionMode = false;

						// Reloading reflects the delete; if that was the last item, onLoadFinished
						// gets an empty list and the activity finishes.
						getSupportLoaderManager().restartLoader(0, null, SavedItemsActivity.this);
					}
				});

				holder.shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (checkConnectivity(R.string.To_share_items__please_connect_to_WiFi_and_try_again)) {
								int action = -1;

								selectedItem = ((SavedItemAdapter) listView.getAdapter()).getItem(current.position);

								// Review and check-in share action 300, link_to and link_dashboard
								// share 303, and an unmatched type passes -1.
								if (selectedItem.type.startsWith("post_poi")) {
									action = 302;
								} else if (selectedItem.type.startsWith("post_postcard")) {
									action = 305;
								} else if (selectedItem.type.startsWith("post_picture")) {
									action = 304;
								} else if (selectedItem.type.startsWith("post_review") || selectedItem.type.startsWith("post_check_in")) {
									action = 300;
								} else if (selectedItem.type.startsWith("post_link_journal")) {
									action = 311;
								} else if (selectedItem.type.startsWith("post_link_to")) {
									action = 303;
								} else if (selectedItem.type.startsWith("post_link_itinerary")) {
									action = 315;
								} else if (selectedItem.type.startsWith("post_link_dashboard")) {
									action = 303;
								}

								startPost(action);
							}
						} catch (Exception e) {
							AppUtils.logException(e, false);
						}
					}
				});

				view.setTag(holder);
			} else {
				holder = (SavedItemHolder) view.getTag();
			}

			SavedItem item = getItem(position);
			holder.nameView.setText(item.title);
			holder.position = position;

			final ImageView photoView = holder.photoView;
			if (!CommonUtils.isBlank(item.imageUrl)) {
				photoView.setVisibility(View.VISIBLE);
				ImageLoader.loadImageByMode(item.imageUrl, photoView, item.isLocal);
			} else {
				photoView.setVisibility(View.GONE);
			}

			// Both buttons are hidden first because a recycled row may still show its previous
			// button; then exactly one is made visible.
			holder.shareButton.setVisibility(View.GONE);
			holder.deleteButton.setVisibility(View.GONE);

			if( selectionMode && getItemId(position) == selectedItemId) {
				
				holder.deleteButton.setVisibility(View.VISIBLE);

			}
			else {

				holder.shareButton.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	static final class SavedItemHolder {

		public final View shareButton;
		public final View deleteButton;
		public final ImageView photoView;
		public final TextView nameView;

		public int position;

		public SavedItemHolder(View view) {

			nameView = (TextView) view.findViewById(R.id.itemName);
			photoView = (ImageView) view.findViewById(R.id.photoIV);
			shareButton = view.findViewById(R.id.shareBtn);
			deleteButton = view.findViewById(R.id.deleteBtn);
		}
	}
}
