/*
 * Shows a dialog listing the municipalities that a database query returns for a subject type, with
 * an "All cities" row first, and reports the chosen one to a CityListener. newInstance stores the
 * subject type in the arguments and shows the dialog. onActivityCreated then starts loader 0,
 * whose background task asks the listener for the current city, ticks the matching row and reads
 * the other rows from a cursor. onLoadFinished wraps the list in a CityAdapter, and a tap toggles
 * the row, calls back the parent fragment or else the activity, and dismisses the dialog.
 */
package com.velbevik.view.fragment.browse.dialog;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.detail.MarkerInfo;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The location callback is left empty here, so nothing from LocationFragment's location flow
 * affects the list.
 */
public class CityFragment extends LocationFragment implements LoaderManager.LoaderCallbacks<ArrayList<CityFragment.CityItem>>, AdapterView.OnItemClickListener {

	/**
	 * Rebuilt on each finished load and cleared on loader reset; onItemClick reads the tapped row
	 * from it.
	 */
	private ArrayAdapter<CityItem> adapter;
	

	public CityFragment() {
		super();
	}

	public static void newInstance(FragmentManager fragmentManager, int subjectType) {
		//remove previous instance
		DialogResultHelper.dismissByTag(fragmentManager, CityFragment.class.toString());
		//and show a new one
		CityFragment cityFragment = new CityFragment();
		Bundle arguments = new Bundle();
		// The subject type goes in the arguments so the loader's background query can read it back
		// with getInt.
		arguments.putInt("KY_CURRENT_SUBJECT", subjectType);
		cityFragment.setArguments(arguments);
		// The tag matches the one passed to dismissByTag above, so the next call finds this
		// dialog.
		cityFragment.show(fragmentManager, CityFragment.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
		return inflater.inflate(R.layout.list_view_v3, parent);
	}

	

	private ListView listView;
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// Colours are read here, before the loader starts in onActivityCreated, because
		// CityAdapter.getView uses them for every row.
		selectedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
		unselectedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyColor);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the same id destroyed in onDestroy.
		getLoaderManager().initLoader(0, null, this);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//apply changes to selected
		CityItem item = adapter.getItem(position);
		// The toggle only changes the row object; the dialog is dismissed right after, so the list
		// is not redrawn.
		item.visible = ! item.visible;

		
		// The "All cities" row has an empty code, so it reports an empty string; any other row
		// reports its raw database value, not the label shown.
		String city = "";
		if (! CommonUtils.isBlank(item.code)) city = item.code;
		
		
		// The parent fragment is asked first, then the activity; if neither implements
		// CityListener nothing is reported, but the dialog still closes.
		if (getParentFragment() instanceof CityListener) {
			((CityListener) getParentFragment()).onCitySelected(city);
		} else if (getActivity() instanceof CityListener) {
			((CityListener) getActivity()).onCitySelected(city);
		}
		dismiss();
	}

	@Override
	public Loader<ArrayList<CityItem>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<CityItem>>(getActivity()) {
			// Builds the rows off the main thread; errors are passed to handleError and the rows
			// gathered so far are still returned.
			@Override public final ArrayList<CityItem> loadInBackground() {

				ArrayList<CityItem> result = new ArrayList<CityItem>();
				try {
					String selectedCity = "";
					// The current city, from the parent fragment if it is a CityListener and
					// otherwise from the activity, decides which row starts ticked.
					if (getParentFragment() instanceof CityListener) selectedCity = ((CityListener) getParentFragment()).getSelectedCity();
					else selectedCity = ((CityListener) getActivity()).getSelectedCity();

					Cursor cursor = null;
					try {
						cursor = Poi.queryMunicipalities(MtripDao.getInstance(getActivity().getApplicationContext()), getArguments().getInt("KY_CURRENT_SUBJECT"));
						//first add the none item
						result.add(new CityItem("", getString(R.string.All_cities), selectedCity.hashCode(), CommonUtils.isBlank(selectedCity)));
						while (cursor != null && cursor.moveToNext()) {
							String city = cursor.getString(0);
							String label = city;
							// A municipality equal, ignoring case, to the _none_ string keeps that
							// raw value as its code but shows the Others label.
							if (getString(R.string._none_).equalsIgnoreCase(city)) label = getString(R.string.Others);
							// Matching ignores case, so a stored "ABC" ticks when the selected
							// city is "abc".
							result.add(new CityItem(city, label, selectedCity.hashCode(), city.equalsIgnoreCase(selectedCity)));
						}
					} catch (Exception e) {
						AppUtils.handleError(e, false);
					} finally {
						if (cursor != null) cursor.close();
					}
				} catch (Exception e) {
					AppUtils.handleError(e, false);
				}
				return result;
			}
			@Override protected final void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not load by itself, so forceLoad runs loadInBackground each
				// time loading starts instead of reusing a result.
				forceLoad();			
			}
		};

	}


	@Override
	public void onLoadFinished(Loader<ArrayList<CityItem>> loader, ArrayList<CityItem> result) {
		// A load can finish after the view or activity is gone; the guard skips binding in that
		// case.
		if (listView == null || isActivityGone()) return;
		adapter = new CityAdapter(result, getActivity().getApplicationContext());
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<CityItem>> loader) {
		if (listView == null || isActivityGone()) return;
		listView.setAdapter(null);
		adapter = null;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
	}
	
	/**
	 * Row text colours set in onViewCreated: dark grey for the ticked row, ultra-light grey for
	 * the others.
	 */
	int unselectedColor ;
	int selectedColor ;
	
	@Override public final void onLocationResult(int requestCode, int sourcePanel, Location freshCheckin) {
		//do nothing
	}



	/**
	 * Caches the label and toggle of a row so recycled views skip findViewById; the dark grey set
	 * here is overwritten in getView.
	 */
	public final static class ViewHolder {
		public ViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.itemBtn1);
			label.setTextColor(AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor));
			checkBox = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
		}
		public TextView label;
		private final ToggleButton checkBox;
	}

	
	public final class CityAdapter extends ArrayAdapter<CityItem> {
		public CityAdapter(List<CityItem> objects, Context context) { super(context, 0, 0, objects); }

		@Override
		public final long getItemId(int position) {
			CityItem item = getItem(position);
			return item.id;
		}

		/**
		 * Reuses convertView and its tagged holder when given; unticked rows get an INVISIBLE
		 * toggle rather than GONE, so the label keeps its place.
		 */
		@Override public final View getView(int position, View convertView, ViewGroup parent) {
			View view;
			final ViewHolder holder;
			if (convertView == null) {
				final int layoutId = R.layout.list_view_v3_item_checked_only;
				final LayoutInflater inflater = (LayoutInflater)parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutId, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			CityItem item = getItem(position);
			if (item != null) {
				holder.label.setText(item.subtitle);
				holder.checkBox.setChecked(item.visible);

				holder.label.setTextColor(item.visible ? selectedColor : unselectedColor);
				
				holder.checkBox.setVisibility(item.visible ? View.VISIBLE : View.INVISIBLE);
			}
			return view;
		}

		/**
		 * Every row accepts taps, the "All cities" row included.
		 */
		@Override public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override public final boolean isEnabled(int position) {
			return true;
		}
	}

	


	/**
	 * code keeps the raw database value that onItemClick reports, while the label passed to
	 * MarkerInfo may read Others or All cities instead.
	 */
	public static final class CityItem extends MarkerInfo {
		public CityItem(String code, String city, int id, boolean visible) {
			super("", city, id, visible);
			this.code = code;
		}
		String code;
	}
	
	/**
	 * getSelectedCity is called from the loader's background thread; onCitySelected receives the
	 * row's code, or an empty string for All cities.
	 */
	public interface CityListener {
		String getSelectedCity();
		void onCitySelected(String city);
	}
	
	@Override public final boolean isReceiverEnabled() { return false; }
}
