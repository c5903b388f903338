/*
 * Reads currency rows from the database and works out which currency to use: one named or numbered
 * by the caller, the one tied to the selected guide's city, or the user's default from settings or
 * locale. Lookups by name and id fall back to the USD row when the row is missing or the query
 * fails, and findUsd returns an empty object rather than null. The guide currency and user
 * currency are memoized in GuideCache unless a caller passes force, so later calls skip the query.
 * Equality and display both go through the name(symbol) text from toString.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;

public final class CurrencyInfo {

    /**
     * Filled from ZIDMTRIP; it stays 0 when no row was read or the query did not select it, and
     * isValid treats 0 as invalid.
     */
    public int id;

    public String name;

    public String longName;

    public String symbol;

    /**
     * Read from ZRATE; it stays 0.0 on an empty fallback object.
     */
    public double rate;

    public CurrencyInfo() {
    }

    /**
     * Builds a currency known only by id; name stays null, so isValid returns false until a loader
     * fills it.
     */
    public CurrencyInfo(int id) {
        this.id = id;
    }

    /**
     * Loads every currency ordered by zname. On a query failure it returns whatever rows were read
     * so far, possibly an empty list, and never null.
     */
    public static ArrayList<CurrencyInfo> loadAll(Database db) {
        ArrayList<CurrencyInfo> currencies = new ArrayList<CurrencyInfo>();
        Cursor cur = null;
        try {
            // A null selection with no arguments reads the whole table, and ordering by zname
            // keeps the list order stable between calls.
            cur = db.query("zcurrency", PoiQueries.subjectColumns, null, new String[]{}, "zname");
            // The null check makes a null cursor give an empty list instead of an exception.
            while (cur != null && cur.moveToNext()) {
                CurrencyInfo info = new CurrencyInfo();
                // These reads rely on subjectColumns including ZNAME, ZLONGNAME, ZSYMBOL, ZRATE
                // and ZIDMTRIP; a missing column makes the read throw into the catch below.
                info.name = cur.getString(cur.getColumnIndex("ZNAME"));
                info.longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
                info.symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
                info.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
                info.id = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
                currencies.add(info);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            // Closing in finally releases the cursor on both the success path and the failure
            // path.
            AppUtils.closeCursor(cur);
        }

        return currencies;
    }

    /**
     * Looks up a currency by exact ZNAME. A missing row or an exception falls back to the USD row.
     */
    private static CurrencyInfo findByName(Database db, String currencyName) {
        Cursor cur = null;
        CurrencyInfo info = new CurrencyInfo();
        try {
            cur = db.query("ZCURRENCY", PoiQueries.subjectColumns, "ZNAME=?", new String[]{currencyName});
            // Only the first matching row is used; any further rows with the same name are
            // ignored.
            if (cur != null && cur.moveToFirst()) {
                String name = cur.getString(cur.getColumnIndex("ZNAME"));
                String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
                String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
                info.id = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
            } else {
                // findUsd is evaluated before the finally block runs, so this cursor is still open
                // during the second query and is closed afterward.
                return findUsd(db);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
            // A failed lookup also resolves to USD, and findUsd itself never returns null, so
            // callers always get an object.
            return findUsd(db);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return info;
    }

    /**
     * Returns the USD row, or an empty CurrencyInfo with id 0 and null name when there is none. It
     * never returns null.
     */
    private static CurrencyInfo findUsd(Database db) {
        Cursor cur = null;
        CurrencyInfo info = new CurrencyInfo();
        try {
            // The fixed USD name is the last-resort row for every fallback path in this class.
            cur = db.query("ZCURRENCY", PoiQueries.subjectColumns, "ZNAME=?", new String[]{"USD"});
            if (cur != null && cur.moveToFirst()) {
                String name = cur.getString(cur.getColumnIndex("ZNAME"));
                String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
                String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
                info.id = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            AppUtils.closeCursor(cur);
        }
        // With no USD row, the result has id 0, a null name and a rate of 0.0, and toString prints
        // null(null).
        return info;
    }

    /**
     * Looks up a currency by ZIDMTRIP, falling back to USD exactly as findByName does.
     */
    public static CurrencyInfo findById(Database db, int id) {
        Cursor cur = null;
        CurrencyInfo info = new CurrencyInfo();
        try {
            // The int id is bound as a string argument, so 42 becomes "42".
            cur = db.query("ZCURRENCY", PoiQueries.subjectColumns, "ZIDMTRIP=?", new String[]{String.valueOf(id)});
            if (cur != null && cur.moveToFirst()) {
                String name = cur.getString(cur.getColumnIndex("ZNAME"));
                String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
                String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
                info.id = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
            } else {
                // An unknown id such as 0 resolves to USD, so the returned id can differ from the
                // one requested.
                return findUsd(db);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
            return findUsd(db);
        } finally {
            AppUtils.closeCursor(cur);
        }
        return info;
    }

    /**
     * Uses the cached selected-guide currency when one is stored, and only queries otherwise.
     */
    public static CurrencyInfo getCurrent(Database db) {
        // Uses db.context as the cache scope, so the cached value it reads is the one loadSelected
        // stored for that context.
        return loadSelected(db, db.context, false);
    }

    /**
     * Returns the currency of the city in the selected guide, or null when none is found. Unless
     * force is true, a stored value is returned as is, and a freshly loaded result is written back
     * to the cache.
     */
    public static CurrencyInfo loadSelected(Database db, Context context, boolean force) {
        // With force true the cache is neither read nor written, so a caller gets a fresh value
        // without replacing the stored one.
        if (!force && GuideCache.get(context).getGuideCurrency() != null) {
            return GuideCache.get(context).getGuideCurrency();
        }
        Cursor cursor = null;
        CurrencyInfo currency = null;
        try {
            // The LEFT JOINs keep the guide row even when the city or currency is missing. In that
            // case zname comes back null and the loop below skips it, so the result stays null.
            String query = " SELECT " +
                    "zcurrency.zname,zcurrency.zlongname,zcurrency.zsymbol,zcurrency.zrate " +
                    "FROM zguide " +
                    "LEFT JOIN zregiontype ON zregiontype.zsku='city' " +
                    "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype " +
                    "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency " +
                    "WHERE  zguide.zisselected=1 " +
                    "LIMIT 1 ";

            cursor = db.rawQuery(query, null);
            // Because of LIMIT 1 this loop runs at most once, and a row that is skipped ends it
            // with currency still null.
            while (cursor != null && cursor.moveToNext()) {

                // Column indexes follow the SELECT order: 0 name, 1 long name, 2 symbol, 3 rate.
                String currencyName = cursor.getString(0);

                // Rows with an empty currency name are skipped, so an unmatched join gives null
                // and never an empty CurrencyInfo.
                if (CommonUtils.isEmpty(currencyName)) {
                    continue;
                }

                // The id is not selected by this query, so a currency built here keeps id 0 and
                // isValid returns false for it.
                currency = new CurrencyInfo();

                // currency is assigned before these reads, so an exception in a later column read
                // returns a partly filled object instead of null.
                currency.name = currencyName;
                currency.longName = cursor.getString(1);
                currency.symbol = cursor.getString(2);
                currency.rate = cursor.getDouble(3);

                // Stops at the first currency that has a name.
                break;
            }

        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        // the result is cached even when the query failed
        if (!force) {
            // A null result is stored too. The next call with force false then skips the cache
            // check, which tests for null, and queries again.
            GuideCache.get(context).setGuideCurrency(currency);
        }
        return currency;
    }

    /**
     * Returns the default currency for the user's setting or locale, cached unless force is true.
     * Returns null only when an exception escapes the lookup.
     */
    public static CurrencyInfo fetchCurrent(Database db, boolean force) {
        try {
            if (!force) {
                // A null cached value counts as "not cached" and triggers a fresh lookup.
                CurrencyInfo currentDef = GuideCache.get(db.context).getUserCurrency();
                if (currentDef != null) {
                    return currentDef;
                }
            }
            // The result is null only when db is null or both the lookup and the USD fallback
            // throw.
            CurrencyInfo fetchedCurrentDefault = fetchForLocale(db);

            if (!force) {
                // Storing a null result here means the next non-forced call looks it up again.
                GuideCache.get(db.context).setUserCurrency(fetchedCurrentDefault);
            }
            return fetchedCurrentDefault;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        return null;
    }

    /**
     * Resolution order: the "currencyKey" setting, then the device locale's currency code, then
     * USD when the name is not found or the lookup throws.
     */
    public static CurrencyInfo fetchForLocale(Database db) {
        try {

            AppSettings props = AppSettings.getInstance(db.context);
            // The locale-derived code is computed on every call but is used only when the
            // currencyKey setting is unset; for example, a default locale whose currency code is
            // EUR and no setting gives findByName(db, "EUR").
            String defaultCur = GuideUtils.getCurrencyForLocale(Locale.getDefault()).getCurrencyCode();
            // findByName falls back to USD itself, so this returns a row-less empty CurrencyInfo only
            // when USD is also missing.
            return findByName(db, props.getString("currencyKey", defaultCur));
        } catch (Exception e) {
            AppUtils.logException(e, false);
            try {
                // If db was null, the earlier db.context access threw and landed here, so this
                // guard skips a second failure and falls through to return null.
                if (db != null) {
                    return findUsd(db);
                }
            } catch (Exception e1) {
                AppUtils.logException(e, false);
            }
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        // Equality compares the "name(symbol)" text case-insensitively against any object's
        // toString, so the id and rate are ignored. hashCode is not overridden to match.
        return o != null && this.toString().equalsIgnoreCase(o.toString());
    }

    @Override
    public String toString() {
        // Null fields print as the word null; for example, name USD with a null symbol gives
        // USD(null).
        return name + "(" + symbol + ")";
    }

    /**
     * Currencies from loadSelected never pass this check because their id stays 0.
     */
    public boolean isValid() {
        // Both parts are required: an id of 5 with a null name fails, and so does a named currency
        // with id 0.
        return id > 0 && !CommonUtils.isEmpty(name);
    }
}
