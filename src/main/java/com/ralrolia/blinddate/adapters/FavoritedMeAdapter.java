/*
 * Lists users from FavoriteUser entries in a RecyclerView, each row showing a rounded photo loaded
 * by ImageLoader and the user's area or city. The isVisible flag, fixed at construction, picks
 * between two modes. When false, name and age are hidden, the photo goes through
 * Utils.getBlurImage with true, and a tap opens the upgrade dialog. When true, name and age show,
 * getBlurImage gets false, and a tap opens the profile. Both modes share the URL scheme, the
 * spinner handling and the click listener set at the end of binding.
 */
package com.ralrolia.blinddate.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.network.models.FavoriteUser;
import com.ralrolia.blinddate.network.models.ListUser;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class FavoritedMeAdapter extends RecyclerView.Adapter<FavoritedMeAdapter.FavoritesViewHolders> {

    private ArrayList<FavoriteUser> userList;
    private Activity context;

    /**
     * Read both while binding and at click time; it is never changed after construction.
     */
    private boolean isVisible = false;

    public FavoritedMeAdapter(Activity context, ArrayList<FavoriteUser> userList, boolean isVisible) {
        this.userList = userList;
        this.context = context;
        this.isVisible = isVisible;
    }

    @Override
    public FavoritesViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visitors, null);
        FavoritesViewHolders rcv = new FavoritesViewHolders(layoutView);

        // The image container is a square a quarter of DEVICE_WIDTH wide; integer division
        // truncates, so a width of 1081 gives 270 by 270.
        int img_height = BDConstants.DEVICE_WIDTH / 4;
        rcv.layout_img.setLayoutParams(new LinearLayout.LayoutParams(img_height, img_height));

        return rcv;
    }

    @Override
    public void onBindViewHolder(final FavoritesViewHolders holder, final int position) {
        // The user is reached through the FavoriteUser wrapper, which itself supplies the start
        // date used in full mode.
        final ListUser user = userList.get(position).getUser();

        // Stays empty when the user has no profile photo; the image request below is still made,
        // with the path ending at the folder, while the spinner is hidden.
        String url = "";
        if (user.getProfile_photo() != null) {
            url = user.getProfile_photo().getImage();
        }


        if (!isVisible) {
            holder.text_name.setVisibility(View.GONE);
            holder.text_age.setVisibility(View.GONE);
            holder.text_desc.setVisibility(View.VISIBLE);
            holder.text_desc2.setVisibility(View.GONE);
            holder.img_location.setVisibility(View.VISIBLE);

            // Area is preferred over city. When both are empty, the text is cleared.
            if (userList.get(position).getUser().getArea() != null && userList.get(position).getUser().getArea().length() > 0) {
                holder.text_desc.setText(userList.get(position).getUser().getArea());
            } else if (userList.get(position).getUser().getCity() != null && userList.get(position).getUser().getCity().length() > 0) {
                holder.text_desc.setText(userList.get(position).getUser().getCity());
            } else {
                holder.text_desc.setText("");
            }

            holder.text_desc2.setVisibility(View.GONE);

            // The spinner shows only while a real photo path is loading; each toggle is wrapped in
            // try, so a row whose layout lacks the spinner view still binds.
            if (url == null || url.length() == 0) {
                try {
                    holder.img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    holder.img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The URL is MEDIA_URL, then the "usr-img/tiny/" folder, then the photo's image path;
            // display options come from Utils.getCircularUserImageOptions for the user's gender.
            ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/tiny/" + url,
                    holder.img_user, Utils.getCircularUserImageOptions(user.getGender()), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Failure and cancel both hide the spinner, so it does not keep
                            // spinning on a row with no image.
                            try {
                                holder.img_user_loader.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Here the spinner is hidden only after a non-null bitmap is processed
                            // without error; the full-mode callback hides it in every case.
                            if (loadedImage != null) {
                                try {
                                    // The bitmap is center-cropped, passed through getBlurImage,
                                    // then redrawn by RoundedBitmapDisplayer with a corner radius
                                    // far larger than any bitmap side, so the corners are rounded
                                    // as far as they go.
                                    new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), true), new ImageViewAware((ImageView) view), null);
                                    holder.img_user_loader.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            try {
                                holder.img_user_loader.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

        } else {
            holder.text_name.setVisibility(View.VISIBLE);
            holder.text_desc.setVisibility(View.VISIBLE);
            holder.text_age.setVisibility(View.VISIBLE);
            holder.text_desc2.setVisibility(View.VISIBLE);
            holder.img_location.setVisibility(View.VISIBLE);

            String name = user.getName();
            try {
                // Upper-cases the first character; an empty or null name throws, the exception is
                // swallowed, and name stays as it was.
                name = String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1, name.length());
            } catch (Exception e) {

            }

            holder.text_name.setText(name);
            // The leading comma joins the age to the name shown in the separate view before it.
            holder.text_age.setText(", " + Utils.getAge(user.getDate_of_birth()));

            if (userList.get(position).getUser().getArea() != null && userList.get(position).getUser().getArea().length() > 0) {
                holder.text_desc.setText(userList.get(position).getUser().getArea());
            } else if (userList.get(position).getUser().getCity() != null && userList.get(position).getUser().getCity().length() > 0) {
                holder.text_desc.setText(userList.get(position).getUser().getCity());
            } else {
                holder.text_desc.setText("");
            }

            // The favorite entry's start time is formatted into the second description, which the
            // next line hides.
            holder.text_desc2.setText(Utils.getFormattedDate(context, userList.get(position).getStart()));
            holder.text_desc2.setVisibility(View.GONE);

            if (url == null || url.length() == 0) {
                try {
                    holder.img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    holder.img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/tiny/" + url,
                    holder.img_user, Utils.getCircularUserImageOptions(user.getGender()), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            try {
                                holder.img_user_loader.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            try {
                                if (loadedImage != null) {
                                    // Same crop and rounding as in the other mode, with false
                                    // passed to getBlurImage.
                                    new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), false), new ImageViewAware((ImageView) view), null);
                                }
                                holder.img_user_loader.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            try {
                                holder.img_user_loader.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }

        // The anonymous listener can only capture an effectively final variable, and url is
        // reassigned above.
        final String finalUrl = url;
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isVisible) {
                    // The row's photo view is passed along with the slide-up animation.
                    Utils.openProfile(context, user, R.anim.anim_slide_up, holder.img_user);
                } else {
                    // The upgrade dialog gets the same tiny photo URL and the user's gender.
                    Utils.showUpgradeAccountDialog(context, BDConstants.MEDIA_URL + "usr-img/tiny/" + finalUrl, user.getGender());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Fields are package-visible so onBindViewHolder reads them directly; layout_img is looked up
     * by R.id.layout_images.
     */
    public class FavoritesViewHolders extends RecyclerView.ViewHolder {

        ImageView img_user;
        ImageView img_location;
        TextView text_name, text_age;
        TextView text_desc, text_desc2;
        RelativeLayout layout_img;
        ProgressBar img_user_loader;

        public FavoritesViewHolders(View itemView) {
            super(itemView);

            img_user = (ImageView) itemView.findViewById(R.id.img_user);
            img_location = (ImageView) itemView.findViewById(R.id.img_location);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_age = (TextView) itemView.findViewById(R.id.text_age);
            text_desc = (TextView) itemView.findViewById(R.id.text_desc);
            text_desc2 = (TextView) itemView.findViewById(R.id.text_desc2);
            layout_img = (RelativeLayout) itemView.findViewById(R.id.layout_images);
            img_user_loader = (ProgressBar) itemView.findViewById(R.id.img_user_loader);
        }

    }
}
