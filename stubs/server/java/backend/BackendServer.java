/*
 * Stand-in for the app's backend, which does not exist here: the API host (<base>/api/), the chat host
 * (<base>/chat/api/), the photo host (<base>/media/usr-img/tiny|standard|large/<file>), the install tracker
 * (<base>/tracking/s2s/sdk/init|event|install) and the socket.io chat server (its own port). A small in-memory server:
 * members, passwords, tokens, photos, contacts and messages live in this JVM; the content the server owns (catalogs,
 * captions, flirts, test questions, plans, settings, the Facebook account, seed members) comes from backend-data.json
 * beside it.
 * Api.java answers the REST calls, Chat.java the socket.io events.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    final Gson gson = new Gson();
    final JsonObject data;
    final SecureRandom random = new SecureRandom();

    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final List<Link> favorites = new ArrayList<>(), visits = new ArrayList<>(), blocks = new ArrayList<>(), likes = new ArrayList<>();
    final List<Contact> contacts = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, byte[][]> photos = new HashMap<>();          // file -> {uploaded, cropped}
    final Map<String, String> codes = new HashMap<>();             // e-mail or phone -> last code sent
    final Map<String, List<JsonObject>> records = new HashMap<>();
    final Set<String> drawn = new HashSet<>();                     // data-file images served as placeholders
    String latestVersion;
    String cutShort;                                               // an API path whose next answer breaks off
    String failing;                                                // a request that answers a failed status
    Boolean blindDateHour;
    volatile String unanswered;                                    // an API path that gets no answer (tests)
    long counter;

    private HttpServer http;
    private ExecutorService pool;
    private Api api;
    Chat chat;

    static final class Member {
        String id, password, fbId, resetCode, pendingPhone, otp, lastSeen;
        JsonObject profile;                                     // the profile, in the app's User shape
        double lat, lon;
        boolean located, published = true, deleted;
        List<Integer> answers;
        final Map<String, Long> cleared = new HashMap<>();      // badge module -> time it was last cleared
        final Map<String, JsonObject> notifications = new HashMap<>();
        final List<Object[]> points = new ArrayList<>();        // {activity alias, time, points}
        final List<String> pushIds = new ArrayList<>();
    }

    static final class Token {
        String member;
        long expires;
    }

    /** A favourite, a visit, a block or a "do you like me" answer, from one member to another. */
    static final class Link {
        String id, from, to;
        long time;
        boolean value;
    }

    static final class Contact {
        String id, user, friend;                                // user started the contact, friend received it
        boolean bc;
        long time;
        final Map<String, Long> cleared = new HashMap<>();      // member -> time the chat was deleted on their side
        final Map<String, Boolean> interest = new HashMap<>();  // member -> answer to "go on a blind date?"
    }

    static final class Msg {
        String id, from, to, text, source;
        boolean bc, flirt, read;
        JsonObject params;
        long time;
    }

    /** An error answer: the HTTP code and the JSON body the app reads. */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    private BackendServer() {
        data = loadData();
        latestVersion = data.getAsJsonObject("app_version").get("android").getAsString();
        for (JsonElement e : data.getAsJsonArray("seed_members")) addSeed(e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("flirts")) drawn.add(str(e.getAsJsonObject().getAsJsonObject("icon"), "png"));
    }

    public static BackendServer start(int httpPort, int socketPort) {
        BackendServer s = new BackendServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            s.api = new Api(s);
            s.http.createContext("/", s::exchange);
            s.pool = Executors.newCachedThreadPool();
            s.http.setExecutor(s.pool);
            s.http.start();
            s.chat = new Chat(s, socketPort);
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException(e);
        }
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return chat.port;
    }

    public void stop() {
        if (chat != null) chat.stop();
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public void applySystemProperties() {
        settings(port(), socketPort());
    }

    /** Points the app's settings (bd.*) at a stand-in on these loopback ports. */
    public static void settings(int port, int socketPort) {
        String base = "http://127.0.0.1:" + port + "/";
        System.setProperty("bd.api.url", base + "api/");
        System.setProperty("bd.chat.url", base + "chat/api/");
        System.setProperty("bd.media.url", base + "media/");
        System.setProperty("bd.tracking.url", base + "tracking/");
        System.setProperty("bd.socket.url", "http://127.0.0.1:" + socketPort);
    }

    public static void main(String[] args) {
        BackendServer s = start(Integer.getInteger("bd.server.port", 8080), Integer.getInteger("bd.socket.port", 8081));
        s.applySystemProperties();
        for (String k : new String[]{"bd.api.url", "bd.chat.url", "bd.media.url", "bd.tracking.url", "bd.socket.url"})
            System.out.println(k + "=" + System.getProperty(k));
        System.out.println("backend stand-in running; seed members log in with password Test1234 (see backend-data.json)");
    }

    // ---------------------------------------------------------------- for tests: what reached the server

    /** The stored profile of the member with this e-mail (a copy), or null. */
    public synchronized JsonObject member(String email) {
        Member m = byEmail(email);
        return m == null ? null : userView(m, m);
    }

    /** Whether the member with this id has an authenticated chat socket. */
    public boolean online(String memberId) {
        return chat != null && chat.online(memberId);
    }

    /** The next API request of this "METHOD path" (e.g. "GET favorites/me") answers 500 with a message; cleared once used. */
    public volatile String failNext;

    /** Makes the token answer token_expired from now on. */
    public synchronized void expireToken(String token) {
        Token t = tokens.get(token);
        if (t != null) t.expires = System.currentTimeMillis() - 1;
    }

    /** The last reset or SMS code sent to this e-mail address or phone number, or null. */
    public synchronized String lastCode(String emailOrPhone) {
        return codes.get(emailOrPhone.toLowerCase());
    }

    /** What was recorded under a kind: tracking, report, support, invite, mail, sms, push, purchase, device. */
    public synchronized List<JsonObject> recorded(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    /** The next answer to this API path (as after api/) is zipped and breaks off halfway, as a dropped connection leaves it. */
    public synchronized void cutShort(String path) {
        cutShort = path;
    }

    /** The version the version check offers (data file: app_version). */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Makes that request ("POST users/authenticate", "GET contacts/:id") answer 200 with a failed status; null ends it. */
    public synchronized void failWithStatus(String request) {
        failing = request;
    }

    /** Starts (true) or ends (false) the blind-date hour now, as the schedule would; null goes back to the schedule. */
    public void setBlindDateHour(Boolean running) {
        synchronized (this) {
            blindDateHour = running;
        }
        chat.checkBlindDateHour();
    }

    /** Requests to this API path (e.g. "recommend") get no answer from now on, the connection closing as when the
     *  network drops; null answers them again. */
    public void setUnanswered(String path) {
        unanswered = path;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/") || path.startsWith("/chat/api/")) {
                Api.Req r = new Api.Req(ex.getRequestMethod(), decode(path.substring(path.indexOf("api/") + 4)).trim(),
                        ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body,
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Host"));
                if (r.path.equals(unanswered)) {
                    ex.close();
                    return;
                }
                JsonElement answer;
                try {
                    if ((r.method + " " + r.path).equals(failNext)) {
                        failNext = null;
                        throw new Fail(500, obj("status", "error", "message", "Something went wrong"));
                    }
                    answer = api.handle(r);
                } catch (Fail f) {
                    code = f.code;
                    answer = f.body;
                }
                out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                synchronized (this) {
                    if (r.path.equals(cutShort)) {
                        cutShort = null;
                        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                        try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(zipped)) {
                            z.write(out);
                        }
                        out = java.util.Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2);
                        ex.getResponseHeaders().set("Content-Encoding", "gzip");
                    }
                }
            } else if (path.startsWith("/media/")) {
                out = media(decode(path.substring(7)));
                if (out == null) {
                    code = 404;
                    out = "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    type = out.length > 3 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
                }
            } else if (path.startsWith("/tracking/s2s/sdk/")) {
                String kind = path.substring(18);
                synchronized (this) {
                    record("tracking", obj("path", kind, "query", params(ex.getRequestURI().getRawQuery()),
                            "body", params(new String(body, StandardCharsets.UTF_8))));
                }
                out = gson.toJson(obj("status", "success", "event", kind)).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = gson.toJson(obj("message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** usr-img/<size>/<file>: tiny and standard show the crop once it came, large the uploaded image; data-file images
     *  (seed photos, flirt icons) are drawn as plain placeholders. */
    private synchronized byte[] media(String path) throws Exception {
        String[] s = path.split("/");
        String file = s[s.length - 1];
        byte[][] photo = photos.get(file);
        if (photo != null && s.length == 3 && s[0].equals("usr-img")) {
            return s[1].equals("large") || photo[1] == null ? photo[0] : photo[1];
        }
        if (!drawn.contains(path) && !(s[0].equals("usr-img") && drawn.contains(file))) return null;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor((file.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** A query string or form body as a map of lists (repeated keys such as answers[] keep every value). */
    static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                k = URLDecoder.decode(k, "UTF-8");
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                // keep it raw
            }
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    static JsonObject params(String s) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<String>> e : parseForm(s).entrySet()) o.addProperty(e.getKey(), e.getValue().get(0));
        return o;
    }

    // ---------------------------------------------------------------- the small JSON helper

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    /** A {en, sv} text in the language asked for. */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonElement t = e.getAsJsonObject().get(lang);
        return t == null ? e.getAsJsonObject().get("en").getAsString() : t.getAsString();
    }

    String msg(String lang, String key, Object... args) {
        return String.format(text(data.getAsJsonObject("messages").get(key), lang), args);
    }

    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    synchronized String newId(String prefix) {
        return prefix + Long.toHexString(System.currentTimeMillis()) + (++counter);
    }

    String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    void record(String kind, JsonObject entry) {
        entry.addProperty("time", iso(System.currentTimeMillis()));
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    private JsonObject loadData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            Reader r = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8)
                    : Files.newBufferedReader(Paths.get("stubs/server/resources/backend-data.json"), StandardCharsets.UTF_8);
            return new JsonParser().parse(r).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("backend-data.json not found", e);
        }
    }

    // ---------------------------------------------------------------- members and the views the app reads

    Member newMember(String id) {
        Member m = new Member();
        m.id = id;
        m.profile = obj("_id", id, "is_completed", true, "is_facebook_user", false, "app_lang", "sv",
                "verification", obj("email_verified", false, "facebook_verified", false, "phone_verified", false),
                "subscription", obj("plan", "free", "duration", "", "id", "", "platform", ""),
                "character_traits", new JsonObject(), "photo_album", new JsonArray(), "facebook_params", new JsonObject());
        m.lastSeen = iso(System.currentTimeMillis());
        members.put(id, m);
        return m;
    }

    private void addSeed(JsonObject seed) {
        Member m = newMember(str(seed, "_id"));
        m.password = str(seed, "password");
        m.lat = seed.get("latitude").getAsDouble();
        m.lon = seed.get("longitude").getAsDouble();
        m.located = true;
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getKey().matches("password|latitude|longitude|plan|photos|answers")) m.profile.add(e.getKey(), e.getValue().deepCopy());
        }
        m.profile.getAsJsonObject("verification").addProperty("email_verified", true);
        m.profile.getAsJsonObject("subscription").addProperty("plan", str(seed, "plan"));
        JsonArray photoNames = seed.getAsJsonArray("photos");
        for (int i = 0; i < photoNames.size(); i++) {
            JsonObject photo = obj("image", photoNames.get(i).getAsString(), "is_approved", true);
            drawn.add(photoNames.get(i).getAsString());
            if (i == 0) m.profile.add("profile_photo", photo);
            else m.profile.getAsJsonArray("photo_album").add(photo);
        }
        if (seed.has("answers")) {
            m.answers = new ArrayList<>();
            for (JsonElement a : seed.getAsJsonArray("answers")) m.answers.add(a.getAsInt());
        }
    }

    Member byEmail(String email) {
        if (email == null) return null;
        for (Member m : members.values())
            if (!m.deleted && email.trim().equalsIgnoreCase(str(m.profile, "email"))) return m;
        return null;
    }

    /** A member other members may see: not deleted, not paused, not blocked either way. */
    Member visible(String id, Member viewer) {
        Member m = id == null ? null : members.get(id);
        if (m == null || m.deleted || !m.published || blocked(viewer.id, id)) return null;
        return m;
    }

    boolean blocked(String a, String b) {
        for (Link l : blocks)
            if ((l.from.equals(a) && l.to.equals(b)) || (l.from.equals(b) && l.to.equals(a))) return true;
        return false;
    }

    static Link find(List<Link> list, String from, String to) {
        for (Link l : list) if (l.from.equals(from) && l.to.equals(to)) return l;
        return null;
    }

    Link link(List<Link> list, String from, String to) {
        Link l = new Link();
        l.id = newId("l");
        l.from = from;
        l.to = to;
        l.time = System.currentTimeMillis();
        list.add(l);
        return l;
    }

    /** The full profile (the app's User): favorite and interested are the viewer's own favourite and answer. */
    JsonObject userView(Member m, Member viewer) {
        JsonObject u = m.profile.deepCopy();
        u.addProperty("is_online", chat != null && chat.online(m.id));
        u.addProperty("last_activity_at", m.lastSeen);
        if (viewer != m) {
            u.remove("email");
            u.remove("mobile_number");
            Link f = find(favorites, viewer.id, m.id), like = find(likes, viewer.id, m.id);
            u.add("favorite", f == null ? JsonNull.INSTANCE : obj("_id", f.id, "user_id", viewer.id, "favorite_user_id", m.id));
            u.add("interested", like == null ? JsonNull.INSTANCE : obj("status", like.value));
        }
        return u;
    }

    /** A list item (the app's ListUser): favorite as a flag, photo_album as a map by position. */
    JsonObject listView(Member m, Member viewer) {
        JsonObject u = userView(m, viewer);
        u.remove("interested");
        u.addProperty("favorite", find(favorites, viewer.id, m.id) != null);
        JsonObject album = new JsonObject();
        JsonArray photos = m.profile.getAsJsonArray("photo_album");
        for (int i = 0; i < photos.size(); i++) album.add(String.valueOf(i), photos.get(i));
        u.add("photo_album", album);
        return u;
    }

    /** The short form (the app's ChatContactUser, BlockListUser). */
    JsonObject shortView(Member m) {
        JsonObject u = new JsonObject(), full = userView(m, m);
        for (String k : new String[]{"_id", "name", "gender", "date_of_birth", "city", "area", "country_code", "is_online",
                "last_activity_at", "profile_photo", "verification"})
            if (full.has(k)) u.add(k, full.get(k));
        return u;
    }

    static int age(JsonObject p) {
        String dob = str(p, "date_of_birth");
        if (dob == null || dob.length() < 10) return -1;
        try {
            return java.time.Period.between(LocalDate.parse(dob.substring(0, 10)), LocalDate.now()).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    String plan(Member m) {
        return str(m.profile.getAsJsonObject("subscription"), "plan");
    }

    /** The daily limit of a free or freemium plan (data file: limits), or -1 when the plan has none. */
    int limit(Member m, String what) {
        JsonObject l = data.getAsJsonObject("limits").getAsJsonObject(plan(m).toLowerCase());
        return l == null ? -1 : l.get(what).getAsInt();
    }

    static long startOfDay() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Earns activity points (data file: reward_points), up to the activity's daily maximum. */
    void points(Member m, String alias) {
        for (JsonElement e : data.getAsJsonArray("reward_points")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(a, "alias").equals(alias)) continue;
            int today = pointsToday(m, alias), add = Math.min(a.get("points").getAsInt(), a.get("max_per_day").getAsInt() - today);
            if (add > 0) m.points.add(new Object[]{alias, System.currentTimeMillis(), add});
        }
    }

    int pointsToday(Member m, String alias) {
        int sum = 0;
        for (Object[] p : m.points) if (p[0].equals(alias) && (Long) p[1] >= startOfDay()) sum += (Integer) p[2];
        return sum;
    }

    /** Whether the blind-date hour runs now in the country (data file: blinddate_hour), unless a test set it. */
    synchronized boolean blindDateHourRunning(String countryCode) {
        if (blindDateHour != null) return blindDateHour;
        JsonObject h = data.getAsJsonObject("blinddate_hour");
        String tz = str(h.getAsJsonObject("timezones"), countryCode == null ? "" : countryCode.toLowerCase());
        int hour = ZonedDateTime.now(ZoneId.of(tz == null ? str(h, "default_timezone") : tz)).getHour();
        return hour >= h.get("start_hour").getAsInt() && hour < h.get("end_hour").getAsInt();
    }

    // ---------------------------------------------------------------- chat contacts and counts

    Contact contact(String a, String b, boolean bc) {
        for (Contact c : contacts)
            if (c.bc == bc && ((c.user.equals(a) && c.friend.equals(b)) || (c.user.equals(b) && c.friend.equals(a)))) return c;
        return null;
    }

    Contact newContact(String user, String friend, boolean bc) {
        Contact c = new Contact();
        c.id = newId("c");
        c.user = user;
        c.friend = friend;
        c.bc = bc;
        c.time = System.currentTimeMillis();
        contacts.add(c);
        return c;
    }

    /** {all, unread, seen by from's side, seen by to's side} of the messages from one member to the other. */
    int[] count(Contact c, String from, String to) {
        int[] n = new int[4];
        for (Msg m : messages) {
            if (m.bc != c.bc || !m.from.equals(from) || !m.to.equals(to)) continue;
            n[0]++;
            if (!m.read) n[1]++;
            if (m.time > c.cleared.getOrDefault(from, 0L)) n[2]++;
            if (m.time > c.cleared.getOrDefault(to, 0L)) n[3]++;
        }
        return n;
    }

    /** The counters of ChatContact, ChatHistorySummary and MessageBase: "to" is what the contact's user sent to
     *  its friend, "from" what came back; the overall counts are what each side still sees (delete_chat clears them). */
    JsonObject counts(Contact c) {
        int[] to = count(c, c.user, c.friend), from = count(c, c.friend, c.user);
        return obj("user_id", c.user, "friend_id", c.friend, "toCount", to[0], "toUnreadCount", to[1],
                "fromCount", from[0], "fromUnreadCount", from[1],
                "fromOverallCount", to[2] + from[3], "toOverallCount", to[3] + from[2]);
    }

    /** The number a badge shows: new visits, favourites or unread messages since the member last cleared it. */
    int badge(Member m, String module) {
        long since = m.cleared.getOrDefault(module, 0L);
        int n = 0;
        if (module.equals("last-visitors") || module.equals("favorites")) {
            for (Link l : module.equals("favorites") ? favorites : visits)
                if (l.to.equals(m.id) && l.time > since && visible(l.from, m) != null) n++;
        } else if (module.equals("message")) {
            for (Msg x : messages) if (x.to.equals(m.id) && !x.read && x.time > since && !blocked(x.from, m.id)) n++;
        }
        return n;
    }

    JsonObject json(Msg m) {
        JsonObject o = obj("_id", m.id, "message", m.text, "from", m.from, "to", m.to, "bc", m.bc,
                "is_flirt_message", m.flirt, "is_read", m.read, "message_source", m.source, "created_at", iso(m.time));
        if (m.params != null) o.add("params", m.params);
        Contact c = contact(m.from, m.to, m.bc);
        if (c != null) for (Map.Entry<String, JsonElement> e : counts(c).entrySet()) if (e.getKey().endsWith("Count")) o.add(e.getKey(), e.getValue());
        return o;
    }

    /** A push through Firebase (not rebuilt): recorded for a member with no open socket whose setting allows it. */
    void push(Member to, String setting, String title, JsonObject body) {
        if (chat.online(to.id) || to.pushIds.isEmpty() || !notification(to, setting).get("phone").getAsBoolean()) return;
        record("push", obj("to", to.id, "push_id", to.pushIds.get(to.pushIds.size() - 1),
                "data", obj("title", title, "body", body.toString())));
    }

    JsonObject notification(Member m, String alias) {
        for (JsonElement e : data.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n, "alias").equals(alias))
                return m.notifications.computeIfAbsent(alias, k -> n.getAsJsonObject("value").deepCopy());
        }
        return obj("mail", false, "phone", false);
    }
}
