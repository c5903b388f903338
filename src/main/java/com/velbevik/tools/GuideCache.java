/*
 * Keeps one process-wide set of guide settings and lookup caches. getInstance creates it lazily
 * and reads only the distance unit; reset then clears the trip, subject and metro caches and
 * reloads the flags, radius, picture index, default language and user currency through MtripDao.
 * Other code reads the public flags directly and reaches the currencies, formats, bounding box and
 * image cache through accessors. Subjects sit in a SparseArray keyed by their code. The settings
 * fields only reflect the guide database after reset has been called with it ready.
 */
package com.velbevik.tools;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.ImageFileCache;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.GuideSettings;
import com.velbevik.model.LanguageQueries;
import com.velbevik.model.MetroStations;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;

import java.text.NumberFormat;
import java.util.Random;

public final class GuideCache {
    
    /**
     * Defaults hold until reset() loads GuideSettings.
     */
    public int nearbyRadius = 1000;
    private static final Random RANDOM = new Random();
    public boolean metroEnabled;
    public boolean cityFilter;
    public boolean flagH;
    public boolean hasGenius;
    public boolean metricDistance;
    private int lastPictureIndex = 100;
    private static GuideCache instance;
    /**
     * Filled only through putSubject and emptied on every reset, so subjects have to be put again
     * after a reset.
     */
    private final SparseArray<SubjectInfo> subjectCache = new SparseArray<SubjectInfo>();
    public boolean startingPointEnabled;
    public boolean cityAreaFilter;
    /** Map mode switch of the trip map; false until set. */
    public boolean mapModeEnabled;
    public String defaultLanguage;
    /**
     * Cleared to null by reset and filled only by setBoundingBox, so getBoundingBox returns null
     * until a caller sets it.
     */
    private BoundingBox boundingBox;
    private CurrencyInfo userCurrency;
    private CurrencyInfo guideCurrency;
    private NumberFormat userCurrencyFormat;
    private NumberFormat priceCurrencyFormat;
    /**
     * Created on the first getImageCache call; reset never touches it, so one cache lives as long
     * as this instance.
     */
    private ImageFileCache imageCache;

    /**
     * Only metricDistance is set here. The remaining state stays at its defaults until reset is
     * called.
     */
    private GuideCache(Context context) {
        // Read here rather than in reset, so the distance unit is known before the first reset and
        // is not reloaded by later ones.
        metricDistance = AppSettings.isMetricDistance(context);
    }

    /**
     * Resets the internal state (i.e. the cached data)
     */
    public void reset(Context context) {
        // Caches are cleared before the settings are reloaded, so lookups made afterwards rebuild
        // from the database.
        org.mapsforge.b.a.a_2.c().a(true);
        Trip.clearCache();
        subjectCache.clear();
        // Flags are reset first, so they stay false when no GuideSettings row exists.
        cityFilter = false;
        cityAreaFilter = false;
        MetroStations.clearCache();
        guideCurrency = null;
        boundingBox = null;
        metroEnabled = false;
        getClass().getName();
        new EmptyHolder();
        // One DAO instance serves every read below.
        MtripDao dao = MtripDao.getInstance(context);
        GuideSettings settings = GuideSettings.loadSettings(dao);
        // Read even when there is no settings row, so the default language always follows the
        // database.
        defaultLanguage = LanguageQueries.getDefaultLanguage(dao);
        if (settings != null) {
            // Metro support needs both station-name flags of the settings, and it stays off
            // whenever AppSession reports category POIs as translated.
            metroEnabled = !AppSession
                    .isCategoryPoiTranslated(context)
                    && settings.stationNames && settings.hasStationNames;
            cityFilter = settings.cityFilter;
            cityAreaFilter = settings.cityAreaFilter;
            startingPointEnabled = settings.enabled;
            flagH = false;
            // Unlike the flags above, nearbyRadius, hasGenius, startingPointEnabled and
            // lastPictureIndex are not reset first, so without a settings row they keep their
            // previous values.
            nearbyRadius= settings.arMaxDistance;
            hasGenius= settings.genius;
	        // Stores one less than the picture count.
	        lastPictureIndex= settings.pictureCount - 1;
            // Runs on every reset that finds settings, so the app language follows the stored user
            // language each time.
            AppSettings.changeLanguage(settings.userLanguage,
                    context);
          
        }
        // userCurrencyFormat and userCurrency keep their old values when no current currency is
        // found.
        CurrencyInfo currency = CurrencyInfo.fetchCurrent(dao, true);
        if (currency != null) {
            userCurrency = currency;
            userCurrencyFormat = GuideUtils
                    .getCurrencyFormat(currency.name, 
                            context, true);
        }
        // Runs whatever fetchCurrent returned, and its result is not kept in this cache.
        CurrencyInfo.loadSelected(dao,dao.context, true);
    }

    /**
     * Same as getInstance.
     */
    public static GuideCache get(Context context) {
		return getInstance(context);
	}
    
    public static GuideCache getInstance(Context context) {
        // Lazy singleton that is not synchronized. The first caller's context is the one kept.
        if (instance == null) {
        	instance = new GuideCache(context);
        }
        return instance;
    }


    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Returns its argument so that a set and a use can happen in one expression.
     */
    public BoundingBox setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return boundingBox;
    }

    public CurrencyInfo getUserCurrency() {
        return userCurrency;
    }

    public void setUserCurrency(CurrencyInfo userCurrency) {
        this.userCurrency = userCurrency;
    }

    /**
     * reset sets this back to null, and only setGuideCurrency fills it again.
     */
    public CurrencyInfo getGuideCurrency() {
        return guideCurrency;
    }

    public void setGuideCurrency(CurrencyInfo guideCurrency) {
        this.guideCurrency = guideCurrency;
    }

    public ImageFileCache getImageCache() {
        if (this.imageCache == null)
            this.imageCache = (new ImageFileCache());
        return this.imageCache;
    }


    /**
     * Null until a reset finds a current currency or setUserCurrencyFormat is called.
     */
    public NumberFormat getUserCurrencyFormat() {
        return userCurrencyFormat;
    }

    public void setUserCurrencyFormat(NumberFormat userCurrencyFormat) {
        this.userCurrencyFormat = userCurrencyFormat;
    }

    /**
     * Set only through setPriceCurrencyFormat; reset neither fills nor clears it.
     */
    public NumberFormat getPriceCurrencyFormat() {
        return priceCurrencyFormat;
    }

    public void setPriceCurrencyFormat(NumberFormat priceCurrencyFormat) {
        this.priceCurrencyFormat = priceCurrencyFormat;
    }

    /**
     * Returns null for a code that has not been put since the last reset.
     */
    public SubjectInfo getSubject(int code) {
        return this.subjectCache.get(code);
    }

    public SubjectInfo putSubject(SubjectInfo subject) {
        // Entries are keyed by subject.code, so a later subject with the same code replaces the earlier
        // one.
        this.subjectCache.put(subject.code, subject);
        return subject;
    }

}
