/*
 * Stand-in for the fitness REST server, which cannot be had. It is not the real service:
 * a small JDK HttpServer on 127.0.0.1 and an ephemeral port that serves the paths of all six hosts
 * the SDK names (they do not collide) and answers in the JSON shapes the SDK parses, worked out
 * from the SDK's request classes. Used by the start and by tests, never by the app's own code.
 *
 * Data (the Data object it is given, in this JSON shape; the server works on that object):
 * {"users": [{
 *    "openId": "u1",
 *    "profile": {"firstname": "A", "nickName": "a", "height": "180", ...},   UserProfile keys
 *    "bands":   [{"bandId": "b1", "model": "m1", "name": "Band", "serialNumber": "s1"}],
 *    "fitness": [{"bandId": "b1", "startTime": 1700000000, "steps": 100, "calories": 5,
 *                 "distance": 70, "activeMinutes": 5}],          5-minute samples, seconds, metres
 *    "sleep":   [{"bandId": "b1", "startTime": 1700000000, "endTime": 1700003600,
 *                 "data": [true, false, ...]}],                  one flag a minute: true light, false deep
 *    "pulse":   [{"time": 1700000000, ...}],  "hi5": [{"time": 1700000000, ...}]   any keys; time in seconds
 * }]}
 * Times are epoch seconds. Days are local days of the JVM's default time zone; a history row's
 * startDate is that day written as UTC midnight in seconds ("Nabu time"). A sleep record belongs
 * to the day it ends.
 *
 * Queries: start_time/end_time (seconds, inclusive), or date (seconds: the 24 hours from it), or
 * days (today and the days-1 before it); band_id and model filter by band; use_local=true (the
 * SDK's "latest") keeps only the latest day of a history. Samples are summed per day and band for
 * fitness_history; sleep_history gives deep/light minutes and efficiency (asleep / in bed, %).
 *
 * In-process API: new FitnessServer(Data); start(), stop(), baseUrl();
 * issueTokens(openId, scope) -> Tokens (refresh + access token, as a login would give);
 * revokeTokens(openId); notifications() (each one the form fields plus "openId");
 * clipboard(openId). Access tokens last an hour. The web login (/misoimplicit) signs in
 * the first user and redirects to REDIRECT. /avatar.png serves
 * stubs/data/avatar.png; a profile's avatarUrl that starts with "/" is answered with baseUrl() before it.
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class FitnessServer {

    /** Where the web login sends the browser: base URL, refresh token, state. */
    private static final String REDIRECT = "%s/login-done?refresh_token=%s&state=%s";

    public static class Data { public List<User> users = new ArrayList<>(); }

    public static class User {
        public String openId;
        public Map<String, Object> profile = new LinkedHashMap<>();
        public List<Band> bands = new ArrayList<>();
        public List<Sample> fitness = new ArrayList<>();
        public List<Sleep> sleep = new ArrayList<>();
        public List<Map<String, Object>> pulse = new ArrayList<>(), hi5 = new ArrayList<>();
    }

    public static class Band { public String bandId, model, name, serialNumber; }

    public static class Sample {
        public String bandId;
        public long startTime;
        public int steps, calories, distance, activeMinutes;
    }

    public static class Sleep {
        public String bandId;
        public long startTime, endTime;
        public List<Boolean> data = new ArrayList<>();
    }

    public record Tokens(String refreshToken, String accessToken, int expiresIn, String tokenType,
                         String scope, String openId) { }

    private record Grant(String openId, String scope, String clientId, long expiresAtMs) { }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Data data;
    private final Map<String, Grant> refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();
    private final List<Map<String, String>> notifications = new ArrayList<>();
    private final Map<String, Map<String, Object>> clipboards = new HashMap<>();
    private HttpServer server;
    private final int expiresIn = 3600;

    public FitnessServer(Data data) { this.data = data; }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized Tokens issueTokens(String openId, String scope) {
        String refresh = newToken();
        refreshTokens.put(refresh, new Grant(openId, scope, null, Long.MAX_VALUE));
        String access = newAccessToken(openId, scope);
        return new Tokens(refresh, access, expiresIn, "OAuth", scope, openId);
    }

    public synchronized void revokeTokens(String openId) {
        refreshTokens.values().removeIf(g -> g.openId.equals(openId));
        accessTokens.values().removeIf(g -> g.openId.equals(openId));
    }

    public synchronized List<Map<String, String>> notifications() { return new ArrayList<>(notifications); }

    public synchronized Map<String, Object> clipboard(String openId) { return clipboards.get(openId); }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private String newAccessToken(String openId, String scope) {
        String access = newToken();
        accessTokens.put(access, new Grant(openId, scope, null, System.currentTimeMillis() + expiresIn * 1000L));
        return access;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/token": token(ex, form(body)); return;
                case "/tokeninfo": tokenInfo(ex, q.get("access_token")); return;
                case "/misoimplicit": webLogin(ex, q); return;
                case "/login-done": send(ex, 200, "text/html", "<html><body>Signed in.</body></html>"); return;
                case "/avatar.png": send(ex, 200, "image/png", java.nio.file.Files.readAllBytes(java.nio.file.Path.of("stubs/data/avatar.png"))); return;
                default:
            }
            User u = authorised(ex);
            if (u == null) { json(ex, 401, Map.of("error", "invalid_token")); return; }
            Object out;
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /api/band/details.json": out = u.bands; break;
                case "GET /api/user_profile.json": out = profile(u.profile); break;
                case "GET /api/fitness.json": out = fitness(u, q); break;
                case "GET /api/fitness_history.json": out = fitnessHistory(u, q); break;
                case "GET /api/sleep.json": out = sleep(u, q); break;
                case "GET /api/sleep_history.json": out = sleepHistory(u, q); break;
                case "GET /api/pulse.json": out = timed(u.pulse, q); break;
                case "GET /api/handshake.json": out = timed(u.hi5, q); break;
                case "POST /api/notification": out = notification(u, form(body)); break;
                case "PUT /api/user_storage/self.json": out = putClipboard(u, body); break;
                case "DELETE /api/user_storage/self.json": clipboards.remove(u.openId); out = Map.of(); break;
                case "GET /api/user_storage/self.json": out = clipboards.get(u.openId); break;
                case "GET /api/user_storage.json": out = readClipboards(q.getOrDefault("openid", "")); break;
                default: json(ex, 404, Map.of("error", "not_found")); return;
            }
            if (out == null) json(ex, 404, Map.of("error", "not_found"));
            else json(ex, 200, out);
        } catch (IllegalArgumentException e) {
            json(ex, 400, Map.of("error", "invalid_request", "error_description", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            json(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- tokens and sign-in

    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        Grant g = refreshTokens.get(p.getOrDefault("refresh_token", ""));
        String client = p.getOrDefault("client_id", "");
        if (!"refresh_token".equals(p.get("grant_type")) || g == null || client.isEmpty()
                || (g.clientId != null && !g.clientId.equals(client))) {
            json(ex, 400, Map.of("error", "invalid_grant"));
            return;
        }
        String scope = p.getOrDefault("scope", g.scope);
        json(ex, 200, obj("access_token", newAccessToken(g.openId, scope), "expires_in", expiresIn,
                "token_type", "OAuth", "open_id", g.openId, "scope", scope));
    }

    /** The grant of a live access token, null when unknown or expired. */
    private Grant grant(String access) {
        Grant g = accessTokens.get(access);
        return g == null || g.expiresAtMs < System.currentTimeMillis() ? null : g;
    }

    private void tokenInfo(HttpExchange ex, String access) throws IOException {
        Grant g = grant(access);
        if (g == null) {
            json(ex, 400, Map.of("error", "invalid_token"));
            return;
        }
        json(ex, 200, obj("access_token", access, "expires_in", (g.expiresAtMs - System.currentTimeMillis()) / 1000,
                "token_type", "OAuth", "open_id", g.openId, "scope", g.scope));
    }

    private void webLogin(HttpExchange ex, Map<String, String> q) throws IOException {
        String client = q.getOrDefault("client_id", "");
        if (!"refresh_token".equals(q.get("response_type")) || client.isEmpty() || data.users.isEmpty()) {
            send(ex, 400, "text/html", "<html><body>Sign-in refused.</body></html>");
            return;
        }
        String openId = data.users.get(0).openId;
        String refresh = newToken();
        refreshTokens.put(refresh, new Grant(openId, q.getOrDefault("scope", ""), client, Long.MAX_VALUE));
        ex.getResponseHeaders().set("Location", String.format(REDIRECT, baseUrl(), enc(refresh), enc(q.getOrDefault("state", ""))));
        ex.sendResponseHeaders(302, -1);
    }

    private User authorised(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!"v1".equals(ex.getRequestHeaders().getFirst("Accept-Version")) || auth == null
                || !auth.startsWith("OAuth token=\"") || !auth.endsWith("\"")) return null;
        Grant g = grant(auth.substring(13, auth.length() - 1));
        if (g == null) return null;
        for (User u : data.users) if (u.openId.equals(g.openId)) return u;
        return null;
    }

    // ---- queries

    /** [from, to] in seconds from start_time/end_time, date or days; all time when none is given. */
    private static long[] range(Map<String, String> q) {
        if (q.containsKey("date")) {
            long d = Long.parseLong(q.get("date"));
            return new long[]{d, d + 86399};
        }
        if (q.containsKey("days")) {
            ZoneId zone = ZoneId.systemDefault();
            long from = LocalDate.now(zone).minusDays(Integer.parseInt(q.get("days")) - 1L).atStartOfDay(zone).toEpochSecond();
            return new long[]{from, Long.MAX_VALUE};
        }
        return new long[]{Long.parseLong(q.getOrDefault("start_time", "0")),
                q.containsKey("end_time") ? Long.parseLong(q.get("end_time")) : Long.MAX_VALUE};
    }

    private static boolean in(long t, long[] r) { return t >= r[0] && t <= r[1]; }

    static String modelOf(User u, String bandId) {
        for (Band b : u.bands) if (b.bandId.equals(bandId)) return b.model;
        return null;
    }

    private static boolean bandMatches(User u, String bandId, Map<String, String> q) {
        return (!q.containsKey("band_id") || q.get("band_id").equals(bandId))
                && (!q.containsKey("model") || q.get("model").equals(modelOf(u, bandId)));
    }

    private static LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static long nabuDate(LocalDate d) { return d.atStartOfDay(ZoneOffset.UTC).toEpochSecond(); }

    private static Map<String, Object> fitnessData(int steps, int calories, int distance, int activeMinutes) {
        return obj("steps", steps, "calories", calories, "distanceWalked", distance, "activeMinutes", String.valueOf(activeMinutes));
    }

    private Map<String, Object> profile(Map<String, Object> p) {
        Map<String, Object> out = new LinkedHashMap<>(p);
        if (String.valueOf(p.get("avatarUrl")).startsWith("/")) out.put("avatarUrl", baseUrl() + p.get("avatarUrl"));
        return out;
    }

    private static List<Object> fitness(User u, Map<String, String> q) {
        long[] r = range(q);
        List<Object> out = new ArrayList<>();
        for (Sample s : u.fitness) {
            if (in(s.startTime, r) && bandMatches(u, s.bandId, q)) {
                out.add(obj("bandId", s.bandId, "model", modelOf(u, s.bandId), "startTime", s.startTime,
                        "fitness", fitnessData(s.steps, s.calories, s.distance, s.activeMinutes)));
            }
        }
        return out;
    }

    /** Rows keyed by day then band, in date order; with use_local=true only the latest day's rows. */
    private static <V> List<Object> perDay(TreeMap<LocalDate, TreeMap<String, V>> days, Map<String, String> q,
                                           java.util.function.BiFunction<String, V, Map<String, Object>> row) {
        List<Object> out = new ArrayList<>();
        if ("true".equals(q.get("use_local")) && !days.isEmpty()) days = new TreeMap<>(Map.of(days.lastKey(), days.lastEntry().getValue()));
        days.forEach((d, bands) -> bands.forEach((band, v) -> {
            Map<String, Object> m = row.apply(band, v);
            m.put("startDate", nabuDate(d));
            m.put("bandId", band);
            out.add(m);
        }));
        return out;
    }

    private static List<Object> fitnessHistory(User u, Map<String, String> q) {
        long[] r = range(q);
        TreeMap<LocalDate, TreeMap<String, int[]>> days = new TreeMap<>();
        for (Sample s : u.fitness) {
            if (!in(s.startTime, r) || !bandMatches(u, s.bandId, q)) continue;
            int[] sum = days.computeIfAbsent(day(s.startTime), d -> new TreeMap<>()).computeIfAbsent(s.bandId, b -> new int[4]);
            sum[0] += s.steps;
            sum[1] += s.calories;
            sum[2] += s.distance;
            sum[3] += s.activeMinutes;
        }
        return perDay(days, q, (band, sum) -> obj("fitness", fitnessData(sum[0], sum[1], sum[2], sum[3])));
    }

    private static List<Object> sleep(User u, Map<String, String> q) {
        long[] r = range(q);
        List<Object> out = new ArrayList<>();
        for (Sleep s : u.sleep) {
            if (s.endTime >= r[0] && s.startTime <= r[1] && bandMatches(u, s.bandId, q)) {
                out.add(obj("bandId", s.bandId, "startTime", s.startTime, "endTime", s.endTime, "data", s.data));
            }
        }
        return out;
    }

    private static List<Object> sleepHistory(User u, Map<String, String> q) {
        long[] r = range(q);
        TreeMap<LocalDate, TreeMap<String, long[]>> days = new TreeMap<>();
        for (Sleep s : u.sleep) {
            if (!in(s.endTime, r) || !bandMatches(u, s.bandId, q)) continue;
            long[] sum = days.computeIfAbsent(day(s.endTime), d -> new TreeMap<>()).computeIfAbsent(s.bandId, b -> new long[3]);
            for (Boolean light : s.data) sum[light ? 1 : 0]++;
            sum[2] += (s.endTime - s.startTime) / 60;
        }
        return perDay(days, q, (band, sum) -> obj("deepSleep", (int) sum[0], "lightSleep", (int) sum[1],
                "efficiency", sum[2] == 0 ? 0f : Math.min(100f, 100f * (sum[0] + sum[1]) / sum[2])));
    }

    private static List<Object> timed(List<Map<String, Object>> records, Map<String, String> q) {
        long[] r = range(q);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : records) if (in(((Number) m.get("time")).longValue(), r)) out.add(m);
        return out;
    }

    // ---- notifications and clipboard

    private Object notification(User u, Map<String, String> p) {
        if (!p.containsKey("textline") && !p.containsKey("textline1")) throw new IllegalArgumentException("textline missing");
        Map<String, String> n = new LinkedHashMap<>(p);
        n.put("openId", u.openId);
        notifications.add(n);
        return Map.of();
    }

    @SuppressWarnings("unchecked")
    private Object putClipboard(User u, String body) throws IOException {
        Map<String, Object> in = mapper.readValue(body, Map.class);
        Map<String, Object> entry = obj("openid", u.openId, "message", in.get("message"),
                "private_data", in.get("private_data"), "public_data", in.get("public_data"));
        clipboards.put(u.openId, entry);
        return entry;
    }

    private List<Object> readClipboards(String openIds) {
        List<Object> out = new ArrayList<>();
        for (String id : openIds.split(",")) if (clipboards.containsKey(id)) out.add(clipboards.get(id));
        return out;
    }

    // ---- plumbing

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", mapper.writeValueAsString(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
