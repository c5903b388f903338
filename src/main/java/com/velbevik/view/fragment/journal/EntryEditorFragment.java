/*
 * Shows one day's journal entries in a list backed by a database cursor. loadEntries reads the
 * cursor from getTripSession().getEntriesForDay on a background AsyncTask and swaps it into
 * EntryAdapter on the main thread. The day comes from the arguments set by newInstance. A tap
 * routes by entry type: it opens the photo album, primed through AppSettings keys and an intent
 * extra, or the note editor through AppNavigator. A long tap runs deleteEntry, whose background
 * result decides whether the activity resets the journal, the parent pager rebuilds its days, or
 * this page only reloads.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.journal.GuideTripJournalAlbumActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One page of the journal pager: the entries (photos, notes, check-ins) of one day, oldest first.
 * A tap opens the photo album or the note editor; a long tap deletes the entry. When a deletion
 * empties the day, the parent pager is told to rebuild its days.
 */
public class EntryEditorFragment extends BaseMtripFragment {

	/**
	 * The journal screen as the pages and the journal map see it.
	 */
	public interface EntryEditorListener {
		/** The pager settled on the day at this position. */
		void onDayChanged(int position);

		/** The days or entries changed; the date strip and pages are reloaded. */
		void onRefreshRequested();

		/** Reloads the journal for the last saved journal date. */
		void refreshJournal();

		/** Re-reads whether the journal is published (Publish or Sync label). */
		void updatePublishLabel();

		/** The journal is gone: forget its screen state and open the journal list. */
		void resetJournalState();

		/** Whether entries may be shared from this screen. */
		boolean isShareEnabled();
	}

	/**
	 * The pager that owns the pages; told when a day has no entry left.
	 */
	public interface OnJournalDaysChangedListener {
		void onDaysChanged(long dateMillis);
	}

	/**
	 * Arguments key of the day timestamp. getDay falls back to -1 when the key is missing.
	 */
	private static final String DAY_KEY = "KY_d";

	private ListView listView;
	private View emptyView;
	/**
	 * Owns the current cursor. It is set in onViewCreated and nulled in onDestroyView, and the
	 * async callbacks test it to know whether the view is gone.
	 */
	private EntryAdapter adapter;

	public static EntryEditorFragment newInstance(long dayMillis) {
		EntryEditorFragment fragment = new EntryEditorFragment();
		Bundle args = new Bundle();
		args.putLong(DAY_KEY, dayMillis);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The file name, under the journal pictures folder, of a stored journal picture name; null for
	 * none. A stored name may carry the folder of the server copy ("user_pictures/../x.png").
	 */
	public static String getImagePath(String storedName) {
		// A null, empty or blank name gives null, which bindView reads as no photo.
		if (CommonUtils.isBlank(storedName)) {
			return null;
		}
		String name = storedName.trim();
		int slash = name.lastIndexOf('/');
		// Keeps only the text after the last slash, so "user_pictures/../x.png" gives "x.png". A
		// plain "x.png" comes back trimmed and otherwise unchanged.
		return slash >= 0 ? name.substring(slash + 1) : name;
	}

	/**
	 * The picture shown for a journal in the journal list; same rule as getImagePath.
	 */
	public static String resolvePicturePath(String storedName) {
		return getImagePath(storedName);
	}

	private long getDay() {
		// Without arguments or without the key the day is -1, and that value is still passed to
		// the entry query.
		return getArguments() != null ? getArguments().getLong(DAY_KEY, -1L) : -1L;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_day_entries_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.entriesLV);
		emptyView = view.findViewById(R.id.noEntriesTV);
		// The adapter starts with no cursor, so rows appear only once loadEntries delivers one.
		adapter = new EntryAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openEntry(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// For a CursorAdapter the item id is the row's _id column, so this is the entry id
				// and not the list position.
				deleteEntry((int) id);
				// Returning true consumes the long press, so it does not also fire the item click.
				return true;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading waits until the view and adapter exist, because onPostExecute needs the adapter
		// and both views.
		loadEntries();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			// changeCursor closes the previous cursor, so the day's cursor is released together
			// with the view.
			adapter.changeCursor(null);
		}
		adapter = null;
		listView = null;
		emptyView = null;
	}

	/**
	 * Reads the day's entries off the main thread and shows them.
	 */
	public void loadEntries() {
		// The day is read on the main thread before the task starts, so the background query does
		// not touch the arguments.
		final long day = getDay();
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				try {
					return getTripSession().getEntriesForDay(day);
				} catch (Exception e) {
					// A failed query is logged and becomes a null cursor, which onPostExecute
					// shows as an empty day.
					AppUtils.logException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				// If the view was destroyed in the meantime, no adapter takes the cursor, so it is
				// closed here instead.
				if (isActivityUnavailable() || adapter == null) {
					AppUtils.closeCursor(cursor);
					return;
				}
				adapter.changeCursor(cursor);
				// Example: no cursor or 0 rows shows the no-entries text and hides the list, while
				// 3 rows do the opposite.
				boolean empty = cursor == null || cursor.getCount() == 0;
				emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
				listView.setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		}.execute();
	}

	private void openEntry(int position) {
		Cursor c = adapter != null ? adapter.getCursor() : null;
		// moveToPosition fails for a position outside the cursor, so a stale tap does nothing.
		if (c == null || !c.moveToPosition(position)) {
			return;
		}
		int type = c.getInt(c.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE"));
		String image = c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
		// The editors take the place's row id; the entry knows its place by the place's local id.
		String poiLocalId = c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
		// A blank local id means the entry is not tied to a place, and the editor gets -1.
		int poiId = CommonUtils.isBlank(poiLocalId) ? -1 : Poi.findPoiIdByLocalId(getDatabase(), poiLocalId);
		// Only a type 1 entry with a picture name opens the album. A type 1 entry without a
		// picture, like every other type, goes to the note editor.
		if (type == 1 && !CommonUtils.isBlank(image)) {
			// The entry id is read before openAlbum runs, because openAlbum moves the cursor
			// through every row.
			openAlbum(c, c.getInt(c.getColumnIndex("_id")));
		} else {
			// Notes and check-ins open their editor; a place opens the place editor.
			AppNavigator.openJournalEditNote(getActivity(), false, poiId, false, c.getInt(c.getColumnIndex("_id")));
		}
	}

	/**
	 * Opens the journal album over the day's photos, starting on the tapped one. The album reads
	 * the entry ids from KY_POI_LIST and the start entry from its id_poi_key_of_br_ setting.
	 */
	private void openAlbum(Cursor c, int entryId) {
		ArrayList<Integer> ids = new ArrayList<>();
		// moveToPosition returns false past the last row, which ends the loop and leaves the
		// cursor off its rows.
		for (int i = 0; c.moveToPosition(i); i++) {
			// Uses the same filter as openEntry, so the album gets exactly the rows that would
			// open it, in cursor order.
			if (c.getInt(c.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE")) == 1
					&& !CommonUtils.isBlank(c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")))) {
				ids.add(c.getInt(c.getColumnIndex("_id")));
			}
		}
		// Unboxes the list into the int array that the intent extra carries.
		int[] entryIds = new int[ids.size()];
		for (int i = 0; i < entryIds.length; i++) {
			entryIds[i] = ids.get(i);
		}
		Context context = getActivity().getApplicationContext();
		AppSettings settings = AppSettings.getInstance(context);
		AppSession.getInstance(context);
		String suffix = GuideTripJournalAlbumActivity.class.getName() + "_" + AppSession.getAppName();
		// Both settings keys end with the album activity's class name and the app name, so each
		// app's album has its own start values.
		settings.setInt("id_poi_key_of_br_" + suffix, entryId);
		// Example: with photo ids [4, 9, 12] and 9 tapped, 1 is stored. indexOf gives -1 if the id
		// is absent.
		settings.setInt("current_selection_" + suffix, ids.indexOf(entryId));
		Intent intent = new Intent(getActivity(), GuideTripJournalAlbumActivity.class);
		intent.putExtra("KY_POI_LIST", entryIds);
		startActivity(intent);
	}

	private void deleteEntry(final int entryId) {
		// Captured on the main thread for the background check and for the pager callback.
		final long day = getDay();
		// The result is 0 when the day keeps entries, 1 when the day is empty, 2 when the journal
		// has no entry left.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					getTripSession().deleteEntry(entryId);
					// The whole-journal check runs first, so deleting the journal's last entry
					// reports 2 even though the day is also empty.
					if (!getTripSession().hasEntries()) {
						return 2;
					}
					Cursor left = getTripSession().getEntriesForDay(day);
					try {
						// The remaining cursor is used only for its row count, and the finally
						// block closes it on every path.
						return left == null || left.getCount() == 0 ? 1 : 0;
					} finally {
						AppUtils.closeCursor(left);
					}
				} catch (Exception e) {
					// On failure the result is null, and onPostExecute leaves the screen as it is.
					AppUtils.logException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Integer state) {
				if (isActivityUnavailable() || state == null) {
					return;
				}
				// The activity is optional as a listener. Without it the reset and label calls are
				// skipped, but the page still reloads.
				EntryEditorListener listener = getActivity() instanceof EntryEditorListener ? (EntryEditorListener) getActivity() : null;
				if (state == 2) {
					// Nothing is left to page through: the journal screen gives way to the list.
					if (listener != null) {
						listener.resetJournalState();
					}
					return;
				}
				if (listener != null) {
					listener.updatePublishLabel();
				}
				// An emptied day leaves the pager; otherwise only this page is reloaded.
				if (state == 1 && getParentFragment() instanceof OnJournalDaysChangedListener) {
					((OnJournalDaysChangedListener) getParentFragment()).onDaysChanged(day);
				} else {
					// Also reached when the day is empty but the parent is not a days listener, so
					// the page then shows its empty text.
					loadEntries();
				}
			}
		}.execute();
	}

	private final class EntryAdapter extends CursorAdapter {
		/**
		 * Formats the creation time in the default locale's short time style. It is used only from
		 * bindView on the main thread.
		 */
		private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		EntryAdapter(Context context) {
			// Starts with no cursor and flags 0, so no content observer is registered and rows
			// change only through changeCursor.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.journal_day_entry_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ImageView photo = (ImageView) view.findViewById(R.id.photoIV);
			TextView title = (TextView) view.findViewById(R.id.titleTV);
			TextView note = (TextView) view.findViewById(R.id.noteTV);
			TextView time = (TextView) view.findViewById(R.id.timeTV);

			String image = getImagePath(c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")));
			// A row without a picture clears and hides its recycled image view, so a reused row
			// never shows a previous entry's photo.
			if (image != null) {
				photo.setVisibility(View.VISIBLE);
				ImageLoader.loadImageByMode(image, photo, true);
			} else {
				photo.setImageBitmap(null);
				photo.setVisibility(View.GONE);
			}
			String poiName = c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZPOINAME"));
			title.setText(CommonUtils.nullToEmpty(poiName));
			// A blank place name hides the title line instead of leaving an empty gap.
			title.setVisibility(CommonUtils.isBlank(poiName) ? View.GONE : View.VISIBLE);
			note.setText(CommonUtils.nullToEmpty(c.getString(c.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"))));
			long created = c.getLong(c.getColumnIndex("ZTRIPJOURNALENTRY_ZCREATEDAT"));
			// The stored time goes through CommonUtils.localToGmt before it is wrapped in a Date
			// and formatted.
			time.setText(timeFormat.format(new Date(CommonUtils.localToGmt(created))));
		}
	}
}
