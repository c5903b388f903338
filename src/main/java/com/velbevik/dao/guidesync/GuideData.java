/*
 * Describes a guide's downloadable content as a Jackson-mapped object and drives its
 * synchronisation into the local store through chains of bolts tasks. loadGuide compares the guide
 * timestamp with the stored download records and starts the language configuration fetch. It then
 * seeds an already completed task with the previously stored languages and hangs the configuration
 * and main-data steps on it. Nearly every fetch follows one pattern: a QueryBuilder fetch, a
 * handler that imports the downloaded string, a cleanup, and a done step that records the
 * download. The static import methods turn a task's string result into entity rows, and
 * updateActiveItems adjusts active and hidden flags with SQL keyed by the sku.
 */
package com.velbevik.dao.guidesync;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DataSession;
import com.velbevik.dao.entity.ActiveItemEntity;
import com.velbevik.dao.entity.Article;
import com.velbevik.dao.entity.ArticleCategory;
import com.velbevik.dao.entity.ArticleCategoryConf;
import com.velbevik.dao.entity.ConfItem;
import com.velbevik.dao.entity.CurrencyRate;
import com.velbevik.dao.entity.DownloadRequest;
import com.velbevik.dao.entity.GuideBundle;
import com.velbevik.dao.entity.LanguageEntity;
import com.velbevik.dao.entity.LanguagePack;
import com.velbevik.dao.entity.LocalizedText;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.entity.PoiRelation;
import com.velbevik.dao.entity.PriceCategory;
import com.velbevik.dao.entity.ScreenItem;
import com.velbevik.dao.entity.SortKey;
import com.velbevik.dao.entity.Source;
import com.velbevik.dao.entity.StationName;
import com.velbevik.dao.entity.StreetName;
import com.velbevik.dao.entity.Subject;
import com.velbevik.dao.entity.SyncSettings;
import com.velbevik.dao.entity.Tag;
import com.velbevik.dao.entity.query.QueryBuilder;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Unknown keys in the server JSON are skipped during deserialization, so extra fields do not make
 * mapping fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideData {
    /**
     * Compared against the stored "index" download record in loadGuide to decide whether the whole
     * guide can be skipped.
     */
    @JsonProperty("timestamp")
    public long timestamp;

    @JsonProperty("main")
    public Resource main;

    /**
     * Fetched in loadGuideContent only when previewPois is true; otherwise a download record is
     * written for it without fetching.
     */
    @JsonProperty("preview_pois")
    public Resource preview_pois;

    @JsonProperty("tag_conf")
    public GuideConf tag_conf;

    @JsonProperty("price_category_conf")
    public GuideConf price_category_conf;

    @JsonProperty("period_type_conf")
    public GuideConf period_type_conf;

    @JsonProperty("source_conf")
    public GuideConf source_conf;

    @JsonProperty("screen_item_conf")
    public GuideConf screen_item_conf;

    @JsonProperty("guide_pois")
    public GuideConf guide_pois;

    /**
     * Keyed by language code; step 4 of loadGuideContent looks up each requested language here,
     * and a missing key or a null map gives a null resource.
     */
    @JsonProperty("languages")
    public HashMap<String, Resource> languages;

    @JsonProperty("language_conf")
    public GuideConf languageConf;

    @JsonProperty("subject_conf")
    public GuideConf subject_conf;

    @JsonProperty("currency")
    public Resource currency;

    /**
     * Keys are city ids as strings; loadGuideContent parses each with Integer.valueOf, so a
     * non-numeric key raises NumberFormatException.
     */
    @JsonProperty("cities")
    public HashMap<String, City> cities;

    @JsonProperty("articles")
    public GuideConf articles;

    @JsonProperty("article_category_conf")
    public GuideConf articleCategoryConf;

    /**
     * Every element is fetched separately in loadConfigurations with the same sort key handlers; a
     * null array is treated as empty.
     */
    @JsonProperty("sort_key_conf")
    public GuideConf[] sort_key_conf;

    @JsonProperty("poi_relations")
    public Resource poi_relations;

    /**
     * Entry point of a guide sync. Returns silently when the cached copy is current, otherwise
     * starts the language conf chain and the main chain without waiting for either. counter is
     * shared with all later steps: counter[0] is increased by planned work, and counter[1] is
     * incremented before each step and reported through callback.
     */
    public final void loadGuide(
            String[] languages,
            String sku,
            String serverUrl,
            DataSession session,
            boolean previewPois,
            boolean allData,
            boolean cityOnly,
            SyncCallback callback,
            DownloadRequest request,
            String requestUuid,
            double[] counter
    ) throws Exception {

        // Records from earlier downloads of this sku; every later fetch and done step receives
        // this same map to decide whether a resource changed.
        HashMap<String, DownloadRecord> previousDownloadRecords = session.loadDownloadRecords(sku);

        // The early exit needs all three: not a city-only run, the sku is cached for this allData
        // mode, and the "index" record shows no update for the current timestamp. Example: a
        // cached guide whose stored index record is current returns here and downloads nothing.
        if (!cityOnly
                && session.isCached(sku, false, allData)
                && !DownloadRecord.needsUpdate(previousDownloadRecords,
                this.timestamp,
                -1,
                "index",
                "",
                -1,
                -1,
                false,
                sku)) {
            return;
        }

        // A missing languageConf is passed as null with id -1, the same convention the other
        // fetches use. onSuccessTask skips the handler when the fetch faults, while the
        // continueWithTask steps run whatever the outcome.
        QueryBuilder.fetchConf(
                this.languageConf,
                serverUrl,
                previousDownloadRecords,
                this.languageConf != null ? this.languageConf.id : -1,
                "language_conf",
                false,
                "",
                session).onSuccessTask(new LanguageConfHandler(session)).continueWithTask(QueryBuilder.cleanup(session)).continueWithTask(QueryBuilder.fetchConfDone(this.languageConf, (this.languageConf != null ? this.languageConf.id : -1), "language_conf", -1, -1, false, "", session, previousDownloadRecords));

        final GuideData guide = this;
        final boolean skipContentUpdates = false;
        
        // The source is completed right away with the previously stored languages, so the chain
        // below starts from a finished task whose result is that String[].
        TaskCompletionSource tcs = new TaskCompletionSource();

        try {
            // Throws into the catch below if the stored languages cannot be read, in which case
            // the chain is never started.
            String[] previousLanguages = session.loadStrings(languages, sku);
            tcs.setResult(previousLanguages);

            // GuideContentLoader runs only on success; GroupInfo and GuideLoadStep use
            // continueWith and run even after a fault. Each continueWith wraps its value in a
            // further Task, which is why loadMainData unwraps two levels of result.
            tcs.getTask()
                    /* fetch configurations */
                    .onSuccessTask(new GuideContentLoader(guide,
                            previousDownloadRecords,
                            serverUrl,
                            skipContentUpdates,
                            session,
                            allData,
                            sku,
                            callback,
                            request,
                            requestUuid,
                            counter))
                    .continueWith(new GroupInfo(session,
                            sku))
                    /* fetch main data and guide content */
                    .continueWith(new GuideLoadStep(guide,
                            callback,
                            previousDownloadRecords,
                            sku,
                            serverUrl,
                            session,
                            previewPois,
                            skipContentUpdates,
                            allData,
                            false,
                            false,
                            false,
                            request,
                            requestUuid,
                            counter));
        } catch (Exception ex) {
            // The failure is recorded on the completion source and the method returns normally
            // instead of rethrowing.
            tcs.setError(ex);
            return;
        }

    }

    /**
     * Rewrites active flags of subjects and ancillaries and hidden flags of POIs for the sku using
     * direct SQL on the session. The main voyage is always the first zvoyage row with zismain=1.
     * Failures in the first branch skip everything after them, including POI hiding; the method
     * returns null on every path.
     */
    static Task updateActiveItems(DataSession session, boolean activateAll, boolean byGuide, String sku) throws Exception {
        // activateAll without byGuide takes the voyage-aware path; every other combination only
        // activates subjects, either those of this guide or all of them.
        if (activateAll && !byGuide) {

            // activate the subjects only when there is no main voyage
            try {
                // ifnull maps a missing main voyage to -1, so this statement changes rows only
                // when no voyage is marked main. Its failure is ignored and the next block still
                // runs.
                session.execute(" update zsubject set zisactive=1 where zisactive!=1  and ifnull( " +
                        "( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)==-1 ");
            } catch (Exception ex) {
            }
            // The guide's subjects are found through ZGUIDE.zsubjectconf to ZSUBJECTCONFITEM; the
            // final ifnull condition makes this apply only when a main voyage with a positive id
            // exists.
            try {
                // deactivate the subjects of this guide when there is a main voyage
                session.execute("update zsubject set zisactive=0  where " +
                        " zisactive=1 " +
                        " and zsubject.zidmtrip in (" +
                        " select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                        " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
                        " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " where ZGUIDE.zsku='" + escapeSql(sku) + "' ) and " +
                        "ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)>0 ");

                // All ancillaries are cleared and committed first, so the next statement leaves
                // active exactly those listed in ZACTIVEITEM for the main voyage.
                session.execute("update zAncillary set zisactive=0 where zisactive=1 ");
                session.commit();
                // re-activate the ancillaries stored as active now
                session.execute(" update ZANCILLARY set ZISACTIVE=1 " +
                        "WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM " +
                        "WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) " +
                        "AND ZISACTIVE=1 " +
                        "AND ZACTIVEITEMTYPE='" + ActiveItemEntity.ancillaryTypeName + "' )");

                // re-activate the subjects stored as active now
                session.execute(" update ZSUBJECT set ZISACTIVE=1 " +
                        "WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM " +
                        "WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) " +
                        "AND ZISACTIVE=1 " +
                        "AND ZACTIVEITEMTYPE='" + ActiveItemEntity.subjectTypeName + "')");

                // Committed before the ancillary check below so that it reads the ancillary flags
                // just rebuilt.
                session.commit();

                // deactivate the subjects whose ancillary is inactive
                session.execute("update ZSUBJECT set ZISACTIVE=0 WHERE " +
                        "ZISACTIVE=1 and ZANCILLARY>0  " +
                        "AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1) " +
                        "and zsubject.zidmtrip in  ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  " +
                        "left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  " +
                        "left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  " +
                        "where ZGUIDE.zsku='" + escapeSql(sku) + "' )");
                // A subject with no ancillary (ZANCILLARY 0 or lower) is never deactivated by this
                // statement.
                session.commit();

                // Each ancillary takes its affiliate ids from the matching active item of the main
                // voyage; with no matching row the scalar subqueries yield NULL, so those
                // ancillaries get NULL affiliate fields.
                session.execute("update zancillary set " +
                        "ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='" + ActiveItemEntity.ancillaryTypeName + "' and zancillary.zidmtrip=zactiveitem.zidmtrip ), " +
                        "ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='" + ActiveItemEntity.ancillaryTypeName + "' and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
            } catch (Exception ex) {
                // Any failure from the deactivation onward stops the method here, so the POI
                // hiding below does not run in that case.
                return null;
            }

        } else {

            try {
                // byGuide limits activation to subjects reachable from this sku's subject conf;
                // otherwise every inactive subject is activated.
                if (byGuide) {
                    session.execute("update zsubject set zisactive=1 where  " +
                            "ZISACTIVE!=1  and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  " +
                            "left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  " +
                            "left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject where ZGUIDE.zsku='" + escapeSql(sku) + "' )");
                } else {
                    session.execute("update zsubject set zisactive=1 where zisactive!=1 ");
                }
            } catch (Exception ex) {
                return null;
            }

        }
        try {
            // Hides active, not yet hidden POIs in this guide's cities whose category is absent
            // from the guide's subject conf category items. A NULL ZHIDDEN counts as 0. Example: a
            // POI in a category the guide does not list becomes hidden=1.
            session.execute("update zpoi set zhidden=1 where zpoi.z_pk in (" +
                    " SELECT zpoi.z_pk " +
                    " FROM ZGUIDE" +
                    " LEFT JOIN ZCITY CITY ON CITY.zguide = zguide.zidmtrip" +
                    " LEFT JOIN ZPOI ON ZPOI.ZCITY = CITY.zidmtrip" +
                    " WHERE  ZGUIDE.zsku='" + escapeSql(sku) + "' " +
                    " AND ZPOI.ZISACTIVE = 1 " +
                    " AND ifnull(zpoi.ZHIDDEN, 0) != 1 " +
                    " and zpoi.zcategory not in " +
                    " ( SELECT zsubjectconfcategoryitem.ZCATEGORY " +
                    " FROM ZGUIDE" +
                    " left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf" +
                    " WHERE ZGUIDE.zsku='" + escapeSql(sku) + "' AND zsubjectconfcategoryitem.ZCATEGORY IS NOT NULL)" +
                    ")");
            session.commit();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Resets the stored sync timestamp to -1, ignoring a failure there, then parses the fetched
     * string into a GuideBundle. Parse errors propagate to the caller.
     */
    static Task storeGuideResult(DataSession session, Task fetchTask) throws Exception {

        try {
            session.setInt(SyncSettings.timestampKey(), -1);
        } catch (Exception ex) {
        }

        try {
            // The fetch task's result must be a String; any other type fails the cast and is
            // rethrown like a parse error.
            session.parseInto((String) fetchTask.getResult(), GuideBundle.class);
        } catch (Exception ex) {
            throw ex;
        }

        return null;
    }

    /**
     * Runs the per-guide content downloads in eight numbered steps and always returns null. Before
     * most steps it checks callback.isActive() so a cancelled request stops early. Fetches are
     * chained but not awaited here, so steps only start their task chains in order.
     */
    final Task loadGuideContent(HashMap<String, DownloadRecord> previousDownloadRecords,
                                String[] languages,
                                String serverUrl,
                                String sku,
                                DataSession session,
                                boolean previewPois,
                                boolean allGuideData,
                                boolean skipResizeFiles,
                                boolean skipIcons,
                                boolean skipImages,
                                final SyncCallback callback,
                                final DownloadRequest downloadRequest,
                                String requestUuid,
                                double[] counter
    ) throws Exception {
        // Same array as counter, so increments here are visible to the caller and to later steps.
        final double[] requestCounter = counter;

        if (callback != null && downloadRequest != null) {
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }

        // 1) read city subjects
        if (cities != null && (!skipIcons || !skipImages)) {
            // Category ids are read from the session for this server and resize mode; only these
            // categories are fetched per city.
            ArrayList<Integer> categoryIds = session.categoryIds(serverUrl, skipResizeFiles);
            // iterate cities

            if (requestCounter != null) {
                // Plans one progress unit per city and category pair. Example: 3 cities and 4
                // category ids add 12 to counter[0], while counter[1] grows by one per category
                // visited.
                requestCounter[0] += cities.entrySet().size() * categoryIds.size();
            }
            for (Map.Entry<String, City> cityEntry : cities.entrySet()) {
                if (callback != null && !callback.isActive()) {
                    return null;
                }

                City city = cityEntry.getValue();
                /* 1 - iterate all selected category ids */
                if (categoryIds != null && !categoryIds.isEmpty()) {
                    // The map key is parsed once and reused for every fetch of this city.
                    Integer cityId = Integer.valueOf(cityEntry.getKey());
                    // One holder is shared by the subject, caption and popularity handlers of this
                    // city.
                    EmptyHolder continuationHolder = new EmptyHolder();


                    for (Integer categoryId : categoryIds) {
                        // Null entries in the category list are skipped and still count toward the
                        // planned total above.
                        if (categoryId == null) {
                            continue;
                        }
                        if (callback != null && !callback.isActive()) {
                            break;
                        }

                        if (callback != null && downloadRequest != null) {
                            requestCounter[1]++;
                            callback.onProgress(requestCounter, requestUuid, downloadRequest);
                        }

                        // A missing subject conf for the category leaves resource and urls null
                        // and passes id -1, which the fetch helpers receive as they are.
                        GuideConf subjectConf = city.subjects.get(categoryId.toString());

                        for (String language : languages) {
                            if (callback != null && !callback.isActive()) {
                                break;
                            }
                            // Each requested language has its own resource inside the subject
                            // conf.
                            Resource resource = subjectConf != null ? subjectConf.resourceFor(language) : null;
                            QueryBuilder.fetchResource(
                                    resource,
                                    sku,
                                    previousDownloadRecords,
                                    subjectConf != null ? subjectConf.id : -1,
                                    "cities",
                                    language,
                                    cityId,
                                    categoryId,
                                    false,
                                    serverUrl,
                                    session)
                                    .onSuccessTask(new CitySubjectHandler(continuationHolder, cityEntry.getKey(), cityId, categoryId, language, session))
                                    .continueWithTask(QueryBuilder.fetchResourceDone(resource, subjectConf != null ? subjectConf.id : -1, "cities", language, cityId, categoryId, false, serverUrl, session, previousDownloadRecords));

                        }
                        if (callback != null && !callback.isActive()) {
                            break;
                        }
                        // The caption record has a null language and the main flag set, keeping it
                        // apart from the per-language subject records fetched above.
                        DownloadRecord captionRecord = DownloadRecord.forItem(subjectConf != null ? subjectConf.id : -1, "cities", null, cityId, categoryId, true, serverUrl);
                        // When this caption was downloaded before but the conf no longer has a
                        // valid main url, the category's stored POIs for the city are deleted; a
                        // blank city key passes -1 as the city id. Deletion errors are ignored.
                        if (previousDownloadRecords.containsKey(captionRecord.key())) {
                            if ((subjectConf == null || subjectConf.urlMain == null || !subjectConf.urlMain.isValid())) {
                                try {
                                    Poi.deleteCategoryPois(!CommonUtils.isBlank(cityEntry.getKey()) ? cityId : -1, categoryId, session);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Unlike the other fetches, this one passes the prebuilt caption record so
                        // the done step tracks the same key checked above.
                        QueryBuilder.fetchDownload(subjectConf != null ? subjectConf.urlMain : null,
                                sku,
                                previousDownloadRecords,
                                captionRecord,
                                session)
                                .onSuccessTask(new CaptionDialog(continuationHolder, cityEntry.getKey(), cityId, categoryId, session, callback))
                                .continueWithTask(QueryBuilder.fetchConfDone(
                                        subjectConf, subjectConf != null ? subjectConf.id : -1, "cities", cityId, categoryId, true, serverUrl, session, previousDownloadRecords));

                        // Popularities are fetched without a language and with the main flag set,
                        // once per city and category.
                        QueryBuilder.fetchResource(subjectConf != null ? subjectConf.poiPopularities : null,
                                sku,
                                previousDownloadRecords,
                                subjectConf != null ? subjectConf.id : -1,
                                "poi_popularities",
                                null,
                                cityId,
                                categoryId,
                                true,
                                serverUrl,
                                session)
                                .onSuccessTask(new PopularityHandler(continuationHolder, session))
                                .continueWithTask(QueryBuilder.fetchResourceDone(subjectConf != null ? subjectConf.poiPopularities : null, subjectConf != null ? subjectConf.id : -1, "poi_popularities", null, cityId, categoryId, true, serverUrl, session, previousDownloadRecords));

                    }

                }
            }
        }
        // 2) load guide pois
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }
        // Guide POIs use a conf list with two handlers, one per stage of the list fetch, and run
        // even when the city step was skipped.
        QueryBuilder.fetchConfList(previousDownloadRecords, this.guide_pois, "guide_pois", "", languages, new GuidePoisHandler(session), new CategoryIcons(session), sku, session);

        // 3) load preview
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }

        // Without preview POIs nothing is downloaded; instead a record is saved for "preview_pois"
        // stamped with the current unix seconds, so the download records show that file as
        // current. Save errors are ignored.
        if (!previewPois) {
            try {
                DownloadRecord fakePreview = new DownloadRecord();
                fakePreview.timestamp = CommonUtils.unixTimeSeconds();
                fakePreview.language = "";
                fakePreview.isMain = false;
                fakePreview.cityId = -1;
                fakePreview.subject = -1;
                fakePreview.file = "preview_pois";
                fakePreview.sku = serverUrl;
                session.saveRecord(fakePreview);
                session.commit();
            } catch (Exception ex) {
            }
        } else {
            // Preview POI import receives previewPois so the handler can apply the same flag.
            QueryBuilder.fetchResource(this.preview_pois, sku, previousDownloadRecords, -1, "preview_pois", null, -1, -1, false, serverUrl, session)
                    .onSuccessTask(new GuideInfo(serverUrl, session, previewPois))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(this.preview_pois, -1, "preview_pois", null, -1, -1, false, serverUrl, session, previousDownloadRecords));
        }
        // 4) read languages
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }

        // One language-pack fetch per requested language; cancellation between languages returns
        // null immediately.
        for (String strLanguage : languages) {
            if (callback != null && !callback.isActive()) {
                return null;
            }
            Resource resource = null;
            if (this.languages != null) {
                resource = this.languages.get(strLanguage);
            }

            QueryBuilder.fetchResource(
                    resource,
                    sku,
                    previousDownloadRecords,
                    -1,
                    "languages",
                    strLanguage,
                    -1,
                    -1,
                    true,
                    serverUrl,
                    session)
                    .onSuccessTask(new LanguageHandler(session, callback))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(resource, -1, "languages", strLanguage, -1, -1, true, serverUrl, session, previousDownloadRecords));

        }

        // 5) load currency
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }
        // A null callback means the step always runs; a callback only blocks it once it reports
        // inactive.
        if (callback == null || callback.isActive()) {
            QueryBuilder.fetchResource(this.currency, sku, previousDownloadRecords, -1, "currency", null, -1, -1, false, serverUrl, session)
                    .onSuccessTask(new CurrencyHandler(session))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(this.currency, -1, "currency", null, -1, -1, false, serverUrl, session, previousDownloadRecords));
        }
        // 6) read articles
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }
        if (callback == null || callback.isActive()) {
            // Articles use a conf list whose two handlers import stop texts and article bodies for
            // each requested language.
            QueryBuilder.fetchConfList(previousDownloadRecords, this.articles, "articles", serverUrl, languages, new ShipStops(session), new ArticlesHandler(serverUrl, session), sku, session);
        }

        // 7) poi_relations
        if (callback != null && downloadRequest != null) {
            requestCounter[1]++;
            callback.onProgress(requestCounter, requestUuid, downloadRequest);
        }
        if (callback == null || callback.isActive()) {
            QueryBuilder.fetchResource(
                    this.poi_relations,
                    sku,
                    previousDownloadRecords,
                    -1,
                    "poi_relations",
                    null,
                    -1,
                    -1,
                    false,
                    serverUrl,
                    session)
                    .onSuccessTask(new PoiRelationsHandler(session))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(this.poi_relations, -1, "poi_relations", null, -1, -1, false, serverUrl, session, previousDownloadRecords));
        }

        // Checked before reading the semantic urls so a cancelled sync does not query them.
        if (callback != null && !callback.isActive()) {
            return null;
        }
        // 8) street and station names
        try {
            // Urls for street and station names; any exception in this step, from here to the
            // station fetch, is swallowed and the method still returns null.
            String[] semantics = session.urlsFor(serverUrl, allGuideData);

            if (callback != null && !callback.isActive()) {
                return null;
            }
            // street names
            if (callback != null && downloadRequest != null) {
                // report the count before this step
                callback.onProgress(new double[]{requestCounter[0], requestCounter[1]++}, requestUuid, downloadRequest);
            }
            Resource streAddr = new Resource();
            // The url is set only when at least two urls came back and resized files are not
            // skipped; otherwise it stays null and the fetch gets a resource with no url.
            streAddr.url = (semantics != null && semantics.length > 1 && !skipResizeFiles ? semantics[0] : null);
            QueryBuilder.fetchResource(
                    streAddr,
                    sku,
                    previousDownloadRecords,
                    -1,
                    "street_names",
                    null,
                    -1,
                    -1,
                    false,
                    serverUrl,
                    session)
                    .onSuccessTask(new StreetNamesHandler(serverUrl, session, streAddr))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(streAddr, -1, "street_names", null, -1, -1, false, serverUrl, session, previousDownloadRecords));

            // station names
            if (callback != null && !callback.isActive()) {
                return null;
            }
            if (callback != null && downloadRequest != null) {
                // report the count before this step
                callback.onProgress(new double[]{requestCounter[0], requestCounter[1]++}, requestUuid, downloadRequest);
            }
            Resource statNames = new Resource();
            // Index 1 is the station url, guarded by the same length check as the street url.
            statNames.url = (semantics != null && semantics.length > 1 && !skipResizeFiles ? semantics[1] : null);
            QueryBuilder.fetchResource(
                    statNames,
                    sku,
                    previousDownloadRecords,
                    -1,
                    "station_names",
                    null,
                    -1,
                    -1,
                    false,
                    serverUrl,
                    session)
                    .onSuccessTask(new StationNamesHandler(serverUrl, session, statNames))
                    .continueWithTask(QueryBuilder.cleanup(session))
                    .continueWithTask(QueryBuilder.fetchResourceDone(statNames, -1, "station_names", null, -1, -1, false, serverUrl, session, previousDownloadRecords));
        } catch (Exception ex) {
        }

        return null;

    }

    // Continuation bodies used by the task handlers of this package.

    @SneakyThrows
    static Task importLanguageConf(DataSession session, Task task) {
        LanguageEntity.importLanguages((String) task.getResult(), session);
        return null;
    }

    /**
     * Fetches the guide's configuration lists in a fixed order: price categories, screen items,
     * tags, sort keys, sources, period types, article categories, subjects. The task's result is
     * the String[] of languages, handed to each conf list. Progress advances by 8 in all, one
     * before each group, with a single step for every sort key conf. The input task is returned
     * unchanged so the next continuation sees the same result.
     */
    static Task loadConfigurations(GuideData guide,
                                   HashMap<String, DownloadRecord> previousDownloadRecords,
                                   String serverUrl,
                                   DataSession session,
                                   String sku,
                                   SyncCallback callback,
                                   DownloadRequest request,
                                   String requestUuid,
                                   double[] counter,
                                   Task task) {
        // A task whose result is not a String[] fails this cast before any fetch starts.
        String[] result = (String[]) task.getResult();
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        // The two handlers import the conf JSON and its items respectively; a null
        // price_category_conf is passed through as null.
        QueryBuilder.fetchConfList(previousDownloadRecords, guide.price_category_conf, "price_category_conf", "", result, new PriceCategoryConfHandler(session), new PriceCategoryHandler(session), serverUrl, session);
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConf(
                guide.screen_item_conf,
                serverUrl,
                previousDownloadRecords,
                guide.screen_item_conf != null ? guide.screen_item_conf.id : -1,
                "screen_item_conf",
                false,
                "",
                session).onSuccessTask(new ScreenItemConfHandler(session)).continueWithTask(QueryBuilder.cleanup(session)).continueWithTask(QueryBuilder.fetchConfDone(guide.screen_item_conf, (guide.screen_item_conf != null ? guide.screen_item_conf.id : -1), "screen_item_conf", -1, -1, false, "", session, previousDownloadRecords));
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConfList(previousDownloadRecords, guide.tag_conf, "tag_conf", "", result, new TagConfHandler(session), new TagHandler(session), serverUrl, session);
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        // The null check sits inside the loop condition, so a missing array fetches nothing and
        // leaves the progress counter untouched.
        for (int index = 0; guide.sort_key_conf != null && index < guide.sort_key_conf.length; index++) {
            QueryBuilder.fetchConfList(previousDownloadRecords, guide.sort_key_conf[index], "sort_key_conf", "", result, new SortKeyConfHandler(session), new SortKeyHandler(session), serverUrl, session);
        }
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConf(
                guide.source_conf,
                serverUrl,
                previousDownloadRecords,
                guide.source_conf != null ? guide.source_conf.id : -1,
                "source_conf",
                true,
                "",
                session).onSuccessTask(new SourceConfHandler(session)).continueWithTask(QueryBuilder.cleanup(session)).continueWithTask(QueryBuilder.fetchConfDone(guide.source_conf, (guide.source_conf != null ? guide.source_conf.id : -1), "source_conf", -1, -1, true, "", session, previousDownloadRecords));
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConfList(previousDownloadRecords, guide.period_type_conf, "period_type_conf", "", result, new PeriodTypeConfHandler(session), new PeriodTypeHandler(session), serverUrl, session);
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConfList(previousDownloadRecords, guide.articleCategoryConf, "article_category_conf", "", result, new ArticleCategoryConfHandler(session), new ArticleCategoryHandler(session), serverUrl, session);
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        QueryBuilder.fetchConfList(previousDownloadRecords, guide.subject_conf, "subject_conf", "", result, new SubjectConfHandler(session), new SubjectHandler(sku, session), serverUrl, session);
        return task;
    }

    /**
     * Updates the sku's guide row and passes the incoming task on untouched, keeping its result
     * for the next step.
     */
    static Task completeConfigurations(DataSession session, String sku, Task task) {
        session.updateGuide(sku);
        return task;
    }

    /**
     * Starts the main resource fetch and, once its chain succeeds, the active item update and
     * guide content step. Returns null without waiting; a cancelled callback returns before
     * anything is fetched.
     */
    static Object loadMainData(GuideData guide,
                               SyncCallback callback,
                               HashMap<String, DownloadRecord> previousDownloadRecords,
                               String sku,
                               String serverUrl,
                               DataSession session,
                               boolean previewPois,
                               boolean skipContentUpdates,
                               boolean allData,
                               boolean activateAll,
                               boolean skipIcons,
                               boolean skipImages,
                               DownloadRequest request,
                               String requestUuid,
                               double[] counter,
                               Task task) {
        if (callback != null && !callback.isActive()) {
            return null;
        }
        // The incoming result is itself a Task whose result is the String[] of languages, so two
        // getResult calls are needed.
        String[] result = (String[]) ((Task) task.getResult()).getResult();
        if (callback != null && request != null) {
            counter[1]++;
            callback.onProgress(counter, requestUuid, request);
        }
        // The default language step runs after the main import even if that import failed, because
        // it is attached with continueWithTask. The last two steps use onSuccessTask, so a faulted
        // chain skips active item updates and content loading.
        QueryBuilder.fetchResource(guide.main, serverUrl, previousDownloadRecords, -1, "main", null, -1, -1, false, sku, session)
                .onSuccessTask(new MainHandler(session))
                .continueWithTask(QueryBuilder.cleanup(session))
                .continueWithTask(new DefaultLanguageHandler(session, sku))
                .continueWithTask(QueryBuilder.cleanup(session))
                .continueWithTask(QueryBuilder.fetchResourceDone(guide.main, -1, "main", null, -1, -1, false, sku, session, previousDownloadRecords))
                .onSuccessTask(new ActiveItemsHandler(session, activateAll, allData, sku))
                .onSuccessTask(new GuideContentStep(guide, previousDownloadRecords, result, sku, serverUrl, session, previewPois, skipContentUpdates, allData, skipIcons, skipImages, callback, request, requestUuid, counter));
        return null;
    }

    @SneakyThrows
    static Task importPriceCategoryJson(DataSession session, Task task) {
        // Blank results are skipped because building a JSONObject from an empty string throws.
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            PriceCategory.importJson(new JSONObject(result), session);
        }
        return null;
    }

    @SneakyThrows
    static Task importPriceCategories(DataSession session, Task task) {
        // Unlike the JSON importers, this passes the raw string through with no blank check.
        PriceCategory.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importScreenItemConf(DataSession session, Task task) {
        ScreenItem.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importTagItems(DataSession session, Task task) {
        // Items are imported under the type name "Tag"; sort key and period type items use their
        // own importers and names below.
        ConfItem.importItems((String) task.getResult(), "Tag", session);
        return null;
    }

    @SneakyThrows
    static Task importTags(DataSession session, Task task) {
        Tag.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importSortKeyItems(DataSession session, Task task) {
        ConfItem.importSortable((String) task.getResult(), "SortKey", session);
        return null;
    }

    @SneakyThrows
    static Task importSortKeys(DataSession session, Task task) {
        SortKey.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importSourceConf(DataSession session, Task task) {
        Source.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importPeriodTypeItems(DataSession session, Task task) {
        ConfItem.importPeriodic((String) task.getResult(), "PeriodType", session);
        return null;
    }

    @SneakyThrows
    static Task importPeriodTypes(DataSession session, Task task) {
        // Period types are rebuilt from the JSON string rather than imported with importConf like
        // the other confs.
        PeriodType.replaceFromJson((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importArticleCategoryJson(DataSession session, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            ArticleCategoryConf.importJson(new JSONObject(result), session);
        }
        return null;
    }

    @SneakyThrows
    static Task importArticleCategories(DataSession session, Task task) {
        ArticleCategory.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importSubjectJson(DataSession session, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            Subject.importJson(new JSONObject(result), session);
        }
        return null;
    }

    @SneakyThrows
    static Task importSubjects(DataSession session, Task task) {
        Subject.importConf((String) task.getResult(), session);
        return null;
    }

    /**
     * Marks a default language only for this sku's language conf. The first subquery finds an item
     * already flagged default; only when it finds none does the update set the flag on the row the
     * second subquery returns. Running it again changes nothing once a default exists.
     */
    @SneakyThrows
    static Task setDefaultLanguage(DataSession session, String sku) {
        // mark the first language of the guide as default when none is
        session.execute("update ZLANGUAGECONFITEM set zdefaultlanguage=1 where  ( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                + escapeSql(sku)
                + "' and  ZLANGUAGECONFITEM.zdefaultlanguage=1  limit 1 ) is null  and zidmtrip=( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                + escapeSql(sku) + "'  limit 1)");
        return null;
    }

    @SneakyThrows
    static Task importGuidePoiArray(DataSession session, Task task) {
        // The result is parsed only when not blank; optJSONArray returns null when the "Poi" key
        // is absent.
        if (!CommonUtils.isBlank((String) task.getResult())) {
            Poi.importPoiChildren(new JSONObject((String) task.getResult()).optJSONArray("Poi"), session, null);
        }
        return null;
    }

    @SneakyThrows
    static Task importGuidePois(DataSession session, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            Poi.importGuidePois(result, session);
        }
        return null;
    }

    /**
     * Passes the raw string with no blank check and no SneakyThrows, so only unchecked exceptions
     * leave this method.
     */
    static Task importPreviewPois(String sku, DataSession session, boolean previewPois, Task task) {
        Poi.importPreviewPois((String) task.getResult(), sku, session, previewPois);
        return null;
    }

    @SneakyThrows
    static Task importLanguage(DataSession session, SyncCallback callback, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            JSONObject object = new JSONObject(result);
            new EmptyHolder('\0');
            // All three importers read the same parsed object, in this order: localized texts, the
            // language pack (with the callback), then conf item labels.
            LocalizedText.importJson(object, session);
            LanguagePack.importJson(object, session, callback);
            ConfItem.importLabels(object, session);
        }
        return null;
    }

    @SneakyThrows
    static Task importCurrency(DataSession session, Task task) {
        // Currency rates are imported straight from the string with no blank check.
        CurrencyRate.importConf((String) task.getResult(), session);
        return null;
    }

    @SneakyThrows
    static Task importArticleTexts(DataSession session, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            LocalizedText.importJson(new JSONObject(result), session);
        }
        return null;
    }

    @SneakyThrows
    static Task importArticles(String sku, DataSession session, Task task) {
        String result = (String) task.getResult();
        // Articles are imported against the sku, unlike the article texts above, which only need
        // the session.
        if (!CommonUtils.isBlank(result)) {
            Article.importJson(new JSONObject(result), sku, session);
        }
        return null;
    }

    @SneakyThrows
    static Task importPoiRelations(DataSession session, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            PoiRelation.importJson(new JSONObject(result), session);
        }
        return null;
    }

    /**
     * On a non-blank result the names are imported and the resource's timestamp is set to the
     * current unix seconds; a blank result leaves the timestamp unchanged. loadGuideContent hands
     * this same Resource instance to fetchResourceDone, so the new timestamp is set on the object
     * that step holds.
     */
    @SneakyThrows
    static Task importStreetNames(String sku, DataSession session, Resource resource, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            StreetName.importJson(new JSONObject(result), sku, session);
            resource.timestamp = CommonUtils.unixTimeSeconds();
        }
        return null;
    }

    @SneakyThrows
    static Task importStationNames(String sku, DataSession session, Resource resource, Task task) {
        String result = (String) task.getResult();
        if (!CommonUtils.isBlank(result)) {
            StationName.importJson(new JSONObject(result), sku, session);
            // Same timestamp rule as street names: only a non-blank import sets it.
            resource.timestamp = CommonUtils.unixTimeSeconds();
        }
        return null;
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Doubling quotes keeps a sku inside its quoted literal; for example ab'c becomes ab''c. A
        // null value returns null, which string concatenation writes into the SQL as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }
}
