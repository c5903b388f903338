/*
 * Loads the terms-and-conditions and privacy-policy links attached to app guides, and wraps each
 * row in a LegalDocument that can only be built here. loadDocuments first asks for the links in
 * each guide's resolved language and falls back to English when none come back. The instance
 * methods turn the inherited modelType into a type code, a localized title and a flag string.
 */
package com.velbevik.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.entity.LegalEntity;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class LegalDocument extends LegalEntity {

    private LegalDocument(final int modelId,
                         final String language,
                         final String modelType,
                         final String link) {

        super(modelId , language , modelType , link);
    }

    /**
     * The argument is spliced raw into the join condition. "LANGUAGE.ZCODE" compares against the
     * per-guide resolved language column, while "'en'" is an SQL string literal. The fallback runs
     * only when the first pass returns no rows, including when it failed.
     */
    public static ArrayList<LegalDocument> loadDocuments(final MtripDao mtripDao) {
       ArrayList<LegalDocument> documents = queryDocuments("LANGUAGE.ZCODE" , mtripDao);

        if (documents.isEmpty()) {
            documents = queryDocuments("'en'" , mtripDao);
        }
        return documents;
    }


    /**
     * The LANGUAGE alias joins the user-flagged language when that language belongs to the guide's
     * config, and otherwise the guide's default language. The z_pk check drops guides with no
     * matching legal row. Grouping by zlegal.zlink keeps each link once. Sorting puts
     * privacy_policy (0) before terms_conditions (1). On error the list holds whatever was read so
     * far.
     */
    private static ArrayList<LegalDocument> queryDocuments(final String languageSql,
                                                          final MtripDao mtripDao) {
            Cursor c = null;
            List<LegalDocument> documents = new ArrayList<>();
            try {
                c = mtripDao.query(
                        "select zguide.zidmtrip," + // 0
                                "zlegal.zlanguage ," + // 1
                                "zlegal.zmodeltype ," + // 2
                                "zlegal.zlink" + // 3
                                "" +
                                " from zguide  left join ZLANGUAGECONFITEM on " +
                                "ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and " +
                                "ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on " +
                                "LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                                " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode )" +
                                " LIMIT 1  ) ==1  " +
                                "" +
                                "then LANGUAGE.ZUSERLANGUAGE =1  " +
                                "else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zlegal on zguide.zidmtrip=zlegal.zmodelid  and "
                                + languageSql
                                + "=zlegal.zlanguage  and ( zlegal.zmodeltype='terms_conditions'  or zlegal.zmodeltype='privacy_policy'  )" +
                                "  where  zguide.zguidetype='app'  " +
                                "and zlegal.z_pk not null  group by zlegal.zlink " +
                                " order by  case when zlegal.zmodeltype='terms_conditions'  then 1 else 0 end ", null);

                // Column indexes follow the select list: guide id, language, model type, link.
                while (c != null && c.moveToNext()) {
                    final LegalDocument document = new LegalDocument(
                                   c.getInt(0),
                                   c.getString(1),
                                   c.getString(2),
                                   c.getString(3));

                    documents.add(document);
                }
            } catch (Throwable throwable) {
                AppUtils.logException(throwable, false);
            } finally {
                AppUtils.closeQuietly(c);
            }
            // The cast holds because documents was created as an ArrayList.
            return (ArrayList<LegalDocument>) documents;
    }

    /**
     * Case-insensitive: "terms_conditions" gives -1002, and any other type, null included, gives
     * -1000.
     */
    public final int getTypeCode()  {
        int type = -1000;

        if ("terms_conditions".equalsIgnoreCase(modelType))  {
            type = -1002;
        }
        return type;
    }

    /**
     * Every type other than terms_conditions, null included, gets the privacy policy title.
     */
    public final String getTitle(Resources resources)  {
        String title;

        if ("terms_conditions".equalsIgnoreCase(modelType))  {
            title = resources.getString(R.string.Terms_of_use);
        } else {
            title = resources.getString(R.string.Privacy_policy);
        }
        return title;
    }

    /**
     * The returned strings keep their surrounding spaces: " 0 " for privacy_policy and " r " for
     * every other type.
     */
    public final String getFlag()  {
        String flagReader = " r ";

        if ("privacy_policy".equalsIgnoreCase(modelType))  {
            flagReader = " 0 ";
        }
        return flagReader;
    }
}
