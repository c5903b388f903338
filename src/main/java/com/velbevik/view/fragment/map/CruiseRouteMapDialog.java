/*
 * Shows a full-screen map where the user sets a ship stop at the map centre and picks a reminder
 * time for it. open() replaces any dialog already shown under the same tag and puts the centre and
 * the saved reminder time into the arguments. onViewCreated adds a GPS status child and a
 * MapLocateFragment in one transaction, wires the controls and starts DepartureTimeTask, which
 * fills the reminder fields. The validate WaitingButton saves the stop only after shouldRun
 * passes. Its compute stores the stop through VoyageQueries, and isSuccess then schedules or
 * cancels the CruiseReceiver reminder and closes the dialog.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.VoyageQueries;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.GpsStatusFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.LocationFragment;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.map.locate.MapLocateFragment;
import com.velbevik.view.map.BaseMapFragment;
import com.velbevik.view.travel.dialog.location.LocationHelpDialog;
import com.velbevik.view.web.WebHelper;

import org.mapsforge.core.model.GeoPoint;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the listener for GPS mode changes, for the child time picker and for map actions, so the
 * child fragments can call back into this dialog.
 */
public class CruiseRouteMapDialog extends LocationFragment implements WaitingGPSFragment.PositionModeListener, TimePickerFragment.OnTimeChosenListener, BaseMapFragment.MapActionListener
{

	/**
	 * 0 means no time chosen yet; it is filled by DepartureTimeTask and by onTimeChosen.
	 */
	long selectedTimeMillis;
	/**
	 * Built in onCreate and used only by updateReminderText. It is nulled in onDestroy, so it must
	 * not be used after destruction.
	 */
	private DateFormat timeFormat;
	private TextView reminderTimeTv;
	/**
	 * Package-private so DepartureTimeTask can set its state. Its checked state at validation time
	 * decides whether isSuccess schedules the reminder or cancels it.
	 */
	SwitchButton sendReminderSwitch;
	/**
	 * Package-private because DepartureTimeTask writes the departure label into it, or hides it
	 * when no time was loaded.
	 */
	TextView shipDepTimeTv;

	/**
	 * Called from onDismiss. The activity is notified when it implements this; the parent fragment
	 * is checked only when the activity does not.
	 */
	public static interface DialogDismissListener
	{
		void onDialogDismissed();
	}

	private View coordinatorLayout;
	private Button validateButton;
	private WaitingButton waitingValidationButton;

	/**
	 * The class's toString() is the tag, so dismissByTag closes an earlier instance before the new
	 * one is shown. The three argument keys are read again by centerOnLocation and
	 * DepartureTimeTask, and the map child receives the same arguments.
	 */
	public static void open(FragmentManager fm, double latitude, double longitude, long saveTime)
	{
		DialogResultHelper.dismissByTag(fm, CruiseRouteMapDialog.class.toString());

		final CruiseRouteMapDialog dialog = new CruiseRouteMapDialog();

		dialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putDouble("center_latitude_key", latitude);
		args.putDouble("center_longitude_key", longitude);
		args.putLong("key.SAVE_TIME", saveTime);
		dialog.setArguments(args);

		dialog.show(fm, CruiseRouteMapDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.cruise_route_map_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CruiseRouteMapDialog.this.dismiss();
				
			}
		});

		// Both children go into this one transaction, which is committed only after all the views
		// below are wired.
		final FragmentManager fragmentManager = getChildFragmentManager();
		final FragmentTransaction trans = fragmentManager.beginTransaction();

		// Looks the child up by tag first, so a re-created view reuses the existing fragment
		// instead of adding a duplicate. It is added when not yet attached, otherwise only shown.
		Fragment gpsStatusFragment = fragmentManager.findFragmentByTag(GpsStatusFragment.class.toString());
		if (gpsStatusFragment == null)
		{
			gpsStatusFragment = new GpsStatusFragment();
		}

		if (!gpsStatusFragment.isAdded())
		{
			trans.add(R.id.gps_fragment_container, gpsStatusFragment, GpsStatusFragment.class.toString());
		}
		else
		{
			trans.show(gpsStatusFragment);
		}

		// The map child must be a MapViewFragment, because every later lookup of
		// "CURRENT_FRAGMENT_MAP" casts to that type and calls getCenterPoint.
		MapViewFragment mvf = (MapViewFragment) fragmentManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if (mvf == null)
		{
			mvf = new MapLocateFragment();
			mvf.setArguments(getArguments());
		}

		if (!mvf.isAdded())
		{
			trans.add(R.id.map_fragment_container, mvf, "CURRENT_FRAGMENT_MAP");
		}
		else
		{
			trans.show(mvf);
		}

		sendReminderSwitch = (SwitchButton) view.findViewById(R.id.sendReminderSB);

		sendReminderSwitch.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// switching the reminder off cancels the scheduled one
				if(!sendReminderSwitch.isChecked())
				{
					CruiseReceiver.cancelCruise(getContext());
				}
			}
		});

		validateButton = (Button) view.findViewById(R.id.validateBtn);
		validateButton.setEnabled(true);
		waitingValidationButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
		waitingValidationButton.setAutoEndLoading(false);
		waitingValidationButton.setWaitingTask(new WaitingButton.WaitingTask()
		{
			
			// Returns true only when every check passes in this order: the permission code,
			// location services, a map centre point, and a reminder time in the future. Each
			// failing check stops the save.
			@Override
			public boolean shouldRun()
			{
				final Context ctx = getActivity().getApplicationContext();
				int res = requestLocationPermission(52);
				// The codes 1140 and 1148 end silently. Code 1149 opens a dialog with Cancel and
				// Settings buttons that asks the user to allow location for the app.
				if(res == 1140 || res == 1148)
				{
					return false;
				}
				else if(res == 1149)
				{
					AppNavigator.showOkDialog(getActivity().getSupportFragmentManager(), ctx.getString(R.string.Cancel), ctx.getString(R.string.Settings),
							ctx.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, ctx.getString(R.string.app_icone_name)), 1445, null);
					return false;
				}
				else
				{
					// A true result from ensureLocationEnabled stops the save here. The activity
					// is cast, so it must be a BaseMtripActivity.
					if(((BaseMtripActivity) getActivity()).ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings))
					{
						return false;
					}

					final MapViewFragment mvf = (MapViewFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
					org.mapsforge.a.a.a_2 currentP = null;
					if(mvf != null)
					{
						currentP = mvf.getCenterPoint();
					}

					if(currentP == null)
					{
						return false;
					}
					else if(selectedTimeMillis < 1 || new Date(selectedTimeMillis).before(Calendar.getInstance().getTime()))
					{
						Snackbar.make(coordinatorLayout, getString(R.string.You_must_specify_a_time_in_the_future), -1).show();
						return false;
					}
					else
					{
						// OK !
						return true;
					}
				}
			}
			
			@Override
			public void onStart() {
				
			}
			
			// Runs after compute; returns false whatever the outcome. Nothing is done once the
			// activity or this dialog's views are gone.
			@Override
			public boolean isSuccess(Object result2) {
				final Boolean result = (Boolean)result2;
				if(!isActivityGone() && sendReminderSwitch != null){
					if(result)
					{
						// save ship stop and reminder time
						if(sendReminderSwitch.isChecked())
						{
							// Reads the map centre again at this point, so the reminder gets the
							// centre as it is when the result arrives.
							final MapViewFragment mvf = (MapViewFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
							org.mapsforge.a.a.a_2 currentP = null;
							if(mvf != null)
							{
								currentP = mvf.getCenterPoint();
							}

							// The reminder is scheduled for selectedTimeMillis together with the
							// stop point.
							CruiseReceiver.scheduleCruise(getActivity(), selectedTimeMillis, currentP);
						}
						else
						{
							CruiseReceiver.cancelCruise(getContext());
						}
					}
					else
					{
						Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later), -1).show();
					}
					
					// closing current dialog
					CruiseRouteMapDialog.this.dismiss();
				}
				
				return false;
			}

			// Returns false on any exception, after logging it, and isSuccess then shows the error
			// Snackbar. The centre point is taken from the map child as it stands when this runs.
			private Boolean setShipStopOnBackground()
			{
				getClass().getName();
				new EmptyHolder();

				Boolean result = false;

				try
				{

					final MapViewFragment mvf = (MapViewFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
					org.mapsforge.a.a.a_2 currentP = null;
					if(mvf != null)
					{
						currentP = mvf.getCenterPoint();
					}

					result = VoyageQueries.setShipStop(currentP, getDaoService());
				}
				catch(Exception e)
				{
					AppUtils.logError(e, false);
				}
				return result;
			}
			
			@Override
			public Object compute() {
				return setShipStopOnBackground();
			}
		});
		
		shipDepTimeTv = (TextView) view.findViewById(R.id.shipDepTimeTv);

		reminderTimeTv = (TextView) view.findViewById(R.id.reminderTimeTV);

		reminderTimeTv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The picker opens at the chosen reminder time, or at the current time when none
				// is set yet.
				final Calendar c = Calendar.getInstance();
				if(selectedTimeMillis > 0)
				{
					c.setTimeInMillis(selectedTimeMillis);
				}
				TimePickerFragment.show14(getChildFragmentManager(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			}
		});

		final TextView disclamerTv = (TextView) view.findViewById(R.id.disclamerTV);
		// The disclaimer string is underlined as HTML by WebHelper and then turned into a Spanned
		// for the TextView.
		disclamerTv.setText(AppUtils.toSpanned(WebHelper.underline(getString(R.string.Disclaimer_tow_points_))));

		
		
		trans.commit();
		// The task keeps a reference to this dialog and writes into its package-private fields. It
		// checks isActivityGone before touching them.
		new DepartureTimeTask(this).execute();
	}

	/**
	 * Formats epoch milliseconds with the locale time format. It depends on onCreate having set
	 * timeFormat and on the view existing.
	 */
	void updateReminderText(long t)
	{
		reminderTimeTv.setText(timeFormat.format(t));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Context ctx = getActivity().getApplicationContext();

		timeFormat = AppUtils.createTimeFormat(ctx);

	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The activity takes precedence; the parent fragment is told only when the activity does
		// not implement DialogDismissListener.
		super.onDismiss(dialog);

		if(getActivity() instanceof DialogDismissListener)
		{
			((DialogDismissListener) getActivity()).onDialogDismissed();
		}
		else
		{
			if(getParentFragment() instanceof DialogDismissListener)
			{
				((DialogDismissListener) getParentFragment()).onDialogDismissed();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The view references are dropped here. isSuccess checks sendReminderSwitch for null so a
		// late result after destruction does nothing.
		reminderTimeTv = null;
		timeFormat = null;
		
		shipDepTimeTv = null;
		sendReminderSwitch = null;
		coordinatorLayout = null;
		validateButton = null;
		waitingValidationButton = null;
		
	}

	/**
	 * Forwards the GPS mode change to the map child, if one is attached under the shared tag.
	 */
	@Override
	public final void onModeChanged(int navMode)
	{

		final FragmentManager fm = getChildFragmentManager();
		Fragment f = fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
		if(f instanceof MapViewFragment)
		{
			((MapViewFragment) f).onModeChanged(navMode);
		}
	}

	@Override
	public final boolean onTimeChosen(int hourOfDay, int minute) {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);

		selectedTimeMillis = c.getTimeInMillis();
		updateReminderText(selectedTimeMillis);

		sendReminderSwitch.setChecked(true);
		
		return true;
	}


	@Override
	public final boolean isReceiverEnabled()
	{
		return false;
	}
	
	@Override
	public final void onLocationResult(int requestCode,int resultCode, Location location) { }

	/**
	 * Runs the same permission and location-service checks as shouldRun. It then asks the fused
	 * provider for the last known location and centres the map through centerOnLocation.
	 */
	@Override
	public final void onMapAction()
	{
		int res = requestLocationPermission(52);
		if(res == 1140 || res == 1148)
		{
			return;
		}
		else if(res == 1149)
		{
			final Context ctx = getActivity().getApplicationContext();
			AppNavigator.showOkDialog(getActivity().getSupportFragmentManager(), ctx.getString(R.string.Cancel), ctx.getString(R.string.Settings),
					ctx.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, ctx.getString(R.string.app_icone_name)), 1445, null);
			return;
		}
		if(((BaseMtripActivity) getActivity()).ensureLocationEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings))
		{
			return;
		}

		final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity().getApplicationContext());
		locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>()
		{
			@Override
			public void onSuccess(Location location)
			{
				centerOnLocation(location);
			}
		});
	}

	// Centers the map on the requested point, else on the given location; otherwise shows the location help once
	private void centerOnLocation(Location location)
	{
		final Bundle args = getArguments();
		// Missing keys fall back to -500, which is outside both the latitude and longitude ranges.
		// The point from the arguments only wins when both values were supplied.
		final GeoPoint center = new GeoPoint(args.getDouble("center_latitude_key", -500.0), args.getDouble("center_longitude_key", -500.0));
		if(center.isValid())
		{
			final MapViewFragment mvf = (MapViewFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
			if(mvf != null)
			{
				// Zoom level 13 is used both here and for a device location.
				mvf.moveTo(center.toLocation(), (byte) 13);
			}
			return;
		}

		if(MapUtils.isValidLocation(location))
		{
			final MapViewFragment mvf = (MapViewFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
			if(mvf != null)
			{
				mvf.moveTo(location, (byte) 13);
			}
			return;
		}

		final AppSettings prefs = AppSettings.getInstance(getActivity().getApplicationContext());
		// The flag is written before the help dialog opens, so the help appears only while the
		// stored setting is still false.
		if(!prefs.getBoolean("KEY_FIRST_TIME_SHOW"))
		{
			prefs.setBoolean("KEY_FIRST_TIME_SHOW", true);
			LocationHelpDialog.open(getActivity().getSupportFragmentManager());
		}
	}

}
