package com.ralrolia.blinddate.customcomponents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDKeyValueMapping;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.fragments.BDSearchFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is base activity of the application which provides all the common functionalities
 */
public class BDActivity extends AppCompatActivity {

    private View networkErrorView;
    private AppCompatDialog progressDialog;
    private boolean isVisible = false;


    /**
     * Keeps the chat socket tied to the app's foreground state, but only while a login token is
     * stored. Any exception is printed and the lifecycle continues.
     */
    Foreground.Listener myListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            BDLogger.log("Debug", "onBecameForeground");
            try {
                if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() != 0) {
                    // If the service is not running, it is started with the foreground action. If
                    // it is already running, only its static socket is reconnected, and only when
                    // it is disconnected.
                    if (!Utils.isMyServiceRunning(BDActivity.this, BDChatService.class)) {
                        Intent chatService = new Intent(BDActivity.this, BDChatService.class);
                        chatService.setAction("com.blinddate.action.startforeground");
                        startService(chatService);
                    } else if (!BDChatService.mSocket.connected()) {
                        BDChatService.mSocket.connect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBecameBackground() {
            try {
                BDLogger.log("Debug", "onBecameBackground");
                if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() != 0) {
                    BDChatService.mSocket.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity instance adds its own listener, so the callbacks run once per live
        // activity. onDestroy removes it.
        Foreground.get(this).addListener(myListener);
        // The class must keep a @Subscribe method, which onEvent below provides, or EventBus
        // refuses the registration.
        EventBus.getDefault().register(this);
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, "").length() != 0) {
            // A stored value equal to LANGUAGE_SWEDISH selects Swedish, and any other stored value
            // selects English. When nothing is stored, the device language is applied and LANGUAGE
            // is left unchanged.
            if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_ENGLISH).equals(BDConstants.LANGUAGE_SWEDISH)) {
                BDConstants.LANGUAGE = BDConstants.LANGUAGE_SWEDISH;
            } else {
                BDConstants.LANGUAGE = BDConstants.LANGUAGE_ENGLISH;
            }

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Writes the chosen language into the shared Resources configuration, so later string
            // lookups in this process resolve in that language.
            conf.locale = new Locale(BDConstants.LANGUAGE);
            res.updateConfiguration(conf, dm);
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(Locale.getDefault().getLanguage());
            res.updateConfiguration(conf, dm);
        }
        // Refills the mapping from its saved copies only when mappingEn is null or empty. Its
        // starting value "{}" has length 2 and does not trigger the refill.
        if (BDKeyValueMapping.mappingEn == null || BDKeyValueMapping.mappingEn.length() == 0) {
            BDKeyValueMapping.setStrings(
                    BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MAP_ENGLISH, ""),
                    BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MAP_SWEDISH, ""));
            BDKeyValueMapping.initBDKeyValueMapping();
        }

        // Restores the schema text from shared preferences in the same way when the static copy is
        // empty.
        if (BDConstants.schemaString == null || BDConstants.schemaString.length() == 0) {
            BDConstants.schemaString = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CAPTIONS, "");
        }

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        Foreground.get(this).removeListener(myListener);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Runs on every start, before super.onStart, so every screen gets the primary dark status
        // bar unless a subclass overrides setNotificationBarColor.
        setNotificationBarColor(R.color.colorPrimaryDark);
        super.onStart();
    }

    /**
     * color is a color resource id, not an ARGB value. Below Lollipop the call does nothing.
     */
    protected void setNotificationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    /**
     * Arguments that are null or empty leave the existing text and visibility untouched. If the
     * layout lacks either view, the exception is printed.
     */
    public void setNoResultsText(String header, String desc) {
        try {
            if (header != null && header.length() > 0) {
                (((TextView) findViewById(R.id.error_no_results_header))).setText(header + "");
            }
            if (desc != null && desc.length() > 0) {
                (((TextView) findViewById(R.id.error_no_results_desc))).setText(desc + "");
                findViewById(R.id.error_no_results_desc).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a custom dialog on the screen
     *
     * @param title                The title of the dialog
     * @param message              Message to be displayed in the dialog
     * @param iconResID            Resource ID of the drawable icon to be displayed in the dialog
     * @param okButtonText         Custom Ok button text for the dialog
     * @param cancelButtonText     Custom cancel button text for the dialog
     * @param isOnlyPositiveButton Shows positive button only; hides negative button
     * @param listener             Callback Listener for the Dialog Buttons
     * @return The created dialog, or null if it could not be shown
     */
    public AppCompatDialog showAlertDialog(String title, String message, int iconResID, String okButtonText, String cancelButtonText, boolean isOnlyPositiveButton, CustomAlertDialogButtonsCallbackListener listener) {
        // Each call builds a new dialog. The positive button is always shown. Without a listener,
        // either button simply cancels the dialog. With a listener, the listener must close the
        // dialog itself. Any failure, such as a missing view id in the layout, returns null.
        try {
            final AppCompatDialog dialog = new AppCompatDialog(this);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.layout_custom_alert_dialog);

            RelativeLayout layout_title = (RelativeLayout) dialog.findViewById(R.id.layout_title);
            TextView text_title = (TextView) dialog.findViewById(R.id.text_title);
            TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
            ImageView image_icon = (ImageView) dialog.findViewById(R.id.image_icon);

            // 0 means no icon, and the image view is then removed from the layout.
            if (iconResID != 0) {
                image_icon.setImageResource(iconResID);
                image_icon.setVisibility(View.VISIBLE);
            } else {
                image_icon.setVisibility(View.GONE);
            }


            // A null or empty title hides the whole title bar, not just its text.
            if (title != null && title.length() > 0) {
                layout_title.setVisibility(View.VISIBLE);
                text_title.setText(title);
            } else {
                layout_title.setVisibility(View.GONE);
            }

            text_msg.setText(message);

            TextView text_no = (TextView) dialog.findViewById(R.id.text_no);
            TextView text_yes = (TextView) dialog.findViewById(R.id.text_yes);

            text_yes.setText(okButtonText);

            // In positive-only mode, cancelButtonText is ignored and the negative button takes no
            // space.
            if (!isOnlyPositiveButton) {
                text_no.setVisibility(View.VISIBLE);
                text_no.setText(cancelButtonText);
                text_no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onNegativeButtonClick(dialog);
                        } else {
                            dialog.cancel();
                        }
                    }
                });
            } else {
                text_no.setVisibility(View.GONE);
            }

            text_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPositiveButtonClick(dialog);
                    } else {
                        dialog.cancel();
                    }
                }
            });

            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows Custom Progress Dialog with the specified message
     *
     * @param message         Message to be displayed in the Progress Dialog
     * @param isCancellable   Denotes whether the user can cancel the Progress Dialog;
     *                        TRUE- User can dismiss the Dialog;
     *                        FALSE- User can't dismiss the dialog until data is loaded.
     * @param showLoginLogo   Shows the login logo in the dialog if true; else not
     * @param onCancelListener The listener to be called if the dialog is canceled
     */
    public void showProgressDialog(String message, boolean isCancellable, boolean showLoginLogo, DialogInterface.OnCancelListener onCancelListener) {
        // Reuses one dialog per activity. A second call while it is showing replaces the layout,
        // the cancelable flag and the listener, without stacking a new window. A null message
        // shows the default please-wait string.
        try {
            if (progressDialog == null) {
                progressDialog = new AppCompatDialog(this);
            }
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.layout_custom_progress_dialog);
            progressDialog.setCancelable(isCancellable);
            // This listener also fires when hideProgressDialog closes the dialog, because cancel
            // runs cancel listeners.
            progressDialog.setOnCancelListener(onCancelListener);


            if (showLoginLogo) {
                progressDialog.findViewById(R.id.image_login).setVisibility(View.VISIBLE);
            } else {
                progressDialog.findViewById(R.id.image_login).setVisibility(View.GONE);
            }

            final TextView text_message = (TextView) progressDialog.findViewById(R.id.text_message);
            if (message == null) {
                text_message.setText(getString(R.string.progress_message_please_wait));
            } else {
                text_message.setText(message);
            }

            // Failures are swallowed, for example showing the dialog while the activity window is
            // gone.
            progressDialog.show();
        } catch (Exception e) {
            // Failures while showing the dialog are ignored
        }
    }

    /**
     * Hides the Custom Progress dialog from the screen
     */
    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Uses cancel rather than dismiss, so the listener from the last
                // showProgressDialog call runs here too.
                progressDialog.cancel();
            }
        } catch (Exception e) {
            // Failures while hiding the dialog are ignored
        }
    }


    /**
     * Replaces every child of container with the shared error view and fades it in over 1000 ms.
     * With isAutoHide, it fades out 5000 ms later. Otherwise a connectivity receiver hides it on
     * the first broadcast that reports a connection.
     */
    public void showNetworkError(final LinearLayout container, final boolean isAutoHide) {
        try {
            if (networkErrorView == null) {
                // Inflated once per activity and reused, so it can be attached to only one
                // container at a time.
                networkErrorView = getLayoutInflater().inflate(R.layout.network_error_view_layout, null);
            }
            TextView errorMsgTv = (TextView) networkErrorView.findViewById(R.id.text_error_msg);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) errorMsgTv.getLayoutParams();
            // Forces the message to the full device width taken from BDConstants.DEVICE_WIDTH.
            params.width = BDConstants.DEVICE_WIDTH;
            errorMsgTv.setLayoutParams(params);

            container.removeAllViews();
            container.addView(networkErrorView);
            // An earlier hideNetworkError left it GONE; it must show while it fades in.
            networkErrorView.setVisibility(View.VISIBLE);


            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(networkErrorView, "alpha", 0f, 1f);
            fadeIn.setDuration(1000);

            final AnimatorSet mAnimationSet = new AnimatorSet();

            mAnimationSet.play(fadeIn);

            mAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Made VISIBLE again when the fade ends, in case a fade-out still running
                    // set it GONE meanwhile.
                    networkErrorView.setVisibility(View.VISIBLE);
                }
            });

            mAnimationSet.start();

            if (isAutoHide) {
                // new Handler() binds to the calling thread's looper, so this must be called from
                // a looper thread, normally the main one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideNetworkError(container);
                    }
                }, 5000);
            } else {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Each call without auto-hide registers a fresh receiver. The receiver removes
                // itself only after it sees a connection, so repeated calls while offline leave
                // several registered.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        // Counts a connecting network as connected, so the banner can hide before
                        // traffic actually flows.
                        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                        if (isConnected) {
                            hideNetworkError(container);
                            unregisterReceiver(this);
                        }
                    }
                }, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades out over 500 ms whatever view is the container's first child, not necessarily
     * networkErrorView, then sets it GONE. The view stays in the container. A null or empty
     * container does nothing.
     */
    public void hideNetworkError(LinearLayout container) {
        try {
            if (container != null && container.getChildCount() > 0) {

                final View networkErrorView = container.getChildAt(0);

                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(networkErrorView, "alpha", 1f, 0f);
                fadeOut.setDuration(500);

                final AnimatorSet mAnimationSet = new AnimatorSet();

                mAnimationSet.play(fadeOut);

                mAnimationSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        networkErrorView.setVisibility(View.GONE);
                    }
                });

                mAnimationSet.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, getActivityVisibility reports false, so BD-hour events are dropped instead
        // of shown over a hidden screen.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        isVisible = true;
        // With a stored locale, two flags trigger a relaunch. HAS_LOCALE_CHANGED goes through
        // restartActivity, which preselects settings. HAS_LOCALE_CHANGED_VIA_LOGIN reuses the
        // original intent. Each flag is cleared before relaunching, so the new instance's onResume
        // does not relaunch again. With neither flag set, nothing changes.
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, "").length() != 0) {
            if (BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_HAS_LOCALE_CHANGED, false)) {
                BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_HAS_LOCALE_CHANGED, false);
                // Unlike onCreate, the stored string is copied into LANGUAGE as it is, instead of
                // being narrowed to the two language constants.
                BDConstants.LANGUAGE = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_ENGLISH);
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(BDConstants.LANGUAGE);
                res.updateConfiguration(conf, dm);
                restartActivity();
            } else if (BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_HAS_LOCALE_CHANGED_VIA_LOGIN, false)) {
                BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_HAS_LOCALE_CHANGED_VIA_LOGIN, false);
                BDConstants.LANGUAGE = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_ENGLISH);
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(BDConstants.LANGUAGE);
                res.updateConfiguration(conf, dm);
                Intent intent = getIntent();
                // Finishing and restarting with the same intent recreates the screen, so its
                // layouts inflate with the updated configuration.
                finish();
                startActivity(intent);

                try {
                    // The search fragment is added through this instance's fragment manager, even
                    // though this instance is finishing. Failures are printed and ignored.
                    if (this instanceof BDMainActivity) {
                        ((BDMainActivity) this).addFragment(getSupportFragmentManager(), BDSearchFragment.newInstance(true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(Locale.getDefault().getLanguage());
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Relaunches with the original intent plus INTENT_DEFAULT_FRAGMENT set to "settings". The
     * extra is added after finish() but before startActivity, which is when the intent is read.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        intent.putExtra(BDConstants.INTENT_DEFAULT_FRAGMENT, "settings");
        startActivity(intent);
        try {
            if (this instanceof BDMainActivity) {
                ((BDMainActivity) this).addFragment(getSupportFragmentManager(), BDSearchFragment.newInstance(true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean getActivityVisibility() {
        return isVisible;
    }

    /**
     * Delivered on the main thread. The BD-hour dialog appears only between onResume and onPause.
     * Otherwise the event is discarded, not queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BDHoursEvent event) {

        if (getActivityVisibility()) {
            Utils.showBDHourDialog(this, event);
        }

    }

    /**
     * This is the callback listener interface for the custom alert dialog buttons
     */
    public interface CustomAlertDialogButtonsCallbackListener {
        /**
         * Both callbacks receive the dialog because BDActivity never closes it once a listener is
         * supplied. The implementer decides whether to dismiss it.
         */
        void onPositiveButtonClick(AppCompatDialog dialog);

        void onNegativeButtonClick(AppCompatDialog dialog);
    }
}
