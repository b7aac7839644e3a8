// Stand-in for the Facebook SDK's Graph request (sign-in service, not rebuilt): answers GET "me" for the signed-in
// stand-in account; any other request, or a token that is not the current one, gets an answer without an object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** The answer comes to the callback later, on the main thread. */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (httpMethod != HttpMethod.GET || !"me".equals(graphPath) || accessToken == null || current == null
                || !current.getToken().equals(accessToken.getToken())) {
            return null;
        }
        try {
            return FacebookActivity.me(parameters == null ? null : parameters.getString("fields"));
        } catch (JSONException e) {
            return null;
        }
    }
}
