// Stand-in for Google Maps' UiSettings: the map's controls and gestures, kept only.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControls = true;
    private boolean mMyLocationButton = true;
    private boolean mCompass = true;
    private boolean mRotateGestures = true;
    private boolean mIndoorLevelPicker = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGestures = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        mIndoorLevelPicker = enabled;
    }
}
