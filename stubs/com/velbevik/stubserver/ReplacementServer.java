/*
 * Replacement server for the app's backends (stands in for the guide, coupon, profiles, trip,
 * journal, REST, push-binding, store, image, weather and push-send servers, whose hosts are
 * .example placeholders in the code). Plain Java 8 with only the JDK (com.sun.net.httpserver),
 * bound to the loopback address. The app reaches it through net.BackendRedirect: a request to
 * https://<host>/<path> arrives here as /<host>/<path>.
 *
 * It does the work on what it is sent and keeps everything in memory: users (sign-up checks the
 * password later given at sign-in/login), voyages, transports, accommodations, expenses,
 * favourites, itineraries, journals, push bindings, coupons; it hands the chat store the voyages'
 * group walls and travellers. Data the app only downloads (the
 * demo user's voyage, weather, places, store files, guide data) is seeded from server-data/ (seed.json,
 * weather.json, places.json, files/<host>/<path>); the guide data host's files are built from the bundled guide (GuideFiles).
 *
 * Request dictionaries sent encrypted (X-mTrip-Dict header, user_data[data] form field: AES of the
 * JSON, Base64) are read with the keys the server is given (-Dguide.server.keys=k1,k2 or
 * start arguments). The app's keys are hidden in resources; a dictionary no given key opens is
 * refused (403), as a server with another key would. The push-binding key, a literal in the
 * code, is known.
 *
 * Start: java -cp target/classes com.velbevik.stubserver.ReplacementServer [port] [data dir] [key...]
 * (port 0 = a free port); then run the app with -Dguide.server=http://127.0.0.1:<port>.
 */
package com.velbevik.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ReplacementServer {

    /** The key of the push-binding dictionary: a literal in the app's code (PushBindings). */
    static final String BINDING_KEY = "YOUR_16_CHAR_KEY";
    /** The X-API-KEY the profiles server expects: the literal the app sends. */
    static final String PROFILES_API_KEY = "YOUR_API_KEY";

    private final int requestedPort;
    private final File dataDir;
    private final List<String> keys = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Object lock = new Object();
    private final List<Map<String, Object>> users = new ArrayList<>();
    /** voyage id → stored voyage: "owner" (user id), "booking_reference", "updated" (s), "document". */
    private final Map<Integer, Map<String, Object>> voyages = new LinkedHashMap<>();
    /** "transports" / "accommodations" / "expenses" → id → item (with "voyage_id"/"guide_id", "user_id"). */
    private final Map<String, Map<Integer, Map<String, Object>>> rest = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> bindings = new LinkedHashMap<>();
    /** "<user id>|<guide sku>" → {"user_favorites": [...], "user_pois": [...]}. */
    private final Map<String, Map<String, Object>> favourites = new LinkedHashMap<>();
    /** "<user id>|<guide sku>" → trip id → trip. */
    private final Map<String, Map<Integer, Map<String, Object>>> itineraries = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> journals = new LinkedHashMap<>();
    private final List<Map<String, Object>> suggested = new ArrayList<>();
    private final List<Map<String, Object>> tracking = new ArrayList<>();
    private final Map<String, Object> expenseReference = new LinkedHashMap<>();
    private final List<Map<String, Object>> weather = new ArrayList<>();
    /** The places the Places lookups answer from (server-data/places.json). */
    private final List<Map<String, Object>> places = new ArrayList<>();
    /** The guide data host's files, built from the bundled guide. */
    private GuideFiles guideFiles;
    /** Objects put by PUT (picture uploads), by "<host>/<path>". */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The canned grant (x-amz-acl) each of those objects was put with, by "<host>/<path>". */
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    /** Messages the server "sent": password resets, expense reports, push notifications. */
    private final List<Map<String, Object>> outbox = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public ReplacementServer(int port, File dataDir, String... keys) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        if (keys != null) {
            for (String k : keys) {
                if (k != null && !k.trim().isEmpty()) {
                    this.keys.add(k.trim());
                }
            }
        }
        String prop = System.getProperty("guide.server.keys");
        if (prop != null) {
            for (String k : prop.split(",")) {
                if (!k.trim().isEmpty()) {
                    this.keys.add(k.trim());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : System.getProperty("guide.server.data", "stubs/server-data"));
        String[] keys = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        ReplacementServer server = new ReplacementServer(port, data, keys);
        server.start();
        System.out.println("Replacement server on " + server.getAddress()
                + " (run the app with -Dguide.server=" + server.getAddress() + ")");
    }

    /** Loads the seed and starts listening on 127.0.0.1. */
    public synchronized ReplacementServer start() throws IOException {
        if (http != null) {
            return this;
        }
        loadSeed();
        guideFiles = new GuideFiles(new File(System.getProperty("guide.server.guide", "src/main/sql/guide.sql")),
                new File(System.getProperty("guide.server.pictures", "src/main/assets/data/pictures")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The value for the app's guide.server setting, e.g. http://127.0.0.1:8090. */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The canned grant an uploaded object was put with (e.g. "private", "null" for none), by "<host>/<path>". */
    public String getGrant(String hostPath) {
        return grants.get(hostPath);
    }

    /** A copy of what the server has "sent" (reset mails, expense reports, push messages). */
    public List<Map<String, Object>> getOutbox() {
        synchronized (outbox) {
            return new ArrayList<>(outbox);
        }
    }

    // ------------------------------------------------------------------ seed

    private void loadSeed() throws IOException {
        Map<String, Object> seed = Json.obj(readJsonFile("seed.json"));
        if (seed != null) {
            synchronized (lock) {
                for (Object u : Json.arr(seed.get("users"))) {
                    Map<String, Object> user = Json.obj(u);
                    createUser(user);
                }
                for (Object v : Json.arr(seed.get("voyages"))) {
                    Map<String, Object> entry = Json.obj(v);
                    Map<String, Object> owner = findUser("email", Json.str(entry, "owner"));
                    Map<String, Object> document = Json.obj(entry.get("document"));
                    Map<String, Object> voyage = Json.obj(document.get("voyage"));
                    int id = (int) Json.num(voyage, "id");
                    Map<String, Object> stored = Json.map("owner", owner == null ? 0L : owner.get("id"),
                            "booking_reference", Json.str(entry, "booking_reference"),
                            "updated", System.currentTimeMillis() / 1000L, "document", document);
                    voyages.put(id, stored);
                }
                for (Object c : Json.arr(seed.get("coupons"))) {
                    Map<String, Object> coupon = Json.obj(c);
                    coupons.put(Json.str(coupon, "key").toUpperCase(Locale.US), coupon);
                }
                for (Object s : Json.arr(seed.get("suggested_itineraries"))) {
                    suggested.add(Json.obj(s));
                }
                for (Object s : Json.arr(seed.get("tracking"))) {
                    tracking.add(Json.obj(s));
                }
                Map<String, Object> ref = Json.obj(seed.get("expense_reference"));
                if (ref != null) {
                    expenseReference.putAll(ref);
                }
            }
        }
        Map<String, Object> w = Json.obj(readJsonFile("weather.json"));
        if (w != null) {
            for (Object c : Json.arr(w.get("cities"))) {
                weather.add(Json.obj(c));
            }
        }
        Map<String, Object> p = Json.obj(readJsonFile("places.json"));
        if (p != null) {
            for (Object place : Json.arr(p.get("places"))) {
                places.add(Json.obj(place));
            }
        }
    }

    private Object readJsonFile(String name) throws IOException {
        File f = new File(dataDir, name);
        if (!f.isFile()) {
            return null;
        }
        return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ users

    private Map<String, Object> createUser(Map<String, Object> fields) {
        Map<String, Object> user = new LinkedHashMap<>(fields);
        int id = ids.incrementAndGet();
        user.put("id", (long) id);
        user.put("email", Json.str(fields, "email").trim().toLowerCase(Locale.US));
        if (Json.str(user, "username").isEmpty()) {
            user.put("username", Json.str(user, "email"));
        }
        user.put("uuid", UUID.randomUUID().toString());
        user.put("authentication_token", UUID.randomUUID().toString().replace("-", ""));
        user.put("user_auth_token", UUID.randomUUID().toString().replace("-", ""));
        user.put("urlname", "user-" + id);
        if (!user.containsKey("guides")) {
            user.put("guides", new ArrayList<Object>());
        }
        users.add(user);
        return user;
    }

    private Map<String, Object> findUser(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : users) {
            String v = Json.str(u, field);
            if ("email".equals(field) || "username".equals(field) ? v.equalsIgnoreCase(value.trim()) : v.equals(value)) {
                return u;
            }
        }
        return null;
    }

    /** The user of a Basic header holding Base64(token); null when missing, malformed or unknown. */
    private Map<String, Object> basicUser(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String token = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return findUser("authentication_token", token);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ dictionaries

    /** AES key bytes for a key string, the same rule as the app's CommonUtils.encryptAes. */
    static byte[] keyBytes(String key) {
        if (key.matches("[A-Za-z0-9+/]+={0,2}") && key.length() % 4 == 0) {
            try {
                byte[] decoded = Base64.getDecoder().decode(key);
                if (decoded.length == 16 || decoded.length == 24 || decoded.length == 32) {
                    return decoded;
                }
            } catch (IllegalArgumentException e) {
                // the text itself is the key
            }
        }
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        int size = raw.length <= 16 ? 16 : raw.length <= 24 ? 24 : 32;
        return Arrays.copyOf(raw, size);
    }

    /** The JSON object in a Base64 AES dictionary, opened with one of the keys; null if none opens it. */
    private Map<String, Object> openDictionary(String base64, List<String> candidates) {
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String key : candidates) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes(key), "AES"));
                Map<String, Object> json = Json.parseObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
                if (json != null) {
                    return json;
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // not this key
            }
        }
        return null;
    }

    private Map<String, Object> headerDictionary(Request rq) {
        return openDictionary(rq.headers.getFirst("X-mTrip-Dict"), keys);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Request {
        String method;
        String host;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Headers headers;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, Object> json() {
            return Json.parseObject(text());
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply message(int status, String text) {
        return json(status, Json.map("result", Json.map("code", (long) status, "message", text)));
    }

    private static Reply refused() {
        return message(403, "The request dictionary could not be read");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request rq = new Request();
            rq.method = exchange.getRequestMethod().toUpperCase(Locale.US);
            rq.headers = exchange.getRequestHeaders();
            rq.body = readAll(exchange.getRequestBody());
            String raw = exchange.getRequestURI().getRawPath();
            String[] parts = raw.substring(1).split("/", 2);
            rq.host = parts[0].toLowerCase(Locale.US);
            rq.path = "/" + (parts.length > 1 ? parts[1] : "");
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    rq.query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            reply = route(rq);
        } catch (Exception e) {
            reply = message(500, "server error: " + e);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean noBody = reply.status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Reply route(Request rq) throws IOException {
        String host = rq.host;
        String path = rq.path;
        synchronized (lock) {
            switch (host) {
                case "guideservice.example":
                    return guideService(rq);
                case "coupons.guideservice.example":
                    return coupons(rq);
                case "prod-profile.cityprofiles.example":
                    return profiles(rq);
                case "tripserver.example":
                    return tripServer(rq);
                case "api.example":
                    if (path.equals("/publish_user_journal")) {
                        return publishJournal(rq);
                    }
                    break;
                case "api.travelapp.example":
                    if (path.equals("/v1/travelers/firebase_auth_token")) {
                        return chatToken(rq);
                    }
                    break;
                case "travelguide.example":
                    if (path.equals("/partner_custom_sso")) {
                        return partnerSso(rq);
                    }
                    break;
                case "api.guideservice.example":
                case "api.travelguide.example":
                case "api.company.example":
                    return restApi(rq);
                case "api.openweathermap.org":
                    return weather(rq);
                case "places.example":
                    return places(rq);
                case "firestore.example":
                    if (path.equals("/v1/documents")) {
                        return chatDocuments();
                    }
                    break;
                case "fcm.googleapis.com":
                    return fcmSend(rq);
                case GuideFiles.HOST:
                    if (path.startsWith(GuideFiles.PREFIX)) {
                        Object file = guideFiles.answer(path.substring(GuideFiles.PREFIX.length()),
                                "https://" + GuideFiles.HOST + GuideFiles.PREFIX);
                        return file instanceof byte[] ? new Reply(200, "application/zip", (byte[]) file)
                                : file != null ? json(200, file) : message(404, "Not found: " + path);
                    }
                    break;
                case GuideFiles.PICTURES_HOST:
                    if (path.startsWith(GuideFiles.PICTURES_PREFIX)) {
                        byte[] zip = guideFiles.picturesZip(path.substring(GuideFiles.PICTURES_PREFIX.length()));
                        return zip != null ? new Reply(200, "application/zip", zip) : message(404, "Not found: " + path);
                    }
                    break;
                default:
                    break;
            }
        }
        return files(rq);
    }

    // ------------------------------------------------------------------ guide server

    private Reply guideService(Request rq) {
        switch (rq.path) {
            case "/verify_user_login":
            case "/verify_user_login_without_password":
                return verifyLogin(rq, rq.path.endsWith("without_password"));
            case "/send_reset_password": {
                Map<String, Object> dict = headerDictionary(rq);
                if (dict == null) {
                    return refused();
                }
                Map<String, Object> user = findUser("email", Json.str(dict, "email"));
                if (user == null) {
                    return message(404, "No account with this email");
                }
                outbox.add(Json.map("type", "password_reset", "to", user.get("email")));
                return message(200, "A reset link was sent to " + user.get("email"));
            }
            case "/get_user_voyages_with_transport":
                return userVoyages(rq);
            case "/get_voyage":
                return voyage(rq);
            default:
                return message(404, "Unknown path " + rq.path);
        }
    }

    private Reply verifyLogin(Request rq, boolean withoutPassword) {
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        Map<String, Object> user = null;
        if (withoutPassword) {
            String ref = Json.str(dict, "booking_reference");
            for (Map<String, Object> v : voyages.values()) {
                if (!ref.isEmpty() && ref.equalsIgnoreCase(Json.str(v, "booking_reference"))) {
                    user = findUser("id", Json.str(v, "owner"));
                }
            }
            if (user != null && dict.containsKey("last_name")
                    && !Json.str(dict, "last_name").equalsIgnoreCase(Json.str(user, "last_name"))) {
                user = null;
            }
            if (user == null) {
                return message(404, "No booking with this reference");
            }
        } else if (!Json.str(dict, "user_name_or_email").isEmpty()) {
            String login = Json.str(dict, "user_name_or_email");
            user = findUser("email", login);
            if (user == null) {
                user = findUser("username", login);
            }
            // the login screen's codes: 203 no such email, 201 a wrong password
            if (user == null) {
                return message(203, "No account with this email");
            }
            if (!Json.str(user, "password").equals(Json.str(dict, "user_password"))) {
                return message(201, "Wrong password");
            }
        } else if (!Json.str(dict, "id").isEmpty()) {
            user = findUser("id", Json.str(dict, "id"));
            if (user == null || !Json.str(user, "authentication_token").equals(Json.str(dict, "authentication_token"))) {
                return message(401, "Unknown user or token");
            }
        } else {
            // a Facebook access token can't be checked by this server
            return message(401, "This sign-in method is not available");
        }
        Map<String, Object> push = Json.obj(dict.get("push_notification_info"));
        if (push != null) {
            bindings.put(Json.str(push, "address"), push);
        }
        return json(200, Json.map("id", user.get("id"),
                "authentication_token", user.get("authentication_token"),
                "first_name", Json.str(user, "first_name"), "last_name", Json.str(user, "last_name"),
                "username", Json.str(user, "username"), "email", user.get("email"),
                "urlname", user.get("urlname"), "avatar", Json.str(user, "avatar"),
                "group_infos_array", new ArrayList<Object>()));
    }

    private Map<String, Object> tokenUser(Map<String, Object> dict) {
        return dict == null ? null : findUser("authentication_token", Json.str(dict, "authentication_token"));
    }

    private Reply userVoyages(Request rq) {
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        Map<String, Object> user = tokenUser(dict);
        if (user == null) {
            return message(401, "Unknown authentication token");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : voyages.entrySet()) {
            if (Json.str(e.getValue(), "owner").equals(Json.str(user, "id"))) {
                Map<String, Object> v = Json.obj(Json.obj(e.getValue().get("document")).get("voyage"));
                list.add(Json.map("id", v.get("id"), "name", v.get("name"), "start_date", v.get("start_date"),
                        "end_date", v.get("end_date"), "voyage_type", v.get("voyage_type"),
                        "first_guide_sku", v.get("first_guide_sku"), "travel_header_url", v.get("travel_header_url"),
                        "group_infos", Json.obj(e.getValue().get("document")).get("group_infos")));
            }
        }
        if (list.isEmpty()) {
            return new Reply(204, null, null);
        }
        return json(200, Json.map("voyages", list, "group_infos", new ArrayList<Object>()));
    }

    private Reply voyage(Request rq) {
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        Map<String, Object> user = tokenUser(dict);
        if (user == null) {
            return message(401, "Unknown authentication token");
        }
        int id = (int) Json.num(dict, "voyage_id");
        Map<String, Object> stored = voyages.get(id);
        if (stored == null || !Json.str(stored, "owner").equals(Json.str(user, "id"))) {
            return message(404, "No such voyage");
        }
        Map<String, Object> doc = Json.obj(Json.copy(stored.get("document")));
        long updated = Json.num(stored, "updated");
        // Items added through the REST calls join the voyage.
        for (String kind : new String[]{"transports", "accommodations"}) {
            Map<String, Object> items = Json.obj(doc.get(kind));
            if (items == null) {
                items = new LinkedHashMap<>();
                doc.put(kind, items);
            }
            for (Map<String, Object> item : collection(kind).values()) {
                if (Json.num(item, "voyage_id") == id || (Json.num(item, "voyage_id") <= 0
                        && Json.str(item, "user_id").equals(Json.str(user, "id")))) {
                    items.put(Json.str(item, "id"), Json.copy(item));
                    updated = Math.max(updated, Json.num(item, "updated_at"));
                    if (kind.equals("transports")) {
                        // and the voyage's timeline, as the app imports a transport: a voyage item by its creator
                        Json.arr(Json.obj(doc.get("voyage")).get("voyage_items")).add(Json.map("transport_id", item.get("id"),
                                "creator_id", user.get("id"), "transports", Json.copy(item)));
                    }
                }
            }
        }
        // The app imports a voyage's accommodations from the destination they fall in
        // (voyage_items[].destinations.accommodations), with start_date/end_date and creator_id.
        for (Object held : Json.obj(doc.get("accommodations")).values()) {
            Map<String, Object> acco = Json.obj(Json.copy(held));
            String start = Json.str(acco, acco.containsKey("start_date") ? "start_date" : "from_date");
            acco.put("start_date", start);
            acco.put("end_date", Json.str(acco, acco.containsKey("end_date") ? "end_date" : "to_date"));
            if (acco.containsKey("user_id")) {
                acco.put("creator_id", acco.get("user_id"));
            }
            Map<String, Object> into = null;
            for (Object item : Json.arr(Json.obj(doc.get("voyage")).get("voyage_items"))) {
                Map<String, Object> dest = Json.obj(Json.obj(item).get("destinations"));
                String from = dest == null ? "" : Json.str(dest, "start_date");
                if (dest != null && (into == null || from.substring(0, Math.min(10, from.length())).compareTo(start) <= 0)) {
                    into = dest;
                }
            }
            if (into != null) {
                if (!(into.get("accommodations") instanceof List)) {
                    into.put("accommodations", new ArrayList<Object>());
                }
                Json.arr(into.get("accommodations")).add(acco);
            }
        }
        doc.put("timestamp", updated);
        long since = Json.num(dict, "timestamp");
        if (since > 0 && since >= updated) {
            // nothing changed since the client's copy: the voyage header only
            return json(206, Json.map("voyage", doc.get("voyage"), "timestamp", updated));
        }
        return json(200, doc);
    }

    // ------------------------------------------------------------------ coupons

    private Reply coupons(Request rq) {
        boolean consume = rq.path.equals("/consume_in_app_coupon");
        if (!consume && !rq.path.equals("/validate_in_app_coupon")) {
            return message(404, "Unknown path " + rq.path);
        }
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        String code = Json.str(dict, "promo_code").trim().toUpperCase(Locale.US);
        Map<String, Object> coupon = coupons.get(code);
        String product = Json.str(coupon, "product");
        // an unknown, used or other product's coupon is answered as the app reads "not valid": an empty object
        if (coupon == null || Boolean.TRUE.equals(coupon.get("consumed"))
                || !product.equalsIgnoreCase(Json.str(dict, "product")) && !product.equalsIgnoreCase(Json.str(dict, "guide_sku"))) {
            return json(200, new LinkedHashMap<String, Object>());
        }
        if (consume) {
            coupon.put("consumed", Boolean.TRUE);
            coupon.put("consumed_by", Json.str(dict, "udid"));
        }
        return json(200, Json.map("promo_code", Json.map("key", coupon.get("key"), "consumed", Boolean.TRUE.equals(coupon.get("consumed"))),
                "product", Json.str(dict, "product")));
    }

    // ------------------------------------------------------------------ profiles server

    private Reply profiles(Request rq) {
        if (!PROFILES_API_KEY.equals(rq.headers.getFirst("X-API-KEY"))) {
            return message(403, "Invalid API key");
        }
        String p = rq.path.replaceFirst("^/api/v1", "");
        Map<String, Object> body = rq.json();
        switch (p) {
            case "/user": {
                if (!"POST".equals(rq.method)) {
                    break;
                }
                Map<String, Object> in = Json.obj(body == null ? null : body.get("user"));
                String email = Json.str(in, "email").trim();
                String password = Json.str(in, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return message(422, "Please enter a valid email");
                }
                if (password.length() < 6) {
                    return message(422, "The password must have at least 6 characters");
                }
                if (findUser("email", email) != null) {
                    return message(409, "An account with this email already exists");
                }
                Map<String, Object> user = createUser(Json.map("email", email, "password", password,
                        "first_name", Json.str(in, "first_name"), "last_name", Json.str(in, "last_name"),
                        "home_city", Json.str(in, "home_city"), "country", Json.str(in, "country"),
                        "subscribed", in.get("subscribed")));
                return json(201, authAnswer(user));
            }
            case "/user/auth": {
                if (!"POST".equals(rq.method)) {
                    break;
                }
                Map<String, Object> in = Json.obj(body == null ? null : body.get("auth_request"));
                Map<String, Object> user = findUser("email", Json.str(in, "email"));
                if (user == null || !Json.str(user, "password").equals(Json.str(in, "password"))) {
                    return message(401, "Wrong email or password");
                }
                return json(200, authAnswer(user));
            }
            case "/user/guides": {
                Map<String, Object> user = findUser("uuid", rq.headers.getFirst("uuid"));
                if (user == null || !Json.str(user, "user_auth_token").equals(rq.headers.getFirst("user-auth-token"))) {
                    return message(401, "Unknown user or token");
                }
                return json(200, Json.map("guides", Json.copy(user.get("guides"))));
            }
            case "/user/request_user_password_reset": {
                Map<String, Object> user = findUser("email", Json.str(body, "email"));
                if (user == null) {
                    return message(404, "No account with this email");
                }
                outbox.add(Json.map("type", "password_reset", "to", user.get("email")));
                return message(200, "A reset link was sent to " + user.get("email"));
            }
            default:
                break;
        }
        return message(404, "Unknown path " + rq.path);
    }

    private static Map<String, Object> authAnswer(Map<String, Object> user) {
        return Json.map("auth_data", Json.map("uuid", user.get("uuid"), "user_auth_token", user.get("user_auth_token")),
                "user", Json.map("email", user.get("email"), "first_name", Json.str(user, "first_name"),
                        "last_name", Json.str(user, "last_name"), "home_city", Json.str(user, "home_city"),
                        "country", Json.str(user, "country")));
    }

    // ------------------------------------------------------------------ trip server

    private Reply tripServer(Request rq) {
        if (rq.path.startsWith("/trip/")) {
            String identifier = rq.path.substring("/trip/".length());
            for (Map<Integer, Map<String, Object>> trips : itineraries.values()) {
                for (Map<String, Object> trip : trips.values()) {
                    if (identifier.equals(Json.str(trip, "identifier"))) {
                        String html = "<html><head><title>" + escape(Json.str(trip, "name")) + "</title></head><body><h1>"
                                + escape(Json.str(trip, "name")) + "</h1><p>" + Json.arr(trip.get("visits")).size()
                                + " visits</p></body></html>";
                        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return message(404, "No such trip");
        }
        if (rq.path.equals("/suggested_itineraries")) {
            Map<String, Object> dict = openDictionary(rq.headers.getFirst("X-mTrip-Dict"), keys);
            if (dict == null) {
                return refused();
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> trip : suggested) {
                if (Json.str(trip, "guide_sku").equalsIgnoreCase(Json.str(dict, "guide_sku"))) {
                    list.add(trip);
                }
            }
            return new Reply(200, "application/json", (Json.write(list) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        Map<String, Object> user = tokenUser(dict);
        if (user == null) {
            return message(401, "Unknown authentication token");
        }
        String slot = Json.str(user, "id") + "|" + Json.str(dict, "guide_sku");
        switch (rq.path) {
            case "/get_user_favorites_with_user_pois": {
                Map<String, Object> fav = favourites.get(slot);
                return json(200, fav == null ? Json.map("favorites", new ArrayList<Object>(), "user_pois", new ArrayList<Object>()) : fav);
            }
            case "/get_user_itineraries_with_user_pois": {
                Map<Integer, Map<String, Object>> trips = itineraries.get(slot);
                if (trips == null || trips.isEmpty()) {
                    return new Reply(203, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                }
                List<Object> pois = new ArrayList<>();
                Map<String, Object> fav = favourites.get(slot);
                if (fav != null) {
                    pois.addAll(Json.arr(fav.get("user_pois")));
                }
                return json(200, Json.map("trips", new ArrayList<Object>(trips.values()), "user_pois", pois));
            }
            case "/save_user_favorites":
            case "/save_user_itinerary": {
                Map<String, Object> data = openDictionary(formField(rq, "user_data[data]"), keys);
                if (data == null) {
                    return refused();
                }
                Map<String, Object> fav = favourites.get(slot);
                if (fav == null) {
                    fav = Json.map("favorites", new ArrayList<Object>(), "user_pois", new ArrayList<Object>());
                    favourites.put(slot, fav);
                }
                Map<String, Object> poiIds = storePois(Json.arr(fav.get("user_pois")), Json.arr(data.get("user_pois")), user);
                if (data.containsKey("user_favorites")) {
                    List<Object> list = new ArrayList<>();
                    for (Object o : Json.arr(data.get("user_favorites"))) {
                        Map<String, Object> f = withServerPoiId(Json.obj(o), Json.arr(fav.get("user_pois")));
                        if (f != null) {
                            list.add(f);
                        }
                    }
                    fav.put("favorites", list);
                }
                Map<String, Object> answer = Json.map("user_poi_ids", poiIds);
                if (rq.path.equals("/save_user_itinerary")) {
                    Map<String, Object> trip = Json.obj(data.get("trip"));
                    if (trip == null) {
                        return message(422, "No trip");
                    }
                    Map<Integer, Map<String, Object>> trips = itineraries.get(slot);
                    if (trips == null) {
                        trips = new LinkedHashMap<>();
                        itineraries.put(slot, trips);
                    }
                    int tripId = (int) Json.num(trip, "id");
                    Map<String, Object> old = trips.get(tripId);
                    if (old == null) {
                        tripId = ids.incrementAndGet();
                        trip.put("identifier", Integer.toString(tripId, 36) + UUID.randomUUID().toString().substring(0, 6));
                    } else {
                        trip.put("identifier", old.get("identifier"));
                    }
                    trip.put("id", (long) tripId);
                    trip.put("user_id", user.get("id"));
                    for (String field : new String[]{"start_date", "end_date", "created_at"}) {
                        if (trip.containsKey(field)) {
                            trip.put(field, isoDate(trip.get(field)));
                        }
                    }
                    List<Object> visits = new ArrayList<>();
                    for (Object o : Json.arr(trip.get("visits"))) {
                        Map<String, Object> v = withServerPoiId(Json.obj(o), Json.arr(fav.get("user_pois")));
                        if (v != null) {
                            visits.add(v);
                        }
                    }
                    trip.put("visits", visits);
                    trip.put("guide_sku", Json.str(dict, "guide_sku"));
                    trips.put(tripId, trip);
                    answer.put("trip_id", (long) tripId);
                    answer.put("trip_url", "https://tripserver.example/trip/" + trip.get("identifier"));
                }
                return json(200, answer);
            }
            default:
                return message(404, "Unknown path " + rq.path);
        }
    }

    /** Adds the posted user POIs to stored, giving each new one an id; local id → server id. */
    private Map<String, Object> storePois(List<Object> stored, List<Object> posted, Map<String, Object> user) {
        Map<String, Object> poiIds = new LinkedHashMap<>();
        for (Object o : posted) {
            Map<String, Object> poi = Json.obj(o);
            if (poi == null) {
                continue;
            }
            String local = Json.str(poi, "id_local");
            if (local.isEmpty()) {
                local = Json.str(poi, "poi_local_id");
            }
            long id = Json.num(poi, "id");
            if (id <= 0) {
                id = ids.incrementAndGet();
                poi.put("id", id);
            }
            poi.put("user_id", user.get("id"));
            stored.removeIf(s -> Json.num(Json.obj(s), "id") == Json.num(poi, "id"));
            stored.add(poi);
            if (!local.isEmpty()) {
                poiIds.put(local, id);
            }
        }
        return poiIds;
    }

    /** A favourite or visit whose poi_local_id is replaced by the user_poi_id the server gave that POI. */
    private static Map<String, Object> withServerPoiId(Map<String, Object> item, List<Object> pois) {
        if (item == null) {
            return null;
        }
        String local = Json.str(item, "poi_local_id");
        if (!local.isEmpty()) {
            for (Object o : pois) {
                Map<String, Object> poi = Json.obj(o);
                if (local.equals(Json.str(poi, "id_local")) || local.equals(Json.str(poi, "poi_local_id"))) {
                    item.remove("poi_local_id");
                    item.put("user_poi_id", poi.get("id"));
                }
            }
        }
        return item;
    }

    /** Epoch seconds (number or digits) as "yyyy-MM-dd'T'HH:mm:ss" in GMT; other values unchanged. */
    private static Object isoDate(Object value) {
        if (value == null || !value.toString().matches("-?\\d+")) {
            return value;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date(Long.parseLong(value.toString()) * 1000L));
    }

    /** One text field of a multipart/form-data body. */
    private static String formField(Request rq, String name) {
        String type = rq.headers.getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        String body = new String(rq.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            if (head.contains("name=\"" + name + "\"")) {
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ journal

    private Reply publishJournal(Request rq) {
        Map<String, Object> dict = headerDictionary(rq);
        if (dict == null) {
            return refused();
        }
        Map<String, Object> user = tokenUser(dict);
        if (user == null) {
            return message(401, "Unknown authentication token");
        }
        Map<String, Object> data = openDictionary(formField(rq, "user_data[data]"), keys);
        if (data == null) {
            return refused();
        }
        Map<String, Object> journal = Json.obj(data.get("journal"));
        if (journal == null) {
            return message(422, "No journal");
        }
        int journalId = (int) Json.num(journal, "id");
        if (journalId <= 0 || !journals.containsKey(journalId)) {
            journalId = ids.incrementAndGet();
        }
        journal.put("id", (long) journalId);
        journal.put("user_id", user.get("id"));
        Map<String, Object> entryIds = new LinkedHashMap<>();
        for (Object o : Json.arr(journal.get("entries"))) {
            Map<String, Object> entry = Json.obj(o);
            long id = Json.num(entry, "id");
            if (id <= 0) {
                id = ids.incrementAndGet();
                entry.put("id", id);
            }
            entryIds.put(Json.str(entry, "id_local"), id);
        }
        journals.put(journalId, journal);
        List<Object> pois = new ArrayList<>();
        Map<String, Object> poiIds = storePois(pois, Json.arr(data.get("user_pois")), user);
        Map<String, Object> pictureIds = new LinkedHashMap<>();
        for (Object o : Json.arr(data.get("user_poi_pictures"))) {
            Map<String, Object> pic = Json.obj(o);
            String name = Json.str(pic, "image_file_name");
            if (!name.isEmpty()) {
                pictureIds.put(name, (long) ids.incrementAndGet());
            }
        }
        return json(200, Json.map("journal_id", (long) journalId, "journal_entry_ids", entryIds,
                "user_poi_ids", poiIds, "user_poi_picture_ids", pictureIds));
    }

    /** A chat sign-in token for the Basic user: JWT-shaped, its payload naming the user in "uid" (unsigned). */
    private Reply chatToken(Request rq) {
        Map<String, Object> user = basicUser(rq.headers);
        if (user == null) {
            return message(401, "Unknown token");
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = Json.write(Json.map("uid", Json.str(user, "id")));
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
        return new Reply(200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The chat store's documents the agency side keeps, by path: each voyage's group wall
     * (threads/voyage_<id>_group, named after the voyage) and its traveller (users/<id>, with the
     * name messages are shown under and the voyage's threads).
     */
    private Reply chatDocuments() {
        Map<String, Object> documents = new LinkedHashMap<>();
        for (Map.Entry<Integer, Map<String, Object>> stored : voyages.entrySet()) {
            Map<String, Object> voyage = Json.obj(Json.obj(stored.getValue().get("document")).get("voyage"));
            Map<String, Object> owner = findUser("id", Json.str(stored.getValue(), "owner"));
            if (owner == null) {
                continue;
            }
            String root = "apps/" + Json.str(voyage, "first_guide_sku");
            String voyageId = String.valueOf(stored.getKey());
            String uid = Json.str(owner, "id");
            String wall = "voyage_" + voyageId + "_group";
            documents.put(root + "/threads/" + wall, Json.map("voyageID", voyageId, "displayName", Json.str(voyage, "name"),
                    "wall", Boolean.TRUE, "lastCreatedMessage", "", "users", Json.map(uid, Json.map("active", Boolean.TRUE))));
            Map<String, Object> user = Json.obj(documents.get(root + "/users/" + uid));
            if (user == null) {
                user = Json.map("uid", uid, "firstName", Json.str(owner, "first_name"), "lastName", Json.str(owner, "last_name"),
                        "userName", (Json.str(owner, "first_name") + " " + Json.str(owner, "last_name")).trim(), "threads", new LinkedHashMap<>());
                documents.put(root + "/users/" + uid, user);
            }
            Json.obj(user.get("threads")).put(voyageId, Json.map(wall, 1L));
        }
        return json(200, Json.map("documents", documents));
    }

    private Reply partnerSso(Request rq) {
        Map<String, Object> user = findUser("authentication_token", rq.query.get("token"));
        if (user == null) {
            return message(401, "Unknown token");
        }
        String destination = rq.query.containsKey("destination_url") ? rq.query.get("destination_url") : "https://www.partner-portal.example/";
        String ticket = UUID.randomUUID().toString();
        return json(200, Json.map("sso_link", destination + (destination.contains("?") ? "&" : "?") + "sso_ticket=" + ticket,
                "username", rq.query.containsKey("username") ? rq.query.get("username") : user.get("username")));
    }

    // ------------------------------------------------------------------ REST: transports, accommodations, expenses, bindings, tracking

    private Map<Integer, Map<String, Object>> collection(String kind) {
        Map<Integer, Map<String, Object>> c = rest.get(kind);
        if (c == null) {
            c = new LinkedHashMap<>();
            rest.put(kind, c);
        }
        return c;
    }

    /**
     * GET /v1/guides/<id>/flights?carrier=&flight_number=&date=yyyy-MM-dd: the flights this server holds
     * (those of the stored voyages and the flight transports added since) of that carrier (IATA code or
     * name), number (with or without an airline designator) and departure day, as a JSON array.
     */
    private Reply flights(Request rq) {
        String carrier = rq.query.getOrDefault("carrier", "").trim();
        String number = rq.query.getOrDefault("flight_number", "").trim().toUpperCase(Locale.US);
        String date = rq.query.getOrDefault("date", "").trim();
        List<Map<String, Object>> held = new ArrayList<>();
        for (Map<String, Object> voyage : voyages.values()) {
            Map<String, Object> items = Json.obj(Json.obj(voyage.get("document")).get("transports"));
            for (Object item : items == null ? new ArrayList<>() : items.values()) {
                held.add(Json.obj(item));
            }
        }
        held.addAll(collection("transports").values());
        List<Object> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> flight : held) {
            Map<String, Object> by = Json.obj(flight.get("carrier"));
            String code = by == null ? "" : Json.str(by, "iata");
            String flightNumber = Json.str(flight, "flightNumber").toUpperCase(Locale.US);
            boolean sameCarrier = by != null && (code.equalsIgnoreCase(carrier) || Json.str(by, "name").equalsIgnoreCase(carrier));
            // the number with or without an airline designator in front ("101", "DA101", "LN101")
            boolean sameNumber = flightNumber.replaceFirst("^[A-Z]{2}", "").equals(number.replaceFirst("^[A-Z]{2}", ""));
            if (sameCarrier && sameNumber && Json.str(flight, "departureTime").startsWith(date)
                    && seen.add(code + flightNumber + Json.str(flight, "departureTime"))) {
                Map<String, Object> copy = Json.obj(Json.copy(flight));
                copy.keySet().removeAll(Arrays.asList("id", "voyage_id", "user_id", "created_at", "updated_at"));
                // the search answers its times with milliseconds (yyyy-MM-dd'T'HH:mm:ss.SSS)
                for (String time : new String[]{"departureTime", "arrivalTime"}) {
                    copy.put(time, (Json.str(copy, time) + ".000").substring(0, Math.min(23, Json.str(copy, time).length() + 4)));
                }
                found.add(copy);
            }
        }
        return json(200, found);
    }

    private Reply restApi(Request rq) {
        String[] seg = rq.path.substring(1).split("/");
        // /v1/bindings[/<guide id>]
        if (seg.length >= 2 && seg[0].equals("v1") && seg[1].equals("bindings")) {
            return binding(rq);
        }
        // /v1/guides/<id>/<kind>[/<item id> | /send_to_email]
        if (seg.length < 4 || !seg[0].equals("v1") || !seg[1].equals("guides")) {
            return message(404, "Unknown path " + rq.path);
        }
        Map<String, Object> user = basicUser(rq.headers);
        if (user == null) {
            return message(401, "Authentication required");
        }
        int owner;
        try {
            owner = Integer.parseInt(seg[2]);
        } catch (NumberFormatException e) {
            return message(404, "Unknown guide " + seg[2]);
        }
        String kind = seg[3];
        if (kind.equals("tracking")) {
            return json(200, Json.map("tracking", Json.copy(tracking)));
        }
        if (kind.equals("flights")) {
            return flights(rq);
        }
        if (!kind.equals("transports") && !kind.equals("accommodations") && !kind.equals("expenses")) {
            return message(404, "Unknown path " + rq.path);
        }
        String single = kind.substring(0, kind.length() - 1);
        Map<Integer, Map<String, Object>> items = collection(kind);
        long now = System.currentTimeMillis() / 1000L;
        // the app reads an expense's updated_at as yyyy-MM-dd'T'HH:mm:ss'Z' (GMT)
        Object updated = kind.equals("expenses") ? isoDate(now) + "Z" : now;
        if (seg.length == 4) {
            if ("GET".equals(rq.method)) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> item : items.values()) {
                    if (Json.num(item, "voyage_id") == owner && Json.str(item, "user_id").equals(Json.str(user, "id"))) {
                        list.add(item);
                    }
                }
                Map<String, Object> answer = Json.map(single, list);
                if (kind.equals("expenses")) {
                    answer.putAll(Json.obj(Json.copy(expenseReference)));
                }
                return json(200, answer);
            }
            if ("POST".equals(rq.method)) {
                Map<String, Object> item = unwrap(rq.json(), single);
                if (item == null) {
                    return message(422, "The body must be a JSON object");
                }
                int id = ids.incrementAndGet();
                item.put("id", (long) id);
                item.put("user_id", user.get("id"));
                if (owner > 0 || !item.containsKey("voyage_id")) {
                    item.put("voyage_id", (long) owner);
                }
                // a transport or accommodation posted under guide -1 joins the user's current (first) voyage
                for (Map.Entry<Integer, Map<String, Object>> v : voyages.entrySet()) {
                    if (owner <= 0 && !kind.equals("expenses") && Json.num(item, "voyage_id") <= 0
                            && Json.str(v.getValue(), "owner").equals(Json.str(user, "id"))) {
                        item.put("voyage_id", (long) v.getKey());
                    }
                }
                item.put("created_at", now);
                item.put("updated_at", updated);
                flatten(kind, item);
                items.put(id, item);
                return json(201, Json.map(single, item));
            }
            return message(405, "Method not allowed");
        }
        if (seg[4].equals("send_to_email") && kind.equals("expenses") && "POST".equals(rq.method)) {
            Map<String, Object> body = rq.json();
            String email = Json.str(body, "email");
            if (!email.contains("@")) {
                return message(422, "Please enter a valid email");
            }
            Map<String, Object> totals = new LinkedHashMap<>();
            int count = 0;
            for (Map<String, Object> item : items.values()) {
                if (Json.num(item, "voyage_id") == owner && Json.str(item, "user_id").equals(Json.str(user, "id"))) {
                    count++;
                    String currency = Json.str(item, "currency_id");
                    Object amount = item.get("amount");
                    double sum = (totals.get(currency) instanceof Number ? ((Number) totals.get(currency)).doubleValue() : 0)
                            + (amount instanceof Number ? ((Number) amount).doubleValue() : 0);
                    totals.put(currency, sum);
                }
            }
            Map<String, Object> report = Json.map("voyage_id", (long) owner, "expenses", (long) count,
                    "totals_by_currency_id", totals, "language", Json.str(body, "language"));
            outbox.add(Json.map("type", "expense_report", "to", email, "report", report));
            return json(200, Json.map("result", Json.map("message", "The report was sent to " + email), "report", report));
        }
        int id;
        try {
            id = Integer.parseInt(seg[4]);
        } catch (NumberFormatException e) {
            return message(404, "Unknown path " + rq.path);
        }
        Map<String, Object> item = items.get(id);
        if (item == null || !Json.str(item, "user_id").equals(Json.str(user, "id"))) {
            return message(404, "No such " + single);
        }
        switch (rq.method) {
            case "GET":
                return json(200, Json.map(single, item));
            case "PUT": {
                Map<String, Object> changes = unwrap(rq.json(), single);
                if (changes == null) {
                    return message(422, "The body must be a JSON object");
                }
                changes.remove("id");
                changes.remove("user_id");
                item.putAll(changes);
                item.put("updated_at", updated);
                flatten(kind, item);
                return json(200, Json.map(single, item));
            }
            case "DELETE":
                items.remove(id);
                return json(200, Json.map(single, Json.map("id", (long) id, "deleted", Boolean.TRUE)));
            default:
                return message(405, "Method not allowed");
        }
    }

    /**
     * A transport as the app's edit form reads it back: its times (sent as departure_date/arrival_date)
     * as departure/arrival (yyyy-MM-dd'T'HH:mm:ss), its places (departure_location/arrival_location) as
     * departure_lat/_lng and arrival_lat/_lng.
     */
    private static void flatten(String kind, Map<String, Object> item) {
        for (String end : kind.equals("transports") ? new String[]{"departure", "arrival"} : new String[0]) {
            if (!Json.str(item, end + "_date").isEmpty()) {
                item.put(end, Json.str(item, end + "_date").replace("Z", ""));
            }
            Map<String, Object> at = Json.obj(item.get(end + "_location"));
            if (at != null) {
                item.put(end + "_lat", at.get("latitude"));
                item.put(end + "_lng", at.get("longitude"));
            }
        }
    }

    /** The item of a body that is either the item itself or {"<single>": item}. */
    private static Map<String, Object> unwrap(Map<String, Object> body, String single) {
        if (body == null) {
            return null;
        }
        Map<String, Object> inner = Json.obj(body.get(single));
        return inner != null && body.size() == 1 ? inner : body;
    }

    private Reply binding(Request rq) {
        if ("DELETE".equals(rq.method)) {
            if (basicUser(rq.headers) == null) {
                return message(401, "Authentication required");
            }
            String address = Json.str(rq.json(), "address");
            return bindings.remove(address) != null ? message(200, "Binding removed") : message(404, "No such binding");
        }
        if (!"POST".equals(rq.method)) {
            return message(405, "Method not allowed");
        }
        List<String> candidates = new ArrayList<>(keys);
        candidates.add(BINDING_KEY);
        Map<String, Object> dict = openDictionary(rq.headers.getFirst("X-mTrip-Dict"), candidates);
        if (dict == null) {
            return refused();
        }
        String address = Json.str(dict, "address");
        if (address.isEmpty() || Json.str(dict, "identity").isEmpty()) {
            return message(422, "address and identity are required");
        }
        boolean known = bindings.containsKey(address);
        bindings.put(address, dict);
        // the app keeps its copy of the binding only on a 200
        return message(200, known ? "Binding updated" : "Binding created");
    }

    // ------------------------------------------------------------------ push send (fcm/send)

    private Reply fcmSend(Request rq) {
        if (!rq.path.equals("/fcm/send") || !"POST".equals(rq.method)) {
            return message(404, "Unknown path " + rq.path);
        }
        String auth = rq.headers.getFirst("Authorization");
        // Any non-empty value after "key=" passes, so the server key is never verified, unlike
        // FCM, which answers 401 for a server key it does not recognise.
        if (auth == null || !auth.startsWith("key=") || auth.length() <= 4) {
            return message(401, "Missing server key");
        }
        Map<String, Object> body = rq.json();
        if (body == null || (Json.str(body, "condition").isEmpty() && Json.str(body, "to").isEmpty())) {
            return json(400, Json.map("error", "InvalidParameters"));
        }
        long id = ids.incrementAndGet();
        outbox.add(Json.map("type", "push", "message_id", id, "message", body));
        // Every accepted send gets back only a message_id, the shape FCM's legacy API uses for
        // topic and condition messages. FCM answers a send to a single registration token with
        // multicast_id, success, failure and results instead, so that shape never appears here.
        return json(200, Json.map("message_id", id));
    }

    // ------------------------------------------------------------------ weather (data/2.5)

    /**
     * The Places lookups, in the Places web service's form: /maps/api/place/autocomplete/json?input=
     * (the places whose name and address hold every word typed) and /maps/api/place/details/json?placeid=.
     */
    private Reply places(Request rq) {
        // Neither Places lookup reads or checks a key parameter, unlike the Places web service,
        // which answers REQUEST_DENIED when the key is missing or not valid. Matching here is
        // plain substring search over the seeded name and address, with no ranking.
        if (rq.path.equals("/maps/api/place/autocomplete/json")) {
            String input = rq.query.containsKey("input") ? rq.query.get("input").trim().toLowerCase(Locale.US) : "";
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> place : places) {
                String text = (Json.str(place, "name") + " " + Json.str(place, "formatted_address")).toLowerCase(Locale.US);
                boolean matches = !input.isEmpty();
                for (String word : input.split("\\s+")) {
                    matches &= text.contains(word);
                }
                if (matches) {
                    found.add(Json.map("place_id", place.get("place_id"),
                            "description", Json.str(place, "name") + ", " + Json.str(place, "formatted_address"),
                            "structured_formatting", Json.map("main_text", place.get("name"), "secondary_text", place.get("formatted_address"))));
                }
            }
            return json(200, Json.map("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", found));
        }
        if (rq.path.equals("/maps/api/place/details/json")) {
            for (Map<String, Object> place : places) {
                // The details answer is the whole seeded place record copied as the result, so it
                // holds exactly the fields places.json gives. The Places service fills in its own
                // fixed set of fields.
                if (Json.str(place, "place_id").equals(rq.query.get("placeid"))) {
                    return json(200, Json.map("status", "OK", "result", Json.copy(place)));
                }
            }
            return json(200, Json.map("status", "NOT_FOUND"));
        }
        return message(404, "Unknown path " + rq.path);
    }

    private Reply weather(Request rq) {
        String appid = rq.query.get("appid");
        // Any non-empty appid is accepted here and the key itself is never looked up, unlike
        // OpenWeatherMap, which answers 401 with "Invalid API key" for a key it does not know.
        // Only a missing or blank appid gets that 401 in this stub.
        if (appid == null || appid.trim().isEmpty()) {
            return json(401, Json.map("cod", 401L, "message", "Invalid API key"));
        }
        Map<String, Object> city = null;
        if (rq.query.containsKey("q")) {
            String[] q = rq.query.get("q").split(",");
            for (Map<String, Object> c : weather) {
                if (Json.str(c, "name").equalsIgnoreCase(q[0].trim())
                        && (q.length < 2 || Json.str(c, "country").equalsIgnoreCase(q[1].trim()) || q[1].trim().isEmpty())) {
                    city = c;
                }
            }
            if (city == null) {
                for (Map<String, Object> c : weather) {
                    if (Json.str(c, "name").equalsIgnoreCase(q[0].trim())) {
                        city = c;
                    }
                }
            }
        } else if (rq.query.containsKey("lat") && rq.query.containsKey("lon")) {
            double lat = Double.parseDouble(rq.query.get("lat"));
            double lon = Double.parseDouble(rq.query.get("lon"));
            double best = Double.MAX_VALUE;
            for (Map<String, Object> c : weather) {
                Map<String, Object> coord = Json.obj(c.get("coord"));
                double d = Math.pow(number(coord, "lat") - lat, 2) + Math.pow(number(coord, "lon") - lon, 2);
                // A coordinate lookup only finds a seeded city whose squared distance in degrees
                // is under 4, about two degrees away, and otherwise falls through to the 404
                // below. OpenWeatherMap, by contrast, answers any valid latitude and longitude
                // with the weather at that point.
                if (d < best && d < 4.0) {
                    best = d;
                    city = c;
                }
            }
        }
        if (city == null) {
            return json(404, Json.map("cod", "404", "message", "city not found"));
        }
        String units = rq.query.containsKey("units") ? rq.query.get("units") : "standard";
        Map<String, Object> place = Json.map("id", city.get("id"), "name", city.get("name"), "coord", city.get("coord"),
                "country", city.get("country"));
        List<Object> days = Json.arr(city.get("days"));
        switch (rq.path) {
            case "/data/2.5/weather": {
                Map<String, Object> d = Json.obj(days.get(0));
                return json(200, Json.map("coord", city.get("coord"), "weather", Collections.singletonList(condition(d)),
                        "main", Json.map("temp", temp(number(d, "temp"), units), "temp_min", temp(number(d, "min"), units),
                                "temp_max", temp(number(d, "max"), units), "humidity", d.get("humidity")),
                        "dt", System.currentTimeMillis() / 1000L, "sys", Json.map("country", city.get("country")),
                        "id", city.get("id"), "name", city.get("name"), "cod", 200L));
            }
            case "/data/2.5/forecast/daily": {
                int cnt = rq.query.containsKey("cnt") ? Integer.parseInt(rq.query.get("cnt")) : 7;
                long day = (System.currentTimeMillis() / 86400000L) * 86400L + 43200L;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < cnt && i < days.size(); i++) {
                    Map<String, Object> d = Json.obj(days.get(i));
                    list.add(Json.map("dt", day + i * 86400L,
                            "temp", Json.map("day", temp(number(d, "temp"), units), "min", temp(number(d, "min"), units),
                                    "max", temp(number(d, "max"), units)),
                            "humidity", d.get("humidity"), "weather", Collections.singletonList(condition(d))));
                }
                return json(200, Json.map("city", place, "cod", "200", "cnt", (long) list.size(), "list", list));
            }
            case "/data/2.5/forecast/hourly": {
                long hour = (System.currentTimeMillis() / 3600000L) * 3600L;
                Map<String, Object> d = Json.obj(days.get(0));
                double min = number(d, "min");
                double max = number(d, "max");
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < 24; i++) {
                    long t = hour + i * 3600L;
                    int h = (int) ((t / 3600L) % 24);
                    // coolest at 05:00, warmest at 15:00
                    double f = (1 - Math.cos(Math.PI * ((h - 5 + 24) % 24) / 10.0)) / 2;
                    double value = h >= 5 && h <= 15 ? min + (max - min) * f : min + (max - min) * ((24 - ((h + 24 - 15) % 24)) / 14.0) * 0.9;
                    list.add(Json.map("dt", t, "main", Json.map("temp", temp(value, units), "humidity", d.get("humidity")),
                            "weather", Collections.singletonList(condition(d))));
                }
                return json(200, Json.map("city", place, "cod", "200", "cnt", (long) list.size(), "list", list));
            }
            default:
                return json(404, Json.map("cod", "404", "message", "Internal error"));
        }
    }

    private static double number(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    private static Map<String, Object> condition(Map<String, Object> day) {
        return Json.map("id", day.get("condition_id"), "main", day.get("main"), "description", day.get("description"),
                "icon", day.get("icon"));
    }

    /** A seeded Celsius value in the requested units. */
    private static double temp(double celsius, String units) {
        double v = "imperial".equals(units) ? celsius * 9 / 5 + 32 : "metric".equals(units) ? celsius : celsius + 273.15;
        return Math.round(v * 100) / 100.0;
    }

    // ------------------------------------------------------------------ files, images, uploads

    private Reply files(Request rq) throws IOException {
        String key = rq.host + rq.path;
        // A PUT is stored with no check of the Authorization header or the request signature,
        // whereas S3 refuses an unsigned or wrongly signed PutObject with 403. The x-amz-acl value
        // is only recorded for getGrant and has no effect on who may read the object.
        if ("PUT".equals(rq.method)) {
            // picture uploads (S3 PutObject, path-style: /<bucket>/<key>)
            byte[] data = rq.body;
            String sha = rq.headers.getFirst("x-amz-content-sha256");
            String encoding = rq.headers.getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                data = decodeAwsChunked(data);
            }
            uploads.put(key, data);
            grants.put(key, String.valueOf(rq.headers.getFirst("x-amz-acl")));
            Reply reply = new Reply(200, null, new byte[0]);
            reply.headers.put("ETag", "\"" + md5Hex(data) + "\"");
            return reply;
        }
        if ("DELETE".equals(rq.method)) {
            // S3 DeleteObject (path-style): S3 answers 204 whether or not the key existed
            uploads.remove(key);
            grants.remove(key);
            return new Reply(204, null, new byte[0]);
        }
        if (!"GET".equals(rq.method) && !"HEAD".equals(rq.method)) {
            return message(405, "Method not allowed");
        }
        byte[] uploaded = uploads.get(key);
        if (uploaded != null) {
            // An uploaded object is always served back as application/octet-stream, whatever
            // Content-Type it was put with. S3, by contrast, returns the Content-Type stored with
            // the object.
            return new Reply(200, "application/octet-stream", uploaded);
        }
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, URLDecoder.decode(key, "UTF-8")).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            return message(404, "Not found");
        }
        if (file.isFile()) {
            return new Reply(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
        // a zip of a seeded folder, e.g. .../Store/guide_data.zip from .../Store/guide_data/
        if (file.getName().endsWith(".zip")) {
            File folder = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 4));
            if (folder.isDirectory()) {
                return new Reply(200, "application/zip", zip(folder));
            }
        }
        // images: cdn.images.example/img/<size>/original/<name>, graph.facebook.com avatars, store graphics
        if ((rq.host.equals("cdn.images.example") && rq.path.startsWith("/img/")) || rq.host.equals("graph.facebook.com")
                || (rq.host.equals("update.company.example") && rq.path.startsWith("/graphics/"))) {
            String[] seg = rq.path.split("/");
            int size = 64;
            if (seg.length > 2) {
                try {
                    size = Math.max(8, Math.min(1024, Integer.parseInt(seg[2])));
                } catch (NumberFormatException e) {
                    size = 64;
                }
            }
            return new Reply(200, "image/png", picture(rq.path, size));
        }
        // A key that is neither uploaded nor seeded gets this server's JSON 404 message, not the
        // XML NoSuchKey error body S3 returns for a missing object.
        return message(404, "Not found: " + key);
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...". */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String head = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int semi = head.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? head : head.substring(0, semi)).trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".json")) {
            return "application/json";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".zip")) {
            return "application/zip";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            addToZip(zip, folder, "");
        }
        return out.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** A square PNG of the requested size whose colour is derived from the image name. */
    private static byte[] picture(String name, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int h = name.hashCode();
        g.setColor(new Color(0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.drawRect(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
