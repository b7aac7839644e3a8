/*
 * Part of the backend stand-in (see BackendServer): the REST endpoints of the API host and the chat host, answering in
 * the shapes the app's network/BDService and its models read (status/data/message, errors.validation_errors, the error
 * key token_expired/token_invalid).
 */
package backend;

import backend.BackendServer.Contact;
import backend.BackendServer.Fail;
import backend.BackendServer.Link;
import backend.BackendServer.Member;
import backend.BackendServer.Msg;
import backend.BackendServer.Token;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.BackendServer.obj;
import static backend.BackendServer.str;
import static backend.BackendServer.text;

/**
 * Answers each API request that BackendServer passes in as a Req, reading and changing the shared
 * state held by BackendServer under its lock, and returning a JSON body or throwing Fail with a
 * status and a body. handle builds two lookup keys from the method and path: the exact key, and a
 * pattern key with ":id" in the second segment. It checks the bearer token unless either key is
 * public, then tries exact and, when that gives null, withId. Most answers come from ok, fail or
 * invalid, so localized messages and the status/message/data shape are shared. Profile writes all
 * go through validate and apply, which use fields and intFields; the constructor extends both from
 * the captions in the data file.
 */
final class Api {

    /**
     * handle skips the token check when either key is listed. For example, "GET
     * is_blinddate_hour_running/42" matches through its pattern key "GET
     * is_blinddate_hour_running/:id".
     */
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("POST users/authenticate", "POST users",
            "POST users/fb-register", "POST users/forgot_password", "POST users/reset_password", "POST users/refresh_token",
            "GET catalogs", "GET captions", "GET app_version", "GET plans", "GET is_blinddate_hour_running/:id"));
    /**
     * Matches form keys such as "notify[mail]" or "photo[0]". Group 1 is the field and group 2 is
     * the key or index inside the brackets, which can be empty, as in "answers[]".
     */
    private static final Pattern BRACKET = Pattern.compile("(\\w+)\\[(\\w*)\\]");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** Whether subscriptions/verify accepts a purchase: never, as the Play-billing stand-in answers unpaid; only test
     *  code sets it (by reflection). */
    static boolean paid;

    /**
     * Every handle call synchronizes on this object, so endpoints never interleave their changes
     * to it.
     */
    private final BackendServer s;
    /**
     * The profile keys apply will store. The set belongs to the instance because the constructor
     * adds the aliases found in this server's captions.
     */
    private final Set<String> fields = new HashSet<>(Arrays.asList("name", "lname", "email", "gender", "pref_gender",
            "pref_min_age", "pref_max_age", "date_of_birth", "zipcode", "country_code", "about_me", "app_lang", "is_completed", "mobile_number"));
    /**
     * Keys whose values apply stores as JSON numbers, when the value has 1 to 9 digits.
     */
    private final Set<String> intFields = new HashSet<>(Arrays.asList("pref_min_age", "pref_max_age"));

    /** One request: path below api/, query, form fields (url-encoded or multipart), files, the caller. */
    static final class Req {
        /**
         * auth is the raw Authorization header; host is used to build the photo URLs that upload
         * and crop return.
         */
        final String method, path, auth, host;
        final Map<String, List<String>> query, form;
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /**
         * Set by handle only for endpoints outside PUBLIC, so it stays null for public ones, and
         * those cases in exact never read it.
         */
        Member me;
        /**
         * Always "sv" or "en" once handle has run. It is the language of every message built for
         * this request.
         */
        String lang;

        Req(String method, String path, String query, String contentType, byte[] body, String auth, String host) {
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.host = host;
            // Query and url-encoded form are both parsed by BackendServer.parseForm, so a repeated
            // key keeps all of its values in a list.
            this.query = BackendServer.parseForm(query);
            if (contentType != null && contentType.startsWith("multipart/")) {
                // Insertion order is kept, so apply later walks multipart fields in the order they
                // arrived.
                form = new LinkedHashMap<>();
                multipart(contentType, body);
            } else {
                form = BackendServer.parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        /**
         * Gives the first value of a repeated key, or null when the key is absent.
         */
        String q(String k) {
            List<String> v = query.get(k);
            return v == null ? null : v.get(0);
        }

        String f(String k) {
            List<String> v = form.get(k);
            return v == null ? null : v.get(0);
        }

        private void multipart(String contentType, byte[] body) {
            // Takes the boundary parameter from the content type, with or without quotes.
            // "multipart/form-data; boundary=XyZ" gives the delimiter "--XyZ". ISO-8859-1 turns
            // each character into exactly one byte.
            byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, boundary, 0);
            while (pos >= 0) {
                // start skips the delimiter and the two bytes after it; head is where that part's
                // header block ends, at the blank line.
                int start = pos + boundary.length + 2, head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                // The next delimiter is searched for only after the blank line, so body bytes
                // cannot be taken for headers.
                int next = head < 0 ? -1 : indexOf(body, boundary, head + 4);
                // The closing "--XyZ--" has no header block after it, so the loop ends there.
                if (next < 0) break;
                String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
                // The part's bytes run from after the blank line to just before the CRLF that
                // precedes the next delimiter. For "abc\r\n--XyZ", head+4 points at 'a' and next-2
                // stops after 'c'.
                byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
                // A part that has a filename goes to files as raw bytes; any other named part goes
                // to form as UTF-8 text. A repeated file field keeps only its last part.
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (file.find()) {
                        files.put(name.group(1), content);
                        fileNames.put(name.group(1), file.group(1));
                    } else {
                        form.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                    }
                }
                // The next delimiter becomes the start of the next part, so every delimiter is
                // read only once.
                pos = next;
            }
        }

        /**
         * Plain byte search from `from`. It returns -1 when b is not found, including when b is
         * longer than what remains of a.
         */
        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    Api(BackendServer s) {
        this.s = s;
        // Each caption field's alias is allowed with anything from its first dot removed, so "a.b"
        // allows "a". Range-slider fields also make their full alias and the aliases of their min
        // and max nodes allowed and numeric.
        for (JsonElement section : s.data.getAsJsonArray("captions")) {
            for (JsonElement e : section.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject f = e.getAsJsonObject();
                fields.add(str(f, "alias").replaceAll("\\..*", ""));
                if (!"range-slider".equals(str(f, "type"))) continue;
                intFields.add(str(f, "alias"));
                for (String node : new String[]{"min", "max"}) {
                    String alias = str(f.getAsJsonObject("nodes").getAsJsonObject(node), "alias");
                    if (alias != null) {
                        fields.add(alias);
                        intFields.add(alias);
                    }
                }
            }
        }
    }

    JsonElement handle(Req r) {
        synchronized (s) {
            // "GET users/42" gives the pattern key "GET users/:id", and "POST users/42/flirt"
            // gives "POST users/:id/flirt". A one-segment path uses the exact key for both.
            String[] p = r.path.split("/");
            String key = r.method + " " + r.path;
            String param = p.length == 2 ? r.method + " " + p[0] + "/:id" : p.length == 3 ? r.method + " " + p[0] + "/:id/" + p[2] : key;
            // The first pass reads only the lang query, because no member is known yet; this lets
            // caller's 401 messages be localized.
            r.lang = lang(r);
            if (!PUBLIC.contains(key) && !PUBLIC.contains(param)) {
                r.me = caller(r);
                // Computed again once the member is known, so that member's app_lang decides when
                // the query names no language.
                r.lang = lang(r);
            }
            // s.failing can name an exact or a pattern key. That endpoint then answers a server
            // error body, after the token check and before any state changes.
            if (key.equals(s.failing) || param.equals(s.failing))
                return obj("status", "error", "Status", 500, "message", "Server error");
            // Exact keys win. "POST users/authenticate" also yields the pattern key "POST
            // users/:id", but exact handles it first. Anything exact does not know goes to withId,
            // which ends in a 404.
            JsonElement answer = exact(r, key);
            return answer != null ? answer : withId(r, param, p.length > 1 ? p[1] : null);
        }
    }

    private String lang(Req r) {
        // Only the prefix counts: "EN-us" gives "en" and "sv-SE" gives "sv". A missing or other
        // language falls back to the member's app_lang, then to "sv".
        String l = r.q("lang") == null ? "" : r.q("lang").toLowerCase();
        if (l.startsWith("sv") || l.startsWith("sw")) return "sv";
        if (l.startsWith("en")) return "en";
        return r.me != null && "en".equals(str(r.me.profile, "app_lang")) ? "en" : "sv";
    }

    /** Bearer-token auth as both clients send it, " Bearer <t>"; a bare "Bearer" or the raw token is taken too. */
    private Member caller(Req r) {
        String h = r.auth == null ? "" : r.auth.trim();
        // The prefix is matched without regard to case, so "bearer abc" gives "abc". A header
        // shorter than six characters is kept whole.
        if (h.regionMatches(true, 0, "Bearer", 0, 6)) h = h.substring(6).trim();
        Token t = s.tokens.get(h);
        Member m = t == null ? null : s.members.get(t.member);
        // An unknown token, or one whose member is missing or deleted, is token_invalid. This is
        // checked first, so t is non-null on the next line.
        if (m == null || m.deleted) throw new Fail(401, obj("error", "token_invalid", "message", s.msg(r.lang, "token_invalid")));
        // A known but stale token gets the separate key token_expired, which the apps read as a
        // sign to refresh.
        if (t.expires < System.currentTimeMillis())
            throw new Fail(401, obj("error", "token_expired", "message", s.msg(r.lang, "token_expired")));
        return m;
    }

    private String token(Member m) {
        // 24 random bytes give a 32-character URL-safe token with no padding.
        byte[] b = new byte[24];
        s.random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        Token token = new Token();
        token.member = m.id;
        // Lifetime comes from the data file: with token_hours 2, the token expires 7,200,000 ms
        // from now.
        token.expires = System.currentTimeMillis() + s.data.get("token_hours").getAsLong() * 3600_000L;
        s.tokens.put(t, token);
        return t;
    }

    private JsonObject ok(Req r, String message, Object... more) {
        // A null message gives "" instead of a localized text.
        JsonObject o = obj("status", "success", "message", message == null ? "" : s.msg(r.lang, message));
        // The extra arguments are name/value pairs converted by BackendServer.el. An odd last
        // argument is ignored. ok(r, null, "data", x) gives {status: success, message: "", data:
        // x}.
        for (int i = 0; i + 1 < more.length; i += 2) o.add((String) more[i], BackendServer.el(more[i + 1]));
        return o;
    }

    /**
     * Builds the Fail but does not throw it: callers write "throw fail(...)".
     */
    private Fail fail(Req r, int code, String message, Object... args) {
        return new Fail(code, obj("status", "error", "message", s.msg(r.lang, message, args)));
    }

    private Fail invalid(Req r, Map<String, List<String>> errors) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, List<String>> e : errors.entrySet()) v.add(e.getKey(), BackendServer.el(e.getValue()));
        // Always 422. Each field maps to the list of messages gathered for it, under
        // errors.validation_errors.
        return new Fail(422, obj("status", "error", "message", s.msg(r.lang, "invalid_input"), "errors", obj("validation_errors", v)));
    }

    private static void error(Map<String, List<String>> errors, String field, String text) {
        // Appends, so one field can collect several messages in the order they were added.
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(text);
    }

    private Member other(Req r, String id) {
        // A null id is a 404. The caller's own id returns the caller directly; every other id goes
        // through s.visible, and a null there is a 404 too.
        Member m = id == null ? null : r.me.id.equals(id) ? r.me : s.visible(id, r.me);
        if (m == null) throw fail(r, 404, "member_not_found");
        return m;
    }

    private static int num(String v, int def) {
        try {
            // Parsed as a double and then truncated: "2.9" gives 2 and "-1.5" gives -1. A null or
            // unparsable value gives def.
            return v == null ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject page(List<JsonObject> items, Req r, String key, int defLimit) {
        // Offset and limit come from the query first and then the form. A negative offset is
        // clamped to 0.
        int offset = Math.max(0, num(r.q("offset") != null ? r.q("offset") : r.f("offset"), 0));
        int limit = num(r.q("limit") != null ? r.q("limit") : r.f("limit"), defLimit);
        // With 45 items, offset 40 and limit 20, the page holds items 40 to 44 and total is 45. A
        // negative limit gives an empty page, but the summary still reports the sent limit. The
        // page is a subList view of items.
        List<JsonObject> part = offset >= items.size() ? new ArrayList<>() : items.subList(offset, Math.min(items.size(), offset + Math.max(limit, 0)));
        return obj("summary", obj("total", items.size(), "offset", offset, "limit", limit), key, part);
    }

    // ---------------------------------------------------------------- endpoints without a path parameter

    /** The sign-in service's access tokens read "fb.<account id>.<nonce>": a member is known by the account id. */
    private static String fbId(String token) {
        // A null token gives no parts and so returns null. A token with other than three
        // dot-separated parts is used whole as the id: "fb.123.x" gives "123", "abc" gives "abc".
        String[] parts = token == null ? new String[0] : token.split("\\.");
        return parts.length == 3 ? parts[1] : token;
    }

    private JsonElement exact(Req r, String key) {
        Member me = r.me;
        // Returns null for any key not listed here, which sends handle on to withId.
        switch (key) {
            case "POST users/authenticate": {
                Member m = s.byEmail(r.f("email"));
                // Members created by fb-register have no password, so they can never sign in here.
                if (m == null || m.password == null || !m.password.equals(r.f("password"))) throw fail(r, 401, "bad_credentials");
                return login(r, m, "login_ok");
            }
            case "POST users/fb-register": {
                String fb = fbId(r.f("token"));
                if (fb == null || fb.isEmpty()) throw fail(r, 422, "required", "token");
                Member m = null;
                // Only live members are searched. If several carry the same id, the last one found
                // is used.
                for (Member x : s.members.values()) if (!x.deleted && fb.equals(x.fbId)) m = x;
                if (m == null) {
                    m = s.newMember(s.newId("u"));
                    m.fbId = fb;
                    m.profile.addProperty("is_facebook_user", true);
                    m.profile.addProperty("is_completed", false);
                    // A new member starts incomplete and verified through Facebook. The profile
                    // fields the data file lists under this account id are then copied over the
                    // defaults.
                    m.profile.getAsJsonObject("verification").addProperty("facebook_verified", true);
                    // what Facebook tells of the account the token names (data file: facebook_accounts)
                    JsonObject account = s.data.getAsJsonObject("facebook_accounts").getAsJsonObject(fb);
                    if (account != null) for (Map.Entry<String, JsonElement> e : account.entrySet()) m.profile.add(e.getKey(), e.getValue().deepCopy());
                }
                JsonObject answer = login(r, m, "login_ok");
                // is_completed is added to data next to the token, so the app knows whether the
                // profile still needs to be filled in.
                answer.getAsJsonObject("data").add("is_completed", m.profile.get("is_completed"));
                return answer;
            }
            case "POST users/refresh_token": {
                // "temp" is the old token. Only its existence and its member are checked, not its
                // expiry, so a stale token can still be refreshed.
                Token t = s.tokens.get(r.f("temp") == null ? "" : r.f("temp"));
                Member m = t == null ? null : s.members.get(t.member);
                if (m == null || m.deleted) throw new Fail(401, obj("error", "token_invalid", "message", s.msg(r.lang, "token_invalid")));
                // A live token is set to expire one millisecond ago, and one already past stays as
                // it was. caller then rejects it with token_expired, while this endpoint still
                // accepts it, so each refresh gives one more new token.
                t.expires = Math.min(t.expires, System.currentTimeMillis() - 1);    // the old token can still be refreshed, not used
                String n = token(m);
                return ok(r, null, "data", obj("token", n, "JWTtoken", n));
            }
            case "POST users": {
                Map<String, List<String>> errors = new LinkedHashMap<>();
                // These fields are required only at sign-up. PUT users checks just what is sent.
                for (String f : new String[]{"name", "email", "gender", "pref_gender", "date_of_birth", "zipcode", "country_code"})
                    if (r.f(f) == null || r.f(f).trim().isEmpty()) error(errors, f, s.msg(r.lang, "required", f));
                if (r.f("password") == null || r.f("password").length() < 6) error(errors, "password", s.msg(r.lang, "short_password"));
                // me is null here, so a sent email is always checked for format and for being
                // taken.
                validate(r, null, errors);
                if (!errors.isEmpty()) throw invalid(r, errors);
                Member m = s.newMember(s.newId("u"));
                m.password = r.f("password");
                // password is not in fields, so apply never copies it into the profile. No token
                // is returned; the app signs in afterwards with authenticate.
                apply(m, r.form);
                return ok(r, "signup_ok");
            }
            case "GET users": {
                JsonObject u = s.userView(me, me), photo = me.profile.getAsJsonObject("profile_photo");
                // A camelCase summary with the keys some app screens read. It is returned both at
                // top level and inside data.
                JsonObject camel = obj("id", me.id, "name", str(me.profile, "name"), "sexo", str(me.profile, "gender"), "prefSexo", str(me.profile, "pref_gender"),
                        "imageUrl", str(photo, "image"), "countryCode", str(me.profile, "country_code"));
                // data holds the full view flattened, plus the same view again under "user".
                JsonObject d = u.deepCopy();
                d.add("user", u);
                d.add("myProfile", camel);
                return ok(r, null, "myProfile", camel, "data", d);
            }
            case "PUT users": {
                Map<String, List<String>> errors = new LinkedHashMap<>();
                // me is passed so that sending back the member's own unchanged email is not
                // reported as taken.
                validate(r, me, errors);
                if (!errors.isEmpty()) throw invalid(r, errors);
                apply(me, r.form);
                return ok(r, "profile_updated", "data", s.userView(me, me));
            }
            case "DELETE users":
            case "POST users/unpublish": {
                // The password is asked for only when the member has one, so Facebook-only members
                // pass without it.
                if (me.password != null && !me.password.equals(r.f("password"))) throw fail(r, 422, "wrong_password");
                boolean delete = r.method.equals("DELETE");
                s.record("close", obj("member", me.id, "action", delete ? "delete" : "pause", "reason", r.f("reason"),
                        "reason_text", r.f("reason_text"), "rate", r.f("rate"), "review", r.f("review")));
                // Delete keeps the member in s.members marked deleted, removes all its tokens and
                // drops it from chat. Pause only unpublishes, and the next login publishes again.
                if (delete) {
                    me.deleted = true;
                    s.tokens.values().removeIf(t -> t.member.equals(me.id));
                    s.chat.drop(me.id);
                } else {
                    me.published = false;
                }
                return ok(r, delete ? "account_deleted" : "account_paused");
            }
            case "POST users/fb-verify": {
                String fb = fbId(r.f("token"));
                // Another live member with the same account id blocks the link. That answer is
                // returned, not thrown, so it has an error status in the body without an
                // exception.
                for (Member x : s.members.values())
                    if (x != me && !x.deleted && fb != null && fb.equals(x.fbId))
                        return obj("status", "error", "message", s.msg(r.lang, "fb_taken"));
                me.fbId = fb;
                me.profile.getAsJsonObject("verification").addProperty("facebook_verified", true);
                return ok(r, "fb_verified");
            }
            case "POST users/forgot_password": {
                Member m = s.byEmail(r.f("email"));
                if (m == null) throw fail(r, 404, "no_account");
                // A 6-character code is kept on the member until reset_password uses it. sent also
                // records it under the lowercased email.
                m.resetCode = s.code(6);
                sent(r.f("email"), m.resetCode, "mail", s.msg(r.lang, "mail_reset", m.resetCode));
                return ok(r, "code_sent");
            }
            case "POST users/reset_password": {
                Member m = s.byEmail(r.f("email"));
                Map<String, List<String>> errors = new LinkedHashMap<>();
                // A bad code and bad passwords are gathered into one 422. When the code check
                // passes, m is non-null.
                if (m == null || m.resetCode == null || !m.resetCode.equals(r.f("code"))) error(errors, "code", s.msg(r.lang, "bad_code"));
                password(r, r.f("password"), r.f("confirm_password"), errors);
                if (!errors.isEmpty()) throw invalid(r, errors);
                m.password = r.f("password");
                // The code is cleared after use, so it cannot reset the password twice.
                m.resetCode = null;
                return ok(r, "password_changed");
            }
            case "POST users/change_password": {
                Map<String, List<String>> errors = new LinkedHashMap<>();
                // The old password is checked only when one exists, which lets Facebook members
                // set a first password.
                if (me.password != null && !me.password.equals(r.f("old_password"))) error(errors, "old_password", s.msg(r.lang, "wrong_password"));
                // The same value is passed twice, so only the length rule can fail.
                password(r, r.f("new_password"), r.f("new_password"), errors);
                if (!errors.isEmpty()) throw invalid(r, errors);
                me.password = r.f("new_password");
                return ok(r, "password_changed");
            }
            case "POST users/send_otp": {
                // Spaces and dashes are removed: "+46 70-123 45 67" becomes "+46701234567", which
                // has 11 digits and passes the 7-to-15-digit rule.
                String phone = r.f("phone") == null ? "" : r.f("phone").replaceAll("[\\s-]", "");
                if (!phone.matches("\\+?\\d{7,15}")) throw fail(r, 422, "bad_phone");
                // The number waits on the member and reaches the profile only after otp_verify
                // succeeds.
                me.pendingPhone = phone;
                me.otp = s.code(4);
                sent(phone, me.otp, "sms", s.msg(r.lang, "sms_code", me.otp));
                return ok(r, "sms_sent");
            }
            case "POST users/otp_verify": {
                if (me.otp == null || !me.otp.equals(r.f("otp"))) throw fail(r, 422, "bad_code");
                me.profile.addProperty("mobile_number", me.pendingPhone);
                me.profile.getAsJsonObject("verification").addProperty("phone_verified", true);
                // Cleared only on success, so a wrong code can be retried with the same one.
                me.otp = null;
                return ok(r, "phone_verified");
            }
            case "GET users/notifications": {
                JsonArray list = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("notifications")) {
                    JsonObject n = e.getAsJsonObject();
                    // Lists every notification in the data file with the member's current setting
                    // from s.notification.
                    list.add(obj("name", text(n.get("name"), r.lang), "alias", str(n, "alias"), "value", s.notification(me, str(n, "alias"))));
                }
                return ok(r, null, "data", list);
            }
            case "PUT users/notifications": {
                for (Map.Entry<String, List<String>> e : r.form.entrySet()) {
                    Matcher m = BRACKET.matcher(e.getKey());
                    // Only keys such as "alias[mail]" or "alias[phone]" are used.
                    // Boolean.parseBoolean makes anything but "true" (in any case) false.
                    if (m.matches() && m.group(2).matches("mail|phone"))
                        s.notification(me, m.group(1)).addProperty(m.group(2), Boolean.parseBoolean(e.getValue().get(0)));
                }
                return ok(r, "settings_saved", "data", s.userView(me, me));
            }
            case "GET users/profile-visits": {
                List<JsonObject> items = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                // Walks s.visits from the end backward, and seen keeps one entry per visitor, the
                // first met. Visitors that s.visible hides are left out.
                for (int i = s.visits.size() - 1; i >= 0; i--) {
                    Link l = s.visits.get(i);
                    Member v = l.to.equals(me.id) && seen.add(l.from) ? s.visible(l.from, me) : null;
                    if (v != null) items.add(obj("_id", l.id, "user_id", l.from, "viewed_user_id", me.id,
                            "created_at", BackendServer.iso(l.time), "user", s.listView(v, me)));
                }
                return ok(r, null, "data", page(items, r, "visitors", 20));
            }
            case "GET favorites":
            case "GET favorites/me": {
                boolean mine = key.equals("GET favorites");
                List<JsonObject> items = new ArrayList<>();
                for (int i = s.favorites.size() - 1; i >= 0; i--) {
                    Link l = s.favorites.get(i);
                    Member o = (mine ? l.from : l.to).equals(me.id) ? s.visible(mine ? l.to : l.from, me) : null;
                    if (o != null) items.add(obj("_id", l.id, "user_id", l.from, "favorite_user_id", l.to,
                            "start", BackendServer.iso(l.time), "user", s.listView(o, me)));
                }
                return ok(r, null, "data", page(items, r, "favorites", 50));
            }
            case "POST favorites": {
                Member o = other(r, r.f("user"));
                // Adding the same member twice is a 422 and leaves everything unchanged.
                if (BackendServer.find(s.favorites, me.id, o.id) != null) throw fail(r, 422, "already_favorite");
                s.link(s.favorites, me.id, o.id);
                s.points(me, "favorite");
                // Order after the link: reward points, then the live badge count on chat, then a
                // push in the receiver's own language.
                s.chat.emit(o.id, "receive_count", obj("module", "favorites", "count", s.badge(o, "favorites")));
                s.push(o, "favorites", s.msg(lang(o), "push_favorite", str(me.profile, "name")), obj("type", "favorites", "user_id", me.id));
                return ok(r, "favorite_added");
            }
            case "PUT favorites": {
                // Removing a favorite that does not exist still answers success.
                s.favorites.removeIf(l -> l.from.equals(me.id) && l.to.equals(r.f("user")));
                return ok(r, "favorite_removed");
            }
            case "GET users/blocked": {
                List<JsonObject> items = new ArrayList<>();
                for (int i = s.blocks.size() - 1; i >= 0; i--) {
                    Link l = s.blocks.get(i);
                    // Members are looked up directly, not through s.visible, and only deleted ones
                    // are skipped.
                    Member o = s.members.get(l.to);
                    if (l.from.equals(me.id) && o != null && !o.deleted) items.add(obj("_id", l.id, "user_id", me.id,
                            "blocked_user_id", l.to, "created_at", BackendServer.iso(l.time), "user", s.shortView(o)));
                }
                return ok(r, null, "data", page(items, r, "users", 20));
            }
            case "POST search":
                return search(r);
            case "GET users/matches":
                return matches(r);
            case "GET personalitytest": {
                JsonArray questions = new JsonArray();
                JsonArray qs = s.data.getAsJsonObject("personality_test").getAsJsonArray("questions");
                for (int i = 0; i < qs.size(); i++) {
                    JsonObject q = qs.get(i).getAsJsonObject();
                    // question_no is 1-based and sent as a string.
                    questions.add(obj("question_no", String.valueOf(i + 1), "question", text(q.get("q"), r.lang),
                            "optionOne", text(q.get("one"), r.lang), "optionOneType", str(q, "a"), "helpOne", text(q.get("help_one"), r.lang),
                            "optionTwo", text(q.get("two"), r.lang), "optionTwoType", str(q, "b"), "helpTwo", text(q.get("help_two"), r.lang)));
                }
                JsonObject photo = me.profile.getAsJsonObject("profile_photo");
                return ok(r, null, "data", obj("id", "personality_test", "is_completed", me.answers != null, "questions", questions,
                        "result", me.answers == null ? null : result(me.answers, r.lang), "profile_photo_exists", photo != null,
                        "profile_photo_approved", photo != null && photo.get("is_approved").getAsBoolean()));
            }
            case "POST personalitytest": {
                List<String> given = r.form.getOrDefault("answers[]", new ArrayList<>());
                List<Integer> answers = new ArrayList<>();
                for (String a : given) if (a.equals("1") || a.equals("2")) answers.add(Integer.valueOf(a));
                // Every value must be "1" or "2", and there must be exactly one per question in
                // data order. With 20 questions, 20 answers[] values are needed.
                if (answers.size() != given.size() || answers.size() != s.data.getAsJsonObject("personality_test").getAsJsonArray("questions").size())
                    throw fail(r, 422, "test_answers");
                me.answers = answers;
                s.points(me, "test");
                return ok(r, "test_saved", "result", result(answers, r.lang));
            }
            case "GET reward_points": {
                int total = 0;
                // The total adds the third element of every points entry ever earned. The list
                // below gives today's points per alias next to its daily maximum.
                for (Object[] p : me.points) total += (Integer) p[2];
                JsonArray today = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("reward_points")) {
                    JsonObject a = e.getAsJsonObject();
                    today.add(obj("name", text(a.get("name"), r.lang), "earned_points", s.pointsToday(me, str(a, "alias")),
                            "total_points", a.get("max_per_day").getAsInt()));
                }
                return ok(r, null, "data", obj("total_earned_points", total, "today_earned_points", today));
            }
            case "POST photos":
                return upload(r);
            case "POST photos/crop":
                return crop(r);
            case "DELETE photos": {
                // Only the last path segment is kept, so a full URL ending in "/u1_p2.jpg" matches
                // the file "u1_p2.jpg".
                String file = r.f("filename") == null ? "" : r.f("filename").replaceAll(".*/", "");
                JsonObject profile = me.profile.getAsJsonObject("profile_photo");
                boolean found = false;
                // The profile photo is matched only when type is profile_photo. Otherwise every
                // album entry with that file name is removed.
                if ("profile_photo".equals(r.f("type")) && profile != null && file.equals(str(profile, "image"))) {
                    me.profile.remove("profile_photo");
                    found = true;
                } else {
                    for (Iterator<JsonElement> it = me.profile.getAsJsonArray("photo_album").iterator(); it.hasNext(); )
                        if (file.equals(str(it.next().getAsJsonObject(), "image"))) {
                            it.remove();
                            found = true;
                        }
                }
                if (!found) throw fail(r, 404, "not_found");
                s.photos.remove(file);
                return ok(r, "photo_deleted");
            }
            case "GET flirtmessages": {
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement e : s.data.getAsJsonArray("flirts")) {
                    JsonObject f = e.getAsJsonObject();
                    items.add(obj("_id", str(f, "_id"), "message", text(f.get("message"), r.lang), "icon", f.get("icon")));
                }
                // The page is cut by offset and limit, but only its list is returned, without the
                // summary.
                return obj("status", "success", "flirtmessages", page(items, r, "list", 50).get("list"));
            }
            case "POST recommend": {
                if (r.f("email") == null || !EMAIL.matcher(r.f("email").trim()).matches()) throw fail(r, 422, "bad_email");
                // Both the invite and the mail are only recorded through s.record.
                s.record("invite", obj("from", me.id, "name", r.f("name"), "email", r.f("email").trim()));
                s.record("mail", obj("to", r.f("email").trim(), "text", s.msg(r.lang, "mail_invite", str(me.profile, "name"))));
                return ok(r, "invite_sent");
            }
            case "POST support": {
                JsonObject ticket = obj("member", me.id, "lang", r.q("lang"));
                // The fields are copied before the check, but a missing description stops the
                // request before anything is recorded.
                for (String f : new String[]{"platform", "description", "subject", "email", "name", "phone", "language"}) ticket.addProperty(f, r.f(f));
                if (r.f("description") == null || r.f("description").trim().isEmpty()) throw fail(r, 422, "required", "description");
                s.record("support", ticket);
                return ok(r, "support_sent");
            }
            case "POST subscriptions/verify": {
                // Unless paid is set, every purchase is refused with 402 before the product is
                // looked at.
                if (!paid) throw fail(r, 402, "purchase_refused");
                for (JsonElement e : s.data.getAsJsonArray("plans")) {
                    JsonObject plan = e.getAsJsonObject();
                    if (r.f("product_id") == null || !r.f("product_id").equals(str(plan, "product_id"))) continue;
                    // The first plan whose product_id matches becomes the subscription, with a
                    // fixed duration of "12" and the purchase token as its id.
                    JsonObject sub = obj("plan", str(plan, "alias"), "duration", "12", "id", r.f("purchase_token"), "platform", r.f("platform"));
                    me.profile.add("subscription", sub);
                    s.record("purchase", obj("member", me.id, "product_id", r.f("product_id"), "package_name", r.f("package_name"),
                            "purchase_token", r.f("purchase_token")));
                    return ok(r, "plan_changed", "data", obj("subscription", sub));
                }
                throw fail(r, 422, "unknown_product");
            }
            case "GET plans": {
                JsonArray plans = new JsonArray();
                for (JsonElement e : s.data.getAsJsonArray("plans")) {
                    JsonObject plan = e.getAsJsonObject().deepCopy();
                    plan.addProperty("name", text(plan.get("name"), r.lang));
                    plans.add(plan);
                }
                return ok(r, null, "data", plans);
            }
            case "POST device-token": {
                // The same token is never stored twice, but the device record is written on every
                // call.
                if (r.f("device_token") != null && !me.pushIds.contains(r.f("device_token"))) me.pushIds.add(r.f("device_token"));
                s.record("device", obj("member", me.id, "platform", r.f("platform"), "device_token", r.f("device_token"),
                        "device_id", r.f("device_id"), "country_code", r.f("country_code"), "lang", r.f("lang")));
                return ok(r, null);
            }
            case "GET catalogs": {
                JsonObject catalogs = new JsonObject(), all = s.data.getAsJsonObject("catalogs");
                // "fields" is a comma-separated list of catalog names, and unknown names are
                // skipped. Each item's value is localized.
                for (String f : (r.q("fields") == null ? "" : r.q("fields")).split(",")) {
                    if (!all.has(f)) continue;
                    JsonArray list = new JsonArray();
                    for (JsonElement e : all.getAsJsonArray(f))
                        list.add(obj("id", str(e.getAsJsonObject(), "id"), "value", text(e.getAsJsonObject().get("value"), r.lang)));
                    catalogs.add(f, list);
                }
                return ok(r, null, "data", obj("catalogs", catalogs));
            }
            case "GET captions": {
                JsonArray caption = new JsonArray();
                // The captions array is wrapped in a one-element array.
                caption.add(s.data.getAsJsonArray("captions"));
                return obj("status", "success", "caption", caption);
            }
            case "GET app_version": {
                String sent = r.q("version") == null ? "0" : r.q("version");
                int[] a = version(sent), b = version(s.latestVersion);
                int cmp = 0;
                // The first unequal part decides. "1.9" against "2.0.1" gives [1,9,0] against
                // [2,0,1], so update_available is true and update_type is "major".
                for (int i = 0; i < 3 && cmp == 0; i++) cmp = Integer.compare(a[i], b[i]);
                // update_type is "minor" whenever the major parts are equal or the sent one is
                // higher, even with no update available.
                return ok(r, null, "data", obj("update_available", cmp < 0, "update_type", a[0] < b[0] ? "major" : "minor", "version", s.latestVersion));
            }
            // "id" is literal in this path, so this is an exact key. The conversation is chosen by
            // the query, not by the path.
            case "GET messages/id":
                return history(r);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- endpoints with an id in the path

    private JsonElement withId(Req r, String key, String id) {
        // Only pattern keys reach this switch. id is the second path segment, and it may be null
        // only when the key has a single segment.
        Member me = r.me;
        switch (key) {
            case "GET users/:id":
                return ok(r, null, "data", s.userView(other(r, id), me));
            case "POST users/:id/interested": {
                Member o = other(r, id);
                Link l = BackendServer.find(s.likes, me.id, o.id);
                (l == null ? s.link(s.likes, me.id, o.id) : l).value = num(r.f("status"), 0) == 1;
                return ok(r, "answer_saved");
            }
            case "POST reportabuse/:id": {
                // Looked up directly, so hidden or deleted members can still be reported; only an
                // unknown id is a 404.
                Member o = s.members.get(id);
                if (o == null) throw fail(r, 404, "member_not_found");
                s.record("report", obj("reporter", me.id, "reported", o.id, "message", r.f("message")));
                return ok(r, "reported");
            }
            case "POST user/:id/block": {
                Member o = s.members.get(id);
                // Blocking oneself is answered as not found.
                if (o == null || o == me) throw fail(r, 404, "member_not_found");
                // The link is added once, but chat is told on every call.
                if (BackendServer.find(s.blocks, me.id, o.id) == null) s.link(s.blocks, me.id, o.id);
                s.chat.blocked(me.id, o.id, "user_blocked");
                return ok(r, "blocked");
            }
            case "POST user/:id/unblock": {
                // Unblocking answers success even when nothing was blocked.
                s.blocks.removeIf(l -> l.from.equals(me.id) && l.to.equals(id));
                s.chat.blocked(me.id, id, "user_unblocked");
                return ok(r, "unblocked");
            }
            case "POST users/:id/flirt": {
                Member o = other(r, id);
                for (JsonElement e : s.data.getAsJsonArray("flirts")) {
                    JsonObject f = e.getAsJsonObject();
                    // The flirt is chosen by its _id from the data file and sent through chat as a
                    // flirt message, never as a blind-date one.
                    if (!str(f, "_id").equals(r.f("flirt_message_id"))) continue;
                    try {
                        s.chat.send(me, obj("to", o.id, "message", text(f.get("message"), r.lang), "is_flirt_message", true, "bc", false,
                                "message_source", "web", "params", obj("flirt_message_id", str(f, "_id"), "icon", f.get("icon"))));
                    } catch (Fail refused) {
                        // A chat refusal keeps its body but is answered as 422.
                        throw new Fail(422, refused.body);
                    }
                    return ok(r, "flirt_sent");
                }
                throw fail(r, 404, "not_found");
            }
            case "GET contacts/:id": {
                // Only the caller's own contact list can be read.
                if (!me.id.equals(id)) throw fail(r, 403, "not_allowed");
                List<Object[]> normal = new ArrayList<>(), blind = new ArrayList<>();
                for (Contact c : s.contacts) {
                    String otherId = c.user.equals(me.id) ? c.friend : c.friend.equals(me.id) ? c.user : null;
                    Member o = otherId == null ? null : s.members.get(otherId);
                    // Contacts whose other member is missing, deleted, or blocked as s.blocked
                    // decides are left out.
                    if (o == null || o.deleted || s.blocked(me.id, o.id)) continue;
                    long last = c.time;
                    // The last activity is the newest message of the same kind (blind or not)
                    // between the two members, or the contact time when that is later. This scans
                    // every message for each contact.
                    for (Msg m : s.messages) if (m.bc == c.bc && (m.from.equals(o.id) || m.to.equals(o.id)) && (m.from.equals(me.id) || m.to.equals(me.id))) last = Math.max(last, m.time);
                    JsonObject item = s.counts(c);
                    item.addProperty("contact_id", c.id);
                    item.addProperty("contact_time", BackendServer.iso(c.time));
                    item.add("friend", s.shortView(o));
                    (c.bc ? blind : normal).add(new Object[]{last, item});
                }
                // This answer uses a different envelope (Success/Status/Message/Result) from the
                // other endpoints.
                return obj("Success", true, "Status", 200, "Message", "", "AppVersion", s.latestVersion,
                        "Result", obj("normal_contacts", newestFirst(normal), "blind_contacts", newestFirst(blind)));
            }
            case "GET is_blinddate_hour_running/:id":
                // Public, and the body is a bare JSON boolean.
                return new JsonPrimitive(s.blindDateHourRunning(id));
            default:
                throw fail(r, 404, "not_found");
        }
    }

    private static List<JsonObject> newestFirst(List<Object[]> items) {
        // Sorts the caller's list in place by the long in slot 0, highest first, then returns just
        // the JSON items.
        items.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<JsonObject> list = new ArrayList<>();
        for (Object[] i : items) list.add((JsonObject) i[1]);
        return list;
    }

    // ---------------------------------------------------------------- helpers of the endpoints

    private JsonObject login(Req r, Member m, String message) {
        // Every login republishes a paused account and adds a new token; tokens issued earlier
        // stay valid.
        m.published = true;
        m.lastSeen = BackendServer.iso(System.currentTimeMillis());
        // Any app_lang starting with "en" is stored as "en", and every other value as "sv".
        if (r.f("app_lang") != null) m.profile.addProperty("app_lang", r.f("app_lang").toLowerCase().startsWith("en") ? "en" : "sv");
        s.points(m, "login");
        String t = token(m);
        return ok(r, message, "data", obj("token", t, "JWTtoken", t));
    }

    private void sent(String to, String code, String channel, String text) {
        // Codes are keyed by the trimmed, lowercased target, so case or spaces in an email do not
        // change the key.
        s.codes.put(to.trim().toLowerCase(), code);
        s.record(channel, obj("to", to.trim(), "code", code, "text", text));
    }

    private void password(Req r, String password, String confirm, Map<String, List<String>> errors) {
        // The mismatch is checked only when the length rule passes, so at most one message is
        // added.
        if (password == null || password.length() < 6) error(errors, "password", s.msg(r.lang, "short_password"));
        else if (!password.equals(confirm)) error(errors, "confirm_password", s.msg(r.lang, "password_mismatch"));
    }

    /**
     * Used for pushes to another member, where there is no request language to follow.
     */
    private String lang(Member m) {
        return "en".equals(str(m.profile, "app_lang")) ? "en" : "sv";
    }

    /** Checks the profile fields that came (sign-up, profile edit, Facebook completion). */
    private void validate(Req r, Member me, Map<String, List<String>> errors) {
        String email = r.f("email");
        // An email is checked only when sent and different from the current one, ignoring case;
        // the format is checked before whether it is taken.
        if (email != null && (me == null || !email.trim().equalsIgnoreCase(str(me.profile, "email")))) {
            if (!EMAIL.matcher(email.trim()).matches()) error(errors, "email", s.msg(r.lang, "bad_email"));
            else if (s.byEmail(email) != null) error(errors, "email", s.msg(r.lang, "email_taken"));
        }
        // Each of these rules applies only when its field is sent, so a partial PUT users checks
        // just what it changes.
        if (r.f("name") != null && r.f("name").trim().isEmpty()) error(errors, "name", s.msg(r.lang, "required", "name"));
        if (r.f("gender") != null && !r.f("gender").matches("[MFmf]")) error(errors, "gender", s.msg(r.lang, "bad_choice", "gender"));
        if (r.f("pref_gender") != null && !r.f("pref_gender").matches("[MFBmfb]"))
            error(errors, "pref_gender", s.msg(r.lang, "bad_choice", "pref_gender"));
        String dob = r.f("date_of_birth");
        if (dob != null && !dob.isEmpty()) {
            int age = BackendServer.age(obj("date_of_birth", dob));
            // A negative age from BackendServer.age means the date could not be read.
            if (age < 0) error(errors, "date_of_birth", s.msg(r.lang, "bad_date"));
            else if (age < 18) error(errors, "date_of_birth", s.msg(r.lang, "too_young"));
        }
        // A missing bound falls back to the stored profile value, or to 18 and 99 at sign-up. With
        // a stored minimum of 30, sending only a maximum of 25 fails, because 30 > 25. The error
        // is always filed under pref_min_age.
        int min = num(r.f("pref_min_age"), me == null ? 18 : num(str(me.profile, "pref_min_age"), 18));
        int max = num(r.f("pref_max_age"), me == null ? 99 : num(str(me.profile, "pref_max_age"), 99));
        if (min < 18 || max > 101 || min > max) error(errors, "pref_min_age", s.msg(r.lang, "bad_age_range"));    // 101 is the app's "100+"
    }

    /** Stores the profile fields the app sent: k[0], k[1] as an array, k[key] as an object, ints and booleans typed. */
    private void apply(Member m, Map<String, List<String>> form) {
        // Indexed values are gathered in a TreeMap and written after the loop, so their order
        // follows the index, not arrival. Gaps close up: k[0] and k[2] give a two-element array
        // that replaces the old one whole.
        Map<String, TreeMap<Integer, String>> arrays = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : form.entrySet()) {
            String k = e.getKey(), v = e.getValue().get(0);
            Matcher b = BRACKET.matcher(k);
            if (b.matches() && fields.contains(b.group(1))) {
                if (b.group(2).matches("\\d+")) {
                    arrays.computeIfAbsent(b.group(1), x -> new TreeMap<>()).put(Integer.valueOf(b.group(2)), v);
                } else {
                    // k[key] values are merged into the existing object under that name, or into a
                    // new one, so keys not sent are kept.
                    JsonObject o = m.profile.has(b.group(1)) && m.profile.get(b.group(1)).isJsonObject() ? m.profile.getAsJsonObject(b.group(1)) : new JsonObject();
                    o.add(b.group(2), value(b.group(2), v));
                    m.profile.add(b.group(1), o);
                }
            } else if (fields.contains(k) && (!intFields.contains(k) || v.matches("-?\\d{1,9}"))) {
                // A bare date gets a midnight time: "1990-05-01" becomes "1990-05-01 00:00:00".
                if (k.equals("date_of_birth") && v.length() == 10) v += " 00:00:00";
                if (k.matches("gender|pref_gender")) v = v.toUpperCase();
                if (k.equals("app_lang")) v = v.toLowerCase().startsWith("en") ? "en" : "sv";
                m.profile.add(k, value(k, v));
            }
        }
        for (Map.Entry<String, TreeMap<Integer, String>> a : arrays.entrySet())
            m.profile.add(a.getKey(), BackendServer.el(new ArrayList<>(a.getValue().values())));
    }

    private JsonElement value(String k, String v) {
        // Nine digits at most always fit an int. "true" and "false" become booleans for any field,
        // not only flags.
        if (intFields.contains(k) && v.matches("-?\\d{1,9}")) return new JsonPrimitive(Integer.valueOf(v));
        if (v.equals("true") || v.equals("false")) return new JsonPrimitive(Boolean.valueOf(v));
        return new JsonPrimitive(v);
    }

    private static int[] version(String v) {
        int[] n = new int[3];
        String[] parts = v.split("\\.");
        // Non-digits are stripped in each part and missing parts are 0: "2.10.3-beta" gives
        // [2,10,3] and "1" gives [1,0,0].
        for (int i = 0; i < 3 && i < parts.length; i++) n[i] = num(parts[i].replaceAll("\\D", ""), 0);
        return n;
    }

    private static boolean wants(Member a, Member b) {
        String pref = str(a.profile, "pref_gender");
        // Member a accepts b when a has no preference, prefers "B", or prefers b's gender,
        // ignoring case.
        return pref == null || pref.isEmpty() || pref.equalsIgnoreCase("B") || pref.equalsIgnoreCase(str(b.profile, "gender"));
    }

    private JsonObject search(Req r) {
        Member me = r.me;
        try {
            // The stored location changes only when both coordinates parse and are not both 0.
            // Otherwise the last known location is kept.
            double lat = Double.parseDouble(r.f("latitude")), lon = Double.parseDouble(r.f("longitude"));
            if (lat != 0 || lon != 0) {
                me.lat = lat;
                me.lon = lon;
                me.located = true;
            }
        } catch (Exception e) {
            // no location sent: the last known one stays
        }
        // A distance of 0 or none means no limit. Miles become kilometres: 10 mi gives 16.09344
        // km.
        double maxKm = num(r.f("distance"), 0) * ("mi".equals(r.f("distance_unit")) ? 1.609344 : 1);
        int minAge = num(r.f("min_age"), 18), maxAge = num(r.f("max_age"), 99);
        List<Object[]> found = new ArrayList<>();
        for (Member m : s.members.values()) {
            // Both members must accept each other, and the other must be visible and have
            // completed the profile. is_completed must be present on every profile.
            if (m == me || s.visible(m.id, me) == null || !m.profile.get("is_completed").getAsBoolean() || !wants(me, m) || !wants(m, me)) continue;
            int age = BackendServer.age(m.profile);
            double km = me.located && m.located ? BackendServer.km(me.lat, me.lon, m.lat, m.lon) : -1;
            // With a distance limit, members with no known location (km -1) are left out.
            if (age < minAge || age > maxAge || (maxKm > 0 && (km < 0 || km > maxKm))) continue;
            if ("true".equals(r.f("is_online")) && !s.chat.online(m.id)) continue;
            if ("true".equals(r.f("has_profile_photo")) && !m.profile.has("profile_photo")) continue;
            if ("true".equals(r.f("is_vip")) && !"vip".equals(s.plan(m))) continue;
            found.add(new Object[]{km, m});
        }
        // Nearest first. Without a limit, members of unknown distance (-1) come before all the
        // others.
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<JsonObject> users = new ArrayList<>();
        for (Object[] f : found) users.add(s.listView((Member) f[1], me));
        return ok(r, null, "data", page(users, r, "users", 20));
    }

    /**
     * Read as four pairs, E/I, S/N, T/F and J/P, at indexes 2i and 2i+1.
     */
    private static final String LETTERS = "EISNTFJP";

    /** How often each letter of LETTERS was chosen: answer 1 takes the question's first letter, 2 its second. */
    private int[] tally(List<Integer> answers) {
        JsonArray qs = s.data.getAsJsonObject("personality_test").getAsJsonArray("questions");
        int[] n = new int[8];
        // Each question's "a" and "b" must be letters of LETTERS, or indexOf gives -1 and the
        // count fails.
        for (int i = 0; i < qs.size() && i < answers.size(); i++)
            n[LETTERS.indexOf(str(qs.get(i).getAsJsonObject(), answers.get(i) == 1 ? "a" : "b"))]++;
        return n;
    }

    private static String code(int[] n) {
        StringBuilder b = new StringBuilder();
        // Within each pair the first letter wins a tie: E 3 and I 3 give E.
        for (int i = 0; i < 8; i += 2) b.append(LETTERS.charAt(n[i] >= n[i + 1] ? i : i + 1));
        return b.toString();
    }

    /** The result: the type, its description, and per axis the share of the first letter (E, S, T, J) in percent. */
    private JsonObject result(List<Integer> answers, String lang) {
        int[] n = tally(answers), bars = new int[4];
        String code = code(n);
        JsonObject letters = s.data.getAsJsonObject("personality_test").getAsJsonObject("letters");
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // With E 3 and I 1, ebar is round(75.0) = 75. An axis with no answers shows 50.
            bars[i] = n[2 * i] + n[2 * i + 1] == 0 ? 50 : Math.round(100f * n[2 * i] / (n[2 * i] + n[2 * i + 1]));
            // The description joins the data file's text for each of the four letters, separated
            // by spaces.
            desc.append(i == 0 ? "" : " ").append(text(letters.get(code.substring(i, i + 1)), lang));
        }
        return obj("status", code, "desc", desc.toString(), "ebar", bars[0], "sbar", bars[1], "tbar", bars[2], "jbar", bars[3]);
    }

    private JsonObject matches(Req r) {
        Member me = r.me;
        JsonArray texts = s.data.getAsJsonObject("personality_test").getAsJsonArray("match_texts");
        List<Object[]> found = new ArrayList<>();
        if (me.answers != null) {
            String mine = code(tally(me.answers));
            for (Member m : s.members.values()) {
                if (m == me || m.answers == null || s.visible(m.id, me) == null || !wants(me, m) || !wants(m, me)) continue;
                String theirs = code(tally(m.answers));
                int score = 0;
                for (int i = 0; i < 4; i++)
                    if ((mine.charAt(i) == theirs.charAt(i)) == (i == 1 || i == 3)) score++;    // alike in S/N and J/P, unlike in E/I and T/F
                found.add(new Object[]{score, m});
            }
        }
        // Highest score first. List.sort is stable, so ties keep the order of s.members. Only the
        // first 10 are sent.
        found.sort((a, b) -> Integer.compare((Integer) b[0], (Integer) a[0]));
        JsonArray list = new JsonArray();
        for (Object[] f : found.subList(0, Math.min(10, found.size()))) {
            // The score indexes match_texts, so the data file needs at least five entries.
            JsonObject t = texts.get((Integer) f[0]).getAsJsonObject();
            list.add(obj("user", s.userView((Member) f[1], me), "match_text",
                    obj("heading", text(t.get("heading"), r.lang), "text", text(t.get("text"), r.lang))));
        }
        JsonObject photo = me.profile.getAsJsonObject("profile_photo");
        return ok(r, null, "data", obj("matches", list, "profile_photo_exists", photo != null,
                "profile_photo_approved", photo != null && photo.get("is_approved").getAsBoolean(), "personality_test_completed", me.answers != null));
    }

    private JsonObject upload(Req r) {
        Member me = r.me;
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) throw fail(r, 422, "photo_missing");
        boolean profile = "profile".equals(r.f("album_name"));
        // The album limit applies only to album photos. A profile upload replaces the profile
        // photo.
        if (!profile && me.profile.getAsJsonArray("photo_album").size() >= s.data.getAsJsonObject("limits").get("photo_album").getAsInt())
            throw fail(r, 422, "album_full");
        // fileNames has "image" whenever files does, so name is set. A 3- or 4-letter extension is
        // kept in lowercase ("IMG.JPEG" gives ".jpeg"); any other name gets ".jpg".
        String name = r.fileNames.get("image"), ext = name.matches(".*\\.[A-Za-z]{3,4}") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String file = me.id + "_" + s.newId("p") + ext;
        // Slot 0 holds the upload and slot 1 stays empty until crop fills it; the new photo starts
        // unapproved.
        s.photos.put(file, new byte[][]{image, null});
        JsonObject photo = obj("image", file, "is_approved", false);
        if (profile) me.profile.add("profile_photo", photo);
        else me.profile.getAsJsonArray("photo_album").add(photo);
        s.points(me, "photo");
        String url = "http://" + r.host + "/media/usr-img/standard/" + file;
        return ok(r, "photo_saved", "data", obj("imageUrl", url, "image_url", url, "image", file));
    }

    /** The 1:1 crop of an uploaded photo (a data URI): shown as its tiny and standard sizes; the photo is then approved. */
    private JsonObject crop(Req r) {
        Member me = r.me;
        String file = r.f("image_name") == null ? "" : r.f("image_name");
        List<JsonObject> mine = new ArrayList<>();
        if (me.profile.has("profile_photo")) mine.add(me.profile.getAsJsonObject("profile_photo"));
        for (JsonElement e : me.profile.getAsJsonArray("photo_album")) mine.add(e.getAsJsonObject());
        for (JsonObject photo : mine) {
            // Only the caller's own photos that are still stored in s.photos can be cropped.
            if (!file.equals(str(photo, "image")) || !s.photos.containsKey(file)) continue;
            String source = r.f("image_source") == null ? "" : r.f("image_source");
            try {
                // Everything after the first comma is decoded. Without a comma the whole string is
                // decoded, and the MIME decoder skips characters outside its alphabet.
                s.photos.get(file)[1] = Base64.getMimeDecoder().decode(source.substring(source.indexOf(',') + 1));
            } catch (IllegalArgumentException e) {
                throw fail(r, 422, "bad_image");
            }
            photo.addProperty("is_approved", true);
            String url = "http://" + r.host + "/media/usr-img/standard/" + file;
            return ok(r, "photo_saved", "data", obj("imageUrl", url, "image_url", url, "image", file));
        }
        throw fail(r, 404, "not_found");
    }

    /** GET messages/id?from&to&blinddate&limit[&message_id]: the conversation newest first, a page older than message_id. */
    private JsonObject history(Req r) {
        Member me = r.me;
        // The friend is whichever of from and to is not the caller.
        String friend = me.id.equals(r.q("to")) ? r.q("from") : r.q("to");
        boolean bc = "true".equals(r.q("blinddate"));
        Contact c = s.contact(me.id, friend == null ? "" : friend, bc);
        JsonObject summary = c != null ? s.counts(c) : obj("user_id", me.id, "friend_id", friend, "toCount", 0, "toUnreadCount", 0, "fromCount", 0, "fromUnreadCount", 0);
        // Messages at or before the time this member cleared the conversation are hidden from this
        // member only.
        long cleared = c == null ? 0 : c.cleared.getOrDefault(me.id, 0L);
        List<Msg> list = new ArrayList<>();
        for (Msg m : s.messages)
            if (m.bc == bc && m.time > cleared && ((m.from.equals(me.id) && m.to.equals(friend)) || (m.from.equals(friend) && m.to.equals(me.id)))) list.add(m);
        Collections.reverse(list);
        int from = 0;
        // from becomes the index just after message_id, so the page starts with older messages.
        for (int i = 0; r.q("message_id") != null && i < list.size(); i++) if (list.get(i).id.equals(r.q("message_id"))) from = i + 1;
        // An unknown message_id gives an empty page, not the newest one.
        if (r.q("message_id") != null && from == 0) list.clear();
        JsonArray messages = new JsonArray();
        // The limit defaults to 20 and is at least 1.
        for (Msg m : list.subList(Math.min(from, list.size()), Math.min(list.size(), from + Math.max(1, num(r.q("limit"), 20))))) messages.add(s.json(m));
        return obj("summary", summary, "messages", messages);
    }
}
