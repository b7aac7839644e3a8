/*
 * Collects the remaining profile details after a Facebook login, then runs the user through a
 * chain of server calls that ends on the main screen. onCreate binds the views, picks a
 * screen-density factor and asks the Facebook Graph API for the user's data, hiding any input row
 * that data already covers. It then styles the age range bar and sets its start range. Tapping
 * sign-up copies the checkbox state into fields and validates it. It then runs updateMyProfile,
 * getMyProfile, the captions, the blind-date-hours check and the chat contacts in strict sequence,
 * each started only from the previous call's success branch. Results land in shared preferences
 * and in static fields of other classes. Any failing step shows an alert instead of continuing.
 */
package com.ralrolia.blinddate.screens;

import act.TrackingReceiver;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.DialogCountryCodeSelectionAdapter;
import com.ralrolia.blinddate.adapters.SupportDialogSelectionAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.BDChatApiClient;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactResponse;
import com.ralrolia.blinddate.network.models.MyProfile;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;
import com.google.gson.JsonObject;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDFacebookSignUpActivity extends BDActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Screen-density factor multiplied into every age-label margin. It stays 0 unless the screen
     * is of normal size, and then every one of those margins comes out as 0.
     */
    private float age_seekbar_delta;
    /**
     * Chosen age range. It is filled by the range bar's final-value listener or by the defaults in
     * setSavedValues, and sent as pref_min_age and pref_max_age.
     */
    private int prefMinAge, prefMaxAge;
    /**
     * Set by saveValues from the profile-picture checkbox. It is null until the first sign-up tap
     * and is sent as profile_image.
     */
    private Boolean isUseFbProfilePic;
    /**
     * Gender preference code built by saveValues: "B" when both boxes are checked, otherwise "M"
     * or "F", or empty when neither is checked, which fails validation.
     */
    private String lookingFor = "";
    private Calendar calendar = Calendar.getInstance();
    /**
     * True only during the two-second window after a first back press; see onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Thumb image cache, filled on first use by getFilterSeekbarBitmap.
     */
    private Bitmap filterSeekbarBitmap;
    @InjectView(R.id.checkbox_button_male2)
    CheckBox checkbox_button_male2;
    @InjectView(R.id.checkbox_button_female2)
    CheckBox checkbox_button_female2;
    @InjectView(R.id.edit_text_email)
    EditText edit_text_email;
    @InjectView(R.id.edit_text_dob)
    EditText edit_text_dob;
    @InjectView(R.id.edit_text_loc)
    EditText edit_text_loc;
    @InjectView(R.id.button_login)
    Button button_login;
    @InjectView(R.id.profile_pic)
    ProfilePictureView profile_pic;
    @InjectView(R.id.range_age)
    CrystalRangeSeekbar rangeAgeBar;
    @InjectView(R.id.text_age_range_min)
    TextView text_age_range_min;
    @InjectView(R.id.text_age_range_max)
    TextView text_age_range_max;
    @InjectView(R.id.text_header)
    TextView text_header;
    @InjectView(R.id.layout_network_error_container)
    LinearLayout layout_network_error_container;
    @InjectView(R.id.check_box_pro_pic)
    CheckBox check_box_pro_pic;
    @InjectView(R.id.layoutGender)
    RelativeLayout layoutGender;
    @InjectView(R.id.edit_text_gender)
    TextView edit_text_gender;
    @InjectView(R.id.layoutEmail)
    RelativeLayout layoutEmail;
    @InjectView(R.id.edit_text_country)
    TextView edit_text_country;
    @InjectView(R.id.img_eye_dob)
    View eye_dob;
    @InjectView(R.id.img_eye_email)
    View eye_email;

    /**
     * Shows an expanded list dialog of country codes. Its height is two thirds of the device
     * width, so a 1080 px wide device gets 720 px. Only rows 0 and 1 map to a code here.
     */
    @OnClick(R.id.edit_text_country)
    void showCountrySelectionDialog() {
        final int dialogHeight = (BDConstants.DEVICE_WIDTH * 2) / 3;
        final DialogCountryCodeSelectionAdapter adapter = new DialogCountryCodeSelectionAdapter(this);
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentBackgroundResource(R.drawable.dialog_selection_card_bg)
                .setOverlayBackgroundResource(0)
                .setAdapter(adapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        try {
                            // Row 0 sets "SE" and row 1 sets "US". Any other row leaves the field
                            // unchanged but still closes the dialog.
                            if (position == 0) {
                                edit_text_country.setText("SE");
                            } else if (position == 1) {
                                edit_text_country.setText("US");
                            }

                            dialog.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setExpanded(true, dialogHeight)
                .create();
        dialog.show();
    }

    /**
     * Fills the gender field from the gender_array resource. The adapter is built from the same
     * array, so a tapped position indexes the label that row showed.
     */
    @OnClick(R.id.layoutGender)
    void showGenderSelection() {
        final String[] array = getResources().getStringArray(R.array.gender_array);
        final int dialogHeight = (BDConstants.DEVICE_WIDTH * 2) / 3;
        final SupportDialogSelectionAdapter adapter = new SupportDialogSelectionAdapter(this, array);
        DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentBackgroundResource(R.drawable.dialog_selection_card_bg)
                .setOverlayBackgroundResource(0)
                .setAdapter(adapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                        edit_text_gender.setText(array[position]);
                        dialog.dismiss();
                    }
                })
                .setExpanded(true, dialogHeight)
                .create();
        dialog.show();
    }

    /**
     * Anchors a tooltip below the birth-date eye icon that closes on a tap inside or outside. It
     * appears after 200 ms and is at most half the device width wide. showEmailTooltip builds the
     * same tooltip, with the same id and text, for the email icon.
     */
    @OnClick(R.id.img_eye_dob)
    void showDOBTooltip() {
        final Tooltip.Builder builder = new Tooltip.Builder(101)
                .anchor(eye_dob, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, true)
                        .outsidePolicy(true, true), 0)
                .withStyleId(R.style.ToolTipLayoutCustomStyle)
                .activateDelay(200)
                .showDelay(200)
                .text(getResources(), R.string.text_tooltip_signup)
                .maxWidth(BDConstants.DEVICE_WIDTH / 2)
                .withArrow(true)
                .withOverlay(false);
        Tooltip.make(this, builder.build()).show();
    }

    @OnClick(R.id.img_eye_email)
    void showEmailTooltip() {
        final Tooltip.Builder builder = new Tooltip.Builder(101)
                .anchor(eye_email, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, true)
                        .outsidePolicy(true, true), 0)
                .withStyleId(R.style.ToolTipLayoutCustomStyle)
                .activateDelay(200)
                .showDelay(200)
                .text(getResources(), R.string.text_tooltip_signup)
                .maxWidth(BDConstants.DEVICE_WIDTH / 2)
                .withArrow(true)
                .withOverlay(false);
        Tooltip.make(this, builder.build()).show();
    }

    /**
     * Opens the date picker with this activity as its listener, so the chosen date comes back
     * through onDateSet.
     */
    @OnClick(R.id.edit_text_dob)
    void textDobClick() {
        Utils.showDatePickerDialog(this, this);
    }

    /**
     * Routes the on-screen back button through onBackPressed, so it also needs two presses to
     * leave.
     */
    @OnClick(R.id.button_back)
    void backButtonClick() {
        onBackPressed();
    }

    /**
     * saveValues must run first: validateInputs and getSendHashmap read lookingFor and
     * isUseFbProfilePic, and only saveValues sets them.
     */
    @OnClick(R.id.button_login)
    void buttonLoginClick() {
        saveValues();
        if (validateInputs()) {
            facebookSignUp();
        } else {
            // Invalid input shows one generic error, and no request is sent.
            showAlertDialog(null, getString(R.string.error_signup_invalid), 0, getString(R.string.button_ok), null, true, null);
        }
    }

    /**
     * Builds the screen in a fixed order, because later steps depend on views and values set by
     * earlier ones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_details);
        // Views must be bound before any of the calls below touch them.
        ButterKnife.inject(this);
        text_header.setText(getResources().getString(R.string.header_activity_facebook_login));
        // The density factor is set before the range-bar listeners and posted runnables that
        // multiply by it can run.
        setDeltaValuesAccordingToScreenDPI(this);
        getFacebookDetails();
        // setupRangeBar runs before setSavedValues, so the thumbs and listeners are already on the
        // bar when its start range is applied.
        setupRangeBar();
        setSavedValues();
    }

    /**
     * Hides input rows for data already known. An email or Facebook id passed in the intent takes
     * effect at once. If a Facebook access token exists, an async Graph request for the user's
     * fields then adjusts the rows again when it completes. Without a token, only the intent
     * extras are used.
     */
    private void getFacebookDetails() {
        final String email = getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER);
        // Any non-empty email extra hides the email row, and getSendHashmap then leaves email out
        // of the request.
        if (email != null && email.length() > 0) {
            layoutEmail.setVisibility(View.GONE);
        }
        String fb_id = getIntent().getStringExtra(BDConstants.INTENT_PARAM_FB_ID);
        if (fb_id != null && fb_id.length() > 0) {
            profile_pic.setProfileId(fb_id);
        }
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle params = new Bundle();
            // Field list for the Graph "me" request; picture.type(large) asks for the large
            // picture variant.
            params.putString("fields", "id,first_name,last_name,email,birthday,gender,cover,picture.type(large)");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        // Runs when the Graph request finishes. Any exception in here is printed,
                        // and the rows keep whatever visibility they had.
                        public void onCompleted(GraphResponse response) {
                            try {
                                if (response != null) {
                                    JSONObject object = response.getJSONObject();
                                    BDLogger.log("FacebookDATA", object.toString());
                                    if (object.has("picture")) {
                                        profile_pic.setProfileId(object.getString("id"));
                                    }
                                    // When Facebook supplies a gender, it is copied into the field
                                    // and the gender row is hidden, so getSendHashmap sends no
                                    // gender. Otherwise the row is shown so the user can pick one.
                                    String gender = object.optString("gender", null);
                                    if (gender != null) {
                                        edit_text_gender.setText(object.getString("gender"));
                                        layoutGender.setVisibility(View.GONE);
                                    } else {
                                        layoutGender.setVisibility(View.VISIBLE);
                                    }
                                    // The email row is likewise hidden when Facebook returns an
                                    // email and shown otherwise. This overrides the intent-based
                                    // choice made above.
                                    if (object.optString("email", null) != null) {
                                        layoutEmail.setVisibility(View.GONE);
                                    } else {
                                        layoutEmail.setVisibility(View.VISIBLE);
                                    }
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
            // Asynchronous: onCreate carries on without waiting for the result.
            request.executeAsync();
        }
    }

    /**
     * Applies the stored range to the bar, or the defaults when either bound is not positive. Both
     * fields start at 0, so unless the final-value listener has already stored a range, the
     * default branch runs and also writes the defaults into the fields.
     */
    public void setSavedValues() {
        if (prefMinAge > 0 && prefMaxAge > 0) {
            rangeAgeBar.setMinStartValue(prefMinAge).setMaxStartValue(prefMaxAge).apply();
            // Posted so the bar has been laid out and getWidth returns its real width when the
            // label margins are computed.
            rangeAgeBar.post(new Runnable() {
                @Override
                public void run() {
                    int gap;
                    // gap is the range width below which the labels get the adjusted margins
                    // further down. It is 16 when the max exceeds 99, otherwise 8.
                    if (prefMaxAge > 99) {
                        gap = 16;
                    } else {
                        gap = 8;
                    }
                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
                    RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();

                    // dx is bar pixels per unit of value. Multiplied by age_seekbar_delta, it
                    // turns a value distance into a pixel margin.
                    float dx = rangeAgeBar.getWidth() / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue());
                    // Example: min 18, max 22, gap 8. The difference 4 is below gap and min is 18,
                    // so the min label gets margin 0 and the max label's right margin is 101 - 22
                    // - 8 = 71 units, times delta times dx.
                    if ((prefMaxAge - prefMinAge) < gap && prefMinAge == 18) {
                        llp.setMargins(0, 0, (int) ((101 - prefMaxAge - gap) * (age_seekbar_delta * dx)), 0);
                        text_age_range_max.setLayoutParams(llp);
                        llp1.setMargins(0, 0, 0, 0);
                        text_age_range_min.setLayoutParams(llp1);
                    } else if ((prefMaxAge - prefMinAge) < gap && prefMaxAge == 101) {
                        llp.setMargins(0, 0, 0, 0);
                        text_age_range_max.setLayoutParams(llp);
                        llp1.setMargins((int) ((prefMinAge - 18 - gap) * (age_seekbar_delta * dx)), 0, 0, 0);
                        text_age_range_min.setLayoutParams(llp1);
                    } else if ((prefMaxAge - prefMinAge) < gap) {
                        int newGap = gap - (prefMaxAge - prefMinAge);
                        if ((prefMinAge - 18) < gap) {
                            llp.setMargins(0, 0, (int) ((101 - prefMaxAge) * (age_seekbar_delta * dx)), 0);
                            text_age_range_max.setLayoutParams(llp);
                            llp1.setMargins((int) ((prefMinAge - 18 - newGap) * (age_seekbar_delta * dx)), 0, 0, 0);
                            text_age_range_min.setLayoutParams(llp1);
                        } else {
                            llp.setMargins(0, 0, (int) ((101 - prefMaxAge - newGap) * (age_seekbar_delta * dx)), 0);
                            text_age_range_max.setLayoutParams(llp);
                            llp1.setMargins((int) ((prefMinAge - 18) * (age_seekbar_delta * dx)), 0, 0, 0);
                            text_age_range_min.setLayoutParams(llp1);
                        }
                    }
                }
            });
        } else {
            // Stores the defaults in the fields too, so getSendHashmap sends them even if the bar
            // is never moved.
            prefMinAge = BDConstants.DEFAULT_FILTER_AGE_MIN;
            prefMaxAge = BDConstants.DEFAULT_FILTER_AGE_MAX;
            rangeAgeBar.setMinStartValue(BDConstants.DEFAULT_FILTER_AGE_MIN).setMaxStartValue(BDConstants.DEFAULT_FILTER_AGE_MAX).apply();
        }

    }

    /**
     * Installs the shared thumb bitmap and two listeners. One rewrites and repositions the labels
     * while the thumbs move; the other records the final range into the fields.
     */
    private void setupRangeBar() {
        rangeAgeBar.setLeftThumbBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setRightThumbBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setRightThumbHighlightBitmap(getFilterSeekbarBitmap());

        rangeAgeBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(final Number prefMinAge, final Number prefMaxAge) {
                // Label updates run in a posted runnable, and any exception inside it is
                // swallowed.
                rangeAgeBar.post(new Runnable() {
                    @Override
                    public void run() {
                        int gap;
                        try {
                            if (prefMaxAge.intValue() > 99) {
                                gap = 16;
                            } else {
                                gap = 8;
                            }
                            text_age_range_min.setText(String.valueOf(prefMinAge) + " " + getResources().getString(R.string.text_search_right_drawer_years));
                            // When the range is at most gap wide, the max label gets a "- "
                            // prefix. Values above 100 show as "100+". Example: min 95, max 101
                            // with gap 16 gives a difference of 6, so the max label reads "-
                            // 100+".
                            if (prefMaxAge.intValue() - prefMinAge.intValue() <= gap) {
                                if (prefMaxAge.intValue() > 100) {
                                    text_age_range_max.setText("- " + String.valueOf(100) + "+");
                                } else {
                                    text_age_range_max.setText("- " + String.valueOf(prefMaxAge));
                                }
                            } else {
                                if (prefMaxAge.intValue() > 100) {
                                    text_age_range_max.setText(String.valueOf(100) + "+");
                                } else {
                                    text_age_range_max.setText(String.valueOf(prefMaxAge));
                                }

                            }
                            // A min above 100 is shown as 100, matching the clamp in the
                            // final-value listener.
                            if (prefMinAge.intValue() > 100) {
                                text_age_range_min.setText(String.valueOf(100));
                            }
                            float dx = rangeAgeBar.getWidth() / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue());
                            // Margins move only for ranges wider than gap; narrower ranges keep
                            // their last margins. Example: min 25, max 60, gap 8 gives a right
                            // margin of 41 units and a left margin of 7 units, each times delta
                            // times dx.
                            if ((prefMaxAge.intValue() - prefMinAge.intValue()) > gap) {
                                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
                                llp.setMargins(0, 0, (int) ((101 - prefMaxAge.intValue()) * (age_seekbar_delta * dx)), 0);
                                text_age_range_max.setLayoutParams(llp);
                                RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
                                llp1.setMargins((int) ((prefMinAge.intValue() - 18) * (age_seekbar_delta * dx)), 0, 0, 0);
                                text_age_range_min.setLayoutParams(llp1);
                            }
                        } catch (Exception e) {
                            //Ignored exception
                        }
                    }
                });
            }
        });
        rangeAgeBar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                // The min is clamped to 100 but the max is stored as it is. Example: final values
                // 105 and 110 store 100 and 110.
                prefMinAge = minValue.intValue() <= 100 ? minValue.intValue() : 100;
                prefMaxAge = maxValue.intValue();
            }
        });
    }

    /**
     * Renders the layer drawable into a 20 dp square ARGB bitmap on the first call and returns the
     * cached instance afterwards, so all four thumb states share one bitmap.
     */
    private Bitmap getFilterSeekbarBitmap() {
        if (filterSeekbarBitmap == null) {
            int dimen = Utils.dp2px(getResources(), 20);
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.img_signup_thumb);
            filterSeekbarBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            layerDrawable.setBounds(0, 0, dimen, dimen);
            layerDrawable.draw(new Canvas(filterSeekbarBitmap));
        }
        return filterSeekbarBitmap;
    }

    /**
     * Picks age_seekbar_delta from the density bucket, but only on normal-size screens; other
     * sizes leave the field untouched. Example: an xhigh normal screen gets 0.95, and an unlisted
     * density gets 0.93.
     */
    private void setDeltaValuesAccordingToScreenDPI(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int screenSizeLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSizeLayout) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        age_seekbar_delta = 0.92f;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        age_seekbar_delta = 0.93f;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        age_seekbar_delta = 0.95f;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        age_seekbar_delta = 0.96f;
                        break;
                    case DisplayMetrics.DENSITY_560:
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        age_seekbar_delta = 0.96f;
                        break;
                    default:
                        age_seekbar_delta = 0.93f;
                        break;
                }
            default:
                break;
        }

    }

    /**
     * Builds the profile-update body. Preferences, birth date, zip code, country code, the picture
     * flag and is_completed are always present; gender and email are added only when their rows
     * are visible.
     */
    private Map getSendHashmap() {
        Map sendMap = new HashMap();
        sendMap.put("pref_gender", lookingFor);
        sendMap.put("pref_min_age", prefMinAge);
        sendMap.put("pref_max_age", prefMaxAge);

        sendMap.put("date_of_birth", edit_text_dob.getText().toString());
        sendMap.put("zipcode", edit_text_loc.getText().toString());
        sendMap.put("profile_image", isUseFbProfilePic);
        sendMap.put("is_completed", true);
        sendMap.put("country_code", edit_text_country.getText().toString());
        if (layoutGender.getVisibility() == View.VISIBLE) {
            // "male" or "man", in any case, becomes "M". Every other text, including a female
            // label, becomes "F".
            if (edit_text_gender.getText().toString().equalsIgnoreCase("male") || edit_text_gender.getText().toString().equalsIgnoreCase("man")) {
                sendMap.put("gender", "M");
            } else {
                sendMap.put("gender", "F");
            }
        }
        // Email is sent only when its row is visible and the field is non-empty, so an email
        // already known from the intent or from Facebook is not sent again here.
        if (layoutEmail.getVisibility() == View.VISIBLE && edit_text_email.getText().toString().length() > 0) {
            sendMap.put("email", edit_text_email.getText().toString());
        }
        return sendMap;
    }

    /**
     * Copies the checkbox state into lookingFor and isUseFbProfilePic. It must run before
     * validateInputs and getSendHashmap.
     */
    public void saveValues() {

        if (checkbox_button_male2.isChecked() && checkbox_button_female2.isChecked()) {
            lookingFor = "B";
        } else if (checkbox_button_male2.isChecked()) {
            lookingFor = "M";
        } else if (checkbox_button_female2.isChecked()) {
            lookingFor = "F";
        } else {
            lookingFor = "";
        }
        if (check_box_pro_pic.isChecked()) {
            isUseFbProfilePic = true;
        } else {
            isUseFbProfilePic = false;
        }
    }

    /**
     * Requires a non-empty lookingFor and a passing blankValidation on birth date, zip code,
     * country and gender. emailValidation is applied only when something was typed into the email
     * field, so an empty email passes even when its row is visible.
     */
    public boolean validateInputs() {
        if (edit_text_email.getText().toString().length() > 0) {
            return ((lookingFor != null && lookingFor.length() > 0) && (lookingFor != null && lookingFor.length() > 0) &&
                    ValidationUtils.blankValidation(edit_text_dob) &&
                    ValidationUtils.emailValidation(edit_text_email) &&
                    ValidationUtils.blankValidation(edit_text_loc) && ValidationUtils.blankValidation(edit_text_country) && ValidationUtils.blankValidation(edit_text_gender));
        } else {
            return ((lookingFor != null && lookingFor.length() > 0) && (lookingFor != null && lookingFor.length() > 0) &&
                    ValidationUtils.blankValidation(edit_text_dob) &&
                    ValidationUtils.blankValidation(edit_text_loc) && ValidationUtils.blankValidation(edit_text_country) && ValidationUtils.blankValidation(edit_text_gender));

        }

    }

    /**
     * First step of the sign-up chain: sends the body to updateMyProfile while a progress dialog
     * is shown. On success it logs a Register tracking event and moves on to getUserDetails. An
     * error body shows the server message, and anything else shows the generic service error. When
     * getInstance returns null, nothing is sent and no dialog appears.
     */
    private void facebookSignUp() {
        final Map sendFields = getSendHashmap();
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, true, null);
            BDApiClient.getInstance(this, layout_network_error_container, false)
                    .updateMyProfile(BDConstants.LANGUAGE, sendFields)
                    .enqueue(new Callback<MyProfileResponse>() {
                        @Override
                        public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                            try {
                                hideProgressDialog();
                                if (response != null && (!response.isSuccessful() && response.errorBody() != null)) {
                                    // The error body is parsed as JSON, and each validation error
                                    // string is appended to message on its own line. Example:
                                    // message "Invalid" with validation_errors {"email":
                                    // ["taken"]} shows "Invalid\ntaken". A body that is not JSON,
                                    // or that lacks "message", ends in the catch below with the
                                    // generic error.
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    String message = jObjError.getString("message");
                                    if (jObjError.has("errors")) {
                                        if (jObjError.getJSONObject("errors").has("validation_errors")) {
                                            JSONObject validationObj = jObjError.getJSONObject("errors").getJSONObject("validation_errors");
                                            Iterator<String> iter = validationObj.keys();
                                            while (iter.hasNext()) {

                                                String key = iter.next();
                                                JSONArray errorArray = validationObj.getJSONArray(key);
                                                for (int i = 0; i < errorArray.length(); i++) {
                                                    message += "\n" + errorArray.getString(i);
                                                }
                                            }
                                        }
                                    }
                                    showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                                } else if (response.body() != null && response.body().getStatus().equals("success")) {
                                    TrackingReceiver.event(BDFacebookSignUpActivity.this, "Register");
                                    getUserDetails();
                                } else {
                                    hideProgressDialog();
                                    showAlertDialog(null, getString(R.string.service_error), 0,
                                            getString(R.string.button_ok), null, true, null);
                                }
                            } catch (Exception e) {
                                showAlertDialog(null, getString(R.string.service_error), 0,
                                        getString(R.string.button_ok), null, true, null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0,
                                    getString(R.string.button_ok), null, true, null);
                        }
                    });
        }
    }

    /**
     * Second step: fetches the saved profile and stores it through sharedPrefUtils. It then
     * continues with getCaptions, keeping the progress dialog up.
     */
    private void getUserDetails() {
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, true, null);
            BDApiClient.getInstance(this, layout_network_error_container, false)
                    .getMyProfile(BDConstants.LANGUAGE)
                    .enqueue(new Callback<MyProfileResponse>() {
                        @Override
                        public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                            try {
                                if (response != null && (!response.isSuccessful() && response.errorBody() != null)) {
                                    hideProgressDialog();
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    showAlertDialog(null, jObjError.getString("message"), 0,
                                            getString(R.string.button_ok), null, true, null);
                                } else if (response.body() != null && response.body().getStatus().equals("success")) {
                                    MyProfile myProfile = response.body().getMyProfile();
                                    BDConstants.sharedPrefUtils.storeMyProfile(myProfile);
                                    getCaptions();
                                } else {
                                    hideProgressDialog();
                                    showAlertDialog(null, getString(R.string.service_error), 0,
                                            getString(R.string.button_ok), null, true, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0,
                                        getString(R.string.button_ok), null, true, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0,
                                    getString(R.string.button_ok), null, true, null);
                        }
                    });
        }
    }

    /**
     * Third step: loads the caption array, keeps its JSON text in BDConstants.schemaString and in
     * shared preferences, then calls getIsBDRunning. A transport failure here also clears all
     * shared preferences, unlike the other steps.
     */
    final void getCaptions() {
        showProgressDialog(null, false, true, null);
        if (BDApiClient.getInstance( this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance( this, layout_network_error_container, false)
                    .getCaptions(com.ralrolia.blinddate.constants.BDConstants.LANGUAGE).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        if (response != null && (!response.isSuccessful() && response.errorBody() != null)) {
                            hideProgressDialog();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0,
                                    getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {
                            BDConstants.schemaString = response.body().getAsJsonArray("caption").toString();
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_CAPTIONS, BDConstants.schemaString);
                            getIsBDRunning();
                        } else {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0,
                                    getString(R.string.button_ok), null, true, null);


                        }

                    } catch (Exception e) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0,
                                getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0,
                            getString(R.string.button_ok), null, true, null);
                    hideProgressDialog();
                    BDConstants.sharedPrefUtils.resetAll();

                }
            });
        }
    }

    /**
     * Fourth step: asks the chat API whether blind-date hours apply for the stored country code,
     * which defaults to "se" and is lowercased. The answer goes into
     * BDConstants.IS_BLIND_DATE_HOURS, and chat contacts are loaded next.
     */
    private void getIsBDRunning() {
        showProgressDialog(null, false, true, null);
        if (BDChatApiClient.getInstance(this, layout_network_error_container, false) != null) {
            BDChatApiClient.getInstance(this, layout_network_error_container, false)
                    .getIsBD(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").toLowerCase())
                    .enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            try {
                                if (response != null && (!response.isSuccessful() && response.errorBody() != null)) {
                                    hideProgressDialog();
                                    // This step shows the raw error body text, not a parsed
                                    // message.
                                    showAlertDialog(null, response.errorBody().string(), 0,
                                            getString(R.string.button_ok), null, true, null);
                                } else if (response.body() != null) {
                                    BDConstants.IS_BLIND_DATE_HOURS = response.body();
                                    getChatContacts();
                                } else {
                                    hideProgressDialog();
                                    showAlertDialog(null, getString(R.string.service_error), 0,
                                            getString(R.string.button_ok), null, true, null);
                                }
                            } catch (Exception e) {
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0,
                                        getString(R.string.button_ok), null, true, null);
                                e.printStackTrace();

                            }
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0,
                                    getString(R.string.button_ok), null, true, null);
                        }
                    });
        }
    }

    /**
     * Last step: loads contacts for the stored user id. On status 200 it fills the contact lists
     * and lookup maps, then opens BDMainActivity with a fade and finishes this screen, so back
     * does not return to it.
     */
    private void getChatContacts() {
        showProgressDialog(null, false, true, null);
        BDChatApiClient.getInstance()
                .getChatContacts(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""), BDConstants.LANGUAGE)
                .enqueue(new Callback<ChatContactResponse>() {
                    @Override
                    public void onResponse(Call<ChatContactResponse> call, Response<ChatContactResponse> response) {
                        try {
                            if (response != null && (!response.isSuccessful() && response.errorBody() != null)) {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && response.body().getStatus() == 200) {
                                // A non-empty normal contact list replaces the static list and a
                                // fresh map keyed by friend id; a later contact with the same id
                                // overwrites an earlier one. An empty or missing list sets an
                                // empty ArrayList and leaves the existing map as it was.
                                if (response.body().getResult() != null && response.body().getResult().getNormal_contacts() != null && response.body().getResult().getNormal_contacts().size() > 0) {
                                    BDChatContactsMainFragment.normal_contacts = response.body().getResult().getNormal_contacts();
                                    BDChatService.normalContactsMap = new ConcurrentHashMap<>();
                                    for (ChatContact contact : BDChatContactsMainFragment.normal_contacts) {
                                        BDChatService.normalContactsMap.put(contact.getFriend().get_id(), contact);
                                    }
                                } else {
                                    BDChatContactsMainFragment.normal_contacts = new ArrayList<>();
                                }
                                // Blind contacts follow the same rule, with an empty LinkedList as
                                // the fallback.
                                if (response.body().getResult() != null && response.body().getResult().getBlind_contacts() != null && response.body().getResult().getBlind_contacts().size() > 0) {
                                    BDChatContactsMainFragment.blind_contacts = response.body().getResult().getBlind_contacts();
                                    BDChatService.blindContactsMap = new ConcurrentHashMap<>();
                                    for (ChatContact contact : BDChatContactsMainFragment.blind_contacts) {
                                        BDChatService.blindContactsMap.put(contact.getFriend().get_id(), contact);
                                    }
                                } else {
                                    BDChatContactsMainFragment.blind_contacts = new LinkedList<>();
                                }

                                hideProgressDialog();

                                Intent intent = new Intent(BDFacebookSignUpActivity.this, BDMainActivity.class);
                                startActivity(intent);
                                BDFacebookSignUpActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                                finish();

                            } else {
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ChatContactResponse> call, Throwable t) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    }
                });

    }

    /**
     * The first press only arms a two-second window and shows a toast. A second press inside that
     * window goes through the normal back handling, logs out of Facebook and clears all shared
     * preferences.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            LoginManager.getInstance().logOut();
            BDConstants.sharedPrefUtils.resetAll();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.toast_press_back_to_exit_again), Toast.LENGTH_SHORT).show();
        // Disarms the flag after 2000 ms, so a later single press starts over.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Calendar months count from 0, so year 1990, monthOfYear 0 and day 15 format as "1990-01-15".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        String date = android.text.format.DateFormat.format("yyyy-MM-dd", calendar).toString();
        edit_text_dob.setText(date);
    }

}
