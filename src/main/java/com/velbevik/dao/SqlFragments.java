/*
 * Builds SQL text by concatenation for the DAO queries; nothing here runs SQL. Most public methods
 * are alternate names over a few builders, so several names yield identical text and the same
 * alias. Each fragment assumes the aliases the host query already has: LANGUAGE for every
 * translation, and where named, ZPOI, zsubject, zguide or ZARTICLE. Column names, ids and model
 * types are pasted unescaped; only quote() and searchCondition escape quotes.
 */
package com.velbevik.dao;

/**
 * SQL text pasted into the POI, city, category, subject and article queries: LEFT JOINs that bring
 * in a table under the alias the surrounding query reads (CITY, CITYAREA, POITRANSLATION,
 * CATEGORYTRANSLATION, SUBJECTTRANSLATION, ZSUBJECTCONFITEM, modeltagpoimtrip/share, TAGTRANSLATION…),
 * conditions that follow an existing WHERE part, and column expressions.
 * <p>
 * Translation joins pick the ZTRANSLATION row of the model type for the language the query has
 * already joined as LANGUAGE. Every join starts and ends with a space, so it can sit between any
 * two other joins; every condition that is appended directly after another one starts with " AND ".
 */
public final class SqlFragments {

    private SqlFragments() {
    }

    /** " left join ZTRANSLATION alias on alias.ZMODELTYPE='type' and alias.zlanguage=LANGUAGE.ZCODE and idColumn=alias.ZMODELID ". */
    static String translationJoin(String alias, String modelType, String idColumn) {
        // A LEFT JOIN, so rows with no translation in the language are kept and the alias columns
        // are null. Example: ("POITRANSLATION","poi","ZPOI.ZIDMTRIP") matches ZTRANSLATION rows
        // with ZMODELTYPE 'poi', zlanguage equal to LANGUAGE.ZCODE and ZMODELID equal to
        // ZPOI.ZIDMTRIP.
        return " left join ZTRANSLATION " + alias + " on " + alias + ".ZMODELTYPE='" + modelType + "' and "
                + alias + ".zlanguage=LANGUAGE.ZCODE and " + idColumn + "=" + alias + ".ZMODELID ";
    }

    /** Doubles the quotes of a text placed inside '...'. */
    static String quote(String text) {
        // String.valueOf turns null into the word null, so quote(null) gives 'null', a text
        // literal, not SQL NULL. quote("it's") gives 'it''s'.
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }

    // ---- POI name translation (POITRANSLATION), joined on a POI zidmtrip column ----

    public static String poiJoin(String poiIdColumn) {
        // Every POI-translation name below returns this same text. Each one declares the alias
        // POITRANSLATION, so a query can use only one of them.
        return translationJoin("POITRANSLATION", "poi", poiIdColumn);
    }

    public static String poiTranslationJoin(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    public static String poiTranslation(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    public static String poiIdMatch(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    public static String poiDetailJoin(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    public static String joinPoiName(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    public static String joinPoiTranslation(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    /** The POI translation and, for the name search's subject columns, the subject translation. */
    public static String joinOnPoi(String poiIdColumn) {
        // The subject part reads zsubject.zidmtrip, so zsubject must already be in the host
        // query's FROM or joins before this text.
        return poiJoin(poiIdColumn) + subjectTranslationJoin("zsubject.zidmtrip");
    }

    public static String joinOnPoiId(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    /** The POI translation, for the queries that already joined ZOPERATIONHOURS on the POI. */
    public static String operationHoursJoin(String poiIdColumn) {
        return poiJoin(poiIdColumn);
    }

    // ---- category name translation (CATEGORYTRANSLATION), joined on a ZCATEGORY id column ----

    public static String categoryJoin(String categoryIdColumn) {
        // The same alias rule applies to the category names below: they all add the one
        // CATEGORYTRANSLATION join.
        return translationJoin("CATEGORYTRANSLATION", "category", categoryIdColumn);
    }

    public static String categoryTranslationJoin(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String categoryTranslation(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String joinCategory(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    public static String joinOnCategory(String categoryIdColumn) {
        return categoryJoin(categoryIdColumn);
    }

    // ---- city area (ZCITY as CITYAREA) with its translation, joined on a city area id column ----

    public static String cityAreaJoin(String cityAreaIdColumn) {
        // Joins ZCITY again under CITYAREA, so it can sit beside cityJoin's CITY. The area's
        // translation is looked up with model type 'city', as for cities. If the area id matches
        // no city, the row stays and the area columns are null.
        return " left join ZCITY CITYAREA on CITYAREA.zidmtrip=" + cityAreaIdColumn + " "
                + translationJoin("CITYAREATRANSLATION", "city", "CITYAREA.zidmtrip");
    }

    public static String joinCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String joinOnCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String leftJoinCityArea(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    public static String cityAreaFilter(String cityAreaIdColumn) {
        return cityAreaJoin(cityAreaIdColumn);
    }

    /** City area join for bounding boxes (ZBOUNDINGBOX.ZMODELID). */
    public static String whereFragment(String cityAreaIdColumn) {
        // Despite the name, this returns the join, not a WHERE condition, so it belongs among the
        // joins.
        return cityAreaJoin(cityAreaIdColumn);
    }

    /** Only the translation, for queries that already joined the city area as CITYAREA. */
    public static String cityAreaTranslationJoin(String cityAreaIdColumn) {
        // Uses the alias CITYAREATRANSLATION, which cityAreaJoin already adds, so the two must not
        // be combined in one query.
        return translationJoin("CITYAREATRANSLATION", "city", cityAreaIdColumn);
    }

    // ---- city (ZCITY as CITY) with its translation, joined on a city id column ----

    public static String cityJoin(String cityIdColumn) {
        // Claims the alias CITY, so only one of cityJoin and its wrappers may appear per query.
        return " left join ZCITY CITY on CITY.zidmtrip=" + cityIdColumn + " "
                + translationJoin("CITYTRANSLATION", "city", "CITY.zidmtrip");
    }

    public static String joinCity(String cityIdColumn) {
        return cityJoin(cityIdColumn);
    }

    public static String joinOnCity(String cityIdColumn) {
        return cityJoin(cityIdColumn);
    }

    public static String leftJoinCity(String cityIdColumn) {
        return cityJoin(cityIdColumn);
    }

    /** City join for bounding boxes (ZBOUNDINGBOX.ZMODELID). */
    public static String joinFragment(String cityIdColumn) {
        return cityJoin(cityIdColumn);
    }

    // ---- subject ----

    /** The subject translation (SUBJECTTRANSLATION), joined on a subject id column. */
    public static String subjectTranslationJoin(String subjectIdColumn) {
        return translationJoin("SUBJECTTRANSLATION", "subject", subjectIdColumn);
    }

    /** The subject's configuration item in the selected guide (ZSUBJECTCONFITEM) and its translation. */
    public static String subjectJoin(String subjectIdColumn) {
        // Also ties the item to zguide.zsubjectconf, so the query must have zguide joined; only
        // items of that configuration match.
        return " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn
                + " and ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf " + subjectTranslationJoin(subjectIdColumn);
    }

    public static String modelTagJoin(String subjectIdColumn) {
        // Despite the name, this gives only the subject translation join.
        return subjectTranslationJoin(subjectIdColumn);
    }

    /** The subject's configuration item (ZSUBJECTCONFITEM) for a subject id column. */
    public static String subjectConfItemJoin(String subjectIdColumn) {
        // No configuration condition: every ZSUBJECTCONFITEM row of the subject joins. A subject
        // in two configurations therefore doubles its POI rows unless a condition such as
        // subjectConfItemFilter narrows them.
        return " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn + " ";
    }

    public static String subjectConfJoin(String subjectIdColumn) {
        return subjectConfItemJoin(subjectIdColumn);
    }

    public static String subjectConfigItemJoin(String subjectIdColumn) {
        return subjectConfItemJoin(subjectIdColumn);
    }

    public static String tagJoin(String subjectIdColumn) {
        return subjectConfItemJoin(subjectIdColumn);
    }

    /** Ends inside the ON clause: the caller appends " AND …" conditions of the join. */
    public static String joinSubjectConfItem(String subjectIdColumn) {
        // Has no trailing space. The appended conditions sit in the ON clause of a LEFT JOIN, so
        // they narrow which items join, not which rows are kept.
        return " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn;
    }

    /**
     * " AND subject condition": 900000 keeps accommodation subjects, 900011 (the geofence alert's
     * list) the places entered (ZGEOFENCE_POSITION) of the subjects the user selected, 900001
     * (favourites) adds nothing here, any other id keeps that subject.
     */
    public static String subjectFilter(int subjectId, String subjectIdColumn) {
        // The special branches ignore subjectIdColumn and read zsubject and ZPOI directly.
        // Example: (42, "ZPOI.ZSUBJECT") gives " AND ZPOI.ZSUBJECT=42 ", and 900001 gives the
        // empty string.
        if (subjectId == 900000) {
            return " AND zsubject.ztype='accommodation' ";
        } else if (subjectId == 900011) {
            return " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) ";
        } else if (subjectId == 900001) {
            return "";
        }
        return " AND " + subjectIdColumn + "=" + subjectId + " ";
    }

    /** " AND ZPOI.zfavorite=1 " for the favourites list, otherwise nothing. */
    public static String routeFilter(boolean favoritesOnly) {
        // Returns an empty string when false, so it can be appended unconditionally.
        return favoritesOnly ? " AND ZPOI.zfavorite=1 " : "";
    }

    public static String specialSubjectFilter(boolean favoritesOnly) {
        return routeFilter(favoritesOnly);
    }

    public static String availabilityFilter(boolean favoritesOnly) {
        return routeFilter(favoritesOnly);
    }

    /** A condition on the subject configuration item id. */
    public static String subjectConfItemFilter(String subjectConfItemId) {
        // Has no leading AND, unlike the other conditions, so the caller supplies the connective.
        // The quoted id is compared as text.
        return " ZSUBJECTCONFITEM.zidmtrip=" + quote(subjectConfItemId) + " ";
    }

    /** The name search's condition: the POI's translated or own name contains the text. */
    public static String subjectCondition(String text) {
        return searchCondition(text);
    }

    /**
     * Rows of the tour queries: active, not hidden POIs; with favoritesOnly only favourites.
     */
    public static String commonCondition(boolean favoritesOnly) {
        // ifnull maps a NULL ZHIDDEN to 0, so POIs whose hidden flag was never set count as
        // visible. Rows with ZHIDDEN=1 or ZISACTIVE other than 1 drop out.
        return " AND ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0) !=1 " + routeFilter(favoritesOnly);
    }

    // ---- text search ----

    /** POIs whose translated or own name contains the text. */
    public static String searchCondition(String text) {
        // Trims the text, wraps it in % and quotes it: "  Vik's " becomes '%Vik''s%'.
        // POITRANSLATION must come from a POI translation join. When that join finds no row, its
        // ZNAME is null and only ZPOI.ZNAME can match.
        String like = quote("%" + String.valueOf(text).trim() + "%");
        return " ( POITRANSLATION.ZNAME like " + like + " OR ZPOI.ZNAME like " + like + " ) ";
    }

    public static String searchClause(String text) {
        return searchCondition(text);
    }

    // ---- categories ----

    /** categories is a comma list of category ids. */
    public static String categoryCondition(String categories) {
        // The list is pasted as written, without quoting or checks.
        return " ZPOI.ZCATEGORY IN (" + categories + ") ";
    }

    /** " and " the POI's category is one of the ids; an empty list keeps no row. */
    public static String categoryFilter(java.util.List<Integer> categoryIds) {
        // Null elements are skipped. Example: [3, null, 7] gives " and  ZPOI.ZCATEGORY IN (3,7) ".
        // A null or all-null list gives IN (NULL), which no value equals.
        StringBuilder ids = new StringBuilder();
        if (categoryIds != null) {
            for (Integer id : categoryIds) {
                if (id != null) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(id.intValue());
                }
            }
        }
        return " and " + categoryCondition(ids.length() > 0 ? ids.toString() : "NULL");
    }

    // ---- tags ----

    public static String modelTagMtripJoin(String poiIdColumn) {
        // modeltagpoimtrip matches tags by the POI's server id; modelTagShareJoin matches them by
        // share id.
        return " LEFT JOIN zmodeltag modeltagpoimtrip ON modeltagpoimtrip.zmodeltype='poi' AND modeltagpoimtrip.zmodelid=" + poiIdColumn + " ";
    }

    public static String modelTagShareJoin(String poiShareIdColumn) {
        // ZMODELIDSHARE>0 keeps tag rows with share id 0 from joining POIs whose share id is also
        // 0.
        return " LEFT JOIN zmodeltag modeltagpoishare ON modeltagpoishare.zmodeltype='poi' AND modeltagpoishare.ZMODELIDSHARE>0 AND modeltagpoishare.ZMODELIDSHARE=" + poiShareIdColumn + " ";
    }

    public static String joinModelTagPoiMtrip(String poiIdColumn) {
        return modelTagMtripJoin(poiIdColumn);
    }

    public static String joinModelTagPoiShare(String poiShareIdColumn) {
        return modelTagShareJoin(poiShareIdColumn);
    }

    public static String tagTranslationJoin(String tagIdColumn) {
        return translationJoin("TAGTRANSLATION", "tag", tagIdColumn);
    }

    public static String tagTranslationIdShareJoin(String tagIdColumn) {
        // The extra condition follows translationJoin's ON clause, so it narrows that join: the
        // row must match ZMODELID and also have a positive share id.
        return translationJoin("TAGTRANSLATIONIDSHARE", "tag", tagIdColumn) + " AND TAGTRANSLATIONIDSHARE.ZMODELIDSHARE>0 ";
    }

    /** The travel tag translation (tagtranslation), joined on the tag's share id. */
    public static String shareIdClause(String tagShareIdColumn) {
        // Matches through ZMODELIDSHARE rather than ZMODELID. SQLite aliases ignore case, so
        // tagtranslation clashes with tagTranslationJoin's TAGTRANSLATION in one query.
        return " left join ZTRANSLATION tagtranslation on tagtranslation.ZMODELTYPE='tag' and tagtranslation.zlanguage=LANGUAGE.ZCODE and tagtranslation.ZMODELIDSHARE=" + tagShareIdColumn + " ";
    }

    // ---- articles ----

    /** The article's description in the query's LANGUAGE. */
    public static String articleJoins() {
        // An article with no description in LANGUAGE keeps its row, with null ZDESCRIPTION
        // columns.
        return " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE ";
    }

    public static String descriptionJoin() {
        return articleJoins();
    }

    // ---- columns and expressions ----

    public static String ifNull(String value, String fallback) {
        // Both arguments are SQL expressions. For example, ("ZPOI.ZRATING","0") gives " ifnull(
        // ZPOI.ZRATING , 0 ) ". A text fallback must be passed already quoted.
        return " ifnull( " + value + " , " + fallback + " ) ";
    }

    /** Picture file name of ZPOI (PICTUREMTRIP, PICTURELOCAL, PICTURESHARE joins). */
    public static String pictureColumn() {
        return Database.pictureColumn();
    }

    public static String pictureExpr() {
        return Database.pictureColumn();
    }

    /** Server id of the same picture. */
    public static String pictureIdMtripColumn() {
        // Takes the first non-null id in the order server, local, share. It needs the
        // PICTUREMTRIP, PICTURELOCAL and PICTURESHARE joins.
        return "coalesce(PICTUREMTRIP.zidmtrip, PICTURELOCAL.zidmtrip, PICTURESHARE.zidmtrip)";
    }

    /** The list columns of a POI read together with its visit (ends without a comma). */
    public static String poiColumns() {
        // The subject id is aliased ZIDMTRIP, while the POI's own server id is ZA_ZIDMTRIP. The
        // text ends in a space with no comma, so the caller appends ", …" or FROM.
        return "ZPOI.Z_PK AS _id , ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP , ZPOI.ZIDSHARE AS ZA_ZIDSHARE , ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL , "
                + PoiQueries.localizedPoiNameColumn() + " , " + pictureColumn() + " AS ZA_ZPICTURE , "
                + "ZPOI.ZCATEGORY AS ZA_ZCATEGORY_ZIDMTRIP , ZPOI.ZSUBJECT AS ZIDMTRIP , ZPOI.ZRATING AS ZA_ZRATING , "
                + "ZPOI.ZFAVORITE AS ZA_ZFAVORITE , ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP , ZPOI.ZCITY AS ZA_ZCITY , "
                + "ZPOI.ZCITYAREA AS ZA_ZCITYAREA , ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY , ZPOI.ZZIP AS ZA_ZZIP , "
                + "ZPOI.ZEMAIL AS ZA_ZEMAIL , ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE ";
    }
}
