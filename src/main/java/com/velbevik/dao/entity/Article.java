/*
 * Imports a guide's articles from one language file as ZARTICLE rows and passes each article's
 * nested text on as a Description. importJson drives the flow: for each item it removes the stored
 * row of that id, maps the item onto an Article, attaches the SKU and inserts it. It then gives
 * the Description the article id and, if the Description has no language, the file's language.
 * bindValues and getInsertSql must stay in step: the SQL has eleven placeholders, and the eighth
 * is the SKU used to look up the guide.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.JsonMapper;
import com.velbevik.dao.guidesync.BaseEntity;
import com.velbevik.dao.sqlite.Batch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An article of the guide (ZARTICLE: general information, help pages; nested under a super
 * article, in an article category, a city or a subject) with its text (a Description of the
 * article). The file of one language holds {"language", "Article": [{"id", "guide_article_id",
 * "position", "article_category", "category", "city", "guide", "subject", "super_article",
 * "title", "Description": {"id", "text_html", "external_link"}}]}; an article without a guide
 * belongs to the guide of the SKU.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Article extends BaseEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("guide_article_id")
    public int guideArticleId;

    @JsonProperty("position")
    public int position;

    @JsonProperty("article_category")
    public int articleCategory;

    @JsonProperty("category")
    public int category;

    @JsonProperty("city")
    public int city;

    @JsonProperty("guide")
    public int guide;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("super_article")
    public int superArticle;

    @JsonProperty("title")
    public String title;

    /**
     * Not in the JSON; set by importJson so the insert can find the guide by SKU when "guide" is
     * 0.
     */
    private String sku;

    /** The articles of the file replace the stored rows of the same ids. */
    public static void importJson(JSONObject object, String sku, DataSession session) throws Exception {
        // Null when the file has no language; descriptions then keep only their own.
        String language = object.optString("language", null);
        JSONArray articles = object.optJSONArray("Article");
        for (int i = 0; articles != null && i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            if (article == null) {
                continue;
            }
            // optInt yields 0 for a missing id, so such an item deletes and inserts under id 0.
            int id = article.optInt("id");
            // ZARTICLE has no unique key, so the old row goes first
            session.execSQL("delete from ZARTICLE where ZIDMTRIP=" + id);
            Article entity = JsonMapper.getMapper().readValue(article.toString(), Article.class);
            entity.sku = sku;
            session.insert(entity, -1);
            JSONObject description = article.optJSONObject("Description");
            if (description != null) {
                // Overwrites any article key the description carries, which ties it to this
                // article.
                description.put("article", id);
                if (!description.has("language") && language != null) {
                    description.put("language", language);
                }
                session.insertJson(description.toString(), Description.class);
            }
        }
    }

    @Override
    public void bindValues(Batch batch, int cityId, DataSession dataFactory) throws Exception {
        // Example: guideArticleId 0 and id 57 store 57 in ZGUIDEARTICLEID; only a positive guide
        // article id is kept as is.
        batch.bindInt(1, guideArticleId > 0 ? guideArticleId : id);
        batch.bindInt(2, id);
        batch.bindInt(3, position);
        batch.bindInt(4, articleCategory);
        batch.bindInt(5, category);
        batch.bindInt(6, city);
        batch.bindInt(7, guide);
        batch.bindString(8, sku);
        batch.bindInt(9, subject);
        batch.bindInt(10, superArticle);
        batch.bindString(11, title);
    }

    @Override
    public String getInsertSql() {
        // With guide 0, nullif turns it into null and coalesce takes the id of the first ZGUIDE
        // row whose ZSKU is the bound SKU; if no row matches, ZGUIDE stays null.
        return "insert into ZARTICLE ( ZGUIDEARTICLEID,ZIDMTRIP,ZPOSITION,ZARTICLECATEGORY,ZCATEGORY,ZCITY,ZGUIDE,ZSUBJECT,ZSUPERARTICLE,ZTITLE) VALUES (?,?,?,?,?,?,"
                + "coalesce(nullif(?,0),(SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU = ? LIMIT 1)),?,?,?)";
    }
}
