/*
 * Keeps a Socket.IO chat connection alive inside an Android service and turns server events into
 * EventBus posts, toasts, notifications and changes to three static contact maps keyed by the
 * other user's id. onStartCommand calls init, which takes the socket from the application object,
 * attaches one listener per server event name and connects; onDestroy disconnects and detaches the
 * same listeners. Listeners run on the socket client's thread and hop to the main looper through a
 * Handler for toasts, the blind date hours flag and the delayed flirt event. The socket, the
 * service instance and the contact maps are public statics shared with other classes, and they
 * stay null until init runs or the first contact of each kind arrives. Outgoing traffic is auth
 * and push id registration, module count requests, add_count after this user's own message, and
 * add_contact when a ContactEvent is posted.
 */
package com.ralrolia.blinddate.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.ralrolia.blinddate.adapters.ChatMessageAdapter;
import com.ralrolia.blinddate.application.BDApplication;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.Foreground;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.events.BDInterestEvent;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ChatHistoryEvent;
import com.ralrolia.blinddate.events.ChatMessageEvent;
import com.ralrolia.blinddate.events.ContactEvent;
import com.ralrolia.blinddate.events.FavoritesCountEvent;
import com.ralrolia.blinddate.events.FlirtSentEvent;
import com.ralrolia.blinddate.events.MessagesCountEvent;
import com.ralrolia.blinddate.events.OnlineStatusEvent;
import com.ralrolia.blinddate.events.UpgradeAccountEvent;
import com.ralrolia.blinddate.events.VisitorsEvent;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactUser;
import com.ralrolia.blinddate.network.models.Message;
import com.ralrolia.blinddate.network.models.MessageBase;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BDChatService extends Service{

    /**
     * Taken from BDApplication.getSocket in init, so it is null until the first start command runs
     * init; every listener and onEvent emit through it.
     */
    public static Socket mSocket;
    /**
     * Set to the running service in onCreate so other classes can reach it.
     */
    public static BDChatService _instance;

    /**
     * Normal chat contacts keyed by the friend's _id; the map is created lazily on the first
     * contact_added or contact_received without a true bc flag.
     */
    public static Map<String, ChatContact> normalContactsMap = null;
    /**
     * Only read in this class, by the two changeOnlineStatus overloads; like the other maps, its
     * entries are looked up by user id.
     */
    public static Map<String, ChatContact> unreadContactsMap = null;
    /**
     * Blind chat contacts keyed by the friend's _id, filled when the payload's bc flag is true.
     */
    public static Map<String, ChatContact> blindContactsMap = null;

    /**
     * On the authenticated event the auth payload is sent again: this user's id from shared
     * preferences, source web, and either the Firebase token as push_id when the device has no
     * Android id, or the Android id as presenceID followed by a separate save_pushID emit that
     * carries the token.
     */
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                BDLogger.log("Debug" , "authenticate ===== > "+args);
                JSONObject authObj = new JSONObject();
                authObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID,""));
                authObj.put("source" , "web");

                // ANDROID_ID decides which payload shape is sent; a null or blank id falls to the
                // push_id branch, which sends no save_pushID.
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                if(android_id == null || android_id.trim().length() <= 0) {
                    authObj.put("push_id", FirebaseInstanceId.getInstance().getToken());
                    mSocket.emit("auth", authObj);
                } else {
                    authObj.put("presenceID", android_id);
                    mSocket.emit("auth", authObj);

                    JSONObject pushObj = new JSONObject();
                    pushObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    pushObj.put("source" , "web");
                    pushObj.put("push_id", FirebaseInstanceId.getInstance().getToken());

                    mSocket.emit("save_pushID", pushObj);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Toast needs a looper thread, so the toast is posted to the main looper instead of being
     * shown from the socket callback.
     */
    private Emitter.Listener onUnauthorized = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext() , "onUnauthorized" , Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Runs on every connect, including reconnects: authenticates and registers the push id, then
     * asks for three module counts. Any exception is printed and the remaining steps are skipped.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            try {
                JSONObject authObj = new JSONObject();
                authObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                authObj.put("source" , "web");

                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                if(android_id == null || android_id.trim().length() <= 0) {
                    authObj.put("push_id", FirebaseInstanceId.getInstance().getToken());
                    mSocket.emit("auth", authObj);
                } else {
                    authObj.put("presenceID", android_id);
                    // Unlike onAuthenticated, this branch also puts the token inside the auth
                    // payload as device_token_id.
                    authObj.put("device_token_id", FirebaseInstanceId.getInstance().getToken());
                    mSocket.emit("auth", authObj);

                    JSONObject pushObj = new JSONObject();
                    pushObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    pushObj.put("source" , "web");
                    pushObj.put("push_id", FirebaseInstanceId.getInstance().getToken());

                    mSocket.emit("save_pushID", pushObj);
                }

                // Each count request names one module; last-visitors, favorites and message are
                // the same three names onReceiveCount dispatches on.
                JSONObject visitorsObj = new JSONObject();
                visitorsObj.put("module", "last-visitors");
                visitorsObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                mSocket.emit("request_module_count", visitorsObj);

                JSONObject favoritesObj = new JSONObject();
                favoritesObj.put("module", "favorites");
                favoritesObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                mSocket.emit("request_module_count", favoritesObj);

                JSONObject messagesObj = new JSONObject();
                messagesObj.put("module", "message");
                messagesObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                mSocket.emit("request_module_count", messagesObj);

                // When the app is in the background the socket is disconnected right after these
                // emits are queued, so a connect made while backgrounded only sends auth and the
                // count requests.
                if(Foreground.get(getApplicationContext()).isBackground()) {
                    mSocket.disconnect();
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts an empty runnable to the main looper, so a disconnect changes no state in this class.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                }
            });

        }
    };

    /**
     * The flag is set before the event is posted, both on the main thread, so subscribers that
     * read BDConstants.IS_BLIND_DATE_HOURS in their handler already see true.
     */
    private Emitter.Listener onBDStart = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            BDLogger.log("Blinddate" , args[0].toString());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    BDConstants.IS_BLIND_DATE_HOURS = true;
                    EventBus.getDefault().post(new BDHoursEvent(true));
                }
            });
        }
    };

    /**
     * Mirror of onBDStart: clears the global flag first, then posts BDHoursEvent(false) on the
     * main thread.
     */
    private Emitter.Listener onBDStop = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            BDLogger.log("Blinddate" , args[0].toString());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    BDConstants.IS_BLIND_DATE_HOURS = false;
                    EventBus.getDefault().post(new BDHoursEvent(false));
                }
            });
        }
    };

    /**
     * Shared by connect_error and connect_timeout; like onDisconnect it only posts an empty
     * runnable.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                }
            });

        }
    };

    /**
     * Typing indicators are forwarded only for the user whose chat is open, compared
     * case-insensitively with BDChatActivity.mUserId; indicators from anyone else are dropped. A
     * payload without from throws JSONException, which is ignored.
     */
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                String userId = data.getString("from");

                // The whole payload becomes the Message carried by the chat event.
                Message msg = new Gson().fromJson(data.toString(), Message.class);

                if (BDChatActivity.mUserId != null && userId.equalsIgnoreCase(BDChatActivity.mUserId)) {
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_ADD_TYPING, msg));
                }
            }catch (JSONException e) {}
        }
    };

    /**
     * Same filter as onTyping, posting the remove-typing event instead of the add-typing one.
     */
    private Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                String userId = data.getString("from");

                Message msg = new Gson().fromJson(data.toString(), Message.class);
                if (BDChatActivity.mUserId != null && userId.equalsIgnoreCase(BDChatActivity.mUserId)) {
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_REMOVE_TYPING, msg));
                }
            }catch (JSONException e) {}
        }
    };

    /**
     * Marks user_id online in every contact map that holds it; the two events are posted only when
     * at least one map changed, so an id outside all maps posts nothing.
     */
    private Emitter.Listener onUserOnline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                String userId = data.getString("user_id");

                boolean isChanged = BDChatService.changeOnlineStatus(userId, true);

                if (isChanged) {
                    EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS, userId));
                }

            }catch (JSONException e) {}
        }
    };

    /**
     * Also requires last_seen, so a payload missing it throws before any map is touched and the
     * user keeps the online flag. The chat event carries the offline type, while the
     * OnlineStatusEvent reuses the online-update type.
     */
    private Emitter.Listener onUserOffline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                String userId = data.getString("user_id");
                String lastSeen = data.getString("last_seen");

                boolean isChanged = BDChatService.changeOnlineStatus(userId, lastSeen, false);

                if (isChanged) {
                    EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_UPDATE_OFFLINE_STATUS, userId));
                }
            }catch (JSONException e) {}
        }
    };

    /**
     * Handles the server's echo of a message this user sent. A payload holding mydata is the sent
     * message; a payload without it is a status reply, shown as a toast only when status is the
     * string false and the main activity exists.
     */
    private Emitter.Listener onMyMsg = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            try {
                BDLogger.log("Msg", args[0].toString());
                final JSONObject obj = (JSONObject) args[0];

                if(obj.has("mydata")) {

                    JSONObject myDataObj = obj.getJSONObject("mydata");
                    Message msg = new Gson().fromJson(myDataObj.toString(), Message.class);

                    // Counts key on the recipient, because getTo names the other user for an
                    // outgoing message.
                    addMessageCount(msg.getTo());
                    Utils.changeOverallCount(msg.getTo(), msg.isBc() , false);

                    // The flirt confirmation reaches subscribers 500 ms later on the main looper,
                    // not on the socket thread.
                    if(msg.is_flirt_message()) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                EventBus.getDefault().post(new FlirtSentEvent());
                            }
                        }, 500);
                    }

                    // Posted for every sent message with the recipient id, whether or not that
                    // chat is open.
                    EventBus.getDefault().post(new ChatMessageEvent(msg.getTo()));

                    // Only when the recipient's chat is open is the message typed as outgoing, or
                    // outgoing flirt, stamped with the device's current time and posted as sent.
                    if (msg.getTo().equalsIgnoreCase(BDChatActivity.mUserId)) {
                        msg.setType(ChatMessageAdapter.MESSAGE_TYPE_OUTGOING);
                        if (msg.is_flirt_message()) {
                            msg.setType(ChatMessageAdapter.MESSAGE_TYPE_OUTGOING_FLIRT);
                        }

                        // A new SimpleDateFormat is built per call because the class is not
                        // thread-safe; the pattern writes a literal Z, so the zone must be UTC for
                        // that suffix to be true.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        msg.setCreated_at(sdf.format(new Date()));
                        EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_MESSAGE_SENT, msg));
                    }
                } else if(BDMainActivity._INSTANCE != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // optString with an empty default means a missing status never
                                // equals false; FlirtSentEvent(true) is posted before the toast
                                // appears.
                                if(obj.optString("status", "").equals("false")) {
                                    EventBus.getDefault().post(new FlirtSentEvent(true));
                                    Toast.makeText(getApplicationContext() , obj.has("message") ? obj.getString("message") : "" , Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles a message from another user. If it comes from the user whose chat is open and its bc
     * flag matches that chat's blind mode, it is shown in place with unread cleared; otherwise the
     * unread count grows and a notification is raised.
     */
    private Emitter.Listener onMsgRcvd = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                BDLogger.log("Msg", args[0].toString());
                final JSONObject obj = (JSONObject) args[0];

                Message msg = new Gson().fromJson(obj.toString(), Message.class);

                // The payload's creation time is always replaced with the device's current time in
                // UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                msg.setCreated_at(sdf.format(new Date()));

                // Both checks are needed: one user can have a normal and a blind chat, so a blind
                // message must not appear in the open normal chat. When no chat is open, mUserId
                // is null and equalsIgnoreCase returns false.
                if (msg.getFrom().equalsIgnoreCase(BDChatActivity.mUserId) && msg.isBc() == BDChatActivity.isBlindMatch) {
                    msg.setType(ChatMessageAdapter.MESSAGE_TYPE_INCOMING);
                    if (msg.is_flirt_message()) {
                        msg.setType(ChatMessageAdapter.MESSAGE_TYPE_INCOMING_FLIRT);
                    }

                    // clearUnread true resets the contact's counter instead of adding one, because
                    // the message is seen as it arrives.
                    updateUnreadCount(msg, true);
                    // Typing is removed before the message is added, then the unread marker is
                    // cleared and the contact list is told about the sender.
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_REMOVE_TYPING, msg));
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_MESSAGE_RECEIVED, msg));
                    EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_CLEAR_UNREAD));
                    EventBus.getDefault().post(new ChatMessageEvent(msg.getFrom()));

                } else {
                    // Only flirt messages get a type in this branch; other messages keep the type
                    // left by parsing.
                    if (msg.is_flirt_message()) {
                        msg.setType(ChatMessageAdapter.MESSAGE_TYPE_INCOMING_FLIRT);
                    }

                    EventBus.getDefault().post(new ChatMessageEvent(msg.getFrom()));
                    updateUnreadCount(msg, false);
                    EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));

                    Utils.showChatMessageNotification(BDChatService.this, msg.getFrom(), msg.isBc(), msg.is_flirt_message());
                }

                // Runs in both branches, keyed by the sender.
                Utils.changeOverallCount(msg.getFrom(), msg.isBc() , false);

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Logs the raw payload and shows its text as a toast on the main looper, whatever its shape.
     */
    private Emitter.Listener onMsgError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            BDLogger.log("Msg" , args[0].toString());
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext() , args[0].toString() , Toast.LENGTH_SHORT).show();
                }
            });

        }
    };

    /**
     * Handles the reply to an add_contact this user made. A payload with _id is the new friend,
     * stored as a fresh contact in the blind or normal map before the chat is opened; a payload
     * without _id is a limit or status reply.
     */
    private Emitter.Listener onContactAdded = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            BDLogger.log("Msg" , args[0].toString());

            try {
                // The payload is parsed again from its text, so a string payload holding JSON
                // works as well as a JSONObject.
                JSONObject object = new JSONObject(args[0].toString());
                if(object.has("_id")) {

                    ChatContactUser friend = new Gson().fromJson(object.toString(), ChatContactUser.class);
                    ChatContact chatContact = new ChatContact();

                    // Direction matters: updateUnreadCount compares friend_id with this user's id
                    // to pick the To or the From counter, so a contact this user added counts its
                    // unread messages on the From side.
                    chatContact.setUser_id(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    chatContact.setFriend_id(friend.get_id());

                    chatContact.setFriend(friend);
                    chatContact.setFromCount(0);
                    chatContact.setFromUnreadCount(0);
                    chatContact.setToCount(0);
                    chatContact.setToUnreadCount(0);

                    chatContact.setFromOverallCount(0);
                    chatContact.setToOverallCount(0);

                    Date d = new Date();
                    d.setTime(System.currentTimeMillis());

                    // GMT here and UTC in the message handlers give the same output for this
                    // pattern.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    chatContact.setContact_time(sdf.format(d));

                    // A missing bc counts as a normal contact. A blind contact always opens the
                    // chat, while a normal one opens it only if the main activity exists.
                    if (object.has("bc") && object.getBoolean("bc")) {
                        if(blindContactsMap == null) {
                            blindContactsMap = new ConcurrentHashMap<>();
                        }

                        // put replaces any contact already stored for this friend, so its counters
                        // start again at zero.
                        blindContactsMap.put(friend.get_id(), chatContact);
                        Utils.openChatActivity(BDChatService.this , friend, true, true);
                    } else {
                        if(normalContactsMap == null) {
                            normalContactsMap = new ConcurrentHashMap<>();
                        }

                        normalContactsMap.put(friend.get_id(), chatContact);

                        if(BDMainActivity._INSTANCE != null) {
                            Utils.openChatActivity(BDChatService.this, friend, false, true);
                        }
                    }
                } else if(BDMainActivity._INSTANCE != null) {
                    // When max_limit_exceeded is true, UpgradeAccountEvent carries the message and
                    // no toast is shown; otherwise, or when the key is absent, a status of false
                    // shows the message as a toast.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {

                            try {
                                if (object.has("max_limit_exceeded")) {
                                    if (object.getBoolean("max_limit_exceeded")) {
                                        EventBus.getDefault().post(new UpgradeAccountEvent(object.optString("message", "")));
                                    } else if (object.optString("status", "").equals("false")) {
                                        Toast.makeText(getApplicationContext(), object.has("message") ? object.getString("message") : "", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (object.optString("status", "").equals("false")) {
                                    Toast.makeText(getApplicationContext(), object.has("message") ? object.getString("message") : "", Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Bound to both receive_module_count and receive_count. The module field picks the event and
     * count defaults to 0; an unknown module posts nothing, and a missing module throws and is
     * only printed.
     */
    private Emitter.Listener onReceiveCount = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                BDLogger.log("onReceiveCount" , args[0].toString());
                final JSONObject object = new JSONObject(args[0].toString());

                if(object.getString("module").equalsIgnoreCase("last-visitors")) {
                    EventBus.getDefault().post(new VisitorsEvent(object.optInt("count", 0)));
                } else if(object.getString("module").equalsIgnoreCase("favorites")) {
                    EventBus.getDefault().post(new FavoritesCountEvent(object.optInt("count", 0)));
                } else if(object.getString("module").equalsIgnoreCase("message")) {
                    EventBus.getDefault().post(new MessagesCountEvent(object.optInt("count", 0)));
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Posts the whole history payload as a JSONObject and leaves parsing to subscribers.
     */
    private Emitter.Listener onChatMessagesRecd = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            BDLogger.log("onChatMessagesRecd" , args[0].toString());

            try {
                JSONObject object = new JSONObject(args[0].toString());
                EventBus.getDefault().post(new ChatHistoryEvent(object));

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Handles a contact created by the other user. The roles are reversed, with the friend as
     * user_id and this user as friend_id, so updateUnreadCount uses the To counters. Unlike
     * onContactAdded, overall counts are left unset and no chat opens; subscribers are only told
     * through OnlineStatusEvent.
     */
    private Emitter.Listener onContactRcvd = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            BDLogger.log("Msg" , args[0].toString());

            try {
                JSONObject object = new JSONObject(args[0].toString());
                if(object.has("_id")) {
                    ChatContactUser friend = new Gson().fromJson(object.toString(), ChatContactUser.class);

                    ChatContact chatContact = new ChatContact();
                    chatContact.setUser_id(friend.get_id());
                    chatContact.setFriend_id(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    chatContact.setFriend(friend);
                    chatContact.setFromCount(0);
                    chatContact.setFromUnreadCount(0);
                    chatContact.setToCount(0);
                    chatContact.setToUnreadCount(0);

                    Date d = new Date();
                    d.setTime(System.currentTimeMillis());

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    chatContact.setContact_time(sdf.format(d));

                    if (object.has("bc") && object.getBoolean("bc")) {
                        if (blindContactsMap == null) {
                            blindContactsMap = new ConcurrentHashMap<>();
                        }

                        blindContactsMap.put(friend.get_id(), chatContact);

                    } else {
                        if (normalContactsMap == null) {
                            normalContactsMap = new ConcurrentHashMap<>();
                        }

                        normalContactsMap.put(friend.get_id(), chatContact);
                    }

                    EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));
                }else {
                    // The error toast here does not depend on the main activity existing.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {

                            try {
                                if(object.optString("status", "").equals("false") ) {
                                    Toast.makeText(getApplicationContext() , object.has("message") ? object.getString("message") : "" , Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles a block from either side. If blocked_user_id is this user, both arguments become
     * user_id; otherwise blocked_user_id and user_id are passed as received. For example, user_id
     * A with blocked_user_id set to this user gives (A, A), and user_id set to this user with
     * blocked_user_id B gives (B, this user).
     */
    private Emitter.Listener onBlockUser = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = (JSONObject) args[0];

                String remove_user_id = obj.getString("user_id");
                String my_user_id = obj.getString("blocked_user_id");

                if(my_user_id.equalsIgnoreCase(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {
                    my_user_id = remove_user_id;
                }

                Utils.getListAfterBlock(my_user_id, remove_user_id);
            }catch (JSONException e) {}
        }
    };

    /**
     * Forwards the payload unchanged; a payload that is not a JSONObject fails the cast, and that
     * exception is swallowed.
     */
    private Emitter.Listener onBdInterestRecd = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                BDLogger.log("Msg", args[0].toString());
                JSONObject data = (JSONObject) args[0];
                EventBus.getDefault().post(new BDInterestEvent(data));
            }catch (Exception e) {}
        }
    };

    /**
     * Both ids are read, so a payload missing either is ignored through the catch; then
     * Utils.getChatContacts is called with this user's id instead of editing the maps here.
     */
    private Emitter.Listener onUnblockUser = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = (JSONObject) args[0];

                String remove_user_id = obj.getString("user_id");
                obj.getString("blocked_user_id");

                Utils.getChatContacts(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));

            }catch (JSONException e) {}
        }
    };

    /**
     * Registers with EventBus so onEvent gets ContactEvent posts for the service's lifetime;
     * onDestroy unregisters.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        EventBus.getDefault().register(this);
    }

    /**
     * Android passes a null intent when it recreates a sticky service, so that case runs init just
     * like the start action. The stop action leaves the foreground and stops the service, after
     * which onDestroy tears down the socket; any other action does nothing. START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            init();
        } else if (intent.getAction().equals("com.blinddate.action.startforeground")) {
            init();
        } else if (intent.getAction().equals("com.blinddate.action.stopforeground")) {
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Attaching the listeners twice would make every server event run its handler twice, which is
     * why the connect listener is checked before anything is bound.
     */
    private void init() {
        BDApplication app = (BDApplication) getApplication();
        mSocket = app.getSocket();

        // A repeated start command finds this service's listeners on the socket already.
        if (mSocket.listeners("connect").contains(onConnect)) {
            // In that case init only reconnects and reuses the listeners bound by the earlier
            // call.
            if (!mSocket.connected()) {
                mSocket.connect();
            }
            return;
        }

        mSocket.on("connect", onConnect);
        mSocket.on("disconnect", onDisconnect);
        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectError);
        mSocket.on("authenticated", onAuthenticated);
        mSocket.on("unauthorized", onUnauthorized);
        // The event names cross over: sent_message goes to onMsgRcvd, and get_my_message goes to
        // onMyMsg.
        mSocket.on("sent_message", onMsgRcvd);
        mSocket.on("get_my_message", onMyMsg);

        mSocket.on("message_error", onMsgError);
        mSocket.on("is_typing", onTyping);

        mSocket.on("stopped_typing", onStopTyping);
        mSocket.on("user_online", onUserOnline);
        mSocket.on("user_offline", onUserOffline);
        mSocket.on("contact_added", onContactAdded);
        mSocket.on("contact_received", onContactRcvd);
        mSocket.on("receive_chat_messages", onChatMessagesRecd);
        // Two server event names share one count handler.
        mSocket.on("receive_module_count", onReceiveCount);
        mSocket.on("receive_count", onReceiveCount);
        mSocket.on("user_blocked", onBlockUser);
        mSocket.on("user_unblocked", onUnblockUser);
        mSocket.on("blinddate_interest_received", onBdInterestRecd);
        mSocket.on("blinddate_hour_starts", onBDStart);
        mSocket.on("blinddate_hour_ends", onBDStop);

        // Connecting only after every listener is attached means the first connect event already
        // reaches onConnect.
        if(!mSocket.connected()) {
            mSocket.connect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reports the recipient of an outgoing message to the server as add_count for the message
     * module. It is skipped when the service is not found running or the socket is not connected,
     * and the count is not retried later.
     */
    private void addMessageCount(String mUserId) {
        try {

            if (Utils.isMyServiceRunning(getApplicationContext() , BDChatService.class) && mSocket != null && mSocket.connected()) {
                try {
                    JSONObject messagesObj = new JSONObject();
                    messagesObj.put("module", "message");
                    messagesObj.put("user_id", mUserId);
                    mSocket.emit("add_count", messagesObj);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the blind or normal map from the message's bc flag and the contact from the sender id.
     * If the contact's friend_id is this user, the To counter is used, otherwise the From one;
     * clearUnread sets it to 0, and otherwise it grows by 1. For example, a contact from
     * onContactRcvd with ToUnreadCount 2 becomes 3 on a new message, and 0 if that chat is open. A
     * sender missing from the map changes nothing.
     */
    public static void updateUnreadCount(MessageBase msg , boolean clearUnread) {

        try {
            if (msg.isBc()) {
                if (blindContactsMap != null && blindContactsMap.containsKey(msg.getFrom())) {

                    if (blindContactsMap.get(msg.getFrom()).getFriend_id().equalsIgnoreCase(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {
                        if (clearUnread) {
                            blindContactsMap.get(msg.getFrom()).setToUnreadCount(0);
                        } else {
                            blindContactsMap.get(msg.getFrom()).setToUnreadCount(blindContactsMap.get(msg.getFrom()).getToUnreadCount() + 1);
                        }
                    } else {
                        if (clearUnread) {
                            blindContactsMap.get(msg.getFrom()).setFromUnreadCount(0);
                        } else {
                            blindContactsMap.get(msg.getFrom()).setFromUnreadCount(blindContactsMap.get(msg.getFrom()).getFromUnreadCount() + 1);
                        }
                    }
                }
            } else {
                if (normalContactsMap != null && normalContactsMap.containsKey(msg.getFrom())) {

                    if (normalContactsMap.get(msg.getFrom()).getFriend_id().equalsIgnoreCase(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {
                        if (clearUnread) {
                            normalContactsMap.get(msg.getFrom()).setToUnreadCount(0);
                        } else {
                            normalContactsMap.get(msg.getFrom()).setToUnreadCount(normalContactsMap.get(msg.getFrom()).getToUnreadCount() + 1);
                        }
                    } else {
                        if (clearUnread) {
                            normalContactsMap.get(msg.getFrom()).setFromUnreadCount(0);
                        } else {
                            normalContactsMap.get(msg.getFrom()).setFromUnreadCount(normalContactsMap.get(msg.getFrom()).getFromUnreadCount() + 1);
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks all three maps without stopping at the first hit, because one user can have entries
     * in several of them; returns true if any entry was updated.
     */
    private static boolean changeOnlineStatus(String userId , boolean isOnline) {
        boolean isAnythingChanged = false;

        if (normalContactsMap != null && normalContactsMap.containsKey(userId)) {
            normalContactsMap.get(userId).getFriend().setIs_online(isOnline);
            isAnythingChanged = true;
        }

        if (blindContactsMap != null && blindContactsMap.containsKey(userId)) {
            blindContactsMap.get(userId).getFriend().setIs_online(isOnline);
            isAnythingChanged = true;
        }

        if (unreadContactsMap != null && unreadContactsMap.containsKey(userId)) {
            unreadContactsMap.get(userId).getFriend().setIs_online(isOnline);
            isAnythingChanged = true;
        }

        return isAnythingChanged;
    }

    /**
     * Same walk as the two-argument overload, also writing lastSeen as each entry's last activity
     * time.
     */
    private static boolean changeOnlineStatus(String userId, String lastSeen, boolean isOnline) {
        boolean isAnythingChanged = false;

        if (normalContactsMap != null && normalContactsMap.containsKey(userId)) {
            normalContactsMap.get(userId).getFriend().setIs_online(isOnline);
            normalContactsMap.get(userId).getFriend().setLast_activity_at(lastSeen);
            isAnythingChanged = true;
        }

        if (blindContactsMap != null && blindContactsMap.containsKey(userId)) {
            blindContactsMap.get(userId).getFriend().setIs_online(isOnline);
            blindContactsMap.get(userId).getFriend().setLast_activity_at(lastSeen);
            isAnythingChanged = true;
        }

        if (unreadContactsMap != null && unreadContactsMap.containsKey(userId)) {
            unreadContactsMap.get(userId).getFriend().setIs_online(isOnline);
            unreadContactsMap.get(userId).getFriend().setLast_activity_at(lastSeen);
            isAnythingChanged = true;
        }

        return isAnythingChanged;
    }

    /**
     * Runs on an EventBus background thread, so the socket emit stays off the main thread. Only
     * EVENT_ADD_CONTACT is handled and other types are ignored; if building the JSON fails, the
     * error is printed and the partly filled object is still emitted.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ContactEvent event) {
        switch (event.getEventType()) {
            //add to contact
            case ChatEvent.EVENT_ADD_CONTACT:
                JSONObject obj = new JSONObject();
                try {
                    obj.put("from" , event.getFromUserId());
                    obj.put("to" , event.getToUserId());
                    obj.put("bc" , event.isBC());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                mSocket.emit("add_contact" , obj);
                break;
        }
    }

    /**
     * Every off must match an on in init. Removing the listeners lets a later init on the same
     * application socket bind fresh ones, because its contains check would otherwise find these
     * and skip binding.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        mSocket.disconnect();

        mSocket.off("connect", onConnect);
        mSocket.off("disconnect", onDisconnect);
        mSocket.off("connect_error", onConnectError);
        mSocket.off("connect_timeout", onConnectError);
        mSocket.off("authenticated", onAuthenticated);
        mSocket.off("unauthorized", onUnauthorized);
        mSocket.off("sent_message", onMsgRcvd);
        mSocket.off("get_my_message", onMyMsg);

        mSocket.off("message_error", onMsgError);
        mSocket.off("is_typing", onTyping);

        mSocket.off("stopped_typing", onStopTyping);
        mSocket.off("user_online", onUserOnline);
        mSocket.off("user_offline", onUserOffline);
        mSocket.off("contact_added", onContactAdded);
        mSocket.off("contact_received", onContactRcvd);
        mSocket.off("receive_chat_messages", onChatMessagesRecd);
        mSocket.off("receive_module_count", onReceiveCount);
        mSocket.off("receive_count", onReceiveCount);
        mSocket.off("user_blocked", onBlockUser);
        mSocket.off("user_unblocked", onUnblockUser);
        mSocket.off("blinddate_interest_received", onBdInterestRecd);
        mSocket.off("blinddate_hour_starts", onBDStart);
        mSocket.off("blinddate_hour_ends", onBDStop);
        super.onDestroy();
    }
}
