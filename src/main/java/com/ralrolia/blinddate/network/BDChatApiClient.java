/*
 * Holds a chat-host BDService of its own, built lazily against BDConstants.CHAT_URL with 40-second
 * connect and read timeouts and cached in a static field. getInstance() never checks connectivity.
 * The activity overload returns null when offline and asks the activity to show its network-error
 * view 200 ms later. Every request passes through a private interceptor that attaches the saved
 * token and copies the response body so it can look for an "error" field. It restarts at the login
 * screen on token_invalid and resends once after a refresh on token_expired.
 */
package com.ralrolia.blinddate.network;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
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
public class BDChatApiClient {

    /**
     * Chat-host service with its own interceptor; it is separate from the chatInstance cached in
     * BDApiClient.
     */
    private static BDService instance = null;

    /**
     * Builds the proxy on the first call whatever the network state; every later call returns the
     * same object.
     */
    public static BDService getInstance() {
        if (instance == null) {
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
            instance = retrofit.create(BDService.class);
        }

        return instance;
    }

    /**
     * Callers must null-check the result. The Handler binds to the calling thread's Looper, so
     * this overload needs such a thread, normally the main one.
     */
    public static BDService getInstance(final BDActivity activity, final LinearLayout networkErrorContainer, final boolean isAutoHide) {

        BDService service = null;

        if (Connectivity.isConnected(activity)) {

            // The cache is filled only in the connected branch; an offline call neither builds nor
            // returns a service.
            if (instance == null) {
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
                instance = retrofit.create(BDService.class);
            }

            service = instance;

        } else {
            // The delay lets the caller finish handling the null result before the error view
            // appears.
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
     * Like BDApiClient's interceptor, the first attempt and the retry after a refresh both send
     * " Bearer " plus the stored token.
     */
    private static class BDInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // With no stored token the value is " Bearer " followed by an empty string.
            Request.Builder requestBuilder = original.newBuilder()
                    .header("Authorization", " Bearer " + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""))
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            // The first attempt runs here; the retry below may call chain.proceed a second time
            // for the same original request.
            Response response = chain.proceed(request);

            // Both flags come from the same "error" value, so at most one of them is ever true.
            boolean isUnautorized = false;
            boolean isLogedOut = false;

            // A body that is not a JSON object is caught here and the cloned response is returned
            // unchanged; a body that cannot be read fails the call with its IOException.
            try {

                // The response is replaced with the clone because reading the body consumed the
                // original one.
                Object[] clones = cloneResponseBody(response);
                response = (Response) clones[1];
                final JSONObject jObjError = new JSONObject(((ResponseBody) clones[0]).string());

                // The comparison ignores case, so "Token_Expired" matches; a missing key gives "",
                // which matches nothing.
                if (jObjError.optString("error", "").equalsIgnoreCase("token_expired")) {
                    isUnautorized = true;
                }

                if (jObjError.optString("error", "").equalsIgnoreCase("token_invalid")) {
                    isLogedOut = true;
                }

            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On token_invalid, logout runs and the login screen is started, but the error
            // response is still returned to the caller.
            if (isLogedOut) {
                Utils.doLogout(BDApplication.instance);

                Intent intent = new Intent(BDApplication.instance, BDLoginActivity.class);
                final ComponentName cn = intent.getComponent();
                // The restart intent carries FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK,
                // so starting it from the application context is allowed and replaces the current
                // task.
                final Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                BDApplication.instance.startActivity(mainIntent);
            }

            // The token is read again after Utils.refreshToken returns, so the retry uses whatever
            // value is saved then.
            if (isUnautorized) {
                Utils.refreshToken();

                // The retry sends the refreshed token in the same " Bearer " form.
                Request.Builder newrequestBuilder = original.newBuilder()
                        .header("Authorization", " Bearer " + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, ""));

                Request newrequest = newrequestBuilder.build();
                // This second response is returned without inspection, which limits each call to
                // one retry.
                response = chain.proceed(newrequest);
            }

            return response;
        }

        /**
         * Reads the body once and makes two identical copies: [0] for JSON inspection and [1]
         * inside the returned response. An IOException while reading is thrown on.
         */
        Object[] cloneResponseBody(Response original) throws IOException {
            // Slot 0 is read for JSON; slot 1 is handed back in place of the consumed response.
            Object[] objects = new Object[2];

            MediaType contentType = null;
            try {
                String bodyString = "";
                // When there is no body, both copies are empty strings with a null content type.
                if (original.body() != null) {
                    contentType = original.body().contentType();
                    // string() buffers the whole body in memory and closes the source, so it
                    // cannot be read a second time.
                    bodyString = original.body().string();
                }

                BDLogger.log("Debug", bodyString);
                ResponseBody body1 = ResponseBody.create(contentType, bodyString);
                ResponseBody body2 = ResponseBody.create(contentType, bodyString);
                // Only the body changes; status, headers and request come from the original.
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
