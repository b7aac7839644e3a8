/*
 * Holds one JSON mapping per language and answers lookups from whichever one matches
 * BDConstants.LANGUAGE. setStrings stores the raw text and also saves it to shared preferences.
 * Lookups only see new text after initBDKeyValueMapping has parsed both strings into the
 * JSONObject fields, so the two calls must be made in that order.
 */
package com.ralrolia.blinddate.constants;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDKeyValueMapping {
    public static String mappingEn = "{}";
    public static String mappingSw = "{}";

    static JSONObject mappingJsonEn;
    static JSONObject mappingJsonSw;

    public static void setStrings(String jsonEnglish, String jsonSwedish) {
        mappingEn = jsonEnglish;
        mappingSw = jsonSwedish;
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MAP_ENGLISH, jsonEnglish);
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MAP_SWEDISH, jsonSwedish);
    }

    /**
     * Parses English first, then Swedish. If the English text is invalid, neither field changes.
     * If only the Swedish text is invalid, the English field is updated and the Swedish one keeps
     * its old value, or stays null if it was never parsed. In both cases the exception is only
     * printed.
     */
    public static void initBDKeyValueMapping() {
        try {
            mappingJsonEn = new JSONObject(mappingEn);
            mappingJsonSw = new JSONObject(mappingSw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no entry matches or when the map's shape makes getValueFromMap throw.
     */
    public static Object getValue(String key) {
        Object value = null;
        try {
            if (BDConstants.LANGUAGE == BDConstants.LANGUAGE_SWEDISH) {
                value = getValueFromMap(mappingJsonSw, key);
            } else {
                value = getValueFromMap(mappingJsonEn, key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Unlike getValue, this throws when the key is missing or does not hold an array.
     */
    public static JSONArray getArrayForKey(String key) throws JSONException {
        JSONArray array;
        if (BDConstants.LANGUAGE == BDConstants.LANGUAGE_SWEDISH) {
            array = mappingJsonSw.getJSONArray(key);
        } else {
            array = mappingJsonEn.getJSONArray(key);
        }
        return array;
    }

    /**
     * Each top-level key must hold an array of objects that have an "id". The first object whose
     * id equals key, ignoring case, supplies its "value". For example, key "AGE" matches an object
     * with id "age".
     */
    private static Object getValueFromMap(JSONObject json, String key) throws JSONException {
        Object value = null;

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String jsonKey = iterator.next();
            JSONArray array = json.getJSONArray(jsonKey);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("id").equalsIgnoreCase(key)) {
                    value = object.get("value");
                    return value;
                }
            }
        }

        return value;
    }
}
