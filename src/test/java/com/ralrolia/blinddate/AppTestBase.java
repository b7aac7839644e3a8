package com.ralrolia.blinddate;

import android.app.Activity;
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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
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

    @Before
    public void quietBlindDateHour() {
        server.setBlindDateHour(false);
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
