/*
 * Shows one EntryEditorFragment per journal day in a ViewPager, with the list of days fetched from
 * the trip session. After loading, it jumps to the day saved under "KY_T_J_D" in activityHelper.
 * When days change, it reloads the list, picks a nearby page and saves that day back under the
 * same key. Scroll tracking reports the settled page index to the activity, which must implement
 * EntryEditorFragment.EntryEditorListener because it is cast without a check.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;
import java.util.Date;

public final class JournalPagerFragment extends BaseMtripFragment implements EntryEditorFragment.OnJournalDaysChangedListener {
	private ViewPager pager;
	private ArrayList<Date> dates;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_trip_journal_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Sets the edit-mode flag in activityHelper each time the view is created.
		this.activityHelper.setBoolean("is_edit_mode", true);
		
		this.pager = (ViewPager)view.findViewById(R.id.viewpager);
		
		ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
			private int basePosition;
			// The page the pager is heading to; it is updated while scrolling and reported once
			// the pager goes idle.
			private int targetPosition;
			
			@Override
			public void onPageSelected(int position) { }
	
			// Moving more than 5% past a page counts as moving to the next one: position 2 with
			// fraction 0.3 sets target 3, and with fraction 0.02 sets target 2.
			@Override
			public void onPageScrolled(int position, float fraction, int remainder) {
				if (position == this.basePosition) {
					if (fraction > 0.05) {
						if (position + 1 != this.targetPosition)
							this.targetPosition = position + 1;
					} else {
						if (position != this.targetPosition)
							this.targetPosition = position;
					}
				} else {
					if (fraction > 0.05) {
						if (position + 1 != this.targetPosition)
							this.targetPosition = position + 1;
					} else {
						if (position != this.targetPosition)
							this.targetPosition = position;
					}
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Only the idle state reports, so one swipe yields one onDayChanged call carrying
				// the last target.
				boolean isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
				if (!isScrolling) {
					EntryEditorFragment.EntryEditorListener listener = (EntryEditorFragment.EntryEditorListener)getActivity();
					listener.onDayChanged(this.targetPosition);
				}
			}
		};
		
		this.pager.removeOnPageChangeListener(pageListener);
		this.pager.addOnPageChangeListener(pageListener);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadDates();
	}
	
	public void loadDates() {
		new AsyncTask<Void, Void, ArrayList<Date>>() {
			@Override
			protected ArrayList<Date> doInBackground(Void... params) {
				return fetchDates();
			}
			
			@Override
			protected void onPostExecute(ArrayList<Date> result) {
				super.onPostExecute(result);
				if (!isActivityUnavailable() && result != null) {
					dates = result;
					pager.setAdapter(new DayPagerAdapter(getChildFragmentManager()));
					
					// The saved time is cut to the start of its day so it can equal an entry in
					// dates; an index of 0, or -1 when the day is not found, skips the jump.
					long journalTime = activityHelper.getLong("KY_T_J_D");
					if (journalTime > 0) {
						Date supposed = CommonUtils.truncateToDay(new Date(journalTime));
						int idx = dates.indexOf(supposed); 
						if (idx > 0) {
							pager.setCurrentItem(idx);
						}
					}
				}
			}
			
			private ArrayList<Date> fetchDates() {
				try {
					return getTripSession().getJournalDates();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				return null;
			}
		}.execute();
	}
	
	@Override
	public void onDaysChanged(long dateMillis) {
		// The old index is found before the list is replaced, and indexOf matches only a Date with
		// the same millisecond value. Example: with days d0, d1 and d2, removing d2 gives pos 2,
		// which is past the new size of 2, so the second branch steps back to d1.
		int pos = this.dates.indexOf(new Date(dateMillis));
		// Reloads synchronously on the calling thread, unlike loadDates.
		this.dates = getTripSession().getJournalDates();
		if (pager != null) {
			pager.setAdapter(new DayPagerAdapter(getChildFragmentManager()));
		}
		if (pos > 0 && pos < this.dates.size()) {
			selectPage(pos);
			activityHelper.setLong("KY_T_J_D", this.dates.get(pos).getTime());
		} else if (pos > 0 && --pos >= 0 && pos < this.dates.size()) {
			selectPage(pos);
			activityHelper.setLong("KY_T_J_D", this.dates.get(pos).getTime());
		} else {
			// Fall back to the first day
			pos = 0;
			selectPage(pos);
			activityHelper.setLong("KY_T_J_D", this.dates.get(pos).getTime());
		}
		((EntryEditorFragment.EntryEditorListener)getActivity()).onRefreshRequested();
	}
	
	public void selectPage(int pos) {
		if (pager != null) {
			pager.setCurrentItem(pos);
		}
	}

	public final class DayPagerAdapter extends FragmentStatePagerAdapter {
		public DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return dates != null ? dates.size() : 0;
		}
		
		@Override
		public Fragment getItem(int position) {
			long millis = dates.get(position).getTime();
			EntryEditorFragment fragment = EntryEditorFragment.newInstance(millis);
			return fragment;
		}
		
		/**
		 * Treating every page as gone makes the pager rebuild its pages instead of reusing ones
		 * whose days may have moved.
		 */
		@Override
		public int getItemPosition(final Object object) {
			return POSITION_NONE;
	    }
	}
	
}
