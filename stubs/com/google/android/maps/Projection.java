/*
 * Stand-in for the Google Maps add-on's Projection: turns points into the MapView's pixels and back,
 * Web Mercator around the view's centre, 256 pixels for the world at zoom 0.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Projection is a class here whose fromPixels is package-private, so only this package can
     * call it, unlike the add-on, where Projection is an interface and fromPixels is public.
     */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(in) - worldX(mapView.center) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in) - worldY(mapView.center) + mapView.getHeight() / 2.0);
        return out;
    }

    GeoPoint fromPixels(int x, int y) {
        double size = worldSize();
        double wx = x - mapView.getWidth() / 2.0 + worldX(mapView.center);
        double wy = y - mapView.getHeight() / 2.0 + worldY(mapView.center);
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
    }

    private double worldSize() {
        return 256.0 * (1 << mapView.zoom);
    }

    private double worldX(GeoPoint p) {
        return (p.longitudeE6 / 1e6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, p.latitudeE6 / 1e6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }
}
