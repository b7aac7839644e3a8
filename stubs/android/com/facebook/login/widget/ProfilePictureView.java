// Stand-in for the Facebook SDK's profile picture view (sign-in service, not rebuilt): shows a plain grey square
// until a profile id is set, then a solid blue one in its place (no picture is fetched).
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfilePictureView extends ImageView {

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProfileId(null);
    }

    public void setProfileId(String profileId) {
        setImageDrawable(new ColorDrawable(profileId == null ? 0xFFBDBDBD : 0xFF3B5998));
    }
}
