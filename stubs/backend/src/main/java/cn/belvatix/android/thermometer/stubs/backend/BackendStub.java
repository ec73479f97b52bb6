/*
 * STAND-IN (test code, not part of the SDK): the SDK's REST backend as a small HTTP server on
 * 127.0.0.1. start() binds a free port and points RestServerAPI.HOST at it (with the /v1 prefix that
 * request signing expects); stop() restores HOST. Users and readings live in memory; every answer is
 * computed from the request and that state. Errors answer {"errorCode": <ErrorCode number>,
 * "message": "..."}, the body R2CallImpl reads as BelvatixError.
 *
 * Routes are a table of (method, path regex under /v1/) -> handler; add one with route(...). A route
 * marked signed needs a valid "authorization: Belvatix-V1:<userId>:<signature>" header; a request that
 * carries such a header is checked on every route.
 */
package cn.belvatix.android.thermometer.stubs.backend;

import cn.belvatix.android.thermometer.network.RestServerAPI;
import cn.belvatix.be.auth.SignAlgorithm;
import cn.belvatix.be.auth.Signer;

import com.google.common.collect.LinkedListMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    /** Path prefix of every route; HeadersAndQueryParamsInterceptor drops its 3 characters before signing. */
    public static final String PREFIX = "/v1";

    // Error codes as network.basic.impl.ErrorCode maps them.
    public static final int USER_NOT_EXIST = 10003;
    public static final int INVALID_REQUEST = 10006;
    public static final int PERMISSION_DENIED = 10007;
    public static final int SIGNATURE_NOT_MATCH = 10008;
    public static final int USER_EXIST = 10009;
    public static final int PASSWORD_ERROR = 10015;
    public static final int INVALID_REQUEST_URI = 10016;
    public static final int INVALID_REQUEST_HEADER = 10017;

    /** The content type HeadersAndQueryParamsInterceptor signs (a fixed value, not the request's header). */
    private static final String SIGNED_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final String AUTH_SCHEME = "Belvatix-V1";

    /** Answers a matched request; throw Refusal for an error answer. */
    public interface Handler {
        Reply handle(Call call) throws Refusal;
    }

    /** A request as a handler sees it. */
    public static class Call {
        public final String method;
        /** Path under /v1/, e.g. "login". */
        public final String path;
        /** The route regex's groups. */
        public final Matcher match;
        public final String body;
        /** The user whose signature the request carried, or null. */
        public final StoredUser signedUser;

        Call(String method, String path, Matcher match, String body, StoredUser signedUser) {
            this.method = method;
            this.path = path;
            this.match = match;
            this.body = body;
            this.signedUser = signedUser;
        }

        /** The body as a JSON object; a missing or malformed body is an invalid request. */
        public JsonObject json() throws Refusal {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Refusal(400, INVALID_REQUEST, "body is not a JSON object");
            }
        }
    }

    /** A successful answer. */
    public static class Reply {
        final int status;
        final String json;

        public Reply(int status, JsonObject json) {
            this.status = status;
            this.json = json == null ? null : json.toString();
        }
    }

    /** An error answer: HTTP status plus the ErrorCode number. */
    public static class Refusal extends Exception {
        final int status;
        final int errorCode;

        public Refusal(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /** A registered user. */
    public static class StoredUser {
        public final int id;
        public final int selfMemberId;
        public final long phoneNo;
        /** The password digest the client sent; it is also the secret requests are signed with. */
        public final String password;
        /** The user as created, without the password. */
        final JsonObject profile;

        StoredUser(int id, int selfMemberId, long phoneNo, String password, JsonObject profile) {
            this.id = id;
            this.selfMemberId = selfMemberId;
            this.phoneNo = phoneNo;
            this.password = password;
            this.profile = profile;
        }
    }

    /** A request as received, with the status it was answered with. */
    public static class RecordedRequest {
        public final String method;
        public final String path;
        /** Header names in lower case, first value each. */
        public final Map<String, String> headers;
        public final String body;
        public final int status;

        RecordedRequest(String method, String path, Map<String, String> headers, String body, int status) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean signed;
        final Handler handler;

        Route(String method, Pattern path, boolean signed, Handler handler) {
            this.method = method;
            this.path = path;
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Integer, StoredUser> users = new LinkedHashMap<>();
    private final List<RecordedRequest> requests = new ArrayList<>();
    // Distinct ranges, so that a user id read as a member id (or the reverse) shows.
    private int nextUserId = 1;
    private int nextMemberId = 1001;
    private String previousHost;

    private BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        route("POST", "user", false, this::createUser);
        route("POST", "login", false, this::login);
        temperatureRoutes();
        route("PUT", "device", true, this::uploadDevice);
    }

    /** Starts a stand-in on a free port and points RestServerAPI.HOST at it. */
    public static BackendStub start() throws IOException {
        BackendStub stub = new BackendStub();
        stub.server.start();
        stub.previousHost = RestServerAPI.HOST;
        RestServerAPI.HOST = stub.host();
        return stub;
    }

    /** Stops the server and puts RestServerAPI.HOST back. */
    public void stop() {
        server.stop(0);
        RestServerAPI.HOST = previousHost;
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** Adds a route; pathRegex matches the whole path under /v1/ (e.g. "temperature/(\\d+)/(\\d+)/(\\d+)"). */
    public synchronized void route(String method, String pathRegex, boolean signed, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), signed, handler));
    }

    public synchronized StoredUser user(int id) {
        return users.get(id);
    }

    public synchronized StoredUser userByPhone(long phoneNo) {
        for (StoredUser user : users.values()) {
            if (user.phoneNo == phoneNo) {
                return user;
            }
        }
        return null;
    }

    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized RecordedRequest lastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    // ---- users

    /** POST user: registers a phone number with its password digest; answers a CreateUserResult. */
    private Reply createUser(Call call) throws Refusal {
        JsonObject user = call.json();
        long phoneNo = user.has("phoneNo") ? user.get("phoneNo").getAsLong() : 0;
        String password = user.has("password") ? user.get("password").getAsString() : "";
        if (phoneNo <= 0 || password.isEmpty()) {
            throw new Refusal(400, INVALID_REQUEST, "phoneNo and password are required");
        }
        if (userByPhone(phoneNo) != null) {
            throw new Refusal(409, USER_EXIST, "phone number " + phoneNo + " is registered");
        }
        user.remove("password");
        StoredUser stored = new StoredUser(nextUserId++, nextMemberId++, phoneNo, password, user);
        users.put(stored.id, stored);

        JsonObject result = new JsonObject();
        result.addProperty("userId", stored.id);
        result.addProperty("familyMemberId", stored.selfMemberId);
        return new Reply(201, result);
    }

    /** POST login: checks the password digest; answers the User with id and selfMemberId. */
    private Reply login(Call call) throws Refusal {
        JsonObject login = call.json();
        long phoneNo = login.has("phoneNo") ? login.get("phoneNo").getAsLong() : 0;
        String password = login.has("password") ? login.get("password").getAsString() : "";
        StoredUser stored = userByPhone(phoneNo);
        if (stored == null) {
            throw new Refusal(404, USER_NOT_EXIST, "no user with phone number " + phoneNo);
        }
        if (!constantTimeEquals(stored.password, password)) {
            throw new Refusal(403, PASSWORD_ERROR, "wrong password for user " + stored.id);
        }
        JsonObject user = stored.profile.deepCopy();
        user.addProperty("id", stored.id);
        user.addProperty("selfMemberId", stored.selfMemberId);
        return new Reply(200, user);
    }

    // ---- devices

    /** Device info by device id (address), as the signed-in user last sent it. */
    private final Map<String, JsonObject> devices = new HashMap<>();

    public synchronized JsonObject device(String deviceId) {
        JsonObject device = devices.get(deviceId);
        return device == null ? null : device.deepCopy();
    }

    /** PUT device: keeps the info of the device the signing user owns; answers 204. */
    private Reply uploadDevice(Call call) throws Refusal {
        JsonObject device = call.json();
        if (!device.has("deviceId") || !device.has("userId") || device.get("userId").getAsInt() != call.signedUser.id) {
            throw new Refusal(400, INVALID_REQUEST, "a device needs its deviceId and the signing user's userId");
        }
        devices.put(device.get("deviceId").getAsString(), device);
        return new Reply(204, null);
    }

    // ---- temperatures

    /** Readings per user id, then per family member id, then by timestamp: the Temperature JSON as stored. */
    private final Map<Integer, Map<Integer, TreeMap<Integer, JsonObject>>> readings = new HashMap<>();
    private int nextTemperatureId = 1;

    /** Copies of the readings stored for a user's family member, by time. */
    public synchronized List<JsonObject> readings(int userId, int familyMemberId) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject reading : readings.getOrDefault(userId, new HashMap<>()).getOrDefault(familyMemberId, new TreeMap<>()).values()) {
            copies.add(reading.deepCopy());
        }
        return copies;
    }

    private void temperatureRoutes() {
        route("POST", "temperature/(\\d+)/(\\d+)/(\\d+)", true, this::uploadTemperature);
        route("GET", "temperature/(\\d+)/all_members/(\\d+)/report/(\\d+)", true, this::allMembersReport);
        route("GET", "temperature/(\\d+)/(\\d+)/habit/(\\d+)/(\\d+)", true, this::habit);
        route("PUT", "temperature/(\\d+)/(\\d+)/family_member", true, this::changeFamilyMember);
    }

    /** The readings of the path's user, who must be the one that signed the request. */
    private Map<Integer, TreeMap<Integer, JsonObject>> ownReadings(Call call) throws Refusal {
        int userId = number(call, 1);
        if (userId != call.signedUser.id) {
            throw new Refusal(403, PERMISSION_DENIED, "user " + call.signedUser.id + " cannot reach the readings of user " + userId);
        }
        return readings.computeIfAbsent(userId, id -> new HashMap<>());
    }

    private static int number(Call call, int group) throws Refusal {
        try {
            return Integer.parseInt(call.match.group(group));
        } catch (NumberFormatException e) {
            throw new Refusal(400, INVALID_REQUEST_URI, "not an int: " + call.match.group(group));
        }
    }

    /**
     * POST temperature/{userId}/{familyMemberId}/{timestamp}: stores the reading under that member and
     * second (the path names them; the body's timestamp must agree). A reading already there is replaced
     * and keeps its id.
     */
    private Reply uploadTemperature(Call call) throws Refusal {
        Map<Integer, TreeMap<Integer, JsonObject>> members = ownReadings(call);
        int memberId = number(call, 2);
        int timestamp = number(call, 3);
        JsonObject reading = call.json();
        if (memberId <= 0 || !reading.has("timestamp") || reading.get("timestamp").getAsInt() != timestamp) {
            throw new Refusal(400, INVALID_REQUEST, "a reading needs a family member and the path's timestamp");
        }
        TreeMap<Integer, JsonObject> member = members.computeIfAbsent(memberId, id -> new TreeMap<>());
        JsonObject previous = member.get(timestamp);
        reading.addProperty("id", previous != null ? previous.get("id").getAsInt() : nextTemperatureId++);
        reading.addProperty("userId", call.signedUser.id);
        reading.addProperty("familyMemberId", memberId);
        member.put(timestamp, reading);
        return new Reply(201, null);
    }

    /**
     * GET temperature/{userId}/all_members/{timestamp}/report/{duration}: a TemperatureReport whose
     * reportData holds every member's readings from timestamp - duration to timestamp, by time.
     */
    private Reply allMembersReport(Call call) throws Refusal {
        Map<Integer, TreeMap<Integer, JsonObject>> members = ownReadings(call);
        int end = number(call, 2);
        int begin = end - number(call, 3);
        List<JsonObject> window = new ArrayList<>();
        for (TreeMap<Integer, JsonObject> member : members.values()) {
            window.addAll(member.subMap(begin, true, end, true).values());
        }
        window.sort(Comparator.comparingInt(reading -> reading.get("timestamp").getAsInt()));
        JsonArray reportData = new JsonArray();
        for (JsonObject reading : window) {
            reportData.add(reading.deepCopy());
        }
        JsonObject report = new JsonObject();
        report.add("reportData", reportData);
        return new Reply(200, report);
    }

    /**
     * GET temperature/{userId}/{familyMemberId}/habit/{timestamp}/{duration}: when the member usually
     * measures. A reading's time of day is its offset from timestamp modulo a day (the SDK asks from a
     * local midnight); measureTimes holds, for each day of the window, that day plus the mean offset
     * of the member's stored readings (none without readings). The be model TemperatureHabit declares
     * no fields, so the SDK parses this into an empty object.
     */
    private Reply habit(Call call) throws Refusal {
        TreeMap<Integer, JsonObject> member = ownReadings(call).getOrDefault(number(call, 2), new TreeMap<>());
        int begin = number(call, 3);
        int duration = number(call, 4);
        long offsets = 0;
        for (int timestamp : member.keySet()) {
            offsets += Math.floorMod(timestamp - begin, 86400);
        }
        JsonArray measureTimes = new JsonArray();
        for (int day = 0; !member.isEmpty() && day < duration; day += 86400) {
            measureTimes.add(begin + day + offsets / member.size());
        }
        JsonObject habit = new JsonObject();
        habit.addProperty("readingCount", member.size());
        habit.add("measureTimes", measureTimes);
        return new Reply(200, habit);
    }

    /**
     * PUT temperature/{userId}/{familyMemberId}/family_member: the body lists readings, each named by its
     * familyMemberId and timestamp as the SDK sends them; each moves to the path's member. Nothing moves
     * when one is not stored or the member already has a reading at that second.
     */
    private Reply changeFamilyMember(Call call) throws Refusal {
        Map<Integer, TreeMap<Integer, JsonObject>> members = ownReadings(call);
        int target = number(call, 2);
        TreeMap<Integer, JsonObject> moved = members.computeIfAbsent(target, id -> new TreeMap<>());
        List<JsonObject> found = new ArrayList<>();
        try {
            for (JsonElement element : JsonParser.parseString(call.body).getAsJsonArray()) {
                int from = element.getAsJsonObject().get("familyMemberId").getAsInt();
                int timestamp = element.getAsJsonObject().get("timestamp").getAsInt();
                JsonObject stored = members.getOrDefault(from, new TreeMap<>()).get(timestamp);
                if (stored == null || from != target && moved.containsKey(timestamp)) {
                    throw new Refusal(400, INVALID_REQUEST, "cannot move the reading of member " + from + " at " + timestamp);
                }
                found.add(stored);
            }
        } catch (RuntimeException e) {
            throw new Refusal(400, INVALID_REQUEST, "body is not a list of readings");
        }
        for (JsonObject stored : found) {
            int timestamp = stored.get("timestamp").getAsInt();
            members.get(stored.get("familyMemberId").getAsInt()).remove(timestamp);
            stored.addProperty("familyMemberId", target);
            moved.put(timestamp, stored);
        }
        return new Reply(200, null);
    }

    // ---- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String body = read(exchange.getRequestBody());
        Map<String, String> headers = new HashMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }

        int status;
        String answer;
        synchronized (this) {
            try {
                Reply reply = dispatch(method, rawPath, headers, body);
                status = reply.status;
                answer = reply.json;
            } catch (Refusal refusal) {
                status = refusal.status;
                JsonObject error = new JsonObject();
                error.addProperty("errorCode", refusal.errorCode);
                error.addProperty("message", refusal.getMessage());
                answer = error.toString();
            }
            requests.add(new RecordedRequest(method, rawPath, headers, body, status));
        }

        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(String method, String rawPath, Map<String, String> headers, String body) throws Refusal {
        if (!rawPath.startsWith(PREFIX + "/")) {
            throw new Refusal(404, INVALID_REQUEST_URI, "no route for " + rawPath);
        }
        String path = rawPath.substring(PREFIX.length() + 1);
        for (Route route : routes) {
            Matcher match = route.path.matcher(path);
            if (route.method.equals(method) && match.matches()) {
                StoredUser signedUser = checkSignature(method, rawPath, headers);
                if (route.signed && signedUser == null) {
                    throw new Refusal(403, PERMISSION_DENIED, method + " " + path + " needs a signed request");
                }
                return route.handler.handle(new Call(method, path, match, body, signedUser));
            }
        }
        throw new Refusal(404, INVALID_REQUEST_URI, "no route for " + method + " " + rawPath);
    }

    /**
     * Recomputes the signature with the project's Signer over what HeadersAndQueryParamsInterceptor
     * signs (method, date header, fixed content type, path less its first 3 characters), keyed with
     * the stored password digest of the user the header names. Returns that user, or null when the
     * request is not signed.
     */
    private StoredUser checkSignature(String method, String rawPath, Map<String, String> headers) throws Refusal {
        String authorization = headers.get("authorization");
        if (authorization == null || !authorization.startsWith(AUTH_SCHEME + ":")) {
            return null;
        }
        String[] parts = authorization.split(":", 3);
        String date = headers.get("date");
        if (parts.length != 3 || date == null) {
            throw new Refusal(400, INVALID_REQUEST_HEADER, "malformed authorization or missing date");
        }
        StoredUser user;
        try {
            user = users.get(Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            throw new Refusal(400, INVALID_REQUEST_HEADER, "bad user id in authorization");
        }
        if (user == null) {
            throw new Refusal(403, SIGNATURE_NOT_MATCH, "signature names unknown user " + parts[1]);
        }
        LinkedListMultimap<String, String> signed = LinkedListMultimap.create();
        signed.put("date", date);
        signed.put("content-type", SIGNED_CONTENT_TYPE);
        String expected;
        try {
            expected = Signer.signToBase64(method, new URI(rawPath.substring(3)), signed, user.password, SignAlgorithm.HmacSHA1);
        } catch (Exception e) {
            throw new Refusal(400, INVALID_REQUEST_URI, "cannot sign " + rawPath);
        }
        if (!constantTimeEquals(expected, parts[2])) {
            throw new Refusal(403, SIGNATURE_NOT_MATCH, "signature does not match for user " + user.id);
        }
        return user;
    }

    private static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
