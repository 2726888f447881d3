// Stands in for the app's server (hosts api.example, api.service.example, api.locator.example,
// android.app.example): a small HTTP server on 127.0.0.1 with in-memory state that answers the
// paths the app calls, by path; the app sends every request here when the System property
// miritec.api.url is set (start() sets it). The README names it.
// Run it alone:
//   mvn -q -B compile exec:java -Dexec.mainClass=com.miritec.server.StandInServer
// (port 8080; with plain java the first argument is the port)
package com.miritec.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    public static final String PROPERTY = "miritec.api.url";

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor;

    // State; every access is synchronized on this server.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> user id
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> exchangeTokens = new HashMap<>(); // one-time token -> user id
    private final Map<String, byte[]> avatars = new HashMap<>(); // user id -> uploaded image
    private final Map<String, List<JsonObject>> history = new HashMap<>(); // user id -> locations
    private final Map<String, JsonObject> locations = new HashMap<>(); // user id -> location
    private final Map<String, Circle> circles = new LinkedHashMap<>();
    private final Map<String, JsonObject> invites = new LinkedHashMap<>(); // udid -> invite record
    private final Map<String, Map<String, Integer>> features = new LinkedHashMap<>();
    private final Map<String, JsonObject> lists = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, JsonObject> listSettings = new HashMap<>(); // uid/lid -> settings
    private final Map<String, JsonObject> locationRequests = new HashMap<>();
    private final Map<String, JsonObject> cobranding = new HashMap<>();
    private final Map<String, JsonObject> userIssues = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<JsonObject> crimes = new ArrayList<>();
    private final List<JsonObject> offenders = new ArrayList<>();
    private final List<JsonObject> offices = new ArrayList<>();
    private final List<JsonObject> issueReports = new ArrayList<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private final List<String> trialRequests = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private long listsVersion = 1;

    private static final class Circle {
        final JsonObject data = new JsonObject();
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        final Map<String, JsonObject> prefs = new HashMap<>();
        final Map<String, JsonObject> places = new LinkedHashMap<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final Map<String, JsonObject> alerts = new LinkedHashMap<>(); // owner|member|place -> alert
        final Map<String, JsonObject> threads = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> messages = new HashMap<>(); // thread id -> messages
        final Map<String, JsonObject> contacts = new LinkedHashMap<>();
        final Map<String, JsonObject> reminders = new LinkedHashMap<>();

        String id() {
            return data.get("id").getAsString();
        }
    }

    /** An answer other than 200, with its message. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its method, path, params (query, form or JSON body) and the signed-in user. */
    private static final class Req {
        final String method;
        final String path;
        final Map<String, String> p;
        final HttpExchange ex;
        String uid;
        String[] g;

        Req(String method, String path, Map<String, String> p, HttpExchange ex) {
            this.method = method;
            this.path = path;
            this.p = p;
            this.ex = ex;
        }

        boolean is(String methods, String regex) {
            if (!method.matches(methods)) {
                return false;
            }
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!m.matches()) {
                return false;
            }
            g = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                g[i] = m.group(i);
            }
            return true;
        }

        String req(String key) {
            String v = p.get(key);
            if (v == null || v.isEmpty()) {
                throw new Fail(400, "Missing parameter: " + key);
            }
            return v;
        }

        String opt(String key, String def) {
            String v = p.get(key);
            return v == null || v.isEmpty() || v.equals("null") ? def : v;
        }
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            java.lang.Thread t = new java.lang.Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the server on the port (0 = a free one) and points the app at it. */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.http.start();
            System.setProperty(PROPERTY, s.baseUrl());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (baseUrl().equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String uid = s.addUser("Demo", "User", "demo@site.example", "demo");
        s.addCircle("Family", uid);
        System.out.println("Stand-in server at " + s.baseUrl()
                + " (sign in as demo@site.example / demo); Ctrl-C stops it.");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement out = null;
        byte[] png = null;
        try {
            Req r = new Req(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(),
                    params(ex), ex);
            synchronized (this) {
                log.add(r.method + " " + r.path + " " + GSON.toJson(r.p));
                lastParams.put(r.method + " " + r.path, r.p);
                Object o = route(r);
                if (o instanceof byte[]) {
                    png = (byte[]) o;
                } else {
                    out = o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o);
                }
            }
        } catch (Fail f) {
            code = f.code;
            JsonObject e = new JsonObject();
            e.addProperty("errorMessage", f.getMessage());
            e.addProperty("status", f.code);
            out = e;
        } catch (RuntimeException e) {
            code = 400;
            JsonObject o = new JsonObject();
            o.addProperty("errorMessage", "Bad request: " + e);
            o.addProperty("status", 400);
            out = o;
        }
        byte[] body = png != null ? png : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png != null ? imageType(png) : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String body = buf.toString(StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                p.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            parseForm(body, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private String auth(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        if (h != null) {
            String t = h.trim();
            int sp = t.indexOf(' ');
            if (sp > 0) {
                t = t.substring(sp + 1).trim();
            } else if (t.indexOf(':') > 0) {
                t = t.substring(0, t.indexOf(':'));
            }
            String uid = tokens.get(t);
            if (uid != null && users.containsKey(uid)) {
                return uid;
            }
        }
        throw new Fail(401, "Not signed in");
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) {
        // Images and map data that the app's views fetch without signing in.
        if (r.is("GET", "/avatars/u/([^/]+)\\.\\w+")) {
            byte[] img = avatars.get(r.g[1]);
            if (img == null) {
                throw new Fail(404, "No such avatar");
            }
            return img;
        }
        if (r.path.startsWith("/avatars/")) {
            throw new Fail(404, "No such avatar");
        }
        // The Maps Static API draws a map, but this answers with a PNG filled with one colour
        // worked out from the centre. The image is width times scale by height times scale, so
        // size=320x240 with scale=2 gives 640x480. Markers, paths, zoom and key are all ignored. A
        // center that is not two comma-separated numbers fails with 400 here, even an address that
        // the real API would geocode.
        if (r.is("GET", "/maps/api/staticmap")) {
            String[] size = r.req("size").split("x");
            int scale = Integer.parseInt(r.opt("scale", "1"));
            String[] center = r.req("center").split(",");
            return png(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale,
                    (int) (Double.parseDouble(center[0]) * 1000 + Double.parseDouble(center[1])));
        }
        // Unlike the Directions API, which follows roads and geocodes addresses, the one route
        // here has a single leg: the great-circle distance between the origin and destination
        // "lat,lng" points, with no steps or polyline. Key and travel mode are ignored. A missing
        // origin or destination, or one that is not two numbers, gives ZERO_RESULTS with an empty
        // routes array, where the API would report INVALID_REQUEST or NOT_FOUND.
        if (r.is("GET", "/maps/api/directions/json")) {
            JsonObject o = new JsonObject();
            JsonArray routes = new JsonArray();
            try {
                String[] a = r.req("origin").split(",");
                String[] b = r.req("destination").split(",");
                long meters = Math.round(meters(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                        Double.parseDouble(b[0]), Double.parseDouble(b[1])));
                // The duration assumes a fixed 50 km/h (about 13.89 m/s) rather than road or
                // traffic speeds. For example, 10 000 m gives 720 s, and (720 + 59) / 60 = 12
                // mins; anything under a minute still reads "1 min".
                long seconds = Math.round(meters / (50000 / 3600.0)); // at 50 km/h
                long mins = Math.max(1, (seconds + 59) / 60);
                JsonObject dist = obj("value", meters);
                dist.addProperty("text", String.format(java.util.Locale.US, "%.1f km", meters / 1000.0));
                JsonObject dur = obj("value", seconds);
                dur.addProperty("text", mins == 1 ? "1 min" : mins + " mins");
                JsonObject leg = obj("distance", dist);
                leg.add("duration", dur);
                JsonArray legs = new JsonArray();
                legs.add(leg);
                routes.add(obj("legs", legs));
                o.addProperty("status", "OK");
            } catch (RuntimeException e) {
                o.addProperty("status", "ZERO_RESULTS");
            }
            o.add("routes", routes);
            return o;
        }
        if (r.is("POST", "/v3/oauth2/token")) {
            if (r.opt("grant_type", "").equals("exchange_token")) {
                String uid = exchangeTokens.remove(r.req("token"));
                if (uid == null || !users.containsKey(uid)) {
                    throw new Fail(401, "Unknown or used token");
                }
                return tokenResponse(uid);
            }
            if (r.opt("grant_type", "").equals("refresh_token")) {
                String uid = refreshTokens.get(r.req("refresh_token"));
                if (uid == null || !users.containsKey(uid)) {
                    throw new Fail(401, "Unknown refresh token");
                }
                return tokenResponse(uid);
            }
            String uid = findUser(r.req("username"));
            if (uid == null || !r.req("password").equals(passwords.get(uid))) {
                throw new Fail(401, "Wrong user name or password");
            }
            return tokenResponse(uid);
        }
        if (r.is("POST", "/v3/users")) {
            String email = r.req("email");
            if (findUser(email) != null) {
                throw new Fail(400, "That email is already in use");
            }
            String uid = addUser(r.req("firstName"), r.opt("lastName", ""), email, r.req("password"));
            if (r.p.containsKey("phone")) {
                users.get(uid).addProperty("loginPhone", r.opt("countryCode", "") + r.p.get("phone"));
            }
            return tokenResponse(uid);
        }
        if (r.is("POST", "/v3/users/password/reset")) {
            String uid = findUser(r.p.containsKey("email") ? r.req("email") : r.opt("countryCode", "") + r.req("phone"));
            if (uid == null) {
                throw new Fail(404, "No account with that email or phone");
            }
            return new JsonObject();
        }
        r.uid = auth(r);
        JsonObject me = users.get(r.uid);

        // ---- the signed-in user
        if (r.is("POST", "/v3/oauth2/logout")) {
            tokens.values().removeIf(r.uid::equals);
            return new JsonObject();
        }
        if (r.is("GET", "/v3/users/me")) {
            return me;
        }
        if (r.is("POST|PUT", "/v3/users/me/avatar")) {
            byte[] img;
            try {
                img = java.util.Base64.getMimeDecoder().decode(r.req("image"));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "The image is not base64");
            }
            if (imageType(img) == null) {
                throw new Fail(400, "The image is not a PNG or JPEG");
            }
            avatars.put(r.uid, img);
            me.addProperty("avatar", baseUrl() + "/avatars/u/" + r.uid
                    + (imageType(img).equals("image/png") ? ".png" : ".jpg"));
            return me;
        }
        if (r.is("PUT|POST", "/v3/users/me(/settings)?")) {
            if (r.p.containsKey("password") || r.p.containsKey("oldPassword")) {
                changePassword(r);
            }
            for (String k : new String[] {"firstName", "lastName", "avatar", "language", "locale", "unitOfMeasure"}) {
                if (r.p.containsKey(k)) {
                    me.addProperty(k, r.p.get(k));
                }
            }
            if (r.p.containsKey("email")) {
                String other = findUser(r.p.get("email"));
                if (other != null && !other.equals(r.uid)) {
                    throw new Fail(400, "That email is already in use");
                }
                me.addProperty("loginEmail", r.p.get("email"));
                me.addProperty("email", r.p.get("email"));
            }
            if (r.p.containsKey("phone")) {
                me.addProperty("loginPhone", r.opt("countryCode", "") + r.p.get("phone"));
            }
            for (Map.Entry<String, String> e : r.p.entrySet()) {
                Matcher m = Pattern.compile("settings\\[(\\w+)\\]").matcher(e.getKey());
                if (m.matches()) {
                    me.getAsJsonObject("settings").addProperty(m.group(1), e.getValue());
                }
            }
            return me;
        }
        if (r.is("DELETE", "/v3/users/me")) {
            deleteUser(r.uid);
            return new JsonObject();
        }
        if (r.is("PUT|POST", "/v3/users/password")) {
            changePassword(r);
            return new JsonObject();
        }
        if (r.is("POST", "/v3/users/password/verify")) {
            return obj("valid", r.req("password").equals(passwords.get(r.uid)));
        }
        if (r.is("POST", "/v3/users/partner/verify")) {
            return obj("valid", r.req("partnerUserId").equals(r.uid) && r.uid.equals(tokens.get(r.req("accessToken"))));
        }
        if (r.is("PUT|POST", "/v3/users/issues")) {
            JsonObject o = userIssues.computeIfAbsent(r.uid, k -> new JsonObject());
            r.p.forEach(o::addProperty);
            return new JsonObject();
        }
        if (r.is("POST", "/v3/users/devices")) {
            devices.computeIfAbsent(r.uid, k -> new LinkedHashSet<>()).add(r.req("token"));
            JsonObject o = obj("token", r.p.get("token"));
            o.addProperty("type", r.opt("type", "android"));
            return o;
        }
        if (r.is("DELETE", "/v3/users/devices/([^/]+)")) {
            devices.getOrDefault(r.uid, new LinkedHashSet<>()).remove(r.g[1]);
            return new JsonObject();
        }

        // ---- invites the user received
        if (r.is("GET", "/v3/users/invites/pending")) {
            JsonArray a = new JsonArray();
            for (JsonObject inv : invites.values()) {
                if (matchesUser(inv, me) && circles.containsKey(inv.get("circleId").getAsString())) {
                    JsonObject o = new JsonObject();
                    JsonObject by = users.get(str(inv, "invitedBy"));
                    JsonObject byJson = new JsonObject();
                    if (by != null) {
                        byJson.add("firstName", by.get("firstName"));
                        byJson.add("lastName", by.get("lastName"));
                    }
                    o.add("invitedBy", byJson);
                    JsonObject i = new JsonObject();
                    for (String k : new String[] {"udid", "secret", "firstName", "lastName", "phone", "email"}) {
                        i.add(k, inv.get(k));
                    }
                    o.add("invite", i);
                    o.add("circle", circleJson(circles.get(str(inv, "circleId")), r.uid));
                    a.add(o);
                }
            }
            return a;
        }
        if (r.is("POST", "/v3/invites/([^/]+)/(accept|decline)")) {
            JsonObject inv = invites.get(r.g[1]);
            if (inv == null) {
                throw new Fail(404, "No such invite");
            }
            if (!r.req("secret").equals(str(inv, "secret"))) {
                throw new Fail(403, "Wrong invite secret");
            }
            invites.remove(r.g[1]);
            Circle c = circles.get(str(inv, "circleId"));
            if (c == null) {
                throw new Fail(404, "The circle is gone");
            }
            c.members.remove(str(inv, "memberId"));
            if (r.g[2].equals("decline")) {
                return new JsonObject();
            }
            if (!c.members.containsKey(r.uid)) {
                addMember(c.id(), r.uid, false);
            }
            addNotification(c.id(), "am", me.get("firstName").getAsString() + " joined " + str(c.data, "name"), r.uid);
            return obj("circle", circleJson(c, r.uid));
        }
        if (r.is("POST", "/v3/share")) {
            JsonArray in = JsonParser.parseString(r.req("shares")).getAsJsonArray();
            JsonArray outShares = new JsonArray();
            for (JsonElement e : in) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                s.addProperty("userId", r.uid);
                s.addProperty("circleId", r.opt("circleId", ""));
                s.addProperty("smsOnly", r.opt("smsOnly", "0"));
                shares.add(s);
                JsonObject o = new JsonObject();
                o.addProperty("sentSMS", false);
                JsonArray sms = new JsonArray();
                List<String> phones = strings(s.get("phone"));
                List<String> codes = strings(s.get("countryCode"));
                for (int i = 0; i < phones.size(); i++) {
                    JsonObject d = new JsonObject();
                    d.addProperty("phone", (i < codes.size() ? "+" + codes.get(i) : "") + phones.get(i));
                    d.addProperty("message", me.get("firstName").getAsString()
                            + " wants you to see where they are: invite.example/s?u=" + r.uid);
                    sms.add(d);
                }
                o.add("smsData", r.opt("smsOnly", "0").equals("1") ? new JsonArray() : sms);
                outShares.add(o);
            }
            int total = 0;
            for (JsonObject s : shares) {
                total += str(s, "userId").equals(r.uid) && s.get("smsOnly").getAsString().equals("0") ? 1 : 0;
            }
            JsonObject o = new JsonObject();
            o.add("shares", outShares);
            o.addProperty("totalSent", total);
            o.addProperty("requiredForPremium", 0);
            o.addProperty("isPremium", false);
            o.addProperty("freePremiumEarned", 0);
            return o;
        }

        // ---- circles
        if (r.is("GET", "/v3/circles")) {
            JsonArray a = new JsonArray();
            for (Circle c : circles.values()) {
                if (isMember(c, r.uid)) {
                    a.add(circleJson(c, r.uid));
                }
            }
            return obj("circles", a);
        }
        if (r.is("POST", "/v3/circles")) {
            Circle c = circles.get(addCircle(r.req("name"), r.uid));
            c.data.addProperty("type", r.opt("type", "BASIC"));
            c.data.addProperty("color", r.opt("color", str(c.data, "color")));
            return circleJson(c, r.uid);
        }
        if (r.is("GET", "/v3/circles/members/request/([^/]+)")) {
            JsonObject q = locationRequests.get(r.g[1]);
            if (q == null) {
                throw new Fail(404, "No such request");
            }
            Circle c = circles.get(str(q, "circleId"));
            JsonObject m = c == null ? null : c.members.get(str(q, "userId"));
            JsonObject loc = locations.get(str(q, "userId"));
            String status;
            if (m == null || !m.getAsJsonObject("features").get("shareLocation").getAsBoolean()) {
                status = "E";
            } else {
                status = loc == null ? "P" : "A";
            }
            JsonObject o = obj("status", status);
            if (status.equals("A")) {
                o.addProperty("groupId", r.g[1]);
            }
            return o;
        }
        if (r.is("GET|PUT|POST|DELETE", "/v3/circles/([^/]+)(/.*)?")) {
            return circleRoute(r, memberCircle(r.g[1], r.uid), r.g[2] == null ? "" : r.g[2], me);
        }

        // ---- notifications, features
        if (r.is("GET|POST", "/v3/notifications/circles/([^/]+)")) {
            Circle c = memberCircle(r.g[1], r.uid);
            if (r.method.equals("POST")) {
                String nid = addNotification(c.id(), r.req("type"), r.opt("message", ""),
                        r.opt("relevantUserId", r.uid));
                JsonObject n = notification(nid);
                if (r.p.containsKey("extras")) {
                    JsonObject extras = JsonParser.parseString(r.p.get("extras")).getAsJsonObject();
                    extras.entrySet().forEach(e -> n.getAsJsonObject("extras").add(e.getKey(), e.getValue()));
                }
                return n;
            }
            long since = Long.parseLong(r.opt("since", "0"));
            JsonArray a = new JsonArray();
            List<JsonObject> ns = new ArrayList<>(c.notifications);
            Collections.reverse(ns);
            for (JsonObject n : ns) {
                if (n.get("created").getAsLong() > since) {
                    a.add(n);
                }
            }
            return obj("notifications", a);
        }
        if (r.is("PUT|POST|DELETE", "/v3/notifications/([^/]+)")) {
            JsonObject n = notification(r.g[1]);
            if (n == null || !isMember(circles.get(str(n, "circleId")), r.uid)) {
                throw new Fail(404, "No such notification");
            }
            if (r.method.equals("DELETE")) {
                circles.get(str(n, "circleId")).notifications.remove(n);
                return new JsonObject();
            }
            n.addProperty("messageStatus", r.req("messageStatus"));
            return n;
        }
        if (r.is("GET", "/v3/(experiments|features)")) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Map<String, Integer>> f : features.entrySet()) {
                JsonObject byCircle = new JsonObject();
                f.getValue().forEach((cid, v) -> {
                    if (isMember(circles.get(cid), r.uid)) {
                        byCircle.addProperty(cid, v);
                    }
                });
                o.add(f.getKey(), byCircle);
            }
            return o;
        }

        // ---- to-do lists
        if (r.is("GET", "/v3/lists/version")) {
            JsonArray a = new JsonArray();
            for (Map.Entry<String, JsonObject> e : lists.entrySet()) {
                if (canSee(e.getValue(), r.uid)) {
                    JsonObject o = obj("id", e.getKey());
                    o.add("updated", e.getValue().get("updated"));
                    a.add(o);
                }
            }
            JsonObject o = obj("version", Long.toString(listsVersion));
            o.add("lists", a);
            return o;
        }
        if (r.is("GET|PUT|POST|DELETE", "/v3/lists/listItems/([^/]+)")) {
            JsonObject item = items.get(r.g[1]);
            if (item == null || !canSee(lists.get(str(item, "listId")), r.uid)) {
                throw new Fail(404, "No such item");
            }
            if (r.method.equals("DELETE")) {
                items.remove(r.g[1]);
                touch(lists.get(str(item, "listId")));
                return new JsonObject();
            }
            if (!r.method.equals("GET")) {
                setItem(item, r.p);
                touch(lists.get(str(item, "listId")));
            }
            return obj("items", obj(r.g[1], itemJson(item)));
        }
        if (r.is("POST", "/v3/lists/([^/]+)/listItems")) {
            JsonObject l = lists.get(r.g[1]);
            if (l == null || !canSee(l, r.uid)) {
                throw new Fail(404, "No such list");
            }
            String iid = newItem(r.g[1], r.p);
            touch(l);
            return obj("items", obj(iid, itemJson(items.get(iid))));
        }
        if (r.is("GET|PUT|POST", "/v3/lists/([^/]+)/settings")) {
            if (!canSee(lists.get(r.g[1]), r.uid)) {
                throw new Fail(404, "No such list");
            }
            JsonObject s = listSettings.computeIfAbsent(r.uid + "/" + r.g[1], k -> {
                JsonObject o = obj("id", k);
                o.addProperty("listId", r.g[1]);
                o.addProperty("receiveNotifs", true);
                o.addProperty("visible", true);
                return o;
            });
            if (!r.method.equals("GET")) {
                for (String k : new String[] {"receiveNotifs", "visible"}) {
                    if (r.p.containsKey(k)) {
                        s.addProperty(k, bool(r.p.get(k)));
                    }
                }
            }
            return s;
        }
        if (r.is("GET", "/v3/lists")) {
            long since = Long.parseLong(r.opt("since", "-1"));
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonObject> e : lists.entrySet()) {
                if (canSee(e.getValue(), r.uid) && e.getValue().get("updated").getAsLong() > since) {
                    o.add(e.getKey(), listJson(e.getKey()));
                }
            }
            return obj("lists", o);
        }
        if (r.is("POST", "/v3/lists")) {
            String lid = UUID.randomUUID().toString();
            JsonObject l = new JsonObject();
            l.addProperty("userId", r.uid);
            l.add("relationships", obj("circle", new JsonArray()));
            lists.put(lid, l);
            setList(lid, l, r);
            return obj("lists", obj(lid, listJson(lid)));
        }
        if (r.is("GET|PUT|POST|DELETE", "/v3/lists/([^/]+)")) {
            JsonObject l = lists.get(r.g[1]);
            if (l == null || !canSee(l, r.uid)) {
                throw new Fail(404, "No such list");
            }
            if (r.method.equals("DELETE")) {
                lists.remove(r.g[1]);
                items.values().removeIf(i -> str(i, "listId").equals(r.g[1]));
                listsVersion++;
                return new JsonObject();
            }
            if (!r.method.equals("GET")) {
                setList(r.g[1], l, r);
            }
            return obj("lists", obj(r.g[1], listJson(r.g[1])));
        }

        // ---- locations
        if (r.is("PUT|POST", "/v3/locations")) {
            String geo = r.p.get("geo");
            for (List<String> vs : r.ex.getRequestHeaders().values()) {
                for (String v : vs) {
                    geo = v.startsWith("geo:") ? v : geo;
                }
            }
            JsonObject loc = new JsonObject();
            if (r.p.containsKey("latitude")) {
                loc.addProperty("latitude", Double.parseDouble(r.p.get("latitude")));
                loc.addProperty("longitude", Double.parseDouble(r.req("longitude")));
                loc.addProperty("accuracy", Float.parseFloat(r.opt("accuracy", "0")));
            } else if (geo != null) {
                String[] parts = geo.substring(4).split(";");
                String[] ll = parts[0].split(",");
                loc.addProperty("latitude", Double.parseDouble(ll[0]));
                loc.addProperty("longitude", Double.parseDouble(ll[1]));
                loc.addProperty("accuracy", 0f);
                for (String part : parts) {
                    if (part.startsWith("u=")) {
                        loc.addProperty("accuracy", Float.parseFloat(part.substring(2)));
                    }
                }
            } else {
                throw new Fail(400, "Missing parameter: latitude");
            }
            loc.addProperty("timestamp", Long.parseLong(r.opt("timestamp", Long.toString(now()))));
            for (String k : new String[] {"name", "address1", "address2", "shortAddress", "speed", "battery", "charge", "wifiState"}) {
                if (r.p.containsKey(k)) {
                    loc.addProperty(k, r.p.get(k));
                }
            }
            // since: when the member came to where they are (within 100 m of the last location).
            JsonObject last = locations.get(r.uid);
            boolean stayed = last != null && meters(last, loc) < 100;
            loc.addProperty("since", stayed ? last.get("since").getAsLong() : loc.get("timestamp").getAsLong());
            locations.put(r.uid, loc);
            history.computeIfAbsent(r.uid, k -> new ArrayList<>()).add(loc);
            JsonArray a = new JsonArray();
            for (Circle c : circles.values()) {
                if (isMember(c, r.uid)) {
                    for (JsonObject pl : c.places.values()) {
                        JsonObject o = new JsonObject();
                        for (String k : new String[] {"id", "ownerId", "circleId", "name", "latitude", "longitude", "radius"}) {
                            o.addProperty(k, pl.get(k).getAsString());
                        }
                        a.add(o);
                    }
                }
            }
            return obj("places", a);
        }

        // ---- cobranding, map data, issue reports
        if (r.is("GET", "/v3/Initech")) {
            JsonObject cb = cobranding.get(r.uid);
            if (cb == null) {
                throw new Fail(404, "No partner for this user");
            }
            return obj("cobranding", cb);
        }
        if (r.is("POST|PUT", "/v3/Initech/acceptTrial")) {
            trialRequests.add(r.uid);
            throw new Fail(402, "A trial is not available");
        }
        if (r.is("GET", "/v3/crimes/([^/]+)")) {
            for (JsonObject c : crimes) {
                if (str(c, "id").equals(r.g[1])) {
                    return c;
                }
            }
            throw new Fail(404, "No such crime");
        }
        if (r.is("GET", "/v3/(crimes|offenders|publicOffices)")) {
            List<JsonObject> src = r.g[1].equals("crimes") ? crimes : r.g[1].equals("offenders") ? offenders : offices;
            double[] box = box(r);
            String types = r.opt("types", null);
            long since = Long.parseLong(r.opt("startDate", "0"));
            JsonArray a = new JsonArray();
            for (JsonObject o : src) {
                double lat = o.get("latitude").getAsDouble();
                double lon = o.get("longitude").getAsDouble();
                if (lat <= box[0] && lat >= box[2] && lon >= box[1] && lon <= box[3]
                        && (types == null || types.contains(str(o, "type")))
                        && (!o.has("incidentDate") || o.get("incidentDate").getAsLong() >= since)) {
                    a.add(o);
                }
            }
            return obj(r.g[1].equals("publicOffices") ? "offices" : r.g[1], a);
        }
        if (r.is("POST", "/v3/issues")) {
            JsonObject o = GSON.toJsonTree(r.p).getAsJsonObject();
            o.addProperty("id", UUID.randomUUID().toString());
            o.addProperty("userId", r.uid);
            issueReports.add(o);
            return obj("id", str(o, "id"));
        }
        throw new Fail(404, "No such path: " + r.method + " " + r.path);
    }

    /** The paths under /v3/circles/{cid}; c is a circle the user is a member of. */
    private Object circleRoute(Req r, Circle c, String sub, JsonObject me) {
        String cid = c.id();
        if (sub.isEmpty()) {
            if (r.method.equals("GET")) {
                return circleJson(c, r.uid);
            }
            requireAdmin(c, r.uid);
            if (r.method.equals("DELETE")) {
                circles.remove(cid);
                invites.values().removeIf(i -> str(i, "circleId").equals(cid));
                return new JsonObject();
            }
            for (String k : new String[] {"name", "color", "type"}) {
                if (r.p.containsKey(k)) {
                    c.data.addProperty(k, r.p.get(k));
                }
            }
            return circleJson(c, r.uid);
        }
        if (r.is("GET", "/v3/circles/[^/]+/members")) {
            JsonArray a = new JsonArray();
            c.members.keySet().forEach(id -> a.add(memberJson(c, id)));
            return obj("members", a);
        }
        if (r.is("GET|DELETE", "/v3/circles/[^/]+/members/([^/]+)")) {
            String id = r.g[1];
            if (!c.members.containsKey(id)) {
                throw new Fail(404, "No such member");
            }
            if (r.method.equals("GET")) {
                return memberJson(c, id);
            }
            if (!id.equals(r.uid)) {
                requireAdmin(c, r.uid);
            }
            c.members.remove(id);
            invites.values().removeIf(i -> str(i, "memberId").equals(id));
            if (c.members.values().stream().noneMatch(m -> !m.getAsJsonObject("features").get("pendingInvite").getAsBoolean())) {
                circles.remove(cid);
            }
            return new JsonObject();
        }
        if (r.is("PUT|POST", "/v3/circles/[^/]+/members/([^/]+)/admin")) {
            requireAdmin(c, r.uid);
            JsonObject m = c.members.get(r.g[1]);
            if (m == null) {
                throw new Fail(404, "No such member");
            }
            m.addProperty("isAdmin", bool(r.req("isAdmin")));
            return memberJson(c, r.g[1]);
        }
        if (r.is("POST", "/v3/circles/[^/]+/members/([^/]+)/request")) {
            if (!c.members.containsKey(r.g[1])) {
                throw new Fail(404, "No such member");
            }
            String rid = UUID.randomUUID().toString();
            JsonObject q = obj("circleId", cid);
            q.addProperty("userId", r.g[1]);
            q.addProperty("requestedBy", r.uid);
            q.addProperty("type", r.opt("type", "location"));
            q.addProperty("created", now());
            locationRequests.put(rid, q);
            if (!str(q, "type").equals("location")) {
                String nid = addNotification(cid, "r", fullName(me) + " asks you to check in", r.uid);
                notification(nid).getAsJsonObject("extras").addProperty("userId", r.g[1]);
            }
            return obj("requestId", rid);
        }
        if (r.is("GET", "/v3/circles/[^/]+/members/([^/]+)/history")) {
            if (!c.members.containsKey(r.g[1])) {
                throw new Fail(404, "No such member");
            }
            long since = Long.parseLong(r.opt("since", "0"));
            JsonArray a = new JsonArray();
            if (c.members.get(r.g[1]).getAsJsonObject("features").get("shareLocation").getAsBoolean()) {
                for (JsonObject loc : history.getOrDefault(r.g[1], Collections.emptyList())) {
                    if (loc.get("timestamp").getAsLong() >= since) {
                        a.add(loc);
                    }
                }
            }
            return obj("locations", a);
        }
        if (r.is("GET|PUT|POST", "/v3/circles/[^/]+/member/preferences")) {
            JsonObject prefs = prefs(c, r.uid);
            if (!r.method.equals("GET")) {
                for (String k : new String[] {"email", "sms", "push"}) {
                    if (r.p.containsKey(k)) {
                        prefs.addProperty(k, bool(r.p.get(k)) ? 1 : 0);
                    }
                }
                if (r.p.containsKey("shareLocation")) {
                    JsonObject f = c.members.get(r.uid).getAsJsonObject("features");
                    boolean on = bool(r.p.get("shareLocation"));
                    f.addProperty("shareLocation", on);
                    f.addProperty("shareOffTimestamp", on ? -1 : now());
                }
            }
            return prefs(c, r.uid);
        }
        if (r.is("GET|PUT|POST", "/v3/circles/[^/]+/places/alerts")) {
            if (!r.method.equals("GET")) {
                String placeId = r.req("placeId");
                String memberId = r.req("userId");
                if (!c.places.containsKey(placeId) || !c.members.containsKey(memberId)) {
                    throw new Fail(404, "No such place or member");
                }
                JsonObject a = c.alerts.computeIfAbsent(r.uid + "|" + memberId + "|" + placeId, k -> new JsonObject());
                a.addProperty("arrives", bool(r.opt("arrives", "1")));
                a.addProperty("leaves", bool(r.opt("leaves", "0")));
            }
            JsonArray ms = new JsonArray();
            for (String memberId : c.members.keySet()) {
                JsonArray alerts = new JsonArray();
                for (JsonObject pl : c.places.values()) {
                    JsonObject a = c.alerts.get(r.uid + "|" + memberId + "|" + str(pl, "id"));
                    if (a != null) {
                        JsonObject o = obj("placeId", str(pl, "id"));
                        o.add("placeName", pl.get("name"));
                        o.add("placeType", pl.get("type"));
                        o.add("arrives", a.get("arrives"));
                        o.add("leaves", a.get("leaves"));
                        alerts.add(o);
                    }
                }
                if (alerts.size() > 0) {
                    JsonObject m = obj("memberId", memberId);
                    m.add("alerts", alerts);
                    ms.add(m);
                }
            }
            return obj("members", ms);
        }
        if (r.is("GET|POST", "/v3/circles/[^/]+/places")) {
            if (r.method.equals("POST")) {
                String pid = addPlace(cid, r.req("name"), Double.parseDouble(r.req("latitude")),
                        Double.parseDouble(r.req("longitude")), Double.parseDouble(r.opt("radius", "150")), r.uid);
                setPlace(c.places.get(pid), r.p);
                JsonObject extras = notification(addNotification(cid, "cz", "New place: " + r.p.get("name"), r.uid))
                        .getAsJsonObject("extras");
                extras.addProperty("placeId", pid);
                extras.addProperty("placeName", r.p.get("name"));
                extras.addProperty("address1", r.opt("address", ""));
                extras.addProperty("address2", "");
                return c.places.get(pid);
            }
            JsonArray a = new JsonArray();
            c.places.values().forEach(a::add);
            return obj("places", a);
        }
        if (r.is("GET|PUT|POST|DELETE", "/v3/circles/[^/]+/places/([^/]+)")) {
            JsonObject pl = c.places.get(r.g[1]);
            if (pl == null) {
                throw new Fail(404, "No such place");
            }
            if (r.method.equals("DELETE")) {
                c.places.remove(r.g[1]);
                c.alerts.keySet().removeIf(k -> k.endsWith("|" + r.g[1]));
                return new JsonObject();
            }
            if (!r.method.equals("GET")) {
                setPlace(pl, r.p);
            }
            return pl;
        }
        if (r.is("POST", "/v3/circles/[^/]+/invites")) {
            return sendInvites(r, c, me);
        }
        if (r.is("GET|POST", "/v3/circles/[^/]+/emergencyContacts")) {
            if (r.method.equals("POST")) {
                JsonArray in = r.p.containsKey("emergencyContacts")
                        ? JsonParser.parseString(r.p.get("emergencyContacts")).getAsJsonArray() : new JsonArray();
                if (in.size() == 0) {
                    JsonObject one = new JsonObject();
                    one.addProperty("firstName", r.req("firstName"));
                    one.addProperty("lastName", r.opt("lastName", ""));
                    JsonArray phones = new JsonArray();
                    if (r.p.containsKey("phone")) {
                        JsonObject ph = obj("number", r.p.get("phone"));
                        ph.addProperty("countryCode", r.opt("countryCode", ""));
                        phones.add(ph);
                    }
                    one.add("phoneNumbers", phones);
                    JsonArray emails = new JsonArray();
                    if (r.p.containsKey("email")) {
                        emails.add(r.p.get("email"));
                    }
                    one.add("emails", emails);
                    if (r.p.containsKey("code")) {
                        one.addProperty("code", r.p.get("code"));
                    }
                    in.add(one);
                }
                for (JsonElement e : in) {
                    JsonObject ec = e.getAsJsonObject().deepCopy();
                    String id = UUID.randomUUID().toString();
                    ec.addProperty("id", id);
                    ec.addProperty("ownerId", r.uid);
                    if (!ec.has("code")) {
                        ec.addProperty("code", id.replace("-", "").substring(0, 8));
                    }
                    ec.addProperty("accepted", false);
                    c.contacts.put(id, ec);
                }
            }
            JsonArray a = new JsonArray();
            for (JsonObject ec : c.contacts.values()) {
                if (str(ec, "ownerId").equals(r.uid)) {
                    a.add(ec);
                }
            }
            return obj("emergencyContacts", a);
        }
        if (r.is("DELETE", "/v3/circles/[^/]+/emergencyContacts/([^/]+)")) {
            JsonObject ec = c.contacts.get(r.g[1]);
            if (ec == null || !str(ec, "ownerId").equals(r.uid)) {
                throw new Fail(404, "No such contact");
            }
            c.contacts.remove(r.g[1]);
            return new JsonObject();
        }
        if (r.is("GET|POST", "/v3/circles/[^/]+/reminders")) {
            if (r.method.equals("POST")) {
                String id = UUID.randomUUID().toString();
                JsonObject rem = obj("id", id);
                rem.addProperty("serverId", id);
                rem.addProperty("circleId", cid);
                rem.addProperty("creatorId", r.uid);
                rem.addProperty("done", false);
                c.reminders.put(id, rem);
                r.req("title");
                setReminder(rem, r.p);
                notification(addNotification(cid, "pcr", rem.get("title").getAsString(), r.uid))
                        .getAsJsonObject("extras").add("reminderName", rem.get("title"));
                return rem;
            }
            JsonArray a = new JsonArray();
            c.reminders.values().forEach(a::add);
            return obj("reminders", a);
        }
        if (r.is("GET|PUT|POST|DELETE", "/v3/circles/[^/]+/reminders/([^/]+)(/done)?")) {
            JsonObject rem = c.reminders.get(r.g[1]);
            if (rem == null) {
                throw new Fail(404, "No such reminder");
            }
            if (r.method.equals("DELETE")) {
                c.reminders.remove(r.g[1]);
                return new JsonObject();
            }
            if (r.g[2] != null) {
                rem.addProperty("done", bool(r.opt("done", "1")));
                rem.addProperty("updated", System.currentTimeMillis());
            } else if (!r.method.equals("GET")) {
                setReminder(rem, r.p);
            }
            return rem;
        }
        if (r.is("POST", "/v3/circles/[^/]+/panic")) {
            String nid = addNotification(cid, "pa", me.get("firstName").getAsString() + " needs help", r.uid);
            JsonObject extras = notification(nid).getAsJsonObject("extras");
            for (String k : new String[] {"latitude", "longitude", "accuracy"}) {
                if (r.p.containsKey(k)) {
                    extras.addProperty(k, r.p.get(k));
                }
            }
            JsonObject loc = locations.get(r.uid); // the address sent with the location, where there is one
            for (String k : new String[] {"address1", "address2"}) {
                extras.addProperty(k, r.opt(k, loc == null ? "" : str(loc, k)));
            }
            JsonObject o = obj("id", nid);
            o.addProperty("circleId", cid);
            o.addProperty("userId", r.uid);
            o.addProperty("created", now());
            return o;
        }
        if (r.is("GET", "/v3/circles/[^/]+/threads")) {
            JsonArray a = new JsonArray();
            for (JsonObject t : c.threads.values()) {
                if (t.getAsJsonObject("names").has(r.uid)) {
                    a.add(threadJson(c, t));
                }
            }
            return obj("threads", a);
        }
        if (r.is("POST", "/v3/circles/[^/]+/threads/message")) {
            JsonObject t;
            if (r.p.containsKey("threadId")) {
                t = c.threads.get(r.p.get("threadId"));
                if (t == null || !t.getAsJsonObject("names").has(r.uid)) {
                    throw new Fail(404, "No such thread");
                }
            } else {
                Set<String> ids = new LinkedHashSet<>();
                ids.add(r.uid);
                String rec = r.opt("receiverIds", null);
                if (rec == null) {
                    ids.addAll(c.members.keySet());
                } else {
                    ids.addAll(rec.startsWith("[") ? strings(JsonParser.parseString(rec)) : List.of(rec.split(",")));
                }
                t = null;
                for (JsonObject old : c.threads.values()) {
                    t = old.getAsJsonObject("names").keySet().equals(ids) ? old : t;
                }
                if (t == null) {
                    t = obj("id", UUID.randomUUID().toString());
                    t.addProperty("circleId", cid);
                    JsonObject names = new JsonObject();
                    for (String id : ids) {
                        if (!c.members.containsKey(id)) {
                            throw new Fail(400, "Not a member of the circle: " + id);
                        }
                        names.add(id, obj("name", fullName(memberJson(c, id))));
                    }
                    t.add("names", names);
                    c.threads.put(str(t, "id"), t);
                    c.messages.put(str(t, "id"), new ArrayList<>());
                }
            }
            List<JsonObject> ms = c.messages.get(str(t, "id"));
            JsonObject m = obj("id", UUID.randomUUID().toString());
            m.addProperty("clientMessageId", r.opt("clientMessageId", ""));
            m.addProperty("threadId", str(t, "id"));
            m.addProperty("senderId", r.uid);
            m.addProperty("senderName", fullName(me));
            m.addProperty("type", r.opt("type", "m"));
            m.addProperty("text", r.opt("text", ""));
            m.addProperty("first", ms.isEmpty());
            m.addProperty("timestamp", now());
            m.addProperty("sent", true);
            m.addProperty("read", false);
            m.addProperty("deleted", false);
            if (r.p.containsKey("latitude")) {
                JsonObject loc = new JsonObject();
                loc.addProperty("latitude", Double.parseDouble(r.p.get("latitude")));
                loc.addProperty("longitude", Double.parseDouble(r.req("longitude")));
                loc.addProperty("timestamp", now());
                m.add("location", loc);
            }
            JsonArray seen = new JsonArray();
            seen.add(r.uid);
            m.add("seenBy", seen);
            m.addProperty("seenByTimestamp", now());
            ms.add(m);
            JsonObject o = obj("message", m);
            o.add("thread", threadJson(c, t));
            return o;
        }
        if (r.is("PUT|POST", "/v3/circles/[^/]+/threads/([^/]+)/read")) {
            List<JsonObject> ms = c.messages.get(r.g[1]);
            if (ms == null || !c.threads.get(r.g[1]).getAsJsonObject("names").has(r.uid)) {
                throw new Fail(404, "No such thread");
            }
            JsonArray receipts = new JsonArray();
            for (JsonObject m : ms) {
                if (!m.getAsJsonArray("seenBy").contains(new JsonPrimitive(r.uid))) {
                    m.getAsJsonArray("seenBy").add(r.uid);
                    m.addProperty("seenByTimestamp", now());
                    JsonObject rc = obj("messageId", str(m, "id"));
                    rc.addProperty("userId", r.uid);
                    rc.addProperty("timestamp", now());
                    receipts.add(rc);
                }
                if (str(m, "id").equals(r.opt("messageId", ""))) {
                    break;
                }
            }
            return obj("receipts", receipts);
        }
        if (r.is("GET", "/v3/circles/[^/]+/threads/([^/]+)")) {
            JsonObject t = c.threads.get(r.g[1]);
            if (t == null || !t.getAsJsonObject("names").has(r.uid)) {
                throw new Fail(404, "No such thread");
            }
            JsonArray a = new JsonArray();
            c.messages.get(r.g[1]).forEach(a::add);
            return obj("messages", a);
        }
        throw new Fail(404, "No such path: " + r.method + " " + r.path);
    }

    /** POST /v3/circles/{cid}/invites: new invitees become pending members; known ones are re-sent. */
    private JsonObject sendInvites(Req r, Circle c, JsonObject me) {
        JsonArray in = JsonParser.parseString(r.req("invites")).getAsJsonArray();
        boolean smsOnly = r.opt("smsOnly", "0").equals("1");
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject i = e.getAsJsonObject();
            String memberId = i.has("inviteUserId") ? i.get("inviteUserId").getAsString() : null;
            List<String> emails = strings(i.get("email"));
            List<String> phones = strings(i.get("phone"));
            List<String> codes = strings(i.get("countryCode"));
            String phone = phones.isEmpty() ? "" : (codes.isEmpty() ? "" : "+" + codes.get(0)) + phones.get(0);
            JsonObject inv = null;
            if (memberId != null) {
                for (JsonObject old : invites.values()) {
                    inv = str(old, "memberId").equals(memberId) ? old : inv;
                }
                if (inv == null || !c.members.containsKey(memberId)) {
                    throw new Fail(404, "No pending invite for " + memberId);
                }
                inv.addProperty("resent", inv.get("resent").getAsInt() + 1);
                if (!phone.isEmpty()) {
                    inv.addProperty("phone", phone);
                }
            } else {
                String name = i.has("name") ? i.get("name").getAsString().trim() : "";
                if (name.isEmpty() || emails.isEmpty() && phones.isEmpty()) {
                    throw new Fail(400, "An invite needs a name and an email or phone number");
                }
                int sp = name.indexOf(' ');
                memberId = UUID.randomUUID().toString();
                inv = new JsonObject();
                inv.addProperty("udid", UUID.randomUUID().toString());
                inv.addProperty("secret", UUID.randomUUID().toString().substring(0, 8));
                inv.addProperty("circleId", c.id());
                inv.addProperty("memberId", memberId);
                inv.addProperty("invitedBy", r.uid);
                inv.addProperty("firstName", sp < 0 ? name : name.substring(0, sp));
                inv.addProperty("lastName", sp < 0 ? "" : name.substring(sp + 1));
                inv.addProperty("email", emails.isEmpty() ? "" : emails.get(0));
                inv.addProperty("phone", phone);
                inv.addProperty("ageGroup", i.has("ageGroup") ? i.get("ageGroup").getAsString() : "");
                inv.addProperty("feature", r.opt("feature", "0"));
                inv.addProperty("created", now());
                inv.addProperty("resent", 0);
                invites.put(str(inv, "udid"), inv);
                JsonObject m = newMember(memberId, false, c.members.size());
                m.addProperty("firstName", str(inv, "firstName"));
                m.addProperty("lastName", str(inv, "lastName"));
                m.addProperty("loginEmail", str(inv, "email"));
                m.add("communications", communications(str(inv, "email"), phone));
                m.getAsJsonObject("features").addProperty("pendingInvite", true);
                m.getAsJsonObject("features").addProperty("device", false);
                if (str(inv, "ageGroup").equals("child")) {
                    m.getAsJsonObject("relation").addProperty("ageGroup", "CHILD");
                } else if (str(inv, "ageGroup").equals("adult")) {
                    m.getAsJsonObject("relation").addProperty("ageGroup", "ADULT");
                }
                c.members.put(memberId, m);
            }
            if (smsOnly) {
                inv.addProperty("smsResent", inv.has("smsResent") ? inv.get("smsResent").getAsInt() + 1 : 1);
            }
            JsonObject o = obj("inviteUserId", memberId);
            o.add("member", memberJson(c, memberId));
            boolean deviceSms = !str(inv, "phone").isEmpty() && str(inv, "email").isEmpty() && !smsOnly;
            o.addProperty("sentSMS", deviceSms ? 0 : 1);
            JsonArray sms = new JsonArray();
            if (deviceSms) {
                JsonObject d = obj("inviteUserId", memberId);
                d.addProperty("phone", str(inv, "phone"));
                d.addProperty("message", me.get("firstName").getAsString() + " invited you to the circle "
                        + str(c.data, "name") + ": invite.example/i?c=" + str(inv, "secret"));
                sms.add(d);
            }
            o.add("smsData", sms);
            out.add(o);
        }
        return obj("invites", out);
    }

    private void changePassword(Req r) {
        if (!r.opt("oldPassword", "").equals(passwords.get(r.uid))) {
            throw new Fail(400, "The current password is wrong");
        }
        passwords.put(r.uid, r.req("password"));
    }

    private static String imageType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        return b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 ? "image/jpeg" : null;
    }

    private JsonObject tokenResponse(String uid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, uid);
        JsonObject o = obj("access_token", token);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("onboarding", false);
        o.add("user", users.get(uid));
        return o;
    }

    // ---------------------------------------------------------------- model helpers

    private Circle memberCircle(String cid, String uid) {
        Circle c = circles.get(cid);
        if (c == null || !isMember(c, uid)) {
            throw new Fail(404, "No such circle");
        }
        return c;
    }

    private static boolean isMember(Circle c, String uid) {
        return c != null && c.members.containsKey(uid)
                && !c.members.get(uid).getAsJsonObject("features").get("pendingInvite").getAsBoolean();
    }

    private static void requireAdmin(Circle c, String uid) {
        if (!c.members.get(uid).get("isAdmin").getAsBoolean()) {
            throw new Fail(403, "Only an admin of the circle may do that");
        }
    }

    private String findUser(String name) {
        String n = name.trim();
        for (JsonObject u : users.values()) {
            if (str(u, "loginEmail").equalsIgnoreCase(n) || !n.isEmpty()
                    && digits(str(u, "loginPhone")).endsWith(digits(n)) && digits(n).length() >= 6) {
                return str(u, "id");
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static boolean matchesUser(JsonObject inv, JsonObject u) {
        String email = str(inv, "email");
        String phone = digits(str(inv, "phone"));
        return !email.isEmpty() && email.equalsIgnoreCase(str(u, "loginEmail"))
                || phone.length() >= 6 && digits(str(u, "loginPhone")).endsWith(phone);
    }

    private void deleteUser(String uid) {
        users.remove(uid);
        passwords.remove(uid);
        tokens.values().removeIf(uid::equals);
        locations.remove(uid);
        avatars.remove(uid);
        for (Iterator<Circle> it = circles.values().iterator(); it.hasNext(); ) {
            Circle c = it.next();
            c.members.remove(uid);
            if (c.members.values().stream().allMatch(m -> m.getAsJsonObject("features").get("pendingInvite").getAsBoolean())) {
                it.remove();
            }
        }
    }

    private static JsonObject newMember(String id, boolean admin, int position) {
        JsonObject m = obj("id", id);
        m.addProperty("isAdmin", admin);
        m.addProperty("createdAt", now());
        m.addProperty("position", position);
        JsonObject f = new JsonObject();
        f.addProperty("device", true);
        f.addProperty("smartphone", true);
        f.addProperty("nonSmartphoneLocating", false);
        f.addProperty("shareLocation", true);
        f.addProperty("shareOffTimestamp", -1);
        f.addProperty("pendingInvite", false);
        f.addProperty("mapDisplay", true);
        m.add("features", f);
        JsonObject rel = obj("relation", "UNKNOWN");
        rel.addProperty("ageGroup", "UNKNOWN");
        rel.addProperty("gender", "UNKNOWN");
        m.add("relation", rel);
        JsonObject issues = new JsonObject();
        issues.addProperty("disconnected", false);
        issues.addProperty("troubleshooting", false);
        m.add("issues", issues);
        m.add("communications", new JsonArray());
        JsonObject medical = new JsonObject();
        for (String k : new String[] {"instructions", "doctors", "medicalConditions", "medications", "allergies"}) {
            medical.add(k, new JsonArray());
        }
        m.add("medical", medical);
        return m;
    }

    private static JsonArray communications(String email, String phone) {
        JsonArray a = new JsonArray();
        if (!email.isEmpty()) {
            JsonObject e = obj("channel", "Email");
            e.addProperty("value", email);
            e.addProperty("type", "Home");
            a.add(e);
        }
        if (!phone.isEmpty()) {
            JsonObject v = obj("channel", "Voice");
            v.addProperty("value", phone);
            v.addProperty("type", "Mobile");
            a.add(v);
        }
        return a;
    }

    /** The member as FamilyMember reads it: the membership merged with the user's names and location. */
    private JsonObject memberJson(Circle c, String uid) {
        JsonObject m = c.members.get(uid).deepCopy();
        JsonObject u = users.get(uid);
        if (u != null) {
            for (String k : new String[] {"firstName", "lastName", "loginEmail", "avatar"}) {
                m.add(k, u.get(k));
            }
            m.add("communications", communications(str(u, "loginEmail"), str(u, "loginPhone")));
        }
        JsonObject loc = locations.get(uid);
        boolean shares = m.getAsJsonObject("features").get("shareLocation").getAsBoolean();
        m.add("location", loc != null && shares ? loc.deepCopy() : JsonNull.INSTANCE);
        return m;
    }

    private JsonObject circleJson(Circle c, String uid) {
        JsonObject o = c.data.deepCopy();
        JsonArray ms = new JsonArray();
        c.members.keySet().forEach(id -> ms.add(memberJson(c, id)));
        o.add("members", ms);
        o.addProperty("memberCount", ms.size());
        int unreadNotes = 0;
        for (JsonObject n : c.notifications) {
            unreadNotes += str(n, "messageStatus").equals("unread") ? 1 : 0;
        }
        o.addProperty("unreadNotifications", unreadNotes);
        int unreadMessages = 0;
        for (List<JsonObject> msgs : c.messages.values()) {
            for (JsonObject m : msgs) {
                boolean mine = c.threads.get(str(m, "threadId")).getAsJsonObject("names").has(uid);
                unreadMessages += mine && !m.getAsJsonArray("seenBy").contains(new JsonPrimitive(uid)) ? 1 : 0;
            }
        }
        o.addProperty("unreadMessages", unreadMessages);
        long newest = 0;
        for (JsonObject inv : invites.values()) {
            if (str(inv, "circleId").equals(c.id())) {
                newest = Math.max(newest, inv.get("created").getAsLong());
            }
        }
        o.addProperty("mostRecentInviteTime", newest);
        return o;
    }

    private JsonObject prefs(Circle c, String uid) {
        JsonObject p = c.prefs.computeIfAbsent(uid, k -> {
            JsonObject o = obj("email", 1);
            o.addProperty("sms", 1);
            o.addProperty("push", 1);
            return o;
        });
        p.addProperty("shareLocation", c.members.get(uid).getAsJsonObject("features")
                .get("shareLocation").getAsBoolean() ? 1 : 0);
        return p;
    }

    private static void setPlace(JsonObject pl, Map<String, String> p) {
        if (p.containsKey("name")) {
            pl.addProperty("name", p.get("name"));
        }
        for (String k : new String[] {"latitude", "longitude", "radius"}) {
            if (p.containsKey(k)) {
                pl.addProperty(k, Double.parseDouble(p.get(k)));
            }
        }
        if (p.containsKey("type")) {
            pl.addProperty("type", Integer.parseInt(p.get("type")));
        }
        if (p.containsKey("address")) {
            pl.addProperty("address", p.get("address"));
        }
    }

    private static void setReminder(JsonObject rem, Map<String, String> p) {
        for (String k : new String[] {"title", "timeZone"}) {
            if (p.containsKey(k)) {
                rem.addProperty(k, p.get(k));
            }
        }
        if (p.containsKey("startDateTime")) {
            String s = p.get("startDateTime");
            rem.add("startDateTime", s == null || s.isEmpty() || s.equals("null") ? JsonNull.INSTANCE
                    : new JsonPrimitive(Long.parseLong(s)));
        }
        rem.addProperty("repeatOption", Integer.parseInt(p.getOrDefault("repeatOption",
                rem.has("repeatOption") ? rem.get("repeatOption").getAsString() : "0")));
        for (String k : new String[] {"locationData", "usersToRemind"}) {
            if (p.containsKey(k)) {
                String s = p.get(k);
                rem.add(k, s == null || s.isEmpty() || s.equals("null") ? JsonNull.INSTANCE : JsonParser.parseString(s));
            }
        }
        if (!rem.has("usersToRemind")) {
            rem.add("usersToRemind", new JsonArray());
        }
        rem.addProperty("updated", System.currentTimeMillis());
    }

    // ---- to-do lists: a list record holds title, created, updated, userId, shareWithNew,
    // relationships; items hold their listId.

    private boolean canSee(JsonObject l, String uid) {
        if (l == null) {
            return false;
        }
        if (str(l, "userId").equals(uid)) {
            return true;
        }
        for (JsonElement e : l.getAsJsonObject("relationships").getAsJsonArray("circle")) {
            JsonObject rel = e.getAsJsonObject();
            JsonArray excluded = rel.has("excluded") && rel.get("excluded").isJsonArray()
                    ? rel.getAsJsonArray("excluded") : new JsonArray();
            if (isMember(circles.get(str(rel, "id")), uid) && !excluded.contains(new JsonPrimitive(uid))) {
                return true;
            }
        }
        return false;
    }

    private void touch(JsonObject l) {
        l.addProperty("updated", Math.max(System.currentTimeMillis(), l.get("updated").getAsLong() + 1));
        listsVersion++;
    }

    private void setList(String lid, JsonObject l, Req r) {
        Map<String, String> p = r.p;
        if (p.containsKey("title")) {
            l.addProperty("title", p.get("title"));
        } else if (!l.has("title")) {
            r.req("title");
        }
        l.addProperty("created", Long.parseLong(p.getOrDefault("created",
                l.has("created") ? l.get("created").getAsString() : Long.toString(System.currentTimeMillis()))));
        l.addProperty("updated", Long.parseLong(p.getOrDefault("updated", Long.toString(System.currentTimeMillis()))));
        if (p.containsKey("clientId")) {
            l.addProperty("clientId", p.get("clientId"));
        }
        l.addProperty("shareWithNew", p.containsKey("shareWithNew") ? bool(p.get("shareWithNew"))
                : l.has("shareWithNew") && l.get("shareWithNew").getAsBoolean());
        if (p.containsKey("relationships")) {
            JsonObject rel = JsonParser.parseString(p.get("relationships")).getAsJsonObject();
            if (!rel.has("circle")) {
                rel.add("circle", new JsonArray());
            }
            l.add("relationships", rel);
        }
        if (p.containsKey("items")) {
            for (JsonElement e : JsonParser.parseString(p.get("items")).getAsJsonArray()) {
                Map<String, String> ip = new HashMap<>();
                e.getAsJsonObject().entrySet().forEach(x -> ip.put(x.getKey(),
                        x.getValue().isJsonNull() ? null : x.getValue().getAsString()));
                String iid = ip.get("id");
                if (iid != null && items.containsKey(iid)) {
                    setItem(items.get(iid), ip);
                } else {
                    newItem(lid, ip);
                }
            }
        }
        listsVersion++;
    }

    private String newItem(String lid, Map<String, String> p) {
        String iid = UUID.randomUUID().toString();
        JsonObject item = obj("id", iid);
        item.addProperty("listId", lid);
        item.addProperty("clientId", p.get("clientId"));
        item.addProperty("created", System.currentTimeMillis());
        item.addProperty("completed", false);
        item.addProperty("completedTime", 0);
        items.put(iid, item);
        setItem(item, p);
        return iid;
    }

    private static void setItem(JsonObject item, Map<String, String> p) {
        for (String k : new String[] {"title", "clientId"}) {
            if (p.get(k) != null) {
                item.addProperty(k, p.get(k));
            }
        }
        for (String k : new String[] {"created", "updated", "completedTime"}) {
            if (p.get(k) != null && !p.get(k).isEmpty()) {
                item.addProperty(k, Long.parseLong(p.get(k)));
            }
        }
        if (!item.has("updated")) {
            item.addProperty("updated", System.currentTimeMillis());
        }
        if (p.get("completed") != null) {
            boolean done = bool(p.get("completed"));
            item.addProperty("completed", done);
            String by = p.get("completedBy");
            item.add("completedBy", done && by != null && !by.equals("null") ? new JsonPrimitive(by) : JsonNull.INSTANCE);
            if (!done) {
                item.addProperty("completedTime", 0);
            }
        }
    }

    private JsonObject itemJson(JsonObject item) {
        JsonObject o = item.deepCopy();
        o.remove("listId");
        return o;
    }

    private JsonObject listJson(String lid) {
        JsonObject o = lists.get(lid).deepCopy();
        JsonObject its = new JsonObject();
        for (JsonObject i : items.values()) {
            if (str(i, "listId").equals(lid)) {
                its.add(str(i, "id"), itemJson(i));
            }
        }
        o.add("items", its);
        o.add("changedItems", new JsonObject());
        return o;
    }

    private JsonObject threadJson(Circle c, JsonObject t) {
        JsonObject o = t.deepCopy();
        List<JsonObject> ms = c.messages.get(str(t, "id"));
        o.add("message", ms.isEmpty() ? JsonNull.INSTANCE : ms.get(ms.size() - 1));
        return o;
    }

    private JsonObject notification(String nid) {
        for (Circle c : circles.values()) {
            for (JsonObject n : c.notifications) {
                if (str(n, "id").equals(nid)) {
                    return n;
                }
            }
        }
        return null;
    }

    /** north, west, south, east of the request's box; the whole world without one. */
    private static double[] box(Req r) {
        if (r.p.containsKey("boundingBox")) {
            String[] b = r.p.get("boundingBox").split(",");
            return new double[] {Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                Double.parseDouble(b[2]), Double.parseDouble(b[3])};
        }
        return new double[] {Double.parseDouble(r.opt("north", "90")), Double.parseDouble(r.opt("west", "-180")),
            Double.parseDouble(r.opt("south", "-90")), Double.parseDouble(r.opt("east", "180"))};
    }

    /** The great-circle distance in metres. */
    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double la1 = Math.toRadians(lat1);
        double la2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double meters(JsonObject a, JsonObject b) {
        return meters(a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble(),
                b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble());
    }

    /** A PNG of the size in one colour. */
    private static byte[] png(int width, int height, int seed) {
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
            throw new Fail(400, "Bad image size");
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (seed & 0xBFBFBF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonNull() && !x.getAsString().isEmpty()) {
                    out.add(x.getAsString());
                }
            }
        } else if (!e.getAsString().isEmpty()) {
            out.add(e.getAsString());
        }
        return out;
    }

    private static boolean bool(String v) {
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String fullName(JsonObject o) {
        return (str(o, "firstName") + " " + str(o, "lastName")).trim();
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- seeding, for tests

    /** Adds a user who can sign in with the email and password; returns the user id. */
    public synchronized String addUser(String firstName, String lastName, String email, String password) {
        String uid = UUID.randomUUID().toString();
        JsonObject u = obj("id", uid);
        u.addProperty("firstName", firstName);
        u.addProperty("lastName", lastName);
        u.addProperty("loginEmail", email);
        u.addProperty("email", email);
        u.addProperty("loginPhone", "");
        u.add("avatar", JsonNull.INSTANCE);
        u.addProperty("created", now());
        u.addProperty("language", "en");
        u.addProperty("locale", "en_US");
        u.addProperty("unitOfMeasure", "i");
        JsonObject s = new JsonObject();
        for (String k : new String[] {"fire", "hospital", "police", "sexOffenders", "crime"}) {
            s.addProperty(k, "0");
        }
        s.addProperty("crimeDuration", "o");
        u.add("settings", s);
        users.put(uid, u);
        passwords.put(uid, password);
        return uid;
    }

    public synchronized void setPhone(String uid, String e164) {
        users.get(uid).addProperty("loginPhone", e164);
    }

    /** A one-time token that POST /v3/oauth2/token grant_type=exchange_token trades for a sign-in. */
    public synchronized String exchangeTokenFor(String uid) {
        String t = UUID.randomUUID().toString();
        exchangeTokens.put(t, uid);
        return t;
    }

    /** A fresh access token for the user, as sign-in gives. */
    public synchronized String tokenFor(String uid) {
        return tokenResponse(uid).get("access_token").getAsString();
    }

    /** A circle with the user as its admin member; returns the circle id. */
    public synchronized String addCircle(String name, String adminUid) {
        Circle c = new Circle();
        String cid = UUID.randomUUID().toString();
        c.data.addProperty("id", cid);
        c.data.addProperty("name", name);
        c.data.addProperty("type", "BASIC");
        c.data.addProperty("color", String.format("#%06X", cid.hashCode() & 0x7F7F7F));
        c.data.addProperty("createdAt", now());
        JsonObject f = new JsonObject();
        f.addProperty("premium", false);
        f.addProperty("active", true);
        f.addProperty("locationUpdatesLeft", 0);
        f.addProperty("priceMonth", "");
        f.addProperty("priceYear", "");
        c.data.add("features", f);
        circles.put(cid, c);
        addMember(cid, adminUid, true);
        return cid;
    }

    public synchronized void addMember(String cid, String uid, boolean admin) {
        Circle c = circles.get(cid);
        c.members.put(uid, newMember(uid, admin, c.members.size()));
    }

    public synchronized String addPlace(String cid, String name, double lat, double lon, double radius, String ownerUid) {
        String pid = UUID.randomUUID().toString();
        JsonObject pl = obj("id", pid);
        pl.addProperty("name", name);
        pl.addProperty("latitude", lat);
        pl.addProperty("longitude", lon);
        pl.addProperty("radius", radius);
        pl.addProperty("ownerId", ownerUid);
        pl.addProperty("circleId", cid);
        pl.addProperty("type", 0);
        pl.addProperty("address", "");
        circles.get(cid).places.put(pid, pl);
        return pid;
    }

    /** An invite from inviterUid to join the circle, for the email or phone; returns its udid. */
    public synchronized String addPendingInvite(String cid, String inviterUid, String firstName, String email, String phone) {
        Map<String, String> p = new HashMap<>();
        JsonObject i = obj("name", firstName);
        i.addProperty("email", email == null ? "" : email);
        i.addProperty("phone", phone == null ? "" : phone);
        p.put("invites", "[" + i + "]");
        Req r = new Req("POST", "", p, null);
        r.uid = inviterUid;
        JsonObject out = sendInvites(r, circles.get(cid), users.get(inviterUid));
        String memberId = out.getAsJsonArray("invites").get(0).getAsJsonObject().get("inviteUserId").getAsString();
        for (JsonObject inv : invites.values()) {
            if (str(inv, "memberId").equals(memberId)) {
                return str(inv, "udid");
            }
        }
        throw new IllegalStateException();
    }

    public synchronized String inviteSecret(String udid) {
        return str(invites.get(udid), "secret");
    }

    /** A notification card of the circle (type = PushNotificationType wire code); returns its id. */
    public synchronized String addNotification(String cid, String type, String message, String relevantUid) {
        String nid = UUID.randomUUID().toString();
        JsonObject n = obj("id", nid);
        n.addProperty("circleId", cid);
        n.addProperty("created", System.currentTimeMillis());
        n.addProperty("type", type);
        n.addProperty("messageStatus", "unread");
        n.addProperty("relevantUserId", relevantUid);
        JsonObject u = users.get(relevantUid);
        n.addProperty("relevantUserName", u == null ? "" : fullName(u));
        n.addProperty("groupUnreadCount", 1);
        n.add("extras", obj("message", message));
        circles.get(cid).notifications.add(n);
        return nid;
    }

    /** Adds the members of a JSON object to the card's extras (placeName, listName, added ...). */
    public synchronized void putNotificationExtras(String nid, String json) {
        JsonObject extras = notification(nid).getAsJsonObject("extras");
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> extras.add(e.getKey(), e.getValue()));
    }

    public synchronized void setFeature(String featureId, String cid, int value) {
        features.computeIfAbsent(featureId, k -> new LinkedHashMap<>()).put(cid, value);
    }

    public synchronized void setLocation(String uid, double lat, double lon, float accuracy) {
        JsonObject loc = obj("latitude", lat);
        loc.addProperty("longitude", lon);
        loc.addProperty("accuracy", accuracy);
        loc.addProperty("timestamp", now());
        loc.addProperty("since", now());
        locations.put(uid, loc);
        history.computeIfAbsent(uid, k -> new ArrayList<>()).add(loc);
    }

    public synchronized void setShareLocation(String cid, String uid, boolean share) {
        circles.get(cid).members.get(uid).getAsJsonObject("features").addProperty("shareLocation", share);
    }

    /** The object the user's GET /v3/Initech answers under "cobranding". */
    public synchronized void setCobranding(String uid, String json) {
        cobranding.put(uid, JsonParser.parseString(json).getAsJsonObject());
    }

    /** A to-do list of the user shared with the circle (cid may be null); returns its id. */
    public synchronized String addList(String uid, String cid, String title) {
        String lid = UUID.randomUUID().toString();
        JsonObject l = obj("title", title);
        l.addProperty("created", System.currentTimeMillis());
        l.addProperty("updated", System.currentTimeMillis());
        l.addProperty("userId", uid);
        l.addProperty("shareWithNew", true);
        JsonArray rels = new JsonArray();
        if (cid != null) {
            JsonObject rel = obj("id", cid);
            rel.add("excluded", new JsonArray());
            rels.add(rel);
        }
        l.add("relationships", obj("circle", rels));
        lists.put(lid, l);
        listsVersion++;
        return lid;
    }

    public synchronized String addListItem(String lid, String title) {
        Map<String, String> p = new HashMap<>();
        p.put("title", title);
        String iid = newItem(lid, p);
        touch(lists.get(lid));
        return iid;
    }

    /** A message from the sender to all members of the circle; returns the thread id. */
    public synchronized String addMessage(String cid, String senderUid, String text) {
        Req r = new Req("POST", "/v3/circles/" + cid + "/threads/message", new HashMap<>(Map.of("text", text)), null);
        r.uid = senderUid;
        JsonObject o = (JsonObject) circleRoute(r, circles.get(cid), "/threads/message", users.get(senderUid));
        return str(o.getAsJsonObject("thread"), "id");
    }

    public synchronized void addCrime(String id, String type, String description, double lat, double lon, long incidentDate) {
        JsonObject o = obj("id", id);
        o.addProperty("type", type);
        o.addProperty("description", description);
        o.addProperty("address", "");
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lon);
        o.addProperty("incidentDate", incidentDate);
        crimes.add(o);
    }

    public synchronized void addOffender(String id, String fullName, double lat, double lon) {
        JsonObject o = obj("id", id);
        o.addProperty("fullName", fullName);
        o.addProperty("address", "");
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lon);
        o.addProperty("photoUrl", "");
        o.addProperty("charges", "");
        o.addProperty("dateOfBirth", "");
        offenders.add(o);
    }

    /** type: police, fire or hospital. */
    public synchronized void addPublicOffice(String id, String type, String name, double lat, double lon) {
        JsonObject o = obj("id", id);
        o.addProperty("type", type);
        o.addProperty("name", name);
        o.addProperty("address", "");
        o.addProperty("phone", "");
        o.addProperty("latitude", lat);
        o.addProperty("longitude", lon);
        offices.add(o);
    }

    // ---------------------------------------------------------------- reading back, for tests

    public synchronized JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        return u == null ? null : u.deepCopy();
    }

    public synchronized String password(String uid) {
        return passwords.get(uid);
    }

    /** The circle as its member uid reads it (with members), or null when it is gone. */
    public synchronized JsonObject circle(String cid, String uid) {
        Circle c = circles.get(cid);
        return c == null ? null : circleJson(c, uid);
    }

    public synchronized List<String> circleIds() {
        return new ArrayList<>(circles.keySet());
    }

    public synchronized JsonArray members(String cid) {
        JsonArray a = new JsonArray();
        Circle c = circles.get(cid);
        c.members.keySet().forEach(id -> a.add(memberJson(c, id)));
        return a;
    }

    public synchronized JsonArray places(String cid) {
        JsonArray a = new JsonArray();
        circles.get(cid).places.values().forEach(p -> a.add(p.deepCopy()));
        return a;
    }

    /** Every pending invite: udid, secret, circleId, memberId, invitedBy, names, email, phone, resent, smsResent. */
    public synchronized JsonArray pendingInvites() {
        JsonArray a = new JsonArray();
        invites.values().forEach(i -> a.add(i.deepCopy()));
        return a;
    }

    public synchronized JsonArray shares() {
        JsonArray a = new JsonArray();
        shares.forEach(s -> a.add(s.deepCopy()));
        return a;
    }

    public synchronized JsonArray notifications(String cid) {
        JsonArray a = new JsonArray();
        circles.get(cid).notifications.forEach(n -> a.add(n.deepCopy()));
        return a;
    }

    /** email, sms, push, shareLocation (0/1) of the member in the circle. */
    public synchronized JsonObject preferences(String cid, String uid) {
        return prefs(circles.get(cid), uid).deepCopy();
    }

    /** The place alerts the owner set: "member|place" -> {arrives, leaves}. */
    public synchronized JsonObject placeAlerts(String cid, String ownerUid) {
        JsonObject o = new JsonObject();
        circles.get(cid).alerts.forEach((k, v) -> {
            if (k.startsWith(ownerUid + "|")) {
                o.add(k.substring(ownerUid.length() + 1), v.deepCopy());
            }
        });
        return o;
    }

    /** All to-do lists as GET /v3/lists gives them: {listId: list with items}. */
    public synchronized JsonObject lists() {
        JsonObject o = new JsonObject();
        lists.keySet().forEach(lid -> o.add(lid, listJson(lid)));
        return o;
    }

    public synchronized JsonArray messages(String cid) {
        JsonArray a = new JsonArray();
        circles.get(cid).messages.values().forEach(ms -> ms.forEach(m -> a.add(m.deepCopy())));
        return a;
    }

    public synchronized JsonArray emergencyContacts(String cid) {
        JsonArray a = new JsonArray();
        circles.get(cid).contacts.values().forEach(e -> a.add(e.deepCopy()));
        return a;
    }

    public synchronized JsonArray reminders(String cid) {
        JsonArray a = new JsonArray();
        circles.get(cid).reminders.values().forEach(e -> a.add(e.deepCopy()));
        return a;
    }

    public synchronized JsonObject location(String uid) {
        JsonObject l = locations.get(uid);
        return l == null ? null : l.deepCopy();
    }

    public synchronized Set<String> devices(String uid) {
        return new LinkedHashSet<>(devices.getOrDefault(uid, Collections.emptySet()));
    }

    /** What PUT /v3/users/issues last stored for the user. */
    public synchronized JsonObject userIssues(String uid) {
        JsonObject o = userIssues.get(uid);
        return o == null ? null : o.deepCopy();
    }

    public synchronized JsonArray issueReports() {
        JsonArray a = new JsonArray();
        issueReports.forEach(i -> a.add(i.deepCopy()));
        return a;
    }

    public synchronized List<String> trialRequests() {
        return new ArrayList<>(trialRequests);
    }

    /** Every request received, as "METHOD /path {params}". */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    /** The params of the last request to "METHOD /path", or null. */
    public synchronized Map<String, String> lastParams(String methodAndPath) {
        Map<String, String> p = lastParams.get(methodAndPath);
        return p == null ? null : new LinkedHashMap<>(p);
    }
}
