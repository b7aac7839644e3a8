/*
 * Declares views whose BootstrapBrand can be set and read; KEY is a fixed string constant.
 */
package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

import android.support.annotation.NonNull;

public interface BootstrapBrandView {
  String KEY = "BootstrapBrandView";

  void setBootstrapBrand(@NonNull BootstrapBrand brand);

  @NonNull BootstrapBrand getBootstrapBrand();
}
