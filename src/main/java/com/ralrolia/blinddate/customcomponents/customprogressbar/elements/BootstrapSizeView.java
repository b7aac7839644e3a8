/*
 * Declares views sized by a DefaultBootstrapSize value or a pixel float, and reporting that size.
 */
package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

public interface BootstrapSizeView {
  String KEY = "BootstrapSizeView";

  void setBootstrapSize(DefaultBootstrapSize dpDimension);

  void setBootstrapSize(float pixelSize);

  float getBootstrapSize();
}
