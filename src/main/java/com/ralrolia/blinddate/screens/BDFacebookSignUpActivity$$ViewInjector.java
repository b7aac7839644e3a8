/*
 * Binds the sign-up activity's views and click handlers from its layout. inject resolves each view
 * id through the Finder against the given source, casts the view to the field's type, stores it on
 * the target, and for clickable ids attaches a debouncing listener that calls the matching target
 * method. reset clears the stored fields again but leaves the listeners on the views. inject must
 * run before the activity reads any of these fields, and every id it looks up must be present in
 * the source.
 */
package com.ralrolia.blinddate.screens;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.facebook.login.widget.ProfilePictureView;

/**
 * Bounding T by the activity lets the injector write the activity's package-private fields and
 * call its package-private click methods directly.
 */
public class BDFacebookSignUpActivity$$ViewInjector<T extends BDFacebookSignUpActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. The fields get their values from castView, not from
    // this variable, except the two eye views further down.
    View view;
    // findRequiredView throws when the id is missing. The quoted description names the field or
    // method that needed the view, so the error message points at the right member.
    view = (View)finder.findRequiredView(source, R.id.checkbox_button_male2, "field \'checkbox_button_male2\'");
    target.checkbox_button_male2 = (CheckBox)finder.castView(view, R.id.checkbox_button_male2, "field \'checkbox_button_male2\'");
    view = (View)finder.findRequiredView(source, R.id.checkbox_button_female2, "field \'checkbox_button_female2\'");
    target.checkbox_button_female2 = (CheckBox)finder.castView(view, R.id.checkbox_button_female2, "field \'checkbox_button_female2\'");
    view = (View)finder.findRequiredView(source, R.id.edit_text_email, "field \'edit_text_email\'");
    target.edit_text_email = (EditText)finder.castView(view, R.id.edit_text_email, "field \'edit_text_email\'");
    // Lookups that also wire a click method name both in the description, because a missing view
    // breaks both the field and the handler.
    view = (View)finder.findRequiredView(source, R.id.edit_text_dob, "field \'edit_text_dob\' and method \'textDobClick\'");
    target.edit_text_dob = (EditText)finder.castView(view, R.id.edit_text_dob, "field \'edit_text_dob\'");
    // A debouncing listener drops a second tap that arrives before the first one has been handled,
    // so a quick double tap on the birth date field opens one picker, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.textDobClick();
      }
    });
    view = (View)finder.findRequiredView(source, R.id.edit_text_loc, "field \'edit_text_loc\'");
    target.edit_text_loc = (EditText)finder.castView(view, R.id.edit_text_loc, "field \'edit_text_loc\'");
    view = (View)finder.findRequiredView(source, R.id.button_login, "field \'button_login\' and method \'buttonLoginClick\'");
    target.button_login = (Button)finder.castView(view, R.id.button_login, "field \'button_login\'");
    // The sign-up button is debounced the same way. This stops a quick double tap from starting
    // the chain of network calls behind buttonLoginClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.buttonLoginClick();
      }
    });
    view = (View)finder.findRequiredView(source, R.id.profile_pic, "field \'profile_pic\'");
    target.profile_pic = (ProfilePictureView)finder.castView(view, R.id.profile_pic, "field \'profile_pic\'");
    view = (View)finder.findRequiredView(source, R.id.range_age, "field \'rangeAgeBar\'");
    target.rangeAgeBar = (CrystalRangeSeekbar)finder.castView(view, R.id.range_age, "field \'rangeAgeBar\'");
    view = (View)finder.findRequiredView(source, R.id.text_age_range_min, "field \'text_age_range_min\'");
    target.text_age_range_min = (TextView)finder.castView(view, R.id.text_age_range_min, "field \'text_age_range_min\'");
    view = (View)finder.findRequiredView(source, R.id.text_age_range_max, "field \'text_age_range_max\'");
    target.text_age_range_max = (TextView)finder.castView(view, R.id.text_age_range_max, "field \'text_age_range_max\'");
    view = (View)finder.findRequiredView(source, R.id.text_header, "field \'text_header\'");
    target.text_header = (TextView)finder.castView(view, R.id.text_header, "field \'text_header\'");
    view = (View)finder.findRequiredView(source, R.id.layout_network_error_container, "field \'layout_network_error_container\'");
    target.layout_network_error_container = (LinearLayout)finder.castView(view, R.id.layout_network_error_container, "field \'layout_network_error_container\'");
    view = (View)finder.findRequiredView(source, R.id.check_box_pro_pic, "field \'check_box_pro_pic\'");
    target.check_box_pro_pic = (CheckBox)finder.castView(view, R.id.check_box_pro_pic, "field \'check_box_pro_pic\'");
    view = (View)finder.findRequiredView(source, R.id.layoutGender, "field \'layoutGender\' and method \'showGenderSelection\'");
    target.layoutGender = (RelativeLayout)finder.castView(view, R.id.layoutGender, "field \'layoutGender\'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showGenderSelection();
      }
    });
    view = (View)finder.findRequiredView(source, R.id.edit_text_gender, "field \'edit_text_gender\'");
    target.edit_text_gender = (TextView)finder.castView(view, R.id.edit_text_gender, "field \'edit_text_gender\'");
    view = (View)finder.findRequiredView(source, R.id.layoutEmail, "field \'layoutEmail\'");
    target.layoutEmail = (RelativeLayout)finder.castView(view, R.id.layoutEmail, "field \'layoutEmail\'");
    view = (View)finder.findRequiredView(source, R.id.edit_text_country, "field \'edit_text_country\' and method \'showCountrySelectionDialog\'");
    target.edit_text_country = (TextView)finder.castView(view, R.id.edit_text_country, "field \'edit_text_country\'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showCountrySelectionDialog();
      }
    });
    view = (View)finder.findRequiredView(source, R.id.img_eye_dob, "field \'eye_dob\' and method \'showDOBTooltip\'");
    // The field is typed as a plain View, so no castView is needed.
    target.eye_dob = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showDOBTooltip();
      }
    });
    view = (View)finder.findRequiredView(source, R.id.img_eye_email, "field \'eye_email\' and method \'showEmailTooltip\'");
    target.eye_email = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showEmailTooltip();
      }
    });
    // The back button is looked up only to attach its listener. No field holds it, so reset has
    // nothing to clear for it.
    view = (View)finder.findRequiredView(source, R.id.button_back, "method \'backButtonClick\'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.backButtonClick();
      }
    });
  }

  @Override
  public void reset(T target) {
    // Only the fields are nulled. The listeners stay on the views and keep a reference to the
    // target until the views themselves are released.
    target.checkbox_button_male2 = null;
    target.checkbox_button_female2 = null;
    target.edit_text_email = null;
    target.edit_text_dob = null;
    target.edit_text_loc = null;
    target.button_login = null;
    target.profile_pic = null;
    target.rangeAgeBar = null;
    target.text_age_range_min = null;
    target.text_age_range_max = null;
    target.text_header = null;
    target.layout_network_error_container = null;
    target.check_box_pro_pic = null;
    target.layoutGender = null;
    target.edit_text_gender = null;
    target.layoutEmail = null;
    target.edit_text_country = null;
    target.eye_dob = null;
    target.eye_email = null;
  }
}
