/*
 * Shows the user's own photos in a StaggeredGridLayoutManager grid. The first photo spans the full
 * width as a large tile, and the rest are smaller squares. On every bind, onBindViewHolder resets
 * the grid and tile layout params, toggles an unverified overlay from the photo's approval flag,
 * and loads the standard-size image. The loader callback blurs any unapproved photo before showing
 * it. The spinner is shown when loading starts and hidden when it fails, is cancelled or
 * completes.
 */
package com.ralrolia.blinddate.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.network.models.Photo;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class MyProfileGalleryAdapter extends RecyclerView.Adapter<MyProfileGalleryAdapter.VisitorsViewHolders> {

    private Activity context;
    /**
     * Indexed by adapter position; position 0 is always the full-span tile.
     */
    private List<Photo> photoList;

    public MyProfileGalleryAdapter(Activity context, List<Photo> photoList) {
        this.context = context;
        this.photoList = photoList;
    }


    @Override
    public VisitorsViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // No sizing happens here, because the size depends on position and a recycled holder can
        // move between the first tile and the others.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_profile_images, null);
        VisitorsViewHolders rcv = new VisitorsViewHolders(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final VisitorsViewHolders holder, final int position) {

        // Base tile size is two thirds of the device width; with DEVICE_WIDTH 1080 it is 720
        // pixels, and a 1dp padding is used for the margins.
        int img_height = BDConstants.DEVICE_WIDTH * 2 / 3;
        int padding = Utils.dp2px(context.getResources(), 1);

        if (position == 0) {
            android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams layoutParams = new android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams(android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT, android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            // Layout params are replaced on every bind. Without this, a recycled holder that once
            // showed position 0 would keep spanning the full width at another position.
            layoutParams.setFullSpan(true);

            holder.itemView.setLayoutParams(layoutParams);


            // The first tile is img_height minus 3dp wide and img_height plus 1dp tall, with a 1dp
            // margin on the left, top and bottom.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(img_height - Utils.dp2px(context.getResources(), 3), Utils.dp2px(context.getResources(), 1) + img_height);
            lp.setMargins(padding, padding, 0, padding);
            holder.base_layout.setLayoutParams(lp);

        } else {
            android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams layoutParams = new android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams(android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT, android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(false);

            holder.itemView.setLayoutParams(layoutParams);

            // The other tiles are half the base size, for example 360 by 360 pixels when the base
            // is 720.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(img_height / 2, img_height / 2);
            // Even positions drop the top margin and odd positions keep it, so tiles stacked in
            // the grid are spaced differently depending on their position.
            if (position % 2 == 0)
                lp.setMargins(padding, 0, 0, padding);
            else lp.setMargins(padding, padding, 0, padding);

            holder.base_layout.setLayoutParams(lp);
        }
        // The overlay is set on each bind in both cases, so recycled holders never carry a stale
        // unverified marker.
        if (photoList.get(position).is_approved()) {
            //Valid Photo
            holder.layout_unverified.setVisibility(View.GONE);
        } else {
            //InValid Photo
            holder.layout_unverified.setVisibility(View.VISIBLE);
        }

        // Uses the standard-size folder. A photo with a null image name leaves only the folder
        // path.
        String url = BDConstants.MEDIA_URL + "usr-img/standard/";
        if (photoList.get(position).getImage() != null)
            url += photoList.get(position).getImage();

        // The placeholder options come from the stored own gender, which defaults to "m" when no
        // value is saved.
        ImageLoader.getInstance().displayImage(url, holder.image, Utils.getUserImageOptios(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_GENDER, "m")), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                try {
                    holder.img_user_loader.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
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
                    // Reads the approval flag through the position captured at bind time. The blur
                    // flag is true here, unlike the thumbnail adapters, which pass false.
                    if (photoList.get(position).is_approved()) {
                        //Valid Photo
                        holder.image.setImageBitmap(loadedImage);
                    } else {
                        //InValid Photo
                        holder.image.setImageBitmap(Utils.getBlurImage(loadedImage, true));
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

    @Override
    public int getItemCount() {
        return photoList.size();
    }


    public class VisitorsViewHolders extends RecyclerView.ViewHolder {
        ImageView image;
        ProgressBar img_user_loader;
        RelativeLayout layout_unverified;
        RelativeLayout base_layout;


        public VisitorsViewHolders(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            layout_unverified = (RelativeLayout) itemView.findViewById(R.id.layout_unverified);
            base_layout = (RelativeLayout) itemView.findViewById(R.id.base_layout);
            img_user_loader = (ProgressBar) itemView.findViewById(R.id.img_user_loader);

        }
    }
}
