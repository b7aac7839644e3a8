/*
 * Builds the read-only profile screen for another user: the photo gallery pager, verification
 * badges, like/dislike toggles, the entrance animation of three action icons, character-trait
 * chips and collapsible "more about me" sections. The sections are driven by a JSON schema that
 * initSchemaJson parses once into a static field. That call must come before
 * addCharacterTraitsLayout or addMoreAboutMeChildren, or they hit a null schema and their catch
 * blocks print the error instead of showing anything. addMoreAboutMeChildren walks each public
 * schema section and dispatches every field by its "type" to a handler. Each handler reads the
 * answer from the user's complete JSON and inflates a question/answer row, a slider or a range bar
 * into that section's container. Static state is shared across calls: the parsed schema, the
 * currently expanded section and its header, and a cached thumb bitmap.
 */
package com.ralrolia.blinddate.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDKeyValueMapping;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.network.models.Photo;
import com.ralrolia.blinddate.network.models.User;
import com.ralrolia.blinddate.network.models.ListUser;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.network.models.Verification;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.fragments.BDGalleryFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the schema, the expanded-section tracking and the thumb bitmap live
 * as long as the class and are shared by every screen that calls into it.
 */
public class BDOtherUserProfileHelper {

    /**
     * Holds the array of schema sections; addCharacterTraitsLayout treats the last section as the
     * character-trait section, and addMoreAboutMeChildren iterates all of them.
     */
    private static JSONArray schemaJson;

    public static void initSchemaJson() {
        try {
            // The schema string parses as an outer array whose first element is itself the array
            // of sections; on a parse failure the field keeps its previous value, which is null
            // before the first successful call.
            schemaJson = new JSONArray(BDConstants.schemaString).getJSONArray(0);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling 'do you like me' feature
     */
    public static void handleDoYouLikeMe(final BDActivity activity, final User user, final ImageView image_yes, final ImageView image_no) {
        // The two icons act as one toggle pair, and each ImageView's tag holds its Boolean active
        // flag; both tags must already hold a Boolean before the first click, because the callback
        // unboxes them with a cast.
        try {

            image_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends 1 for yes; the icons change only inside the callback handed to
                    // Utils.doYouLikeMeAPI, never directly on the click.
                    Utils.doYouLikeMeAPI(activity, user.get_id(), 1, new DoYouLikeMeCallbackListener() {
                        @Override
                        public void doYouLikeMeCallbackListener() {
                            // Tapping an already active yes turns it off (tag true becomes false,
                            // plain drawable), otherwise it turns on; no is always reset, so at
                            // most one of the pair is active.
                            if ((boolean)image_yes.getTag()) {
                                image_yes.setImageResource(R.drawable.other_profile_like_me_yes);
                                image_yes.setTag(false);
                            }
                            else {
                                image_yes.setImageResource(R.drawable.other_profile_like_me_yes_active);
                                image_yes.setTag(true);
                            }
                            image_no.setImageResource(R.drawable.other_profile_like_me_no);
                            image_no.setTag(false);
                        }
                    });
                }
            });

            image_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends 0 for no and mirrors the yes handler: yes is reset, and no flips
                    // between active and inactive.
                    Utils.doYouLikeMeAPI(activity, user.get_id(), 0, new DoYouLikeMeCallbackListener() {
                        @Override
                        public void doYouLikeMeCallbackListener() {
                            image_yes.setImageResource(R.drawable.other_profile_like_me_yes);
                            image_yes.setTag(false);

                            if ((boolean)image_no.getTag()) {
                                image_no.setImageResource(R.drawable.other_profile_like_me_no);
                                image_no.setTag(false);
                            }
                            else {
                                image_no.setImageResource(R.drawable.other_profile_like_me_no_active);
                                image_no.setTag(true);
                            }
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling verification status
     * image_verified_mail
     * image_verified_fb
     * image_verified_phone
     */
    public static void handleVerification(UserBaseModel user, ImageView image_verified_mail, ImageView image_verified_fb, ImageView image_verified_phone) {
        try {
            // With no Verification object, the three icons keep whatever image the layout already
            // gave them.
            if (user.getVerification() != null) {
                Verification verification = user.getVerification();

                if (verification.isEmail_verified()) {
                    image_verified_mail.setImageResource(R.drawable.img_other_users_verify_mail_selected);
                }
                else {
                    image_verified_mail.setImageResource(R.drawable.img_other_users_verify_mail_unselected);
                }

                if (verification.isFacebook_verified()) {
                    image_verified_fb.setImageResource(R.drawable.img_other_users_verify_fb_selected);
                }
                else {
                    image_verified_fb.setImageResource(R.drawable.img_other_users_verify_fb_unselected);
                }

                if (verification.isPhone_verified()) {
                    image_verified_phone.setImageResource(R.drawable.img_other_users_verify_phone_selected);
                }
                else {
                    image_verified_phone.setImageResource(R.drawable.img_other_users_verify_phone_unselected);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //************************************************************************************************************
    // Animation
    //************************************************************************************************************

    /**
     * for getting in touch, favourites, make a move animations
     */
    public static void startAnimations(final ImageView img_get_in_touch, final ImageView img_favourite, final ImageView img_make_a_move) {
        // Each icon grows from 80% to full size around its own centre in 300 ms; fillAfter keeps
        // the final scale once the animation ends.
        int timeInterval = 300;
        final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(timeInterval);
        scaleAnimation.setFillAfter(true);

        final ScaleAnimation scaleAnimation2 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation2.setDuration(timeInterval);
        // The 100 ms and 200 ms start offsets stagger the icons: after the 100 ms post below,
        // get-in-touch starts at 100 ms, make-a-move at 200 ms and favourite at 300 ms.
        scaleAnimation2.setStartOffset(100);
        scaleAnimation2.setFillAfter(true);

        final ScaleAnimation scaleAnimation3 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation3.setDuration(timeInterval);
        scaleAnimation3.setStartOffset(200);
        scaleAnimation3.setFillAfter(true);

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                img_get_in_touch.startAnimation(scaleAnimation);
                img_make_a_move.startAnimation(scaleAnimation2);
                img_favourite.startAnimation(scaleAnimation3);

                img_get_in_touch.setVisibility(View.VISIBLE);
                img_favourite.setVisibility(View.VISIBLE);
                img_make_a_move.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    //************************************************************************************************************
    // Photo album
    //************************************************************************************************************

    /**
     * for handling the photo album
     */
    public static void handlePhotoAlbum(final UserBaseModel user, ViewPager galleryViewPager, BDOtherUsersActivity activity, ImageView image_user) {
        // The page list ends up as the profile photo (or an empty placeholder Photo) at index 0,
        // followed by the album photos in their order.
        List<Photo> photoList = new ArrayList<>();
        boolean isEmpty = false;

        try {
            // Only User and ListUser carry an album; any other UserBaseModel, or a null album,
            // leaves the list empty before the first page is inserted.
            if (user instanceof User && ((User)user).getPhoto_album() != null) {
                photoList = ((User)user).getPhoto_album();
            }
            else if (user instanceof ListUser && ((ListUser)user).getPhoto_album() != null) {
                photoList = ((ListUser)user).getPhoto_album();
            }

            // Example: no profile photo and three album photos gives four pages with a placeholder
            // first and isEmpty false; no profile photo and no album gives one placeholder with
            // isEmpty true.
            if (user.getProfile_photo() != null) {
                photoList.add(0, user.getProfile_photo());
            }
            else {
                if (photoList.size() == 0) {
                    isEmpty = true;
                }
                photoList.add(0, new Photo());
            }
            // The count stored on the activity includes the placeholder page when one was
            // inserted.
            activity.totalImages = photoList.size();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The list can only be empty here if the try block threw before anything was added; a
        // single placeholder, flagged as empty, keeps the pager from having zero pages.
        if (photoList.size() == 0) {
            photoList.add(new Photo());
            isEmpty = true;
        }

        inflateGalleryViewPager(photoList, galleryViewPager, user, activity, isEmpty);
        // The pager takes the place of the single user image, which is hidden.
        galleryViewPager.setVisibility(View.VISIBLE);
        image_user.setVisibility(View.GONE);
    }

    /**
     * for inflating gallery view pager
     * @param photoAlbum gallery photo  album
     * @param galleryViewPager
     */
    private static void inflateGalleryViewPager(final List<Photo> photoAlbum, ViewPager galleryViewPager, final UserBaseModel user, final BDActivity activity, final boolean isEmpty) {
        try {
            // The large photos in gallery order, which a tapped page hands to the zoom screen.
            final String[] urls = new String[photoAlbum.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = BDConstants.MEDIA_URL + "usr-img/large/" + photoAlbum.get(i).getImage();
            }
            // FragmentStatePagerAdapter creates pages lazily through getItem and can destroy
            // off-screen ones, so each getItem call has to build a complete page from the captured
            // list and flags.
            FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Each page receives its image name, index, total page count, the user's
                    // gender, the empty flag and the saved plan string, which is "" when no plan
                    // is stored.
                    Fragment page = BDGalleryFragment.newInstance(photoAlbum.get(position).getImage(), position, photoAlbum.size(), user.getGender(), isEmpty, BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_PLAN, ""));
                    // Adds the full URL array to the page's arguments, which relies on newInstance
                    // having set an arguments bundle; otherwise getArguments returns null and the
                    // adapter setup fails into the catch below.
                    page.getArguments().putStringArray("urls", urls);
                    return page;
                }

                @Override
                public int getCount() {
                    // The count matches the list size, placeholder page included.
                    return photoAlbum.size();
                }
            };

            galleryViewPager.setAdapter(pagerAdapter);
        }
        catch (Exception e) {
            // errors while setting up the adapter are ignored
        }
    }

    //************************************************************************************************************
    // User Traits
    //************************************************************************************************************

    /**
     * for adding character traits
     * @param user
     */
    public static void addCharacterTraitsLayout(User user, FlowLayout flowLayout) {
        try {
            // Trait fields come from the last schema section; each field's alias carries a
            // "character_traits." prefix that is stripped to get the key in the user's trait
            // object, so "character_traits.abc" becomes "abc".
            JSONArray jsonArray = schemaJson.getJSONObject(schemaJson.length() - 1).getJSONArray("fields");
            JsonObject jsonObject = user.getCharacter_traits();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectField = jsonArray.getJSONObject(i);
                String key = jsonObjectField.getString("alias").substring(new String("character_traits.").length());
                // Only traits present and set to true produce a chip; a missing trait object or a
                // non-boolean value throws, and the outer catch then stops any remaining traits
                // from being added.
                if (jsonObject.has(key) && jsonObject.get(key).getAsBoolean()) {
                    // Captions are keyed by the language code turned into a string, so the chip
                    // text follows BDConstants.LANGUAGE.
                    String showTraitString = jsonObjectField.getJSONObject("caption").getString(BDConstants.LANGUAGE + "");
                    addTrait(flowLayout, showTraitString);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for adding individual character trait
     * @param flowLayout ref for adding individual trait
     * @param trait name of the trait (for the text)
     */
    private static void addTrait(FlowLayout flowLayout, String trait) {
        // Each chip is a centred 14sp title-cased TextView; setMargins takes raw pixels, so the
        // 12/10 spacing does not scale with screen density.
        try {
            TextView textView;
            textView = new TextView(flowLayout.getContext());
            textView.setText(Utils.toTitleCase(trait));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_blue));
            textView.setBackgroundResource(R.drawable.other_user_character_traits_white);
            textView.setGravity(Gravity.CENTER);

            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(12, 10, 12, 10);
            textView.setLayoutParams(lp);
            flowLayout.addView(textView);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //************************************************************************************************************
    // More about me
    //************************************************************************************************************

    /**
     * inflating my answers in 'More about me'
     * @param parentLayout root layout to be inflated with my answers
     * @param user
     */
    public static void addMoreAboutMeChildren(BDActivity activity, User user, LinearLayout parentLayout) {
        try {
            // Clearing first lets the method be called again on the same parent without
            // duplicating sections.
            parentLayout.removeAllViews();
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            ArrayList<View> viewsList = new ArrayList<>();

            for (int i = 0; i < schemaJson.length(); i++) {
                JSONObject jsonSectionObject = schemaJson.getJSONObject(i);

                // Only sections explicitly flagged is_public are shown; a section without the flag
                // counts as hidden.
                if (jsonSectionObject.optBoolean("is_public", false)) {
                    String headerString = jsonSectionObject.getJSONObject("name").getString(BDConstants.LANGUAGE + "");

                    View view = layoutInflater.inflate(R.layout.item_other_user_more_about_me_child, null);

                    TextView textHeader = view.findViewById(R.id.text_header);
                    textHeader.setText(headerString);

                    LinearLayout container = view.findViewById(R.id.layout_container);

                    JSONArray jsonArray = jsonSectionObject.getJSONArray("fields");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);

                        // These aliases are never shown, even inside a public section; the match
                        // ignores case.
                        if (jsonObject.optString("alias", "").equalsIgnoreCase("date_of_birth") ||
                                jsonObject.optString("alias", "").equalsIgnoreCase("lname") ||
                                jsonObject.optString("alias", "").equalsIgnoreCase("email") ||
                                jsonObject.optString("alias", "").equalsIgnoreCase("mobile_number") ||
                                jsonObject.optString("alias", "").equalsIgnoreCase("zipcode") ||
                                jsonObject.optString("alias", "").equalsIgnoreCase("how_far_can_date_km")) {
                        }
                        else {
                            // Field types not listed here are skipped; a field with no "type"
                            // throws, and the outer catch then abandons the remaining sections and
                            // never wires expand/collapse.
                            switch (jsonObject.getString("type")) {
                                case "text":
                                    handleTextBox(user, jsonObject, layoutInflater, container);
                                    break;

                                case "textbox":
                                    handleTextBox(user, jsonObject, layoutInflater, container);
                                    break;

                                case "date-picker":
                                    handleDatePicker(user, jsonObject, layoutInflater, container);
                                    break;

                                case "select":
                                    handleSelectType(user, jsonObject, layoutInflater, container);
                                    break;

                                case "multi-select":
                                    handleMultiSelectType(user, jsonObject, layoutInflater, container);
                                    break;

                                case "range-slider":
                                    handleRangeSlider(activity, user, jsonObject, layoutInflater, container);
                                    break;
                            }
                        }
                    }

                    // A section whose fields produced no rows is left out entirely, so every
                    // header on screen has at least one answer under it.
                    if (container.getChildCount() != 0) {
                        parentLayout.addView(view);
                        viewsList.add(view);
                    }
                }
            }
            // Only the sections actually added get expand/collapse handling, and all of them start
            // collapsed.
            handleExpandCollapseSections(viewsList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling all the variants of range slider
     */
    private static void handleRangeSlider(BDActivity activity, User user, JSONObject jsonObject, LayoutInflater layoutInflater, LinearLayout container) {
        // sub_type "1" shows the user's own min/max range, "2" a single slider with text labels at
        // both ends, and "3" a single slider with numeric bounds from the schema; any other
        // sub_type adds nothing.
        switch (jsonObject.optString("sub_type")) {
            case "1" :
                try {
                    String case1minAlias = jsonObject.getJSONObject("nodes").getJSONObject("min").optString("alias");
                    String case1maxAlias = jsonObject.getJSONObject("nodes").getJSONObject("max").optString("alias");

                    // optInt returns 0 for a missing or non-numeric value, so 0 means unanswered;
                    // a real answer of 0 at either end is therefore not shown.
                    if (user.getCompleteJson().optInt(case1minAlias) != 0 && user.getCompleteJson().optInt(case1maxAlias) != 0) {
                        addAnswerRange(activity, layoutInflater, container, user.getCompleteJson().optInt(case1minAlias), user.getCompleteJson().optInt(case1maxAlias),
                                jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "2" :
                try {
                    // The end labels come from the captions of the schema's min and max nodes in
                    // the current language, while the position is the user's stored value.
                    String case2minText = jsonObject.getJSONObject("nodes").getJSONObject("min").getJSONObject("caption").getString(BDConstants.LANGUAGE + "");
                    String case2maxText = jsonObject.getJSONObject("nodes").getJSONObject("max").getJSONObject("caption").getString(BDConstants.LANGUAGE + "");
                    int case2value = user.getCompleteJson().optInt(jsonObject.optString("alias"));

                    if (case2value != 0) {
                        addAnswerSlider(activity, layoutInflater, container, case2minText, case2maxText, case2value,
                                jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "3" :
                try {
                    // The bounds come from the schema nodes' "value" entries, defaulting to 0 if
                    // absent; only the user's value decides whether the row appears.
                    int case3min = jsonObject.getJSONObject("nodes").getJSONObject("min").optInt("value");
                    int case3max = jsonObject.getJSONObject("nodes").getJSONObject("max").optInt("value");
                    int case3value = user.getCompleteJson().optInt(jsonObject.optString("alias"));

                    if (case3value != 0) {
                        addAnswerMovingSlider(activity, layoutInflater, container, case3min, case3max, case3value,
                                jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * for handling multi select type comprising multiple values
     */
    private static void handleMultiSelectType(User user, JSONObject jsonObject, LayoutInflater layoutInflater, LinearLayout container) {
        try {
            String values = "";

            // The stored answer is an array of keys; each one is mapped through BDKeyValueMapping
            // and joined with ", ", so ["a","b"] becomes "A, B, " before the trailing separator is
            // cut off.
            JSONArray valueArray = user.getCompleteJson().optJSONArray(jsonObject.optString("alias"));

            if (valueArray != null && valueArray.length() > 0) {
                for (int x = 0; x < valueArray.length(); x++) {
                    values += (BDKeyValueMapping.getValue(valueArray.getString(x)) + ", ");
                }
            }
            else {
                // Two spaces stand in for no answer: they trim to nothing, so no row is added, and
                // the substring below never sees a string shorter than two characters.
                values = "  ";
            }

            if (values.trim().length() > 0) {
                // Dropping the last two characters removes the trailing ", " left by the join.
                addAnswerText(layoutInflater, container, jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""), values.substring(0, values.length() - 2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling select type of values
     */
    private static void handleSelectType(User user, JSONObject jsonObject, LayoutInflater layoutInflater, LinearLayout container) {
        try {
            /** key values available in json */
            String value;

            if (jsonObject.has("options")) {
                // When the schema field lists its own options, the stored value is shown as is;
                // otherwise the key is mapped through BDKeyValueMapping and cast to String.
                value = user.getCompleteJson().optString(jsonObject.optString("alias"));
            }

            /** keyValueMapping of the values
             * used in case of manual options available in BDConstants */
            else {
                value = (String) BDKeyValueMapping.getValue(user.getCompleteJson().optString(jsonObject.optString("alias")));
            }

            // An empty string means unanswered, since optString returns "" for a missing alias.
            if (value.length() > 0) {
                // Gender answers stored as the codes m, f or b (any case) are replaced with words
                // in Swedish or English depending on the current language; any other value passes
                // through unchanged.
                if (jsonObject.optString("alias").equalsIgnoreCase("gender") || jsonObject.optString("alias").equalsIgnoreCase("pref_gender")) {
                    if (BDConstants.LANGUAGE.equals(BDConstants.LANGUAGE_SWEDISH)) {
                        if (value.equalsIgnoreCase("m")) {
                            value = "Man";
                        } else if (value.equalsIgnoreCase("f")) {
                            value = "Kvinna";
                        } else if (value.equalsIgnoreCase("b")) {
                            value = "Båda";
                        }
                    } else {
                        if (value.equalsIgnoreCase("m")) {
                            value = "Male";
                        } else if (value.equalsIgnoreCase("f")) {
                            value = "Female";
                        } else if (value.equalsIgnoreCase("b")) {
                            value = "Both";
                        }
                    }
                }

                addAnswerText(layoutInflater, container, jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""), value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling Date Picker
     */
    private static void handleDatePicker(User user, JSONObject jsonObject, LayoutInflater layoutInflater, LinearLayout container) {
        try {
            // The stored date string is displayed exactly as stored, with no formatting applied.
            String value = user.getCompleteJson().optString(jsonObject.optString("alias"));

            if (value.length() > 0) {
                addAnswerText(layoutInflater, container, jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""), value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for handling text, textbox type of inputs
     */
    private static void handleTextBox(User user, JSONObject jsonObject, LayoutInflater layoutInflater, LinearLayout container) {
        try {
            // Same pattern as the date picker: the raw stored string is shown, and empty or
            // missing answers add no row.
            String value = user.getCompleteJson().optString(jsonObject.optString("alias"));

            if (value.length() > 0) {
                addAnswerText(layoutInflater, container, jsonObject.getJSONObject("caption").getString(BDConstants.LANGUAGE + ""), value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for expanding and collapsing sections of more about me
     */
    private static View previousExpandView = null;
    private static View previousExpandHeaderView = null;
    public static void handleExpandCollapseSections(ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            final View headerView = views.get(i).findViewById(R.id.layout_header);
            final View containerView = views.get(i).findViewById(R.id.layout_container);

            // Every section starts collapsed with a down arrow, whatever state it was inflated in.
            containerView.setVisibility(View.GONE);
            ImageView imageView = headerView.findViewById(R.id.arrow);
            imageView.setImageResource(R.drawable.other_users_arrow_down);

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an open section collapses the tracked one, which is this section
                    // when it was opened through this listener, and clears the tracking.
                    if (containerView.getVisibility() == View.VISIBLE) {
                        if (previousExpandView != null) {
                            ImageView imageView = previousExpandHeaderView.findViewById(R.id.arrow);
                            imageView.setImageResource(R.drawable.other_users_arrow_down);
                            Utils.collapse(previousExpandView);
                        }

                        previousExpandView = null;
                        previousExpandHeaderView = null;
                    }
                    else {
                        // Opening a section first collapses whatever was open and resets its
                        // arrow, then records this section and expands it with an up arrow.
                        if (previousExpandView != null) {
                            ImageView imageView = previousExpandHeaderView.findViewById(R.id.arrow);
                            imageView.setImageResource(R.drawable.other_users_arrow_down);
                            Utils.collapse(previousExpandView);
                        }

                        previousExpandView = containerView;
                        previousExpandHeaderView = headerView;
                        ImageView arrow = headerView.findViewById(R.id.arrow);
                        arrow.setImageResource(R.drawable.other_users_arrow_up);
                        Utils.expand(containerView);
                    }
                }
            });
        }
    }

    /**
     * for adding single answer (eg. British)
     * @param layoutInflater
     * @param linearLayout container layout for the individual question-answer pair
     */
    private static void addAnswerText(LayoutInflater layoutInflater, LinearLayout linearLayout, String ques, String answer) {
        try {
            // The row is inflated with no parent and then appended to the section container, so
            // rows keep the order in which the handlers run.
            View view = layoutInflater.inflate(R.layout.item_other_user_answer_text, null);
            TextView text_ques = view.findViewById(R.id.text_ques);
            text_ques.setText(ques);

            TextView text_answer = view.findViewById(R.id.text_answer);
            text_answer.setText(answer);

            linearLayout.addView(view);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for adding answer slider
     * @param layoutInflater
     * @param linearLayout
     * @param ques question string
     * @param minText label for the min end
     * @param maxText label for the max end
     * @param value selected value
     */
    private static void addAnswerSlider(final BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, String minText, String maxText, final int value, String ques) {
        // The question caption is the last parameter, after the value; callers pass the schema
        // caption in that position.
        try {
            View view = layoutInflater.inflate(R.layout.item_other_user_answer_slider, null);

            final TextView text_min = view.findViewById(R.id.text_min);
            text_min.setText(minText);

            final TextView text_ques = view.findViewById(R.id.text_ques);
            text_ques.setText(ques);

            final TextView text_max = view.findViewById(R.id.text_max);
            text_max.setText(maxText);

            linearLayout.addView(view);

            final CrystalSeekbar rangeBar = view.findViewById(R.id.slider);

            /** setting customized bitmap for thumb instead of the default simple circle drawn */
            rangeBar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
            rangeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));

            // The start value and the disabling run 200 ms later on the calling thread's Looper;
            // once disabled, the slider only displays the answer and cannot be dragged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rangeBar.setMinStartValue(value).apply();

                    rangeBar.setClickable(false);
                    rangeBar.setFocusable(false);
                    rangeBar.setEnabled(false);
                }
            }, 200);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for adding answer with range
     * @param layoutInflater
     * @param linearLayout
     * @param ques question string
     * @param minText min start value
     * @param maxText max start value
     */
    private static void addAnswerRange(final BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, final int minText, final int maxText, String ques) {
        try {
            View view = layoutInflater.inflate(R.layout.item_other_user_answer_range, null);

            final TextView text_min = view.findViewById(R.id.text_min);
            // The user's min and max are printed as plain numbers beside the bar.
            text_min.setText(minText + "");

            TextView text_ques = view.findViewById(R.id.text_ques);
            text_ques.setText(ques + "");

            final TextView text_max = view.findViewById(R.id.text_max);
            text_max.setText(maxText + "");

            linearLayout.addView(view);

            final CrystalRangeSeekbar rangeBar = view.findViewById(R.id.slider);

            /** setting customized bitmap for thumb instead of the default simple circle drawn */
            rangeBar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
            rangeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));
            rangeBar.setRightThumbBitmap(getFilterSeekbarBitmap(activity));
            rangeBar.setRightThumbHighlightBitmap(getFilterSeekbarBitmap(activity));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bar's bounds equal the user's own range, so the thumbs sit at both ends;
                    // for example, min 25 and max 35 give a bar from 25 to 35 with thumbs at 25
                    // and 35.
                    rangeBar.setMinValue(minText).setMaxValue(maxText).setMinStartValue(minText).setMaxStartValue(maxText).apply();

                    rangeBar.setClickable(false);
                    rangeBar.setFocusable(false);
                    rangeBar.setEnabled(false);
                }
            }, 200);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for adding moving slider where only a single thumb is available for selection of answer
     */
    private static void addAnswerMovingSlider(final BDActivity activity, LayoutInflater layoutInflater, LinearLayout linearLayout, final int min, final int max, final int value, String ques) {
        try {
            View view = layoutInflater.inflate(R.layout.item_other_user_answer_slider, null);
            // This variant shows only the question and the value; text_max is not set here, and
            // text_min is reused as a value label that follows the thumb.
            linearLayout.addView(view);

            ((TextView)view.findViewById(R.id.text_ques)).setText(ques);

            final CrystalSeekbar rangeBar = view.findViewById(R.id.slider);

            /** setting customized bitmap for thumb instead of the default simple circle drawn */
            rangeBar.setLeftThumbBitmap(getFilterSeekbarBitmap(activity));
            rangeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap(activity));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bounds are widened by one on each side so the value never sits exactly
                    // at an end; for example, min 1, max 10 and value 7 give a bar from 0 to 11
                    // starting at 7.
                    rangeBar.setMinValue(min - 1).setMaxValue(max + 1).setMinStartValue(value).apply();
                    rangeBar.setClickable(false);
                    rangeBar.setFocusable(false);
                    rangeBar.setEnabled(false);
                }
            }, 200);

            final float seekbarDelta = BDMyProfileEditHelper.getSeekBarDelta(activity);

            final TextView textValue = view.findViewById(R.id.text_min);
            textValue.setText(value + "");

            // Runs 300 ms later, after the 200 ms setup above, so getMaxValue already reflects max
            // + 1 when the label is positioned.
            rangeBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textValue.setText(value + "");
                    RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) textValue.getLayoutParams();

                    int seekBarWidth = rangeBar.getWidth();
                    // A width of 0 means the bar has not been laid out yet; the device width minus
                    // 70dp stands in as an estimate.
                    if (seekBarWidth == 0) {
                        seekBarWidth = BDConstants.DEVICE_WIDTH - Utils.dp2px(rangeBar.getContext().getResources(), 70);
                    }
                    // The label's left margin is the value scaled by the seek-bar delta and by the
                    // bar width per unit of the maximum, which moves the text horizontally to line
                    // up with the thumb.
                    llp1.setMargins((int) (value * seekbarDelta * (seekBarWidth / rangeBar.getMaxValue())), 0, 0, 0);
                    textValue.setLayoutParams(llp1);
                }
            }, 300);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for creating custom drawable for the seekbar thumb
     * @return modified seekbar thumb bitmap
     */
    private static Bitmap thumb;
    private static Bitmap getFilterSeekbarBitmap(BDActivity activity) {
        if (thumb == null) {
            int dimen = Utils.dp2px(activity.getResources(), 20);

            // The cast requires img_my_profile_thumb to resolve to a LayerDrawable; any other
            // drawable type throws here.
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.img_my_profile_thumb);
            Bitmap filterSeekbarBitmap = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            layerDrawable.setBounds(0, 0, dimen, dimen);
            layerDrawable.draw(new Canvas(filterSeekbarBitmap));
            thumb = filterSeekbarBitmap;
        }
        return thumb;
    }

    /**
     * Single-method callback passed to Utils.doYouLikeMeAPI; the like/dislike icons are updated
     * only in its implementations.
     */
    interface DoYouLikeMeCallbackListener {
        void doYouLikeMeCallbackListener();
    }
}
