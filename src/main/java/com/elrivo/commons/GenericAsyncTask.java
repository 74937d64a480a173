/*
 * Runs a GenericAsyncTaskRun callback's work on AsyncTask's background thread, tagged with an int
 * token, and holds the callback only weakly. Status moves from Instantiated to Running to
 * Completed. If the callback is gone when the task finishes, setRun delivers the completion later
 * to a newly attached one, and _notified limits it to one delivery.
 */
package com.elrivo.commons;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class GenericAsyncTask extends AsyncTask<Void, Void, Void>
{
	private WeakReference<GenericAsyncTaskRun> _run;
	private int _token;
	private TaskStatus _status;
	/**
	 * True once onRunCompleted has been called; set only when a callback was reachable.
	 */
	private boolean _notified;
	
	public int getToken() {
		return _token;
	}
	public TaskStatus getState()
	{
		return _status;
	}
	
	public GenericAsyncTaskRun getRun()
	{
		return (_run == null) ? null : _run.get();
	}
	
	/**
	 * For example, an activity recreated during the work calls setRun after onPostExecute found
	 * the old one collected, and it receives onRunCompleted immediately.
	 */
	public void setRun(GenericAsyncTaskRun activity)
	{
		_run = new WeakReference<GenericAsyncTaskRun>(activity);
		
		if(_status == TaskStatus.Completed && !_notified)
		{
			notifyCompleted();
		}
	}
	
	private void notifyCompleted()
	{
		if(_run != null)
		{
			GenericAsyncTaskRun run = _run.get();
			
			if(run != null)
			{
				run.onRunCompleted(_token);
				_notified = true;
			}
		}
	}
	
	
	public GenericAsyncTask(GenericAsyncTaskRun activity, int token)
	{
		_run = new WeakReference<GenericAsyncTaskRun>(activity);
		_token = token;
		_status = TaskStatus.Instantiated;
	}
	
	@Override
	protected void onPreExecute()
	{
		if(_run != null)
		{
			GenericAsyncTaskRun run = _run.get();
			if(run != null)
			{
				run.onPreExecute(_token);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Set on the worker thread; run.run below executes here, off the UI thread.
		_status = TaskStatus.Running;
		
		if(_run != null)
		{
			GenericAsyncTaskRun run = _run.get();
			if(run != null)
			{
				run.run(_token);
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// onPostExecute runs on the UI thread, so onRunCompleted does too.
		_status = TaskStatus.Completed;
		notifyCompleted();
	}
	
	
}
