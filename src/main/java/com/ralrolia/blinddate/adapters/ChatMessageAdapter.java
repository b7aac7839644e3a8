/*
 * Shows chat messages in a RecyclerView, picking one of five row layouts per message.
 * getItemViewType hands each message to getType, which keeps a positive type stored on the message
 * and otherwise sorts it into outgoing or incoming, plain or flirt, by comparing the sender with
 * the own id held in shared preferences. onCreateViewHolder inflates the matching layout and keeps
 * the first parent's Context, which binding then uses for emoji drawables, date text and clipboard
 * copies. Binding fills text, flirt icon, date and a long-press copy listener, and leaves action
 * rows unbound.
 */
package com.ralrolia.blinddate.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDEmojiMapping;
import com.ralrolia.blinddate.customcomponents.waitingdots.DotsTextView;
import com.ralrolia.blinddate.network.models.Message;
import com.ralrolia.blinddate.network.models.MessageBase;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {

    /**
     * The caller's list is held by reference, not copied, so changes made through it appear only
     * after the usual RecyclerView notify calls.
     */
    private ArrayList<Message> mMessages;
    /**
     * Null until the first onCreateViewHolder call; binding and its helpers rely on it, and
     * RecyclerView creates a holder before it binds one.
     */
    private Context context;

    public ChatMessageAdapter(String userId, ArrayList<Message> messages) {
        this.mMessages = messages;
    }

    public static final int MESSAGE_TYPE_OUTGOING = 1;
    public static final int MESSAGE_TYPE_INCOMING = 2;
    public static final int MESSAGE_TYPE_OUTGOING_FLIRT = 3;
    public static final int MESSAGE_TYPE_INCOMING_FLIRT = 4;
    public static final int MESSAGE_TYPE_ACTION = 5;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case MESSAGE_TYPE_OUTGOING:
                layout = R.layout.item_message_sent;
                break;
            case MESSAGE_TYPE_INCOMING:
                layout = R.layout.item_message_recieved;
                break;
            case MESSAGE_TYPE_OUTGOING_FLIRT:
                layout = R.layout.item_flirt_sent;
                break;
            case MESSAGE_TYPE_INCOMING_FLIRT:
                layout = R.layout.item_flirt_recieved;
                break;
            case MESSAGE_TYPE_ACTION:
                layout = R.layout.item_action;
                break;
            // An unlisted positive type also gets the action layout, but binding then takes the
            // plain-text branch, where ViewHolder's null checks skip views that layout lacks.
            default:
                layout = R.layout.item_action;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        if (context == null) {
            context = parent.getContext();
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Any exception while binding is printed, and the row keeps whatever a recycled holder
        // showed before.
        try {
            final Message message = mMessages.get(position);

            if (getItemViewType(position) == MESSAGE_TYPE_ACTION) {
                // Action items show neither message nor date
                return;
            } else if (getItemViewType(position) == MESSAGE_TYPE_INCOMING_FLIRT ||
                    getItemViewType(position) == MESSAGE_TYPE_OUTGOING_FLIRT) {

                try {
                    // The icon path comes from the message params; a missing link in that chain
                    // throws here and is caught, so the flirt text below is still set.
                    viewHolder.setIcon(BDConstants.MEDIA_URL + message.getParams().getIcon().getPng());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder.setMessage(message.getMessage());
            } else {
                // Only plain messages get emoji images; hasEmoji runs first, so text with no
                // mapped key is set as a plain String without building spans.
                if (message.getMessage() != null && hasEmoji(context, message.getMessage())) {
                    viewHolder.setMessage(getSmiledText(context, message.getMessage()));
                } else {
                    viewHolder.setMessage(message.getMessage());
                }
            }

            try {
                // Date and long-press share one try, so if date formatting throws, this row gets
                // no copy listener.
                viewHolder.setDateTime(Utils.getFormattedDateChatContacts(context, message.getCreated_at()));
                // The listener is replaced on every bind, so a recycled row copies its current
                // message, as raw text rather than the rendered spans.
                viewHolder.mMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Utils.copyToClipboard(context, message.getMessage());
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any key of the emoji map occurs anywhere in the text, by comparing every
     * key with the substring that starts at every index.
     */
    private static boolean hasEmoji(Context context, String inputStr) {
        boolean hasEmoji = false;
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(inputStr);
        Resources res = context.getResources();
        for (int i = 0; i < span.length(); i++) {
            for (Map.Entry<String, Integer> entry : BDEmojiMapping.getEmojiMap().entrySet()) {
                int length = entry.getKey().length();
                // Keys longer than the rest of the text are skipped so subSequence stays in range:
                // in a 5-character text at index 4, a 2-character key gives 6 > 5 and is skipped.
                if (i + length > span.length())
                    continue;
                if (span.subSequence(i, i + length).toString().equals(entry.getKey())) {
                    hasEmoji = true;
                    break;
                }
            }
        }
        return hasEmoji;
    }

    /**
     * A message equal to a single key becomes one 60dp image; otherwise each match is drawn as a
     * 30dp image in place, while the underlying text stays unchanged.
     */
    private static Spannable getSmiledText(Context context, String inputStr) {
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(inputStr);
        Resources res = context.getResources();

        // A message made of a single emoji is shown larger
        if (BDEmojiMapping.getEmojiMap().containsKey(inputStr)) {
            Drawable drawable = context.getResources().getDrawable(BDEmojiMapping.getEmojiMap().get(inputStr));
            drawable.setBounds(0, 0, Utils.dp2px(res, 60), Utils.dp2px(res, 60));
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            span.setSpan(imageSpan, 0, inputStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            for (int i = 0; i < span.length(); i++) {
                // At each index the first matching key, in the map's own iteration order, wins.
                for (Map.Entry<String, Integer> entry : BDEmojiMapping.getEmojiMap().entrySet()) {
                    int length = entry.getKey().length();
                    if (i + length > span.length())
                        continue;
                    Drawable drawable = context.getResources().getDrawable(entry.getValue());
                    drawable.setBounds(0, 0, Utils.dp2px(res, 30), Utils.dp2px(res, 30));
                    ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    if (span.subSequence(i, i + length).toString().equals(entry.getKey())) {
                        span.setSpan(imageSpan, i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Moves past the match: with a 2-character key at index 3, i becomes 4 and
                        // the loop step makes it 5, so characters inside a match are not matched
                        // again.
                        i = i + length - 1;
                        break;
                    }
                }
            }
        }
        return span;
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getType(mMessages.get(position));
    }

    /**
     * Reads the own id from shared preferences on every call, and binding calls this through
     * getItemViewType up to three times per row.
     */
    private int getType(MessageBase msg) {
        String my_id = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "");
        // Zero or negative types are classified here; a null sender compares unequal to the own
        // id, so such messages count as incoming.
        if (msg.getType() <= 0) {
            if (msg.is_flirt_message()) {
                if (my_id.equalsIgnoreCase(msg.getFrom())) {
                    return MESSAGE_TYPE_OUTGOING_FLIRT;
                } else {
                    return MESSAGE_TYPE_INCOMING_FLIRT;
                }
            } else {
                if (my_id.equalsIgnoreCase(msg.getFrom())) {
                    return MESSAGE_TYPE_OUTGOING;
                } else {
                    return MESSAGE_TYPE_INCOMING;
                }
            }

        } else {
            return msg.getType();
        }
    }

    /**
     * Views are looked up by id in whichever layout was inflated, and any of them can be null when
     * that layout lacks it, which is why each setter checks first.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mMessageView, text_date;
        private DotsTextView dots;
        private ImageView img_icon;


        public ViewHolder(View view) {
            super(view);
            mMessageView = (TextView) view.findViewById(R.id.message);
            text_date = (TextView) view.findViewById(R.id.text_date);
            dots = (DotsTextView) view.findViewById(R.id.dots);
            img_icon = (ImageView) view.findViewById(R.id.img_icon);

        }

        public void setMessage(String message) {
            if (mMessageView != null) {
                mMessageView.setText(message);
            }
        }

        /**
         * Used for emoji text so the ImageSpans survive; Java picks this overload when the
         * argument's static type is Spannable.
         */
        public void setMessage(Spannable message) {
            if (mMessageView != null) {
                mMessageView.setText(message);
            }
        }

        public void setDateTime(String dateTime) {
            if (text_date != null) {
                text_date.setText(dateTime);
            }
        }

        public void setIcon(String url) {
            if (img_icon != null) {
                img_icon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(url, img_icon);
            }
        }
    }
}
