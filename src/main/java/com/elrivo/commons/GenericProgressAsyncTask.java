/*
 * GenericAsyncTask that shows an FProgressDialog under the tag "Progress" through the activity
 * before the work and dismisses it afterward. The activity is held weakly. If it is gone when the
 * task starts, neither the dialog nor the callback's onPreExecute runs, while the background work
 * and completion still proceed.
 */
package com.elrivo.commons;

import android.util.Log;

import java.lang.ref.WeakReference;

public class GenericProgressAsyncTask extends GenericAsyncTask 
{
    private final static String CLASS_NAME = GenericProgressAsyncTask.class.getName();

    private FProgressDialog _progressDialog;
    private String _title = "";
    private String _message = "";
    
    private WeakReference<ActivityBase> _activityReference;
    
    public GenericProgressAsyncTask(ActivityBase activity, GenericAsyncTaskRun run,
            String message, int token)
    {
        super(run, token);        
        _activityReference = new WeakReference<ActivityBase>(activity);
        // Null title for the message-only form; the field's empty-string initialiser is
        // overwritten.
        _title = null;
        _message = message;
    }
    
    public GenericProgressAsyncTask(ActivityBase activity, GenericAsyncTaskRun run,
            String title, String message, int token)
    {
        super(run, token);        
        _activityReference = new WeakReference<ActivityBase>(activity);
        _title = title;
        _message = message;
    }
    
    @Override
    protected void onPreExecute()
    {
        if(_activityReference != null)
        {
            ActivityBase activity = _activityReference.get();
            if(activity != null)
            {
                _progressDialog = FProgressDialog.newInstance(_title, _message);
                // showDialog first removes any fragment already tagged "Progress". The callback's
                // onPreExecute below runs only in this branch, where the activity is alive.
                activity.showDialog(_progressDialog, "Progress");
                super.onPreExecute();
            }
        }
    } 
    
    
    @Override
    protected void onPostExecute(Void result)
    {
        // Completion is delivered before the dialog is dismissed.
        super.onPostExecute(result);
        
        try 
        {
            if (_progressDialog != null)
            {
                // Allowing state loss lets the dismissal go through even after the activity has
                // saved its state, for example when the work ends while the app is in the
                // background.
                _progressDialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) 
        {
            // Only exceptions that carry a message are logged; others are dropped.
            if (e.getMessage() != null)
            {
                Log.e(CLASS_NAME, e.getMessage());
            }
        }
    }
}
