/*
 * Holds the fixed select list for POI list queries. Each entry is a column or expression with the
 * alias Poi.fromCursor reads. The leading "distinct" makes the whole SELECT distinct, so that
 * entry must stay first. The name falls back from the translation to ZPOI.ZNAME and then to '', so
 * it is never null. The sub-selects use limit 1 and take a single row when several match.
 * ZA_HAS_YELP is always NULL.
 */
package com.velbevik.dao;

/**
 * Column lists read back by Poi.fromCursor.
 */
public final class PoiColumns {

    private PoiColumns() {
    }

    /**
     * Everything Poi.fromCursor reads, for queries that join ZPOI, ZCATEGORY (with
     * CATEGORYTRANSLATION) and LANGUAGE only: the name, picture and subject come from
     * sub-selects.
     */
    public static final String[] listColumns = new String[]{
            " distinct ZPOI.Z_PK as _id",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
            "ZPOI.ZDURATION as ZA_ZDURATION",
            "ZPOI.ZRATING as ZA_ZRATING",
            "coalesce((select T.ZNAME from ZTRANSLATION T where T.ZMODELTYPE='poi' and T.ZMODELID=ZPOI.ZIDMTRIP"
                    + " and T.zlanguage=LANGUAGE.ZCODE limit 1), ZPOI.ZNAME, '') as ZA_ZNAME",
            "(select P.ZIMAGEFILENAME from ZPICTURE P where P.ZIDMTRIP=ZPOI.ZPICTURE limit 1) as ZA_ZPICTURE",
            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
            "ZPOI.ZSUBJECT as ZIDMTRIP",
            "(select S.ZCOLOR from ZSUBJECT S where S.ZIDMTRIP=ZPOI.ZSUBJECT limit 1) as ZA_MAINCOLOR",
            "(select S.ZSYMBOL from ZSUBJECT S where S.ZIDMTRIP=ZPOI.ZSUBJECT limit 1) as ZSYMBOL",
            PoiQueries.categoryNameColumn(),
            "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "NULL as ZA_HAS_YELP"
    };
}
