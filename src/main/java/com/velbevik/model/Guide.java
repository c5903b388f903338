/*
 * Models one guide, built from a path and a JSON object by one of two constructors that fill
 * different fields. The two-argument constructor names the guide after the text following the last
 * dot of the path, works out whether it is free today, and keeps the titles and languages for
 * later lookups. The four-argument constructor uses the whole path as the name, resolves the
 * localized title at once, reads the cached and available flags from AppSettings, and stores the
 * map mode for the path. Title lookup tries the device language, then English, then the path tail.
 * Two guides are equal when their names match ignoring case.
 */
package com.velbevik.model;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.velbevik.tools.CommonUtils.isBlank;
import static com.velbevik.tools.CommonUtils.nullToEmpty;
import static com.velbevik.tools.CommonUtils.toMillisOrNow;
import static com.velbevik.tools.CommonUtils.truncateToDay;

public final class Guide {

    public String name;
    /** title in the device language, else in English, else the last part of the path */
    public String localizedTitle;

    public boolean active;
    public boolean ready;
    public boolean available;
    public boolean purchased;
    public boolean cached;
    public boolean free;
    public int level = 4;

    private String path;
    private JSONObject titles;
    private JSONArray languageList;


    public Guide() {
    }

    public Guide(String path, JSONObject json) {
        if (json == null) {
            return;
        }
        this.path = path;
        // A dot at index 0 or no dot keeps the whole path as the name; "a.b.paris" gives "paris".
        int pindex = path.lastIndexOf(".");
        if (pindex > 0) {
            name = path.substring(pindex + 1, path.length());
        } else name = path;

        free = isFreeNow(json);
        titles = json.optJSONObject("titles");
        languageList = json.optJSONArray("languages");
    }


    /**
     * Unlike the other constructor, name is the full path, and free and languageList are left
     * unset. With a null json every field keeps its default.
     */
    public Guide(String path, JSONObject json, int level, Context context) {
        if (json == null) {
            return;
        }
        this.level = level;
        this.path = path;
        name = path;

        titles = json.optJSONObject("titles");

        // Must run after titles is assigned, since lookupTitle reads it.
        localizedTitle = getLocalizedTitle(context);

        cached = AppSettings.isLocatePrivatePoi(path, context);
        // Any one of the three settings, including the cached flag, makes the guide available.
        available = AppSettings.isListPoiAroundMe(path, context)
                || AppSettings.isShowAccommodation(path, context)
                || cached;

        // optInt gives 0 when "nb_pois_full_version" is absent.
        AppSettings.setMapMode(nullToEmpty(this.path),
                json.optInt("nb_pois_full_version"), context);
    }

    public String getLocalizedTitle(Context context) {
        String locale = AppSettings.getLocale(context).getLanguage();
        return lookupTitle(locale);
    }

    public String getFileName() {
        return nullToEmpty(path);
    }

    /**
     * A null titles object throws inside the try, which is logged and leads to the fallback name.
     */
    private String lookupTitle(String locale) {

        // pick localized title
        try {
            String t = titles.optString(locale);
            if (!isBlank(t)) {
                return t;
            }

            t = titles.optString("en");  // default to english
            if (!isBlank(t)) {
                return t;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        return getFallbackName();
    }

    /**
     * lastIndexOf returns -1 when there is no dot, so adding 1 gives 0 and the whole path;
     * "x.y.rome" gives "rome".
     */
    private String getFallbackName() {
        if (isBlank(path)) {
            return "";
        }
        try {
            return path.substring(path.lastIndexOf(".") + 1, path.length());
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return "";
    }


    /**
     * True only when "free" is set and today falls between the start and end days, both days
     * included, compared after truncating to the day.
     */
    private static boolean isFreeNow(JSONObject json) {
        try {
            if (json != null && json.optBoolean("free")) {
                Date nowDay = truncateToDay(new Date());
                Date startDay = truncateToDay(new Date(toMillisOrNow(json.optInt("free_start_date"))));
                if (nowDay.before(startDay)) {
                    return false;
                }
                Date endDay = truncateToDay(new Date(toMillisOrNow(json.optInt("free_end_date"))));
                return !nowDay.after(endDay);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }


    /**
     * Whether the guide is available, purchased or free.
     */
    public boolean isAvailable() {
        return available || purchased || free;
    }

    /**
     * Builds a new list on each call; it is empty when the JSON had no "languages" array.
     */
    public ArrayList<String> getLanguages() {
        ArrayList<String> list = new ArrayList<>();
        if (languageList != null) {
            for (int i = 0, len = languageList.length(); i < len; i++) {
                list.add(languageList.optString(i));
            }
        }
        return list;
    }


    // ------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Guide) {
            return ((Guide) obj).name.equalsIgnoreCase(name);
        }
        return super.equals(obj);
    }

}
