/*
 * Shows another member's profile in two stages. On creation it reads the summary user from the
 * intent and fills the header, age, location, online dot and a blurred photo from it at once.
 * After 500 ms it fetches the full profile, and the callback replaces that preview through
 * setDefaultValues and BDOtherUserProfileHelper. Button actions and event handlers read the
 * fetched user field, and each wraps its work in try/catch. EventBus events for favorites, BD
 * hours and account upgrades update the screen on the main thread.
 */
package com.ralrolia.blinddate.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ContactEvent;
import com.ralrolia.blinddate.events.FavoritesEvent;
import com.ralrolia.blinddate.events.UpgradeAccountEvent;
import com.ralrolia.blinddate.events.VisitorsEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.BDService;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.network.models.User;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.network.models.UserFavorite;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDOtherUserProfileHelper;
import com.ralrolia.blinddate.utils.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.apmem.tools.layouts.FlowLayout;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own click listener for every button, including the rows of the overflow popup, and
 * dispatches on the view id in onClick.
 */
public class BDOtherUsersActivity extends BDActivity implements View.OnClickListener {

    /**
     * Summary user from the intent extra. It feeds the immediate preview, the visitor count and
     * the profile request id, and is forwarded unchanged to the flirt screen.
     */
    private UserBaseModel passedUser;
    private ImageView image_user_fake;
    private ImageView img_get_in_touch;
    private ImageView img_favourite;
    private ImageView img_make_a_move;
    private ImageView image_verified_mail;
    private ImageView image_verified_fb;
    private ImageView image_verified_phone;
    private ImageView image_other_profile_like_me_yes;
    private ImageView image_other_profile_like_me_no;
    private LinearLayout layout_network_error_container;
    private View layout_progress;
    private View layout_main_items;
    private ViewPager galleryViewPager;
    /**
     * Overflow menu, built anew on every menu tap and dismissed through hideOverlay after block or
     * report.
     */
    private PopupWindow popupWindow;
    /**
     * Full profile from a successful server response; null until then. The code casts it to User
     * to reach favorite, interest and schema data.
     */
    private UserBaseModel user;
    public int totalImages;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_users);
        // Every later step reads passedUser without a null check, so the extra is expected to be
        // present.
        passedUser = ((UserBaseModel) getIntent().getSerializableExtra(BDConstants.INTENT_PARAM_USER));
        initializeScreen();
        Utils.sendGoogleTracking(this, "Profile-Detail Screen");
    }

    /**
     * Finds the views, sizes the gallery, shows the progress layout, schedules the profile
     * request, then draws the preview and sends the visit count.
     */
    private void initializeScreen() {
        image_user_fake = (ImageView) findViewById(R.id.image_user);

        // Must come after the image_user_fake lookup above, because setGallerySize changes that
        // view's layout params.
        setGallerySize();

        layout_progress = findViewById(R.id.layout_progress);
        layout_main_items = findViewById(R.id.layout_main_items);
        // Main content stays hidden until hideLocalProgressDialog runs from the fetch callback.
        layout_progress.setVisibility(View.VISIBLE);
        layout_main_items.setVisibility(View.GONE);

        galleryViewPager = (ViewPager) findViewById(R.id.layout_gallery);
        img_get_in_touch = (ImageView) findViewById(R.id.img_get_in_touch);
        img_favourite = (ImageView) findViewById(R.id.img_favourite);
        img_make_a_move = (ImageView) findViewById(R.id.img_make_a_move);
        image_verified_mail = (ImageView) findViewById(R.id.image_verified_mail);
        image_verified_fb = (ImageView) findViewById(R.id.image_verified_fb);
        image_verified_phone = (ImageView) findViewById(R.id.image_verified_phone);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        img_get_in_touch.setVisibility(View.INVISIBLE);
        img_favourite.setVisibility(View.INVISIBLE);
        img_make_a_move.setVisibility(View.INVISIBLE);

        BDOtherUserProfileHelper.startAnimations(img_get_in_touch, img_favourite, img_make_a_move);

        // The request is posted 500 ms later on a main-thread Handler, so the preview filled
        // synchronously below is in place before the request starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchUserProfile(passedUser.get_id());
            }
        }, 500);

        handleClickListeners();
        handleFakeImageView();
        addVisitorCount();
    }

    /**
     * Sends nothing when the chat service is not running or its socket is not connected, and
     * nothing is retried. Otherwise it emits add_count for the last-visitors module with the
     * viewed user's id, then posts VisitorsEvent(0) locally.
     */
    private void addVisitorCount() {
        if (Utils.isMyServiceRunning(BDOtherUsersActivity.this, BDChatService.class)) {
            if (BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
                try {
                    JSONObject visitorsObj = new JSONObject();
                    visitorsObj.put("module", "last-visitors");
                    visitorsObj.put("user_id", passedUser.get_id());
                    BDChatService.mSocket.emit("add_count", visitorsObj);
                    EventBus.getDefault().post(new VisitorsEvent(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the preview from passedUser. It sets the same header fields that setDefaultValues
     * later overwrites, shows the photo blurred and hides the gallery pager.
     */
    private void handleFakeImageView()
    {
        String name = passedUser.getName();
        try
        {
            // Capitalises the first letter, so "anna" becomes "Anna". An empty name makes charAt
            // throw, and the empty catch leaves the name unchanged.
            name = String.valueOf(name.charAt( 0 )).toUpperCase() + name.substring(1, name.length());
        } catch (Exception e){}
        ((TextView) findViewById( R.id.text_header)).setText(name);
        ((TextView) findViewById( R.id.text_name)).setText(name);
        ((TextView) findViewById( R.id.text_age)).setText(", " + Utils.getAge(passedUser.getDate_of_birth()));
        // Area takes precedence over city. When both are empty, text_loc keeps whatever it already
        // showed.
        if (passedUser.getArea() != null && passedUser.getArea().length() > 0)
            ((TextView) findViewById( R.id.text_loc)).setText(passedUser.getArea());
        else if (passedUser.getCity() != null && passedUser.getCity().length() > 0)
            ((TextView) findViewById( R.id.text_loc)).setText(passedUser.getCity());

        String gender = passedUser.getGender();
        DisplayImageOptions options = Utils.getUserImageOptios( gender );
        // Without a profile photo the bare base path is requested. The gender-based display
        // options apply to whatever the loader shows.
        String url = BDConstants.MEDIA_URL + "usr-img/standard/";
        if (passedUser.getProfile_photo() != null)
            url = BDConstants.MEDIA_URL + "usr-img/standard/" + passedUser.getProfile_photo().getImage();
        ImageLoader.getInstance().displayImage( url, image_user_fake, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only a completed load replaces the image, and it is blurred first. Failed or
                // cancelled loads leave the view as the display options set it.
                image_user_fake.setImageBitmap( Utils.getBlurImage( loadedImage, false ));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        } );

        try
        {
            if (passedUser.is_online())
                findViewById( R.id.image_online_status).setVisibility(View.VISIBLE);
            else
                findViewById( R.id.image_online_status).setVisibility(View.INVISIBLE);
        } catch (Exception e) {e.printStackTrace();}

        // Preview state: the single image is visible and the pager hidden. handlePhotoAlbum later
        // receives both views.
        image_user_fake.setVisibility(View.VISIBLE);
        galleryViewPager.setVisibility(View.GONE);
    }

    /**
     * Requests the full profile through Retrofit; the callback arrives on the main thread. On
     * success it stores the user and fills the typed fields. It then serialises the user with Gson
     * and stores that JSON on it, so the helper can build the more-about-me rows and the character
     * traits. Any exception in the callback is caught and only hides the progress layout.
     */
    private void fetchUserProfile(String id)
    {
        BDService apiClient = BDApiClient.getInstance(BDOtherUsersActivity.this, layout_network_error_container, false);
        // When getInstance returns null, no request is made and the progress state is not changed
        // here.
        if (apiClient != null)
        {
            showLocalProgressDialog(null, false, false, null);
            BDApiClient.getInstance(BDOtherUsersActivity.this, layout_network_error_container, false)
                    .getOtherProfile(id, BDConstants.LANGUAGE).enqueue(new retrofit2.Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try
                    {
                        hideLocalProgressDialog();
                        // An unsuccessful response with an error body is parsed as JSON and its
                        // message field shown. If that parsing throws, the outer catch takes over.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null)
                        {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString( R.string.button_ok ), null, true, null);
                        }
                        else if (response.body() != null && response.body().getStatus().equals("success"))
                        {
                            user = response.body().getData();
                            // setDefaultValues runs before the complete JSON is attached, so it
                            // relies only on the typed getters.
                            setDefaultValues();

                            // Prepare JSON Schema
                            Gson gson = new Gson();
                            // Order matters: the JSON is attached, initSchemaJson runs, and only
                            // then do the two builders read the user into their layouts.
                            String json = gson.toJson(user);
                            ((User)user).setCompleteJson(json);

                            BDOtherUserProfileHelper.initSchemaJson();

                            // More About Me Layout Children
                            BDOtherUserProfileHelper.addMoreAboutMeChildren(BDOtherUsersActivity.this,
                                    (User)user, (LinearLayout)findViewById(R.id.layout_more_about_me_parent));


                            // Character Traits
                            BDOtherUserProfileHelper.addCharacterTraitsLayout((User)user, (FlowLayout)findViewById(R.id.layout_flow));

                        }
                        else
                            showAlertDialog(null, getString( R.string.service_error), 0, getString( R.string.button_ok), null, true, null);
                    } catch (Exception e) {
                        // Progress is hidden on failure too, so the main items become visible.
                        hideLocalProgressDialog();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    // A network failure only reveals the main items; no message is shown here.
                    hideLocalProgressDialog();
                }
            });
        }
    }



    /**
     * Makes the gallery container and the preview image as tall as DEVICE_WIDTH. For example, a
     * DEVICE_WIDTH of 1080 gives both views a height of 1080. The cast requires the gallery
     * container's parent to be a LinearLayout.
     */
    private void setGallerySize() {
        View galleryView = findViewById(R.id.layout_gallery_main);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) galleryView.getLayoutParams();
        lp.height = BDConstants.DEVICE_WIDTH;
        galleryView.setLayoutParams(lp);
        ViewGroup.LayoutParams imageParams = image_user_fake.getLayoutParams();
        imageParams.height = BDConstants.DEVICE_WIDTH;
        image_user_fake.setLayoutParams(imageParams);
    }

    /**
     * Overwrites the preview with the fetched user. It sets the header texts, the about text, the
     * like-me state, verification badges, the photo album, the online dot and the favorite label.
     * Last it wires the menu button, so the overflow menu works only after a successful fetch.
     */
    private void setDefaultValues() {
        String name = user.getName();
        try
        {
            name = String.valueOf(name.charAt( 0 )).toUpperCase() + name.substring(1, name.length());
        } catch (Exception e){}
        // These two views are looked up here rather than in initializeScreen, so they stay null
        // until a profile has been fetched.
        image_other_profile_like_me_yes = (ImageView) findViewById(R.id.image_other_profile_like_me_yes);
        image_other_profile_like_me_no = (ImageView) findViewById(R.id.image_other_profile_like_me_no);
        ((TextView) findViewById( R.id.text_header)).setText(name);
        ((TextView) findViewById( R.id.text_name)).setText(name);
        ((TextView) findViewById( R.id.text_age)).setText(", " + Utils.getAge(user.getDate_of_birth()));
        if (user.getArea() != null && user.getArea().length() > 0)
            ((TextView) findViewById( R.id.text_loc)).setText(user.getArea());
        else if (user.getCity() != null && user.getCity().length() > 0)
            ((TextView) findViewById( R.id.text_loc)).setText(user.getCity());

        // text_about is only ever made visible here. An empty about text leaves the view at its
        // layout default.
        if (user.getAbout_me() != null && user.getAbout_me().length() > 0)
        {
            ((TextView) findViewById( R.id.text_about)).setVisibility(View.VISIBLE);
            ((TextView) findViewById( R.id.text_about)).setText(user.getAbout_me());
        }

        // The tags record which reaction is active. Yes gives tags true and false, no gives false
        // and true, and no reaction gives false and false. handleDoYouLikeMe receives the views
        // after their tags are set.
        if (((User)user).getInterested() != null)
        {
            if (((User) user).getInterested().getStatus())
            {
                image_other_profile_like_me_yes.setImageResource(R.drawable.other_profile_like_me_yes_active);
                image_other_profile_like_me_no.setImageResource(R.drawable.other_profile_like_me_no);
                image_other_profile_like_me_yes.setTag(true);
                image_other_profile_like_me_no.setTag(false);
            }
            else // Reaction is no
            {
                image_other_profile_like_me_yes.setImageResource(R.drawable.other_profile_like_me_yes);
                image_other_profile_like_me_no.setImageResource(R.drawable.other_profile_like_me_no_active);
                image_other_profile_like_me_yes.setTag(false);
                image_other_profile_like_me_no.setTag(true);
            }
        }
        else
        {
            image_other_profile_like_me_yes.setImageResource(R.drawable.other_profile_like_me_yes);
            image_other_profile_like_me_no.setImageResource(R.drawable.other_profile_like_me_no);
            image_other_profile_like_me_yes.setTag(false);
            image_other_profile_like_me_no.setTag(false);
        }

        BDOtherUserProfileHelper.handleVerification(user, image_verified_mail, image_verified_fb, image_verified_phone);
        BDOtherUserProfileHelper.handleDoYouLikeMe(BDOtherUsersActivity.this, (User)user, image_other_profile_like_me_yes, image_other_profile_like_me_no);
        BDOtherUserProfileHelper.handlePhotoAlbum(user, galleryViewPager, this, image_user_fake);

        try
        {
            if (user.is_online())
                findViewById( R.id.image_online_status).setVisibility(View.VISIBLE);
            else
                findViewById( R.id.image_online_status).setVisibility(View.INVISIBLE);
        } catch (Exception e) {e.printStackTrace();}

        // A non-null favorite object means favorited. onClick and the FavoritesEvent handler use
        // the same rule.
        if (((User)user).getFavorite() == null)
            handleFavoriteLayout(false);
        else
            handleFavoriteLayout(true);
        handleOverFlowIcon();
    }

    private void handleOverFlowIcon() {
        findViewById(R.id.button_menu).setOnClickListener(this);
    }

    private void handleClickListeners() {
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.layout_get_in_touch).setOnClickListener(this);
        findViewById(R.id.layout_make_a_move).setOnClickListener(this);
        findViewById(R.id.layout_favorite).setOnClickListener(this);
    }

    /**
     * The back and menu buttons work at any time. The other actions read the fetched user, and any
     * exception is only logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.layout_get_in_touch:
                try
                {
                    // The viewer's own id comes from shared preferences, with an empty string as
                    // the default.
                    ContactEvent contactEvent = new ContactEvent(ChatEvent.EVENT_ADD_CONTACT, user.get_id(),
                            BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""), false);
                    Utils.checkAddAndOpenChat(BDOtherUsersActivity.this, contactEvent, false, false);
                } catch (Exception e){e.printStackTrace();}
                break;
            case R.id.layout_make_a_move:
                try
                {
                    Intent intent = new Intent(BDOtherUsersActivity.this, BDFlirtMessagesActivity.class);
                    intent.putExtra(BDConstants.INTENT_PARAM_F_NAME, user.getName());
                    // Name and age come from the fetched profile, but the user extra is the
                    // original passedUser.
                    intent.putExtra(BDConstants.INTENT_PARAM_USER, passedUser);
                    intent.putExtra(BDConstants.INTENT_PARAM_AGE, Utils.getAge(user.getDate_of_birth()));
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
                } catch (Exception e){e.printStackTrace();}
                break;
            case R.id.layout_favorite:
                try
                {
                    // An item that is not yet a favorite opens a confirmation dialog with the tiny
                    // photo. An existing favorite is removed at once without confirmation. The
                    // label is not changed here; it updates when a FavoritesEvent arrives.
                    if (((User)user).getFavorite() == null)
                    {
                        Utils.showAddToFavConfirmationDialog(BDOtherUsersActivity.this, user.get_id(),
                                (user.getProfile_photo() != null) ? BDConstants.MEDIA_URL + "usr-img/tiny/" + user.getProfile_photo().getImage() : BDConstants.MEDIA_URL + "usr-img/tiny/",
                                user.getName(), Utils.getUserImageOptios(user.getGender()));
                    }
                    else
                        Utils.removeFromFavouritesAPI(BDOtherUsersActivity.this, user.get_id());
                } catch (Exception e){e.printStackTrace();}
                break;
            case R.id.layout_block:
                try
                {
                    // Both overflow actions dismiss the popup right after starting their request.
                    Utils.blockUser(BDOtherUsersActivity.this, user.get_id());
                    hideOverlay();
                } catch (Exception e){e.printStackTrace();}
                break;
            case R.id.layout_report_abuse:
                try
                {
                    Utils.reportAbuse(BDOtherUsersActivity.this, user.get_id(), user.getName());
                    hideOverlay();
                } catch (Exception e){e.printStackTrace();}
                break;
            case R.id.button_back:
                onBackPressed();
                break;
            case R.id.button_menu:
                showOverFlow();
                break;
        }
    }

    /**
     * Inflates a new popup on each call. Focusable mode with a transparent background lets touches
     * outside dismiss it. It drops down from the menu button, shifted up by 20 dp converted to
     * pixels.
     */
    private void showOverFlow() {
        try
        {
            popupWindow = new PopupWindow(BDOtherUsersActivity.this);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.popup_other_user_overflow, null);
            view.findViewById(R.id.layout_block).setOnClickListener(this);
            view.findViewById(R.id.layout_report_abuse).setOnClickListener(this);

            popupWindow.setFocusable(true);
            popupWindow.setWidth( ViewGroup.LayoutParams.WRAP_CONTENT
            );
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(view);
            popupWindow.setBackgroundDrawable( new ColorDrawable( ContextCompat.getColor(BDOtherUsersActivity.this, android.R.color.transparent)));
            popupWindow.showAsDropDown(findViewById(R.id.button_menu), 0, -Utils.dp2px(getResources(), 20));
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * When the gallery is past its first page, it scrolls back to page 0 and waits 200 ms. Then it
     * swaps to the preview image and finishes, so the exit transition starts from the first photo.
     * On page 0 it swaps and finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (galleryViewPager != null && galleryViewPager.getCurrentItem() != 0)
        {
            galleryViewPager.setCurrentItem(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    image_user_fake.setVisibility(View.VISIBLE);
                    galleryViewPager.setVisibility(View.GONE);
                    supportFinishAfterTransition();
                }
            }, 200);
        }
        else
        {
            image_user_fake.setVisibility(View.VISIBLE);
            galleryViewPager.setVisibility(View.GONE);
            supportFinishAfterTransition();
        }

    }

    /**
     * Safe to call when no popup was ever built or it is already closed; it then does nothing.
     */
    public void hideOverlay() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * All four parameters are ignored; it only swaps to the progress layout. The null checks cover
     * calls before initializeScreen has found both views.
     */
    public void showLocalProgressDialog(String message, boolean cancelable, boolean isLoginRegistration, DialogInterface.OnCancelListener onCancelListener) {
        if (layout_progress != null && layout_main_items != null)
        {
            layout_progress.setVisibility(View.VISIBLE);
            layout_main_items.setVisibility(View.GONE);
        }
    }

    public void hideLocalProgressDialog() {
        if (layout_progress != null && layout_main_items != null)
        {
            layout_progress.setVisibility(View.GONE);
            layout_main_items.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the label and icon between favourite and unfavourite. Exceptions from the lookups
     * are only logged.
     */
    private void handleFavoriteLayout(boolean isFavorite) {
        try
        {
            if (isFavorite)
            {
                ((TextView) findViewById( R.id.text_favorite)).setText(getString(R.string.text_unfavourite));
                ((ImageView) findViewById( R.id.img_favourite)).setImageResource(R.drawable.img_other_users_add_unfavorite);
            }
            else
            {
                ((TextView) findViewById(R.id.text_favorite)).setText(getString(R.string.text_favourite));
                ((ImageView) findViewById(R.id.img_favourite)).setImageResource(R.drawable.img_other_users_add_favorite);
            }
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Applies only to events whose id matches the shown user. An empty UserFavorite is enough
     * because the favorite object is only checked for null. If no profile has been fetched yet,
     * the resulting exception is caught.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FavoritesEvent event) {
        try
        {
            if (event.getId().equalsIgnoreCase(user.get_id()))
            {
                if (event.isFavorite())
                {
                    UserFavorite userFavorite = new UserFavorite();
                    ((User)user).setFavorite(userFavorite);
                }
                else
                    ((User)user).setFavorite(null);
                handleFavoriteLayout(event.isFavorite());
            }
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * The BD hour dialog appears only while the activity is visible. The screen always resets to
     * the blurred preview and refetches, which brings back the progress layout until the new
     * response arrives.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BDHoursEvent event) {
        if (getActivityVisibility())
            Utils.showBDHourDialog(this, event);
        try
        {
            handleFakeImageView();
            fetchUserProfile(passedUser.get_id());
        } catch (Exception e) {
        }
    }

    /**
     * The upgrade dialog appears only while the activity is visible; otherwise the event is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpgradeAccountEvent event) {
        if (getActivityVisibility())
            Utils.showUpgradeAccountDialog(this, event.getMessage());
    }
}
