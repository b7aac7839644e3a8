/*
 * Drives the chat service and Firebase pushes end to end. Each test signs members up, logs one in
 * through the UI with launchAs, starts BDChatService with startChatService, then makes other
 * members act on their sockets or switches the backend's blind-date hour, and checks badges,
 * dialogs, notifications and where those notifications lead. The push tests first pause Main so
 * the socket closes, read the push the backend recorded for the member, and hand its data to
 * BDFirebaseMessagingService themselves. Notifications are looked up by tag and id in
 * Robolectric's NotificationManager, and dialogs through ShadowDialog's latest dialog.
 */
package com.ralrolia.blinddate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.fcm.BDFirebaseMessagingService;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.BDSplashActivity;
import com.ralrolia.blinddate.screens.fragments.BDVisitorsFragment;
import com.ralrolia.blinddate.service.BDChatService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat service, pushes and the device token; the other member is played by the test.
 */
public class ChatServiceAndPushTest extends ChatTestBase {

    @Test
    public void serviceAuthenticatesCountsAddsContactsNotifiesAndTellsTheBlindDateHour() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M")), ola = new Other(signUp("Ola", "M"));
        // Leo's message and Ola's visit happen before Mia's app runs, so each badge of 1 waited
        // for below has to reach the app after log-in rather than as an event seen live on screen.
        leo.send(id(me), "Hej", false);
        ola.emit("add_count", "module", "last-visitors", "user_id", id(me));
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        // Waits until Leo has heard user_online exactly once; if a second one arrives before the
        // check, the count passes 1 and the wait times out.
        waitFor("Leo told I am online", () -> leo.count("user_online") == 1);
        waitFor("the badges", () -> visible(main, R.id.messages_badge) && text(main, R.id.messages_badge).equals("1")
                && visible(main, R.id.visitors_badge) && text(main, R.id.visitors_badge).equals("1"));

        // Opens the visitors list from the drawer and taps Ola's row; the profile's get-in-touch
        // then opens a chat with Ola, and Ola must hear contact_received exactly once.
        main.findViewById(R.id.drawer_item_visitors).performClick();
        row((RecyclerView) main.findViewById(R.id.recycler_view), "Ola").performClick();
        BDOtherUsersActivity profile = next(BDOtherUsersActivity.class);
        waitFor("the profile", () -> profile.findViewById(R.id.layout_get_in_touch).isShown());
        profile.findViewById(R.id.layout_get_in_touch).performClick();
        BDChatActivity chat = next(BDChatActivity.class);
        assertEquals(ola.id, chat.getIntent().getStringExtra("userid"));
        waitFor("Ola told", () -> ola.count("contact_received") == 1);

        // With Ola's chat open, a new message from Leo is expected to raise the chat notification
        // rather than appear on this screen.
        leo.send(id(me), "Hallå?", false);
        waitFor("the notification", () -> notification("CHAT_NOTIFICATION", -102) != null);

        // Turning the hour on and then off must each reach the open chat as a dialog; only the
        // latest dialog is checked, so the ended dialog has to replace the started one.
        server.setBlindDateHour(true);
        waitFor("the hour started", () -> dialogShows(chat.getString(R.string.bd_hour_started)));
        server.setBlindDateHour(false);
        waitFor("the hour ended", () -> dialogShows(chat.getString(R.string.bd_hour_ended)));
    }

    @Test
    public void aRepeatedStartCommandTellsTheBlindDateHourOnce() {
        BDMainActivity main = launchAs(signUp("Mia", "F"), "Test1234");
        BDChatService service = startChatService();
        // A second start command reaches the already running service; the hour starting afterwards
        // must still produce only one dialog.
        service.onStartCommand(new Intent("com.blinddate.action.startforeground"), 0, 2);
        server.setBlindDateHour(true);
        String started = main.getString(R.string.bd_hour_started);
        waitFor("the hour started", () -> dialogShows(started));
        // The extra half second gives any duplicate dialog time to appear; only dialogs that are
        // showing, whose base context is Main and that show the text are counted, and exactly one
        // must be left.
        idle(500);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> ((android.content.ContextWrapper) d.getContext()).getBaseContext() == main && d.isShowing()
                && shows(d.getWindow().getDecorView(), started)).count());
    }

    @Test
    public void blockedByTheOtherClosesTheChatAndUnblockingBringsTheContactBack() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        // Leo writes first so that he is already among Mia's contacts when she logs in.
        leo.send(id(me), "Hej", false);
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        RecyclerView list = contacts(main);
        BDChatActivity chat = openChat(list, "Leo");

        // The block is made at the backend as Leo, by his e-mail, not through Mia's app; the open
        // chat must react with the left-the-chat dialog.
        call("POST", "user/" + id(me) + "/block", leo.email);
        waitFor("the left-the-chat dialog", () -> dialogShows(chat.getString(R.string.chat_activity_user_has_left_the_chat)));
        // Confirming the dialog finishes the chat at once, and Main's contacts list then falls
        // back to its no-results view.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        assertTrue(chat.isFinishing());
        waitFor("Leo out of my contacts", () -> visible(main, R.id.layout_error_no_results));

        // Unblocking the same way must bring Leo back into the same list without reopening Main.
        call("POST", "user/" + id(me) + "/unblock", leo.email);
        waitFor("Leo back in my contacts", () -> shows(list, "Leo"));
    }

    @Test
    public void pushedMessageShowsTheNotificationThatOpensTheChat() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The recorded device entries are compared as JSON text, so the token, platform, member id
        // and the Android id set before each test must appear in exactly this field order.
        waitFor("the device token registered", () -> server.recorded("device").toString()
                .contains("\"member\":\"" + id(me) + "\",\"platform\":\"android\",\"device_token\":\"" + token + "\",\"device_id\":\"a1b2c3d4e5f60718\""));

        // With Main paused the socket is closed, so Leo's message can reach Mia only as a push.
        background(main);
        leo.send(id(me), "Hej Mia", false);
        JsonObject push = push(me);
        // The push must be addressed to the device token registered above.
        assertEquals(token, push.get("push_id").getAsString());
        deliver(push);
        Notification shown = notification("CHAT_NOTIFICATION", -102);
        assertEquals(push.getAsJsonObject("data").get("title").getAsString(), shadowOf(shown).getContentText().toString());

        // Main built from the notification's saved intent must go on to a chat with Leo that loads
        // his message.
        Robolectric.buildActivity(BDMainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
        BDChatActivity chat = next(BDChatActivity.class);
        assertEquals(leo.id, chat.getIntent().getStringExtra("userid"));
        waitFor("the message", () -> shows(chat.findViewById(R.id.messages), "Hej Mia"));
    }

    @Test
    public void pushedVisitOpensTheVisitors() {
        String me = signUp("Mia", "F");
        Other ola = new Other(signUp("Ola", "M"));
        BDMainActivity start = launchAs(me, "Test1234");
        startChatService();
        background(start);
        // Ola's visit while Mia is in the background yields a push whose notification intent
        // carries last-visitors as the default fragment, and Main opened with it shows
        // BDVisitorsFragment.
        ola.emit("add_count", "module", "last-visitors", "user_id", id(me));
        deliver(push(me));
        Intent open = shadowOf(notification("VISITORS_NOTIFICATION", -103).contentIntent).getSavedIntent();
        assertEquals("last-visitors", open.getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT));
        BDMainActivity main = Robolectric.buildActivity(BDMainActivity.class, open).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDVisitorsFragment);
    }

    @Test
    public void pushedBlindDateHourOpensTheSplash() {
        String me = signUp("Mia", "F");
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        background(main);
        // Waits until the backend marks Mia offline while still holding her device entry; only
        // then is the hour started, and its start is expected as a push of type
        // blinddate_hour_starts.
        waitFor("offline at the stand-in, its device token kept", () -> !server.member(me).get("is_online").getAsBoolean()
                && server.recorded("device").toString().contains("\"member\":\"" + id(me) + "\""));
        server.setBlindDateHour(true);
        JsonObject push = push(me);
        assertTrue(push.toString().contains("blinddate_hour_starts"));
        deliver(push);
        Notification shown = notification("BD_NOTIFICATION", -105);
        assertEquals(push.getAsJsonObject("data").get("title").getAsString(), shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The hour's notification opens the splash, which goes on through the start-up chain to
        // Main with the login made earlier.
        assertEquals(BDSplashActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(BDSplashActivity.class, open).setup();
        next(BDMainActivity.class);
    }

    /** The user leaves the app: Android pauses the screen; the app closes its socket. */
    private static void background(BDMainActivity main) {
        // performPause is called by reflection on Activity, so only the pause step runs; the app
        // is expected to close its socket in answer.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, main, "performPause");
        waitFor("the socket closed", () -> !BDChatService.mSocket.connected());
    }

    /** The last push the stand-in sent the member through Firebase. */
    private static JsonObject push(String email) {
        // A one-element array lets the lambda hand the found push out of waitFor.
        final JsonObject[] push = new JsonObject[1];
        waitFor("the push", () -> {
            // Every recorded push is scanned and the last one whose to field equals the member's
            // id is kept, so the newest push for that member wins; waitFor fails after its 20
            // seconds if there is none.
            for (JsonObject p : server.recorded("push")) if (p.get("to").getAsString().equals(id(email))) push[0] = p;
            return push[0] != null;
        });
        return push[0];
    }

    /** Firebase delivers the push's data to the app's messaging service. */
    private static void deliver(JsonObject push) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each data field becomes a string extra of the messaging intent; getAsString only works
        // while every data value is a JSON primitive.
        for (Map.Entry<String, com.google.gson.JsonElement> e : push.getAsJsonObject("data").entrySet()) {
            intent.putExtra(e.getKey(), e.getValue().getAsString());
        }
        // The service is created and given the intent once with start id 1; any notification it
        // posts is then read back through notification.
        Robolectric.buildService(BDFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns null until a notification with that tag and id is posted, which is what the waitFor
     * callers poll on.
     */
    private static Notification notification(String tag, int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(tag, id);
    }

    /**
     * Only the latest dialog is looked at, so a dialog shown later hides an earlier one from this
     * check.
     */
    private static boolean dialogShows(String text) {
        return ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }
}
