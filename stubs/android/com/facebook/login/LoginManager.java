// Stand-in for the Facebook SDK's login manager (sign-in service, not rebuilt): starts the stand-in sign-in screen
// for a result, turns that result (forwarded by the app to its CallbackManager) into the callback, and logs out.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    /** Fits in the 16 bits a support fragment's request code may use. */
    private static final int REQUEST_CODE = 0xFB0;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (resultCode == Activity.RESULT_OK && accessToken != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Facebook sign-in failed"));
                }
            }
        });
    }

    // The stand-in account grants every permission asked for, so the permissions are not passed on.
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity()), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent loginIntent(Context context) {
        return new Intent(context, FacebookActivity.class);
    }
}
