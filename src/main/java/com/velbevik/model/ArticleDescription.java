/*
 * Looks up, saves and deletes rows of the ZDESCRIPTION table for articles and points of interest,
 * and maps found rows into simple public-field objects. Most lookups form fallback chains: a
 * method runs one query, and if that query finds no usable text or link, or throws, it calls the
 * next, wider query. The chains go from the resolved language to the selected guide's default
 * language, and then to the fixed code 'en' or to any language. Each method logs and swallows
 * exceptions and closes its cursor in finally, so callers get null, false or "" instead of an
 * error.
 */
package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

/**
 * A plain holder with public mutable fields. In this class only fromCursor and findArticle create
 * instances, and each fills a different subset of fields; the rest keep Java defaults (0, false,
 * null).
 */
public final class ArticleDescription {
    public int id;
    public int articleId;
    public int typeId;
    /**
     * Starts as "", but fromCursor and findArticle overwrite it with Cursor.getString, which
     * returns null for an SQL NULL column.
     */
    public String textHtml = "";
    public String subject;
    /**
     * Only findArticle sets this, as true when ZSUPERARTICLE is greater than 0; objects built by
     * fromCursor leave it false.
     */
    public boolean hasSuperArticle;
    /**
     * Filled from column 6 by fromCursor as stored, without the affiliate substitution that
     * findExternalLink applies.
     */
    public String externalLink;

    /**
     * Returns the description in the user's language, or else in any language, if one has text.
     * Otherwise it falls back to the guide's default language. If neither query finds a row, it
     * returns whatever the first lookup gave, which may be null.
     */
    public static ArticleDescription findDescription(int articleId, Database database) {
        Cursor cursor = null;
        ArticleDescription result = null;
        try {
            // This result already includes findDescriptionInLanguage's own any-language fallback.
            // The default-language query below therefore runs only when no row was found at all,
            // or the found text is rejected by CommonUtils.isBlank.
            ArticleDescription locale = findDescriptionInLanguage(articleId, database);
            if (locale != null && !CommonUtils.isBlank(locale.textHtml))
                return locale;

            // falls back to the guide's default language, keeping the previous result if nothing is found
            result = locale;

            // The id is concatenated into the clause, and an empty argument array is passed. The
            // filter keeps only rows in the guide's default language whose text is neither NULL
            // nor ''.
            String query = "zarticle=" + articleId;
            query += " AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE";
            query += " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''";
            cursor = database.query("ZDESCRIPTION", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    PoiQueries.descriptionColumns, query, new String[0], null);
            // Only the first row is read; there is no ORDER BY, so with several matches SQLite
            // picks which one comes first.
            if (cursor != null && cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }

            return result;
        } catch (Throwable e) {
            // On failure this returns what was gathered so far: either the first lookup's object
            // or null.
            AppUtils.logException(e, false);
            return result;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * The LANGUAGE join chooses between two rows. When some language flagged ZUSERLANGUAGE=1 has a
     * code that belongs to the selected guide's language configuration, LANGUAGE is that user
     * language. Otherwise it is the guide's default language row (LANGUAGEDEFAULT). This method
     * returns the first row in that language with non-empty text, or else defers to
     * findAnyDescription.
     */
    public static ArticleDescription findDescriptionInLanguage(int articleId, Database database) {
        Cursor cursor = null;
        try {
            String query = "ZDESCRIPTION.zarticle=" + articleId;
            query += " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE )";
            query += " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''";
            cursor = database.query("ZDESCRIPTION", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    PoiQueries.descriptionColumns, query, new String[0], null);
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }

            // The fallback call is evaluated before the finally block runs, so this cursor stays
            // open while the second query executes.
            return findAnyDescription(articleId, database);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return findAnyDescription(articleId, database);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * The indexes assume the column order of PoiQueries.descriptionColumns. Changing that list
     * shifts every field read here.
     */
    private static ArticleDescription fromCursor(Cursor cursor) {
        ArticleDescription articleDescription = new ArticleDescription();
        articleDescription.id = cursor.getInt(0);
        articleDescription.articleId = cursor.getInt(1);
        articleDescription.typeId = cursor.getInt(2);
        // Column 3 is not read, and hasSuperArticle stays false for objects built here.
        articleDescription.textHtml = cursor.getString(4);
        articleDescription.subject = cursor.getString(5);
        articleDescription.externalLink = cursor.getString(6);
        return articleDescription;
    }

    /**
     * This is the last step of the description fallback. It has no language filter, so the first
     * row with text, in any language, is used. It returns null when nothing matches or on any
     * error.
     */
    private static ArticleDescription findAnyDescription(int articleId, Database database) {
        Cursor cursor = null;
        try {
            String query = "ZDESCRIPTION.zarticle=" + articleId;
            query += " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''";
            // The zguide join remains, but the WHERE clause never refers to it, so only the
            // article id and non-empty text filter rows.
            cursor = database.query("ZDESCRIPTION", " left join zguide on zguide.zisselected=1 ", PoiQueries.descriptionColumns, query, new String[0], null);
            if (cursor != null && cursor.moveToFirst()) {
                return fromCursor(cursor);
            }

            return null;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns the first non-empty link from a four-step chain: resolved language, guide default
     * language, 'en', and then any language. It filters on ZPOI, not zarticle, and returns null
     * when every step fails.
     */
    public static String findExternalLink(int poiId, Database database) {
        Cursor cursor = null;
        try {
            // The link's placeholder is replaced by the affiliate id found through zsource,
            // zsourcetype and zancillary. For example, "x?id=---affiliate_id---" with affiliate
            // "42" gives "x?id=42"; with no ancillary row it gives "x?id=". A NULL link becomes
            // "", which the isNotEmpty check treats as missing.
            String query = " SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) ";
            query += " FROM zdescription left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            query += " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip ";
            query += " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype";
            query += " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP";
            query += " WHERE ZDESCRIPTION.ZPOI=" + poiId;
            query += " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ";

            String result = null;
            cursor = database.rawQuery(query, null);
            // Only the first row is checked. If its link is empty, the method moves on to the next
            // language step and does not try later rows.
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
                if (AppUtils.isNotEmpty(result)) {
                    return result;
                }
            }

            return findExternalLinkDefault(poiId, database);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return findExternalLinkDefault(poiId, database);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }


    /**
     * Second step of the link chain: the same query, but matched against the guide's default
     * language code.
     */
    private static String findExternalLinkDefault(int poiId, Database database) {
        Cursor cursor = null;
        try {
            String query = " SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) ";
            query += " FROM zdescription left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            query += " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip ";
            query += " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype";
            query += " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP";
            query += " WHERE ZDESCRIPTION.ZPOI=" + poiId;
            query += " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE ";

            String result = null;
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
                if (AppUtils.isNotEmpty(result)) {
                    return result;
                }
            }

            return findExternalLinkEnglish(poiId, database);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return findExternalLinkEnglish(poiId, database);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Third step: the language joins are dropped, and only descriptions stored with the fixed code
     * 'en' are considered.
     */
    private static String findExternalLinkEnglish(int poiId, Database database) {
        Cursor cursor = null;

        try {
            String query = " SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) ";
            query += " FROM zdescription left join zguide on zguide.zisselected=1 ";
            query += " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip ";
            query += " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype";
            query += " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP";
            query += " WHERE ZDESCRIPTION.ZPOI=" + poiId;
            query += "  AND ZDESCRIPTION.zlanguage='en'";

            String result = null;
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
                if (AppUtils.isNotEmpty(result)) {
                    return result;
                }
            }

            return findAnyExternalLink(poiId, database);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return findAnyExternalLink(poiId, database);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Last step: no language filter, so the first row for the point of interest decides; an empty
     * link there yields null.
     */
    private static String findAnyExternalLink(int poiId, Database database) {
        Cursor cursor = null;
        try {
            String query = " SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) ";
            query += " FROM zdescription left join zguide on zguide.zisselected=1 ";
            query += " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip ";
            query += " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype";
            query += " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP";
            query += " WHERE ZDESCRIPTION.ZPOI=" + poiId;

            String result = null;
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getString(0);
                if (AppUtils.isNotEmpty(result)) {
                    return result;
                }
            }

            return null;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }


    /**
     * Despite its name, the poiId parameter is matched against ZDESCRIPTION.zarticle. Returns true
     * if the resolved language has text; otherwise it gives the answer of the default-language
     * check.
     */
    public static boolean hasDescription(int poiId, Database database) {
        Cursor cursor = null;
        try {
            String query = "SELECT count(ZDESCRIPTION.z_pk)";
            query += " FROM ZDESCRIPTION  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            query += " WHERE ZDESCRIPTION.zarticle=" + poiId;
            query += " AND ZDESCRIPTION.ZLANGUAGE =language.zcode";
            // Besides NULL and '', this check also rejects text stored as the literal string
            // 'null', which the default-language check does not.
            query += " AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null'";
            // count() without GROUP BY always yields exactly one row, so LIMIT 1 does not cap the
            // count. Three matching rows give 3, and the method returns true.
            query += " LIMIT 1 ";
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0)
                    return true;
            }

            return hasDescriptionDefaultLanguage(poiId, database);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return hasDescriptionDefaultLanguage(poiId, database);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Counts non-empty descriptions in the selected guide's default language. Returns false when
     * there are none or on error, which ends the chain.
     */
    private static boolean hasDescriptionDefaultLanguage(int poiId, Database database) {
        Cursor cursor = null;
        try {
            String query = "SELECT count(ZDESCRIPTION.z_pk)";
            query += " FROM ZDESCRIPTION  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            query += " WHERE LANGUAGEDEFAULT.ZCODE=ZDESCRIPTION.ZLANGUAGE";
            query += " AND ZDESCRIPTION.zarticle=" + poiId;
            query += " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''";
            query += " LIMIT 1 ";

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0)
                    return true;
            }

            return false;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Writes the text for a locally identified point of interest in one statement. The language
     * code and the creation time are both computed inside the SQL.
     */
    public static boolean saveDescription(String text, String poiId, Database database) {
        try {
            // The language code comes from three candidates in this order: the row flagged as user
            // language, the selected guide's default language, and the literal 'en'. Unlike the
            // lookups, this does not check that the user language belongs to the guide's
            // configuration.
            String selectLanguage = " SELECT " + PoiQueries.coalesceThreeColumns("LANGUAGE.zcode", "LANGUAGEDEFAULT.zcode", "'" + "en" + "'");
            selectLanguage += " FROM zguide ";
            selectLanguage += " left join ZLANGUAGE LANGUAGE ON LANGUAGE.ZUSERLANGUAGE=1 ";
            selectLanguage += " left join ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ";
            selectLanguage += " left join ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE where zguide.zisselected=1 LIMIT 1";


            // Reads the existing row's ZCREATEDAT for the same local id and language before the
            // write. When INSERT OR REPLACE replaces that row, the original creation time carries
            // over; otherwise the bound current timestamp is used.
            String coal = "COALESCE((select ZCREATEDAT FROM zdescription WHERE zpoiidlocal=? AND zlanguage = (" + selectLanguage + ")), ?)";

            String sql = " INSERT OR replace into ZDESCRIPTION (ZTEXTHTML,ZUPDATEDAT,ZPOIIDLOCAL,ZLANGUAGE,ZCREATEDAT ) VALUES (?,?,?,(" +
                    selectLanguage + ")," + "(" + coal + ") ) ";
            // The arguments must follow placeholder order: text, updated-at, ZPOIIDLOCAL, the
            // local id for the coalesce subquery, and then the fallback created-at.
            // currentTimestamp is called twice, so the two times can differ slightly.
            database.execSql(sql, new String[]{CommonUtils.formatText(text), CommonUtils.currentTimestamp() + "", poiId, poiId, CommonUtils.currentTimestamp() + ""});
            // True only means execSql did not throw, not that a row changed.
            return true;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return false;
        }
    }

    /**
     * The idPoi parameter is matched against ZARTICLE.zidmtrip. The ZDESCRIPTION columns must come
     * from the joins that SqlFragments.articleJoins appends, because the FROM clause names no
     * other source for them.
     */
    public static ArticleDescription findArticle(Database database, int idPoi) {
        Cursor cursor = null;
        try {
            String query = " SELECT ZDESCRIPTION.ZTEXTHTML ,";
            query += (" ZDESCRIPTION.zsubject ,");
            query += " ZARTICLE.ZSUPERARTICLE,";
            query += " zARTICLE.zidmtrip";

            query += " FROM ZARTICLE ";
            query += " left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            query += " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY ";
            query += SqlFragments.articleJoins();
            query += " WHERE  ZARTICLE.zidmtrip=" + idPoi;
            // In SQLite, NULLs sort lowest, so descending order puts rows tied to a city and guide
            // ahead of rows with NULL in those columns. Only that first row is used.
            query += " order by ZARTICLE.zcity desc, ZARTICLE.zguide desc";


            cursor = database.rawQuery(query, null);
            if (cursor == null)
                return null;
            ArticleDescription guideArticle = null;
            if (cursor.moveToFirst()) {
                // Only text, subject, the super-article flag and the article id are filled; id and
                // typeId stay 0.
                guideArticle = new ArticleDescription();
                guideArticle.textHtml = cursor.getString(0);
                guideArticle.subject = cursor.getString(1);
                guideArticle.hasSuperArticle = cursor.getInt(2) > 0;
                guideArticle.articleId = cursor.getInt(3);
            }

            return guideArticle;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return null;
    }

    /**
     * Uses only the first identifier given, in this order: positive idPoi, positive idPoiTrip,
     * positive poiIdShare, then non-blank poiIdLocal. With none of them, or on error, it returns
     * false.
     */
    public static boolean deleteDescriptions(int idPoi, int idPoiTrip, int poiIdShare, String poiIdLocal, Database database) {
        try {
            if (idPoi > 0) {
                StringBuilder sb = new StringBuilder();
                // idPoi is a zpoi primary key. The clause deletes descriptions linked to that
                // point by any of its three ids (zidmtrip, zidshare, zidlocal).
                sb.append(" ( zdescription.ZPOI IN (select zidmtrip FROM zpoi WHERE z_pk=");
                sb.append(idPoi);
                sb.append(" )) OR ( zdescription.ZPOIIDSHARE IN (select zidshare FROM zpoi WHERE z_pk=");
                sb.append(idPoi);
                sb.append(" )) OR ( zdescription.ZPOIIDLOCAL IN (select zidlocal FROM zpoi WHERE z_pk=");
                sb.append(idPoi);
                sb.append(" )) ");
                return database.delete("zdescription", sb.toString(), null);
            } else if (idPoiTrip > 0) {
                return database.delete("zdescription", "zdescription.ZPOI=" + idPoiTrip, null);
            } else if (poiIdShare > 0) {
                return database.delete("zdescription", "zdescription.ZPOIIDSHARE=" + poiIdShare, null);
            } else if (!CommonUtils.isBlank(poiIdLocal)) {
                // The local id is the only value passed as a bound argument; the numeric ids are
                // concatenated.
                return database.delete("zdescription", "zdescription.ZPOIIDLOCAL=?", new String[]{poiIdLocal});
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        }

        return false;
    }

    /**
     * Tries two fixed category ids in order. If the first yields blank text, the second's result
     * is returned as is, and that may also be "".
     */
    public static String findDefaultText(Database database) {
        String intro = findTextByCategory(database, 38);
        if (!CommonUtils.isBlank(intro))
            return intro;

        return findTextByCategory(database, 6);
    }

    /**
     * Joins the texts of all articles in the category into one HTML string. The inner query yields
     * one text per article, and the outer aggregate concatenates them, returning "" when nothing
     * usable is found.
     */
    public static String findTextByCategory(Database database, int idCategory) {
        Cursor cursor = null;
        try {
            // With article texts "A" and "B", the result is "A<br><br>B". GROUP_CONCAT skips only
            // NULLs, so an article that falls back to '' still adds an extra separator.
            String query = " SELECT GROUP_CONCAT(ZDESCRIPTION_ZTEXTHTML, '<br><br>') ";
            query += "  FROM (";
            // Uses the text found through the appended joins when it is not NULL. Otherwise it
            // falls back to the article's description in the app guide's default language, and
            // then to ''.
            query += "  SELECT coalesce(ZDESCRIPTION.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION  ";
            query += "  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=guide_app.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1";
            query += " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ";
            query += " left join ZLANGUAGE LANGUAGE on LANGUAGEDEFAULT.ZIDMTRIP   " +
                    "  where zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage=LANGUAGEDEFAULT.zcode  ) ,'') ";
            query += " AS ZDESCRIPTION_ZTEXTHTML ";
            query += " FROM ZARTICLE LEFT JOIN  zguide guide_app on  guide_app.zguidetype = 'app' ";
            query += " left join ZLANGUAGE LANGUAGE on LANGUAGE.ZUSERLANGUAGE =1 " + SqlFragments.articleJoins();
            query += " WHERE ZARTICLE.ZARTICLECATEGORY=" + idCategory;
            // Keeps articles of the guide whose type is 'app', plus articles whose guide is NULL
            // or below 1. Grouping by article id gives one row per article.
            query += "  AND (   ZARTICLE.zguide = guide_app.zidmtrip or ZARTICLE.zguide <1 or ZARTICLE.zguide is null  ) group by zarticle.zidmtrip  order by    ZARTICLE.zguide desc , ZARTICLE.zposition asc , case when ZARTICLE.zguide>0 then 1 else 0 end asc";
            query += ")";

            String descriptionResume = "";
            cursor = database.rawQuery(query, null);
            // The outer aggregate returns a single row, so the loop runs at most once. When no
            // article matches, that row holds NULL.
            while (cursor != null && cursor.moveToNext()) {
                descriptionResume = cursor.getString(0);
                if (!CommonUtils.isBlank(descriptionResume))
                    return descriptionResume;
            }

            return "";
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        return "";
    }
}
