/*
 * Builds a search-result card for one ListUser, with name, age, location, online status, a blurred
 * and rounded photo, and buttons to get in touch, favourite and send a flirt. onCreateView
 * inflates the layout and calls initUI, which fills the views and attaches the button listeners. A
 * tap on the card itself starts a bounce and opens the profile when it ends. The favourite label
 * is drawn from user.isFavorite() at setup and redrawn by onEvent when a FavoritesEvent with this
 * user's id arrives, which also updates the flag the favourite button reads.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ContactEvent;
import com.ralrolia.blinddate.events.FavoritesEvent;
import com.ralrolia.blinddate.network.models.ListUser;
import com.ralrolia.blinddate.screens.BDFlirtMessagesActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single search-result card built from one ListUser; tapping the card plays a bounce and then opens
 * that user's profile.
 */
public class BDSearchCardFragment extends BDFragments {

    /**
     * Set only by the one-argument constructor; every listener and the event handler read it.
     */
    private ListUser user;
    private View rootView;
    private RelativeLayout layout_main;
    private Button button_get_plan;


    public BDSearchCardFragment(ListUser user) {
        this.user = user;
    }

    /**
     * Leaves user null, so initUI's first call on user throws, the outer catch swallows it and the
     * card keeps the layout's default views.
     */
    public BDSearchCardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_card, container, false);
        initUI(rootView);

        // Tapping the card again restarts the animation, and the profile opens from
        // onAnimationEnd, not from the tap.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_card_click);
                animation.setInterpolator(new BounceInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Opens the profile with a fade-in after the bounce finishes; the last
                        // argument is passed as null.
                        Utils.openProfile(getActivity(), user, R.anim.anim_fade_in, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rootView.startAnimation(animation);
            }
        });

        return rootView;
    }


    private ProgressBar img_user_loader;
    private ImageView image_user;

    /**
     * One outer catch covers the whole setup; any throw, for example a null user, stops
     * the remaining views and listeners from being set.
     */
    private void initUI(View rootView) {
        try {
            String name = user.getName();
            try {
                // Upper-cases the first character, for example "anna" becomes "Anna". An empty or
                // null name throws here, and the inner catch keeps the name unchanged.
                name = String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1, name.length());
            } catch (Exception e) {

            }

            ((TextView) rootView.findViewById(R.id.text_name)).setText(name);
            ((TextView) rootView.findViewById(R.id.text_age)).setText(", " + Utils.getAge(user.getDate_of_birth()));
            img_user_loader = (ProgressBar) rootView.findViewById(R.id.img_user_loader);


            // Area takes precedence over city; when both are null or empty, text_loc keeps its
            // layout text.
            if (user.getArea() != null && user.getArea().length() > 0) {
                ((TextView) rootView.findViewById(R.id.text_loc)).setText(user.getArea());
            } else if (user.getCity() != null && user.getCity().length() > 0) {
                ((TextView) rootView.findViewById(R.id.text_loc)).setText(user.getCity());
            }

            // Without a profile photo the URL is just the folder path, so the loader is asked for
            // that path and its fail callbacks draw the default image.
            String url = BDConstants.MEDIA_URL + "usr-img/standard/";

            if (user.getProfile_photo() != null) {
                url = BDConstants.MEDIA_URL + "usr-img/standard/" + user.getProfile_photo().getImage();
            }


            // Its own catch means a failure reading the online flag skips only the status
            // indicator, not the rest of the setup.
            try {
                if (user.is_online()) {
                    rootView.findViewById(R.id.layout_status_online).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.layout_status_online).setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A null gender becomes "", which is not "m", so it gets the female placeholder and
            // the pink frame.
            String gender = user.getGender() != null ? user.getGender() : "";

            // The gender placeholder shows while the image loads and after a failure. Images are
            // cached in memory and on disk, scaled down by powers of two, and drawn with corners
            // of radius 8 dp.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(gender.equalsIgnoreCase("m") ? R.drawable.icon_default_male_wo_bg : R.drawable.icon_default_female_wo_bg)
                    .showImageOnFail(gender.equalsIgnoreCase("m") ? R.drawable.icon_default_male_wo_bg : R.drawable.icon_default_female_wo_bg)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)))
                    .build();


            image_user = (ImageView) rootView.findViewById(R.id.image_user);

            if (gender.equalsIgnoreCase("m")) {
                image_user.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.card_item_userimg_bg_blue));
            } else {
                image_user.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.card_item_userimg_bg_pink));
            }

            // Make the image square once its width is known
            image_user.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after layout, when the measured width is known; a width of
                    // 300 px gives a height of 300 px.
                    ViewGroup.LayoutParams params = image_user.getLayoutParams();
                    params.height = image_user.getMeasuredWidth();
                    image_user.setLayoutParams(params);
                }
            });

            // url always holds at least the fixed folder path, so it is never empty here and the
            // else branch shows the spinner.
            if (url == null || url.length() == 0) {
                try {
                    img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each callback draws straight into the view through its own RoundedBitmapDisplayer
            // with 8 dp corners, using a blurred bitmap over what the options would show.
            ImageLoader.getInstance().displayImage(url, image_user, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String url, View view) {
                    try {
                        // This reads user.getGender() directly, not the null-safe gender local, so
                        // a null gender throws, the empty catch skips the blurred placeholder, and
                        // the plain one from the options stays.
                        if (user.getGender().equalsIgnoreCase("m")) {
                            new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_male_wo_bg), false), new ImageViewAware((ImageView) view), null);
                        } else {
                            new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_female_wo_bg), false), new ImageViewAware((ImageView) view), null);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    try {
                        // Hides the spinner first, so it goes away even if drawing the fallback
                        // throws.
                        img_user_loader.setVisibility(View.GONE);

                        if (user.getGender().equalsIgnoreCase("m")) {
                            new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_male_wo_bg), false), new ImageViewAware((ImageView) view), null);
                        } else {
                            new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_female_wo_bg), false), new ImageViewAware((ImageView) view), null);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {

                        if (loadedImage != null) {
                            // A loaded image is cropped about its centre, blurred and rounded; the
                            // spinner is hidden only after this drawing succeeds.
                            new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), false), new ImageViewAware((ImageView) view), null);
                            img_user_loader.setVisibility(View.GONE);

                        } else {
                            if (user.getGender().equalsIgnoreCase("m")) {
                                new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_male_wo_bg), false), new ImageViewAware((ImageView) view), null);
                            } else {
                                new RoundedBitmapDisplayer(Utils.dp2px(getResources(), 8)).display(Utils.getBlurImage(Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_default_female_wo_bg), false), new ImageViewAware((ImageView) view), null);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    try {
                        // A cancelled load only hides the spinner and leaves whatever image the
                        // view already shows.
                        img_user_loader.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            rootView.findViewById(R.id.layout_get_in_touch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pairs the card user's id with the signed-in id from shared preferences, or
                    // "" when none is saved. The cast needs the host activity to be a BDActivity.
                    ContactEvent event = new ContactEvent(ChatEvent.EVENT_ADD_CONTACT, user.get_id(), BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""), false);
                    Utils.checkAddAndOpenChat((BDActivity) getActivity(), event, false, true);

                }
            });

            rootView.findViewById(R.id.layout_favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the removal API for a current favourite and asks for confirmation
                    // before adding one. The label is not changed here; it changes when onEvent
                    // receives the matching FavoritesEvent.
                    if (user.isFavorite()) {
                        Utils.removeFromFavouritesAPI((BDActivity) getActivity(), user.get_id());
                    } else {
                        // Passes the tiny-size photo URL, or the bare tiny folder path when there
                        // is no photo, plus the name and gender-based image options.
                        Utils.showAddToFavConfirmationDialog((BDActivity) getActivity(), user.get_id(), user.getProfile_photo() != null ? BDConstants.MEDIA_URL + "usr-img/tiny/" + user.getProfile_photo().getImage() : BDConstants.MEDIA_URL + "usr-img/tiny/", user.getName(), Utils.getUserImageOptios(user.getGender()));
                    }
                }
            });
            // Draws the starting label from the list data, before any event has arrived.
            handleFavoriteLayout(user.isFavorite());

            // Sends the name, the whole user object and the computed age to the flirt screen,
            // which slides up while this one stays still.
            rootView.findViewById(R.id.layout_make_a_move).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inActivityFlirtMessages = new Intent(getActivity(), BDFlirtMessagesActivity.class);
                    inActivityFlirtMessages.putExtra(BDConstants.INTENT_PARAM_F_NAME, user.getName());
                    inActivityFlirtMessages.putExtra(BDConstants.INTENT_PARAM_USER, user);
                    inActivityFlirtMessages.putExtra(BDConstants.INTENT_PARAM_AGE, Utils.getAge(user.getDate_of_birth()));

                    getActivity().startActivity(inActivityFlirtMessages);
                    getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label offers the opposite action: a favourite shows the unfavourite text and icon, and a
     * non-favourite shows the favourite ones.
     */
    private void handleFavoriteLayout(boolean isFav) {
        try {
            if (isFav) {

                ((TextView) rootView.findViewById(R.id.text_favorite)).setText(getString(R.string.text_unfavourite));
                ((ImageView) rootView.findViewById(R.id.image_favorite)).setImageResource(R.drawable.img_search_result_unfavorite);
            } else {

                ((TextView) rootView.findViewById(R.id.text_favorite)).setText(getString(R.string.text_favourite));
                ((ImageView) rootView.findViewById(R.id.image_favorite)).setImageResource(R.drawable.img_search_result_favorite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread, so it can touch views. Any id that matches without case
     * updates the user's flag, so the next tap on the favourite button takes the right branch, and
     * then redraws the label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FavoritesEvent event) {
        try {
            if (event.getId().equalsIgnoreCase(user.get_id())) {
                user.setFavorite(event.isFavorite());
                handleFavoriteLayout(event.isFavorite());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
