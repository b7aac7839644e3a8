/*
 * Builds and caches two Retrofit BDService proxies, one for the main API base URL and one for the
 * chat base URL. Each is created on first request and then reused from a static field. The
 * overloads that take an activity check connectivity first: when connected they return the cached
 * or newly built service; otherwise they return null and, 200 ms later, ask the activity to show
 * its network-error view. Every client built here sends requests through BDInterceptor. The
 * interceptor attaches the saved login token and reads each response body for token errors. It
 * restarts at the login screen on an invalid token and retries once after refreshing an expired
 * one.
 */
package com.ralrolia.blinddate.network;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.IntentCompat;
import android.widget.LinearLayout;

import com.ralrolia.blinddate.application.BDApplication;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the access point to call Apis.
 * It sets API headers.
 */
public class BDApiClient {

    /**
     * Main-API proxy, shared by both getInstance overloads; it stays null until one of them builds
     * it, and this class never resets it.
     */
    private static BDService instance = null;
    /**
     * Chat-host proxy, built by either getChatInstance overload and never reset by this class.
     */
    private static BDService chatInstance = null;

    /**
     * Skips the connectivity check, so it returns a non-null service even when offline. The first
     * call builds the client with one-minute connect and read timeouts and a five-minute write
     * timeout.
     */
    public static BDService getInstance() {
        if (instance == null) {
            final OkHttpClient okClient = new OkHttpClient.Builder()
                    .addInterceptor(new BDInterceptor())
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .build();
            final Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(BDConstants.API_URL)
                    .client(okClient)
                    .build();
            // retrofit.create returns a proxy whose methods are defined by the BDService
            // annotations; the Gson converter fills each declared response type from the JSON
            // body.
            instance = retrofit.create(BDService.class);
        }

        return instance;
    }

    /**
     * Callers must null-check the result: null means the device was offline, and nothing was built
     * or returned.
     */
    @Nullable
    public static BDService getInstance(final BDActivity activity, final LinearLayout networkErrorContainer, final boolean isAutoHide) {
        BDService service = null;

        // Only the connected branch touches the cache, so an offline call leaves instance as it
        // was.
        if (Connectivity.isConnected(activity)) {
            if (instance == null) {
                final OkHttpClient okClient = new OkHttpClient.Builder()
                        .addInterceptor(new BDInterceptor())
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .build();
                final Retrofit retrofit = new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(BDConstants.API_URL)
                        .client(okClient)
                        .build();
                instance = retrofit.create(BDService.class);
            }

            service = instance;

        } else {
            // new Handler() binds to the calling thread's Looper, so this overload must run on a
            // thread that has one, normally the main thread. The 200 ms delay shows the error
            // after the current call has returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showNetworkError(networkErrorContainer, isAutoHide);
                }
            }, 200);
        }

        return service;
    }

    /**
     * Chat counterpart of getInstance(): 40-second connect and read timeouts and OkHttp's default
     * write timeout, cached in chatInstance.
     */
    public static BDService getChatInstance() {
        if (chatInstance == null) {
            final OkHttpClient okClient = new OkHttpClient.Builder()
                    .addInterceptor(new BDInterceptor())
                    .readTimeout(40, TimeUnit.SECONDS)
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .build();
            final Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(BDConstants.CHAT_URL)
                    .client(okClient)
                    .build();
            chatInstance = retrofit.create(BDService.class);
        }

        return chatInstance;
    }

    /**
     * Same connectivity gate as the main-API overload, but it hands out chatInstance; a null
     * result again means offline.
     */
    public static BDService getChatInstance(final BDActivity activity, final LinearLayout networkErrorContainer, final boolean isAutoHide) {

        BDService service = null;

        if (Connectivity.isConnected(activity)) {

            if (chatInstance == null) {
                final OkHttpClient okClient = new OkHttpClient.Builder()
                        .addInterceptor(new BDInterceptor())
                        .readTimeout(40, TimeUnit.SECONDS)
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .build();
                final Retrofit retrofit = new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(BDConstants.CHAT_URL)
                        .client(okClient)
                        .build();
                chatInstance = retrofit.create(BDService.class);
            }

            service = chatInstance;

        } else {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.showNetworkError(networkErrorContainer, isAutoHide);
                }
            }, 200);
        }

        return service;
    }

    /**
     * Application interceptor used by every client in this class. It may call chain.proceed twice
     * for one request: once normally, and again after a token refresh.
     */
    public static class BDInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // header() replaces any Authorization value the caller set. The value is " Bearer "
            // with a leading space, followed by the saved token, or by nothing when no token is
            // saved. Method and body are copied unchanged.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Authorization", " Bearer " + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""))
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            Response response = chain.proceed(request);

            boolean isUnautorized = false;
            boolean isLogedOut = false;

            try {

                // Reading a body consumes it, so response is swapped for the clone holding a fresh
                // copy; returning the original would give Retrofit a body that has already been
                // read.
                Object[] clones = cloneResponseBody(response);
                // If reading the body fails, its IOException fails the call.
                response = (Response) clones[1];
                // A body that is not a JSON object, such as the bare boolean from getIsBD or an
                // empty string, makes JSONObject throw. The generic catch below absorbs that,
                // leaving both flags false.
                final JSONObject jObjError = new JSONObject(((ResponseBody) clones[0]).string());

                // The match ignores case, so "TOKEN_EXPIRED" also counts. A missing "error" key
                // gives "" and matches neither check.
                if (jObjError.optString("error", "").equalsIgnoreCase("token_expired")) {
                    isUnautorized = true;
                }

                if (jObjError.optString("error", "").equalsIgnoreCase("token_invalid")) {
                    isLogedOut = true;
                }

            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Only parse failures reach here; they are printed, and the cloned response goes
                // on unchanged.
                e.printStackTrace();
            }

            // On token_invalid, Utils.doLogout runs with the application instance and the login
            // screen is started. The current response, error included, is still returned to the
            // caller.
            if (isLogedOut) {
                Utils.doLogout(BDApplication.instance);

                Intent intent = new Intent(BDApplication.instance, BDLoginActivity.class);
                final ComponentName cn = intent.getComponent();
                // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and
                // FLAG_ACTIVITY_CLEAR_TASK, which lets the application context start
                // BDLoginActivity as the new root of the task.
                final Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                BDApplication.instance.startActivity(mainIntent);
            }

            // The token is read again from shared preferences after Utils.refreshToken returns, so
            // the retry carries whatever is saved at that moment.
            if (isUnautorized) {
                Utils.refreshToken();

                Request.Builder newrequestBuilder = original.newBuilder()
                        .header("Authorization", " Bearer " + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""));


                Request newrequest = newrequestBuilder.build();
                // The retried response is returned without inspection, so each call gets at most
                // one retry.
                response = chain.proceed(newrequest);
            }

            return response;
        }

        /**
         * Returns [0] = a body copy for inspection and [1] = the response with a fresh body copy.
         * An IOException while reading is thrown on.
         */
        Object[] cloneResponseBody(Response original) throws IOException {
            // Slot 0 holds the inspection copy and slot 1 the rebuilt response; both come from one
            // string read.
            Object[] objects = new Object[2];

            MediaType contentType = null;
            try {
                String bodyString = "";
                // With no body, both copies become empty-string bodies with a null content type.
                if (original.body() != null) {
                    contentType = original.body().contentType();
                    // string() reads the whole body into memory and closes the source, which is
                    // why copies are needed.
                    bodyString = original.body().string();
                }

                BDLogger.log("Debug", bodyString);
                ResponseBody body1 = ResponseBody.create(contentType, bodyString);
                ResponseBody body2 = ResponseBody.create(contentType, bodyString);
                // newBuilder keeps the status, headers and request of the original and swaps only
                // the body.
                Response clone = original.newBuilder().body(body2).build();

                objects[0] = body1;
                objects[1] = clone;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            return objects;
        }
    }

}
