/*
 * Binds BDInviteFriendsActivity's views and handlers. inject looks up the two EditText fields and
 * attaches debounced click listeners that forward the back, contact-icon and invite buttons to the
 * activity's methods, and reset clears the field references. findRequiredView fails with the given
 * description when the layout lacks an id.
 */
package com.ralrolia.blinddate.screens;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;

public class BDInviteFriendsActivity$$ViewInjector<T extends BDInviteFriendsActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.friends_name, "field 'friends_name'");
    // castView converts the found view to an EditText, with the description used if the view has
    // the wrong type.
    target.friends_name = (EditText) finder.castView(view, R.id.friends_name, "field 'friends_name'");
    view = (View) finder.findRequiredView(source, R.id.friends_email, "field 'friends_email'");
    target.friends_email = (EditText) finder.castView(view, R.id.friends_email, "field 'friends_email'");
    ((View) finder.findRequiredView(source, R.id.button_back, "method 'backClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.contact_icon, "method 'contactIconClick'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.contactIconClick();
      }
    });
    ((View) finder.findRequiredView(source, R.id.button_invite, "method 'openEmailComposer'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openEmailComposer();
      }
    });
  }

  @Override
  public void reset(T target) {
    target.friends_name = null;
    target.friends_email = null;
  }
}
