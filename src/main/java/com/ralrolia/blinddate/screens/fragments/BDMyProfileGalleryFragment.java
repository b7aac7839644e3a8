/*
 * One page of the my-profile photo pager, showing a profile image, an album image or an "add more"
 * tile according to type, and passing user actions back to the owning BDMyProfileFragment.
 * newInstance puts url, approval, position, total and type into the arguments, and onCreate reads
 * them back along with the stored gender, which picks the image display options. onCreateView
 * picks which layout block is visible and wires its click target. The menu opens a popup whose
 * edit action (profile image only) and delete action call selectImage and deleteImage on the
 * owner. The owner is kept in a field rather than in the arguments.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BDMyProfileGalleryFragment extends Fragment implements View.OnClickListener {

  /**
   * Set only by the one-argument constructor; the no-argument constructor leaves it null.
   */
  private BDMyProfileFragment myProfileFragment;
  public BDMyProfileGalleryFragment(BDMyProfileFragment myProfileFragment){
    this.myProfileFragment = myProfileFragment;
  }

  public BDMyProfileGalleryFragment() {
  }

  /**
   * position and total feed the "n/total" counter, and type decides which block the page shows.
   */
  public static Fragment newInstance(BDMyProfileFragment myProfileFragment,final String url, final boolean isApproved, final int position, int total, int type) {
    BDMyProfileGalleryFragment galleryFragment = new BDMyProfileGalleryFragment(myProfileFragment);
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putBoolean("isApproved", isApproved);
    args.putInt("position", position);
    args.putInt("type", type);
    args.putInt("total", total);
    galleryFragment.setArguments(args);
    return galleryFragment;
  }

  private String url;
  private boolean isApproved;
  private int position;
  private int type;
  private int total;

  private ImageView image_pending;
  private TextView text_profile;
  private TextView text_num_images;
  private LinearLayout layout_menu;
  private DisplayImageOptions options;
  private String gender;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    url = args.getString("url");
    isApproved = args.getBoolean("isApproved");
    position = args.getInt("position");
    type = args.getInt("type");
    total = args.getInt("total");
    // The gender falls back to "m" when nothing is stored and is passed to
    // Utils.getUserImageOptios to choose the image options.
    gender = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_GENDER, "m");
    options = Utils.getUserImageOptios(gender);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_myprofile_gallery, container, false);
    image_pending = (ImageView) view.findViewById(R.id.image_pending);
    text_profile = (TextView) view.findViewById(R.id.text_profile);
    text_num_images = (TextView) view.findViewById(R.id.text_num_images);
    // The Swedish language setting selects the localized pending badge.
    if (BDConstants.LANGUAGE == BDConstants.LANGUAGE_SWEDISH) {
      image_pending.setImageResource(R.drawable.icon_myprofile_pending_sv);
    } else {
      image_pending.setImageResource(R.drawable.icon_myprofile_pending);
    }
    layout_menu = (LinearLayout) view.findViewById(R.id.layout_menu);

    RelativeLayout layout_main = (RelativeLayout) view.findViewById(R.id.layout_main);
    RelativeLayout layout_addmore_main = (RelativeLayout) view.findViewById(R.id.layout_addmore_main);
    RelativeLayout layout_addmore = (RelativeLayout) view.findViewById(R.id.layout_addmore);

    // type 0: profile image, type 1: gallery image, anything else: "add more" tile
    if (type == BDMyProfileFragment.TYPE_PROFILE || type == BDMyProfileFragment.TYPE_ALBUM) {
      if (type == BDMyProfileFragment.TYPE_PROFILE) {
        text_profile.setVisibility(View.VISIBLE);
      } else {
        text_profile.setVisibility(View.GONE);
      }
      // Images that are not yet approved show the pending badge over the photo.
      if (isApproved) {
        image_pending.setVisibility(View.GONE);
      } else {
        image_pending.setVisibility(View.VISIBLE);
      }
      initGalleryUI(view);
      layout_main.setVisibility(View.VISIBLE);
      layout_addmore_main.setVisibility(View.GONE);
      // Only real images get the menu click; the add-more tile only wires layout_addmore.
      layout_menu.setOnClickListener(this);
    } else {
      layout_main.setVisibility(View.GONE);
      layout_addmore_main.setVisibility(View.VISIBLE);
      layout_addmore.setOnClickListener(this);
    }
    return view;
  }

  private void initGalleryUI(View view) {
    view.findViewById(R.id.layout_num_images).setVisibility(View.VISIBLE);
    // The counter is 1-based, so position 0 of 4 images shows "1/4".
    text_num_images.setText((position + 1) + "/" + total);
    ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
    final ProgressBar img_user_loader = (ProgressBar) view.findViewById(R.id.img_user_loader);

    // The full address is MEDIA_URL, then "usr-img/large/", then the file name from the url
    // argument.
    ImageLoader.getInstance()
        .displayImage(BDConstants.MEDIA_URL + "usr-img/large/" + url, imageView,
            options, new ImageLoadingListener() {
              // The spinner is shown when loading starts and hidden on failure, cancellation or
              // completion. Each change is wrapped so that an exception is only logged.
              @Override public void onLoadingStarted(String url, View view) {
                try {
                  img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onLoadingFailed(String url, View view, FailReason failReason) {
                try {
                  img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                // The bitmap is set by hand. A null bitmap skips this block, so the spinner stays
                // visible.
                if (loadedImage != null) {
                  try {
                    ((ImageView) view).setImageBitmap(loadedImage);
                    img_user_loader.setVisibility(View.GONE);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }

              @Override public void onLoadingCancelled(String url, View view) {
                try {
                  img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.layout_menu:
        popupDisplay();
        break;
      case R.id.layout_addmore:
        // The add-more tile asks the owner to pick a new album image.
        myProfileFragment.selectImage(BDMyProfileFragment.TYPE_ALBUM);
        break;
    }
  }

  /**
   * Kept as a field so the item click listeners can dismiss it. Each call to popupDisplay replaces
   * it with a new window.
   */
  private PopupWindow popupWindow;

  public void popupDisplay() {
    try {
      popupWindow = new PopupWindow(getActivity());
      LayoutInflater inflater =
          (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View customView = inflater.inflate(R.layout.popup_myprofile_gallery_menu, null);
      LinearLayout layout_edit_photo =
          (LinearLayout) customView.findViewById(R.id.layout_edit_photo);
      LinearLayout layout_delete_photo =
          (LinearLayout) customView.findViewById(R.id.layout_delete_photo);
      View divider1 = customView.findViewById(R.id.divider1);

      // Only the profile image offers an edit action, and the divider is hidden along with it.
      if (type == BDMyProfileFragment.TYPE_PROFILE) {
        layout_edit_photo.setVisibility(View.VISIBLE);
        divider1.setVisibility(View.VISIBLE);
        layout_edit_photo.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            myProfileFragment.selectImage(BDMyProfileFragment.TYPE_PROFILE);
            if (popupWindow != null && popupWindow.isShowing()) {
              popupWindow.dismiss();
            }
          }
        });
      } else {
        layout_edit_photo.setVisibility(View.GONE);
        divider1.setVisibility(View.GONE);
      }
      layout_delete_photo.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Passing type and url tells the owner which image to delete.
          myProfileFragment.deleteImage(type, url);
          if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
          }
        }
      });

      // Being focusable with a transparent background drawable, the popup takes input and closes
      // on a touch outside it.
      popupWindow.setFocusable(true);
      popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setContentView(customView);
      popupWindow.setBackgroundDrawable(new ColorDrawable(
          ContextCompat.getColor(getActivity(), android.R.color.transparent)));
      // The popup drops down from the menu button, shifted 168dp to the left and 1dp down.
      popupWindow.showAsDropDown(layout_menu, -Utils.dp2px(getResources(), 168),
          Utils.dp2px(getResources(), 1));
    } catch (Exception e) {
      // Any failure while building or showing the popup is only logged, and no popup appears.
      e.printStackTrace();
    }
  }
}
