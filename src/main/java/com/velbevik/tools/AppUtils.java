/*
 * Static helpers that keep no state apart from timingStart (set by startTiming, read and reset by
 * flushLogs) and one preference file holding a generated install id. Most public methods are
 * alternative names forwarding to a single worker: log for every error-reporting name, trace for
 * the debug names, filled for the cursor names, and likewise fromHtml, getFileUri, getPathFromUri,
 * decodeUri, hoursMinutes and handleUrl. Behaviour changes therefore belong in the worker. The
 * intent helpers catch launch failures and log them without sending a crash report.
 */
package com.velbevik.tools;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.JournalDao;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.web.WebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers used across the app: logging and error reporting, cursor handling, colours and
 * dimensions, HTML text, connectivity and device capabilities, URIs and files, bitmaps, dates and
 * durations, links and intents.
 */
public final class AppUtils {

	private static final String TAG = "AppUtils";
	/**
	 * Private preferences file holding the generated install id used by getUdid.
	 */
	private static final String PREFS = "app_utils";
	private static final String KEY_INSTALL_ID = "install_id";

	/**
	 * 0 means no timing is running; flushLogs logs only when this is positive, then resets it.
	 */
	private static long timingStart;

	private AppUtils() {
	}

	// ---------------------------------------------------------------- logging and error reporting

	/** Logs the throwable; when report is true it is also handed to crash reporting. */
	public static void logException(Throwable e, boolean report) {
		// All the reporting names below forward to log; they differ only in the optional details
		// text.
		log(e, report, null);
	}

	public static void logException(Throwable e, boolean report, String details) {
		log(e, report, details);
	}

	public static void logError(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void logError(Throwable e, boolean report, String details) {
		log(e, report, details);
	}

	public static void handleException(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void handleError(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void handleThrowable(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void reportError(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void reportError(Throwable e, boolean report, String details) {
		log(e, report, details);
	}

	public static void reportException(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void printStackTrace(Throwable e, boolean report) {
		log(e, report, null);
	}

	public static void logExceptionWithData(Throwable e, boolean report, String data) {
		log(e, report, data);
	}

	public static void logExceptionWithMessage(Throwable e, boolean report, String message) {
		log(e, report, message);
	}

	public static void logExceptionWithDetails(Throwable e, boolean report, String details) {
		log(e, report, details);
	}

	private static void log(Throwable e, boolean report, String details) {
		// With details the message reads "details : e"; without, it is just e's string form, which
		// is "null" for a null throwable.
		String message = details == null ? String.valueOf(e) : details + " : " + e;
		Log.e(TAG, message, e);
		// A null throwable is logged but never reported; details are attached as a custom key
		// before the exception is sent.
		if (report && e != null) {
			try {
				if (details != null) {
					Crashlytics.setString("details", details);
				}
				Crashlytics.logException(e);
			} catch (Throwable t) {
				// Any failure inside crash reporting is caught and logged, so it never reaches the
				// caller.
				Log.w(TAG, "crash report failed", t);
			}
		}
	}

	/** Debug trace of the calling method. */
	private static void trace(String what) {
		// Walking the stack costs time, so it is done only when the tag is loggable at DEBUG.
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			// Index 2 is the caller of the public wrapper: [0] is this method and [1] the wrapper,
			// such as logDebug. So logDebug called from Foo.bar logs "debug Foo.bar"; a stack that
			// is too short logs "?".
			String caller = stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "?";
			Log.d(TAG, what + " " + caller);
		}
	}

	/**
	 * The trace names below differ only in the word logged before the caller.
	 */
	public static void logDebug() {
		trace("debug");
	}

	public static void logTrace() {
		trace("trace");
	}

	public static void debugLog() {
		trace("debug");
	}

	public static void debug() {
		trace("debug");
	}

	public static void trace() {
		trace("trace");
	}

	public static void logState() {
		trace("state");
	}

	public static void logCall() {
		trace("call");
	}

	public static void logEvent() {
		trace("event");
	}

	public static void logBroadcast() {
		trace("broadcast");
	}

	public static void logCancelled() {
		trace("cancelled");
	}

	public static void logMapEvent() {
		trace("map event");
	}

	public static void reportInsertFailure() {
		// Logged at warning level regardless of the tag's loggability.
		Log.w(TAG, "insert failed");
	}

	public static void refreshState() {
		trace("refresh state");
	}

	public static void clearState() {
		trace("clear state");
	}

	public static void resetState() {
		trace("reset state");
	}

	public static void clearNotifications() {
		trace("clear notifications");
	}

	public static void cancelPendingTasks() {
		trace("cancel pending tasks");
	}

	public static void cancelDownloads() {
		trace("cancel downloads");
	}

	/** Makes the locale defaults follow the current configuration before locale-dependent formats are built. */
	public static void refreshLocale() {
		// Uses the system resources' configuration; the default changes only when it differs, e.g.
		// a default of en_US with a system locale of nb_NO becomes nb_NO.
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (locale != null && !locale.equals(Locale.getDefault())) {
			Locale.setDefault(locale);
		}
	}

	public static void startTiming() {
		// Wall-clock time, so a clock change while timing runs skews the reported duration.
		timingStart = System.currentTimeMillis();
	}

	public static void flushLogs() {
		// Logs once per startTiming: the reset makes a second call silent until timing starts
		// again.
		if (timingStart > 0) {
			Log.d(TAG, "elapsed " + (System.currentTimeMillis() - timingStart) + " ms");
			timingStart = 0;
		}
	}

	public static void collectGarbage() {
		GuideUtils.runGarbageCollection();
	}

	public static boolean isDebugMode(Context context) {
		// Reads the debuggable flag of the installed build; a null context counts as a release
		// build.
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isDebug() {
		// Unlike isDebugMode, this follows the log tag's loggability, not the build flag.
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static boolean isDebuggable() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/** Crash reports are not sent from debuggable builds. */
	public static boolean isErrorReportingDisabled(Context context) {
		return isDebugMode(context);
	}

	/** A report is worth sending only from a release build that is online. */
	public static boolean shouldReportErrors(Context context) {
		return !isErrorReportingDisabled(context) && isOnline(context);
	}

	// ---------------------------------------------------------------- cursors

	public static void closeCursor(Cursor cursor) {
		close(cursor);
	}

	public static void closeQuietly(Cursor cursor) {
		close(cursor);
	}

	public static void close(Cursor cursor) {
		try {
			// Null and already-closed cursors are skipped. An exception from close is logged, not
			// thrown, so callers in finally blocks are not interrupted.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "close cursor", e);
		}
	}

	/** Fills the cursor window (on the loader's thread) and hands the cursor back. */
	private static Cursor filled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			// getCount forces the query to run now, on this thread; its value is discarded. Null
			// and closed cursors pass through unchanged.
			cursor.getCount();
		}
		return cursor;
	}

	/**
	 * The wrapper names below all forward to filled, which hands back the same cursor object.
	 */
	public static Cursor wrapCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor prepareCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor preloadCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor checkCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor asCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor toCursor(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor wrapResult(Cursor cursor) {
		return filled(cursor);
	}

	public static Cursor toLoaderResult(Cursor cursor) {
		return filled(cursor);
	}

	/** Never null: a missing result becomes an empty cursor. */
	public static Cursor ensureCursor(Cursor cursor) {
		// The empty cursor has one column, _id, and no rows, so adapters that look up _id still
		// work.
		return cursor != null ? filled(cursor) : new MatrixCursor(new String[]{"_id"});
	}

	// ---------------------------------------------------------------- colours and dimensions

	public static int getColor(Context context, int colorId) {
		// The three colour getters are the same ContextCompat call; an unknown id throws
		// Resources.NotFoundException.
		return ContextCompat.getColor(context, colorId);
	}

	public static int getColorCompat(Context context, int colorId) {
		return ContextCompat.getColor(context, colorId);
	}

	public static int loadColor(Context context, int colorId) {
		return ContextCompat.getColor(context, colorId);
	}

	public static ColorStateList getColorStateList(Context context, int id) {
		return ContextCompat.getColorStateList(context, id);
	}

	/** Parses "#RRGGBB", "RRGGBB", "#AARRGGBB" or a colour name; anything else is black. */
	public static int parseColor(String color) {
		if (color == null) {
			return Color.BLACK;
		}
		String value = color.trim();
		if (value.isEmpty()) {
			return Color.BLACK;
		}
		// Bare hex of 6 or 8 digits gets a '#', so "ff8800" becomes "#ff8800"; other text such as
		// "red" goes to Color.parseColor unchanged.
		if (!value.startsWith("#") && value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
			value = "#" + value;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return Color.BLACK;
		}
	}

	public static String toHexColor(int color) {
		// Alpha is masked off, so 0x80FF8800 gives "#FF8800" and the result always has six digits.
		return String.format("#%06X", 0xFFFFFF & color);
	}

	public static int dpToPx(float dp, DisplayMetrics metrics) {
		// Rounded to the nearest pixel: 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 (4.5
		// rounds up).
		return Math.round(dp * metrics.density);
	}

	public static boolean isTabletDevice(Context context) {
		return isTabletDevice(context.getResources());
	}

	public static boolean isTabletDevice(Resources resources) {
		// The mask keeps only the size bits of screenLayout; large and xlarge count as tablets,
		// normal and small do not.
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTabletLayout(Context context) {
		return isTabletDevice(context.getResources());
	}

	/** Devices with a hardware (QWERTY) keyboard, which need no soft keyboard handling. */
	public static boolean hasLegacyLayout(Resources resources) {
		return resources.getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	}

	public static boolean isHighDensity(Resources resources) {
		// xhdpi (320 dpi) and above.
		return resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}

	/** Gives a detached view its own size so it can be drawn into a bitmap. */
	public static void prepareView(View view) {
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutView(view);
	}

	public static void layoutView(View view) {
		// UNSPECIFIED on both axes lets the view choose its own size, which layout then applies at
		// the origin.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	/** Sets the listener on the group and on each of its direct children. */
	public static void setClickListener(ViewGroup group, View.OnClickListener listener) {
		if (group == null) {
			return;
		}
		group.setOnClickListener(listener);
		// Only direct children are set; deeper descendants keep their own listeners.
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setOnClickListener(listener);
		}
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			// With nothing focused, the decor view's token is used; it belongs to the same window,
			// which is all hideSoftInputFromWindow needs.
			focus = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
		}
		if (focus != null) {
			hideKeyboard(activity, focus.getWindowToken());
		}
	}

	public static void hideKeyboard(Activity activity, IBinder windowToken) {
		if (activity == null || windowToken == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/** False when the system animator duration scale is off. */
	public static boolean isAnimationEnabled() {
		// areAnimatorsEnabled exists only from API 26; older versions are assumed to animate.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
	}

	public static boolean isLowPowerDevice() {
		// Either test is enough: 2 cores, or 4 cores with a 64 MiB heap cap, counts as low power.
		return Runtime.getRuntime().availableProcessors() <= 2
				|| Runtime.getRuntime().maxMemory() < 96L * 1024 * 1024;
	}

	/** The splash slide-in is shown only when animations run. */
	public static boolean shouldShowSplash() {
		return isAnimationEnabled();
	}

	// ---------------------------------------------------------------- text and HTML

	public static boolean isEmpty(CharSequence text) {
		// Whitespace-only counts as empty: "  " is empty, " a " is not.
		return text == null || text.toString().trim().length() == 0;
	}

	public static boolean isTextEmpty(CharSequence text) {
		return isEmpty(text);
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static int parseIntSafe(String value) {
		if (value == null) {
			return 0;
		}
		try {
			// Integer text is tried first; failing that, decimal text is truncated toward zero,
			// e.g. "12.7" gives 12, "-3.9" gives -3 and "1e3" gives 1000. Out-of-range values
			// clamp, so "3e10" gives 2147483647. Anything else gives 0.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(value.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (html == null) {
			// Null gives an empty spanned, never null, so callers can call toString directly.
			return new SpannableString("");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// API 24 added the flags parameter; FROM_HTML_MODE_LEGACY matches what the older
			// single-argument call produces.
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}

	public static Spanned toHtmlSpanned(String html) {
		return fromHtml(html);
	}

	public static Spanned htmlToSpanned(String html) {
		return fromHtml(html);
	}

	public static Spanned toSpanned(String html) {
		return fromHtml(html);
	}

	public static Spanned formatText(String html) {
		return fromHtml(html);
	}

	/** Plain text of an HTML fragment, for share intents. */
	public static String prepareHtml(String html) {
		// Tags are dropped and entities decoded, e.g. "<b>A &amp; B</b>" gives "A & B".
		return fromHtml(html).toString();
	}

	public static String formatHtml(String html) {
		return fromHtml(html).toString();
	}

	// ---------------------------------------------------------------- connectivity

	private static NetworkInfo activeNetwork(Context context) {
		if (context == null) {
			return null;
		}
		// A null context, a missing service and a SecurityException (no network-state permission)
		// all read as no network.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm != null ? cm.getActiveNetworkInfo() : null;
		} catch (SecurityException e) {
			Log.w(TAG, "network state", e);
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Connected means usable now; a network that is still connecting does not count here.
		return info != null && info.isConnected();
	}

	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean hasInternetAccess(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Looser than isNetworkAvailable: a network that is still connecting counts, provided it
		// is available.
		return info != null && info.isConnectedOrConnecting() && info.isAvailable();
	}

	public static boolean isOfflineMode(Context context) {
		return !isNetworkAvailable(context);
	}

	public static boolean isWifiOn(Context context) {
		// Looked up through the application context, because a Wi-Fi manager obtained from an
		// activity context can keep that activity alive.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi != null && wifi.isWifiEnabled();
	}

	public static String getWifiSpeed(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		// Gives e.g. "72 Mbps", or "-" when the manager or the connection info is missing.
		return info != null ? info.getLinkSpeed() + " " + WifiInfo.LINK_SPEED_UNITS : "-";
	}

	/** Automatic downloads run only on an unmetered (Wi-Fi) connection. */
	public static boolean isAutoDownloadEnabled(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only TYPE_WIFI counts; mobile and every other network type return false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Content update checks run whenever the device is online. */
	public static boolean isAutoUpdateEnabled(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isPushEnabled(Context context) {
		// False when the user has blocked the app's notifications.
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static boolean isGooglePlayAvailable(Context context) {
		try {
			// Any status other than SUCCESS, such as an update being required, counts as
			// unavailable, as does any exception.
			return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- location, sensors, camera

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider; isLocationEnabled also accepts the network provider.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isGpsDisabled(Context context) {
		return !isGpsEnabled(context);
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public static boolean isLocationAvailable(Context context) {
		// Permission is checked first, so no provider is queried without it.
		return hasLocationPermission(context) && isLocationEnabled(context);
	}

	public static boolean hasLocationPermission(Context context) {
		// Coarse permission alone is enough.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasGpsAndCompass(Context context) {
		PackageManager pm = context.getPackageManager();
		// Checks declared hardware features, not whether GPS is switched on.
		return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
				&& pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
	}

	/** The compass needs both an accelerometer and a magnetic field sensor. */
	public static boolean hasSensorSupport(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static boolean canTakePicture(Context context) {
		// Needs both a camera feature and an app that answers the capture intent; if either is
		// missing the result is false.
		return hasCamera(context)
				&& new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean checkCameraSupport(Context context) {
		return canTakePicture(context);
	}

	public static boolean isCameraCanBeStarted(Context context) {
		return canTakePicture(context);
	}

	// ---------------------------------------------------------------- app and device

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package can't be looked up.
			return 0;
		}
	}

	/** SHA-1 of the first signing certificate, in hex; empty when there is none. */
	@SuppressWarnings("deprecation")
	public static String getAppSignature(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			// Only the first certificate is hashed; each digest byte becomes two lowercase hex
			// digits, 40 characters in all. Any failure gives an empty string.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The device's ANDROID_ID, or an id generated once and kept for this install. */
	public static String getUdid(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.w(TAG, "android id", e);
		}
		// An empty or missing ANDROID_ID, or one whose lookup throws, falls through to the stored
		// id.
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(KEY_INSTALL_ID, null);
		// Generated at most once per install: the first call stores a random UUID and later calls
		// read it back; clearing app data makes a new one.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, id).apply();
		}
		return id;
	}

	public static String getDeviceId(Context context) {
		return getUdid(context);
	}

	public static String getUserIdentifier(Context context) {
		return getUdid(context);
	}

	/** "Android <release>/<sdk>; <manufacturer> <model>; <package> <versionCode>; <tablet|phone>". */
	public static String getClientInfo(Context context) {
		// isTabletDevice decides the last field, and the version code is 0 if the package can't be
		// read.
		return "Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "; " + Build.MANUFACTURER + " " + Build.MODEL
				+ "; " + context.getPackageName() + " " + getAppVersionCode(context)
				+ "; " + (isTabletDevice(context) ? "tablet" : "phone");
	}

	/** No product is selected by default. */
	public static int defaultProductId() {
		return -1;
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		// GuideUtils takes the two arguments in the other order.
		return GuideUtils.isPackageInstalled(context, packageName);
	}

	/** The app can serve requests once the bundled database has been installed. */
	public static boolean isAppReady(Context context) {
		return AppSettings.isDbDone(context);
	}

	public static boolean isDatabaseReady(Context context) {
		// Only checks that the database file exists, unlike isAppReady, which asks AppSettings.
		return context.getDatabasePath(StoragePaths.getPoiDbName(context)).exists();
	}

	// ---------------------------------------------------------------- storage

	/** Root of the app's storage: its external files dir, or the internal one when there is none. */
	public static String getStorageRoot(Context context) {
		File dir = null;
		try {
			dir = context.getExternalFilesDir(null);
		} catch (Exception e) {
			Log.w(TAG, "external files dir", e);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// getFilesDir is the fallback when external storage is missing or throws, so a path is
		// always returned.
		return dir.getAbsolutePath();
	}

	/** Storage 2 is the external storage; anything else is the internal data partition. */
	public static boolean isAvailable(int storage) {
		// Mounted means readable and writable; read-only external storage counts as unavailable.
		if (storage == 2) {
			String state = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(state);
		}
		// For internal storage, a readable data directory counts as available.
		return Environment.getDataDirectory().canRead();
	}

	private static long freeBytes(File dir) {
		try {
			if (dir == null || !dir.exists()) {
				return 0;
			}
			StatFs stat = new StatFs(dir.getPath());
			// Available blocks (those the app may use, not counting reserved ones) times the block
			// size; a missing directory or any error gives 0.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			return 0;
		}
	}

	public static long getInternalFreeSpace() {
		return freeBytes(Environment.getDataDirectory());
	}

	public static long getExternalFreeSpace() {
		return freeBytes(Environment.getExternalStorageDirectory());
	}

	public static long getAvailableStorage() {
		// Measures external storage whenever it is mounted, and the data partition otherwise.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? getExternalFreeSpace() : getInternalFreeSpace();
	}

	public static String formatSize(long size, Context context) {
		return Formatter.formatFileSize(context, size);
	}

	// ---------------------------------------------------------------- URIs, files and bitmaps

	/**
	 * A content URI for the file through the app's FileProvider (authority "<package>.fileprovider"),
	 * or a file URI when no provider is declared for that path.
	 */
	public static Uri getFileUri(Context context, File file) {
		try {
			// The authority must match the provider declared in the manifest. getUriForFile throws
			// for a file outside the provider's configured paths, and the fallback is then a plain
			// file URI.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (Exception e) {
			return Uri.fromFile(file);
		}
	}

	/**
	 * The URI helpers below all forward to getFileUri.
	 */
	public static Uri getUriForFile(Context context, File file) {
		return getFileUri(context, file);
	}

	public static Uri toContentUri(Context context, File file) {
		return getFileUri(context, file);
	}

	public static Uri toFileUri(Context context, File file) {
		return getFileUri(context, file);
	}

	public static Uri fileToUri(Context context, File file) {
		return getFileUri(context, file);
	}

	public static Uri getImageUri(Context context, File file) {
		return getFileUri(context, file);
	}

	/** The file path behind a file: or media content: URI, or null. */
	public static String getPathFromUri(Uri uri, Context context) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			// File URIs need no lookup: the path is the URI's own path.
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Asks the provider for the DATA column; providers without it, and any failure, give
			// null.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "path of " + uri, e);
		} finally {
			// Closed on every path, including the return from inside the try.
			close(cursor);
		}
		return null;
	}

	public static String getPath(Uri uri, Context context) {
		return getPathFromUri(uri, context);
	}

	public static String getRealPath(Uri uri, Context context) {
		return getPathFromUri(uri, context);
	}

	public static String uriToPath(Uri uri, Context context) {
		return getPathFromUri(uri, context);
	}

	public static InputStream openStream(Uri uri, Context context) {
		try {
			// Returns null on failure, logged without a crash report; the caller owns the stream
			// and must close it.
			return context.getContentResolver().openInputStream(uri);
		} catch (Exception e) {
			logException(e, false);
			return null;
		}
	}

	public static String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// When getFileExtensionFromUrl finds no extension, the text after the last dot is used
		// instead.
		if (TextUtils.isEmpty(extension) && url != null && url.lastIndexOf('.') >= 0) {
			extension = url.substring(url.lastIndexOf('.') + 1);
		}
		// Lower-cased in the US locale so "PDF" matches "pdf" whatever the device language.
		extension = extension == null ? "" : extension.toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type != null) {
			return type;
		}
		// Fallbacks for extensions the platform map lacks; anything else gets the wildcard type.
		switch (extension) {
			case "pdf":
				return "application/pdf";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
				return "image/png";
			case "htm":
			case "html":
				return "text/html";
			case "txt":
				return "text/plain";
			default:
				return "*/*";
		}
	}

	/** Decodes an image URI, sampled down to at most 1024 px on its longer side. */
	public static Bitmap decodeUri(Uri uri, Context context) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the size. It uses up the stream, so the URI is opened
			// again for the real decode.
			bounds.inJustDecodeBounds = true;
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			closeStream(in);
			int sample = 1;
			// Doubles until the longer side divided by sample is at most 1024. A 3000x2000 image
			// tries 2 (1500), then 4 (750), and decodes at 750x500. If the size could not be read,
			// sample stays 1.
			while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception | OutOfMemoryError e) {
			// OutOfMemoryError is caught too, so a very large image yields null instead of ending
			// the process.
			logException(e, false);
			return null;
		} finally {
			// Closes the second stream; closing the first again after an early failure does no
			// harm because closeStream swallows errors.
			closeStream(in);
		}
	}

	private static void closeStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignored) {
				// nothing to do
			}
		}
	}

	/**
	 * The names below forward to decodeUri or decodeResource.
	 */
	public static Bitmap decodeUriBitmap(Uri uri, Context context) {
		return decodeUri(uri, context);
	}

	public static Bitmap decodeBitmap(Uri uri, Context context) {
		return decodeUri(uri, context);
	}

	public static Bitmap decodeBitmap(Resources resources, int id) {
		return decodeResource(resources, id);
	}

	public static Bitmap loadBitmap(Resources resources, int id) {
		return decodeResource(resources, id);
	}

	public static Bitmap decodeResource(Resources resources, int id) {
		try {
			return BitmapFactory.decodeResource(resources, id);
		} catch (OutOfMemoryError e) {
			// One retry at half the width and height, a quarter of the memory; a second
			// OutOfMemoryError is not caught.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			return BitmapFactory.decodeResource(resources, id, options);
		}
	}

	public static Bitmap makeMutable(Bitmap bitmap) {
		if (bitmap == null || bitmap.isMutable()) {
			return bitmap;
		}
		// Returns a mutable copy and leaves the original as it was; a bitmap with no config is
		// copied as ARGB_8888.
		return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
	}

	public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// Stretches to exactly width by height, with filtering on, without keeping the aspect
		// ratio.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Writes the bitmap to the path; UiHelper.saveBitmap runs this off the main thread. */
	public static void saveBitmap(Bitmap bitmap, String path) {
		JournalDao.saveBitmapAsJpeg(bitmap, new File(path));
	}

	// ---------------------------------------------------------------- dates and durations

	private static Locale localeOf(Context context) {
		Locale locale = context != null ? context.getResources().getConfiguration().locale : null;
		// A null context or locale falls back to the JVM default.
		return locale != null ? locale : Locale.getDefault();
	}

	private static SimpleDateFormat asSimple(DateFormat format, Context context) {
		if (format instanceof SimpleDateFormat) {
			// Rebuilt from its pattern with the context's locale, which also gives each caller its
			// own instance, since a SimpleDateFormat must not be shared between threads.
			return new SimpleDateFormat(((SimpleDateFormat) format).toPattern(), localeOf(context));
		}
		// Formats that are not a SimpleDateFormat fall back to year-month-day.
		return new SimpleDateFormat("yyyy-MM-dd", localeOf(context));
	}

	/** The user's short date format. */
	public static SimpleDateFormat getDateFormat(Context context) {
		return asSimple(android.text.format.DateFormat.getDateFormat(context), context);
	}

	public static SimpleDateFormat createDateFormat(Context context) {
		return getDateFormat(context);
	}

	/** The user's time format (12 or 24 hours). */
	public static SimpleDateFormat getTimeFormat(Context context) {
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		if (format instanceof SimpleDateFormat) {
			return new SimpleDateFormat(((SimpleDateFormat) format).toPattern(), localeOf(context));
		}
		// The fallback is a 24-hour clock.
		return new SimpleDateFormat("HH:mm", localeOf(context));
	}

	public static SimpleDateFormat createTimeFormat(Context context) {
		return getTimeFormat(context);
	}

	/** Formats millis with the pattern in the user's locale; empty for null. */
	public static String formatDate(String pattern, Long millis, Context context) {
		if (millis == null) {
			return "";
		}
		// A new format is made on every call; a bad pattern throws IllegalArgumentException, which
		// is not caught.
		return new SimpleDateFormat(pattern, localeOf(context)).format(new Date(millis));
	}

	/** Formats with the given format, or with the pattern when no format is given; empty for null. */
	public static String formatDate(String pattern, Date date, DateFormat format, Context context) {
		if (date == null) {
			return "";
		}
		// A given format wins and the pattern is ignored; the format keeps its own locale and time
		// zone.
		if (format != null) {
			return format.format(date);
		}
		return new SimpleDateFormat(pattern, localeOf(context)).format(date);
	}

	public static String formatDateTime(String pattern, Date date, DateFormat format, Context context) {
		return formatDate(pattern, date, format, context);
	}

	private static String hoursMinutes(long totalMinutes) {
		if (totalMinutes <= 0) {
			return "";
		}
		long hours = totalMinutes / 60;
		long minutes = totalMinutes % 60;
		if (hours == 0) {
			return minutes + " min";
		}
		// Minutes are zero-padded only after hours: 125 gives "2 h 05", 60 gives "1 h 00", and 45
		// gives "45 min".
		return String.format(Locale.US, "%d h %02d", hours, minutes);
	}

	/** A duration in milliseconds as "2 h 05" / "45 min"; empty when not positive. */
	public static String formatDuration(Context context, long millis) {
		// Integer division drops seconds: 119999 ms is 1 minute, and anything under a minute is
		// empty.
		return hoursMinutes(millis / 60000L);
	}

	/** Like formatDuration(context, millis); when millis is unknown the span from departure to arrival is used. */
	public static String formatDuration(Context context, long millis, long departure, long arrival) {
		if (millis <= 0 && arrival > departure) {
			// For example, millis 0, departure 1000 and arrival 3601000 give 3600000 ms, shown as
			// "1 h 00". When arrival is not after departure, the original millis are kept.
			millis = arrival - departure;
		}
		return formatDuration(context, millis);
	}

	/** A duration in minutes; empty when not positive. */
	public static String formatDuration(int minutes, Context context) {
		return hoursMinutes(minutes);
	}

	/** A connection (layover) time in milliseconds (departure minus previous arrival). */
	public static String formatConnectionTime(Context context, long millis) {
		// Same rounding as formatDuration: whole minutes, and empty when not positive.
		return hoursMinutes(millis / 60000L);
	}

	/** A distance in meters in the user's units; empty when not positive. */
	public static String formatDistance(int meters, Context context) {
		if (meters <= 0) {
			return "";
		}
		// The unit choice follows the metric-distance setting.
		return MapUtils.formatDistance(context, meters, AppSettings.isMetricDistance(context));
	}

	/** Whole days in a span of milliseconds. */
	public static int millisToDays(long millis) {
		// Truncates toward zero: 47 hours gives 1, and -25 hours gives -1.
		return (int) (millis / (24L * 60 * 60 * 1000));
	}

	public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 the alarm may also fire while the device idles in Doze; earlier versions
			// use setExact.
			alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
		} else {
			alarmManager.setExact(type, triggerAtMillis, operation);
		}
	}

	public static void setAlarmCompat(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		setExactAlarm(alarmManager, type, triggerAtMillis, operation);
	}

	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// true lets a running task's thread be interrupted; a null or finished task is left
			// alone.
			task.cancel(true);
		}
	}

	public static void refreshActivity(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			// A finishing activity is not recreated, so a closing screen is not brought back.
			activity.recreate();
		}
	}

	// ---------------------------------------------------------------- links and intents

	public static boolean isValidUrl(String url) {
		// Null or blank text, or text containing a space, is rejected before parsing.
		if (url == null || url.trim().isEmpty() || url.trim().contains(" ")) {
			return false;
		}
		Uri uri = Uri.parse(url.trim());
		String scheme = uri.getScheme();
		if (scheme == null || scheme.isEmpty()) {
			return false;
		}
		// Other schemes pass on the scheme alone, as "tel:123" does; any scheme starting with
		// "http" also needs a host, so "http:/x" fails.
		return !scheme.toLowerCase(Locale.US).startsWith("http") || !TextUtils.isEmpty(uri.getHost());
	}

	public static boolean isUrl(String text) {
		return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/** Query parameters of a URL (a deep link such as "mtrip://deeplink?ap=…"), URL-decoded. */
	public static HashMap<String, String> parseQueryParams(String url) {
		HashMap<String, String> params = new HashMap<>();
		if (url == null) {
			return params;
		}
		int start = url.indexOf('?');
		// Without a '?', the whole string is taken as the query, so "a=1&b=2" parses directly.
		String query = start >= 0 ? url.substring(start + 1) : url;
		int hash = query.indexOf('#');
		// A fragment after '#' is dropped.
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' maps to an empty value, and a repeated key keeps its last value:
			// "x&y=1&y=2" gives x="" and y="2".
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			params.put(decode(key), decode(value));
		}
		return params;
	}

	public static HashMap<String, String> parseDeepLinkParams(String url) {
		return parseQueryParams(url);
	}

	private static String decode(String s) {
		try {
			// '+' becomes a space and %XX escapes are decoded; a malformed escape such as "%zz"
			// throws IllegalArgumentException, and the raw text is kept.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public static JSONObject bundleToJson(Bundle bundle) {
		JSONObject json = new JSONObject();
		if (bundle == null) {
			return json;
		}
		for (String key : bundle.keySet()) {
			try {
				// wrap converts arrays and collections; a value it cannot convert becomes null,
				// and put with null drops the key. A JSONException, e.g. from a NaN double, skips
				// only that key.
				json.put(key, JSONObject.wrap(bundle.get(key)));
			} catch (JSONException e) {
				logException(e, false);
			}
		}
		return json;
	}

	/** The link a saved post points at: its link, else its message. */
	public static String getPostContent(JSONObject json) {
		String link = json.optString("link", "");
		// optString gives "" for a missing key, so an absent link falls back to the message, and
		// if both are absent the result is empty.
		return !link.isEmpty() ? link : json.optString("message", "");
	}

	private static boolean startActivity(Context context, Intent intent) {
		try {
			// A context that is not an activity has no task to start into, so NEW_TASK is added;
			// without it startActivity throws.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			// Only these two failures are caught; any other exception reaches the caller.
			logException(e, false);
			return false;
		}
	}

	private static String phoneNumber(String value) {
		String number = value.trim();
		if (number.toLowerCase(Locale.US).startsWith("tel:")) {
			number = number.substring(4);
		}
		// Only spaces are removed, so "tel: 12 34" becomes "1234"; dashes and brackets stay.
		return number.replace(" ", "");
	}

	public static void dialPhone(Context context, String phone) {
		if (phone == null || phone.trim().isEmpty()) {
			return;
		}
		// Blank input opens nothing; otherwise the dialer opens with the number filled in, without
		// placing the call.
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber(phone))));
	}

	public static void dialNumber(Context context, String url) {
		dialPhone(context, url);
	}

	private static boolean sendMail(Context context, String mailto) {
		String address = mailto.trim();
		if (address.toLowerCase(Locale.US).startsWith("mailto:")) {
			// The prefix, matched in any case, is stripped before being added back, so "MAILTO:x"
			// does not become "mailto:MAILTO:x".
			address = address.substring(7).trim();
		}
		return startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}

	/** Opens the URI in whatever app handles it (dialer for tel:, mail app for mailto:). */
	public static boolean openUri(Context context, String uri) {
		if (uri == null || uri.trim().isEmpty()) {
			return false;
		}
		String lower = uri.trim().toLowerCase(Locale.US);
		if (lower.startsWith("tel:")) {
			// Reports true even when no dialer answered, since dialPhone does not return the
			// outcome.
			dialPhone(context, uri);
			return true;
		}
		if (lower.startsWith("mailto:")) {
			return sendMail(context, uri);
		}
		// The trimmed text is parsed as it stands; if no app handles it, the result is false.
		return startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri.trim())));
	}

	/**
	 * Handles a link: tel: and mailto: go to the dialer / mail app, web pages open in a WebViewDialog
	 * tagged with id (only when forceNewDialog; otherwise the current web view keeps them), any other
	 * scheme opens in the app that handles it. Returns true when the link was handled here.
	 */
	public static boolean handleUrl(String url, BaseMtripActivity activity, int id, boolean forceNewDialog) {
		if (url == null || activity == null || url.trim().isEmpty()) {
			return false;
		}
		String trimmed = url.trim();
		String lower = trimmed.toLowerCase(Locale.US);
		if (lower.startsWith("tel:") || lower.startsWith("mailto:")) {
			// tel: and mailto: links are handled the same way whatever forceNewDialog says.
			return openUri(activity, trimmed);
		}
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
			if (!forceNewDialog) {
				return false;
			}
			String pageUrl = lower.startsWith("www.") ? "http://" + trimmed : trimmed;
			WebViewDialog.showWebViewFull(activity.getSupportFragmentManager(), id, pageUrl, true, null, null, false, -18,
					null, false, -1, true, true, false, null);
			return true;
		}
		// Every other scheme goes to openUri and from there to ACTION_VIEW.
		return openUri(activity, trimmed);
	}

	public static boolean openUri(String url, BaseMtripActivity activity, int id, boolean forceNewDialog) {
		return handleUrl(url, activity, id, forceNewDialog);
	}

	public static boolean openUrl(String url, BaseMtripActivity activity, int id, boolean forceNewDialog) {
		return handleUrl(url, activity, id, forceNewDialog);
	}

	public static boolean openLink(String url, BaseMtripActivity activity, int id, boolean forceNewDialog) {
		return handleUrl(url, activity, id, forceNewDialog);
	}

	/** A contact action: "phone" dials, "email" writes a mail, anything else ("webSite") is opened as a link. */
	public static void openContactAction(String type, String value, BaseMtripActivity activity) {
		if (value == null || value.trim().isEmpty() || activity == null) {
			return;
		}
		// Types are matched ignoring case, and "tel" and "mail" are accepted as well.
		if ("phone".equalsIgnoreCase(type) || "tel".equalsIgnoreCase(type)) {
			dialPhone(activity, value);
		} else if ("email".equalsIgnoreCase(type) || "mail".equalsIgnoreCase(type)) {
			sendMail(activity, value);
		} else {
			// Passes forceNewDialog as true, so web pages always open in a dialog here, with id
			// -1.
			handleUrl(value, activity, -1, true);
		}
	}

	public static void openLink(String type, String value, BaseMtripActivity activity) {
		openContactAction(type, value, activity);
	}

	/** Opens the installed app, or its store page when it can't be launched. */
	public static void launchApp(String packageName, Activity activity, boolean newTask) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		// No launch intent means the package is missing or has no launcher entry; both cases go to
		// the store.
		if (intent == null) {
			openInMarket(packageName, activity);
			return;
		}
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Goes through the private startActivity, so a failed launch is logged, not thrown.
		startActivity(activity, intent);
	}

	/** Opens the app's store page; when launch is true and it is installed, starts the app instead. */
	public static void openPlayStoreApp(String packageName, Activity activity, boolean launch) {
		if (launch && isAppInstalled(packageName, activity)) {
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			// A failed launch falls through to the store page.
			if (intent != null && startActivity(activity, intent)) {
				return;
			}
		}
		openInMarket(packageName, activity);
	}

	public static void openInMarket(String packageName, Activity activity) {
		// The market: scheme needs a store app; when nothing answers it, the web store page opens
		// in a browser instead.
		if (!startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
			startActivity(activity, new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
