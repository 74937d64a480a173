package com.elrivo.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws one marker for an Address and reports taps on it to an optional listener.
 */
public class MapOverlay extends Overlay 
{
	private GeoPoint _pt;
	private Context _context;
	private ClickListener _clickListener;
	private Address _address;
	
	public interface ClickListener
	{
		void onClick(Address address);
	}
	
	public MapOverlay(Context context, GeoPoint pt, Address address) 
	{
		_pt = pt;
		_context = context;
		_address = address;
	}
	
	public void setOnClickListener(ClickListener clickListener)
	{
		_clickListener = clickListener;
	}

    public boolean draw(Canvas canvas, MapView mapView, 
    boolean shadow, long when) 
    {
        super.draw(canvas, mapView, shadow);                   

        //---translate the GeoPoint to screen pixels---
        Point screenPts = new Point();
        mapView.getProjection().toPixels(_pt, screenPts);

        //---add the marker---
        Bitmap bmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.place);            
        // Drawn 50 pixels above the point, with the bitmap's left edge at the point's x.
        canvas.drawBitmap(bmp, screenPts.x,screenPts.y-50, null);         
        // Returning true asks the map for another immediate redraw.
        return true;
    }

    @Override
    public boolean onTap(GeoPoint pt, MapView mapView) 
    {
        // Only a tap on the marker, where draw places it, selects the address.
        Point marker = mapView.getProjection().toPixels(_pt, null);
        Point tap = mapView.getProjection().toPixels(pt, null);
        Bitmap bmp = BitmapFactory.decodeResource(_context.getResources(), R.drawable.place);
        if (_clickListener != null && new Rect(marker.x, marker.y - 50, marker.x + bmp.getWidth(), marker.y - 50 + bmp.getHeight()).contains(tap.x, tap.y)) 
        {
        	_clickListener.onClick(_address);
            // Consumes the tap so overlays after this one do not get it.
            return true;
        } 
        else 
        {
            // Without a listener, or off the marker, the tap falls through to default handling.
            return super.onTap(pt, mapView);
        }
    }
}
