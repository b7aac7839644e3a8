/*
 * Lists the available flirt messages, each with its text, an icon loaded from MEDIA_URL and an
 * alternating pink background. Tapping a row sends that flirt to the user given at construction as
 * a "send_message" event on BDChatService's static socket, then opens a progress dialog on the
 * hosting BDActivity. Nothing is sent unless the service is running and the socket is connected.
 */
package com.ralrolia.blinddate.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.models.Flirtmessage;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class FlirtMessagesAdapter extends RecyclerView.Adapter<FlirtMessagesAdapter.FlirtMessageViewHolder> {

    private List<Flirtmessage> flirtMessages;
    private BDActivity context;
    private UserBaseModel user;


    public FlirtMessagesAdapter(BDActivity context, List<Flirtmessage> flirtMessages, UserBaseModel user) {
        this.flirtMessages = flirtMessages;
        this.context = context;
        this.user = user;
    }

    @Override
    public FlirtMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_flirt_message, null);
        FlirtMessageViewHolder rcv = new FlirtMessageViewHolder(layoutView);
        return rcv;
    }

    @Override
    public void onBindViewHolder(FlirtMessageViewHolder holder, final int position) {
        final Flirtmessage bean = flirtMessages.get(position);

        holder.text_desc.setText(bean.getMessage());
        ImageLoader.getInstance().displayImage(BDConstants.MEDIA_URL + bean.getIcon().getPng(), holder.img_icon);

        // Even positions get the first pink and odd ones the second, so rows 0, 2 and 4 share a
        // color.
        if (position % 2 == 0) {
            holder.layout_main.setBackgroundColor(context.getResources().getColor(R.color.flirt_msgs_list_pink1));
        } else {
            holder.layout_main.setBackgroundColor(context.getResources().getColor(R.color.flirt_msgs_list_pink2));
        }

        // The listener captures this row's flirt, so each bind gives a recycled view the message
        // it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFlirt(bean);
            }
        });
    }

    @Override
    public int getItemCount() {
        return flirtMessages.size();
    }

    private void sendFlirt(Flirtmessage flirt) {
        // When the service is stopped, or the socket is absent or disconnected, the tap does
        // nothing and shows no feedback.
        if (Utils.isMyServiceRunning(context, BDChatService.class)) {
            if (BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("message", flirt.getMessage());
                    obj.put("message_source", "web");
                    // The own id comes from the same preference key that
                    // ChatMessageAdapter.getType reads to tell outgoing messages from incoming
                    // ones.
                    obj.put("from", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                    obj.put("to", user.get_id());
                    obj.put("is_flirt_message", true);
                    obj.put("bc", false);

                    JSONObject params = new JSONObject();

                    // params nests the icon's svg and png paths under "icon", next to the flirt's
                    // own id.
                    JSONObject icons = new JSONObject();
                    icons.put("svg", flirt.getIcon().getSvg());
                    icons.put("png", flirt.getIcon().getPng());
                    params.put("icon", icons);
                    params.put("flirt_message_id", flirt.get_id());
                    obj.put("params", params);

                    BDChatService.mSocket.emit("send_message", obj);
                    // The progress dialog opens only after emit returns without throwing.
                    context.showProgressDialog(null, true, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while building the payload or emitting lands here and shows
                    // the service error alert with an OK button.
                    context.showAlertDialog(null, context.getString(R.string.service_error), 0, context.getString(R.string.button_ok), null, true, null);
                }
            }
        }
    }

    public class FlirtMessageViewHolder extends RecyclerView.ViewHolder {

        ImageView img_icon;
        TextView text_desc;
        RelativeLayout layout_main;

        public FlirtMessageViewHolder(View itemView) {
            super(itemView);

            img_icon = (ImageView) itemView.findViewById(R.id.img_icon);
            text_desc = (TextView) itemView.findViewById(R.id.text_desc);
            layout_main = (RelativeLayout) itemView.findViewById(R.id.layout_main);
        }

    }
}
