/*
 * Shows one photo from a user's gallery as a single pager page, with an "n/total" counter, a plan
 * gate and a tap to zoom. newInstance stores the photo name, its index, the total, the gender, an
 * isEmpty flag and the viewer's plan in the arguments, and onCreate reads them back into fields.
 * On an empty, "free" or "Freemium" plan, every photo after the first gets an unlock overlay that
 * leads to the plans screen, and the loaded image is blurred. The loader callbacks toggle the
 * spinner and apply the blur after the download finishes.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;
import com.ralrolia.blinddate.screens.BDZoomActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Arrays;

public class BDGalleryFragment extends Fragment {

    /**
     * Filled from the arguments in onCreate; url is the image name, which the load call appends to
     * the media path.
     */
    private String url, gender;
    /**
     * Zero-based index of this photo; it drives both the counter text and the plan gate.
     */
    private int position;
    /**
     * When true, the counter row is hidden.
     */
    private boolean isEmpty;
    private int total;
    /**
     * Built from gender in onCreate, so the loader's default images can depend on it.
     */
    private DisplayImageOptions options;
    /**
     * Replaced in onCreate by whatever string the arguments hold.
     */
    private String plan = "";

    /**
     * Everything goes into the arguments bundle rather than fields, so the values survive the
     * fragment being recreated by its manager.
     */
    public static Fragment newInstance(String url, int position, int total, String gender, boolean isEmpty, String plan) {
        BDGalleryFragment galleryFragment = new BDGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("position", position);
        bundle.putInt("total", total);
        bundle.putBoolean("isEmpty", isEmpty);
        bundle.putString("gender", gender);
        bundle.putString("plan", plan);
        galleryFragment.setArguments(bundle);
        return galleryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back exactly the keys that newInstance stored.
        Bundle bundle = getArguments();
        this.url = bundle.getString("url");
        this.position = bundle.getInt("position");
        this.isEmpty = bundle.getBoolean("isEmpty");
        this.total = bundle.getInt("total");
        this.gender = bundle.getString("gender");
        this.plan = bundle.getString("plan");
        // Must run after gender is read, since the display options are derived from it.
        options = Utils.getUserImageOptios(gender);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        if (isEmpty) {
            view.findViewById(R.id.layout_num_images).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.layout_num_images).setVisibility(View.VISIBLE);
            final TextView text_num_images = (TextView) view.findViewById(R.id.text_num_images);
            // The index is zero-based, so the third of five photos (position 2, total 5) shows
            // "3/5"; position + 1 is evaluated before the string concatenation.
            text_num_images.setText(position + 1 + "/" + total);
        }

        final View layout_freemium = view.findViewById(R.id.layout_freemium);
        final TextView text_unlock_now = (TextView) view.findViewById(R.id.text_unlock_now);

        // A plan counts as free when it is empty or equals "free" or "Freemium", ignoring case;
        // the same test is repeated in the zoom click and the load callback.
        if (plan.length() == 0 || plan.equalsIgnoreCase("free") || plan.equalsIgnoreCase("Freemium")) {
            // On a free plan only the first photo stays open; every later one gets the overlay
            // whose button opens the plans screen.
            if (position != 0) {
                layout_freemium.setVisibility(View.VISIBLE);
                text_unlock_now.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), BDPriceAndPlansActivity.class));
                        getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                    }
                });
            } else {
                layout_freemium.setVisibility(View.GONE);
            }
        } else {
            layout_freemium.setVisibility(View.GONE);
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        final ProgressBar img_user_loader = (ProgressBar) view.findViewById(R.id.img_user_loader);

        // A photo the plan shows opens the zoom screen, which gets only the photos the plan shows.
        if (url != null && layout_freemium.getVisibility() != View.VISIBLE) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a free plan, Arrays.copyOf(urls, 1) passes only the first name, so with
                    // three names the zoom screen gets a one-element array; any other plan passes
                    // all of them.
                    String[] urls = getArguments().getStringArray("urls");
                    boolean free = plan.length() == 0 || plan.equalsIgnoreCase("free") || plan.equalsIgnoreCase("Freemium");
                    Intent intent = new Intent(getActivity(), BDZoomActivity.class);
                    intent.putExtra(BDConstants.INTENT_PARAM_URLS, free ? Arrays.copyOf(urls, 1) : urls);
                    // The start index is this photo's position, which on a free plan is always 0
                    // because later photos carry the overlay and get no zoom listener.
                    intent.putExtra(BDConstants.INTENT_PARAM_POS, position);
                    startActivity(intent);
                }
            });
        }

        // The final address is the media base, then the "usr-img/large/" path, then the stored
        // name.
        ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/large/" + url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Each spinner change is wrapped in try/catch, so an error in a callback is
                // printed instead of thrown.
                try {
                    img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try {
                    img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the spinner and the image view unchanged.
                if (loadedImage != null) {
                    try {
                        img_user_loader.setVisibility(View.GONE);
                        // Same plan test as the overlay: on a free plan every photo after the
                        // first is passed to getBlurImage with true, while the first photo and all
                        // photos on other plans are passed with false.
                        if (plan.length() == 0 || plan.equalsIgnoreCase("free") || plan.equalsIgnoreCase("Freemium")) {
                            if (position != 0) {
                                ((ImageView) view).setImageBitmap(Utils.getBlurImage(loadedImage, true));
                                // Each branch fades the new bitmap in over 500 ms.
                                FadeInBitmapDisplayer.animate(view, 500);
                            } else {
                                ((ImageView) view).setImageBitmap(Utils.getBlurImage(loadedImage, false));
                                FadeInBitmapDisplayer.animate(view, 500);
                            }
                        } else {
                            ((ImageView) view).setImageBitmap(Utils.getBlurImage(loadedImage, false));
                            FadeInBitmapDisplayer.animate(view, 500);
                        }
                    } catch (Exception e) {
                        // The spinner is hidden even when the blur step fails, so it never stays
                        // on a loaded page.
                        img_user_loader.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                try {
                    img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }
}
