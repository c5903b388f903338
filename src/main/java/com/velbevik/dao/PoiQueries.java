/*
 * Builds the SQL text that POI, visit, trip, journal and subject queries select and sort by. Most
 * of it is fixed projection arrays whose entries are "expression as ALIAS" strings, so rows from
 * different queries expose the same column names, such as ZA_ZNAME, ZCATEGORY_ZNAME and ZSYMBOL.
 * The arrays carry no FROM clause; each one assumes the query joins tables under fixed names such
 * as ZPOI, ZCATEGORY, POITRANSLATION, ZSUBJECT, ZVISIT or PICTUREMTRIP. Small helpers produce the
 * coalesce and case expressions inside the arrays, concatColumns and the distance helpers build
 * extended copies, and joinColumns flattens an array into a comma-separated select list. The order
 * and group tails come from a sort name.
 */
package com.velbevik.dao;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import org.mapsforge.a.a.a_2;

/**
 * Static fields initialize top to bottom, so a field built from another field through
 * concatColumns must be declared after that field. The static helper methods may be called from
 * any initializer because they read no fields.
 */
public final class PoiQueries {

	/**
	 * Bare subject column names with no table prefix or alias, so the query they feed reads a
	 * single subject table.
	 */
	public static final String[] subjectColumns = { "ZIDMTRIP", "ZRATE", "ZSYMBOL", "ZLONGNAME", "ZNAME", "ZIDMTRIP" };

	/**
	 * Alias names only, with no SQL expressions. They match aliases that the projections below
	 * produce, but some, such as ZVISIT_ORDER_IN_VIEW and ZPOI_IS_STARTING_POINT, appear in none
	 * of this class's projections.
	 */
	public static final String[] poiColumns = new String[] { "_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE",
		"ZCATEGORY_ZNAME",
		"ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZVISIT_ORDER_IN_VIEW",
		"ZA_ZLATITUDE", "ZA_ZLONGITUDE",
		"ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP",
		"ZPOI_IS_STARTING_POINT", "ZPOI_IS_SEPARATOR_VIEW",
		"HAS_POI_ITEM", "ZCITYAREA_ZNAME",
		"ZIDMTRIP", "ZSYMBOL",
		"ZPOIVISIT_ZVISITED", "ZA_ZMUNICIPALITY", "ZVISIT_ZSTART_TIME",
		"ZA_ZPICTURE_IDMTRIP", "ZA_HAS_YELP", "ZVIS_ZPOSITION" };

	/**
	 * Alias names only, like poiColumns, extended with description, visit detail, guide and
	 * departure fields. ZPICTURE_CURSOR and ZPOI_RELATED_CURSOR are not produced by any projection
	 * in this class.
	 */
	public static final String[] poiColumnsExtended = new String[] { "_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE",
		"ZCATEGORY_ZNAME",
		"ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZVISIT_ORDER_IN_VIEW",
		"ZA_ZLATITUDE", "ZA_ZLONGITUDE",
		"ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP",
		"ZPOI_IS_STARTING_POINT", "ZPOI_IS_SEPARATOR_VIEW", "HAS_POI_ITEM",
		"ZCITYAREA_ZNAME",
		"ZIDMTRIP", "ZSYMBOL", "ZPOIVISIT_ZVISITED", "ZA_ZMUNICIPALITY", "ZVISIT_ZSTART_TIME",
		"ZTYPE", "ZDESCRIPTION_ZTEXTHTML", "ZVISIT_ZVISIT_DURATION", "ZCATEGORY_ZSYMBOL", "ZA_ZIDSHARE",
		"ZVISIT_ZCOMMENTS", "ZVISIT_ZRESERVATION_CODE", "ZVISIT_ZTYPE_OF_ROOM", "ZVISIT_ZTAGS",
		"ZA_ZPICTURE_IDMTRIP", "ZPICTURE_CURSOR", "ZPOI_RELATED_CURSOR",
			"ZVIS_ZPOSITION", "ZGUIDE_SKU", "ZVOYAGE_ZTRAVELTYPE", "ZA_REVIEWABLE", "ZVISIT_ZISOPTIONEL",
			"ZVISIT_ZBOOKING_URL", "ZDS_ZIDM", "ZDS_ZDEPARTURE_IATA" };

	/**
	 * List projection. The FROM clause must supply ZPOI, POITRANSLATION, ZCATEGORY,
	 * CATEGORYTRANSLATION, CITYAREA, CITYAREATRANSLATION, ZSUBJECT, ZPOIVISIT and
	 * ZSUBJECTCONFITEM, plus whatever the picture helpers reference. As the first entry,
	 * "distinct" turns the select into SELECT DISTINCT over the whole row, not just _id.
	 */
	public static final String[] poiListProjection = new String[] {
		"distinct (ZPOI.Z_PK) as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
		"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZRATING as ZA_ZRATING",
		"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", localizedPoiNameColumn(),
		Database.pictureColumn() + " AS ZA_ZPICTURE",
		SqlFragments.pictureIdMtripColumn() + " AS ZA_ZPICTURE_IDMTRIP",
		"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
		"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", categoryNameColumn(),
		coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
		"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
		"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
		"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
		"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
		"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
		"ZPOI.ZFEATURED as ZA_ZFEATURED",
		"ZSUBJECT.ZSYMBOL as ZSYMBOL",
		"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE", "ZSUBJECT.ZTYPE as ZTYPE" };
	/**
	 * Keeps the alias set of poiListProjection but reads names and pictures straight from ZPOI and
	 * zpicture, without translations. ZPOIVISIT_ZVISITED, ZPOIVISIT_ZTRIP and ZSHOW_PICTURE hold
	 * ZPOI.ZIDMTRIP, and ZCITYAREA_ZNAME holds the category name, so no ZPOIVISIT, CITYAREA or
	 * ZSUBJECTCONFITEM join is referenced. The FROM source must provide ZA_ZPICTURE2 and
	 * ZA_ZPICTURE_IDMTRIP2.
	 */
	public static final String[] poiListProjectionAlt = new String[] {
		"distinct (ZPOI.Z_PK) as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
		"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
		"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
		"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
		"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZRATING as ZA_ZRATING",
		"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK"  ,
		"ZPOI.ZNAME  as ZA_ZNAME",
		coalesceThreeColumns("zpicture.ZIMAGEFILENAME",
				"zpicture.ZIMAGEFILENAME", "ZA_ZPICTURE2")+ " as ZA_ZPICTURE",
		coalesceColumns("zpicture.ZIDMTRIP",  "ZA_ZPICTURE_IDMTRIP2")+ " as ZA_ZPICTURE_IDMTRIP",
		"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
		"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
		"ZCATEGORY.zname as ZCATEGORY_ZNAME",
		"  ZCATEGORY.zname  as ZCITYAREA_ZNAME",
		"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
		"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
		"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
		"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
		"ZPOI.ZIDMTRIP as ZPOIVISIT_ZVISITED",
		"ZPOI.ZIDMTRIP as ZPOIVISIT_ZTRIP",
		"ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
		"ZPOI.ZIDMTRIP as ZSHOW_PICTURE", "ZSUBJECT.ZTYPE as ZTYPE" };

	/**
	 * Qualified and unaliased, so these columns keep the description table's own names in the
	 * result.
	 */
	public static final String[] descriptionColumns = new String[] { "ZDESCRIPTION.Z_PK",
			"ZDESCRIPTION.ZARTICLE", "ZDESCRIPTION.ZPOI",
			"ZDESCRIPTION.ZLANGUAGE", "ZDESCRIPTION.ZTEXTHTML",
			"ZDESCRIPTION.ZSUBJECT", "ZDESCRIPTION.ZEXTERNALLINK" };


	/**
	 * A short favorites row: ids, position, rating, duration, votes and the category. The leading
	 * space before distinct does not change the SQL.
	 */
	public static final String[] poiFavoriteColumns = new String[] {
		" distinct ZPOI.Z_PK as _id", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
			"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
			"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
			"ZPOI.ZRATING as ZA_ZRATING",
			"ZPOI.ZDURATION as ZA_ZDURATION",
			categoryNameColumn(), "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
			"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP"
			};

	/**
	 * POI row with its subject, category and the visit of the joined ZVISIT, under the aliases of
	 * poiColumns. Needs ZSUBJECT, ZCATEGORY, CATEGORYTRANSLATION, POITRANSLATION, ZVISIT and the
	 * three picture joins.
	 */
	public static final String[] POI_COLUMNS = new String[] {
		"ZPOI.Z_PK as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
		"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL", "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZRATING as ZA_ZRATING", "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", localizedPoiNameColumn(),
		Database.pictureColumn() + " as ZA_ZPICTURE",
		"coalesce(PICTUREMTRIP.zidmtrip, PICTURELOCAL.zidmtrip, PICTURESHARE.zidmtrip) as ZA_ZPICTURE_IDMTRIP",
		"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", categoryNameColumn(),
		"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECT.ZTYPE as ZTYPE",
		"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
		"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES", "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
		"ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZFEATURED as ZA_ZFEATURED",
		"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER", "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
		"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD", "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
		"ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS", "ZVISIT.ZRESERVATION_CODE as ZVISIT_ZRESERVATION_CODE",
		"ZVISIT.ZTYPE_OF_ROOM as ZVISIT_ZTYPE_OF_ROOM",
		"(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
				+ "where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' "
				+ "and (ZSOURCE.ZMODELTYPE='poi' and ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP" };

	/**
	 * Detail row for one POI, using untranslated POI and category names. It needs ZVISIT,
	 * CITYAREA, ZDESCRIPTION, ZSUBJECT and ZCATEGORY joined alongside ZPOI. The subject colour
	 * comes out as ZA_MAINCOLOR.
	 */
	public static final String[] poiDetailColumns = new String[] {
		"ZPOI.Z_PK as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
		"ZPOI.ZMANUALLYDELETEDFROMTRIP as ZA_ZMANUALLYDELETEDFROMTRIP",
		"ZPOI.ZALREADYSUGGESTED as ZA_ZALREADYSUGGESTED", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
		"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
		"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZRATING as ZA_ZRATING",
		"ZPOI.ZNAME as ZA_ZNAME",
		Database.pictureColumn() + " as ZA_ZPICTURE",
		"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
		"ZCATEGORY.ZIDMTRIP as ZCATEGORY_ZIDMTRIP",
		"ZPOI.ZSTREET as ZA_ZSTREET",
		"ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",
		"ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
		"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
		"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
		"ZPOI.ZPHONE as ZA_ZPHONE", "ZPOI.ZCITY as ZA_ZCITY",
		"ZPOI.ZADDRESS as ZA_ZADDRESS",
		"ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
		"ZPOI.ZFAX as ZA_ZFAX",
		"ZPOI.ZZIP as ZA_ZZIP",
		"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
		"CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
		"ZPOI.ZEMAIL as ZA_ZEMAIL",
		"ZVISIT.Z_PK as ZVISIT_Z_PK",
		"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
		"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
		"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
		"ZVISIT.ZPOI as ZVISIT_ZPOI",
		"ZPOI.Z_PK as _id",
		"ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
		"ZVISIT.ZTRIP as ZVISIT_ZTRIP",
		"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
		"ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
		"ZPOI.ZCREATEDAT as ZA_ZCREATEDAT",
		"ZSUBJECT.ZSYMBOL as ZSYMBOL",
		"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
		};

	/**
	 * SQLite identifiers are case-insensitive, so "ZSubject" refers to the same ZSUBJECT table the
	 * other projections join. ZSHOW_RATING and ZSHOW_PICTURE need ZSUBJECTCONFITEM in the query.
	 */
	public static final String[] subjectBaseColumns = new String[]{ "ZSubject.zidmtrip as ZIDMTRIP", "ZSubject.ZCOLOR as ZA_MAINCOLOR", "ZSubject.ZSYMBOL as ZSYMBOL" , "ZSubject.ZTYPE as ZTYPE",
	"ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
	"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE"};
	/**
	 * Must stay below subjectBaseColumns. Declared above it, that field would still be null here,
	 * and concatColumns would throw on its length.
	 */
	public static final String[] subjectPoiColumns = concatColumns(subjectBaseColumns,subjectTranslationColumn());

	/**
	 * Same as subjectPoiColumns, plus the subject id repeated under the second alias
	 * ZSUBJECT_ZIDMTRIP.
	 */
	public static final String[] subjectPoiColumnsWithSubject = concatColumns(subjectBaseColumns,subjectTranslationColumn(),"ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP"  );
	/**
	 * Visit row with the visited POI's ids, duration, position and translated category name. It
	 * needs ZVISIT, ZPOI, ZCATEGORY and CATEGORYTRANSLATION.
	 */
	public static final String[] visitColumns = new String[] {
		"ZVISIT.Z_PK as ZVISIT_Z_PK",
		"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
		"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
		"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
		"ZVISIT.ZTRIP as ZVISIT_ZTRIP",
		"ZVISIT.ZPOI as ZVISIT_ZPOI",
		"ZPOI.Z_PK as _id",
		"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
		"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
		"ZPOI.ZDURATION as ZA_ZDURATION",
		"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
		"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
		categoryNameColumn()
		};
	/**
	 * Visit row variant with the untranslated category name and the visit's creation time. It also
	 * carries the POI's ZIDMTRIP, which visitColumns lacks.
	 */
	public static final String[] visitColumnsAlt = new String[] {
	"ZVISIT.Z_PK as ZVISIT_Z_PK",
	"ZVISIT.ZPOI as ZVISIT_ZPOI",

	"ZPOI.Z_PK as _id",
	"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
	"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
	"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
	"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
	"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
	"ZVISIT.ZTRIP as ZVISIT_ZTRIP",
	"ZPOI.ZDURATION as ZA_ZDURATION",
	"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
	"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
	"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
	"ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
	"ZVISIT.ZCREATEDAT as ZVISIT_ZCREATEDAT",
	"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
	"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL" };

	/**
	 * Each alias equals its column name, so readers can use the plain ZTRIP names. The leading
	 * space before ZTRIP.ZISACTIVE does not change the SQL.
	 */
	public static final String[] tripColumns = new String[] { "ZTRIP.Z_PK as Z_PK",
		"ZTRIP.ZCURRENTDAYNUMBER as ZCURRENTDAYNUMBER", "ZTRIP.ZENDDATE as ZENDDATE", "ZTRIP.ZSTARTDATE as ZSTARTDATE",
		"ZTRIP.ZNAME as ZNAME", "ZTRIP.ZSHOULDPUBLISH as ZSHOULDPUBLISH",
		"ZTRIP.ZSHOULDSHARE as ZSHOULDSHARE", "ZTRIP.ZSHAREINCLUDENOTES as ZSHAREINCLUDENOTES",
		"ZTRIP.ZSHAREINCLUDEPICTURES as ZSHAREINCLUDEPICTURES",
		"ZTRIP.ZISMAIN as ZISMAIN",
		"ZTRIP.ZWEBPAGE as ZWEBPAGE", "ZTRIP.ZUPDATEDAT as ZUPDATEDAT",
		"ZTRIP.ZSHAREDAT as ZSHAREDAT", "ZTRIP.ZCREATEDAT as ZCREATEDAT",
		"ZTRIP.ZCURRENTPERIOD as ZCURRENTPERIOD", "ZTRIP.ZIDSHARE as ZIDSHARE",
		"ZTRIP.ZISTEMPLATE as ZISTEMPLATE", " ZTRIP.ZISACTIVE as ZISACTIVE",
		"ZTRIP.ZDURATION as ZDURATION", "ZTRIP.ZIDLOCAL as ZIDLOCAL", "ZTRIP.ZGUIDE as ZGUIDE", "ZTRIP.ZUSERID as ZUSERID"};

	/**
	 * Only the POI's three identifiers and its row key, enough to match local rows against remote
	 * ones.
	 */
	public static final String[] poiSyncColumns = new String[] {
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
		"ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.Z_PK as _id",
		"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL" };

	/**
	 * Share id and class of each deleted object, aliased with the ZDELETEDOBJECTS_ prefix.
	 */
	public static final String[] deletedObjectColumns = new String[] {
		"ZDELETEDOBJECTS.ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID",
			"ZDELETEDOBJECTS.ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS" };


	/**
	 * Base row of columnsWithDistance. The picture id comes from PICTUREMTRIP alone, and the city
	 * area name is untranslated. ZA_HAS_YELP is a correlated subquery on ZPOI.zidmtrip. It yields
	 * the URL of one visible source of type 'yelp' attached to this POI, or NULL when there is
	 * none.
	 */
	public static final String[] poiYelpListProjection = new String[] {
		" distinct ZPOI.Z_PK as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
		"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
		"ZPOI.ZRATING as ZA_ZRATING", "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
		localizedPoiNameColumn(), Database.pictureColumn() + " as ZA_ZPICTURE",  "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
		"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", categoryNameColumn(),
		"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
		"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
		"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
		"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
		"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
		"(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
		+"where ZSOURCETYPE.zvisible=1 and ZSOURCETYPE.zname='yelp' and (ZSOURCE.ZMODELTYPE='poi' and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
		" PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
		"ZSUBJECT.ZTYPE as ZTYPE"
		};

	/**
	 * POI row for a trip visit. It needs ZVISIT joined for start time, comments, reservation code
	 * and room type, and PICTUREMTRIP for the picture id. ZA_HAS_YELP works as in
	 * poiYelpListProjection.
	 */
	public static final String[] poiVisitProjection = new String[] { "ZPOI.Z_PK"
		+ " as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZRATING as ZA_ZRATING",
			localizedPoiNameColumn(),
			Database.pictureColumn() + " as ZA_ZPICTURE",
			categoryNameColumn(),
			"ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
			"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
			"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
			"ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
			"ZSUBJECT.ZTYPE as ZTYPE",
			"ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS",
			"ZVISIT.ZRESERVATION_CODE as ZVISIT_ZRESERVATION_CODE",
			"ZVISIT.ZTYPE_OF_ROOM as ZVISIT_ZTYPE_OF_ROOM",
			"PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
		"(select "
				+ " ZSOURCE.zurl "
				+ " from zsource "
				+ "left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
				+ "where ZSOURCETYPE.zvisible=1 " + "and ZSOURCETYPE.zname='yelp' "
				+ "and (ZSOURCE.ZMODELTYPE='poi'" + " and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) "
				+ "limit 1 ) as ZA_HAS_YELP" };
	/**
	 * Visit row variant that adds the visit's order in period and period type, the untranslated
	 * city area, the visited flag from ZPOIVISIT, the subject colour and the POI share id.
	 */
	public static final String[] poiVisitProjectionAlt = new String[] { "ZPOI.Z_PK"
		+ " as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZRATING as ZA_ZRATING",
			localizedPoiNameColumn(),
			Database.pictureColumn() + " as ZA_ZPICTURE",
			categoryNameColumn(),
			"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
			"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",

			"ZPOI.ZLATITUDE"+ " as " + "ZA_ZLATITUDE", "ZPOI.ZLONGITUDE"
					+ " as " + "ZA_ZLONGITUDE",
			"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
			"ZPOI.ZSUBJECT as ZA_ZSUBJECT",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
			"ZSUBJECT.ZSYMBOL as ZSYMBOL",
			"ZSUBJECT.ZCOLOR"+ " as " + "ZA_MAINCOLOR",
			"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
			"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
			"ZVISIT.ZSTART_TIME"+ " as "+ "ZVISIT_ZSTART_TIME",
			"ZSUBJECT.ZTYPE"+ " as "+ "ZTYPE",
			"PICTUREMTRIP.zidmtrip"+ " as "+ "ZA_ZPICTURE_IDMTRIP",
				"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
		"(select "
				+ " ZSOURCE.zurl "
				+ " from zsource "
				+ "left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
				+ "where ZSOURCETYPE.zvisible=1 " + "and ZSOURCETYPE.zname='yelp' "
				+ "and (ZSOURCE.ZMODELTYPE='poi'" + " and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) "
				+ "limit 1 ) as ZA_HAS_YELP"
			 };
	/**
	 * Takes the file name straight from zpicture rather than from the shared picture expression,
	 * so the query must join zpicture. There is no yelp subquery.
	 */
	public static final String[] poiPictureProjection = new String[] { "ZPOI.Z_PK"
		+ " as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZRATING as ZA_ZRATING",
			localizedPoiNameColumn(),
			" zpicture.zimagefilename as ZA_ZPICTURE",
			categoryNameColumn(),
			"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
			"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",

			"ZPOI.ZLATITUDE"+ " as " + "ZA_ZLATITUDE", "ZPOI.ZLONGITUDE"
					+ " as " + "ZA_ZLONGITUDE",
			"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
			"ZSUBJECT.ZSYMBOL as ZSYMBOL",
			"ZSUBJECT.ZCOLOR"+ " as " + "ZA_MAINCOLOR",};


	/**
	 * Computes trip membership from the joined visit instead of reading ZPOI.ZUSEDINTRIP. Under a
	 * left join with no visit, zvisit.z_pk is NULL, the comparison is not true, and the case
	 * yields 0. ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD also needs ztrip joined. Example: a visit on
	 * day 2, period 1 in a trip whose current day is 2 and period is 1 gives 1, while day 3 gives
	 * 0. ZSYMBOL falls back to the subject symbol when the category symbol is NULL or '', because
	 * NULLIF turns '' into NULL.
	 */
	public static final String[] poiCaseProjection = new String[] {
		" distinct ZPOI.Z_PK"
		+ " as _id",			"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",


	" case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",

	"ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE"
					+ " as ZA_ZLONGITUDE",
			"ZPOI.ZRATING as ZA_ZRATING",
			"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
			localizedPoiNameColumn(),
			Database.pictureColumn() + " as ZA_ZPICTURE",
			"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
			categoryNameColumn(),
			"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
			"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
			"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
			"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
			"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
			"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
			"ZPOI.ZFEATURED as ZA_ZFEATURED",
			"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
			"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
			"ZSUBJECT.ZTYPE as ZTYPE",
			" PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP" ,
				" case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD " +
				" then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
			"(select "
					+ " ZSOURCE.zurl "
					+ " from zsource "
					+ "left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
					+ "where ZSOURCETYPE.zvisible=1 " + "and ZSOURCETYPE.zname='yelp' "
					+ "and (ZSOURCE.ZMODELTYPE='poi'" + " and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) "
					+ "limit 1 ) as ZA_HAS_YELP" ,
					coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
						"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY" };

	/**
	 * Joins zpoipricecategory without aggregating. A POI with two prices gives two rows that
	 * differ in ZA_ZPRICECAT, so DISTINCT keeps both.
	 */
	public static final String[] poiPriceProjection = new String[] { "distinct (ZPOI.Z_PK)"
		+ " as _id", "zpoipricecategory.zprice as ZA_ZPRICECAT", "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
			"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
			"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
			"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
			"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
			"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
			"ZPOI.ZRATING as ZA_ZRATING", "ZPOI.ZPOPULARITYRANK"
					+ " as ZA_ZPOPULARITYRANK",
			localizedPoiNameColumn(),
			Database.pictureColumn()
					+ " as ZA_ZPICTURE",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
			"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
			"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
			"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
			"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
			"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
			"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
			"ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
			"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
			"ZSUBJECT.ZTYPE as ZTYPE",
			" PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP"};



	/**
	 * List row without city area, visit, picture id or yelp columns, so only ZPOI, the
	 * translations, ZCATEGORY, ZSUBJECT and ZSUBJECTCONFITEM are referenced.
	 */
	public static final String[] poiBasicProjection = new String[] { "distinct (ZPOI.Z_PK)"
		+ " as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
					"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
					"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
					"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
					localizedPoiNameColumn(), Database.pictureColumn() + " as ZA_ZPICTURE",
					"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
							"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
							"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
							"ZSUBJECT.ZIDMTRIP as ZIDMTRIP", "ZPOI.ZFEATURED as ZA_ZFEATURED",
							"ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
							"ZSUBJECT.ZTYPE as ZTYPE"  };


	/**
	 * min() makes this an aggregate select. Without a GROUP BY, SQLite folds every matched row
	 * into a single result, so a per-POI list needs grouping on the POI key to give each POI its
	 * lowest price.
	 */
	public static final String[] poiMinPriceProjection = new String[] {
		"distinct (ZPOI.Z_PK) as _id", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
		"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
		"ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
		"ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
		"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", localizedPoiNameColumn(),
		Database.pictureColumn() + " as ZA_ZPICTURE",
		"ZPOI.ZCITYAREA as ZA_ZCITYAREA", "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", categoryNameColumn(),
		"CITYAREA.ZNAME as ZCITYAREA_ZNAME", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
		"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
		"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
		"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
		"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
		"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
		"ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
		"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE", "ZSUBJECT.ZTYPE as ZTYPE",
		"min(zpoipricecategory.zprice) as ZA_ZPRICECAT", "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
		" PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
		"(select "
				+ "ZSOURCE.zurl "
				+ "from zsource "
				+ "left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
				+ "where ZSOURCETYPE.zvisible=1 " + "and ZSOURCETYPE.zname='yelp' "
				+ "and (ZSOURCE.ZMODELTYPE='poi'" + " and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) " + "limit 1 ) as ZA_HAS_YELP"};



	/**
	 * Like the list projections, but ZSYMBOL prefers a non-empty category symbol over the subject
	 * symbol, as in poiCaseProjection, and there is no ZTYPE column.
	 */
	public static final String[] poiCoalesceProjection = new String[] { "distinct (ZPOI.Z_PK)"	+ " as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
			"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY", "ZPOI.ZUSEDINTRIP"
					+ " as ZA_ZUSEDINTRIP",
			"ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING"
					+ " as ZA_ZRATING",
			"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
			localizedPoiNameColumn(),
			Database.pictureColumn() + " as ZA_ZPICTURE",
			"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
			"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", categoryNameColumn(), "CITYAREA.ZNAME"
							+ " as ZCITYAREA_ZNAME",
							"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
							"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
							"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
							"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
							"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED",
							"ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
							"ZPOI.ZFEATURED as ZA_ZFEATURED",
							"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  as ZSYMBOL",
							"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
											"PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
											"(select "
											+ "ZSOURCE.zurl "
											+ "from zsource "
											+ "left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
											+ "where ZSOURCETYPE.zvisible=1 " + "and ZSOURCETYPE.zname='yelp' " + "and (ZSOURCE.ZMODELTYPE='poi'" + " and  ZSOURCE.ZMODELID=ZPOI.zidmtrip) " + "limit 1 ) as ZA_HAS_YELP" };

	/**
	 * Journal entry row. Its aliases carry the ZTRIPJOURNALENTRY_ prefix although the table is
	 * ZJOURNALENTRY, and the last two columns need zsubject joined.
	 */
	public static final String[] journalColumns = new String[] {
			  "distinct(ZJOURNALENTRY.Z_PK) as _id",
			  "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
			  "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
			  "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
			  "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
			  "ZJOURNALENTRY.ZPOINAME as ZTRIPJOURNALENTRY_ZPOINAME",
			  "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
			  "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
			  "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
			  "ZJOURNALENTRY.ZJOURNAL as ZTRIPJOURNALENTRY_ZJOURNAL",
			  "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
			  "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
			  "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
			  "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
			  "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
			  "ZJOURNALENTRY.ZSUBJECTIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
			  "ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZCATEGORYNAME",
			  "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL",
			  "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
			  "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
			  " ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZCATEGORYNAME",
			  "zsubject.ZSBJSMB as ZTRIPJOURNALENTRY_ZSBJSMB",
			 "zsubject.ZSBJMC as ZTRIPJOURNALENTRY_ZSBJMC"
	};


	/**
	 * The last entry appends ZSUBJECT_TRANSLATION, so this query also needs a SUBJECTTRANSLATION
	 * join besides the city area and picture joins.
	 */
	public static final String[] poiCategoryProjection = new String[] { "distinct (ZPOI.Z_PK) as _id",
		"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZMUNICIPALITY"
					+ " as ZA_ZMUNICIPALITY", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE"
					+ " as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
					"ZPOI.ZRATING as ZA_ZRATING",
					"ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
					localizedPoiNameColumn(),
					"ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
					Database.pictureColumn() + " as ZA_ZPICTURE",
					"ZPOI.ZCITYAREA as ZA_ZCITYAREA", "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
					categoryNameColumn(),
					coalesceColumns("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
					+ " as ZCITYAREA_ZNAME", "ZPOI.ZNUMBEROFVOTES"
							+ " as ZA_ZNUMBEROFVOTES", "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
									"ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZSUBJECT.ZIDMTRIP as ZIDMTRIP",
									"ZPOIVISIT.ZVISITED as ZPOIVISIT_ZVISITED", "ZPOIVISIT.ZTRIP as ZPOIVISIT_ZTRIP",
									"ZPOI.ZFEATURED as ZA_ZFEATURED", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
											"ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE", "ZSUBJECT.ZTYPE as ZTYPE" ,
											" PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP" ,   subjectTranslationColumn() };

	/**
	 * Prefers the translated name, then the base name, then ''. It yields "   coalesce(
	 * POITRANSLATION.ZNAME,ZPOI.ZNAME, '') as ZA_ZNAME".
	 */
	public static String localizedPoiNameColumn() {
		return coalesceColumns("POITRANSLATION.ZNAME", "ZPOI.ZNAME")	+ " as ZA_ZNAME";
	}

	/**
	 * The trailing '' means the expression is never NULL. For example, ("A","B") gives "
	 * coalesce( A,B, '')", and when A and B are both NULL the value is ''. The arguments are
	 * pasted in as SQL text, not bound as values.
	 */
	public static String coalesceColumns(String value1,String value2) {
		return   "   coalesce( " + value1 + "," + value2
				+ ", '')";
	}

	/**
	 * Same as coalesceColumns with three candidates before the '' fallback, e.g. "   coalesce(
	 * A,B,C, '')".
	 */
	public static String coalesceThreeColumns(String value1,
			String value2,String value3) {
		return  " " + "  coalesce( " + value1 + "," + value2 + "," + value3
				+ ", '')";
	}

	/**
	 * Builds the head, adds each extra value followed by a comma, then closes with the ''
	 * fallback. ("A","B","C") gives "   coalesce( A,B,C, '')", and ("A") alone gives "   coalesce(
	 * A, '')".
	 */
	public static String coalesceVarargColumns(String value1,String...  values) {
		StringBuilder columnsBuilder = new StringBuilder( " " + "  coalesce( " + value1 + ",");
		for (String value:values)	columnsBuilder.append(value).append(",");
		columnsBuilder.append(" '')");
		return columnsBuilder.toString();
	}



	/**
	 * Category name that shows '' for the category literally named 'not classified'. Otherwise it
	 * gives the translated name, then the base name, then ''. It needs ZCATEGORY and
	 * CATEGORYTRANSLATION in the query.
	 */
	public static String categoryNameColumn() {
		return "case when ZCATEGORY.zname = 'not classified' then '' else (" +coalesceColumns("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname")	+ ") end as ZCATEGORY_ZNAME";
	}

	/**
	 * Translated subject name with a fallback to the base name and then '', under the alias
	 * ZSUBJECT_TRANSLATION.
	 */
	public static String subjectTranslationColumn() {
		return coalesceColumns("SUBJECTTRANSLATION.ZNAME",
				"ZSUBJECT.ZNAME")	+ " as ZSUBJECT_TRANSLATION";
	}


	/**
	 * A null location returns the same array object unchanged, not a copy.
	 */
	public static String[] withDistanceColumnsFromLocation(a_2 location,
			String[] columns) {
		if (location == null)	{
			return columns;
		}
		return withDistanceColumns(location.getLatitude(),location.getLongitude(),columns);
	}

	/**
	 * The POI row of the name search (poiYelpListProjection), then the given columns, then the
	 * distance from location when there is one.
	 */
	public static String[] columnsWithDistance(a_2 location, String[] columns) {
		// concatColumns always builds a new array, so the shared static poiYelpListProjection is
		// never altered by the appended columns.
		return withDistanceColumnsFromLocation(location, concatColumns(poiYelpListProjection, columns));
	}

	/**
	 * Appends a single computed column, ZA_ZDISTANCE, built by GuideUtils from the given point.
	 */
	public static String[] withDistanceColumns(double latitude,
			double longitude, String[] columns) {
		// When MapUtils rejects the coordinates, the caller's array comes back as is, with no
		// distance column.
		if (!MapUtils.isValidCoordinate(latitude, longitude)) {
			return columns;
		}
		// The distance expression is aliased ZA_ZDISTANCE and placed after every given column, so
		// earlier column positions stay the same.
		return concatColumns(
				columns,
				GuideUtils.buildPoiDistanceExpression(latitude, longitude)
						+ " as ZA_ZDISTANCE"
		);
	}



	/**
	 * Returns a new array with array1 first and then the extra entries in order. For example,
	 * {"a","b"} plus "c" gives {"a","b","c"}. With no extra entries, the result is a copy of
	 * array1.
	 */
	public static String[] concatColumns(String[] array1, String... slicedArray) {

		// A null array1 throws here, when its length is read.
		String[] tmpProjection = new String[array1.length
				+ slicedArray.length];
		// Fills the tail first. It does not overlap the head range that System.arraycopy fills
		// next, so the order of the two steps does not matter.
		for (int i = 0; i < slicedArray.length; i++) {
			tmpProjection[i + array1.length] = slicedArray[i];
		}
		System.arraycopy(array1, 0, tmpProjection, 0,
				array1.length);

		return tmpProjection;
	}


	/**
	 * Joins the entries with bare commas and no spaces, e.g. {"a","b","c"} gives "a,b,c". An empty
	 * array gives "".
	 */
	public static String joinColumns(String[] columns) {
		StringBuilder result = new StringBuilder();
		int cursorNumber = columns.length;
		for (int i = 0; i < cursorNumber; i++) {
			result.append(columns[i]);
			// Skips the comma after the last entry, so the list never ends with a separator.
			if (i != cursorNumber -1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Passes no location and descending false, so a "distance" sort here orders by name only.
	 */
	public static String orderClause(String sorting, String cityName) {
		return orderClauseWithLocation(sorting, null, false, cityName);
	}

	/**
	 * Only the "distance" sort uses location and descending; every other sort name ignores both
	 * and returns orderByClause's text.
	 */
	public static String orderClauseWithLocation(String sorting, a_2 location, boolean descending, String cityName) {
		// Fills the %s of the distance clause. The distance expression plus " desc ," goes in only
		// when descending is true, location is non-null and location.i() returns true. In every
		// other case "" goes in, leaving a name-only order.
		if ("distance".equalsIgnoreCase(sorting)) {
			String distanceClause = String.format(orderByClause(sorting, cityName),
					descending && location != null && location.i()
							? GuideUtils.buildPoiDistanceExpression(location.getLatitude(), location.getLongitude()) + " desc ,"
							: "");
			// Adds a trailing space so more SQL can be appended right after the clause.
			return distanceClause + " ";
		}
		// Names are matched ignoring case, and a null sorting matches none of them, so it gets the
		// default popularity order.
		return orderByClause(sorting, cityName);
	}

	// The "distance" clause is a format string whose %s takes an optional distance ordering prefix
	private static String orderByClause(String sorting, String cityName) {
		// Sort names map to fixed clauses. "cityArea.name" spells out its coalesce expressions
		// with no '' fallback, so it needs CITYAREATRANSLATION, CITYAREA and POITRANSLATION in the
		// query, and SQLite puts NULL areas first when ascending. "municipality" sorts POIs
		// without a municipality as if they had cityName, which passes through
		// CommonUtils.escapeSqlValue and goes into a quoted literal. The two "_header" names add
		// GROUP BY, giving one row per municipality or city area.
		if ("cityArea.name".equalsIgnoreCase(sorting)) {
			return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ," +
					"ZPOI.ZFEATURED desc, "
					+  "coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
		}
		else if ("distance".equalsIgnoreCase(sorting))
			return " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
		else if ("municipality".equalsIgnoreCase(sorting))
			return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ,'%s') COLLATE NOCASE asc ", CommonUtils.escapeSqlValue(cityName));
		else if ("name".equalsIgnoreCase(sorting))
			return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
		else if ("popularityRank".equalsIgnoreCase(sorting))
			return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
		else if ("price".equalsIgnoreCase(sorting))
			return String.format(" order by ZA_ZPRICERANGE %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
		else if ("subject.name".equalsIgnoreCase(sorting))
			return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
		else if ("trip_dates".equalsIgnoreCase(sorting))
			return " order by ZA_ZNAME COLLATE NOCASE ";
		else if ("ac_date".equalsIgnoreCase(sorting))
			return " order by ZA_ZNAME COLLATE NOCASE ";
		else if ("municipality_header".equalsIgnoreCase(sorting))
			return " group by  ZA_ZMUNICIPALITY order by ZA_ZMUNICIPALITY COLLATE NOCASE asc ";
		else if ("cityArea.name_header".equalsIgnoreCase(sorting))
			return " group by ZCITYAREA_ZNAME  order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
		// Default for unlisted or null names: featured first, then popularity rank descending,
		// then name. In this method popularityRank and price are always descending.
		return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ", " desc ");
	}

	/**
	 * Same mapping as orderByClause, except that asc sets the direction of the popularity and
	 * price sorts, including the default.
	 */
	public static String sortOrderClause(String item, String cityName,
			boolean asc) {
		// Formats the distance clause with an empty prefix, so a "distance" item orders by
		// ZA_ZNAME only and never by the distance expression.
		if ("distance".equalsIgnoreCase(item))
			return String.format(orderByClause(item, cityName), "")+ " ";
		else if ("cityArea.name".equalsIgnoreCase(item))
			return " order by  coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE  asc ," +
					"ZPOI.ZFEATURED desc, "
			+  "coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE  asc ";
		else if ("distance".equalsIgnoreCase(item))
			return " order by  %s ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ";
		else if ("municipality".equalsIgnoreCase(item))
			return String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ,'%s') COLLATE NOCASE asc ", CommonUtils.escapeSqlValue(cityName));
		else if ("name".equalsIgnoreCase(item))
			return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
		else if ("popularityRank".equalsIgnoreCase(item))
			return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ",asc?" asc ": " desc ");
		else if ("price".equalsIgnoreCase(item))
			return String.format(" order by ZA_ZPRICERANGE %s , ZA_ZNAME COLLATE NOCASE asc ",asc?" asc ": " desc ");
		else if ("subject.name".equalsIgnoreCase(item))
			return " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
		else if ("trip_dates".equalsIgnoreCase(item))
			return " order by ZA_ZNAME COLLATE NOCASE ";
		else if ("ac_date".equalsIgnoreCase(item))
			return " order by ZA_ZNAME COLLATE NOCASE ";
		else if ("municipality_header".equalsIgnoreCase(item))
			return " group by  ZA_ZMUNICIPALITY order by ZA_ZMUNICIPALITY COLLATE NOCASE asc ";
		else if ("cityArea.name_header".equalsIgnoreCase(item))
			return " group by ZCITYAREA_ZNAME  order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
		// With asc true the default is featured first, popularity rank ascending, then name; with
		// asc false, popularity rank descending.
		return String.format(" order by ZPOI.ZFEATURED desc,ZA_ZPOPULARITYRANK %s , ZA_ZNAME COLLATE NOCASE asc ",asc?" asc ": " desc ");

	}




	/**
	 * poiDetailColumns plus the category id under ZA_ZCATEGORY_ZIDMTRIP, for the rows of POIs the
	 * user created that are sent to the server.
	 */
	public static final String[] sharePoiColumns = concatColumns(poiDetailColumns, "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP");

	/**
	 * The article category translation (ARTICLECATEGORYTRANSLATION) in the query's LANGUAGE,
	 * joined on an article category id column.
	 */
	public static String joinAssociation(String articleCategoryIdColumn) {
		// The table name "ARTICLECATEGORYTRANSLATION", the key "article_category" and the caller's
		// id column are passed to SqlFragments.translationJoin, and its text is returned
		// unchanged.
		return SqlFragments.translationJoin("ARTICLECATEGORYTRANSLATION", "article_category", articleCategoryIdColumn);
	}
}
