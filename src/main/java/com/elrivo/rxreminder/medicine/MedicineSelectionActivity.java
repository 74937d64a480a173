/*
 * Hosts the medicine picker screen with an up arrow and the medicines title. MEDICINES is the
 * extra key for a long array of medicine ids: the picker's fragment reads it from the launching
 * intent to pre-check rows and returns the checked ids under the same key.
 */
package com.elrivo.rxreminder.medicine;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.elrivo.commons.ActivityBase;
import com.elrivo.rxreminder.R;

public class MedicineSelectionActivity extends ActivityBase
{	
    public static final String MEDICINES = "com.elrivo.rxreminder.MedicineSelectionActivity.MEDICINES";

    private ActionBar _actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medicine_selection_activity_screen);        
        
        _actionBar = getSupportActionBar();

        _actionBar.setDisplayHomeAsUpEnabled(true);
        _actionBar.setDisplayUseLogoEnabled(false);

        _actionBar.setTitle(R.string.medicines);	
    }
}
