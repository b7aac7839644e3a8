package com.ralrolia.blinddate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.fragments.BDFavoritedMeFragment;
import com.ralrolia.blinddate.screens.fragments.BDMyFavoritesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, visitors and activity points: each opened from the drawer of Main after logging in. */
public class ListsTest extends AppTestBase {

    private static int serial;
    /** Members a test signed up at the stand-in; closed after it, so no other test meets them. */
    static final List<String[]> created = new ArrayList<>();

    /** A REST call to the stand-in as another member's phone would make it. */
    static JsonObject call(String token, String method, String path, String... form) {
        return MainAndSearchTest.call(method, path, token, form);
    }

    /** Signs a new member up at the stand-in; returns {e-mail, id, token}. */
    static String[] signUp(String name, String gender, String prefGender) {
        String email = "lists" + (++serial) + "-" + System.nanoTime() + "@test.example";
        call(null, "POST", "users?lang=en", "name", name, "lname", "Test", "email", email, "password", "Test1234", "gender", gender,
                "pref_gender", prefGender, "pref_min_age", "18", "pref_max_age", "60", "date_of_birth", "1990-05-05",
                "zipcode", "11122", "country_code", "SE", "about_me", "", "app_lang", "en");
        String[] m = {email, server.member(email).get("_id").getAsString(), token(email, "Test1234")};
        created.add(m);
        return m;
    }

    @After
    public void closeAccounts() {
        close();
    }

    static void close() {
        for (String[] m : created) call(token(m[0], "Test1234"), "DELETE", "users?lang=en", "password", "Test1234");
        created.clear();
    }

    static void drawer(BDMainActivity main, int item) {
        main.findViewById(item).performClick();
        idle(500);
    }

    static RecyclerView grid(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
    }

    static <T extends Fragment> T page(BDMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Scrolls the cell at that position into view and returns it (null while the grid is not laid out yet). */
    static View cell(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Starts the chat service and waits until the stand-in knows the member is online. */
    static void online(String[] member) {
        startChatService();
        waitFor("the member online", () -> server.member(member[0]).get("is_online").getAsBoolean());
        // a count sent while the new socket upgrades from polling to websocket may not arrive: let the connection settle
        idle(1000);
        sleep(500);
    }

    /** Main after logging in, with its lifecycle in the test's hands (the host's part when screens open over it). */
    static ActivityController<BDMainActivity> main;

    /** As launchAs, keeping Main's controller. */
    static BDMainActivity logIn(String email) {
        launch();
        BDLoginActivity login = next(BDLoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText("Test1234");
        login.findViewById(R.id.button_login).performClick();
        Intent[] started = new Intent[1];
        waitFor("start of Main", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BDMainActivity.class.getName())) started[0] = intent;
            return started[0] != null;
        });
        main = Robolectric.buildActivity(BDMainActivity.class, started[0]).setup();
        return main.get();
    }

    /** A screen the app opened over Main, started as Android would, Main stopped beneath it. */
    static <T extends Activity> T over(Class<T> type) {
        main.pause();
        T screen = next(type);
        main.stop();
        return screen;
    }

    /** The user leaves that screen by this button: it closes, and Main comes to the front again. */
    static void back(View button) {
        button.performClick();
        main.restart().resume();
        idle(300);
    }

    /** The members visit the target's profile, as their phones' chat sockets tell the stand-in. */
    static void visit(String[] target, List<String[]> visitors) {
        try {
            io.socket.client.IO.Options options = new io.socket.client.IO.Options();
            options.forceNew = true;
            options.transports = new String[]{"websocket"};  // no transport upgrade to reorder an auth and its visit
            io.socket.client.Socket socket = io.socket.client.IO.socket(System.getProperty("bd.socket.url"), options).connect();
            waitFor("a visitor's socket", socket::connected);
            for (String[] v : visitors) {
                socket.emit("auth", new JSONObject().put("user_id", v[1]));
                socket.emit("add_count", new JSONObject().put("module", "last-visitors").put("user_id", target[1]));
            }
            waitFor("the visits", () -> call(target[2], "GET", "users/profile-visits?lang=en&offset=0&limit=100").getAsJsonObject("data")
                    .getAsJsonArray("visitors").toString().contains(visitors.get(visitors.size() - 1)[1]));
            socket.disconnect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 51 members named Crowd0..Crowd50, who like the member's gender. */
    static List<String[]> crowd() {
        List<String[]> crowd = new ArrayList<>();
        for (int i = 0; i < 51; i++) crowd.add(signUp("Crowd" + i, "M", "F"));
        return crowd;
    }

    /** Visitors and my favourites: rows that showed a member's area, reused for members without area or city, show none. */
    @Test
    public void rowsOfMembersWithoutAPlaceShowNoOtherMembersPlace() {
        String[] me = signUp("Tova", "F", "M");
        List<String[]> members = new ArrayList<>();
        for (int i = 0; i < 15; i++) members.add(signUp("Crowd" + i, "M", "F"));
        for (String seed : new String[]{"seed_erik", "seed_johan", "seed_lars"}) members.add(new String[]{null, seed});
        visit(me, members);
        for (String[] m : members) call(me[2], "POST", "favorites?lang=en", "user", m[1]);
        BDMainActivity main = logIn(me[0]);
        drawer(main, R.id.drawer_item_visitors);
        noPlaceBelowTheSeeds((RecyclerView) main.findViewById(R.id.recycler_view));
        drawer(main, R.id.drawer_item_favorite);
        main.findViewById(R.id.text_2).performClick();
        noPlaceBelowTheSeeds(grid(page(main, BDMyFavoritesFragment.class)));
    }

    /** The three seed members first, with their areas; scrolled to the end, no row shows any of them. */
    static void noPlaceBelowTheSeeds(RecyclerView grid) {
        waitFor("the list", () -> shows(cell(grid, 0), "Nacka"));
        grid.scrollBy(0, 100000);
        idle(300);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            assertTrue(shows(row, "Crowd"));
            assertFalse(shows(row, "Vasastan") || shows(row, "Bromma") || shows(row, "Nacka"));
        }
    }

    @Test
    public void activityPointsOfTodayAndTotalOnTheBarAndNoVisitorsYet() throws Exception {
        String[] me = signUp("Pia", "F", "M");
        call(me[2], "POST", "personalitytest?lang=en", "answers[]", "1", "answers[]", "2", "answers[]", "1", "answers[]", "2", "answers[]", "1",
                "answers[]", "2", "answers[]", "1", "answers[]", "2", "answers[]", "1", "answers[]", "2", "answers[]", "1", "answers[]", "2");
        call(me[2], "POST", "favorites?lang=en", "user", "seed_erik");
        BDMainActivity main = logIn(me[0]);
        drawer(main, R.id.drawer_item_activity_points);
        // log in 10 (once a day), personality test 100, a favourite 5: 115 of 5000, the bar at 2 %
        TextView header = (TextView) main.findViewById(R.id.text_activity_points_main);
        waitFor("the points", () -> shows(header, main.getString(R.string.text_activity_points_header_1, 115, 5000)));
        java.lang.reflect.Field progress = main.findViewById(R.id.progress_main_blue).getClass().getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(2, progress.get(main.findViewById(R.id.progress_main_blue)));
        RecyclerView today = (RecyclerView) main.findViewById(R.id.recycler_view_activity_points);
        assertTrue(shows(cell(today, 0), "Log in") && shows(cell(today, 0), "10 p"));
        assertTrue(shows(cell(today, 4), "Add favourites") && shows(cell(today, 4), "5 p"));
        assertTrue(shows(cell(today, 6), "Personality test") && shows(cell(today, 6), "100 p"));

        // nobody has visited her yet: the visitors screen says so
        drawer(main, R.id.drawer_item_visitors);
        waitFor("no visitors", () -> main.findViewById(R.id.layout_error_no_results).getVisibility() == View.VISIBLE);
        assertTrue(shows(main.findViewById(R.id.layout_error_no_results), main.getString(R.string.error_no_results_visitors)));
    }

    @Test
    public void paidPlanSeesWhoFavouritedThem() throws Exception {
        String[] fan = signUp("Fanny", "F", "M");
        call(fan[2], "POST", "favorites?lang=en", "user", "seed_erik");
        BDMainActivity main = logIn("erik@seed.example");
        PlansTest.buyVip(main);
        drawer(main, R.id.drawer_item_profile);    // my profile: the plan (vip) is kept
        waitFor("my profile", () -> shows(main.findViewById(R.id.frame_layout), "Erik"));

        drawer(main, R.id.drawer_item_favorite);
        RecyclerView favouritedMe = grid(page(main, BDFavoritedMeFragment.class));
        waitFor("who favourited me", () -> shows(cell(favouritedMe, 0), "Fanny"));
        cell(favouritedMe, 0).performClick();
        assertTrue(shows(over(BDOtherUsersActivity.class).findViewById(R.id.text_name), "Fanny"));
    }

    @Test
    public void visitorsPagedCountClearedAndTapOpensProfile() {
        String[] me = signUp("Vera", "F", "M");
        List<String[]> crowd = crowd();
        visit(me, crowd);
        BDMainActivity main = logIn(me[0]);
        online(me);
        visit(me, java.util.Collections.singletonList(signUp("Late", "M", "F")));
        TextView badge = (TextView) main.findViewById(R.id.visitors_badge);
        waitFor("the visitors badge", () -> shows(badge, "52"));

        drawer(main, R.id.drawer_item_visitors);
        assertEquals(View.GONE, badge.getVisibility());
        RecyclerView visitors = (RecyclerView) main.findViewById(R.id.recycler_view);
        waitFor("the visitors", () -> visitors.getAdapter().getItemCount() == 50);
        assertTrue(shows(cell(visitors, 0), "Late"));
        visitors.scrollBy(0, 100000);
        waitFor("the second page", () -> visitors.getAdapter().getItemCount() == 52);
        assertTrue(shows(cell(visitors, 51), "Crowd0"));

        // cleared at the stand-in too: a new visit counts from one
        visit(me, crowd.subList(7, 8));
        waitFor("the badge again", () -> shows(badge, "1"));

        cell(visitors, 0).performClick();
        BDOtherUsersActivity profile = over(BDOtherUsersActivity.class);
        assertTrue(shows(profile.findViewById(R.id.text_name), "Late"));
    }

    /** A failed answer that comes after the user left the app on the visitors is dropped. */
    @Test
    public void aFailedAnswerAfterLeavingTheVisitorsIsDropped() {
        BDMainActivity main = logIn(signUp("Olle", "M", "F")[0]);
        server.failNext = "GET users/profile-visits";
        main.findViewById(R.id.drawer_item_visitors).performClick();
        ListsTest.main.pause().stop().destroy();
        waitFor("the failed answer", () -> server.failNext == null);
        sleep(300);
        idle(500);
    }

    @Test
    public void favouritesPagedRemovableAndBlurredForFreePlanAndTabClearsCount() {
        String[] me = signUp("Frida", "F", "M");
        List<String[]> crowd = crowd();
        for (String[] m : crowd) {
            call(m[2], "POST", "favorites?lang=en", "user", me[1]);
            call(me[2], "POST", "favorites?lang=en", "user", m[1]);
        }
        BDMainActivity main = logIn(me[0]);
        online(me);
        call(signUp("Late", "M", "F")[2], "POST", "favorites?lang=en", "user", me[1]);
        TextView badge = (TextView) main.findViewById(R.id.favorites_badge);
        waitFor("the favourites badge", () -> shows(badge, "52"));

        drawer(main, R.id.drawer_item_favorite);
        assertEquals(View.GONE, badge.getVisibility());
        // who favourited me, newest first, first page of 50: a free plan sees no names and is offered an upgrade
        RecyclerView favouritedMe = grid(page(main, BDFavoritedMeFragment.class));
        waitFor("who favourited me", () -> favouritedMe.getAdapter().getItemCount() == 50);
        View first = cell(favouritedMe, 0);
        assertEquals(View.GONE, first.findViewById(R.id.text_name).getVisibility());
        first.performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.dialog_upgrade_msg)));
        ShadowDialog.getLatestDialog().dismiss();
        // a page that failed is asked for again on the next scroll
        server.failNext = "GET favorites/me";
        favouritedMe.scrollBy(0, 100000);
        waitFor("the failed page", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Something went wrong"));
        ShadowDialog.getLatestDialog().dismiss();
        favouritedMe.scrollBy(0, -1000);
        favouritedMe.scrollBy(0, 100000);
        waitFor("the second page", () -> favouritedMe.getAdapter().getItemCount() == 52);

        // my favourites: the next page comes when scrolled to the end
        main.findViewById(R.id.text_2).performClick();
        RecyclerView mine = grid(page(main, BDMyFavoritesFragment.class));
        waitFor("my favourites", () -> mine.getAdapter().getItemCount() == 50);
        assertTrue(shows(cell(mine, 0), "Crowd50"));
        mine.scrollBy(0, 100000);
        waitFor("the second page", () -> mine.getAdapter().getItemCount() == 51);
        assertTrue(shows(cell(mine, 50), "Crowd0"));

        // removing one on its profile, scrolled back a little, reloads the list from the start; paging goes on from there
        mine.scrollBy(0, -100000);
        mine.scrollBy(0, 10);
        cell(mine, 0).performClick();
        BDOtherUsersActivity profile = over(BDOtherUsersActivity.class);
        waitFor("the profile", () -> shows(profile.findViewById(R.id.text_favorite), profile.getString(R.string.text_unfavourite)));
        profile.findViewById(R.id.layout_favorite).performClick();
        waitFor("the favourite removed", () -> shows(profile.findViewById(R.id.text_favorite), profile.getString(R.string.text_favourite)));
        back(profile.findViewById(R.id.button_back));
        waitFor("the list without Crowd50", () -> mine.getAdapter().getItemCount() == 50 && shows(cell(mine, 0), "Crowd49"));
        View loading = page(main, BDMyFavoritesFragment.class).getView().findViewById(R.id.layout_loading);
        mine.scrollBy(0, 100000);
        waitFor("the next page", () -> loading.getVisibility() == View.GONE);
        assertEquals(50, mine.getAdapter().getItemCount());

        // the count was cleared at the stand-in too: a new favourite counts from one
        call(crowd.get(0)[2], "PUT", "favorites?lang=en", "user", me[1]);
        call(crowd.get(0)[2], "POST", "favorites?lang=en", "user", me[1]);
        waitFor("the badge again", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }
}
