/*
 * Callback that receives a single seek bar's final value.
 */
package com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {

    void finalValue(Number value);
}
