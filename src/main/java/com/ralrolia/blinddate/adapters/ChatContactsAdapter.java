package com.ralrolia.blinddate.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.ralrolia.blinddate.events.MessagesCountEvent;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactUser;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatContactsAdapter extends RecyclerView.Adapter<ChatContactsAdapter.ChatContactViewHolder> {
    private BDActivity context;
    private int listType;
    private DisplayImageOptions maleOptions;
    private DisplayImageOptions femaleOptions;

    public ChatContactsAdapter(BDActivity context, int listType) {
        this.context = context;
        this.listType = listType;
        maleOptions = Utils.getCircularUserImageOptions("m");
        femaleOptions = Utils.getCircularUserImageOptions("f");
    }

    @Override
    public ChatContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_contacts, null);
        ChatContactViewHolder rcv = new ChatContactViewHolder(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final ChatContactViewHolder holder, int position) {
        List<ChatContact> userList = null;

        if (listType == 0) {
            userList = BDChatContactsMainFragment.normal_contacts;
        } else if (listType == 1) {
            userList = new ArrayList<ChatContact>();
        } else {
            userList = BDChatContactsMainFragment.blind_contacts;
        }


        final ChatContact contact = userList.get(position);
        final ChatContactUser user = contact.getFriend();

        int overallCount = 0;
        if(contact.getUser_id().equalsIgnoreCase(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {
            overallCount = contact.getFromOverallCount();
        }else {
            overallCount = contact.getToOverallCount();
        }

        if(overallCount == 0){
            holder.layout_base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }else{
            holder.layout_base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            try{
                String name = user.getName();
                if(listType == 2){
                    if(name != null && name.length() > 2)
                        name = name.substring(0,2);
                    name = name+"...";
                }
                holder.text_name.setText(name + ", "+Utils.getAgeFromIsoTime(user.getDate_of_birth()));
            }catch (Exception e){

                holder.text_name.setText(user.getName());
                e.printStackTrace();
            }
            int unreadCount;
            if(userList.get(position).getFriend_id().equalsIgnoreCase(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""))) {
                unreadCount = userList.get(position).getToUnreadCount();
            }else {
                unreadCount = userList.get(position).getFromUnreadCount();
            }

            if(unreadCount > 0){
                if(unreadCount < 100)
                    holder.text_badge.setText(""+unreadCount);
                else if(unreadCount >= 100)
                    holder.text_badge.setText("99+");
                holder.text_badge.setVisibility(View.VISIBLE);
            }else{
                holder.text_badge.setVisibility(View.GONE);
            }

            if (user.getArea() != null && user.getArea().length() > 0) {
                holder.text_city.setText(user.getArea());
            } else {
                holder.text_city.setText("");
            }

            if(user.is_online()) {
                holder.image_online_status.setImageResource(R.drawable.img_search_result_online_indicator);
                holder.image_online_status.setVisibility(View.VISIBLE);
                holder.text_last_active_time.setVisibility(View.INVISIBLE);
            }else {
                if(user.getLast_activity_at() != null && !user.getLast_activity_at().isEmpty()) {
                    holder.text_last_active_time.setText(Utils.getFormattedDateChatContacts(context, user.getLast_activity_at()));
                    holder.text_last_active_time.setVisibility(View.VISIBLE);
                    holder.image_online_status.setVisibility(View.INVISIBLE);
                }else{
                    holder.text_last_active_time.setVisibility(View.INVISIBLE);
                    holder.image_online_status.setVisibility(View.INVISIBLE);
                }
            }

            String url = "";
            if (user.getProfile_photo() != null)
                url = user.getProfile_photo().getImage();

            DisplayImageOptions options;
            if (user.getGender().equalsIgnoreCase("m")) {
                options = maleOptions;
            } else {
                options = femaleOptions;
            }
            if (url == null || url.length() == 0) {
                try {
                    holder.img_user_loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (listType != 0) {
                    try {
                        Bitmap loadedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_bd_chat_temp);
                        if (loadedImage != null) {
                            new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), true), new ImageViewAware(holder.img_user), null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Bitmap loadedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_bd_chat_temp);
                    new RoundedBitmapDisplayer(10000).display(loadedImage, new ImageViewAware(holder.img_user), null);
                }
            } else {
                try {
                    holder.img_user_loader.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + "usr-img/tiny/" + url, holder.img_user, options, new ImageLoadingListener() {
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
                            if (loadedImage != null) {
                                try {
                                    if (listType == 2) {
                                        new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), true), new ImageViewAware((ImageView) view), null);
                                        holder.img_user_loader.setVisibility(View.GONE);
                                    } else {
                                        new RoundedBitmapDisplayer(10000).display(Utils.getBlurImage(Utils.cropBitmapCenter(loadedImage), false), new ImageViewAware((ImageView) view), null);
                                        holder.img_user_loader.setVisibility(View.GONE);
                                    }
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String name = "";
                        String[] s = user.getName().split(" ");
                        for (int i = 0; i < s.length; i++) {
                            if (i != s.length - 1 || s.length <= 1) {
                                name = name + s[i] + " ";
                            }
                        }
                        Intent intent = new Intent(context, BDChatActivity.class);
                        intent.putExtra("userid", user.get_id());
                        intent.putExtra("username", name.trim());
                        intent.putExtra("age", Utils.getAgeFromIsoTime(user.getDate_of_birth()));
                        intent.putExtra("pic", user.getProfile_photo() != null ? user.getProfile_photo().getImage() : "");
                        intent.putExtra("gender", user.getGender());
                        intent.putExtra("loc", user.getArea());
                        if (listType == 0) {
                            intent.putExtra("bc", false);
                        } else if (listType == 2) {
                            intent.putExtra("bc", true);
                        } else {
                            intent.putExtra("bc", false);
                        }
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.anim_slide_left_in, R.anim.anim_slide_right_out);
                        clearMessagesCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void clearMessagesCount(){
        if (Utils.isMyServiceRunning(context, BDChatService.class)) {
            if (BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
                try {
                    JSONObject messagesObj = new JSONObject();
                    messagesObj.put("module", "message");
                    messagesObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    BDChatService.mSocket.emit("clear_count", messagesObj);
                    EventBus.getDefault().post(new MessagesCountEvent(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if(listType == 0){
            return BDChatContactsMainFragment.normal_contacts.size();
        }else if(listType == 1){
            return new ArrayList<ChatContact>().size();
        }
        else {
            return BDChatContactsMainFragment.blind_contacts.size();
        }
    }

    public class ChatContactViewHolder extends RecyclerView.ViewHolder {
        View layout_base;
        ImageView img_user, image_online_status;
        TextView text_name, text_city, text_badge, text_last_active_time;
        ProgressBar img_user_loader;

        public ChatContactViewHolder(View itemView) {
            super(itemView);
            layout_base = itemView.findViewById(R.id.layout_base);
            img_user = (ImageView) itemView.findViewById(R.id.img_user);
            image_online_status = (ImageView) itemView.findViewById(R.id.image_online_status);
            text_name = (TextView) itemView.findViewById(R.id.text_user_name);
            text_city = (TextView) itemView.findViewById(R.id.text_city);
            text_badge = (TextView) itemView.findViewById(R.id.text_badge);
            text_last_active_time = (TextView) itemView.findViewById(R.id.text_last_active_time);
            img_user_loader = (ProgressBar) itemView.findViewById(R.id.img_user_loader);
        }
    }
}
