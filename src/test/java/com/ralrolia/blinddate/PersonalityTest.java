/*
 * Tests blind-date matching and the personality test. tested posts test answers straight to the
 * API for new members, and the app's flows are then driven through Main's drawer, the question
 * pager, photo upload with crop, and the result screen. The shared helpers (signUp, logIn, drawer,
 * call, main) come in statically from ListsTest. card, question, answer and infoDialog find views
 * or dialogs by polling until they appear. The nested Gallery provider imitates a gallery whose
 * rows have no file path; it is used to check the upload after the screen is recreated mid-crop.
 */
package com.ralrolia.blinddate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestResultActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestUploadPhotoActivity;
import com.ralrolia.blinddate.screens.fragments.BDBlindDatesMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDBlindDatesMatchFragment;
import com.ralrolia.blinddate.screens.fragments.BDIntermediateSettingsFragment;
import com.ralrolia.blinddate.screens.fragments.BDSearchFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static com.ralrolia.blinddate.ListsTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blind-date matches and the personality test, its photo upload and result: from Main's drawer. */
public class PersonalityTest extends AppTestBase {

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void closeAccounts() {
        close();
    }

    /** A new member who likes men and took the test: the block of four answers (E/I, S/N, T/F, J/P) three times. */
    static String[] tested(String name, String block) {
        // Of the returned array, [0] is passed to logIn, [1] is compared as the user id in chats,
        // and [2] is the token used for API calls.
        String[] m = signUp(name, "M", "M");
        String[] form = new String[24];
        // The form alternates the key "answers[]" with one digit, 12 pairs in all. Answer i takes
        // character i % 4 of the block, so block "2111" gives 2,1,1,1 repeated three times and
        // each axis gets the same answer at questions i, i+4 and i+8.
        for (int i = 0; i < 12; i++) {
            form[2 * i] = "answers[]";
            form[2 * i + 1] = block.substring(i % 4, i % 4 + 1);
        }
        call(m[2], "POST", "personalitytest?lang=en", form);
        return m;
    }

    /** The card of the pager that shows the name so shortened. */
    static View card(BDMainActivity main, String name) {
        // Match cards are child fragments of the fragment in frame_layout. A card is picked by the
        // shortened name its text_name_age shows, such as "Pe..." for Pelle.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getChildFragmentManager().getFragments())
            if (f instanceof BDBlindDatesMatchFragment && f.getView() != null && shows(f.getView().findViewById(R.id.text_name_age), name)) return f.getView();
        throw new AssertionError("no card of " + name);
    }

    /** The question page showing now. */
    static View question(BDPersonalityTestActivity test, int index) {
        // A one-element array lets the lambda hand the found view out, since a captured local must
        // be effectively final.
        View[] page = new View[1];
        waitFor("question " + (index + 1), () -> {
            ViewPager pager = (ViewPager) test.findViewById(R.id.view_pager);
            // The page counts only once the pager has an adapter and has moved to this index.
            if (pager.getAdapter() == null || pager.getCurrentItem() != index) return false;
            for (Fragment f : test.getSupportFragmentManager().getFragments())
                if (f != null && f.getView() != null && shows(f.getView().findViewById(R.id.text_ques_no), String.format("%02d", index + 1))) page[0] = f.getView();
            return page[0] != null;
        });
        return page[0];
    }

    static void answer(BDPersonalityTestActivity test, String answers) {
        // A '1' taps the first answer and any other character the second. Since question(test, i)
        // waits for the pager to reach i, every tap must move the pager on by one page.
        for (int i = 0; i < answers.length(); i++)
            question(test, i).findViewById(answers.charAt(i) == '1' ? R.id.button_ans_1 : R.id.button_ans_2).performClick();
    }

    static Dialog infoDialog() {
        // The latest dialog may still be null, or may be some other dialog, so it counts only once
        // it has the img_close view.
        waitFor("the blind-date info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.img_close) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void blindDateMatchesFromTheTestAnswers() {
        // I S T J meets best who differ in E/I and T/F and share S/N and J/P
        String[] perfect = tested("Pelle", "1121");
        tested("Vidar", "1111");
        tested("Gote", "2111");
        String[] me = tested("Mats", "2111");
        BDMainActivity main = logIn(me[0]);
        online(me);
        drawer(main, R.id.drawer_item_match);
        Dialog info = infoDialog();
        info.findViewById(R.id.img_close).performClick();
        assertFalse(info.isShowing());
        // four matches (Lars, seed, the weakest), three cards
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // One card each is looked up for Vidar, Gote and Pelle, and a missing one fails the test
        // inside card().
        assertEquals(3, pager.getAdapter().getCount());
        card(main, "Vi...");
        card(main, "Go...");
        View card = card(main, "Pe...");
        assertTrue(shows(card.findViewById(R.id.text_about), "Your personalities fit together perfectly."));
        // "Read more" turns the card over; the short idle lets that happen before card_back is
        // checked.
        card.findViewById(R.id.text_read_more).performClick();
        idle(300);
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_back).getVisibility());
        assertTrue(shows(card.findViewById(R.id.text_header_back), "Perfect match"));

        // Starting a talk opens the chat with Pelle's id (perfect[1]) and the "bc" extra set to
        // true.
        card.findViewById(R.id.button_start_talk).performClick();
        BDChatActivity chat = next(BDChatActivity.class);
        assertEquals(perfect[1], chat.getIntent().getStringExtra("userid"));
        assertTrue(chat.getIntent().getBooleanExtra("bc", false));
    }

    /** Main re-created over the matches (turned, or restored after its process went): it starts again, no card left behind. */
    @Test
    public void mainReCreatedOverTheMatchesStartsAgainWithNoCardLeftBehind() {
        tested("Pelle", "1121");
        BDMainActivity main = logIn(tested("Mats", "2111")[0]);
        drawer(main, R.id.drawer_item_match);
        infoDialog().findViewById(R.id.img_close).performClick();
        card(main, "Pe...");
        // The activity is recreated through ListsTest's main controller, and the new instance is
        // checked rather than the old one.
        BDMainActivity again = ListsTest.main.recreate().get();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDSearchFragment);
        // No match fragment may survive the recreation; frame_layout holds the search fragment
        // again.
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof BDBlindDatesMatchFragment);
    }

    @Test
    public void testFromTheMatchesPanelThenPhotoUploadResultAndMatches() throws Exception {
        String[] me = signUp("Tove", "F", "M");
        BDMainActivity main = logIn(me[0]);
        drawer(main, R.id.drawer_item_match);
        // Tove has not taken the test, so the matches screen shows the panel that leads to it
        // instead of cards.
        waitFor("the panel leading to the test", () -> main.findViewById(R.id.personality_test_not_given).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_personality_test).performClick();
        BDPersonalityTestActivity test = over(BDPersonalityTestActivity.class);
        // The first question shows both its number out of 12 and its text.
        assertTrue(shows(question(test, 0), "of 12") && shows(question(test, 0), "At a party you"));
        // an answer, back to it, another answer
        question(test, 0).findViewById(R.id.button_ans_2).performClick();
        question(test, 1);
        test.findViewById(R.id.layout_prev_ques).performClick();
        answer(test, "122112211221");    // E N F J

        BDPersonalityTestUploadPhotoActivity upload = next(BDPersonalityTestUploadPhotoActivity.class);
        // Permissions are granted before the tap because the test expects the tap to start the
        // chooser for a result straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload.findViewById(R.id.button_upload_photo).performClick();
        Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
        // A 300×200 magenta PNG in the cache stands in for the picked photo, and its file URI is
        // delivered as the chooser's result.
        File picked = new File(upload.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropImageActivity crop = next(CropImageActivity.class);
        // Robolectric does not pass results between activities, so the test hands the crop
        // screen's result code and intent back to the upload screen itself.
        shadowOf(upload).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        BDPersonalityTestResultActivity result = next(BDPersonalityTestResultActivity.class);
        // The uploaded profile photo is recorded as approved on the server.
        assertTrue(server.member(me[0]).getAsJsonObject("profile_photo").get("is_approved").getAsBoolean());
        assertTrue(shows(result.findViewById(R.id.description), "You are outgoing and get energy from other people. You are imaginative"));
        ViewGroup sliders = (ViewGroup) result.findViewById(R.id.layout_sliders);
        assertEquals(4, sliders.getChildCount());
        idle(300);
        // With "122112211221" every axis got the same answer three times. A '1' (E, J) puts the
        // slider at 100 and a '2' (N, F) at 0, which gives 100, 0, 0, 100.
        int[] bars = {100, 0, 0, 100};
        for (int i = 0; i < 4; i++)
            assertEquals(bars[i], ((CrystalSeekbar) sliders.getChildAt(i).findViewById(R.id.slider)).getSelectedMinValue().intValue());
        // The header photo loads asynchronously and counts as shown once it has become a
        // RoundedBitmapDrawable.
        waitFor("my photo", () -> ((android.widget.ImageView) result.findViewById(R.id.imageHeader)).getDrawable()
                instanceof android.support.v4.graphics.drawable.RoundedBitmapDrawable);

        // the matches button: Main shows the blind-date matches
        back(result.findViewById(R.id.btn_matches));
        // The matches button brings back Main with the blind-date fragment, its info dialog and at
        // least one card.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDBlindDatesMainFragment);
        infoDialog();
        assertTrue(((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
    }

    /** A gallery whose rows name no file (their data column is null), as providers without local files answer. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever URI is asked for, the provider answers with one row whose DATA column is
            // null, so no file path can be read from the gallery.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{null});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The image bytes come only through this stream, read-only from gallery.png in the
            // cache; the test writes that file before the upload.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "gallery.png"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null, and delete and update report 0 rows.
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
    public void aPhotoFromAGalleryWithoutFilesIsUploadedThoughTheScreenWasRecreatedDuringTheCrop() throws Exception {
        // The provider is registered under the authority used by the content URI delivered as the
        // chooser's result.
        Robolectric.setupContentProvider(Gallery.class, "gallery.example");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String[] me = signUp("Vera", "F", "M");
        BDMainActivity main = logIn(me[0]);
        drawer(main, R.id.button_settings);
        main.findViewById(R.id.layout_personality_test).performClick();
        answer(over(BDPersonalityTestActivity.class), "122112211221");
        BDPersonalityTestUploadPhotoActivity upload = next(BDPersonalityTestUploadPhotoActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        upload.findViewById(R.id.button_upload_photo).performClick();
        // The picked photo arrives as a content URI, which only Gallery can resolve.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.example/images/1")));
        CropImageActivity crop = next(CropImageActivity.class);
        // the system recreates the upload screen while the crop screen is open
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called through reflection to capture the
        // state the system would save.
        ReflectionHelpers.callInstanceMethod(upload, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        // A new upload activity is built with the same intent and set up from the saved state. The
        // crop result then goes to this new instance, so the upload must work from restored state
        // alone.
        upload = Robolectric.buildActivity(BDPersonalityTestUploadPhotoActivity.class, upload.getIntent()).setup(state).get();
        shadowOf(upload).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        next(BDPersonalityTestResultActivity.class);
        // The server's stored file name leads to the large image, which must equal the picked file
        // byte for byte.
        String file = server.member(me[0]).getAsJsonObject("profile_photo").get("image").getAsString();
        try (okhttp3.Response large = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("bd.media.url") + "usr-img/large/" + file).build()).execute()) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(picked.toPath()), large.body().bytes());
        }
    }

    @Test
    public void withAPhotoTheAnswersLeadToTheResultAndAFinishedTestOpensItDirectly() throws Exception {
        String[] me = signUp("Ulla", "F", "M");
        // A profile photo is posted straight to the API before login, as a 3-byte multipart part
        // in the "profile" album, so the test later skips the upload screen.
        okhttp3.Response upload = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("bd.api.url") + "photos?lang=en")
                .header("Authorization", "Bearer " + me[2]).post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image", "me.png", RequestBody.create(MediaType.parse("image/*"), new byte[]{1, 2, 3}))
                        .addFormDataPart("album_name", "profile").build()).build()).execute();
        assertEquals(200, upload.code());
        BDMainActivity main = logIn(me[0]);
        drawer(main, R.id.button_settings);
        main.findViewById(R.id.layout_personality_test).performClick();
        answer(over(BDPersonalityTestActivity.class), "222222222222");    // I N F P
        // With a photo already present, the answers lead straight to the result screen.
        BDPersonalityTestResultActivity result = next(BDPersonalityTestResultActivity.class);
        assertTrue(shows(result.findViewById(R.id.description), "You are reflective"));
        back(result.findViewById(R.id.button_close));
        // Closing the result after the first run shows Main's blind-date fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDBlindDatesMainFragment);
        // The info dialog is dismissed here so it cannot be taken for a later dialog.
        infoDialog().findViewById(R.id.img_close).performClick();    // the matches have loaded

        // taken once, the test opens on its result; closing it leaves Main where it was
        drawer(main, R.id.button_settings);
        main.findViewById(R.id.layout_personality_test).performClick();
        // The test screen opens but moves on to the stored result without showing any questions.
        over(BDPersonalityTestActivity.class);
        result = next(BDPersonalityTestResultActivity.class);
        assertTrue(shows(result.findViewById(R.id.description), "You are reflective"));
        back(result.findViewById(R.id.button_close));
        // Closing this result keeps the settings fragment that was open before.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BDIntermediateSettingsFragment);
    }
}
