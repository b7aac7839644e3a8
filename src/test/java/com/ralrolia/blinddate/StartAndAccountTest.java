/*
 * Drives the app's account flows end to end under Robolectric: each test starts from launch(),
 * launchAs() or loginScreen(), taps views by id, and then checks the dialogs, started activities
 * and shared preferences that result, along with the records the `server` object holds. Several
 * tests change shared static state: the BDKeyValueMapping strings, BDConstants.schemaString,
 * BDMyModal's instance, and the server's version, failure and token settings. Server settings are
 * restored in finally blocks because they outlive a single test. The private helpers at the end
 * cover the repeated steps: finding a showing dialog by its text, checking for the please-wait
 * spinner, picking a date or list row, dragging a seek bar, and reading the member's own profile
 * over HTTP with the stored token.
 */
package com.ralrolia.blinddate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDKeyValueMapping;
import com.ralrolia.blinddate.screens.BDChangePasswordActivity;
import com.ralrolia.blinddate.screens.BDFacebookSignUpActivity;
import com.ralrolia.blinddate.screens.BDForgotPasswordActivity;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDMyModal;
import com.ralrolia.blinddate.screens.BDResetPasswordActivity;
import com.ralrolia.blinddate.screens.BDSignupActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up, log-in (e-mail and Facebook), sign-up, passwords and log-out, each driven from the app's start against the
 * backend stand-in.
 */
public class StartAndAccountTest extends AppTestBase {

    // The version check offers an update (a major one can't be passed), then catalogs, then Login without a token.
    @Test
    public void startUpOffersUpdateThenLoadsCatalogsAndOpensLogin() {
        // Version 1.0.3 differs from the 1.0.1 restored in finally only in its last part, and the
        // test expects it to produce an update dialog that can be skipped.
        server.setLatestVersion("1.0.3");
        // Both mappings are set to "{}" so that the contains checks below can only pass if this
        // start-up loaded the catalogs again.
        BDKeyValueMapping.mappingEn = BDKeyValueMapping.mappingSw = "{}";
        try {
            launch();
            Dialog update = dialog("1.0.3");
            // A cancelable dialog is the optional update; the forced one below must not be
            // cancelable.
            assertTrue(shadowOf(update).isCancelable());
            ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Once the negative button dismisses the dialog, start-up goes on, and with no token
            // stored it ends on Login.
            next(BDLoginActivity.class);
            assertTrue(BDKeyValueMapping.mappingEn.contains("Swedish") && BDKeyValueMapping.mappingSw.contains("Svenska"));

            // Version 2.0.0 changes the first part of the version, which the test expects to make
            // the update forced.
            server.setLatestVersion("2.0.0");
            launch();
            Dialog forced = dialog("2.0.0");
            assertFalse(shadowOf(forced).isCancelable());
            // With the negative button hidden and the dialog not cancelable, the forced update has
            // no way to skip it.
            assertFalse(((AlertDialog) forced).getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            ((AlertDialog) forced).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The short idle lets the click's work run before the started activities are read.
            idle(100);
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The positive button opens the store listing through a market: URI that carries this
            // app's package id.
            assertEquals("market://details?id=com.ralrolia.blinddate", store.getDataString());
            idle(2000);
            // After a further 2000 ms no other activity has started, so the forced path stops at
            // the store instead of going on to Login.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // once the update is installed, the check offers nothing and the start goes on to Login
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "2.0.0";
            // The installed version name now equals the latest one, so the check offers nothing
            // and the same start reaches Login.
            launch();
            next(BDLoginActivity.class);
        } finally {
            // The default version is restored even when an assertion fails, so the next test does
            // not start under a forced update.
            server.setLatestVersion("1.0.1");
        }
    }

    // A reply whose status is not a success, at the log-in or the contacts, shows the service error with
    // the progress gone, on the start with a token, the e-mail and Facebook log-ins, and the log-in's last step.
    @Test
    public void failedStatusRepliesShowTheServiceErrorWithTheProgressGone() {
        // Logging erik in first stores a token, so the first launch below takes the start-up path
        // that has a token.
        launchAs("erik@seed.example", "Test1234");
        // Every failing case must show this same service_error text.
        String error = RuntimeEnvironment.getApplication().getString(R.string.service_error);
        try {
            // Only the contacts request fails here; with a token, start-up reaches it and must
            // show the error.
            server.failWithStatus("GET contacts/:id");
            launch();
            dialog(error).dismiss();

            // Clearing the preferences removes the token, so loginScreen() opens Login. The
            // contacts failure still stands, so the e-mail log-in now fails at its last step.
            BDConstants.sharedPrefUtils.resetAll();
            BDLoginActivity login = loginScreen();
            type(login, R.id.edit_text_email, "erik@seed.example");
            type(login, R.id.edit_text_password, "Test1234");
            login.findViewById(R.id.button_login).performClick();
            dialog(error).dismiss();
            // The spinner must be gone on the error path, not only the error shown.
            assertFalse(busy());

            // Moving the failure to authenticate makes the same button fail at the log-in's first
            // request.
            server.failWithStatus("POST users/authenticate");
            login.findViewById(R.id.button_login).performClick();
            dialog(error).dismiss();
            assertFalse(busy());

            // Moving the failure to the Facebook register request covers that log-in. The dialog
            // is left open because nothing follows it.
            server.failWithStatus("POST users/fb-register");
            facebookSignIn(login);
            dialog(error);
            assertFalse(busy());
        } finally {
            // Passing null clears the failure, so later tests see normal replies.
            server.failWithStatus(null);
        }
    }

    // With a stored token the start-up chain loads captions, my profile, the blind-date-hours flag and contacts, then Main.
    @Test
    public void startUpWithTokenLoadsTheSessionThenOpensMain() {
        launchAs("erik@seed.example", "Test1234");
        // Blanking the schema and the profile singleton, and asserting the flag is still false,
        // means the assertions below can only pass if this launch reloaded each of them.
        BDConstants.schemaString = "";
        BDMyModal.setInstance(null);
        assertFalse(BDConstants.IS_BLIND_DATE_HOURS);
        server.setBlindDateHour(true);
        launch();
        next(BDMainActivity.class);
        // The captions schema is checked through one caption it must contain.
        assertTrue(BDConstants.schemaString.contains("Personal details"));
        assertEquals("Erik", BDMyModal.getInstance().get("name").getAsString());
        assertTrue(BDConstants.IS_BLIND_DATE_HOURS);
    }

    // At the start, an answer that breaks off before its end, from the API host or the chat host, shows the service error.
    @Test
    public void startUpAnswerThatBreaksOffShowsTheServiceError() {
        launchAs("erik@seed.example", "Test1234");
        // Each pass breaks off one path's answer and launches again: first the users request on
        // the API host, then the blind-date-hour check on the chat host.
        for (String path : new String[]{"users", "is_blinddate_hour_running/se"}) {
            server.cutShort(path);
            launch();
            dialog(RuntimeEnvironment.getApplication().getString(R.string.service_error)).dismiss();
        }
    }

    // E-mail log-in: a wrong password shows the server's message; the right one stores the session and Main shows the member.
    @Test
    public void emailLogInStoresTheSessionAndShowsTheMember() {
        BDLoginActivity login = loginScreen();
        type(login, R.id.edit_text_email, "anna@seed.example");
        type(login, R.id.edit_text_password, "Wrong123");
        login.findViewById(R.id.button_login).performClick();
        dialog("Wrong e-mail or password");
        // pref() returns "" for a missing key, so an empty token means the failed log-in stored
        // nothing.
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN));

        type(login, R.id.edit_text_password, "Test1234");
        login.findViewById(R.id.button_login).performClick();
        BDMainActivity main = next(BDMainActivity.class);
        // The server's own record gives the id and photo that the stored preferences must match.
        JsonObject anna = server.member("anna@seed.example");
        assertEquals("Anna", ((TextView) main.findViewById(R.id.text_user_profile)).getText().toString());
        assertEquals(anna.get("_id").getAsString(), pref(BDConstants.SHARED_PREF_KEY_MY_ID));
        assertEquals(anna.getAsJsonObject("profile_photo").get("image").getAsString(), pref(BDConstants.SHARED_PREF_KEY_MY_IMAGE));
        assertEquals("F", pref(BDConstants.SHARED_PREF_KEY_MY_GENDER));
        assertFalse(pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN).isEmpty());
    }

    // The log-in form: an empty or malformed e-mail, or an empty password, is refused by the screen before any request.
    @Test
    public void logInFormRefusesEmptyOrMalformedEmailAndEmptyPassword() {
        BDLoginActivity login = loginScreen();
        EditText email = (EditText) login.findViewById(R.id.edit_text_email), password = (EditText) login.findViewById(R.id.edit_text_password);
        // The password is filled first so that the first error can only come from the empty
        // e-mail.
        password.setText("Test1234");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        // "anna@seed" has no dot in its domain part, and the screen refuses it as malformed.
        email.setText("anna@seed");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        email.setText("anna@seed.example");
        // A password of one space counts as empty.
        password.setText(" ");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        idle(1000);
        // After a second of idling no dialog has ever shown, neither spinner nor error, so no
        // request was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN));
    }

    // A new Facebook member completes the profile on BDFacebookSignUpActivity, then Main; next time straight to Main.
    @Test
    public void facebookLogInOfANewMemberCompletesTheProfileThenOpensMain() {
        BDLoginActivity login = loginScreen();
        facebookSignIn(login);
        BDFacebookSignUpActivity signUp = next(BDFacebookSignUpActivity.class);
        // The Facebook id comes from the sign-in result and is passed to the sign-up screen in the
        // intent.
        assertEquals("100000000000001", signUp.getIntent().getStringExtra(BDConstants.INTENT_PARAM_FB_ID));
        idle(500);
        // Facebook supplied the gender, so its choice is hidden and the field already holds
        // "male".
        assertEquals(View.GONE, signUp.findViewById(R.id.layoutGender).getVisibility());
        assertEquals("male", ((TextView) signUp.findViewById(R.id.edit_text_gender)).getText().toString());

        // Submitting before the required choices are filled gives error_signup_invalid.
        signUp.findViewById(R.id.button_login).performClick();
        dialog(signUp.getString(R.string.error_signup_invalid)).dismiss();

        // The eye icon beside the date of birth opens a popup with the sign-up tooltip.
        signUp.findViewById(R.id.img_eye_dob).performClick();
        idle(500);
        assertTrue(shows(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                signUp.getString(R.string.text_tooltip_signup)));
        signUp.findViewById(R.id.checkbox_button_female2).performClick();
        // Dragging to the full width sets the top of the age range. It reads "100+" on screen and
        // is stored as 101, as checked below.
        drag(signUp.findViewById(R.id.range_age), 1f);
        assertEquals("100+", ((TextView) signUp.findViewById(R.id.text_age_range_max)).getText().toString());
        // Months are zero-based as in Calendar, so MARCH gives the "1990-03-07" prefix checked
        // below.
        pickDate(signUp, 1990, Calendar.MARCH, 7);
        type(signUp, R.id.edit_text_loc, "11122");
        signUp.findViewById(R.id.edit_text_country).performClick();
        // Row 1 is the second row of the country list, and the test expects it to be US.
        pickListRow(signUp, 1);
        assertEquals("US", ((TextView) signUp.findViewById(R.id.edit_text_country)).getText().toString());
        signUp.findViewById(R.id.button_login).performClick();
        BDMainActivity main = next(BDMainActivity.class);
        // the server took the name, e-mail and gender from the Facebook account
        waitFor("the header", () -> shows(main.findViewById(R.id.text_user_profile), "Alex"));
        JsonObject me = me();
        assertEquals("alex.lind@example.com", me.get("email").getAsString());
        assertTrue(me.get("is_completed").getAsBoolean());
        assertEquals("US", me.get("country_code").getAsString());
        assertEquals("F", me.get("pref_gender").getAsString());
        assertEquals(101, me.get("pref_max_age").getAsInt());
        assertTrue(me.get("date_of_birth").getAsString().startsWith("1990-03-07"));
        assertEquals(me.get("_id").getAsString(), pref(BDConstants.SHARED_PREF_KEY_MY_ID));

        // Clearing the preferences and signing in with Facebook again now finds a completed
        // member, so the app goes straight to Main.
        BDConstants.sharedPrefUtils.resetAll();
        facebookSignIn(loginScreen());
        next(BDMainActivity.class);
    }

    // Sign-up pages 1 and 2 post the member, the success dialog ends sign-up, and the new member can log in.
    @Test
    public void emailSignUpCreatesAMemberWhoCanLogIn() {
        BDLoginActivity login = loginScreen();
        login.findViewById(R.id.hyperlink_signup).performClick();
        BDSignupActivity signUp = next(BDSignupActivity.class);
        signUp.findViewById(R.id.radio_button_male1).performClick();
        signUp.findViewById(R.id.checkbox_button_female2).performClick();
        signUp.findViewById(R.id.button_next).performClick();
        idle(500);
        type(signUp, R.id.edit_text_firstname, "Nils");
        type(signUp, R.id.edit_text_lastname, "Berg");
        type(signUp, R.id.edit_text_email, "nils@new.example");
        type(signUp, R.id.edit_text_password, "Nils5678");
        // A birth date 25 years back plus one day puts the 25th birthday tomorrow, so the profile
        // must show age 24, as checked at the end.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -25);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(signUp, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        type(signUp, R.id.edit_text_loc, "11122");
        signUp.findViewById(R.id.check_box_tnc).performClick();
        signUp.findViewById(R.id.button_next).performClick();
        Dialog done = dialog(signUp.getString(R.string.text_signup_complete));
        done.findViewById(R.id.text_yes).performClick();
        // The yes button of the success dialog ends sign-up by finishing the sign-up screen.
        assertTrue(signUp.isFinishing());
        JsonObject nils = server.member("nils@new.example");
        assertEquals("M", nils.get("gender").getAsString());
        assertEquals("F", nils.get("pref_gender").getAsString());
        // Only the date part is compared, formatted yyyy-MM-dd from the same Calendar.
        assertTrue(nils.get("date_of_birth").getAsString().startsWith(android.text.format.DateFormat.format("yyyy-MM-dd", birth).toString()));

        // the new member logs in with the password typed at sign-up
        type(login, R.id.edit_text_email, "nils@new.example");
        type(login, R.id.edit_text_password, "Nils5678");
        login.findViewById(R.id.button_login).performClick();
        BDMainActivity main = next(BDMainActivity.class);
        // my profile shows the age from that birth date: 24, the 25th birthday is tomorrow
        main.findViewById(R.id.drawer_item_profile).performClick();
        waitFor("my profile", () -> shows(main.findViewById(R.id.frame_layout), "Nils, 24"));
    }

    // Sign-up: page 1 wants both choices; page 2 wants the terms accepted, then every field right.
    @Test
    public void signUpPagesRefuseMissingChoicesTermsAndFields() {
        BDLoginActivity login = loginScreen();
        login.findViewById(R.id.hyperlink_signup).performClick();
        BDSignupActivity signUp = next(BDSignupActivity.class);
        // Only the member's own gender is chosen, and page 1 refuses to go on without the
        // preference as well.
        signUp.findViewById(R.id.radio_button_female1).performClick();
        signUp.findViewById(R.id.button_next).performClick();
        dialog(signUp.getString(R.string.error_signup_invalid)).dismiss();
        signUp.findViewById(R.id.checkbox_button_male2).performClick();
        signUp.findViewById(R.id.button_next).performClick();
        idle(500);
        type(signUp, R.id.edit_text_firstname, "Ida");
        type(signUp, R.id.edit_text_lastname, "Ek");
        type(signUp, R.id.edit_text_email, "ida@new");
        // Page 2 checks the terms first, so a bad e-mail is not yet reported here.
        signUp.findViewById(R.id.button_next).performClick();
        dialog(signUp.getString(R.string.error_signup_invalid_3)).dismiss();
        signUp.findViewById(R.id.check_box_tnc).performClick();
        signUp.findViewById(R.id.button_next).performClick();
        // With the terms accepted the fields are checked: the malformed "ida@new" is marked and
        // the general error shows.
        dialog(signUp.getString(R.string.error_signup_invalid_2)).dismiss();
        assertEquals(signUp.getString(R.string.error_invalid_email), ((EditText) signUp.findViewById(R.id.edit_text_email)).getError().toString());
        type(signUp, R.id.edit_text_email, "ida@new.example");
        signUp.findViewById(R.id.button_next).performClick();
        dialog(signUp.getString(R.string.error_signup_invalid_2)).dismiss();
        // Once the e-mail is valid, the empty date of birth is the next field marked.
        assertEquals(signUp.getString(R.string.error_field_required), ((EditText) signUp.findViewById(R.id.edit_text_dob)).getError().toString());
        // None of these refusals created a member on the server.
        assertNull(server.member("ida@new.example"));
    }

    // Forgot password sends a code; a wrong code is refused with the server's reason; the right one sets the new password.
    @Test
    public void forgotAndResetPasswordLetTheNewPasswordLogIn() {
        BDLoginActivity login = loginScreen();
        login.findViewById(R.id.hyperlink_forgot_password).performClick();
        BDForgotPasswordActivity forgot = next(BDForgotPasswordActivity.class);
        type(forgot, R.id.edit_text_email, "sara@seed.example");
        forgot.findViewById(R.id.button_send).performClick();
        Dialog sent = dialog("A code has been sent to your e-mail");
        // The spinner must be gone once the code-sent dialog shows.
        assertFalse(busy());
        sent.findViewById(R.id.text_yes).performClick();
        BDResetPasswordActivity reset = next(BDResetPasswordActivity.class);
        String code = server.lastCode("sara@seed.example");
        // Of the two six-digit strings, the one that differs from the real code is chosen, so this
        // code is wrong whatever the server sent.
        type(reset, R.id.edit_text_code, code.equals("000000") ? "111111" : "000000");
        type(reset, R.id.edit_text_new_password, "Fresh5678");
        type(reset, R.id.edit_text_confirm_password, "Fresh5678");
        reset.findViewById(R.id.button_reset).performClick();
        dialog("The code is wrong").dismiss();
        type(reset, R.id.edit_text_code, code);
        reset.findViewById(R.id.button_reset).performClick();
        Dialog changed = dialog("Your password has been changed");
        assertFalse(busy());
        changed.findViewById(R.id.text_yes).performClick();
        // Confirming the change finishes the reset screen, which leaves Login on top for the
        // log-in below.
        assertTrue(reset.isFinishing());

        type(login, R.id.edit_text_email, "sara@seed.example");
        type(login, R.id.edit_text_password, "Fresh5678");
        login.findViewById(R.id.button_login).performClick();
        next(BDMainActivity.class);
    }

    // Change password from settings, with the screen's minimum length and match checks.
    @Test
    public void changePasswordChecksLengthAndMatchThenChangesIt() {
        BDMainActivity main = launchAs("johan@seed.example", "Test1234");
        main.findViewById(R.id.button_settings).performClick();
        idle(500);
        main.findViewById(R.id.layout_change_password).performClick();
        BDChangePasswordActivity change = next(BDChangePasswordActivity.class);
        type(change, R.id.edit_text_old_pwd, "Test9999");
        type(change, R.id.edit_text_new_pwd, "Newpass99");
        type(change, R.id.edit_text_confirm_pwd, "Newpass99");
        change.findViewById(R.id.button_save).performClick();
        // A wrong old password passes the screen's own checks, so the refusal here is the server's
        // message.
        dialog("Please check the fields").dismiss();
        type(change, R.id.edit_text_old_pwd, "Test1234");
        type(change, R.id.edit_text_new_pwd, "abc");
        type(change, R.id.edit_text_confirm_pwd, "abc");
        change.findViewById(R.id.button_save).performClick();
        // "abc" is below the minimum length, and the error goes on the new-password field.
        assertEquals(change.getString(R.string.text_change_pwd_valid_msg), ((EditText) change.findViewById(R.id.edit_text_new_pwd)).getError().toString());
        type(change, R.id.edit_text_new_pwd, "Newpass99");
        type(change, R.id.edit_text_confirm_pwd, "Newpass98");
        change.findViewById(R.id.button_save).performClick();
        // A confirmation that does not match is reported by a toast, not by a field error.
        assertEquals(change.getString(R.string.text_change_pwd_does_not_match), ShadowToast.getTextOfLatestToast());
        type(change, R.id.edit_text_confirm_pwd, "Newpass99");
        change.findViewById(R.id.button_save).performClick();
        dialog("Your password has been changed").findViewById(R.id.text_yes).performClick();
        assertTrue(change.isFinishing());
        // A non-empty token for the new password shows that the server now accepts it.
        assertNotEquals("", token("johan@seed.example", "Newpass99"));
    }

    // Log-out from the drawer ends on Login with the preferences cleared.
    @Test
    public void logOutFromTheDrawerEndsOnLoginWithNothingStored() {
        BDMainActivity main = launchAs("maria@seed.example", "Test1234");
        main.findViewById(R.id.drawer_item_logout).performClick();
        // Log-out happens only after the yes button of the confirmation dialog.
        dialog(main.getString(R.string.dialog_logout_msg)).findViewById(R.id.text_yes).performClick();
        next(BDLoginActivity.class);
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN));
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_MY_ID));
        // A fresh launch with nothing stored must land on Login again.
        loginScreen();
    }

    // A request answered token_expired is refreshed and sent again, so the start-up goes on to Main.
    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() {
        launchAs("lars@seed.example", "Test1234");
        String old = pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN);
        // From now on the server answers token_expired to requests that carry this token.
        server.expireToken(old);
        BDMyModal.setInstance(null);
        launch();
        next(BDMainActivity.class);
        // A different stored token shows that the refreshed token replaced the old one.
        assertNotEquals(old, pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN));
        // The profile singleton was cleared, so its name proves the retried request succeeded.
        assertEquals("Lars", BDMyModal.getInstance().get("name").getAsString());
    }

    // A request answered token_invalid logs out and opens Login.
    @Test
    public void invalidTokenLogsOutToLogin() {
        launchAs("karin@seed.example", "Test1234");
        // The server does not know this token, so it answers token_invalid.
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "revoked");
        launch();
        next(BDLoginActivity.class);
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN));
        // Log-out cleared both the token and the member id.
        assertEquals("", pref(BDConstants.SHARED_PREF_KEY_MY_ID));
    }

    /** Taps the Facebook button and plays the host: the stand-in's sign-in screen runs and its result comes back. */
    private static void facebookSignIn(BDLoginActivity login) {
        login.findViewById(R.id.button_connect_with_fb).performClick();
        // The Facebook button starts FacebookActivity for a result, and its intent is taken from
        // the login screen's queue of started activities.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), request.getComponent().getClassName());
        // Building that activity with the same intent and running setup() takes it through its
        // lifecycle, as if the system had opened it.
        Robolectric.buildActivity(FacebookActivity.class, request).setup();
        // RESULT_OK with no data is then handed back to the login screen, which goes on with the
        // log-in.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
    }

    // ---------------------------------------------------------------- helpers

    private static BDLoginActivity loginScreen() {
        // This lands on Login only while no token is stored; tests with a token call resetAll()
        // before this.
        launch();
        return next(BDLoginActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String pref(String key) {
        // A missing key reads as "", which is the value the tests compare against for nothing
        // stored.
        return BDConstants.sharedPrefUtils.getString(key, "");
    }

    /** My profile as the stand-in holds it, asked for with the stored token. */
    private static JsonObject me() {
        // The request is a GET of API_URL plus "users" with the stored token as a Bearer header.
        // try-with-resources closes the response.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(BDConstants.API_URL + "users")
                .header("Authorization", "Bearer " + pref(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN)).build()).execute()) {
            // The profile sits under data.user in the reply body.
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("user");
        } catch (java.io.IOException e) {
            // The IOException is wrapped so that the tests calling me() need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Drags a seek bar from its middle to that part of its width. */
    private static void drag(View bar, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        // Touches go at mid-height. One pixel is taken off at the full width so that the point
        // stays inside the bar: a width of 200 and to of 1 give x 199.
        float y = bar.getHeight() / 2f, x = bar.getWidth() * to - (to >= 1f ? 1 : 0);
        // A DOWN and then an UP 50 ms later at the same point, with no MOVE in between, act as a
        // tap at that position.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Waits for a showing dialog with that text. */
    private static Dialog dialog(String text) {
        // A one-element array lets the lambda hand the match out, since it cannot assign a local
        // variable.
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog showing " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count, so one already dismissed with the same text is
                // skipped.
                if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether a progress dialog (the please-wait spinner) still shows. */
    private static boolean busy() {
        // The spinner is recognised by its please-wait text, not by its dialog class.
        String wait = RuntimeEnvironment.getApplication().getString(R.string.progress_message_please_wait);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shows(d.getWindow().getDecorView(), wait)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the date field, picks the day on the picker and presses OK. */
    private static void pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.edit_text_dob).performClick();
        idle(100);
        // The picker is found by its fragment tag "DatePickerDialog".
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // The month is zero-based as in Calendar. Selecting the day alone does not set the date;
        // the OK button below confirms it.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle(100);
    }

    /** Taps a row of the selection list (a DialogPlus) the screen shows over itself. */
    private static void pickListRow(Activity activity, int position) {
        // The wait before the search gives the list time to show over the screen.
        idle(500);
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        // Both the child index and the item position are shifted past any header views, so
        // position 0 is the first data row.
        list.performItemClick(list.getChildAt(position + list.getHeaderViewsCount()), position + list.getHeaderViewsCount(), 0);
        idle(500);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // isShown() requires every ancestor to be visible, so a list hidden elsewhere in the tree
        // is skipped.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order and returns the first match; when there is
            // none, the result is null.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
