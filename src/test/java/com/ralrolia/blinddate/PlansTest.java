/*
 * Robolectric tests that drive the price-and-plans and choose-months screens as a user would, then
 * check the test server's recorded purchases and the member's subscription plan. The static
 * helpers here (`setPaid`, `buyVip`, `newMember`, `openSetting`, `alert`, `page`) are also used
 * from other test classes. `setPaid` flips a static `paid` flag by reflection in two classes, one
 * for the store and one for the server. The `@After` method clears both flags so every test starts
 * unpaid. `plans` keeps the launched main screen in a field so that a later call with null can
 * reuse it.
 */
package com.ralrolia.blinddate;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrolia.blinddate.screens.BDChooseMonthsActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Plans and prices, choosing the months and the purchase through the billing stand-in. */
public class PlansTest extends AppTestBase {

    /**
     * Runs after each test, even a failed one, so a paid flag left set by one test cannot make the
     * next one's purchase succeed.
     */
    @After
    public void unpaid() throws Exception {
        setPaid(false, false);
    }

    /** The billing stand-in (store) and the server's purchase check answer paid from now on (test code alone may do this). */
    static void setPaid(boolean store, boolean server) throws Exception {
        // The class whose name starts with "backend" receives the server flag and the other
        // receives the store flag, so one loop sets both.
        for (String standIn : new String[]{"com.android.vending.billing.IInAppBillingService", "backend.Api"}) {
            // `getDeclaredField` also finds a private field, and `setAccessible` lets it be
            // written. The field is static, so `setBoolean` takes a null instance. A missing class
            // or field throws and fails the caller.
            java.lang.reflect.Field field = Class.forName(standIn).getDeclaredField("paid");
            field.setAccessible(true);
            field.setBoolean(null, standIn.startsWith("backend") ? server : store);
        }
    }

    /** Main's member buys VIP as a user does (settings, plans, twelve months), both stand-ins paid for this purchase alone. */
    static void buyVip(BDMainActivity main) throws Exception {
        // Both flags are set before any navigation, and the `finally` below clears them even when
        // a wait times out, so only this one purchase is paid.
        setPaid(true, true);
        try {
            openSetting(main, R.id.layout_subscribe);
            ViewPager pager = (ViewPager) next(BDPriceAndPlansActivity.class).findViewById(R.id.prices_and_plans_pager);
            // `page` only searches child views the pager has already created, so the adapter must
            // exist and all three plan pages must be built before a plan is looked up.
            waitFor("the plans", () -> pager.getAdapter() != null && pager.getChildCount() == 3);
            page(pager, "VIP").findViewById(R.id.button_get_plan).performClick();
            next(BDChooseMonthsActivity.class).findViewById(R.id.layout_month_12).performClick();
            waitFor("the purchase", () -> alert().equals(main.getString(R.string.choose_months_purchase_done)));
            // Confirms the success alert so it closes before the caller continues.
            ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        } finally {
            setPaid(false, false);
        }
    }

    /** Signs up a new member at the stand-in, as the sign-up screen does, and returns its e-mail. */
    static String newMember(String tag) {
        // `nanoTime` makes each call's address distinct, so repeated calls and repeated runs each
        // sign up a fresh member.
        String email = tag + System.nanoTime() + "@test.example";
        try {
            // The base address comes from the `bd.api.url` system property. The response is closed
            // without its body being read.
            new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("bd.api.url") + "users?lang=en")
                    .post(new FormBody.Builder().add("name", "Tess").add("lname", "Test").add("email", email).add("password", "Test1234")
                            .add("gender", "F").add("pref_gender", "M").add("pref_min_age", "25").add("pref_max_age", "45")
                            .add("date_of_birth", "1990-01-01").add("zipcode", "11122").add("country_code", "SE").add("app_lang", "en").build())
                    .build()).execute().close();
        } catch (java.io.IOException e) {
            // Wrapping the checked `IOException` lets callers, including those without a throws
            // clause, use this helper.
            throw new RuntimeException(e);
        }
        return email;
    }

    /** Opens the settings menu from the drawer and taps the row. */
    static void openSetting(BDMainActivity main, int row) {
        main.findViewById(R.id.button_settings).performClick();
        // The pause lets the settings menu open before its row is looked up and tapped.
        idle(500);
        main.findViewById(row).performClick();
    }

    /** The message of the alert the app shows last. */
    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog or a dialog without `text_msg` both yield the empty string, so wait
        // conditions can poll this before any alert has appeared.
        TextView msg = dialog == null ? null : (TextView) dialog.findViewById(R.id.text_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    /**
     * Set by `plans` when it is given an e-mail and reused when it is given null.
     */
    private BDMainActivity main;

    /**
     * With an e-mail it launches logged in as that member and goes through the settings menu. With
     * null it taps the subscribe row on the main screen it kept, so a null call needs an earlier
     * call with an e-mail. Either way it returns only once the pager holds three pages.
     */
    private BDPriceAndPlansActivity plans(String email) {
        if (email != null) {
            main = launchAs(email, "Test1234");
            openSetting(main, R.id.layout_subscribe);
        } else {
            main.findViewById(R.id.layout_subscribe).performClick();
        }
        BDPriceAndPlansActivity plans = next(BDPriceAndPlansActivity.class);
        ViewPager pager = (ViewPager) plans.findViewById(R.id.prices_and_plans_pager);
        waitFor("the plans", () -> pager.getAdapter() != null && pager.getChildCount() == 3);
        return plans;
    }

    /** The pager's page of that plan. */
    static View page(ViewPager pager, String plan) {
        // Pages are checked in child order, and the first one whose `plan_name` view shows the
        // text is returned. Not finding one throws an `AssertionError` naming the plan.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (shows(pager.getChildAt(i).findViewById(R.id.plan_name), plan)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + plan);
    }

    @Test
    public void plansPricesAndAnUnpaidPurchase() throws Exception {
        String email = newMember("plans");
        BDPriceAndPlansActivity plans = plans(email);
        ViewPager pager = (ViewPager) plans.findViewById(R.id.prices_and_plans_pager);
        View root = plans.getWindow().getDecorView();
        assertTrue(shows(root, "Freemium"));
        assertTrue(shows(root, "Unlimited contacts and flirts"));
        // 1190 SEK a year from the billing stand-in: 99 SEK a month
        assertTrue(shows(root, "99 SEK"));
        assertTrue(shows(root, "149 SEK"));
        plans.findViewById(R.id.text_vip).performClick();
        idle(500);
        // Tapping the VIP label moves the pager to item 2, and tapping Premium moves it to item 1.
        assertEquals(2, pager.getCurrentItem());
        plans.findViewById(R.id.text_premium).performClick();
        idle(500);
        assertEquals(1, pager.getCurrentItem());

        page(pager, "Premium").findViewById(R.id.button_get_plan).performClick();
        BDChooseMonthsActivity months = next(BDChooseMonthsActivity.class);
        // The months screen shows the twelve-month Premium price.
        assertTrue(shows(months.getWindow().getDecorView(), "1,499 SEK"));
        months.findViewById(R.id.layout_month_12).performClick();
        idle(500);
        assertEquals(plans.getString(R.string.choose_months_not_paid), alert());
        // No recorded purchase may carry this member's server id, so an unpaid store answer must
        // send nothing to the server.
        assertTrue(server.recorded("purchase").stream().noneMatch(p -> p.get("member").getAsString().equals(server.member(email).get("_id").getAsString())));
        assertEquals("free", server.member(email).getAsJsonObject("subscription").get("plan").getAsString());
    }

    @Test
    public void aPlanTheStoreDoesNotListShowsWithoutAPrice() throws Exception {
        // `CATALOGUE` is a private static `String[][]` read by reflection. Its row 0 begins with
        // the Premium product id, which the `finally` below restores.
        java.lang.reflect.Field catalogue = Class.forName("com.android.vending.billing.IInAppBillingService").getDeclaredField("CATALOGUE");
        catalogue.setAccessible(true);
        String[] premium = ((String[][]) catalogue.get(null))[0];
        // The array is changed in place, so the billing class sees the new id for as long as the
        // test runs.
        premium[0] = "bd_premium_elsewhere";    // the store of this country does not list Premium
        try {
            ViewPager pager = (ViewPager) plans(newMember("unlisted")).findViewById(R.id.prices_and_plans_pager);
            // A plan the store does not list gets an empty amount, while the listed VIP plan still
            // shows its price.
            assertEquals("", ((TextView) page(pager, "Premium").findViewById(R.id.plan_amount)).getText().toString());
            assertTrue(shows(pager, "149 SEK"));
        } finally {
            // Restores the id so later tests find Premium in the catalogue again.
            premium[0] = "bd_premium_yearly";
        }
    }

    @Test
    public void aStorePurchaseChangesThePlanOnlyOnceTheServerAcceptsIt() throws Exception {
        String email = newMember("paid");
        BDPriceAndPlansActivity plans = plans(email);
        ViewPager pager = (ViewPager) plans.findViewById(R.id.prices_and_plans_pager);
        // The store answers paid but the server check does not, which gives the refusal case
        // first.
        setPaid(true, false);
        page(pager, "VIP").findViewById(R.id.button_get_plan).performClick();
        BDChooseMonthsActivity months = next(BDChooseMonthsActivity.class);
        // the store sells only the yearly plans: a month is not sold, and nothing is paid
        months.findViewById(R.id.layout_month_1).performClick();
        idle(500);
        assertEquals(plans.getString(R.string.choose_months_not_paid), alert());
        // the server refuses the store's purchase: the plan stays
        months.findViewById(R.id.layout_month_12).performClick();
        // This literal is the server's refusal message, shown as an alert.
        waitFor("the refusal", () -> alert().equals("The purchase could not be verified"));
        assertEquals("free", server.member(email).getAsJsonObject("subscription").get("plan").getAsString());
        setPaid(true, true);
        months.findViewById(R.id.layout_month_12).performClick();
        waitFor("the purchase", () -> alert().equals(plans.getString(R.string.choose_months_purchase_done)));
        // The last recorded purchase is the one this tap caused.
        JsonObject purchase = server.recorded("purchase").get(server.recorded("purchase").size() - 1);
        assertEquals("bd_vip_yearly", purchase.get("product_id").getAsString());
        assertEquals("vip", server.member(email).getAsJsonObject("subscription").get("plan").getAsString());
        ShadowDialog.getLatestDialog().findViewById(R.id.text_yes).performClick();
        idle(500);
        // Confirming the success alert finishes the months screen.
        assertTrue(months.isFinishing());
        // the plans again: the new plan is marked
        pager = (ViewPager) plans(null).findViewById(R.id.prices_and_plans_pager);
        assertEquals(View.VISIBLE, page(pager, "VIP").findViewById(R.id.current_plan).getVisibility());
        assertEquals(View.GONE, page(pager, "Premium").findViewById(R.id.current_plan).getVisibility());
    }
}
