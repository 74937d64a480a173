package com.elrivo.commons;

/**
 * Life of a GenericAsyncTask: created, running in the background, done.
 */
public enum TaskStatus
{
	Instantiated, Running, Completed
}
