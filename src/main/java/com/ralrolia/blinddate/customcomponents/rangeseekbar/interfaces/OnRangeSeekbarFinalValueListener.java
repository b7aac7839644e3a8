/*
 * Callback that receives a range seek bar's final lower and upper values.
 */
package com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {

    void finalValue(Number minValue, Number maxValue);
}
