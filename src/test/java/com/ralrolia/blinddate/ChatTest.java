/*
 * Exercises the contacts list and BDChatActivity. Tests build history at the backend by having
 * members send over their sockets, close any socket opened for the member the app will log in as,
 * then log in through the UI and open chats by tapping rows. They check badges, online and
 * last-seen marks, paging of history, typing and live messages, the chat menu, blocking, the limit
 * of five unanswered messages, and the blind-date progress ring with its yes-or-no question. Menu
 * items are reached through Robolectric's latest popup window, and every wait goes through waitFor
 * of the base class.
 */
package com.ralrolia.blinddate;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.BDReportAbuseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat contacts, the chat and the blind-date chat; the other member is played by the test.
 */
public class ChatTest extends ChatTestBase {

    @Test
    public void contactsShowUnreadLastActivityOnlineAndReloadOnEvents() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        leo.send(id(me), "Hej Mia", false);
        // Leo's socket closes after he sends, so his row shows a last-active time and no online
        // dot.
        leo.socket.disconnect();
        RecyclerView list = contacts(launchAs(me, "Test1234"));
        startChatService();

        View row = row(list, "Leo");
        assertEquals("1", text(row, R.id.text_badge));
        // The last-active time must read as two digits, a colon and two digits.
        assertTrue(text(row, R.id.text_last_active_time).matches("\\d\\d:\\d\\d"));
        assertFalse(visible(row, R.id.image_online_status));

        Other eva = new Other(signUp("Eva", "F"));
        eva.send(id(me), "Hej", true);
        // text_2 switches the list to the blind-date contacts, where Eva is listed under the
        // shortened name Ev... and, still connected, with the online dot.
        list.getRootView().findViewById(R.id.text_2).performClick();
        row = row(list, "Ev...");
        assertEquals("1", text(row, R.id.text_badge));
        assertTrue(visible(row, R.id.image_online_status));

        BDChatActivity chat = openChat(list, "Ev...");
        assertEquals(eva.id, chat.getIntent().getStringExtra("userid"));
        // The bc extra set to true marks the chat opened from this list as a blind-date chat.
        assertTrue(chat.getIntent().getBooleanExtra("bc", false));
        waitFor("the blind-date history", () -> shows(chat.findViewById(R.id.messages), "Hej"));
    }

    @Test
    public void chatPagesHistoryUpAndSendsAndReceivesLiveWithTyping() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M")), mine = new Other(me);
        // Eleven rounds leave 22 messages: the chat's first page holds 20 and must include mia11,
        // and scrolling up loads the other 2.
        exchange(leo, mine, 11, false);
        mine.socket.disconnect();
        BDChatActivity chat = openChat(me, "Leo");
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.messages);
        waitFor("the newest page", () -> items(chat) == 20 && shows(messages, "mia11"));
        // Scrolling by a huge negative distance reaches the top of the list, which is what asks
        // for the older page.
        messages.scrollBy(0, -100000);
        waitFor("the older page", () -> items(chat) == 22);

        // Leo's typing event shows the typing row, and his next message is expected to hide it
        // again.
        leo.emit("typing", "from", leo.id, "to", id(me), "bc", false);
        waitFor("the typing row", () -> visible(chat, R.id.typing_layout));
        leo.send(id(me), "Är du där?", false);
        waitFor("the live message", () -> shows(messages, "Är du där?"));
        waitFor("the typing row to clear", () -> !visible(chat, R.id.typing_layout));

        EditText input = (EditText) chat.findViewById(R.id.message_input);
        // Setting the text makes the app tell Leo is_typing and then stopped_typing, and each must
        // be heard exactly once.
        input.setText("Ja, här!");
        waitFor("typing told", () -> leo.count("is_typing") == 1);
        waitFor("stopped typing told", () -> leo.count("stopped_typing") == 1);
        chat.findViewById(R.id.send_button).performClick();
        // Leo already heard 11 sent_message events from the exchange, so the 12th has to be this
        // one and must carry the text; afterwards the input is empty.
        waitFor("my message at Leo", () -> leo.count("sent_message") == 12 && leo.heard.toString().contains("Ja, här!"));
        waitFor("my message in the chat", () -> shows(messages, "Ja, här!"));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void chatShowsOnlineAndLastSeenClearsUnreadAndHasEmojiKeyboard() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        leo.send(id(me), "Hej", false);
        leo.send(id(me), "Hallå?", false);
        // Two messages leave an unread count of 2 at the backend, which the row's badge shows;
        // opening the chat must bring the backend's count to 0.
        assertEquals(2, contact(me, leo.id, false).get("toUnreadCount").getAsInt());
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        RecyclerView list = contacts(main);
        assertEquals("2", text(row(list, "Leo"), R.id.text_badge));
        BDChatActivity chat = openChat(list, "Leo");
        assertTrue(visible(chat, R.id.image_online_status));
        waitFor("unread cleared at the stand-in", () -> contact(me, leo.id, false).get("toUnreadCount").getAsInt() == 0);

        // When Leo goes offline, the chat header swaps the online dot for a last-seen time.
        leo.socket.disconnect();
        waitFor("last seen", () -> visible(chat, R.id.text_last_active_time) && !visible(chat, R.id.image_online_status));
        assertTrue(text(chat, R.id.text_last_active_time).matches("\\d\\d:\\d\\d"));

        chat.findViewById(R.id.emoticons_button).performClick();
        waitFor("the emoji keyboard", () -> visible(chat, R.id.layout_emoji_keyboard));
        ViewGroup emojis = (ViewGroup) chat.findViewById(R.id.layout_flow);
        // Tapping the first emoji puts its text into the input.
        emojis.getChildAt(0).performClick();
        EditText input = (EditText) chat.findViewById(R.id.message_input);
        assertTrue(input.getText().length() > 0);
        // the soft keyboard's backspace takes one character of the emoji's text: the whole emoji goes
        input.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals("", input.getText().toString());
        // The first back press only closes the emoji keyboard; the second finishes the chat, after
        // which Leo's badge in the contacts list is gone.
        chat.onBackPressed();
        assertFalse(visible(chat, R.id.layout_emoji_keyboard));
        assertFalse(chat.isFinishing());
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        idle(500);
        assertEquals(View.GONE, row(list, "Leo").findViewById(R.id.text_badge).getVisibility());
    }

    @Test
    public void chatMenuOpensProfileAndReportAndDeletesTheChat() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        leo.send(id(me), "Hej", false);
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        RecyclerView list = contacts(main);
        BDChatActivity chat = openChat(list, "Leo");

        // The profile receives Leo as a serialized UserBaseModel, while the report screen receives
        // only his id as the userId string.
        menu(chat, R.id.layout_view_profile);
        BDOtherUsersActivity profile = next(BDOtherUsersActivity.class);
        assertEquals(leo.id, ((UserBaseModel) profile.getIntent().getSerializableExtra(BDConstants.INTENT_PARAM_USER)).get_id());
        menu(chat, R.id.layout_report_abuse);
        assertEquals(leo.id, next(BDReportAbuseActivity.class).getIntent().getStringExtra("userId"));

        // Deleting finishes the chat, empties its message list and brings the overall count at the
        // backend to 0, leaving Main's contacts on the no-results view.
        menu(chat, R.id.layout_delete);
        waitFor("the chat to close", chat::isFinishing);
        assertEquals(0, items(chat));
        waitFor("deleted at the stand-in", () -> contact(me, leo.id, false).get("toOverallCount").getAsInt() == 0);
        assertTrue(visible(main, R.id.layout_error_no_results) && !shows(list, "Leo"));
    }

    @Test
    public void blockingFromTheChatMenuClosesTheChat() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M"));
        leo.send(id(me), "Hej", false);
        BDChatActivity chat = openChat(me, "Leo");
        // Blocking from the menu must tell Leo user_blocked once and show the same left-the-chat
        // dialog as being blocked; after confirming, the backend has no contact between the two.
        menu(chat, R.id.layout_block);
        waitFor("Leo told", () -> leo.count("user_blocked") == 1);
        waitFor("the left-the-chat dialog", () -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.chat_activity_user_has_left_the_chat)));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        assertTrue(chat.isFinishing());
        assertEquals(null, contact(me, leo.id, false));
    }

    @Test
    public void blindDateChatFillsTheRingAndAsksAtTheThreshold() {
        String me = signUp("Mia", "F");
        Other eva = new Other(signUp("Eva", "F")), mine = new Other(me);
        // Twenty-nine blind-date rounds bring the ring to 29; at that value the go-on question
        // stays hidden.
        exchange(eva, mine, 29, true);
        mine.socket.disconnect();
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        RecyclerView list = contacts(main);
        list.getRootView().findViewById(R.id.text_2).performClick();
        BDChatActivity chat = openChat(list, "Ev...");
        assertEquals("Ev...", text(chat, R.id.text_bd_name));
        DonutProgress ring = (DonutProgress) chat.findViewById(R.id.bd_progress);
        waitFor("the ring at 29", () -> ring.getProgress() == 29);
        assertFalse(visible(chat, R.id.layout_go_on_bd_dialog));

        // Eva's message and Mia's reply make the thirtieth round, which fills the ring to 30 and
        // shows the question.
        eva.send(id(me), "Trettio", true);
        ((EditText) chat.findViewById(R.id.message_input)).setText("Trettio!");
        chat.findViewById(R.id.send_button).performClick();
        waitFor("the ring full", () -> ring.getProgress() == 30);
        assertTrue(visible(chat, R.id.layout_go_on_bd_dialog));

        // Answering yes sends Eva a blinddate_interest with value true and shows the wait view;
        // Eva's own yes then replaces it with the chat_go_on_bd_4 result.
        chat.findViewById(R.id.layout_go_on_bd_dialog).findViewById(R.id.text_yes).performClick();
        waitFor("Eva told", () -> eva.count("blinddate_interest_received") == 1 && eva.heard.toString().contains("\"value\":true"));
        assertTrue(visible(chat, R.id.layout_go_on_bd_wait_dialog));
        eva.emit("blinddate_interest", "from", eva.id, "to", id(me), "value", true);
        waitFor("the result", () -> shows(chat.findViewById(R.id.text_blinddate_itermediate_dialog), chat.getString(R.string.chat_go_on_bd_4)));
        assertFalse(visible(chat, R.id.layout_go_on_bd_wait_dialog));
    }

    @Test
    public void blindDateAnswersGivenBeforeShowTheResultAtOpeningAndNoMeansNoDate() {
        String me = signUp("Mia", "F");
        Other eva = new Other(signUp("Eva", "F")), mine = new Other(me);
        // Both answers are given at 30 rounds before Mia's app runs, Mia's yes against Eva's no,
        // so opening the chat must show the chat_go_on_bd_5 result straight away with neither the
        // question nor the wait view.
        exchange(eva, mine, 30, true);
        mine.emit("blinddate_interest", "from", mine.id, "to", eva.id, "value", true);
        eva.emit("blinddate_interest", "from", eva.id, "to", mine.id, "value", false);
        waitFor("the answers", () -> eva.count("blinddate_interest_received") == 1 && mine.count("blinddate_interest_received") == 1);
        mine.socket.disconnect();
        BDMainActivity main = launchAs(me, "Test1234");
        startChatService();
        RecyclerView list = contacts(main);
        list.getRootView().findViewById(R.id.text_2).performClick();
        BDChatActivity chat = openChat(list, "Ev...");
        waitFor("the result", () -> shows(chat.findViewById(R.id.text_blinddate_itermediate_dialog), chat.getString(R.string.chat_go_on_bd_5)));
        assertFalse(visible(chat, R.id.layout_go_on_bd_dialog) || visible(chat, R.id.layout_go_on_bd_wait_dialog));
    }

    @Test
    public void sendingWaitsForAReplyAfterFiveUnansweredMessages() {
        String me = signUp("Mia", "F");
        Other leo = new Other(signUp("Leo", "M")), mine = new Other(me);
        // Five unanswered messages from Mia reach the limit: the sixth is refused with the
        // please-wait dialog, and Leo still counts only five.
        for (int i = 1; i <= 5; i++) mine.send(leo.id, "Hej " + i, false);
        mine.socket.disconnect();
        BDChatActivity chat = openChat(me, "Leo");
        ((EditText) chat.findViewById(R.id.message_input)).setText("Hej 6");
        chat.findViewById(R.id.send_button).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                chat.getString(R.string.chat_activity_please_wait_for_user_to_respond)));
        idle(500);
        assertEquals(5, leo.count("sent_message"));
    }

    /** Taps an item of the chat's menu. */
    private static void menu(BDChatActivity chat, int item) {
        // The menu opens as a popup window, so its item is found in Robolectric's latest popup,
        // and the short idle lets the tapped action run.
        chat.findViewById(R.id.button_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle(200);
    }
}
