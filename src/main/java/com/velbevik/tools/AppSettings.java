/*
 * Keeps the app's persisted settings and the signed-in user's profile in one lazily created
 * singleton. It wraps a store built over the app's private SharedPreferences. At construction it
 * also caches screen metrics, the active locale and a fixed list of deep-link URIs. Most static
 * helpers call getInstance(context) and then one typed getter or setter, so a key must be written
 * and read through the same accessor family: the plain ones pass false as the store's flag
 * argument, while the Secure ones and the user fields pass true. Many keys have the app name from
 * AppSession appended, giving each guide its own copy. Locale changes go through setLanguage,
 * setLocale or applyUserLanguage, which write both "langKey" and "UFT_WEROIGER2" and replace the
 * cached locale.
 */
package com.velbevik.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lybianspider.guide.libya.R;
import com.velbevik.api.PushBindings;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.dao.services.download.ContentSync;
import com.velbevik.model.Trip;
import com.velbevik.model.AppConstants;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.LanguageQueries;
import com.velbevik.model.UserInfo;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.view.BaseInAppActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class AppSettings {
	/**
	 * Filled from AppUtils.defaultProductId() when the class loads; getProductId() below does not
	 * read it and returns 3.
	 */
	public static final int productId = AppUtils.defaultProductId();
	/**
	 * Rounds to a whole number with no grouping, e.g. 3.7 formats as "4" and 12345.2 as "12345".
	 */
	public final DecimalFormat integerFormat = new DecimalFormat("#####0");
	/**
	 * Always shows two decimals, e.g. 5 formats as "5.00" and 3.14159 as "3.14".
	 */
	public final DecimalFormat twoDecimalFormat = new DecimalFormat("#####0.00");
	/**
	 * Shows up to two decimals and no forced digits, e.g. 5 formats as "5" and 0.456 as ".46",
	 * because the integer digit is optional too.
	 */
	public final DecimalFormat shortDecimalFormat = new DecimalFormat("#.##");
	/**
	 * Created by the first getInstance call with a non-null context and kept from then on.
	 */
	private static AppSettings instance;
	/**
	 * The store behind each getter and setter here; it is final and assigned only in the
	 * constructor.
	 */
	private final com.android.vending.licensing.c prefs;
	private final boolean isTablet;
	/**
	 * Filled once in the constructor with 25 URIs; getDeepLinkUris hands out this same list.
	 */
	private final ArrayList<String> deepLinkUris = new ArrayList<>();
	/**
	 * Read once in the constructor; later rotations of the display do not update it.
	 */
	public int rotation;
	/**
	 * 300 only holds before the constructor runs, which raises any smaller display size to 300.
	 */
	public int screenWidth = 300;
	public int screenHeight = 300;
	/**
	 * Starts empty; getUser fills it from the store, and saveUser or clearUser replace it.
	 */
	private UserInfo user = new UserInfo();
	public final float density;
	public final int densityDpi;
	public final String deviceInfo;
	public final int thumbSizePx;
	/** Pull distance of the swipe-to-refresh lists, in pixels (120 dp). */
	public final int swipeDistance;
	/**
	 * Public and mutable: setLanguage, setLocale, refresh and applyUserLanguage reassign it, and
	 * getLocale returns it.
	 */
	public Locale locale;
	private final boolean hasLegacyLayout;
	public boolean isMtripApp;

	/**
	 * Private, so instances come only from getInstance; the work below needs the context's
	 * resources, window service and package name.
	 */
	private AppSettings(Context ctx) {
		Resources resources = ctx.getResources();
		// Preferences are obfuscated with a device- and app-specific key
		this.prefs = new com.android.vending.licensing.c(ctx.getSharedPreferences(ctx.getString(R.string.user_private_pref), Context.MODE_PRIVATE), new com.android.vending.licensing.a_2(GuideUtils.getSalt(resources), ctx.getPackageName(), Settings.Secure.getString(ctx.getContentResolver(), "android_id") + ctx.getString(R.string.app_name) + ctx.getString(R.string.app_name) + "mtrip" + ctx.getPackageName() + AppUtils.getAppSignature(ctx), ctx.getString(R.string.algo)));

		this.isTablet = AppUtils.isTabletDevice(resources);

		// "window" is the value of Context.WINDOW_SERVICE, so the cast to WindowManager holds.
		Display display = ((WindowManager) ctx.getSystemService("window")).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		// A display that reports 240 pixels gets 300, while 1080 stays 1080.
		screenHeight = Math.max(300, displayMetrics.heightPixels);
		screenWidth = Math.max(300, displayMetrics.widthPixels);

		density = displayMetrics.density;
		densityDpi = displayMetrics.densityDpi;

		// Reads the stored language with the plain flag, the same flag setLanguage and setLocale
		// use when they write "langKey".
		locale = parseLocale(getString("langKey",""));
		hasLegacyLayout = AppUtils.hasLegacyLayout(resources);

		if (locale == null)
			locale = new Locale("en");

		// Display.getRotation returns one of the Surface.ROTATION_ constants, 0 to 3.
		rotation = display.getRotation();
		// The package must contain "com.velbevik" but not "com.velbevik.guides". For example,
		// "com.velbevik.app" gives true and "com.velbevik.guides.paris" gives false. The
		// non-short-circuit & evaluates both sides.
		isMtripApp = ctx.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik") & !ctx.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik.guides");

		// 150 dp as pixels, truncated: density 2.0 gives 300 and density 1.5 gives 225.
		thumbSizePx = (int) (150.0F * displayMetrics.density);
		// At density 3.0 this is 360 pixels.
		swipeDistance = (int) (120.0F * displayMetrics.density);
		// One text line with kernel version, build, API level, device and model, built once.
		deviceInfo = " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + "  OS API Level: " + Build.VERSION.SDK_INT + " Device: " + Build.DEVICE + " Model (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

		// Order is kept as added; a caller that modifies the returned list changes it for all
		// later callers.
		deepLinkUris.add("mtrip://load_guides");
		deepLinkUris.add("mtrip://message_agency");
		deepLinkUris.add("mtrip://guide_documents");
		deepLinkUris.add("mtrip://agency_info");
		deepLinkUris.add("concurmobile://");
		deepLinkUris.add("mtrip://booking_options");
		deepLinkUris.add("mtrip://journal");
		deepLinkUris.add("mtrip://schiphol_sti");
		deepLinkUris.add("mtrip://elegantresorts_24help");
		deepLinkUris.add("mtrip://explore_map");
		deepLinkUris.add("mtrip://add_voyage_items");
		deepLinkUris.add("mtrip://about_trip");
		deepLinkUris.add("mtrip://schiphol_sso");
		deepLinkUris.add("mtrip://settings");
		deepLinkUris.add("mtrip://share");
		deepLinkUris.add("mtrip://and_doc");
		deepLinkUris.add("mtrip://tour_leader");
		deepLinkUris.add("mtrip://expense");
		deepLinkUris.add("mtrip://share_no_social_network");
		deepLinkUris.add("mtrip://deeplink");
		deepLinkUris.add("mtrip://contact");
		deepLinkUris.add("mtrip://schiphol_umbrella_sso");
		deepLinkUris.add("mtrip://umbrella_sso");
		deepLinkUris.add("mtrip://import_trip");
		deepLinkUris.add("mtrip://chatsdk");
	}

	/**
	 * Never returns null: a null or empty string gives the device default locale, and any
	 * exception gives English.
	 */
	private static Locale parseLocale(String localeString) {
		try {
			if (localeString != null && !localeString.equals("")) {
				// All Norwegian variants share one locale
				boolean isNorwegian = "nn".equalsIgnoreCase(localeString) ||
						"nb_NO".equalsIgnoreCase(localeString) ||
						"no".equalsIgnoreCase(localeString) ||
						"nb".equalsIgnoreCase(localeString);
				// "NB_no" also matches, because each comparison ignores case.
				if (isNorwegian)
					return new Locale("no", "NO");

				// The whole string becomes the language, so "pt_BR" gives a language-only locale
				// with no country part.
				return new Locale(localeString);
			}
			return Locale.getDefault();

		} catch (Exception e) {
			return new Locale("en");
		}
	}

	public final String getString(String key) {
		return getString(key, "");
	}

	/**
	 * Passes false as the store's flag and pairs with setSecureString2, which also passes false;
	 * values from setSecureString use true and are read with getSecureString.
	 */
	public final String getString(String key, String defaultValue) {
		return this.prefs.b(key, defaultValue, false);
	}

	/**
	 * Both getText and getSource must be longer than two characters, and null counts as empty, so
	 * "ab" and null both fail; any exception is logged and gives false.
	 */
	public static boolean hasUserCredentials(Context context) {
		try {
			UserInfo user = getInstance(context).getUser(context);
			return CommonUtils.nullToEmpty(user.getText(context)).length() > 2 && CommonUtils.nullToEmpty(user.getSource(context)).length() > 2;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	/**
	 * Reloads all twelve keys that saveUser writes when getText or link is blank; otherwise it
	 * returns the cached object unchanged. Each read passes true, matching saveUser.
	 */
	public final UserInfo getUser(Context context) {
		if (this.user == null || CommonUtils.isBlank(this.user.getText(context)) || CommonUtils.isBlank(this.user.link)) {
			AppUtils.logDebug();
			this.user.setDate(prefs.b("ZEMAIL", "", true), context);
			this.user.link = prefs.b("ZNAME", "", true);
			this.user.setText(prefs.b("ZSECRETKEY", "", true), context);
			this.user.setCountry(prefs.b("fmane", "", true), context);
			this.user.setZone(prefs.b("lmane", "", true), context);
			this.user.setCity(prefs.b("royalty", "", true), context);

			// The default "-1" parses to -1. An empty string leaves id untouched, and non-numeric
			// text is logged and also leaves it untouched.
			String str = prefs.b("ZIDSHARE", "-1", true);
			if (str != null)
				try {
					if (str.length() > 0)
						this.user.id = Integer.valueOf(str);
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}

			this.user.subtitle = prefs.b("ZWEBAPPLOGIN", "", true);
			this.user.setUsername(prefs.b("ZWEBAPPPASSWORD", "", true), context);
			this.user.title = prefs.b("ZWEBPAGE", "", true);
			this.user.setZone(prefs.b("lmane", "", true), context);
			this.user.setSource(prefs.b("toppoiname", "", true), context);
			this.user.setLanguage(prefs.b("toptenpoi", "", true), context);
			// Builds a display name when none is stored: country "X" and zone "Y" give "X Y", and
			// with both blank the city is used.
			if (CommonUtils.isBlank(this.user.link))
				if (!CommonUtils.isBlank(this.user.getCountry(context)) || !CommonUtils.isBlank(this.user.getZone(context)))
					this.user.link = this.user.getCountry(context) + " " + this.user.getZone(context);
				else
					this.user.link = this.user.getCity(context);
		} else
			AppUtils.logDebug();

		return this.user;
	}

	/**
	 * After the first creation the context argument is ignored; a null context before the first
	 * creation returns null.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null && context != null)
			instance = new AppSettings(context);

		return instance;
	}

	/**
	 * The default is true unless the default locale's country is US, e.g. en_GB gives true and
	 * en_US gives false.
	 */
	public static boolean isMetricDistance(Context context) {
		return getInstance(context).getBoolean("distance_unit_key", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
	}

	public final boolean getBoolean(String key, boolean defValue) {
		return this.prefs.b(key, defValue, false);
	}

	public static boolean isDistanceUnit2(Context context) {
		return getInstance(context).getBoolean("distance_unit_key2", false);
	}

	public static boolean isDistanceUnit3(Context context) {
		return getInstance(context).getBoolean("distance_unit_key3", false);
	}

	/**
	 * Same default rule as isMetricDistance.
	 */
	public static boolean isCelsius(Context context) {
		return getInstance(context).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
	}

	/**
	 * One key per number, e.g. 3 gives "U_INTENSITY_3", with a default of 2.5.
	 */
	public static float getIntensity(Context context, int number) {
		return getFloat(context, "U_INTENSITY_" + number, 2.5F);
	}

	public static float getFloat(Context context, String key, float defValue) {
		try {
			return getInstance(context).getFloat(key, defValue);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return defValue;
		}
	}

	public final float getFloat(String key, float defValue) {
		return this.prefs.b(key, defValue);
	}

	public static boolean setIntensity(Context context, int number, float value) {
		return setFloat(context, "U_INTENSITY_" + number, value);
	}

	/**
	 * Always returns true; an exception from the store propagates, unlike in the getFloat wrapper.
	 */
	public static boolean setFloat(Context context, String key, float value) {
		getInstance(context).setFloat(key, value);
		return true;
	}

	public final void setFloat(String key, float value) {
		this.prefs.a(key, value);
	}

	public static boolean setInt(Context context, String key, int value) {
		getInstance(context).setInt(key, value);
		return true;
	}

	public final void setInt(String key, int value) {
		this.prefs.a(key, value, false);
	}

	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		try {
			return getInstance(context).getInt(key, defaultValue);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return defaultValue;
		}
	}

	public final int getInt(String key, int defValue) {
		return this.prefs.b(key, defValue, false);
	}

	public static void setUserDocFlag(Context context, int placeId, boolean hasDocument) {
		getInstance(context).storeBoolean("m_user_doc_" + placeId, hasDocument);
	}

	/**
	 * Public entry to storeBoolean, which the static helpers also call.
	 */
	public final void setBoolean(String key, boolean value) {
		this.storeBoolean(key, value);
	}

	private void storeBoolean(String key, boolean value) {
		prefs.a(key, value, false);
	}

	/**
	 * A stored -1 means never marked and gives false, so a first launch is not an update; stored
	 * 41 with current 42 gives true. Call markAppVersionCurrent only after this check, because
	 * marking first makes it false until the next version.
	 */
	public static boolean isAppUpdated(Context context) {
		int versionCode = getInstance(context).getInt("app_version_code", -1);
		return versionCode != AppUtils.getAppVersionCode(context) && versionCode > 0;
	}

	/**
	 * Same test under "app_version_code" plus the suffix, so a caller can track its own last-seen
	 * version through markAppVersion with the same suffix.
	 */
	public static boolean isAppUpdatedFor(Context context, String extra) {
		int versionCode = getInstance(context).getInt("app_version_code" + extra, -1);
		return versionCode != AppUtils.getAppVersionCode(context) && versionCode > 0;

	}

	public static void markAppVersion(Context context, String extra) {
		getInstance(context).setInt("app_version_code" + extra, AppUtils.getAppVersionCode(context));
	}

	/**
	 * True only while "app_version_code" has never been written, that is, before
	 * markAppVersionCurrent runs.
	 */
	public static boolean isFirstLaunch(Context context) {
		return getInstance(context).getInt("app_version_code", -1) == -1;
	}

	public static void markAppVersionCurrent(Context context) {
		getInstance(context).setInt("app_version_code", AppUtils.getAppVersionCode(context));
	}

	/**
	 * True for any stored value other than 0, including the -1 default, so only setMigration1Done
	 * ends it.
	 */
	public static boolean needsMigration1(Context context) {
		int n = getInstance(context).getInt("need_migration", -1);
		return n == -1 || n != 0;
	}

	/**
	 * The done marker is 10, written by setMigration2Done; a stored 0, for example, still returns
	 * true.
	 */
	public static boolean needsMigration2(Context context) {
		int n = getInstance(context).getInt("need_migration2", -1);
		return n == -1 || n != 10;
	}

	/**
	 * The done marker is 12, written by setMigration3Done.
	 */
	public static boolean needsMigration3(Context context) {
		int n = getInstance(context).getInt("need_migration3", -1);
		return n == -1 || n != 12;
	}

	public static void setMigration3Done(Context context) {
		getInstance(context).setInt("need_migration3", 12);
	}

	public static void setMigration2Done(Context context) {
		getInstance(context).setInt("need_migration2", 10);
	}

	public static void setMigration1Done(Context context) {
		getInstance(context).setInt("need_migration", 0);
	}

	/**
	 * 105 is the only value isDbDone accepts.
	 */
	public static void setDbDone(Context context) {
		getInstance(context).setInt("n_db_done", 105);
	}

	public static boolean isDbDone(Context context) {
		return getInstance(context).getInt("n_db_done", -1) == 105;
	}

	/**
	 * Reads with the flag true, pairing with setMapMode. The default is 0, but a failed read
	 * returns -1, so callers can tell the two apart.
	 */
	public static int getMapMode(String prefix, Context context) {
		try {
			return getInstance(context).getSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + prefix, 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	/**
	 * The Secure accessors pass true where the plain ones pass false; write and read a key through
	 * the same family.
	 */
	public final int getSecureInt(String key, int defValue) {
		return this.prefs.b(key, defValue, true);
	}

	public static void setMapMode(String prefix, int value, Context context) {
		getInstance(context).setSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + prefix, value);
	}

	public final void setSecureInt(String key, int value) {
		this.prefs.a(key, value, true);
	}

	/**
	 * The setting is text: "1" gives true, while the "-1" default and any other number give false.
	 * Non-numeric text is logged and also gives false.
	 */
	public static boolean isShowAccommodation(String prefix, Context context) {
		int n;
		try {
			n = Integer.valueOf(getInstance(context).getSecureString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + prefix, "-1"));
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
		return n == 1;

	}

	private String getSecureString(String key, String defValue) {
		return this.prefs.b(key, defValue, true);
	}

	/**
	 * Stores the text as given, so "1" must be passed for isShowAccommodation to return true.
	 */
	public static void setShowAccommodation(String prefix, String value, Context context) {
		try {
			getInstance(context).setSecureString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + prefix, value);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public final void setSecureString(String key, String value) {
		this.prefs.a(key, value, true);
	}

	/**
	 * Expects "2", not "1"; any other value gives false.
	 */
	public static boolean isLocatePrivatePoi(String prefix, Context context) {
		int n;
		try {
			n = Integer.valueOf(getInstance(context).getSecureString("KY_MAP_MODE_LOCATE_PRIVATE_POI" + prefix, "-1"));
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
		return n == 2;

	}

	/**
	 * Expects "3"; setListPoiAroundMe must store that text for this to return true.
	 */
	public static boolean isListPoiAroundMe(String prefix, Context context) {
		int n;
		try {
			n = Integer.valueOf(getInstance(context).getSecureString("KY_LIST_POI_AROUND_ME" + prefix, "-1"));
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
		return n == 3;

	}

	public static void setListPoiAroundMe(String prefix, String value, Context context) {
		try {
			getInstance(context).setSecureString("KY_LIST_POI_AROUND_ME" + prefix, value);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Calls removeKey on "KEY_ROUTE_MODIFY_BY_USER" before saving. The id is keyed per app name,
	 * as "end_poi_id" followed by the name.
	 */
	public static void setEndPoiId(int endPoiId, Context context) {
		try {
			getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
			getInstance(context).setInt("end_poi_id" + AppSession.getInstance(context).getAppName(), endPoiId);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Passes false, pairing with the plain setters; removeSecureKey passes true.
	 */
	public final void removeKey(String key) {
		this.prefs.a(key, false);
	}

	/**
	 * Default 0 when unset, and -1 when the lookup throws.
	 */
	public static int getEndPoiId(Context context) {
		try {
			return getInstance(context).getInt("end_poi_id" + AppSession.getInstance(context).getAppName(), 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	public final int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * Same order as setEndPoiId: the route key goes first, then the id is stored.
	 */
	public static void setStartPoiId(int startPoiId, Context context) {
		try {
			getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
			getInstance(context).setInt("start_poi_id" + AppSession.getInstance(context).getAppName(), startPoiId);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static int getStartPoiId(Context context) {
		try {
			return getInstance(context).getInt("start_poi_id" + AppSession.getInstance(context).getAppName(), 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	/**
	 * Keyed per app name, so each guide keeps its own geolocation choice.
	 */
	public static void setGeoLoc(boolean isGeoLoc, Context context) {
		try {
			getInstance(context).storeBoolean("IS_GEO_LOC" + AppSession.getInstance(context).getAppName(), isGeoLoc);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static boolean isGeoLoc(Context context) {
		try {
			return getInstance(context).getBoolean("IS_GEO_LOC" + AppSession.getInstance(context).getAppName(), false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public final boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static void setStreetUserEntry(int user, Context context) {
		try {
			getInstance(context).setInt("street_user_entry" + AppSession.getInstance(context).getAppName(), user);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static int getStreetUserEntry(Context context) {
		try {
			return getInstance(context).getInt("street_user_entry" + AppSession.getInstance(context).getAppName(), 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	public static void setSecondBtnChecked(boolean checked, Context context) {
		try {
			getInstance(context).storeBoolean("is_second_btn_checked" + AppSession.getInstance(context).getAppName(), checked);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static boolean isSecondBtnChecked(Context context) {
		try {
			return getInstance(context).getBoolean("is_second_btn_checked" + AppSession.getInstance(context).getAppName(), false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public static boolean isResetGmap(Context context) {
		try {
			return getInstance(context).getBoolean("RESET_GMAP", false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}

	}

	public static void setResetGmap(Context context, boolean value) {
		try {
			getInstance(context).storeBoolean("RESET_GMAP", value);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * With mapId 2 this writes "com.velbevik.map.mode2" plus the app name, which is exactly the
	 * key getMapMode2 reads.
	 */
	public static void setMapModeFor(int mapId, int mapMode, Context context) {
		try {
			getInstance(context).setInt("com.velbevik.map.mode" + mapId + AppSession.getInstance(context).getAppName(), mapMode);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Reads the key that setMapModeFor builds for map id 2.
	 */
	public static int getMapMode2(Context context, int defValue) {
		try {
			return getInstance(context).getInt("com.velbevik.map.mode2" + AppSession.getInstance(context).getAppName(), defValue);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return defValue;
		}
	}

	public static void setCurrentDirection(int direction, Context context) {
		try {
			getInstance(context).setInt("current_direction" + AppSession.getInstance(context).getAppName(), direction);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Default 0 when unset, and -1 when the lookup throws.
	 */
	public static int getCurrentDirection(Context context) {
		try {
			return getInstance(context).getInt("current_direction" + AppSession.getInstance(context).getAppName(), 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	/**
	 * The route key is removed first, as in the POI setters.
	 */
	public static void setStartLat(float latitude, Context context) {
		try {
			getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
			getInstance(context).setFloat("start_lat" + AppSession.getInstance(context).getAppName(), latitude);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Removes both start coordinates in one call; unlike the setters, it leaves
	 * "KEY_ROUTE_MODIFY_BY_USER" alone.
	 */
	public static void clearStartCoords(Context context) {
		try {
			getInstance(context).deleteKeys("start_lat" + AppSession.getInstance(context).getAppName(), "start_lon" + AppSession.getInstance(context).getAppName());
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

	}

	/**
	 * Goes through deleteKeys with a leading false; removeKeys2 calls the store without that
	 * argument.
	 */
	public final void removeKeys(String... keys) {
		this.deleteKeys(keys);
	}

	private void deleteKeys(String... keys) {
		this.prefs.a(false, keys);
	}

	/**
	 * -500 lies outside every valid latitude, so it marks an unset value; a failed lookup returns
	 * -1.
	 */
	public static float getStartLat(Context context) {
		try {
			return getInstance(context).getFloat("start_lat" + AppSession.getInstance(context).getAppName(), -500.0F);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1.0F;
		}
	}

	public static void setStartLon(float longitude, Context context) {
		try {
			getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
			getInstance(context).setFloat("start_lon" + AppSession.getInstance(context).getAppName(), longitude);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Same -500 and -1 values as getStartLat; -500 is also outside the longitude range.
	 */
	public static float getStartLon(Context context) {
		try {
			return getInstance(context).getFloat("start_lon" + AppSession.getInstance(context).getAppName(), -500.0F);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1.0F;
		}
	}

	/**
	 * Key is "KY_HAS_CITY_AREA_NAME_TRANSLATED" followed by what, written with the true flag.
	 */
	public static void setCityAreaNameTranslated(String what, String cityAreaNameTranslated, Context context) {
		try {
			getInstance(context).setSecureString("KY_HAS_CITY_AREA_NAME_TRANSLATED" + what, cityAreaNameTranslated);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Only obtains the DAO and session singletons and calls ContentSync.isReady(), discarding all
	 * three results; any effect comes from those calls themselves.
	 */
	public static void resetDatabase(Context context) {
		MtripDao.getInstance(context);
		AppSession.getInstance(context);
		ContentSync.isReady();
	}

	/**
	 * Stored as a float: near 48.85 the gap between adjacent floats is about 0.000004 degrees, so
	 * finer input is rounded.
	 */
	public static void setLatitude(double latitude, int viewId, Context context) {
		try {
			getInstance(context).setFloat("com.velbevik.osm.views.latitude" + viewId + AppSession.getInstance(context).getAppName(), (float) latitude);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * -500 when unset, and -1 when the lookup throws.
	 */
	public static float getLatitude(int viewId, Context context) {
		try {
			return getInstance(context).getFloat("com.velbevik.osm.views.latitude" + viewId + AppSession.getInstance(context).getAppName(), -500.0F);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1.0F;
		}
	}

	public static void setLongitude(double longitude, int viewId, Context context) {
		try {
			getInstance(context).setFloat("com.velbevik.osm.views.longitude" + viewId + AppSession.getInstance(context).getAppName(), (float) longitude);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static float getLongitude(int viewId, Context context) {
		try {
			return getInstance(context).getFloat("com.velbevik.osm.views.longitude" + viewId + AppSession.getInstance(context).getAppName(), -500.0F);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1.0F;
		}
	}

	/**
	 * Takes no view id: "zoom2" followed by "2" is "zoom22", so this sets the zoom that getZoom2
	 * reads for view id 2 to -1.
	 */
	public static void clearZoom22(Context context) {
		try {
			getInstance(context).setInt("com.velbevik.osm.views.zoom22" + AppSession.getInstance(context).getAppName(), -1);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static int getZoom2(int viewId, Context context) {
		try {
			return getInstance(context).getInt("com.velbevik.osm.views.zoom2" + viewId + AppSession.getInstance(context).getAppName(), 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		}
	}

	/**
	 * Removes the zoom, latitude and longitude of one view together.
	 */
	public static void clearMapView(int viewId, Context context) {
		try {
			getInstance(context).deleteKeys("com.velbevik.osm.views.zoom2" + viewId + AppSession.getInstance(context).getAppName(), "com.velbevik.osm.views.latitude" + viewId + AppSession.getInstance(context).getAppName(), "com.velbevik.osm.views.longitude" + viewId + AppSession.getInstance(context).getAppName());
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static void enableUserAskSync(Context context) {
		setUserAskSync(context, true);
	}

	public static void setUserAskSync(Context context, boolean value) {
		try {
			getInstance(context).storeBoolean("USER_ASK_SYNC", value);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * "USER_ASK_SYNC_J" is separate from "USER_ASK_SYNC"; each has its own setter and reader.
	 */
	public static boolean isUserAskSyncJ(Context context) {
		try {
			return getInstance(context).getBoolean("USER_ASK_SYNC_J", false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public static void enableUserAskSyncJ(Context context) {
		setUserAskSyncJ(context, true);
	}

	public static void setUserAskSyncJ(Context context, boolean askSync) {
		try {
			getInstance(context).storeBoolean("USER_ASK_SYNC_J", askSync);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static boolean isUserAskSync(Context context) {
		try {
			return getInstance(context).getBoolean("USER_ASK_SYNC", false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	/**
	 * The default is true when unset, but a failure returns false.
	 */
	public static boolean isAutoSyncEnabled(Context context) {
		try {
			return getInstance(context).getBoolean("PREF_AUTO_SYNC_JN", true);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public static void setAutoSync(Context context, boolean enabled) {
		try {
			getInstance(context).storeBoolean("PREF_AUTO_SYNC_JN", enabled);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static boolean isFreeGuideV4(Context context) {
		try {
			return getInstance(context).getBoolean("IS_FREE_GUIDE_V4", false);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public static void setFreeGuideV4(Context context, boolean b) {
		try {
			getInstance(context).storeBoolean("IS_FREE_GUIDE_V4", b);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Blank input is ignored. Resources get new Locale(language) directly, while settings.locale
	 * goes through parseLocale, so "nb" gives no_NO in settings but a plain "nb" locale for
	 * resources.
	 */
	static void changeLanguage(String language, Context context) {
		try {
			if (CommonUtils.isBlank(language))
				return;

			getInstance(context).setLanguage(language, context);
			BaseInAppActivity.updateResourcesLocale(new Locale(language), context.getResources());
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public final void updateLanguage(String language, Context context) {
		setLanguage(language, context);
	}

	/**
	 * Writes both language keys with the plain flag and updates the cached locale. It then stores
	 * the language in the database and sets the three cached currency values in GuideCache to
	 * null.
	 */
	private void setLanguage(String language, Context context) {
		this.setSecureString2("UFT_WEROIGER2", language);
		this.setSecureString2("langKey", language);
		this.locale = parseLocale(language);

		if (this.locale == null)
			this.locale = new Locale("en");

		GuideCache appSettings2 = GuideCache.get(context);
		// Passes getLanguage(), so "nb" reaches the database as "no".
		LanguageQueries.setUserLanguage(MtripDao.getInstance(context), this.locale.getLanguage());
		appSettings2.setUserCurrencyFormat((NumberFormat) null);
		appSettings2.setPriceCurrencyFormat((NumberFormat) null);
		appSettings2.setUserCurrency((CurrencyInfo) null);
	}

	/**
	 * Passes false, the flag getString uses; setSecureString passes true.
	 */
	public final void setSecureString2(String key, String value) {
		this.prefs.a(key, value, false);
	}

	/**
	 * Sets the link field, which saveUser stores under "ZNAME", and then saves every user key.
	 */
	public static boolean setUserEmail(String email, Context context) {
		UserInfo ui = getInstance(context).getUser(context);
		ui.link = email;
		getInstance(context).saveUser(ui, context);
		return true;
	}

	/**
	 * Replaces the cached user and writes the same twelve keys getUser reads, each with the flag
	 * true. String concatenation turns id 42 into "42", which getUser parses back.
	 */
	public final UserInfo saveUser(UserInfo user, Context context) {
		this.user = user;
		this.prefs.a("ZEMAIL", user.getDate(context), true);
		this.prefs.a("ZNAME", user.link, true);
		this.prefs.a("ZSECRETKEY", user.getText(context), true);
		this.prefs.a("ZIDSHARE", "" + user.id, true);
		this.prefs.a("ZWEBAPPLOGIN", "" + user.subtitle, true);
		this.prefs.a("ZWEBAPPPASSWORD", user.getUsername(context), true);
		this.prefs.a("ZWEBPAGE", "" + user.title, true);
		this.prefs.a("fmane", user.getCountry(context), true);
		this.prefs.a("lmane", user.getZone(context), true);
		this.prefs.a("royalty", user.getCity(context), true);
		this.prefs.a("toppoiname", user.getSource(context), true);
		this.prefs.a("toptenpoi", user.getLanguage(context), true);
		return user;
	}

	/**
	 * The argument goes to UserInfo.setLanguage and is saved under "toptenpoi".
	 */
	public static boolean setUserFirstName(String firstname, Context context) {
		UserInfo ui = getInstance(context).getUser(context);
		ui.setLanguage(firstname, context);
		getInstance(context).saveUser(ui, context);
		return true;
	}

	/**
	 * Returns -1 if getUser yields null.
	 */
	public static int getUserId(Context context) {
		UserInfo ui = getInstance(context).getUser(context);
		return ui != null ? ui.id : -1;
	}

	/**
	 * Reads the cached locale again from the store, as the constructor does, so a language changed
	 * since the settings were created is seen (the map's marker loading calls it before building
	 * its markers).
	 */
	public final void refresh() {
		Locale stored = parseLocale(getString("langKey", ""));
		locale = stored != null ? stored : new Locale("en");
	}

	/**
	 * Same key writes and parsing as setLanguage, but it leaves the database and GuideCache
	 * untouched; it returns the new locale.
	 */
	public final Locale setLocale(String locale) {
		this.setSecureString2("UFT_WEROIGER2", locale);
		this.setSecureString2("langKey", locale);
		this.locale = parseLocale(locale);

		if (this.locale == null)
			this.locale = new Locale("en");

		return this.locale;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList<String> getDeepLinkUris() {
		return this.deepLinkUris;
	}

	public final String getStringRaw(String key) {
		return this.prefs.b(key);
	}

	/**
	 * Clears the signed-in user's stored data. Push unregistration comes first, and its failure is
	 * only logged.
	 */
	public final boolean clearUser(Context context, MtripDao mtripDao) {
		try {
			PushBindings.unregisterBinding(context);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		//noinspection ConstantConditions
		if (this.prefs != null) {
			// Captured before the user keys are cleared, so the id is still known in the last
			// step.
			UserInfo tempUser = getUser(context);
			File base64Image;

			//noinspection ConstantConditions
			File[] graphicsFiles = new File(StoragePaths.getInstance(context).getGraphicsPath()).listFiles();
			// listFiles returns null when the directory is missing or unreadable; the empty array
			// then skips the loop.
			for (File f : graphicsFiles != null ? graphicsFiles : new File[0]) {
				if (f.getName().contains("picture_app_logo_img")) {
					f.delete();
				}
			}

			// This list adds "ZTYPE", "logo" and "logo2x" to the keys saveUser writes and does not
			// include "toppoiname".
			String[] keys = new String[14];
			keys[0] = "ZEMAIL";
			keys[1] = "ZNAME";
			keys[2] = "ZSECRETKEY";
			keys[3] = "ZTYPE";
			keys[4] = "royalty";
			keys[5] = "ZIDSHARE";
			keys[6] = "ZWEBAPPLOGIN";
			keys[7] = "ZWEBAPPPASSWORD";
			keys[8] = "ZWEBPAGE";
			keys[9] = "fmane";
			keys[10] = "lmane";
			keys[11] = "logo";
			keys[12] = "logo2x";
			keys[13] = "toptenpoi";
			prefs.a(keys);

			try {
				base64Image = new File(StoragePaths.getInstance(context).getTempPath());
				CommonUtils.deleteRecursively(base64Image);

				if (mtripDao != null) {
					AppConstants.clearAllVoyageData(mtripDao);
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
				// Returning here skips the last step and leaves the cached user as it was.
				return false;
			}

			try {
				//noinspection ConstantConditions
				if (tempUser != null && tempUser.id > 0) {
					String userKey = "user_" + tempUser.id;
					getInstance(context).removeKey("first_notif");
					Trip.clearTemplateShareId(context);
					applyUserLanguage(context, mtripDao);
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}

		}

		// A fresh empty user makes the next getUser call reload from the store.
		this.user = new UserInfo();
		return true;
	}

	/**
	 * Resolves the current locale's language against the database and falls back to "en" when the
	 * DAO is null, the lookup fails or the result is blank; it then applies that language.
	 */
	public static void applyUserLanguage(Context context, MtripDao mtripDao) {
		String language = null;

		try {
			if (mtripDao != null) {
				language = LanguageQueries.resolveLanguage(mtripDao, normalizeLanguage(getLocale(context).getLanguage()));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}

		if (CommonUtils.isBlank(language)) {
			language = "en";
		}

		AppSettings settings = getInstance(context);
		// The previous language is read first, then the locale and both language keys are updated
		// before the sync check below.
		String previousLanguage = settings.getString("UFT_WEROIGER2", "");
		settings.locale = parseLocale(language);
		settings.setSecureString2("langKey", language);
		settings.setSecureString2("UFT_WEROIGER2", language);

		try {
			String activeLanguage = getLocale(context).getLanguage();

			// Trips sync only when the language changed: previous "fr" and new "en" call
			// syncTrips, while "en" to "en" does not. The comparison ignores case.
			if (!CommonUtils.isBlank(activeLanguage) && !activeLanguage.equalsIgnoreCase(previousLanguage)) {
				SyncLauncher.syncTrips(context);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	public static void initReceivers(Context context) {
		UserReviewReceiver.cancelReview(context);
		CheckingFlightReceiver.cancelCheckIns(context);
		EventVisitReceiver.initialize();
	}

	/**
	 * Returns a code, not a locale: null or "" gives "en", "nb_NO" gives "no", and "fr" comes back
	 * unchanged.
	 */
	public static String normalizeLanguage(String language) {
		if (language == null || language.length() <= 0) {
			return "en";
		} else {
			boolean isNorwegian = "nn".equalsIgnoreCase(language)
					|| "nb_NO".equalsIgnoreCase(language)
					|| "no".equalsIgnoreCase(language)
					|| "nb".equalsIgnoreCase(language);

			return isNorwegian ? "no" : language;
		}
	}

	/**
	 * If getInstance yields null, for example with a null context before the first creation,
	 * reading locale throws and English is returned.
	 */
	public static Locale getLocale(Context context) {
		try {
			return getInstance(context).locale;
		} catch (Exception e) {
			try {
				return new Locale("en");
			} catch (Exception e1) {
				return new Locale("en");
			}
		}
	}

	public static boolean supportsFeature() {
		return true;
	}

	/**
	 * Always 3, independent of the productId field.
	 */
	public static int getProductId() {
		return 3;
	}

	public static int getBuildVariant() {
		return 4;
	}

	public static String getSupportEmail() {
		return "contact@support.example";
	}

	public final boolean isTablet() {
		return this.isTablet;
	}

	public final void setSecureBoolean(String key, boolean v) {
		this.prefs.a(key, v, true);
	}

	/**
	 * Delegates to the store's single-argument a(key).
	 */
	public final boolean hasKey(String key) {
		return this.prefs.a(key);
	}

	public final void setLong(String key, long value) {
		this.prefs.a(key, value);
	}

	public final long getLong(String key) {
		return this.getLong(key, 0L);
	}

	/**
	 * The one-argument form passes 0 as the default.
	 */
	public final long getLong(String key, long defVal) {
		return this.prefs.b(key, defVal);
	}

	public final boolean hasLegacyLayout() {
		return this.hasLegacyLayout;
	}

	/**
	 * Calls the store without the flag that deleteKeys passes; clearUser uses the same call for
	 * its fourteen keys.
	 */
	public final void removeKeys2(String... keys) {
		this.prefs.a(keys);
	}

	/**
	 * Calls the store's no-argument a().
	 */
	public final void clearAll() {
		this.prefs.a();
	}

	public final void setFbSharePicName(String value) {
		this.setSecureString("fb_share_pic_name", value);
	}

	/**
	 * Reads with the true flag and an empty-string default.
	 */
	public final String getSecureStringOrEmpty(String key) {
		return this.getSecureString(key, "");
	}

	public final void removeFbSharePicName() {
		this.removeSecureKey("fb_share_pic_name");
	}

	/**
	 * Passes true, pairing with keys written by setSecureString or setSecureInt.
	 */
	public final void removeSecureKey(String key) {
		this.prefs.a(key, true);
	}

	public final void setSouldShareOnFb(int value) {
		this.setSecureInt("sould_share_on_fb", value);
	}

	public final void removeSouldShareOnFb() {
		this.removeSecureKey("sould_share_on_fb");
	}

	/**
	 * Uses the true flag, so it pairs with setSecureBoolean, not with setBoolean.
	 */
	public final boolean getSecureBoolean(String key) {
		return this.prefs.b(key, false, true);
	}

	public final String getFbSharePicName() {
		return this.getSecureString("fb_share_pic_name", "");
	}

	/**
	 * Default 0 when unset.
	 */
	public final int getSouldShareOnFb() {
		return this.getSecureInt("sould_share_on_fb", 0);
	}

	/**
	 * True when the device has a hardware keyboard attached (the platform configuration reports
	 * keys other than KEYBOARD_NOKEYS).
	 */
	public final boolean isHardwareKeyboardPresent() {
		return Resources.getSystem().getConfiguration().keyboard != android.content.res.Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * True while a login should first wipe the data of the previously stored user; the flag is
	 * kept under "KY_USER_CHANGE_PENDING" and is false when never set.
	 */
	public static boolean isUserChangePending(Context context) {
		// Read with the plain flag and a default of false.
		return getInstance(context).getBoolean("KY_USER_CHANGE_PENDING", false);
	}

	/**
	 * Remembers the POI picked in the POI search, per app name; -1 clears the choice.
	 */
	public static void setSelectedPoiId(int poiId, Context context) {
		try {
			// Key is "selected_poi_id" followed by the app name, so each guide keeps its own
			// choice.
			getInstance(context).setInt("selected_poi_id" + AppSession.getInstance(context).getAppName(), poiId);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Remembers the selected entry of a list, keyed by the list's number and the app name.
	 */
	public static void setSelection(int listId, int position, Context context) {
		try {
			// List 4 in an app named Guide gives the key "current_selection_4_Guide".
			getInstance(context).setInt("current_selection_" + listId + "_" + AppSession.getInstance(context).getAppName(), position);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
}
