/*
 * Stand-in for the Google Maps add-on's MapView. The map service is not rebuilt: the view keeps a
 * centre, a zoom and its overlays, draws the overlays on a plain background and hands a tap to the
 * overlays' onTap, topmost first, with the point tapped.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int BACKGROUND = 0xFFE8E4D8;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    /** The stand-in draws no zoom controls; the zoom is set through the controller. */
    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
            List<Overlay> current = new ArrayList<Overlay>(overlays);
            for (int i = current.size() - 1; i >= 0; i--) {
                if (current.get(i).onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
