/*
 * Hosts the top-level medicines screen. launchActivity starts it from any Context. onCreate sets
 * the layout and turns on the action bar's up arrow and the medicines title. The options menu
 * opens the detail screen in new mode or opens the refill log, and any other item goes to the
 * superclass.
 */
package com.elrivo.rxreminder.medicine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class MedicinesActivity extends ActivityBase
{	
	public static void launchActivity(Context context)
	{
		Intent medicinesIntent = new Intent(context, MedicinesActivity.class);
		context.startActivity(medicinesIntent);
	}
	
    private ActionBar _actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medicines_activity_screen);        
        
        _actionBar = getSupportActionBar();

        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);

        _actionBar.setTitle(R.string.medicines);	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.medicines, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Stays true for the two items handled here; other items take the superclass's answer.
        boolean result = true;

        switch(item.getItemId()) 
        {
            case R.id.menu_medicines_add_medication:
                
                // No extras are set, so MedicineDetailActivity treats this as a new medicine.
                Intent intent = new Intent(this, MedicineDetailActivity.class);
                startActivity(intent);

                break;

            case R.id.menu_medicines_refill_log:

                intent = new Intent(this, RefillLogActivity.class);
                startActivity(intent);

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
