/*
 * Presents the settings menu, one row per destination, and turns each tap into starting the
 * matching activity. initUI sets the header and points every row and the drawer button at this
 * fragment's single onClick, which switches on the view id. Most rows simply start their screen
 * with a fade transition; the FAQ row also picks a help page address by the current language,
 * passes a title, and sends an analytics event. Creating the view also records a screen view for
 * analytics.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.screens.BDBlockedUsersActivity;
import com.ralrolia.blinddate.screens.BDChangePasswordActivity;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;
import com.ralrolia.blinddate.screens.BDInviteFriendsActivity;
import com.ralrolia.blinddate.screens.BDLanguageSettingsActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;
import com.ralrolia.blinddate.screens.BDPriceAndPlansActivity;
import com.ralrolia.blinddate.screens.BDPrivacySettingsActivity;
import com.ralrolia.blinddate.screens.BDSupportActivity;
import com.ralrolia.blinddate.screens.BDWebViewActivity;
import com.ralrolia.blinddate.utils.Utils;

/**
 * This class shows the settings menu and opens the chosen settings screen
 */
public class BDIntermediateSettingsFragment extends BDFragments implements View.OnClickListener {

    /**
     * Takes no arguments, so the fragment needs no bundle.
     */
    public static BDIntermediateSettingsFragment newInstance() {
        BDIntermediateSettingsFragment fragment = new BDIntermediateSettingsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every id used in initUI must exist in this layout, because each findViewById result is
        // used without a null check.
        View view = inflater.inflate(R.layout.fragment_intermediate_settings, container, false);
        initUI(view);

        // Logged on each view creation, so returning to this screen after its view was destroyed
        // records it again.
        Utils.sendGoogleTracking(getActivity(), "App-Setting Screen");

        return view;
    }

    private void initUI(View view) {

        TextView text_header = (TextView) view.findViewById(R.id.text_header);
        text_header.setText(getString(R.string.header_fragment_activity_settings));

        // One listener for all eleven views keeps the routing in a single switch; a view added
        // here without a matching case would do nothing on tap.
        view.findViewById(R.id.button_drawer).setOnClickListener(this);
        view.findViewById(R.id.layout_privacy_settings).setOnClickListener(this);
        view.findViewById(R.id.layout_personality_test).setOnClickListener(this);
        view.findViewById(R.id.layout_blocked_user).setOnClickListener(this);
        view.findViewById(R.id.layout_subscribe).setOnClickListener(this);
        view.findViewById(R.id.layout_faq).setOnClickListener(this);
        view.findViewById(R.id.layout_support).setOnClickListener(this);
        view.findViewById(R.id.layout_invite).setOnClickListener(this);
        view.findViewById(R.id.layout_change_language).setOnClickListener(this);
        view.findViewById(R.id.layout_change_password).setOnClickListener(this);
        view.findViewById(R.id.layout_close_account).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids with no case fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
            case R.id.layout_privacy_settings:
                // Each screen row starts its activity and then calls overridePendingTransition,
                // which must follow startActivity to replace the default animation with the fade.
                startActivity(new Intent(getActivity(), BDPrivacySettingsActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_personality_test:
                startActivity(new Intent(getActivity(), BDPersonalityTestActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_blocked_user:
                startActivity(new Intent(getActivity(), BDBlockedUsersActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_subscribe:
                startActivity(new Intent(getActivity(), BDPriceAndPlansActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_faq:
                Intent intent = new Intent(getActivity(), BDWebViewActivity.class);
                // Only the English language setting gets the first address; every other language
                // gets the second.
                if (BDConstants.LANGUAGE.equalsIgnoreCase(BDConstants.LANGUAGE_ENGLISH)) {
                    intent.putExtra(BDConstants.INTENT_PARAM_URLS, "https://www.appmaker.example/faq-for-app.php");
                } else {
                    intent.putExtra(BDConstants.INTENT_PARAM_URLS, "https://se.appmaker.example/faq-for-app.php");
                }
                // The FAQ title travels under the user key, next to the address under the URLs
                // key.
                intent.putExtra(BDConstants.INTENT_PARAM_USER, getString(R.string.header_activity_faq));
                startActivity(intent);

                // The FAQ event is sent here after the screen starts, separate from the settings
                // screen event sent in onCreateView.
                Utils.sendGoogleTracking(getActivity(), "FAQ Screen");
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_support:
                startActivity(new Intent(getActivity(), BDSupportActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_invite:
                startActivity(new Intent(getActivity(), BDInviteFriendsActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_change_language:
                startActivity(new Intent(getActivity(), BDLanguageSettingsActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_change_password:
                startActivity(new Intent(getActivity(), BDChangePasswordActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
            case R.id.layout_close_account:
                startActivity(new Intent(getActivity(), BDCloseAccountActivity.class));
                getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                break;
        }
    }
}
