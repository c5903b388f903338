/*
 * Loads the scheduled ship departure time as text in doInBackground and, on the UI thread, fills
 * CruiseRouteMapDialog's label, reminder switch and selectedTimeMillis. A positive saved time from
 * the arguments wins and turns the switch on. Otherwise the reminder defaults to one hour before
 * the parsed departure today, or one hour after now when nothing parses, and the switch is off.
 */
package com.velbevik.view.fragment.map;

import android.os.AsyncTask;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.AppConstants;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class DepartureTimeTask extends AsyncTask{

	final CruiseRouteMapDialog dialog;
	DepartureTimeTask(CruiseRouteMapDialog setShipStopDialog) {
		this.dialog = setShipStopDialog;
	}

	
	
	/**
	 * Returns null for a blank value or when loading throws, which makes onPostExecute hide the
	 * departure label.
	 */
	private String fetchDepartureTime() {
		try
		{
			final String time = AppConstants.loadDepartureTime(dialog.getDaoService());
			if(!CommonUtils.isBlank(time))
			{
				return time;
			}
		}
		catch(Exception e)
		{
			AppUtils.logError(e, false);
		}

		return null;
	}



	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchDepartureTime();
	}
	
	
	@Override
	protected final void onPostExecute(Object result2) {
		String result = (String)result2;
		super.onPostExecute(result);
		
		if(!dialog.isActivityGone())
		{
			// show text
			Calendar time = Calendar.getInstance();
			boolean hasTime = false;
			if(!CommonUtils.isBlank(result))
			{
				try
				{
					// For example " 10:30 PM" becomes "10:30pm". It parses as 22:30 on the epoch
					// date, because AM/PM matching in SimpleDateFormat ignores case.
					SimpleDateFormat sdf = new SimpleDateFormat("h:mma", Locale.US);
					time.setTimeInMillis(sdf.parse(result.replace(" ", "").trim().toLowerCase()).getTime());

					final int h = time.get(Calendar.HOUR_OF_DAY);
					final int m = time.get(Calendar.MINUTE);

					// Only hour and minute are copied onto today, since the parsed value carries
					// no real date. For 22:30 with no saved time, the reminder becomes today at
					// 21:30.
					time = Calendar.getInstance();
					time.set(Calendar.HOUR_OF_DAY, h);
					time.set(Calendar.MINUTE, m);

					hasTime = true;

				}
				catch(Exception e)
				{
					AppUtils.logError(e, false);
					time = Calendar.getInstance();
					hasTime = false;
				}
				// The label shows the raw loaded text even when parsing failed. In that case
				// hasTime is false and the default reminder is now plus one hour.
				dialog.shipDepTimeTv.setText(String.format("%s %s", dialog.getString(R.string.Scheduled_ship_departure_time_tow_points__STRING),result));
			}
			else
			{
				dialog.shipDepTimeTv.setVisibility(View.GONE);
			}
			
			// A value of 0 or a missing key means no reminder was saved before.
			final long saveTime = dialog.getArguments().getLong("key.SAVE_TIME");
			// saved reminder time
			if(saveTime > 0){
				dialog.sendReminderSwitch.setChecked(true);
				dialog.selectedTimeMillis = saveTime;
			}else{
				dialog.sendReminderSwitch.setChecked(false);
				
				time.add(Calendar.HOUR_OF_DAY, hasTime ? -1 : 1);
				dialog.selectedTimeMillis = time.getTimeInMillis();
			}
			
			dialog.updateReminderText(dialog.selectedTimeMillis);
		}
		
	}

}
