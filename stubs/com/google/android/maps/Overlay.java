/*
 * Stand-in for the Google Maps add-on's Overlay: something a MapView draws over the map and hands
 * taps to. By default it draws nothing and lets a tap pass.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns whether the overlay wants to be drawn again at once (the stand-in does not animate). */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true when the tap is handled, so that overlays below do not get it. */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
