/*
 * Shows every reminder by name from the reminders content provider through a loader, opening a
 * tapped one in ReminderDetailActivity. A long press, or a launch with the DELETE extra, switches
 * to delete mode: the list is rebuilt with multiple choice and a contextual action mode shows how
 * many rows are checked. Its delete item starts a GenericProgressAsyncTask with this fragment as
 * the runner, whose run removes the checked reminders and their instances, reschedules the next
 * alarm and refreshes the widget. onRunCompleted ends the action mode, which leaves delete mode
 * and, for a delete-only launch, finishes the activity.
 */
package com.elrivo.rxreminder;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.FragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.rxreminder.alarm.ScheduleAlarm;
import com.elrivo.rxreminder.contentprovider.Table;
import com.elrivo.rxreminder.widget.RxWidgetProvider;

/**
 * Displays a List of reminders in which a reminder can be added, edited and deleted.
 */
public class RemindersFragment extends FragmentBase implements ActionMode.Callback,
        LoaderManager.LoaderCallbacks<Cursor>, GenericAsyncTaskRun {

    /**
     * Non-null only while the contextual bar is shown; the click handler uses it to tell delete
     * mode from normal taps.
     */
    private ActionMode _actionMode;
    
    /**
     * CLASS_NAME used only for logging
     */
    private static final String CLASS_NAME = RemindersFragment.class.getName();

    /**
     * True while the list shows reminders with multiple choice for deleting.
     */
    private boolean _deleteMode;

    /**
     * Adapter which provides data to {@link #lvListView}
     */
    private SimpleCursorAdapter _adapter;
    
    /**
     * Id for the reminders loader.
     */
    private static final int REMINDERS_LOADER_ID = 1;
    
    /**
     * True if {@link RemindersActivity} is launched in delete mode. In order to launch
     * {@link RemindersActivity} in delete mode, it should be launched with intent
     * with {@link RemindersActivity#DELETE} set to true.
     */
    private boolean _activityStartedForDeletingReminders;
    
    /**
     * List put on the screen.
     */
    private ListView lvListView;
        
    /**
     * Format string for the action mode title, fetched each time the view is created.
     */
    private String _selectedString;

    /**
     * The delete task, kept so it can be pointed at this fragment again or cut loose in onDestroy.
     */
    private GenericProgressAsyncTask _task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_selectedString = getString(R.string.selected);
    	View v = inflater.inflate(R.layout.list_view_layout, container, false);
    	lvListView = (ListView)v.findViewById(R.id.lvListView);
    	TextView tvEmptyView = (TextView)v.findViewById(android.R.id.empty);
    	tvEmptyView.setText(R.string.no_reminders);
    	lvListView.setEmptyView(v.findViewById(android.R.id.empty));

        // A task started before the view was recreated is given this instance as its runner again.
        if(_task != null) {
            _task.setRun(this);
        }

        if(getActivity().getIntent().getExtras() != null) {
            if(getActivity().getIntent().getExtras().
                    getBoolean(RemindersActivity.DELETE)) {
                Log.i(CLASS_NAME, "RemindersACtivity launched in delete action mode.");
                _activityStartedForDeletingReminders = true;
                _deleteMode = true;
                // Set before startLoaders below, which reads _deleteMode to choose the
                // multiple-choice layout.
                startActionMode();
            }
        }
        
        lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
	                    long id) {
	                // Only the first long press enters delete mode; later ones while it is active
	                // do nothing.
	                if (!_deleteMode) {
	                    deleteMode(true);
	                    startActionMode();
	                }
	                return false;
	            }
        	});

        lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // In action mode the list itself toggles the tapped row, so this only refreshes
                // the title; e.g. three checked rows format the selected string with 3, and none
                // clears the title.
                if (_actionMode != null) {
                    long checkedItemIds[] = lvListView.getCheckedItemIds();
                    long noOfItemsSelected = checkedItemIds.length;

                    if (0L == noOfItemsSelected) {
                        _actionMode.setTitle("");
                    } else {
                        _actionMode.setTitle(String.format(_selectedString, Long.toString(noOfItemsSelected)));
                    }
                } else {
                    Log.i(CLASS_NAME, "Opening reminder in edit mode.");
                    // The adapter returns its cursor moved to this position, so _id is read from
                    // the tapped row.
                    Cursor c = (Cursor) _adapter.getItem(position);
                    long reminderId = c.getLong(
                            c.getColumnIndex("_id"));
                    ReminderDetailActivity.launchActivity(
                            getActivity(), reminderId, true);
                }
            }
        });
        startLoaders();
    	return v;
    }
    
    /**
     * The Sherlock activity calls the ActionMode.Callback methods below on this fragment.
     */
    private void startActionMode() {
        _actionMode =
                getSherlockActivity().startActionMode(this);
    }


    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.contextual, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean retValue = true;
        switch (menuItem.getItemId()) {
            case R.id.contextual_delete:
                // Token 2 is not checked by any of the callbacks in this fragment.
                _task = new GenericProgressAsyncTask((ActivityBase) getActivity(),this,
                        getString(R.string.message_deleting),2);

                _task.execute((Void[]) null);
                break;

            default:
                retValue = false;
                break;
        }
        return retValue;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Runs however the mode ends, including from onRunCompleted, so the list goes back to
        // single-choice rows.
        deleteMode(false);
        _actionMode = null;
        // A delete-only launch has nothing else to show, so the activity closes.
        if(_activityStartedForDeletingReminders) {
            getActivity().finish();
        }
    }

    /**
     * Starts all the loaders for this class.
     */
    private void startLoaders() {
        Log.i(CLASS_NAME, "Starting loader for reminders.");
        String[] from = {
                "name",
        };

        int[] to = {
                android.R.id.text1
        };

        //Starting loader for reminders.
        Loader<Cursor> loader = getLoaderManager().getLoader(REMINDERS_LOADER_ID);
        // An existing loader is restarted so a new query arrives for the adapter built below,
        // which starts with a null cursor and gets its data in onLoadFinished.
        if(loader==null) {
            getLoaderManager().initLoader(REMINDERS_LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(REMINDERS_LOADER_ID, null, this);
        }

        // Delete mode needs the multiple-choice row layout and choice mode so rows can be checked
        // and getCheckedItemIds returns their ids.
        if(_deleteMode) {
            _adapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_multiple_choice, null, from, to, 0);
            lvListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        } else {
            _adapter = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, null, from, to, 0);
            
        }
        lvListView.setAdapter(_adapter);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                "_id",
                "name",
                "end_date",
                "frequency",
                "medicines",
                "patient_id",
                "start_date",
                "time",
                "multiplier"
        };
        // No selection or sort order is given, so all reminders are loaded; _id must be in the
        // projection because the cursor adapter uses it for item ids.
        return new CursorLoader(getActivity(), Table.Reminder.CONTENT_URI, projection, null, null,null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, leaving that to the loader.
        _adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        _adapter.swapCursor(null);
    }

    /**
     * Starts or stops delete mode in {@link RemindersFragment}
     * @param enable
     *  if true activates {@link #_deleteMode} else false
     */
    private void deleteMode(boolean enable) {
        // Rebuilds the adapter through startLoaders so the row layout matches the new mode.
        _deleteMode = enable;
        startLoaders();
    }

    @Override
    public void run(int token) {

        //TODO: deletes could be done in one transaction with a content provider applyBatch.
        long ids[] = lvListView.getCheckedItemIds();
        // Each checked id is a reminder's _id, since the cursor adapter uses that column as item
        // id; e.g. two ids mean two reminder deletes and up to two instance deletes.
        for(long cId : ids) {
            String stringId = Long.toString(cId);
            int reminderRowsDeleted = getActivity().getContentResolver()
                    .delete(Uri.withAppendedPath(Table.Reminder.CONTENT_URI, stringId), null, null);
            // Instances are removed only when the reminder row was actually deleted.
            if(reminderRowsDeleted>0) {
                // Also remove the instances belonging to the deleted reminder.
                getActivity().getContentResolver()
                        .delete(Table.ReminderInstance.CONTENT_URI, String.format("%s=?","reminder_id"),
                                new String[]{stringId});
            }
        }
        // Alarm rescheduling and the widget update run once after the loop, and only when at least
        // one row was checked.
        if(ids.length>0) {
            ScheduleAlarm.scheduleNextAlarm(getActivity().getApplicationContext());
            RxWidgetProvider.sendAppWidgetUpdateBroadcast(getActivity());
        }
    }

    @Override
    public void onRunCompleted(int token) {

        if (_actionMode != null) {
            // Finishing triggers onDestroyActionMode, which resets the list and may close the
            // activity.
            _actionMode.finish();
        }
    }
    @Override
    public void onPreExecute(int token) {
    }

    @Override
    public void onDestroy() {
        if (_task != null) {
            // Detaches the fragment so the task no longer calls back into it after destruction.
            _task.setRun(null);
        }
        super.onDestroy();
    }
}
