/*
 * Lists medicines that are not deleted in a multiple-choice list, loaded through a raw SQL query.
 * Each time the loader delivers a cursor, rows whose ids came in the launching intent are checked.
 * The accept action returns the checked ids as an OK result and closes the screen, and the add
 * action opens the detail screen in new mode.
 */
package com.elrivo.rxreminder.medicine;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.FragmentBase;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.contentprovider.Table;

public class MedicineSelectionFragment extends FragmentBase 
								implements LoaderManager.LoaderCallbacks<Cursor>
{	
    private ListView lvListView;

    private SimpleCursorAdapter _adapter;

    private final static int MEDICINES_LOADER_ID = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {    	
        View view = inflater.inflate(R.layout.list_view_layout, container, false);
        
        lvListView = (ListView) view.findViewById(R.id.lvListView);
        
        ((TextView)view.findViewById(android.R.id.empty)).setText(R.string.no_medicines);
        
        lvListView.setEmptyView(view.findViewById(android.R.id.empty));
        
        startLoaders();
        
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.medicine_selection, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch(item.getItemId()) 
        {
        case R.id.menu_medicine_selection_add_medication:
            
            // No extras are set, so the detail screen opens in new mode.
            Intent intent = new Intent(getActivity(), MedicineDetailActivity.class);
            startActivity(intent);

            break;

            case R.id.menu_medicine_selection_accept:

            	intent = new Intent();
            	// getCheckedItemIds returns the _id values of the checked rows, because the cursor
            	// adapter takes its item ids from the _id column.
            	intent.putExtra(MedicineSelectionActivity.MEDICINES, 
            			lvListView.getCheckedItemIds());            	
            	
            	getActivity().setResult(Activity.RESULT_OK, intent);
            	
            	getActivity().finish();
            	
                break;
                
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Starts the medicines loader and binds an adapter that shows each name with a check box;
     * multiple-choice mode lets any number of rows be checked.
     */
    private void startLoaders()
    {
        String[] from = {"name"};
        int[] to = {android.R.id.text1};

        getLoaderManager().initLoader(MEDICINES_LOADER_ID, null, this);

        _adapter = new SimpleCursorAdapter(getActivity(), 
                android.R.layout.simple_list_item_multiple_choice, 
                null, 
                from, 
                to, 
                0);

        lvListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);        
        lvListView.setAdapter(_adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {	
    	// Produces SELECT a._id AS _id, a.name AS name FROM medicine AS a, unit AS b WHERE
    	// a.unit_id = b._id AND a.deleted = 0 ORDER BY a.name. The join leaves out any medicine
    	// whose unit_id matches no unit row, and aliasing _id keeps the column the adapter and
    	// getCheckedItemIds rely on.
    	String command = String.format("SELECT a.%s AS %s, a.%s AS %s FROM %s AS a, %s AS b " +
				"WHERE a.%s = b.%s AND a.%s = 0 ORDER BY a.%s",
				BaseColumns._ID, BaseColumns._ID, "name", "name",
				"medicine", "unit", "unit_id", BaseColumns._ID, "deleted", 
				"name");

		// The whole SQL is passed in the selection argument to the raw-query URI; the projection
		// is null because the statement names its own columns.
		return new CursorLoader(getActivity(),
				Table.PATH_RAW_QUERY_URI,
				null,
				command,
				null,
				null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {	            
        _adapter.swapCursor(data);

        // Each requested id is matched against the list rows and its row is checked; ids with no
        // row are skipped. For example, requested ids {3, 8} against rows with ids 2, 3, 5 check
        // position 1 only.
        long[] medicineIds = 
        		getActivity().
        			getIntent().
        				getLongArrayExtra(MedicineSelectionActivity.MEDICINES);
        
        if(medicineIds != null)
        {
        	for(long id:medicineIds)
        	{
        		for(int i=0; i<lvListView.getCount(); i++)
        		{
        			Cursor cursor = (Cursor)lvListView.getItemAtPosition(i);

        			long tmpId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

        			if(tmpId == id)
        			{
        				lvListView.setItemChecked(i, true);
        				break;
        			}
        		}
        	}
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {			
        _adapter.swapCursor(null);
    }	
}
