/*
 * Declares views that report and set whether they are rounded.
 */
package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

public interface RoundableView {
  String KEY = "Roundable";

  boolean isRounded();

  void setRounded(boolean rounded);
}
