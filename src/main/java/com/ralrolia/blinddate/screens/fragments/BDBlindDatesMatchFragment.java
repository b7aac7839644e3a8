/*
 * Renders one blind-date match as a two-sided card inside the pager. The list constructor picks
 * the user at the given index and stores the test-completed flag. onCreateView then fills the
 * front with a shortened name, age, location, online marker, blurred circular photo and up to
 * three trait chips, plus either the match text or a personality-test button. handleFlip loads two
 * animator sets and sets the camera distance, and onClick aims them at the front and back faces,
 * with mIsBackVisible recording which face shows. Most steps catch their own exceptions, so a
 * failure leaves the rest of that step undone instead of crashing.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.ChatEvent;
import com.ralrolia.blinddate.events.ContactEvent;
import com.ralrolia.blinddate.network.models.BlindDateData;
import com.ralrolia.blinddate.network.models.User;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Iterator;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class BDBlindDatesMatchFragment extends BDFragments implements View.OnClickListener {

    private View mCardBackLayout,mCardFrontLayout;
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    /**
     * Starts false because the front face shows first. Each flip branch in onClick runs only from
     * its matching state, so repeated taps cannot restart the same flip.
     */
    private boolean mIsBackVisible = false;

    BlindDateData user;
    /**
     * position and total come either from the list constructor or from the arguments bundle read
     * in onCreate.
     */
    int position,total;
    private TextView textAbout,textAboutBack,text_header_back,textReadMore;
    private LinearLayout button_personality_test;
    private Boolean isPersonalityTestCompleted;

    /**
     * Used by the fragment manager when it re-creates a card: the user is then null and the view
     * setup below quietly fails inside its catch.
     */
    public BDBlindDatesMatchFragment() {
    }

    public BDBlindDatesMatchFragment(List<BlindDateData> users,int position,Boolean isPersonalityTestCompleted){
        try {
            // An index outside the list throws here, and the catch leaves user null.
            this.user = users.get(position);
            this.position=position;
            this.isPersonalityTestCompleted=isPersonalityTestCompleted;
            this.total=users.size();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without an arguments bundle this throws and is caught, keeping the values from the
            // list constructor. With one, its "user", "position" and "total" entries replace them.
            Bundle arguments = getArguments();
            this.user = (BlindDateData) arguments.getSerializable("user");
            this.position=arguments.getInt("position");
            this.total=arguments.getInt("total");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_blind_dates, container, false);

        try {
            textAbout=(TextView)rootView.findViewById(R.id.text_about);
            textAboutBack=(TextView)rootView.findViewById(R.id.text_about_back);
            text_header_back=(TextView)rootView.findViewById(R.id.text_header_back);
            textReadMore=(TextView)rootView.findViewById(R.id.text_read_more);
            button_personality_test=(LinearLayout)rootView.findViewById(R.id.button_personality_test);
            button_personality_test.setOnClickListener(this);

            // Shows only the first two characters followed by an ellipsis: "Alexandra" becomes
            // "Al...", and "Jo" becomes "Jo...".
            String name=user.getUser().getName();
            if(name!=null && name.length()>2)
                name=name.substring(0,2);
            name=name+"...";

            ((TextView) rootView.findViewById(R.id.text_name_age)).setText(name + ", " +Utils.getAge(user.getUser().getDate_of_birth()));
            // Area wins over city; when both are empty, the location view keeps its layout text.
            if(user.getUser().getArea()!=null && user.getUser().getArea().length()>0)
                ((TextView) rootView.findViewById(R.id.text_loc)).setText(user.getUser().getArea());
            else if(user.getUser().getCity()!=null && user.getUser().getCity().length()>0)
                ((TextView) rootView.findViewById(R.id.text_loc)).setText(user.getUser().getCity());

            // On the test-taken path, the same match text fills both the front and the back face.
            if(isPersonalityTestCompleted){
                button_personality_test.setVisibility(View.GONE);
                textAbout.setVisibility(View.VISIBLE);
                textReadMore.setVisibility(View.VISIBLE);

                try {
                    textAbout.setText(user.getMatch_text().getText());
                    textAboutBack.setText(user.getMatch_text().getText());
                    // The back header is shown only for a non-empty heading.
                    if(user.getMatch_text().getHeading()!=null && user.getMatch_text().getHeading().length()>0) {
                        text_header_back.setVisibility(View.VISIBLE);
                        text_header_back.setText(user.getMatch_text().getHeading());
                    }
                    else{
                        text_header_back.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                textReadMore.setVisibility(View.GONE);
                button_personality_test.setVisibility(View.VISIBLE);
                textAbout.setVisibility(View.GONE);
            }

            // Clamps the front text to three lines; the back face holds the full text, reached
            // through read more.
            textAbout.setMaxLines(3);

            try {
                if (user.getUser().is_online()) {
                    rootView.findViewById(R.id.layout_online).setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so the layout does not
                    // shift between online and offline users.
                    rootView.findViewById(R.id.layout_online).setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a profile photo, the bare folder URL is requested; with one, the photo's
            // image name is appended after "usr-img/standard/".
            String url = BDConstants.MEDIA_URL + "usr-img/standard/";
            if (user.getUser().getProfile_photo() != null)
                url = BDConstants.MEDIA_URL + "usr-img/standard/" + user.getUser().getProfile_photo().getImage();

            ImageLoader.getInstance().displayImage(url, (ImageView) rootView.findViewById(R.id.image_profile),
                    Utils.getCircularUserImageOptions(user.getUser().getGender()), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            try {
                                // The loaded bitmap goes through Utils.getBlurImage and
                                // Utils.cropBitmapCenter and is replaced with a circular drawable,
                                // overriding what the loader set. If this throws, the loader's
                                // image stays.
                                RoundedBitmapDrawable mDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), Utils.cropBitmapCenter(Utils.getBlurImage(loadedImage, true)));
                                mDrawable.setCircular(true);
                                ((ImageView) view).setImageDrawable(mDrawable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
            // Trait chips are added to this card's flow layout straight from the user's raw traits
            // object.
            addCharacterTraitsLayout(user.getUser(), (FlowLayout) rootView.findViewById(R.id.layout_flow));
            textReadMore.setOnClickListener(this);
            rootView.findViewById(R.id.image_profile).setOnClickListener(this);
            rootView.findViewById(R.id.button_start_talk).setOnClickListener(this);
            // Runs after the click listeners are set; if anything above throws, neither the
            // listeners nor the animators are set up.
            handleFlip(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void handleFlip(View rootView) {
        //Flip
        mCardBackLayout = rootView.findViewById(R.id.card_back);
        mCardFrontLayout = rootView.findViewById(R.id.card_front);
        rootView.findViewById(R.id.img_card_back_close).setOnClickListener(this);

        // Set up the animator sets.
        mSetRightOut
                = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_out_animation);
        mSetLeftIn
                = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.card_in_animation);

        // Change the camera distance
        int distance = 8000;
        // Scaling 8000 by density keeps the perspective alike across screens; a density of 2.0
        // gives 16000. A small camera distance makes the 3D rotation look distorted.
        float scale = getResources().getDisplayMetrics().density * distance;
        mCardFrontLayout.setCameraDistance(scale);
        mCardBackLayout.setCameraDistance(scale);
    }

    public static void addCharacterTraitsLayout(User user, FlowLayout flowLayout) {

        try {

            JsonObject characterTraitsValues = user.getCharacter_traits();
            // The Gson object is round-tripped through its string form so that org.json can
            // iterate its keys.
            JSONObject traits = new JSONObject(characterTraitsValues.toString());
            Iterator<String> iter = traits.keys();

            int cnt = 0;
            // Adds chips only for keys whose value is true, stopping after three, in the
            // iterator's key order. For example,
            // {"calm":true,"shy":false,"funny":true,"bold":true,"kind":true} yields calm, funny
            // and bold. Null traits throw and are caught, leaving no chips.
            while (iter.hasNext() && cnt < 3) {
                String trait = iter.next();
                if (traits.optBoolean(trait, false)) {

                    addTrait(flowLayout, trait);
                    cnt++;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addTrait(FlowLayout flowLayout, String trait) {

        try {

            TextView textView = new TextView(flowLayout.getContext());
            // Utils.toTitleCase formats the raw trait key for display.
            textView.setText(Utils.toTitleCase(trait));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(flowLayout.getContext().getResources().getColor(R.color.new_color_text_blue));
            textView.setBackgroundResource(R.drawable.other_user_character_traits_white);
            textView.setGravity(Gravity.CENTER);

            org.apmem.tools.layouts.FlowLayout.LayoutParams lp = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
                    org.apmem.tools.layouts.FlowLayout.LayoutParams.WRAP_CONTENT,
                    org.apmem.tools.layouts.FlowLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not dp.
            lp.setMargins(12, 10, 12, 10);

            textView.setLayoutParams(lp);

            flowLayout.addView(textView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_card_back_close:
                // Flips back only while the back is showing: the back animates out and the front
                // in. The visibility swap is posted 150 ms later, so it happens during the
                // rotation rather than before it.
                if (mIsBackVisible) {
                    mSetRightOut.setTarget(mCardBackLayout);
                    mSetLeftIn.setTarget(mCardFrontLayout);
                    mCardFrontLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCardFrontLayout.setVisibility(View.VISIBLE);
                            mCardBackLayout.setVisibility(View.GONE);
                        }
                    }, 150);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = false;
                }
                break;
            case R.id.button_start_talk:
                // Opens or creates a chat with this card's user; the sender id is read from shared
                // preferences.
                ContactEvent event = new ContactEvent(ChatEvent.EVENT_ADD_CONTACT, user.getUser().get_id(), BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""), true);
                Utils.checkAddAndOpenChat((BDActivity)getActivity(), event, true, true);
                break;
            case R.id.button_personality_test:
                Intent inActivityPersonalityTest = new Intent(getActivity(), BDPersonalityTestActivity.class);
                startActivity(inActivityPersonalityTest);
                break;

            case R.id.text_read_more:
                // Mirrors the close case: the front rotates out and the back in, and after 150 ms
                // the front is hidden and the back shown.
                if (!mIsBackVisible) {
                    mSetRightOut.setTarget(mCardFrontLayout);
                    mSetLeftIn.setTarget(mCardBackLayout);
                    mCardFrontLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCardFrontLayout.setVisibility(View.GONE);
                            mCardBackLayout.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = true;
                }
                break;
        }
    }
}
