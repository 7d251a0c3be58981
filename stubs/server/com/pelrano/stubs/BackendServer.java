package com.pelrano.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (which can't be had): every endpoint of api/services, the version
 * file, the directory search and the branding, page and media files, on 127.0.0.1, working on
 * in-memory state loaded from stubs/data/backend.json ("{base}" there becomes this server's URL).
 * Control calls under /stub/ set account states, replace the version file, add admin chat
 * messages and read the CTL log.
 */
public class BackendServer {
    static final int OK = 100000;
    static final int INVALID_INPUT = 100001;
    static final int INVALID_INTELLICODE = 100003;
    static final int NO_CHAT_HISTORY = 100017;
    static final int INVALID_ACCESS_CODE = 40030010;
    static final String SEARCH_PATH = "/cloudsearch/2013-01-01/search";
    static final int INBOX_NEW = 1, INBOX_READ = 2, INBOX_DELETED = 5;
    private static final Map<String, Integer> STATE_CODES = Map.of("suspended", 60010020,
            "deactivated", 60030020, "deactivated_v2", 100022, "maintenance", 110210020);
    private static final Map<String, String> STATE_MESSAGES = Map.of(
            "suspended", "This organization's account is suspended.",
            "deactivated", "Your account has been deactivated.",
            "deactivated_v2", "Your account has been deactivated.",
            "maintenance", "The service is under maintenance. Please try again later.");

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JsonObject> orgs = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> incidents = new LinkedHashMap<>();
    private final JsonArray ctlLog = new JsonArray();
    private final Map<String, String> languages = new java.util.concurrent.ConcurrentHashMap<>();
    private final JsonObject seed;
    private final S3Storage s3 = new S3Storage();
    private JsonElement versionFile;
    private long nextUserId = 1;
    private long nextIncidentId = 100001;
    private long nextMessageId = 1;
    private XmppAdmin chatAdmin;

    public BackendServer(int port) throws IOException {
        this(port, Paths.get(System.getProperty("pelrano.seed", "stubs/data/backend.json")));
    }

    public BackendServer(int port, Path seedFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8).replace("{base}", base);
        seed = JsonParser.parseString(text).getAsJsonObject();
        load();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public String getUrl() {
        return base;
    }

    /** The Accept-Language header of the last request for the path ("null" without one), or null. */
    public String language(String path) {
        return languages.get(path);
    }

    /** The uploads the S3 stand-in took (the app's S3 client is pointed here by pelrano.s3). */
    public S3Storage s3() {
        return s3;
    }

    /** A copy of the incident as the stand-in holds it, or null. */
    public synchronized JsonObject incident(long id) {
        JsonObject rec = incidents.get(id);
        return rec == null ? null : rec.getAsJsonObject("incident").deepCopy();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (this) {
            if (chatAdmin != null) chatAdmin.stop();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = args.length > 1 ? new BackendServer(port, Paths.get(args[1])) : new BackendServer(port);
        System.out.println("Backend stand-in on " + server.getUrl());
    }

    private void load() {
        versionFile = seed.get("version");
        for (JsonElement e : seed.getAsJsonArray("organizations")) {
            JsonObject o = e.getAsJsonObject();
            orgs.put(o.getAsJsonObject("org").get("org_id").getAsLong(), o);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject user = u.getAsJsonObject("user");
            users.put(user.get("intellicode").getAsString(), u);
            nextUserId = Math.max(nextUserId, user.get("user_id").getAsLong() + 1);
            if (!u.has("inbox")) u.add("inbox", new JsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("incidents")) {
            JsonObject rec = e.getAsJsonObject();
            JsonObject incident = rec.getAsJsonObject("incident");
            long id = incident.get("id").getAsLong();
            if (!incident.has("attachments")) incident.add("attachments", new JsonArray());
            countAttachments(incident);
            JsonArray chat = new JsonArray();
            for (JsonElement m : rec.has("chat") ? rec.getAsJsonArray("chat") : new JsonArray()) {
                JsonObject s = m.getAsJsonObject();
                JsonObject msg = chatMessage(id, s.get("admin").getAsBoolean(), users.get(str(rec, "intellicode")),
                        str(s, "body"), str(s, "date"));
                msg.addProperty("read", s.has("read") && s.get("read").getAsBoolean());
                chat.add(msg);
            }
            rec.add("chat", chat);
            incidents.put(id, rec);
            nextIncidentId = Math.max(nextIncidentId, id + 1);
        }
    }

    // region HTTP

    private static final class ApiException extends RuntimeException {
        final int status;
        final int code;

        ApiException(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        languages.put(ex.getRequestURI().getPath(), String.valueOf(ex.getRequestHeaders().getFirst("Accept-Language")));
        if ("PUT".equals(ex.getRequestMethod())) {
            s3.handle(ex);
            return;
        }
        Reply reply;
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        new String(body, StandardCharsets.UTF_8));
            }
        } catch (ApiException e) {
            JsonObject err = new JsonObject();
            err.addProperty("code", e.code);
            err.addProperty("title", "Error");
            err.addProperty("message", e.getMessage());
            reply = Reply.json(e.status, err);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("code", 100005);
            err.addProperty("message", String.valueOf(e));
            reply = Reply.json(500, err);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply route(String method, String path, String query, String bodyText) {
        if ("GET".equals(method)) {
            if (path.equals("/statuschecknew.json")) return Reply.json(200, versionFile);
            if (path.equals("/v5/org_search")) return ok(obj("url", base + SEARCH_PATH));
            if (path.equals(SEARCH_PATH)) return Reply.json(200, search(queryParams(query)));
            if (path.equals("/stub/ctl_log")) return ok(ctlLog);
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                return new Reply(200, "image/png", StubImages.png(path.substring(8, path.length() - 4)));
            }
            if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                return new Reply(200, "video/mp4", StubImages.mp4Header());
            }
            if (path.startsWith("/pages/") && seed.getAsJsonObject("pages").has(path.substring(7))) {
                return new Reply(200, "text/html; charset=utf-8",
                        seed.getAsJsonObject("pages").get(path.substring(7)).getAsString().getBytes(StandardCharsets.UTF_8));
            }
            throw new ApiException(404, 40400, "Not found: " + path);
        }
        if (!"POST".equals(method)) throw new ApiException(405, 40500, "Method not allowed");
        JsonObject body = parseObject(bodyText);
        Matcher m = Pattern.compile("/v5/intellicodes/(register|incidents)/(\\d+)(/view)?").matcher(path);
        if (m.matches()) {
            long id = Long.parseLong(m.group(2));
            if (m.group(1).equals("register")) {
                if (m.group(3) == null) return register(org(id));
            } else {
                return m.group(3) == null ? updateIncident(id, body) : viewIncident(id, body);
            }
        }
        switch (path) {
            case "/v5/intellicodes/register": return registerByAccessCode(body);
            case "/v5/devices/logouts": return logout(body);
            case "/v5/intellicodes/accept_terms_of_use": return acceptTerms(body);
            case "/v5/intellicodes/check_in": return checkIn(body);
            case "/v5/intellicodes/inbox/list": return inboxList(body);
            case "/v5/intellicodes/inbox/count": return inboxCount(body);
            case "/v5/intellicodes/inbox/get_inbox_message": return inboxGet(body);
            case "/v5/intellicodes/inbox/get_message_url": return inboxUrl(body);
            case "/v5/intellicodes/inbox/update":
            case "/v5/intellicodes/inbox/delete": return inboxUpdate(body);
            case "/v5/intellicodes/incidents": return submitIncident(body);
            case "/v5/intellicodes/incidents/lookup": return lookupIncident(body);
            case "/v5/intellicodes/incidents/list": return listIncidents(body);
            case "/v5/intellicodes/incidents/questions": return questions(body);
            case "/v5/intellicodes/ctl": return ctl(body);
            case "/v5/intellicodes/getchathistory": return chatHistory(body);
            case "/v5/intellicodes/getunreadcount": return unreadChatCount(body);
            case "/v5/intellicodes/updatemsgs": return markChatRead(body);
            case "/v5/intellicodes/resources": return resources(body);
            case "/stub/account_state": return setAccountState(body);
            case "/stub/version": versionFile = body; return ok(null);
            case "/stub/chat_message": return addAdminMessage(body);
            default: throw new ApiException(404, 40400, "Not found: " + path);
        }
    }

    private Reply ok(JsonElement data) {
        JsonObject env = new JsonObject();
        env.addProperty("code", OK);
        env.addProperty("message", "Success");
        env.add("data", data);
        return Reply.json(200, env);
    }

    private Reply encrypted(JsonObject user, JsonElement data) {
        return ok(new JsonPrimitive(StubCrypto.encrypt(data.toString(), key(user), iv(user))));
    }

    private static JsonObject parseObject(String text) {
        if (text.trim().isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiException(400, INVALID_INPUT, "Invalid input");
        }
    }

    private static Map<String, String> queryParams(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    // endregion

    // region users, organizations and encryption

    private JsonObject org(long id) {
        JsonObject o = orgs.get(id);
        if (o == null) throw new ApiException(404, INVALID_INPUT, "Unknown organization " + id);
        return o;
    }

    /**
     * An organization's own part or, where it has none, the seed's default.
     */
    private JsonElement part(JsonObject org, String name) {
        JsonElement e = org.has(name) ? org.get(name) : seed.getAsJsonObject("defaults").get(name);
        return e == null ? null : e.deepCopy();
    }

    private JsonObject orgOf(JsonObject user) {
        return org(user.get("org_id").getAsLong());
    }

    private static byte[] key(JsonObject user) {
        JsonObject u = user.getAsJsonObject("user");
        return StubCrypto.userKey(str(u, "intellicode"), str(u, "salt"));
    }

    private static byte[] iv(JsonObject user) {
        JsonObject u = user.getAsJsonObject("user");
        return StubCrypto.userIv(str(u, "intellicode"), str(u, "salt"));
    }

    private void checkState(String state) {
        if (state != null && STATE_CODES.containsKey(state)) {
            throw new ApiException(state.equals("maintenance") ? 503 : 403, STATE_CODES.get(state),
                    STATE_MESSAGES.get(state));
        }
    }

    private JsonObject user(String intellicode) {
        JsonObject user = intellicode == null ? null : users.get(intellicode);
        if (user == null) throw new ApiException(401, INVALID_INTELLICODE, "Invalid intellicode");
        checkState(str(user, "state"));
        checkState(str(orgOf(user), "state"));
        return user;
    }

    /**
     * The request's user (by its clear intellicode) and its "data" decrypted with that user's key.
     */
    private JsonObject[] userRequest(JsonObject body) {
        JsonObject user = user(str(body, "intellicode"));
        try {
            return new JsonObject[]{user, parseObject(StubCrypto.decrypt(str(body, "data"), key(user), iv(user)))};
        } catch (RuntimeException e) {
            throw new ApiException(400, INVALID_INPUT, "Invalid input: data can't be decrypted");
        }
    }

    private JsonObject userData(JsonObject user) {
        JsonObject org = orgOf(user);
        JsonObject d = new JsonObject();
        d.add("user", user.get("user").deepCopy());
        d.add("organization", org.get("org").deepCopy());
        for (String name : new String[]{"configuration", "branding", "help_contacts", "ctl_info"}) {
            JsonElement e = part(org, name);
            if (e != null) d.add(name, e);
        }
        d.add("messenger", messenger(user));
        return d;
    }

    private JsonObject messenger(JsonObject user) {
        JsonObject m = seed.getAsJsonObject("chat").deepCopy();
        m.add("self", user.get("chat").deepCopy());
        return m;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String now() {
        return date(System.currentTimeMillis());
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // endregion

    // region account

    private Reply registerByAccessCode(JsonObject body) {
        String code = str(body, "access_code");
        for (JsonObject org : orgs.values()) {
            if (code != null && code.trim().equalsIgnoreCase(str(org, "access_code"))) return register(org);
        }
        throw new ApiException(404, INVALID_ACCESS_CODE, "The access code is not valid.");
    }

    /**
     * A parent organization answers with all organizations below it, for the user to pick one;
     * any other makes a new user (intellicode, salt, chat account) in it.
     */
    private Reply register(JsonObject org) {
        checkState(str(org, "state"));
        long orgId = org.getAsJsonObject("org").get("org_id").getAsLong();
        JsonArray children = new JsonArray();
        addDescendants(orgId, children);
        if (children.size() > 0) {
            JsonObject d = new JsonObject();
            d.add("organizations", children);
            d.addProperty("parent_org_id", orgId);
            d.addProperty("parent_org_name", str(org.getAsJsonObject("org"), "org_name"));
            return ok(d);
        }
        long id = nextUserId++;
        JsonObject u = new JsonObject();
        u.addProperty("user_id", id);
        u.addProperty("intellicode", java.util.UUID.randomUUID().toString());
        u.addProperty("salt", token(8));
        JsonObject chat = new JsonObject();
        chat.addProperty("username", "user" + id);
        chat.addProperty("password", token(6));
        addChatAccount(str(chat, "username"), str(chat, "password"));
        JsonObject user = new JsonObject();
        user.add("user", u);
        user.addProperty("org_id", orgId);
        user.add("chat", chat);
        user.add("inbox", new JsonObject());
        users.put(str(u, "intellicode"), user);
        return ok(userData(user));
    }

    private void addDescendants(long parentId, JsonArray out) {
        for (JsonObject o : orgs.values()) {
            if (!o.has("parent_org_id") || o.get("parent_org_id").getAsLong() != parentId) continue;
            JsonObject child = o.getAsJsonObject("org").deepCopy();
            long id = child.get("org_id").getAsLong();
            JsonArray below = new JsonArray();
            addDescendants(id, below);
            child.addProperty("parent_org_id", parentId);
            child.addProperty("is_parent", below.size() > 0);
            out.add(child);
            out.addAll(below);
        }
    }

    private Reply checkIn(JsonObject body) {
        String intellicode;
        try {
            intellicode = str(parseObject(StubCrypto.decrypt(str(body, "data"), StubCrypto.CHECKIN_KEY,
                    StubCrypto.CHECKIN_IV)), "intellicode");
        } catch (RuntimeException e) {
            throw new ApiException(400, INVALID_INPUT, "Invalid input: data can't be decrypted");
        }
        JsonObject user = user(intellicode);
        return ok(new JsonPrimitive(StubCrypto.encrypt(userData(user).toString(), StubCrypto.CHECKIN_KEY,
                StubCrypto.CHECKIN_IV)));
    }

    private Reply acceptTerms(JsonObject body) {
        user(str(body, "intellicode"));
        return ok(null);
    }

    private Reply logout(JsonObject body) {
        JsonObject user = user(str(body, "intellicode"));
        JsonObject data;
        try {
            data = parseObject(StubCrypto.decrypt(str(body, "data"), key(user), Base64.getDecoder().decode(str(body, "iv"))));
        } catch (RuntimeException e) {
            throw new ApiException(400, INVALID_INPUT, "Invalid input: data can't be decrypted");
        }
        if (!str(body, "intellicode").equals(str(data, "intellicode"))) {
            throw new ApiException(400, INVALID_INPUT, "Invalid input");
        }
        users.remove(str(body, "intellicode"));
        return ok(null);
    }

    private Reply setAccountState(JsonObject body) {
        String state = str(body, "state");
        if (!"active".equals(state) && !STATE_CODES.containsKey(state)) {
            throw new ApiException(400, INVALID_INPUT, "state: active, " + STATE_CODES.keySet());
        }
        JsonObject target = body.has("intellicode") ? users.get(str(body, "intellicode"))
                : body.has("org_id") ? orgs.get(body.get("org_id").getAsLong()) : null;
        if (target == null) throw new ApiException(404, INVALID_INPUT, "No such user or organization");
        target.addProperty("state", state);
        return ok(null);
    }

    // endregion

    // region directory search

    /**
     * CloudSearch-shaped answer: every "~"-separated term (stars stripped) must occur in one of the
     * q.options fields; a field's weight (name^w) adds to the score.
     */
    private JsonObject search(Map<String, String> p) {
        // Unlike Amazon CloudSearch, whose simple parser matches whole analysed terms (a trailing
        // * matching a prefix) and reads ~ as a fuzzy or proximity modifier, this stub splits q on
        // ~, drops every *, and keeps an organization only if each remaining term occurs anywhere
        // inside one of the fields, case-insensitively; the term ark matches Park here, but not in
        // CloudSearch.
        String q = p.get("q");
        if (q == null) throw new ApiException(400, INVALID_INPUT, "q is required");
        Map<String, Integer> fields = new LinkedHashMap<>();
        // Only the quoted field names and their ^weights are read from q.options; other options
        // such as defaultOperator are not honoured, so terms are always combined with AND, where
        // CloudSearch would apply an or operator.
        Matcher fm = Pattern.compile("'([a-z_]+)(?:\\^(\\d+))?'").matcher(p.getOrDefault("q.options", ""));
        while (fm.find()) {
            if (!fm.group(1).equals("and")) fields.put(fm.group(1), fm.group(2) == null ? 1 : Integer.parseInt(fm.group(2)));
        }
        if (fields.isEmpty()) for (String f : new String[]{"org_name", "account_name", "address", "city", "state"}) fields.put(f, 1);
        List<String> terms = new ArrayList<>();
        for (String t : q.split("~")) {
            String term = t.replace("*", "").trim().toLowerCase(Locale.ROOT);
            if (!term.isEmpty()) terms.add(term);
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : orgs.values()) {
            JsonObject doc = o.has("directory") ? o.getAsJsonObject("directory").deepCopy() : new JsonObject();
            doc.addProperty("org_id", o.getAsJsonObject("org").get("org_id").getAsString());
            doc.addProperty("org_name", str(o.getAsJsonObject("org"), "org_name"));
            // The score is only the sum of the weights of the fields that contain each term, not
            // CloudSearch's relevance ranking: with fields org_name^3 and city, a term found in
            // both adds 3 + 1 = 4.
            int score = 0;
            boolean all = true;
            for (String term : terms) {
                int s = 0;
                for (Map.Entry<String, Integer> f : fields.entrySet()) {
                    String v = str(doc, f.getKey());
                    if (v != null && v.toLowerCase(Locale.ROOT).contains(term)) s += f.getValue();
                }
                all &= s > 0;
                score += s;
            }
            if (!all) continue;
            doc.addProperty("_score", String.valueOf(score));
            hits.add(doc);
        }
        hits.sort((a, b) -> Integer.compare(Integer.parseInt(str(b, "_score")), Integer.parseInt(str(a, "_score"))));
        int size = Integer.parseInt(p.getOrDefault("size", "10"));
        String ret = p.get("return");
        JsonArray hitArray = new JsonArray();
        for (JsonObject doc : hits.subList(0, Math.min(size, hits.size()))) {
            JsonObject fieldsOut = new JsonObject();
            for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
                if (ret == null || ("," + ret + ",").contains("," + e.getKey() + ",")) fieldsOut.add(e.getKey(), e.getValue());
            }
            JsonObject hit = new JsonObject();
            hit.addProperty("id", str(doc, "org_id"));
            hit.add("fields", fieldsOut);
            hitArray.add(hit);
        }
        JsonObject status = new JsonObject();
        status.addProperty("rid", token(6));
        status.addProperty("time-ms", 1);
        JsonObject hitsObj = new JsonObject();
        hitsObj.addProperty("found", hits.size());
        // The start parameter is ignored, so this stub always returns the first hits and reports
        // start as 0, whereas CloudSearch skips that many hits before the page.
        hitsObj.addProperty("start", 0);
        hitsObj.add("hit", hitArray);
        JsonObject result = new JsonObject();
        result.add("status", status);
        result.add("hits", hitsObj);
        return result;
    }

    // endregion

    // region inbox

    /** The user's inbox as the stand-in lists it (deleted messages left out): message id to status. */
    public synchronized Map<String, Integer> inboxOf(String intellicode) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (JsonObject msg : inbox(users.get(intellicode))) out.put(str(msg, "message_id"), msg.get("message_status_id").getAsInt());
        return out;
    }

    private JsonObject[] broadcast(JsonObject user, String messageId) {
        JsonElement list = part(orgOf(user), "broadcasts");
        for (JsonElement e : list == null ? new JsonArray() : list.getAsJsonArray()) {
            JsonObject rec = e.getAsJsonObject();
            if (str(rec.getAsJsonObject("message"), "message_id").equals(messageId)) {
                return new JsonObject[]{rec, inboxMessage(user, rec)};
            }
        }
        throw new ApiException(404, INVALID_INPUT, "Message not found");
    }

    private static JsonObject inboxMessage(JsonObject user, JsonObject rec) {
        JsonObject msg = rec.getAsJsonObject("message").deepCopy();
        JsonElement status = user.getAsJsonObject("inbox").get(str(msg, "message_id"));
        msg.addProperty("message_status_id", status == null ? INBOX_NEW : status.getAsInt());
        msg.addProperty("mime_type", rec.has("attachment") ? rec.getAsJsonObject("attachment").get("mime_type").getAsInt() : 0);
        return msg;
    }

    private List<JsonObject> inbox(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement list = part(orgOf(user), "broadcasts");
        for (JsonElement e : list == null ? new JsonArray() : list.getAsJsonArray()) {
            JsonObject msg = inboxMessage(user, e.getAsJsonObject());
            if (msg.get("message_status_id").getAsInt() != INBOX_DELETED) out.add(msg);
        }
        return out;
    }

    private Reply inboxList(JsonObject body) {
        JsonObject user = userRequest(body)[0];
        JsonArray messages = new JsonArray();
        inbox(user).forEach(messages::add);
        return ok(obj("messages", messages));
    }

    private Reply inboxCount(JsonObject body) {
        JsonObject user = userRequest(body)[0];
        int count = 0;
        for (JsonObject msg : inbox(user)) if (msg.get("message_status_id").getAsInt() == INBOX_NEW) count++;
        return encrypted(user, obj("unread_count", count));
    }

    /**
     * Opening a message marks it read.
     */
    private Reply inboxGet(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject[] found = broadcast(r[0], str(r[1], "message_id"));
        if (found[1].get("message_status_id").getAsInt() == INBOX_NEW) {
            r[0].getAsJsonObject("inbox").addProperty(str(r[1], "message_id"), INBOX_READ);
            found[1].addProperty("message_status_id", INBOX_READ);
        }
        return ok(obj("message", found[1]));
    }

    private Reply inboxUrl(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject rec = broadcast(r[0], str(r[1], "message_id"))[0];
        if (!rec.has("attachment")) throw new ApiException(404, INVALID_INPUT, "The message has no attachment");
        return encrypted(r[0], rec.get("attachment"));
    }

    private Reply inboxUpdate(JsonObject body) {
        JsonObject[] r = userRequest(body);
        String id = str(r[1], "message_id");
        broadcast(r[0], id);
        String action = String.valueOf(str(r[1], "action"));
        int status = action.equals("read") ? INBOX_READ : action.equals("unread") ? INBOX_NEW
                : action.equals("delete") ? INBOX_DELETED : 0;
        if (status == 0) throw new ApiException(400, INVALID_INPUT, "Unknown action " + action);
        r[0].getAsJsonObject("inbox").addProperty(id, status);
        return ok(obj("message", broadcast(r[0], id)[1]));
    }

    // endregion

    // region incidents

    private JsonObject ownIncident(JsonObject user, long id) {
        JsonObject rec = incidents.get(id);
        if (rec == null || !str(user.getAsJsonObject("user"), "intellicode").equals(str(rec, "intellicode"))) {
            throw new ApiException(404, INVALID_INPUT, "Incident " + id + " not found");
        }
        return rec;
    }

    private static JsonObject incidentOut(JsonObject rec) {
        JsonObject incident = rec.getAsJsonObject("incident").deepCopy();
        incident.addProperty("message_count", rec.getAsJsonArray("chat").size());
        return incident;
    }

    private JsonObject incidentWrapper(JsonObject user, JsonObject rec) {
        JsonObject w = obj("incident", incidentOut(rec));
        JsonObject org = orgOf(user);
        JsonElement branding = part(org, "branding");
        if (bool(org.getAsJsonObject("org"), "is_off_hours") && branding != null) {
            w.add("after_hours_message", branding.getAsJsonObject().get("out_of_office_message"));
        }
        return w;
    }

    private Reply submitIncident(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject org = orgOf(r[0]).getAsJsonObject("org");
        if (!bool(org, "is_reporting_enabled")) {
            throw new ApiException(403, INVALID_INPUT, "Reporting is disabled for this organization");
        }
        JsonObject incident = r[1].has("incident") ? r[1].getAsJsonObject("incident").deepCopy() : null;
        if (incident == null) throw new ApiException(400, INVALID_INPUT, "incident is required");
        long id = nextIncidentId++;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        incident.addProperty("id", id);
        incident.add("org_id", org.get("org_id"));
        incident.add("org_name", org.get("org_name"));
        incident.addProperty("incident_status", "Open");
        incident.addProperty("retrieval_code", code.toString());
        incident.addProperty("created_date", now());
        incident.addProperty("last_updated_date", now());
        if (!incident.has("attachments")) incident.add("attachments", new JsonArray());
        countAttachments(incident);
        JsonObject rec = new JsonObject();
        rec.add("incident", incident);
        rec.addProperty("intellicode", str(r[0].getAsJsonObject("user"), "intellicode"));
        rec.addProperty("source_id", r[1].has("source_id") ? r[1].get("source_id").getAsInt() : 0);
        rec.add("chat", new JsonArray());
        incidents.put(id, rec);
        return encrypted(r[0], incidentWrapper(r[0], rec));
    }

    private static void countAttachments(JsonObject incident) {
        int uploaded = 0;
        for (JsonElement a : incident.getAsJsonArray("attachments")) {
            a.getAsJsonObject().remove("file");
            if (a.getAsJsonObject().has("media_status") && a.getAsJsonObject().get("media_status").getAsInt() == 1) uploaded++;
        }
        incident.addProperty("attachment_count", uploaded);
    }

    /**
     * Attachments are matched by upload path: a known one takes the new status, a new one is added.
     */
    private Reply updateIncident(long id, JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject rec = ownIncident(r[0], id);
        JsonObject incident = rec.getAsJsonObject("incident");
        if ("Closed".equals(str(incident, "incident_status"))) throw new ApiException(400, INVALID_INPUT, "The incident is closed");
        JsonObject update = r[1].getAsJsonObject("incident");
        JsonArray attachments = incident.getAsJsonArray("attachments");
        for (JsonElement e : update == null || !update.has("attachments") ? new JsonArray() : update.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject known = null;
            for (JsonElement k : attachments) {
                if (String.valueOf(str(a, "attachment_upload_path")).equals(str(k.getAsJsonObject(), "attachment_upload_path"))) {
                    known = k.getAsJsonObject();
                }
            }
            if (known == null) attachments.add(a.deepCopy());
            else for (Map.Entry<String, JsonElement> f : a.entrySet()) known.add(f.getKey(), f.getValue());
        }
        countAttachments(incident);
        incident.addProperty("last_updated_date", now());
        return encrypted(r[0], incidentWrapper(r[0], rec));
    }

    private Reply viewIncident(long id, JsonObject body) {
        JsonObject[] r = userRequest(body);
        return encrypted(r[0], incidentOut(ownIncident(r[0], id)));
    }

    private Reply listIncidents(JsonObject body) {
        JsonObject user = userRequest(body)[0];
        JsonArray list = new JsonArray();
        for (JsonObject rec : incidents.values()) {
            if (str(user.getAsJsonObject("user"), "intellicode").equals(str(rec, "intellicode"))) list.add(incidentOut(rec));
        }
        return encrypted(user, list);
    }

    /**
     * Answers in clear with the incident, its owner (whose intellicode and salt the later calls
     * use) and the owner's chat account; no match is a success without data, which the app reports.
     */
    private Reply lookupIncident(JsonObject body) {
        JsonObject rec = body.has("incident_id") ? incidents.get(body.get("incident_id").getAsLong()) : null;
        if (rec == null || !str(rec.getAsJsonObject("incident"), "retrieval_code").equals(str(body, "pass_code"))) {
            return ok(com.google.gson.JsonNull.INSTANCE);
        }
        JsonObject owner = user(str(rec, "intellicode"));
        JsonObject d = new JsonObject();
        d.add("incident", incidentOut(rec));
        d.add("user", owner.get("user").deepCopy());
        d.add("messenger", messenger(owner));
        return ok(d);
    }

    private Reply questions(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject byLanguage = seed.getAsJsonObject("questions");
        String lang = str(r[1], "language_code");
        return encrypted(r[0], byLanguage.has(lang) ? byLanguage.get(lang) : byLanguage.get("en"));
    }

    private Reply ctl(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject entry = new JsonObject();
        entry.addProperty("date", now());
        entry.add("org_id", r[0].get("org_id"));
        entry.addProperty("intellicode", str(body, "intellicode"));
        entry.addProperty("mobile_phone", str(r[1], "mobile_phone"));
        entry.addProperty("code", str(r[1], "code"));
        ctlLog.add(entry);
        return encrypted(r[0], entry);
    }

    private Reply resources(JsonObject body) {
        JsonObject user = user(str(body, "intellicode"));
        JsonElement list = part(orgOf(user), "resources");
        return ok(obj("resources", list == null ? new JsonArray() : list));
    }

    // endregion

    // region chat

    /**
     * A chat archive entry as the history answers it: stanza, body, sentDate, fromJID, toJID.
     */
    private JsonObject chatMessage(long incidentId, boolean fromAdmin, JsonObject user, String body, String date) {
        JsonObject chat = seed.getAsJsonObject("chat");
        String host = str(chat.getAsJsonObject("server"), "url");
        JsonObject msg = new JsonObject();
        msg.addProperty("stanza", "<message id=\"srv-" + (nextMessageId++) + "\"> </message>");
        msg.addProperty("body", body);
        msg.addProperty("sentDate", date == null ? now() : date);
        msg.addProperty("fromJID", fromAdmin ? str(chat.getAsJsonObject("admin"), "name")
                : str(user.getAsJsonObject("chat"), "username") + "@" + host);
        msg.addProperty("toJID", incidentId + "@conference." + host);
        msg.addProperty("from_admin", fromAdmin);
        return msg;
    }

    /** Makes a new user's chat account on the chat server (stubs/prosody), as the backend's chat does. */
    private static void addChatAccount(String user, String password) {
        String run = System.getenv().getOrDefault("PELRANO_PROSODY_DIR", "/tmp/pelrano-prosody");
        try {
            new ProcessBuilder("prosodyctl", "--config", run + "/prosody.cfg.lua", "register", user, "localhost", password)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (IOException | InterruptedException e) {
            System.err.println("chat account " + user + " not made: " + e);
        }
    }

    /** The admin's side of the chat (stubs/prosody/accounts.txt), logged in on first use; null without a chat server. */
    private XmppAdmin chatAdmin() {
        if (chatAdmin == null) {
            JsonObject chat = seed.getAsJsonObject("chat");
            XmppAdmin admin = new XmppAdmin();
            try {
                admin.start(str(chat.getAsJsonObject("server"), "url"),
                        str(chat.getAsJsonObject("admin"), "name").split("@")[0], "admin-pass");
                chatAdmin = admin;
            } catch (Exception e) {
                System.err.println("chat admin not logged in (is stubs/prosody/start.sh running?): " + e);
            }
        }
        return chatAdmin;
    }

    /** Adds what the admin saw in the incident's room to its history, each stanza once. */
    private void addRoomMessages(long id, JsonObject rec) {
        if (chatAdmin() == null) return;
        String admin = "/" + str(seed.getAsJsonObject("chat").getAsJsonObject("admin"), "name").split("@")[0];
        JsonArray chat = rec.getAsJsonArray("chat");
        for (XmppAdmin.Line line : chatAdmin.messages(id)) {
            String stanza = "<message id=\"" + line.id + "\"> </message>";
            boolean seen = false;
            for (JsonElement e : chat) seen |= stanza.equals(str(e.getAsJsonObject(), "stanza"));
            if (seen) continue;
            JsonObject msg = chatMessage(id, line.from.endsWith(admin), users.get(str(rec, "intellicode")), line.body, date(line.time));
            msg.addProperty("stanza", stanza);
            msg.addProperty("read", !line.from.endsWith(admin));
            chat.add(msg);
        }
    }

    private Reply chatHistory(JsonObject body) {
        JsonObject[] r = userRequest(body);
        JsonObject rec = ownIncident(r[0], r[1].get("roomID").getAsLong());
        addRoomMessages(r[1].get("roomID").getAsLong(), rec);
        if (rec.getAsJsonArray("chat").size() == 0) throw new ApiException(404, NO_CHAT_HISTORY, "No chat history");
        JsonArray messages = new JsonArray();
        for (JsonElement e : rec.getAsJsonArray("chat")) {
            JsonObject msg = e.getAsJsonObject().deepCopy();
            msg.remove("read");
            msg.remove("from_admin");
            messages.add(msg);
        }
        JsonObject w = obj("messages", messages);
        JsonObject org = orgOf(r[0]);
        JsonElement branding = part(org, "branding");
        if (bool(org.getAsJsonObject("org"), "is_off_hours") && branding != null) {
            w.add("after_hours_message", branding.getAsJsonObject().get("out_of_office_messenger_message"));
        }
        return encrypted(r[0], w);
    }

    private Reply unreadChatCount(JsonObject body) {
        JsonObject user = userRequest(body)[0];
        int count = 0;
        for (JsonObject rec : incidents.values()) {
            if (!str(user.getAsJsonObject("user"), "intellicode").equals(str(rec, "intellicode"))) continue;
            for (JsonElement e : rec.getAsJsonArray("chat")) {
                if (e.getAsJsonObject().get("from_admin").getAsBoolean() && !e.getAsJsonObject().get("read").getAsBoolean()) count++;
            }
        }
        return encrypted(user, obj("unread_count", count));
    }

    private Reply markChatRead(JsonObject body) {
        JsonObject[] r = userRequest(body);
        for (JsonElement e : ownIncident(r[0], r[1].get("roomID").getAsLong()).getAsJsonArray("chat")) {
            e.getAsJsonObject().addProperty("read", true);
        }
        return ok(null);
    }

    private Reply addAdminMessage(JsonObject body) {
        JsonObject rec = incidents.get(body.get("incident_id").getAsLong());
        if (rec == null) throw new ApiException(404, INVALID_INPUT, "No such incident");
        JsonObject msg = chatMessage(body.get("incident_id").getAsLong(), true, users.get(str(rec, "intellicode")),
                str(body, "body"), null);
        if (chatAdmin() != null) {
            long id = body.get("incident_id").getAsLong();
            addRoomMessages(id, rec);
            try {
                // The room's password is its owner's chat password (the app joins with it).
                chatAdmin.join(id, str(users.get(str(rec, "intellicode")).getAsJsonObject("chat"), "password"));
                msg.addProperty("stanza", "<message id=\"" + chatAdmin.reply(id, str(body, "body")) + "\"> </message>");
            } catch (Exception e) {
                throw new ApiException(502, INVALID_INPUT, "The reply did not reach the room: " + e);
            }
        }
        msg.addProperty("read", false);
        rec.getAsJsonArray("chat").add(msg);
        return ok(msg);
    }

    // endregion

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(name, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(name, (Number) value);
        else o.addProperty(name, String.valueOf(value));
        return o;
    }
}
