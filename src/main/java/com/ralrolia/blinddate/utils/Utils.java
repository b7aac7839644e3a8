/*
 * Static helpers that the screens call directly. Utils keeps no state of its own, but the member
 * and chat helpers read and replace BDChatService's static contact maps and
 * BDChatContactsMainFragment's lists, and announce changes on the default EventBus. The network
 * actions follow one pattern: get a service from BDApiClient, return quietly when it gives none,
 * show the activity's progress dialog, then let ActionCallback hide it and either run the success
 * step or show the server's message. The date helpers read server times in UTC and show them on
 * the local calendar in the language of BDConstants.LANGUAGE.
 */
package com.ralrolia.blinddate.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatDialog;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.events.BlockUserEvent;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ContactEvent;
import com.ralrolia.blinddate.events.FavoritesEvent;
import com.ralrolia.blinddate.events.OnlineStatusEvent;
import com.ralrolia.blinddate.events.RefreshContactsListEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.BDChatApiClient;
import com.ralrolia.blinddate.network.BDService;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.network.models.BlockResponse;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactResponse;
import com.ralrolia.blinddate.network.models.ChatContactUser;
import com.ralrolia.blinddate.network.models.LoginResponse;
import com.ralrolia.blinddate.network.models.UserBaseModel;
import com.ralrolia.blinddate.screens.BDChatActivity;
import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDMyModal;
import com.ralrolia.blinddate.screens.BDOtherUsersActivity;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;
import com.ralrolia.blinddate.screens.BDReportAbuseActivity;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Helpers the screens share: dialogs, member actions through the app's API clients and the chat
 * socket, images, dates, keyboard, animations, notifications and tracking.
 */
public class Utils {

    // ---------------------------------------------------------------------------------------
    // Tracking

    /**
     * Google Analytics is not part of this build; the screen hit is written to the log.
     */
    public static void sendGoogleTracking(Context context, String screenName) {
        // Only the log line is written; the context is not read.
        BDLogger.log("Tracking", "screen: " + screenName);
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard, sizes, text

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view, or no input method service, leaves the keyboard as it is.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the soft input is shown for the focused view.
        view.requestFocus();
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static int dp2px(Resources resources, int dp) {
        // The cast truncates toward zero: 15 dp at density 1.5 is 22.5 px and gives 22.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Each word starts with a capital letter, the rest is lower case.
     */
    public static String toTitleCase(String text) {
        // A capital follows only whitespace, so "hELLO wORLD" gives "Hello World" while "o'NEIL"
        // gives "O'neil". The whitespace itself is copied as it is, and null returns null.
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else if (wordStart) {
                builder.append(Character.toTitleCase(c));
                wordStart = false;
            } else {
                builder.append(Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is also the clip's label, and a confirmation toast follows.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------
    // Animations

    /**
     * Opens the view from no height to its full height.
     */
    public static void expand(final View view) {
        // When the parent has been laid out, the view is measured against the parent's width, so
        // wrapping text gets its real height. Before layout that width is 0, and the width is left
        // unspecified.
        int parentWidth = ((View) view.getParent()).getWidth();
        view.measure(parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // The view starts at 1 px and only then becomes visible, so it does not flash at full
        // height before the animation.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height follows the elapsed fraction: 0.5 of a 200 px target is 100 px. On
                // the last frame the height switches to WRAP_CONTENT, so the view can still grow
                // or shrink with its content afterwards.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    /**
     * Closes the view to no height and then hides it.
     */
    public static void collapse(final View view) {
        // The animation starts from the height of the last measure, so the view should already
        // have been laid out.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // A 200 px view is 150 px at fraction 0.25. On the last frame it is hidden
                    // instead and keeps its last layout height, which expand overwrites when it
                    // runs again.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    // ---------------------------------------------------------------------------------------
    // Images

    /**
     * Member photos; while loading, or when there is none, the default picture of the gender
     * ("f" female, anything else male).
     */
    public static DisplayImageOptions getUserImageOptios(String gender) {
        return userImageOptions(gender).build();
    }

    public static DisplayImageOptions getCircularUserImageOptions(String gender) {
        return userImageOptions(gender).displayer(new CircleBitmapDisplayer()).build();
    }

    /**
     * The placeholder depends on a leading "f" in any case: "F" or "female" get the female
     * picture, while null, empty or anything else gets the male one. Both memory and disk caching
     * are on.
     */
    private static DisplayImageOptions.Builder userImageOptions(String gender) {
        int placeholder = gender != null && gender.toLowerCase(Locale.US).startsWith("f")
                ? R.drawable.icon_default_female_wo_bg : R.drawable.icon_default_male_wo_bg;
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true);
    }

    /**
     * The largest square in the middle of the bitmap.
     */
    public static Bitmap cropBitmapCenter(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 400 × 300 bitmap gives the 300 × 300 square that starts at x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * A blurred copy when isBlur, else the bitmap as it is.
     */
    public static Bitmap getBlurImage(Bitmap bitmap, boolean isBlur) {
        return isBlur ? blur(bitmap, 25) : bitmap;
    }

    /**
     * A copy blurred by blurLevel (the blur radius in pixels).
     */
    public static Bitmap getBDChatBlurImage(Bitmap bitmap, float blurLevel) {
        // The level is rounded to whole pixels: 2.5 gives 3, while anything under 0.5 gives 0 and
        // so an unblurred copy.
        return blur(bitmap, Math.round(blurLevel));
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Drawables without an intrinsic size report -1, so each side is kept at 1 px or more to
        // give a valid bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap as PNG in Base64, one line.
     */
    public static String convertBitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the Base64 text free
        // of line breaks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Box blur, a pass along the rows and one along the columns.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        // Works on a mutable ARGB_8888 copy, so the source bitmap is not changed, and even radius
        // 0 returns a new bitmap.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // blurRows writes its result transposed, so the second call, with width and height
        // swapped, blurs the original columns and transposes back. For a 4 × 3 image, pixel (x, y)
        // goes to turned[x*3+y] and returns to pixels[y*4+x].
        blurRows(pixels, turned, width, height, radius);
        blurRows(turned, pixels, height, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel of a row with radius pixels either side and writes the rows as columns.
     */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        // Keeps a running sum over a window of 2·radius+1 pixels. Each step adds the pixel
        // entering on the right and drops the one leaving on the left, so a row costs about width
        // steps whatever the radius.
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Indexes past either end are clamped to the edge pixel, so the borders repeat.
                // With radius 1 the first window is p0, p0, p1, and the first output is their
                // average.
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Integer division rounds each channel's average down; the unsigned shift on alpha
                // earlier kept it in 0..255 despite the sign bit.
                out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // After pixel x is written, the window moves to x+1. With radius 1, at x 0 it adds
                // p2 and drops p0 (clamped from -1), leaving p0, p1, p2.
                int next = in[row + Math.min(x + radius + 1, width - 1)];
                int last = in[row + Math.max(x - radius, 0)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dates

    /**
     * Age in whole years from a birth date "yyyy-MM-dd" (a longer ISO text is cut to its date);
     * 0 when there is none.
     */
    public static int getAge(String dateOfBirth) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Only the first 10 characters are read, so a date followed by a time works. Null,
            // shorter or unreadable text lands in the catch and gives 0; the date is read in the
            // device's time zone.
            return age(format.parse(dateOfBirth.substring(0, 10)));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Age from the birth date as the chat host sends it: an ISO time in UTC, taken on the local
     * calendar; a plain date is read as getAge does.
     */
    public static int getAgeFromIsoTime(String dateOfBirth) {
        // A text of 10 characters or fewer skips UTC parsing and is read as a local date by
        // getAge. A longer text is read in UTC, so a birth time of 23:30 UTC falls on the next day
        // in a zone ahead of UTC. When no pattern fits, getAge cuts the text to its first 10
        // characters.
        Date date = dateOfBirth == null || dateOfBirth.length() <= 10 ? null : parseIsoDate(dateOfBirth);
        return date == null ? getAge(dateOfBirth) : age(date);
    }

    private static int age(Date birth) {
        Calendar dob = Calendar.getInstance();
        dob.setTime(birth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // One year comes off while this year's birthday is still ahead, comparing the month first
        // and then the day within the same month. Born 30 years ago next month gives 29, and on
        // the birthday itself the full 30 counts.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    private static Date parseIsoDate(String text) {
        // The patterns run from most to least precise, each in UTC, and the first that parses
        // wins. DateFormat.parse(String) need not use the whole text, so a text that fits neither
        // time pattern but starts with a date is read as that date at UTC midnight.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /**
     * Day of an ISO time (favourited, visited), e.g. "5 Mar 2017"; the text as it is when it
     * can't be read.
     */
    public static String getFormattedDate(Context context, String isoDate) {
        Date date = isoDate == null ? null : parseIsoDate(isoDate);
        if (date == null) {
            return isoDate == null ? "" : isoDate;
        }
        // Month names follow the app's language rather than the device locale.
        return new SimpleDateFormat("d MMM yyyy", new Locale(BDConstants.LANGUAGE)).format(date);
    }

    /**
     * Time of a message or a last visit: the time for today, "Yesterday", else the day.
     */
    public static String getFormattedDateChatContacts(Context context, String isoDate) {
        Date date = isoDate == null ? null : parseIsoDate(isoDate);
        if (date == null) {
            return isoDate == null ? "" : isoDate;
        }
        // Today and yesterday are judged on the device's calendar and time zone, and Calendar.add
        // rolls the day back across a year change too.
        Locale locale = new Locale(BDConstants.LANGUAGE);
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar day = Calendar.getInstance();
        if (sameDay(then, day)) {
            return new SimpleDateFormat("HH:mm", locale).format(date);
        }
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, day)) {
            return context.getString(R.string.text_yesterday);
        }
        // day now holds yesterday, so this compares yesterday's year: the same year gives "d MMM",
        // any other adds the year.
        if (then.get(Calendar.YEAR) == day.get(Calendar.YEAR)) {
            return new SimpleDateFormat("d MMM", locale).format(date);
        }
        return new SimpleDateFormat("d MMM yyyy", locale).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both the year and the day of year must match, since the day of year alone repeats every
        // year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Birth-date picker, opening 18 years back.
     */
    public static void showDatePickerDialog(Activity activity, DatePickerDialog.OnDateSetListener listener) {
        Calendar date = Calendar.getInstance();
        // The picker opens on the date 18 years before today. Calendar's month is 0-based and is
        // passed on as it is.
        date.add(Calendar.YEAR, -18);
        DatePickerDialog dialog = DatePickerDialog.newInstance(listener, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.show(activity.getFragmentManager(), "DatePickerDialog");
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs

    /**
     * A dialog with a member's photo, a message and two buttons; the "no" button closes it, the
     * caller sets what "yes" does and shows it.
     */
    private static AppCompatDialog userDialog(Context context, String imageUrl, DisplayImageOptions options, String message, String yes, String no, final boolean isBlur) {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        // The transparent window lets only the layout's own background show around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_user_action);
        ImageView image = (ImageView) dialog.findViewById(R.id.image_user);
        // Without a URL the photo is hidden, as in the general upgrade offer.
        if (imageUrl == null) {
            image.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(imageUrl, image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // After loading, a blurred copy of the centre square replaces what the loader
                    // displayed. A failed load keeps the placeholder.
                    if (isBlur && loadedImage != null) {
                        ((ImageView) view).setImageBitmap(getBlurImage(cropBitmapCenter(loadedImage), true));
                    }
                }
            });
        }
        ((TextView) dialog.findViewById(R.id.text_msg)).setText(message);
        ((TextView) dialog.findViewById(R.id.text_yes)).setText(yes);
        TextView textNo = (TextView) dialog.findViewById(R.id.text_no);
        textNo.setText(no);
        textNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static void showAddToFavConfirmationDialog(final BDActivity activity, final String userId, String imageUrl, String name, DisplayImageOptions options) {
        final AppCompatDialog dialog = userDialog(activity, imageUrl, options,
                activity.getString(R.string.dialog_add_favourite_msg, name),
                activity.getString(R.string.lbl_yes), activity.getString(R.string.lbl_no), false);
        dialog.findViewById(R.id.text_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; the request then shows its own progress dialog.
                dialog.dismiss();
                addToFavouritesAPI(activity, userId);
            }
        });
        dialog.show();
    }

    /**
     * Offers the plans screen; message is the server's reason, or the general offer when empty.
     */
    public static void showUpgradeAccountDialog(Context context, String message) {
        // A null or empty message falls back to the general upgrade text inside showUpgradeDialog,
        // and no photo is shown.
        showUpgradeDialog(context, message, null, null);
    }

    /**
     * Offers the plans screen over the blurred photo of a member a free plan can't see.
     */
    public static void showUpgradeAccountDialog(Context context, String imageUrl, String gender) {
        // The options draw the photo round, and the dialog blurs it once it loads; the message is
        // the general upgrade text.
        showUpgradeDialog(context, null, imageUrl, getCircularUserImageOptions(gender));
    }

    private static void showUpgradeDialog(final Context context, String message, String imageUrl, DisplayImageOptions options) {
        final AppCompatDialog dialog = userDialog(context, imageUrl, options,
                message == null || message.length() == 0 ? context.getString(R.string.dialog_upgrade_msg) : message,
                context.getString(R.string.button_upgrade), context.getString(R.string.button_not_now), true);
        dialog.findViewById(R.id.text_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.startActivity(new Intent(context, BDPriceAndPlansActivity.class));
            }
        });
        dialog.show();
    }

    public static void showBDHourDialog(BDActivity activity, BDHoursEvent event) {
        // The title is the same either way; the message says whether the hour started or ended.
        // The only button is OK, with no second button and no listener.
        activity.showAlertDialog(activity.getString(R.string.bd_hour_title),
                activity.getString(event.isBDHours() ? R.string.bd_hour_started : R.string.bd_hour_ended),
                0, activity.getString(R.string.button_ok), null, true, null);
    }

    /**
     * Asks first; on yes logs out and opens the log-in screen.
     */
    public static void confirmLogout(final BDActivity activity) {
        activity.showAlertDialog(null, activity.getString(R.string.dialog_logout_msg), 0,
                activity.getString(R.string.lbl_yes), activity.getString(R.string.lbl_no), false,
                new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                    @Override
                    public void onPositiveButtonClick(AppCompatDialog dialog) {
                        dialog.dismiss();
                        // The session is cleared before the log-in screen starts. NEW_TASK with
                        // CLEAR_TASK empties the back stack, so Back cannot return to the screens
                        // of the ended session.
                        doLogout(activity);
                        Intent intent = new Intent(activity, BDLoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }

                    @Override
                    public void onNegativeButtonClick(AppCompatDialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    // ---------------------------------------------------------------------------------------
    // Session

    /**
     * Ends the session on this device: the stored preferences, the Facebook sign-in, the chat
     * socket and service and the contacts in memory.
     */
    public static void doLogout(Context context) {
        // The login token lives in these preferences, as refreshToken shows, so it is gone once
        // this line runs.
        BDConstants.sharedPrefUtils.resetAll();
        BDConstants.IS_REG_ON_FCM = false;
        LoginManager.getInstance().logOut();
        // A null socket is skipped; otherwise the socket is disconnected before the service is
        // stopped.
        if (BDChatService.mSocket != null) {
            BDChatService.mSocket.disconnect();
        }
        context.stopService(new Intent(context, BDChatService.class));
        // The maps become null, and every reader of them in this class checks for null. The
        // fragment's lists are replaced with empty ones rather than null.
        BDChatService.normalContactsMap = null;
        BDChatService.blindContactsMap = null;
        BDChatService.unreadContactsMap = null;
        BDChatContactsMainFragment.normal_contacts = new ArrayList<>();
        BDChatContactsMainFragment.blind_contacts = new LinkedList<>();
        BDMyModal.setInstance(null);
    }

    /**
     * Trades the expired login token for a new one and stores it. Runs on the calling thread
     * (the HTTP client's), which waits for the answer.
     */
    public static void refreshToken() {
        try {
            String token = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "");
            // execute() blocks until the server answers, so this must run off the main thread,
            // where Android forbids network calls. When no token is stored, an empty one is sent.
            Response<LoginResponse> response = BDApiClient.getInstance().refreshToken(BDConstants.LANGUAGE, token).execute();
            // The stored token changes only on a "success" answer that carries a non-null token.
            // Any other answer, or an exception, leaves the old token in place.
            if (response.isSuccessful() && response.body() != null && "success".equals(response.body().getStatus())
                    && response.body().getData() != null && response.body().getData().getToken() != null) {
                BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, response.body().getData().getToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched on their class name. Integer.MAX_VALUE asks for every running
        // service the system will list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Members

    public static void openProfile(Activity activity, UserBaseModel user, int enterAnim, ImageView sharedImage) {
        Intent intent = new Intent(activity, BDOtherUsersActivity.class);
        intent.putExtra(BDConstants.INTENT_PARAM_USER, user);
        // With a shared image, the same transition name is set on the view and passed to the
        // options, so the photo animates into the new screen. Without one, enterAnim plays for the
        // new screen and R.anim.anim_none for the one left behind.
        if (sharedImage != null) {
            ViewCompat.setTransitionName(sharedImage, "user_image");
            ActivityCompat.startActivity(activity, intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedImage, "user_image").toBundle());
        } else {
            activity.startActivity(intent);
            activity.overridePendingTransition(enterAnim, R.anim.anim_none);
        }
    }

    public static void reportAbuse(Activity activity, String userId, String userName) {
        Intent intent = new Intent(activity, BDReportAbuseActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
    }

    private static void addToFavouritesAPI(final BDActivity activity, final String userId) {
        // When the client gives no service, the method returns before the progress dialog appears,
        // so there is nothing to hide and no event is posted.
        BDService service = BDApiClient.getInstance(activity, errorContainer(activity), false);
        if (service == null) {
            return;
        }
        activity.showProgressDialog(null, false, false, null);
        service.addToFavourites(BDConstants.LANGUAGE, userId).enqueue(new ActionCallback<AddToFavouritesResponse>(activity) {
            @Override
            void onSuccess(AddToFavouritesResponse body) {
                // Listeners on EventBus learn that the member is now a favourite;
                // removeFromFavouritesAPI posts the same event with false.
                EventBus.getDefault().post(new FavoritesEvent(userId, true));
            }
        });
    }

    public static void removeFromFavouritesAPI(final BDActivity activity, final String userId) {
        BDService service = BDApiClient.getInstance(activity, errorContainer(activity), false);
        if (service == null) {
            return;
        }
        activity.showProgressDialog(null, false, false, null);
        service.removeFromFavourites(BDConstants.LANGUAGE, userId).enqueue(new ActionCallback<AddToFavouritesResponse>(activity) {
            @Override
            void onSuccess(AddToFavouritesResponse body) {
                EventBus.getDefault().post(new FavoritesEvent(userId, false));
            }
        });
    }

    public static void doYouLikeMeAPI(final BDActivity activity, String userId, int status, final BDOtherUserProfileHelper.DoYouLikeMeCallbackListener callback) {
        BDService service = BDApiClient.getInstance(activity, errorContainer(activity), false);
        if (service == null) {
            return;
        }
        activity.showProgressDialog(null, false, false, null);
        service.doYouLikeMe(userId, BDConstants.LANGUAGE, status).enqueue(new ActionCallback<BlockResponse>(activity) {
            @Override
            void onSuccess(BlockResponse body) {
                // The callback runs only on a "success" answer. On a failure ActionCallback shows
                // the error, and the callback is not called.
                callback.doYouLikeMeCallbackListener();
            }
        });
    }

    /**
     * Blocks the member; the member leaves my contacts at once (the socket's user_blocked does the
     * same on the other side).
     */
    public static void blockUser(final BDActivity activity, final String userId) {
        BDService service = BDApiClient.getInstance(activity, errorContainer(activity), false);
        if (service == null) {
            return;
        }
        activity.showProgressDialog(null, false, false, null);
        service.blockOtherUser(userId, "").enqueue(new ActionCallback<BlockResponse>(activity) {
            @Override
            void onSuccess(BlockResponse body) {
                Toast.makeText(activity, textOr(body.getMessage(), activity.getString(R.string.text_user_blocked)), Toast.LENGTH_SHORT).show();
                // The member leaves all three contact maps here at once. The second argument is my
                // own stored id, or "" when none is stored.
                getListAfterBlock(userId, BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
            }
        });
    }

    /**
     * Unblocks the member and tells the result in a dialog that closes through the given
     * listeners.
     */
    public static void unblockUser(final BDActivity activity, String userId, final BDActivity.CustomAlertDialogButtonsCallbackListener listener, final DialogInterface.OnCancelListener onCancelListener) {
        BDService service = BDApiClient.getInstance(activity, errorContainer(activity), false);
        if (service == null) {
            return;
        }
        activity.showProgressDialog(null, false, false, null);
        // This uses a plain Callback rather than ActionCallback because both outcomes end in a
        // dialog wired to the caller's button and cancel listeners.
        service.unblockOtherUser(userId, "").enqueue(new Callback<BlockResponse>() {
            @Override
            public void onResponse(Call<BlockResponse> call, Response<BlockResponse> response) {
                activity.hideProgressDialog();
                // A "success" answer shows the server's message, or the default unblocked text;
                // anything else, HTTP errors included, shows errorMessage's text.
                String message = response.body() != null && "success".equals(response.body().getStatus())
                        ? textOr(response.body().getMessage(), activity.getString(R.string.text_user_unblocked))
                        : errorMessage(activity, response);
                AppCompatDialog dialog = activity.showAlertDialog(null, message, 0, activity.getString(R.string.button_ok), null, true, listener);
                // showAlertDialog can return no dialog, and then the cancel listener is not set.
                if (dialog != null) {
                    dialog.setOnCancelListener(onCancelListener);
                }
            }

            @Override
            public void onFailure(Call<BlockResponse> call, Throwable t) {
                activity.hideProgressDialog();
                AppCompatDialog dialog = activity.showAlertDialog(null, activity.getString(R.string.service_error), 0, activity.getString(R.string.button_ok), null, true, listener);
                if (dialog != null) {
                    dialog.setOnCancelListener(onCancelListener);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Chat

    /**
     * Opens the chat with a member already in my contacts; else asks the chat service to add the
     * contact, and the service opens the chat when the server has added it.
     */
    public static void checkAddAndOpenChat(BDActivity activity, ContactEvent event, boolean isBc, boolean showViewProfile) {
        // The map is chosen by chat kind. Either map can be null, as after doLogout, and then the
        // event is posted just as for a member not in the contacts.
        Map<String, ChatContact> contacts = isBc ? BDChatService.blindContactsMap : BDChatService.normalContactsMap;
        ChatContact contact = contacts == null ? null : contacts.get(event.getToUserId());
        if (contact != null) {
            openChatActivity(activity, contact.getFriend(), isBc, showViewProfile);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Opens the chat with the member, with the extras BDChatActivity reads.
     */
    public static void openChatActivity(Context context, ChatContactUser friend, boolean isBc, boolean showViewProfile) {
        Intent intent = new Intent(context, BDChatActivity.class);
        intent.putExtra("userid", friend.get_id());
        intent.putExtra("username", shortName(friend.getName()));
        // The age travels as an already computed number. pic is "" when the member has no photo or
        // the photo has no image.
        intent.putExtra("age", getAgeFromIsoTime(friend.getDate_of_birth()));
        intent.putExtra("pic", friend.getProfile_photo() != null && friend.getProfile_photo().getImage() != null ? friend.getProfile_photo().getImage() : "");
        intent.putExtra("gender", friend.getGender());
        intent.putExtra("loc", friend.getArea());
        intent.putExtra("bc", isBc);
        intent.putExtra("showViewProfile", showViewProfile);
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // activity, such as a service.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * As the contacts list shows it: the last word of a name of several words is left out.
     */
    private static String shortName(String name) {
        if (name == null) {
            return "";
        }
        name = name.trim();
        // The name is cut at its last space after trimming: "Aa Bb Cc" gives "Aa Bb", "Aa" stays
        // "Aa", and null gives "".
        return name.contains(" ") ? name.substring(0, name.lastIndexOf(' ')).trim() : name;
    }

    /**
     * Counts a message more with the member (or none after the chat is deleted, reset); the
     * contacts list shows only members with messages.
     */
    public static void changeOverallCount(String userId, boolean isBc, boolean reset) {
        Map<String, ChatContact> contacts = isBc ? BDChatService.blindContactsMap : BDChatService.normalContactsMap;
        ChatContact contact = contacts == null || userId == null ? null : contacts.get(userId);
        if (contact == null) {
            return;
        }
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, "").equalsIgnoreCase(contact.getUser_id())) {
            contact.setFromOverallCount(reset ? 0 : contact.getFromOverallCount() + 1);
        } else {
            contact.setToOverallCount(reset ? 0 : contact.getToOverallCount() + 1);
        }
        // The event is posted only when a count has changed.
        EventBus.getDefault().post(new OnlineStatusEvent(ChatEvent.EVENT_UPDATE_ONLINE_STATUS));
    }

    /**
     * After a block between me and userId (the other member in both directions), that member
     * leaves my contacts, and an open chat with them is told.
     */
    public static void getListAfterBlock(String userId, String otherUserId) {
        boolean removed = removeContact(BDChatService.normalContactsMap, userId);
        // |= evaluates its right side every time, so the member is removed from every map that
        // holds it, not only the first.
        removed |= removeContact(BDChatService.blindContactsMap, userId);
        removed |= removeContact(BDChatService.unreadContactsMap, userId);
        // A null map, or a map without the member, counts as no removal; the event goes out only
        // if at least one map held the member.
        if (removed) {
            EventBus.getDefault().post(new BlockUserEvent(userId));
        }
    }

    private static boolean removeContact(Map<String, ChatContact> contacts, String userId) {
        return contacts != null && contacts.remove(userId) != null;
    }

    /**
     * Loads the chat contacts of userId from the chat host into the lists and the service's maps.
     */
    public static void getChatContacts(String userId) {
        BDChatApiClient.getInstance().getChatContacts(userId, BDConstants.LANGUAGE).enqueue(new Callback<ChatContactResponse>() {
            @Override
            public void onResponse(Call<ChatContactResponse> call, Response<ChatContactResponse> response) {
                // Only status 200 with a result is used. Otherwise, and on a network failure, the
                // maps and lists stay as they were.
                if (response.body() == null || response.body().getStatus() == null || response.body().getStatus() != 200
                        || response.body().getResult() == null) {
                    return;
                }
                // The new maps are filled completely and only then assigned, so readers of
                // BDChatService's maps see the whole old set or the whole new one, never a
                // half-filled map. ConcurrentHashMap lets them be read from other threads, and a
                // later contact with the same friend id replaces an earlier one.
                Map<String, ChatContact> normal = new ConcurrentHashMap<>();
                Map<String, ChatContact> blind = new ConcurrentHashMap<>();
                if (response.body().getResult().getNormal_contacts() != null) {
                    // If a list is missing from the result, the fragment's list stays as it was
                    // while its map is still replaced by an empty one; the blind list below works
                    // the same way.
                    BDChatContactsMainFragment.normal_contacts = response.body().getResult().getNormal_contacts();
                    for (ChatContact contact : BDChatContactsMainFragment.normal_contacts) {
                        normal.put(contact.getFriend().get_id(), contact);
                    }
                }
                if (response.body().getResult().getBlind_contacts() != null) {
                    BDChatContactsMainFragment.blind_contacts = response.body().getResult().getBlind_contacts();
                    for (ChatContact contact : BDChatContactsMainFragment.blind_contacts) {
                        blind.put(contact.getFriend().get_id(), contact);
                    }
                }
                // unreadContactsMap is not touched by this load.
                BDChatService.normalContactsMap = normal;
                BDChatService.blindContactsMap = blind;
                EventBus.getDefault().post(new RefreshContactsListEvent());
            }

            @Override
            public void onFailure(Call<ChatContactResponse> call, Throwable t) {
                BDLogger.log("Contacts", String.valueOf(t));
            }
        });
    }

    /**
     * A notification of a message from a member whose chat is not open; a tap opens that chat.
     */
    public static void showChatMessageNotification(Context context, String fromUserId, boolean isBc, boolean isFlirt) {
        Map<String, ChatContact> contacts = isBc ? BDChatService.blindContactsMap : BDChatService.normalContactsMap;
        ChatContact contact = contacts == null ? null : contacts.get(fromUserId);
        // An unknown sender gives an empty name inside the message text.
        String name = contact != null && contact.getFriend() != null ? shortName(contact.getFriend().getName()) : "";
        String text;
        // A blind-chat message never names the sender; only normal chats put the name in the text.
        if (isBc) {
            text = context.getString(R.string.notification_new_bd_message);
        } else if (isFlirt) {
            text = context.getString(R.string.notification_new_flirt, name);
        } else {
            text = context.getString(R.string.notification_new_message, name);
        }

        // A tap reopens BDMainActivity with the sender's id, and CLEAR_TOP closes any screens
        // above an existing instance.
        Intent intent = new Intent(context, BDMainActivity.class);
        intent.putExtra(BDConstants.INTENT_PARAM_USER, fromUserId);
        // The blind-chat flag travels under INTENT_PARAM_F_NAME, and the reload flag is the string
        // "true", not a boolean.
        intent.putExtra(BDConstants.INTENT_PARAM_F_NAME, isBc);
        intent.putExtra(BDConstants.INTENT_RELOAD_CONTACTS, "true");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code, tag and id are fixed, so a new message replaces the previous
        // notification and FLAG_UPDATE_CURRENT swaps in the latest sender's extras. FLAG_IMMUTABLE
        // stops the app that fires the PendingIntent from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, -102, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.ic_blinddate_heart_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify("CHAT_NOTIFICATION", -102, builder.build());
    }

    // ---------------------------------------------------------------------------------------
    // API answers

    private static LinearLayout errorContainer(Activity activity) {
        View view = activity.findViewById(R.id.layout_network_error_container);
        // Returns null when the screen has no such view, or when the view is not a LinearLayout.
        return view instanceof LinearLayout ? (LinearLayout) view : null;
    }

    private static String textOr(String text, String fallback) {
        // Both null and "" give the fallback.
        return text == null || text.length() == 0 ? fallback : text;
    }

    /**
     * The server's message from an error answer, else the general error.
     */
    private static String errorMessage(Context context, Response<?> response) {
        try {
            if (!response.isSuccessful() && response.errorBody() != null) {
                // An HTTP error's body is read as JSON and its "message" taken. The error body can
                // be read only once, so this must be its only reader.
                return new JSONObject(response.errorBody().string()).getString("message");
            }
            // For a 2xx answer whose status was not "success", the body's own message is used.
            // BlockResponse answers pass this test too, since ActionCallback<BlockResponse> needs
            // BlockResponse to extend AddToFavouritesResponse.
            if (response.body() instanceof AddToFavouritesResponse) {
                return textOr(((AddToFavouritesResponse) response.body()).getMessage(), context.getString(R.string.service_error));
            }
        } catch (Exception e) {
            // Unparsable JSON, a missing "message" key or an unreadable body all end in the
            // general error.
            e.printStackTrace();
        }
        return context.getString(R.string.service_error);
    }

    /**
     * Hides the progress dialog; a "success" answer goes to onSuccess, any other shows the
     * server's message or the general error.
     */
    private abstract static class ActionCallback<T extends AddToFavouritesResponse> implements Callback<T> {
        private final BDActivity activity;

        ActionCallback(BDActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs only with a non-null body whose status is exactly "success"; the type bound on T is
         * what makes getStatus available here.
         */
        abstract void onSuccess(T body);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // The progress dialog the caller showed is hidden first, whether an answer or a
            // failure arrives.
            activity.hideProgressDialog();
            if (response.body() != null && "success".equals(response.body().getStatus())) {
                onSuccess(response.body());
            } else {
                // Any other status, a null body or an HTTP error shows errorMessage's text in a
                // dialog with a single OK button.
                activity.showAlertDialog(null, errorMessage(activity, response), 0, activity.getString(R.string.button_ok), null, true, null);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            activity.hideProgressDialog();
            // A network failure, or an exception while reading the answer, shows the general
            // service error.
            activity.showAlertDialog(null, activity.getString(R.string.service_error), 0, activity.getString(R.string.button_ok), null, true, null);
        }
    }
}
