/*
 * Robolectric tests that drive the app's main screen against the API server named by the
 * bd.api.url property. Each test first sets up members through REST with call and signUp and sets
 * the phone's location with deviceAt, then launches Main as one member and checks which fragment,
 * search cards, badges or dialogs appear. cards, card, pagerCount, shown and text read the
 * screen's state, and drag feeds touch events to the filter range bars. waitFor and idle let
 * asynchronous answers land before each assertion. ChatTestBase and ListsTest also reach the
 * server through call.
 */
package com.ralrolia.blinddate;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDFlirtMessagesActivity;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.fragments.BDActivityPointsFragment;
import com.ralrolia.blinddate.screens.fragments.BDBlindDatesMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDFavoritesMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDIntermediateSettingsFragment;
import com.ralrolia.blinddate.screens.fragments.BDMyProfileFragment;
import com.ralrolia.blinddate.screens.fragments.BDSearchCardFragment;
import com.ralrolia.blinddate.screens.fragments.BDSearchFragment;
import com.ralrolia.blinddate.screens.fragments.BDVisitorsFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, search nearby with its filters and paging, and the search card's actions. */
public class MainAndSearchTest extends AppTestBase {

    /**
     * Latitudes and longitudes in degrees, passed as pairs to deviceAt and signUp; the Kiruna
     * members are only ever searched for from Kiruna, apart from the Stockholm searches.
     */
    static final double STOCKHOLM_LAT = 59.3293, STOCKHOLM_LON = 18.0686, KIRUNA_LAT = 67.8558, KIRUNA_LON = 20.2253;

    // ------------------------------------------------------------------ helpers (OtherMemberTest uses them too)

    /** A call to the stand-in's API as another member's phone would make it; form is key, value, ... */
    static JsonObject call(String method, String path, String token, String... form) {
        // The form is read in key/value pairs, so it must have an even length: an odd one makes
        // form[i + 1] throw on its last key.
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        // The path is appended to the base URL as it stands, so callers add any query string such
        // as "?lang=en" themselves.
        Request.Builder request = new Request.Builder().url(System.getProperty("bd.api.url") + path)
                .method(method, method.equals("GET") ? null : body.build());
        // With a null token the call is anonymous, as the sign-up calls make it.
        if (token != null) request.header("Authorization", " Bearer " + token);
        // try-with-resources closes the response after reading it. The status code is not checked,
        // so an error answer is parsed like any other, and getAsJsonObject throws if the body is
        // not a JSON object.
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            // Wrapped unchecked so callers, including the lambdas handed to waitFor, need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Signs a member up (password Test1234) and places them where their own search was made; returns their id. */
    static String signUp(String email, String gender, String pref, String birth, double lat, double lon) {
        call("POST", "users", null, "name", email.substring(0, email.indexOf('@')), "email", email, "password", "Test1234",
                "gender", gender, "pref_gender", pref, "date_of_birth", birth, "zipcode", "98131", "country_code", "SE");
        // Searching once from lat/lon is what places the member there for other members' searches.
        // The numbers are sent as strings, e.g. "67.8558".
        call("POST", "search", token(email, "Test1234"), "latitude", "" + lat, "longitude", "" + lon, "distance", "1");
        // The id is read from the server's stored member by e-mail, since the sign-up answer is
        // not used.
        return server.member(email).get("_id").getAsString();
    }

    /** The phone's part: location allowed and on, with a fix at that place. */
    static void deviceAt(double lat, double lon) {
        // Both location permissions are granted so the app's permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched on here; locationOffAsksToTurnItOnAndSearchesOnReturn switches it off
        // again after this call.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time, so it reads as fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static List<BDSearchCardFragment> cards(FragmentActivity activity) {
        List<BDSearchCardFragment> cards = new ArrayList<>();
        // Only cards whose view exists count, so a card fragment still in the manager without a
        // view is skipped and never dereferenced below.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BDSearchCardFragment && f.getView() != null) cards.add((BDSearchCardFragment) f);
        return cards;
    }

    /** Waits for the search's cards, and returns the card showing that name. */
    static View card(FragmentActivity activity, String name) {
        // A one-slot array lets the lambda store the match. If several cards show the name, the
        // last one found wins.
        final View[] found = new View[1];
        waitFor("the card of " + name, () -> {
            for (BDSearchCardFragment card : cards(activity))
                if (((TextView) card.getView().findViewById(R.id.text_name)).getText().toString().equals(name)) found[0] = card.getView();
            return found[0] != null;
        });
        return found[0];
    }

    static int pagerCount(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // Gives 0 before the first search has set an adapter, so the waits can poll it safely.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    static Fragment shown(FragmentActivity activity) {
        // The drawer swaps fragments in frame_layout, so this returns the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put down at x on the seek bar, moved to toX and lifted there. */
    private static void drag(View bar, float x, float toX) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up events at 0, 50 and 100 ms, all at half the bar's height. The move
        // makes the bar treat the gesture as a drag of the nearest thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, bar.getHeight() / 2f, 0));
    }

    // ------------------------------------------------------------------ the main screen

    @Test
    public void mainScreenShowsHeaderAndSocketBadgesAndItsDrawerOpensEachScreen() {
        // Anna favourites Johan and Maria flirts with him using the first flirt message the server
        // offers, which should give one favourite and one message for Johan's badges.
        String johan = server.member("johan@seed.example").get("_id").getAsString();
        call("POST", "favorites", token("anna@seed.example", "Test1234"), "user", johan);
        call("POST", "users/" + johan + "/flirt", token("maria@seed.example", "Test1234"), "flirt_message_id",
                call("GET", "flirtmessages", token("maria@seed.example", "Test1234")).getAsJsonArray("flirtmessages").get(0).getAsJsonObject().get("_id").getAsString());
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        BDMainActivity main = launchAs("johan@seed.example", "Test1234");
        startChatService();
        // The badge counts arrive over the chat socket, so they are awaited only after
        // startChatService.
        waitFor("the badges", () -> shows(main.findViewById(R.id.favorites_badge), "1") && shows(main.findViewById(R.id.messages_badge), "1"));
        assertEquals(View.GONE, main.findViewById(R.id.visitors_badge).getVisibility());
        assertEquals("Johan", text(main, R.id.text_user_profile));
        waitFor("the header photo", () -> ((ImageView) main.findViewById(R.id.img_user_profile)).getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(shown(main) instanceof BDSearchFragment);

        // items and screens are parallel arrays: clicking items[i] must show screens[i]. idle(500)
        // lets the fragment transaction commit before the check.
        int[] items = {R.id.drawer_item_profile, R.id.button_settings, R.id.drawer_item_message, R.id.drawer_item_visitors,
                R.id.drawer_item_favorite, R.id.drawer_item_match, R.id.drawer_item_activity_points, R.id.drawer_item_search};
        Class<?>[] screens = {BDMyProfileFragment.class, BDIntermediateSettingsFragment.class, BDChatContactsMainFragment.class,
                BDVisitorsFragment.class, BDFavoritesMainFragment.class, BDBlindDatesMainFragment.class, BDActivityPointsFragment.class,
                BDSearchFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            idle(500);
            assertEquals(screens[i], shown(main).getClass());
        }

        main.findViewById(R.id.drawer_item_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        next(BDLoginActivity.class);
        // Logging out must clear the stored token to "", so the default "" here separates a
        // cleared token from a missing key.
        assertEquals("", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""));
    }

    @Test
    public void theIntentsExtrasChooseTheFirstScreen() {
        launchAs("lars@seed.example", "Test1234");
        // Each row pairs an extra with the fragment it should open first; a user id in
        // INTENT_PARAM_USER opens the chat contacts.
        String[][] extras = {{BDConstants.INTENT_DEFAULT_FRAGMENT, "settings"}, {BDConstants.INTENT_DEFAULT_FRAGMENT, "last-visitors"},
                {BDConstants.INTENT_DEFAULT_FRAGMENT, "favorites"}, {BDConstants.INTENT_PARAM_USER, "seed_karin"}};
        Class<?>[] screens = {BDIntermediateSettingsFragment.class, BDVisitorsFragment.class, BDFavoritesMainFragment.class,
                BDChatContactsMainFragment.class};
        for (int i = 0; i < extras.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BDMainActivity.class).putExtra(extras[i][0], extras[i][1]);
            // A fresh Main is built for each intent, because the first fragment is chosen while
            // the activity is set up.
            BDMainActivity main = Robolectric.buildActivity(BDMainActivity.class, intent).setup().get();
            assertEquals(screens[i], shown(main).getClass());
        }
    }

    // ------------------------------------------------------------------ search nearby

    @Test
    public void searchPagesThroughCardsAndTheFiltersApplyToTheNextSearch() {
        // 21 members a few metres apart (0.001 degrees of longitude each, about 42 m at Kiruna's
        // latitude), born on days 1 to 9 cycling. The first page holds 20 of them and the 21st
        // comes with the next page.
        for (int i = 0; i < 21; i++) signUp("kiruna" + i + "@test.example", "F", "M", "1990-05-0" + (1 + i % 9), KIRUNA_LAT, KIRUNA_LON + i * 0.001);
        signUp("kiruna.old@test.example", "F", "M", "1925-01-01", KIRUNA_LAT, KIRUNA_LON);
        signUp("kiruna.man@test.example", "M", "F", "1985-01-01", KIRUNA_LAT, KIRUNA_LON);
        deviceAt(KIRUNA_LAT, KIRUNA_LON);
        BDMainActivity main = launchAs("kiruna.man@test.example", "Test1234");
        waitFor("the first page", () -> pagerCount(main) == 20 && cards(main).size() > 0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // setCurrentItem runs inside the condition, so every poll moves to card 15 again until the
        // next page has been fetched and the count reaches 21.
        waitFor("paging", () -> {
            pager.setCurrentItem(15);
            return pagerCount(main) == 21;
        });

        // Right-hand filters: the age bar's right thumb to its end ("100+"), then the left one past it.
        main.findViewById(R.id.button_filter).performClick();
        idle(600);
        View ageBar = main.findViewById(R.id.range_age);
        // A drag that starts and ends at the right edge moves the right thumb to its end. "100+"
        // is then saved as 101, one past 100, and only after that does the old member's card
        // appear.
        drag(ageBar, ageBar.getWidth(), ageBar.getWidth());
        assertEquals("100+", text(main, R.id.text_age_range_max));
        main.findViewById(R.id.button_apply_filters).performClick();
        card(main, "Kiruna.old");
        assertEquals(101, BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MAX, 0));

        main.findViewById(R.id.button_filter).performClick();
        idle(600);
        // Dragging from the left edge to the right edge pushes the left thumb up to the right one,
        // giving a minimum of 100.
        drag(ageBar, 0, ageBar.getWidth());
        assertEquals("100", text(main, R.id.text_age_range_min));
        View distanceBar = main.findViewById(R.id.range_distance);
        drag(distanceBar, distanceBar.getWidth() / 5f, distanceBar.getWidth());
        // The distance bar's end works the same way: "1 000 km+" is saved as 1001.
        assertEquals("1 000 km+", text(main, R.id.text_distance_range_max));
        main.findViewById(R.id.button_apply_filters).performClick();
        // Only the member born in 1925 is 100 or older, so the pager must hold exactly one card.
        waitFor("the search from 100", () -> pagerCount(main) == 1 && card(main, "Kiruna.old") != null);
        assertEquals(100, BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MIN, 0));
        assertEquals(1001, BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_DISTANCE, 0));

        main.findViewById(R.id.button_filter).performClick();
        idle(600);
        // Turning on the vip box and applying it empties the results: the no-results panel shows
        // and the adapter count drops to 0.
        main.findViewById(R.id.check_box_vip).performClick();
        main.findViewById(R.id.button_apply_filters).performClick();
        waitFor("the no-results panel", () -> shows(main.findViewById(R.id.layout_error_no_results), "No results"));
        assertEquals(0, pagerCount(main));
    }

    @Test
    public void theDistanceFilterIsInKilometres() {
        double malmoLat = 55.6050, malmoLon = 13.0038;
        signUp("malmo.man@test.example", "M", "F", "1985-01-01", malmoLat, malmoLon);
        deviceAt(malmoLat, malmoLon);
        BDMainActivity main = launchAs("malmo.man@test.example", "Test1234");
        main.findViewById(R.id.button_filter).performClick();
        idle(600);
        View distanceBar = main.findViewById(R.id.range_distance);
        // The drag ends at a tenth of the width, and the limit is read back from the label ("N
        // km") rather than computed from the bar.
        drag(distanceBar, distanceBar.getWidth() / 5f, distanceBar.getWidth() / 10f);
        int km = Integer.parseInt(text(main, R.id.text_distance_range_max).replace(" km", ""));
        // due north, 111.19 km a degree: one 5 km inside the chosen distance, one 5 km outside it
        signUp("malmo.near@test.example", "F", "M", "1990-01-01", malmoLat + (km - 5) / 111.19, malmoLon);
        signUp("malmo.far@test.example", "F", "M", "1990-01-01", malmoLat + (km + 5) / 111.19, malmoLon);
        main.findViewById(R.id.button_apply_filters).performClick();
        card(main, "Malmo.near");
        assertEquals(1, pagerCount(main));
    }

    @Test
    public void locationOffAsksToTurnItOnAndSearchesOnReturn() {
        signUp("nogps@test.example", "M", "F", "1980-02-02", STOCKHOLM_LAT, STOCKHOLM_LON);
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off after deviceAt, so the launch finds location disabled and asks the
        // user.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BDMainActivity main = launchAs("nogps@test.example", "Test1234");
        waitFor("the location dialog", () -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Location is turned off"));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        waitFor("the location settings", () -> {
            // Each poll takes the next started activity, waiting until the location settings
            // screen is the one started.
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction());
        });
        assertEquals(0, pagerCount(main));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming Main with the provider back on stands for the user returning from
        // settings; the resume must start the search.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor("the search after coming back", () -> pagerCount(main) > 0);
    }

    // ------------------------------------------------------------------ the search card

    /** Main re-created over the cards (turned, or restored after its process went): it searches again. */
    @Test
    public void mainReCreatedOverTheCardsSearchesAgain() {
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        card(ListsTest.logIn("erik@seed.example"), "Anna");
        // ListsTest.logIn keeps Main's controller. recreate destroys and rebuilds the activity,
        // and the new instance must search again for Anna's card to appear.
        card(ListsTest.main.recreate().get(), "Anna");
    }

    @Test
    public void searchCardOpensProfileChatAndFlirtsAndItsFavouriteLabelFollowsTheServer() {
        deviceAt(STOCKHOLM_LAT, STOCKHOLM_LON);
        BDMainActivity main = launchAs("erik@seed.example", "Test1234");
        startChatService();
        View anna = card(main, "Anna");
        TextView label = (TextView) anna.findViewById(R.id.text_favorite);
        assertEquals("Favourite", label.getText().toString());
        anna.findViewById(R.id.layout_favorite).performClick();
        // Adding a favourite asks for confirmation in a dialog naming Anna. The second click,
        // which removes her, is awaited without any dialog.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Anna"));
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        waitFor("Unfavourite", () -> label.getText().toString().equals("Unfavourite"));
        String erik = token("erik@seed.example", "Test1234");
        // The label alone is not trusted: the server's list must hold one favourite and then none.
        assertEquals(1, call("GET", "favorites", erik).getAsJsonObject("data").getAsJsonArray("favorites").size());
        anna.findViewById(R.id.layout_favorite).performClick();
        waitFor("Favourite", () -> label.getText().toString().equals("Favourite"));
        assertEquals(0, call("GET", "favorites", erik).getAsJsonObject("data").getAsJsonArray("favorites").size());

        anna.performClick();
        BDOtherUsersActivity profile = next(BDOtherUsersActivity.class);
        assertEquals("Anna", text(profile, R.id.text_name));

        // The same card's buttons are clicked after the profile opened, since Main is not paused
        // here. The chat must open for seed_anna and create a normal contact at the server.
        anna.findViewById(R.id.layout_get_in_touch).performClick();
        BDChatActivity chat = next(BDChatActivity.class);
        assertEquals("seed_anna", chat.getIntent().getStringExtra("userid"));
        assertNotNull(call("GET", "contacts/seed_erik", erik).getAsJsonObject("Result").getAsJsonArray("normal_contacts").get(0));

        anna.findViewById(R.id.layout_make_a_move).performClick();
        BDFlirtMessagesActivity flirts = next(BDFlirtMessagesActivity.class);
        // The flirt screen's header starts with the other member's name and a comma, and the
        // screen must stay open.
        assertTrue(text(flirts, R.id.text_header).startsWith("Anna, "));
        assertFalse(flirts.isFinishing());
    }
}
