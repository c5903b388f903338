/*
 * Part of the replacement server (stubs/): stands in for the guide data host
 * storage.example/guides/Guides_data_android/<sku>/, which publishes a guide's data as JSON files
 * named by an index (index.json, read by the app's DataStore.downloadData into dao.guidesync.GuideData).
 *
 * Nothing is canned: the files are built on each request from the rows of the bundled guide
 * (src/main/sql/guide.sql, the SQL the app's bundled database is made from; -Dguide.server.guide=<file>
 * names another). The index names, for each city and subject holding POIs of the guide, a main file
 * (the POIs grouped by category with their pictures, hours, prices, tags, sources, nearby POIs and
 * booking info) and one file per language of the guide (descriptions and names in that language),
 * and the guide's currency file. Every timestamp is the newest update time of the rows it holds.
 * Under the guide's or one of its cities' SKU it also zips the offline map file and the wiki pages
 * the download service fetches (see offlineZip). As the picture host files.example it zips, per city,
 * source configuration and subject, the bundled guide's own picture files (src/main/assets/data/pictures;
 * -Dguide.server.pictures=<folder> names another) of those POIs (see picturesZip).
 */
package com.velbevik.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class GuideFiles {

    static final String HOST = "storage.example";
    static final String PREFIX = "/guides/Guides_data_android/";
    static final String PICTURES_HOST = "files.example";
    static final String PICTURES_PREFIX = "/export/v2/Pictures/";
    private static final String MAP_MAGIC = "mapsforge binary OSM";
    private static final String[] PRICE_RANGES = {null, "low", "middle", "high", "very_high", "luxury"};

    /** Child rows of a POI: JSON key, table, column holding the POI id, then "json name=COLUMN" pairs. */
    private static final String[][] CHILDREN = {
            {"Picture", "ZPICTURE", "ZPOI", "id=ZIDMTRIP", "copyright=ZCOPYRIGHT", "image_file_name=ZIMAGEFILENAME",
                    "position=ZPOSITION", "lang=ZLANGUAGE", "uri=ZURI"},
            {"OperationHour", "ZOPERATIONHOURS", "ZPOI", "id=ZIDMTRIP", "range_type=ZRANGETYPE", "state=ZSTATE",
                    "monday=ZMONDAY", "tuesday=ZTUESDAY", "wednesday=ZWEDNESDAY", "thursday=ZTHURSDAY", "friday=ZFRIDAY",
                    "saturday=ZSATURDAY", "sunday=ZSUNDAY", "start_time_hour=ZSTARTTIMEHOUR", "start_time_min=ZSTARTTIMEMIN",
                    "end_time_hour=ZENDTIMEHOUR", "end_time_min=ZENDTIMEMIN", "start_date=ZSTARTDATE", "end_date=ZENDDATE",
                    "on_date=ZONDATE"},
            {"PoiPriceCategory", "ZPOIPRICECATEGORY", "ZPOI", "id=ZIDMTRIP", "price_category=ZPRICECATEGORY",
                    "price=ZPRICE", "price_sentence=ZPRICESENTENCE"},
            {"TagModel", "ZMODELTAG", "ZMODELID", "id=ZIDMTRIP", "tag=ZTAG"},
            {"ModelSource", "ZSOURCE", "ZMODELID", "id=ZIDMTRIP", "source_id=ZSOURCETYPE", "external_link=ZURL"},
            {"NearbyPoi", "ZNEARBYPOI", "ZPOI", "id=ZIDMTRIP", "nearby_poi_id=ZNEARBYZPOI"},
            {"PoiBookingInfo", "ZBOOKINGINFO", "ZPOI", "id=ZIDMTRIP", "email=ZEMAIL", "phone=ZPHONE", "website=ZWEBSITE"},
    };
    private static final String[] POI_FIELDS = {"id=ZIDMTRIP", "name=ZNAME", "category_id=ZCATEGORY",
            "latitude=ZLATITUDE", "longitude=ZLONGITUDE", "city_area_id=ZCITYAREA", "visit_duration=ZDURATION",
            "featured=ZFEATURED", "street=ZSTREET", "house_no=ZHOUSENO", "zip=ZZIP", "municipality=ZMUNICIPALITY",
            "email=ZEMAIL", "phone=ZPHONE", "homepage=ZHOMEPAGE", "number_of_votes=ZNUMBEROFVOTES",
            "popularity=ZPOPULARITYRANK", "reservation_code=ZBOOKINGID", "nb_rooms=ZNUMBEROFROOMS", "is_tracking=ZISTRACKING"};

    /** Table name → rows (column name in upper case → value: Long, Double, String or null). */
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /** The picture files the guide ships with. */
    private final File pictures;

    GuideFiles(File sql, File pictures) throws IOException {
        this.pictures = pictures;
        if (sql.isFile()) {
            for (String line : new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("INSERT INTO ")) {
                    parseInsert(line.trim());
                }
            }
        }
    }

    /** INSERT INTO T (A,B) VALUES (1,'x''y',NULL); */
    private void parseInsert(String line) {
        int open = line.indexOf('(');
        String table = line.substring("INSERT INTO ".length(), open).trim().toUpperCase(Locale.US);
        String[] columns = line.substring(open + 1, line.indexOf(')', open)).split(",");
        int pos = line.indexOf('(', line.indexOf(" VALUES ")) + 1;
        Map<String, Object> row = new LinkedHashMap<>();
        for (String column : columns) {
            while (line.charAt(pos) == ' ' || line.charAt(pos) == ',') {
                pos++;
            }
            Object value;
            if (line.charAt(pos) == '\'') {
                StringBuilder sb = new StringBuilder();
                for (pos++; ; pos++) {
                    char c = line.charAt(pos);
                    if (c == '\'' && line.charAt(pos + 1) == '\'') {
                        sb.append('\'');
                        pos++;
                    } else if (c == '\'') {
                        pos++;
                        break;
                    } else {
                        sb.append(c);
                    }
                }
                value = sb.toString();
            } else {
                int end = pos;
                while (line.charAt(end) != ',' && line.charAt(end) != ')') {
                    end++;
                }
                String token = line.substring(pos, end).trim();
                pos = end;
                value = token.equalsIgnoreCase("NULL") ? null
                        : token.matches("-?\\d+") ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
            }
            row.put(column.trim().toUpperCase(Locale.US), value);
        }
        tables.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
    }

    private List<Map<String, Object>> rows(String table, String column, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : tables.getOrDefault(table, new ArrayList<>())) {
            if (value == null || String.valueOf(value).equals(String.valueOf(row.get(column)))) {
                found.add(row);
            }
        }
        return found;
    }

    private static long number(Map<String, Object> row, String column) {
        Object v = row.get(column);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static Map<String, Object> pick(Map<String, Object> row, String[] pairs, int from) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (int i = from; i < pairs.length; i++) {
            String[] p = pairs[i].split("=");
            if (row.get(p[1]) != null) {
                json.put(p[0], row.get(p[1]));
            }
        }
        return json;
    }

    /** The reply body for a path under PREFIX ("<sku>/<file>"); null when there is no such file. */
    Object answer(String path, String base) {
        String[] parts = path.split("/");
        List<Map<String, Object>> guides = parts.length == 2 ? rows("ZGUIDE", "ZSKU", parts[0]) : new ArrayList<>();
        // the offline files (map, wiki) are also published under the SKU of one of the guide's cities
        List<Map<String, Object>> cities = guides.isEmpty() && parts.length == 2 ? rows("ZCITY", "ZSKU", parts[0]) : null;
        if (cities != null && !cities.isEmpty() && cities.get(0).get("ZGUIDE") != null) {
            guides = rows("ZGUIDE", "ZIDMTRIP", cities.get(0).get("ZGUIDE"));
        }
        if (guides.isEmpty()) {
            return null;
        }
        Map<String, Object> guide = guides.get(0);
        String url = base + parts[0] + "/";
        String file = parts[1];
        if (file.endsWith(".zip")) {
            return offlineZip(guide, cities != null ? cities : rows("ZCITY", "ZGUIDE", guide.get("ZIDMTRIP")), file);
        }
        if (cities != null) {
            return null;
        }
        if (file.equals("index.json")) {
            return index(guide, url);
        }
        if (file.equals("currency.json")) {
            return Json.map("Currency", currencies());
        }
        // city_<city>_subject_<subject>[_<language>].json
        String[] name = file.replace(".json", "").split("_");
        if (name.length < 4 || !name[0].equals("city") || !name[2].equals("subject")) {
            return null;
        }
        List<Map<String, Object>> pois = pois(guide, name[1], name[3]);
        if (pois.isEmpty()) {
            return null;
        }
        return Json.map("categories", name.length > 4 ? texts(pois, name[4]) : content(pois));
    }

    /**
     * The zip of the offline map file "<sku>.map" (a mapsforge file header holding the guide's
     * bounding box, centre and lowest zoom; no map tiles) or of the wiki pages "<language>_<POI id>"
     * (the POI descriptions of the cities); null when the guide has no such data.
     */
    private byte[] offlineZip(Map<String, Object> guide, List<Map<String, Object>> cities, String file) {
        Map<String, byte[]> entries = new TreeMap<>();
        String sku = String.valueOf(guide.get("ZSKU")).toLowerCase(Locale.US);
        if (file.equals(sku + ".map.zip")) {
            for (Map<String, Object> box : rows("ZBOUNDINGBOX", "ZMODELID", guide.get("ZIDMTRIP"))) {
                if ("guide".equals(box.get("ZMODELTYPE"))) {
                    entries.put(sku + ".map", mapHeader(box, number(guide, "ZUPDATETIMESTAMP") * 1000));
                }
            }
        } else if (file.equals("wiki.zip")) {
            for (Map<String, Object> city : cities) {
                for (Map<String, Object> poi : rows("ZPOI", "ZCITY", city.get("ZIDMTRIP"))) {
                    for (Map<String, Object> d : rows("ZDESCRIPTION", "ZPOI", poi.get("ZIDMTRIP"))) {
                        entries.put(d.get("ZLANGUAGE") + "_" + poi.get("ZIDMTRIP"),
                                String.valueOf(d.get("ZTEXTHTML")).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return zip(entries);
    }

    /**
     * "<city SKU>/<source conf>/<subject>/pictures.zip": the zip of the bundled picture files of the
     * guide's POIs of that city and subject; null when the guide has none of them.
     */
    byte[] picturesZip(String path) throws IOException {
        String[] parts = path.split("/");
        Map<String, byte[]> entries = new TreeMap<>();
        for (Map<String, Object> city : parts.length == 4 && parts[3].equals("pictures.zip")
                ? rows("ZCITY", "ZSKU", parts[0]) : new ArrayList<Map<String, Object>>()) {
            for (Map<String, Object> guide : rows("ZGUIDE", "ZIDMTRIP", city.get("ZGUIDE"))) {
                if (city.get("ZGUIDE") == null || !parts[1].equals(String.valueOf(guide.get("ZSOURCECONF")))) {
                    continue;
                }
                for (Map<String, Object> poi : pois(guide, String.valueOf(city.get("ZIDMTRIP")), parts[2])) {
                    for (Map<String, Object> picture : rows("ZPICTURE", "ZPOI", poi.get("ZIDMTRIP"))) {
                        File file = new File(pictures, String.valueOf(picture.get("ZIMAGEFILENAME")));
                        if (file.isFile()) {
                            entries.put(file.getName(), Files.readAllBytes(file.toPath()));
                        }
                    }
                }
            }
        }
        return zip(entries);
    }

    /** A zip of the entries; null when there are none. */
    private static byte[] zip(Map<String, byte[]> entries) {
        if (entries.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A mapsforge binary map file's header (format version 3) for a bounding box row. */
    private static byte[] mapHeader(Map<String, Object> box, long date) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        try {
            out.writeInt(3);
            out.writeLong(0);
            out.writeLong(date);
            for (String column : new String[]{"ZMINLATITUDE", "ZMINLONGITUDE", "ZMAXLATITUDE", "ZMAXLONGITUDE"}) {
                out.writeInt((int) Math.round(((Number) box.get(column)).doubleValue() * 1e6));
            }
            out.writeShort(256);
            out.writeByte("Mercator".length());
            out.writeBytes("Mercator");
            out.writeByte(0x40 | 0x20);
            out.writeInt((int) Math.round(((Number) box.get("ZCENTERLATITUDE")).doubleValue() * 1e6));
            out.writeInt((int) Math.round(((Number) box.get("ZCENTERLONGITUDE")).doubleValue() * 1e6));
            out.writeByte((int) number(box, "ZMINZOOM"));
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] body = header.toByteArray();
        ByteBuffer file = ByteBuffer.allocate(MAP_MAGIC.length() + 4 + body.length);
        file.put(MAP_MAGIC.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        file.putLong(MAP_MAGIC.length() + 8, file.capacity());
        return file.array();
    }

    private Map<String, Object> index(Map<String, Object> guide, String url) {
        long guideTime = number(guide, "ZUPDATETIMESTAMP");
        List<String> languages = new ArrayList<>();
        for (Map<String, Object> item : rows("ZLANGUAGECONFITEM", "ZLANGUAGECONF", guide.get("ZLANGUAGECONF"))) {
            for (Map<String, Object> language : rows("ZLANGUAGE", "ZIDMTRIP", item.get("ZLANGUAGE"))) {
                languages.add(String.valueOf(language.get("ZCODE")));
            }
        }
        Map<String, Object> cities = new TreeMap<>();
        long newest = guideTime;
        for (Map<String, Object> city : rows("ZCITY", "ZGUIDE", guide.get("ZIDMTRIP"))) {
            String cityId = String.valueOf(city.get("ZIDMTRIP"));
            Map<String, Object> subjects = new TreeMap<>();
            for (Map<String, Object> subject : tables.getOrDefault("ZSUBJECT", new ArrayList<>())) {
                String subjectId = String.valueOf(subject.get("ZIDMTRIP"));
                long time = 0;
                for (Map<String, Object> poi : pois(guide, cityId, subjectId)) {
                    time = Math.max(time, Math.max(number(poi, "ZUPDATEDAT"), 1));
                }
                if (time == 0) {
                    continue;
                }
                newest = Math.max(newest, time);
                String stem = url + "city_" + cityId + "_subject_" + subjectId;
                Map<String, Object> byLanguage = new TreeMap<>();
                for (String code : languages) {
                    byLanguage.put(code, Json.map("url", stem + "_" + code + ".json", "timestamp", time));
                }
                subjects.put(subjectId, Json.map("id", subject.get("ZIDMTRIP"),
                        "url_main", Json.map("url", stem + ".json", "timestamp", time), "languages", byLanguage));
            }
            if (!subjects.isEmpty()) {
                cities.put(cityId, Json.map("subjects", subjects));
            }
        }
        return Json.map("timestamp", newest, "cities", cities,
                "currency", Json.map("url", url + "currency.json", "timestamp", guideTime));
    }

    private List<Object> currencies() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> row : tables.getOrDefault("ZCURRENCY", new ArrayList<>())) {
            list.add(pick(row, new String[]{"id=ZIDMTRIP", "rate=ZRATE", "long_name=ZLONGNAME", "name=ZNAME",
                    "symbol=ZSYMBOL"}, 0));
        }
        return list;
    }

    /** The guide's POIs of one city and subject. */
    private List<Map<String, Object>> pois(Map<String, Object> guide, String city, String subject) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> poi : rows("ZPOI", "ZCITY", city)) {
            if (String.valueOf(poi.get("ZSUBJECT")).equals(subject) && number(poi, "ZIDMTRIP") > 0) {
                found.add(poi);
            }
        }
        return found;
    }

    /** Category id → POIs with their child rows. */
    private Map<String, Object> content(List<Map<String, Object>> pois) {
        Map<String, Object> categories = new TreeMap<>();
        for (Map<String, Object> poi : pois) {
            Map<String, Object> json = pick(poi, POI_FIELDS, 0);
            if (poi.get("ZRATING") != null) {
                json.put("rating", String.valueOf(poi.get("ZRATING")));
            }
            int range = (int) number(poi, "ZPRICERANGE");
            if (range > 0 && range < PRICE_RANGES.length) {
                json.put("price_range", PRICE_RANGES[range]);
            }
            for (String[] child : CHILDREN) {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> row : rows(child[1], child[2], poi.get("ZIDMTRIP"))) {
                    if (!row.containsKey("ZMODELTYPE") || "poi".equals(row.get("ZMODELTYPE"))) {
                        items.add(pick(row, child, 3));
                    }
                }
                if (!items.isEmpty()) {
                    json.put(child[0], items);
                }
            }
            category(categories, poi).add(json);
        }
        return categories;
    }

    /** Category id → per POI its description and names in one language. */
    private Map<String, Object> texts(List<Map<String, Object>> pois, String language) {
        Map<String, Object> categories = new TreeMap<>();
        for (Map<String, Object> poi : pois) {
            Map<String, Object> json = Json.map("id", poi.get("ZIDMTRIP"));
            for (Map<String, Object> d : rows("ZDESCRIPTION", "ZPOI", poi.get("ZIDMTRIP"))) {
                if (language.equals(d.get("ZLANGUAGE"))) {
                    json.put("Description", pick(d, new String[]{"id=ZIDMTRIP", "language=ZLANGUAGE", "subject=ZSUBJECT",
                            "text_html=ZTEXTHTML", "external_link=ZEXTERNALLINK"}, 0));
                }
            }
            Map<String, Object> name = translation("poi", poi.get("ZIDMTRIP"), language);
            if (name != null) {
                json.put("Translation", name);
            }
            List<Object> hours = new ArrayList<>();
            for (Map<String, Object> hour : rows("ZOPERATIONHOURS", "ZPOI", poi.get("ZIDMTRIP"))) {
                Map<String, Object> text = translation("operation_hour", hour.get("ZIDMTRIP"), language);
                if (text != null) {
                    hours.add(Json.map("id", hour.get("ZIDMTRIP"), "Translation", text));
                }
            }
            if (!hours.isEmpty()) {
                json.put("OperationHour", hours);
            }
            if (json.size() > 1) {
                category(categories, poi).add(json);
            }
        }
        return categories;
    }

    private Map<String, Object> translation(String type, Object id, String language) {
        for (Map<String, Object> t : rows("ZTRANSLATION", "ZMODELID", id)) {
            if (type.equals(t.get("ZMODELTYPE")) && language.equals(t.get("ZLANGUAGE"))) {
                return pick(t, new String[]{"id=ZIDMTRIP", "language=ZLANGUAGE", "name=ZNAME"}, 0);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> category(Map<String, Object> categories, Map<String, Object> poi) {
        return (List<Object>) categories.computeIfAbsent(String.valueOf(poi.get("ZCATEGORY")), k -> new ArrayList<>());
    }
}
