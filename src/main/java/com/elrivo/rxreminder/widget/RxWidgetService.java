/*
 * A service that fills the widgets: it queries the next pending reminder instances through the
 * content provider and pushes one RemoteViews to each widget of RxWidgetProvider. onStart saves
 * any widget ids from the intent and runs a GenericAsyncTask with this service as its callbacks.
 * run does the query and the widget updates, and onRunCompleted stops the service.
 */
package com.elrivo.rxreminder.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrivo.commons.GenericAsyncTask;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.ReminderDetailActivity;
import com.elrivo.rxreminder.ReminderNotificationActivity;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

public class RxWidgetService extends Service implements GenericAsyncTaskRun {
	
	private static final String PATIENT_NAME = "PATIENT_NAME";
	
    private static final String CLASS_NAME = RxWidgetService.class.getName();
    
    /**
     * Replaced on each start whose intent carries the extra; otherwise it keeps the value from an
     * earlier start.
     */
    private int[] _widgetIdsFromIntent;
    private GenericAsyncTask _task;
    
	@Override
	public void onStart(Intent intent, int startId) {
		// if for some reason getting the ids from appWidgetManager fails,
		// we take this one
		if(null != intent && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
			_widgetIdsFromIntent = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		
		_task = new GenericAsyncTask(this, 3);
		_task.execute((Void[]) null);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onPreExecute(int token) {		
	}

	@Override
	public void run(int token) {
		Log.i (CLASS_NAME, "Updating widgets.");
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
        Context context = getApplicationContext();
        Calendar calendar = Calendar.getInstance();
        ContentResolver contentResolver = context.getContentResolver();
        
        // Joins reminder_instance (a), reminder (b) and patient (c) for instances whose done
        // column equals STATUS_DEFAULT and whose alarm_date is at or after now in milliseconds.
        // Rows come earliest first, at most five, with the instance id, the alarm date as date,
        // the reminder name and medicines, and the patient name under PATIENT_NAME.
        String sql = String.format("SELECT a.%s AS %s, a.%s AS %s, c.%s AS %s, b.%s AS %s, b.%s as %s" +
        		" FROM %s AS a, %s As b, %s AS c" +
        		" WHERE a.%s = %s AND a.%s = b.%s AND b.%s = c.%s AND a.%s >= %s" +
        		" ORDER BY a.%s,a.%s LIMIT 5", 
                        "_id", "_id", "alarm_date", "date", "name", PATIENT_NAME, 
                        "name", "name", "medicines", "medicines", 
                        "reminder_instance", "reminder", "patient", 
                        "done", Integer.toString(Table.ReminderInstance.STATUS_DEFAULT), "reminder_id", "_id", 
                        "patient_id", "_id", "alarm_date", Long.toString(calendar.getTimeInMillis()), 
                        "alarm_date", "date"); 
        // The whole SQL statement is passed as the selection string to the provider's rawQuery
        // path.
        Cursor c = contentResolver.query(Uri.withAppendedPath(Table.BASE_URI, "rawQuery"), new String[]{}, sql, null, null);
        
        // Defaults for when no row matches: a no-reminders title and a prompt to create one.
        // firstInstanceId stays at -1 to mark that case.
        String patientName, name = context.getString(R.string.no_reminders_widget), detail = context.getString(R.string.create_reminder_widget);
        
        long firstInstanceId = -1L;
        long[] reminderInstancesArray = {};
        
        Log.i(CLASS_NAME, String.format("%s reminders available for widget.", Integer.toString(c.getCount())));
        if(0 != c.getCount())
        {
        	Preferences preferences = new Preferences(context);
        	
        	c.moveToFirst();
        	name = c.getString(c.getColumnIndex("name"));
        	patientName = c.getString(c.getColumnIndex(PATIENT_NAME));
        	long alarmDate = c.getLong(c.getColumnIndex("date"));
        	// The detail text is the alarm time, formatted by the TIME_FORMAT preference, then a
        	// comma and the patient name.
        	detail = String.format("%s, %s", U.getFormattedDateTimeOrTime(alarmDate, preferences.getBoolean("TIME_FORMAT")), patientName);
        	
        	firstInstanceId = c.getLong(c.getColumnIndex("_id"));
        	
        	// Collects the ids of all returned rows, at most five, in alarm order, for the
        	// notification screen.
        	reminderInstancesArray = new long[c.getCount()];
        	for(int i = 0; i < c.getCount(); i++)
        	{
        		c.moveToPosition(i);
        		reminderInstancesArray[i] = c.getLong(c.getColumnIndex("_id"));
        	}
        }
        
        c.close();
        
        ComponentName thisWidget = new ComponentName(context, RxWidgetProvider.class);

        // fall back to the ids passed in the intent
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if(allWidgetIds.length == 0 && _widgetIdsFromIntent != null)
        	allWidgetIds = _widgetIdsFromIntent;
        
        for(int widgetId : allWidgetIds)
        {
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
	                R.layout.rx_widget_layout);
	        remoteViews.setTextViewText(R.id.tvName, name);
	        remoteViews.setTextViewText(R.id.tvDetail, detail);
	        
	        // The refresh button broadcasts the update action with the widget ids to
	        // RxWidgetProvider, whose onReceive starts this service again.
	        Intent intent = new Intent(this, RxWidgetProvider.class);
	        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent of
	        // each kind, and each pass replaces its extras; every widget gets the same content
	        // here.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        remoteViews.setOnClickPendingIntent(R.id.btnRefresh, pendingIntent);
	        
	        Intent actIntent;
	        // With no pending reminder, a tap opens ReminderDetailActivity; otherwise it opens
	        // ReminderNotificationActivity with the collected instance ids, marked as coming from
	        // the widget.
	        if(-1L == firstInstanceId)
	        	actIntent = new Intent(this, ReminderDetailActivity.class);
	        else
	        	actIntent = ReminderNotificationActivity.activityIntent(this, reminderInstancesArray, ReminderNotificationActivity.SOURCE_WIDGET);
	        
	        PendingIntent actPendingIntent = PendingIntent.getActivity(this, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        remoteViews.setOnClickPendingIntent(R.id.layout, actPendingIntent);

	        appWidgetManager.updateAppWidget(widgetId, remoteViews);
        } 
	}

	@Override
	public void onRunCompleted(int token) {
		// Stops the service once the task reports that the run has finished.
		stopSelf();
	}

}
