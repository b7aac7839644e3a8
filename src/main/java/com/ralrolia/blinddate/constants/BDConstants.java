package com.ralrolia.blinddate.constants;

import com.ralrolia.blinddate.utils.SharedPrefUtils;

import java.util.Locale;

/**
 * App-wide settings, keys and the state the screens share. The five host settings take a Java
 * system property of the same purpose (bd.api.url, bd.chat.url, bd.socket.url, bd.media.url,
 * bd.tracking.url) when one is given, otherwise the host the app talks to.
 */
public class BDConstants {

    // Hosts
    public static final String API_URL = System.getProperty("bd.api.url", "https://api.service-host.example/api/");
    public static final String CHAT_URL = System.getProperty("bd.chat.url", "https://chat.service-host.example/api/");
    public static final String SOCKET_URL = System.getProperty("bd.socket.url", "https://chat.service-host.example");
    public static final String MEDIA_URL = System.getProperty("bd.media.url", "https://media.example/");
    public static final String TRACKING_URL = System.getProperty("bd.tracking.url", "https://www.tracking.example/");

    /**
     * Set by BDApplication when the app starts.
     */
    public static SharedPrefUtils sharedPrefUtils;

    // Languages: the codes are used for Locale, for the lang sent to the API and as keys of the
    // catalogs. LANGUAGE starts as the device's language and follows the stored choice.
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_SWEDISH = "sv";
    public static String LANGUAGE = LANGUAGE_SWEDISH.equals(Locale.getDefault().getLanguage()) ? LANGUAGE_SWEDISH : LANGUAGE_ENGLISH;

    // State shared between the screens
    public static boolean IS_BLIND_DATE_HOURS = false;
    public static boolean IS_REG_ON_FCM = false;
    public static String schemaString = "";
    public static String MY_COUNTRY_CODE = "SE";
    public static int DEVICE_WIDTH;
    public static int DEVICE_HEIGHT;

    // Search filter defaults; the age range follows the stored preferences
    public static int DEFAULT_FILTER_AGE_MIN = 18;
    public static int DEFAULT_FILTER_AGE_MAX = 60;
    public static int DEFAULT_FILTER_DISTANCE = 200;
    public static boolean DEFAULT_FILTER_IS_ONLINE = false;
    public static boolean DEFAULT_FILTER_IS_VIP = false;
    public static boolean DEFAULT_FILTER_IS_WITH_PHOTO = false;
    public static String DEFAULT_PREF_GENDER = "B";

    // Preference keys. Log-in writes the picture, the gender and the preferred gender under the
    // names MY_PIC, MY_SEXO and MY_PREFERENCE; they share the keys the other screens read.
    public static final String SHARED_PREF_KEY_LOGIN_TOKEN = "login_token";
    public static final String SHARED_PREF_KEY_MY_ID = "my_id";
    public static final String SHARED_PREF_KEY_MY_NAME = "my_name";
    public static final String SHARED_PREF_KEY_MY_EMAIL = "my_email";
    public static final String SHARED_PREF_KEY_MY_PHONE = "my_phone";
    public static final String SHARED_PREF_KEY_MY_DOB = "my_dob";
    public static final String SHARED_PREF_KEY_MY_PLAN = "my_plan";
    public static final String SHARED_PREF_KEY_MY_COUNTRY_CODE = "my_country_code";
    public static final String SHARED_PREF_KEY_MY_IMAGE = "my_image";
    public static final String SHARED_PREF_KEY_MY_PIC = SHARED_PREF_KEY_MY_IMAGE;
    public static final String SHARED_PREF_KEY_MY_IMAGE_APPROVED = "my_image_approved";
    public static final String SHARED_PREF_KEY_MY_GENDER = "my_gender";
    public static final String SHARED_PREF_KEY_MY_SEXO = SHARED_PREF_KEY_MY_GENDER;
    public static final String SHARED_PREF_KEY_PREF_GENDER = "pref_gender";
    public static final String SHARED_PREF_KEY_MY_PREFERENCE = SHARED_PREF_KEY_PREF_GENDER;
    public static final String SHARED_PREF_KEY_PREF_MIN_AGE = "pref_min_age";
    public static final String SHARED_PREF_KEY_PREF_MAX_AGE = "pref_max_age";
    public static final String SHARED_PREF_KEY_CAPTIONS = "captions";
    public static final String SHARED_PREF_KEY_MAP_ENGLISH = "map_english";
    public static final String SHARED_PREF_KEY_MAP_SWEDISH = "map_swedish";
    public static final String SHARED_PREF_KEY_CURRENT_LOCALE = "current_locale";
    public static final String SHARED_PREF_KEY_HAS_LOCALE_CHANGED = "has_locale_changed";
    public static final String SHARED_PREF_KEY_HAS_LOCALE_CHANGED_VIA_LOGIN = "has_locale_changed_via_login";
    public static final String SHARED_PREF_KEY_FILTER_AGE_MIN = "filter_age_min";
    public static final String SHARED_PREF_KEY_FILTER_AGE_MAX = "filter_age_max";
    public static final String SHARED_PREF_KEY_FILTER_DISTANCE = "filter_distance";
    public static final String SHARED_PREF_KEY_FILTER_IS_ONLINE = "filter_is_online";
    public static final String SHARED_PREF_KEY_FILTER_IS_VIP = "filter_is_vip";
    public static final String SHARED_PREF_KEY_FILTER_IS_WITH_PHOTO = "filter_is_with_photo";

    // Intent extras
    public static final String INTENT_PARAM_USER = "user";
    public static final String INTENT_PARAM_FB_ID = "fb_id";
    public static final String INTENT_PARAM_F_NAME = "f_name";
    public static final String INTENT_PARAM_AGE = "age";
    public static final String INTENT_PARAM_POS = "pos";
    public static final String INTENT_PARAM_URLS = "urls";
    public static final String INTENT_DEFAULT_FRAGMENT = "default_fragment";
    public static final String INTENT_RELOAD_CONTACTS = "reload_contacts";
}
