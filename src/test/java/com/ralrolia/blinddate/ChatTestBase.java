package com.ralrolia.blinddate;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;

import org.json.JSONObject;
import org.junit.After;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The chat tests' part: new members signed up at the stand-in, and the other member played through the stand-in with
 * its own REST token and its own socket.
 */
abstract class ChatTestBase extends AppTestBase {

    private static int serial;

    /** The other members' sockets of this test. */
    private static final List<Other> others = new ArrayList<>();

    /** Closes them: socket.io-client shares one HTTP client with a few requests a host, so a socket left open starves
     *  a later one. */
    @After
    public void closeOthers() {
        for (Other other : others) {
            other.socket.off();
            other.socket.disconnect();
        }
        others.clear();
    }

    /** A new member signed up at the stand-in (password Test1234); returns the e-mail. */
    static String signUp(String name, String gender) {
        String email = name.toLowerCase() + (++serial) + "@chat.example";
        call("POST", "users", null, "name", name, "email", email, "password", "Test1234", "gender", gender, "pref_gender", "B",
                "date_of_birth", "1990-05-01", "zipcode", "11122", "country_code", "SE");
        return email;
    }

    static String id(String email) {
        return server.member(email).get("_id").getAsString();
    }

    /** A call to the stand-in's API with the member's token (form fields in pairs). */
    static JsonObject call(String method, String path, String email, String... form) {
        return MainAndSearchTest.call(method, path, email == null ? null : token(email, "Test1234"), form);
    }

    /** The member's contact with the other one, as the stand-in counts it. */
    static JsonObject contact(String email, String otherId, boolean bc) {
        for (com.google.gson.JsonElement e : call("GET", "contacts/" + id(email), email).getAsJsonObject("Result")
                .getAsJsonArray(bc ? "blind_contacts" : "normal_contacts")) {
            if (e.getAsJsonObject().getAsJsonObject("friend").get("_id").getAsString().equals(otherId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Another member at its own socket, authenticated, keeping every event it hears. */
    static class Other {
        final String email, id;
        final Socket socket;
        final List<String> heard = new ArrayList<>();

        Other(String email) {
            this.email = email;
            id = id(email);
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(java.net.URI.create(System.getProperty("bd.socket.url")), options);
            others.add(this);
            for (final String event : new String[]{"authenticated", "sent_message", "get_my_message", "is_typing", "stopped_typing",
                    "user_online", "contact_received", "blinddate_interest_received", "user_blocked"}) {
                socket.on(event, args -> {
                    synchronized (heard) {
                        heard.add(event + " " + (args.length > 0 ? args[0] : ""));
                    }
                });
            }
            socket.connect();
            emit("auth", "user_id", id);
            waitFor("the socket of " + email, () -> count("authenticated") == 1);
        }

        void emit(String event, Object... kv) {
            JSONObject o = new JSONObject();
            try {
                for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
            socket.emit(event, o);
        }

        /** How many events it heard that start with the text. */
        int count(String text) {
            int n = 0;
            synchronized (heard) {
                for (String h : heard) if (h.startsWith(text)) n++;
            }
            return n;
        }

        /** Sends a message and waits for the stand-in to store it. */
        void send(String to, String text, boolean bc) {
            int before = count("get_my_message");
            emit("send_message", "from", id, "to", to, "message", text, "bc", bc, "is_flirt_message", false, "message_source", "web");
            waitFor("the message " + text, () -> count("get_my_message") > before);
        }
    }

    /** n messages each way, one after the other; a's first. */
    static void exchange(Other a, Other b, int n, boolean bc) {
        for (int i = 1; i <= n; i++) {
            a.send(b.id, a.email.substring(0, 3) + i, bc);
            b.send(a.id, b.email.substring(0, 3) + i, bc);
        }
    }

    /** The messages screen from the drawer. */
    static RecyclerView contacts(BDMainActivity main) {
        main.findViewById(R.id.drawer_item_message).performClick();
        idle(300);
        return (RecyclerView) main.findViewById(R.id.recycler_view);
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) {
        waitFor("the row of " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return true;
            return false;
        });
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** Taps the contact on the messages screen; the chat with the history loaded. */
    static BDChatActivity openChat(RecyclerView list, String name) {
        row(list, name).performClick();
        BDChatActivity chat = next(BDChatActivity.class);
        waitFor("the history", () -> chat.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        return chat;
    }

    static BDChatActivity openChat(String email, String name) {
        BDMainActivity main = launchAs(email, "Test1234");
        startChatService();
        return openChat(contacts(main), name);
    }

    static int items(BDChatActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.messages)).getAdapter().getItemCount();
    }

    /** The view of that id in a screen or a view. */
    static View find(Object in, int id) {
        return in instanceof android.app.Activity ? ((android.app.Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    static boolean visible(Object in, int id) {
        return find(in, id).getVisibility() == View.VISIBLE;
    }

    static String text(Object in, int id) {
        return ((android.widget.TextView) find(in, id)).getText().toString();
    }
}
