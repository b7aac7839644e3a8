/*
 * Connects the upload-photo screen's three clickable views to its handler methods.
 * ButterKnife.inject finds this class by the screen's class name and calls inject, which looks up
 * each view by ID and attaches a listener that forwards the click to the target.
 */
package com.ralrolia.blinddate.screens;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;

public class BDPersonalityTestUploadPhotoActivity$$ViewInjector<T extends BDPersonalityTestUploadPhotoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the quoted method, when the inflated layout lacks this ID,
    // so all three IDs must exist in the layout.
    view = finder.findRequiredView(source, R.id.button_upload_photo, "method 'buttonUploadPhotoClick'");
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // double tap starts only one picker.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.buttonUploadPhotoClick();
        }
      });
    view = finder.findRequiredView(source, R.id.button_back, "method 'buttonBackClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.buttonBackClick();
        }
      });
    view = finder.findRequiredView(source, R.id.layout_skip, "method 'buttonSkip'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.buttonSkip();
        }
      });
  }

  /**
   * There is nothing to clear, as no view fields are kept on the target.
   */
  @Override public void reset(T target) {
  }
}
