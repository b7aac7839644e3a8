/*
 * Robolectric tests for the settings menu and the screens it opens: blocked members, notification
 * switches, language, inviting friends, support, and pausing or deleting the account. A last test
 * covers the install referrer and the tracker's calls. Set-up and checks call the test server
 * directly through `api`, authorised with the member's token. Results are read from
 * `server.recorded(kind)`, usually by counting the records before an action and comparing after
 * it, so earlier tests' records do not interfere. The `@After` method resets the static app
 * language, because one test switches it to Swedish.
 */
package com.ralrolia.blinddate;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.screens.BDBlockedUsersActivity;
import com.ralrolia.blinddate.screens.BDChangePasswordActivity;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;
import com.ralrolia.blinddate.screens.BDInviteFriendsActivity;
import com.ralrolia.blinddate.screens.BDLanguageSettingsActivity;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;
import com.ralrolia.blinddate.screens.BDPrivacySettingsActivity;
import com.ralrolia.blinddate.screens.BDSignupActivity;
import com.ralrolia.blinddate.screens.BDSupportActivity;
import com.ralrolia.blinddate.screens.BDWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.ralrolia.blinddate.PlansTest.alert;
import static com.ralrolia.blinddate.PlansTest.newMember;
import static com.ralrolia.blinddate.PlansTest.openSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu and its screens, closing the account, and the background tracking. */
public class SettingsTest extends AppTestBase {

    /** Calls the stand-in's API as the member (test set-up and checks). */
    static JsonObject api(String email, String method, String path, FormBody form) {
        // The response sits in try-with-resources so it is closed on every path. A null form suits
        // GET, and the token is fetched for the fixed password all test members share.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("bd.api.url") + path)
                .header("Authorization", "Bearer " + token(email, "Test1234")).method(method, form).build()).execute()) {
            // The body must be a JSON object, otherwise `getAsJsonObject` throws.
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The class of the next screen the app asked for, not started. */
    private static String nextAsked() {
        // `getNextStartedActivity` removes the intent it returns from Robolectric's queue, so each
        // call reports a different request, or null when none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theSettingsMenuOpensEachScreenAndTheFaq() {
        BDMainActivity main = launchAs("anna@seed.example", "Test1234");
        openSetting(main, R.id.layout_privacy_settings);
        assertEquals(BDPrivacySettingsActivity.class.getName(), nextAsked());
        // `rows` and `screens` are parallel: the row at each index must ask for the screen class
        // at the same index.
        int[] rows = {R.id.layout_personality_test, R.id.layout_blocked_user, R.id.layout_subscribe, R.id.layout_support,
                R.id.layout_invite, R.id.layout_change_language, R.id.layout_change_password, R.id.layout_close_account};
        Class<?>[] screens = {BDPersonalityTestActivity.class, BDBlockedUsersActivity.class, BDPriceAndPlansActivity.class,
                BDSupportActivity.class, BDInviteFriendsActivity.class, BDLanguageSettingsActivity.class,
                BDChangePasswordActivity.class, BDCloseAccountActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextAsked());
        }
        main.findViewById(R.id.layout_faq).performClick();
        // Unlike the rows above, the FAQ screen is actually started so that its header and loaded
        // page can be checked.
        BDWebViewActivity faq = next(BDWebViewActivity.class);
        assertTrue(shows(faq.findViewById(R.id.text_header), "FAQ"));
        assertEquals("https://www.appmaker.example/faq-for-app.php", shadowOf((WebView) faq.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() {
        String email = newMember("block");
        // The block is made through the server before login, so the list screen has to load it
        // from the server.
        api(email, "POST", "user/seed_erik/block", new FormBody.Builder().add("reason", "").build());
        BDMainActivity main = launchAs(email, "Test1234");
        openSetting(main, R.id.layout_blocked_user);
        BDBlockedUsersActivity blocked = next(BDBlockedUsersActivity.class);
        RecyclerView list = (RecyclerView) blocked.findViewById(R.id.recycler_view_blocklist);
        waitFor("the blocked members", () -> list.getChildCount() == 1);
        assertTrue(shows(list, "Erik"));
        list.getChildAt(0).performClick();
        // Tapping a blocked member shows a confirmation alert, and its yes button does the
        // unblock.
        waitFor("the unblock", () -> !alert().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        waitFor("the list again", () -> blocked.findViewById(R.id.layout_error_no_results).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());
        // The server's own list must be empty too, not just the screen's.
        assertEquals(0, api(email, "GET", "users/blocked", null).getAsJsonObject("data").getAsJsonArray("users").size());
    }

    /** Whether the app's please-wait dialog is showing. */
    private static boolean waiting() {
        // The please-wait dialog is recognised by its `image_login` view, and only dialogs still
        // showing count.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.image_login) != null);
    }

    private static void blockNewMember(String email) {
        // Each call signs up a fresh member and blocks them, so every call adds exactly one
        // blocked entry.
        String other = server.member(newMember("blocked")).get("_id").getAsString();
        api(email, "POST", "user/" + other + "/block", new FormBody.Builder().add("reason", "").build());
    }

    @Test
    public void theBlindDateHourReloadsTheBlockedListAndScrollingOnAddsNoneTwice() {
        String email = newMember("blocks");
        // Twenty-one blocked members are enough that scrolling to the end of the list later asks
        // for a next page.
        for (int i = 0; i < 21; i++) blockNewMember(email);
        BDMainActivity main = launchAs(email, "Test1234");
        startChatService();
        openSetting(main, R.id.layout_blocked_user);
        RecyclerView list = (RecyclerView) next(BDBlockedUsersActivity.class).findViewById(R.id.recycler_view_blocklist);
        waitFor("the blocked members", () -> list.getAdapter().getItemCount() == 21);
        list.scrollBy(0, 10);
        idle(300);
        blockNewMember(email);
        // Switching the server to the blind-date hour makes the app reload the list, which must
        // then hold 22 entries. Scrolling to the end afterwards must still leave 22, so the next
        // page adds no entry twice.
        server.setBlindDateHour(true);
        waitFor("the list reloaded", () -> list.getAdapter().getItemCount() == 22 && !waiting());
        list.scrollBy(0, 10000);
        waitFor("the next page", () -> !waiting());
        assertEquals(22, list.getAdapter().getItemCount());
    }

    /** The member's notification settings at the stand-in: alias, phone|mail. */
    private static boolean setting(String email, String alias, String kind) {
        // Looks up the entry whose `alias` matches and returns the boolean under `kind`, either
        // `phone` or `mail`. An unknown alias throws an `AssertionError` naming it.
        for (JsonElement e : api(email, "GET", "users/notifications?lang=en", null).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("alias").getAsString().equals(alias)) {
                return e.getAsJsonObject().getAsJsonObject("value").get(kind).getAsBoolean();
            }
        }
        throw new AssertionError(alias);
    }

    @Test
    public void notificationSwitchesAreSavedAndShownAgain() {
        String email = newMember("notify");
        BDMainActivity main = launchAs(email, "Test1234");
        openSetting(main, R.id.layout_privacy_settings);
        BDPrivacySettingsActivity privacy = next(BDPrivacySettingsActivity.class);
        LinearLayout rows = (LinearLayout) privacy.findViewById(R.id.layout_settngs_container);
        // Five rows are expected; row 2 is profile visitors and row 4 is newsletters.
        waitFor("the settings", () -> rows.getChildCount() == 5);
        // visitors: phone on, mail off
        View visitors = rows.getChildAt(2);
        assertTrue(shows(visitors, "Someone visited my profile"));
        assertTrue(((CheckBox) visitors.findViewById(R.id.img_phone)).isChecked());
        assertFalse(((CheckBox) visitors.findViewById(R.id.img_email)).isChecked());
        visitors.findViewById(R.id.img_email).performClick();
        waitFor("the mail setting", () -> setting(email, "visitors", "mail"));
        // Saving rebuilds the rows, so the test waits for a new view at index 2 and taps that one
        // instead of the replaced view.
        waitFor("the list again", () -> rows.getChildAt(2) != visitors);
        rows.getChildAt(2).findViewById(R.id.img_phone).performClick();
        waitFor("the phone setting", () -> !setting(email, "visitors", "phone"));
        // the newsletters have no phone switch
        assertEquals(View.INVISIBLE, rows.getChildAt(4).findViewById(R.id.img_phone).getVisibility());

        // Going back and reopening the screen shows that the switches are loaded from the saved
        // values.
        privacy.findViewById(R.id.button_back).performClick();
        main.findViewById(R.id.layout_privacy_settings).performClick();
        LinearLayout again = (LinearLayout) next(BDPrivacySettingsActivity.class).findViewById(R.id.layout_settngs_container);
        waitFor("the settings", () -> again.getChildCount() == 5);
        assertTrue(((CheckBox) again.getChildAt(2).findViewById(R.id.img_email)).isChecked());
        assertFalse(((CheckBox) again.getChildAt(2).findViewById(R.id.img_phone)).isChecked());
    }

    @After
    public void english() {
        // The language is a static field, so it is reset after every test to keep a Swedish
        // setting from reaching later ones.
        BDConstants.LANGUAGE = BDConstants.LANGUAGE_ENGLISH;
    }

    @Test
    public void swedishIsSavedTheStringsFollowAndTheServerAndPushAreTold() {
        String email = newMember("lang");
        BDMainActivity main = launchAs(email, "Test1234");
        openSetting(main, R.id.layout_change_language);
        BDLanguageSettingsActivity language = next(BDLanguageSettingsActivity.class);
        LinearLayout rows = (LinearLayout) language.findViewById(R.id.layout_settngs_container);
        assertTrue(((CheckedTextView) rows.getChildAt(0).findViewById(R.id.text_desc)).isChecked());
        // The device registrations are counted first, so the wait below only passes once this
        // language change has sent a new one.
        int devices = server.recorded("device").size();
        rows.getChildAt(1).findViewById(R.id.text_desc).performClick();
        waitFor("the new language", () -> shows(language.findViewById(R.id.text_header), "Språk"));
        assertTrue(((CheckedTextView) rows.getChildAt(1).findViewById(R.id.text_desc)).isChecked());
        assertEquals("sv", server.member(email).get("app_lang").getAsString());
        waitFor("the push registration", () -> server.recorded("device").size() > devices);
        JsonObject device = server.recorded("device").get(server.recorded("device").size() - 1);
        assertEquals(server.member(email).get("_id").getAsString(), device.get("member").getAsString());
        assertEquals("sv", device.get("lang").getAsString());
        // the next screens speak Swedish: the FAQ comes from the Swedish site
        main.findViewById(R.id.layout_faq).performClick();
        BDWebViewActivity faq = next(BDWebViewActivity.class);
        assertTrue(shows(faq.findViewById(R.id.text_header), "Vanliga frågor"));
        assertEquals("https://se.appmaker.example/faq-for-app.php", shadowOf((WebView) faq.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void choosingALanguageOfflineShowsTheNetworkErrorOnTheScreen() {
        BDMainActivity main = launchAs(newMember("offline"), "Test1234");
        openSetting(main, R.id.layout_change_language);
        BDLanguageSettingsActivity language = next(BDLanguageSettingsActivity.class);
        // With no active network, the app sees the device as offline before the language is
        // tapped.
        shadowOf((ConnectivityManager) language.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((LinearLayout) language.findViewById(R.id.layout_settngs_container)).getChildAt(1).findViewById(R.id.text_desc).performClick();
        LinearLayout error = (LinearLayout) language.findViewById(R.id.layout_network_error_container);
        // The screen shows one error view carrying the no-connection label, rather than an alert.
        waitFor("the network error", () -> error.getChildCount() == 1 && shows(error, language.getString(R.string.label_no_connection)));
    }

    /** The device's contacts, as the contacts provider answers the picker's Uri. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("7")) {
                cursor.addRow(new Object[]{"7", "Bo Berg", "bo.berg@friend.example"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aFriendPickedFromTheContactsIsInvited() {
        // Registers the provider under the contacts authority, so queries on picked-contact Uris
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        BDMainActivity main = launchAs("sara@seed.example", "Test1234");
        openSetting(main, R.id.layout_invite);
        BDInviteFriendsActivity invite = next(BDInviteFriendsActivity.class);
        // the host asks for the contacts permission and the user allows it
        invite.findViewById(R.id.contact_icon).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(invite).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not deliver the permission answer itself, so the test calls the
        // callback with the same request code the screen asked with.
        invite.onRequestPermissionsResult(shadowOf(invite).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the contact picker returns the chosen e-mail entry
        Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, pick.getType());
        // The returned Uri ends in "7", the one id the provider answers with a row.
        shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("Bo Berg", ((EditText) invite.findViewById(R.id.friends_name)).getText().toString());
        assertEquals("bo.berg@friend.example", ((EditText) invite.findViewById(R.id.friends_email)).getText().toString());
        // The pause lets any work started by the picked contact finish before the invite is sent.
        idle(1000);
        invite.findViewById(R.id.button_invite).performClick();
        waitFor("the invitation", () -> !alert().isEmpty());
        JsonObject sent = server.recorded("invite").get(server.recorded("invite").size() - 1);
        assertEquals("bo.berg@friend.example", sent.get("email").getAsString());
        assertEquals("Bo Berg", sent.get("name").getAsString());
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aTypedInvitationNeedsAValidAddress() {
        BDMainActivity main = launchAs("sara@seed.example", "Test1234");
        openSetting(main, R.id.layout_invite);
        BDInviteFriendsActivity invite = next(BDInviteFriendsActivity.class);
        // Counting first lets the test prove that the invalid address sends nothing.
        int invites = server.recorded("invite").size();
        ((EditText) invite.findViewById(R.id.friends_name)).setText("Lo");
        ((EditText) invite.findViewById(R.id.friends_email)).setText("lo@nowhere");
        invite.findViewById(R.id.button_invite).performClick();
        idle(1000);
        assertEquals(invites, server.recorded("invite").size());
        ((EditText) invite.findViewById(R.id.friends_email)).setText("lo@friend.example");
        invite.findViewById(R.id.button_invite).performClick();
        waitFor("the invitation", () -> server.recorded("invite").size() == invites + 1);
        // The record at the old count's index is the first invitation added by this test.
        assertEquals("lo@friend.example", server.recorded("invite").get(invites).get("email").getAsString());
    }

    @Test
    public void anInvitationThatGetsNoAnswerEndsTheWaitWithTheServiceError() {
        BDMainActivity main = launchAs("sara@seed.example", "Test1234");
        openSetting(main, R.id.layout_invite);
        BDInviteFriendsActivity invite = next(BDInviteFriendsActivity.class);
        ((EditText) invite.findViewById(R.id.friends_name)).setText("Lo");
        ((EditText) invite.findViewById(R.id.friends_email)).setText("lo@friend.example");
        // The server leaves requests to `recommend` unanswered; the `finally` clears this even
        // when the wait fails.
        server.setUnanswered("recommend");
        try {
            invite.findViewById(R.id.button_invite).performClick();
            waitFor("the error", () -> alert().equals(invite.getString(R.string.service_error)));
        } finally {
            server.setUnanswered(null);
        }
        // Once the error shows, the please-wait dialog must be gone.
        assertFalse(waiting());
    }

    /** The first list view the app put on the screen (a DialogPlus list). */
    private static ListView list(View view) {
        // Searches the view tree depth first and returns the first visible `ListView`, or null
        // when there is none.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void supportFeedbackIsSentWithItsSubject() {
        BDMainActivity main = launchAs("johan@seed.example", "Test1234");
        openSetting(main, R.id.layout_support);
        BDSupportActivity support = next(BDSupportActivity.class);
        int tickets = server.recorded("support").size();
        ((EditText) support.findViewById(R.id.edit_text_email)).setText("johan@seed.example");
        ((EditText) support.findViewById(R.id.edit_text_message)).setText("Where is my receipt?");
        support.findViewById(R.id.button_submit).performClick();
        // A missing subject is refused with a toast before any request is made.
        assertEquals(support.getString(R.string.text_blank_subject), ShadowToast.getTextOfLatestToast());

        support.findViewById(R.id.text_subject).performClick();
        idle(500);
        ListView subjects = list(support.getWindow().getDecorView());
        // Position 2 and id 2 select the third subject, which the next lines check as the payment
        // subject.
        subjects.performItemClick(subjects.getChildAt(2), 2, 2);
        idle(500);
        assertTrue(shows(support.findViewById(R.id.text_subject), "Payment and plans"));
        support.findViewById(R.id.button_submit).performClick();
        waitFor("the feedback", () -> server.recorded("support").size() == tickets + 1);
        // The record at the old count's index is the ticket this test sent.
        JsonObject ticket = server.recorded("support").get(tickets);
        assertEquals("en", ticket.get("lang").getAsString());
        assertEquals("android", ticket.get("platform").getAsString());
        assertEquals("en", ticket.get("language").getAsString());
        assertEquals("Payment and plans", ticket.get("subject").getAsString());
        assertEquals("Where is my receipt?", ticket.get("description").getAsString());
        assertEquals("johan@seed.example", ticket.get("email").getAsString());
        waitFor("the thanks", () -> support.getString(R.string.text_support_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful send clears the message field.
        assertEquals("", ((EditText) support.findViewById(R.id.edit_text_message)).getText().toString());
    }

    /** The close-account page that holds the view. */
    private static View page(BDCloseAccountActivity close, int id) {
        // Returns the first pager child that contains the view. If none does, the error names the
        // view's resource entry.
        ViewGroup pager = (ViewGroup) close.findViewById(R.id.close_account_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + close.getResources().getResourceEntryName(id));
    }

    /** Pages 1-4: pause or delete, the reason, the rating and review, refused on page 4 while blank; returns page 4. */
    private static View closeAccount(BDCloseAccountActivity close, int pauseOrDelete) {
        page(close, pauseOrDelete).findViewById(pauseOrDelete).performClick();
        idle(1000);
        page(close, R.id.text_expensive).findViewById(R.id.text_expensive).performClick();
        idle(1000);
        View review = page(close, R.id.edit_text_review);
        ((RatingBar) review.findViewById(R.id.rating_bar)).setRating(3.5f);
        review.findViewById(R.id.button_continue).performClick();
        idle(1000);
        ViewPager pager = (ViewPager) close.findViewById(R.id.close_account_pager);
        // Item 3 is the fourth page, the password confirmation.
        assertEquals(3, pager.getCurrentItem());
        View confirm = page(close, R.id.edit_text_password);
        // a review is needed: page 4 refuses a blank one and sends nothing
        int closes = server.recorded("close").size();
        ((EditText) confirm.findViewById(R.id.edit_text_password)).setText("Test1234");
        confirm.findViewById(R.id.button_continue).performClick();
        assertEquals(close.getString(R.string.error_signup_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(closes, server.recorded("close").size());
        // `layout_number3` leads back to the review page so the missing review can be typed.
        close.findViewById(R.id.layout_number3).performClick();
        idle(1000);
        ((EditText) review.findViewById(R.id.edit_text_review)).setText("Found my match");
        review.findViewById(R.id.button_continue).performClick();
        idle(1000);
        assertEquals(3, pager.getCurrentItem());
        return confirm;
    }

    @Test
    public void deletingTheAccountLogsOutToLogin() {
        String email = newMember("delete");
        BDMainActivity main = launchAs(email, "Test1234");
        String id = server.member(email).get("_id").getAsString();
        openSetting(main, R.id.layout_close_account);
        View confirm = closeAccount(next(BDCloseAccountActivity.class), R.id.button_delete_account);
        ((EditText) confirm.findViewById(R.id.edit_text_password)).setText("Test1234");
        confirm.findViewById(R.id.button_continue).performClick();
        waitFor("the goodbye", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text_ok) != null);
        JsonObject closed = server.recorded("close").get(server.recorded("close").size() - 1);
        assertEquals(id, closed.get("member").getAsString());
        assertEquals("delete", closed.get("action").getAsString());
        assertEquals(main.getString(R.string.label_close_reason_expensive), closed.get("reason").getAsString());
        // The 3.5 stars set in `closeAccount` reach the server as the rating "4".
        assertEquals("4", closed.get("rate").getAsString());
        assertEquals("Found my match", closed.get("review").getAsString());
        // After a delete the server no longer knows the member.
        assertEquals(null, server.member(email));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_ok).performClick();
        next(BDLoginActivity.class);
        // Logging out clears the saved login token.
        assertEquals("", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""));
    }

    @Test
    public void pausingTheAccountNeedsThePassword() {
        String email = newMember("pause");
        BDMainActivity main = launchAs(email, "Test1234");
        openSetting(main, R.id.layout_close_account);
        View confirm = closeAccount(next(BDCloseAccountActivity.class), R.id.button_pause_account);
        int closes = server.recorded("close").size();
        ((EditText) confirm.findViewById(R.id.edit_text_password)).setText("wrong one");
        confirm.findViewById(R.id.button_continue).performClick();
        waitFor("the refusal", () -> !alert().isEmpty());
        assertEquals(closes, server.recorded("close").size());
        ((EditText) confirm.findViewById(R.id.edit_text_password)).setText("Test1234");
        confirm.findViewById(R.id.button_continue).performClick();
        waitFor("the pause", () -> server.recorded("close").size() == closes + 1);
        assertEquals("pause", server.recorded("close").get(closes).get("action").getAsString());
        waitFor("the goodbye", () -> ShadowDialog.getLatestDialog().findViewById(R.id.text_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.text_ok).performClick();
        next(BDLoginActivity.class);
    }

    private static String text(JsonObject o, String key) {
        // An absent key gives null, so the callers compare with the literal first to stay
        // null-safe.
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    @Test
    public void theStartTheInstallReferrerAndTheRegisterEventReachAnalyticsAndTheTracker() {
        launch();
        // Sends the broadcast that carries the install referrer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friends&utm_campaign=spring"));
        idle(100);
        // The referrer must be saved in the analytics shared preferences.
        assertEquals("utm_source=friends&utm_campaign=spring", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.google.android.gms.analytics.standin", 0).getString("referrer", null));
        // the app's start posts the tracker's start-up call
        waitFor("the tracker's start", () -> server.recorded("tracking").stream().anyMatch(t -> t.get("path").getAsString().equals("init")));
        waitFor("the install post", () -> server.recorded("tracking").stream().anyMatch(t -> t.get("path").getAsString().equals("install")
                && "utm_source=friends&utm_campaign=spring".equals(text(t.getAsJsonObject("body"), "referrer"))));
        // the device's id is its own, not the Wi-Fi address that Android gives every app in place of the real one
        assertNotEquals("WIFIMAC:02:00:00:00:00:00", text(server.recorded("tracking").stream()
                .filter(t -> t.get("path").getAsString().equals("install")).reduce((a, b) -> b).get().getAsJsonObject("body"), "openudid"));
        // a sign-up is tracked as "Register"
        BDLoginActivity login = next(BDLoginActivity.class);
        // The tracking checks end with a full sign-up through the app's own screens.
        login.findViewById(R.id.hyperlink_signup).performClick();
        BDSignupActivity signup = next(BDSignupActivity.class);
        ((CheckBox) signup.findViewById(R.id.radio_button_male1)).setChecked(true);
        ((CheckBox) signup.findViewById(R.id.checkbox_button_female2)).setChecked(true);
        // The first page takes the member's gender and preferred gender. The pause lets the next
        // page appear.
        signup.findViewById(R.id.button_next).performClick();
        idle(1000);
        ((EditText) signup.findViewById(R.id.edit_text_firstname)).setText("Nils");
        ((EditText) signup.findViewById(R.id.edit_text_lastname)).setText("Nyman");
        String email = "register" + System.nanoTime() + "@test.example";
        ((EditText) signup.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) signup.findViewById(R.id.edit_text_password)).setText("Nils5678");
        ((EditText) signup.findViewById(R.id.edit_text_loc)).setText("11122");
        // Opens the date picker; its OK button accepts the preselected date.
        signup.findViewById(R.id.edit_text_dob).performClick();
        idle(500);
        ((android.app.DialogFragment) signup.getFragmentManager().findFragmentByTag("DatePickerDialog")).getDialog()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        signup.findViewById(R.id.edit_text_country).performClick();
        idle(500);
        ListView countries = list(signup.getWindow().getDecorView());
        // Picks the first country in the list.
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        ((CheckBox) signup.findViewById(R.id.check_box_tnc)).setChecked(true);
        signup.findViewById(R.id.button_next).performClick();
        // The sign-up event is recognised by the `event` path and the name "Register" in its
        // query.
        waitFor("the register event", () -> server.recorded("tracking").stream().anyMatch(t -> t.get("path").getAsString().equals("event")
                && "Register".equals(text(t.getAsJsonObject("query"), "event_name"))));
        // The server now holds the member under the new address, with the first name that was
        // typed.
        assertEquals("Nils", server.member(email).get("name").getAsString());
    }
}
