/*
 * Hosts the medicine detail screen. launchActivity puts an edit flag and a medicine row id into
 * the intent extras. onCreate turns on the action bar's up arrow and chooses the "edit" or "new"
 * title from that flag, while MedicineDetailFragment reads the same extras from this activity's
 * intent to decide whether to load and update an existing row.
 */
package com.elrivo.rxreminder.medicine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class MedicineDetailActivity extends ActivityBase
{	
    /**
     * Extra keys: EDIT makes the fragment update an existing row instead of inserting one, and ID
     * names that row.
     */
    public static final String EDIT = "com.elrivo.rxreminder.MedicineDetailActivity.EDIT";
    public static final String ID = "com.elrivo.rxreminder.MedicineDetailActivity.ID";

    public static void launchActivity(Activity activity, boolean edit, long id)
    {
        Intent intent = new Intent(activity, MedicineDetailActivity.class);
        
        intent.putExtra(EDIT, edit);
        intent.putExtra(ID, id);

        activity.startActivity(intent);
    }

    private ActionBar _actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medicine_detail_activity_screen);        
        
        _actionBar = getSupportActionBar();

        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);

        // An intent with no extras, such as the one built by the add menu items elsewhere, gets
        // the "new" title; an absent EDIT key also reads as false.
        if(getIntent().getExtras()!=null && getIntent().getExtras().getBoolean(MedicineDetailActivity.EDIT))	
        	_actionBar.setTitle(R.string.edit_medicine);
        else
        	_actionBar.setTitle(R.string.new_medicine);
    }
}
