/*
 * Part of the backend stand-in (see BackendServer): the socket.io chat server the app's BDChatService and BDChatActivity
 * talk to, on netty-socketio (Engine.IO 3 / socket.io 2, which io.socket:socket.io-client 1.0.x speaks).
 */
package backend;

import backend.BackendServer.Contact;
import backend.BackendServer.Fail;
import backend.BackendServer.Member;
import backend.BackendServer.Msg;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static backend.BackendServer.bool;
import static backend.BackendServer.obj;
import static backend.BackendServer.str;

final class Chat {

    interface Handler {
        void on(SocketIOClient client, Member me, JsonObject data, AckRequest ack);
    }

    final int port;
    private final BackendServer s;
    private final SocketIOServer io;
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();     // socket -> member
    private final Map<UUID, Boolean> hour = new ConcurrentHashMap<>();        // socket -> blind-date hour it last heard of
    private final Map<String, Boolean> countries = new ConcurrentHashMap<>(); // country -> blind-date hour it last ran
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "blind-date hour");
        t.setDaemon(true);
        return t;
    });

    Chat(BackendServer s, int port) throws Exception {
        this.s = s;
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
        }
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addDisconnectListener(client -> {
            synchronized (s) {
                left(client);
            }
        });
        on("auth", this::auth);
        on("save_pushID", (client, me, d, ack) -> savePush(me, str(d, "push_id")));
        on("request_module_count", (client, me, d, ack) ->
                send(client, "receive_module_count", obj("module", str(d, "module"), "count", s.badge(me, str(d, "module")))));
        on("add_count", this::addCount);
        on("clear_count", (client, me, d, ack) -> me.cleared.put(str(d, "module"), System.currentTimeMillis()));
        on("clear_unread", (client, me, d, ack) -> {
            for (Msg m : s.messages) if (m.to.equals(me.id) && m.from.equals(other(me, d)) && m.bc == bool(d, "bc")) m.read = true;
        });
        on("add_contact", this::addContact);
        on("send_message", this::sendMessage);
        on("typing", (client, me, d, ack) -> typing(me, d, "is_typing"));
        on("stop_typing", (client, me, d, ack) -> typing(me, d, "stopped_typing"));
        on("delete_chat", (client, me, d, ack) -> {
            Contact c = s.contact(me.id, other(me, d), bool(d, "bc"));
            if (c != null) c.cleared.put(me.id, System.currentTimeMillis());
        });
        on("blinddate_interest", (client, me, d, ack) -> {
            Contact c = s.contact(me.id, other(me, d), true);
            if (c == null) return;
            c.interest.put(me.id, bool(d, "value"));
            emit(other(me, d), "blinddate_interest_received", obj("from", me.id, "to", other(me, d), "value", bool(d, "value")));
        });
        on("check_blinddate_contact", (client, me, d, ack) -> {
            Contact c = s.contact(me.id, other(me, d), true);
            JsonObject answer = obj("contact", c != null);
            if (c != null && c.interest.containsKey(me.id)) answer.addProperty("from_interested_in_blinddate", c.interest.get(me.id));
            if (c != null && c.interest.containsKey(other(me, d)))
                answer.addProperty("to_interested_in_blinddate", c.interest.get(other(me, d)));
            if (ack.isAckRequested()) ack.sendAckData(java(answer));
        });
        io.start();
        timer.scheduleAtFixedRate(this::checkBlindDateHour, 15, 15, TimeUnit.SECONDS);
    }

    void stop() {
        timer.shutdownNow();
        io.stop();
    }

    private void on(String event, Handler h) {
        io.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (s) {
                JsonObject d = data == null ? new JsonObject() : s.gson.toJsonTree(data).getAsJsonObject();
                String id = sessions.get(client.getSessionId());
                Member me = id == null ? null : s.members.get(id);
                if (me == null && !event.equals("auth")) {
                    client.sendEvent("message_error", s.msg("sv", "not_authenticated"));
                } else {
                    h.on(client, me, d, ack);
                }
            }
        });
    }

    // ---------------------------------------------------------------- sockets and members

    boolean online(String memberId) {
        return sessions.containsValue(memberId);
    }

    /** Sends an event to every open socket of a member. */
    void emit(String memberId, String event, JsonObject payload) {
        for (Map.Entry<UUID, String> e : sessions.entrySet()) {
            SocketIOClient client = e.getValue().equals(memberId) ? io.getClient(e.getKey()) : null;
            if (client != null) send(client, event, payload);
        }
    }

    private void send(SocketIOClient client, String event, JsonObject payload) {
        client.sendEvent(event, java(payload));
    }

    /** Closes the sockets of a deleted member. */
    void drop(String memberId) {
        for (Map.Entry<UUID, String> e : new ArrayList<>(sessions.entrySet())) {
            SocketIOClient client = e.getValue().equals(memberId) ? io.getClient(e.getKey()) : null;
            if (client != null) client.disconnect();
        }
    }

    /** user_blocked / user_unblocked {user_id, blocked_user_id} to both members. */
    void blocked(String member, String blockedMember, String event) {
        JsonObject payload = obj("user_id", member, "blocked_user_id", blockedMember);
        emit(member, event, payload);
        emit(blockedMember, event, payload);
    }

    private static String other(Member me, JsonObject d) {
        return me.id.equals(str(d, "to")) ? str(d, "from") : str(d, "to");
    }

    /** Tells the member's chat contacts that the member came online or went offline. */
    private void presence(Member m, String event, JsonObject payload) {
        for (Contact c : s.contacts) {
            String o = c.user.equals(m.id) ? c.friend : c.friend.equals(m.id) ? c.user : null;
            if (o != null && !s.blocked(m.id, o)) emit(o, event, payload);
        }
    }

    private void savePush(Member m, String pushId) {
        if (pushId != null && !pushId.isEmpty() && !m.pushIds.contains(pushId)) m.pushIds.add(pushId);
    }

    // ---------------------------------------------------------------- events

    /** auth {user_id, source, presenceID, device_token_id | push_id}: authenticated once per socket, or unauthorized. */
    private void auth(SocketIOClient client, Member ignored, JsonObject d, AckRequest ack) {
        Member m = s.members.get(str(d, "user_id") == null ? "" : str(d, "user_id"));
        if (m == null || m.deleted) {
            send(client, "unauthorized", obj("message", s.msg("sv", "not_authenticated")));
            return;
        }
        boolean first = !sessions.containsKey(client.getSessionId()), wasOnline = online(m.id);
        sessions.put(client.getSessionId(), m.id);
        hour.put(client.getSessionId(), s.blindDateHourRunning(str(m.profile, "country_code")));
        savePush(m, str(d, "push_id"));
        savePush(m, str(d, "device_token_id"));
        if (first) send(client, "authenticated", obj("user_id", m.id));
        if (!wasOnline) presence(m, "user_online", obj("user_id", m.id));
    }

    private void left(SocketIOClient client) {
        String id = sessions.remove(client.getSessionId());
        hour.remove(client.getSessionId());
        Member m = id == null ? null : s.members.get(id);
        if (m == null || online(id)) return;
        m.lastSeen = BackendServer.iso(System.currentTimeMillis());
        presence(m, "user_offline", obj("user_id", id, "last_seen", m.lastSeen));
    }

    /** add_count {module, user_id}: a visit to user_id (last-visitors) is recorded; user_id's badge is sent again. */
    private void addCount(SocketIOClient client, Member me, JsonObject d, AckRequest ack) {
        String module = str(d, "module");
        Member target = s.visible(str(d, "user_id"), me);
        if (target == null || module == null) return;
        if (module.equals("last-visitors") && target != me) {
            s.link(s.visits, me.id, target.id);
            s.points(me, "visit");
            s.push(target, "visitors", s.msg(lang(target), "push_visit", str(me.profile, "name")), obj("type", "last-visitors", "user_id", me.id));
        }
        emit(target.id, "receive_count", obj("module", module, "count", s.badge(target, module)));
    }

    /** add_contact {from, to, bc}: contact_added to the caller (the friend's profile, or a refusal), contact_received to the friend. */
    private void addContact(SocketIOClient client, Member me, JsonObject d, AckRequest ack) {
        boolean bc = bool(d, "bc");
        Member friend = s.visible(other(me, d), me);
        if (friend == null || friend == me) {
            send(client, "contact_added", obj("status", "false", "message", s.msg(lang(me), "not_allowed")));
        } else if (s.contact(me.id, friend.id, bc) != null) {
            JsonObject payload = s.shortView(friend);
            payload.addProperty("bc", bc);
            send(client, "contact_added", payload);
        } else {
            contact(me, friend, bc);
        }
    }

    /** The contact of two members, made when missing (contact_added to the caller, contact_received to the friend);
     *  null when the caller's plan has made its new contacts of the day (contact_added says max_limit_exceeded). */
    private Contact contact(Member me, Member friend, boolean bc) {
        Contact c = s.contact(me.id, friend.id, bc);
        if (c != null) return c;
        int today = 0, limit = s.limit(me, "contacts_per_day");
        for (Contact x : s.contacts) if (x.user.equals(me.id) && !x.bc && x.time >= BackendServer.startOfDay()) today++;
        if (!bc && limit >= 0 && today >= limit) {
            emit(me.id, "contact_added", obj("max_limit_exceeded", true, "status", "false", "message", s.msg(lang(me), "contact_limit")));
            return null;
        }
        c = s.newContact(me.id, friend.id, bc);
        JsonObject mine = s.shortView(me), theirs = s.shortView(friend);
        mine.addProperty("bc", bc);
        theirs.addProperty("bc", bc);
        emit(friend.id, "contact_received", mine);
        emit(me.id, "contact_added", theirs);
        return c;
    }

    /** send_message: refusals come back as message_error (not allowed), get_my_message {status:"false"} (a limit) or
     *  contact_added {max_limit_exceeded} (no new contact today). */
    private void sendMessage(SocketIOClient client, Member me, JsonObject d, AckRequest ack) {
        JsonObject answer;
        try {
            answer = s.json(send(me, d));
        } catch (Fail refused) {
            answer = refused.body;
            if (refused.code == 429) send(client, "get_my_message", refused.body);
            else if (refused.code == 403) client.sendEvent("message_error", str(refused.body, "message"));
        }
        if (ack.isAckRequested()) ack.sendAckData(java(answer));
    }

    /** Stores a message (a flirt when is_flirt_message): get_my_message {mydata} to the sender, sent_message to the receiver. */
    Msg send(Member me, JsonObject d) {
        boolean bc = bool(d, "bc"), flirt = bool(d, "is_flirt_message");
        Member to = s.visible(other(me, d), me);
        if (to == null || to == me) throw new Fail(403, obj("status", "false", "message", s.msg(lang(me), "not_allowed")));
        String text = str(d, "message");
        if (text == null || text.trim().isEmpty()) throw new Fail(403, obj("status", "false", "message", s.msg(lang(me), "empty_message")));
        int flirts = 0, limit = s.limit(me, "flirts_per_day");
        for (Msg m : s.messages) if (m.flirt && m.from.equals(me.id) && m.time >= BackendServer.startOfDay()) flirts++;
        if (flirt && limit >= 0 && flirts >= limit) throw new Fail(429, obj("status", "false", "message", s.msg(lang(me), "flirt_limit")));
        Contact c = s.contact(me.id, to.id, bc);
        if (c != null && s.count(c, me.id, to.id)[0] >= s.data.getAsJsonObject("limits").get("messages_without_reply").getAsInt()
                && s.count(c, to.id, me.id)[0] == 0)
            throw new Fail(429, obj("status", "false", "message", s.msg(lang(me), "wait_for_reply")));
        if (contact(me, to, bc) == null) throw new Fail(402, obj("status", "false", "message", s.msg(lang(me), "contact_limit")));
        Msg m = new Msg();
        m.id = s.newId("m");
        m.from = me.id;
        m.to = to.id;
        m.text = text;
        m.bc = bc;
        m.flirt = flirt;
        m.source = str(d, "message_source") == null ? "web" : str(d, "message_source");
        m.params = d.has("params") && d.get("params").isJsonObject() ? d.getAsJsonObject("params") : null;
        m.time = System.currentTimeMillis();
        s.messages.add(m);
        s.points(me, flirt ? "flirt" : "message");
        JsonObject json = s.json(m);
        emit(me.id, "get_my_message", obj("mydata", json));
        emit(to.id, "sent_message", json);
        JsonObject push = json.deepCopy();
        push.addProperty("type", "message");
        s.push(to, "messages", s.msg(lang(to), "push_message", str(me.profile, "name")), push);
        return m;
    }

    private void typing(Member me, JsonObject d, String event) {
        Member to = s.visible(other(me, d), me);
        if (to != null) emit(to.id, event, obj("from", me.id, "to", to.id, "bc", bool(d, "bc")));
    }

    /** Sends blinddate_hour_starts / blinddate_hour_ends to each socket whose member's country changed state, and pushes
     *  it to that country's members who are offline. */
    void checkBlindDateHour() {
        synchronized (s) {
            Map<String, Boolean> changed = new HashMap<>();
            for (Member m : s.members.values()) {
                boolean running = s.blindDateHourRunning(str(m.profile, "country_code"));
                Boolean before = countries.put(String.valueOf(str(m.profile, "country_code")), running);
                if (before != null && before != running) changed.put(String.valueOf(str(m.profile, "country_code")), running);
            }
            for (Member m : s.members.values()) {
                Boolean running = changed.get(String.valueOf(str(m.profile, "country_code")));
                if (running == null || m.deleted) continue;
                String type = running ? "blinddate_hour_starts" : "blinddate_hour_ends";
                s.push(m, "blinddate", s.msg(lang(m), type), obj("type", type, "country_code", str(m.profile, "country_code")));
            }
            for (Map.Entry<UUID, String> e : sessions.entrySet()) {
                Member m = s.members.get(e.getValue());
                SocketIOClient client = io.getClient(e.getKey());
                if (m == null || client == null) continue;
                boolean running = s.blindDateHourRunning(str(m.profile, "country_code"));
                Boolean before = hour.put(e.getKey(), running);
                if (before != null && before != running)
                    send(client, running ? "blinddate_hour_starts" : "blinddate_hour_ends", obj("country_code", str(m.profile, "country_code")));
            }
        }
    }

    private static String lang(Member m) {
        return "en".equals(str(m.profile, "app_lang")) ? "en" : "sv";
    }

    /** Gson to plain maps, lists and numbers, which netty-socketio writes as JSON. */
    static Object java(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) map.put(x.getKey(), java(x.getValue()));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : (JsonArray) e) list.add(java(x));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal n = p.getAsBigDecimal();
        return n.stripTrailingZeros().scale() <= 0 ? (Object) n.longValue() : (Object) n.doubleValue();
    }
}
