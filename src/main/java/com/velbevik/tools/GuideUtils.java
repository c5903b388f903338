/*
 * Static helpers for a travel guide app. They check which guide files exist on disk, format prices
 * with an optional converted amount in a second currency, and fill placeholders in link templates.
 * They also map transport names to glyphs and drawables, build share and download links, show a
 * custom centred toast, and turn days or timestamps into ranges. File checks resolve folders
 * through StoragePaths and look only at file existence, length or directory entries, never at
 * contents. Currency formats are built once and kept in two GuideCache slots, so later calls reuse
 * whatever format is stored.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.Database;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.date.GeoMath;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.GuideDataAccess;
import com.velbevik.model.MetroStations;
import com.velbevik.model.NumberRange;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.UserInfo;
import com.velbevik.view.web.WebHelper;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GuideUtils {
	
	/**
	 * Reports whether the guide's POI database file exists in the database folder. Any missing
	 * parent folders are created as a side effect, even when the file is absent. A null sku
	 * returns false before any disk access.
	 */
	public static boolean isGuideReady(Context context, String selectedGuideSku) {
        if (selectedGuideSku == null)
            return false;
        StoragePaths paths = StoragePaths.getInstance(context);
        String dbParentPath = paths.getDbParentPath();
        File parentDir = new File(dbParentPath + "/");
        parentDir.mkdirs();
        File guideCheckDb = new File(dbParentPath + "/" + StoragePaths.getPoiDbName(context));
        return guideCheckDb.exists();
    }
	
	/**
	 * Swaps spaces for underscores and lowercases the name, so "My Guide" becomes "my_guide".
	 * Blank input, including null, is returned unchanged.
	 */
	public static String normalizeFileName(String name) {
        if (CommonUtils.isBlank(name))
            return name;
        name = name.replace(" ", "_");
        name = name.toLowerCase();
        return name;
    }
	
	public static boolean isEnabled() {
        return true;
    }
	
	/**
	 * Any exception from the flag lookup is logged and turned into false, so a caller cannot tell
	 * a failure from a real "no".
	 */
	public static boolean hasItineraryData(String selectedGuideSku, MtripDao dao) {
        try {
            if (selectedGuideSku == null)
                return false;
            return GuideDataAccess.checkAllFlagsSet(dao, selectedGuideSku, false, false, true);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
    }
	
	/**
	 * Needs both the POI database file, checked as in isGuideReady, and pictures recorded for the
	 * sku. The picture query runs only after the file check passes.
	 */
	public static boolean isItineraryAvailable(Context context, String selectedGuideSku) {
        if (selectedGuideSku == null)
            return false;
        StoragePaths paths = StoragePaths.getInstance(context);
        String dbParentPath = paths.getDbParentPath();
        File parentDir = new File(dbParentPath + "/");
        parentDir.mkdirs();
        File guideCheckDb = new File(dbParentPath + "/" + StoragePaths.getPoiDbName(context));
        boolean compatible = guideCheckDb.exists();

        if (!compatible)
            return false;
        return Picture.hasPicturesForGuide(MtripDao.getInstance(context), selectedGuideSku);
    }
	
	public static boolean hasGuideFile(Context context, String selectedGuideSku) {
        if (selectedGuideSku == null)
            return false;
        StoragePaths paths = StoragePaths.getInstance(context);
        String dbParentPath = paths.getDbParentPath();
       File parentDir = new File(dbParentPath + "/");
        parentDir.mkdirs();
        File guideCheckDb = new File(dbParentPath + "/" + StoragePaths.getPoiDbName(context));
        return guideCheckDb.exists();
    }
	
	public static String getDefaultSortField() {
        return "popularityRank";
    }
	
	/**
	 * A zero-length file counts as absent, so a download that created the map file but wrote
	 * nothing is reported as not present.
	 */
	public static boolean isGuideFileNonEmpty(Context context, String selectedGuideSku) {
        File guideFile = new File(StoragePaths.getInstance(context).getMapFileInMaps(selectedGuideSku));
        return guideFile.exists() && guideFile.length() > 0;
    }
	
	/**
	 * The sort field is chosen as follows: mySort false gives "popularityRank" whatever tripDates
	 * is; mySort true gives "trip_dates" when tripDates is true and "ac_date" otherwise.
	 */
	public static String getSortField(boolean tripDates, boolean mySort) {
        return mySort ? tripDates ? "trip_dates" : "ac_date" : "popularityRank";
    }
	
	/**
	 * A blank package name counts as installed. The map library is set up before the installed
	 * packages are listed, and names are compared without regard to case.
	 */
	public static boolean isPackageInstalled(Context context, String packName) {
        if (CommonUtils.isBlank(packName))
            return true;
        MapSetup.initSkMaps(context, true);
        SKPackageManager skPackageManager = SKPackageManager.getInstance();
        SKPackage[] packages = skPackageManager.getInstalledPackages();
        for (SKPackage sk: packages) {
            if (sk.getName().equalsIgnoreCase(packName))
                return true;
        }
        return false;
    }

	public static String getEmptyText() {
		return "";
	}

	/**
	 * Builds an SQL expression over the POI table's sine and cosine columns. With the columns
	 * holding each POI's latitude and longitude terms, it is the spherical law of cosines:
	 * sin(lat)·sinLat + cos(lat)·cosLat·cos(Δlon), because cos(lon)·cosLon + sin(lon)·sinLon
	 * equals cos(Δlon). The value is the cosine of the angular distance, 1 at the same point, so a
	 * descending sort gives nearest first.
	 */
	public static String buildPoiDistanceExpression(double lat, double lon) {
		return "("
		+ Math.sin(GeoMath.toRadians(lat))
		+"*ZPOI.ZSINLAT+"+Math.cos(GeoMath.toRadians(lat))+"*ZPOI.ZCOSLAT"
		+"*"+"("+Math.cos(GeoMath.toRadians(lon))+"*ZPOI.ZCOSLON+"
		+Math.sin(GeoMath.toRadians(lon))+"*ZPOI.ZSINLON)"+")";
	}
	
	public static int getDrawableId(String icon, Context context) {
	    if (icon!= null) {
	        // The name is lowercased because resource names are lowercase. Android's getIdentifier
	        // returns 0 when no drawable matches, which differs from the -1 returned for a null
	        // icon.
	        return context.getResources().getIdentifier(icon.toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
	    } else {
	        return -1;
	    }
	}
	
	/**
	 * Returns "" for prices below 1 or a null database. When a second currency differs from the
	 * current one, only the converted amount is returned. Otherwise the raw number is returned
	 * with the currency symbol or code appended.
	 */
	public static String formatPrice(double price, Database database) {
		if (price < 1)
			return "";
		if (database == null)
			return "";
		String priceStr = String.valueOf(price);
		try {
			CurrencyInfo current = CurrencyInfo.getCurrent(database);
			CurrencyInfo secondary = CurrencyInfo.fetchCurrent(database, false);
			if (secondary != null && !secondary.equals(current)) {
				NumberFormat format = getCurrencyFormat(secondary.name, database.context, false);
				// The amount is scaled by the ratio of the two rates and truncated toward zero.
				// For example, price 100, secondary rate 0.9 and current rate 1 give 90.
				int amount = (int) ((price * secondary.rate) / current.rate);
				return " " + "\u2248" + format.format(amount);  
			}
			
			String currencyStr = current.name;
			// The string always has at least three characters here, because price is at least 1
			// and String.valueOf yields at least "1.0". A large value such as 1.0E7 ends in "E7",
			// so it keeps its full text.
			if (priceStr.charAt(priceStr.length() - 2) == '.' && priceStr.charAt(priceStr.length() - 1) == '0') {
				priceStr = priceStr.substring(0,priceStr.length()-2); // e.g. 20.0 becomes 20
			}
			// Currencies passing isDecimalCurrency get their symbol; the others get their name. So
			// 20.0 in a symbol currency becomes "20" plus a space and the symbol.
			if (isDecimalCurrency(current)) {
				priceStr += (" " + current.symbol);
			} else {
				priceStr += (" " + currencyStr);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return priceStr;
	}

	/**
	 * Formats the truncated price in the POI's currency and colours it. A grey approximate amount
	 * in parentheses follows when a different second currency is set; the amount is computed as in
	 * formatPrice.
	 */
	public static String formatPriceWithConversion(double priceDbl, CurrencyInfo poiCurrency, Context context, Database database) {
		String poiCurrencyStr = poiCurrency.name;
		String priceStr = getCachedCurrencyFormat(context, poiCurrencyStr).format((int)priceDbl);
		priceStr = OpeningHoursFormatter.applyTextColor(priceStr, context);
		CurrencyInfo secondary = CurrencyInfo.fetchCurrent(database, false);
		if (secondary != null && !secondary.equals(poiCurrency)) {
			NumberFormat format = getCurrencyFormat(secondary.name, context, false);
			int amount = (int) ((priceDbl * secondary.rate) / poiCurrency.rate);
			String convertedPriceStr = " (" + "\u2248" + format.format(amount) + ") ";
			// The mask drops the alpha byte so the colour fits six hex digits. For example,
			// 0xFFAABBCC becomes "#AABBCC".
			int secondaryColor = AppUtils.getColor(context, R.color.TGLightGreyColor) & 0xFFFFFF;
			convertedPriceStr = WebHelper.colorText(convertedPriceStr, String.format("#%06X", secondaryColor));
			priceStr += convertedPriceStr;
			return priceStr;
		} else {
			return priceStr;
		}
	}

	/**
	 * Returns false for a null name and for AED and KRW, compared without regard to case, and true
	 * for every other name.
	 */
	public static boolean isDecimalCurrency(CurrencyInfo currency) {
		String name = currency.name;
		if (name == null)
			return false;
		return !name.equalsIgnoreCase("AED") && !name.equalsIgnoreCase("KRW");
    }

	/**
	 * Each integer from the resource array is narrowed to a byte, so values outside -128..127
	 * wrap. For example, 200 becomes -56.
	 */
	public static byte[] getSalt(Resources resources) {
		int[] saltValues = resources.getIntArray(R.array.salt);
		byte[] salt = new byte[saltValues.length];
		for (int i = 0; i < saltValues.length; i++) {
			salt[i] = (byte) saltValues[i];
		}
		return salt;
	}

	// true once the current time is past 28 December 2019
	public static boolean isAfterCutoffDate() {
		// Only the year, day and month are set, so the cutoff keeps the current hour, minute,
		// second and millisecond from getInstance.
		Calendar cutoff = Calendar.getInstance();
		cutoff.set(Calendar.YEAR, 2019);
		cutoff.set(Calendar.DAY_OF_MONTH, 28);
		cutoff.set(Calendar.MONTH, Calendar.DECEMBER);
		return Calendar.getInstance().getTime().after(cutoff.getTime());
	}

	/**
	 * Currency.getInstance throws for codes that are not ISO 4217 and for null. Either case falls
	 * back to the US dollar.
	 */
	private static Currency parseCurrency(String poiCurrencyStr) {
		Currency currencyZ = null;
		try {
			currencyZ = Currency.getInstance(poiCurrencyStr);
		} catch (Exception e) {
			currencyZ = Currency.getInstance(Locale.US);
		}
		return currencyZ;
	}
	
	public static NumberFormat getCurrencyFormatForCode(String currencyCode, Context context) {
		return getCurrencyFormat(currencyCode, context, false);
	}
	
	/**
	 * With noCache false, a format already stored in GuideCache is returned as is, whatever
	 * currencyCode is passed. Only a format built when nothing is stored is saved for later calls.
	 */
	public static NumberFormat getCurrencyFormat(String currencyCode, Context context, boolean noCache) {
		// The format uses the app's locale for number layout and the parsed currency for the
		// symbol. A minimum of zero fraction digits lets a whole amount such as 90 print without
		// trailing zeros.
		NumberFormat currencyF;

        if (!noCache) {
        	currencyF = GuideCache.get(context).getUserCurrencyFormat();
            if (currencyF != null)
                return currencyF;
        }

        // The locale is refreshed before AppSettings.locale is read, so the format follows the
        // current setting.
        AppUtils.refreshLocale();
        currencyF = NumberFormat.getCurrencyInstance(AppSettings.getInstance(context).locale);
        Currency currencyZ = parseCurrency(currencyCode);
        currencyF.setCurrency(currencyZ);
        currencyF.setMinimumIntegerDigits(0);
        currencyF.setMinimumFractionDigits(0);

        // With noCache true, the format is neither read from nor written to the cache, so each
        // call builds a fresh one.
        if (!noCache)
            GuideCache.get(context).setUserCurrencyFormat(currencyF);

        return currencyF;
	}

    /**
     * Works like getCurrencyFormat but uses the separate price slot in GuideCache. Once that slot
     * is filled, the stored format is returned whatever poiCurrencyStr is.
     */
    public static NumberFormat getCachedCurrencyFormat(Context context, String poiCurrencyStr) {
        NumberFormat currencyF;
        currencyF = GuideCache.get(context).getPriceCurrencyFormat();
        if (currencyF != null)
            return currencyF;
        AppUtils.refreshLocale();
        currencyF = NumberFormat.getCurrencyInstance(AppSettings.getInstance(context).locale);
        Currency currencyZ = parseCurrency(poiCurrencyStr);
        currencyF.setCurrency(currencyZ);
        currencyF.setMinimumIntegerDigits(0);
        currencyF.setMinimumFractionDigits(0);
        GuideCache.get(context).setPriceCurrencyFormat(currencyF);
        return currencyF;
    }
	
	public static void runGarbageCollection() {
        System.gc();
	}
	
	/**
	 * Writes the app version string to the marker path that isWikiAvailable checks in its quick
	 * mode.
	 */
	public static void writeAppVersionFile(Context context) {
        String wikiMarkerPath = StoragePaths.getInstance(context).getWikiMarkerPath();
        CommonUtils.writeTextFile(wikiMarkerPath, context.getString(R.string.andVersion));
	}
	
	public static String getUrlScheme(String url) {
		try {
			if (CommonUtils.isBlank(url))
				return url;
			if (url.startsWith("https://"))
				return url.substring(0, 8);
			if (url.startsWith("http://"))
				return url.substring(0, 7);
		} catch (Exception e) {
		}
		return url;
	}
	
	public static String ensureHttpsUrl(String url) {
    	if (!CommonUtils.isBlank(url) && !url.startsWith("http"))
    		url = "https://" + url;
    	return url;
	}
	
	/**
	 * The marker file sits inside the pictures folder and holds the app version string.
	 */
	public static void writePicVersionFile(Context context) {
        String picVersionMarker = StoragePaths.getInstance(context).getPicturesPath() + "/pic.v1.do.not.delete.file";
        CommonUtils.writeTextFile(picVersionMarker, context.getString(R.string.andVersion));
	}
	
	/**
	 * The quick check accepts either the per-city "do not check" setting or the marker file from
	 * writeAppVersionFile. The deep check needs the wiki folder to hold more than two entries.
	 * Errors are logged and give false.
	 */
	public static boolean isWikiAvailable(Context context, boolean deepCheck, String city) {
        try {
            if (!deepCheck) {
                boolean doNotCheckFlag = AppSettings.getInstance(context).getSecureBoolean("KY_DO_NOT_CHECK_WIKI_n" + city);
				File marker = new File(StoragePaths.getInstance(context).getWikiMarkerPath());
				if (doNotCheckFlag || marker.exists())
					return true;
            } else {
                File wikiFolder = new File(StoragePaths.getInstance(context).getWikiPath());
                if (wikiFolder.exists() && wikiFolder.list() != null && wikiFolder.list().length > 2) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
	}
	
	/**
	 * Looks for the main trip's map image under the graphics folder. A blank image name or any
	 * exception gives false.
	 */
	public static boolean hasItineraryFile(MtripDao dao) {
		try {
			String mainTripPicFileName = Picture.getMapImageName(dao);
			if (!CommonUtils.isBlank(mainTripPicFileName)) {
				String trip = StoragePaths.getInstance(dao.context).getGraphicsPath() + "/" + mainTripPicFileName;
				File tripImg = new File(trip);
				if (tripImg.exists())
					return true;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return false;
	}

	/**
	 * Replaces each ---name--- token in the template with device, user, guide and group values.
	 * Tokens with no value stay in the URL.
	 */
	public static String replaceUrlPlaceholders(Context context, String url, String guideCurrency, String city) {
		if (CommonUtils.isBlank(url))
			return url;
		
		Locale locale = Locale.getDefault();
		url = url.replace("---device_locale---", locale.toString());
		url = url.replace("---device_language---", locale.getLanguage());
        Currency curr = getCurrencyForLocale(locale);
		// The device currency comes from getCurrencyForLocale, so a locale without a country
		// yields USD.
		url = url.replace("---device_currency---", curr.getCurrencyCode());
		
        AppSettings appSettings = AppSettings.getInstance(context);
        UserInfo u = appSettings.getUser(context);
		url = url.replace("---user_email---", u.getDate(context));
		url = url.replace("---user_firstname---", u.getCountry(context));
		url = url.replace("---user_lastname---", u.getZone(context));
		// With no guide currency, the whole "currency=---currency---" text is removed. Any "&" or
		// "?" in front of it stays.
		if (CommonUtils.isBlank(guideCurrency))
			url = url.replace("currency=---currency---", "");
		else
			url = url.replace("---currency---", guideCurrency);
		url = url.replace("---guide_identifier---", city);
        // When the app locale is null, ---language--- is left in place; when its language is
        // blank, "en" is used.
        Locale userLocale = appSettings.locale;
        if (userLocale != null) {
            String locLang = userLocale.getLanguage();
            if (CommonUtils.isBlank(locLang))
                locLang = "en";
            url = url.replace("---language---", locLang);
        }

		MtripDao dao = MtripDao.getInstance(context);
		// The URL can be blank here only if the template consisted solely of removed tokens. In
		// that case no group lookup is made.
		if (!CommonUtils.isBlank(url)) {
			GroupInfo groupInfo = GroupInfo.loadForCurrentUser(dao);
			if (groupInfo != null) {
				// Group IDs fill their tokens only when group info loads, and null IDs become
				// empty strings rather than "null".
				url = url.replace("---acid---", CommonUtils.nullToEmpty(groupInfo.corporateId));
				url = url.replace("---aoid---", CommonUtils.nullToEmpty(groupInfo.officeId));
			}
		}


		return url;
	}

	/**
	 * A link template of the voyage (ancillary share links): the voyage's language fills
	 * ---language---, then the other placeholders are filled as in replaceUrlPlaceholders, with the
	 * given currency and the voyage's main identifier.
	 */
	public static String buildUrl(Context context, String url, String currency, String language) {
		if (CommonUtils.isBlank(url))
			return url;
		// Filling ---language--- first leaves nothing for replaceUrlPlaceholders to replace, so
		// the user's locale language is used only when language is blank.
		if (!CommonUtils.isBlank(language))
			url = url.replace("---language---", language);
		return replaceUrlPlaceholders(context, url, currency,
				VoyageQueries.getMainIdentifier(MtripDao.getInstance(context)));
	}

	/**
	 * Only the value "Plane", in any letter case, gets the localized terminal word and a trailing
	 * space; every other value gives "".
	 */
	public static String getTerminalPrefix(String transportString, Context context) {
		if ("Plane".equalsIgnoreCase(transportString))
			return context.getString(R.string.Terminal) + " ";
		else
			return "";
	}

	/**
	 * A guide whose sku has no metro stations counts as up to date. Otherwise, all metro files
	 * must exist for the guide currently selected in the database, which is looked up again rather
	 * than taken from sku. Any exception gives false.
	 */
	public static boolean isMapUpToDate(Context context, String sku, Database db) {
		GuideUtils.class.getName();
		new EmptyHolder();
		if (db == null) {
			return false;
		}
		boolean valid = true;
		try {
			if (MetroStations.hasStations(sku, db)) {
				String selectedGuideSku = GuideDataAccess.getSelectedGuideSku(db);
				valid &= hasMetroData(context, selectedGuideSku);
			} else {
				// a guide without metro lines needs no metro files
				return true;
			}
		} catch (Exception e){
			AppUtils.logException(e, false); 
			valid = false;
		}
		return valid;
	}

	/**
	 * Returns a one-character string to show in an icon font. Matching ignores case, a null
	 * argument matches nothing, and any unknown value gets the last fallback glyph. "Limo" and
	 * "Private car" share a glyph.
	 */
	public static String getTransportIconCode(String transportString) {
		if ("Tram".equalsIgnoreCase(transportString))
			return "Ã";
		else if ("Plane".equalsIgnoreCase(transportString))
			return "Ā";
		else if ("Boat".equalsIgnoreCase(transportString))
			return "Ă";
		else if ("Ferry".equalsIgnoreCase(transportString))
			return "\u0226";
		else if ("Bus".equalsIgnoreCase(transportString))
			return "Ä";
		else if ("shuttle".equalsIgnoreCase(transportString))
			return "\ue601";
		else if ("Car".equalsIgnoreCase(transportString))
			return "É";
		else if ("Limo".equalsIgnoreCase(transportString))
			return "Ả";
		else if ("Private car".equalsIgnoreCase(transportString))
			return "Ả";
		else if ("Taxi".equalsIgnoreCase(transportString))
			return "Å";
		else if ("Train".equalsIgnoreCase(transportString))
			return "Ǎ";
		else if ("accommodation".equalsIgnoreCase(transportString))
			return "J";
		return "Ë";
	}

	/**
	 * Works like getTransportIconCode but returns drawable IDs. Tram and Train share train_large,
	 * Boat and Ferry share ferry, and Bus and shuttle share shuttle_large. Unmatched values get
	 * R.drawable.train.
	 */
	public static int getTransportDrawable(String transportString) {
		if ("Tram".equalsIgnoreCase(transportString))
			return R.drawable.train_large;
		else if ("Plane".equalsIgnoreCase(transportString))
			return R.drawable.air;
		else if ("Boat".equalsIgnoreCase(transportString))
			return R.drawable.ferry;
		else if ("Ferry".equalsIgnoreCase(transportString))
			return R.drawable.ferry;
		else if ("Bus".equalsIgnoreCase(transportString))
			return R.drawable.shuttle_large;
		else if ("shuttle".equalsIgnoreCase(transportString))
			return R.drawable.shuttle_large;
		else if ("Car".equalsIgnoreCase(transportString))
			return R.drawable.car_rental;
		else if ("Private car".equalsIgnoreCase(transportString) || "Limo".equalsIgnoreCase(transportString))
			return R.drawable.car_large;
		else if ("Taxi".equalsIgnoreCase(transportString))
			return R.drawable.taxi_large;
		else if ("Train".equalsIgnoreCase(transportString))
			return R.drawable.train_large;
		return R.drawable.train;
	}

	/**
	 * Returns {street files complete, metro files complete} for the selected guide. The metro
	 * entry is false without a file check when the sku has no metro stations. A null DAO or any
	 * exception gives {false, false}.
	 */
	public static boolean[] getDataAvailability(Context context, MtripDao daoOfRouteLines, String selectedGuideSku) {
		GuideUtils.class.getName();
		new EmptyHolder();
		if (daoOfRouteLines == null) {
			return new boolean[]{false, false};
		}
		try {
			boolean hasMetroStations = MetroStations.hasStations(selectedGuideSku, daoOfRouteLines);
			String selectedGuideSku1 = GuideDataAccess.getSelectedGuideSku(daoOfRouteLines);
			return new boolean[]{hasStreetData(context, selectedGuideSku1),
					hasMetroStations ? hasMetroData(context, selectedGuideSku1) : hasMetroStations};
		} catch (Exception e){
			AppUtils.logException(e, false); 
		} finally {
			AppUtils.closeCursor((Cursor) null);
		}
		
		return new boolean[]{false, false};
	}

	/**
	 * Every street file must exist in the guide's route folder, and the loop stops at the first
	 * missing one.
	 */
	public static boolean hasStreetData(Context mContext, String selectedGuideSku) {

		if (selectedGuideSku == null)
			return false;
		StoragePaths paths = StoragePaths.getInstance(mContext);

		String routePath = paths.getRouteFilePath(selectedGuideSku);
        boolean compatible = true;
        for (String fileName : streetDataFiles) {
            File file = new File(routePath + "/" + fileName);
            compatible &= file.exists();
            if (!compatible) break;
        }
        return compatible;
    }

	/**
	 * True as soon as one street file exists. When none exist, the last check leaves the result
	 * false.
	 */
	public static boolean hasAnyStreetData(Context mContext, String selectedGuideSku) {

		if (selectedGuideSku == null)
			return false;
		StoragePaths paths = StoragePaths.getInstance(mContext);

		String routePath = paths.getRouteFilePath(selectedGuideSku);
		boolean compatible = true;
		for (String fileName : streetDataFiles) {
			File file = new File(routePath + "/" + fileName);
			compatible = file.exists();
			if (compatible) return true;
		}
		return compatible;
	}

    /**
     * Same as hasStreetData but over the metro file list: every metro file must exist.
     */
    public static boolean hasMetroData(Context mContext, String selectedGuideSku) {

		if (selectedGuideSku == null)
			return false;
		StoragePaths paths = StoragePaths.getInstance(mContext);

		String routePath = paths.getRouteFilePath(selectedGuideSku);
		boolean compatible = true;
		for (String fileName : metroDataFiles) {
			File file = new File(routePath + "/" + fileName);
			compatible &= file.exists();
			if (!compatible) break;
		}
		return compatible;
	}
    
	/**
	 * Same as hasAnyStreetData but over the metro file list: one existing metro file is enough.
	 */
	public static boolean hasAnyMetroData(Context mContext, String selectedGuideSku) {

		if (selectedGuideSku == null)
			return false;
		StoragePaths paths = StoragePaths.getInstance(mContext);

		String routePath = paths.getRouteFilePath(selectedGuideSku);
		boolean compatible = true;
		for (String fileName : metroDataFiles) {
			File file = new File(routePath + "/" + fileName);
			compatible = file.exists();
			if (compatible) return true;
		}
		return compatible;
	}
	
	/**
	 * The activity's content view is passed only as the parent for layout inflation. A null
	 * activity shows nothing.
	 */
	private static void showActivityToast(final Activity act, String message, int duration, String toastIcon) {
        if (act == null)
            return;
        try {
			ViewGroup viewGroup = (ViewGroup)act.findViewById(android.R.id.content);
			showToastView(act, toastIcon, message, viewGroup, duration);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
	
	/**
	 * The custom layout is inflated without attaching it to the parent. A blank icon or message
	 * makes its view INVISIBLE, so the layout keeps its space. The toast is centred on screen.
	 */
	private static void showToastView(Context act, String icon, String message, ViewGroup viewGroup, int duration) {
        try {
            Context mContext = act.getApplicationContext();
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.mtrip_toast, viewGroup, false);

            TextView iconTV = (TextView)layout.findViewById(R.id.iconIV);
            if (!CommonUtils.isBlank(icon))
                iconTV.setText(icon);
            else
                iconTV.setVisibility(View.INVISIBLE);

            TextView textTV = (TextView)layout.findViewById(R.id.messageTV);
            if (!CommonUtils.isBlank(message))
                textTV.setText(message);
            else
                textTV.setVisibility(View.INVISIBLE);

            Toast toast = new Toast(act.getApplicationContext());
            toast.setDuration(duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
	
	private static void showActivityToastById(final Activity act, int textId, int duration, String toastIcon) {
        if (act == null)
            return;
        try {
			ViewGroup viewGroup = (ViewGroup)act.findViewById(android.R.id.content);
			showToastWithResource(act, toastIcon, textId, viewGroup, duration);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
	
	/**
	 * Resolves the string resource first, so a bad ID is caught and logged here and no toast is
	 * shown.
	 */
	public static void showToastWithResource(Context act, String icon, int textId, ViewGroup viewGroup, int duration) {
        try {
        	String msg = act.getString(textId);
			showToastView(act, icon, msg, viewGroup, duration);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
	
	/**
	 * Long toasts carry the "}" glyph and short ones the "{" glyph, set by these four wrappers.
	 */
	public static void showLongToastById(final Activity act, int textId) {
        showActivityToastById(act, textId, Toast.LENGTH_LONG, "}");
    }

	public static void showLongToast(final Activity act, String message) {
        showActivityToast(act, message, Toast.LENGTH_LONG, "}");
    }
	
	public static void showShortToast(final Activity act, String message) {
        showActivityToast(act, message, Toast.LENGTH_SHORT, "{");
    }
	
	public static void showShortToastById(final Activity act, int textId) {
        showActivityToastById(act, textId, Toast.LENGTH_SHORT, "{");
    }
	
	/**
	 * Builds a scheme-less user page path from the user's source value. A null context or any
	 * failure gives "".
	 */
	public static String getUserUrl(Context context) {
    	if (context == null)
    		return "";
    	try {
    		AppSettings appSettings = AppSettings.getInstance(context);
    		UserInfo userInfo = appSettings.getUser(context);
	        String src = userInfo.getSource(context);
	        return "travelguide.example/users/" + src;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return "";
	}
	
	/**
	 * A share ID above zero adds a journal segment, so ID 42 gives the user URL followed by
	 * "/journal/42". Otherwise the bare user URL is returned.
	 */
	public static String getJournalUrl(JournalDao journal, Context context) {
		if (journal == null || context == null)
			return "";
		try {
			int shareId = journal.getMainJournalShareId();
			String userUrl = GuideUtils.getUserUrl(context);
			return shareId > 0 ? (userUrl + "/journal/" + shareId) : userUrl;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return "";
	}
	
    /**
     * Uses the main trip's share ID in the same way as getJournalUrl, with an itinerary segment.
     */
    public static String getItineraryUrl(MtripDao dao) {
    	try {
    		if (dao == null || dao.context == null)
    			return "";
	        Trip tripForPicture = Trip.getMainTrip(dao);
	        int shareId = tripForPicture.shareId;
	        Context mAct = dao.context;
	        String userUrl = GuideUtils.getUserUrl(mAct);
	        return shareId > 0 ? (userUrl + "/itinerary/" + shareId) : userUrl;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return "";
	}

	/**
	 * Clears each listed POI's cache and removes its first equal entry from fromList. toList
	 * itself is left unchanged.
	 */
	public static void removeAndReleaseItems(ArrayList<Poi> fromList, ArrayList<Poi> toList) {
		if (toList.isEmpty())
			return;
		for (Poi poi : toList) {
			poi.clearCache();
			fromList.remove(poi);
		}
	}

	/**
	 * Splits a list of ascending day numbers into runs of consecutive days. For example,
	 * [1,2,3,5,6,9] gives ranges 1–3, 5–6 and 9–9, with start indexes 0, 3 and 5 as the third
	 * argument. An empty list gives no ranges.
	 */
	public static List<NumberRange> buildDayRanges(List<Integer> dayList) {
        List<NumberRange> dayRanges = new ArrayList<NumberRange>();
        if (dayList.isEmpty())
            return dayRanges;
        int from = 0;
        for (int i = 1; i < dayList.size(); i++) {
            if (dayList.get(i - 1) + 1 != dayList.get(i)) {
                dayRanges.add(new NumberRange(dayList.get(from), dayList.get(i - 1), from));
                from = i;
            }
        }
		// The last run never meets a gap inside the loop, so it is added here. A single-element
		// list gives one range from that day to itself.
		dayRanges.add(new NumberRange(dayList.get(from), dayList.get(dayList.size() - 1), from));
        return dayRanges;
    }

	/**
	 * Gives today's first and last instants in the default time zone, 00:00:00.000 and
	 * 23:59:59.999.
	 */
	public static Date[] getTodayRange() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, today.getMinimum(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, today.getMinimum(Calendar.MINUTE));
		today.set(Calendar.SECOND, today.getMinimum(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, today.getMinimum(Calendar.MILLISECOND));
		Date dayStart = today.getTime();
		today.set(Calendar.HOUR_OF_DAY, today.getMaximum(Calendar.HOUR_OF_DAY));
		today.set(Calendar.MINUTE, today.getMaximum(Calendar.MINUTE));
		today.set(Calendar.SECOND, today.getMaximum(Calendar.SECOND));
		today.set(Calendar.MILLISECOND, today.getMaximum(Calendar.MILLISECOND));
		Date dayEnd = today.getTime();
		return new Date[] {dayStart, dayEnd};
	}
	
	/**
	 * Either bound at -1 gives a default: from the trip's start instant to the end of that same
	 * day, or from now to the end of today without trip dates. Other bounds that are equal or
	 * under 60 ms apart give the trip's full start and end, or the same now-to-day-end range.
	 * Otherwise the two timestamps are used as given.
	 */
	public static Date[] getDateRange(long startDate, long endDate, Trip trip) {
		Date start;
		Date end;
		if (startDate == -1 || endDate == -1) {
			if (trip != null && trip.hasDates()) {
				long minDate = trip.getStartDate();
				Calendar cStart = Calendar.getInstance();
				cStart.setTimeInMillis(minDate);
				start = cStart.getTime();
				cStart.set(Calendar.HOUR_OF_DAY, cStart.getMaximum(Calendar.HOUR_OF_DAY));
				cStart.set(Calendar.MINUTE, cStart.getMaximum(Calendar.MINUTE));
				cStart.set(Calendar.SECOND, cStart.getMaximum(Calendar.SECOND));
				cStart.set(Calendar.MILLISECOND, cStart.getMaximum(Calendar.MILLISECOND));
				end = cStart.getTime();
			} else {
				Calendar cal = Calendar.getInstance();
				start = cal.getTime();
				cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
				cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
				cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
				end = cal.getTime();
			}
		} else {
			if (endDate == -1 || startDate == -1 || startDate == endDate || endDate - startDate < 60) {
				if (trip.hasDates()) {
					long minDate = trip.getStartDate();
					long maxDate = trip.getEndDate();
					start = new Date(minDate);
					end = new Date(maxDate);
				}  else {
					Calendar cal = Calendar.getInstance();
					start = cal.getTime();
					cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
					cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
					cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
					end = cal.getTime();
				}
			} else {
				start = new Date(startDate);
				end = new Date(endDate);
			}
		}
		return new Date[] {start, end};
	}

	/** Returns the currency of the given locale, or the US dollar if it cannot be resolved. */
	public static Currency getCurrencyForLocale(Locale locale) {
		Currency currencyZ = null;
		try {
			// Currency.getInstance(Locale) throws for a locale with no country, such as a
			// language-only locale. That case falls back to USD.
			currencyZ = Currency.getInstance(locale);
		} catch (Exception e) {
			currencyZ = Currency.getInstance(Locale.US);
		}
		return currencyZ;
	}

	/**
	 * The metro route files that hasMetroData requires all of and hasAnyMetroData needs one of,
	 * resolved against the guide's route folder.
	 */
	private static final String[] metroDataFiles = {
		"station_lines_dat.PNG", "tile_index_metro_dat.PNG", "metro_tile_def_dat.PNG", "adj_metro_node_dat.PNG",
		"metro_tile_def.plist", "metro_way_name_dat.PNG", "metro_way_direction_dat.PNG", "metro_num_to_line.plist", "coord_metro_node_dat.PNG"
	};

	/**
	 * The street route files used the same way by hasStreetData and hasAnyStreetData.
	 */
	private static final String[] streetDataFiles = {
		"streets_name_dat.PNG", "tile_index_streets_dat.PNG", "streets_tile_def_dat.PNG",
		"streets_tile_def.plist", "name_to_nodes_dat.PNG", "coord_streets_node_dat.PNG", "adj_streets_node_dat.PNG"
	};

	/**
	 * Builds two green HTML anchors keyed by the selected sku and inserts them into the localized
	 * download sentence. A null database or any failure gives "".
	 */
	public static String buildDownloadLinks(Database myDB) {
		try {
			Context mContext = myDB.context;
			String selectedGuideSku = GuideDataAccess.getSelectedGuideSku(myDB);
			String itunesUrl = String.format("<a href=\"https://www.travelguide.example/itunes-link/%s\" style=\"color:#7da955;\">iPhone</a>", selectedGuideSku);
			String googlePlayUrl = String.format("<a href=\"https://www.travelguide.example/google-play-link/%s\" style=\"color:#7da955;\">Android</a>", selectedGuideSku);
			return mContext.getString(R.string.Download_the_travel_guide_for_STRING_and_STRING, itunesUrl, googlePlayUrl);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return "";
	}

	/**
	 * replaceAll takes a regex, but "thb_" has no special characters, so every literal occurrence
	 * is replaced.
	 */
	public static String replaceThbWithLocal(String name) {
		if (name != null) {try {
			return name.replaceAll("thb_", "local_");
		} catch (Exception e) {AppUtils.logException(e, false);}}
		return name;
	}

	/**
	 * Formats the guide's last modified time with the app's date format into the localized "last
	 * update" text. A null database or context, or any failure, gives "".
	 */
	public static CharSequence getLastUpdateText(Database database) {
		if (database != null) {
			Context context = database.context;
			if (context != null) {
				try {
					Date startDate = new Date(GuideDataAccess.getLastModifiedTime(database, null));
					return context.getString(R.string.Last_update_tow_points__STRING, AppUtils.getDateFormat(context).format(startDate));
				} catch (Exception ex) {AppUtils.logException(ex, false);}
			}
		}
		return "";
	}

}
