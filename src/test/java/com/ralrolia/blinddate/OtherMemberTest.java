/*
 * Tests another member's profile screen and the preset-flirt screen end to end. Each check of what
 * the UI shows is matched against what the backend reports through calls made with the members'
 * tokens. Each test places the device at the Stockholm coordinates, reaches a profile from a card
 * on Main, and works it through clicks, confirmation dialogs and the popup menu. profileOf, page
 * and image are the shared lookups used for this. The flirt tests go through flirtToAnna and first
 * set up the member's daily limits on the server, either over a raw Socket.IO connection or with
 * direct flirt POSTs.
 */
package com.ralrolia.blinddate;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDFlirtMessagesActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;
import com.ralrolia.blinddate.screens.BDReportAbuseActivity;
import com.ralrolia.blinddate.screens.BDZoomActivity;
import com.ralrolia.blinddate.screens.fragments.BDGalleryFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.socket.client.IO;
import io.socket.client.Socket;

import static com.ralrolia.blinddate.MainAndSearchTest.STOCKHOLM_LAT;
import static com.ralrolia.blinddate.MainAndSearchTest.STOCKHOLM_LON;
import static com.ralrolia.blinddate.MainAndSearchTest.call;
import static com.ralrolia.blinddate.MainAndSearchTest.card;
import static com.ralrolia.blinddate.MainAndSearchTest.deviceAt;
import static com.ralrolia.blinddate.MainAndSearchTest.signUp;
import static com.ralrolia.blinddate.MainAndSearchTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Another member's profile and the preset flirts. */
public class OtherMemberTest extends AppTestBase {

    /** A new member near Stockholm, logged in on Main with the chat service running; opens the profile on that card. */
    private static BDOtherUsersActivity profileOf(String member, String name) {
        // The location is set before Main is launched, because the card lookup further down needs
        // the named member to appear on Main.
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        BDMainActivity main = launchAs(member, "Test1234");
        // The chat service is started before any profile opens, so every test built on this
        // helper, the flirt tests among them, runs with it.
        startChatService();
        card(main, name).performClick();
        BDOtherUsersActivity profile = next(BDOtherUsersActivity.class);
        // The activity exists before its content is shown, and callers read texts and click views
        // inside layout_main_items, so the helper returns only once that layout is VISIBLE.
        waitFor("the profile", () -> profile.findViewById(R.id.layout_main_items).getVisibility() == View.VISIBLE);
        return profile;
    }

    /**
     * Several gallery fragments can be attached at once, and some of them may not have a view yet.
     * Pages are therefore matched by their "position" argument and must have a created view;
     * otherwise an AssertionError names the position asked for.
     */
    private static View page(Activity activity, int position) {
        for (Fragment f : ((BDOtherUsersActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof BDGalleryFragment && f.getArguments().getInt("position") == position && f.getView() != null) return f.getView();
        throw new AssertionError("no gallery page " + position);
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the ImageView's drawable was built
     * from, so that tests can compare it with R.drawable ids.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ------------------------------------------------------------------ another member's profile

    @Test
    public void profileShowsDetailsRecordsTheVisitAndTakesFavouriteAndDoYouLikeMe() {
        // The id returned here is what the test later looks for in Maria's list of visitors.
        String viewer = signUp("viewer@test.example", "M", "F", "1984-03-03", STOCKHOLM_LAT, STOCKHOLM_LON);
        BDOtherUsersActivity profile = profileOf("viewer@test.example", "Maria");
        // Maria's token reads her visitors; the viewer's token reads his own favourites and
        // interest in Maria.
        String maria = token("maria@seed.example", "Test1234"), mine = token("viewer@test.example", "Test1234");
        assertEquals("Music, travelling and good food.", text(profile, R.id.text_about));
        assertTrue(shows(profile.findViewById(R.id.layout_more_about_me_parent), "About me"));
        // The visit is recorded asynchronously, so the test polls until the visitors JSON contains
        // the exact "user_id":"<viewer id>" pair.
        waitFor("the visit", () -> call("GET", "users/profile-visits", maria).getAsJsonObject("data").getAsJsonArray("visitors")
                .toString().contains("\"user_id\":\"" + viewer + "\""));

        profile.findViewById(R.id.layout_favorite).performClick();
        // Favouriting asks for confirmation in a dialog; only after "yes" does the label become
        // "Unfavourite" and a favourite appear on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        waitFor("Unfavourite", () -> text(profile, R.id.text_favorite).equals("Unfavourite"));
        // Exactly one favourite is expected, the one just added for Maria.
        assertEquals(1, call("GET", "favorites", mine).getAsJsonObject("data").getAsJsonArray("favorites").size());

        // Yes, then no: after yes, the yes icon turns active and interested.status is true. After
        // no, the no icon turns active, the yes icon goes back to its inactive drawable, and the
        // status is false. The two answers exclude each other, and the later one replaces the
        // earlier on the server.
        profile.findViewById(R.id.image_other_profile_like_me_yes).performClick();
        waitFor("yes", () -> image(profile, R.id.image_other_profile_like_me_yes) == R.drawable.other_profile_like_me_yes_active);
        assertTrue(call("GET", "users/seed_maria", mine).getAsJsonObject("data").getAsJsonObject("interested").get("status").getAsBoolean());
        profile.findViewById(R.id.image_other_profile_like_me_no).performClick();
        waitFor("no", () -> image(profile, R.id.image_other_profile_like_me_no) == R.drawable.other_profile_like_me_no_active);
        assertEquals(R.drawable.other_profile_like_me_yes, image(profile, R.id.image_other_profile_like_me_yes));
        assertFalse(call("GET", "users/seed_maria", mine).getAsJsonObject("data").getAsJsonObject("interested").get("status").getAsBoolean());
    }

    @Test
    public void freePlanGallerySeesTheFirstPhotoZoomedAndTheOthersLocked() {
        signUp("free@test.example", "M", "F", "1982-04-04", STOCKHOLM_LAT, STOCKHOLM_LON);
        BDOtherUsersActivity profile = profileOf("free@test.example", "Maria");
        // On the free plan the pager still has one page per photo of Maria's (3), but pages after
        // the first carry the freemium overlay.
        ViewPager gallery = (ViewPager) profile.findViewById(R.id.layout_gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        View locked = page(profile, 1);
        assertTrue(shows(locked.findViewById(R.id.layout_freemium), "Unlock now"));
        // Tapping a locked photo starts no activity at all, while the "Unlock now" text leads to
        // the plans screen.
        locked.findViewById(R.id.image_view).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        locked.findViewById(R.id.text_unlock_now).performClick();
        next(BDPriceAndPlansActivity.class);

        // The first page has no overlay, and zooming it passes a single URL, the large version of
        // Maria's first photo, so the zoom pager holds one page.
        assertEquals(View.GONE, page(profile, 0).findViewById(R.id.layout_freemium).getVisibility());
        page(profile, 0).findViewById(R.id.image_view).performClick();
        BDZoomActivity zoom = next(BDZoomActivity.class);
        assertArrayEquals(new String[]{BDConstants.MEDIA_URL + "usr-img/large/seed_maria_1.png"}, zoom.getIntent().getStringArrayExtra(BDConstants.INTENT_PARAM_URLS));
        assertEquals(1, ((ViewPager) zoom.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void paidPlanGallerySeesEveryPhotoAndZoomsAtTheTappedOne() throws Exception {
        // Erik is a seeded member who logs in directly and is upgraded to VIP before any profile
        // is opened.
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        BDMainActivity main = launchAs("erik@seed.example", "Test1234");
        PlansTest.buyVip(main);
        main.findViewById(R.id.drawer_item_profile).performClick();
        // The gallery checks below run only after the stored plan preference reads "vip"; the test
        // visits the profile drawer item and waits for that value before going back to search.
        waitFor("the plan", () -> BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_PLAN, "").equals("vip"));
        main.findViewById(R.id.drawer_item_search).performClick();
        card(main, "Maria").performClick();
        BDOtherUsersActivity profile = next(BDOtherUsersActivity.class);
        waitFor("the gallery", () -> ((ViewPager) profile.findViewById(R.id.layout_gallery)).getAdapter() != null);
        ((ViewPager) profile.findViewById(R.id.layout_gallery)).setCurrentItem(1);
        idle(500);
        // On VIP the second page has no overlay, and tapping it opens the zoom with all 3 URLs,
        // positioned at index 1, the tapped photo.
        assertEquals(View.GONE, page(profile, 1).findViewById(R.id.layout_freemium).getVisibility());
        page(profile, 1).findViewById(R.id.image_view).performClick();
        BDZoomActivity zoom = next(BDZoomActivity.class);
        assertEquals(3, zoom.getIntent().getStringArrayExtra(BDConstants.INTENT_PARAM_URLS).length);
        assertEquals(1, ((ViewPager) zoom.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void profileMenuReportsAbuseAndBlocks() {
        signUp("reporter@test.example", "M", "F", "1983-05-05", STOCKHOLM_LAT, STOCKHOLM_LON);
        BDOtherUsersActivity profile = profileOf("reporter@test.example", "Sara");
        // Report and block are both reached from the popup menu opened by button_menu, so the test
        // reaches the menu's rows through the latest popup window.
        profile.findViewById(R.id.button_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_report_abuse).performClick();
        BDReportAbuseActivity report = next(BDReportAbuseActivity.class);
        report.findViewById(R.id.report_abuse_text_2).performClick();
        // Submitting with the second preset reason selected closes the report screen. The server's
        // recorded report names seed_sara and carries that option's text as its message.
        report.findViewById(R.id.button_submit).performClick();
        waitFor("the report", report::isFinishing);
        assertEquals("seed_sara", server.recorded("report").get(0).get("reported").getAsString());
        assertEquals(text(report, R.id.report_abuse_text_2), server.recorded("report").get(0).get("message").getAsString());
        assertEquals("Thank you, we will look into it", ShadowToast.getTextOfLatestToast());

        // After the report the same profile is still open, so its menu can block the member. The
        // reporter's blocked list then holds exactly one user.
        profile.findViewById(R.id.button_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_block).performClick();
        waitFor("the block", () -> "The member has been blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, call("GET", "users/blocked", token("reporter@test.example", "Test1234")).getAsJsonObject("data").getAsJsonArray("users").size());
    }

    // ------------------------------------------------------------------ preset flirts

    @Test
    public void presetFlirtIsSentOverTheSocketAndTheChatOpens() {
        signUp("flirter@test.example", "M", "F", "1981-06-06", STOCKHOLM_LAT, STOCKHOLM_LON);
        BDFlirtMessagesActivity flirts = flirtToAnna("flirter@test.example");
        BDChatActivity chat = next(BDChatActivity.class);
        // Sending the flirt opens the chat with Anna's id and closes the flirt screen.
        assertEquals("seed_anna", chat.getIntent().getStringExtra("userid"));
        waitFor("the flirt screen to close", flirts::isFinishing);
        // The contacts path takes the member's _id from the server's record; Anna must come back
        // as the first normal contact, so the flirt itself created the contact.
        JsonObject contact = call("GET", "contacts/" + server.member("flirter@test.example").get("_id").getAsString(),
                token("flirter@test.example", "Test1234")).getAsJsonObject("Result").getAsJsonArray("normal_contacts").get(0).getAsJsonObject();
        assertEquals("seed_anna", contact.getAsJsonObject("friend").get("_id").getAsString());
    }

    /** Taps the first preset flirt to Anna from her profile. */
    private static BDFlirtMessagesActivity flirtToAnna(String member) {
        BDOtherUsersActivity profile = profileOf(member, "Anna");
        profile.findViewById(R.id.layout_make_a_move).performClick();
        BDFlirtMessagesActivity flirts = next(BDFlirtMessagesActivity.class);
        RecyclerView list = (RecyclerView) flirts.findViewById(R.id.recycler_view);
        // The preset flirts are filled into the list asynchronously, so the helper waits for all 5
        // rows before tapping the first one.
        waitFor("the flirts", () -> list.getChildCount() == 5);
        list.getChildAt(0).performClick();
        return flirts;
    }

    @Test
    public void flirtToANewContactOverTheDailyLimitOffersTheUpgrade() throws Exception {
        // Today's new contacts used up from another device of the member's.
        String id = signUp("limit@test.example", "M", "F", "1980-07-07", STOCKHOLM_LAT, STOCKHOLM_LON);
        // A separate Socket.IO client authenticates as the same member with source "web". Contacts
        // added over it count against the member's day without touching the app under test.
        Socket socket = IO.socket(System.getProperty("bd.socket.url"));
        socket.connect();
        socket.emit("auth", new JSONObject().put("user_id", id).put("source", "web"));
        // Each emit with bc false adds one of five seeded members as a contact.
        for (String friend : new String[]{"seed_sara", "seed_karin", "seed_lars", "seed_johan", "seed_erik"}) {
            socket.emit("add_contact", new JSONObject().put("from", id).put("to", friend).put("bc", false));
        }
        // The emits are asynchronous, so the socket is disconnected only once the server lists all
        // 5 contacts.
        waitFor("five contacts", () -> call("GET", "contacts/" + id, token("limit@test.example", "Test1234"))
                .getAsJsonObject("Result").getAsJsonArray("normal_contacts").size() == 5);
        socket.disconnect();
        // Anna would be a sixth new contact, so the flirt brings up the upgrade dialog with the
        // limit text, and "yes" leads to the plans screen.
        flirtToAnna("limit@test.example");
        waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "today's limit of new contacts"));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        next(BDPriceAndPlansActivity.class);
    }

    @Test
    public void flirtOverTheDailyFlirtsIsRefusedWithTheServersReason() {
        String id = signUp("flirts@test.example", "M", "F", "1979-08-08", STOCKHOLM_LAT, STOCKHOLM_LON);
        String mine = token("flirts@test.example", "Test1234");
        // Three flirts are posted straight to the API, each with the _id of the first preset
        // message. This uses up the day's flirts before the app sends a fourth one.
        for (String friend : new String[]{"seed_sara", "seed_karin", "seed_maria"})
            call("POST", "users/" + friend + "/flirt", mine, "flirt_message_id",
                    call("GET", "flirtmessages", mine).getAsJsonArray("flirtmessages").get(0).getAsJsonObject().get("_id").getAsString());
        BDFlirtMessagesActivity flirts = flirtToAnna("flirts@test.example");
        // The refusal shows the server's reason as a toast.
        waitFor("the refusal", () -> "You have used today's flirts. Upgrade to send more.".equals(ShadowToast.getTextOfLatestToast()));
        // After a second of idling the flirt screen has still not finished, and the contacts stay
        // at the 3 flirted members, so Anna was not added.
        idle(1000);
        assertFalse(flirts.isFinishing());
        assertEquals(3, call("GET", "contacts/" + id, mine).getAsJsonObject("Result").getAsJsonArray("normal_contacts").size());
    }
}
