/*
 * Callbacks GenericAsyncTask invokes before, during and after its background work.
 */
package com.elrivo.commons;

public interface GenericAsyncTaskRun 
{
	public void onPreExecute(int token);
	public void run(int token);
	public void onRunCompleted(int token);
}
