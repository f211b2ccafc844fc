// Stand-in for Google Maps' BitmapDescriptor: a marker image, here the default pin in one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    /** Hue of the default marker in degrees (BitmapDescriptorFactory.HUE_*). */
    public float getHue() {
        return mHue;
    }
}
