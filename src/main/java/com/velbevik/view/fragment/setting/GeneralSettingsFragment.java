/*
 * Builds the general settings screen, with a kilometres/miles toggle, home-currency and language
 * pickers, and a location-tracking switch, and persists each choice. onViewCreated loads the
 * currencies and language codes from getDatabase(). It attaches TextWatchers to the pickers' text
 * views so they react after each change. It also hands the toggles and the switch to small
 * listener classes that call back into useKilometers, useMiles and setLocationTracking. A language
 * change re-localizes the visible labels, then notifies the nearest OnSettingsChangedListener: the
 * parent fragment first, otherwise the activity. The host activity must be a BaseMtripActivity,
 * since several paths cast getActivity() to it.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.ToggleGroup;
import com.velbevik.view.component.pager.ItemPicker;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GeneralSettingsFragment extends BaseMtripFragment
{
	/**
	 * Currencies shown by the home-currency picker; the picker's selected index is read back into
	 * this list, so its order must stay as the picker received it.
	 */
	private ArrayList<CurrencyInfo> currencies;
	/**
	 * Display names of the app languages, kept index-aligned with the local locales list so that a
	 * picker index also selects the matching Locale.
	 */
	private ArrayList<String> languages;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.settings_general_layout, container, false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);
		// Captured once and reused by the listeners below for settings, cache and sync calls that
		// run long after this method returns.
		final Context appContext = getActivity().getApplicationContext();
	
		// -- Currency --------------------------------------------

		currencies = CurrencyInfo.loadAll(getDatabase());
		
		// -- Language --------------------------------------------

		final ArrayList<Locale> locales = new ArrayList<Locale>();

		ArrayList<String> languageCodes = GuideDataAccess.getAppLanguageCodes(getDatabase());
		
		languages = new ArrayList<String>();
		
		// Each code becomes a Locale whose display name, in the device's default locale, goes into
		// languages and whose object goes into locales at the same index; e.g. codes [en, fr] give
		// [English, French] on an English device.
		for (String lCode : languageCodes)
		{
			Locale l = new Locale(lCode);
			languages.add(l.getDisplayLanguage());
			locales.add(l);
		}
		
		// -- Distance units --------------------------------------------

		ToggleButton tb1 = (ToggleButton) rootView.findViewById(R.id.firstTB);
		ToggleButton tb2 = (ToggleButton) rootView.findViewById(R.id.secondTB);
		// The first button stands for kilometres and the second for miles, matching the
		// isMetricDistance value used to pick the checked one.
		final ToggleGroup distanceToggleGroup = new ToggleGroup(tb1, tb2);
		final boolean kilometresDistance = AppSettings.isMetricDistance(appContext);
		distanceToggleGroup.setFirstChecked(kilometresDistance);
		// Touch listeners, not click listeners, store the unit, and they return true so the touch
		// event counts as consumed as soon as it starts.
		distanceToggleGroup.setFirstTouchListener(new KilometersTouchListener(this));
		distanceToggleGroup.setSecondTouchListener(new MilesTouchListener(this));
				
		// -- Home currency --------------------------------------------
		
		CurrencyInfo current = CurrencyInfo.fetchCurrent(getDatabase(), false);
		// Defaults to the first currency when nothing is stored or no name matches; names compare
		// case-insensitively, and with several matches the index from the last match is kept.
		int currentCurrencyIndex = 0;
		if (current != null)
		{
			for (CurrencyInfo c : currencies)
				if (c.name.equalsIgnoreCase(current.name))
					currentCurrencyIndex = currencies.indexOf(c);
		}
			
		TextView textViewHomeCurrency = (TextView) rootView.findViewById(R.id.homeCurrencyTV);
		View previousHomeCurrencyBtn = rootView.findViewById(R.id.previousHomeCurrencyBtn);
		View nextHomeCurrencyBtn = rootView.findViewById(R.id.nextHomeCurrencyBtn);
		// The picker starts at currentCurrencyIndex and is given textViewHomeCurrency, whose text
		// changes the watcher below reacts to; active buttons use dark grey, inactive ones light
		// grey.
		final ItemPicker<CurrencyInfo> currencyPicker = new ItemPicker<CurrencyInfo>(currencies, previousHomeCurrencyBtn,
				nextHomeCurrencyBtn, currentCurrencyIndex, textViewHomeCurrency)
		{
			@Override
			protected int getActiveColor(Context context)
			{
				return AppUtils.getColor(context, R.color.TGDarkGreyColor);
			}

			@Override
			protected int getInactiveColor(Context context)
			{
				return AppUtils.getColor(context, R.color.TGLightGreyColor);
			}
		};
		
		textViewHomeCurrency.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				GuideCache settings2 = GuideCache.getInstance(appContext);
				settings2.setUserCurrencyFormat((NumberFormat) null);
				settings2.setPriceCurrencyFormat((NumberFormat) null);
				settings2.setUserCurrency((CurrencyInfo) null);
				
				String currencyKey = currencies.get(currencyPicker.getSelectedIndex()).name;
				activityHelper.setSecureString2("currencyKey", currencyKey);
			}
		});
		
		// -- Language --------------------------------------------

		Locale currentLocale = AppSettings.getLocale(appContext);
		
		// The Norwegian codes nn, nb and no collapse to no, so the lookup uses the display name of
		// Locale("no"); e.g. a device on nb searches for the no entry's name rather than its own.
		String currentLangCode = currentLocale.getLanguage(); 
		
		if (("nn".equalsIgnoreCase(currentLangCode)) || ("nb_NO".equalsIgnoreCase(currentLangCode)) || ("no".equalsIgnoreCase(currentLangCode)) || ("nb".equalsIgnoreCase(currentLangCode)))
			currentLangCode = "no";
		
		final String currentLanguage = "no".equalsIgnoreCase(currentLangCode) ? new Locale("no").getDisplayLanguage() : currentLocale.getDisplayLanguage();
		
		// With no languages in the database the current locale is the only entry, added to both
		// lists so a picker index still selects the matching entry in locales.
		if (languages.isEmpty())
		{
			languages.add(currentLocale.getDisplayLanguage());
			locales.add(currentLocale);
		}
		
		TextView textViewLanguage = (TextView) rootView.findViewById(R.id.languageTV);
		
		// -1 when no entry in languages has the display name held in currentLanguage.
		int currentLanguageIndex = languages.indexOf(currentLanguage);
		
		View previousLanguageBtn = rootView.findViewById(R.id.previousLanguageBtn);
		View nextLanguageBtn = rootView.findViewById(R.id.nextLanguageBtn);

		// Built the same way as the currency picker, starting at currentLanguageIndex and
		// reporting changes through textViewLanguage.
		final ItemPicker<String> languagePicker = new ItemPicker<String>(languages, previousLanguageBtn,
				nextLanguageBtn, currentLanguageIndex, textViewLanguage)
				{
			@Override
			protected int getActiveColor(Context context)
			{
				return AppUtils.getColor(appContext, R.color.TGDarkGreyColor);
			}

			@Override
			protected int getInactiveColor(Context context)
			{
				return AppUtils.getColor(context, R.color.TGLightGreyColor);
			}
				};

				textViewLanguage.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{}

					@Override
					public void afterTextChanged(Editable s)
					{
						// The selected index is used directly in locales, which relies on
						// languages and locales having been filled in the same order.
						final int currentItem = languagePicker.getSelectedIndex();
						final Locale locale = locales.get(currentItem);

						if (locale != null)
						{
							activityHelper.setBoolean("KEY_HAS_NOTIF_SENDED", false);
							
							locale.getLanguage();
							
							((BaseMtripActivity) getActivity()).setLocale(locale);
							
							if (isActivityUnavailable())
								return;
														
							// Guide activities persist the language through
							// activityHelper.setLocale and, only when that returns a Locale,
							// through the database user language, clearing cached currency formats
							// and user currency; any other activity goes through updateLanguage
							// instead.
							if ((getActivity() instanceof GuideIAMtripActivity) || (getActivity() instanceof GuideVoyageActivity))
							{
								Locale l = activityHelper.setLocale(locale.getLanguage());
								
								if (l != null)
								{
									LanguageQueries.setUserLanguage(getDatabase(), l.getLanguage());
									
									GuideCache settings2 = GuideCache.getInstance(appContext);
									settings2.setUserCurrencyFormat((NumberFormat) null);
									settings2.setPriceCurrencyFormat((NumberFormat) null);
									settings2.setUserCurrency((CurrencyInfo) null);
								}
							}
							else
							{
								activityHelper.updateLanguage(locale.getLanguage(), appContext);
							}
							
							// After either path, trips are synced, and labels already on screen
							// are re-set from resources because existing views keep text resolved
							// under the old language.
							SyncLauncher.syncTrips(appContext);
							
							
							TextView title1 = ((TextView) rootView.findViewById(R.id.homeCurrencyTitleTV));
							TextView title2 = ((TextView) rootView.findViewById(R.id.languageTitleTV));
							TextView title3 = ((TextView) rootView.findViewById(R.id.distanceUnitTV));
							TextView buttonTracking = ((TextView) rootView.findViewById(R.id.enableLocTrackBtn));

							buttonTracking.setText(R.string.Enable_location_tracking);
							title1.setText(R.string.Home_Currency);
							title2.setText(R.string.Language);
							title3.setText(R.string.Distance);
							
							distanceToggleGroup.setFirstText(getString(R.string.Kilometers));
							distanceToggleGroup.setSecondText(getString(R.string.Miles));
							
							((BaseMtripActivity) getActivity()).refreshData();

							if (getParentFragment() instanceof OnSettingsChangedListener)
							{
								((OnSettingsChangedListener)getParentFragment()).refreshSettings();
							}
							else if (getActivity() instanceof OnSettingsChangedListener)
							{
								((OnSettingsChangedListener)getActivity()).refreshSettings();
							}
						}
					}
				});

				// -- Location tracking --------------------------------------------

				final SwitchButton tsw = (SwitchButton) rootView.findViewById(R.id.trackSwitchBtn);
        
        // Check if active
        final int currentLocationAuth = activityHelper.getInt("UTA", -1);
        // Only the stored value 3 shows tracking as on; an unset value reads as -1 and leaves the
        // switch off.
        final boolean isActivated = currentLocationAuth == 3;
        tsw.setChecked(isActivated);

        // add listener
        tsw.setOnCheckedChangeListener(new TrackingSwitchListener(this));
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Both lists are emptied and released when the fragment is destroyed.
		currencies.clear();
		languages.clear();
		currencies = null;
		languages = null;
	}

	/**
	 * Stores kilometres as the distance unit; the true result is what KilometersTouchListener
	 * returns from onTouch.
	 */
	boolean useKilometers()
	{
		activityHelper.setBoolean("distance_unit_key", true);
		return true;
	}

	/**
	 * Stores miles as the distance unit; the true result is what MilesTouchListener returns from
	 * onTouch.
	 */
	boolean useMiles()
	{
		activityHelper.setBoolean("distance_unit_key", false);
		return true;
	}

	/**
	 * Stores 3 under UTA when switched on and 2 when off, the values onViewCreated reads back.
	 * Turning it off also resets KTTSSL to -1 and HAS_TRACKING_ACTIVED to false. A location
	 * request is made in both cases.
	 */
	void setLocationTracking(boolean isChecked)
	{
		activityHelper.setInt("UTA", isChecked ? 3 : 2);
		if(!isChecked) {
			activityHelper.setLong("KTTSSL", -1L);
			activityHelper.setBoolean("HAS_TRACKING_ACTIVED", false);
		}
		LocationService.requestLocation((BaseMtripActivity) getActivity(), true, 399441);
	}

	/**
	 * Callback for screens that must rebuild after a language change; the dialogs in this package
	 * implement it and forward it up their fragment chain.
	 */
	public interface OnSettingsChangedListener
	{
		public void refreshSettings();
	}

}
