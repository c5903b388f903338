/*
 * Gathers stateless static helpers: null-tolerant string checks and cleanup, CSV joining and
 * parsing, random local ids, conversions between epoch seconds, millis and local or GMT wall-clock
 * time, day boundaries computed with Calendar in the default zone, file, stream and zip I/O, and
 * AES encryption of byte data. No mutable state is shared between calls; only the constants are
 * fixed. The I/O helpers report failure by returning false or null after passing the exception to
 * AppUtils.logException, while encryptAes throws unchecked exceptions. Many public methods only
 * delegate to one core method, so a change to that core method changes all of them.
 */
package com.velbevik.tools;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain helpers without Android UI: strings, dates and day arithmetic (local time vs GMT), local
 * ids, files, streams and zips, and the AES encryption of request data.
 */
public final class CommonUtils {

	private static final String TAG = "CommonUtils";
	/**
	 * A nominal 24-hour day. Days with a daylight-saving change are an hour shorter or longer, and
	 * daysBetween absorbs that by rounding.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/**
	 * Line width used by wrapText. Words longer than this are split into chunks of exactly this
	 * many characters.
	 */
	private static final int WRAP_WIDTH = 40;

	private CommonUtils() {
	}

	// ---------------------------------------------------------------- strings

	public static boolean isBlank(String text) {
		// trim removes only characters up to U+0020, so a string made only of non-breaking spaces
		// counts as not blank.
		return text == null || text.trim().isEmpty();
	}

	public static boolean allBlank(String... texts) {
		// A null varargs array counts as all blank, and so does a call with no arguments, because
		// the loop then never runs.
		if (texts == null) {
			return true;
		}
		for (String text : texts) {
			if (!isBlank(text)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence text) {
		// This is the same test as isEmpty. Whitespace-only text counts as non-empty here, unlike
		// isBlank.
		return text == null || text.length() == 0;
	}

	public static boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}

	public static String nullToEmpty(String text) {
		return text == null ? "" : text;
	}

	public static String safeString(String text) {
		return text == null ? "" : text;
	}

	public static String toStringOrEmpty(Object value) {
		return value == null ? "" : value.toString();
	}

	/** Trimmed text; null and the JSON "null" become "". */
	public static String clean(String text) {
		if (text == null) {
			return "";
		}
		String trimmed = text.trim();
		// The comparison ignores case, so "NULL" and " Null " also become empty. Text that only
		// contains null, such as "nullable", is kept.
		return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
	}

	/** The value, or the fallback when the value is blank. */
	public static String valueOrDefault(String value, String fallback) {
		// Whitespace-only text is blank, so "  " yields the fallback. A non-blank value is
		// returned untrimmed.
		return isBlank(value) ? fallback : value;
	}

	/** The value, or "-1" when it is blank. */
	public static String valueOrMinusOne(String value) {
		return isBlank(value) ? "-1" : value;
	}

	public static int toIntOrMinusOne(String value) {
		// A missing value, an unparsable value and a real "-1" all give -1. Text beyond int range,
		// such as "3000000000", throws NumberFormatException and so also gives -1.
		if (isBlank(value)) {
			return -1;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String capitalizeFirst(String text) {
		if (isEmpty(text)) {
			return "";
		}
		// Upper-casing follows the default locale, so under a Turkish locale "istanbul" becomes
		// "İstanbul".
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}

	public static String removeAccents(String text) {
		if (text == null) {
			return "";
		}
		// NFD splits an accented letter into its base letter plus combining marks (\p{M}), and the
		// regex then drops the marks, so "café" becomes "cafe".
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
	}

	/** Trimmed, with runs of white space reduced to one space. */
	public static String normalize(String text) {
		return text == null ? "" : text.trim().replaceAll("\\s+", " ");
	}

	/** Trimmed, with runs of spaces and tabs reduced to one space (line breaks are kept). */
	public static String normalizeText(String text) {
		// The class excludes \n and \r, so "a\n   b" becomes "a\n b": the line break stays and the
		// spaces after it shrink to one.
		return text == null ? "" : text.trim().replaceAll("[ \\t\\x0B\\f]+", " ");
	}

	/** Lower case without accents, for LIKE comparisons. */
	public static String normalizeSearchText(String text) {
		// Accents are removed before lower-casing, and both steps return "" for null.
		return removeAccents(text).toLowerCase(Locale.getDefault());
	}

	/** Text to be stored: trimmed, never null. */
	public static String formatText(String text) {
		return text == null ? "" : text.trim();
	}

	/** HTML content to be put into a page, never null. */
	public static String prepareContent(String html) {
		return html == null ? "" : html;
	}

	/** Word-wraps the text to lines of at most 40 characters, keeping its own line breaks. */
	public static String wrapText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		// The -1 limit keeps trailing empty strings, so blank lines and a final newline survive as
		// empty paragraphs. Both \r\n and \n count as breaks, and each is written back as \n.
		String[] paragraphs = text.split("\r?\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				out.append('\n');
			}
			int lineLength = 0;
			// Splitting on runs of spaces yields a leading empty token when a paragraph starts
			// with a space, which is why empty words are skipped.
			for (String word : paragraphs[p].split(" +")) {
				if (word.isEmpty()) {
					continue;
				}
				// A word longer than the width is first written in 40-character chunks, each on
				// its own line, after ending any partly filled line. The remainder then starts a
				// fresh line like a normal word. For example, 90 letters give lines of 40 and 40,
				// and the last 10 start the next line.
				while (word.length() > WRAP_WIDTH) {
					if (lineLength > 0) {
						out.append('\n');
					}
					out.append(word, 0, WRAP_WIDTH).append('\n');
					word = word.substring(WRAP_WIDTH);
					lineLength = 0;
				}
				// A word fits when the current length plus one space plus the word stays within
				// 40. With 35 characters on the line, a 4-letter word reaches 40 and stays; a
				// 5-letter word would reach 41 and goes to a new line.
				if (lineLength > 0 && lineLength + 1 + word.length() > WRAP_WIDTH) {
					out.append('\n');
					lineLength = 0;
				} else if (lineLength > 0) {
					out.append(' ');
					lineLength++;
				}
				out.append(word);
				lineLength += word.length();
			}
		}
		return out.toString();
	}

	public static String escapeSqlValue(String value) {
		// Doubles single quotes as SQL string literals require, so O'Brien becomes O''Brien. No
		// surrounding quotes are added.
		return value == null ? "" : value.replace("'", "''");
	}

	/** URL-encoded (UTF-8) text for a query parameter. */
	public static String encode(String text) {
		try {
			// URLEncoder writes spaces as "+" (form encoding), not "%20". Null is encoded as the
			// empty string.
			return URLEncoder.encode(nullToEmpty(text), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return nullToEmpty(text);
		}
	}

	/** Cuts the text at the last separator (drops a trailing ","); unchanged when there is none. */
	public static String truncateAfterLast(String separator, String text) {
		if (text == null) {
			return "";
		}
		// The cut is made at the final occurrence, so separator "," and text "a,b,c" give "a,b".
		// An empty separator matches at the end and returns the text unchanged.
		int index = text.lastIndexOf(separator);
		return index >= 0 ? text.substring(0, index) : text;
	}

	public static String joinComma(List<?> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (Object item : items) {
				// The comma is written before every item except the first, which is detected by
				// the builder still being empty. Null items are appended as "null".
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	public static String intArrayToCsv(int[] values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (int value : values) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// For example, {1, 2, 3} gives "1,2,3", and an empty or null array gives "".
				sb.append(value);
			}
		}
		return sb.toString();
	}

	public static String jsonArrayToCsv(JSONArray array) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// opt returns the element object itself. Strings are written without quotes,
				// nested arrays and objects as their JSON text, and JSONObject.NULL as "null".
				sb.append(array.opt(i));
			}
		}
		return sb.toString();
	}

	/** Comma-separated integers added to the list given (a new one when null); bad items are skipped. */
	public static ArrayList<Integer> parseIntList(String csv, ArrayList<Integer> into) {
		// Appends into the caller's list when one is given, so repeated calls accumulate. For
		// example, "1, x,3" adds 1 and 3; values outside int range are skipped the same way.
		ArrayList<Integer> list = into != null ? into : new ArrayList<Integer>();
		if (isBlank(csv)) {
			return list;
		}
		for (String part : csv.split(",")) {
			try {
				list.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException e) {
				// not a number: skipped
			}
		}
		return list;
	}

	public static ArrayList<Integer> toList(String csv, ArrayList<Integer> into) {
		return parseIntList(csv, into);
	}

	public static Object[] toArray(List<?> list) {
		// A null list gives an empty array, never null.
		return list == null ? new Object[0] : list.toArray();
	}

	/** The values boxed; null for null. */
	public static Double[] toDoubleArray(double[] values) {
		if (values == null) {
			return null;
		}
		Double[] boxed = new Double[values.length];
		for (int i = 0; i < values.length; i++) {
			boxed[i] = values[i];
		}
		return boxed;
	}

	public static void clearArray(Object[] array) {
		if (array != null) {
			Arrays.fill(array, null);
		}
	}

	public static void removeAll(List<?> from, Collection<?> items) {
		if (from != null && items != null) {
			from.removeAll(items);
		}
	}

	public static int nextPowerOfTwo(int value) {
		int power = 1;
		// Doubles until the power reaches the value: 5 gives 8, 8 gives 8, and anything of 1 or
		// less gives 1. The power > 0 guard ends the loop for inputs above 2^30, when shifting to
		// 2^31 overflows to a negative value; that negative value is what is returned.
		while (power < value && power > 0) {
			power <<= 1;
		}
		return power;
	}

	/** MD5 of the text as upper-case hex. */
	public static String hashOf(String text) {
		try {
			// Each digest byte becomes two upper-case hex digits, so this path always returns 32
			// characters. For a Byte argument, %02X prints negative bytes as unsigned, so -1
			// prints as "FF".
			byte[] digest = MessageDigest.getInstance("MD5").digest(nullToEmpty(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			// Fallback used when MD5 is unavailable: the hex of String.hashCode, at most 8
			// lower-case digits. Keys from the two paths therefore differ in form.
			return Integer.toHexString(nullToEmpty(text).hashCode());
		}
	}

	/** A file-name-safe cache key for a URL. */
	public static String toFileKey(String url) {
		// The key contains only hex digits, so it needs no escaping in file names, and equal URLs
		// give equal keys.
		return hashOf(url);
	}

	/** The last path segment of a URL or path, without its query. */
	public static String getFileName(String url) {
		if (url == null) {
			return "";
		}
		String path = url;
		// The query is removed before searching for '/', so a slash inside the query does not move
		// the split: "a/b.png?x=c/d" gives "b.png". A path ending in '/' gives "".
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String formatSize(long bytes) {
		// Units step by 1024: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". The unit index stops
		// at TB, so larger sizes show as many TB. Locale.US keeps '.' as the decimal point.
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	// ---------------------------------------------------------------- ids

	public static String randomUuid() {
		// Returns a random version 4 UUID in its 36-character hyphenated form. The id helpers
		// below differ only in the fixed prefix or suffix they add to one.
		return UUID.randomUUID().toString();
	}

	public static String newLocalId() {
		return UUID.randomUUID().toString();
	}

	public static String newPrefixedLocalId() {
		return "local_" + UUID.randomUUID().toString();
	}

	public static String newAaPrefixedLocalId() {
		return "aa" + UUID.randomUUID().toString();
	}

	public static String newApoiId() {
		return "apoi_" + UUID.randomUUID().toString();
	}

	/** A local picture name; local pictures are told apart by the "local" prefix. */
	public static String newLocalPngName() {
		return "local_" + UUID.randomUUID().toString() + ".png";
	}

	// ---------------------------------------------------------------- time

	private static long offset(long millis) {
		// getOffset includes daylight saving at that instant, so the same zone can give different
		// offsets in summer and in winter.
		return TimeZone.getDefault().getOffset(millis);
	}

	/** Local wall-clock millis shifted to the same wall-clock time in GMT. */
	public static long localToGmt(long localMillis) {
		// The offset is looked up at localMillis itself, read as if it were UTC, so within about
		// an hour of a daylight-saving switch it can take the offset from the other side of the
		// switch. In UTC+2, local 12:00 stored as 12:00 UTC becomes 10:00 UTC.
		return localMillis - offset(localMillis);
	}

	/** GMT millis shifted to the same wall-clock time in the local zone. */
	public static long gmtToLocal(long gmtMillis) {
		// In UTC+2, 10:00 GMT plus 2 h gives millis that read 12:00 when formatted in GMT.
		// Formatting such values in the local zone would add the offset a second time.
		return gmtMillis + offset(gmtMillis);
	}

	public static long localTimeNow() {
		// Returns the current wall-clock time encoded as GMT millis, which is the form localToGmt
		// converts back to a true instant.
		return gmtToLocal(System.currentTimeMillis());
	}

	public static Date currentDateGmt() {
		return new Date();
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static long unixTimeSeconds() {
		// Integer division drops the milliseconds. unixTimeSeconds, currentTimeSeconds,
		// currentTimestamp and now all return this same value.
		return System.currentTimeMillis() / 1000L;
	}

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public static long currentTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	public static long millisToSeconds(long millis) {
		return millis / 1000L;
	}

	public static long secondsFromMillis(long millis) {
		return millis / 1000L;
	}

	/** Epoch seconds of a millisecond time. */
	public static long toTimestamp(long millis) {
		return millis / 1000L;
	}

	/** Seconds to millis; a missing (0 or negative) value means now. */
	public static long toMillisOrNow(long seconds) {
		// For example, 90 seconds gives 90000 ms, while 0 or a negative value gives the current
		// millis.
		return seconds > 0 ? seconds * 1000L : System.currentTimeMillis();
	}

	/** Seconds to millis; a missing (0 or negative) value gives -1. */
	public static long toMillisOrMinusOne(long seconds) {
		return seconds > 0 ? seconds * 1000L : -1;
	}

	/** A date column of the guide (operation hours: epoch seconds) as a date; 0 (no date) gives null. */
	public static Date millisToDate(long seconds) {
		// The argument is scaled by 1000 as seconds. Only exactly 0 yields null; negative values
		// give a date before 1970.
		return seconds != 0 ? new Date(seconds * 1000L) : null;
	}

	public static Date toDate(long millis) {
		return new Date(millis);
	}

	/** A Unix timestamp in seconds as a date. */
	public static Date timestampToDate(long seconds) {
		return new Date(seconds * 1000L);
	}

	public static long daysHoursMinutesToMillis(int days, int hours, int minutes) {
		// Values are widened to long before multiplying, so large day counts do not overflow int.
		// For example, 1 day, 2 h and 30 min give (24 + 2) * 60 + 30 = 1590 min, which is
		// 95,400,000 ms.
		return ((days * 24L + hours) * 60L + minutes) * 60000L;
	}

	public static long millisDifference(long from, long to) {
		return to - from;
	}

	public static long secondsBetween(long fromMillis, long toMillis) {
		// Division truncates toward zero: 5,999 ms gives 5 s, and -5,999 ms gives -5 s.
		return (toMillis - fromMillis) / 1000L;
	}

	public static long hoursBetween(long fromMillis, long toMillis) {
		// Division truncates to whole hours: 7,199,999 ms gives 1, so partial hours never count.
		return (toMillis - fromMillis) / 3600000L;
	}

	/** Days from one time to another, as a fraction. */
	public static double rawDaysBetween(long fromMillis, long toMillis) {
		// The cast to double keeps the fraction, so 36 h gives 1.5.
		return (toMillis - fromMillis) / (double) DAY_MS;
	}

	public static double absDaysBetween(long fromMillis, long toMillis) {
		return Math.abs(rawDaysBetween(fromMillis, toMillis));
	}

	/** Whole days between two day starts (rounded, so a daylight-saving hour does not count). */
	public static long daysBetween(long fromMillis, long toMillis) {
		// A 23-hour spring-forward day gives 0.958 and a 25-hour day gives 1.042; both round to 1.
		// Inputs that are not day starts round to the nearest day: 11 h gives 0, and 12 h or 13 h
		// gives 1.
		return Math.round(rawDaysBetween(fromMillis, toMillis));
	}

	public static void clearTimeOfDay(Calendar calendar) {
		// HOUR_OF_DAY is used rather than HOUR, so afternoon times go to midnight and not to noon.
		// This mutates the caller's Calendar and leaves its date and zone as they were.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static void endOfDay(Calendar calendar) {
		// 23:59:59.999 is the last millisecond of the day, so an isBetween end built from
		// ceilToDay includes the whole day.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}

	/** Local midnight at the start of the day of the given time. */
	public static long startOfDayMillis(long millis) {
		// Calendar.getInstance uses the default zone, so day starts follow the device's zone at
		// the time of the call.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		clearTimeOfDay(calendar);
		return calendar.getTimeInMillis();
	}

	public static long toDay(long millis) {
		return startOfDayMillis(millis);
	}

	public static Date startOfDayDate(long millis) {
		return new Date(startOfDayMillis(millis));
	}

	public static Date toDayDate(long millis) {
		return startOfDayDate(millis);
	}

	public static Date toDayDate(Date date) {
		// Null passes through as null; otherwise the Date's instant is floored to local midnight.
		return date == null ? null : startOfDayDate(date.getTime());
	}

	public static Date truncateToDay(Date date) {
		return date == null ? null : startOfDayDate(date.getTime());
	}

	public static Date floorToDay(Date date) {
		return truncateToDay(date);
	}

	public static Date normalizeDate(Date date) {
		return truncateToDay(date);
	}

	public static Date dayStart(Date date) {
		return truncateToDay(date);
	}

	/** The last millisecond of the day of the given time. */
	public static long ceilToDayMillis(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		endOfDay(calendar);
		return calendar.getTimeInMillis();
	}

	public static Date ceilToDay(Date date) {
		return date == null ? null : new Date(ceilToDayMillis(date.getTime()));
	}

	public static Date dayEnd(Date date) {
		return ceilToDay(date);
	}

	/** True when the date lies within [start, end]. */
	public static boolean isBetween(Date start, Date end, Date date) {
		// Both ends are inclusive, so a date equal to start or end counts. Any null argument gives
		// false, and a start after the end never matches.
		return start != null && end != null && date != null && !date.before(start) && !date.after(end);
	}

	// ---------------------------------------------------------------- files and streams

	/** Creates the directory (and its parents) when missing; returns the path. */
	public static String ensureDirExists(String path) {
		File dir = new File(path);
		// An existing directory skips mkdirs. If creation fails, only a warning is logged and the
		// path is still returned, so the return value does not prove the directory exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + path);
		}
		return path;
	}

	public static boolean ensureParentDir(File file) {
		// getAbsoluteFile gives a relative name such as "a.txt" a parent, the working directory.
		// The result is true when the parent exists or was just created.
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}

	public static boolean createFile(File file) {
		try {
			// The parent result is ignored here. If the parent is missing, createNewFile throws
			// IOException and false is returned. An existing file counts as success and is left
			// untouched.
			ensureParentDir(file);
			return file.exists() || file.createNewFile();
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return false;
		}
	}

	public static boolean deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		// listFiles returns null for a plain file, so files skip the loop. Child results are
		// ignored, and the final delete returns false if any child remains.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KiB chunks until read returns -1. Neither stream is flushed or closed here.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
				// nothing to do
			}
		}
	}

	/** Writes the stream to the file and closes the stream. */
	public static boolean saveStream(InputStream in, String path) {
		try {
			// The finally closes the input whether or not the copy succeeded, because
			// saveStreamKeepOpen never closes its input.
			return saveStreamKeepOpen(in, path);
		} finally {
			closeQuietly(in);
		}
	}

	/** Writes the stream to the file, leaving the stream open. */
	public static boolean saveStreamKeepOpen(InputStream in, String path) {
		// A null stream or path returns false before any file is created.
		if (in == null || path == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			ensureParentDir(file);
			// FileOutputStream truncates an existing file, so a copy that fails midway leaves a
			// partly written file.
			out = new FileOutputStream(file);
			copy(in, out);
			out.flush();
			return true;
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/** Writes an HTTP response body to the file. */
	public static boolean saveResponseBody(Response response, String path) {
		if (response == null) {
			return false;
		}
		ResponseBody body = response.body();
		if (body == null) {
			return false;
		}
		try {
			// saveStream closes the byte stream, and the finally also closes the body, so the
			// response is released even if byteStream() throws.
			return saveStream(body.byteStream(), path);
		} finally {
			body.close();
		}
	}

	public static boolean copyFile(File source, String destinationPath) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(source);
			// The input opened here is closed by this method's finally, so the keep-open variant
			// is used for the copy. A missing source throws FileNotFoundException, which the catch
			// turns into false.
			return saveStreamKeepOpen(in, destinationPath);
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return false;
		} finally {
			closeQuietly(in);
		}
	}

	/** Copies the directory's content into the destination, recursively. */
	public static boolean copyDirectory(File source, File destination) {
		if (source == null || !source.exists()) {
			return false;
		}
		// A plain-file source is copied to the destination path itself, which is how the recursion
		// handles leaf files.
		if (source.isFile()) {
			return copyFile(source, destination.getPath());
		}
		// An existing destination directory is merged into, not cleared, and files with the same
		// name are overwritten.
		if (!destination.isDirectory() && !destination.mkdirs()) {
			return false;
		}
		boolean ok = true;
		File[] children = source.listFiles();
		if (children != null) {
			for (File child : children) {
				// &= does not short-circuit, so the remaining children are still copied after one
				// fails, and the failure is still kept in ok.
				ok &= copyDirectory(child, new File(destination, child.getName()));
			}
		}
		return ok;
	}

	/** The whole stream as UTF-8 text (the stream is closed); null when it can't be read. */
	public static String readStreamToString(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across reads decodes correctly. Malformed bytes become U+FFFD.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	public static String readStreamContent(InputStream in) {
		return readStreamToString(in);
	}

	public static String readStreamText(InputStream in) {
		return readStreamToString(in);
	}

	public static String readFileText(String path) {
		try {
			// readStreamToString closes the stream. A missing file throws FileNotFoundException,
			// which is caught here and returned as null.
			return readStreamToString(new FileInputStream(path));
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return null;
		}
	}

	public static boolean writeBytes(byte[] data, String path) {
		if (data == null || path == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			File file = new File(path);
			ensureParentDir(file);
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/** Writes the text (UTF-8) to the file, replacing it. */
	public static boolean writeText(String path, String text) {
		// Null text writes an empty file, replacing any previous content.
		return writeBytes(nullToEmpty(text).getBytes(StandardCharsets.UTF_8), path);
	}

	public static boolean writeTextFile(String path, String text) {
		return writeText(path, text);
	}

	public static boolean writeToFile(String path, String text) {
		return writeText(path, text);
	}

	/**
	 * Unpacks the zip into the folder (entries that would leave it are skipped); the filter, when
	 * given, picks the entries by name; the names written are added to extracted when given. The zip
	 * is deleted afterwards when deleteZip is set.
	 */
	public static boolean unzipFile(String zipPath, String destinationDir, boolean deleteZip, FilenameFilter filter, List<String> extracted) {
		File destination = new File(destinationDir);
		if (!destination.isDirectory() && !destination.mkdirs()) {
			return false;
		}
		ZipInputStream zip = null;
		boolean ok = false;
		try {
			// The canonical root ends with a separator; without it, "/data/out" would also accept
			// "/data/output/x". Entries such as "../x" resolve outside the root and fail the
			// prefix test.
			String root = destination.getCanonicalPath() + File.separator;
			zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(destination, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					continue;
				}
				// The filter receives the destination folder and the raw entry name with its path,
				// not the entry's own parent folder.
				if (filter != null && !filter.accept(destination, entry.getName())) {
					continue;
				}
				if (entry.isDirectory()) {
					// Directory entries are only created and are never added to extracted.
					target.mkdirs();
					continue;
				}
				ensureParentDir(target);
				// copy reads the zip stream only to the end of the current entry. Only out is
				// closed, which leaves zip open for getNextEntry.
				FileOutputStream out = new FileOutputStream(target);
				try {
					copy(zip, out);
				} finally {
					closeQuietly(out);
				}
				if (extracted != null) {
					extracted.add(entry.getName());
				}
			}
			// ok becomes true only when every entry was read without an IOException. A failure
			// midway keeps the files already written and leaves the zip in place.
			ok = true;
		} catch (IOException e) {
			AppUtils.logException(e, false);
		} finally {
			closeQuietly(zip);
		}
		if (ok && deleteZip) {
			// The result of delete is ignored, so the return value reports the extraction, not the
			// deletion.
			new File(zipPath).delete();
		}
		return ok;
	}

	/** Unpacks the zip file into the folder, keeping the zip. */
	public static boolean addFileToZip(String zipPath, String folder) {
		return unzipFile(zipPath, folder, false, null, null);
	}

	/** Zips every file under the directory (paths relative to it) into zipPath. */
	public static boolean zipDirectory(String directory, String zipPath) {
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			return false;
		}
		ZipOutputStream zip = null;
		try {
			File zipFile = new File(zipPath);
			ensureParentDir(zipFile);
			zip = new ZipOutputStream(new FileOutputStream(zipFile));
			// The zip's own absolute path is passed as the exclusion, so a zip written inside the
			// directory does not add itself.
			addToZip(zip, dir, "", zipFile.getAbsoluteFile());
			// finish is called inside the try so that a failure while writing the central
			// directory returns false; closeQuietly alone would swallow it.
			zip.finish();
			return true;
		} catch (IOException e) {
			AppUtils.logException(e, false);
			return false;
		} finally {
			closeQuietly(zip);
		}
	}

	/**
	 * Walks the tree depth-first and names each entry by its path below the root with '/'
	 * separators. Directories get no entry of their own, so empty directories are not stored.
	 */
	private static void addToZip(ZipOutputStream zip, File dir, String prefix, File exclude) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.getAbsoluteFile().equals(exclude)) {
				continue;
			}
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				addToZip(zip, child, name + "/", exclude);
			} else {
				zip.putNextEntry(new ZipEntry(name));
				FileInputStream in = new FileInputStream(child);
				try {
					copy(in, zip);
				} finally {
					closeQuietly(in);
				}
				zip.closeEntry();
			}
		}
	}

	// ---------------------------------------------------------------- encryption

	/**
	 * AES key bytes for a key string: a Base64 key of 16, 24 or 32 bytes is used as such; otherwise
	 * the UTF-8 bytes, zero-padded (or cut) to 16, 24 or 32 bytes.
	 */
	private static byte[] keyBytes(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("no encryption key");
		}
		// The Base64 shape check (alphabet, at most two '=' pads, length a multiple of 4) keeps
		// ordinary text keys from being decoded. A 24-character key ending in "==" decodes to 16
		// bytes and is used for AES-128; 24 characters without padding decode to 18 bytes, which
		// is not an AES size, so the text bytes are used instead.
		if (key.matches("[A-Za-z0-9+/]+={0,2}") && key.length() % 4 == 0) {
			try {
				byte[] decoded = Base64.decode(key, Base64.DEFAULT);
				if (decoded.length == 16 || decoded.length == 24 || decoded.length == 32) {
					return decoded;
				}
			} catch (IllegalArgumentException e) {
				// not Base64: the text itself is the key
			}
		}
		byte[] raw = key.getBytes(StandardCharsets.UTF_8);
		// Text of up to 16 bytes is zero-padded to 16 and text of 17–24 bytes to 24; anything
		// longer is padded or cut to 32. For example, a 20-byte text gives a 24-byte AES-192 key.
		int size = raw.length <= 16 ? 16 : raw.length <= 24 ? 24 : 32;
		return Arrays.copyOf(raw, size);
	}

	/** AES (ECB, PKCS5 padding) of the data with the key; unchecked exception on a missing key or cipher failure. */
	public static byte[] encryptAes(byte[] data, String key) {
		try {
			// With PKCS5 padding, the output is the input rounded up to the next 16-byte multiple,
			// plus a full block when the input is already aligned: 32 bytes in give 48 out.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// keyBytes throws IllegalArgumentException for a null or empty key. That is not a
			// GeneralSecurityException, so it passes through uncaught.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes(key), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Checked cipher errors are wrapped with the cause kept, so callers need no throws
			// clause.
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	public static byte[] encrypt(byte[] data, String key) {
		return encryptAes(data, key);
	}

	/**
	 * Joins the three resource parts (<NAME>_sk, _em, _ss) of a key, in that order. The resources
	 * hold placeholders: this assembles whatever they hold and carries no key of its own.
	 */
	public static String buildSecretKey(String sk, String em, String ss) {
		return nullToEmpty(sk) + nullToEmpty(em) + nullToEmpty(ss);
	}

	public static String buildKey(String sk, String em, String ss) {
		return buildSecretKey(sk, em, ss);
	}

	/**
	 * The key hidden in the resource triple. Hidden values are not decoded in this build: always
	 * null, so encryptAes refuses it and the caller's catch ends the request.
	 */
	public static String decryptDes(String sk, String em, String ss) {
		Log.w(TAG, "hidden key not available");
		return null;
	}

	/**
	 * The plain text of the encrypted mapping data. Hidden values are not decoded in this build:
	 * always "", which the callers' JSON parsing rejects.
	 */
	public static String decrypt(String key, String encrypted) {
		if (!isBlank(encrypted)) {
			Log.w(TAG, "encrypted content not decoded");
		}
		return "";
	}
}
