/*
 * Shows and edits the signed-in user's own profile: when its view is created it makes the photo
 * pager square, fetches the profile, caches key fields in shared preferences, and then fills in
 * name, location, about text, photo pager and verification rows. The Save button flattens the
 * edited user's complete JSON into form fields and posts them. A photo goes through a permission
 * check, a chooser (request 200) and a 1:1 crop (request 203), and its bitmap is encoded to base64
 * off the main thread. The full-size file is uploaded first, then the cropped image under the file
 * name the server returned, and then the profile is fetched again. Deleting a photo also ends in a
 * fresh fetch, a Facebook login result leads to a verification call, and a mobile verification
 * event updates the phone row.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.MobileVerificationEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.network.models.Photo;
import com.ralrolia.blinddate.network.models.UploadImageResponse;
import com.ralrolia.blinddate.network.models.User;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.BDMyProfileEditHelper;
import com.ralrolia.blinddate.utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for its own drawer and save clicks. Gallery pages receive this fragment as an argument,
 * which gives them access to selectImage and deleteImage.
 */
public class BDMyProfileFragment extends BDFragments implements View.OnClickListener {

    private View view;
    /**
     * Both stay null until the first successful profile fetch. user feeds the displayed values,
     * and editUser's complete JSON is what Save sends, so updateUserObject returns early while
     * editUser is null.
     */
    public User user, editUser;
    /**
     * The uncropped image picked in the chooser. It is set in onActivityResult and read again only
     * after the cropped bitmap has been encoded, to upload the full-size file.
     */
    private Uri mFullImageUri;
    /**
     * Created in handleFBLogin. onActivityResult forwards every result to it so the Facebook login
     * flow can complete.
     */
    private CallbackManager callbackManager;
    private ViewPager pagerView;

    /**
     * Slot the next picked photo is for, set by selectImage. Only TYPE_PROFILE changes the upload,
     * which then goes as "profile"; any other value uploads as "photo".
     */
    private int selectedImageType = 1;
    /**
     * Page types handed to each gallery page: TYPE_PROFILE at position 0, TYPE_ALBUM for the album
     * photos, and TYPE_ADD_MORE for the last page.
     */
    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_ADD_MORE = 2;

    /**
     * Takes no arguments; all screen state comes from the network fetch started in onCreateView.
     */
    public static BDMyProfileFragment newInstance() {

        BDMyProfileFragment fragment = new BDMyProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the callback manager exists before any activity result can reach
        // onActivityResult.
        handleFBLogin();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in the field because every later step, including async
        // callbacks and the event handler, looks views up through it.
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // The pager is sized before the fetch. The fetch is asynchronous, so the content is filled
        // in later by handleNetworkResponse.
        initializeScreen();
        Utils.sendGoogleTracking(getActivity(), "My-Profile Screen");
        handleClickListeners();
        fetchMyProfile();

        return view;
    }

    /**
     * Registers on the shared LoginManager. A successful login passes the access token string to
     * doFBVerification; a cancel or an error is only logged, and the screen does not change.
     */
    private void handleFBLogin() {
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                BDLogger.log("Debug", "FB onSuccess");
                doFBVerification(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                BDLogger.log("Debug", "FB onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                BDLogger.log("Debug", "FB onError");
                exception.printStackTrace();
            }
        });
    }

    private void doFBVerification(String token) {
        // When getInstance returns null, nothing is sent and no progress dialog is shown. The same
        // call is made again to obtain the client that sends the request.
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);
            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).verifyFB(BDConstants.LANGUAGE, token).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    ((BDActivity) getActivity()).hideProgressDialog();
                    try {
                        // A non-2xx reply with a body shows the server's "message" field. A 2xx
                        // reply with status "success" marks Facebook as verified, and any other
                        // status shows the body's message. Everything else, including a JSON parse
                        // failure that lands in the catch, shows the generic service error.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.isSuccessful()) {
                            if (response.body().getStatus().equals("success")) {
                                updateFbVerifyUI();
                            } else
                                ((BDActivity) getActivity()).showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, null);
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        ((BDActivity) getActivity()).hideProgressDialog();
                        ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).hideProgressDialog();
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }

    /**
     * Only restyles the Facebook row in place; the profile is not fetched again after
     * verification.
     */
    private void updateFbVerifyUI() {
        ImageView image_verified_fb = (ImageView) view.findViewById(R.id.image_verified_fb);
        TextView text_verified_fb = (TextView) view.findViewById(R.id.text_verified_fb);

        image_verified_fb.setImageResource(R.drawable.icon_my_profile_fb_verified);
        text_verified_fb.setText(view.getContext().getString(R.string.my_profile_fb_verified));
        text_verified_fb.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
        text_verified_fb.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_verified));
    }

    private void handleClickListeners() {
        view.findViewById(R.id.button_drawer).setOnClickListener(this);
        view.findViewById(R.id.text_save).setOnClickListener(this);
    }

    private void initializeScreen() {
        pagerView = (ViewPager) view.findViewById(R.id.pager_view);

        // Sets the pager height to the device width so each page is square, the same 1:1 shape the
        // crop step produces.
        pagerView.getLayoutParams().height = BDConstants.DEVICE_WIDTH;
        pagerView.requestLayout();
    }

    /**
     * Needs user to be set, so it runs only from handleNetworkResponse. Location prefers area over
     * city; when both are null or empty, the text view keeps whatever it already shows.
     */
    private void handleDefaultValues() {
        //////// Name, Age //////////
        ((TextView) view.findViewById(R.id.text_name_age)).setText(user.getName() + ", " + Utils.getAge(user.getDate_of_birth()));

        //////// City, Area //////////
        if (user.getArea() != null && user.getArea().length() > 0) {
            ((TextView) view.findViewById(R.id.text_loc)).setText(user.getArea());
        } else if (user.getCity() != null && user.getCity().length() > 0) {
            ((TextView) view.findViewById(R.id.text_loc)).setText(user.getCity());
        }

        /////////// About Me ////////////
        handleAboutMe();

        /////////// Photo Album ////////////
        handlePhotoAlbum();

        /////////// Verification ////////////
        BDMyProfileEditHelper.handleVerification(this, (BDActivity) getActivity(), user, view.findViewById(R.id.layout_verification));
    }

    private void handleAboutMe() {
        EditText edit_about_me = (EditText) view.findViewById(R.id.text_about_me);
        edit_about_me.setText(user.getAbout_me());
        BDMyProfileEditHelper.handleAboutMe(BDMyProfileFragment.this, edit_about_me);

        view.findViewById(R.id.img_tooltip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tooltip.make(getActivity(),
                        new Tooltip.Builder(101)
                                .anchor(view.findViewById(R.id.img_tooltip), Tooltip.Gravity.BOTTOM)
                                .closePolicy(new Tooltip.ClosePolicy()
                                        .insidePolicy(true, true)
                                        .outsidePolicy(true, true), 0)
                                .withStyleId(R.style.ToolTipLayoutCustomStyleLight)
                                .activateDelay(200)
                                .showDelay(200)
                                .text(getResources(), R.string.my_profile_profile_tooltip_about_me)
                                .maxWidth(BDConstants.DEVICE_WIDTH / 2)
                                .withArrow(true)
                                .withOverlay(false)
                                .build()
                ).show();

            }
        });
    }

    /**
     * Builds the pager list with the profile photo at index 0 and the album after it. When there
     * is no profile photo, an empty Photo fills index 0. The album list is used as returned by
     * getPhoto_album, with no copy made here, so the insert goes into that list. For example, an
     * album of 2 photos gives [profile, a1, a2].
     */
    private void handlePhotoAlbum() {
        try {
            List<Photo> photoList;
            if (user.getPhoto_album() != null) {
                photoList = user.getPhoto_album();
            } else {
                photoList = new ArrayList<>();
            }
            if (user.getProfile_photo() != null) {
                photoList.add(0, user.getProfile_photo());
            } else {
                photoList.add(0, new Photo());
            }

            if (photoList.size() == 0) {
                photoList.add(new Photo());
            }
            inflateGalleryViewPager(photoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages map to the list like this: 0 is the profile, 1 to size-1 are album photos, and
     * position size is the add-more page. With a list of 3, pages 0, 1 and 2 show photos and page
     * 3 adds more. Each page is also told its position and the list size.
     */
    private void inflateGalleryViewPager(final List<Photo> photoList) {
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    //////////// Profile ///////////
                    return BDMyProfileGalleryFragment.newInstance(BDMyProfileFragment.this, photoList.get(position).getImage(), photoList.get(position).is_approved(), position, photoList.size(), TYPE_PROFILE);
                else if (position == photoList.size())
                    //////////// Add Photo ///////////
                    return BDMyProfileGalleryFragment.newInstance(BDMyProfileFragment.this, BDConstants.MEDIA_URL + "usr-img/standard/", true, position, photoList.size(), TYPE_ADD_MORE);
                else
                    //////////// Album Photo ///////////
                    return BDMyProfileGalleryFragment.newInstance(BDMyProfileFragment.this, photoList.get(position).getImage(), photoList.get(position).is_approved(), position, photoList.size(), TYPE_ALBUM);
            }

            @Override
            public int getCount() {
                // One page more than the list, for the trailing add-more page.
                return photoList.size() + 1;
            }
        };
        // Uses the child fragment manager, so the pages are nested inside this fragment; a new
        // adapter replaces the old one on each fetch.
        pagerView.setAdapter(pagerAdapter);
    }

    /**
     * Runs when the view is created and again after a successful cropped upload or delete, so the
     * whole screen is rebuilt from the server's data each time.
     */
    private void fetchMyProfile() {
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);
            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).getMyProfile(BDConstants.LANGUAGE).enqueue(new Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try {
                        ((BDActivity) getActivity()).hideProgressDialog();

                        // A non-2xx reply with a body shows its "message". Only a body with status
                        // "success" fills the screen, and any other case shows the generic service
                        // error.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            handleNetworkResponse(response);
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // The activity may already be gone when the reply arrives, so it is
                        // checked only here before showing the error.
                        if (getActivity() != null)
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                // A transport failure only closes the progress dialog; no message is shown, and
                // user stays as it was.
                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).hideProgressDialog();
                }
            });
        }
    }

    /**
     * Caches the user's details in shared preferences, asks the main activity to refresh its user
     * values, and then stores the user and rebuilds the screen. The image, birth date and plan
     * writes each sit in their own try, so a missing profile photo or subscription does not stop
     * the steps after them.
     */
    private void handleNetworkResponse(Response<MyProfileResponse> response) {
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_NAME, response.body().getData().getName());
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_GENDER, response.body().getData().getGender());
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_EMAIL, response.body().getData().getEmail());
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, response.body().getData().getCountry_code());
        // A null mobile number is stored as an empty string.
        BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_PHONE, response.body().getData().getMobile_number() != null ? response.body().getData().getMobile_number() : "");
        try {
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, response.body().getData().getProfile_photo().getImage());
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_MY_IMAGE_APPROVED, response.body().getData().getProfile_photo().is_approved());
        } catch (Exception e) {
            // With no profile photo, the cache gets an empty image and is marked not approved,
            // instead of keeping the values from an earlier fetch.
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "");
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_MY_IMAGE_APPROVED, false);
            e.printStackTrace();
        }
        try {
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_DOB, response.body().getData().getDate_of_birth());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_PLAN, response.body().getData().getSubscription().getPlan());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((BDMainActivity) getActivity()).setUserValues();

        // Both fields are assigned from getData. The user's Gson serialisation is stored on it as
        // the complete JSON that getCleanFieldMap later reads through editUser.
        user = response.body().getData();
        editUser = response.body().getData();
        String json = new Gson().toJson(user);
        user.setCompleteJson(json);
        handleDefaultValues();

        // The schema is initialised right before the more-about-me rows are added to their parent
        // layout.
        BDMyProfileEditHelper.initSchemaJson();
        BDMyProfileEditHelper.addMoreAboutMeChildren((BDActivity) getActivity(), this, user, (LinearLayout) view.findViewById(R.id.layout_more_about_me_parent));
    }

    @Override
    public void onClick(View v) {
        // Only the drawer and save buttons are registered in handleClickListeners; any other id
        // does nothing.
        switch (v.getId()) {

            case R.id.button_drawer: {
                ((BDMainActivity) getActivity()).toggleDrawer();
            }
            break;

            case R.id.text_save:
                updateUserObject();
                break;

            default:
                break;
        }
    }

    /**
     * Sends the flattened fields from getCleanFieldMap to the update endpoint. A successful reply
     * only shows its message and does not fetch the profile again.
     */
    private void updateUserObject() {
        // Nothing was loaded to save when the profile fetch failed.
        if (editUser == null) return;
        Map sendFields = getCleanFieldMap();

        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);
            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).updateMyProfile(BDConstants.LANGUAGE, sendFields).enqueue(new Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try {
                        ((BDActivity) getActivity()).hideProgressDialog();

                        // Validation errors are joined onto the server message, one per line. For
                        // example, message "Invalid data" with validation_errors {"height":["too
                        // small"]} becomes "Invalid data\ntoo small".
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            String message = jObjError.getString("message");
                            if (jObjError.has("errors") && (jObjError.getJSONObject("errors").has("validation_errors"))) {
                                JSONObject validationObj = jObjError.getJSONObject("errors").getJSONObject("validation_errors");
                                Iterator<String> iter = validationObj.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    JSONArray errorArray = validationObj.getJSONArray(key);
                                    for(int i=0; i<errorArray.length(); i++) {
                                        message = message + "\n" + errorArray.getString(i);
                                    }
                                }
                            }
                            ((BDActivity) getActivity()).showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            handleUpdateResponse(response);
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        if (getActivity() != null)
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                // A transport failure only closes the dialog, without any message.
                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).hideProgressDialog();
                }
            });
        }
    }

    /**
     * Shows the server's success message; the screen keeps its local values.
     */
    private void handleUpdateResponse(Response<MyProfileResponse> response) {
        ((BDActivity) getActivity()).showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, null);
    }

    /**
     * Flattens editUser's complete JSON into form fields for every field name in
     * ENUM_UPDATE_FIELDS, and skips names the JSON lacks. An exception outside the trait loop ends
     * the walk, and the fields gathered so far are still returned.
     */
    private Map getCleanFieldMap() {
        Map<String, Object> sendMap = new HashMap<>();
        JSONObject editJson = editUser.getCompleteJson();
        try {
            for (BDMyProfileEditHelper.ENUM_UPDATE_FIELDS key : BDMyProfileEditHelper.ENUM_UPDATE_FIELDS.values()) {
                // character_traits holds an object of booleans, sent as one bracketed key per
                // trait. For example, {"funny":true} becomes "character_traits[funny]" → true.
                if (key.name().equalsIgnoreCase(BDMyProfileEditHelper.ENUM_UPDATE_FIELDS.character_traits.name())) {
                    if (editJson.has(key.name())) {
                        JSONObject jsonObject = editJson.getJSONObject(key.name());

                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            // A trait whose value is not a boolean is skipped, and the remaining
                            // traits are still read.
                            try {
                                String trait = iter.next();
                                boolean value = jsonObject.getBoolean(trait);
                                sendMap.put(BDMyProfileEditHelper.ENUM_UPDATE_FIELDS.character_traits.name() + "[" + trait + "]", value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // An Integer value of 0 is treated as unset and is not sent.
                    if (editJson.has(key.name()) && editJson.get(key.name()) instanceof Integer) {
                        if (editJson.getInt(key.name()) != 0)
                            sendMap.put(key.name(), editJson.getInt(key.name()));
                    } else if (editJson.has(key.name()) && editJson.get(key.name()) instanceof JSONArray) {
                        // An array becomes indexed keys, each element read as a string. For
                        // example, languages ["en","fr"] becomes "languages[0]"="en" and
                        // "languages[1]"="fr". An empty array sends nothing.
                        JSONArray array = editJson.getJSONArray(key.name());
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                sendMap.put(key.name() + "[" + i + "]", array.getString(i));
                            }
                        }
                    } else if (editJson.has(key.name())) {
                        // Every other present value, whether string, boolean or nested object, is
                        // sent unchanged.
                        sendMap.put(key.name(), editJson.get(key.name()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendMap;
    }

    /////////////////////// Photo ///////////////////////
    @SuppressLint("NewApi")
    public void selectImage(int type) {
        // Recorded before the permission check so it survives the permission round trip and is
        // read when the crop result is uploaded.
        selectedImageType = type;
        List<String> listPermissionsNeeded = new ArrayList<>();
        // Runtime checks exist only on API 23 and up. Below that the list stays empty, and the
        // chooser opens at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (listPermissionsNeeded.isEmpty()) {
            // Request code 200 is handled in onActivityResult, which starts the crop.
            startActivityForResult(CropImage.getPickImageChooserIntent(getContext()), 200);
        } else {
            // Request code 2011 is handled in onRequestPermissionsResult, which opens the same
            // chooser once every permission is granted.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2011);
        }
    }

    @SuppressLint("NewApi")
    public void deleteImage(int type, String imageName) {
        // Converts the page type into the server's photo type: TYPE_PROFILE becomes
        // "profile_photo", and any other type becomes "photo_album".
        if (type == TYPE_PROFILE)
            deleteImage("profile_photo", imageName);
        else
            deleteImage("photo_album", imageName);
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 200 is the image chooser started by selectImage. The full image URI is kept for
        // the full-size upload, and then the picked image is cropped.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
            mFullImageUri = imageUri;
            startCropImageActivity(imageUri);
        }
        // 203 is the code startCropImageActivity uses, so this handles the cropped image.
        // The bitmap is encoded off the main thread.
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            try {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), resultUri);
                new ConvertBitmapToBase64String().execute(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every result is forwarded, including 200 and 203, so the Facebook login result is never
        // lost.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a content URI to a file path through the DATA column, or to a copy of the image when
     * its row names no file. If the query fails, the result is an empty string.
     */
    private String getRealPathFromURI(Uri contentURI) {
        // Stays an empty string if the query, or the copy, throws before a path is set.
        String result = "";
        try {
            Cursor cursor = getContext().getContentResolver().query(contentURI, null, null, null, null);
            if (cursor == null) { // No content provider row, fall back to the URI path
                result = contentURI.getPath();
            } else {
                try {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    result = idx < 0 ? null : cursor.getString(idx); // no file column, as for a document
                } finally {
                    cursor.close();
                }
                if (result == null) { // The row names no file: the picked image is copied to one
                    result = "";
                    // The copy always uses the same name in the cache directory, so each pick
                    // overwrites the previous one.
                    File copy = new File(getContext().getCacheDir(), "picked_image");
                    Source source = Okio.source(getContext().getContentResolver().openInputStream(contentURI));
                    BufferedSink sink = Okio.buffer(Okio.sink(copy));
                    sink.writeAll(source);
                    sink.close();
                    source.close();
                    result = copy.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2011: {
                boolean allPermissionsGranted = true;
                // Any denied permission cancels the pick with a toast; the user has to tap again
                // to retry.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allPermissionsGranted = false;
                    }
                }
                if (allPermissionsGranted) {
                    startActivityForResult(CropImage.getPickImageChooserIntent(getContext()), 200);
                } else {
                    Toast.makeText((BDActivity) getActivity(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // A 1:1 crop matches the square pager. The crop result returns through onActivityResult
        // under request code 203.
        CropImage.ActivityBuilder activityBuilder = CropImage.activity(imageUri)
                .setAspectRatio(1, 1);
        activityBuilder.getIntent(getContext(), BDActivity.class);
        startActivityForResult(activityBuilder.getIntent(getContext()), 203);
    }

    /**
     * An inner, non-static task, so it reads the fragment's activity, mFullImageUri and
     * selectedImageType when it finishes.
     */
    class ConvertBitmapToBase64String extends AsyncTask<Bitmap, String, String> {
        @Override
        protected void onPreExecute() {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // The encoding runs on the background thread; only the first bitmap passed to execute
            // is used.
            return Utils.convertBitmapToBase64String(params[0]);
        }

        @Override
        protected void onPostExecute(String imageBase64) {
            ((BDActivity) getActivity()).hideProgressDialog();
            // The full-size file is taken from the chooser's URI rather than the crop, so the
            // server receives the uncropped image.
            File file = new File(getRealPathFromURI(mFullImageUri));

            if (selectedImageType == TYPE_PROFILE) {
                uploadFullImage(file, "profile", imageBase64);
            } else {
                uploadFullImage(file, "photo", imageBase64);
            }
        }
    }

    /**
     * First step of the upload: a multipart "image" file part plus a text "name" part holding the
     * album name. A success passes the returned file name and the cropped base64 to
     * uploadCroppedImage.
     */
    private void uploadFullImage(final File file, String albumName, final String imageBase64) {
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);

            RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
            MultipartBody.Part image = MultipartBody.Part.createFormData("image", file.getName(), reqFile);
            RequestBody name = RequestBody.create(MediaType.parse("text/plain"), albumName);

            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).uploadFullImage(BDConstants.LANGUAGE, image, name).enqueue(new Callback<UploadImageResponse>() {
                @Override
                public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                    try {
                        ((BDActivity) getActivity()).hideProgressDialog();

                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            String imageUrl = response.body().getData().getImageUrl();
                            // Keeps the text after the last slash, so a URL ending in
                            // ".../standard/abc.jpg" yields "abc.jpg", which identifies the
                            // cropped image to the server.
                            String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length());

                            // Adds a PNG data-URI header in front of the raw base64 before
                            // sending.
                            uploadCroppedImage("data:image/png;base64," + imageBase64, imageName);
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                // Shows the service error and closes the dialog; the cropped upload is not
                // attempted.
                @Override
                public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    ((BDActivity) getActivity()).hideProgressDialog();
                }
            });
        }
    }

    /**
     * Second step: sends the cropped base64 under the full image's name, then fetches the profile
     * again so the pager shows the new photo.
     */
    private void uploadCroppedImage(String imageBase64, String imageName) {
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);

            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).uploadCroppedImage(BDConstants.LANGUAGE, imageName, imageBase64).enqueue(new Callback<UploadImageResponse>() {
                @Override
                public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                    try {
                        ((BDActivity) getActivity()).hideProgressDialog();

                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            fetchMyProfile();
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    ((BDActivity) getActivity()).hideProgressDialog();
                }
            });
        }
    }

    /**
     * Deletes the named photo of the given server type, then fetches the profile again so the
     * pager drops it.
     */
    private void deleteImage(String type, String imageName) {
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);

            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).deletePhoto(BDConstants.LANGUAGE, type, imageName).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    try {
                        ((BDActivity) getActivity()).hideProgressDialog();

                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            fetchMyProfile();
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    ((BDActivity) getActivity()).hideProgressDialog();
                }
            });
        }
    }

    /**
     * Delivered on the main thread. Only event type 0 marks the phone as verified, and every other
     * type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MobileVerificationEvent event) {
        switch (event.getEventType()) {
            case 0:
                // A failed view lookup, for example while view is still null, is caught and only
                // logged.
                try {
                    ImageView image_verified_phone = (ImageView) view.findViewById(R.id.image_verified_phone);
                    TextView text_verified_phone = (TextView) view.findViewById(R.id.text_verified_phone);

                    image_verified_phone.setImageResource(R.drawable.icon_my_profile_phone_verified);
                    text_verified_phone.setText(view.getContext().getString(R.string.my_profile_phone_verified));
                    text_verified_phone.setBackgroundResource(R.drawable.my_profile_items_translucent_bg);
                    text_verified_phone.setTextColor(view.getContext().getResources().getColor(R.color.my_profile_text_verified));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
