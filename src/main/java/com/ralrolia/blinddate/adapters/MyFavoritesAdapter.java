/*
 * Binds a list of favorited users to rows of a RecyclerView, one row per FavoriteUser. Each row
 * shows the wrapped ListUser's capitalised name, age, area or city, and a round, blurred thumbnail
 * fetched by the shared ImageLoader. onCreateViewHolder sizes the image box once per inflated row.
 * onBindViewHolder fills the text, starts the image load and sets the click handler that opens the
 * profile. The progress spinner in each row is shown before loading and hidden by the loader
 * callbacks.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MyFavoritesAdapter extends RecyclerView.Adapter<MyFavoritesAdapter.FavoritesViewHolders> {

    private Activity context;
    /**
     * Holds one entry per row, and getItemCount reads its size directly, so whoever changes this
     * list has to notify the adapter for rows to match.
     */
    private ArrayList<FavoriteUser> userList;
    private DisplayImageOptions options;

    public MyFavoritesAdapter(Activity context, ArrayList<FavoriteUser> userList) {
        this.userList = userList;
        this.context = context;
    }


    @Override
    public FavoritesViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holder creation runs once per inflated view and not on every bind, so the square image
        // box is sized here only once.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visitors, null);
        FavoritesViewHolders rcv = new FavoritesViewHolders(layoutView);

        // The box is a quarter of the device width on each side; with DEVICE_WIDTH 1080 it becomes
        // 270 by 270 pixels.
        int img_height = BDConstants.DEVICE_WIDTH / 4;
        rcv.layout_img.setLayoutParams(new LinearLayout.LayoutParams(img_height, img_height));

        return rcv;
    }

    @Override
    public void onBindViewHolder(final FavoritesViewHolders holder, int position) {

        // Kept final because the click listener below opens this same user's profile when the row
        // is tapped.
        final ListUser user = userList.get(position).getUser();
        String name = user.getName();
        try {
            // Upper-cases only the first character, so "anna" becomes "Anna". A null or empty name
            // throws inside the try, and the original value is shown unchanged.
            name = String.valueOf(name.charAt(0)).toUpperCase() + name.substring(1, name.length());
        } catch (Exception e) {
        }
        holder.text_name.setText(name);
        // Utils.getAge is given the raw birth date, and its result is shown after a leading comma
        // so it reads right after the name.
        holder.text_age.setText(", " + Utils.getAge(user.getDate_of_birth()));
        // Area wins over city; when both are empty the text is cleared.
        if (userList.get(position).getUser().getArea() != null
                && userList.get(position).getUser().getArea().length() > 0)
            holder.text_desc.setText(userList.get(position).getUser().getArea());
        else if (userList.get(position).getUser().getCity() != null
                && userList.get(position).getUser().getCity().length() > 0)
            holder.text_desc.setText(userList.get(position).getUser().getCity());
        else
            holder.text_desc.setText("");
        // The start date is formatted and set, but the view is then hidden, so favorite rows show
        // no date even though the text is filled.
        holder.text_desc2.setText(Utils.getFormattedDate(context, userList.get(position).getStart()));
        holder.text_desc2.setVisibility(View.GONE);

        // The spinner is shown only when the profile photo has a non-empty image path. Otherwise
        // it is hidden at once, since the callbacks may never replace the placeholder.
        String url = "";
        if (user.getProfile_photo() != null)
            url = user.getProfile_photo().getImage();
        if (url != null && url.length() != 0)
            try {
                holder.img_user_loader.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        else try {
            holder.img_user_loader.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads from the tiny image folder, with gender-based circular options. The listener hides
        // the spinner on failure, on cancel and after a non-null bitmap is drawn.
        ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/tiny/" + url, holder.img_user, Utils.getCircularUserImageOptions(user.getGender()), new ImageLoadingListener() {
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
                // With a null bitmap nothing is redrawn and the spinner keeps the visibility it
                // was given before the load.
                if (loadedImage != null)
                    try {
                        RoundedBitmapDisplayer displayer = new RoundedBitmapDisplayer(10000);
                        // Crops to the centre before blurring, so the blur and the rounded display
                        // act on the cropped image; the result is drawn straight into the loaded
                        // view.
                        loadedImage = Utils.cropBitmapCenter(loadedImage);
                        loadedImage = Utils.getBlurImage(loadedImage, false);
                        displayer.display(loadedImage, new ImageViewAware((ImageView) view), null);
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

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row's image view along with the slide-up animation to
                // Utils.openProfile.
                Utils.openProfile(context, user, R.anim.anim_slide_up, holder.img_user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }


    /**
     * Looks up every child view once, at creation, so that binds reuse these references instead of
     * searching the layout again.
     */
    public class FavoritesViewHolders extends RecyclerView.ViewHolder {
        ImageView img_user;
        ProgressBar img_user_loader;
        TextView text_name, text_age, text_desc, text_desc2;
        RelativeLayout layout_img;


        public FavoritesViewHolders(View itemView) {
            super(itemView);
            img_user = (ImageView) itemView.findViewById(R.id.img_user);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_age = (TextView) itemView.findViewById(R.id.text_age);
            text_desc = (TextView) itemView.findViewById(R.id.text_desc);
            text_desc2 = (TextView) itemView.findViewById(R.id.text_desc2);
            layout_img = (RelativeLayout) itemView.findViewById(R.id.layout_images);
            img_user_loader = (ProgressBar) itemView.findViewById(R.id.img_user_loader);
        }
    }
}
