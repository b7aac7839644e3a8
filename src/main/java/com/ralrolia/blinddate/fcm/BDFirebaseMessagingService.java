/*
 * Turns Firebase data messages into system notifications or in-app chat events. onMessageReceived
 * parses the JSON in the data map's body field and routes it by type. Chat messages go to
 * sendChatNotification, but only while the chat socket is down. Other typed messages go to the
 * JSON overload of sendNotification, and untyped ones go to the String overload. Chat messages for
 * the conversation open in the chat screen are delivered through EventBus instead of as a
 * notification. Each typed kind of notification uses a fixed negative id with a tag, so a new one
 * replaces the previous one; untyped ones get time-based ids and pile up.
 */
package com.ralrolia.blinddate.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.ChatMessageAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ChatMessageEvent;
import com.ralrolia.blinddate.events.OnlineStatusEvent;
import com.ralrolia.blinddate.network.models.Message;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDSplashActivity;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BDFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BDLogger.log("Debug", "From: " + remoteMessage.getFrom());
        BDLogger.log("Debug", "Notification Message Body: " + remoteMessage.getData().toString());

        // Any parse or routing error is printed and dropped, so a malformed payload shows no
        // notification.
        try {
            // The payload is JSON text under the body key; the title is read separately from the
            // same data map and used as the notification text.
            JSONObject obj = new JSONObject(remoteMessage.getData().get("body"));

            if (obj.has("type")) {
                if (obj.getString("type").equals("message")) {

                    try {
                        // Chat messages are only shown as notifications while the chat socket is not connected
                        if (BDChatService.mSocket == null || !BDChatService.mSocket.connected()) {
                            sendChatNotification(obj, remoteMessage.getData().get("title"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sendNotification(obj, remoteMessage.getData().get("title"));
                }
            } else {
                // Without a type, only the title string is used and the JSON object is ignored.
                sendNotification(remoteMessage.getData().get("title"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(JSONObject obj, String notificationTitle) {

        try {
            // Nothing is shown unless a user id is stored in shared preferences.
            if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "").length() > 0) {


                // Stays null for unrecognised types, which also match none of the notify branches
                // below, so no notification appears for them.
                PendingIntent contentIntent = null;

                if (obj.getString("type").equals("last-visitors")) {
                    Intent intent = new Intent(this, BDMainActivity.class);
                    intent.putExtra(BDConstants.INTENT_DEFAULT_FRAGMENT, "last-visitors");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code equals the notification id; with FLAG_UPDATE_CURRENT, a
                    // later visitors notification reuses this PendingIntent with fresh extras.
                    contentIntent = PendingIntent.getActivity(this, -103, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (obj.getString("type").equals("favorites")) {
                    Intent intent = new Intent(this, BDMainActivity.class);
                    intent.putExtra(BDConstants.INTENT_DEFAULT_FRAGMENT, "favorites");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    contentIntent = PendingIntent.getActivity(this, -104, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (obj.getString("type").contains("blinddate_hour")) {
                    Intent intent = new Intent(this, BDSplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    contentIntent = PendingIntent.getActivity(this, -105, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_blinddate_heart_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSound(defaultSoundUri)
                        .setContentTitle(BDFirebaseMessagingService.this.getString(R.string.app_name))
                        .setContentText(notificationTitle);
                // The tag and id together identify the notification, so a new visitors, favorites
                // or hour notification replaces the one of its kind still showing.
                if (obj.getString("type").equals("last-visitors")) {
                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String tag = "VISITORS_NOTIFICATION";
                    mNotificationManager.notify(tag, -103, notificationBuilder.build());
                } else if (obj.getString("type").equals("favorites")) {
                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String tag = "FAVORITE_NOTIFICATION";
                    mNotificationManager.notify(tag, -104, notificationBuilder.build());
                } else if (obj.getString("type").contains("blinddate_hour")) {
                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String tag = "BD_NOTIFICATION";
                    mNotificationManager.notify(tag, -105, notificationBuilder.build());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendChatNotification(JSONObject obj, String notificationTitle) {

        try {
            Gson gson = new Gson();
            // Gson maps the payload fields onto Message; fields missing from the JSON keep their
            // default values.
            Message msg = gson.fromJson(obj.toString(), Message.class);


            // The receipt time in UTC, in an ISO-8601 pattern, replaces any created_at from the
            // payload, so the message is stamped with its arrival time on this device.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            String formattedDate = sdf.format(new Date());
            msg.setCreated_at(formattedDate);

            // A failure while updating the counts is caught here, so the rest of the handling
            // still runs.
            try {
                Utils.changeOverallCount(msg.getFrom(), msg.isBc(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // True when the sender matches the user open in the chat screen (ignoring case) and
            // the bc flag equals that screen's isBlindMatch; the message is then delivered live
            // with no system notification. A null sender throws, lands in the outer catch, and
            // nothing further happens.
            if (msg.getFrom().equalsIgnoreCase(BDChatActivity.mUserId) && msg.isBc() == BDChatActivity.isBlindMatch) {

                msg.setType(ChatMessageAdapter.MESSAGE_TYPE_INCOMING);
                String from = msg.getFrom();

                BDChatService.updateUnreadCount(msg, true);

                // The typing indicator is removed before the message is added, and unread is then
                // cleared, since this branch runs only for the open conversation.
                EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_REMOVE_TYPING, msg));
                EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_MESSAGE_RECEIVED, msg));
                EventBus.getDefault().post(new ChatEvent(ChatEvent.EVENT_CLEAR_UNREAD));
                EventBus.getDefault().post(new ChatMessageEvent(from));

            } else {

                String from = msg.getFrom();

                EventBus.getDefault().post(new ChatMessageEvent(from));

                BDChatService.updateUnreadCount(msg, false);

                // The online-status code is posted wrapped in OnlineStatusEvent rather than
                // ChatEvent.
                EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));

                PendingIntent contentIntent = null;
                Intent intent;

                // Without a stored login token, a tap opens the splash screen. Otherwise the main
                // screen gets the sender id, and the splash screen is the fallback if building
                // that intent fails.
                if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() == 0) {
                    intent = new Intent(this, BDSplashActivity.class);
                } else {

                    try {

                        intent = new Intent(this, BDMainActivity.class);
                        intent.putExtra(BDConstants.INTENT_PARAM_USER, msg.getFrom());
                        // The F_NAME extra carries the bc boolean, not a name.
                        intent.putExtra(BDConstants.INTENT_PARAM_F_NAME, msg.isBc());

                    } catch (Exception e) {
                        intent = new Intent(this, BDSplashActivity.class);
                    }
                }
                // Added on every path, including the splash fallback.
                intent.putExtra(BDConstants.INTENT_RELOAD_CONTACTS, "true");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Fixed request code -102, FLAG_UPDATE_CURRENT and the CHAT_NOTIFICATION tag make
                // all chat notifications share one slot: each new one replaces the previous one,
                // and a tap opens the latest sender.
                contentIntent = PendingIntent.getActivity(this, -102, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_blinddate_heart_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setSound(defaultSoundUri)
                        .setContentTitle(BDFirebaseMessagingService.this.getString(R.string.app_name))
                        .setContentText(notificationTitle);

                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                String tag = "CHAT_NOTIFICATION";
                mNotificationManager.notify(tag, -102, notificationBuilder.build());

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // It changes every millisecond, so these notifications stack instead of replacing each
        // other.
        int notificationId = (int) System.currentTimeMillis();
        Intent intent = new Intent(this, BDSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the same value as the request code keeps each PendingIntent separate, so an
        // earlier notification's intent is not overwritten.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The body text is the data title passed in by onMessageReceived, not a message body.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.ic_blinddate_heart_logo)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setSound(defaultSoundUri)
                .setContentTitle(BDFirebaseMessagingService.this.getString(R.string.app_name))
                .setContentText(messageBody);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notificationBuilder.build());
    }
}
