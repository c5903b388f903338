/*
 * Imports the translated names of article categories by passing the language file to
 * ConfItem.importNames with type "ArticleCategory"; the class holds no state and cannot be
 * instantiated.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DataSession;

import org.json.JSONObject;

/**
 * The language file of the article category configuration: {"language", "ArticleCategory":
 * [{"id", "name"}]}, the categories' names in that language (ZTRANSLATION, model type
 * "article_category").
 */
public final class ArticleCategoryConf {

    private ArticleCategoryConf() {
    }

    public static void importJson(JSONObject object, DataSession session) throws Exception {
        ConfItem.importNames(object, "ArticleCategory", session);
    }
}
