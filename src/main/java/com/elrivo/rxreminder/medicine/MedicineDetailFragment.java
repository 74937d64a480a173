/*
 * Creates a new medicine row or edits an existing one through the content provider. In edit mode
 * onCreateView starts a LOAD task, whose run() reads the row into fields. onRunCompleted then
 * copies those fields into the views and only afterwards starts the units loader, so _unitId is
 * known when onLoadFinished selects the saved unit. Saving validates the inputs and then runs a
 * SAVE task that inserts or updates; on completion the screen closes. _save holds the task in
 * flight, which blocks a second save until onRunCompleted clears it.
 */
package com.elrivo.rxreminder.medicine;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.U;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

public class MedicineDetailFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun
{	
    private EditText etName;
    private EditText etNotes;
    private EditText etHowMuch;
    private EditText etCurrentQuantity;
    private EditText etMinimumLevel;
    private Spinner spWhen;
    private Spinner spUnit;

    /**
     * Set from the EDIT extra; it chooses update over insert and turns on unit preselection in
     * onLoadFinished.
     */
    private boolean _edit;
    /**
     * Makes the saved unit get selected only on the first units load, so later cursor deliveries
     * do not override the user's choice.
     */
    private boolean _unitSet;
    private long _id;
    /**
     * These values are filled by the LOAD branch of run() and stay here until onRunCompleted
     * writes them into the views.
     */
    private long _unitId;
    private String _name;
    private String _notes;
    private double _howMuch;
    private double _currentQuantity;
    private double _minimumLevel;
    private int _when;

    private SimpleCursorAdapter _adapter;

    private final static int UNITS_LOADER_ID = 1;

    /**
     * The task in flight, or null. save() refuses to start while it is set, and onRunCompleted
     * resets it.
     */
    private GenericProgressAsyncTask _save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.medicine_detail_fragment_screen, container, false);
        
        etName = (EditText) view.findViewById(R.id.etName);
        etHowMuch = (EditText) view.findViewById(R.id.etHowMuch);
        etNotes = (EditText) view.findViewById(R.id.etNotes);
        etCurrentQuantity = (EditText) view.findViewById(R.id.etCurrentQuantity);
        etMinimumLevel = (EditText) view.findViewById(R.id.etMinimumLevel);
        spUnit = (Spinner) view.findViewById(R.id.spUnit);    
        spWhen = (Spinner) view.findViewById(R.id.spWhen);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), 
        		R.array.when_to_take, 
                android.R.layout.simple_spinner_item);        
        
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        spWhen.setAdapter(adapter);

        // A task still held from before this view was built is pointed at this fragment again, so
        // its callbacks reach the current views.
        if(_save != null)
        	_save.setRun(this);

        if(getActivity().getIntent().getExtras() != null &&
        		getActivity().getIntent().getExtras().
        			getBoolean(MedicineDetailActivity.EDIT))
        {
        	_edit = true;

        	_id = getActivity().getIntent().getExtras().getLong(MedicineDetailActivity.ID);

        	// token 3: load the medicine's data
        	_save = new GenericProgressAsyncTask((ActivityBase)getActivity(), this, getString(R.string.message_loading), Token.LOAD);
        	// The units loader is deliberately not started here; onRunCompleted starts it after
        	// the row is read, so onLoadFinished can match _unitId.
        	_save.execute((Void[])null);
        }
        else
        	startLoaders();

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.medicine_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch(item.getItemId()) 
        {
        case R.id.menu_medicine_detail_save:
            save();

            break;  
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * If a loader with this id already exists, restartLoader is used instead of initLoader so the
     * units query runs again rather than reusing the old result. The adapter starts without a
     * cursor and shows each unit's name; onLoadFinished swaps the cursor in.
     */
    private void startLoaders()
    {
        String[] from = {"name"};
        int[] to = {android.R.id.text1};

        Loader<Cursor> loader = getLoaderManager().getLoader(UNITS_LOADER_ID);	        	

        if(loader == null) // loader hasn't started yet
            getLoaderManager().initLoader(UNITS_LOADER_ID, null, this);
        else
            getLoaderManager().restartLoader(UNITS_LOADER_ID, null, this);

        _adapter = new SimpleCursorAdapter(getActivity(), 
                android.R.layout.simple_spinner_item, 
                null, 
                from, 
                to, 
                0);

        _adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        spUnit.setAdapter(_adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {	                       
        // _id is projected because the cursor adapter needs that column, and onLoadFinished
        // compares it with _unitId.
        String[] projection = {"_id", "name"};

        return new CursorLoader(getActivity(), 
                Table.Unit.CONTENT_URI, 
                projection, 
                null, 
                null, 
                null);
    }


    /**
     * Swaps in the units cursor. In edit mode, the first time only, it scans the spinner rows for
     * the one whose _id equals _unitId and selects it without animation. For example, with unit
     * ids 4, 7, 9 and _unitId 7, position 1 is selected. If nothing matches, the default selection
     * stays and _unitSet still becomes true.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {	            
        _adapter.swapCursor(data);

        if(_edit && !_unitSet)
        {
        	for(int i=0; i < spUnit.getCount(); i++)
        	{
        		Cursor cursor = (Cursor)spUnit.getItemAtPosition(i);

        		if(_unitId == 
        				cursor.getLong(cursor.getColumnIndex("_id")))
        		{
        			spUnit.setSelection(i, false);
        			break;
        		}
        	}

        	_unitSet = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {			
    	// Drops the adapter's cursor when the loader's data is reset.
    	_adapter.swapCursor(null);
    }	

    /**
     * Does each task's work. LOAD queries one medicine by appending _id to the medicine URI. SAVE
     * reads the spinners and text fields and writes a row.
     */
    @Override
    public void run(int token) 
    {		
		switch(token)
		{
			case Token.LOAD: // load data
					
		    	Cursor c = 
		    			getActivity().
		    				getContentResolver().
		    					query(Uri.withAppendedPath(Table.Medicine.CONTENT_URI, 
		    							U.toString(_id)), 
		    							new String[]
		    							{ 	
									    "name",
									    "notes", 
									    "how_much",
									    "unit_id", 
									    "when_to_take", 		    			                    
		    			                "_id",
		    			                "current_quantity",
		    			                "minimum_level"
		    			                },	 
					    			null, 
					    			null, 
					    			null);
		    	
		    	// Only the first row is read. If the query returns no row, the fields keep their
		    	// current values.
		    	if(c.moveToNext())
		    	{
		    		_name = c.getString(c.getColumnIndex("name"));
		    		_notes = c.getString(c.getColumnIndex("notes"));
		    		_howMuch = c.getDouble(c.getColumnIndex("how_much"));
		    		_unitId = c.getLong(c.getColumnIndex("unit_id"));
		    		_when = c.getInt(c.getColumnIndex("when_to_take"));
		    		_currentQuantity = c.getDouble(c.getColumnIndex("current_quantity"));
		    		_minimumLevel  = c.getDouble(c.getColumnIndex("minimum_level"));
		    	}
		    	
		    	c.close();
		    	
		    	break;
	    	
			case Token.SAVE: // save
			
				// The selected item of a cursor-backed spinner is the units cursor moved to that
				// row, so its _id column is the chosen unit's id.
				Cursor cursor = (Cursor)spUnit.getSelectedItem();
				
				long unitId = 
						cursor.getLong(cursor.getColumnIndex("_id"));
				
				// The list position itself is stored as when_to_take; LOAD restores it with
				// setSelection using the same index.
				int whenToTake = spWhen.getSelectedItemPosition();
				
				// save() starts SAVE only after validate() has passed V.isDouble for this field
				// and minimum level.
				double currentQuantity = 
					Double.parseDouble(etCurrentQuantity.getText().toString());
				
				double minimumLevel = 
					Double.parseDouble(etMinimumLevel.getText().toString());
				
				// An update targets the row URI with _id appended, while an insert posts to the
				// table URI.
				if(_edit)				
				{
					getActivity().
						getContentResolver().
							update(Uri.withAppendedPath(Table.Medicine.CONTENT_URI, 
													Long.toString(_id)),
									Table.Medicine.createValues(etName.getText().toString(), 
															etHowMuch.getText().toString(), 
															unitId, 
															whenToTake, 
															etNotes.getText().toString(),
															currentQuantity,
															minimumLevel),													
									null, 
									null);
				}
				else
				{
					getActivity().
						getContentResolver().
							insert(Table.Medicine.CONTENT_URI, 
									Table.Medicine.createValues(etName.getText().toString(), 
															etHowMuch.getText().toString(), 
															unitId, 
															whenToTake, 
															etNotes.getText().toString(),
															currentQuantity,
															minimumLevel));
				}
				
				break;
			
			default:
				
				break;
		}
	}

    @Override
    public void onRunCompleted(int token) 
    {		
		switch(token)
		{
			case Token.SAVE: // save
			
				getActivity().finish();

				T.s(getActivity(),R.string.message_medicine_saved);
				
				break;
				
			case Token.LOAD: // load data
				
				etName.setText(_name);
				etNotes.setText(_notes);
				// The numbers are shown in Double.toString form, so a stored 2 appears as "2.0".
				etHowMuch.setText(Double.toString(_howMuch));
				spWhen.setSelection(_when);
				etCurrentQuantity.setText(Double.toString(_currentQuantity));
				etMinimumLevel.setText(Double.toString(_minimumLevel));
				
				startLoaders();
				
				break;
				
			default:
				
				break;
		}
		
		// Clearing the field lets save() start another task.
		_save = null;
	}
    
    @Override
    public void onPreExecute(int token) 
    {

	}

    /**
     * Checks name, how much, current quantity and minimum level in that order. It stops at the
     * first failure, showing a message that names the field, and returns true only when every
     * check passes; notes are not checked. For example, an empty name together with a non-numeric
     * how much shows only the missing-name message.
     */
    private boolean validate()
    {
		boolean valid = false;
		
		if(V.isTextEmpty(etName))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_missing),
			 			getString(R.string.name))); 
    	else if(V.isTextEmpty(etHowMuch))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_missing),
						getString(R.string.how_much))); 
    	else if(!V.isDouble(etHowMuch))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_incorrect_number),
						getString(R.string.how_much)));
    	else if(V.isTextEmpty(etCurrentQuantity))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_missing),
						getString(R.string.current_quantity))); 
    	else if(!V.isDouble(etCurrentQuantity))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_incorrect_number),
						getString(R.string.current_quantity))); 
    	else if(V.isTextEmpty(etMinimumLevel))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_missing),
						getString(R.string.minimum_level))); 
    	else if(!V.isDouble(etMinimumLevel))
    		T.s(getActivity(),
				String.format(getString(R.string.message_field_incorrect_number),
						getString(R.string.minimum_level))); 

		else valid = true;

		return valid;
	}

    /**
     * A press is ignored while a task is held in _save or while validation fails.
     */
    private void save()
    {
    	if(_save == null && validate())
    	{
    		_save = 
    			new GenericProgressAsyncTask((ActivityBase)getActivity(),
    									this, 
    									getString(R.string.message_saving), 
    									Token.SAVE);

    		_save.execute((Void[])null);
    	}
    }
    
    @Override
    public void onDestroy()
    {       
    	// Detaches the task so that it does not call back into this destroyed fragment if it
    	// finishes later.
    	if(_save != null)
    		_save.setRun(null);
    	
        super.onDestroy();
    }
}
