// Stand-in for the Facebook SDK's Graph answer (sign-in service, not rebuilt).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's object, or null when the request was refused. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
