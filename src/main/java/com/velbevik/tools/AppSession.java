package com.velbevik.tools;

import android.content.Context;

import com.lybianspider.guide.libya.R;

import java.util.Locale;

public final class AppSession {

	/**
	 * Lazily created singleton; none of the static state is synchronized.
	 */
	private static AppSession instance = null;
	private static String lowerAppName;

	private static Boolean categoryPoiTranslated;
	private static Boolean filterCityPoiTranslated;

	private AppSession() {
	}

	/**
	 * The name is stored as given, while the cached copy is lowercased with the default locale; a
	 * null name clears the cache.
	 */
	public static void setAppName(String appName, Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setSecureString("KY_C_A", appName);
		lowerAppName = ((appName == null) ? (null) : (appName.toLowerCase(Locale.getDefault())));
	}

	/**
	 * do not use
	 */
	@Deprecated
	public static void saveLegacyCategoryId(int categoryId, Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setSecureInt("PREF_C_A3", categoryId);
	}

	public static AppSession getInstance(Context context) {
		if (instance == null) {
			instance = new AppSession();
		}
		// The app_name resource only fills the cached name when no name has been set yet, so a
		// name set through setAppName wins.
		if (lowerAppName == null && context != null) {
			lowerAppName = context.getString(R.string.app_name).toLowerCase(Locale.getDefault());
		}
		return instance;
	}

	public static String getInstallKey() {
		return buildInstallKey(lowerAppName);
	}

	public static String buildInstallKey(String lowerAppName) {
		// String.valueOf turns a null name into the text "null" instead of throwing.
		return "F_install_" + String.valueOf(lowerAppName);
	}

	public static String valueIfContextPresent(Context context, String value) {
		// Returns an empty string when there is no context, and otherwise returns the value as
		// given, which may be null.
		return (context==null)?(""):(value);
	}

	/**
	 * is category poi fields translated
	 * @param context
	 * @return
	 */
	public static boolean isCategoryPoiTranslated(Context context) {
		// The first read is cached, so values written to the settings later without going through
		// the setter are not seen.
		if (categoryPoiTranslated == null) {
			AppSettings appSettings = AppSettings.getInstance(context);
			categoryPoiTranslated = appSettings.getSecureBoolean("KY_IS_CATEGORY_POI_TRANSLATED");
		}
		return categoryPoiTranslated;
	}

	public static void setCategoryPoiTranslated(boolean filterCityPoiTranslated, Context context) {
		AppSession.categoryPoiTranslated = Boolean.valueOf(filterCityPoiTranslated);
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setSecureBoolean("KY_IS_CATEGORY_POI_TRANSLATED", filterCityPoiTranslated);
	}

	public static void setFilterCityPoiTranslated(boolean translated, Context context) {
		filterCityPoiTranslated = Boolean.valueOf(translated);
		AppSettings appSettings = AppSettings.getInstance(context);
		// This flag is stored with putBoolean, while the category flag uses the secure store.
		appSettings.setBoolean("KY_IS_FILTER_CITY_POI_TRANSLATED", translated);
	}
	
	/** 
	 * do not use
	 */
	@Deprecated
	public static int getLegacyCategoryId(Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		return appSettings.getSecureInt("PREF_C_A3", -1);
	}

	public static String getInstallId(Context context) {
		return valueIfContextPresent(context, lowerAppName);
	}

	public static String getAppName() {
		return lowerAppName;
	}

	/**
	 * True when the app runs as the news kit of a guide; the flag is kept under "KY_IS_KITNEWS" and
	 * is false when never set.
	 */
	public static boolean isKitnews(Context context) {
		return AppSettings.getInstance(context).getSecureBoolean("KY_IS_KITNEWS");
	}

	/**
	 * True when the guide hides its map button; the flag is kept under "KY_IS_MAP_HIDDEN" and is
	 * false when never set.
	 */
	public static boolean isMapHidden(Context context) {
		return AppSettings.getInstance(context).getSecureBoolean("KY_IS_MAP_HIDDEN");
	}

	/**
	 * Marks the trip (or place) data as changed since the last load.
	 */
	public static void setTripChanged(boolean changed, Context context) {
		AppSettings.getInstance(context).setSecureBoolean("KY_IS_TRIP_CHANGED", changed);
	}

	/**
	 * Remembers the trip (voyage) the user opened.
	 */
	public static void setTripId(String tripId, Context context) {
		AppSettings.getInstance(context).setSecureString("KY_CURRENT_TRIP_ID", tripId);
	}

	/**
	 * Remembers the voyage city the user opened.
	 */
	public static void setVoyageCityPk(int voyageCityPk, Context context) {
		AppSettings.getInstance(context).setSecureInt("KY_CURRENT_VOYAGE_CITY_PK", voyageCityPk);
	}

	/**
	 * Remembers whether the voyage is shown in its detailed mode.
	 */
	public static void setDetailedMode(boolean detailed, Context context) {
		AppSettings.getInstance(context).setSecureBoolean("KY_IS_DETAILED_MODE", detailed);
	}

}
