/*
 * Callback that receives a range seek bar's lower and upper values as they change.
 */
package com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {

    void valueChanged(Number minValue, Number maxValue);
}
