/*
 * Callback that receives a single seek bar value as it changes.
 */
package com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces;

public interface OnSeekbarChangeListener {

    void valueChanged(Number value);
}
