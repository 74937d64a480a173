/*
 * Map screen that geocodes the text in the search field and lets the user pick a result, returning
 * it to the caller. The Search button starts a GenericAsyncTask with this activity as callback,
 * and run asks Geocoder for at most one match. onRunCompleted clears the map overlays, adds a
 * MapOverlay marker per result, and centres on the first one at zoom 15. Tapping a marker sets
 * RESULT_OK with the Address under LOCATION and finishes.
 */
package com.elrivo.commons;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.utility.T;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class LocationPickMapActivity extends SherlockMapActivity implements 
	GenericAsyncTaskRun, View.OnClickListener
{

	public static final String PICK_LOCATION_ACTION = "com.elrivo.commons.action.PICK_LOCATION";
	/**
	 * Result extra key for the chosen Address, stored as a Parcelable.
	 */
	public static final String LOCATION = "com.elrivo.commons.LocationPickMapActivity.LOCATION";	
	/**
	 * Private key; callers supply it only through getDataBundle.
	 */
	private final static String TITLE = "com.elrivo.commons.LocationPickMapActivity.TITLE";
	
	private MapView mvLocation; 
	private GenericAsyncTask _searchTask;
	private EditText etSearch;
	private List<Address> _searchResult;
	
	/**
	 * Returns extras for the starting Intent; the title replaces the default pick_location title.
	 */
	public static Bundle getDataBundle(String title)
	{
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		return bundle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_pick_map_screen);
		mvLocation = (MapView)findViewById(R.id.mvLocation);	
		mvLocation.setBuiltInZoomControls(true);
		
		etSearch = (EditText)findViewById(R.id.etSearchText);
		
		ActionBar _actionBar = getSupportActionBar();
		_actionBar.setDisplayHomeAsUpEnabled(true);
		_actionBar.setDisplayUseLogoEnabled(false);
		
		Bundle extras = getIntent().getExtras();
		// The default title is set first so it stays when no TITLE extra is present.
		_actionBar.setTitle(R.string.pick_location);
		
		if(extras != null && extras.containsKey(TITLE))
		{
			_actionBar.setTitle(extras.getString(TITLE));
		}
		
		((Button)findViewById(R.id.btnSearch)).setOnClickListener(this);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button.
            case android.R.id.home:
                // Finishes without setResult, so the caller receives RESULT_CANCELED and no data.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected boolean isRouteDisplayed() {
		
		// MapActivity requires this; the map shows markers only, no route.
		return false;
	}

	@Override
	public void onPreExecute(int token) {
		
	}

	@Override
	public void run(int token) 
	{
		try
		{
			// Cleared first, so a failed lookup leaves null and onRunCompleted reports no results
			// instead of showing the previous search.
			_searchResult = null;
			
			Geocoder geocoder = new Geocoder(getApplicationContext());
			// With maxResults 1 the list holds zero or one address, and any exception, such as an
			// IO failure from the geocoding service, is printed and swallowed.
			_searchResult = geocoder.getFromLocationName(
					etSearch.getText().toString(), 1);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRunCompleted(int token) 
	{
		List<Overlay> overlays = mvLocation.getOverlays();
		// Old markers go even when the new search finds nothing.
		overlays.clear();
		
		if(_searchResult == null || _searchResult.size() == 0)
		{
			// With no results the method passes no_results_found to T.s and returns, leaving the
			// map without markers.
			T.s(this, R.string.no_results_found);
			return;
		}
		
		for(Address result: _searchResult)
		{
			// GeoPoint takes microdegrees, so latitude 52.520008 becomes 52520008; the cast
			// truncates toward zero, dropping anything below one microdegree.
			GeoPoint pt = new GeoPoint(
		        (int)(result.getLatitude() * 1000000),
		        (int)(result.getLongitude() * 1000000)
		    );
			
			MapOverlay overlay = new MapOverlay(this, pt, result);
			overlay.setOnClickListener(_clickListener);
			overlays.add(overlay);
		}
		
		// Reached only with at least one result, so get(0) is in range.
		GeoPoint pt = new GeoPoint(
	        (int)(_searchResult.get(0).getLatitude() * 1000000),
	        (int)(_searchResult.get(0).getLongitude() * 1000000)
	    );
		
		mvLocation.getController().setZoom(15);
		mvLocation.getController().setCenter(pt);
		
		mvLocation.invalidate();
	}
	
	@Override
	public void onClick(View arg0) 
	{
		if(arg0.getId() == R.id.btnSearch)
		{
			// Token 1 is not checked by run or onRunCompleted; each click starts a new task and
			// replaces the reference in _searchTask.
			_searchTask = new GenericAsyncTask(this, 1);
        	_searchTask.execute((Void[])null);
		}
	}
	
	/**
	 * Initialised when the instance is constructed, before onCreate, so it is set by the time
	 * markers are created.
	 */
	private MapOverlay.ClickListener _clickListener = 
			new MapOverlay.ClickListener() 
	{
		
		@Override
		public void onClick(Address address) 
		{
			Intent data = new Intent();
			data.putExtra(LOCATION, address);
			setResult(RESULT_OK, data);
			finish();
		}
	};
}
