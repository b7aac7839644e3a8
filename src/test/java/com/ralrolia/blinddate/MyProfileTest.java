/*
 * Runs the My profile screen end to end under Robolectric against a test server. Each test logs in
 * as a seeded member, opens the profile from the drawer, and works its widgets by tapping,
 * dragging and picking in dialogs. It then checks both the screen and the record the server holds
 * (server.member). The helpers find views by their shown text instead of ids, because the question
 * rows reuse the same ids; they walk up parents to reach a row or its section. Permission,
 * chooser, cropper and Facebook activities are answered with receiveResult, so
 * getNextStartedActivityForResult calls must follow the order in which the app starts them. Most
 * steps end with idle or waitFor so queued work and server replies settle before the next check.
 */
package com.ralrolia.blinddate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDMobileVerificationActivity;
import com.ralrolia.blinddate.screens.fragments.BDMyProfileFragment;
import com.ralrolia.blinddate.screens.fragments.BDSearchFragment;
import com.facebook.FacebookActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile (view, edit, save), its photos, and verification by Facebook and by mobile number. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest extends AppTestBase {

    /**
     * Password for every account this class logs in through launchAs or token.
     */
    private static final String PW = "Test1234";

    // ------------------------------------------------------------------ my profile

    @Test
    public void myProfileShowsEditsSavesAndShowsTheSavedValuesAfterAReload() {
        BDMainActivity main = launchAs("anna@seed.example", PW);
        View v = openProfile(main).getView();
        // The expected age is worked out at run time from the seeded birth date, so it stays right
        // as time passes. Period.getYears counts whole years only, so the day before the birthday
        // gives one year less than the day after.
        assertEquals("Anna, " + Period.between(LocalDate.of(1992, 4, 12), LocalDate.now()).getYears(), text(v, R.id.text_name_age));
        assertEquals("Norrmalm", text(v, R.id.text_loc));
        // The first of two photo pages is the profile photo, so it shows the profile marker.
        assertEquals(View.VISIBLE, page(v, "1/2").findViewById(R.id.text_profile).getVisibility());
        assertEquals("Lind", answer(v, "Last name"));
        // The seeded age preference of 25 to 45 is read from the range row's min and max labels.
        assertEquals("25", text(row(v, "Age"), R.id.text_min));
        assertEquals("45", text(row(v, "Age"), R.id.text_max));

        v.findViewById(R.id.img_tooltip).performClick();
        idle(500);
        // The tooltip is a PopupWindow and not a Dialog, so it is taken from the application
        // shadow's latest popup.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip.isShowing() && shows(tip.getContentView(), main.getString(R.string.my_profile_profile_tooltip_about_me)));
        // Closed before the form is edited, so the popup does not stay over the fields the next
        // steps use.
        tip.dismiss();

        ((EditText) v.findViewById(R.id.text_about_me)).setText("Tea and crosswords.");
        expand(v, "Body type");
        row(v, "Body type").findViewById(R.id.text_answer).performClick();
        // List items are matched by their string form, which holds the label in quotes; the server
        // stores the matching key (body_curvy, checked below).
        chooseInList(main, item -> item != null && item.toString().contains("\"Curvy\""));
        // The languages picker is a multi-select on the activity window, closed with its Done
        // button; German is added to the languages already chosen.
        row(v, "Languages I speak").findViewById(R.id.text_answer).performClick();
        idle(500);
        tapText(main.getWindow().getDecorView(), "German");
        main.getWindow().getDecorView().findViewById(R.id.button_done).performClick();
        idle(500);
        CrystalSeekbar height = (CrystalSeekbar) row(v, "Height (cm)").findViewById(R.id.slider);
        // Dragging from x=10 to the full width pushes the single thumb to the top of the scale,
        // which reads 220.
        drag(height, 10, height.getWidth());
        assertEquals("220", text(row(v, "Height (cm)"), R.id.text_min));
        CrystalSeekbar satisfied = (CrystalSeekbar) row(v, "Satisfied with life").findViewById(R.id.slider);
        // A drag to half the width lands on some middle value; the test reads it back instead of
        // predicting it, then checks it after saving and after the reload.
        drag(satisfied, 10, satisfied.getWidth() / 2f);
        int happiness = satisfied.getSelectedMinValue().intValue();

        expand(v, "Date of birth");
        // The month is zero-based, as the picker's onDayOfMonthSelected takes it, so 5 is June and
        // the answer reads 1990-06-01.
        pickDate(main, v, 1990, 5, 1);
        assertEquals("1990-06-01", answer(v, "Date of birth"));

        expand(v, "Age");
        CrystalRangeSeekbar ages = (CrystalRangeSeekbar) row(v, "Age").findViewById(R.id.slider);
        // Starting at 0.9 of the width grabs the max thumb and moves it left. The max therefore
        // changes while the min stays at 25, which the saved pref_min_age confirms.
        drag(ages, ages.getWidth() * 0.9f, ages.getWidth() * 0.6f);
        int maxAge = ages.getSelectedMaxValue().intValue();
        assertNotEquals(45, maxAge);
        assertEquals(String.valueOf(maxAge), text(row(v, "Age"), R.id.text_max));

        expand(v, "Quiet");
        // A trait is toggled by tapping its label; after the reload its tag holds Boolean.TRUE.
        tapText(v, "Quiet");

        v.findViewById(R.id.text_save).performClick();
        assertEquals("Profile updated", alert());
        // The server's stored record is read after the save, so each field checks what was
        // actually sent.
        JsonObject saved = server.member("anna@seed.example");
        assertEquals("Tea and crosswords.", saved.get("about_me").getAsString());
        assertEquals("body_curvy", saved.get("body_type").getAsString());
        assertEquals("[\"lang_sv\",\"lang_en\",\"lang_de\"]", saved.get("lang_speak").toString());
        assertEquals(220, saved.get("height").getAsInt());
        assertEquals(happiness, saved.get("satisfied_with_life").getAsInt());
        // The date is sent with a midnight time part added to the shown day.
        assertEquals("1990-06-01 00:00:00", saved.get("date_of_birth").getAsString());
        assertEquals(25, saved.get("pref_min_age").getAsInt());
        assertEquals(maxAge, saved.get("pref_max_age").getAsInt());
        assertTrue(saved.getAsJsonObject("character_traits").get("quiet").getAsBoolean());
        // "happy" was already set on the seeded member and must survive the save.
        assertTrue(saved.getAsJsonObject("character_traits").get("happy").getAsBoolean());

        // Leaving for search and coming back makes the profile fetch GET users again, so the
        // checks below read server values and not the still-open form.
        main.findViewById(R.id.drawer_item_search).performClick();
        idle(300);
        v = openProfile(main).getView();
        idle(500);
        assertEquals("Tea and crosswords.", text(v, R.id.text_about_me));
        assertEquals("Curvy", answer(v, "Body type"));
        assertEquals("Swedish, English, German", answer(v, "Languages I speak"));
        assertEquals("1990-06-01", answer(v, "Date of birth"));
        assertEquals("220", text(row(v, "Height (cm)"), R.id.text_min));
        assertEquals(happiness, ((CrystalSeekbar) row(v, "Satisfied with life").findViewById(R.id.slider)).getSelectedMinValue().intValue());
        assertEquals(String.valueOf(maxAge), text(row(v, "Age"), R.id.text_max));
        assertEquals(Boolean.TRUE, withText(v, "Quiet").getTag());
    }

    /** A profile the server refuses: its message and each validation error on a line; nothing is stored. */
    @Test
    public void saveShowsTheServersValidationErrors() {
        BDMainActivity main = launchAs("erik@seed.example", PW);
        View v = openProfile(main).getView();
        expand(v, "Date of birth");
        // January 1 of ten years ago: the server rejects it as under 18.
        pickDate(main, v, LocalDate.now().getYear() - 10, 0, 1);
        v.findViewById(R.id.text_save).performClick();
        // The server's message and each validation error are joined with a line break in one
        // alert.
        assertEquals("Please check the fields\nYou must be at least 18 years old", alert());
        // The seeded date of birth is unchanged, so the refused save stored nothing.
        assertEquals("1988-09-03 00:00:00", server.member("erik@seed.example").get("date_of_birth").getAsString());
    }

    /** My profile that did not load: the server's message shows, and Save has nothing to send. */
    @Test
    public void aProfileThatDidNotLoadHasNothingToSave() {
        BDMainActivity main = launchAs("erik@seed.example", PW);
        // Set after login so that only the profile's own GET users fails.
        server.failNext = "GET users";
        main.findViewById(R.id.drawer_item_profile).performClick();
        assertEquals("Something went wrong", alert());
        // The save attempt is only checked to leave the profile fragment in place after the wait.
        main.findViewById(R.id.text_save).performClick();
        idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDMyProfileFragment);
    }

    /** Main re-created over my profile's photo pages (turned, or restored after its process went): it starts again. */
    @Test
    public void mainReCreatedOverMyProfileStartsAgain() {
        openProfile(ListsTest.logIn("maria@seed.example"));
        // recreate() rebuilds the activity that ListsTest holds; the rebuilt one shows the search
        // screen instead of restoring the profile.
        assertTrue(ListsTest.main.recreate().get().getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDSearchFragment);
    }

    /** The seek bars as my profile uses them: no answer opens the full range, the top step reads "max-1+" and saves the bound. */
    @Test
    public void rangeWithoutAnAnswerOpensAtItsBoundsAndItsTopStepSavesTheBound() {
        BDMainActivity main = launchAs("sara@seed.example", PW);
        View v = openProfile(main).getView();
        expand(v, "Age");
        View heights = row(v, "I am looking for", "Height (cm)");
        assertEquals("140", text(heights, R.id.text_min));
        // With no answer, the range opens at its bounds; the top step reads "219+ " with a
        // trailing space, yet saves 220 (checked below).
        assertEquals("219+ ", text(heights, R.id.text_max));
        CrystalRangeSeekbar bar = (CrystalRangeSeekbar) heights.findViewById(R.id.slider);
        // Starting at x=5 grabs the min thumb and moves it to a quarter of the width, leaving the
        // max at its top step.
        drag(bar, 5, bar.getWidth() * 0.25f);
        int min = bar.getSelectedMinValue().intValue();
        assertTrue(min > 140);
        assertEquals(String.valueOf(min), text(heights, R.id.text_min));
        assertEquals("219+ ", text(heights, R.id.text_max));
        v.findViewById(R.id.text_save).performClick();
        assertEquals("Profile updated", alert());
        JsonObject saved = server.member("sara@seed.example");
        assertEquals(min, saved.get("pref_min_height").getAsInt());
        assertEquals(220, saved.get("pref_max_height").getAsInt());
        // A question left at 0 is not sent, so the record has no key for it.
        assertFalse("an untouched answer of 0 is not sent", saved.has("stylish"));
    }

    // ------------------------------------------------------------------ photos

    @Test
    public void addsACroppedPhotoSeesItFromTheMediaHostAndDeletesIt() throws Exception {
        BDMainActivity main = launchAs("karin@seed.example", PW);
        View v = openProfile(main).getView();
        // This consumes the location permission request the search screen left pending; otherwise
        // pickAndCrop would read that request instead of the photo one.
        answerPermissions(main, false);    // the search screen's location request, still open
        ViewPager pager = v.findViewById(R.id.pager_view);
        assertEquals("1/1", text(page(v, "1/1"), R.id.text_num_images));
        // Index 1 is the add-more page while there is only one photo.
        pager.setCurrentItem(1);
        idle(300);
        addMorePage(v).findViewById(R.id.layout_addmore).performClick();
        pickAndCrop(main, 60, 40, false);
        // Three pages means two photos plus the add-more page, once the app has reloaded the
        // profile.
        waitFor("the profile reloaded with the photo", () -> pager.getAdapter().getCount() == 3);

        // The new photo goes into the album at index 0, while the profile photo keeps its seeded
        // file.
        JsonObject album = server.member("karin@seed.example").getAsJsonArray("photo_album").get(0).getAsJsonObject();
        String file = album.get("image").getAsString();
        assertEquals("seed_karin_1.png", server.member("karin@seed.example").getAsJsonObject("profile_photo").get("image").getAsString());
        // Robolectric's MediaStore stands in its own bitmap for the crop file, so only the crop's 1:1 shape is seen.
        assertEquals(media("standard", file).getWidth(), media("standard", file).getHeight());
        // The "large" size keeps the picked image's 60 × 40 pixels.
        assertEquals(60, media("large", file).getWidth());
        assertEquals(40, media("large", file).getHeight());

        pager.setCurrentItem(1);
        idle(300);
        View photo = page(v, "2/2");
        // An album photo's page hides the profile marker.
        assertEquals(View.GONE, photo.findViewById(R.id.text_profile).getVisibility());
        // Waits until the page's ImageView holds a bitmap from the media host 60 pixels wide,
        // which shows it loaded the new photo.
        waitFor("the photo from the media host", () -> ((ImageView) photo.findViewById(R.id.image_view)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth() == 60);
        assertEquals("1/2", text(page(v, "1/2"), R.id.text_num_images));

        photo.findViewById(R.id.layout_menu).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu of an album photo hides Edit, so only Delete is offered.
        assertEquals(View.GONE, menu.findViewById(R.id.layout_edit_photo).getVisibility());
        menu.findViewById(R.id.layout_delete_photo).performClick();
        // Back to one photo plus the add-more page, and the server's album is empty.
        waitFor("the profile reloaded without the photo", () -> pager.getAdapter().getCount() == 2);
        assertEquals(0, server.member("karin@seed.example").getAsJsonArray("photo_album").size());
        assertEquals("1/1", text(page(v, "1/1"), R.id.text_num_images));
    }

    /** The photo permissions: a denial cancels with a word; granted, the profile page's Edit replaces the profile photo. */
    @Test
    public void replacingTheProfilePhotoAsksForThePhotoPermissions() throws Exception {
        BDMainActivity main = launchAs("maria@seed.example", PW);
        View v = openProfile(main).getView();
        answerPermissions(main, false);    // the search screen's location request, still open
        page(v, "1/3").findViewById(R.id.layout_menu).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.layout_edit_photo).performClick();
        // Denying the photo permissions cancels with a toast.
        answerPermissions(main, false);
        assertEquals("Cancelling, required permissions are not granted", ShadowToast.getTextOfLatestToast());
        // After the denial, the next activity started for result names BDMainActivity. Consuming
        // it here leaves the next permission request for pickAndCrop.
        assertEquals(BDMainActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        page(v, "1/3").findViewById(R.id.layout_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_edit_photo).performClick();
        // The gallery variant answers with a content URI that names no file.
        pickAndCrop(main, 30, 50, true);
        // The default equals the old file name, so an absent key also counts as not yet replaced.
        waitFor("the new profile photo", () -> !"seed_maria_1.png".equals(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "seed_maria_1.png")));
        JsonObject saved = server.member("maria@seed.example");
        String file = saved.getAsJsonObject("profile_photo").get("image").getAsString();
        // The stored preference and the server's profile photo name the same file.
        assertEquals(file, BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, ""));
        assertEquals(2, saved.getAsJsonArray("photo_album").size());
        // The new profile photo keeps its 50-pixel height at the "large" size.
        assertEquals(50, media("large", file).getHeight());
    }

    /** A photo still waiting for approval carries the pending badge; approved ones don't. */
    @Test
    public void aPhotoAwaitingApprovalShowsThePendingBadge() throws Exception {
        // A 20 × 20 PNG is uploaded straight to the API with a fresh token before the app starts.
        // The app therefore loads a photo the server still holds as awaiting approval.
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("bd.api.url") + "photos")
                .header("Authorization", " Bearer " + token("johan@seed.example", PW))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image", "new.png", RequestBody.create(MediaType.parse("image/*"), png.toByteArray()))
                        .addFormDataPart("album_name", "photo").build()).build()).execute().close();
        BDMainActivity main = launchAs("johan@seed.example", PW);
        View v = openProfile(main).getView();
        ((ViewPager) v.findViewById(R.id.pager_view)).setCurrentItem(1);
        idle(300);
        // The profile photo carries no pending badge, while the new upload on page 2/2 does.
        assertEquals(View.GONE, page(v, "1/2").findViewById(R.id.image_pending).getVisibility());
        assertEquals(View.VISIBLE, page(v, "2/2").findViewById(R.id.image_pending).getVisibility());
    }

    // ------------------------------------------------------------------ verification

    @Test
    public void verifiesByFacebookAndByMobileNumber() {
        BDMainActivity main = launchAs("lars@seed.example", PW);
        View v = openProfile(main).getView();
        assertEquals(main.getString(R.string.my_profile_fb_unverified), text(v, R.id.text_verified_fb));
        v.findViewById(R.id.text_verified_fb).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // The Facebook sign-in activity is built from the intent the app started, and its result
        // code and intent are fed back to the app as the sign-in's answer.
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn.intent).setup().get();
        shadowOf(main).receiveResult(signIn.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        // The badge changes only after the server has recorded the verification, so it is awaited.
        waitFor("the Facebook badge", () -> text(v, R.id.text_verified_fb).equals(main.getString(R.string.my_profile_fb_verified)));
        assertTrue(server.member("lars@seed.example").getAsJsonObject("verification").get("facebook_verified").getAsBoolean());

        assertEquals(main.getString(R.string.my_profile_phone_unverified), text(v, R.id.text_verified_phone));
        v.findViewById(R.id.text_verified_phone).performClick();
        // next(...) takes the activity the profile started for the phone step.
        BDMobileVerificationActivity mobile = next(BDMobileVerificationActivity.class);
        mobile.findViewById(R.id.text_country_code).performClick();
        // The country-code list holds plain strings, compared with "+46" by equals.
        chooseInList(mobile, "+46"::equals);
        assertEquals("+46", text(mobile.getWindow().getDecorView(), R.id.text_country_code));
        ((EditText) mobile.findViewById(R.id.edit_phone_number)).setText("701234567");
        mobile.findViewById(R.id.button_submit_1).performClick();
        waitFor("the code step", () -> mobile.findViewById(R.id.layout_2).getVisibility() == View.VISIBLE);
        ((EditText) mobile.findViewById(R.id.text_verification_code)).setText(server.lastCode("+46701234567"));
        mobile.findViewById(R.id.button_submit_2).performClick();
        // The verification screen finishes after a correct code.
        waitFor("the screen to close", mobile::isFinishing);
        idle(200);
        // After the wait, the profile badge reflects the phone verification.
        assertEquals(main.getString(R.string.my_profile_phone_verified), text(v, R.id.text_verified_phone));
        JsonObject saved = server.member("lars@seed.example");
        assertEquals("+46701234567", saved.get("mobile_number").getAsString());
        assertTrue(saved.getAsJsonObject("verification").get("phone_verified").getAsBoolean());
    }

    /** A blank number sends nothing; a bad number or a wrong code shows the server's word and the badge stays. */
    @Test
    public void mobileVerificationRefusals() {
        BDMainActivity main = launchAs("erik@seed.example", PW);
        View v = openProfile(main).getView();
        v.findViewById(R.id.image_verified_phone).performClick();
        BDMobileVerificationActivity mobile = next(BDMobileVerificationActivity.class);
        ((EditText) mobile.findViewById(R.id.edit_phone_number)).setText(" ");
        mobile.findViewById(R.id.button_submit_1).performClick();
        assertEquals(mobile.getString(R.string.error_field_required), ((EditText) mobile.findViewById(R.id.edit_phone_number)).getError().toString());
        ((EditText) mobile.findViewById(R.id.edit_phone_number)).setText("12");
        // "12" does reach the server, which refuses it; the first step stays visible.
        mobile.findViewById(R.id.button_submit_1).performClick();
        assertEquals("The phone number is not valid", alert());
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.layout_1).getVisibility());
        ((EditText) mobile.findViewById(R.id.edit_phone_number)).setText("709876543");
        mobile.findViewById(R.id.button_submit_1).performClick();
        waitFor("the code step", () -> mobile.findViewById(R.id.layout_2).getVisibility() == View.VISIBLE);
        String code = server.lastCode("+46709876543");
        ((EditText) mobile.findViewById(R.id.text_verification_code)).setText(code.equals("0000") ? "1111" : "0000");
        mobile.findViewById(R.id.button_submit_2).performClick();
        assertEquals("The code is wrong", alert());
        assertFalse(mobile.isFinishing());
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.layout_2).getVisibility());
        // The wrong code leaves both the profile badge and the server's phone_verified flag
        // unverified.
        assertEquals(main.getString(R.string.my_profile_phone_unverified), text(v, R.id.text_verified_phone));
        assertFalse(server.member("erik@seed.example").getAsJsonObject("verification").get("phone_verified").getAsBoolean());
    }

    // ------------------------------------------------------------------ helpers

    /** Drawer → My profile, until GET users filled it. */
    private static BDMyProfileFragment openProfile(BDMainActivity main) {
        main.findViewById(R.id.drawer_item_profile).performClick();
        // Waits until the frame holds the profile fragment and its user field is set, meaning the
        // profile has loaded.
        waitFor("my profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDMyProfileFragment
                && ((BDMyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout)).user != null);
        // The extra wait lets the loaded profile reach the views before callers read them.
        idle(500);
        return (BDMyProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** The host's part of a photo pick: grants the photo permissions, answers the chooser with a PNG of that size (a file, or a
     *  gallery row that names no file), runs the cropper. */
    private static void pickAndCrop(BDMainActivity main, int width, int height, boolean gallery) throws Exception {
        ShadowActivity host = shadowOf(main);
        // Granting first makes the app start its chooser, which is the next activity started for
        // result.
        answerPermissions(main, true);
        ShadowActivity.IntentForResult chooser = host.getNextStartedActivityForResult();
        // The chooser wraps the pick intent in EXTRA_INTENT; that inner intent must ask for
        // images.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), gallery ? "gallery.png" : "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour keeps the bitmap non-empty, so the written PNG has real content.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers PersonalityTest.Gallery under the gallery.example authority, so the content
        // URI below resolves through a provider.
        if (gallery) Robolectric.setupContentProvider(PersonalityTest.Gallery.class, "gallery.example");
        host.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(gallery ? Uri.parse("content://gallery.example/images/1") : Uri.fromFile(picked)));
        // Lets the app handle the picked image and start the cropper before it is looked up.
        idle(100);
        ShadowActivity.IntentForResult crop = host.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is built from the app's own crop intent, and its result is passed back as
        // the crop's answer.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        host.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The host's permission dialog: answers the app's latest permission request, all granted or all denied. */
    private static void answerPermissions(BDMainActivity main, boolean grant) {
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // An int array starts at 0, which is PackageManager.PERMISSION_GRANTED, so a grant leaves
        // it unchanged. A denial fills it with PERMISSION_DENIED.
        int[] results = new int[names.length];
        if (grant) {
            // Granting on the application shadow as well makes later permission checks agree with
            // the reported result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The extras copy the form of the system's permission response: the requested names and
        // one result per name.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(100);
    }

    /** A photo as the media host serves it. */
    private static Bitmap media(String size, String file) throws Exception {
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("bd.media.url") + "usr-img/" + size + "/" + file).build()).execute()) {
            return BitmapFactory.decodeStream(response.body().byteStream());
        }
    }

    /**
     * Opens the date-of-birth picker and confirms a date. The dialog is found in the platform
     * FragmentManager under the tag "DatePickerDialog", and month is zero-based.
     */
    private static void pickDate(BDMainActivity main, View v, int year, int month, int day) {
        row(v, "Date of birth").findViewById(R.id.text_answer).performClick();
        idle(300);
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle(300);
    }

    /** Taps the item of the DialogPlus list showing over the activity that meets the test. */
    private static void chooseInList(Activity activity, Predicate<Object> which) {
        idle(500);
        ListView list = activity.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        // The list is read through its adapter items in order; the first item that passes the test
        // is clicked, with no row view, position i and id i.
        for (int i = 0; i < list.getCount(); i++) {
            if (which.test(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                idle(500);
                return;
            }
        }
        // No item matched, so the test fails here rather than going on with the list still open.
        throw new AssertionError("no such item");
    }

    /** The message of the alert the app shows now, once it shows; the alert is then closed. */
    private static String alert() {
        waitFor("an alert", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring text_msg tells the app's alert apart from other dialogs, such as the date
            // picker.
            return d != null && d.isShowing() && d.findViewById(R.id.text_msg) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(R.id.text_msg)).getText().toString();
        // Pressing text_yes closes the alert, so a later call waits for a newly shown one.
        d.findViewById(R.id.text_yes).performClick();
        return message;
    }

    /** Opens the "more about me" section holding that question. */
    private static void expand(View v, String question) {
        View section = withText(v, question);
        // Walks up from the question's label to the first ancestor holding a section header.
        while (section.findViewById(R.id.layout_header) == null) {
            section = (View) section.getParent();
        }
        // The header is clicked only when the section's container is hidden, so an open section is
        // left as it is.
        if (section.findViewById(R.id.layout_container).getVisibility() != View.VISIBLE) {
            section.findViewById(R.id.layout_header).performClick();
            idle(1000);
        }
    }

    /** The row of that question (after the given section header, when questions repeat). */
    private static View row(View v, String... path) {
        // With a path of two or more entries, the search is confined to the section of the first
        // label; the row is the parent of the last label.
        View root = path.length > 1 ? sectionOf(withText(v, path[0])) : v;
        return (View) withText(root, path[path.length - 1]).getParent();
    }

    private static View sectionOf(View header) {
        View section = header;
        // findViewById also checks the view itself, so the loop stops at the first view, the start
        // included, that holds a container.
        while (section.findViewById(R.id.layout_container) == null) {
            section = (View) section.getParent();
        }
        return section;
    }

    private static String answer(View v, String question) {
        // A question's answer is the text_answer view in its row.
        return text(row(v, question), R.id.text_answer);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tapText(View root, String text) {
        withText(root, text).performClick();
        idle(200);
    }

    /**
     * Fails with the sought text when nothing shows it, instead of returning null.
     */
    private static View withText(View root, String text) {
        View found = search(root, text);
        if (found == null) {
            throw new AssertionError("nothing shows " + text);
        }
        return found;
    }

    private static View search(View root, String text) {
        // Exact match on the full shown text, with no trimming; a depth-first walk returns the
        // first match in child order.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = search(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The photo page whose counter reads that, or the add-more page. */
    private static View page(View v, String counter) {
        ViewGroup pager = v.findViewById(R.id.pager_view);
        // ViewPager holds only the pages near its current item as children, so tests set the
        // current item before asking for a far page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.text_num_images).equals(counter)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + counter);
    }

    private static View addMorePage(View v) {
        ViewGroup pager = v.findViewById(R.id.pager_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The add-more page is the child whose layout_addmore_main is visible.
            if (pager.getChildAt(i).findViewById(R.id.layout_addmore_main).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no add-more page");
    }

    /** A finger on the bar from one x to another. */
    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // All three events share the same down time t; the thumb is pressed at mid-height and
        // moves in one step, with no points in between.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
