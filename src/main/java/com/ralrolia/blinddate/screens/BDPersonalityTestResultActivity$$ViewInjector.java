/*
 * Connects BDPersonalityTestResultActivity's annotated fields and click methods to views found in
 * source. Each lookup is required and carries a description naming its field or method for error
 * messages. The button_close and btn_matches clicks are passed to buttonBackClick and
 * buttonMatchesClick. reset sets the three view fields back to null but leaves the click listeners
 * on their views.
 */
package com.ralrolia.blinddate.screens;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;

public class BDPersonalityTestResultActivity$$ViewInjector<T extends com.ralrolia.blinddate.screens.BDPersonalityTestResultActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_sliders, "field 'layout_sliders'");
    target.layout_sliders = (LinearLayout) finder.castView(view, R.id.layout_sliders, "field 'layout_sliders'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = (TextView) finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.imageHeader, "field 'profileImage'");
    target.profileImage = (ImageView) finder.castView(view, R.id.imageHeader, "field 'profileImage'");
    view = finder.findRequiredView(source, R.id.button_close, "method 'buttonBackClick'");
    // DebouncingOnClickListener drops extra clicks that come in quick succession, so one tap
    // cannot close the screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.buttonBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_matches, "method 'buttonMatchesClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.buttonMatchesClick();
      }
    });
  }

  /**
   * Only the field references are cleared. The listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.layout_sliders = null;
    target.description = null;
    target.profileImage = null;
  }
}
