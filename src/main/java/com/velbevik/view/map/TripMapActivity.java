/*
 * Shows a trip's road book on a map next to a gallery of its places. Loader results are chained.
 * Loader 0 binds the cursor, and loader 3 rebinds it. Both then restart loader 4, whose cursor
 * goes to the map fragment. Taps on the map select the matching gallery item.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.locate.TripMapFragment;

/**
 * map activity, from which you can see a trip road book on it
 */

public class TripMapActivity
	extends BaseTripMapActivity
{
	@Override
	public final void onLocationResult(int requestCode, int result, Location location) {
		//noop
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		// Every finished load is treated as a Cursor and routed by loader id.
		dispatchLoadResult(loader, (Cursor)cursor);
	}

    @Override
	protected int getLayoutId() {
		return R.layout.trip_map_activity;
	}

    @Override
    protected final MapViewFragment createMapFragment() {
		
		// Reuses the tagged fragment so a recreated activity does not add a second map.
		Fragment frg = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (frg == null) {
			frg = new TripMapFragment();
		}
        
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (!frg.isAdded()) {
        	transaction.add(R.id.map_fragment_container, frg, "CURRENT_FRAGMENT_MAP");
        }
		else {
        	transaction.show(frg);
		}
		
		transaction.commit();
		// Forces the transaction through so the fragment is attached when returned.
		getSupportFragmentManager().executePendingTransactions();

		return (MapViewFragment)frg;
    }

	@Override
	public final void dispatchLoadResult(final Loader loader, final Cursor cursor) {
		if (isFinishing()) {
			return;
		}

		// Loader 4 only starts after loader 0 or 3 delivers, so the map always receives data from
		// a completed bind.
		if (loader.getId() == 0) {
			bindCursor(cursor);
			getSupportLoaderManager().restartLoader(4, null, this);
		}

		if (loader.getId() == 3) {
			rebindCursor(cursor);
			getSupportLoaderManager().restartLoader(4, null, this);
		}

		if (loader.getId() == 4) {
			// Checked again so a finishing activity does not push data to the map.
			if (isFinishing()) {
				return;
			}
			mapFragment.onCursorLoaded(cursor);
		}
	}

	@Override
	public final boolean onMapEvent(int poiId) {
    	if (isFinishing()) {
			return false;
		}

    	// Maps the poi id to a gallery position. A negative index means the poi is not in the
    	// gallery and nothing is selected.
    	final int idx = ((TripPoiAdapter)gallery.getAdapter()).findPositionOfId(poiId);
		if (idx >= 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// The flag is raised before the selection changes, so it is already set when
					// the gallery reacts.
					suppressSelection = true;
					gallery.setSelection(idx);
				}
			});
		}

    	// Reports the event as handled even when no gallery item matched. Only a finishing
    	// activity returns false.
    	return true;
    }
}
