/*
 * Pages image fragments, building each page's ImageFragment from the args stored for that
 * position.
 */
package com.velbevik.view.travel.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.ImageFragment.ImageFragmentArgs;

public final class TripPagerAdapter extends FragmentStatePagerAdapter {

	public TripPagerAdapter(FragmentManager fm, SparseArray<ImageFragmentArgs> adapterItems) {
		super(fm);
		this.adapterItems = adapterItems;
	}
	/**
	 * The initializer runs before the constructor body, so the constructor argument replaces this
	 * empty array, even when that argument is null.
	 */
	private SparseArray<ImageFragmentArgs> adapterItems = new SparseArray<ImageFragmentArgs>();
	
	@Override
	public int getCount() {
		// A null array counts as zero pages.
		return adapterItems == null ? 0 : adapterItems.size();
	}
	@Override
	public Fragment getItem(int pos) {
		// Positions are used as SparseArray keys, so keys should run from 0 to getCount() - 1; a
		// missing key passes null to newInstance.
		return ImageFragment.newInstance(adapterItems.get(pos));
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

}
