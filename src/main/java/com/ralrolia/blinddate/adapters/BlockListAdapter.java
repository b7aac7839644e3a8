package com.ralrolia.blinddate.adapters;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.models.BlockListUser;
import com.ralrolia.blinddate.network.models.BlockListUsers;
import com.ralrolia.blinddate.screens.BDBlockedUsersActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.suke.widget.SwitchButton;

import java.util.List;

public class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.BlockListViewHolder> {
    private List<BlockListUsers> userList;
    private BDActivity context;

    public BlockListAdapter(BDActivity context, List<BlockListUsers> userList){
        this.userList = userList;
        this.context = context;
    }
    @Override
    public BlockListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocklist, null);
        BlockListViewHolder rcv = new BlockListViewHolder(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final BlockListViewHolder holder, final int position) {
        final BlockListUser user = userList.get(position).getUser();
        holder.text_name.setText(user.getName());
        holder.toggle.setChecked(false);
        holder.toggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if(isChecked){
                    BDActivity.CustomAlertDialogButtonsCallbackListener customAlertDialogButtonsCallbackListener = new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                        @Override
                        public void onPositiveButtonClick(final AppCompatDialog dialog) {
                            dialog.dismiss();
                            ((BDBlockedUsersActivity) context).getBlockList(true);
                        }

                        @Override
                        public void onNegativeButtonClick(AppCompatDialog dialog) {
                            ((BDBlockedUsersActivity) context).getBlockList(true);
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((BDBlockedUsersActivity) context).getBlockList(true);
                        }
                    };

                    if (userList.get(position) != null && userList.get(position).getBlocked_user_id() != null) {
                        Utils.unblockUser(context, userList.get(position).getBlocked_user_id(), customAlertDialogButtonsCallbackListener, onCancelListener);
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.toggle.isChecked()) {
                    holder.toggle.setChecked(false);
                }
                else
                    holder.toggle.setChecked(true);
            }
        });

        String url = "";
        if(user.getProfile_photo() != null)
            url =  user.getProfile_photo().getImage();
        if(url == null || url.length() == 0) {
            try {
                holder.img_user_loader.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try{
                holder.img_user_loader.setVisibility(View.VISIBLE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        DisplayImageOptions options = Utils.getCircularUserImageOptions(user.getGender());
        ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/tiny/"+url, holder.img_user, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try{
                    holder.img_user_loader.setVisibility(View.GONE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage != null) {
                    try {
                        new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), false), new ImageViewAware((ImageView) view), null);
                        holder.img_user_loader.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                try{
                    holder.img_user_loader.setVisibility(View.GONE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public class BlockListViewHolder extends RecyclerView.ViewHolder {
        ImageView img_user;
        TextView text_name;
        ProgressBar img_user_loader;
        SwitchButton toggle;
        public BlockListViewHolder(View itemView) {
            super(itemView);
            img_user = (ImageView)itemView.findViewById(R.id.img_user);
            text_name = (TextView)itemView.findViewById(R.id.text_user_name);
            img_user_loader = (ProgressBar)itemView.findViewById(R.id.img_user_loader);
            toggle = (SwitchButton)itemView.findViewById(R.id.toggle);
        }
    }
}
