/*
 * Hosts the signed-in user's navigation drawer and shows one fragment at a time in the
 * frame_layout container. onCreate sends a user with no stored login token to the login screen.
 * Otherwise it binds the views, picks a starting fragment from the intent extras, asks the chat
 * service's socket for the badge counts and starts that service if it is not running. Count
 * updates and other notices arrive as EventBus events whose main-thread handlers store values in
 * static fields and redraw the badges or the current fragment. Drawer clicks, the back button and
 * deferred events all change screens through addFragment, and lastPosClicked tracks the drawer
 * item matching the shown fragment.
 */
package com.ralrolia.blinddate.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.events.CloseAccountEvent;
import com.ralrolia.blinddate.events.FavoritesCountEvent;
import com.ralrolia.blinddate.events.MessagesCountEvent;
import com.ralrolia.blinddate.events.OpenFragmentEvent;
import com.ralrolia.blinddate.events.UpgradeAccountEvent;
import com.ralrolia.blinddate.events.VisitorsEvent;
import com.ralrolia.blinddate.fcm.BDFirebaseInstanceIDService;
import com.ralrolia.blinddate.network.BDChatApiClient;
import com.ralrolia.blinddate.screens.fragments.BDActivityPointsFragment;
import com.ralrolia.blinddate.screens.fragments.BDBlindDatesMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDFavoritesMainFragment;
import com.ralrolia.blinddate.screens.fragments.BDIntermediateSettingsFragment;
import com.ralrolia.blinddate.screens.fragments.BDMyProfileFragment;
import com.ralrolia.blinddate.screens.fragments.BDSearchFragment;
import com.ralrolia.blinddate.screens.fragments.BDVisitorsFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDMainActivity extends BDActivity implements View.OnClickListener, DrawerLayout.DrawerListener {

    /**
     * Set in onCreate only on the logged-in path and cleared on the double-back exit and when that
     * instance is destroyed, so it is null before the first logged-in create and after it ends.
     */
    public static BDMainActivity _INSTANCE;
    private DrawerLayout drawerLayout;
    /**
     * Starts at the search item because search is the default fragment; each navigation branch
     * writes the id of the drawer item it opened.
     */
    private int lastPosClicked = R.id.drawer_item_search;
    /**
     * True for two seconds after the first back press on the search fragment; a second press
     * inside that window closes the app.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * One-shot flag set by OpenFragmentEvent type 0 and consumed by the next onResume, which opens
     * the blind-dates fragment and clears it.
     */
    private boolean openBlinddatesMatch = false;
    private ImageView img_user_profile;
    private TextView text_user_profile, visitors_badge, favorites_badge, messages_badge;
    /**
     * Static and reassigned in every initializeViews call, so it always refers to the container of
     * the most recently created instance.
     */
    public static LinearLayout layout_network_error_container;

    /**
     * The counts are static, but onCreate zeroes them, and a badge is shown only for a value above
     * zero.
     */
    public static int visitorsCount = 0, favoritesCount = 0, messagesCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty token means nobody is signed in; finish() removes this activity so back does
        // not return to it, and none of the setup below runs, so no views are bound.
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() == 0) {
            startActivity(new Intent(BDMainActivity.this, BDLoginActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_main);
            _INSTANCE = this;
            // Zeroed before any request is sent, so badges from an earlier instance are not shown
            // until new counts arrive.
            visitorsCount = 0;
            favoritesCount = 0;
            messagesCount = 0;
            initializeViews();
            handleDrawerClickListeners();
            // Each request is emitted only if the chat service is running with a connected socket.
            // On a cold start the service is started further down, so these calls can send nothing
            // and the badges stay hidden until a count event is handled.
            getVisitorsCount();
            getFavoritesCount();
            getMessagesCount();
            // IS_REG_ON_FCM is a process-wide flag, so the FCM token is sent at most once until
            // the double-back exit resets it.
            if (!BDConstants.IS_REG_ON_FCM) {
                BDFirebaseInstanceIDService.sendFCMRegistrationToServer(this);
                BDConstants.IS_REG_ON_FCM = true;
            }
            // The start intent is sent only when the service is not already running, so recreating
            // the activity sends no second start request.
            if (!Utils.isMyServiceRunning(this, BDChatService.class)) {
                Intent intent = new Intent(this, BDChatService.class);
                intent.setAction("com.blinddate.action.startforeground");
                startService(intent);
            }
        }
    }

    /**
     * Returns nothing; it only emits request_module_count with module "last-visitors" and the
     * stored user id. The badge changes only when a VisitorsEvent is handled below.
     */
    private void getVisitorsCount() {
        if (Utils.isMyServiceRunning(this, BDChatService.class) &&
                BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("module", "last-visitors");
                jsonObject.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                BDChatService.mSocket.emit("request_module_count", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same socket request as getVisitorsCount with module "favorites"; the badge follows
     * FavoritesCountEvent.
     */
    private void getFavoritesCount() {
        if (Utils.isMyServiceRunning(this, BDChatService.class) &&
                BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("module", "favorites");
                jsonObject.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                BDChatService.mSocket.emit("request_module_count", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same socket request with module "message"; the badge follows MessagesCountEvent.
     */
    private void getMessagesCount() {
        if (Utils.isMyServiceRunning(this, BDChatService.class) &&
                BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("module", "message");
                jsonObject.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                BDChatService.mSocket.emit("request_module_count", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the views, then chooses the first fragment: INTENT_DEFAULT_FRAGMENT (settings,
     * last-visitors or favorites, ignoring case) wins, then INTENT_PARAM_USER opens chat,
     * otherwise search. An unmatched non-empty default-fragment value adds no fragment.
     */
    private void initializeViews() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        img_user_profile = (ImageView) findViewById(R.id.img_user_profile);
        visitors_badge = (TextView) findViewById(R.id.visitors_badge);
        favorites_badge = (TextView) findViewById(R.id.favorites_badge);
        messages_badge = (TextView) findViewById(R.id.messages_badge);
        text_user_profile = (TextView) findViewById(R.id.text_user_profile);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        // Registering the activity as drawer listener is what makes onDrawerSlide run.
        drawerLayout.addDrawerListener(this);
        if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT) != null && getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT).length() > 0) {
            if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT).equalsIgnoreCase("settings")) {
                addFragment(getSupportFragmentManager(), BDIntermediateSettingsFragment.newInstance());
            } else if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT).equalsIgnoreCase("last-visitors")) {
                addFragment(getSupportFragmentManager(), BDVisitorsFragment.newInstance());
                // Visitors and favorites starts also re-check the blind-date-hours state from the
                // server.
                getIsBDRunning();
            } else if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT).equalsIgnoreCase("favorites")) {
                addFragment(getSupportFragmentManager(), BDFavoritesMainFragment.newInstance());
                getIsBDRunning();
            }
        } else if (getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER) != null && getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER).length() > 0) {
            String receiverId = getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER);
            // Read as a boolean with a default of false when the extra is absent.
            boolean isFromBd = getIntent().getBooleanExtra(BDConstants.INTENT_PARAM_F_NAME, false);
            addFragment(getSupportFragmentManager(), new BDChatContactsMainFragment(receiverId, isFromBd));
            // Any non-null value of INTENT_RELOAD_CONTACTS triggers the reload; the value itself
            // is not read.
            if (getIntent().getStringExtra(BDConstants.INTENT_RELOAD_CONTACTS) != null) {
                Utils.getChatContacts(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
            }
        } else {
            addFragment(getSupportFragmentManager(), BDSearchFragment.newInstance(true));
            lastPosClicked = R.id.drawer_item_search;
        }
        // With the flag set, the dialog is skipped only for the settings start. For example,
        // "favorites" shows it, "settings" does not, and a missing extra also shows it.
        if (BDConstants.IS_BLIND_DATE_HOURS) {
            if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT) != null && !getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT).equalsIgnoreCase("settings")) {
                Utils.showBDHourDialog(this, new BDHoursEvent(true));
            } else if (getIntent().getStringExtra(BDConstants.INTENT_DEFAULT_FRAGMENT) == null) {
                Utils.showBDHourDialog(this, new BDHoursEvent(true));
            }
        }
    }

    /**
     * Asks the API whether blind-date hours are active, using the lowercased stored country code
     * with "se" as fallback. True sets the flag and posts BDHoursEvent, which this activity's own
     * handler receives. False only sets the flag, and a null body shows the service error dialog.
     */
    private void getIsBDRunning() {
        // When getInstance returns null, no request is made and the flag keeps its current value.
        if (BDChatApiClient.getInstance(this, layout_network_error_container, false) != null) {
            Call<Boolean> call = BDChatApiClient.getInstance(this, layout_network_error_container, false).getIsBD(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").toLowerCase());
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    try {
                        if (response == null || response.isSuccessful() || response.errorBody() == null) {
                            if (response.body() != null) {
                                // The Boolean body is unboxed here; this only runs after the null
                                // check above.
                                BDConstants.IS_BLIND_DATE_HOURS = response.body();
                                if (BDConstants.IS_BLIND_DATE_HOURS) {
                                    EventBus.getDefault().post(new BDHoursEvent(BDConstants.IS_BLIND_DATE_HOURS));
                                }
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } else {
                            // The raw error body text is shown to the user as the dialog message.
                            showAlertDialog(null, response.errorBody().string(), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Any exception thrown while handling the response is only logged, so the
                        // user sees nothing.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable e) {
                    // Network or conversion failures show the generic service error dialog.
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        // Reloaded on every resume so name or image changes made on other screens appear here.
        setUserValues();
        if (openBlinddatesMatch) {
            openBlinddatesMatch = false;
            addFragment(getSupportFragmentManager(), BDBlindDatesMainFragment.newInstance());
            lastPosClicked = R.id.drawer_item_match;
        }
        // Redraws the badges from the stored counts, which event handlers may have changed while
        // another screen was in front.
        refreshVisitorsCount();
        refreshFavoritesCount();
        refreshMessagesCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_INSTANCE == this) {
            _INSTANCE = null;
        }
    }

    /**
     * For example, a count of 3 shows the badge with text "3", while 0 or a negative value hides
     * it. Exceptions, such as from a view that was never bound, are ignored.
     */
    private void refreshVisitorsCount() {
        try {
            if (visitorsCount > 0) {
                visitors_badge.setVisibility(View.VISIBLE);
                visitors_badge.setText("" + visitorsCount);
            } else {
                visitors_badge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private void refreshMessagesCount() {
        try {
            if (messagesCount > 0) {
                messages_badge.setVisibility(View.VISIBLE);
                messages_badge.setText("" + messagesCount);
            } else {
                messages_badge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private void refreshFavoritesCount() {
        try {
            if (favoritesCount > 0) {
                favorites_badge.setVisibility(View.VISIBLE);
                favorites_badge.setText("" + favoritesCount);
            } else {
                favorites_badge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls requestLocation on every attached search fragment; instanceof is false for null list
     * entries, so none are dereferenced.
     */
    public void refreshSearch() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BDSearchFragment) {
                ((BDSearchFragment) fragment).requestLocation();
            }
        }
    }

    /**
     * Shows the stored name and loads the profile image from a fixed prefix plus the stored image
     * key. The stored gender, "m" by default, is passed to Utils to build the display options.
     */
    public void setUserValues() {
        try {
            text_user_profile.setText(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_NAME, ""));
            String userImageUrl = BDConstants.MEDIA_URL + "usr-img/standard/" + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "");
            ImageLoader.getInstance().displayImage(userImageUrl, img_user_profile, Utils.getCircularUserImageOptions(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_GENDER, "m")), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The loaded bitmap goes through Utils.cropBitmapCenter before setCircular
                    // rounds it into the view.
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), Utils.cropBitmapCenter(bitmap));
                    circularBitmapDrawable.setCircular(true);
                    ((ImageView) view).setImageDrawable(circularBitmapDrawable);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every drawer entry and the settings button share onClick, which routes by view id.
     */
    private void handleDrawerClickListeners() {
        this.findViewById(R.id.button_settings).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_search).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_message).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_visitors).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_favorite).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_match).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_activity_points).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_logout).setOnClickListener(this);
        this.findViewById(R.id.drawer_item_profile).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // This toggles rather than closes, so a click that arrives while the drawer is shut would
        // open it.
        toggleDrawer();
        switch (view.getId()) {
            case R.id.drawer_item_profile:
                addFragment(getSupportFragmentManager(), BDMyProfileFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.button_settings:
                addFragment(getSupportFragmentManager(), BDIntermediateSettingsFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_search:
                addFragment(getSupportFragmentManager(), BDSearchFragment.newInstance(true));
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_message:
                addFragment(getSupportFragmentManager(), new BDChatContactsMainFragment());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_visitors:
                addFragment(getSupportFragmentManager(), BDVisitorsFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_favorite:
                addFragment(getSupportFragmentManager(), BDFavoritesMainFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_match:
                addFragment(getSupportFragmentManager(), BDBlindDatesMainFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_activity_points:
                addFragment(getSupportFragmentManager(), BDActivityPointsFragment.newInstance());
                lastPosClicked = view.getId();
                break;
            case R.id.drawer_item_logout:
                // Logout changes neither the fragment nor lastPosClicked; the confirmation is
                // handled by Utils.
                Utils.confirmLogout(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            // addFragment replaces without a back stack, so back from any other fragment returns
            // to search instead of popping history.
            if (currentFragment instanceof BDSearchFragment) {
                if (doubleBackToExitPressedOnce) {
                    // A second press within the window finishes the activity, disconnects the
                    // socket, stops the chat service and clears _INSTANCE and the FCM flag, so the
                    // next launch registers again.
                    super.onBackPressed();
                    BDChatService.mSocket.disconnect();
                    if (BDChatService._instance != null) {
                        BDChatService._instance.stopSelf();
                    }
                    _INSTANCE = null;
                    BDConstants.IS_REG_ON_FCM = false;
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, getString(R.string.toast_press_back_to_exit_again), Toast.LENGTH_SHORT).show();
                // The posted task clears the flag after 2000 ms, closing the window for the second
                // press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                addFragment(getSupportFragmentManager(), BDSearchFragment.newInstance(true));
                lastPosClicked = R.id.drawer_item_search;
            }
        }
    }

    /**
     * Replaces whatever is in frame_layout with the given fragment. executePendingTransactions
     * first flushes queued commits, then commitNow applies the change at once, so findFragmentById
     * sees the new fragment right away. commitNow keeps no back stack, and if it throws, for
     * example after state is saved, the error is only logged and the screen stays the same.
     */
    public void addFragment(FragmentManager fragmentManager, Fragment fragment) {
        try {
            fragmentManager.executePendingTransactions();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(R.id.frame_layout, fragment);
            transaction.commitNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Runs on every change of slide offset, telling each attached search fragment to close its own
     * drawer as soon as the main drawer starts moving.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BDSearchFragment) {
                ((BDSearchFragment) fragment).closeDrawer();
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Delivered on the main thread, so the badge views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VisitorsEvent event) {
        visitorsCount = event.getCount();
        refreshVisitorsCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FavoritesCountEvent event) {
        favoritesCount = event.getCount();
        refreshFavoritesCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessagesCountEvent event) {
        messagesCount = event.getCount();
        refreshMessagesCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseAccountEvent event) {
        // Only type 0 is handled: if the stored token has been cleared, the user is sent to login
        // and this activity finishes. Other types are ignored.
        switch (event.getEventType()) {
            case 0:
                if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() == 0) {
                    startActivity(new Intent(BDMainActivity.this, BDLoginActivity.class));
                    finish();
                }
                break;
        }
    }

    /**
     * The dialog appears only while the activity is visible, but the current fragment is refreshed
     * either way. Search re-requests location, favorites rebuilds its tabs, chat reloads its lists
     * and visitors refetches; other fragments are left alone.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BDHoursEvent event) {
        if (getActivityVisibility()) {
            Utils.showBDHourDialog(this, event);
        }
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        if (currentFragment instanceof BDSearchFragment) {
            refreshSearch();
        } else if (currentFragment instanceof BDFavoritesMainFragment) {
            ((BDFavoritesMainFragment) currentFragment).addTabs();
        } else if (currentFragment instanceof BDChatContactsMainFragment) {
            ((BDChatContactsMainFragment) currentFragment).reloadLists();
        } else if (currentFragment instanceof BDVisitorsFragment) {
            ((BDVisitorsFragment) currentFragment).getVisitors();
        }
    }

    /**
     * The switch to the blind-dates fragment is deferred to onResume, so the transaction runs
     * while the activity is in the foreground.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OpenFragmentEvent event) {
        try {
            if (event.getEventType() == 0) {
                openBlinddatesMatch = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the activity is not visible, the upgrade message is dropped and not queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpgradeAccountEvent event) {
        if (getActivityVisibility()){
            Utils.showUpgradeAccountDialog(this, event.getMessage());
        }
    }
}
