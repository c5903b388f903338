/*
 * Reads article lists, parent ids and description texts for the guide marked selected
 * (zguide.zisselected=1) through MtripDao, and turns rows into Article entries. Most queries pick
 * the description language with the same LEFT JOIN on ZLANGUAGE, which resolves to the user's
 * language or to the guide's default language. When that returns nothing, the list and title
 * lookups run a second query fixed to the default language. The query methods catch every
 * Throwable, log it through AppUtils, and return null, -1, an empty list or a fallback result
 * instead of throwing. hasArticlesInLanguage is the only method that hands an open cursor to its
 * caller, who must close it.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * An Article2 whose equality depends only on pk; the static helpers fill pk and title straight
 * from query rows.
 */
public final class Article extends Article2
	{
		/**
		 * Used by queryArticlesDefault, which creates an empty entry and then assigns pk and title
		 * from the cursor's columns 0 and 1.
		 */
		public Article()
			{
			}

		/** A list entry: id, title and summary (an icon-font glyph in the more panel). */
		public Article(int articleId, String title, String summary)
			{
				super(articleId, title, summary);
			}

		/** A list entry with an extra text (a link or a detail line). */
		public Article(int articleId, String title, String summary, String textHtml)
			{
				super(articleId, title, summary, textHtml);
			}

		/**
		 * Returns an open cursor with one row per child article of the parents listed in ids,
		 * ordered by the parent's position. Column 0 is the parent id (ZSUPERARTICLE) and column 1
		 * is the child's subject, and only children with a non-empty text or subject are included.
		 * ids is pasted verbatim into the IN clause, so it must be a comma-separated id list such
		 * as "3,7". The caller must close the cursor.
		 */
		public static Cursor hasArticlesInLanguage(String ids, MtripDao dao)
			{
				try
					{
						Cursor cursor;
						// The aliases give the columns the names ZARTICLE_Z_PK and
						// ZARTICLE_ZTITLE, which callers can look up by name.
						String[] columns = new String[2];
						columns[0] = "zarticle.ZSUPERARTICLE AS " + "ZARTICLE"
								+ "_" + "Z_PK";
						columns[1] = "ZDESCRIPTION.ZSUBJECT AS "
								+ "ZARTICLE" + "_" + "ZTITLE";
						String orderBy = "ARTICLEPARENT.ZPOSITION asc ";
						StringBuilder selection = new StringBuilder(
								" ZARTICLE.ZSUPERARTICLE IN ( ").append(ids)
								.append(") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ");
						// The CASE in the LANGUAGE join asks whether a language flagged
						// ZUSERLANGUAGE=1 has a code listed in the selected guide's language
						// configuration. If it does, LANGUAGE is that user language; if not,
						// LANGUAGE is LANGUAGEDEFAULT, the configuration item with
						// ZDEFAULTLANGUAGE=1. ZDESCRIPTION is then matched on LANGUAGE.zcode.
						cursor = dao
								.queryJoined("ZARTICLE",
										new StringBuilder(
												" left join zguide on zguide.zisselected=1 ")
												.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
												.append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
												.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
														+ "zlanguage"
														+ " ul WHERE "
														+ " ul.ZUSERLANGUAGE = 1 ")
												.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM "
														+ "ZLANGUAGECONFITEM"
														+ "  LEFT JOIN "
														+ "ZLANGUAGE"
														+ " ON "
														+ "ZLANGUAGE"
														+ ".ZIDMTRIP = "
														+ "ZLANGUAGECONFITEM"
														+ ".ZLANGUAGE  WHERE "
														+ "ZLANGUAGECONFITEM"
														+ ".ZLANGUAGECONF = "
														+ "ZGUIDE"
														+ ".ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
												.append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
												.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
												.append(
														" LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE")
												.append(" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY")
												.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.zcode ")
												.toString(), columns,
										selection.toString(), null,
										orderBy);
						// An empty cursor here is closed before the second query runs.
						if ((cursor != null)
								&& (cursor.getCount() > 0))
							{
								// The cursor is returned open, so closing it becomes the caller's
								// job.
								return cursor;
							}
						AppUtils.closeCursor(cursor);
					}
				catch (Throwable e)
					{
						// A failure in the first query returns null right away; the
						// default-language query is not tried.
						AppUtils.logException(e, false);
						return null;
					}
				// Nothing in the user's language: retry with the guide's default language
				try
					{
						// Here ZDESCRIPTION is joined on LANGUAGEDEFAULT.ZCODE instead of
						// LANGUAGE, so only default-language descriptions can match. When LANGUAGE
						// already resolved to the default, this repeats the first lookup and comes
						// back empty as well.
						Cursor cursor = dao
								.queryJoined("ZARTICLE",
										new StringBuilder(
												" left join zguide on zguide.zisselected=1 ")
												.append(
														" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
												.append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
												.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
														+ "zlanguage"
														+ " ul WHERE "
														+ " ul.ZUSERLANGUAGE = 1 ")
												.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM "
														+ "ZLANGUAGECONFITEM"
														+ "  LEFT JOIN "
														+ "ZLANGUAGE"
														+ " ON "
														+ "ZLANGUAGE"
														+ ".ZIDMTRIP = "
														+ "ZLANGUAGECONFITEM"
														+ ".ZLANGUAGE  WHERE "
														+ "ZLANGUAGECONFITEM"
														+ ".ZLANGUAGECONF = "
														+ "ZGUIDE"
														+ ".ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
												.append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
												.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
												.append(
														" LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE")
												.append(
														" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY")
												.append(
														" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE")
												.toString(),
										new String[] {
												"zarticle.ZSUPERARTICLE AS "
														+ "ZARTICLE" + "_"
														+ "Z_PK",
												"ZDESCRIPTION.ZSUBJECT AS "
														+ "ZARTICLE" + "_"
														+ "ZTITLE" },
										" ZARTICLE.ZSUPERARTICLE IN ( " + ids
												+ ") AND "
												+ "(ifnull(ZDESCRIPTION.ZTEXTHTML,'')!=''"
												+ " OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ",
										null, "ARTICLEPARENT.ZPOSITION asc ");
						// The cursor may be empty; it is returned open either way, and the caller
						// closes it.
						return cursor;
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
					}
				return null;
			}

		/**
		 * Builds one Article per child article of the parents in ids within the selected guide,
		 * with pk set to the child's own id and title set to its subject. The list is never null.
		 * It is empty when both queries find nothing or both fail.
		 */
		public static ArrayList<Article2> queryArticlesDefault(String ids,
				MtripDao dao)
			{
				final ArrayList<Article2> articles = new ArrayList<>();
				Cursor cursor = null;
				try
					{
						// The title CASE uses the resolved-language subject unless it is null or
						// blank after trim, and otherwise takes the default-language subject. For
						// example, a subject of "  " passes the WHERE test (it is not '') but
						// falls through to the default-language title. Rows are sorted by the
						// article's own position, then by the parent's position.
						cursor = dao
								.rawQuery(" SELECT ZARTICLE.zidmtrip AS "
										+ "ZARTICLE" + "_" + "Z_PK"
										+ ", ( CASE WHEN "
										+ "( ifnull(DESCRIPTION.ZSUBJECT,'')!='' AND length(trim(DESCRIPTION.ZSUBJECT))>0 )"
										+ " THEN DESCRIPTION.ZSUBJECT ELSE (select ZDESCRIPTION.ZSUBJECT FROM ZDESCRIPTION  WHERE ZDESCRIPTION.zarticle=DESCRIPTION.zarticle AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE LIMIT 1 ) END ) AS "
										+ "ZARTICLE" + "_" + "ZTITLE"
										+ " FROM "
										+ "ZARTICLE"
										+ " "
										+ " left join zguide on zguide.zisselected=1 "
										+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
										+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
										+ "zlanguage"
										+ " ul WHERE "
										+ " ul.ZUSERLANGUAGE = 1 "
										+ " AND ul. zcode == (  SELECT zlanguage.zcode FROM "
										+ "ZLANGUAGECONFITEM"
										+ "  LEFT JOIN "
										+ "ZLANGUAGE"
										+ " ON "
										+ "ZLANGUAGE"
										+ ".ZIDMTRIP = "
										+ "ZLANGUAGECONFITEM"
										+ ".ZLANGUAGE  WHERE "
										+ "ZLANGUAGECONFITEM"
										+ ".ZLANGUAGECONF = "
										+ "ZGUIDE"
										+ ".ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
										+ " then LANGUAGE.ZUSERLANGUAGE =1 "
										+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
										+ " LEFT JOIN ZARTICLE ARTICLEPARENT "
										+ "ON ZARTICLE.ZSUPERARTICLE=zarticle.zidmtrip "
										+ "LEFT JOIN ZARTICLECATEGORY ON "
										+ "ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY "
										+ "LEFT JOIN ZDESCRIPTION DESCRIPTION "
										+ "ON DESCRIPTION.zarticle=zarticle.zidmtrip "
										+ "AND DESCRIPTION.ZLANGUAGE "
										+ "=LANGUAGE.ZCODE " + " WHERE "
										+ "ZARTICLE.ZGUIDE=zguide.zidmtrip "

										+ " AND " + "ZARTICLE.ZSUPERARTICLE IN ( "
										+ ids + ") AND "
										+ "(ifnull(DESCRIPTION.ZTEXTHTML, '')!=''"
										+ " OR ifnull(DESCRIPTION.ZSUBJECT, '')!='') "
										+ "ORDER BY ZARTICLE.ZPOSITION asc, "
										+ "ARTICLEPARENT.ZPOSITION asc",
										(String[]) null);
						// The null check makes a null cursor yield an empty list instead of
						// throwing.
						while ((cursor != null)
								&& (cursor.moveToNext()))
							{
								Article article = new Article();
								article.pk = cursor.getInt(0);
								article.title = cursor.getString(1);
								articles.add(article);

							}
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
					}
				finally
					{
						// The finally block closes the cursor even when reading a row throws. Rows
						// added before the error stay in the list, and a non-empty list skips the
						// fallback below.
						AppUtils.closeCursor(cursor);
					}
				// Nothing in the user's language: retry with the guide's default language
				if (articles.isEmpty())
					{
						try
							{
								// Resetting the variable means that if queryJoined throws, the
								// finally block does not close the first cursor a second time.
								cursor = null;
								// The zcity join is limited to the article's own city, so each
								// article appears once.
								cursor = dao
										.queryJoined("ZARTICLE",
												new StringBuilder(
														" left join zguide on zguide.zisselected=1 ")
														.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
														.append(" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ")
														.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
																+ "zlanguage"
																+ " ul WHERE ")
														.append(" ul.ZUSERLANGUAGE = 1 ")
														.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM "
																+ "ZLANGUAGECONFITEM"
																+ "  LEFT JOIN "
																+ "ZLANGUAGE"
																+ " ON "
																+ "ZLANGUAGE"
																+ ".ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE "
																+ "ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
														.append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
														.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
														.append(
																" left join zcity on zcity.zguide=zguide.zidmtrip and zcity.zidmtrip=ZARTICLE.zcity ")
														.append(" LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY ")
														.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip ")
														.append(" AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE ")
														.toString(),
												new String[] {
														"ZARTICLE.zidmtrip AS ZARTICLE_Z_PK",
														"ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE" },
												" ZARTICLE.ZGUIDE=zguide.zidmtrip "
														+ " "
														+ "AND ZARTICLE.ZSUPERARTICLE IN ( "
														+ ids
														+ ") "
														+ "AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ",
												null, "ZARTICLE.ZPOSITION asc ");
								// These titles all come from default-language descriptions, and
								// rows are sorted by ZARTICLE.ZPOSITION only.
								while ((cursor != null)
										&& (cursor.moveToNext()))
									{
										Article article = new Article();
										article.pk = cursor.getInt(0);
										article.title = cursor
												.getString(1);
										articles.add(article);
									}
							}
						catch (Throwable e)
							{
								AppUtils.logException(e, false);
							}
						finally
							{
								AppUtils.closeCursor(cursor);
							}
					}
				return articles;
			}

		/**
		 * Looks up the article with id in the selected guide and returns its ZSUPERARTICLE value,
		 * which is its parent id, if that value is above zero. It returns -1 when no such row
		 * exists or the query fails, and it never counts rows.
		 */
		public static int countArticlesInCategory(int id, MtripDao dao
				)
			{
				Cursor cursor = null;
				try
					{
						// The fragment from SqlFragments.cityJoin must define the alias city,
						// because the zguide join that follows reads city.zguide.
						cursor = dao
								.rawQuery(
										new StringBuilder("")
												.append(
														" SELECT ZARTICLE.ZSUPERARTICLE FROM ")
												.append("ZARTICLE")
												.append(
														SqlFragments
																.cityJoin("zarticle.zcity"))
												.append(
														" LEFT JOIN zguide ON zguide.zidmtrip=city.zguide WHERE zguide.zisselected=1 ")
												.append(" AND ZARTICLE.ZSUPERARTICLE>0 ")
												.append("AND zarticle.zidmtrip=")
												.append(id)
												.append(" LIMIT 1")
												.toString(), (String[]) null);
						// -1 stays the result when the query returns no row.
						int i = -1;
						if ((cursor != null) && (cursor.moveToFirst()))
							i = cursor.getInt(0);
						// The finally block still closes the cursor after the value has been read
						// into i.
						return i;
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
					}
				finally
					{
						AppUtils.closeCursor(cursor);
					}
				return -1;
			}

		/**
		 * Matches id against zsubject.zidmtrip, the subject linked from zarticle.zsubject, not
		 * against the article's own id. It returns the first non-empty ZTEXTHTML of a matching
		 * article located in a city of the selected guide. It returns null for id <= 0, for no
		 * row, or on error.
		 */
		public static String loadArticleText(MtripDao dao, int id)
			{
				// Non-positive ids are rejected before any query runs.
				if (id <= 0)
					{
						return null;
					}
				Cursor cursor = null;
				String text;
				try
					{
						cursor = dao
								.rawQuery("SELECT zdescription.ZTEXTHTML FROM "
										+ "zarticle" + " "
										+ "LEFT JOIN zsubject ON "
										+ "zsubject.zidmtrip=zarticle.zsubject "
										+ " left join zguide on zguide.zisselected=1 "
										+ " left join zcity city on city.zguide=zguide.zidmtrip "
										+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
										+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
										+ "zlanguage"
										+ " ul WHERE "
										+ " ul.ZUSERLANGUAGE = 1 "
										+ " AND ul. zcode == (  SELECT zlanguage.zcode FROM "
										+ "ZLANGUAGECONFITEM"
										+ "  LEFT JOIN "
										+ "ZLANGUAGE"
										+ " ON "
										+ "ZLANGUAGE"
										+ ".ZIDMTRIP = "
										+ "ZLANGUAGECONFITEM"
										+ ".ZLANGUAGE  WHERE "
										+ "ZLANGUAGECONFITEM"
										+ ".ZLANGUAGECONF = "
										+ "ZGUIDE"
										+ ".ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
										+ " then LANGUAGE.ZUSERLANGUAGE =1 "
										+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
										+ SqlFragments.descriptionJoin() + " "
										+ "WHERE  "
										+ "zarticle.zcity=city.zidmtrip AND "
										+ "zsubject.zidmtrip=" + id + " AND "
										+ "ifnull( " + "zdescription.ZTEXTHTML"
										+ " , '') != '' ", (String[]) null);
						if ((cursor != null) && (cursor.moveToFirst()))
							text = cursor
									.getString(0);
						else
							text = null;
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
						// Returning from the catch block still runs finally, so the cursor is
						// closed on this path too.
						return null;
					}
				finally
					{
						AppUtils.closeCursor(cursor);
					}
				return text;
			}

		/**
		 * Returns {subject, html} for the article whose zidmtrip equals id, using the resolved
		 * language. If that query yields no row or throws, the default-language fallback decides
		 * the result. It returns null for id <= 0.
		 */
		public static String[] loadArticleTitleAndText(MtripDao dao, int id)
			{
				if (id <= 0)
					{
						AppUtils.closeCursor(null);
						return null;
					}
				Cursor cursor = null;
				try
					{
						cursor = dao
								.rawQuery("SELECT zdescription.ZSUBJECT ,"
										+ "zdescription.ztexthtml FROM "
										+ "zarticle "
										+ " left join zguide on zguide.zisselected=1 "
										+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
										+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM "
										+ "zlanguage"
										+ " ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
										+ " then LANGUAGE.ZUSERLANGUAGE =1 "
										+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
										+ SqlFragments.descriptionJoin() + " WHERE "
										+ "zarticle.zidmtrip=" + id,
										(String[]) null);
						// Both strings are read into the array before the finally block closes the
						// cursor.
						if ((cursor != null) && (cursor.moveToFirst()))
							return new String[] {
									cursor.getString(0),
									cursor.getString(1) };
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
					}
				finally
					{
						AppUtils.closeCursor(cursor);
					}
				// Reached both when the first query returned no row and when it threw.
				return loadArticleTitleAndTextFallback(dao, id);
			}

		/**
		 * Returns {subject, html} from the first row of zarticle left-joined to its descriptions.
		 * Because of the left join, an existing article with no description still yields a row,
		 * and both entries of the array are then null. null is returned only when no article has
		 * that id or the query fails.
		 */
		private static String[] loadArticleTitleAndTextFallback(MtripDao dao,
				int id)
			{
				if (id <= 0)
					{
						AppUtils.closeCursor(null);
						return null;
					}
				Cursor cursor = null;
				try
					{
						cursor = dao
								.rawQuery("SELECT zdescription.ZSUBJECT ,zdescription.ztexthtml FROM zarticle LEFT JOIN zdescription ON zdescription.zarticle=zarticle.zidmtrip LEFT JOIN ZLANGUAGE ON zdescription.ZLANGUAGE=ZLANGUAGE.zcode AND zlanguage.ZDEFAULTLANGUAGE=1 WHERE zarticle.zidmtrip="
										+ id, (String[]) null);
						if ((cursor != null) && (cursor.moveToFirst()))
							return new String[] {
									cursor.getString(0),
									cursor.getString(1) };
						return null;
					}
				catch (Throwable e)
					{
						AppUtils.logException(e, false);
					}
					finally
					{
						AppUtils.closeCursor(cursor);
					}
				return null;
			}

		@Override
		public final boolean equals(Object o)
			{
				// null, plain Article2 objects and every other type are unequal to an Article.
				if (!(o instanceof Article))
					return false;
				Article other = (Article) o;
				// Only pk is compared, so two entries with the same pk and different titles are
				// equal.
				return this.pk == other.pk;
			}
	}
