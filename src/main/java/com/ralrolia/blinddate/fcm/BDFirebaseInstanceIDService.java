/*
 * Firebase instance-id service together with a static helper that registers this device's push
 * token with the chat server. onTokenRefresh only fetches the new token and logs whether one came
 * back. sendFCMRegistrationToServer can be called with any Context. It sends the platform, token,
 * device id, country code and locale through the chat API client, and it ignores the outcome.
 */
package com.ralrolia.blinddate.fcm;

import android.content.Context;
import android.provider.Settings;

import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.BDLogger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The token itself is not written to the log
        BDLogger.log("Debug",
                "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
    }

    public static void sendFCMRegistrationToServer(Context mContext) {
        try {
            // Stays empty if reading ANDROID_ID throws, and then the length check below skips the
            // call.
            String deviceId = "";

            try {
                deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sends only when a device id was read and the chat client exists; a null ANDROID_ID
            // throws here and the outer catch swallows it.
            if (deviceId.length() > 0 && BDApiClient.getChatInstance() != null) {

                Call<AddToFavouritesResponse> serverCall = BDApiClient.getChatInstance().registerFCM("android",
                        FirebaseInstanceId.getInstance().getToken(),
                        deviceId,
                        BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").toLowerCase(),
                        BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_SWEDISH));

                // Fire-and-forget: both callbacks are empty, so neither success nor failure is
                // acted on.
                serverCall.enqueue(new Callback<AddToFavouritesResponse>() {
                    @Override
                    public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
