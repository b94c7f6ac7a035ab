// Replacement for the app's backend (not part of the app): a small in-memory HTTP server that answers
// the calls of DataProvider's eight web services, the marker linker and the city autocomplete, so that
// runs and tests point the app at 127.0.0.1. Reference data: backend-data.json beside this file.
package com.garrino.snapschool.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class BackendServer {

    private static final String DATA_FILE = "stubs/backend/com/garrino/snapschool/backend/backend-data.json";
    private static final long TOKEN_LIFE = 30L * 24 * 3600;
    private static final long ENDING_SOON = 48L * 3600;
    private static final String[] NOTIFICATIONS = {"friend-request", "exam-response", "exam-response-owner", "exam-response-favorite"};
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static String baseUrl;
    private static Backend backend;

    private BackendServer() {
    }

    /**
     * Starts the server on a free loopback port and returns its base URL ("http://127.0.0.1:PORT").
     * Called again in the same class loader, it keeps that port and starts over with empty data.
     */
    public static synchronized String start() throws IOException {
        JsonObject data = readData();
        if (server == null) {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            created.createContext("/", BackendServer::handle);
            created.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread, so its dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(created::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            server = created;
            baseUrl = "http://127.0.0.1:" + created.getAddress().getPort();
        }
        backend = new Backend(data, baseUrl);
        return baseUrl;
    }

    /**
     * Runs the server alone, printing its base URL, until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }

    private static JsonObject readData() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("backend-data.json");
        try (Reader reader = new InputStreamReader(in != null ? in : Files.newInputStream(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Backend current;
            synchronized (BackendServer.class) {
                current = backend;
            }
            synchronized (current) {
                reply = current.serve(call);
            }
        } catch (Refusal r) {
            reply = Reply.error(r);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            reply = Reply.error(new Refusal(400, "Malformed request", String.valueOf(e.getMessage())));
        } catch (RuntimeException e) {
            reply = Reply.error(new Refusal(500, "Server error", e.toString()));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.bytes.length);
        exchange.getResponseBody().write(reply.bytes);
        exchange.close();
    }

    /**
     * A refused call, answered with status "error" and an error object. The app reads the refusals of
     * its BaseWSResponse calls from 200 answers; malformed requests and the calls whose answer type has
     * no status (asHttp) get the code as HTTP status.
     */
    static final class Refusal extends RuntimeException {
        final int code;
        final String debug;
        int http;

        Refusal(int code, String message, String debug) {
            super(message);
            this.code = code;
            this.debug = debug;
            this.http = code == 400 || code == 500 ? code : 200;
        }

        Refusal asHttp() {
            http = code;
            return this;
        }
    }

    static void require(boolean condition, int code, String message, String debug) {
        if (!condition) {
            throw new Refusal(code, message, debug);
        }
    }

    static final class Reply {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        static Reply json(JsonElement body) {
            Reply reply = new Reply();
            reply.bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply error(Refusal r) {
            JsonObject error = obj("message", r.getMessage(), "code", r.code, "debug", r.debug, "localizedMessage", r.getMessage());
            Reply reply = json(obj("status", "error", "message", r.getMessage(), "error", error));
            reply.code = r.http;
            return reply;
        }
    }

    /** A JSON object from keys and values (String, Number, Boolean or JsonElement; null values are left out). */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value != null) {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    /** A non-blank string member, else null. */
    static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() || e.getAsString().trim().isEmpty() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** One request: method, path segments, query parameters, access token and body. */
    static final class Call {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        final String token;
        final String contentType;
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            segments = path.replaceAll("^/+|/+$", "").split("/+");
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            token = exchange.getRequestHeaders().getFirst("accessToken");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }

        JsonObject json() {
            JsonObject o = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o == null ? new JsonObject() : o;
        }

        JsonObject filter() {
            JsonObject o = query.containsKey("filter") ? GSON.fromJson(query.get("filter"), JsonObject.class) : null;
            return o == null ? new JsonObject() : o;
        }

        int intQuery(String name) {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : 0;
        }

        /** The one number of a small JSON body such as {"vote":1}, whatever its key, or a bare number. */
        int number() {
            JsonElement e = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
            if (e != null && e.isJsonObject() && e.getAsJsonObject().entrySet().size() == 1) {
                e = e.getAsJsonObject().entrySet().iterator().next().getValue();
            }
            require(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber(), 400, "A number is expected in the body", "Bad body");
            return e.getAsInt();
        }

        /** Multipart parts in order: name, file name, content type and bytes. */
        List<Part> parts() {
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            require(at > 0 && contentType.startsWith("multipart/"), 400, "A multipart body is expected", "Not multipart");
            String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (pos >= 0) {
                int start = pos + delimiter.length - 2;
                if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
                require(next >= 0, 400, "Truncated multipart body", "Bad multipart");
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                parts.add(new Part(headerValue(headers, "name=\""), headerValue(headers, "Content-Type: "),
                        Arrays.copyOfRange(body, headerEnd + 4, next)));
                pos = next + 2;
            }
            return parts;
        }

        private static String headerValue(String headers, String key) {
            int at = headers.toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT));
            if (at < 0) {
                return null;
            }
            int from = at + key.length();
            int to = key.endsWith("\"") ? headers.indexOf('"', from) : headers.indexOf("\r\n", from);
            return headers.substring(from, to < 0 ? headers.length() : to).trim();
        }

        private static int indexOf(byte[] data, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (data[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static final class Part {
        final String name;
        final String type;
        final byte[] bytes;

        Part(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type != null ? type : "application/octet-stream";
            this.bytes = bytes;
        }
    }

    static final class User {
        int id;
        String login;
        String email;
        String password;
        String fbToken;
        String locale;
        String birthdate;
        JsonObject location;
        String studyLevel;
        boolean[] notifications = {true, true, true, true};
        int gems;
        int tokens;
    }

    static final class Duty {
        int id;
        int authorId;
        int subject;
        int type;
        int status;
        String title;
        String exerciceName;
        String description;
        String studyLevel;
        long publicationDate;
        long expirationDate;
        Integer bestResponseId;
        /** Per image of the duty: image id and the spots placed on it for this duty. */
        Map<Integer, JsonArray> pictures = new LinkedHashMap<>();
    }

    static final class Answer {
        int id;
        int examId;
        int authorId;
        long publicationDate;
        JsonArray nodes = new JsonArray();
    }

    /** The stored data and the work of every call. */
    static final class Backend {
        private final JsonObject data;
        private final String base;
        private final long startedAt = now();
        private final SecureRandom random = new SecureRandom();

        private final Map<Integer, User> users = new LinkedHashMap<>();
        private final Map<Integer, Duty> duties = new LinkedHashMap<>();
        private final Map<Integer, Answer> answers = new LinkedHashMap<>();
        private final Map<Integer, Part> images = new LinkedHashMap<>();
        private final Map<String, Integer> sessions = new HashMap<>();
        private final Map<String, Long> sessionEnds = new HashMap<>();
        private final Set<String> friendships = new HashSet<>();
        private final Set<String> invitations = new HashSet<>();
        private final Set<String> favorites = new HashSet<>();
        private final Map<Integer, Map<Integer, Integer>> dutyVotes = new HashMap<>();
        private final Map<Integer, Map<Integer, Integer>> answerVotes = new HashMap<>();
        private final List<String> reports = new ArrayList<>();
        private final Map<String, Integer> pushTokens = new HashMap<>();
        private final Map<String, Integer> passwordResets = new HashMap<>();
        private final Set<String> transactions = new HashSet<>();
        private final Map<String, Integer> markers = new HashMap<>();
        private int nextUser = 1;
        private int nextDuty = 1;
        private int nextAnswer = 1;
        private int nextImage = 1;

        Backend(JsonObject data, String base) {
            this.data = data;
            this.base = base;
            for (JsonElement e : data.getAsJsonArray("markers")) {
                JsonObject m = e.getAsJsonObject();
                int imageId = store(new Part("file[]", string(m, "mime"), Base64.getDecoder().decode(string(m, "image"))));
                markers.put(string(m, "platform") + "/" + string(m, "ean"), imageId);
            }
        }

        Reply serve(Call c) {
            String[] s = c.segments;
            String route = c.method + " /" + String.join("/", s).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
            int id = s.length > 1 && s[1].matches("\\d{1,9}") ? Integer.parseInt(s[1]) : s.length > 3 && s[3].matches("\\d{1,9}") ? Integer.parseInt(s[3]) : 0;
            User me = caller(c);
            if (route.matches("GET /data/study/[^/]+")) {
                return ok("studyLevel", levelsOf(s[2]));
            } else if (route.matches("GET /data/subjects/[^/]+")) {
                return ok("subject", subjectsOf(s[2]));
            } else if (route.matches("GET /platforms/[^/]+/markers/[^/]+/images")) {
                Integer imageId = markers.get(s[1] + "/" + s[3]);
                JsonArray list = new JsonArray();
                if (imageId != null) {
                    list.add(obj("id", String.valueOf(imageId), "platformId", String.valueOf(imageId), "type", "image", "createdAt", startedAt));
                }
                return Reply.json(list);
            }
            switch (route) {
                case "GET /data/countries": {
                    JsonArray locales = new JsonArray();
                    for (JsonElement country : data.getAsJsonArray("countries")) {
                        locales.add(obj("id", country.getAsString()));
                    }
                    return ok("locales", locales);
                }
                case "GET /data/stats":
                    return ok("stats", obj("nbrMembers", users.size(), "nbrExams", visibleDuties().size(), "nbrResponses", answers.size()));
                case "POST /users":
                    return createUser(c, false);
                case "POST /users/facebook":
                    return createUser(c, true);
                case "POST /session":
                    return login(c.json());
                case "POST /session/facebook": {
                    String fbToken = string(c.json(), "fbToken");
                    for (User u : users.values()) {
                        if (fbToken != null && fbToken.equals(u.fbToken)) {
                            return session(u);
                        }
                    }
                    throw new Refusal(401, "No account is linked to this Facebook account", "No account");
                }
                case "DELETE /session":
                    sessions.remove(c.token);
                    return ok();
                case "GET /users/me":
                    return ok("user", profile(need(me)));
                case "PUT /users/me":
                    applyProfile(need(me), c.json());
                    return ok();
                case "PUT /users/me/password":
                    return changePassword(need(me), c.json());
                case "POST /users/password-reset": {
                    String email = string(c.json(), "email");
                    require(email != null, 422, "An e-mail address is required", "Missing email");
                    int resets = passwordResets.size();
                    for (User u : users.values()) {
                        if (u.email.equalsIgnoreCase(email)) {
                            passwordResets.put(Long.toHexString(random.nextLong()), u.id);
                        }
                    }
                    require(passwordResets.size() > resets, 404, "No account uses this e-mail address", "Unknown email");
                    return ok();
                }
                case "GET /users":
                    return listUsers(need(me), c);
                case "POST /users/me/friends":
                    return addFriend(need(me), users.get(integer(c.json(), "userId")));
                case "DELETE /users/me/friends/#":
                    require(friendships.remove(pair(need(me).id, id)) | invitations.remove(me.id + ">" + id) | invitations.remove(id + ">" + me.id),
                            404, "This user is not among your friends", "No relation");
                    return ok();
                case "GET /exams":
                    return listDuties(me, c);
                case "GET /exams/responded": {
                    need(me);
                    List<Duty> list = new ArrayList<>();
                    for (Duty d : visibleDuties()) {
                        if (answers.values().stream().anyMatch(a -> a.examId == d.id && a.authorId == me.id)) {
                            list.add(d);
                        }
                    }
                    return dutyList(list, me, c);
                }
                case "GET /exams/search":
                    return search(me, c);
                case "GET /exams/by-image":
                    return dutiesByImage(me, integer(c.filter(), "imageId"));
                case "POST /exams/validation":
                    need(me);
                    checkDuty(c.json(), null);
                    return ok();
                case "POST /exams":
                    return saveDuty(need(me), null, c.parts());
                case "POST /exams/#":
                    return saveDuty(need(me), ownDuty(me, id), c.parts());
                case "GET /exams/#":
                    if (!duties.containsKey(id)) {
                        throw new Refusal(404, "Unknown duty", "No exam " + id).asHttp();
                    }
                    return Reply.json(obj("exam", dutyJson(duties.get(id), me)));
                case "DELETE /exams/#":
                    ownDuty(need(me), id).status = 2;
                    return ok();
                case "POST /exams/#/report":
                    reports.add("exam " + openDuty(id).id + " by " + need(me).id + " reason " + c.number());
                    return ok();
                case "POST /exams/#/close":
                    return closeDuty(ownDuty(need(me), id), answer(c.number()));
                case "POST /exams/#/vote":
                    vote(dutyVotes, id, openDuty(id).authorId, need(me), c.number());
                    return ok();
                case "PUT /exams/#/favorite":
                    favorites.add(need(me).id + ":" + openDuty(id).id);
                    return ok();
                case "DELETE /exams/#/favorite":
                    favorites.remove(need(me).id + ":" + id);
                    return ok();
                case "POST /exams/#/responses":
                    return postAnswer(need(me), openDuty(id), c.parts());
                case "GET /responses":
                    return listAnswers(me, duty(integer(c.filter(), "examId")));
                case "POST /responses/#/report":
                    reports.add("response " + answer(id).id + " by " + need(me).id + " reason " + c.number());
                    return ok();
                case "POST /responses/#/vote":
                    vote(answerVotes, id, answer(id).authorId, need(me), c.number());
                    return ok();
                case "GET /products":
                    return ok("products", products(c.query.get("os")));
                case "POST /products/validation":
                    return validatePurchase(need(me), c.json());
                case "POST /push-tokens": {
                    String pushToken = string(c.json(), "pushToken");
                    require(pushToken != null, 422, "A push token is required", "Missing pushToken");
                    pushTokens.put(pushToken, need(me).id);
                    return ok();
                }
                case "GET /images/#": {
                    if (!images.containsKey(id)) {
                        throw new Refusal(404, "Unknown image", "No image " + id).asHttp();
                    }
                    Reply reply = new Reply();
                    reply.type = images.get(id).type;
                    reply.bytes = images.get(id).bytes;
                    return reply;
                }
                case "GET /place/autocomplete/json":
                    return cities(c.query.get("input"), c.query.get("components"));
                default:
                    throw new Refusal(404, "Unknown call " + c.method + " " + c.path, "No route").asHttp();
            }
        }

        // ---------------------------------------------------------------- accounts

        private User caller(Call c) {
            Integer userId = c.token == null ? null : sessions.get(c.token);
            return userId == null || sessionEnds.get(c.token) < now() ? null : users.get(userId);
        }

        private static User need(User me) {
            require(me != null, 401, "You must be signed in", "Not authenticated");
            return me;
        }

        private Reply createUser(Call c, boolean facebook) {
            JsonObject b = c.json();
            String login = string(b, "login");
            String email = string(b, "email");
            String secret = string(b, facebook ? "fbToken" : "password");
            require(login != null, 422, "A login is required", "Missing login");
            require(email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 422, "A valid e-mail address is required", "Invalid email");
            require(secret != null, 422, facebook ? "A Facebook token is required" : "A password is required", "Missing credentials");
            for (User u : users.values()) {
                require(!facebook || !secret.equals(u.fbToken), 409, "This Facebook account already has an account", "Facebook taken");
            }
            User user = new User();
            user.fbToken = facebook ? secret : null;
            user.password = facebook ? null : secret;
            user.locale = c.query.get("locale");
            applyProfile(user, b);
            user.id = nextUser++;
            users.put(user.id, user);
            return ok();
        }

        private Reply login(JsonObject b) {
            String login = string(b, "login");
            for (User u : users.values()) {
                if (login != null && (u.login.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login))
                        && u.password != null && u.password.equals(string(b, "password"))) {
                    return session(u);
                }
            }
            throw new Refusal(401, "Wrong login or password", "Bad credentials");
        }

        /** A new access token for the user: in the answer's login object and in its accessToken header. */
        private Reply session(User u) {
            String token = String.format("%016x%016x", random.nextLong(), random.nextLong());
            long expiresAt = now() + TOKEN_LIFE;
            sessions.put(token, u.id);
            sessionEnds.put(token, expiresAt);
            Reply reply = ok("login", obj("accessToken", token, "accessTokenExpirationDate", expiresAt));
            reply.headers.put("accessToken", token);
            return reply;
        }

        private Reply changePassword(User me, JsonObject b) {
            require(me.password != null && me.password.equals(string(b, "password")), 403, "The current password is wrong", "Bad password");
            require(string(b, "newPassword") != null, 422, "A new password is required", "Missing newPassword");
            me.password = string(b, "newPassword");
            sessions.values().removeIf(userId -> userId == me.id);
            return session(me);
        }

        /** Applies the profile fields present in a UserWSParams body (the password is changed elsewhere). */
        private void applyProfile(User u, JsonObject b) {
            String login = string(b, "login") != null ? string(b, "login") : u.login;
            String email = string(b, "email") != null ? string(b, "email") : u.email;
            for (User other : users.values()) {
                require(other == u || !other.login.equalsIgnoreCase(login), 409, "This login is already taken", "Login taken");
                require(other == u || !other.email.equalsIgnoreCase(email), 409, "An account already exists for this e-mail address", "Email taken");
            }
            JsonObject level = b.has("studyLevel") && b.get("studyLevel").isJsonObject() ? b.getAsJsonObject("studyLevel") : new JsonObject();
            if (string(level, "primary") != null) {
                String value = string(level, "primary") + (string(level, "secondary") != null ? "-" + string(level, "secondary") : "");
                require(findLevel(value) != null, 422, "Unknown study level", "Bad studyLevel " + value);
                u.studyLevel = value;
            }
            u.login = login;
            u.email = email;
            u.birthdate = string(b, "birthdate") != null ? string(b, "birthdate") : u.birthdate;
            u.location = b.has("location") && b.get("location").isJsonObject() ? b.getAsJsonObject("location") : u.location;
            JsonObject n = b.has("notificationSettings") && b.get("notificationSettings").isJsonObject() ? b.getAsJsonObject("notificationSettings") : new JsonObject();
            for (int i = 0; i < NOTIFICATIONS.length; i++) {
                u.notifications[i] = n.has(NOTIFICATIONS[i]) ? n.get(NOTIFICATIONS[i]).getAsBoolean() : u.notifications[i];
            }
        }

        private JsonObject profile(User u) {
            JsonObject notifications = new JsonObject();
            for (int i = 0; i < NOTIFICATIONS.length; i++) {
                notifications.addProperty(NOTIFICATIONS[i], u.notifications[i]);
            }
            JsonObject o = publicUser(u, u);
            for (Map.Entry<String, JsonElement> e : obj("email", u.email, "locale", u.locale, "birthdate", u.birthdate,
                    "notificationSetting", notifications,
                    "location", u.location, "gemmeNumber", u.gems, "tokenNumber", u.tokens).entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            return o;
        }

        /** What anyone sees of a user: points are the likes on their duties and responses. */
        private JsonObject publicUser(User u, User viewer) {
            int points = 0;
            int best = 0;
            int total = 0;
            for (Duty d : duties.values()) {
                points += d.authorId == u.id ? count(dutyVotes, d.id, 1) : 0;
                best += d.bestResponseId != null && answers.get(d.bestResponseId).authorId == u.id ? 1 : 0;
            }
            for (Answer a : answers.values()) {
                points += a.authorId == u.id ? count(answerVotes, a.id, 1) : 0;
                total += a.authorId == u.id ? 1 : 0;
            }
            int relationship = relationship(viewer, u);
            return obj("id", u.id, "login", u.login, "isFriend", relationship == 1, "relationship", relationship, "points", points,
                    "responseCount", obj("best", best, "total", total), "studyLevel", u.studyLevel == null ? new JsonObject() : studyLevel(u.studyLevel));
        }

        // ---------------------------------------------------------------- friends

        /** 1 friend, 2 invitation sent by the viewer, 3 invitation received by the viewer, else 0. */
        private int relationship(User viewer, User other) {
            if (viewer == null || viewer.id == other.id) {
                return 0;
            }
            return friendships.contains(pair(viewer.id, other.id)) ? 1 : invitations.contains(viewer.id + ">" + other.id) ? 2
                    : invitations.contains(other.id + ">" + viewer.id) ? 3 : 0;
        }

        private static String pair(int a, int b) {
            return Math.min(a, b) + "-" + Math.max(a, b);
        }

        /** By relationship ("any": friends, then invitations sent, then received) or by login (contains). */
        private Reply listUsers(User me, Call c) {
            JsonObject filter = c.filter();
            String login = string(filter, "login");
            String relation = string(filter, "relationship");
            List<Integer> wanted = Arrays.asList("friend".equals(relation) ? new Integer[]{1} : "invitationSent".equals(relation) ? new Integer[]{2}
                    : "invitationReceived".equals(relation) ? new Integer[]{3} : login != null && relation == null ? new Integer[]{0, 1, 2, 3} : new Integer[]{1, 2, 3});
            List<User> found = new ArrayList<>();
            for (User u : users.values()) {
                if (u.id != me.id && wanted.contains(relationship(me, u))
                        && (login == null || u.login.toLowerCase(Locale.ROOT).contains(login.toLowerCase(Locale.ROOT)))) {
                    found.add(u);
                }
            }
            found.sort(Comparator.comparingInt((User u) -> login != null ? 0 : relationship(me, u)).thenComparing(u -> u.login.toLowerCase(Locale.ROOT)));
            JsonArray list = new JsonArray();
            for (User u : page(found, c)) {
                list.add(publicUser(u, me));
            }
            return ok("user", list);
        }

        /** Accepts the other's invitation, else invites them. */
        private Reply addFriend(User me, User other) {
            require(other != null && other.id != me.id, 404, "Unknown user", "No user");
            if (invitations.remove(other.id + ">" + me.id)) {
                friendships.add(pair(me.id, other.id));
            } else if (!friendships.contains(pair(me.id, other.id))) {
                invitations.add(me.id + ">" + other.id);
            }
            return ok();
        }

        // ---------------------------------------------------------------- reference data

        /** The levels of a country, or of a country of the same language when it has none of its own. */
        private JsonArray levelsOf(String country) {
            JsonObject levels = data.getAsJsonObject("levels");
            for (Map.Entry<String, JsonElement> entry : levels.entrySet()) {
                country = !levels.has(country) && entry.getKey().split("_")[0].equals(country.split("_")[0]) ? entry.getKey() : country;
            }
            JsonArray result = new JsonArray();
            for (JsonElement e : array(levels, country)) {
                JsonArray children = new JsonArray();
                for (JsonElement child : array(e.getAsJsonObject(), "children")) {
                    children.add(levelJson(child.getAsJsonObject()));
                }
                JsonObject level = levelJson(e.getAsJsonObject());
                level.add("children", children);
                result.add(level);
            }
            return result;
        }

        /** The primary level and, for "P-S", its child S, or null when unknown. */
        private JsonObject[] findLevel(String value) {
            String[] ids = value == null ? new String[0] : value.split("-");
            for (Map.Entry<String, JsonElement> country : data.getAsJsonObject("levels").entrySet()) {
                for (JsonElement e : country.getValue().getAsJsonArray()) {
                    if (ids.length == 1 && string(e.getAsJsonObject(), "id").equals(ids[0])) {
                        return new JsonObject[]{e.getAsJsonObject(), null};
                    }
                    for (JsonElement child : ids.length == 2 && string(e.getAsJsonObject(), "id").equals(ids[0]) ? array(e.getAsJsonObject(), "children") : new JsonArray()) {
                        if (string(child.getAsJsonObject(), "id").equals(ids[1])) {
                            return new JsonObject[]{e.getAsJsonObject(), child.getAsJsonObject()};
                        }
                    }
                }
            }
            return null;
        }

        /** {primary:{id,label}, secondary:{id,label,fieldOfStudy}} of a known "P" or "P-S". */
        private JsonObject studyLevel(String value) {
            JsonObject[] level = findLevel(value);
            return obj("primary", levelJson(level[0]), "secondary", level[1] == null ? null : levelJson(level[1]));
        }

        private static JsonObject levelJson(JsonObject level) {
            return obj("id", integer(level, "id"), "label", string(level, "label"), "fieldOfStudy", level.has("fieldOfStudy") ? integer(level, "fieldOfStudy") : null);
        }

        /** Subjects of "P", or of "P-S" (the child's own list, else the primary's). */
        private JsonArray subjectsOf(String value) {
            JsonObject[] level = findLevel(value);
            JsonArray result = new JsonArray();
            for (JsonElement id : level == null ? new JsonArray() : array(level[1] != null && level[1].has("subjects") ? level[1] : level[0], "subjects")) {
                result.add(subject(id.getAsInt()));
            }
            return result;
        }

        private JsonObject subject(int id) {
            for (JsonElement e : data.getAsJsonArray("subjects")) {
                if (integer(e.getAsJsonObject(), "id") == id) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }

        private JsonArray products(String os) {
            JsonArray result = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("products")) {
                if (os == null || os.equals(string(e.getAsJsonObject(), "os"))) {
                    JsonObject product = GSON.fromJson(e, JsonObject.class);
                    product.remove("os");
                    result.add(product);
                }
            }
            return result;
        }

        /** Credits the product named by the store receipt (Base64 of the purchase JSON), once per transaction. */
        private Reply validatePurchase(User me, JsonObject b) {
            String transaction = string(b, "transaction-id");
            JsonObject purchase;
            try {
                purchase = GSON.fromJson(new String(Base64.getMimeDecoder().decode(String.valueOf(string(b, "receipt-data"))), StandardCharsets.UTF_8), JsonObject.class);
            } catch (RuntimeException e) {
                purchase = null;
            }
            require(purchase != null && transaction != null && (!purchase.has("orderId") || transaction.equals(string(purchase, "orderId")))
                    && integer(purchase, "purchaseState") == 0, 422, "The purchase receipt is not valid", "Bad receipt");
            require(!transactions.contains(transaction), 409, "This purchase has already been credited", "Transaction used");
            for (JsonElement e : products(b.has("os") ? string(b, "os") : "android")) {
                JsonObject product = e.getAsJsonObject();
                if (string(product, "product-identifier").equals(string(purchase, "productId"))) {
                    transactions.add(transaction);
                    me.gems += integer(product, "product-type") == 1 ? integer(product, "product-unit-count") : 0;
                    me.tokens += integer(product, "product-type") == 2 ? integer(product, "product-unit-count") : 0;
                    return ok("data", product);
                }
            }
            throw new Refusal(404, "Unknown product", "No product " + string(purchase, "productId"));
        }

        /** Up to five cities of the country ("components" is "country:FR") whose name starts with the input. */
        private Reply cities(String input, String components) {
            JsonObject all = data.getAsJsonObject("cities");
            // Only the "input" and "components" parameters are read; any "key" parameter is
            // ignored, whereas the Places Autocomplete service refuses a request without a valid
            // key with status "REQUEST_DENIED". An unknown or missing country gives an empty list
            // rather than results from anywhere.
            String country = components != null && components.startsWith("country:") ? components.substring(8).toUpperCase(Locale.ROOT) : "";
            JsonArray predictions = new JsonArray();
            // Candidates are only the city names listed in the data file for that country code,
            // and a name matches only when it starts with the input after accents are stripped and
            // case is lowered. The real service searches places in general and also matches words
            // inside a name.
            for (JsonElement e : input != null && all.has(country) ? array(all.getAsJsonObject(country), "names") : new JsonArray()) {
                String name = e.getAsString();
                String land = string(all.getAsJsonObject(country), "country");
                if (predictions.size() < 5 && plain(name).startsWith(plain(input.trim()))) {
                    JsonArray terms = new JsonArray();
                    terms.add(obj("offset", 0, "value", name));
                    terms.add(obj("offset", name.length() + 2, "value", land));
                    // Each prediction carries only "description" and "terms"; the real service's
                    // predictions also have fields such as "place_id", "types",
                    // "matched_substrings" and "structured_formatting", which this stub never
                    // sends.
                    predictions.add(obj("description", name + ", " + land, "terms", terms));
                }
            }
            // The answer's status is "success", as for the app's other calls here, while the
            // Places Autocomplete service answers "OK", or "ZERO_RESULTS" when nothing matches; an
            // empty prediction list here still reads "success".
            return ok("predictions", predictions);
        }

        private static String plain(String text) {
            return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        }

        // ---------------------------------------------------------------- duties

        /** Duties not deleted, newest first. */
        private List<Duty> visibleDuties() {
            List<Duty> list = new ArrayList<>();
            for (Duty d : duties.values()) {
                if (d.status != 2) {
                    list.add(d);
                }
            }
            list.sort(Comparator.comparingLong((Duty d) -> -d.publicationDate).thenComparingInt(d -> -d.id));
            return list;
        }

        private Duty duty(int id) {
            require(duties.containsKey(id), 404, "Unknown duty", "No exam " + id);
            return duties.get(id);
        }

        private Duty openDuty(int id) {
            require(duty(id).status != 2, 410, "This duty has been deleted", "Deleted");
            return duties.get(id);
        }

        private Duty ownDuty(User me, int id) {
            require(openDuty(id).authorId == need(me).id, 403, "Only its author can change this duty", "Not author");
            return duties.get(id);
        }

        private int answerCount(Duty d) {
            return (int) answers.values().stream().filter(a -> a.examId == d.id).count();
        }

        /** All duties, or with {"user":{"id":"me"|N,"filter":"author"|"favorite"}} a user's own or favourite ones. */
        private Reply listDuties(User me, Call c) {
            JsonObject user = c.filter().has("user") ? c.filter().getAsJsonObject("user") : null;
            int userId = user == null ? 0 : "me".equals(string(user, "id")) ? need(me).id : integer(user, "id");
            boolean favorite = user != null && "favorite".equals(string(user, "filter"));
            List<Duty> list = new ArrayList<>();
            for (Duty d : visibleDuties()) {
                if (user == null || (favorite ? favorites.contains(userId + ":" + d.id) : d.authorId == userId)) {
                    list.add(d);
                }
            }
            return dutyList(list, me, c);
        }

        /** SearchDutyWSParams: title, unanswered, endingSoon (open, due within 48 h, soonest first), levels with subjects. */
        private Reply search(User me, Call c) {
            JsonObject f = c.filter();
            String title = string(f, "title");
            boolean unanswered = f.has("unanswered") && f.get("unanswered").getAsBoolean();
            boolean endingSoon = f.has("endingSoon") && f.get("endingSoon").getAsBoolean();
            long now = now();
            List<Duty> list = new ArrayList<>();
            for (Duty d : visibleDuties()) {
                boolean inLevels = array(f, "levels").size() == 0;
                for (JsonElement e : array(f, "levels")) {
                    boolean subjectOk = array(e.getAsJsonObject(), "subject").size() == 0;
                    for (JsonElement subject : array(e.getAsJsonObject(), "subject")) {
                        subjectOk |= subject.getAsInt() == d.subject;
                    }
                    inLevels |= subjectOk && d.studyLevel.split("-")[0].equals(string(e.getAsJsonObject(), "id"));
                }
                if (inLevels && (title == null || plain(d.title).contains(plain(title))) && (!unanswered || answerCount(d) == 0)
                        && (!endingSoon || (d.status == 0 && d.expirationDate > now && d.expirationDate <= now + ENDING_SOON))) {
                    list.add(d);
                }
            }
            if (endingSoon) {
                list.sort(Comparator.comparingLong(d -> d.expirationDate));
            }
            return dutyList(list, me, c);
        }

        private Reply dutiesByImage(User me, int imageId) {
            if (!images.containsKey(imageId)) {
                throw new Refusal(404, "Unknown image", "No image " + imageId).asHttp();
            }
            JsonArray list = new JsonArray();
            for (Duty d : visibleDuties()) {
                if (d.pictures.containsKey(imageId)) {
                    list.add(dutyJson(d, me));
                }
            }
            return Reply.json(obj("imageUrl", imageUrl(imageId), "exam", list));
        }

        private Reply dutyList(List<Duty> list, User me, Call c) {
            JsonArray exam = new JsonArray();
            for (Duty d : page(list, c)) {
                exam.add(dutyJson(d, me));
            }
            return ok("exam", exam);
        }

        private JsonObject dutyJson(Duty d, User viewer) {
            JsonArray pictures = new JsonArray();
            for (Map.Entry<Integer, JsonArray> p : d.pictures.entrySet()) {
                pictures.add(obj("id", p.getKey(), "url", imageUrl(p.getKey()), "spots", p.getValue()));
            }
            JsonObject o = obj("id", d.id, "title", d.title, "studyLevel", studyLevel(d.studyLevel), "subject", subject(d.subject),
                    "publicationDate", d.publicationDate, "type", d.type, "nbrResponse", answerCount(d), "images", pictures,
                    "expirationDate", d.expirationDate, "excerciceName", d.exerciceName, "description", d.description,
                    "author", author(d.authorId, viewer), "status", d.status,
                    "favorite", viewer != null && favorites.contains(viewer.id + ":" + d.id));
            return votes(o, dutyVotes, d.id, viewer);
        }

        /** The author, left out (null) when the viewer is the author. */
        private JsonObject author(int authorId, User viewer) {
            User author = users.get(authorId);
            return viewer != null && viewer.id == authorId ? null
                    : obj("id", author.id, "login", author.login, "isFriend", relationship(viewer, author) == 1);
        }

        /**
         * Checks a DutyWSParams body against the reference data and the stored images; with the upload's
         * files, every fileIndex must name one of them.
         */
        private void checkDuty(JsonObject p, List<Part> files) {
            String level = string(p, "studyLevel");
            require(string(p, "title") != null, 422, "A title is required", "Missing title");
            require(findLevel(level) != null, 422, "Unknown study level", "Bad studyLevel " + level);
            require(subjectsOf(level).contains(subject(integer(p, "subject"))), 422, "This subject is not taught at this level", "Bad subject");
            require(p.has("expirationDate") && p.get("expirationDate").getAsLong() > now(), 422, "The due date must be in the future", "Bad expirationDate");
            require(integer(p, "type") == 0 || integer(p, "type") == 2, 422, "Unknown duty type", "Bad type");
            for (JsonElement e : array(p, "images")) {
                JsonObject image = e.getAsJsonObject();
                boolean isNew = image.has("fileIndex") && !image.get("fileIndex").isJsonNull();
                require(!isNew || files == null || (integer(image, "fileIndex") >= 0 && integer(image, "fileIndex") < files.size()),
                        422, "An image file is missing", "No file " + image.get("fileIndex"));
                require(isNew || images.containsKey(integer(image, "id")), 422, "Unknown image", "No image " + image.get("id"));
            }
        }

        /**
         * Creates (duty null) or replaces a duty from its multipart upload: the "parameter" part's
         * DutyWSParams and the file[] parts. Images not listed are dropped; listed ones are kept by id or
         * stored from the file their fileIndex names.
         */
        private Reply saveDuty(User me, Duty d, List<Part> parts) {
            JsonObject p = parameter(parts);
            List<Part> files = files(parts);
            checkDuty(p, files);
            if (d == null) {
                d = new Duty();
                d.id = nextDuty++;
                d.authorId = me.id;
                d.publicationDate = now();
                duties.put(d.id, d);
            }
            d.title = string(p, "title");
            d.exerciceName = string(p, "exerciceName");
            d.description = string(p, "description");
            d.studyLevel = string(p, "studyLevel");
            d.subject = integer(p, "subject");
            d.type = integer(p, "type");
            d.expirationDate = p.get("expirationDate").getAsLong();
            d.pictures = new LinkedHashMap<>();
            for (JsonElement e : array(p, "images")) {
                JsonObject image = e.getAsJsonObject();
                boolean isNew = image.has("fileIndex") && !image.get("fileIndex").isJsonNull();
                d.pictures.put(isNew ? store(files.get(integer(image, "fileIndex"))) : integer(image, "id"), array(image, "spots"));
            }
            return ok(obj("id", d.id, "exam", dutyJson(d, me)));
        }

        private Reply closeDuty(Duty d, Answer best) {
            require(d.status == 0, 409, "This duty is already closed", "Closed");
            require(best.examId == d.id && best.authorId != d.authorId, 422, "This response cannot be the best one of this duty", "Bad response");
            d.bestResponseId = best.id;
            d.status = 1;
            return ok();
        }

        /** Stores the caller's vote (0 none, 1 like, 2 dislike) on an item they did not write. */
        private static void vote(Map<Integer, Map<Integer, Integer>> votes, int itemId, int authorId, User me, int value) {
            require(value >= 0 && value <= 2, 422, "A vote is 0, 1 or 2", "Bad vote " + value);
            require(authorId != me.id, 403, "You cannot vote on your own post", "Own post");
            votes.computeIfAbsent(itemId, k -> new HashMap<>()).put(me.id, value);
        }

        private static int count(Map<Integer, Map<Integer, Integer>> votes, int itemId, int value) {
            return (int) votes.getOrDefault(itemId, new HashMap<>()).values().stream().filter(v -> v == value).count();
        }

        private static JsonObject votes(JsonObject o, Map<Integer, Map<Integer, Integer>> votes, int itemId, User viewer) {
            Integer mine = viewer == null ? null : votes.getOrDefault(itemId, new HashMap<>()).get(viewer.id);
            o.addProperty("voted", mine == null ? 0 : mine);
            o.addProperty("nbrLike", count(votes, itemId, 1));
            o.addProperty("nbrDislike", count(votes, itemId, 2));
            return o;
        }

        // ---------------------------------------------------------------- responses

        private Answer answer(int id) {
            require(answers.containsKey(id), 404, "Unknown response", "No response " + id);
            return answers.get(id);
        }

        /**
         * A response from its multipart upload (ResponseWSParams: text, images as in DutyWSParams): the
         * text becomes a text node, then each image an image node, kept by id or stored from the file
         * its fileIndex names; with no images listed, every file[] part in upload order.
         */
        private Reply postAnswer(User me, Duty d, List<Part> parts) {
            require(d.status == 0, 409, "This duty is closed", "Closed");
            JsonObject p = parameter(parts);
            List<Part> files = files(parts);
            JsonArray listed = array(p, "images");
            for (int i = 0; listed.size() == 0 && i < files.size(); i++) {
                listed.add(obj("fileIndex", i));
            }
            for (JsonElement e : listed) {
                JsonObject image = e.getAsJsonObject();
                boolean isNew = image.has("fileIndex") && !image.get("fileIndex").isJsonNull();
                require(isNew ? integer(image, "fileIndex") >= 0 && integer(image, "fileIndex") < files.size() : images.containsKey(integer(image, "id")),
                        422, "An image of the response is missing", "Bad image " + image);
            }
            require(string(p, "text") != null || listed.size() > 0, 422, "A response needs a text or an image", "Empty response");
            Answer a = new Answer();
            a.id = nextAnswer++;
            a.examId = d.id;
            a.authorId = me.id;
            a.publicationDate = now();
            if (string(p, "text") != null) {
                a.nodes.add(obj("type", "text", "text", string(p, "text")));
            }
            for (JsonElement e : listed) {
                JsonObject image = e.getAsJsonObject();
                boolean isNew = image.has("fileIndex") && !image.get("fileIndex").isJsonNull();
                int imageId = isNew ? store(files.get(integer(image, "fileIndex"))) : integer(image, "id");
                a.nodes.add(obj("type", "image", "id", imageId, "url", imageUrl(imageId)));
            }
            answers.put(a.id, a);
            return ok(obj("id", a.id, "exam", dutyJson(d, me)));
        }

        /** The responses of a duty, the best one first, then by date. */
        private Reply listAnswers(User me, Duty d) {
            List<Answer> list = new ArrayList<>();
            for (Answer a : answers.values()) {
                if (a.examId == d.id) {
                    list.add(a);
                }
            }
            list.sort(Comparator.comparingInt((Answer a) -> Integer.valueOf(a.id).equals(d.bestResponseId) ? 0 : 1)
                    .thenComparingLong(a -> a.publicationDate).thenComparingInt(a -> a.id));
            JsonArray response = new JsonArray();
            for (Answer a : list) {
                response.add(votes(obj("id", a.id, "examId", a.examId, "bestResponse", Integer.valueOf(a.id).equals(d.bestResponseId) ? 1 : 0,
                        "publicationDate", a.publicationDate, "author", author(a.authorId, me), "nodes", a.nodes), answerVotes, a.id, me));
            }
            return ok("response", response);
        }

        // ---------------------------------------------------------------- images and helpers

        private static JsonObject parameter(List<Part> parts) {
            for (Part part : parts) {
                if ("parameter".equals(part.name)) {
                    JsonObject o = GSON.fromJson(new String(part.bytes, StandardCharsets.UTF_8), JsonObject.class);
                    return o == null ? new JsonObject() : o;
                }
            }
            throw new Refusal(400, "The parameter part is missing", "No parameter");
        }

        private static List<Part> files(List<Part> parts) {
            List<Part> files = new ArrayList<>();
            for (Part part : parts) {
                if ("file[]".equals(part.name)) {
                    files.add(part);
                }
            }
            return files;
        }

        private int store(Part file) {
            images.put(nextImage, file);
            return nextImage++;
        }

        private String imageUrl(int imageId) {
            return base + "/images/" + imageId;
        }

        private static <T> List<T> page(List<T> list, Call c) {
            int offset = Math.max(0, c.intQuery("offset"));
            int end = c.intQuery("limit") > 0 ? Math.min(list.size(), offset + c.intQuery("limit")) : list.size();
            return offset >= end ? new ArrayList<T>() : list.subList(offset, end);
        }

        private static Reply ok() {
            return ok(new JsonObject());
        }

        private static Reply ok(String field, JsonElement value) {
            return ok(obj(field, value));
        }

        private static Reply ok(JsonObject body) {
            body.addProperty("status", "success");
            return Reply.json(body);
        }
    }
}
