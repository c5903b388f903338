/*
 * Reads guide articles from the local SQLite tables through MtripDao or Database and maps rows to
 * article models. Most public lookups first resolve a LANGUAGE alias, which is the user's language
 * when a ZUSERLANGUAGE=1 language's code appears in the selected guide's language configuration,
 * and otherwise the guide's default language. When that first query yields nothing usable, a
 * private companion repeats it against the default language. Count, existence and list helpers
 * close their cursors in finally blocks, while queryArticles, queryArticlesDefault and
 * searchArticles return open cursors the caller must close. Failures are logged through
 * AppUtils.logException and turned into 0, false, null, an empty string or an empty list.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;

import java.util.ArrayList;

/**
 * Article model, filled from the article and article category queries.
 */
public class Article2 {

	/**
	 * Compared by equals; the list loaders fill it from the article's ZIDMTRIP column rather than
	 * from Z_PK.
	 */
	public int pk;
	/**
	 * loadArticlesByCategory reads the same ZIDMTRIP value into both pk and articleId, so the two
	 * match for articles it builds.
	 */
	public int articleId;
	public String title;
	public String summary;
	/**
	 * Stays null unless passed to the four-argument constructor or loaded by
	 * loadArticlesByCategory for a one-row result.
	 */
	public String textHtml;
	public int groupId;

	public Article2() {
	}

	/**
	 * Delegates with a null textHtml, so only the id, title and summary are set.
	 */
	public Article2(int articleId, String title, String summary) {
		this(articleId, title, summary, null);
	}

	/**
	 * pk and groupId keep their default of 0 here, so articles built this way compare equal to
	 * each other under equals.
	 */
	public Article2(int articleId, String title, String summary, String textHtml) {
		this.articleId = articleId;
		this.title = title;
		this.summary = summary;
		this.textHtml = textHtml;
	}

	/**
	 * Counts ZDESCRIPTION rows, not distinct articles, joined to articles of category 22 that have
	 * HTML text that is neither empty nor the literal string 'null', in the resolved language. The
	 * ORDER BY has no effect on the count.
	 */
	public static int countArticles(MtripDao db) {

		Cursor articleCursor = null;

		try {
			// count the described articles of category 22 in the selected language
			articleCursor = db
					.query("ZARTICLECATEGORY",
							" LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
							new String[] { "ZDESCRIPTION.Z_PK " },
							new StringBuilder(" ZARTICLECATEGORY.ZIDMTRIP=22 AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE")
									.toString(), null,
							"ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");

			// A non-null cursor returns its count even when it is 0, so the fallback below runs
			// only after an exception or a null cursor.
			if (articleCursor != null) {
				return articleCursor.getCount();
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);
		} finally {
			// The finally block runs after the count is read in the return statement, so closing
			// here does not lose the value.
			AppUtils.closeCursor(articleCursor);
		}

		// try again with the guide's default language
		return countArticlesInCategory(22, db);
	}

	/**
	 * Returns the row count of the default-language query, or 0 when the cursor is null or the
	 * query throws. The category in the SQL is the literal 22 rather than the categoryId argument.
	 */
	private static int countArticlesInCategory(int categoryId, MtripDao db) {

		Cursor articleCursor = null;

		try {

			articleCursor = db
					.query("ZARTICLECATEGORY",
							" left join zguide on zguide.zisselected=1  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle =zarticle.zidmtrip ",
							new String[] { "ZDESCRIPTION.Z_PK " },
							new StringBuilder(" ZARTICLECATEGORY.ZIDMTRIP=22")
									.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE")
									.toString(), null,
							"ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC");
			
			if (articleCursor != null) {

				return articleCursor.getCount();
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);
		} finally {

			AppUtils.closeCursor(articleCursor);
		}

		return 0;
	}

	/**
	 * allArticleCategories is pasted into IN ( ... ) as is, so it must be a comma-separated list
	 * of ids such as "3,7,12". Counts sub-articles whose ZSUPERARTICLE is in that list and that
	 * have a subject or HTML in the resolved language and a category translation in that language.
	 * They must also belong to the selected guide and, when the guide has ZHASCITYFILTER=1, to its
	 * city.
	 */
	public static boolean hasArticlesIn(String allArticleCategories, MtripDao db) {

		Cursor articleCursor = null;

		try {
			articleCursor = db
					.query("ZARTICLE",
							new StringBuilder(" left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ")
									.toString(),
							new String[] { "count(ZARTICLE.zidmtrip)" },
							" ZARTICLE.ZSUPERARTICLE IN ( "
									+ allArticleCategories
									+ ") AND ARTICLECATEGORYTRANSLATION.zlanguage=language.zcode AND ZDESCRIPTION.ZLANGUAGE=language.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then   zarticle.zcity=zcity.zidmtrip     else 1=1 end  ",
							null, "ZARTICLE.ZPOSITION asc ");

			// moveToFirst is needed because the count row sits after the cursor's starting
			// position. A count of 0, a null cursor or an exception all fall through to the
			// default-language check, unlike countArticles.
			if (articleCursor != null && articleCursor.moveToFirst()
					&& articleCursor.getInt(0) > 0) {

				return true;
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {

			AppUtils.closeCursor(articleCursor);
		}

		// nothing found in the selected language, try again with the guide's
		// default language
		return hasArticlesInLanguage(allArticleCategories, db);
	}

	/**
	 * Same count as hasArticlesIn, but language codes are matched against LANGUAGEDEFAULT and the
	 * guide and city conditions are dropped. This makes the check wider, and it is the last step,
	 * so a null cursor, an empty cursor or an exception yields false.
	 */
	private static boolean hasArticlesInLanguage(String allArticleCategories,
			MtripDao db) {

		Cursor articleCursor = null;

		try {

			articleCursor = db
					.query("zarticle",
							new StringBuilder(" left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ")
									.toString(),
							new String[] { "count(ZARTICLE.zidmtrip)" },
							" ZARTICLE.ZSUPERARTICLE IN ( "
									+ allArticleCategories
									+ ") AND ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGEDEFAULT.zcode AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.zcode AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) ",
							null, "ZARTICLE.ZPOSITION asc ");

			// The moveToFirst result guards the getInt call; an aggregate normally returns one
			// row, so the count decides the answer.
			if (articleCursor != null && articleCursor.moveToFirst()) {

				return articleCursor.getInt(0) > 0;
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {

			AppUtils.closeCursor(articleCursor);
		}

		return false;
	}

	/**
	 * Builds a cursor of top-level articles, those with ZSUPERARTICLE null or below 1, in the
	 * listed categories. An article must have no city, a city below 1, or the guide's city, and
	 * must have a subject or HTML in the resolved language. Grouping by _id gives one row per
	 * article. The column is named _id because Android's CursorAdapter looks the id up under that
	 * name.
	 */
	public static Cursor queryArticles(String allArticleCategories, MtripDao db) {

		try {
			// the returned cursor is left open for the caller
			Cursor articleCursor = db
					.query("ZARTICLECATEGORY",
							new StringBuilder(" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory  and zarticle.zguide=zguide.zidmtrip  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE")
									.toString(),
							new String[] { "ZARTICLE.zidmtrip AS _id",
									"ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE" },
							"( ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1 )  AND   (       ZARTICLE.ZCITY = zcity.zidmtrip   or zarticle.zcity is null   or zarticle.zcity <1)     AND ZARTICLECATEGORY.ZIDMTRIP IN ( "
									+ allArticleCategories
									+ ")  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') GROUP BY _id ",
							null, "ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC");

			// An empty cursor is closed before the fallback query replaces it.
			if (articleCursor != null && articleCursor.getCount() > 0) {

				return articleCursor;
			}
			// Only an empty or null cursor reaches here; it is closed so that the default-language
			// cursor is the only one left open.
			AppUtils.closeCursor(articleCursor);

			// nothing in the selected language, try again with the guide's
			// default language
			return queryArticlesDefault(allArticleCategories, db);

		} catch (Throwable t) {

			// Callers get null instead of a cursor on failure and must check for it before reading
			// or closing.
			AppUtils.logException(t, false);

			return null;
		}
	}

	/**
	 * Fallback for queryArticles. Its id column is named _id, as in queryArticles, so a
	 * caller reading _id by name gets the same columns from both paths.
	 */
	private static Cursor queryArticlesDefault(String allArticleCategories,
			MtripDao db) {

		try {

			// Here the LANGUAGE alias is bound directly to the guide's default language, and every
			// join after the article join comes from SqlFragments.articleJoins. The same column
			// aliases as queryArticles keep both paths readable by name.
			String query = " SELECT ZARTICLE.zidmtrip AS _id ,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE  FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGE on LANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory  and zarticle.zguide=zguide.zidmtrip "
					+ SqlFragments.articleJoins()
					+ " where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1   AND   (       ZARTICLE.ZCITY = zcity.zidmtrip  or zarticle.zcity is null  or zarticle.zcity <1)     AND ZARTICLECATEGORY.ZIDMTRIP IN ( "
					+ allArticleCategories
					+ ")  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='')  GROUP BY ZARTICLE.zidmtrip  ORDER BY  ZARTICLE.ZPOSITION  , ZARTICLE.ZCITY DESC ";

			// the returned cursor is left open for the caller
			return db.rawQuery(query, (String[]) null);

		} catch (Throwable t) {

			// A failed build or query returns null, the same failure result queryArticles gives.
			AppUtils.logException(t, false);

			return null;
		}
	}

	/**
	 * Returns a cursor of articles whose description HTML or subject contains the search text. Two
	 * computed columns count how many descriptions an article has in the resolved language and how
	 * many sub-articles have content in it. When either count is zero, it is replaced by the same
	 * count for the default language. Rows are kept when either computed count is above 0. SQLite
	 * lets the WHERE clause refer to these result-column aliases.
	 */
	public static Cursor searchArticles(final String query, MtripDao db) {

		// Empty input per CommonUtils.isEmpty gives null rather than an empty cursor, so callers
		// must handle null on both paths.
		if (CommonUtils.isEmpty(query)) {

			return null;
		}

		try {

			// Single quotes are doubled so the text stays inside the SQL string literal; for
			// example, l'eau becomes '%l''eau%'. The HTML pattern uses the escaped text directly,
			// while the subject pattern first passes it through CommonUtils.normalizeSearchText.
			return db.rawQuery(" SELECT ZARTICLE.zidmtrip AS _id,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE ,(  SELECT CASE WHEN articleDescCount > 0 THEN articleDescCount ELSE (  SELECT count(ZDESCRIPTION.z_pk)   FROM ZDESCRIPTION  WHERE  LANGUAGEDEFAULT.zcode = ZDESCRIPTION.ZLANGUAGE   AND ZDESCRIPTION.zarticle = zarticle.zidmtrip     AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '')   LIMIT 1  )  END  FROM (  (  SELECT count(ZDESCRIPTION.z_pk) AS articleDescCount  FROM ZDESCRIPTION  WHERE ZDESCRIPTION.zarticle = zarticle.zidmtrip    AND ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE     AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != ''     AND ZDESCRIPTION.ZTEXTHTML != 'null')   LIMIT 1  )  )  )  AS hasArticleDescription , (  SELECT CASE WHEN subArticleCategoriesCount > 0 THEN subArticleCategoriesCount ELSE (  SELECT count(SUBARTICLE.zidmtrip)  FROM ZARTICLE SUBARTICLE  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE ='article_category'  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip AND  ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.zcode  WHERE  SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip   AND (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')  )  END  FROM (  (  SELECT count(SUBARTICLE.zidmtrip) AS subArticleCategoriesCount  FROM ZARTICLE SUBARTICLE  LEFT JOIN  ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip = SUBARTICLE.ZARTICLECATEGORY  LEFT JOIN  ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE = 'article_category'  AND ARTICLECATEGORYTRANSLATION.zlanguage = LANGUAGE.ZCODE and zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.zmodelid  LEFT JOIN  ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE AND ZDESCRIPTION.zarticle = SUBARTICLE.zidmtrip  WHERE SUBARTICLE.ZSUPERARTICLE = zarticle.zidmtrip AND  (ifnull(ZDESCRIPTION.ZTEXTHTML, '') != '' OR  ifnull(ZDESCRIPTION.ZSUBJECT, '') != '')  )  )  )  AS hasSubActicleCategories  FROM ZARTICLECATEGORY left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zarticle ON zarticlecategory.zidmtrip=zarticle.zarticlecategory "
					+ PoiQueries.joinAssociation("zarticlecategory.zidmtrip")
					+ " LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE  AND  ZDESCRIPTION.zarticle = zarticle.zidmtrip   WHERE (hasArticleDescription>0 OR hasSubActicleCategories>0 ) AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='' ) AND (ZDESCRIPTION.ZTEXTHTML like '%"
					+ query.replaceAll("'", "''") + "%' OR ZDESCRIPTION.ZSUBJECT like '%"
					+ CommonUtils.normalizeSearchText(query.replaceAll("'", "''"))
					+ "%' )  ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC", (String[]) null);

		} catch (Throwable t) {

			AppUtils.logException(t, false);

			return null;

		} finally {
			AppUtils.closeCursor(null);
		}
	}

	/**
	 * Loads the articles of one category for a guide chosen by sku, or for the selected guide when
	 * the sku is empty. Articles with no guide, or a guide id below 1, also match through the join
	 * condition. Only rows with non-empty HTML are kept, ordered by ZPOSITION and then ZCITY
	 * descending.
	 */
	public static ArrayList<Article2> loadArticlesByCategory(
			int articleCategoryId, final String guideSku, MtripDao db) {

		ArrayList<Article2> articleList = new ArrayList<Article2>();

		// Ids of 0 or below return the empty list without querying the database.
		if (articleCategoryId <= 0) {

			AppUtils.closeCursor(null);
			return articleList;
		}

		Cursor c = null;

		try {
			// The sku is lowercased and its quotes are doubled before it is placed inside the
			// quoted literal, so the stored zsku values must be lowercase to match.
			StringBuilder query = new StringBuilder(" SELECT ZARTICLE.zidmtrip , ZDESCRIPTION.zsubject , zarticle.zidmtrip , ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML  FROM zguide  LEFT JOIN zarticle ON zguide.zidmtrip=zarticle.zguide  or zarticle.zguide <1 or zarticle.zguide is null   left join ZARTICLECATEGORY on zarticlecategory.zidmtrip=zarticle.zarticlecategory  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")

					.append(SqlFragments.articleJoins())

					.append(" WHERE ")

					// without a guide sku the selected guide is used
					.append(CommonUtils.isEmpty(guideSku) ? " zguide.zisselected=1 "

							: " zguide.zsku='" + guideSku.toLowerCase().replaceAll("'", "''") + "'")

					.append(" AND ZARTICLECATEGORY.ZIDMTRIP=").append(articleCategoryId)

					.append(" AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''  order by ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC ");

			c = db.rawQuery(query.toString(), (String[]) null);

			// the full description is only loaded for a single article
			final boolean getFullDescription = c != null && c.getCount() == 1;

			// Checking c for null in the loop condition means a null cursor leaves the list empty
			// instead of failing.
			while (c != null && c.moveToNext()) {

				// Columns 0 and 2 both hold ZARTICLE.zidmtrip, so pk and articleId receive the
				// same number.
				Article a = new Article();
				a.pk = c.getInt(0);
				a.title = c.getString(1);
				a.articleId = c.getInt(2);

				if (getFullDescription) {

					a.textHtml = c.getString(3);
				}

				articleList.add(a);
			}
		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {

			// The finally block closes the cursor even when a row read throws; the rows added
			// before the failure are still returned.
			AppUtils.closeCursor(c);
		}

		return articleList;
	}

	/**
	 * Returns the name of the category whose ZARTICLECATEGORY.zidmtrip equals articleId,
	 * preferring the translation column given to PoiQueries.coalesceColumns. articleLanguage is
	 * concatenated unquoted into the join, so it must already be a SQL literal, such as a quoted
	 * language code.
	 */
	public static String loadCategoryName(MtripDao db, int articleId,
			String articleLanguage) {

		// The empty string is what callers receive when no row is found or the query fails.
		String title = "";

		Cursor c = null;
		String translatedZnameZarticlecategory = PoiQueries
				.coalesceColumns("ARTICLECATEGORYTRANSLATION.zname", "ZARTICLECATEGORY.zname");

		try {

			String joinTranslation = " left join ZTRANSLATION ARTICLECATEGORYTRANSLATION on  ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  AND zarticlecategory.zidmtrip=ARTICLECATEGORYTRANSLATION.ZMODELID  AND ARTICLECATEGORYTRANSLATION.zlanguage="
					+ articleLanguage;

			String query = " SELECT " + translatedZnameZarticlecategory
					+ " FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ joinTranslation + " WHERE ZARTICLECATEGORY.zidmtrip=" + articleId;

			c = db.rawQuery(query, (String[]) null);

			if (c != null && c.moveToFirst()) {
				title = c.getString(0);
			}
		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {
			AppUtils.closeCursor(c);
		}

		return title;
	}

	/**
	 * Lists the top-level articles of the listed categories that have a subject or HTML in the
	 * resolved language, one per article through GROUP BY. needArticlesForAnyGuide drops the
	 * conditions that tie an article to the selected guide and to its city filter.
	 * getOnlyOneArticle keeps only the first row in ZPOSITION order.
	 */
	public static ArrayList<Article2> loadCategoryArticles(
			final Database dbH, final String articleCategories,
			boolean getOnlyOneArticle, boolean needArticlesForAnyGuide) {

		ArrayList<Article2> articleList = new ArrayList<Article2>();

		Cursor c = null;

		try {

			// The ZDESCRIPTION join carries the language condition, so articles without a
			// description in that language get NULL columns and are removed by the content test in
			// the WHERE clause.
			String sql = new StringBuilder(" SELECT  ZARTICLE.ZIDMTRIP ,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE  FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE  WHERE ")

					.append("   ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1  AND ZARTICLECATEGORY.ZIDMTRIP IN ( ")
					.append(articleCategories)
					.append(")  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ")

					.append(needArticlesForAnyGuide ? ""
							: " and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then  zarticle.zcity=zcity.zidmtrip  else 1=1  end ")

					.append(" GROUP BY ZARTICLE.ZIDMTRIP  ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC")
					.toString();

			c = dbH.rawQuery(sql, (String[]) null);

			while (c != null && c.moveToNext()) {

				Article a = new Article();
				a.pk = c.getInt(0);

				String articleTitle = c.getString(1);

				a.title = articleTitle;

				articleList.add(a);

				// Because of the ORDER BY, the single article kept is the one with the lowest
				// ZPOSITION, with the highest ZCITY breaking ties.
				if (getOnlyOneArticle) {

					break;
				}
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {

			AppUtils.closeCursor(c);
		}

		// An empty list, whether from no rows, a null cursor or an exception before the first row,
		// triggers the default-language query. That query always applies the guide and city
		// filters, whatever needArticlesForAnyGuide was.
		if (articleList.isEmpty()) {
			// nothing found in the selected language, fall back to the
			// guide's default language
			return loadCategoryArticlesOnce(dbH, articleCategories,
					getOnlyOneArticle);
		}

		return articleList;
	}

	/**
	 * Default-language version of loadCategoryArticles. Its result is returned as is with no
	 * further fallback, so an empty list here means no article matched in either language.
	 */
	private static ArrayList<Article2> loadCategoryArticlesOnce(
			final Database dbH, final String articleCategories,
			boolean getOnlyOneArticle) {

		ArrayList<Article2> articleList = new ArrayList<Article2>();

		Cursor c = null;

		try {

			// GROUP BY uses the ZARTICLE_Z_PK alias, which holds ZARTICLE.ZIDMTRIP, so there is
			// again one row per article id.
			String sql = " SELECT ZARTICLE.ZIDMTRIP AS ZARTICLE_Z_PK,ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE  FROM ZARTICLECATEGORY  LEFT JOIN zguide ON zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  LEFT JOIN zarticle ON zarticlecategory.ZIDMTRIP=zarticle.zarticlecategory  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE  where ifnull(ZARTICLE.ZSUPERARTICLE,-1) <1  AND ZARTICLECATEGORY.ZIDMTRIP IN ( "
					+ articleCategories
					+ ")  AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='')  and zarticle.zguide=zguide.zidmtrip  and CASE WHEN ZGUIDE.ZHASCITYFILTER ==1  then  zarticle.zcity=zcity.zidmtrip  else 1=1  end  GROUP BY ZARTICLE_Z_PK  ORDER BY ZARTICLE.ZPOSITION , ZARTICLE.ZCITY DESC";

			c = dbH.rawQuery(sql, (String[]) null);

			while (c != null && c.moveToNext()) {

				Article a = new Article();
				a.pk = c.getInt(0);

				String articleTitle = c.getString(1);

				a.title = articleTitle;

				articleList.add(a);

				// Same early stop as in loadCategoryArticles, keeping the first article in
				// ZPOSITION order.
				if (getOnlyOneArticle) {

					break;
				}
			}

		} catch (Throwable t) {

			AppUtils.logException(t, false);

		} finally {

			AppUtils.closeCursor(c);
		}

		return articleList;
	}

	/**
	 * Equality uses only pk, so two instances with the same pk are equal even if their titles or
	 * text differ. null and any object that is not an Article2 are unequal.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof Article2) {

			return pk == ((Article2) obj).pk;
		}

		return false;
	}
}
