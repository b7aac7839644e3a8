// Stand-in for Facebook's sign-in screen (sign-in service, not rebuilt): signs in the one stand-in account at once,
// keeps its new token as the current one and returns RESULT_OK. Also holds that account's Graph /me fields.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FacebookActivity extends Activity {

    /** The stand-in account's Facebook id; each token it gets reads "fb.<id>.<32 hex>". */
    static final String ACCOUNT_ID = "100000000000001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        String token = "fb." + ACCOUNT_ID + "." + UUID.randomUUID().toString().replace("-", "");
        AccessToken.setCurrentAccessToken(new AccessToken(token));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The account's /me object with the asked fields ("id,name" when none are asked). A field such as
     * "picture.type(large)" is answered under its name; fields the account has no value for are left out.
     */
    static JSONObject me(String fields) throws JSONException {
        JSONObject account = new JSONObject()
                .put("id", ACCOUNT_ID)
                .put("name", "Alex Lind")
                .put("first_name", "Alex")
                .put("last_name", "Lind")
                .put("email", "alex.lind@example.com")
                .put("birthday", "06/15/1992")
                .put("gender", "male")
                .put("picture", new JSONObject().put("data", new JSONObject()
                        .put("width", 200).put("height", 200).put("is_silhouette", false)));
        JSONObject answer = new JSONObject();
        for (String field : (fields == null ? "id,name" : fields).split(",")) {
            String name = field.trim().split("[.{]")[0];
            if (account.has(name)) {
                answer.put(name, account.get(name));
            }
        }
        return answer;
    }
}
