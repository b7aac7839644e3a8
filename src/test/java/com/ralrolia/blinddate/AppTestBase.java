package com.ralrolia.blinddate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDSplashActivity;
import com.ralrolia.blinddate.service.BDChatService;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the backend stand-in, started once on free loopback ports with the bd.*
 * settings pointing at it. Robolectric plays the host: it starts what the app asks to start.
 */
@RunWith(AppTestBase.Runner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static final BackendServer server = BackendServer.start(Integer.getInteger("bd.test.port"), Integer.getInteger("bd.test.socket.port"));

    /** Chooses the stand-in's free ports and points the settings at them before Robolectric starts the app. */
    public static class Runner extends RobolectricTestRunner {
        static {
            System.setProperty("bd.test.port", String.valueOf(freePort()));
            System.setProperty("bd.test.socket.port", String.valueOf(freePort()));
            BackendServer.settings(Integer.getInteger("bd.test.port"), Integer.getInteger("bd.test.socket.port"));
        }

        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        private static int freePort() {
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                return socket.getLocalPort();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's part: an Android id, as every phone has; the blind-date hour off unless a test starts it. */
    @Before
    public void device() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        server.setBlindDateHour(false);
    }

    /**
     * Each test is a new run of the app: the old socket closes, the old screens hear no more events, the emoji
     * keyboard of the last run's chat and the foreground watch of its application are gone.
     */
    @After
    public void endProcess() throws Exception {
        if (BDChatService.mSocket != null) {
            BDChatService.mSocket.off();
            BDChatService.mSocket.disconnect();
        }
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        com.ralrolia.blinddate.customcomponents.EmojiKeyboard.unbindKeyboard();
        java.lang.reflect.Field watch = com.ralrolia.blinddate.customcomponents.Foreground.class.getDeclaredField("instance");
        watch.setAccessible(true);
        watch.set(null, null);
    }

    /** Starts the chat service that the app asked for, as Android would, and waits for its socket to connect and
     *  authenticate at the stand-in. */
    protected static BDChatService startChatService() {
        final Intent[] started = new Intent[1];
        waitFor("start of the chat service", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BDChatService.class.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started[0].getComponent();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        BDChatService service = Robolectric.buildService(BDChatService.class, started[0]).create().startCommand(0, 1).get();
        String me = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "");
        waitFor("the chat socket", () -> BDChatService.mSocket != null && BDChatService.mSocket.connected() && server.online(me));
        return service;
    }

    /** Runs the main looper, with its clock going, until the condition holds (network answers come meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the app to start an activity of that class, and starts it as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The app's start as a user would see it: the launcher screen. */
    protected static BDSplashActivity launch() {
        return Robolectric.buildActivity(BDSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Starts the app and logs the member in on the Login screen as a user would; ends on Main. */
    protected static BDMainActivity launchAs(String email, String password) {
        launch();
        BDLoginActivity login = next(BDLoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return next(BDMainActivity.class);
    }

    /** Logs a member in at the stand-in as the app's log-in does, and returns the token. */
    protected static String token(String email, String password) {
        try {
            okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder()
                    .url(System.getProperty("bd.api.url") + "users/authenticate")
                    .post(new FormBody.Builder().add("email", email).add("password", password).build()).build()).execute();
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject()
                    .getAsJsonObject("data").get("token").getAsString();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether a visible view of the tree shows that text. */
    protected static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
