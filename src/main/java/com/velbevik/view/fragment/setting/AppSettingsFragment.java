/*
 * Full-screen settings dialog where the user picks a home currency, an interface language and a
 * distance unit, and each pick is written at once to preferences and to the shared GuideCache.
 * onViewCreated builds the choices: currencies from CurrencyInfo.loadAll, and languages from the
 * guide's selected language codes, kept as display names in one list and as Locale objects in a
 * parallel list with matching indices. Two ItemPicker instances write into text views, and
 * TextWatchers on those views react to each pick. A language pick sets settingsChanged, which
 * makes onDismiss start an import and reopen the More panel.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleGroup;
import com.velbevik.view.component.pager.ItemPicker;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("StaticFieldLeak")
public class AppSettingsFragment extends DialogResultHelper {

	/**
	 * Currency choices in picker order; the currency TextWatcher indexes into this list with the
	 * picker's selected index.
	 */
	private ArrayList<CurrencyInfo> currencies;
	/**
	 * Display names of the selected language codes, in the same order as the local languagesList
	 * of Locale objects, so index i in both names the same language.
	 */
	private ArrayList<String> languages;

    /**
     * Set only by a language pick; onDismiss reads it to decide whether to re-import and reopen
     * the More panel.
     */
    private boolean settingsChanged;

	/**
	 * dismissByTag gets the same class-name tag that show uses, so an earlier dialog shown this
	 * way is targeted before the new one appears.
	 */
	public static void show(FragmentManager fragmentManager) {
		dismissByTag(fragmentManager, AppSettingsFragment.class.toString());

		AppSettingsFragment fragment = new AppSettingsFragment();
		fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		// The bundle is empty and nothing in this class reads it.
		fragment.setArguments(args);

		fragment.show(fragmentManager, AppSettingsFragment.class.toString());
	}

	public AppSettingsFragment() {
        this.settingsChanged = false;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        currencies.clear();
        languages.clear();
        currencies = null;
        languages = null;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.logActivityView("App setting");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.more_settings_activity, container);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

		this.currencies = CurrencyInfo.loadAll(getDaoService());
		final ArrayList<Locale> languagesList = new ArrayList<Locale>();

		ArrayList<String> selectedLanguages = GuideDataAccess.getSelectedLanguageCodes(getDaoService());

		this.languages = new ArrayList<String>();
		Locale locale;
		// getDisplayLanguage renders each name in the device's default locale, so the picker
		// labels follow the system language, not the guide's.
		for (String lang: selectedLanguages){
			locale = new Locale(lang);
			this.languages.add(locale.getDisplayLanguage());
			languagesList.add(locale);
		}

		// The first button stands for kilometres and the second for miles, matching the labels
		// reset after a language pick; the first starts checked when metric distance is stored.
		final ToggleGroup distanceTG = new ToggleGroup((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));
		distanceTG.setFirstChecked(AppSettings.isMetricDistance(getActivity().getApplicationContext()));
		distanceTG.setFirstToggleListener(new FirstToggleListener(this));
        distanceTG.setSecondToggleListener(new SecondToggleListener(this));

        CurrencyInfo currency = null;
        currency = CurrencyInfo.fetchCurrent(getDaoService(), false);
        // Stays 0 when there is no current currency or no name matches. The comparison ignores
        // case, and if several entries match, the index of the last one is kept.
        int defaultCurrencyIndex = 0;
        if (currency != null) {
			for (CurrencyInfo language : currencies) {
				if (language.name.equalsIgnoreCase(currency.name)) {
					defaultCurrencyIndex = currencies.indexOf(language);
				}
			}
		}

        TextView tv = (TextView) view.findViewById(R.id.homeCurrencyTV);
        // The picker gets the list, the previous and next buttons, the starting index and the
        // TextView it writes to; the overrides supply both grey colours from resources.
        final ItemPicker<CurrencyInfo> currencyPicker = new ItemPicker<CurrencyInfo>(currencies, view.findViewById(R.id.previousHomeCurrencyBtn), view.findViewById(R.id.nextHomeCurrencyBtn), defaultCurrencyIndex, tv) {

            @Override
            protected int darkGreyColor(Context context) {
                return AppUtils.getColor(context, R.color.TGDarkGreyColor);
            }

            @Override
            protected int lightGreyColor(Context context) {
                return AppUtils.getColor(context, R.color.TGLightGreyColor);
            }

        };

		// Each text change in the currency view counts as a new pick. The cached currency and both
		// number formats are nulled so they no longer reflect the old currency, then the picked
		// name is stored under currencyKey.
		tv.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                GuideCache appSettings2 = GuideCache.get(getActivity().getApplicationContext());
                appSettings2.setUserCurrencyFormat((NumberFormat) null);
                appSettings2.setUserCurrency((CurrencyInfo) null);
                appSettings2.setPriceCurrencyFormat((NumberFormat) null);

                ((BaseMtripActivity) getActivity()).getPrefs().setSecureString2("currencyKey", AppSettingsFragment.this.currencies.get(currencyPicker.getSelectedIndex()).name);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });


        Locale defaultLocale = AppSettings.getLocale(getActivity().getApplicationContext());
        String localeLang = defaultLocale.getLanguage();
        String defaultLanguage = null;
        // Any of nn, nb_NO, no or nb yields the display name of Locale("no"), so the default can
        // match a list entry built from the code no; every other language uses its own display
        // name.
        if ("nn".equalsIgnoreCase(localeLang) || "nb_NO".equalsIgnoreCase(localeLang) || "no".equalsIgnoreCase(localeLang) || "nb".equalsIgnoreCase(localeLang)) {
            defaultLanguage = new Locale("no").getDisplayLanguage();
        } else {
            defaultLanguage = defaultLocale.getDisplayLanguage();
        }

        // With no selected languages the picker still gets one entry, the current locale's display
        // name.
        if (this.languages.isEmpty())
			this.languages.add(defaultLocale.getDisplayLanguage());

        final TextView languageTV = (TextView) view.findViewById(R.id.languageTV);

        final TextView titleDescriptionTV = (TextView) view.findViewById(R.id.titleDescriptionTV);
        final TextView homeCurrencyTitleTV = (TextView) view.findViewById(R.id.homeCurrencyTitleTV);
        final TextView languageTitleTV = (TextView) view.findViewById(R.id.languageTitleTV);
        final TextView distanceUnitTV = (TextView) view.findViewById(R.id.distanceUnitTV);

        // indexOf returns -1 when defaultLanguage is not in the list, and that value is passed to
        // the picker as is.
        int defaultLanguageIndex = this.languages.indexOf(defaultLanguage);
        final ItemPicker<String> languagePicker = new ItemPicker<String>(this.languages, view.findViewById(R.id.previousLanguageBtn), view.findViewById(R.id.nextLanguageBtn), defaultLanguageIndex, languageTV) {

			@Override
			protected int darkGreyColor(Context context) {
				return AppUtils.getColor(context, R.color.TGDarkGreyColor);
			}

			@Override
			protected int lightGreyColor(Context context) {
				return AppUtils.getColor(context, R.color.TGLightGreyColor);
			}

		};

        languageTV.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Reads the Locale at the picker's index in the parallel list. It applies the
                // locale to the activity, stores the language code in prefs and starts a trip
                // sync. It then sets the static labels again with getString so they show in the
                // new language without rebuilding the view.
                Locale locale = languagesList.get(languagePicker.getSelectedIndex());
                if (locale!=null) {
                    settingsChanged = true;

                    final String language = locale.getLanguage();
                    ((BaseMtripActivity) getActivity()).setLocale(locale);
                    final Context appCtx = getActivity().getApplicationContext();
                    ((BaseMtripActivity) getActivity()).getPrefs().updateLanguage(locale.getLanguage(), appCtx);
                    SyncLauncher.syncTrips(appCtx);

                    titleDescriptionTV.setText(R.string.Settings);
                    homeCurrencyTitleTV.setText(R.string.Home_Currency);
                    languageTitleTV.setText(R.string.Language);
                    distanceUnitTV.setText(R.string.Distance);
                    distanceTG.setFirstLabel(getString(R.string.Kilometers));
                    distanceTG.setSecondLabel(getString(R.string.Miles));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });

	}

    @Override
	public void onDismiss(android.content.DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs only after a language pick: it starts an import with the category-translation flag
		// from AppSession and the app name, then opens the More panel on the hosting activity.
		if (settingsChanged) {
            final Context appCtx = getActivity().getApplicationContext();

            final boolean poiTranslated = AppSession.isCategoryPoiTranslated(appCtx);
            final AppSession session = AppSession.getInstance(appCtx);

            SyncLauncher.startImport(appCtx, poiTranslated, true, false, AppSession.getAppName());

            AppNavigator.openMorePanel((BaseMtripActivity) getActivity());
        }
	}

    // called by the distance toggle listeners
    final boolean setDistanceInKilometers() {
        // Stores the unit in both places it is read from, the in-memory GuideCache and the prefs
        // key distance_unit_key, where true means metric.
        GuideCache.get(getActivity().getApplicationContext()).metricDistance = true;
        ((BaseMtripActivity) getActivity()).getPrefs().setBoolean("distance_unit_key", true);
        return true;
    }

    /**
     * Mirror of setDistanceInKilometers that writes false to both the cache and distance_unit_key.
     */
    final boolean setDistanceInMiles() {
        GuideCache.get(getActivity().getApplicationContext()).metricDistance = false;
        ((BaseMtripActivity) getActivity()).getPrefs().setBoolean("distance_unit_key", false);
        return true;
    }

}
