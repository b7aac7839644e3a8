package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

/**
 * Preset sizes; each scales a view's default height.
 */
public enum DefaultBootstrapSize {
    SM(0.8f),
    MD(1.0f),
    LG(1.4f);

    private final float scaleFactor;

    DefaultBootstrapSize(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float scaleFactor() {
        return scaleFactor;
    }
}
